/*
 * Runs a batch of 25 CloudSim simulations of one datacenter strategy, each with its own broker,
 * datacenter and numbered result file. main first loads experiment variables, five energy and five
 * price profiles, two GA parameters and two six-value coefficient arrays into static fields, then
 * calls simulation for runs 0 to 24. Each run reinitialises CloudSim, builds the brokers, maps
 * each VM's region to a profile index, builds hosts from the VM constants and hands the datacenter
 * the VMs, profiles and parameters before running it. The static fields are shared by every run,
 * so the loaders in main must finish before the first run.
 */
package ralvelio;

import EvdeZa.DatacenterE2ARSCorrWDPerc;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.Pe;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicySimple;
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;

import setup.ExperimentTemplate;

public class NRAC_E2ARSWDTot_XP1 extends Experience2_Factory {
	
	public NRAC_E2ARSWDTot_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	/**
	 * A profile's id is its index here, so power_profil_1.csv becomes id 0; both file arrays hold
	 * five names, so energy and price ids line up.
	 */
	public static String[] energy_profils_files = new String[]{"power_profil_1.csv",
			"power_profil_2.csv",
			"power_profil_3.csv",
			"power_profil_4.csv",
			"power_profil_5.csv"};
	
	public static String[] price_profils_files = new String[]{"price_profil_1.csv",
			"price_profil_2.csv",
			"price_profil_3.csv",
			"price_profil_4.csv",
			"price_profil_5.csv"};
	
	/**
	 * Maps VM id to a profile index in 0..4. createDatacenter sends this one map for both energy
	 * and price, so a VM's two profiles share an index. It is kept across runs, and
	 * createVmProfile overwrites entries by VM id.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	
	/**
	 * Profile id to up to 25 values, taken in line order from the second column of a power profile
	 * file.
	 */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	/**
	 * Profile id to up to 6 values, taken in line order from the second column of a price profile
	 * file.
	 */
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	/**
	 * Resolved against root_path_directory plus "input/", as are the two coefficient files below.
	 */
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Filled by getGaParam and passed to each datacenter through setTempParamModif.
	 */
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Filled from the first line of the coefficient file; getcoeffObjFun writes one slot per
	 * comma-separated value.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/",
				"Var_XP_3",
				"E2ARSWDTotT");
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
    	
		experimentSetup(valuesVariable);
		
		// A missing profile file throws a RuntimeException here, which ends main before any run
		// starts.
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// With false the parameters are only read; param.csv is left as it is.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		fileManagement();
		
		updateVersionResultFile(result_file, valuesVariable);
    	
    	// Runs 0..24. Any exception in a run is caught inside simulation, so later runs still go
    	// ahead; i also numbers the datacenter name and its result file.
    	for(i = 0; i<25; i++) {
    		simulation(i);
    	}
	}
	
	public static void simulation(int i) {
    	DatacenterEO datacenter0;
    	DatacenterBrokerEO broker;
    	CloudletFileBrokerEO clBroker;
    	
    	try {
    		System.out.println(i);
    		
            int num_user = 1;   // number of grid users
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;  // mean trace events

            // Initialize the CloudSim package. It should be called
            // before creating any entities.
            CloudSim.init(num_user, calendar, trace_flag);
                     
            broker = createBroker("Final_Broker", i);
            clBroker = setupDistributions(broker);
            
            // Rebuilds vmProfile from the current vmlist, which has to happen before
            // createDatacenter sends the map.
            createVmProfile();
            
            // The network topology is only built for the first run
            if (i==0) {
            	createNetworkTopology();
            }
            
            // createDatacenter rethrows construction or configuration failures, and the outer
            // catch logs the failure and skips this run.
            datacenter0 = createDatacenter(strategyName, i);
                        
            // Takes the datacenter as an argument, so it can only come after createDatacenter.
            addingFutureCloudlets(clBroker, broker, datacenter0);

            // Starts the simulation
            CloudSim.startSimulation();
          
            CloudSim.stopSimulation();
          
            // Print results when simulation is over
            writeDatacenterStats(datacenter0);
            
            // Drops this run's entities and asks for a collection before the next run builds new
            // ones.
            broker = null;
            clBroker = null;
            datacenter0 = null;
            Runtime.getRuntime().gc();
            
        } catch (Exception e) {
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
	}
	
	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}
	
	/**
	 * Reads each power profile file line by line, takes the second comma-separated field and
	 * stores it in a 25-slot array, so a line "3,12.5" puts 12.5 in the next slot. Arrays are
	 * stored under ids 0..4 in file order. The path comes from root_path_directory, while the
	 * arguments appear only in messages. A file with fewer than 25 lines leaves null slots. A
	 * non-FileNotFound read error is printed, and that file and the ones after it are not stored.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		// Overwrites the shared static path; getPriceProfils later sets it to the price folder.
		original_profils_path_file = root_path_directory + "input/power_profils/";
		
    	FileReader original_variable_reader;
		int profilId = 0;
		
		try {
			for (String file : energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				final BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				String sCurrentLine;
				String varValues;
				Double[] energyValues = new Double[25];
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					varValues = sCurrentLine.split(",")[1];
					
					energyValues[valueIndex] = Double.parseDouble(varValues);
					
					valueIndex++;
				}
				original_buffered_reader.close();
				
				ENERGY_PROFILS.put(profilId, energyValues);
				
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\n"+"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	/**
	 * Same reading scheme as getEnergyProfils, but each price file fills a 6-slot array and lands
	 * in PRICE_PROFILS under ids 0..4.
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/price_profils/";
		
    	FileReader original_variable_reader;
		int profilId = 0;
		
		try {
			for (String file : price_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				final BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				String sCurrentLine;
				String varValues;
				Double[] priceValues = new Double[6];
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					varValues = sCurrentLine.split(",")[1];
					
					priceValues[valueIndex] = Double.parseDouble(varValues);
					
					valueIndex++;
				}
				original_buffered_reader.close();
				
				PRICE_PROFILS.put(profilId, priceValues);
				
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\n"+"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void createVmProfile() {
		int chosenProfile;
		int vmId;
		for (Vm vm : vmlist) {
			vmId = vm.getId();
			// floorMod keeps the index in 0..4 even for a negative region: region 7 gives 2,
			// region -1 gives 4.
			chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	/**
	 * Builds NB_FILE files whose sizes cycle through min, middle and max by index, so files 0, 1,
	 * 2 and 3 get min, middle, max and min. A file whose constructor throws is added as null, so
	 * the list still holds NB_FILE entries and positions match i.
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile(){
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		org.cloudbus.cloudsim.File file;
		int file_size;
		int[] sizeFileList = new int[] {FILE_SIZE_MIN, Math.round(((FILE_SIZE_MAX+FILE_SIZE_MIN)/2)), FILE_SIZE_MAX};
		 
		for (int i = 0; i<NB_FILE; i++) {
			file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			try {
				// The name uses a letter from i%26 and the number i/26, so i=260 gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i,26), file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		
		return fileList;
	}
	
	/**
	 * Builds the hosts and characteristics, then a DatacenterE2ARSCorrWDPerc named name plus run
	 * that writes to result_file plus "_" plus run plus ".csv", so run 3 writes to
	 * result_file_3.csv. Host bandwidth is VM_BW multiplied by VM_PER_HOST, and each host gets
	 * VM_PER_HOST PEs of VM_MIPS. Any failure while building or configuring it is printed and
	 * rethrown as a RuntimeException.
	 */
	public static DatacenterEO createDatacenter(String name, int run) {
    	// Here are the steps needed to create a datacenter:
        // 1. We need to create a list to store
        //    our machine
		List<Host> hostList = new ArrayList<Host>();
		        
        // 2. A Machine contains one or more PEs or CPUs/Cores.
        // Here each host has VM_PER_HOST cores.
        
        // 3. Create PEs and add these into a list.
      
        //4. Create Host with its id and list of PEs and add them to the list of machines
        int mips = VM_MIPS;
    	int ram = HOST_RAM; // host memory (MB)
    	long storage = HOST_HDD; // host storage
        int bw = VM_BW*VM_PER_HOST;
        
        // VM_COUNT is divided as a double before ceil, so any remainder adds a host. For
        // example, 10 VMs at 4 per host gives 3 hosts.
        for (int i=0; i < Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
        	List<Pe> peList = new ArrayList<Pe>();
            // PE ids restart at 0 on each host, so they are unique only within one host.
            for (int j=0; j<VM_PER_HOST; j++) peList.add(new Pe(j, new PeProvisionerSimple(mips)));
        	hostList.add(new Host(
        	  		i,
        	  		new RamProvisionerSimple(ram),
        	  		new BwProvisionerSimple(bw),
        	  		storage,
        	  		peList,
        	  		new VmSchedulerTimeShared(peList)
        	  	)
        	);
        }
        
        // 5. Create a DatacenterCharacteristics object that stores the
        //    properties of a data center: architecture, OS, list of
        //    Machines, allocation policy: time- or space-shared, time zone
        //    and its price (G$/Pe time unit).
        String arch = "x86";      // system architecture
        String os = "Linux";          // operating system
        String vmm = "Xen";
        double time_zone = 10.0;         // time zone this resource located
        double cost = 3.0;              // the cost of using processing in this resource
        double costPerMem = 0.05;		// the cost of using memory in this resource
        double costPerStorage = 0.001;	// the cost of using storage in this resource
        double costPerBw = 0.0;			// the cost of using bw in this resource
        
        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
                arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
        
        // 6. Finally, we need to create the datacenter object.
        DatacenterE2ARSCorrWDPerc datacenter = null;
        try {
        	// The two trailing arguments are the per-host VM count and a flag that makes transfers
        	// take time.
        	datacenter = new DatacenterE2ARSCorrWDPerc(
        			name + run, 
        			characteristics, 
        			new VmAllocationPolicySimple(hostList), 
        			0, 
        			VM_PER_HOST,
        			true, //Is the Transfert takes time
        			result_file + "_" + run + ".csv");
        	datacenter.setResponseTimeSLO(RESP_TIME_SLO);
        	datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
        	datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
        	datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
        	datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
        	datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
        	datacenter.setExecutionCost(EXEC_COST);
        	datacenter.setRevenue(REVENUE);
        	// Everything handed over from here on must already be loaded: the VM list from setup,
        	// profiles and globalParam from main, and vmProfile from this run's createVmProfile.
        	datacenter.sendVms(vmlist);
        	datacenter.sendEnergyProfils(ENERGY_PROFILS);
        	datacenter.sendVmEnergyProfile(vmProfile);
        	datacenter.sendPriceProfils(PRICE_PROFILS);
        	// The same vmProfile map passed for energy above also picks each VM's price profile.
        	datacenter.sendVmPriceProfile(vmProfile);
        	datacenter.setTempParamModif(globalParam);
        	datacenter.setPropECpower((float) 0.5);
        	datacenter.setSPEA2Iteration(10);
        	datacenter.setProp(1);
        	datacenter.dataReplicationHS(vmlist, filelist);
		}
        catch (Exception e) {e.printStackTrace(); throw new RuntimeException(e);}
          
        return datacenter;
    }
	
	/**
	 * Reads the two GA parameters from the first line of param.csv into globalParam. Read errors
	 * are printed, not thrown. With modify true it then rewrites the file with the first value
	 * lowered by 0.05 and the second raised by 0.05, so 0.6,0.4 becomes 0.55,0.45. This write runs
	 * even if the read failed, using whatever globalParam already holds.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		FileReader original_variable_reader;
		
		try {
			original_variable_reader = new FileReader(new File(GaParamFile));
			final BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			// Only the first line is read. More than 2 comma-separated values overflow
			// globalParam, and an empty file leaves it as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for (int i=0; i<paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory + "input/"+"\n"+"Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory + "input/");
			e.printStackTrace();
		}
		
		if (modify) {
			try {
				// Opening with append false truncates the file, so it keeps only the newly written
				// line.
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fills coeffGaObjFun and then coeffGrObjFun from the first lines of coeffGa.csv and
	 * coeffGr.csv, one slot per comma-separated value. A missing file or read error is printed,
	 * not thrown, and leaves the untouched array at its earlier values, which are zeros at start.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		FileReader original_variable_reader;
		
		try {
			original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			// readLine returns null on an empty file, so each coefficient file needs at least one
			// line.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0; i<paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			// Runs only if the first file was read, since any exception skips it. Error messages
			// name the file that failed.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0; i<paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory + "input/"+"\n"+"Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory + "input/");
			e.printStackTrace();
		}
	}

}

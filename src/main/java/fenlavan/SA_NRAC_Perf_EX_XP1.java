/*
 * Runs a batch of 25 CloudSim simulations of one datacenter and records their statistics. main
 * first loads the experiment variables into static fields from files under the experiment's input
 * directory: five energy and five price profiles, two global parameters and two six-slot
 * coefficient arrays. It then derives the result file names and calls simulation once per run
 * index. Each run re-initialises CloudSim, builds the brokers, maps every VM to a profile by its
 * region, and creates the datacenter through createDatacenter, which hands it the VMs, profiles,
 * costs and files. It then runs the simulation and writes the datacenter's stats. The static maps
 * and arrays are filled once and shared by every run, so the loaders must finish before the first
 * run.
 */
package fenlavan;

import SelriNor.DatacenterEOSpea2FFNoBN;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;
import ixtetec.Experience1_Factory;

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

public class SA_NRAC_Perf_EX_XP1 extends Experience1_Factory {

    public SA_NRAC_Perf_EX_XP1(String root_path_directory, String original_file_name, String strategyName) {
        super(root_path_directory, original_file_name, strategyName);
    }

    /**
     * File names of the energy profiles; a file's position in this array becomes its key in
     * ENERGY_PROFILS, so power_profil_1.csv is profile 0.
     */
    public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	
    /**
     * Price profile file names, keyed the same way in PRICE_PROFILS; the array's length, five, is
     * also the modulus createVmProfile uses to pick a profile.
     */
    public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	/**
	 * VM id to profile index, used for both the energy and the price profile of that VM; rebuilt
	 * at the start of every run by overwriting entries per VM id, not by clearing the map.
	 */
	public static HashMap<Integer,Integer> vmProfile = new HashMap<Integer,Integer>();
	/**
	 * Profile index to the values read from that profile's file, 25 slots each.
	 */
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>();
	/**
	 * Profile index to the values read from that price file, six slots each.
	 */
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>();

	/**
	 * Path relative to the input directory; getGaParam reads it into globalParam, which every
	 * run's datacenter receives through setTempParamModif.
	 */
	public static String tempParamGaFile 	= "optiParam/param.csv";
	public static double[] globalParam = new double[2];

	public static String tempCoeffGaFile 	= "optiParam/coeffGa.csv";
	/**
	 * Filled from the first line of coeffGa.csv, one value per comma-separated field, in field
	 * order.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile 	= "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	public static void main(String[] args) {
		// The instance is not kept; the following lines read inherited static fields such as
		// root_path_directory, original_file_name and strategyName.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_1","PerfEX");

		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);

		// Loaded once before any run, since every datacenter built in simulation reads these
		// shared maps.
		getEnergyProfils(root_path_directory,original_file_name);
		getPriceProfils(root_path_directory,original_file_name);
		try {
			// false leaves param.csv unchanged; true would also rewrite it with shifted values, as
			// getGaParam shows.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory,strategyName,original_file_name);
		// Any occurrence of Global_Result_ in the path becomes Result_; createDatacenter then
		// appends an underscore, the run index and .csv, so run 3 writes to result_file followed
		// by _3.csv.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		
		
		updateVersionResultFile(result_file,valuesVariable);
		// Run indices 0 to 24; each index is passed to createBroker and createDatacenter for that
		// run.
		for (int simulaIndx = 0 ; simulaIndx<25;simulaIndx++) {
			simulation(simulaIndx);
		}
	}
	
	/**
	 * Builds and runs one independent simulation; any exception inside it is printed and the run
	 * is abandoned, so main goes on with the next index.
	 */
	public static void simulation(int i) {
		try {
			System.out.println(i);
	        int num_user = 1;   // number of grid users
	        Calendar calendar = Calendar.getInstance();
	        boolean trace_flag = false;  // Cloudsim.Log trace off

 	   		// Step 1: Initialize CloudSim
	        CloudSim.init(num_user, calendar, trace_flag);
 
	        // Step 2: Create Brokers (one or more)
	        DatacenterBrokerEO broker 		= createBroker("Final_Broker",i);
	        // setupDistributions takes the broker just created; the file broker it returns is
	        // later given to addingFutureCloudlets.
	        CloudletFileBrokerEO clBroker 	= setupDistributions(broker);
	        // Must come before createDatacenter, which sends vmProfile to the datacenter.
	        createVmProfile();
	        
	        // The topology is built only on the first run and left in place for the 24 later runs.
	        if (i==0) createNetworkTopology();
	        // Step 4: Create Datacenters
	        DatacenterEO 	datacenter0 		= createDatacenter(strategyName,i);
	        // Step 4.1: Add future cloudlets
	        addingFutureCloudlets(clBroker,broker,datacenter0);

	        // Step 6: Starts the simulation
	        CloudSim.startSimulation();

	        // Final step: Print results when simulation is over
	        CloudSim.stopSimulation();

	        // Reached only when the simulation finishes without an exception.
	        writeDatacenterStats(datacenter0);
	    } catch (Exception e) {
	        e.printStackTrace();
	        Log.printLine("Unwanted errors happen");
	    }
	}
	
	public static void getCoeffObjFun(String[] valuesVariable) {
	}
	/**
	 * Reads each energy profile file in array order, taking the second comma-separated field of
	 * every line as a double. The directory comes from the inherited root_path_directory; the two
	 * parameters only appear in the error messages. A missing file aborts with a RuntimeException,
	 * while other read errors are only printed, leaving the profiles read so far in the map.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		
		original_profils_path_file = root_path_directory+"input/power_profils/";
		int profilId = 0;
		try {
			for (String file : energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
			
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				String varValues="";

				// One slot per line, e.g. a 24-line file fills slots 0 to 23 and leaves slot 24
				// null.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
				varValues = sCurrentLine.split(",")[1];
				energyValues[valueIndex]=Double.parseDouble(varValues);
				valueIndex++;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			// Rethrown unchecked, so main stops before any run starts with missing profiles.
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	/**
	 * Same loading scheme as getEnergyProfils, but from input/price_profils and with six slots per
	 * profile.
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		
		original_profils_path_file = root_path_directory+"input/price_profils/";
		int profilId = 0;
		try {
			for (String file : price_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
			
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				String varValues="";

				// Six slots, one per line; a shorter file leaves the remaining slots null.
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
				varValues = sCurrentLine.split(",")[1];
				priceValues[valueIndex]=Double.parseDouble(varValues);
				valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}

	/**
	 * Maps each VM to a profile by its region; floorMod keeps the index in 0..4 even for negative
	 * regions, e.g. region 7 gives 2 and region -1 gives 4.
	 */
	public static void createVmProfile() {
		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			int chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	/**
	 * Builds NB_FILE files whose sizes cycle through three values; a file whose construction
	 * throws ParameterException is added as null, so the list always has NB_FILE entries.
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {

		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		// File sizes cycled through: min, middle and max
		int[] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
		
		// Create File Array
		for (int i=0;i<NB_FILE; i++) {
			// With FILE_SIZE_MIN 100 and FILE_SIZE_MAX 301 the middle size is round(200.5) = 201,
			// and files 0, 1, 2, 3 get 100, 201, 301, 100.
			int file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];  

					
			org.cloudbus.cloudsim.File file;
			try {
				// The name is "rel" plus a letter for i mod 26 and a digit for i div 26, e.g. i=27
				// gives "relB1"; from the 261st file on, relA10.
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
			}
			
			fileList.add(file);
		}

		return fileList;
	}

	/**
	 * Sizes enough identical hosts for VM_COUNT VMs, wraps them in characteristics and builds the
	 * datacenter named name plus run index, e.g. "S" and run 3 give "S3". It then sets its costs,
	 * sends the VMs, profiles and parameters, and finally calls dataReplicationHS with vmlist and
	 * filelist.
	 */
	public static DatacenterEO createDatacenter(String name, int run){

        List<Host> hostList = new ArrayList<Host>();

		// Each host gets one PE per VM it is sized for, and every PE carries one VM's MIPS,
		// VM_MIPS.
		int mips 	= VM_MIPS;
		int ram 	= HOST_RAM;	// host memory (MB)
		long storage 	= HOST_HDD;
		// Host bandwidth is the sum of its VMs' bandwidth, e.g. VM_BW 1000 and VM_PER_HOST 4 give
		// 4000.
		int bw 		= VM_BW * VM_PER_HOST;

        // VM_COUNT is divided as a double before ceil, so the host count rounds up: 10
        // VMs at 3 per host give 4 hosts.
        for (int i = 0; i < (int) Math.ceil(((double) VM_COUNT/VM_PER_HOST)); i++) {
            List<Pe> peList = new ArrayList<Pe>();

            for (int j = 0; j < VM_PER_HOST; j++) {
                // PE ids restart at 0 on every host.
                peList.add(new Pe(j, new PeProvisionerSimple(mips)));
            }

            // Host ids follow the loop index, from 0 upward.
            hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList,
             new VmSchedulerTimeShared(peList)));
        }

        String arch 			= "x86";      	// system architecture
        String os 				= "Linux";          // operating system
        String vmm 				= "Xen";
        double time_zone 		= 10.0;         	// time zone this resource located
        double cost 			= 3.0;              // the cost of using processing in this resource
        double costPerMem 		= 0.05;		// the cost of using memory in this resource
        double costPerStorage 	= 0.001;	// the cost of using storage in this resource
        double costPerBw 		= 0.0;		// the cost of using bw in this resource

        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
                arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

        
        // Construction or configuration failures are rethrown, so the caller skips the run.
        DatacenterEOSpea2FFNoBN datacenter = null;
        try {
        	datacenter = new DatacenterEOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimple(hostList), 
        			0, VM_PER_HOST, true, result_file+"_"+run+".csv");
			
        	datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			// The same vmProfile map serves as both the energy and the price mapping, so a VM uses
			// the energy and price profiles with the same index.
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.2f);
			datacenter.dataReplicationHS(vmlist,filelist);

           
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

        return datacenter;
    }

	/**
	 * Reads the first line of input/optiParam/param.csv into globalParam. A missing or unreadable
	 * file is only printed, leaving globalParam at its previous values. With modify set, the file
	 * is then overwritten with the first value lowered and the second raised by 0.05, e.g. 1.0,0.0
	 * becomes 0.95,0.05.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
		
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String sCurrentLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			// Only the first line is read; with more than two values the two-slot globalParam
			// array overflows, and an empty file leaves globalParam as it is.
			String[] paramValue = sCurrentLine == null ? new String[0] : sCurrentLine.split(",");
			for (int i=0;i<paramValue.length;i++) {
				globalParam[i]=Double.parseDouble(paramValue[i]);
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		if (modify) {
			
			try {
				// false means overwrite, not append, so the file holds only the new pair.
				FileWriter paramModifier = new FileWriter(GaParamFile,false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+"," +Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	/**
	 * Reads the first line of coeffGa.csv into coeffGaObjFun, then the first line of coeffGr.csv
	 * into coeffGrObjFun, each value at its field position. Positions beyond the fields keep
	 * earlier values. Errors are printed, not thrown; a missing Ga file ends the method before the
	 * Gr file is opened.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
		
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String [] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0;i<paramValue.length;i++) {
				coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
			}
			
			// currentFile tracks which file is being read so the error messages name the right
			// one.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0;i<paramValue.length;i++) {
				coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	}
	

}

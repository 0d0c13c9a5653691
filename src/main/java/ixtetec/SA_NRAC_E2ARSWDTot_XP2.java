package ixtetec;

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
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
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

public class SA_NRAC_E2ARSWDTot_XP2 extends Experience2_Factory {
	
	public SA_NRAC_E2ARSWDTot_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	} 
	
	public static String[] energy_profils_files = {
		"power_profil_1.csv",
		"power_profil_2.csv",
		"power_profil_3.csv",
		"power_profil_4.csv",
		"power_profil_5.csv"
	};
	
	public static String[] price_profils_files = {
		"price_profil_1.csv",
		"price_profil_2.csv",
		"price_profil_3.csv",
		"price_profil_4.csv",
		"price_profil_5.csv"
	};

	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer , Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer , Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
			
	public static void main(String[] args) {	
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_2", "E2ARSWDTot_XP2");
		
		//.csv file creation containing the initial input variables of the experiment 
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		
		getEnergyProfils(root_path_directory, original_file_name);
		
		getPriceProfils(root_path_directory, original_file_name);
		
		// The GA parameters and objective coefficients must be loaded before the first simulation,
		// because createDatacenter hands globalParam to the datacenter.
		try {
			// Passing false leaves the parameter file as it is. With true, every launch would
			// shift the stored values by 0.05.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		
		System.out.println("Starting Example File Management");
		
		fileManagement();
		
		updateVersionResultFile(result_file , valuesVariable);
		
		// Runs the five simulations with indices 0 to 4. Each index picks its own datacenter name
		// and result file, so a second run never overwrites the first run's CSV.
		for (int i = 0; i <5; i++) {
			simulation(i);
		}
		
	}
	
	public static void simulation (int i) {
		
		try {
						
			System.out.println(i);
			//Initialize the CloudSim library
			int num_user = 1;
			Calendar calendar = Calendar.getInstance();
	        boolean trace_flag = false;
	
			// CloudSim is initialised again on every run, so each run starts from a fresh
			// simulation clock and entity registry.
			CloudSim.init(num_user, calendar, trace_flag);
			
			//Create a datacenter broker and set datacenter entities
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			// vmProfile is static and keyed by VM id, so this call replaces the entries from the
			// previous run for the same ids instead of adding to them.
			createVmProfile();
					
			//The network topology is created only once, during the first run
			if (i == 0) {
				createNetworkTopology();
			}
			//Create Datacenters
			DatacenterEO datacenter = createDatacenter(strategyName, i);
			
			addingFutureCloudlets(clBroker, broker, datacenter);
			CloudSim.startSimulation();
	
			CloudSim.stopSimulation(); 
			
			writeDatacenterStats(datacenter);
			
			broker = null;
			clBroker = null;
			datacenter = null;
	
			// This only asks the JVM to collect the previous run's objects before the next one
			// starts; it does not force a collection.
			Runtime.getRuntime().gc();
		} catch (Exception e) {
	            e.printStackTrace();
	            Log.printLine("Unwanted errors happen");
	    }
		
	}

	
	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}
	
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/power_profils/";
		String profil_path_file;
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		int profilId = 0;
		try {
			for (String file : energy_profils_files) {
				int valueIndex = 0;
				profil_path_file = original_profils_path_file + file;
				// Profile ids follow the order of energy_profils_files, starting at 0. If a file is
				// missing the run stops.
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				//each line holds its value in the second column
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
                    // Each line must contain a comma, otherwise index 1 does not exist. A
                    // non-numeric value makes parseDouble throw.
                    String varValues = sCurrentLine.split(",")[1];
                    energyValues[valueIndex] = Double.parseDouble(varValues);
                    valueIndex++;
	            }
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
	        System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
	        e.printStackTrace();
	        throw new RuntimeException(e);
	    } catch (IOException e) {
	        System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
	        e.printStackTrace();
	    }
		
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/price_profils/";
		String profil_path_file;
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		int profilId = 0;
		try {
			for (String file : price_profils_files) {
				int valueIndex = 0;
				profil_path_file = original_profils_path_file + file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				//each line holds its value in the second column
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
                    String varValues = sCurrentLine.split(",")[1];
                    priceValues[valueIndex] = Double.parseDouble(varValues);
                    valueIndex++;
	            }
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
	        System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
	        e.printStackTrace();
	        throw new RuntimeException(e);
	    } catch (IOException e) {
	        System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
	        e.printStackTrace();
	    }
	}
	
	public static void createVmProfile() {
		for(Vm vm : vmlist) {
			/* One region one profil */
			int vmId = vm.getId();
			// floorMod keeps the index between 0 and 4 even for a negative region. For example,
			// region 7 gives profile 2 and region -1 gives profile 4. The same map is sent as both
			// the energy and the price profile of a VM.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	
	/**
	 * Creates a list of files that will be hosted on each datacenter.
	 * @return A list of object File
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		// File sizes cycle through minimum, midpoint and maximum. For example, min 10 and max 20
		// give sizes 10, 15, 20, 10, and so on.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f), FILE_SIZE_MAX};
		
		for(int i=0; i<NB_FILE; i++) {
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file;
			try {
				// The name is "rel", then a letter from i mod 26, then a digit from i / 26. For
				// example, i = 27 gives "relB1" and i = 260 gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26),
						file_size);
			} catch (ParameterException e) {
				// A file that cannot be built is still added as null, so the list keeps one slot
				// per index.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		
		return fileList;
	}


	/**
	 * Creates the datacenter.
	 *
	 * @param name the name
	 * @param run the run index
	 *
	 * @return the datacenter
	 */
	public static DatacenterEO createDatacenter(String name, int run) {
	    // Here are the steps needed to create a Datacenter:
	    // 1. We need to create a list to store our machine
	    List<Host> hostList = new ArrayList<Host>();

	    // 2. Create hosts, each with VM_PER_HOST PEs, and add them to the list of machines
	    int mips = VM_MIPS;
	    int ram = HOST_RAM; //host memory (MB)
	    long storage = HOST_HDD; //host storage
	    int bw = VM_BW * VM_PER_HOST; 
	    
	    // The host count rounds up so every VM fits. For example, 10 VMs at 4 per host give 3
	    // hosts, the last one partly filled.
	    for(int i=0;i<(int) Math.ceil((double) VM_COUNT/VM_PER_HOST);i++) {
	    	List<Pe> peList = new ArrayList<Pe>();
	    	for(int j=0;j<VM_PER_HOST;j++) {
	    		// Each PE carries the MIPS of one VM, VM_MIPS.
	    		peList.add(new Pe(j, new PeProvisionerSimple(mips)));
	    	}
	    	hostList.add(
		    		new Host(
		    			i,
		    			new RamProvisionerSimple(ram),
		    			new BwProvisionerSimple(bw),
		    			storage,
		    			peList,
		    			new VmSchedulerTimeShared(peList)
		    		)
		    );
	    }


	    // 3. Create a DatacenterCharacteristics object that stores the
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


	    // 4. Finally, we need to create the datacenter object.
	    DatacenterE2ARSCorrWDPerc datacenter = null;
	    try {
	    	// The result file name includes the run index, so each run writes its own CSV.
	    	datacenter = new DatacenterE2ARSCorrWDPerc(name + run,  characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file + "_" + run +".csv");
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
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			// All profiles and parameters are set before the timed call. This keeps configuration
			// time out of the measured strategy time.
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5f);
			datacenter.setFFNoBnProp(0.0625f);
			
			// Measure the time taken by the replication strategy
			double beginTime = System.currentTimeMillis();
	    	datacenter.dataReplicationHS(vmlist, filelist);
	    	// The difference is in milliseconds and is divided by 1000 below, so the value is
	    	// recorded in seconds.
	    	double execTime = System.currentTimeMillis() - beginTime;
	    	writeStrategyTime(execTime/1000.0);
	    	
	    	datacenter.setProp(1.0);
	    	
	    } catch (Exception e) {
	    	// Construction or configuration failures are rethrown, so the caller skips the run.
	    	e.printStackTrace();
	    	throw new RuntimeException(e);
	    }

	    return datacenter;
	}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		
		try {
			original_variable_reader = new FileReader(new File(GaParamFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			
			//we take the first line
	        String paramValueLine = original_buffered_reader.readLine();
	        String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
	        original_buffered_reader.close();
	        
	        //put every single value in globalParam
	        for(int i=0; i< paramValue.length;i++) {
	        	// globalParam has two slots, so a line with more than two values throws an index
	        	// exception.
	        	globalParam[i] = Double.parseDouble(paramValue[i]);
	        }
		
		} catch (FileNotFoundException e) {
	        System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
	        e.printStackTrace();
	    } catch (IOException e) {
	        System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/");
	        e.printStackTrace();
	    }
		
		if (modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				// The file is overwritten with the first value lowered by 0.05 and the second
				// raised by 0.05. For example, "0.5,0.5" becomes "0.45,0.55".
				paramModifier.append( Double.toString(globalParam[0] - 0.05) + "," + Double.toString(globalParam[1] + 0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		
		try {
			original_variable_reader = new FileReader(new File(coeffGaFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			
			//we take the first line
	        String[] paramValue = original_buffered_reader.readLine().split(",");
	        original_buffered_reader.close();
	        
	        //put every single value in coeffGaObjFun
	        for(int i=0; i< paramValue.length;i++) {
	        	// At most six coefficients fit in each array. Missing trailing values stay 0.0.
	        	coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
	        }
	        
	        currentFile = coeffGrFile;
	        original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			
			//we take the first line
	        paramValue = original_buffered_reader.readLine().split(",");
	        original_buffered_reader.close();
	        
	        //put every single value in coeffGrObjFun
	        for(int i=0; i< paramValue.length;i++) {
	        	coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
	        }
		
		} catch (FileNotFoundException e) {
	        // Error messages report the file that failed.
	        System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
	        e.printStackTrace();
	    } catch (IOException e) {
	        System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/");
	        e.printStackTrace();
	    }
	}
	
	
	public static void writeStrategyTime(Double time) {
		//use '.' as the decimal separator
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// The decimal separator is fixed to '.', whatever the default locale is, so the CSV keeps
		// the same format on every machine.
		ds.setDecimalSeparator('.');
		//create DecimalFormat object in order to format the data
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		//format and retrieve the decimal results to save in txt
		String data;
		// The value keeps at most four decimals, with no trailing zeros. For example, 1.23456 is
		// written as "1.2346" and 2.0 as "2".
		data = dft.format(time) + "\n";
				
		try {
			// The file is opened in append mode, so each run adds one line instead of replacing
			// earlier timings.
			FileWriter file  = new FileWriter(global_result_file + "_strat_time.csv", true);
			// Append the strategy time to the file
			file.append(data);     
            file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}

package quabelio;

import ValtaTro.DatacenterE2ARSCorrWDEC;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixtetec.Experience2_Factory;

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
import java.util.Iterator;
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

import torriLor.DatacenterSLO;

/**
 *****************************************************************************************
 * Cet exemple montre comment créer des VM et effectuer la simulation
 *****************************************************************************************
 */
public class SA_NRAC_E2ARSWDEC_XP2 extends Experience2_Factory {

	public SA_NRAC_E2ARSWDEC_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name,strategyName);
	}
	
	/**
	 * Les différents profils de consommation d'energie
	 */
	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv",
			"power_profil_4.csv","power_profil_5.csv"
			};
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv",
			"price_profil_4.csv","price_profil_5.csv"
	};
	
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	
	/**
	 * Creates main() to run this example This example has only one datacenter and one storage
	 */
	public static void main(String[] args) {
		
		// Creation of experience 
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/","Var_XP_2","E2ARSWDEC_XP2");
		int i = 0;
		String[] valuesVariable =  getOriginalVariables(root_path_directory, original_file_name);
		
		// First step: Initialize the experiment setup
		experimentSetup(valuesVariable);
				
		// Energy and price profiles are loaded once, before any run, and are keyed 0..4 in the
		// order of the file arrays.
		getEnergyProfils(root_path_directory, original_file_name);
		
		getPriceProfils(root_path_directory, original_file_name);
		
		// recuperation des parametre de l'algo genetique
		try {
			// Genetic-algorithm parameters are read without modification, so the parameter file is
			// left unchanged.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// Second step: prepare result files
		System.out.println("Starting Example File Management");
		fileManagement();
		/**
		 * Give Version Number to the datacenters result file
		 */
		updateVersionResultFile(result_file,valuesVariable);
		
		// Five independent simulations run in sequence, one for each index 0..4.
		for (i=0; i<5; i++) {				
					
			simulation(i);	
				
		}
		
	}

	public static void simulation(int i) {
		try {			
			
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called before creating any entities.
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events
			// CloudSim.init is called again on every run, which resets the simulation before the
			// broker and the datacenter of that run are created.
			CloudSim.init(num_user, calendar, trace_flag);

			// Second step: Create the broker and the cloudlet distributions
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
									
			// Profiles are rebuilt from vmlist on every run, so each VM id always keeps the same
			// profile across runs.
			createVmProfile();
			
			// The network topology is created only on the first run. Later runs depend on it still
			// being in place after CloudSim.init is called again.
			if(i==0) createNetworkTopology();
			
			/**
			 * 
			 * Mise en place du datacenter final
			 * 
			 */			
			DatacenterSLO dc2 = createDatacenter(strategyName, i);
			
			addingFutureCloudlets(clBroker,broker,dc2);	
						
			CloudSim.startSimulation();
	        
			CloudSim.stopSimulation();
	        
			
			writeDatacenterStats(dc2);
			
	        broker = null;
	        clBroker = null;
	        dc2=null;
			
	        // References are cleared and gc is requested so that the large objects of one run can
	        // be released before the next run starts.
	        Runtime.getRuntime().gc();
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}

	
	/**
	 * Recuperation des profil de consommation d'energies
	 * @param new_root_path_directory
	 * @param new_original_file_name
	 */
	public static void getEnergyProfils(String new_root_path_directory,String new_original_file_name) {
		// This shares the original_profils_path_file field with getPriceProfils, which overwrites
		// it afterwards.
		original_profils_path_file = root_path_directory+"input/power_profils/";
		int profilId=0;
		try {
			for (String file : energy_profils_files) {
				
				int valueIndex = 0;
				// Le fichier contenant l'ensemble des profils
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				String sCurrentLine;
					
				// Each energy profile holds at most 25 values, one per line of the file, and only
				// column 1 of each line is read. A 26th line overflows the array, and lines
				// without a comma fail on split(",")[1]. Slots past the last line stay null.
				Double[] energyValues = new Double[25];
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);  // value_values[0] = l'aptitude, value_values[1] = la valeur associé 
					valueIndex++;
				} 
				original_buffered_reader.close();
				
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
			
		}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+ "\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}		 
		
	}
	
	/**
	 * Recuperation des profils de prix
	 * @param new_root_path_directory
	 * @param new_original_file_name
	 */
	public static void getPriceProfils(String new_root_path_directory,String new_original_file_name) {
		original_profils_path_file = root_path_directory+"input/price_profils/";
		int profilId=0;
		try {
			for (String file : price_profils_files) {
				
				int valueIndex = 0;
				// Le fichier contenant l'ensemble des profils
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				String sCurrentLine;
					
				// Each price profile holds at most 6 values, one per line. A longer file overflows
				// the array, and unused slots stay null.
				Double[] priceValues = new Double[6];
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);  // value_values[0] = l'aptitude, value_values[1] = la valeur associé 
					valueIndex++;
				} 
				original_buffered_reader.close();
				
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
			
		}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+ "\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}		 
		
	}
	
	
	
	public static void createVmProfile() {
		Iterator<Vm > vmIterator = vmlist.iterator();
		Vm vm;
		int vmId;
		int chosenProfile;
		
		while(vmIterator.hasNext()) {
			vm = vmIterator.next();;
			vmId = vm.getId();
			// floorMod keeps the profile index in 0..4 even for a negative region, where % would
			// give a negative key. Region -1 maps to profile 4, region 7 to profile 2.
			chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
 
	}
	
	/**
	 * Prepares the files to be deployed at the VMs.
	 * @pre none
	 * @post $none
	 */

	protected static List<org.cloudbus.cloudsim.File> createFile() {

		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		int[] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
				
		for (int i = 0; i < NB_FILE; i++) {
			// File sizes cycle through min, mid and max in order of the file index. The mid value
			// is the rounded mean.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				// Names take a letter from i%26 and the number i/26, so file 260 is relA10. The
				// first 26 files are relA..relZ and file 26 is relA1.
				file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i%26) + Math.floorDiv(i,26), file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			}

			fileList.add(file);
		}

		return fileList;
	}
	
	
	/**
	 * Creates the datacenter running the inter datacenter replication strategy
	 * @param name
	 * @param run
	 * @return the created datacenter. Construction or configuration failures are rethrown, so the caller skips the run.
	 */
	public static DatacenterSLO createDatacenter(String name, int run) {
		// Here are the steps needed to create a Datacenter:
		// 1. We need to create a list to store one or more
		// Machines
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
		// create a list to store these PEs before creating
		// a Machine.
		
		int mips = VM_MIPS;
		int ram = HOST_RAM; // host memory (MB)
		long storage = HOST_HDD; // host storage
		int bw = VM_BW*VM_PER_HOST;

		// VM_COUNT is divided as a double before Math.ceil, so the ceiling rounds any remainder
		// up. For example 10 VMs at 4 per host gives 3 hosts.
		for (int i = 0; i < Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
			List<Pe> peList = new ArrayList<Pe>();

			for (int j = 0; j < VM_PER_HOST; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}

			// 4. Create Host with its id and list of PEs and add them to the list
			// of machines
			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList,
					new VmSchedulerTimeShared(peList)));
		}

		// 5.Create a DatacenterCharacteristics object that stores the
		// properties of a data center: architecture, OS, list of
		// Machines, allocation policy: time- or space-shared, time zone
		// and its price (G$/Pe time unit).
		String arch = "x86"; // system architecture
		String os = "Linux"; // operating system
		String vmm = "Xen";
		double time_zone = 10.0; // time zone this datacenter location
		double cost = 3.0; // the cost of using processing in this datacenter
		double costPerMem = 0.05; // the cost of using memory in this datacenter
		double costPerStorage = 0.001; // the cost of using storage in this datacenter
		double costPerBw = 0.0; // the cost of using bandwidth in this datacenter

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone,
				cost, costPerMem, costPerStorage, costPerBw);

		// 6. Finally, create the datacenter and run the replication strategy on it.

		DatacenterE2ARSCorrWDEC datacenter = null;
		
		try {
			// The run index is appended to both the datacenter name and its result file, so each
			// of the five runs writes to its own csv.
			datacenter = new DatacenterE2ARSCorrWDEC(name + run, characteristics,
					new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file + "_" + run + ".csv");
			
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST); //Cost per VM breach per minute P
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
			// The same vmProfile map is sent as both the energy and the price profile of each VM,
			// so a VM always gets energy profile k together with price profile k.
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower((float) 0.5);
			datacenter.setFFNoBnProp(0.0625f);
			
			
			// The recorded time covers only dataReplicationHS and is converted from milliseconds
			// to seconds.
			double beginTime = System.currentTimeMillis();
        	datacenter.dataReplicationHS(vmlist,filelist);
        	// Each run appends one line to the shared strategy-time file, so repeated experiments
        	// keep adding to earlier lines.
        	writeStrategyTime((System.currentTimeMillis()-beginTime)/1000);     	 
			
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
	
	
	/**
	 * Recuperation des parametre associé à l'algorithme genetique
	 * @param modify 
	 * @throws FileNotFoundException 
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		
		try {
		
			int i = 0;
			
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			// Only the first line is read. A file with more than 2 values overflows globalParam,
			// and an empty file leaves it as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue  = paramValueLine == null ? new String[0] : paramValueLine.split(","); ;
			original_buffered_reader.close();

			for (i = 0; i < paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+ "\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		
		
		if(modify) {
			// Modification automatique des parametre
			
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile,false);
				// Each call with modify set rewrites the file as param0-0.05,param1+0.05. For
				// example 0.8,0.2 becomes 0.75,0.25, and the file is replaced rather than appended
				// to.
				paramModifier.append(new StringBuilder(String.valueOf(Double.toString(globalParam[0]-0.05))).append(",").append(Double.toString(globalParam[1]+0.05)).toString());				

				paramModifier.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Recuperation des paramètre associé à la fonction objectif des algorithme genetique
	 * @throws FileNotFoundException 
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try {
		
			int i = 0;
			
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			// Coefficient lines may hold at most 6 values each. An empty file throws on the null
			// that readLine returns.
			String[] paramValue  = original_buffered_reader.readLine().split(","); ;
			original_buffered_reader.close();

			for (i = 0; i < paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			
			paramValue  = original_buffered_reader.readLine().split(","); ;
			original_buffered_reader.close();

			for (i = 0; i < paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
		}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+ "\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	}
	
	
	public static void writeStrategyTime(Double time) {
		
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// The separator is forced to '.' so that decimal commas from the locale cannot mix with
		// the CSV commas. Up to 4 decimals are kept, for example 1.23456 is written as 1.2346.
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		String data = new StringBuilder(String.valueOf(dft.format(time))).append("\n").toString(); 
		
		try {

			FileWriter file = new FileWriter(global_result_file + "_strat_time.csv", true);
			file.append(data);			
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}

package ixtetec;

import EvdeZa.DatacenterE2ARSCorrWD;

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

public class SA_NRAC_E2ARSWD_XP2 extends Experience2_Factory {

	// Super constructor
	public SA_NRAC_E2ARSWD_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	// Profils file names
	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv",
												   "power_profil_4.csv", "power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv",
												  "price_profil_4.csv", "price_profil_5.csv"};
	
	// Associate one energy or price profil to each vm
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	
	// Energy profils and price profils
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	// Param file name
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	
	// Coeff file names
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	public static void main(String[] args) {
		
		/**
		 * ---------------------------------------------------------------------------------
		 * 
		 * PART 1:
		 * 
		 * Manage the file that we will use in the experimentation:
		 * 
		 * 		1.First of all:
		 * 			- Verify if the folder where we will put the result files is already present
		 * 			- Save in path directory string this folder path
		 * 			- Create variable folder to save all this file trough the different folder
		 * 			  version
		 * 			- Create result file name
		 * 			
		 * 		2.Second: read variable from the original param file to an array
		 * 
		 * 		3.Third: create folder where we will place the profil of the executions with this
		 * 				 variables values and put also on it copy of original variable param file
		 * 
		 * ---------------------------------------------------------------------------------
		 */

		ExperimentTemplate experimentFolderManager = new ExperimentTemplate(
															System.getProperty("user.dir") + "/experience/", 
															"Var_XP_2", 
															"E2ARSWD_XP2"
														);
		
		/**
		 * ---------------------------------------------------------------------------------
		 * 
		 * PART 2: 
		 * 
		 * Initialize the different variables used in profils scenario:
		 * 	
		 * 	1.read setup variable and initiate different main component used in our simulation
		 * 	2.read energy profils
		 * 	3.read price profils
		 * 	4.read global system param used in the optimization function
		 * 
		 * 	
		 * 
		 * ---------------------------------------------------------------------------------
		 */
		
		// Initialize setup variables readed from the original file and store it in an array
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
				
		// Initialize the appropriate experiment setup with these variables
		experimentSetup(valuesVariable); 
		
		// Read energy and price profils
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		
		// Read Param and coeff file of GA structure
		try {
			getGaParam(false); 
			// Reads the coefficients only after getGaParam; a FileNotFoundException thrown by
			// either call skips the rest of this block.
			getcoeffObjFun();
		} catch (FileNotFoundException e) {e.printStackTrace();}
		
		/**
		 * ---------------------------------------------------------------------------------
		 * 
		 * PART 3: 
		 * 
		 * Run simulation in this profils scenario
		 * 
		 * ---------------------------------------------------------------------------------
		 */
		
		// Construct it for first time without any datacenter or brokers
		System.out.println("Starting Example File Management");
		fileManagement();
		// The result file must be prepared before the runs, because each datacenter builds its own
		// file name from result_file.
		updateVersionResultFile(result_file, valuesVariable);
		
		// Run the different instance of the experimentation
		int i = 0;
		// Each iteration starts a new CloudSim instance but uses the same static VM list, file
		// list and profile maps.
		for(i=0;i<5;i++){simulation(i);}
	}
	
	/**
	 * Runs one simulation instance
	 */
	public static void simulation (int i) {

		/**
		 * ---------------------------------------------------------------------------------
		 * 
		 * PART 2: 
		 * 
		 * Initialize the different variables used in profils scenario:
		 * 
		 * 	1.Initialize the power profils and associate them to the different vms	
		 * 	2.Prepare the different parameters of the problem
		 * 
		 * ---------------------------------------------------------------------------------
		 */
		
		try {
			//
			//	BEGIN CLOUD SIMULATION - GENERAL INITIALIZATION
			//

			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called before creating any entities. 
			int num_user = 1;   					// number of grid users
			Calendar calendar = Calendar.getInstance(); 	// Calendar whose fields have been initialized with the current 
														// date and time.

			boolean trace_flag = false;  			// trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);
			
			// Second step: Create Datacenter Brokers
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			// Add vm profile initialized before-hand
			createVmProfile();
			
			// Third step: Create Datacenters
			DatacenterEO datacenter;
			// The network topology is built only on the first run and reused by the later runs.
			if(i == 0)
			createNetworkTopology();
			// The run index is added to both the datacenter name and its result file, so each of
			// the five runs writes to result_file_0.csv through result_file_4.csv.
			datacenter = createDatacenter(strategyName,i);
						
			// Fourth step: Add the future cloudlets
			addingFutureCloudlets(clBroker, broker, datacenter);

			// Fifth step: Starts the simulation
			CloudSim.startSimulation();

			// Final step: Stop the simulation
			CloudSim.stopSimulation();
			
			// Note: Write each dataCenter into the file
			writeDatacenterStats(datacenter);
			// References are cleared and gc is requested so the previous run's simulation objects
			// can be freed before the next run starts.
			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();
		} 
		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	public static void getCoeffObjFun(String[] valuesVariable) {
	}
	
	/**
	 * Read energy profils stored separatly and store it inside a global hashMap
	 * @param new_root_path_directory
	 * @param new_original_file_name
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		
		// Initialize variables
	    original_profils_path_file = root_path_directory + "input/power_profils/";
		BufferedReader original_buffered_reader;
		FileReader original_variable_reader;
		int profilId = 0;
		
		// Loop over the different profil wanted to get
		try {
			for (String file : energy_profils_files) {
				
				// Read append each file values in a corresponding array
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);

				/**
				 *  Begin from line: through the differnet line get the 
				 *  the different values of variable
				 */
				String sCurrentLine;
				// Iterate over the file lines
				Double[] energyValues = new Double[25];
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) { // read one line at the time
					
					String varValues = sCurrentLine.split(",")[1];		// get each value separeted by ,
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				
				// Store array  created in the hashMap
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		}
		catch (FileNotFoundException e) {
			System.out.println(
					"Original Variable File: " + new_original_file_name + "\n" + 
					"Placed normally in: " + new_root_path_directory + "\n" +
					"Is not found"
			);
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println(
					"Cannot access to the file:" + new_original_file_name + "\n" + 
					"Placed in: " + new_root_path_directory
			);
			e.printStackTrace();
		}
	}
	
	/*
	 * Read different price profile files
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		
		// Initialize variables
	    original_profils_path_file = root_path_directory + "input/price_profils/";
		BufferedReader original_buffered_reader;
		FileReader original_variable_reader;
		int profilId = 0;
		
		// Loop over the different profil wanted to get
		try {
			for (String file : price_profils_files) {
				
				// Read append each file values in a corresponding array
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);

				/**
				 *  Begin from line: through the differnet line get the 
				 *  the different values of variable
				 */
				String sCurrentLine;
				// Iterate over the file lines
				Double[] priceValues = new Double[6];
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) { // read one line at the time
					
					String varValues = sCurrentLine.split(",")[1];		// get each value separeted by ,
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				
				// Store array  created in the hashMap
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		}
		catch (FileNotFoundException e) {
			System.out.println(
					"Original Variable File: " + new_original_file_name + "\n" + 
					"Placed normally in: " + new_root_path_directory + "\n" +
					"Is not found"
			);
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println(
					"Cannot access to the file:" + new_original_file_name + "\n" + 
					"Placed in: " + new_root_path_directory
			);
			e.printStackTrace();
		}
	}
	
	public static void createVmProfile() {
	    
	    for (Vm vm : vmlist) {
	        int vmId = vm.getId();
	        
	        // Assign a profile based on the region of the VM
	        int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length); 
	        
	        vmProfile.put(vmId, chosenProfile);
	    }
	}

	/**
	 * Creates the list of files used by the broker.
	 * 
	 * @return the list with the files
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {

		// Create the list of files
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();

		org.cloudbus.cloudsim.File file;

		// Initialize string that we will use letter as file name
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		// Place the different files to be used on the VMs
		int[] sizeFileList = {
							  FILE_SIZE_MIN,
							  Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f),
							  FILE_SIZE_MAX
		};
		
		for (int i = 0; i < NB_FILE; i++) {
					
			// Get one of the file size
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
					
			try {
				file = new org.cloudbus.cloudsim.File("rel"+
								Lettres.charAt(i%26)+
								Math.floorDiv(i, 26) ,
								file_size
				);
				
			} catch (ParameterException e1) {file = null; e1.printStackTrace();}

			fileList.add(file);
		}
		
		return fileList;
	}
	
	public static DatacenterEO createDatacenter(String name, int run){

		// 1. Create PE list
		List<Host> hostList = new ArrayList<Host>();
		// Each host gets VM_PER_HOST PEs, and each PE gets one VM's VM_MIPS rating;
		// bandwidth is sized to VM_PER_HOST VMs.
		int mips = VM_MIPS; 					// add this constant used in also in CreateVM
		int ram = HOST_RAM;
		long storage = HOST_HDD; 							//host storage
		int bw = VM_BW*VM_PER_HOST;

		// VM_COUNT is divided as a double, so Math.ceil rounds the quotient up; 10 VMs at 4 per
		// host gives 3 hosts, and any leftover VMs get a host of their own.
		for(int i=0;i<(int)Math.ceil((double) VM_COUNT/VM_PER_HOST);i++){
			List<Pe> peList = new ArrayList<Pe>();

			// 3. Create PEs and add these into the list.
			//for a quad-core machine, a list of 4 PEs is required:
			for(int j=0;j<VM_PER_HOST;j++){peList.add(new Pe(j, new PeProvisionerSimple(mips)));} // need to store Pe id and MIPS Rating
			// Create Host with its id and list of PEs and add them to the list of machines
			hostList.add(
	    			new Host(
							i ,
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
		String arch = "x86";      													// system architecture
		String os = "Linux";          												// operating system
		String vmm = "Xen"; 				 										//Hypervisor
		double time_zone = 10.0;        											// time zone this resource located
		double cost = 3.0;              											// the cost of using processing in this resource
		double costPerMem = 0.05;						             					// the cost of using memory in this resource
		double costPerStorage = 0.001;	 											// the cost of using storage in this resource
		double costPerBw = 0.0;            											// the cost of using bw in this resource
		
		//we are not adding SAN devices by now
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, 
				os, 
				vmm, 
				hostList, 
				time_zone, 
				cost, 
				costPerMem, 
				costPerStorage, 
				costPerBw
		);

		// 6. Finally, we need to create a Datacenter object.
		DatacenterE2ARSCorrWD datacenter = null;
		try {
			datacenter = new DatacenterE2ARSCorrWD(
					name+run,
					characteristics,
					new VmAllocationPolicySimple(hostList),
					0.0,
					VM_PER_HOST,
					true,
					result_file + "_" + run + ".csv");
			

			// Set the SLO and Costs parameters
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			
			// Send created vms to the new datacenter
			datacenter.sendVms(vmlist);
			
			// Send energy and price profils
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			// The same vmProfile map is sent for both energy and price, so a VM always uses the
			// energy and price profile with the same index.
			datacenter.sendVmEnergyProfile(vmProfile);
			
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			
			// Send param file
			datacenter.setTempParamModif(globalParam);
			
			// Send propECpower
			datacenter.setPropECpower(0.5F);
			
			// Send FFNoBnProp
			datacenter.setFFNoBnProp(0.0625F);
			
			//
			//	COMPUTING ALGORITHMS
			//

			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist,filelist);
			writeStrategyTime((System.currentTimeMillis() - beginTime)/1000);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		
		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		
		// Initialize file name
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		
		// Initialize reader
		BufferedReader original_buffered_reader;
		FileReader original_variable_reader;
		
		// Recup param
		try {
			// Read append each file values in a corresponding array
			
			original_variable_reader = new FileReader(new File(GaParamFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);

			// Iterate over the file lines
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			// globalParam holds two values, so a first line with more than two fields throws
			// ArrayIndexOutOfBoundsException; an empty file leaves globalParam as it is.
			for (int i = 0 ; i < paramValue.length ; i++) {globalParam[i] = Double.parseDouble(paramValue[i]);}
			
		}
		catch (FileNotFoundException e) {
			System.out.println(
					"Original Variable File: " + GaParamFile + "\n" + 
					"Placed normally in: " + root_path_directory + "input/" + "\n" +
					"Is not found"
			);
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println(
					"Cannot access to the file:" + GaParamFile + "\n" + 
					"Placed in: " + root_path_directory + "input/"
			);
			e.printStackTrace();
		}
		
		// For test only Modify param if wanted
		if(modify)
		try{
			FileWriter paramModifier = new FileWriter(GaParamFile, false);
			// Rewrites the param file with the first value lowered by 0.05 and the second raised
			// by 0.05, so each run with modify set to true shifts the stored values again; 0.5,0.5
			// becomes 0.45,0.55.
			paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
			paramModifier.close();
		} catch (IOException e) {e.printStackTrace();}
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException{
		
		// Initialize file name
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
	
		// Initialize reader
		BufferedReader original_buffered_reader;
		FileReader original_variable_reader;
		
		// Recup param
		try {
			// Read append each file values in a corresponding array
			original_variable_reader = new FileReader(new File(coeffGaFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);

			// Iterate over the file lines
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			// coeffGaObjFun holds six values; a longer first line overflows it and fewer fields
			// leave the remaining coefficients at 0.0.
			for (int i = 0 ; i < paramValue.length ; i++) {coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);}
			
			// Read append each file values in a corresponding array
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);

			// Iterate over the file lines
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			// coeffGrObjFun holds six values, with the same length rule as the GA coefficients.
			for (int i = 0 ; i < paramValue.length ; i++) {coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);}
			
		}
		catch (FileNotFoundException e) {
			System.out.println(
					"Original Variable File: " + currentFile + "\n" + 
					"Placed normally in: " + root_path_directory + "input/" + "\n" +
					"Is not found"
			);
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println(
					"Cannot access to the file:" + currentFile + "\n" + 
					"Placed in: " + root_path_directory + "input/"
			);
			e.printStackTrace();
		}
	}
	
	/** Write in the execution time file*/
	public static void writeStrategyTime(Double time) {
		
		// Temp variable
		DecimalFormatSymbols ds = new DecimalFormatSymbols( );
		// The decimal separator is forced to '.' so the CSV keeps the same format whatever the
		// default locale.
		ds.setDecimalSeparator('.');
		// Keeps at most four decimal places, so 1.23456 seconds is written as 1.2346.
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		String data = dft.format(time)+"\n";
		
		// Write and close
		FileWriter file;
		try {
			// The file is opened in append mode, so each run adds one line and earlier timings are
			// kept.
			file = new FileWriter(global_result_file + "_strat_time.csv" , true);
			file.append(data);
			file.close();
		} catch (IOException e1) {e1.printStackTrace();}
			
	}
}

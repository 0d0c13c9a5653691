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

public class SA_NRAC_E2ARSWDPerc_XP4 extends Experience4_Factory{

	public SA_NRAC_E2ARSWDPerc_XP4(String root_path_directory,String original_file_name,String strategyName) {
		super(root_path_directory,original_file_name,strategyName);
		
	}

	/****************************************
	 * Energy Consumption
	 ***************************************/
	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	
	/** The energy profils */
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>();
	
	/**
	 * The Vm Profile, VM = profil
	 */
	public static HashMap<Integer, Integer> vmProfile =  new HashMap<Integer, Integer>();

	/****************************************
	 * Variable Price
	 ***************************************/
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	
	/** The price profils */
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>();

	/****************************************
	 * Global Parameters
	 ***************************************/
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	public static void main(String[] args){
		
		// path to the .csv
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/","Var_XP_4","E2ARSWDPerc_XP4");

		
		int i = 0;
		
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		
		experimentSetup(valuesVariable);

		/**
		 * Setting Energy variables
		 */
		
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		
		/**
		 * Setting strategy parameters
		 */
		try {
			// Both readers catch their own file errors, so this catch only runs if the signature's
			// exception is ever actually thrown.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		/**
		 *  simulation
		 */
		
		System.out.println("Starting Exemple File Management");
		fileManagement();
		
		// Update the name of the result files
		updateVersionResultFile(result_file, valuesVariable);
		
		// Five runs, each loading a fresh CloudSim instance and writing to result_file_<i>.csv.
		for (i = 0; i < 5; i++) {
			simulation(i);
		}
		
	}

	
	/**
	 * core of the simulation
	 */
	public static void simulation(int i)
	{
			try {
				System.out.println(i);
				// First step: Initialize the CloudSim package. It should be called before creating any entities.
				int num_user = 1;   // number of grid users
				Calendar calendar = Calendar.getInstance();
				boolean trace_flag = false;  // mean trace events

				// Initialize the CloudSim library
				CloudSim.init(num_user, calendar, trace_flag);

				// The run index is passed on, so each run gets its own broker and datacenter name
				// and its own result file.
				DatacenterBrokerEO broker = createBroker("Final_Broker",i);
				
				// The cloudlet provider that will send the cloudlets to the broker
				CloudletFileBrokerEO clBroker = setupDistributions(broker);

				
				/*
				 * Define some profils
				 */
				/**
				 * add VM profile 
				 */
				createVmProfile();
				
				// Initialize / Create the network topology
				// Perform the creation only for the first experiment
				if(i==0){
					createNetworkTopology();
				}
				
				DatacenterEO datacenter=createDatacenter(strategyName,i);



				/**
				 * Sets the ids of VMs and Files Ids for the cloudlets
				 */
				addingFutureCloudlets(clBroker, broker, datacenter);

				
				// Sixth step: Starts the simulation
				CloudSim.startSimulation();

				// Final step: Print results when simulation is over
				CloudSim.stopSimulation();

				writeDatacenterStats(datacenter);
				
				// References are cleared so the previous run's simulation objects can be collected
				// before the next run; the static profile and VM maps are kept across runs.
				broker = null;
				clBroker = null;
				datacenter = null;
						
				Runtime.getRuntime().gc();
				

			}
			catch (Exception e) 
			{
				e.printStackTrace();
				// Any failure ends only this run; the loop in main continues with the next index.
				Log.printLine("Unwanted errors happen");
			}
	}
	
	
	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}

	
	/**
	 * Read the files related to energy
	 */
	
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		// This path uses the inherited root_path_directory, not the parameter; the parameters are
		// used only in error messages.
		original_profils_path_file = root_path_directory + "input/power_profils/";
		
		int profilId = 0;
		
		/**
		 * Read the energy profil files
		 */
		try {
			for(String file : energy_profils_files) {
				int valueIndex = 0;
				// Read the original file
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader;
				
				original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

				String sCurrentLine;
				
				// Each profile file must have at most 25 lines, and every line needs a second
				// comma-separated field; a 26th line throws ArrayIndexOutOfBoundsException, which
				// neither catch block handles, so the remaining profiles would not be loaded.
				Double[] energyValues = new Double[25];
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					
					String varValues = sCurrentLine.split(",")[1];
					
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex = valueIndex + 1;
				}
				original_buffered_reader.close();
				
				// Profile ids follow the order of energy_profils_files, so power_profil_1.csv
				// becomes id 0; createVmProfile relies on ids 0..4 being present.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId = profilId + 1;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\n"
								+ "Placed normally in: " + new_root_path_directory + "\n"
								+ "Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\n"
								+ "Placed in: " + new_root_path_directory );
			e.printStackTrace();
		}
		return;
	}
	
	/**
	 * Read the files related to price
	 */
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/price_profils/";
		
		int profilId = 0;
		
		/**
		 * Read the price profil files
		 */
		try {
			for(String file : price_profils_files) {
				int valueIndex = 0;
				// Read the original file
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader;
				
				original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

				String sCurrentLine;
				
				// The price profile holds at most 6 values, one per line taken from the second
				// column; a longer file overflows this array with an uncaught exception.
				Double[] priceValues = new Double[6];
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex = valueIndex + 1;
				}
				original_buffered_reader.close();
				
				PRICE_PROFILS.put(profilId, priceValues);
				profilId = profilId + 1;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\n"
								+ "Placed normally in: " + new_root_path_directory + "\n"
								+ "Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\n"
								+ "Placed in: " + new_root_path_directory );
			e.printStackTrace();
		}
		return;
	}
	
	
	/**
	 * Creates the list of VM profiles through a pre-defined list of VM’s profiles repeatedly assigned each VM to one of this, each VM has by default id and region ID the profile is a function of region ID
	 * 	
	 */
	public static void createVmProfile()
	{
		for (Vm vm : vmlist){
			int vmId = vm.getId();
			// Profil x5
			int chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);	
		}
		
	}
	
	
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		// Creating different size files
		int [] sizeFileList = new int[] {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
		
		for(int i=0;i<NB_FILE;i++)
		{
			org.cloudbus.cloudsim.File file = null;
			
			// Sizes repeat min, mid, max in turn, e.g. FILE_SIZE_MIN=10 and FILE_SIZE_MAX=30 give
			// 10, 20, 30, 10, …
			int file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
			
			try {
				// Names are "rel" plus a letter and a digit, e.g. i=27 gives "relB1" and i=260
				// gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i%26) + Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
			}
			
			// A file that failed to build is still added as null, so the list length always equals
			// NB_FILE.
			fileList.add(file);
		}
		return fileList;
	}
	
	/**
	 * Creates the datacenter.
	 *
	 * @param name the name
	 * @param run the run index appended to the name and the result file
	 *
	 * @return the datacenter
	 */
	public static DatacenterEO createDatacenter(String name, int run) {

		// Here are the steps needed to create a datacenter:
		// 1. We need to create a list to store
		//    our machine
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores.
		// Here each host has one core per VM.
		List<Pe> peList = new ArrayList<Pe>();

		// Each host gets VM_PER_HOST cores, each sized to a single VM's MIPS.
		int mips = VM_MIPS;

		// 3. Create Host with its id and list of PEs and add them to the list
		// of machines
		int ram = HOST_RAM; //host memory (MB)
		long storage = HOST_HDD; //host storage
		int bw = VM_BW*VM_PER_HOST; //host bandwidth

		// VM_COUNT is divided as a double before ceil, so the result rounds up: 10 VMs
		// at 4 per host give 3 hosts.
		for(int i=0;i<(int) Math.ceil((double) VM_COUNT/VM_PER_HOST);i++)
		{
			peList = new ArrayList<Pe>();
			for(int j=0;j<VM_PER_HOST;j++)
				peList.add(new Pe(j, new PeProvisionerSimple(mips))); 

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
		
		
		
		// 4. Create a DatacenterCharacteristics object that stores the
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
				arch, os, vmm, hostList, time_zone, cost, costPerMem,
				costPerStorage, costPerBw);

		// 5. Finally, we need to create the datacenter object.
		DatacenterE2ARSCorrWDPerc datacenter = null;
		
		try {

			datacenter = new DatacenterE2ARSCorrWDPerc(
					name + run,
					characteristics,
					new VmAllocationPolicySimple(hostList),
					0,
					VM_PER_HOST,
					true,
					result_file + "_" + run + ".csv");
			
			
			// Set the SLO
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			
			// Set the breach penalty
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			
			// Set the storage cost
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			
			// Set the bandwidth price
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			
			// Set the execution price
			datacenter.setExecutionCost(EXEC_COST);
			
			// Set the revenue
			datacenter.setRevenue(REVENUE);
			
			
			/*
			 * Send profils and VM list to the datacenter
			 */
			datacenter.sendVms(vmlist);
			
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			// One map is sent as both the energy and the price profile for each VM, so the two
			// profile arrays must stay the same length.
			datacenter.sendVmEnergyProfile(vmProfile);

			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);

			
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower((float)0.5);
			datacenter.setFFNoBnProp((float)(1/16.0));	
			
			// The timing covers only dataReplicationHS, and the result is appended in seconds, one
			// line per run, to the shared strategy-time file.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			double execTime = (System.currentTimeMillis()-beginTime) / 1000.0; 
			writeStrategyTime(execTime);

		} catch (Exception e1) {
			e1.printStackTrace();
			throw new RuntimeException(e1);
		}
		
		return datacenter;
	}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			String sCurrentLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			// Only the first line is read; more than 2 values overflow globalParam, and an empty
			// file leaves globalParam as it is.
			String[] paramValue = sCurrentLine == null ? new String[0] : sCurrentLine.split(",");
			for(int i = 0; i<paramValue.length; i=i+1) {
				globalParam[i] = Double.parseDouble(paramValue[i]); 
			}
			
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\n"
								+ "Placed normally in: " + root_path_directory + "input/" + "\n"
								+ "Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\n"
								+ "Placed in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
		
		if(modify) {
			try {
				// With modify set, the file is overwritten so the next run reads the first
				// parameter lowered by 0.05 and the second raised by 0.05, e.g. 0.5,0.5 becomes
				// 0.45,0.55.
				FileWriter paramModifier = new FileWriter(GaParamFile,false);
				paramModifier.append(Double.toString(globalParam[0]-0.05) + ","
						+ Double.toString(globalParam[1]+0.05));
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
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			String sCurrentLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			String[] paramValue = sCurrentLine.split(",");
			// Up to 6 coefficients per file are accepted; if the Ga file is missing, the Gr file
			// is not read at all.
			for(int i = 0; i<paramValue.length; i=i+1) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]); 
			}
			
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);

			sCurrentLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			paramValue = sCurrentLine.split(",");
			for(int i = 0; i<paramValue.length; i=i+1) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]); 
			}
				
			} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\n"
								+ "Placed normally in: " + root_path_directory + "input/" + "\n"
								+ "Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\n"
								+ "Placed in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
	}

	
	/**
	 * Write the strategy execution time in a specific file
	 * @param time the time in seconds
	 */
	public static void writeStrategyTime(Double time)
	{
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// The decimal point is fixed to '.' so the CSV output does not depend on the locale, e.g.
		// 1.23456 is written as 1.2346.
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		String data = dft.format(time) + "\n";
		
		try {
			// Opened in append mode, so times from earlier executions remain in the file.
			FileWriter file = new FileWriter(global_result_file + "_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


}

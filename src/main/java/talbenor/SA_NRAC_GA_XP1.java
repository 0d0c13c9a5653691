package talbenor;

import DrasaVik.DatacenterSLOGA;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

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

import torriLor.DatacenterSLO;

public class SA_NRAC_GA_XP1 extends Experience1_Factory {

	public SA_NRAC_GA_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	//ENERGY
	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>();
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>();

	//Ga data
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];

	//Coeff objectiv function
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];


	//main 
	public static void main(String[] args) {
		
		

		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_1_low", "GenA_XP1");
		//Object management
		int i = 0;
		// Variable file management
		String[] valuesVariable = Experience1_Factory.getOriginalVariables(root_path_directory, original_file_name);
		// Setup must come before the profile and GA loads, since these read paths and sizes it
		// sets.
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory,original_file_name);
		getPriceProfils(root_path_directory,original_file_name);
		try {
			getGaParam(false);
			getcoeffObjFun();
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		
		System.out.println("Starting Exemple File Management");
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);
		


		// Five independent runs are made, each re-initialising CloudSim.
		for(i=0; i<5;i++) {
			simulation(i);	
		}
	}

	/*
	 * SIMULATION
	 */

	public static void simulation(int i) {


		try {
			// First step: Initialize the CloudSim package. 
			System.out.println(i);
			int num_user = 1;
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;
			CloudSim.init(num_user, calendar, trace_flag);
			
			//Second step: Create Broker
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			// Distributions 
			CloudletFileBrokerEO clBroker = setupDistributions(broker);		
			// This is rebuilt each run from vmlist, overwriting entries by VM id.
			createVmProfile();

			// Create Geographic Topology
			if(i==0) {
				// The topology is built only on the first run and reused for later runs within
				// this JVM.
				createNetworkTopology();// only needed once
			}
			//Create Datacenter
			DatacenterSLO datacenter = createDatacenter(strategyName, i);	
			/*
			 * CLOUDLET
			 */
			addingFutureCloudlets(clBroker, broker, datacenter);			
			/*
			 * END CLOUDLET
			 */
			// Sixth step: Starts the simulation

			CloudSim.startSimulation();

			// Final step: Print results when simulation is over
			CloudSim.stopSimulation();

			writeDatacenterStats(datacenter);

			// Set all the allocated memory free (soft)
			broker =null;
			clBroker = null;
			datacenter = null;
			// Dropping references before the gc call lets the previous run's simulation objects be
			// reclaimed before the next run.
			Runtime.getRuntime().gc();
		}catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	/*
	 * ENERGY AND PRICE MANAGEMENT
	 */

	public static void getCoeffObjFun(String[] valuesVariable) {
	}

	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) { 
		
		original_profils_path_file = root_path_directory+"input/power_profils/";
		String profil_path_file;
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		String[] varValues;
		Double[] energyValues;
		int profilId = 0;
		int valueIndex;

		try {
			for(String file :energy_profils_files) {
				valueIndex = 0;
				profil_path_file = original_profils_path_file+file;
				original_variable_reader= new FileReader(new File (profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Each profile holds at most 25 values, one per CSV line; a 26th line throws
				// ArrayIndexOutOfBoundsException, and a file with fewer lines leaves the tail
				// entries null.
				energyValues = new Double[25];//change temp value to global variable
				while( (sCurrentLine = original_buffered_reader.readLine()) != null ) {
					varValues = sCurrentLine.split(",");
					// The value is read from the second column, so every line needs at least one
					// comma; otherwise the split has one element and indexing [1] throws.
					energyValues[valueIndex] = Double.parseDouble(varValues[1]);
					valueIndex++;
				}
				original_buffered_reader.close();
				// Profile ids follow the order of energy_profils_files, starting at 0. If a file is
				// missing the run stops.
				ENERGY_PROFILS.put(profilId,energyValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name +"\nPlaced normally in: " + new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {  

		original_profils_path_file = root_path_directory+"input/price_profils/";
		String profil_path_file;
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		String[] varValues;
		Double[] priceValues;
		int profilId = 0;
		int valueIndex;
		try {
			
			for(String file :price_profils_files) {
				valueIndex = 0;
				profil_path_file = original_profils_path_file+file;
				original_variable_reader= new FileReader(new File (profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Each price profile holds at most 6 lines, read from the second column; more
				// lines overflow the array and fewer leave null entries.
				priceValues = new Double[6];//change temp value to global variable
				while( (sCurrentLine = original_buffered_reader.readLine()) != null ) {
					varValues = sCurrentLine.split(",");
					priceValues[valueIndex] = Double.parseDouble(varValues[1]);
					valueIndex++;
				}
				original_buffered_reader.close();
				// Ids follow price_profils_files order from 0, matching the ids handed out by
				// createVmProfile.
				PRICE_PROFILS.put(profilId,priceValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name +"\nPlaced normally in: " + new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void createVmProfile() {
		int vmId;
		int chosenProfile;
		for(Vm vm:vmlist) {
			vmId = vm.getId() ;
			// profile chosen from the VM region
			chosenProfile =  Math.floorMod(vm.getRegion(),price_profils_files.length);
			// The same map is sent as both the energy and the price profile of each VM, so the two
			// profile arrays must stay the same length.
			vmProfile.put(vmId,chosenProfile);
		}
	}

	/*
	 * FILE MANAGEMENT
	 */
	
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int file_size;
		// Files cycle through three sizes: min, midpoint and max. With min 10 and max 25 the
		// rounded midpoint is 18.
		int[] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
		for(int i =0; i< NB_FILE; i++) {
			org.cloudbus.cloudsim.File file = null;
			file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
			try {
				// Names are "rel" followed by a letter and a number, e.g. i=27 gives "relB1";
				// from the 261st file on, relA10.
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i,26),file_size);
			} catch (ParameterException e) {
				// A file rejected by CloudSim is still added as null, so list positions stay
				// aligned with i.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}

	/*
	 * Datacenter Creation
	 */
	public static DatacenterSLO createDatacenter(String name, int run){
		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store one or more
		//    Machines
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
		//    create a list to store these PEs before creating
		//    a Machine.

		int mips = VM_MIPS;
		int ram = HOST_RAM ;
		long storage = HOST_HDD; 
		int bw = VM_BW*VM_PER_HOST;
		// The host count is rounded up so every VM fits; for example 10 VMs at 4 per host gives 3
		// hosts.
		for (int i = 0;i<(int)Math.ceil((double)VM_COUNT/VM_PER_HOST);i++) {
			List<Pe> peList = new ArrayList<Pe>();
			for(int j=0;j<VM_PER_HOST;j++) {
				// Each host gets one PE per VM slot, and each PE has one VM's capacity
				// (VM_MIPS).
				peList.add(new Pe(j, new PeProvisionerSimple(mips))); 
			}
			hostList.add(	 new Host(i,
					new RamProvisionerSimple(ram),
					new BwProvisionerSimple(bw),
					storage,
					peList,
					new VmSchedulerTimeShared(peList)));
		}
		// 4. Create Datacenter Characteristics object
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";

		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource


		double costPerMem = 0.05;		// the cost of using memory in this resource

		double costPerStorage = 0.001;	// the cost of using storage in this resource

		double costPerBw = 0.0;			// the cost of using bw in this resource

		DatacenterCharacteristics characteristics 
		= new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, 
				cost, costPerMem, costPerStorage, costPerBw);

		// 5. Finally, we need to create a PowerDatacenter object.
		DatacenterSLOGA datacenter = null;
		try{
			// Each run writes to its own result file suffixed with the run index.
			datacenter = new DatacenterSLOGA(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true , result_file+"_"+run +".csv");

			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			
			// Profiles and the VM list are sent before dataReplicationHS, which runs the
			// placement, so its timing covers only the strategy itself.
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			
			datacenter.setTempParamModif(globalParam);
			datacenter.setPopulationSize(20);
			datacenter.setCloneRate(10);
			datacenter.setNumberGeneration(100);
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist,filelist);
			double executionTime = (System.currentTimeMillis()-beginTime);
			// The elapsed time is converted from milliseconds to seconds.
			writeStrategyTime(executionTime/1000) ;
		}catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}

	private static void getGaParam(boolean modify) throws FileNotFoundException {

		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;

		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;

		try {
			original_variable_reader= new FileReader(new File (GaParamFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read; more than 2 comma-separated values overflow
			// globalParam, and an empty file leaves it as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for(int i =0;i<paramValue.length;i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile +"\nPlaced normally in: " + root_path_directory +"input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile + "\nPlaced in: " + root_path_directory+"input/");
			e.printStackTrace();
		}
		// When modify is true, the file is rewritten in place with the first value lowered and the
		// second raised by 0.05, so each call moves the parameters a further step.
		if(modify) {
			FileWriter paramModifier;
			try {
				paramModifier = new FileWriter(GaParamFile,false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
	private static void getcoeffObjFun() throws FileNotFoundException {

		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;

		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;

		try {
			original_variable_reader= new FileReader(new File (coeffGaFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			// At most 6 coefficients fit per line. If the Ga file is missing, the Gr file is not
			// read either and both arrays keep their zero defaults.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i =0;i<paramValue.length;i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			currentFile = coeffGrFile;
			original_variable_reader= new FileReader(new File (coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i =0;i<paramValue.length;i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile +"\nPlaced normally in: " + root_path_directory +"input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile + "\nPlaced in: " + root_path_directory+"input/");
			e.printStackTrace();
		}
	}


	public static void writeStrategyTime(Double time) {  
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// The dot separator keeps the CSV parseable whatever the default locale is.
		ds.setDecimalSeparator('.'); 
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		String data = dft.format(time)+"\n";
		try {
			// The file is opened in append mode, so each run adds one line of seconds to the
			// shared timing file.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv",true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}





}

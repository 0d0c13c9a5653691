package quametia;

import LanleTra.DatacenterEOBoruUnTh;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

import dorraLix.CloudletSchedulerTimeSharedNewEst;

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
import org.cloudbus.cloudsim.HarddriveStorage;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.Pe;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;

import setup.ExperimentTemplate;
import setup.VmAllocationPolicySimpleBoruEC;
import setup.VmForBoruEC;

public class SA_NRAC_BoruUT_XP5 extends Experience2_FactoryBoru {

	// Host DB
	private static int HOST_DB_MIPS = 64000;
	
	private static int HOST_DB_BW = 65536;
	
	private static int HOST_DB_RAM = 1048576;
	
	private static long HOST_DB_HDD = 1073741824;

	// VM DB
	private static int CENTRAL_DB_VM_PES_NB = 16;
	
	private static int DATACENTER_DB_VM_PES_NB = 4;
		
	private static int CENTRAL_DB_VM_MIPS = 32000;
	
	private static int CENTRAL_DB_VM_BW = 32768;
	
	private static int CENTRAL_DB_VM_RAM = 0x80000;
	
	private static int CENTRAL_DB_VM_SIZE = 66978816; // in kB
	
	/**
	 * Disk capacity is 1024 kB below the image size.
	 */
	private static int CENTRAL_DB_VM_DISK_SIZE = CENTRAL_DB_VM_SIZE-1024; // in kB
	
	private static int DATACENTER_DB_VM_MIPS = 8000;
	
	private static int DATACENTER_DB_VM_BW = 8192;
	
	private static int DATACENTER_DB_VM_RAM = 0x20000;  
	
	private static int DATACENTER_DB_VM_SIZE = 4187136; 
	
	private static int DATACENTER_DB_VM_DISK_SIZE = DATACENTER_DB_VM_SIZE-1024; // in kB

	/**
	 * @param root_path_directory Directory of the project
	 * @param original_file_name The basic name of the xp
	 * @param strategyName Name of the strategy used
	 */
	public SA_NRAC_BoruUT_XP5(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
		
	}

	
	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv",
			"power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv",
			"price_profil_5.csv"};
	public static HashMap<Integer,Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>();
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>();
	
	public static String tempParamGaFile = "optiParam/param.csv"; // path and name of the
	// file containing GA parameters value (see param.csv)
	public static double[] globalParam = new double[2]; // the GA parameters
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	
	public static void main(String[] args) {
		
		@SuppressWarnings("unused")
		ExperimentTemplate currentExe = new ExperimentTemplate(System
				.getProperty("user.dir") + "/experience/", "Var_XP_5",
				"BoruUT_XP5");
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name); // Get all parameters from the original variable file
		// The variables must be set before the profiles and result files are read, since those use
		// the paths and sizes set here.
		experimentSetup(valuesVariable); // Set the values of the parameters to the simulations
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();		
		}
		
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory,
				strategyName, original_file_name);
		// The per-run result file shares the global file's name, with "Global_Result_" replaced by
		// "Result_".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);	
		// This loop runs five independent simulations, each starting with its own CloudSim.init.
		for (i = 0; i < 5; i++) {
			simulation(i);
		}
	}

	public static void simulation(int i) {
		try {
			System.out.println(i);

			// ------------------------- Inialize Cloudsim Simulation -------------
			// --------------- 1)Init of CloudSim
			// 1.1) Init parameters
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events
			// 1.2) Init Cloudsim Package
			CloudSim.init(num_user, calendar, trace_flag);

			// --------------- 2) Create Brokers
			DatacenterBrokerEO broker=createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			// --------------- 3) Create Resources

			// 3.0)Create different energy profil for the different node/vm of the datacenter
			createVmProfile();
			// 3.1)Crate Network Topology
			if (i == 0) {
				createNetworkTopology();
			}
			// 3.2) Create Datacenter
			DatacenterEO datacenter = createDatacenter(strategyName, i);
			addingFutureCloudlets(clBroker, broker, datacenter);

			// 4) Start the simulation
			CloudSim.startSimulation();
			// 5) Stop the simulation
			CloudSim.stopSimulation();

			// 6) show SLA information about datacenter
			writeDatacenterStats(datacenter);

		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	public static void getCoeffObjFun(String[] valuesVariable){
		
	}
	
	
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
		original_profils_path_file = root_path_directory + "input/power_profils/";
		int profilId=0;
		try {
	        for (String file : energy_profils_files) {
	        	int valueIndex = 0;
	        	String profil_path_file = original_profils_path_file + file;
	        	FileReader original_variable_reader = new FileReader(new File(profil_path_file));
	        	BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
	    		String sCurrentLine;
	    		// The profile file can have at most 25 lines; a 26th line throws
	    		// ArrayIndexOutOfBoundsException, which neither catch block handles. With fewer
	    		// lines, the remaining slots stay null.
	    		Double[] energyValues = new Double[25];
	    		while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
	    			// Each line must have the form "key,value" and only the second column is kept.
	    			// A line without a comma throws ArrayIndexOutOfBoundsException, and a value
	    			// that is not a number throws NumberFormatException.
	    			String varValues=sCurrentLine.split(",")[1];
	    			energyValues[valueIndex]=Double.parseDouble(varValues);
	    			valueIndex++;
	    		}
	    		original_buffered_reader.close();
	    		// profilId follows the order of energy_profils_files, so power_profil_1.csv
	    		// becomes profile 0. If a file is missing the run stops.
	    		ENERGY_PROFILS.put(profilId,energyValues);
	    		profilId++;
	        } 
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " +  new_original_file_name + "\n"+
			"Placed normally in: " + new_root_path_directory +"\n"+
			"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name+"\n"+
					"Placed in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		original_profils_path_file = root_path_directory + "input/price_profils/";
		int profilId=0;
		try {
	        for (String file : price_profils_files) {
	        	int valueIndex = 0;
	        	String profil_path_file = original_profils_path_file + file;
	        	FileReader original_variable_reader = new FileReader(new File(profil_path_file));
	        	BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
	    		String sCurrentLine;
	    		// A price profile holds at most 6 values; any further line throws
	    		// ArrayIndexOutOfBoundsException.
	    		Double[] priceValues = new Double[6];
	    		while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
	    			String varValues=sCurrentLine.split(",")[1];
	    			priceValues[valueIndex]=Double.parseDouble(varValues);
	    			valueIndex++;
	    		}
	    		original_buffered_reader.close();
	    		PRICE_PROFILS.put(profilId,priceValues);
	    		profilId++;
	        } 
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " +  new_original_file_name + "\n"+
			"Placed normally in: " + new_root_path_directory +"\n"+
			"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name+"\n"+
					"Placed in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}
	

	protected static List<VmForBoruEC> createVmsBoru(int bokerId, List<org.cloudbus.cloudsim.File> filelist) {
		// Creates a container to store VMs. This list is passed to the broker
		// later
		ArrayList<VmForBoruEC> listofVm = new ArrayList<VmForBoruEC>();
		// VM Parameters
    	int id = 0; //VM id
    	long size = VM_SIZE; //image size
    	int ram = VM_RAM; //vm memory
    	long bw = VM_BW;
    	int pesNumber = VM_PES_NB; //number of cpus
    	String vmm = "Xen"; //VMM name
    	// DB VMs: the first one is the central DB holding all files, the others are per-region DBs
    	for (int i = 1; i < REGION_PER_CLOUD+2 ; i++) {
    		int hierName = i * 10000 + 1001;
    		if (i==1) {
    			Storage stor = null;
    				try {
    					stor = new HarddriveStorage(CENTRAL_DB_VM_DISK_SIZE);
    				} catch (ParameterException e) {
    					e.printStackTrace();
    				}
    		    VmForBoruEC vm = new VmForBoruEC(id, bokerId, CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB, CENTRAL_DB_VM_RAM, CENTRAL_DB_VM_BW, CENTRAL_DB_VM_SIZE, stor, vmm,
                    hierName, new CloudletSchedulerTimeSharedNewEst());
    		    // Only the central DB VM is given every file in filelist; the regional DB VMs
    		    // start with none.
    		    for (org.cloudbus.cloudsim.File file : filelist) {
    		    	vm.addFile(file);
    		    }
    			listofVm.add(vm);
    		} else{
    			Storage stor = null;
    			try {
    			stor = new HarddriveStorage(DATACENTER_DB_VM_DISK_SIZE);
    			} catch (ParameterException e) {
    			e.printStackTrace();
    			}
    			VmForBoruEC vm = new VmForBoruEC(id, bokerId, DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB, DATACENTER_DB_VM_RAM,DATACENTER_DB_VM_BW, DATACENTER_DB_VM_SIZE, stor, vmm,
                        hierName, new CloudletSchedulerTimeSharedNewEst());
        			listofVm.add(vm);
    		}
			// The ids are consecutive: the DB VMs take 0..REGION_PER_CLOUD, and the node VMs
			// continue from the next id.
			id++;
    	}
		for (int reg = 2; reg < REGION_PER_CLOUD+2; reg++) {
			for (int dc = 2; dc < DC_PER_REGION +2; dc++) {
				for (int node = 1; node < VM_PER_DC+1; node++) {
					int mips = VM_MIPS;
					// hierarchical name: region*10000 + datacenter*1000 + node
					int hierName = reg * 10000;
					hierName += dc * 1000;
					hierName += node;
					int diskSize = VM_DISK_SIZE;
					Storage stor = null;
					try {
					stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e) {
					e.printStackTrace();
					}
					VmForBoruEC vm = new VmForBoruEC(id, bokerId, mips, pesNumber, ram,
                            bw, size, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());					
	        			listofVm.add(vm);
	        			id++;						
				}
			}
		}
		return listofVm;
	}
	
	// version brut de décoffrage
	public static void createVmProfile() {
		for (Vm vm: vmlistBoru) {
			int vmId = vm.getId();
			// The profile index is the VM region modulo the number of price profile files (5), so
			// regions 2..6 map to profiles 2,3,4,0,1. floorMod keeps the index in 0..4 even for a
			// negative region.
			int chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}	
	}

	protected static List<org.cloudbus.cloudsim.File> createFile() {
		// Create a files for input
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		// Set for file name
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		int[] sizeFileList = { FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),
				FILE_SIZE_MAX };
		for (int i = 0; i < NB_FILE; i++) {
			// Sizes rotate min, mid, max: file 0 is FILE_SIZE_MIN, file 1 is the midpoint and file
			// 2 is FILE_SIZE_MAX. The midpoint is the rounded mean.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				// Names are "rel" + letter + digit, for example i=27 gives "relB1" and i=260
				// gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i % 26)
						+ Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			}
			// If the File constructor fails, null is added, so the list keeps its length.
			fileList.add(file);
		}
		return fileList;
	}

	public static DatacenterEO createDatacenter(String name, int run) {
		
		//Chapter2: Createing Host
		List<Host> hostList = new ArrayList<Host>();
		//VM List for Broker
		List<Vm> tempVmList = new ArrayList<Vm>();
		List<VmForBoruEC> tempVmBoruList = new ArrayList<VmForBoruEC>();
		for (Vm tpVm: vmlistBoru) {
				tempVmList.add(tpVm);
				tempVmBoruList.add((VmForBoruEC)tpVm);
		}
		/*	
		 *	Creating Host Parameters
		 *  mips: VM_MIPS
		 * 	ram: HOST_RAM
		 * 	bw: VM_BW*VM_PER_HOST
		 * 	hd: HOST_HDD
		 */
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW*VM_PER_HOST;
		// With FC the number of hosts depend on the number of VMs.
		List<Pe> peDB = new ArrayList<Pe>();
		// The DB host has 32 PEs, which covers the central DB VM's 16 PEs plus four regional DB
		// VMs of 4 PEs each.
		for (int i=0; i<32; i++){
			peDB.add(new Pe(i, new PeProvisionerSimple(HOST_DB_MIPS)));
		}	
		hostList.add(new Host(0, new RamProvisionerSimple(HOST_DB_RAM), new BwProvisionerSimple(HOST_DB_BW), HOST_DB_HDD, peDB, new VmSchedulerTimeShared(peDB)));
		// Host 0 is the DB host built above, so the VM hosts are numbered from 1.
		// VM_COUNT is divided as a double, so Math.ceil rounds up here. For
		// example, with 10 VMs and 4 per host this gives 3 hosts.
		for (int i=1; i<((int) Math.ceil((double) VM_COUNT/VM_PER_HOST))+1; i++){
			List<Pe> peList = new ArrayList<Pe>();
			for (int j=0; j<VM_PER_HOST; j++){
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}			 
			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)));
		}
		/*
		*	DatacenterCharacteristics and resource prices parameters
		* architecture: x86
		* os: Linux
		* vmm: xen
		* timezone*: time zone this resource located 
		* cost: the cost of using processing in this datacenter
		* costMem: the cost of using memory in this resource
		* costStor: the cost of using storage in this resource
		* costBw: the cost of using bandwidth in this resource
		*/
		String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";
		double time_zone = 10.0;
		double cost = 3.0;
		double costPerMem=0.05;
		double costPerStorage=0.001;
		double costPerBw=0.0;
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		DatacenterEOBoruUnTh datacenter=null;
		try { 
			// Each run writes to its own result file, suffixed with the run index, for example
			// "..._2.csv".
			datacenter = new DatacenterEOBoruUnTh(name+run, characteristics, new VmAllocationPolicySimpleBoruEC(hostList), 0, VM_PER_HOST, REGION_PER_CLOUD, DC_PER_REGION, VM_PER_DC, true,
					result_file + "_"+run+".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);			
			// The datacenter reads the profile maps, so getEnergyProfils, getPriceProfils and
			// createVmProfile must run before this method.
			datacenter.sendFile(filelist);
			datacenter.sendDBId(tempVmBoruList);
			datacenter.sendVms(tempVmList);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			// The same vmProfile map chooses both the energy and the price profile, so a VM reads
			// energy profile k and price profile k. Both arrays must therefore keep the same
			// length.
			datacenter.sendVmPriceProfile(vmProfile);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}	
		return datacenter;
	}
	
	// Set GA Param
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/"+tempParamGaFile;
		try {
			@SuppressWarnings("resource")
			FileReader original_variable_reader = new FileReader(new File(
					GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(
					original_variable_reader);
			// Reading
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue= paramValueLine == null ? new String[0] : paramValueLine.split(","); 
			original_buffered_reader.close();
			for (int i=0;i<paramValue.length;i++) {
				globalParam[i]=Double.parseDouble(paramValue[i]);
			}
		}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\n"
					+  "Placed normally in: " + root_path_directory + "input/"+"\n"
					+ "Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\n"
					+ "Placed in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
		if (modify==true) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile,false);
				// This overwrites the file with the first parameter lowered by 0.05 and the second
				// raised by 0.05. For example, 0.8,0.1 becomes 0.75,0.15 for the next launch.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	// Set the coeff of the Objective Function Component
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			@SuppressWarnings("resource")
			FileReader original_variable_reader = new FileReader(new File(
					coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(
					original_variable_reader);
			// Reading
			String[] paramValue= original_buffered_reader.readLine().split(","); 
			original_buffered_reader.close();
			for (int i=0;i<paramValue.length;i++) {
				coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
			}
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(
					coeffGrFile));
			original_buffered_reader = new BufferedReader(
					original_variable_reader);
			// Reading
			paramValue= original_buffered_reader.readLine().split(","); 
			original_buffered_reader.close();
			for (int i=0;i<paramValue.length;i++) {
				coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);
			}
		}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\n"
					+  "Placed normally in: " + root_path_directory + "input/"+"\n"
					+ "Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\n"
					+ "Placed in: " + root_path_directory + "input/");
			e.printStackTrace();
		}

	}

}

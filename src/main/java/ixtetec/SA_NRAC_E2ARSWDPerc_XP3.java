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

public class SA_NRAC_E2ARSWDPerc_XP3 extends Experience3_Factory {
	public SA_NRAC_E2ARSWDPerc_XP3(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	//Energy and Price Profil data
	public static String[] energy_profils_files = new String[] {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv",};
	public static String[] price_profils_files = new String[] {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv",};
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<>();

	//Genertic Alorithm Optimz Parameters
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	public static void main(String[] args){
		// The constructor is called only for its side effects on the inherited static fields.
		// Everything below relies on root_path_directory and original_file_name being set here.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_3", "E2ARSWDPerc_XP3");
		int i =0;

		String[] valuesVariable =  getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);

		try {
			// false means the parameter file is read but not rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		System.out.println("Starting Exemple File Management");
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);

		// Five independent runs, each of which reinitialises CloudSim.
		for(i =0; i<5; i++){
			simulation(i);
		}
	}

	public static void simulation(int i) {
		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package.
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			// Create DataCenterBroker
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			//Create the profil for each VM
			createVmProfile();

			// Create network topology
			if (i==0) {
				createNetworkTopology();
			} 

			//Create Datacenters
			DatacenterEO datacenter = createDatacenter(strategyName, i);

			// Cloudlets are queued before startSimulation, so they exist when events begin.
			addingFutureCloudlets(clBroker, broker, datacenter);

			// Starts the simulation
			CloudSim.startSimulation();            

			// Final step: stop the simulation
			CloudSim.stopSimulation();

			writeDatacenterStats(datacenter);

			// Release references before the next run
			broker = null;
			clBroker = null;
			datacenter = null;
			// This only requests a collection. The static maps and lists are kept between runs.
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			e.printStackTrace();
			// An exception ends only the current run. The loop in main moves on to the next one.
			Log.printLine("Unwanted errors happen");
		}
	}

	public static void getCoeffObjFun(String[] valuesVariable) {}

	/**
	 * Get energy profils
	 */
	public static void getEnergyProfils(String new_root_path_directory,  String new_original_file_name){
		// This ignores the parameter and builds the path from the root_path_directory field. The
		// parameters are used only in the error messages.
		original_profils_path_file = root_path_directory+"input/power_profils/";
		int profilId=0;

		try {
			for (String file : energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file= original_profils_path_file+ file;
				FileReader original_variable_reader= new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader= new BufferedReader(original_variable_reader);
				String sCurrentLine, varValues;
				// A profile holds at most 25 rows. A 26th line throws
				// ArrayIndexOutOfBoundsException. With fewer rows, the remaining slots stay null.
				Double energyValues[] = new Double[25];

				//Reading original variables
				while((sCurrentLine=original_buffered_reader.readLine())!=null){
					// Only the second CSV column is kept. A line without a comma throws
					// ArrayIndexOutOfBoundsException, which neither catch block handles.
					varValues=sCurrentLine.split(",")[1];
					energyValues[valueIndex]=Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				// Profile ids follow the order of energy_profils_files, starting at 0. This
				// matches the 0..4 range produced by createVmProfile.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}					

		} 
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name +"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name +"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}

	/**
	 * Get price profils
	 */
	public static void getPriceProfils(String new_root_path_directory,  String new_original_file_name){
		original_profils_path_file = root_path_directory+"input/price_profils/";
		int profilId=0;

		try {
			for (String file : price_profils_files) {
				int valueIndex = 0;
				String profil_path_file= original_profils_path_file+ file;
				FileReader original_variable_reader= new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader= new BufferedReader(original_variable_reader);
				String sCurrentLine, varValues;
				// A price profile holds at most 6 rows. More lines overflow the array, and fewer
				// leave null slots.
				Double priceValues[] = new Double[6];

				//Reading original variables
				while((sCurrentLine=original_buffered_reader.readLine())!=null){
					varValues=sCurrentLine.split(",")[1];
					priceValues[valueIndex]=Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}					

		} 
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name +"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name +"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}

	/**
	 * Create a map between Vm and Profile
	 */
	public static void createVmProfile() {
		int chosenProfile = 0;
		int vmId = 0;
		for (Vm vm : vmlist) {
			vmId = vm.getId();
			// The profile index is the VM region folded into 0..4 by floorMod. Negative regions
			// still map into range, so region -1 gives profile 4.
			chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length) ;
			// One map entry per VM id. It is later sent as both the energy-profile and the
			// price-profile mapping, so both lookups use the same index.
			vmProfile.put(vmId, chosenProfile);
		}
	}


	/**
	 * Create all File
	 * @return
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// The middle size is the rounded mean. With min 10 and max 25,
		// (25+10)/2 is 17.5, and Math.round gives 18.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		for(int i=0;i<NB_FILE;i++) {
			// Sizes cycle min, mid, max by file index. With min 10 and max 30, files 0, 1, 2, 3
			// get sizes 10, 20, 30, 10.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				// Names are "rel" plus a letter (i%26) plus a digit (i/26), so index 0 gives
				// "relA0" and index 27 gives "relB1"; from index 260 on, "relA10", ...
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}

	/**
	 * Creates the datacenters.
	 * @return the datacenters created.
	 */
	public static DatacenterEO createDatacenter(String name, int run){

		// Here are the steps needed to create a Datacenter:
		// 1. We need to create a list to store one or more
		//    Machines
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
		//    create a list to store these PEs before creating
		//    a Machine.
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD; //host storage
		int bw = VM_BW * VM_PER_HOST; //BW Host	

		// Host count is VM_COUNT / VM_PER_HOST rounded up. For example, 10 VMs at 4 per host give
		// 3 hosts.
		for(int i = 0; i <  (int) Math.ceil(((double) VM_COUNT / VM_PER_HOST)) ; i++){
			List<Pe> peList = new ArrayList<Pe>();
			for(int j = 0; j < VM_PER_HOST; j++ ) {
				// Each host has one PE per VM slot. Every PE gets the mips of one VM, VM_MIPS.
				peList.add(new Pe(j, new PeProvisionerSimple(mips))); // need to store Pe id and MIPS rating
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

		// 3. Create a DatacenterCharacteristics object that stores
		//    the properties of a data center: architecture, OS, list of
		//    Machines, time zone and its price (G$/Pe time unit).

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

		// 4. Finally, we need to create the Datacenter object.
		DatacenterE2ARSCorrWDPerc datacenter = null;
		try {
			// The datacenter name and its result file both carry the run index, so each of the 5
			// runs writes its own CSV.
			datacenter = new DatacenterE2ARSCorrWDPerc(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file +"_"+run+".csv" );

			// Other data :
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);

			//Set Object const
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			//Set Revenue per Cloudlet
			datacenter.setRevenue(REVENUE);

			//Send VM list with region infos
			datacenter.sendVms(vmlist);
			//Send Energy profils
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			//Send energy profil matching to their related VM
			datacenter.sendVmEnergyProfile(vmProfile);

			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);

			//Set GA param modifier
			datacenter.setTempParamModif(globalParam);
			
			//Set EC power proportion
			datacenter.setPropECpower(0.5f);
			
			//Set Firts Fit No Bandwith propoerty
			datacenter.setFFNoBnProp(0.0625f);

			// Data Replication
			double beginTime = System.currentTimeMillis();
			// Only the replication step is timed. Millisecond timestamps are turned into seconds
			// when they are written.
			datacenter.dataReplicationHS(vmlist, filelist);
			double endTime = System.currentTimeMillis();
			
			writeStrategyTime((endTime - beginTime)/1000) ;

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}

	/***
	 * 
	 * @param modify : if param have to be modify for the next it() 
	 * @throws FileNotFoundException
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		String GaParamFile= root_path_directory+"input/"+tempParamGaFile;
		try {
			FileReader original_variable_reader= new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader= new BufferedReader(original_variable_reader);
			// Only the first line is read. An empty file leaves globalParam as it is. More than 2
			// values overflow globalParam.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for(int i=0 ; i<paramValue.length; i++){
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} 
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile +"\nPlaced normally in: "+root_path_directory +"input/"+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile +"\nPlaced in: "+root_path_directory +"input/");
			e.printStackTrace();
		}        

		if(modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				// This overwrites the file with the first value lowered by 0.05 and the second
				// raised by 0.05. For example, "0.5,0.5" becomes "0.45,0.55", ready for the next
				// read.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Read the GA and GR objective function coefficients
	 */
	private static void getcoeffObjFun() throws FileNotFoundException{
		String coeffGaFile= root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile= root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader= new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader= new BufferedReader(original_variable_reader);
			// Only the first line of each file is read. More than 6 comma-separated values
			// overflow the coefficient arrays.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0 ; i<paramValue.length; i++){
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}

			// The GR file is read only after the GA file is read successfully. The error messages
			// report the file that failed.
			currentFile = coeffGrFile;
			original_variable_reader= new FileReader(new File(coeffGrFile));
			original_buffered_reader= new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0 ; i<paramValue.length; i++){
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		} 
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile +"\nPlaced normally in: "+root_path_directory +"input/"+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile +"\nPlaced in: "+root_path_directory +"input/");
			e.printStackTrace();
		}        
	}

	/**
	 * Write the time taken to create all initials data placement for all strategies 
	 * @param time
	 */
	public static void writeStrategyTime(Double time){
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// The decimal separator is forced to '.' so the CSV is the same in every locale. Up to 4
		// fractional digits are kept, so 1.23456 is written as 1.2346.
		DecimalFormat dft = new DecimalFormat("####.####",ds);

		String data =  dft.format(time) + "\n" ;
		try {
			// The file is opened in append mode, so each run adds one line.
			FileWriter file = new FileWriter(global_result_file +"_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
}

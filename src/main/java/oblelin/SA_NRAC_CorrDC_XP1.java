package oblelin;

import ValtaTro.DatacenterCorrDC;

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

/*****************************************************************************************************************************
** 
** This class represents the experimental conditions of our simulation
****************************************************************************************************************************/

public class SA_NRAC_CorrDC_XP1 extends Experience1_Factory{
	/**
	 * Passes the experiment directory, variable file name and strategy name unchanged to the
	 * parent factory.
	 */
	public SA_NRAC_CorrDC_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/** Electric power file names **/
	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	/** Price file names **/
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	
	/** profile id associated with each vm  **/
	public static HashMap<Integer, Integer> vmProfile = new HashMap<>();
	/** energy profiles indexed by profile id **/
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<>();
	/** price profiles indexed by profile id **/
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<>();
	
	/** experimentation input parameters for ga opti **/
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds at most two values read from param.csv and passed to the datacenter through
	 * setTempParamModif.
	 */
	public static double[] globalParam = new double[2]; 
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Holds at most six coefficients from the first line of coeffGa.csv.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	/**
	 * Holds at most six coefficients from the first line of coeffGr.csv.
	 */
	public static double[] coeffGrObjFun = new double[6];

	/** the main function **/
	public static void main(String[] args) 
	{
		// To change the folder of the experimentation, change here the file Directory
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_1","CorrDC_XP1");
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		// Profiles are loaded once here and shared by all five runs.
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// false leaves param.csv unchanged, so every run uses the same globalParam.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);
		
		// Runs five independent simulations; each run writes its own result file suffixed with its
		// index.
		for(i =0;i<5;i++) {
			simulation(i);
		}
	}
	
	
	/** the main simulation function of our class **/
	public static void simulation(int i) 
	{
		try {
			//First step: Initialize the CloudSim package.
			System.out.println( i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// CloudSim is initialised again on every run, so no entities carry over from an
			// earlier run.
			CloudSim.init(num_user, calendar, trace_flag);
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			createVmProfile();
			if(i==0) {
				// The network topology is built only on the first run and reused afterwards.
				createNetworkTopology();
			}
			
			// Built after createVmProfile, because the datacenter receives vmProfile.
			DatacenterSLO datacenter = createDatacenter(strategyName, i);
			
			addingFutureCloudlets(clBroker,broker,datacenter);
			
			// Sixth step: Starts the simulation
			CloudSim.startSimulation();
			
			// Final step: Print results when simulation is over
			CloudSim.stopSimulation();
			writeDatacenterStats(datacenter);
			// Dropping these references before gc lets memory from this run be reclaimed before
			// the next run starts.
			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	
	
	public static void getCoeffObjFun(String[] valuesVariable) {}
	

	/** This function obtain the energy profiles of the regions from the files set **/
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
		// The path comes from the static root_path_directory. The two parameters appear only in
		// error messages.
		original_profils_path_file = root_path_directory+"input/power_profils/";
		String sCurrentLine ;
		String[] varValues;
		// Profile ids follow the order of energy_profils_files: id 0 is power_profil_1.csv, up to
		// id 4.
		int value_index = 0, profil_id = 0;
		try
		{	for (String file: energy_profils_files) {
			value_index = 0;
			String profil_path_file = original_profils_path_file + file;
			FileReader original_variable_reader = new FileReader(new File(profil_path_file));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Each file may hold at most 25 lines, or the array overflows. Each line needs a
			// second comma-separated column. Unused slots stay null.
			Double[] energyValues = new Double[25];
			while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
				varValues=sCurrentLine.split(",");
				energyValues[value_index] = Double.parseDouble(varValues[1]);
				value_index = value_index + 1;
			}
			original_buffered_reader.close();
			ENERGY_PROFILS.put(profil_id, energyValues);
			profil_id++;
		}
		}catch (FileNotFoundException e){
			// If a file is missing the run stops.
			System.out.println("Original Variable File: "+ new_original_file_name +"\nPlaced normally in: "+ new_root_path_directory+"\nIs not found" );
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+ new_original_file_name +"\nPlaced in: "+ new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	
	/** This function obtain the price profiles of the regions from the files set **/
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		// The path comes from the static root_path_directory. The two parameters appear only in
		// error messages.
		original_profils_path_file = root_path_directory+"input/price_profils/";
		String sCurrentLine ;
		String[] varValues;
		int value_index = 0, profil_id = 0;
		try
		{
			for (String file: price_profils_files) {
				value_index = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Each price file may hold at most 6 lines, and each value is taken from the
				// second column.
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					varValues=sCurrentLine.split(",");
					priceValues[value_index] = Double.parseDouble(varValues[1]);
					value_index = value_index + 1;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profil_id, priceValues);
				profil_id++;
			}
		}catch (FileNotFoundException e){
			System.out.println("Original Variable File: "+ new_original_file_name +"\nPlaced normally in: "+ new_root_path_directory+"\nIs not found" );
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+ new_original_file_name +"\nPlaced in: "+ new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps each VM to a profile id from its region. Ids already in vmProfile are overwritten, so
	 * rerunning this on each run is harmless.
	 */
	public static void createVmProfile()
	{
		for(Vm vm: vmlist){
			int vmId = vm.getId();
			// floorMod keeps the id between 0 and 4 even for a negative region, for example region
			// 7 gives 2 and region -1 gives 4.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}


	
	//Creates the files, named from a letter and a digit, with sizes cycling through min, middle and max
	protected static List<org.cloudbus.cloudsim.File> createFile()
	{
		// Creates a container to store files
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"; 
		// The middle size is the rounded mean, for example min 100 and max 301 give 201.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};


		for(int i = 0; i < NB_FILE; i++){
			// Sizes cycle min, middle, max, so file i gets index i mod 3.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				// Names run relA0 to relZ0, then relA1 and so on, for example i = 27 gives relB1.
				// From the 261st file on, relA10.
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i,26), file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			}
			
			// If the File constructor throws, a null entry is still added, so the list size always
			// equals NB_FILE.
			fileList.add(file);

		}


		return fileList;

	}

	
	/**
	 * Builds the hosts and the CorrDC datacenter, then times the replication step.
	 * Construction or configuration failures are rethrown, so the caller skips the run.
	 */
	public static DatacenterSLO createDatacenter(String name, int run){
		//We need to create a list to store one or more
		//Machines
		List<Host> hostList = new ArrayList<Host>();

		// 3. Create PEs and add these into a list.
		int mips = VM_MIPS; // We have the assumption that the host power is such that the sum of the capacity of each vms equals the host power
		int ram = HOST_RAM; //host memory (MB)
		long storage = HOST_HDD; //host storage
		int bw = VM_BW*VM_PER_HOST;
		/*
		 * Create Hosts with its id and list of PEs and add them to the list
		 * of machines
		 */
		for(int i = 0; i< (int) Math.ceil(VM_COUNT/(double)VM_PER_HOST); i++) {
			List<Pe> peList = new ArrayList<Pe>();
			for(int j = 0; j< VM_PER_HOST; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			hostList.add(new Host(i,new RamProvisionerSimple(ram),new BwProvisionerSimple(bw),storage,peList,new VmSchedulerTimeShared(peList)));
		}
		// 6. Finally, we need to create a DatacenterCharacteristics object to encapsulate all the
		// details of this data center which was defined above.
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;			// the cost of using bw in this resource

		// Create Datacenter Characteristics
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		DatacenterCorrDC datacenter = null;

		try {
			// Each run writes to its own CSV, result_file_<run>.csv.
			datacenter= new DatacenterCorrDC(name+run, characteristics,	new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST,true, result_file+"_"+run+".csv");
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
			// globalParam must already be loaded, because it is passed here as the GA parameters.
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.50F);
			// The proportion passed is 0.25 squared, which is 0.0625.
			datacenter.setFFNoBnProp(0.25F*0.25F);
			// Only dataReplicationHS is timed; the result is converted from milliseconds to
			// seconds.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			writeStrategyTime((System.currentTimeMillis()-beginTime)/1000);


		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return datacenter;
	}
	
	/**
	 * Reads the first line of param.csv into globalParam. More than two values overflow the array.
	 * A missing file is only reported.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		try
		{
			
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for (int i = 0;i<paramValue.length;i++) {
				globalParam[i]=Double.parseDouble(paramValue[i]);
			}
		}catch (FileNotFoundException e){
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found" );
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		if(modify) {	
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile,false);
				// Overwrites the file with the first value lowered by 0.05 and the second raised
				// by 0.05, for example 0.5,0.3 becomes 0.45,0.35.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}


	}

	/**
	 * Reads coeffGa.csv and then coeffGr.csv, six values at most each. If the first file is
	 * missing, the second is not read.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException{
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try
		{
			int i = 0;
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (i = 0;i<paramValue.length;i++) {
				coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
			}
			
			
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (i = 0;i<paramValue.length;i++) {
				coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);
			}
		}catch (FileNotFoundException e){
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found" );
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}

	}
	


	/** write the time to compute the placement based on optimisation principle **/
	public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// The decimal separator is fixed to '.' whatever the locale, so the CSV stays parseable.
		ds.setDecimalSeparator('.');
		// Prints up to four decimals with no trailing zeros, for example 1.23456 becomes 1.2346.
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		String data = dft.format(time)+"\n";
		try {
			// Opened in append mode, so each run adds one line to the strategy-time file.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv",true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	

}

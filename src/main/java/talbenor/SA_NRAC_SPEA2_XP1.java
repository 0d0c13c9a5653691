/*
 * Runs a batch of CloudSim experiments that place data with an SPEA2-tuned datacenter. main reads
 * the experiment variables, five power and five price profile CSVs, the GA parameters and the
 * objective coefficients into static fields. It then calls simulation once per power profile file.
 * Each run initialises CloudSim, builds a broker, maps each VM to a profile id by region, and
 * builds a datacenter sized from the VM constants. That datacenter receives the VMs, profiles and
 * SPEA2 settings and has its replication step timed; the run then executes the event loop and
 * writes the statistics. The static maps and arrays are shared by every run, so loading must
 * finish before the first simulation call.
 */
package talbenor;

import DrasaVik.DatacenterSLOSPEA2;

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

public class SA_NRAC_SPEA2_XP1 extends Experience1_Factory{
	
	public SA_NRAC_SPEA2_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	/**
	 * The order defines the profile id: the file at index k is stored under key k in
	 * ENERGY_PROFILS. The array length also sets how many runs main starts.
	 */
	public static String[] energy_profils_files = {"power_profil_1.csv",
													"power_profil_2.csv",
													"power_profil_3.csv",
													"power_profil_4.csv",
													"power_profil_5.csv"};
	
	/**
	 * Same index-to-key rule for PRICE_PROFILS. Its length is the modulus that turns a VM region
	 * into a profile id, and that id is also looked up among the energy profiles, so both arrays
	 * need the same length.
	 */
	public static String[] price_profils_files = {"price_profil_1.csv",
													"price_profil_2.csv",
													"price_profil_3.csv",
													"price_profil_4.csv",
													"price_profil_5.csv"};
	
	/**
	 * Maps VM id to profile id; filled by createVmProfile. It is never cleared, so entries persist
	 * across runs and are overwritten by id.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>(); 
	
	/**
	 * Profile id to the value column of one profile file; slots past the last line read stay null.
	 */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	public static String tempParamGaFile = 	"optiParam/param.csv";
	/**
	 * Filled from the first line of param.csv by getGaParam and handed to each datacenter through
	 * setTempParamModif; slots with no value keep 0.0.
	 */
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile = 	"optiParam/coeffGa.csv";
	/**
	 * Filled by getcoeffObjFun from the first line of coeffGa.csv; slots beyond the values given
	 * stay 0.0.
	 */
	public static double[] coeffGaObjFun = new double[6];
	
	public static String tempCoeffGrFile = 	"optiParam/coeffGr.csv";
	/**
	 * Filled the same way from coeffGr.csv.
	 */
	public static double[] coeffGrObjFun = new double[6];
	
	
	
/************************************************************************************************/
//1) Main method          																		//
/************************************************************************************************/
	
	public static void main(String[] args) {

		
/********************************************************************/
//		Original file extraction and filling
/********************************************************************/
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", 
								"Var_XP_1_low", 
								"SPEA2_XP1");
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		// Profiles are loaded once and shared by every run; a missing profile file throws a
		// RuntimeException that main does not catch, so start-up stops here.
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		
		try {
			// false leaves param.csv untouched and only fills globalParam in memory.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
/*******************************************************************/
//		EXAMPLE File management
/*******************************************************************/
		
		System.out.println("Starting Exemple File Management");
		
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);
		
		// One run per power profile file, index 0 to 4. The index names the broker, the datacenter
		// and the result file, while each datacenter receives all profiles.
		for (i = 0; i < energy_profils_files.length; i++) {
			simulation(i);
		}
		
	}
	
	public static void simulation(int i) {
		
		try{
			System.out.println(i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events
	
			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);
			
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			// Must run before createDatacenter, which sends vmProfile to the datacenter.
			createVmProfile();
			
			// Only the first run builds the network topology; later runs skip this call.
			if (i == 0) {
				createNetworkTopology();
			}
			
			// Create one Datacenter
			DatacenterSLO datacenter = createDatacenter(strategyName, i);
			
			// Cloudlets are queued once the datacenter exists and before startSimulation, so this
			// run's event loop processes them.
			addingFutureCloudlets(clBroker, broker, datacenter);
			
			CloudSim.startSimulation();
			CloudSim.stopSimulation();
			
			// Written after stopSimulation, once every event of the run has been handled.
			writeDatacenterStats(datacenter);
			
			// References are dropped and a collection requested so the finished run's objects can
			// be freed before the next run; gc is only a request to the JVM.
			broker = null;
			clBroker = null;
			datacenter = null;
			
			Runtime.getRuntime().gc();
					
		}catch(Exception e)
		{		
			// Any failure, including the RuntimeException from createDatacenter, ends only this
			// run, and main moves on to the next index.
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");	
		}
		
		
		
	}
	
	public static void getCoeffObjFun(String[] valuesVariable) {
		
		
	}
	
	
	/**
	 * Reads each power file as label,value lines and keeps the value column. The path uses the
	 * static root_path_directory; the two parameters appear only in error messages. Each line
	 * needs a comma, and a file may hold at most 25 lines, or an ArrayIndexOutOfBoundsException
	 * leaves the method.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		String profil_path_file;
		FileReader original_variable_reader = null;
		BufferedReader original_buffered_reader = null;
		
		// Inherited static field; getPriceProfils later overwrites it with the price directory.
		original_profils_path_file = root_path_directory + "input/power_profils/";

		int profilId = 0;
		
		try {
			for (String file : energy_profils_files) {
				String sCurrentLine;
				profil_path_file = original_profils_path_file + file;
				//Querying file reading
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader  = new BufferedReader(original_variable_reader);
				
				Double[] energyValues = new Double[25];
				int valueIndex = 0;

				while ((sCurrentLine = original_buffered_reader.readLine()) != null)
				{
					//Separate file label to data label
			    	String[] line_elements = sCurrentLine.split(",");
			    	//Extract data label
			    	String varValues = line_elements[1];
			    	energyValues[valueIndex] = Double.parseDouble(varValues);
			    	valueIndex++;
			    			
				}
				original_buffered_reader.close();
				
				// Key 0 holds power_profil_1.csv, key 1 the second file, and so on.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
				
			}
		}
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + 
							"\nPlaced normally in: " + new_root_path_directory + 
							"\nIs not found");
			e.printStackTrace();
			// A missing file is wrapped in an unchecked exception so start-up stops instead of
			// running with fewer profiles.
			throw new RuntimeException(e);
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + 
					"\nPlaced in: " + new_root_path_directory);
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Same parsing and error handling as getEnergyProfils, for the price directory, with at most 6
	 * values per file.
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		String profil_path_file;
		FileReader original_variable_reader = null;
		BufferedReader original_buffered_reader = null;
		
		original_profils_path_file = root_path_directory + "input/price_profils/";

		int profilId = 0;
		
		try {
			for (String file : price_profils_files) {
				String sCurrentLine;
				profil_path_file = original_profils_path_file + file;
				//Querying file reading
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader  = new BufferedReader(original_variable_reader);
				
				Double[] priceValues = new Double[6];
				int valueIndex = 0;

				while ((sCurrentLine = original_buffered_reader.readLine()) != null)
				{
					//Separate file label to data label
			    	String[] line_elements = sCurrentLine.split(",");
			    	//Extract data label
			    	String varValues = line_elements[1];
			    	priceValues[valueIndex] = Double.parseDouble(varValues);
			    	valueIndex++;
			    			
				}
				original_buffered_reader.close();
				
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
				
			}
		}
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + 
							"\nPlaced normally in: " + new_root_path_directory + 
							"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + 
					"\nPlaced in: " + new_root_path_directory);
	        e.printStackTrace();
	    }
	}
	
	
	public static void createVmProfile() {
		
		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			// profile chosen from the VM region
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
		
	}

	
	/********************************************************************/
	//	FILES CREATION
	/********************************************************************/
	protected static List<org.cloudbus.cloudsim.File> createFile() 
	{
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();		
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// Sizes cycle min, midpoint, max. With min 10 and max 25 the midpoint is round(17.5) = 18,
		// giving files of 10, 18, 25, 10, and so on.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		
		
		org.cloudbus.cloudsim.File file;
		//number of files
		for(int i=0; i < NB_FILE; i++)
		{
			//cycle through min, average and max file sizes
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			try 
			{
				//"rel" + 1 letter + 1 digit
				file = new org.cloudbus.cloudsim.File("rel"+ Lettres.charAt(i%26) + Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				
				// The null is still added, so the list holds NB_FILE entries and position i
				// matches file i.
				file = null;
				e.printStackTrace();
			}
			//put into the list
			fileList.add(file);
		}
		return fileList;
	}
	
	
	/********************************************************************/
	//	DATACENTER CREATION
	/********************************************************************/
	
	public static DatacenterSLO createDatacenter(String name, int run) 
	{
		
		List <Host> hostList = new ArrayList<Host>();
		
		//we dont create vm list (you can create it here)
							  
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		// Host bandwidth is VM_BW times VM_PER_HOST, enough for a full host to give each of its
		// VMs VM_BW.
		int bw = VM_BW * VM_PER_HOST;
		
		// One host per VM_PER_HOST VMs, rounded up: 10 VMs at 4 per host gives ceil(2.5) = 3
		// hosts.
		for (int i = 0; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++)
		{
			List<Pe> peList = new ArrayList<Pe>();
			// One processing element per VM slot, each with VM_MIPS.
			for (int j = 0; j < VM_PER_HOST; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips))); 	
			}
			hostList.add(new Host(i,
					new RamProvisionerSimple(ram),
					new BwProvisionerSimple(bw),		
					storage,
					peList,
					new VmSchedulerTimeShared(peList)));	
		}
		
		String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;
	
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
		
		DatacenterSLOSPEA2 datacenter = null;
		
		
		try 
		{
			// The name and result file carry the run index, so run 2 writes to result_file_2.csv
			// and runs do not share a result file.
			datacenter = new DatacenterSLOSPEA2(name+run, characteristics, new VmAllocationPolicySimple(hostList),  0, VM_PER_HOST, true, result_file+"_"+run+".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			
			datacenter.sendVms(vmlist);
			//use the energyProfil methode by calling the hashMap
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			// vmProfile serves as both the energy and the price mapping, so each VM uses power and
			// price profiles with the same id.
			datacenter.sendVmEnergyProfile(vmProfile);
			
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			
			datacenter.setTempParamModif(globalParam);
			
			//setup SPEA2 parameters
			datacenter.setSPEA2ArchiveSize(20);
			datacenter.setSPEA2PopulationSize(200);
			datacenter.setSPEA2Iteration(100);
			datacenter.setPropECpower(0.5F);
			
			// Only dataReplicationHS is timed; the millisecond difference divided by 1000 gives
			// seconds, appended once per datacenter created.
			double beginTime = System.currentTimeMillis();

			datacenter.dataReplicationHS(vmlist, filelist);
			writeStrategyTime((System.currentTimeMillis() - beginTime)/1000);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			// Rethrown unchecked so the caller's catch abandons the whole run.
			throw new RuntimeException(e);
		}
	return datacenter;
	
	}
	
	/**
	 * Fills globalParam from param.csv. When modify is true, it rewrites the file with the first
	 * value lowered and the second raised by 0.05, so 0.5,0.3 becomes 0.45,0.35. The rewrite uses
	 * whatever globalParam holds, even if the read failed.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		
		FileReader original_variable_reader = null;
		BufferedReader original_buffered_reader = null;
		
		
		try 
		{
			original_variable_reader = new FileReader(new File(GaParamFile));
			original_buffered_reader  = new BufferedReader(original_variable_reader);

				
			// Only the first line is read, and it must hold at most 2 comma-separated values to
			// fit globalParam. An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
								
			
			for(int i=0; i<paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);	
			}
			
		}
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + 
							"\nPlaced normally in: " + root_path_directory+"input/" + 
							"\nIs not found");
			e.printStackTrace();
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + 
					"\nPlaced in: " + root_path_directory+"input/");
	        e.printStackTrace();
	    }
		
		if(modify) {
			
			try {
				// false truncates the file, leaving only the new line.
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+"," + Double.toString(globalParam[1]+0.05));
					
					paramModifier.close();
				
				} catch (IOException e) {
	
					e.printStackTrace();
				}
		}
			
	}
	
	/**
	 * Reads the first line of coeffGa.csv and then of coeffGr.csv, each holding at most six
	 * values. A failure on the first file skips the second. Each file needs at least one line,
	 * since split is called on what readLine returns and a NullPointerException is not caught
	 * here.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException{
		
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		// Tracks the file being read so the error messages name the right one.
		String currentFile = coeffGaFile;
		
		FileReader original_variable_reader = null;
		BufferedReader original_buffered_reader = null;
		
		
		try 
		{
			original_variable_reader = new FileReader(new File(coeffGaFile));
			original_buffered_reader  = new BufferedReader(original_variable_reader);

				
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
								
			
			for(int i=0; i<paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);	
			}
			
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader  = new BufferedReader(original_variable_reader);

				
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
								
			for(int i=0; i<paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);	
			}
			
		}
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + 
							"\nPlaced normally in: " + root_path_directory+"input/" + 
							"\nIs not found");
			e.printStackTrace();
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + 
					"\nPlaced in: " + root_path_directory+"input/");
	        e.printStackTrace();
	    }
			
	}
	
	
	/**
	 * Appends the time as one line of global_result_file_strat_time.csv, with at most four
	 * decimals; 2.34567 becomes 2.3457.
	 */
	public static void writeStrategyTime (Double time){
		
		DecimalFormatSymbols ds = new DecimalFormatSymbols(); 
		// Default symbols follow the locale and may use a comma, which would clash with the CSV
		// separator.
		ds.setDecimalSeparator('.'); 
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		String data = dft.format(time) +"\n";
		try{
			FileWriter file = new FileWriter(global_result_file + "_strat_time.csv",true);
			file.append(data);
			file.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}

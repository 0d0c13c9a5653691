package telritix;

import SelriNor.DatacenterEOSpea2FFNoBN;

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

public class SA_NRAC_Perf_EC_XP1 extends Experience1_Factory{
	
	public SA_NRAC_Perf_EC_XP1(String new_root_path_directory,
			String new_original_file_name, String new_strategyName) {
		super(new_root_path_directory, new_original_file_name, new_strategyName);
	}
	
	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	public static HashMap <Integer, Integer> vmProfile = new HashMap<>();
	public static HashMap <Integer, Double[]> ENERGY_PROFILS = new HashMap<>();
	public static HashMap <Integer, Double[]> PRICE_PROFILS = new HashMap<>();
	
	//GA parameters file
	
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double [2];	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double [6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double [6];
	
	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_1", "PerfEC");		
		int i = 0;
		//get original variable value from the File and replace it in simulator variable and get the file names
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		//Set those variables value
		experimentSetup(valuesVariable);
		
		//Get the energy profils from the file
		getEnergyProfils(root_path_directory, original_file_name);
		
		//Get the price profils from the file
		getPriceProfils(root_path_directory, original_file_name);

		//Get the GA parameters and the coeff for the objective Function
		try{
			getGaParam(false);
			getcoeffObjFun();
		}
		catch(FileNotFoundException e){
			e.printStackTrace();
		}
		System.out.println("Starting Exemple File Management");
		
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run result files share the base name of the global file, with its prefix
		// replaced.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");	
		updateVersionResultFile(result_file, valuesVariable);
		
		//run 25 simulations
		for (i=0;i<25;i++) {
			simulation(i);
		}
		

	}

	
	public static void simulation(int i) {
		try{
			System.out.println(i);
			//initialize the CloudSim library
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events
			
			// CloudSim is reinitialised at the start of every run, so each of the 25 runs starts
			// from a fresh simulation clock.
			CloudSim.init(num_user, calendar, trace_flag);
		
			//Creation of a broker
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			//Assign an energy/price profile to each VM
			createVmProfile();
			
			//create network delays by region
			if (i==0) createNetworkTopology();			
			
			//Initialization of datacenter
			DatacenterEO datacenter = createDatacenter(strategyName, i);
			
			//Adding cloudlets in futur
			addingFutureCloudlets(clBroker, broker, datacenter);
			
			//starting the simulation
			CloudSim.startSimulation();
						
			//ending the simulation
			CloudSim.stopSimulation();
			
			//Writing the results in the SummaryFile
			writeDatacenterStats(datacenter);
			
			//Ending the experiment from this point
			broker = null;
			clBroker = null;
			datacenter = null;
			
			//Liberate memory
			Runtime.getRuntime().gc();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	public static void getCoeffObjFun(String[] valuesVariable){		
	}

	public static void getEnergyProfils(String new_root_path_directory,
			String new_original_file_name) {
		original_profils_path_file = root_path_directory+"input/power_profils/";
		int profilId = 0;
		try {
			for (String file : energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;	
				//Initialization of the variable file reader
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				// Each power profile holds at most 25 values; a file with more lines throws
				// ArrayIndexOutOfBoundsException, and with fewer lines the remaining entries stay
				// null.
				Double[] energyValues = new Double[25];
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
								
					//Get the next line
					String varValues = sCurrentLine.split(",")[1];
					
					energyValues[valueIndex] = Double.parseDouble(varValues);
					
					valueIndex += 1;
					
				}
				original_buffered_reader.close();
				// Profile ids follow the order of the file-name array, so ids 0..4 match
				// power_profil_1..5.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId += 1;
			}
		}
		catch (FileNotFoundException e){
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch (IOException e){
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
		
	}

	public static void getPriceProfils(String new_root_path_directory,
			String new_original_file_name) {
		original_profils_path_file = root_path_directory+"input/price_profils/";
		int profilId = 0;
		try {
			for (String file : price_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;	
				//Initialization of the variable file reader
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				// Each price profile holds at most 6 values; extra lines overflow the array and
				// missing lines leave null entries.
				Double[] priceValues = new Double[6];
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
								
					//Get the next line
					String varValues = sCurrentLine.split(",")[1];
					
					priceValues[valueIndex] = Double.parseDouble(varValues);
					
					valueIndex += 1;
					
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId += 1;
			}
		}
		catch (FileNotFoundException e){
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch (IOException e){
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
		
	}

	public static void createVmProfile() {
		
		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			// The profile index is the VM region wrapped into 0..4 by floorMod, so a negative
			// region still gives a valid index. Example: region 7 gives profile 2, region -1 gives
			// profile 4. The same index selects both the energy and the price profile.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}

	
	/**
	 * Creates the cloudlet files.
	 * @return a list of files
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();		
		
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
				
		// Sizes cycle through min, midpoint and max. Example: min 100 and max 300 give 100, 200,
		// 300, 100... The midpoint is the rounded mean.
		int[] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
		
		for (int i = 0; i < NB_FILE; i++) {
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				// File names are "rel" plus a letter and a digit. Example: i = 27 gives "relB1".
				// From i = 260 on, names go "relA10", "relB10", ...
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			}
			// When the File constructor fails, a null is still added, so the list length always
			// equals NB_FILE.
			fileList.add(file);
		}

		return fileList;
	}

	
	///////////////////////// static methods ///////////////////
	
	 ////////  Datacenters creation ////////////////////////////
	
	//HERE THE PARAMETER VALUE OF GLOBAL VARIABLE IS SETTED IN CASE OF OPTIMIZATION
	 public static DatacenterEO createDatacenter(String name, int run)
	 {
		 	
			List<Host> hostList = new ArrayList<Host>();
			// Each host has one Pe per VM slot, and each Pe gets one VM's MIPS, so host capacity
			// scales with VM_PER_HOST.
			int mips = VM_MIPS;
			int ram = HOST_RAM; //host memory (MB)
			long storage = HOST_HDD; //host storage
			int bw = VM_BW*VM_PER_HOST;
			
			// VM_COUNT is divided as a double, so Math.ceil rounds it up.
			// Example: 10 VMs with 4 per host gives 3 hosts.
			for(int i=0; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++)
			{
				List<Pe> peList = new ArrayList<Pe>();
				
				for(int j=0; j < VM_PER_HOST; j++){
					peList.add(new Pe(j, new PeProvisionerSimple(mips)));
				}
	 
				hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)));
			}
			
			
	 
			// 3. Create a DatacenterCharacteristics object that stores the
			// properties of a data center: architecture,OS,list of
			// Machines,allocation policy: time- or space-shared, time zone
			// and its price (G$/Pe time unit).
			String arch = "x86";      				// system architecture
			String os = "Linux";          				// operating system
			String vmm = "Xen";
			double time_zone = 10.0;         			// time zone this resource located
	 
			double cost = 3.0;              			// the cost of using processing in this resource
			double costPerMem = 0.05;      				// the cost of using memory in this resource
			double costPerStorage = 0.001;			// the cost of using storage in this resource
			double costPerBw = 0.0;         			// the cost of using bw in this resource
	 
			DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
					arch, os, vmm, hostList, time_zone, cost, costPerMem,
					costPerStorage, costPerBw);
 
	 
			// 6. Finally, we need to create the DatacenterEOSpea2FFNoBN object.
			DatacenterEOSpea2FFNoBN datacenter = null;
			
			try {
	 
				// Each run writes its own result file, suffixed with the run index, and the
				// datacenter name also carries that index.
				datacenter = new DatacenterEOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv");
				
				datacenter.setResponseTimeSLO(RESP_TIME_SLO);
				datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
				datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
				datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
				datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
				datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
				datacenter.setExecutionCost(EXEC_COST);
				datacenter.setRevenue(REVENUE);
				// The VM list and the profiles must be sent before dataReplicationHS, which places
				// replicas using them.
				datacenter.sendVms(vmlist);
				datacenter.sendEnergyProfils(ENERGY_PROFILS);
				datacenter.sendVmEnergyProfile(vmProfile);
				datacenter.sendPriceProfils(PRICE_PROFILS);
				datacenter.sendVmPriceProfile(vmProfile);
				datacenter.setTempParamModif(globalParam);
								
				//Configuration of Energy parameters
				datacenter.setPropECpower(1);
				datacenter.setFFNoBnProp(0.0625f);
				
				//Starting the time to resolve the placement problem
				double beginTime = System.currentTimeMillis();
	 
				datacenter.dataReplicationHS(vmlist, filelist);
				
				//Computing the total resolution time
				writeStrategyTime((System.currentTimeMillis() - beginTime)/1000.0);
				
				
										
	 
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
	 
			// Construction or configuration failures are rethrown, so the caller skips the run.
			return datacenter;
		}
	 
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		
		try {
			//Initialization of the variable file reader
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			// Only the first line is read. An empty file leaves globalParam as it is. More than 2 values
			// overflow globalParam.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			
			for (int i=0; i<paramValue.length; i++){
				globalParam[i] = Double.parseDouble(paramValue[i]);
				
			}

		}
		catch (FileNotFoundException e){
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		}
		catch (IOException e){
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		
		// When modify is true, the file is overwritten with the first parameter lowered by 0.05
		// and the second raised by 0.05, so the next read sees shifted values. Example: 0.5,0.3
		// becomes 0.45,0.35.
		if (modify){
			//Modifying parms temp
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
		
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException{
		
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try {
			//Initialization of the variable file reader
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			// Both coefficient files take their first line only, with up to 6 values each; more
			// values throw ArrayIndexOutOfBoundsException.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for (int i=0; i<paramValue.length; i++){
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);				
			}
			
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for (int i=0; i<paramValue.length; i++){
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);				
			}
		}
		catch (FileNotFoundException e){
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		}
		catch (IOException e){
			// This message names the file that failed.
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}		
		
	}
	
	//Data Writing method	
	
	public static void writeStrategyTime(Double time){
		
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// A '.' separator is forced so the CSV output does not depend on the locale. Example:
		// 1.23456 is written as 1.2346.
		ds.setDecimalSeparator('.');
		java.text.DecimalFormat dft = new java.text.DecimalFormat("####.####",ds);
		
		String data = dft.format(time)+"\n";
		try{
			//true for append mode defined and false with overwrite mode defined
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv",true);
			file.append(data);
			file.close();
		}
		catch(IOException e){
			e.printStackTrace();
		}
	}

}

package pelrofen;

import ValtaTro.DatacenterE2ARSCorrWDPerc;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import priterix.Experience1_Factory;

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

public class SA_NRAC_E2ARSWDTot_XP1 extends Experience1_Factory{
	
	public SA_NRAC_E2ARSWDTot_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/** The energy profils.*/
	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	/** The global strategy parameters. */
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	
	/** The objective function coefficients. */
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	public static void main (String args[]){
		// The template constructor sets the static paths and file names read by every call below,
		// so it must come first.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_1", "E2ARSWDTot_XP1");
		int i = 0;
		/* Put in the table 'values' from the original variable file all its values */
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// false leaves the parameter file unchanged for this execution.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		
		System.out.println("Starting Example File Management");
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);

		/* Run the simulation five times */
		while(i < 5){
			simulation(i);
			i++;
		}
	}

	
	public static void simulation(int i){
		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			 
			// Must follow setupDistributions, which fills vmlist, and precede createDatacenter,
			// which reads vmProfile.
			createVmProfile();
			
			// The network topology is built only on the first run and reused by the later runs.
			if(i == 0)
				createNetworkTopology();
			DatacenterSLO datacenter = createDatacenter(strategyName, i);
			addingFutureCloudlets(clBroker, broker, datacenter);
			CloudSim.startSimulation();
			CloudSim.stopSimulation();
			// Final step: Print results when simulation is over
			writeDatacenterStats(datacenter);
			broker = null;
			clBroker = null;
			datacenter = null;
			// References are dropped before requesting a collection so that memory from one run is
			// not held into the next.
			Runtime.getRuntime().gc();
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}
	
	
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
		original_profils_path_file = root_path_directory + "input/power_profils/";
		String profil_path_file = null;

		FileReader original_variable_reader = null;
		BufferedReader original_buffered_reader = null;
		int i = 0;
		int profilId = 0;

		try {
			for(String file : energy_profils_files) {
				i = 0;
				profil_path_file = original_profils_path_file + file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Holds at most 25 values, one per line of the profile file; a 26th line throws
				// ArrayIndexOutOfBoundsException, which neither catch clause handles, and fewer
				// lines leave the trailing slots null.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// Only the second comma-separated column is kept; a line with no comma throws
					// ArrayIndexOutOfBoundsException, and a non-numeric value throws
					// NumberFormatException.
					String varValues = sCurrentLine.split(",")[1];
					energyValues[i] = Double.parseDouble(varValues);
					i++;
				}
				original_buffered_reader.close();
				// Profile ids follow the order of the file name array, so id 0 is the first file
				// listed. If a file is missing the run stops.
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
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		original_profils_path_file = root_path_directory + "input/price_profils/";
		String profil_path_file = null;

		FileReader original_variable_reader = null;
		BufferedReader original_buffered_reader = null;
		int i = 0;
		int profilId = 0;

		try {
			for(String file : price_profils_files) {
				i = 0;
				profil_path_file = original_profils_path_file + file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Holds at most 6 values, one per line of the price file; more lines throw and
				// fewer leave nulls at the end.
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					priceValues[i] = Double.parseDouble(varValues);
					i++;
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
		int vmId;
		int chosenProfile;
		for(Vm vm : vmlist) {
			vmId = vm.getId();
			// floorMod keeps the profile index in 0..4 even for a negative region, so a region of
			// -1 maps to profile 4 and region 7 to profile 2; the same index is later sent as both
			// the energy and the price profile of the VM.
			chosenProfile = Math.floorMod((vm.getRegion()), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	/**
	 * Create NB_FILE different files with same size and in different size each of them 
	 * composed with characters
	 * @return the list of files
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();      
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		// Sizes cycle min, mid, max over the files; with FILE_SIZE_MIN=10 and FILE_SIZE_MAX=25 the
		// integer mid is 17 before rounding, so Math.round has nothing to round.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round( (FILE_SIZE_MAX+FILE_SIZE_MIN)/2), FILE_SIZE_MAX};
		for (int i=0; i<NB_FILE; i++){
			int file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)]; // in MB
			org.cloudbus.cloudsim.File file = null;
			try{
				// The name pairs a letter from i%26 with the number i/26, so i=27 gives "relB1";
				// from the 261st file on, relA10.
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i,26),file_size);
			} catch (ParameterException e){
				file = null;
				e.printStackTrace();
			}
			// A file that failed construction is still added as null, keeping list positions
			// aligned with i.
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
	
	public static DatacenterSLO createDatacenter(String name, int run){
		// Here are the steps needed to create a DataCenter:
		List<Host> hostList = new ArrayList<Host>();
		// 2. A Machine contains one or more PEs or CPUs/Cores. 
		// In this example, each host has VM_PER_HOST cores
		int mips = VM_MIPS;

		// 3. Create Machines with its id and the setted MIPS Rating
		int ram = HOST_RAM;	// host memory (MB)
		long storage = HOST_HDD; // host storage
		int bw = VM_BW*VM_PER_HOST;
		// One host per VM_PER_HOST VMs, rounded up, so 10 VMs at 4 per host give 3 hosts.
		for (int i=0;i<(int) Math.ceil((double) VM_COUNT/VM_PER_HOST);i++){
			List<Pe> peList = new ArrayList<Pe>();
			for(int j=0;j<VM_PER_HOST;j++){
				// Each PE gets the MIPS of a single VM, VM_MIPS.
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			hostList.add( // This is our machine
					new Host(
							i,
							new RamProvisionerSimple(ram),
							new BwProvisionerSimple(bw),
							storage,
							peList,
							new VmSchedulerTimeShared(peList) // Use TimeShared for VM
					)
					); 
		}

		// 4. Create a DatacenterCharacteristics
		String arch = "x86";		// system architecture
		String os = "Linux";		// operating system
		String vmm = "Xen";
		double time_zone = 10.0;	// time zone this resource is located
		double cost = 3.0;			// the cost of using processing in this DataCenter
		double costPerMem = 0.05;	// the cost of using memory in this DataCenter  
		double costPerStorage = 0.001;	// the cost of using storage in this DataCenter		
		double costPerBw =  0;		// the cost of using bw in this DataCenter
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		// 5. Finally, we need to create a DataCenter object.
		DatacenterE2ARSCorrWDPerc datacenter = null;
		try {
			// The run index is appended to both the datacenter name and the result file, so each
			// of the five runs writes its own CSV.
			datacenter = new DatacenterE2ARSCorrWDPerc(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST,true, result_file+"_"+run+".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			// VMs, profiles and parameters are all handed over before dataReplicationHS, which is
			// timed on its own; the profile maps must be loaded before this method is called.
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			// The same VM-to-index map serves both energy and price profiles.
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			
		
			/** Strategy param **/
			datacenter.setPropECpower(0.5f);
			datacenter.setFFNoBnProp(0.0625f);
			/** Launch the Strategy**/
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			double endTime   = System.currentTimeMillis();
			double totalTime = (endTime - beginTime)/1000;
			writeStrategyTime(totalTime);
			
			// Set after the strategy has run, so the timed placement does not see this value.
			datacenter.setProp(1.0);
		}catch (Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		
		
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;	
	}
	
	
	private static void getGaParam(boolean  modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		FileReader original_variable_reader = null;
		BufferedReader original_buffered_reader = null;
		String[] paramValue;
		try {
			original_variable_reader = new FileReader(new File(GaParamFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read; more than two values overflow globalParam, and an empty
			// file leaves it as it is.
			String paramValueLine = original_buffered_reader.readLine();
			paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			
			for(int i = 0; i < paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} 
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory + "input/" +"\nIs not found");
			e.printStackTrace();
		} 
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
		if(modify){
			FileWriter paramModifier;
			try {
				paramModifier = new FileWriter(GaParamFile,false);
				// With modify set, the file is overwritten with the first value lowered by 0.05
				// and the second raised by 0.05, so 0.5,0.5 becomes 0.45,0.55 for the next
				// execution.
				paramModifier.append( Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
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
		FileReader original_variable_reader = null;
		BufferedReader original_buffered_reader = null;
		String[] paramValue;
		try {
			original_variable_reader = new FileReader(new File(coeffGaFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			// At most six comma-separated values fit in each coefficient array, and only the first
			// line of each file is read.
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for(int i = 0; i < paramValue.length; i++) 
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);

			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();

			for(int i = 0; i < paramValue.length; i++) 
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);

		} 
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory + "input/" +"\nIs not found");
			e.printStackTrace();
		} 
		catch (IOException e) {
			// Errors are reported under the name of the file that failed.
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
	}
	
	
	
	
	
	public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// The separator is forced to '.' so the CSV does not depend on the locale; time is in
		// seconds with up to four decimals.
		DecimalFormat dft = new DecimalFormat("####.####", ds); // 4 chiffre
		String data = dft.format(time)+ "\n";
		try {
			// Opened in append mode, so each run adds one line to the shared timing file.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv",true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
}

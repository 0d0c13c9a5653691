package dalveZo;

import SelriNor.DatacenterEO3Rand;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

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

public class SA_NRAC_3Rand_XP4 extends Experience2_Factory {

	public SA_NRAC_3Rand_XP4(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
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
	 * Creates main() to run this example
	 */
	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_4", "3Rand_XP4");

		int i = 0;
		
		///Variables stabilization
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		
		try {
			// Called with false, so param.csv is only read here and not rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();			
		}		
		///Experiment setup
		System.out.println("Starting Exemple File Management");
		
		// Global Result File -> Read Only
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		//Result File -> Specific File for experience -> WR update
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file,valuesVariable);	

		// Each of the five runs builds a fresh CloudSim, broker and datacenter and writes its own
		// result file.
		for(i=0; i<5; i++) {
			simulation(i);
		}
	}
	
	public static void simulation(int i) {

		// First step: Initialize the CloudSim package. It should be called
		// before creating any entities.
		try{
			System.out.println(i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events
			
	
			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker", i);

			//Generate Vms and cloudlets for each Region
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			// Regenerated after setupDistributions, so it uses this run's vmlist; ids that repeat
			// across runs overwrite earlier entries.
			createVmProfile();
		
			// The topology is built only on the first run and reused by the later ones.
			if(i==0) {
				createNetworkTopology();
			}						
			
			//Adding Cloudlets to ClBroker
						
			DatacenterEO datacenter = createDatacenter(strategyName, i); // Create first datacenter instance
									
			addingFutureCloudlets(clBroker, broker, datacenter);

			CloudSim.startSimulation();

			CloudSim.stopSimulation();		
			
			// Stats are written after stopSimulation, so they cover the whole run.
			writeDatacenterStats(datacenter);
									
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}	
	
	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}

	public static void getEnergyProfils(String new_root_path_directory,String new_original_file_name){
		
		original_profils_path_file = root_path_directory + "input/power_profils/";
		//Open original_input file
		int profilId = 0;
		try {
			for(String file : energy_profils_files) {
				int valueIndex = 0;
				
				String profil_path_file = original_profils_path_file + file;
				//Create FileReader and BuffferReader
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
								
				//Method read original_buffered_reader line by line. Stock each lines into an array -> keep the second column -> convert into Double
				String sCurrentLine = "";
				//Create the value array
				Double[] energyValues = new Double[25];
				String[] temp_array;

				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// Only the second comma-separated column is kept, so a line without a comma
					// throws ArrayIndexOutOfBoundsException, which escapes the IOException
					// handlers.
					temp_array = sCurrentLine.split(",");
					String varValues = temp_array[1];
					// The array holds 25 values, so a profile file with more than 25 lines
					// overflows it; fewer lines leave the trailing entries null.
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;					
				}				
				original_buffered_reader.close();
				
				// Profile ids follow the order of energy_profils_files, 0 to 4, and are the keys
				// vmProfile points into.
				ENERGY_PROFILS.put(profilId, energyValues);				
				profilId++;
			}
			
		} catch (FileNotFoundException e){
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			throw new RuntimeException(e);
		} catch(IOException e2) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e2.printStackTrace();
		}				
	}		
	public static void getPriceProfils(String new_root_path_directory,String new_original_file_name){
		
		original_profils_path_file = root_path_directory + "input/price_profils/";
		//Open original_input file
		int profilId = 0;
		try {
			for(String file : price_profils_files) {
				int valueIndex = 0;
				
				String profil_path_file = original_profils_path_file + file;
				//Create FileReader and BuffferReader
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
								
				//Method read original_buffered_reader line by line. Stock each lines into an array -> keep the second column -> convert into Double
				String sCurrentLine = "";
				//Create the value array
				Double[] priceValues = new Double[6];
				String[] temp_array;

				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					temp_array = sCurrentLine.split(",");
					String varValues = temp_array[1];
					// The price array holds only 6 values, so a price file with more than 6 lines
					// throws ArrayIndexOutOfBoundsException.
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;					
				}				
				original_buffered_reader.close();
				
				PRICE_PROFILS.put(profilId, priceValues);				
				profilId++;
			}
			
		} catch (FileNotFoundException e){
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
		} catch(IOException e2) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e2.printStackTrace();
		}				
	}	
	public static void createVmProfile() {
		// Each VM gets the profile matching its region, modulo the number of profiles
		for(Vm vm : vmlist) {			
			int vmId = vm.getId();
			// floorMod keeps the index in 0..4 even for a negative region, e.g. region -1 maps to
			// profile 4 and region 7 to profile 2.
			int chosenProfile = 	Math.floorMod(vm.getRegion(), price_profils_files.length);
			// The same map is sent as both the energy and the price profile of each VM, so both
			// profile lists must share the same ids.
			vmProfile.put(vmId, chosenProfile);			
		}	
		
	}
	
	protected static List<org.cloudbus.cloudsim.File> createFile() {

		// file sizes cycle through min, middle and max
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		org.cloudbus.cloudsim.File file = null;
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// The middle size is the rounded mean of min and max.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) /2.0f), FILE_SIZE_MAX };

		for (int i = 0; i < NB_FILE; i++) {
			// Sizes cycle by index, so files 0, 3, 6 get the minimum, 1, 4, 7 the middle size and
			// 2, 5, 8 the maximum.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			try {
				// Names are "rel" plus a letter from i%26 and a digit from i/26, e.g. i=27 gives
				// "relB1"; from i=260 on, "relA10".
				file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i%26) + Math.floorDiv(i,26), file_size) ;
			} catch (ParameterException e) {
				// A rejected file is still added as null, so the list always has NB_FILE entries.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}

	public static DatacenterEO createDatacenter(String name, int run) {

		// Here are the steps needed to create a datacenter:
		// 1. We need to create a list to store one or more
	    //    Machines
        List<Host> hostList = new ArrayList<Host>();

        // 2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
        //    create a list to store these PEs before creating
        //    a Machine.

        // 3. Create PEs and add these into the list.
		int mips = VM_MIPS;
		int ram = HOST_RAM; //get host memory (Mbytes)
		long storage = HOST_HDD; //host storage
		int bw = VM_BW*VM_PER_HOST;
		// VM_COUNT is divided as a double, so ceil rounds any remainder up, e.g.
		// 10/4 gives 3 hosts.
		for(int i = 0; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++){
		    List<Pe> peList = new ArrayList<Pe>();

		    for(int j = 0; j < VM_PER_HOST; j++){
			    // Each host gets one PE per VM it can carry, and each PE is given
			    // VM_MIPS MIPS.
			    peList.add(new Pe(j, new PeProvisionerSimple(mips)));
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
		DatacenterEO3Rand datacenter = null;
		try {
			// The run number is appended both to the datacenter name and to its result file, so
			// each of the five runs writes to its own CSV.
			datacenter = new DatacenterEO3Rand(name + run, characteristics, new VmAllocationPolicySimple(hostList),
												0, VM_PER_HOST, true, result_file+"_"+run+".csv");

			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			// The VMs and profile maps are sent before replication, so dataReplicationHS runs with
			// the profiles already in place.
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);

			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			
			// globalParam holds the two values read from param.csv by getGaParam.
			datacenter.setTempParamModif(globalParam);
			
			datacenter.dataReplicationHS(vmlist, filelist);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return datacenter;
	}

	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		//Open original_input file
		try {

			//Create FileReader and BufferReader
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			//Read the first line and split it on commas
			String sCurrentLine="";
			String[] paramValue;


			sCurrentLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			// Only the first line is read; an empty file leaves globalParam as it is.
			paramValue = sCurrentLine == null ? new String[0] : sCurrentLine.split(",");
			for(int i=0; i < paramValue.length; i++) {
				// More than two values on the line overflow globalParam.
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e){
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} catch(IOException e2) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/");
			e2.printStackTrace();
		} 		
		// With modify set, the file is rewritten as first value minus 0.05 and second plus 0.05,
		// e.g. 0.5,0.3 becomes 0.45,0.35, so the next read sees the shifted pair.
		if(modify) {
			try{
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(new StringBuilder(Double.toString(globalParam[0] - 0.05)+","+Double.toString(globalParam[1] + 0.05)));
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
		//Open original_input file
		try {

			//Create FileReader and BufferReader
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			//Read the first line and split it on commas
			String sCurrentLine="";
			String[] paramValue;


			sCurrentLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			paramValue = sCurrentLine.split(",");
			for(int i=0; i < paramValue.length; i++) {
				// Each coefficient line can hold at most six values; missing ones keep their
				// earlier values.
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			// The Gr file is read only if the Ga file opened and parsed.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);


			sCurrentLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			paramValue = sCurrentLine.split(",");
			for(int i=0; i < paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}					
		} catch (FileNotFoundException e){
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} catch(IOException e2) {
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/");
			e2.printStackTrace();
		} 		
		
	}	
}

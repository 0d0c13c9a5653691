package ralvelio;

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

public class NRAC_E2ARSWD_XP1 extends Experience1_Factory
{

	
	public NRAC_E2ARSWD_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/** Profils of energy to Assign **/
	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	/** Price profil of use for energy **/
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	/** Profile associate with Vm **/
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	/** Gather profil energy in a hasmap for simulation. 
	 * Facility for fast determination of values and consultation
	 **/
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	/** Gather profil price in a hasmap for simulation. 
	 * Facility for fast determination of values and consultation
	 **/
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	/**Parameters of GA in file selection **/
	public static String tempParamGaFile = "optiParam/param.csv";
	/**Current parameter file in use **/
	public static double[] globalParam = new double[2];
	/**Coeff to PE power consumption obj function in file selection **/
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**Coeff to PE power consumption obj function in file selection **/
	public static double[] coeffGaObjFun = new double[6];
	/**Coeff to Prx & Pibw  obj function in file selection **/
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	/**Coeff to Prx & Pibw obj function in file selection **/
	public static double[] coeffGrObjFun = new double[6];
	
	
	public static void main(String[] args){
		
		/** Local files path **/
		new ExperimentTemplate(
				System.getProperty("user.dir")+"/experience/", /*path to experience file*/
				"Var_XP_3", /*Experience name to call*/
				"E2ARSWDT"); /** Strategy name **/
		
		/** Internal vars **/
		int i = 0;
		
		/** SimulationSetup **/
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		// The experiment variables must be loaded first, because the profile, parameter and file
		// steps after this use the paths and sizes they set.
		experimentSetup(valuesVariable);
		
		/**Get Energy profils to Assign **/
		getEnergyProfils(root_path_directory, original_file_name);
		/**Get Price profils to Use **/
		getPriceProfils(root_path_directory, original_file_name);
		/** Get Parameter of optimisation GA wd selection **/
		try {
			// The GA parameters are only read here and not rewritten, since the flag is false.
			getGaParam(false);
			/** Get Coeff of optimisation GA wd selection of modules **/
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		/** FileManagement **/
		System.out.println("Starting Exemple File Management");
		fileManagement();
		
		/** Preparing result calculation **/
		updateVersionResultFile(result_file, valuesVariable);
		
		// Runs are numbered 0 to 24, and the number selects the broker, the datacenter name and
		// the result file.
		for (i=0; i<25; i++){
			simulation(i);
		} 
		
	}

	
	/**
	 * Launch of simulations for macrosimulation objectives
	 * @param i
	 */
	public static void simulation(int i) {
		// Any failure inside a run is printed and swallowed, so the loop moves on to the next run.
		try{
			System.out.println(i);
			// Number of users.
			int num_user = 1;
			// Initializing current Calendar
			Calendar calendar = Calendar.getInstance();
			// Trace Stop
			boolean trace_flag = false; 
			// Initialize the CloudSim 
			CloudSim.init(num_user, calendar, trace_flag); 

			// Create User Base 
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			// Distribute file to broker
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			// Create VM profile
			createVmProfile();
			
			// The network topology is built only on the first run and is reused by the later runs.
			if (i == 0)
				//Create Network with distribution of vm and file up to date.
				createNetworkTopology();
			// Init Datacenter object
			DatacenterEO datacenter = createDatacenter(strategyName, i);

			// Future cloudlets must be registered before the simulation starts so they are
			// scheduled in this run.
			addingFutureCloudlets(clBroker, broker, datacenter);
			// Start Simulation
			CloudSim.startSimulation();
			// Stop Simulation
			CloudSim.stopSimulation(); 
			// Print Result
			writeDatacenterStats(datacenter);
			
			// References are cleared and a collection is requested so memory from one run can be
			// reclaimed before the next of the 25 runs.
			broker = null;
			clBroker = null;
			datacenter = null;
			
			Runtime.getRuntime().gc();

		}
		catch (Exception e){
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
		
	}
	
	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}
	
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
		original_profils_path_file = root_path_directory + "input/" + "power_profils/" ;
		int profilId = 0;
		
		try{
			//Handle profil files
			for (String file : energy_profils_files){
				
				int valueIndex = 0;
				
				String profil_path_file = original_profils_path_file + file;
					
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				// Each energy profile holds at most 25 values, one per line, taken from the second
				// comma-separated column; a 26th line throws an out-of-bounds exception that is
				// not caught here, and lines never read stay null.
				Double[] energyValues = new Double[25];
				String sCurrentLine;
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					
				   String[] rec = sCurrentLine.split(",");
				   
				   String varValues = rec[1];
				   energyValues[valueIndex] = Double.parseDouble(varValues);
				   valueIndex++;
				   
				}
				original_buffered_reader.close();
				// Profile ids follow the order of the file name array, so power_profil_1.csv is id
				// 0.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
				
			}
		}
		catch (FileNotFoundException e){
			System.out.println("Original Variable File: " + new_original_file_name + "\n" + "Placed normally in: " + new_root_path_directory + "\n" + "Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch (IOException e){
			System.out.println("Cannot access to the file:" + new_original_file_name + "\n" + "Placed in: " + new_root_path_directory);
			e.printStackTrace();
		}
		
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		original_profils_path_file = root_path_directory + "input/" + "price_profils/" ;
		int profilId = 0;
		
		try{
			//Handle profil files
			for (String file : price_profils_files){
				
				int valueIndex = 0;
				
				String profil_path_file = original_profils_path_file + file;
					
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				// Each price profile holds at most 6 values, one per line from the second column;
				// a longer file throws an out-of-bounds exception that is not caught here.
				Double[] priceValues = new Double[6];
				String sCurrentLine;
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					
				   String[] rec = sCurrentLine.split(",");
				   
				   String varValues = rec[1];
				   priceValues[valueIndex] = Double.parseDouble(varValues);
				   valueIndex++;
				   
				}
				original_buffered_reader.close();
				
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
				
			}
		}
		catch (FileNotFoundException e){
			System.out.println("Original Variable File: " + new_original_file_name + "\n" + "Placed normally in: " + new_root_path_directory + "\n" + "Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch (IOException e){
			System.out.println("Cannot access to the file:" + new_original_file_name + "\n" + "Placed in: " + new_root_path_directory);
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Assign profiles to VM
	 */
	public static void createVmProfile() {
		
		for (Vm vm : vmlist){
			int vmId = vm.getId();
			int region = vm.getRegion();
			int profileLength = price_profils_files.length;
			// The profile index is the VM's region reduced modulo the number of price profiles, so
			// five profiles give ids 0 to 4; floorMod keeps a negative region in range too, for
			// example region -1 maps to profile 4. The same index is later used for both energy
			// and price lookups.
			int chosenProfile = Math.floorMod(region, profileLength);
			vmProfile.put(vmId, chosenProfile);
		}
		
	}
	
	protected static List<org.cloudbus.cloudsim.File> createFile(){
		// Creating my file list (possibilities to increase set of files)
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();		  
		// Variables used to create arbitrary file name
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int[] sizeFileList = { FILE_SIZE_MIN, 
				Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f) , 
				FILE_SIZE_MAX };
			
		for (int i = 0; i < NB_FILE; i++){
			org.cloudbus.cloudsim.File file = null;
			// File sizes cycle through minimum, midpoint and maximum, for example with a minimum
			// of 10 and a maximum of 30 the files get sizes 10, 20, 30, 10 and so on.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			
			try {
				// Names are "rel" plus a letter from i mod 26 and the number i div 26, for
				// example i = 27 gives "relB1" and i = 260 gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i % 26) + Math.floorDiv(i, 26), file_size);
				
			} catch (ParameterException e) {
				
				e.printStackTrace();
			}
			fileList.add(file);
			
		}
		return fileList;
	}
	
	
	public static DatacenterEO createDatacenter(String name, int run){

		// Here are the steps needed to create a DatacenterEO:
		// 1. We need to create a list to store one or more
		//    Machines
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
		//    create a list to store these PEs before creating
		//    a Machine.
		List<Pe> peList;
		
		// Each PE is sized to the MIPS of one VM, and the host bandwidth to all the VMs it
		// carries.
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW * VM_PER_HOST;
		
		//Create Machines
		for (int i = 0; i< (int)Math.ceil( (double) VM_COUNT / VM_PER_HOST); i++){
			// 3. Create PEs and add these into the list.
			peList = new ArrayList<Pe>();

			for (int j = 0; j < VM_PER_HOST; j++)
				peList.add(new Pe(j, new PeProvisionerSimple(mips))); // need to store Pe id and MIPS Rating

			//4. Create Host with its id and list of PEs and add them to the list of machines
			hostList.add(
					new Host(
							i,
							new RamProvisionerSimple(ram),
							new BwProvisionerSimple(bw),
							storage,
							peList,
							new VmSchedulerTimeShared(peList)
							)
					); // This is our machine
		}

		// 5. Create a DatacenterCharacteristics object that stores the
		//    properties of a data center: architecture, OS, list of
		//    Machines, time zone and its prices.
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

		// 6. Finally, we need to create a DatacenterEO object.
		DatacenterE2ARSCorrWD datacenter = null;
		try {
			// The datacenter name and result file carry the run number so each of the runs writes
			// its own CSV.
			datacenter = new DatacenterE2ARSCorrWD(
					name + run,
					characteristics,
					new VmAllocationPolicySimple(hostList),
					0,
					VM_PER_HOST,
					true,
					result_file + "_" + run+".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			// The VM list and profile maps are handed over before replication is started, since
			// the replication step works on the VMs and files already loaded.
			datacenter.sendVms(vmlist);
			
			// The same VM to profile map is passed for both energy and price, so a VM's energy and
			// price profiles always share one index.
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			
			datacenter.setTempParamModif(globalParam);
			
			datacenter.setPropECpower((float)(0.5));
			datacenter.setSPEA2Iteration(10);
			
			datacenter.dataReplicationHS(vmlist, filelist);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		return datacenter;
	}
	
	
	private static void getGaParam(boolean modify) throws FileNotFoundException {
			   
		//Access to the experience file
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		try
		{
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			  
			// An empty file leaves globalParam as it is.
			String readed_line = original_buffered_reader.readLine(); //Lecture de la premiere ligne
			original_buffered_reader.close();
			String[] paramValue = readed_line == null ? new String[0] : readed_line.split(",");
			// Only the first line is read and at most two values fit, because the array has room
			// for two; a third value throws an out-of-bounds exception.
			for(int i=0; i< paramValue.length; i++) {
			  globalParam[i] = Double.parseDouble(paramValue[i]);
			 }
		  
		}
		catch(FileNotFoundException e){
			System.out.println("Original Variable File: " + GaParamFile + "\n" + "Placed normally in: " + root_path_directory+"input/" + "\n" + "Is not found");
			e.printStackTrace();
		}
		catch(IOException e){
			System.out.println("Cannot access to the file:" + GaParamFile + "\n" + "Placed in: " + root_path_directory+"input/");
			e.printStackTrace();
		}
		
		  
		if(modify) {
			//Traitement for modification of parameter in the different file
			try {
			  FileWriter paramModifier = new FileWriter(GaParamFile,false);
			  // When enabled, the file is overwritten with the first parameter lowered by 0.05 and
			  // the second raised by 0.05, for example 0.5,0.5 becomes 0.45,0.55, so each call
			  // shifts the values for the next read.
			  paramModifier.append(Double.toString(globalParam[0]-0.05) /* p1*/ + "," + Double.toString(globalParam[1]+0.05) /* p2*/);
			  paramModifier.close();
			 }
			 catch(IOException e) {
			  e.printStackTrace();
			 }
			  
		 }
	}

	private static void getcoeffObjFun() throws FileNotFoundException {
		   
		//Access to the experience file
		   String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		   String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		   String currentFile = coeffGaFile;
		   try
		   {
		    
		    FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
		    BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
		    
		    String readed_line = original_buffered_reader.readLine(); //Lecture de la premiere ligne
		    original_buffered_reader.close();
		    String[] paramValue = readed_line.split(",");
		    
		    // Up to six coefficients are read from the first line of each coefficient file; more
		    // than six throws an out-of-bounds exception that is not caught here.
		    for(int i=0; i< paramValue.length; i++) {
		     coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
		    }
		    
		    currentFile = coeffGrFile;
		    original_variable_reader = new FileReader(new File(coeffGrFile));
		    original_buffered_reader = new BufferedReader(original_variable_reader);
		    
		    readed_line = original_buffered_reader.readLine(); //Lecture de la premiere ligne
		    original_buffered_reader.close();
		    paramValue = readed_line.split(",");
		    
		    for(int i=0; i< paramValue.length; i++) {
		    	coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
		    }
		    
		   }
		  
		      catch(FileNotFoundException e){
		       System.out.println("Original Variable File: " + currentFile + "\n" + "Placed normally in: " + root_path_directory+"input/" + "\n" + "Is not found");
		       e.printStackTrace();
		      }
		      catch(IOException e){
		       System.out.println("Cannot access to the file:" + currentFile + "\n" + "Placed in: " + root_path_directory+"input/");
		       e.printStackTrace();
		      }
	}


}

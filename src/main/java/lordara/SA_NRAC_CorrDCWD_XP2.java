package lordara;

import ValtaTro.DatacenterCorrDCWD;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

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

import torriLor.DatacenterSLO;

/**
 * This is the main class. It is responsible for the process of setting up and running the simulation.
 * 
 * The experiment variables are read and applied, the energy and price profiles and the GA parameters are loaded,
 * the result directory is prepared, and then the simulation is run five times.
 * 
 */
public class SA_NRAC_CorrDCWD_XP2 extends Experience2_Factory{
	
	public SA_NRAC_CorrDCWD_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv",
			"power_profil_4.csv", "power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv",
			"price_profil_4.csv", "price_profil_5.csv"};
	public static HashMap<Integer,Integer> vmProfile = new HashMap<Integer,Integer>();
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>();
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>();
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {

		new ExperimentTemplate(
				System.getProperty("user.dir")+"/experience/","Var_XP_2","CorrDCWD_XP2");
		int i = 0;
		
		// The variables must be applied before the profiles and GA parameters load, and before
		// fileManagement prepares the result directory.
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name); 
		experimentSetup(valuesVariable);
		
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		
		try {
			// Passing false keeps the parameter file unchanged during this experiment.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		//Initializing a simulation for the particular Scenario configuration
		System.out.println("Starting Exemple File Management");
		//this mthod serves to clean the directory in which we will place our results.
		fileManagement();
		//we add our temp variable values that are specific for each this simulation (or scenario configuration)
		updateVersionResultFile(result_file,valuesVariable);
		// Run the simulation five times
		for (i = 0; i < 5; i++){
			simulation(i);
			
		}
	}
	
	public static void simulation(int i){
		try {
			// 1 Initialize the CloudSim library
			System.out.println(i);
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			/* 
			Calendar whose fields have been initialized with the current date and time.
			*/
			boolean trace_flag = false; // trace cloud-let events
			// CloudSim is reinitialised on each run, so every run starts from a fresh clock and
			// entity registry.
			CloudSim.init(num_user, calendar, trace_flag); // Initialize CloudSim
			
			// Second step: Create the broker
			
			DatacenterBrokerEO broker = 
					createBroker("Final_Broker",i);
			
			// third step: Setup the distributions and the metadata catalogue
			CloudletFileBrokerEO clBroker = 
					setupDistributions(broker);
			// This is rebuilt on every run from the current vmlist, overwriting the entries for
			// the same VM ids.
			createVmProfile();
			// The network topology is built only on the first run and is reused by the following
			// runs.
			if (i == 0){
				createNetworkTopology();
			}
			DatacenterSLO datacenter= 
					createDatacenter(strategyName,i);
			// fourth step: add the future cloudlets and run the simulation
			addingFutureCloudlets(clBroker, broker, datacenter);
			CloudSim.startSimulation();
			CloudSim.stopSimulation();
			
			// Final step: Print results when the simulation is over
			writeDatacenterStats(datacenter);
			
			/**
			 * make all reference to null
			 */
			broker=null;
			clBroker=null;
			datacenter=null;


			//clean garbage collector
			Runtime.getRuntime().gc();

		}
		catch (Exception e) {
			// A failed run is only logged, and the loop in main carries on with the next run.
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	
	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}

	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
		// The directory comes from the inherited root path, not from the parameters. The
		// parameters only appear in the error messages.
		original_profils_path_file = root_path_directory+"input/power_profils/";
		
		int profilId = 0;
		try {	
			for (String file: energy_profils_files){
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader;

				original_variable_reader = new FileReader(new File(profil_path_file));

				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Each power profile holds at most 25 values, one per CSV line with the value in
				// the second column. A 26th line throws ArrayIndexOutOfBoundsException, which
				// neither catch clause handles, and short files leave trailing entries null.
				Double[] energyValues = new Double[25];
					while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
						String varValues = (sCurrentLine.split(","))[1];
						energyValues[valueIndex] = Double.parseDouble(varValues);
						valueIndex += 1;
					}
					original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId+=1;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+
							   "\nPlaced normally in: "+new_root_path_directory+
							   "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+
							   "\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}	
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		// This overwrites the shared path field that the energy loader also uses, so the two
		// loaders are order-independent only because each one sets the field first.
		original_profils_path_file = root_path_directory+"input/price_profils/";
				
		int profilId = 0;
		try {	
			for (String file: price_profils_files){
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader;

				original_variable_reader = new FileReader(new File(profil_path_file));

				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Each price profile holds at most 6 values read from the second column. A longer
				// file overflows the array, and a shorter one leaves null entries that break
				// unboxing later.
				Double[] priceValues = new Double[6];
					while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
						String varValues = (sCurrentLine.split(","))[1];
						priceValues[valueIndex] = Double.parseDouble(varValues);
						valueIndex += 1;
					}
					original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId+=1;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+
							   "\nPlaced normally in: "+new_root_path_directory+
							   "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+
							   "\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}	
	}
	
	public static void createVmProfile() {
		for (Vm vm:vmlist){
			int vmId = vm.getId();
			
			// The VM's region picks a profile index in 0..4. floorMod keeps the index non-negative
			// even for a negative region, so the lookup always hits one of the five loaded
			// profiles.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length); //choosing a pricing profile that correspond at the energy of the VM's region
			vmProfile.put(vmId, chosenProfile);
			
		}		
	}
	
	/**
	 * Creates the list of NB_FILE files, cycling through three sizes (min, mean, max)
	 */

	protected static List<org.cloudbus.cloudsim.File> createFile() {
		// creates a list of files
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// The mean is rounded, so an odd sum rounds up. For example, 1 and 4 give 3.
		int[] sizeFileList = new int[]{FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		// each file gets one of the 3 sizes in turn
		for (int i = 0; i < NB_FILE; i++) {
			
			// Sizes cycle min, mean, max, so with NB_FILE = 7 the files get min, mean, max, min,
			// mean, max, min.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			
			org.cloudbus.cloudsim.File file;
			try {
	            // Names are "rel" plus a letter for i mod 26 and the number i div 26. Index 27
	            // gives "relB1", and index 260 gives "relA10".
	            file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i%26)+Math.floorDiv(i, 26), 

		                        file_size);
	        } catch (ParameterException e) {
	            // A file rejected by the constructor is still added as null, so the list length
	            // always equals NB_FILE.
	            file = null;
	            e.printStackTrace();
	        }
			fileList.add(file);
		}
		return fileList;
	}
	
	/**
	 * Creates one Datacenter in regard of the parameters set in this class.
	 * It essentially instantiates the Datacenter Characteristics and the subsequent Datacenter
	 * In this method we create an overloaded (modified) version of the constructor that has an additional parameter to set the 
	 * name of the output file.
	 * 
	 * @param name
	 *            name of the datacenter
	 * @return the instantiated Data center 
	 */
	
	
	public static DatacenterSLO createDatacenter(String name, int run){ 

	    // 3. Create PEs and Machines
	    List<Host> hostList = new ArrayList<Host>();
	    int mips = VM_MIPS;
	    int ram = HOST_RAM;
	    long storage = HOST_HDD;
	    int bw = VM_BW * VM_PER_HOST;

	    // VM_COUNT is divided as a double, so Math.ceil rounds up and a remainder of VMs gets a
	    // host of its own. For example, 10 VMs at 4 per host give 3 hosts.
	    for (int i = 0; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++){
	    	List<Pe> peList = new ArrayList<Pe>();

		    // Here we are creating VM_PER_HOST processing elements (PE) per Host
		    for (int j= 0; j< VM_PER_HOST; j++){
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

	        
	        // 5. Finally, we create the datacenter object.

	        DatacenterCorrDCWD datacenter = null;
	        try {
	        	// Each run gets its own datacenter name and result file suffix, for example
	        	// result_file_2.csv for run 2. Construction or configuration failures are rethrown,
	        	// so the caller skips the run.
	        	datacenter = new DatacenterCorrDCWD(name + run, characteristics, new VmAllocationPolicySimple(hostList), 0.0, VM_PER_HOST, true, result_file+"_"+run+".csv");
	           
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
				// The same vmProfile map serves as both the energy and the price profile index, so
				// a VM's power and price profiles always share the same number.
				datacenter.sendVmEnergyProfile(vmProfile);
				datacenter.sendPriceProfils(PRICE_PROFILS);
				datacenter.sendVmPriceProfile(vmProfile);
				datacenter.setTempParamModif(globalParam);
				datacenter.setPropECpower(0.5f);

				// The replication runs last, after the VMs and profiles have been sent, and uses
				// the global file list.
				datacenter.dataReplicationHS(vmlist, filelist);
	        } catch (Exception e) {
	            e.printStackTrace();
	            throw new RuntimeException(e);
	        }
	        return datacenter;
	}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;

		try {
			
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));

			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read; an empty file leaves globalParam as it is. More than
			// two comma-separated values overflow globalParam.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			
			for (int i = 0; i<paramValue.length; i++){
				globalParam[i] = Double.parseDouble(paramValue[i]); 
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+
							   "\nPlaced normally in: "+root_path_directory+"input/"+
							   "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+
							   "\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		// With modify set, the file is rewritten with the first parameter lowered by 0.05 and the
		// second raised by 0.05, so the next read starts from shifted values. For example,
		// "0.5,0.5" becomes "0.45,0.55".
		if (modify){
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile,false);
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
		try {
			
			original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line of each coefficient file is used. At most six values fit in each
			// array, and an empty file throws NullPointerException.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for (int i = 0; i<paramValue.length; i++){
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]); 
			}

			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for (int i = 0; i<paramValue.length; i++){
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]); 
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+
							   "\nPlaced normally in: "+root_path_directory+"input/"+
							   "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+
							   "\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	}
}

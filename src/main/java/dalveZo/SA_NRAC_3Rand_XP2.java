/*
 * Runs a batch of 25 CloudSim simulations for one strategy, each with its own broker,
 * VM-to-profile map and energy-aware datacenter built from shared static settings. main first
 * loads the experiment variables, five power and five price profiles, two tuning parameters and
 * two sets of six objective coefficients from CSV files under the input directory. It then opens
 * the global and per-run result files. Each run initialises CloudSim, maps every VM to a profile
 * by its region, builds hosts sized for the VMs, hands profiles, costs and parameters to the
 * datacenter, runs the event loop and writes the datacenter statistics. The static maps and arrays
 * are filled once and reused by every run, so the loaders must finish before the first simulation.
 */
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

public class SA_NRAC_3Rand_XP2 extends Experience2_Factory {

	public SA_NRAC_3Rand_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	/**
	 * The position in this array becomes the profile id (0 to 4) in ENERGY_PROFILS, and each file
	 * supplies up to 25 values taken from its second column.
	 */
	public static String[] energy_profils_files = new String[] { "power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	/**
	 * Uses the same indexing for PRICE_PROFILS, with up to 6 values per file. Its length of 5 is
	 * also the modulus in createVmProfile, so it must not exceed the number of energy profiles,
	 * because the same id selects both.
	 */
	public static String[] price_profils_files = new String[] { "price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	/**
	 * Keyed by VM id and sent to the datacenter as both the energy and the price assignment. The
	 * map is kept across runs, and each run overwrites the entries for the VMs it sees.
	 */
	public static HashMap<Integer,Integer> vmProfile = new HashMap<Integer,Integer>();
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>();
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>();
	
	public static String tempParamGaFile = "optiParam/param.csv" ;
	/**
	 * Filled by getGaParam and passed as is to every run's datacenter through setTempParamModif.
	 */
	public static double [] globalParam = new double [2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv" ;
	/**
	 * Holds six coefficients read from coeffGa.csv; coeffGrObjFun below holds the six from
	 * coeffGr.csv.
	 */
	public static double [] coeffGaObjFun = new double [6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv" ;
	public static double [] coeffGrObjFun = new double [6];
	
	/**
	 * Creates main() to run this example
	 */	
	public static void main(String[] args) {
		
		// The instance is not kept; everything that follows reads only static fields such as
		// root_path_directory and original_file_name.
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_2", "3Rand");
		
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		
		experimentSetup(valuesVariable);
		   
		// Profiles are loaded once here and shared by all 25 runs. A missing power profile file
		// throws unchecked and ends main before any simulation starts.
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		
		try {
			// false keeps param.csv as it was read; true would also rewrite the file with shifted
			// values.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run file name swaps the prefix, so a name containing "Global_Result_X" becomes
		// "Result_X". createDatacenter then appends "_" plus the run index and ".csv".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);
		
		// run the simulations one after the other, in order
		for (i = 0; i < 25 ; i++){
			// simulation catches its own exceptions, so a failed run is printed and the loop moves
			// on to the next index.
			simulation(i);
		}
		
	}

	public static void simulation(int i) {
		try{
				System.out.println(i);
			   //Initialize the CloudSim package
			   int num_user = 1; // number of grid users
			   Calendar calendar = Calendar.getInstance();
			   boolean trace_flag = false; // mean trace events
			   // Resets CloudSim for this run. The broker and datacenter are created after this
			   // call because CloudSim entities register with the current simulation when they are
			   // constructed.
			   CloudSim.init(num_user, calendar, trace_flag);

			   DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			   
			   // create ClodletFileBroker
			   CloudletFileBrokerEO clBroker = setupDistributions(broker); 
			   
			   // Must run before createDatacenter, which sends vmProfile to the datacenter.
			   createVmProfile();//methode to create the lien correspondance between vm and energy profil
			   
			   // The topology is built on the first run only and left in place for later runs.
			   if (i == 0) {
				   createNetworkTopology();
			   }
		
			   DatacenterEO datacenter = createDatacenter(strategyName, i);
			   
			   addingFutureCloudlets(clBroker, broker, datacenter);
			  
			   //Starts the simulation
			   CloudSim.startSimulation();
		
			   CloudSim.stopSimulation();
			   // Stats are written after stopSimulation so they cover the whole run. Any exception
			   // from this point or above is printed, and only this run is lost.
			   writeDatacenterStats(datacenter);
		} catch (Exception e)
			{
			   e.printStackTrace();
			   Log.printLine("Unwanted errors happen");
			}
	}
	
	
	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}

	/**
	 * Builds the directory from the static root_path_directory; the two parameters appear only in
	 * error messages. A line "3,120.5" stores 120.5 at that line's index, and a file shorter than
	 * 25 lines leaves the trailing slots null.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/power_profils/";
		int profilId = 0;
		try {
			for (String file: energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				Double[] energyValues = new Double[25];
				String sCurrentLine;

				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues[] = sCurrentLine.split(",");
					energyValues[valueIndex] = Double.parseDouble(varValues[1]);
					valueIndex++;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: "
					+ new_root_path_directory + "\nIs not found");
			// A missing power file is fatal here, unlike in getPriceProfils, which only prints the
			// error.
			throw new RuntimeException(e);

		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: "
					+ new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/price_profils/";
		int profilId = 0;
		try {
			// Runs the same loop as getEnergyProfils with 6 slots per profile. A missing file ends
			// the loop, so profiles read before it are kept and later ids stay absent from
			// PRICE_PROFILS.
			for (String file: price_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				Double[] priceValues = new Double[6];
				String sCurrentLine;

				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues[] = sCurrentLine.split(",");
					priceValues[valueIndex] = Double.parseDouble(varValues[1]);
					valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: "
					+ new_root_path_directory + "\nIs not found");
			e.printStackTrace();

		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: "
					+ new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void createVmProfile() {
		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			// profile chosen from the VM's region
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres  = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// The middle size rounds half up: with a min of 10 and a max of 25, (35 / 2.0) = 17.5
		// gives 18.
		int[] sizeFileList = new int[]{FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f), FILE_SIZE_MAX};
		
		// Names pair letter i%26 with i/26: file 0 is relA0, file 25 is relZ0 and file 26 is
		// relA1, so every index gets a distinct name.
		for (int i =0; i<NB_FILE; i++){
			// Sizes cycle min, mid, max: files 0, 1 and 2 get those three sizes, and file 3 starts
			// again at min.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)] ;
			org.cloudbus.cloudsim.File file = null;
			try {
				// From the 261st file on, names go relA10. A ParameterException adds null to the list and
				// keeps positions aligned with i.
				file = new org.cloudbus.cloudsim.File("rel"+ Lettres.charAt(i%26) + Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}

	
	/**
	 * Creates the datacenter.
	 * @return the datacenter
	 */
     public static DatacenterEO createDatacenter(String name, int run){

           List<Host> hostList = new ArrayList<Host>();

           // 3. Create Hosts with its id and list of PEs and add them to the list of machines
           int mips = VM_MIPS;   // To create a host with a space for each VM
           int ram = HOST_RAM;                                 //host(machine) memory (MB)
           long storage = HOST_HDD;                      //host (machine) storage
           // Host bandwidth is the per-VM bandwidth times the slots, so a full host can still give
           // each VM VM_BW.
           int bw = VM_BW * VM_PER_HOST;
           //Setup realistic host characteristics
           //Calculations done per host
           for (int i=0; i<(int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++){
              // 2. A Machine contains one or more PEs or CPUs/Cores
              List<Pe> peList = new ArrayList<Pe>();

              for(int j=0; j<VM_PER_HOST; j++){
                     // Each VM slot is one PE with the full VM_MIPS, matching the VM size.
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
                  ));
           }

           //Equivalent of 3.00 per CPU cycle
           String arch = "x86";          // system architecture
           String os = "Linux";          // operating system
           String vmm = "Xen";
           double time_zone = 10.0;         // time zone this resource located
           double cost = 3.0;              // the cost of using processing in this resource
           double costPerMem = 0.05;		// the cost of using memory in this resource
           double costPerStorage = 0.001;	// the cost of using storage in this resource
           double costPerBw = 0.0;// the cost of using bw in this resource
           
           DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
                   arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

           // 4. Finally, we need to create the datacenter object.
           DatacenterEO3Rand datacenter = null;
           try {
        	   // The name and result file both carry the run index, so run 3 writes to result_file
        	   // + "_3.csv" and runs never share a file.
        	   datacenter = new DatacenterEO3Rand(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true , result_file+"_"+run+".csv");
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
  			  // The same vmProfile map is sent again below for prices, so a VM's energy and price
  			  // profiles always have the same id.
  			  datacenter.sendVmEnergyProfile(vmProfile);
  			  datacenter.sendPriceProfils(PRICE_PROFILS);
  			  datacenter.sendVmPriceProfile(vmProfile);
  			
  			  datacenter.setTempParamModif(globalParam);
        	   
              datacenter.dataReplicationHS(vmlist, filelist);
           } catch (Exception e) {
              // Any setup failure becomes unchecked and reaches the catch in simulation, which
              // prints it and skips the run.
              throw new RuntimeException(e);
           }

           return datacenter;
     }
     
     /**
      * Reads one line of comma-separated values into globalParam, which has only 2 slots; a third
      * value overflows it. An empty file leaves globalParam as it is.
      */
     private static void getGaParam(boolean modify) throws FileNotFoundException {
    	String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
 		
 		try {		 
 			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
 			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
 			String paramValueLine = original_buffered_reader.readLine();
 			original_buffered_reader.close();
 			// A null first line, from an empty file, becomes an empty array, so the loop does
 			// nothing.
 			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
 			
 			for (int i = 0; i < paramValue.length; i++) {
 				globalParam[i] = Double.parseDouble(paramValue[i]);
 			}
 			
 			} catch (FileNotFoundException e) { 
 				System.out.println("Original Variable File: " +
 						GaParamFile + "\nPlaced normally in: " +
 						root_path_directory + "input/" + "\nIs not found");
 				e.printStackTrace(); 
 			} catch (IOException e) {
 				System.out.println("Cannot access to the file:" + 
 						GaParamFile + "\nPlaced in: " + 
 						root_path_directory + "input/");
 				e.printStackTrace();
 		}
 		
 		// Runs even when the read above failed, and then writes whatever globalParam already
 		// holds.
 		if (modify) {
 			try {
 				FileWriter paramModifier =  new FileWriter(GaParamFile, false);
 				// Overwrites the file (append is false) and moves 0.05 from the first value to the
 				// second: "0.5,0.3" becomes "0.45,0.35".
 				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
 				paramModifier.close();
 			} catch (IOException e) {
 				e.printStackTrace();
 			}
 		}		
    }
     
    /**
     * Both files are read into 6-slot arrays; if the Ga file is missing, the Gr file is not read.
     */
    private static void getcoeffObjFun() throws FileNotFoundException {
   	String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
   	String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
   	// Tracks which of the two files is being read, so the error messages name the right one.
   	String currentFile = coeffGaFile;
		
		try {		 
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for (int i = 0; i < paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			// Switches the name before opening the Gr file, so a failure from here on reports
			// coeffGr.csv.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for (int i = 0; i < paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			} catch (FileNotFoundException e) { 
				System.out.println("Original Variable File: " +
						currentFile + "\nPlaced normally in: " +
						root_path_directory + "input/" + "\nIs not found");
				e.printStackTrace(); 
			} catch (IOException e) {
				System.out.println("Cannot access to the file:" + 
						currentFile + "\nPlaced in: " + 
						root_path_directory + "input/");
				e.printStackTrace();
		} 
   }
}

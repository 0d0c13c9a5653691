package fenlavan;

import SelriNor.DatacenterEOSpea2FFNoBN;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;
import ixtetec.Experience1_Factory;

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

public class SA_NRAC_E2ARS_Prop001_XP2 extends Experience1_Factory{
	
	public SA_NRAC_E2ARS_Prop001_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	// Energy profils
		public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv",
    												"power_profil_5.csv"};
	 	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv",
															"price_profil_5.csv"};
	 	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	 	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	 	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	// Ga parameters
		public static String tempParamGaFile = "optiParam/param.csv";
		public static double[] globalParam = new double[2];
		
	// Coeff Obj Function
		public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
		public static double[] coeffGaObjFun = new double[6];
		public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
		public static double[] coeffGrObjFun = new double[6];
		
	public static void main(String[] args) {
		
		String experiment_path_directory = System.getProperty("user.dir")+"/experience/";
		ExperimentTemplate experiment = new ExperimentTemplate(experiment_path_directory, "Var_XP_2", "E2ARS1N"); // template experiment
		int i = 0;
		// The order matters: variables must be set up before profiles and GA parameters are read,
		// and all of these before any simulation uses them.
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);			// Getting original variables values from original csv file
		experimentSetup(valuesVariable);	// Setting up the experiment
		getEnergyProfils(root_path_directory, original_file_name);	// Getting the energy profils
		getPriceProfils(root_path_directory, original_file_name);	// Getting the price profils
		// Getting Ga parameters
		try {
			// Passing false leaves the parameter file untouched; with true it would be rewritten
			// after reading, shifting the next run's values.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");						// Creating Result File for this version
		updateVersionResultFile(result_file, valuesVariable);											// Updating the result file with experiments variables
		
		// Runs 25 independent simulations; each call re-initialises CloudSim and builds a fresh
		// broker and datacenter named name+run, so results land in result_file+"_"+run+".csv".
		for (i=0; i<25; i++) {
			simulation(i);  				// Run simulation
		}
		
	}

	public static void simulation(int i) {
		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			// Second step: Create Broker
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			// Creating VM Profile: assigning to each VM its region's energy, price profil
			createVmProfile();
			
			// Setting the network topology
			if (i == 0) createNetworkTopology();
			
			// Create the Datacenter
			DatacenterEO datacenter = createDatacenter(strategyName, i);

			
			// Setup of future cloudlets
			// This step enable to send cloudlets during the simulation. Sort of batch loading.
			addingFutureCloudlets(clBroker, broker, datacenter);
			
			
			// Final steps: Starts the simulation
			CloudSim.startSimulation();
            
            // Stop the CloudSim
            CloudSim.stopSimulation();
            // Print datacenter stats
            writeDatacenterStats(datacenter);

		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void getCoeffObjFun(String[] valuesVariable) {
	}
	
	/**
	 * Get the Energy profils
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory+"input/power_profils/";  // Original variable file path
		int profilId = 0;
		try {
			for (String file : energy_profils_files) {
				int lineIndex = 0;
				String profil_path_file = original_profils_path_file+file;
     			FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String varValues;
				// Holds at most 25 values, one per line; a profile file with more lines throws
				// ArrayIndexOutOfBoundsException, which only the IOException handler does not
				// catch, so it stops main.
				Double[] energyValues = new Double[25];
				// reading file line by line.
				String  sCurrentLine;
				while((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// Each line must have at least two comma-separated fields; the second is the
					// value, e.g. "3,0.42" stores 0.42. A line without a comma throws
					// ArrayIndexOutOfBoundsException.
					varValues = sCurrentLine.split(",")[1];
					energyValues[lineIndex] = Double.parseDouble(varValues);
					lineIndex++;
				}
				original_buffered_reader.close();
				// Profile ids follow the order of energy_profils_files, 0 to 4; unread trailing
				// slots stay null.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		}catch(FileNotFoundException e) {
      		System.out.println("Original Variable File: "+new_original_file_name+"\n"+"Placed normally in: "+new_root_path_directory+"\n"+"Is not found");
      		e.printStackTrace();
      		throw new RuntimeException(e);
		}catch(IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\n"+"Placed in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	/**
	 * Get the Electricity prices profils
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory+"input/price_profils/";  // Original variable file path
		int profilId = 0;
		try {
			for (String file : price_profils_files) {
				int lineIndex = 0;
				String profil_path_file = original_profils_path_file+file;
     			FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String varValues;
				// Holds at most 6 values, one per line; a longer price file overflows the array
				// the same way as the energy files.
				Double[] priceValues = new Double[6];
				// reading file line by line.
				String  sCurrentLine;
				while((sCurrentLine = original_buffered_reader.readLine()) != null) {
					varValues = sCurrentLine.split(",")[1];
					priceValues[lineIndex] = Double.parseDouble(varValues);
					lineIndex++;
				}
				original_buffered_reader.close();
				// Price ids follow the order of price_profils_files, so the same id picks the
				// matching energy and price profiles.
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		}catch(FileNotFoundException e) {
      		System.out.println("Original Variable File: "+new_original_file_name+"\n"+"Placed normally in: "+new_root_path_directory+"\n"+"Is not found");
      		e.printStackTrace();
      		throw new RuntimeException(e);
		}catch(IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\n"+"Placed in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	/**
	 * Create Vm Profile: assigning to each VM its region's energy, price profil
	 */
	public static void createVmProfile() {
		for (Vm vm: vmlist ) {
			int vmId = vm.getId();	// Getting VM id
			// Getting the region id
			// Assigning the Energy and price profil to vm according to assigned region
			// profiles ids are generated using the modulo of region id by the number of profiles
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	/**
	 * Creates different sizes of file in the MIN to MAX range.. You can edit the file size in the configurations
	 * variables: FILE_SIZE_MIN and FILE_SIZE_MAX
	 * @pre $none
	 * @post $result != null
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		// Small, medium and big file sizes, assigned in turn
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		for (int i=0; i<NB_FILE; i++) {
			// Sizes rotate small, medium, big: file 0 gets MIN, 1 the midpoint, 2 MAX, 3 MIN
			// again.
			int file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				file = new org.cloudbus.cloudsim.File(createFilename(i), file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			}
			// If construction fails, null is still added, so the list always has NB_FILE entries
			// and callers may meet null elements.
			fileList.add(file);
		}
		return fileList;
	}


	/**
	 * Creates the datacenter.
	 *
	 * @return the datacenter
	 *
	 * @pre none
	 * @post $none
	 */
	public static DatacenterEO createDatacenter(String name, int run) {
		
		// Here are the steps needed to create the Datacenter:
        // 1. We need to create a list to store one or more
        //    Machines
        List<Host> hostList = new ArrayList<Host>();
        
        // Host capacity is sized so that each of the VM_PER_HOST PEs can hold one VM at VM_MIPS.
        int mips = VM_MIPS;
        int ram = HOST_RAM;
        long storage = HOST_HDD;
        // Bandwidth is scaled the same way, enough for VM_PER_HOST VMs at VM_BW each.
        int bw = VM_BW*VM_PER_HOST;

        // One host per VM_PER_HOST VMs, rounded up, e.g. 10 VMs at 4 per host gives 3 hosts.
        for (int i=0; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
        	 // 2. A Machine contains one or more PEs or CPUs/Cores.
	        // Here, one PE per VM hosted.
	        List<Pe> peList = new ArrayList<Pe>();
	        for (int j=0; j < VM_PER_HOST; j++) {	
	        	peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			hostList.add( new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)));
        }
         
        // 4. Finally, we need to create a DatacenterCharacteristics object to encapsulate all data
        // 		about the data center (architecture, OS,list of Machines, allocation policy: time or space-shared, time zone
        //      and its price (G$/Pe time unit).
        String arch = "x86";      		// system architecture
        String os = "Linux";          	// operating system
        String vmm = "Xen";
        double time_zone = 10.0;        // time zone this resource located
        double cost = 3.0;             	// the cost of using processing in this resource
        double costPerMem = 0.05;	    // the cost of using memory in this resource
        double costPerStorage = 0.001;	// the cost of using storage in this resource
        double costPerBw = 0.0;     	// the cost of using bw in this resource

        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
                arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);


        // 5. Finally, we need to create the Datacenter object.
        DatacenterEOSpea2FFNoBN datacenter = null;
        try {
        	datacenter = new DatacenterEOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv");
        	// Setting SLO and costs
        	datacenter.setResponseTimeSLO(RESP_TIME_SLO);
        	datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
        	datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
        	datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
            datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
            datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
            datacenter.setExecutionCost(EXEC_COST);
            datacenter.setRevenue(REVENUE);
        	// The VMs must be sent before the profile maps that are keyed by VM id, and all of
        	// these before replication is placed.
        	datacenter.sendVms(vmlist);
        	// Assigning energy and electricity price profils to VMs
            datacenter.sendEnergyProfils(ENERGY_PROFILS);
            // The same vmProfile map drives both the energy and the price lookup, so a VM's region
            // picks one index into both profile tables.
            datacenter.sendVmEnergyProfile(vmProfile);
            datacenter.sendPriceProfils(PRICE_PROFILS);
            datacenter.sendVmPriceProfile(vmProfile);
            // Passes the shared globalParam array loaded by getGaParam.
            datacenter.setTempParamModif(globalParam);
            datacenter.setPropECpower((float)0.5);
            
            datacenter.setFFNoBnProp((float) 0.01);
            
            datacenter.dataReplicationHS(vmlist, filelist);
        } catch (Exception e) {
        	e.printStackTrace();
        	throw new RuntimeException(e);
        }
			
        return datacenter;
	}
	
	/**
	 * Get the updated GA config parameter
	 * @param modify the flag if parameter have to [be modified (true)] or not (false)
	 * @throws FileNotFoundException
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read; an empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			// Fills at most two values; a first line with more than two fields throws
			// ArrayIndexOutOfBoundsException, which is not caught here.
			for (int i = 0; i<paramValue.length;i++) globalParam[i] = Double.parseDouble(paramValue[i]);
			
		}catch(FileNotFoundException e) {
      		System.out.println("Original Variable File: "+GaParamFile+"\n"+"Placed normally in: "+root_path_directory+"input/"+"\n"+"Is not found");
      		e.printStackTrace();
		}catch(IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\n"+"Placed in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		// if the modification flag is activated, then modify the file
		if (modify) {
			FileWriter paramModifier;
			try {
				paramModifier = new FileWriter(GaParamFile,false);
				// Rewrites the file as first-0.05, second+0.05, so each modifying call moves the
				// two parameters 0.05 further in opposite directions.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Getting the Objective Function coefficient from the csv file
	 * @throws FileNotFoundException
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			// Up to six coefficients, taken from the first line only.
			for (int i = 0; i<paramValue.length;i++) coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			// The first reader is closed before the second one is opened.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0; i<paramValue.length;i++) coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			
		}catch(FileNotFoundException e) {
      		System.out.println("Original Variable File: "+currentFile+"\n"+"Placed normally in: "+root_path_directory+"input/"+"\n"+"Is not found");
      		e.printStackTrace();
		}catch(IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\n"+"Placed in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	}
	
}

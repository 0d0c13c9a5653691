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

public class SA_NRAC_E2ARS_Iter500_XP2 extends Experience1_Factory{

	public SA_NRAC_E2ARS_Iter500_XP2 (String root_path_directory, String original_file_name, String strategyName){
		super(root_path_directory, original_file_name, strategyName);
	}

	public static String[] energy_profils_files = new String[] {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	public static String[] price_profils_files = new String[] {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];

	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/","Var_XP_2", "E2ARSIter500");

		int i=0;

		//Retrieving of the original_values and conserve the simulation parameters
		String [] valuesVariable = getOriginalVariables (root_path_directory, original_file_name);
		// Setup must precede the profile loads, since they read root_path_directory, which it
		// fills.
		experimentSetup (valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// False reads the parameters without rewriting the file.
			getGaParam(false);
			getcoeffObjFun();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}



		//Verify the name of the file_result 
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile (root_path_directory, strategyName, original_file_name);
		// The per-run result path is derived from the global one by swapping the prefix. Both
		// paths share the same directory and version.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);	

		// Every run calls CloudSim.init again, so each of the 25 runs starts from a fresh
		// simulation clock.
		for (i=0;i<25;i++){
			simulation(i);
		}

	}

	/**
	 * Runs one complete simulation.
	 * @param i the run index
	 */

	public static void simulation(int i){
		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker;
			broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker;
			clBroker = setupDistributions(broker);

			// This must run before createDatacenter, because the datacenter receives vmProfile. It
			// also relies on vmlist already being filled by setupDistributions.
			createVmProfile();

			// Only the first run builds the network topology, and later runs reuse it.
			if(i==0){
				// The network topology is only created for the first run
				createNetworkTopology();
			}
			DatacenterEO datacenter = createDatacenter(Experience1_Factory.strategyName, i);
			addingFutureCloudlets(clBroker, broker, datacenter);

			// Starts the simulation
			CloudSim.startSimulation();

			// Final step: Print results when simulation is over
			CloudSim.stopSimulation();

			writeDatacenterStats(datacenter);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	public static void getCoeffObjFun(String[] valuesVariable) {

	}

	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		try {
			// This overwrites the shared original_profils_path_file field, and getPriceProfils
			// overwrites it again.
			original_profils_path_file = root_path_directory+"input/power_profils/";
			int profilId = 0;
			for (String file : energy_profils_files){
				String row;
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Each power profile file may hold at most 25 rows. A 26th row throws
				// ArrayIndexOutOfBoundsException, which neither catch block handles. With fewer
				// rows, the remaining slots stay null.
				Double[] energyValues = new Double[25];
				while ((row = original_buffered_reader.readLine()) != null) {
					// Only the second comma-separated column is read. A row without a comma throws
					// ArrayIndexOutOfBoundsException.
					String varValues = row.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				// Profile ids follow the order of energy_profils_files, so id 0 is the first file
				// listed.
				ENERGY_PROFILS .put(profilId, energyValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\n" +
					"Placed normally in: " + new_root_path_directory + "\n" + 
					"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\n" +
					"Placed in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}

	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		try {
			original_profils_path_file = root_path_directory+"input/price_profils/";
			int profilId = 0;
			for (String file : price_profils_files){
				String row;
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Each price profile file may hold at most 6 rows, under the same rules as the
				// power profiles.
				Double[] priceValues = new Double[6];

				while ((row = original_buffered_reader.readLine()) != null) {
					String varValues = row.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS .put(profilId, priceValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\n" +
					"Placed normally in: " + new_root_path_directory + "\n" + 
					"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\n" +
					"Placed in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}



	public static void createVmProfile(){
		for(Vm vm : vmlist){
			int vmId = vm.getId();
			// floorMod keeps the profile index in 0..4 even for a negative region, so every VM
			// maps to an existing profile. For example, region 7 gives profile 2 and region -1
			// gives profile 4.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}

	/**
	 * Creates the simulated files, cycling through the minimum, middle and maximum sizes.
	 *
	 * @return the list of created files
	 */

	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		org.cloudbus.cloudsim.File file;
		// The middle size is the rounded mean. For example, min 10 and max 21 give 16.
		int[] sizeFileList = new int[] {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		for (int i = 0; i<NB_FILE;i++){
			// Sizes cycle min, mid, max by file index, so files 0, 3, 6 get the minimum size.
			int file_size = sizeFileList[Math.floorMod(i,  sizeFileList.length)];
			try {
				file = new org.cloudbus.cloudsim.File(createFilename(i), file_size);
			} catch (ParameterException e) {
				// A file that fails to build is added as null, which keeps list positions aligned
				// with file indexes.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}

	/**
	 * Creates an instance of Datacenter, the resource provider for this simulation.
	 *
	 * @param name the name of the datacenter
	 * @param i the run index
	 * @return the DatacenterEO object
	 */
	//Create a DataCenter with several hosts that will run VMs
	public static DatacenterEO createDatacenter(String name, int i)
	{
		// here are the steps needed to create a DatacenterEO:
		//
		// We need to create a list to store one or more
		// Machines
		List<Host> hostList = new ArrayList<Host>();

		List<Pe> peList;

		int mips = VM_MIPS; 				//Quand une VM tourne dessus le host n'a droit qu'à 1 seul PE
		int ram = HOST_RAM; 							//On a mis des VM de taille variable mais on est sur que par paquet de 4, elle tiendront
		long storage = HOST_HDD;  
		int bw = VM_BW * VM_PER_HOST;

		// 3. Create PEs and add these into a list.
		for (int i2 = 0; i2<Math.ceil((double) VM_COUNT/VM_PER_HOST); i2++){
			peList = new ArrayList<Pe>();
			for(int j =0; j<VM_PER_HOST; j++){
				peList.add(new Pe(j, new PeProvisionerSimple(mips))); // need to store Pe id and MIPS Rating  CloudSim.MIPS_test
			}
			//4. Create Host with its id and list of CloudSim.MIPS_test
			hostList.add(
					new Host(
							i2,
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
		//    Machines, allocation policy: time- or space-shared, time zone
		//    and its price (G$/Pe time unit).
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;
		double costPerBw = 0.0;			// the cost of using bw in this resource

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage , costPerBw);


		// 6. Finally, we need to create the DatacenterEO object.
		DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			// Each run writes to its own result file, suffixed with the run index. For example,
			// run 3 writes to result_file + "_3.csv".
			datacenter = new DatacenterEOSpea2FFNoBN(name+i, characteristics, new VmAllocationPolicySimple(hostList),0, VM_PER_HOST, true, result_file+"_"+i+".csv");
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

			// The same VM-to-profile map is sent for both energy and price, so a VM's power and
			// price profiles always share an index.
			datacenter.sendVmEnergyProfile(vmProfile);

			datacenter.sendPriceProfils(PRICE_PROFILS);

			datacenter.sendVmPriceProfile(vmProfile);

			datacenter.setTempParamModif(globalParam);

			datacenter.setPropECpower((float) 0.5);
			// SPEA2 is fixed at 500 iterations, matching the experiment name passed to
			// ExperimentTemplate.
			datacenter.setSPEA2Iteration(500);

			// Replication runs last, after every cost, profile and parameter setter has been
			// applied to the datacenter.
			datacenter.dataReplicationHS(vmlist, filelist);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}

	private static void getGaParam(boolean modify) throws FileNotFoundException {

		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;

		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// The whole parameter line must fit in globalParam. An empty file leaves it as it is;
			// more than two values overflow the two-slot array, which is not caught here.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();

			for (int i=0;i<paramValue.length;i++){
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\n" +
					"Placed normally in: " + root_path_directory + "input/" + "\n" + 
					"Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\n" +
					"Placed in: " + root_path_directory + "input/");
			e.printStackTrace();
		}

		if (modify == true){	
			try {

				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				// When modify is true, the file is overwritten only after it has been read,
				// shifting the first value down and the second up by 0.05. For example, "0.5,0.5"
				// becomes "0.45,0.55", which the next read picks up.
				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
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

		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Each coefficient file must hold a single line of at most 6 values. Extra values
			// overflow coeffGaObjFun or coeffGrObjFun.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();

			for (int i=0;i<paramValue.length;i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();

			for (int i=0;i<paramValue.length;i++){
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\n" +
					"Placed normally in: " + root_path_directory + "input/" + "\n" + 
					"Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\n" +
					"Placed in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
	}

}

package IXBETIA;

import FenleDor.DatacenterE2ARSCC;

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

public class SA_AC3_E2ARS_5P_20S_XP1 extends Experience1_Factory {

	
	public SA_AC3_E2ARS_5P_20S_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	public static String[] energy_profils_files = { "power_profil_1.csv",
			"power_profil_2.csv",
			"power_profil_3.csv",
			"power_profil_4.csv",
			"power_profil_5.csv" };

	public static String[] price_profils_files = { "price_profil_1.csv",
			"price_profil_2.csv",
			"price_profil_3.csv",
			"price_profil_4.csv",
			"price_profil_5.csv" };
	/**
	 * binds Vm.id to a profile index derived from Vm.region
	 * populated by createVmProfile()
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	/**
	 * One profil list per profile file
	 */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	/**
	 * Optimization parameters
	 * temperature and modification
	 */
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	
	/**
	 * Coefficient of objective function
	 */
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	public static void main(String[] args) {

		// The constructor is called for its side effects on the inherited static fields used
		// below; the instance itself is discarded.
		new ExperimentTemplate( System.getProperty("user.dir") +"/experience/","Var_XP_1","Perf_5_20");

		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);

		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}


		System.out.println("Starting Exemple File Management");


		
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run result prefix is derived from the global file name by dropping the "Global_"
		// part.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);
		// Runs 25 independent simulations, numbered 0 to 24. An exception in one run is printed
		// and the loop continues with the next.
		for(i=0; i<25; i++){
			simulation(i);
		}

	}

	public static void simulation(int i){
		try {
			System.out.println(i);
			int num_user = 1;
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// CloudSim.init must come before the broker and datacenter are created, because those
			// entities register with the freshly initialised simulation.
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			createVmProfile();
			// The network topology is built only on the first run and is reused by the later runs.
			if (i==0)
				createNetworkTopology();

			DatacenterEO datacenter = createDatacenter(strategyName, i);

			addingFutureCloudlets(clBroker,broker, datacenter);

			CloudSim.startSimulation();

			CloudSim.stopSimulation();

			writeDatacenterStats(datacenter);
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	
	public static void getCoeffObjFun(String[] valuesVariable){
		
	}
	
	
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){

		// Builds the path from the inherited root_path_directory rather than from the parameter,
		// which is used only in the error messages.
		original_profils_path_file = root_path_directory + "input/power_profils/";

		int profilId=0;
		try {
			for (String file : energy_profils_files){
				int valueIndex=0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Each profile file is read into a fixed array of 25 slots, one per CSV line, so a
				// file with more than 25 lines throws ArrayIndexOutOfBoundsException. That is not
				// an IOException, so it escapes this method; a shorter file leaves the trailing
				// slots null.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// Only the second comma-separated column is kept. A line without a comma,
					// including a blank trailing line, throws ArrayIndexOutOfBoundsException.
					String varValues =  sCurrentLine.split(",")[1]; //get the values in the .csv file
					energyValues[valueIndex]=Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\n" + "Placed normally in: " + new_root_path_directory + "\n" + "Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\n" + "Placed in: " + new_root_path_directory);
			e.printStackTrace();
		}

	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		original_profils_path_file = root_path_directory + "input/price_profils/";

		int profilId=0;
		try {
			for (String file : price_profils_files){
				int valueIndex=0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Price profiles hold only 6 values, one per CSV line. A seventh line overflows
				// the array, and fewer lines leave nulls that whoever reads PRICE_PROFILS must
				// tolerate.
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues =  sCurrentLine.split(",")[1]; //get the values in the .csv file
					priceValues[valueIndex]=Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\n" + "Placed normally in: " + new_root_path_directory + "\n" + "Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\n" + "Placed in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void createVmProfile(){
		
		int vmId;
		// Runs once per simulation and overwrites entries by Vm id, so entries left over from an
		// earlier run remain if that run had ids the current vmlist lacks.
		for (Vm vm : vmlist) {
			vmId = vm.getId();
			/*----------------attention il faut donner une region au VM pour que ca marche--------*/
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);  //map regionId with number of possible profil (0,1,2,3 or 4)
			/*----------------------------------------------------------------------------------*/
			vmProfile.put(vmId, chosenProfile);
		}

	}

	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int i;
		int file_size;
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};

		for (i=0; i<NB_FILE; i++){

			// Sizes cycle min, mid, max by index, e.g. i=4 takes the mid size.
			file_size= sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file;
			try {
				// Names are "rel" plus a letter and the number i/26, e.g. i=27 gives "relB1";
				// from the 261st file on, relA10.
				file = new org.cloudbus.cloudsim.File( "rel" + Lettres.charAt(i%26) + Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				// A file that fails construction is still added as null, so the list length always
				// equals NB_FILE.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}

	public static DatacenterEO createDatacenter(String name, int run){

		// Here are the steps needed to create the datacenter:
		// 1. We need to create a list to store
		// our machine
		List<Host> hostList = new ArrayList<Host>();

	    // 2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
	    // create a list to store these PEs before creating
	    // a Machine.
		int mips = VM_MIPS;
        int ram = HOST_RAM;
        long storage = HOST_HDD;
        int bw = VM_BW * VM_PER_HOST;

        // VM_COUNT is divided as a double, so Math.ceil rounds any remainder up. For example,
        // 10 VMs at 3 per host gives 4 hosts.
        for (int i = 0; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
            List<Pe> peList = new ArrayList<Pe>();
            // 3. Create PEs and add these into the PE list.
            for (int j = 0; j < VM_PER_HOST; j++) // each host good for N VMs
                peList.add(new Pe(j, new PeProvisionerSimple(mips)));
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

		// Fifth step: Create a DatacenterCharacteristics object that stores the
		// properties of a data center: architecture, OS, list of
		// Machines, allocation policy: time- or space-shared, time zone
		// and its price (G$/Pe time unit).
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;			// the cost of using bw in this resource
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem , costPerStorage, costPerBw);

		// 6. Finally, we need to create the datacenter object.
		DatacenterE2ARSCC datacenter = null;
		try {
			// Each run writes to its own CSV, the result file name suffixed with the run number.
			// If any step here throws, the exception is printed and rethrown, so no null or
			// partially configured datacenter is returned.
			datacenter = new DatacenterE2ARSCC(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv");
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
			// The same vmProfile map is sent as both the energy and the price mapping, so a VM's
			// energy profile index always equals its price profile index.
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.updateSloChart(0.05, 20);
			datacenter.setSloChartSampleSize(20);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower((float) 0.5);
			datacenter.dataReplicationHS(vmlist, filelist);


		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return datacenter;
	}

	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;

		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read. More than two values overflow globalParam, and an empty
			// file leaves it as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();

			for (int i = 0; i<paramValue.length; i++){
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}


		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\n" + "Placed normally in: " + root_path_directory +"input/"+ "\n" + "Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\n" + "Placed in: " + root_path_directory+"input/");
			e.printStackTrace();
		} 
		// When modify is set, the file is overwritten with the first value lowered by 0.05 and the
		// second raised by 0.05. For example, "1.0,0.2" becomes "0.95,0.25", which the next read
		// picks up.
		if (modify){
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false); // false to overwrite
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException{
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;


		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Each coefficient file must hold at most 6 values on its first line. Values missing
			// from the line leave the remaining slots at 0.0.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			for (int i = 0; i<paramValue.length; i++){
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
		}
			original_buffered_reader.close();
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");

			for (int i = 0; i<paramValue.length; i++){
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			original_buffered_reader.close();

		} catch (FileNotFoundException e) {
			// This message names the file that failed to open.
			System.out.println("Original Variable File: " + currentFile + "\n" + "Placed normally in: " + root_path_directory + "input/" +"\n" + "Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\n" + "Placed in: " + root_path_directory + "input/" );
			e.printStackTrace();
		} 
		
	}

}

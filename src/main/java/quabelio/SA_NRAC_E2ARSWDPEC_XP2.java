/*
 * Runs a CloudSim experiment five times over a datacenter that receives per-VM energy and price
 * profiles, two tuning parameters and the VM and file lists for its replication step. main loads
 * the experiment variables and every CSV input into static fields once, then calls simulation per
 * run. Each run reinitialises CloudSim, builds the broker and workload, maps VMs to profiles,
 * creates the datacenter, then starts and stops the simulation and writes stats. The profile maps
 * and parameter arrays are static and shared by all runs, so every loader must finish before the
 * first run starts.
 */
package quabelio;

import ValtaTro.DatacenterE2ARSCorrWDPEC;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixtetec.Experience2_Factory;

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

/**
 * Holds only static state and static steps; the constructor just forwards its three arguments to
 * Experience2_Factory.
 */
public class SA_NRAC_E2ARSWDPEC_XP2 extends Experience2_Factory {

	public SA_NRAC_E2ARSWDPEC_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	/**
	 * Read in this order, so the file at index k becomes key k (0 to 4) in ENERGY_PROFILS.
	 */
	public static String[] energy_profils_files = {"power_profil_1.csv",
											 "power_profil_2.csv",
										 	 "power_profil_3.csv",
										 	 "power_profil_4.csv",
										 	 "power_profil_5.csv"};

	/**
	 * The length of this array, five, is also the modulus in createVmProfile, so every region
	 * lands on one of the keys 0 to 4.
	 */
	public static String[] price_profils_files = {"price_profil_1.csv",
							 				"price_profil_2.csv",
								 	 		"price_profil_3.csv",
								 	 		"price_profil_4.csv",
								 	 		"price_profil_5.csv"};

	/**
	 * Keyed by VM id; the same index selects both the energy and the price profile, and entries
	 * are overwritten by id rather than cleared between runs.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Filled from the first line of param.csv and handed to the datacenter through
	 * setTempParamModif; a line with more than two fields overflows it.
	 */
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Each coefficient file fills six slots from its first line; slots beyond the fields read keep
	 * their earlier value, zero at start.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];


	////////////////////////////////////////////////////////////////////////
	///		Main Program
	////////////////////////////////////////////////////////////////////////
	public static void main(String[] args) {
		new ExperimentTemplate(
				System.getProperty("user.dir")+"/experience/", "Var_XP_2", "E2ARSWDPEC_XP2");
		// The variables must be read and applied before the profile and parameter loaders, which
		// build their paths from root_path_directory.
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// Passing false only reads the parameters; true would also rewrite the file with
			// shifted values.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		System.out.println("Starting Example File Management");
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);

		int simulIter = 0;
		// Five runs with simulIter 0 to 4; the index suffixes the broker, the datacenter name and
		// its result file, so runs do not overwrite each other's output.
		for(simulIter = 0; simulIter < 5; simulIter++) {
				simulation(simulIter);
		}
	}

	public static void simulation(int simulIter){
		try
        {
			System.out.println(simulIter);
            // First step: Initialize the CloudSim package. It should be called
            // before creating any entities.
            int num_user = 1;   // number of grid users
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;  // mean trace events

            // Initialize the CloudSim library
            CloudSim.init(num_user, calendar, trace_flag);

            // Create the broker, the workload and the datacenter
            DatacenterBrokerEO broker = createBroker("Final_Broker", simulIter);
            CloudletFileBrokerEO clBroker = setupDistributions(broker);
 			// Must come before createDatacenter, which sends vmProfile to the datacenter for both
 			// profile kinds.
 			createVmProfile();
 			// The topology is built on the first run only, and later runs reuse it.
 			if (simulIter == 0) {
				createNetworkTopology();
			}
            DatacenterSLO datacenter = createDatacenter(strategyName, simulIter);
            // Cloudlets are added only once the datacenter exists, because the call receives it as
            // an argument.
            addingFutureCloudlets(clBroker, broker, datacenter);

            // Starts the simulation
            CloudSim.startSimulation();
            CloudSim.stopSimulation();

            //Final step: Print results when simulation is over
            writeDatacenterStats(datacenter);

            // close all module simulation
            broker = null;
            clBroker = null;
            datacenter = null;
            Runtime.getRuntime().gc();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
	}


	public static void getCoeffObjFun(String[] valuesVariable) {
	}

	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
		// The static path field is shared with getPriceProfils, which overwrites it; the two
		// parameters are used only in the error messages.
		original_profils_path_file = root_path_directory + "input/power_profils/";
		int profilId = 0;
		try {
			FileReader original_variable_reader;
			for (String file:energy_profils_files){
				int lineIndex=0;
				String profil_path_file = original_profils_path_file + file;
				original_variable_reader = new FileReader(
						new File(profil_path_file));
				BufferedReader original_buffered_reader =
						new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Holds at most 25 lines per file; a longer file overflows the array, and a
				// shorter one leaves the tail entries null.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null){
					// Only the second comma field is kept; a line with no comma throws
					// ArrayIndexOutOfBoundsException, which escapes this method.
					String varValues = sCurrentLine.split(",")[1];
					energyValues[lineIndex] = Double.parseDouble(varValues);
					lineIndex++;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		}
		catch(FileNotFoundException e){
			System.out.println("Original Variable File: "+new_original_file_name+"\n"
					+"Placed normally in: "+new_root_path_directory+"\n"
					+"Is not found");
			e.printStackTrace();
			// A missing profile file stops startup, since no run can proceed without its profiles.
			throw new RuntimeException(e);
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\n"
					+"Placed in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}

	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		original_profils_path_file = root_path_directory + "input/price_profils/";
		int profilId = 0;
		try {
			FileReader original_variable_reader;
			for (String file:price_profils_files){
				int lineIndex=0;
				String profil_path_file = original_profils_path_file + file;
				original_variable_reader = new FileReader(
						new File(profil_path_file));
				BufferedReader original_buffered_reader =
						new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Price files hold at most six lines, read the same way as the energy files, with
				// the value in the second field.
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null){
					String varValues = sCurrentLine.split(",")[1];
					priceValues[lineIndex] = Double.parseDouble(varValues);
					lineIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		}
		catch(FileNotFoundException e){
			System.out.println("Original Variable File: "+new_original_file_name+"\n"
					+"Placed normally in: "+new_root_path_directory+"\n"
					+"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\n"
					+"Placed in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}


	public static void createVmProfile(){
		// each VM gets a profile chosen from its region
		for (Vm vm:vmlist){
			int vmId = vm.getId();
			// floorMod keeps the index in 0 to 4 even for negative regions: region 7 gives 2, and
			// region -1 gives 4.
			int chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length) ;
			vmProfile.put(vmId, chosenProfile);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////
	////////////////				Fichiers				///////////////////////////
	//////////////////////////////////////////////////////////////////////////////////

	//create a set of file
	protected static List<org.cloudbus.cloudsim.File> createFile(){
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		org.cloudbus.cloudsim.File file = null;
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"; // lettres
		// Sizes cycle minimum, midpoint, maximum; with a minimum of 100 and a maximum of 301 the
		// midpoint rounds 200.5 up to 201, so i = 0, 1, 2, 3 gets 100, 201, 301, 100.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		for (int i = 0; i < NB_FILE; i++) {
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			try {
				// Names are "rel" plus a letter and a number, such as relA0, relZ0, relA1 or relA10.
				file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i%26) + Math.floorDiv(i,26),
						file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
			}
			// A null is still added on failure, so the list always has NB_FILE entries and index i
			// matches the name built from i.
			fileList.add(file);
		}

		return fileList;
	}

	////////////////////////////////////////////////////////////////////////////////////
	///////////////				UTILITIES				//////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
	public static DatacenterSLO createDatacenter(String name, int run) {
		List<Host> hostList = new ArrayList<Host>();
		// Each PE gets the per-VM MIPS; host bandwidth is VM_PER_HOST times the per-VM bandwidth.
		int mips = VM_MIPS;
		int ram = HOST_RAM; //host memory (MB)
		long storage = HOST_HDD; //host storage
		int bw = VM_BW*VM_PER_HOST;

		// Enough hosts for every VM: 10 VMs at 4 per host gives ceil(2.5) = 3 hosts, the last with
		// spare slots.
		for(int i = 0; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++)	{

			List<Pe> peList = new ArrayList<Pe>();

			// One PE per VM slot, each with one VM's MIPS.
			for(int j = 0; j < VM_PER_HOST; j++)
			{
				// PE ids restart at 0 on each host, since ids are only unique within a host's
				// list.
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
		DatacenterE2ARSCorrWDPEC datacenter = null;
		try {
			// Named name plus run, with per-run statistics going to result_file_run.csv, for
			// example result_file_2.csv for run 2.
			datacenter = new DatacenterE2ARSCorrWDPEC(name+run, characteristics,
					new VmAllocationPolicySimple(hostList), 0,
					VM_PER_HOST, true, result_file+"_"+run+".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);

			//Load vmlist into Datacenter
			datacenter.sendVms(vmlist);
			// The single vmProfile map is sent as both the energy and the price assignment, so a
			// VM's two profiles always share an index.
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);

			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5f);
			datacenter.setFFNoBnProp(1f/16);
			// Wall-clock timing covers only the replication call; dividing milliseconds by 1000
			// stores seconds, so 1500 ms is written as 1.5.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			writeStrategyTime((System.currentTimeMillis()-beginTime)/1000);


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
			FileReader original_variable_reader = new FileReader(
					new File(GaParamFile));
			BufferedReader original_buffered_reader =
					new BufferedReader(original_variable_reader);
			String paramValueLine = original_buffered_reader.readLine();
			// An empty file yields no fields, leaving globalParam at its earlier values instead of
			// failing.
			String [] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length;i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		}catch(FileNotFoundException e){
			System.out.println("Original Variable File: "+GaParamFile+"\n"
					+"Placed normally in: "+root_path_directory+"input/"+"\n"
					+"Is not found");
			e.printStackTrace();
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\n"
					+"Placed in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		// With modify set, the file is overwritten with the first value lowered and the second
		// raised by 0.05, so 0.6,0.4 becomes 0.55,0.45 for the next read.
		if (modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double
						.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void getcoeffObjFun() throws FileNotFoundException{
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader = new FileReader(
					new File(coeffGaFile));
			BufferedReader original_buffered_reader =
					new BufferedReader(original_variable_reader);
			// The file needs a first line; when it is empty, readLine returns null and the split
			// throws a NullPointerException that this method does not catch.
			String [] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length;i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			// currentFile names the file being read so the messages point at the right one; if the
			// Ga file fails, the Gr file is never opened.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(
					new File(coeffGrFile));
			original_buffered_reader =
					new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length;i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		}catch(FileNotFoundException e){
			System.out.println("Original Variable File: "+currentFile+"\n"
					+"Placed normally in: "+root_path_directory+"input/"+"\n"
					+"Is not found");
			e.printStackTrace();
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\n"
					+"Placed in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	}

	public static void writeStrategyTime(Double time) {
		// The decimal point is forced to '.' whatever the default locale, so the CSV stays
		// parseable; up to four fraction digits are kept, so 1.23456 is written as 1.2346 and 2.0
		// as 2.
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		String data = dft.format(time) + "\n";

		try {

			// Appends one line per createDatacenter call to the shared timing file, so the five
			// runs give five lines in run order.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv", true);
			file.append(data);
			file.close();

		} catch (IOException e) {
            e.printStackTrace();
        }
	}
}

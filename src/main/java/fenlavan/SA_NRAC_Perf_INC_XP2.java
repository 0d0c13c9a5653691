package fenlavan;

import SelriNor.DatacenterEOSpea2FFNoBN;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;
import ixtetec.Experience2_Factory;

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

public class SA_NRAC_Perf_INC_XP2 extends Experience2_Factory{
	public SA_NRAC_Perf_INC_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
		
	}
	
	//list of energy profils
	public static String[] energy_profils_files  = {"power_profil_1.csv",
			"power_profil_2.csv",
			"power_profil_3.csv",
			"power_profil_4.csv",
			"power_profil_5.csv"
	};
	public static String[] price_profils_files  = {"price_profil_1.csv",
			"price_profil_2.csv",
			"price_profil_3.csv",
			"price_profil_4.csv",
			"price_profil_5.csv"
	};
	//list of VMs and their associated profils
	public static HashMap<Integer, Integer> vmProfile = new HashMap<>();
	//energy values of each profil
	public static HashMap<Integer, Double[]> ENERGY_PROFILS= new HashMap<>();
	//price values of each profil
	public static HashMap<Integer, Double[]> PRICE_PROFILS= new HashMap<>();
	//temperature parameters of the adjustment algorithm
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	//coefficients of the objective functions
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	
	public static void main(String[] args) {
		// Set up the experiment paths
		new ExperimentTemplate(
				System.getProperty("user.dir") + "/experience/",
				"Var_XP_2",
				"PerfINC"
				);
		String[] valuesVariable;
		
		int i=0;
		valuesVariable = getOriginalVariables(
				root_path_directory,
				original_file_name
				);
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
		global_result_file = initGlobalResultFile(
				root_path_directory, 
				strategyName,original_file_name);
		// The per-run result file name is derived from the global one by swapping its prefix. Each
		// datacenter then appends "_run.csv" to it.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");

		updateVersionResultFile(result_file, valuesVariable);
		
		// There are 25 independent runs, and each one re-initialises CloudSim. The run index
		// distinguishes the broker, the datacenter name and the result file.
		for(i=0; i< 25; i++)
			simulation(i);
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

			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			

			// The mapping is rebuilt each run from the current vmlist, and entries are overwritten
			// by VM id.
			createVmProfile();
			//create the network
			if(i==0) 
				createNetworkTopology();
			//create the datacenter
			DatacenterEO datacenter = createDatacenter(strategyName, i);
			
			// Future cloudlets must be registered after the datacenter exists and before the
			// simulation starts.
			addingFutureCloudlets(clBroker, broker, datacenter);
			
			CloudSim.startSimulation();
			CloudSim.stopSimulation();
			// Final step: Print results when simulation is over
			writeDatacenterStats(datacenter);

		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	public static void getCoeffObjFun(String[] valuesVariable) {
	}


	/**
	 * function for charging the different power profil
	 * @param new_root_path_directory
	 * @param new_original_file_name
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		
		//Adding the path of the profils folder
		original_profils_path_file = root_path_directory +"input/power_profils/";

		int profilId = 0;
		// A missing file stops the run. An unreadable one stops the loop, so the profiles after it
		// are never loaded; the error is printed and execution continues with a partial map.
		try {
			for(String file: energy_profils_files) {
				int index = 0;

				String profil_path_file = original_profils_path_file + file;

				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				 
				// Each energy profile file holds at most 25 rows, one value per row taken from the
				// second comma-separated column. A 26th line throws
				// ArrayIndexOutOfBoundsException, and a line with no comma does the same at the
				// split. Short files leave the remaining slots null.
				Double[] energyValues = new Double[25];

				String sCurrentLine;
				while((sCurrentLine = original_buffered_reader.readLine())!=null) {
					String varValues = sCurrentLine.split(",")[1];
					energyValues[index] = Double.parseDouble(varValues);
					index++;
				}
				original_buffered_reader.close();
				// Profile ids follow the order of energy_profils_files, starting at 0. These are
				// the ids that vmProfile points to.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		} catch(FileNotFoundException errorWrongName){
			System.out.println("Original Variable File: "+ new_original_file_name
					+ "\nPlaced normally in: " + new_root_path_directory 
					+ "\nIs not found");
			errorWrongName.printStackTrace();
			throw new RuntimeException(errorWrongName);
		} catch(IOException errorVar) {
			System.out.println("Cannot access to the file:" + new_original_file_name
					+ "\nPlaced in: " + new_root_path_directory);
			errorVar.printStackTrace();
		}
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		
		//Adding the path of the profils folder
		original_profils_path_file = root_path_directory +"input/price_profils/";

		int profilId = 0;
		try {
			for(String file: price_profils_files) {
				int index = 0;

				String profil_path_file = original_profils_path_file + file;

				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				 
				// Each price profile file holds at most 6 rows, read the same way as the energy
				// profiles. Unfilled slots stay null.
				Double[] priceValues = new Double[6];

				String sCurrentLine;
				while((sCurrentLine = original_buffered_reader.readLine())!=null) {
					String varValues = sCurrentLine.split(",")[1];
					priceValues[index] = Double.parseDouble(varValues);
					index++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		} catch(FileNotFoundException errorWrongName){
			System.out.println("Original Variable File: "+ new_original_file_name
					+ "\nPlaced normally in: " + new_root_path_directory 
					+ "\nIs not found");
			errorWrongName.printStackTrace();
			throw new RuntimeException(errorWrongName);
		} catch(IOException errorVar) {
			System.out.println("Cannot access to the file:" + new_original_file_name
					+ "\nPlaced in: " + new_root_path_directory);
			errorVar.printStackTrace();
		}
	}
	/**
	 * Associate a profil to each VM based on its region
	 */
	public static void createVmProfile() {
		for(Vm vm: vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the profile index between 0 and 4 even for a negative region. For
			// example, region 7 gives profile 2 and region -1 gives profile 4. The same index is
			// sent as both the energy and the price profile of the VM, so both file arrays must
			// keep the same length.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<>();
		org.cloudbus.cloudsim.File file;

		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		// File sizes cycle through minimum, midpoint and maximum. For example, with sizes 10 and
		// 20 the list is 10, 15, 20, and file i gets entry i mod 3.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		for(int i=0; i<NB_FILE; i++) {
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			try {
				// Names are "rel" plus a letter for i mod 26 and a digit for i / 26. For example,
				// i=27 gives "relB1". From the 261st file on,
				// relA10.
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+ 
						Math.floorDiv(i,26),
						file_size);
			} catch (ParameterException e) {
				// A failed file is still added as null, so the list length always equals NB_FILE.
				file=null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}

	public static DatacenterEO createDatacenter(String name, int run) {
		// First we create the data center hosts based on a list
		List<Host> hostList = new ArrayList<Host>();
		// Each host gets VM_PER_HOST PEs, and each PE is sized for one VM.
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW*VM_PER_HOST;
		// Enough hosts are created to hold every VM at VM_PER_HOST per host, rounding up. For
		// example, 10 VMs at 4 per host gives 3 hosts.
		for(int i = 0; i< (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
			List<Pe> peList = new ArrayList<Pe>();
			for(int j = 0; j<VM_PER_HOST; j++) {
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

		// Next we create the data center characteristics object
		String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";
		double time_zone = 10.0;
		double cost = 3.0;
		double costPerMem = 0.05;
		double costPerStorage = 0.001;
		double costPerBw = 0.0;

		// These fixed objective-function weights are the ones passed to the datacenter. The
		// coefficients read into coeffGaObjFun and coeffGrObjFun are not used here.
		double[] coeffObjFun = new double[6];
		coeffObjFun[0] = 1;
		coeffObjFun[1] = 1000;
		coeffObjFun[2] = 1;
		coeffObjFun[3] = 1;
		coeffObjFun[4] = 1000;
		coeffObjFun[5] = 1;

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, 
				os,
				vmm,
				hostList,
				time_zone,
				cost, costPerMem, costPerStorage, costPerBw
				);

		// Construction or configuration failures are rethrown, so the caller skips the run.
		DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			datacenter = new DatacenterEOSpea2FFNoBN(
					name+run,
					characteristics,
					new VmAllocationPolicySimple(hostList),
					0,
					VM_PER_HOST,
					true,
					result_file+"_"+run+".csv"
					);
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			//adding VMs and vm profils to datacenter
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			datacenter.setCoeffObjFun(coeffObjFun);
			datacenter.setPropECpower((float) 0.5);
			datacenter.dataReplicationHS(vmlist, filelist);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		return datacenter;
	}
	/**
	 * function for getting different parameters for adjustment algorithm
	 * from the "input/optiParam" folder.
	 * @param modify check if the parameters have to be modify for another iteration
	 * @throws FileNotFoundException exception
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile  = root_path_directory
				+"input/"
				+ tempParamGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			// Only the first line is read. An empty file leaves globalParam as it is, and more than
			// two values overflow it.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();

			for(int i=0; i< paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} catch(FileNotFoundException errorWrongName){
			System.out.println("Original Variable File: "+ GaParamFile
					+ "\nPlaced normally in: " + root_path_directory+"input/"
					+ "\nIs not found");
			errorWrongName.printStackTrace();
		} catch(IOException errorVar) {
			System.out.println("Cannot access to the file:" + GaParamFile
					+ "\nPlaced in: " + root_path_directory+"input/");
			errorVar.printStackTrace();
		}
		
		// When modify is set, the file is overwritten so that the next run starts with the first
		// value lowered by 0.05 and the second raised by 0.05. For example, 1.0,0.5 becomes
		// 0.95,0.55.
		if(modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile  = root_path_directory
				+"input/"
				+ tempCoeffGaFile;
		
		String coeffGrFile  = root_path_directory
				+"input/"
				+ tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			// Each coefficient file supplies one comma-separated line of at most 6 values. If the
			// first file fails to open, the second is not read; the message names the file that failed.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for(int i=0; i< paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0; i< paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		} catch(FileNotFoundException errorWrongName){
			System.out.println("Original Variable File: "+ currentFile
					+ "\nPlaced normally in: " + root_path_directory+"input/"
					+ "\nIs not found");
			errorWrongName.printStackTrace();
		} catch(IOException errorVar) {
			System.out.println("Cannot access to the file:" + currentFile
					+ "\nPlaced in: " + root_path_directory+"input/");
			errorVar.printStackTrace();
		}
	}

}

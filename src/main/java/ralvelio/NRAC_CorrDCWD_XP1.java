/*
 * Runs a series of 25 CloudSim experiments that share one set of inputs. main first reads the
 * experiment variables and loads five energy and five price profile CSVs into static maps. It then
 * loads the GA parameters and the objective coefficients, prepares the result file, and calls
 * simulation once per run index. Each run starts CloudSim again and builds a new broker. It then
 * gives every VM a profile index from its region and creates a datacenter that receives the
 * profile maps, the VM-to-profile map and globalParam. Profiles and parameters are loaded once, so
 * they must be read before the first run.
 */
package ralvelio;

import EvdeZa.DatacenterCorrDCWD;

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

public class NRAC_CorrDCWD_XP1 extends Experience2_Factory {
	
	public NRAC_CorrDCWD_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
		
	/**
	 * Five files each; price_profils_files.length is the modulus used to pick a VM's profile
	 * index, so both lists must stay the same length.
	 */
	static public String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv","power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	static public String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv","price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	/**
	 * Maps a VM id to a profile index in 0..4, filled by createVmProfile and used as both the
	 * energy and price profile of that VM.
	 */
	static public HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	/**
	 * Profile index in file order to 25 values; lines past the 25th throw, and a shorter file
	 * leaves trailing nulls.
	 */
	static public HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	/**
	 * Profile index in file order to 6 values, with the same overflow and null rules as
	 * ENERGY_PROFILS.
	 */
	static public HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	static public String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds the first two values of the param file, or zeros if it could not be read.
	 */
	static public double[] globalParam = new double[2];
	
	static public String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Six coefficients taken from the coeffGa file; a seventh value on the line overflows the
	 * array.
	 */
	static public double[] coeffGaObjFun = new double[6];
	
	static public String tempCoeffGrFile = "optiParam/coeffGr.csv";
	static public double[] coeffGrObjFun = new double[6];
	
	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_3", "CorrDCWD");
		int i=0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		
		try {
			// false reads the parameters without rewriting the file.
			getGaParam(false);
			getcoeffObjFun();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		
		System.out.println("Starting Exemple File Management");
		fileManagement();	
		updateVersionResultFile(result_file, valuesVariable);
		// The run index becomes the suffix of the datacenter name and of the per-run result file.
		for(i=0; i<25; i++) {
			simulation(i);
		}
	}
	
	/**
	 * Each run re-initialises CloudSim and builds a new broker and datacenter. Any exception is
	 * printed here, so main's loop goes on with the next run.
	 */
	static public void simulation(int i) {		
		try {
			System.out.println(i);
			int num_user = 1;  // number of users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;
			CloudSim.init(num_user, calendar, trace_flag);		
			
			/*
			 * Initialize custom broker
			 * create VM characteritics and send it to Broker's list
			 */
			DatacenterBrokerEO broker = NRAC_CorrDCWD_XP1.createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			// put overwrites entries by VM id, so the map is recomputed from vmlist on every run.
			NRAC_CorrDCWD_XP1.createVmProfile();
			
			// The topology is built only on the first run and is not rebuilt for later runs.
			if(i==0) {
				NRAC_CorrDCWD_XP1.createNetworkTopology();
			}
						
			DatacenterEO datacenter = NRAC_CorrDCWD_XP1.createDatacenter(NRAC_CorrDCWD_XP1.strategyName, i);
			addingFutureCloudlets(clBroker, broker, datacenter);
			CloudSim.startSimulation();
			CloudSim.stopSimulation();
			
			writeDatacenterStats(datacenter);		

			// References are dropped and a collection is requested before the next run allocates a
			// new simulation.
			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	static public void getCoeffObjFun(String[] valuesVariable)
	{
		return;
		
	}
	
	/**
	 * Takes the text after the first comma of each line as a double, so "3,12.5" stores 12.5, and
	 * stores one array per file under ids 0..4. The parameters are used only in messages, while
	 * the path comes from root_path_directory. A missing file aborts with a RuntimeException.
	 * Other read errors are only printed and skip the files that remain. A line without a comma
	 * throws an unchecked index error.
	 */
	static public void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		String profil_path_file = "";
		// Sets the shared static path, which getPriceProfils overwrites later.
		original_profils_path_file = new StringBuilder().append(root_path_directory).append("input/power_profils/").toString();
		int profilId = 0;
		
		try {
			for(String file : energy_profils_files) {
				int valueIndex = 0;
				profil_path_file = new StringBuilder().append(original_profils_path_file).append(file).toString();
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		
		}catch (FileNotFoundException e) {
			System.out.println(new StringBuilder().append("Original Variable File: ").append(new_original_file_name)
					.append("\nPlaced normally in: ").append(new_root_path_directory)
					.append("\nIs not found").toString());
			e.printStackTrace();
			throw new RuntimeException(e);

		}catch (IOException e) {
			System.out.println(new StringBuilder().append("Cannot access to the file:").append(new_original_file_name)
					.append("\nPlaced in: ").append(new_root_path_directory).toString());
			e.printStackTrace();

		}
	}

	/**
	 * Same reading scheme as getEnergyProfils, with six values per file stored in PRICE_PROFILS.
	 */
	static public void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		String profil_path_file = "";
		original_profils_path_file = 
				new StringBuilder().append(root_path_directory).append("input/price_profils/").toString();
		int profilId = 0;
		
		try {
			for(String file : price_profils_files) {
				int valueIndex = 0;
				profil_path_file = new StringBuilder().append(original_profils_path_file).append(file).toString();
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		
		}catch (FileNotFoundException e) {
			System.out.println(new StringBuilder().append("Original Variable File: ").append(new_original_file_name)
					.append("\nPlaced normally in: ").append(new_root_path_directory)
					.append("\nIs not found").toString());
			e.printStackTrace();
			throw new RuntimeException(e);

		}catch (IOException e) {
			System.out.println(new StringBuilder().append("Cannot access to the file:").append(new_original_file_name)
					.append("\nPlaced in: ").append(new_root_path_directory).toString());
			e.printStackTrace();

		}
		
	}
	
	/**
	 * floorMod keeps the index in 0..4 even for negative regions: region 7 gives 2 and region -1
	 * gives 4.
	 */
	static public void createVmProfile() {
		int chosenProfile = 0;
		
		for(Vm vm : vmlist) {
			int vmId = vm.getId();
			chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
			
	}
	
	protected static List<org.cloudbus.cloudsim.File> createFile()
	{
		// Create NB_FILE files, cycling through three sizes
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";	
		int file_size=0;
		org.cloudbus.cloudsim.File file;
		// The middle size is rounded as a float, so a minimum of 10 and a maximum of 15 give 12.5,
		// which rounds to 13.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};

		for(int i=0; i<NB_FILE; i++) {

			// Alternative size mode
			file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			
			try {
				// Names are "rel" plus a letter from i mod 26 and the number i div 26, so
				// i=27 gives "relB1" and i=260 gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel" + (Lettres.charAt(i%26)) + (Math.floorDiv(i,26)), file_size);
			} catch (ParameterException e) {
				// A failed file is still added as null, so the list always holds NB_FILE entries.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		} 		
		return fileList;
	}	

	
	/**
	 * Builds the hosts, the characteristics and a DatacenterCorrDCWD, then passes it the cost
	 * settings, the VMs, the profile maps, globalParam and the file list. Each host gets
	 * VM_PER_HOST PEs of VM_MIPS each and VM_BW times VM_PER_HOST bandwidth, which equals VM_BW
	 * for each of its VM slots.
	 */
	static public DatacenterEO createDatacenter(String name, int run){
		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store one or more
		//    Machines
		List<Host> hostList = new ArrayList<Host>();
		int mips = VM_MIPS;
		int ram =  HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW * VM_PER_HOST;
		
		// VM_COUNT is divided as a double before ceil, so the count is rounded up,
		// e.g. 10 VMs at 4 per host gives 3 hosts.
		for (int i = 0; i < (int)Math.ceil((double) VM_COUNT/ VM_PER_HOST); i++) {
			List<Pe> peList = new ArrayList<Pe>();
			for (int j = 0; j < VM_PER_HOST; j++) {
				// PE ids restart at 0 on each host.
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}

			hostList.add(
					new Host(
							i,
							new RamProvisionerSimple(ram),
							new BwProvisionerSimple(bw),
							storage, peList,
							new VmSchedulerTimeShared(peList)
							)
					);
		}
		

		// 2. A Machine Characteristics object that stores the
		//    properties of a data center quantitity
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


		// 3. We create the datacenter
		DatacenterCorrDCWD datacenter = null;
		// Construction or configuration failures are rethrown, so the caller skips the run.
		try {
			// The run index is appended to both the name and the result file, so run 3 writes to
			// result_file + "_3.csv".
			datacenter = new DatacenterCorrDCWD(
					name + (run), characteristics, new VmAllocationPolicySimple(hostList), 0.0, VM_PER_HOST, true, 
					result_file + "_" + run + ".csv");
		
			// Set Cost Parameters for spanning messages
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			
			datacenter.setRevenue(REVENUE);
			
			// Used if available on opperating VM information
			datacenter.sendVms(vmlist);	
			// vmProfile is sent both as the energy and as the price assignment, so a VM's energy
			// and price profiles always share one index.
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			
			// Used if DCWD with optimization either of Users requirement or DC parameter is set
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5f);
			datacenter.setSPEA2Iteration(10);
		
			datacenter.dataReplicationHS(vmlist,filelist);
			
		}catch(Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return datacenter;
	}

	/**
	 * Reads one line of comma-separated values into globalParam. A missing or unreadable file is
	 * only printed, which leaves the earlier values in place. When modify is set, the file is
	 * overwritten with the first value lowered by 0.05 and the second raised by 0.05, so 0.6,0.4
	 * becomes about 0.55,0.45. Because that write runs even after a read failure, it can create
	 * the file from the current values.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		String GaParamFile = new StringBuilder().append(root_path_directory).append("input/").append(tempParamGaFile).toString();
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// A single line of at most two comma-separated values; a third value overflows
			// globalParam, and an empty file leaves it as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}

		}catch (FileNotFoundException e) {
			System.out.println(new StringBuilder().append("Original Variable File: ").append(GaParamFile)
					.append("\nPlaced normally in: ").append(root_path_directory).append("input/")
					.append("\nIs not found").toString());
			e.printStackTrace();

		}catch (IOException e) {
			System.out.println(new StringBuilder().append("Cannot access to the file:").append(GaParamFile)
					.append("\nPlaced in: ").append(root_path_directory).append("input/").toString());
			e.printStackTrace();

		}

		if(modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(new StringBuilder()
					.append(Double.toString(globalParam[0] - 0.05)).append(",")
					.append(Double.toString(globalParam[1] + 0.05)).toString());
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reads the coeffGa file first and then the coeffGr file, each a single comma-separated line.
	 * Any failure on the first file skips the second. An empty file makes readLine return null,
	 * and the split then throws an unchecked exception that main does not catch.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException{
		String coeffGaFile = new StringBuilder().append(root_path_directory).append("input/").append(tempCoeffGaFile).toString();
		String coeffGrFile = new StringBuilder().append(root_path_directory).append("input/").append(tempCoeffGrFile).toString();
		String currentFile = coeffGaFile;
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;

		try {
			original_variable_reader = new FileReader(new File(coeffGaFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}

			// currentFile is switched before the open, so an error message names the coeffGr file.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}

		}catch (FileNotFoundException e) {
			System.out.println(new StringBuilder().append("Original Variable File: ").append(currentFile)
					.append("\nPlaced normally in: ").append(root_path_directory).append("input/")
					.append("\nIs not found").toString());
			e.printStackTrace();

		}catch (IOException e) {
			System.out.println(new StringBuilder().append("Cannot access to the file:").append(currentFile)
					.append("\nPlaced in: ").append(root_path_directory).append("input/").toString());
			e.printStackTrace();

		}
	}
	
}

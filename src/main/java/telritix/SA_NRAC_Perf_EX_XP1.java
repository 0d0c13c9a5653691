package telritix;

import SelriNor.DatacenterEOSpea2FFNoBN;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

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

/**
 * Runs a 25-run replica placement experiment on CloudSim; each run builds its own datacenter and
 * writes its results to a per-run CSV file next to the result file.
 */
public class SA_NRAC_Perf_EX_XP1 extends Experience1_Factory {

	public static String[] energy_profils_files = {
			"power_profil_1.csv", 
			"power_profil_2.csv",
			"power_profil_3.csv", 
			"power_profil_4.csv", 
			"power_profil_5.csv",
		};
	
	//Pay attention: same length as the energy_profils_files !!!!!!
	public static String[] price_profils_files = {
			"price_profil_1.csv", 
			"price_profil_2.csv",
			"price_profil_3.csv", 
			"price_profil_4.csv", 
			"price_profil_5.csv"
	};
	
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	public static String tempParamGaFile = "optiParam/param.csv"; 
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv"; 
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv"; 
	public static double[] coeffGrObjFun = new double[6];
	
	public SA_NRAC_Perf_EX_XP1(String root_path_directory, 
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	public static void main(String[] args) {
		new ExperimentTemplate(
				System.getProperty("user.dir") + "/experience/", "Var_XP_1", "PerfEX");

		int i = 0;	
		// The variable values are read before experimentSetup, and the profiles are loaded before
		// any run, because createVmProfile and createDatacenter read these static maps.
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
		
		//Putting the variable information in the result file for quick LOOKUP
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);

		for (i = 0; i < 25; i++) {
			simulation(i);
		}
	}

	public static void simulation(int i) {
		// First step: Initialize the CloudSim package. It should be called
		// before creating any entities.
		try {
			System.out.println(i);
			int num_user = 1;
			Calendar calendar = Calendar.getInstance(); // Calendar whose fields
														// have been
														// initialized with the
														// current date and time.
			boolean trace_flag = false; // trace events
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker", i);	
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			createVmProfile();
			DatacenterEO datacenter;
			// createNetworkTopology runs only when i is 0, so later runs reuse the same topology.
			if(i==0) {
				//the network topology is only built on the first run
				createNetworkTopology();
			}
			datacenter = createDatacenter(strategyName, i);
			// Cloudlets are queued after the datacenter exists and before startSimulation, so they
			// take part in this run.
			addingFutureCloudlets(clBroker, broker, datacenter);
			CloudSim.startSimulation();
			CloudSim.stopSimulation();	
			writeDatacenterStats(datacenter);
			broker = null;
			clBroker = null;
			datacenter = null;
			// Clearing the references and requesting GC releases one run's objects before the next
			// CloudSim.init.
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}
	public static void getEnergyProfils(String new_root_path_directory,String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/power_profils/";
		int n = 0;
		try {
			for (String file : energy_profils_files) {
				int i = 0;
				n+=1;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);							
				String sCurrentLine;							
				// Room for exactly 25 lines; a profile file with more lines throws
				// ArrayIndexOutOfBoundsException, while fewer lines leave the trailing entries
				// null.
				Double[] varValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// Only the second comma-separated field is kept; a line without a comma throws
					// ArrayIndexOutOfBoundsException, which the IOException handlers do not catch.
					String varVal = sCurrentLine.split(",")[1];
					varValues[i] = Double.parseDouble(varVal);
					i++;
				}
				original_buffered_reader.close();
				// Keys run from 0 in the order of energy_profils_files, matching the profile
				// numbers that createVmProfile assigns.
				ENERGY_PROFILS.put(n-1, varValues);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + 
					"\n" + "Placed normally in: " + new_root_path_directory + "\n" 
					+ "Is not found"
					);
			e.printStackTrace();			
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+ new_original_file_name + 
					"\n" + "Placed in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void getPriceProfils(String new_root_path_directory,String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/price_profils/";
		int n = 0;
		try {
			for (String file : price_profils_files) {
				int i = 0;
				n+=1;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);							
				String sCurrentLine;							
				// A file with more than 6 lines throws ArrayIndexOutOfBoundsException.
				Double[] varValues = new Double[6];//We have 6 prices per profile.
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varVal = sCurrentLine.split(",")[1];
					varValues[i] = Double.parseDouble(varVal);
					i++;
				}
				original_buffered_reader.close();
				// Keys use the same 0-based order as ENERGY_PROFILS, so one vmProfile map can
				// index both.
				PRICE_PROFILS.put(n-1, varValues);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + 
					"\n" + "Placed normally in: " + new_root_path_directory + "\n" 
					+ "Is not found"
					);
			e.printStackTrace();			
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+ new_original_file_name + 
					"\n" + "Placed in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	static public void createVmProfile(){
		//associate each vm ID with the number of the profile
		for(Vm vm: vmlist) {	
			//use the fact that there is 5 energy and price profils
			int vmId = vm.getId();
			// floorMod keeps the index in [0, number of price profiles) even for a negative
			// region, so the index is always a key loaded into both ENERGY_PROFILS and
			// PRICE_PROFILS; with 5 profiles, region 7 gives 2 and region -1 gives 4.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	/**
	 * Creates the list of files.
	 * 
	 *   Return a file list with three different sizes 
	 *   - Minimum file size
	 *   - Average size
	 *   - Max size
	 * 
	 * @return List of file
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// The average is rounded: min 10, max 15 gives 13.
		int[] sizeFileList = {
				FILE_SIZE_MIN,
				Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f),
				FILE_SIZE_MAX
		};
		org.cloudbus.cloudsim.File file;
		for (int i = 0; i < NB_FILE; i++) {
			// File sizes cycle min, average, max; file 4 gets the average size.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			//ATTENTION MEME SI LE CHIFFRE CHANGE RAPIDEMENT TOUTES LES 26 ITERATIONS LA MEME 
			//LETTRE REVIENT
			try {
				// Names are "rel" plus a letter from i%26 plus a digit from i/26, so i=27 gives
				// "relB1" and i=260 gives "relA10".
				file = new org.cloudbus.cloudsim.File(
						"rel" + Lettres.charAt(i%26) + Math.floorDiv(i, 26)
						, file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}

		return fileList;
	}

	public static DatacenterEO createDatacenter(String name, int run) {
		List<Host> hostList = new ArrayList<Host>(); // create the list of
														// hosts

		// need to store Pe id and MIPS Rating
		int mips = VM_MIPS;
		int ram = HOST_RAM;

		long storage = HOST_HDD;
		int bw = VM_BW * VM_PER_HOST;

		// VM_COUNT is divided as a double before Math.ceil, so leftover VMs get an
		// extra host: 10 VMs at 3 per host gives 4 hosts.
		for (int i = 0; i < (int) Math.ceil((double) VM_COUNT / VM_PER_HOST); i++) {
			// This is our machine
			List<Pe> peList = new ArrayList<Pe>();
			for (int j = 0; j < VM_PER_HOST; j++) {
				// 1. PE ID, 2. MIPS rating
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}

			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList,
					new VmSchedulerTimeShared(peList)
					));
		}

		String arch = "x86"; // system architecture
		String os = "Linux"; // operating system
		String vmm = "Xen";
		double time_zone = 10.0; // time zone this resource is located
		double cost = 3.0; // the cost of using processing in this resource
		double costPerMem = 0.05; // the cost of using memory in this resource
		double costPerStorage = 0.001; // the cost of using storage in this
										// resource
		double costPerBw = 0D;

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList,
				time_zone, cost, costPerMem, costPerStorage, costPerBw);

		DatacenterEOSpea2FFNoBN datacenter = null;

		try {
			// The datacenter name carries the run index, and each run writes to its own CSV file
			// named with the run suffix.
			datacenter = new DatacenterEOSpea2FFNoBN(name + run, characteristics, new VmAllocationPolicySimple(hostList), 0.0, VM_PER_HOST, true, result_file + "_" + run +".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			// The VMs and the energy and price profile maps are sent before dataReplicationHS,
			// which places the replicas.
			datacenter.sendVms(vmlist);
			//this give the different energy profil, using the vmProfile hashMap
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			//sending price
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0f);
			datacenter.setFFNoBnProp(0.0625f); //with FFNO-BN
			double beginTime = System.currentTimeMillis();
			// Only the replica placement call is timed; its wall time in seconds is appended to
			// the strategy time file.
			datacenter.dataReplicationHS(vmlist, filelist);
			double timeCalc = (System.currentTimeMillis() - beginTime)/1000.0; //translate to seconds
					
			writeStrategyTime(timeCalc);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
	
	
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/"+ tempParamGaFile;
		
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line of the file is read; more than two values overflow globalParam,
			// and an empty file leaves it as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			
			for(int i =0; i<paramValue.length;i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + 
					"\n" + "Placed normally in: " + root_path_directory +"input/" + "\n" 
					+ "Is not found"
					);
			e.printStackTrace();			
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+ GaParamFile + 
					"\n" + "Placed in: " + root_path_directory +"input/" );
			e.printStackTrace();
		}
		
		// When true, the file is rewritten so the next read gives the first parameter 0.05 lower
		// and the second 0.05 higher; for example, 0.5,0.5 becomes 0.45,0.55.
		if(modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+ ","+ Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/"+ tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/"+ tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Each coefficient file supplies one line of at most 6 comma-separated values; missing
			// values stay 0.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for(int i =0; i<paramValue.length;i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			// The Gr file is read only if the Ga file opened, so a missing Ga file leaves both
			// arrays at zero.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for(int i =0; i<paramValue.length;i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + 
					"\n" + "Placed normally in: " + root_path_directory +"input/" + "\n" 
					+ "Is not found"
					);
			e.printStackTrace();			
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+ currentFile + 
					"\n" + "Placed in: " + root_path_directory +"input/" );
			e.printStackTrace();
		}
		
	}
	
	public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// A '.' decimal separator keeps the output the same in every locale; there are at most 4
		// fraction digits, so 1.23456 is written as 1.2346.
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		
		String data = dft.format(time) + "\n";
		try{  
			// Opened in append mode, so times from all runs and earlier launches add up in one
			// file.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv",true);  
			file.append(data);
			file.close();  
		}
		catch(IOException e){
			e.printStackTrace();
		} 
	}
}

/*
 * Runs a batch of 25 CloudSim simulations for one experiment setup, each with a fresh simulation
 * clock, broker, cloudlet schedule and datacenter. main loads the shared inputs once, before the
 * first run: the experiment variables, five energy and five price profiles from CSV files, two GA
 * parameters and two coefficient rows. It then prepares the result files. Each run maps every VM
 * to a profile index by its region, builds hosts sized to hold all VMs, configures a
 * DatacenterEOSpea2FFNoBN with costs, profiles and weights, and writes that run's statistics to
 * its own CSV file. The profile maps and vmProfile are static and shared by all runs.
 */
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

public class SA_NRAC_Perf_DEC_XP1 extends Experience1_Factory {	
	
	public SA_NRAC_Perf_DEC_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
		
	}
	
	/**
	 * Position in this array is the energy profile id used as the key in ENERGY_PROFILS.
	 */
	public static String[] energy_profils_files = new String[] {
			"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv",
			"power_profil_4.csv", "power_profil_5.csv"
	};
	
	/**
	 * Position is the price profile id; the array length is also the modulus createVmProfile uses
	 * to pick a VM's profile.
	 */
	public static String[] price_profils_files = new String[] {
			"price_profil_1.csv", "price_profil_2.csv",
			"price_profil_3.csv", "price_profil_4.csv",
			"price_profil_5.csv"
	};
	
	/**
	 * Maps a VM id to its profile index; rebuilt at the start of every run.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<>();
	/**
	 * Profile id to the 25 values read from the second CSV column of that profile's file.
	 */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<>();
	/**
	 * Resolved under root_path_directory + "input/", like the two coefficient file paths below.
	 */
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	public static void main(String[] args) {
		// The template object is not kept; the calls below read the static root_path_directory,
		// original_file_name and strategyName.
		new ExperimentTemplate(System.getProperty("user.dir") +"/experience/", "Var_XP_1", "PerfDEC");
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		// Profiles must be loaded before the loop, because createDatacenter hands ENERGY_PROFILS
		// and PRICE_PROFILS to every run's datacenter.
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);

		try {
			// false reads param.csv without rewriting it.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run base path comes from renaming the global file: "Global_Result_PerfDEC"
		// becomes "Result_PerfDEC", and run 3 then writes "Result_PerfDEC_3.csv".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);
		
		// Runs are numbered 0 to 24; the number goes into the broker name, the datacenter name and
		// the output file name.
		for (i=0; i<25; i++) {
			simulation(i);
		}
		
	}
	
	/**
	 * Performs one complete simulation in order: init, broker, cloudlet files, VM profiles,
	 * datacenter, cloudlets, run, stats.
	 */
	public static void simulation(int i) {
		try {
			// First step: Initialize the CloudSim package. It should be called
            // before creating any entities.
			System.out.println(i);
            int num_user = 1;   // number of grid users
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;  // mean trace events

            // Initialize the CloudSim library
            CloudSim.init(num_user, calendar, trace_flag);

            DatacenterBrokerEO broker = createBroker("Final_Broker", i);

            // Create futures/cloudlets files to be uploaded
            CloudletFileBrokerEO clBroker = setupDistributions(broker);
            // Must precede createDatacenter, which sends vmProfile to the datacenter.
            createVmProfile();
            // The topology is built only in run 0; later runs reuse it.
            if (i == 0) createNetworkTopology();
            // Creating Datacenters
            DatacenterEO datacenter = createDatacenter(strategyName, i);
            
            // Cloudlets are scheduled only after the datacenter exists, since they are passed its
            // reference.
            addingFutureCloudlets(clBroker, broker, datacenter);
            
            CloudSim.startSimulation();
            CloudSim.stopSimulation();
            //Final step: Print results when simulation is over
            writeDatacenterStats(datacenter);
		} catch (Exception e) {
			e.printStackTrace();
			 Log.printLine("Unwanted errors happen");
		}
		
		
	}
		
	/**
	 * Has an empty body, so calling it changes nothing; main loads the coefficients through
	 * getcoeffObjFun instead.
	 */
	public static void getCoeffObjFun(String[] valuesVariable) {}

	/**
	 * Reads each file in energy_profils_files in turn, one value per line. The two parameters are
	 * used only in error messages.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		String profil_path_file ;
		String sCurrentLine;
		String varValues ;
		original_profils_path_file = root_path_directory+"input/"+"power_profils/";
		int row = 0 ;
		int profilId = 0;

		try {
			for (String file: energy_profils_files) {
				row =0;
				profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// One slot per line. A shorter file leaves null entries at the end, and a 26th
				// line throws ArrayIndexOutOfBoundsException, which these catches do not handle.
				Double[] energyValues = new Double[25];
				while((sCurrentLine = original_buffered_reader.readLine()) != null){
					// Keeps the second column, so a line with no comma throws
					// ArrayIndexOutOfBoundsException.
					varValues = sCurrentLine.split(",")[1];
					energyValues[row] = Double.parseDouble(varValues);
					row +=1;
				}						
				original_buffered_reader.close();
				// The id counts files in array order, giving ids 0 to 4.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId +=1;
			}

		}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ new_original_file_name +"\nPlaced normally in: "+ new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			// A missing file aborts startup. Other read errors are only printed, leaving the later
			// profiles unloaded.
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+ new_original_file_name + "\nPlaced in: "+ new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	/**
	 * Same parsing as getEnergyProfils, but from price_profils/ with six values per file.
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		String profil_path_file;
		String sCurrentLine;
		String varValues;
		original_profils_path_file = root_path_directory+"input/"+"price_profils/";
		int row = 0 ;
		int profilId = 0;

		try {
			for (String file: price_profils_files) {
				row =0;
				profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Six slots, so a seventh line throws ArrayIndexOutOfBoundsException.
				Double[] priceValues = new Double[6];
				while((sCurrentLine = original_buffered_reader.readLine()) != null){
					varValues = sCurrentLine.split(",")[1];
					priceValues[row] = Double.parseDouble(varValues);
					row +=1;
				}						
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId +=1;
			}

		}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ new_original_file_name +"\nPlaced normally in: "+ new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+ new_original_file_name + "\nPlaced in: "+ new_root_path_directory);
			e.printStackTrace();
		}
	}

	public static void createVmProfile() {
		int vmId, chosenProfile;

		for (Vm vm: vmlist) {
			vmId = vm.getId();
			// floorMod keeps the result in 0 to 4 even for negative regions: region 7 gives 2, and
			// region -1 gives 4.
			chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}

	}
	
	// Generate the file list 
		protected static List<org.cloudbus.cloudsim.File> createFile() {
			List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
			String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
			int file_size = 0;
			// The middle size is the rounded mean of min and max. For min 10 and max 30 the sizes
			// are 10, 20 and 30.
			int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};

			// NB_FILE files, sizes cycling through min, mid and max
			org.cloudbus.cloudsim.File file = null;
			for (int i = 0; i < NB_FILE; i++) {
				file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
				try {
					// The name is "rel", then a letter for i mod 26, then a digit for i div 26.
					// For example, i = 27 gives "relB1". From the 261st file
					// on, relA10.
					file = new org.cloudbus.cloudsim.File("rel"+ Lettres.charAt(i % 26)
						+ Math.floorDiv(i, 26), file_size);
				} catch (ParameterException e) {
					// The null is still added, so the list keeps NB_FILE entries and entry i stays
					// file i.
					file = null;
					e.printStackTrace();
				}
				fileList.add(file);
			}
			return fileList;
		}
	
	/**
	 * Hosts get one processing element per VM slot, each with VM_MIPS, so every host holds exactly
	 * VM_PER_HOST VMs.
	 */
	public static DatacenterEO createDatacenter(String name, int run) {
		List<Host> hostList = new ArrayList<Host>();
		int mips = VM_MIPS;
		int ram = HOST_RAM; 
		long storage = HOST_HDD;  
		// Host bandwidth is the sum of its VMs' bandwidth, so a full host is not over-allocated.
		int bw = VM_BW * VM_PER_HOST;
		// The ceiling covers a partial last host: VM_COUNT 10 with VM_PER_HOST 4 gives 3 hosts.
		for (int i = 0; i < (int) Math.ceil((double) VM_COUNT / VM_PER_HOST); i++) {
			List<Pe> peList = new ArrayList<Pe>();
			for (int j = 0; j < VM_PER_HOST; j++) {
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
		String arch = "x86"; 
		String os = "Linux";  
		String vmm = "Xen";
		double time_zone = 10.0;
		double cost = 3.0; 
		double costPerMem = 0.05;
		double costPerStorage = 0.001; 
		double costPerBw = 0.0;
		// Fixed weights handed to setCoeffObjFun below.
		double[] coeffObjFun = new double[6];
		coeffObjFun[0]=1;
		coeffObjFun[1]=10;
		coeffObjFun[2]=1;
		coeffObjFun[3]=1;
		coeffObjFun[4]=10;
		coeffObjFun[5]=1;

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
			arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
		DatacenterEOSpea2FFNoBN datacenter = null;
		
		try {
			// The name joins the strategy and run number, and each run writes its own CSV.
			datacenter = new DatacenterEOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, 
				VM_PER_HOST, true, result_file + "_" + run + ".csv");		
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
			// The same vmProfile map is sent for energy and for price, so a VM's energy and price
			// profiles always share one index.
			datacenter.sendVmEnergyProfile(vmProfile);
			
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			
			// Passes the two values read by getGaParam.
			datacenter.setTempParamModif(globalParam);
			
			datacenter.setCoeffObjFun(coeffObjFun);
			
			datacenter.setPropECpower(0.5f);
			
			datacenter.dataReplicationHS(vmlist, filelist);
			
			
			
		}catch (Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		// Only the first line is read. Each comma-separated value fills globalParam in order, so
		// more than two values overflow the two-slot array. An empty file leaves globalParam as
		// it is.
		String  GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ GaParamFile 
					 + "\nPlaced normally in: "+ root_path_directory+"input/"
					 + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+ GaParamFile 
					+ "\nPlaced in: "+ root_path_directory+"input/");
			e.printStackTrace();
		}
		
		
		// Overwrites param.csv, moving the first value down and the second up by 0.05: 0.5,0.5
		// becomes 0.45,0.55. If the read failed, the current array values are used.
		if (modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0] - 0.05) + "," + 
			Double.toString(globalParam[1] + 0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fills coeffGaObjFun, then coeffGrObjFun, each from the first line of its file. If the GA
	 * file is missing, the GR file is not read.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String  coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String  coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// An empty file makes readLine return null, so split throws NullPointerException,
			// which these catches do not handle. More than six values overflow the array.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			// Switched before opening the second file, so the error messages name the file that
			// failed.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			
			

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ currentFile 
					 + "\nPlaced normally in: "+ root_path_directory+"input/"
					 + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+ currentFile 
					+ "\nPlaced in: "+ root_path_directory+"input/");
			e.printStackTrace();
		}
	}
	
}

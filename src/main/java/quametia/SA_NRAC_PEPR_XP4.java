/*
 * Sets up and runs five CloudSim simulations of a datacenter experiment, with every run drawing on
 * static state loaded once in main. main reads the experiment variables, five energy and five
 * price profile CSVs, the GA parameters and the objective coefficients into static fields. It then
 * names the result files and calls simulation for runs 0 to 4. Each run re-initialises CloudSim,
 * builds the broker and cloudlet distributions, and maps each VM to a profile by its region. It
 * then builds hosts and a DatacenterEOPEPR that receives the profiles and the VM-to-profile map,
 * starts the simulation and writes statistics. The profiles and vmProfile must be filled before
 * createDatacenter, because they are sent to the datacenter there.
 */
package quametia;

import LanleTra.DatacenterEOPEPR;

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

public class SA_NRAC_PEPR_XP4 extends Experience1_Factory {

	public SA_NRAC_PEPR_XP4(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * The position of a file in this array becomes its profile id, 0 to 4, as a key in
	 * ENERGY_PROFILS.
	 */
	public static String[] energy_profils_files =  
			{ "power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	public static String[] price_profils_files =  
    	{ "price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	/**
	 * Maps a VM id to a profile index from 0 to 4; the same map serves as both the energy and the
	 * price profile choice.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	/**
	 * Relative to root_path_directory + "input/"; only the first line is read, into the two slots
	 * of globalParam.
	 */
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	/**
	 * Each coefficient file has one comma-separated line of at most six values, matching the six
	 * slots of its array.
	 */
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	/**
	 * Creates main() to run this example
	 */
	public static void main(String[] args) {	
		String old_root_path_directory = System.getProperty("user.dir") + "/experience/";
		//==============================Parametrer a modifier================================
		ExperimentTemplate template = new ExperimentTemplate(old_root_path_directory, "Var_XP_4", "PEPR_XP4");
		//Actual values that doesn't modifies during the whole experience
		int i = 0;
		// Variables, profiles and GA settings are loaded once here and shared by all five runs.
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
		//==================================================================================
		
		//==============================Setup Notes=========================================
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run result name is derived from the global one, for example
		// ".../Global_Result_X" becomes ".../Result_X"; createDatacenter then appends
		// "_<run>.csv".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);
		//Launching simulation
		for (i=0; i<5; i++ ) {
			simulation(i);
		}
	}
	
	/**
	 * Every call re-initialises CloudSim, so runs do not share simulation state, only the static
	 * fields. Any exception is printed and swallowed, so a failed run does not stop the later runs
	 * in main.
	 */
	public static void simulation(int i) {
		try {
        	System.out.println(i);
            int num_user = 1;   // number of grid users
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;  // mean trace events

            // Initialize the CloudSim library
            CloudSim.init(num_user, calendar, trace_flag);
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			// Reads vmlist, so it has to come after the VMs exist and before createDatacenter
			// sends vmProfile. Entries are overwritten by VM id and never cleared between runs.
			createVmProfile();
			// The topology is built only in the first run and reused by the later ones.
			if (i == 0)
				createNetworkTopology();
			
			DatacenterEO datacenter = createDatacenter(strategyName, i);
			// Cloudlets are scheduled before startSimulation, which then runs until no events
			// remain.
			addingFutureCloudlets(clBroker, broker, datacenter);
            //Start the simulation
            CloudSim.startSimulation();		
            
            CloudSim.stopSimulation();
            writeDatacenterStats(datacenter);
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.printLine("Unwanted errors happen");
    	}
	}

	public static void getCoeffObjFun(String[] valuesVariable) {	
	}
	
	/**
	 * The two parameters appear only in error messages; the path comes from root_path_directory.
	 * Each line's second comma-separated field is parsed in order, so a line "3,120.5" stores
	 * 120.5 at that line's index. Every line, the first included, needs a numeric second field,
	 * and a file may have at most 25 lines. A missing file aborts with a RuntimeException. Other
	 * read errors are printed and stop the loop, so the remaining profiles are not loaded.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
		String profil_path_file;
		// A shared field that getPriceProfils later overwrites with its own folder.
		original_profils_path_file = root_path_directory + "input/power_profils/";
		Double[] energyValues;
		String sCurrentLine;
		String varValues;
		int valueIndex;
		int profilId = 0;
		
		try {
			for (String file : energy_profils_files) {
				valueIndex = 0;
				profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// A fresh array for each file; if the file has fewer than 25 lines, the unused
				// slots stay null.
				energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
	                varValues = sCurrentLine.split(",")[1];
	                energyValues[valueIndex] = Double.parseDouble(varValues);
	                valueIndex++;
				}
				original_buffered_reader.close();
				// profilId follows the file's position in energy_profils_files.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
        } catch (FileNotFoundException e) {
        	System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (IOException e) {
        	System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
            e.printStackTrace();
        }
	}
	
	/**
	 * Works like getEnergyProfils, but reads the price folder and stores at most six values per
	 * file.
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		String profil_path_file;
		original_profils_path_file = root_path_directory + "input/price_profils/";
		Double[] priceValues;
		String sCurrentLine;
		String varValues;
		int valueIndex;
		int profilId = 0;
		
		try {
			for (String file : price_profils_files) {
				valueIndex = 0;
				profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
	                varValues = sCurrentLine.split(",")[1];
	                priceValues[valueIndex] = Double.parseDouble(varValues);
	                valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
        } catch (FileNotFoundException e) {
        	System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (IOException e) {
        	System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
            e.printStackTrace();
        }
	}
	
	/**
	 * floorMod keeps the index between 0 and 4 even for negative regions. Region 7 gives profile
	 * 2, and region -1 gives profile 4.
	 */
	public static void createVmProfile() {
		int vmId;
		int chosenProfile;
		for (Vm vm : vmlist) {
			vmId = vm.getId();
			chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	/**
	 * Creates the file.
	 *
	 * @return the list< file>
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		//File list
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		org.cloudbus.cloudsim.File file;
		//Initializing Letters and Number arrays
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		// Sizes cycle through minimum, midpoint and maximum. Because the array is int, the sum is
		// halved by integer division before rounding, so 10 and 15 give 12.
		int [] sizeFileList = {FILE_SIZE_MIN, Math.round( (FILE_SIZE_MAX + FILE_SIZE_MIN ) / 2), FILE_SIZE_MAX};
		
		//Creating the files
		for (int i=0; i<NB_FILE; i++) {
			// File i takes size i mod 3, so file 4 gets the midpoint size.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];  
			try {
				// Names are "rel" plus a letter for i%26 and a digit for i/26, so i=27 gives
				// "relB1" and i=260 gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				// The null is still added below, so the list keeps exactly NB_FILE entries.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}
	
	/**
	 * Creates the datacenter.
	 * 
	 * @param name the name
	 * 
	 * @return the datacenter
	 */
	public static DatacenterEO createDatacenter(String name, int run){
		// Each host gets VM_PER_HOST PEs of VM_MIPS each, so one host can run VM_PER_HOST VMs. Its
		// bandwidth is the sum for those VMs, for example 4 VMs at 1000 give 4000.
		List<Host> hostList = new ArrayList<Host>();

		//Ajout des Hôtes
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW * VM_PER_HOST;
		// VM_COUNT is divided as a double before Math.ceil, so the host count is VM_COUNT /
		// VM_PER_HOST rounded up; for example 10 VMs at 4 per host give 3 hosts.
		for (int i=0; i<(int) Math.ceil((double) VM_COUNT / (VM_PER_HOST));i++) {
			List<Pe> peList = new ArrayList<Pe>();

			for (int j=0 ; j<VM_PER_HOST;j++) {
				// PE ids restart at 0 on each host.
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
		// 5. Create a DatacenterCharacteristics object that stores the
		//    properties of a data center: architecture, OS, list of
		//	   Machines, allocation policy: time- or space-shared, time zone
		//	   and its price (G$/Pe time unit).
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

		// 6. Finally, we need to create a Datacenter object.
		DatacenterEOPEPR datacenter = null;
		try {
			// The datacenter name and its result file both carry the run index; run 2 gives name +
			// "2" and result_file + "_2.csv".
			datacenter = new DatacenterEOPEPR(
					name + run,
					characteristics,
					new VmAllocationPolicySimple(hostList),
					0,
					VM_PER_HOST,
					true, 
					result_file + "_" + run + ".csv");
				datacenter.setResponseTimeSLO(RESP_TIME_SLO);
				datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
				datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
				datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
				datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
				datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
				datacenter.setExecutionCost(EXEC_COST);
				datacenter.setRevenue(REVENUE);
				// The VMs, both profile tables and the VM-to-profile map are handed over after the
				// cost settings; vmProfile is passed as both the energy and the price choice.
				datacenter.sendVms(vmlist);
				datacenter.sendEnergyProfils(ENERGY_PROFILS);
				datacenter.sendVmEnergyProfile(vmProfile);
				datacenter.sendPriceProfils(PRICE_PROFILS);
				datacenter.sendVmPriceProfile(vmProfile);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
	
	/**
	 * Parses the first line into globalParam, which has two slots, so the line may hold at most
	 * two values. Read errors are printed and leave the earlier values in place.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
        String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
        FileWriter paramModifier;

        try {
            FileReader original_variable_reader = new FileReader(new File(GaParamFile));
            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
            String[] paramValue;
            // Only the first line is read; an empty file leaves globalParam as it is.
            String paramValueLine = original_buffered_reader.readLine();
            paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
            original_buffered_reader.close();
            for (int i=0; i<paramValue.length; i++) {
                globalParam[i] = Double.parseDouble(paramValue[i]);
            }
        } catch (FileNotFoundException e) {
        	System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
            e.printStackTrace();
        } catch (IOException e) {
        	System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/");
            e.printStackTrace();
        }
        // When modify is true, the file is rewritten with the first value lowered and the second
        // raised by 0.05, so "0.5,0.3" becomes about "0.45,0.35". This happens even if the read
        // failed, using whatever globalParam holds.
        if (modify) {
        	try {
				paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," +Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
	}

	/**
	 * Fills coeffGaObjFun and coeffGrObjFun from the first line of their files, in that order.
	 * Each file needs a first line with at most six comma-separated numbers. Open or read errors
	 * are printed, not thrown.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
        String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
        String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
        String currentFile = coeffGaFile;

        try {
            FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
            String[] paramValue;
            // Values land at the same indexes as in the file; slots past the line's length keep
            // their earlier values.
            paramValue = original_buffered_reader.readLine().split(",");
            original_buffered_reader.close();
            for (int i=0; i<paramValue.length; i++) {
                coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
            }
            // The Gr file is read only if the Ga file was read without error, and a failure here
            // is reported under the Gr file name.
            currentFile = coeffGrFile;
            original_variable_reader = new FileReader(new File(coeffGrFile));
            original_buffered_reader = new BufferedReader(original_variable_reader);
            paramValue = original_buffered_reader.readLine().split(",");
            original_buffered_reader.close();
            for (int i=0; i<paramValue.length; i++) {
                coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
            }
        } catch (FileNotFoundException e) {
        	System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
            e.printStackTrace();
        } catch (IOException e) {
        	System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/");
            e.printStackTrace();
        }
	}

}

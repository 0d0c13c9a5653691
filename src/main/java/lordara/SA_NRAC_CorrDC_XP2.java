/*
 * Sets up and runs a series of five CloudSim experiments that share one set of static inputs. main
 * reads the experiment variables, five energy profiles and five price profiles from CSV files,
 * plus tuning parameters and two sets of objective coefficients. It then prepares the result file
 * and calls simulation for each run index. Each run builds a broker, its cloudlets, a
 * VM-to-profile map and a DatacenterCorrDC fed with these static tables, then simulates and writes
 * statistics. The profile tables, parameter arrays and vmProfile map are static, so they must be
 * loaded before the first run and are reused by every later one.
 */
package lordara;

import ValtaTro.DatacenterCorrDC;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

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

import torriLor.DatacenterSLO;

/* Classe qui rassemble le lancement de simulation et d'autres fonctions de préparation de l'expérience */

public class SA_NRAC_CorrDC_XP2 extends Experience2_Factory{

	public SA_NRAC_CorrDC_XP2 (String root_path_directory, String original_file_name, String strategyName){
		super(root_path_directory, original_file_name, strategyName);
	}

		/**
		 * Profile ids come from each file's position in this array, so power_profil_1.csv becomes
		 * profile 0 and power_profil_5.csv becomes profile 4.
		 */
		public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
		public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
		/**
		 * Maps a VM id to a profile index. The datacenter uses the same index for both the energy
		 * and the price profile of that VM. The map is never cleared, so an id seen again in a
		 * later run is overwritten.
		 */
		public static HashMap<Integer, Integer> vmProfile = new HashMap<>();
		public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
		public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
		public static String tempParamGaFile= "optiParam/param.csv";
			/**
			 * Filled from the first line of param.csv and passed to the datacenter through
			 * setTempParamModif.
			 */
			public static double []globalParam=new double[2];
		public static String tempCoeffGaFile= "optiParam/coeffGa.csv";
		/**
		 * Filled from the first line of coeffGa.csv, and the next array from coeffGr.csv. Each
		 * holds up to six values.
		 */
		public static double[] coeffGaObjFun =new double[6];
		public static String tempCoeffGrFile= "optiParam/coeffGr.csv";
		public static double[] coeffGrObjFun=new double[6];


	public static void main(String[] args) {

		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/" , "Var_XP_2", "CorrDC_XP2");
		
		int i = 0;

		// Create Variables
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		// The variables must be applied here, before the profile loaders and the file management
		// below read the static setup.
		experimentSetup(valuesVariable);

		getEnergyProfils(root_path_directory, original_file_name);

		getPriceProfils(root_path_directory, original_file_name);



		try {
			// With false, param.csv is only read; its values are not shifted and written back.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// Managing files for results
		System.out.println("Starting Exemple File Management");
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);

		// Every run reuses the profiles, parameters and result file prepared above. The run index
		// selects the broker, the datacenter name and the per-run result file.
		for (i = 0; i<5; i++){
			simulation(i);
		}
	}


	public static void simulation (int i){

		try {

			System.out.println(i);
			
			int num_user = 1;

			Calendar calendar = Calendar.getInstance();

			boolean trace_flag = false;

			// Re-initialising CloudSim at the start of each run clears the previous run's
			// simulation, so entities can be created again under the same names.
			CloudSim.init(num_user, calendar, trace_flag);

			// First step: Create Datacenter Brokers
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);

			// Create Cloudlet and Files + Distribution Policy
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			// This must run before createDatacenter, which sends vmProfile to the datacenter. It
			// reads vmlist, so it also depends on the setup calls above having filled that list.
			createVmProfile();

			// Only the first run builds the network topology; later runs do not call
			// createNetworkTopology again.
			if (i == 0){
				createNetworkTopology();
			}
			
			DatacenterSLO datacenter = createDatacenter(strategyName, i);
			// Cloudlets are scheduled only after the datacenter exists, because this call receives
			// it.
			addingFutureCloudlets(clBroker, broker, datacenter);

			CloudSim.startSimulation();
			CloudSim.stopSimulation();

			// Stats are written after stopSimulation, so they cover the whole run.
			writeDatacenterStats(datacenter);

			broker = null;
			clBroker = null;
			datacenter = null;

			Runtime.getRuntime().gc();
		}



		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	public static void getCoeffObjFun( String[] valuesVariable){
    }




	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
        String profil_path_file;

        // The path is built from the static root_path_directory. The two parameters appear only in
        // the error messages. The shared original_profils_path_file is overwritten again by
        // getPriceProfils.
        original_profils_path_file = root_path_directory+"input/power_profils/";

        int i = 0;
        int profilId = 0;


        try {
			for (String file: energy_profils_files){
	            profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				String sCurrentLine;
				i = 0;

				// Each file is expected to hold at most 25 lines, with the value in the second
				// comma-separated column. A shorter file leaves the remaining slots null.
				Double[] energy_Profils_value = new Double[25];

				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String[] parts = sCurrentLine.split(",");
					String varValues = parts[1];

					energy_Profils_value[i] = Double.parseDouble(varValues);
					i++;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energy_Profils_value);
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
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
        String profil_path_file;

        original_profils_path_file = root_path_directory+"input/price_profils/";

        int i = 0;
		int profilId = 0;


        try {
			for (String file: price_profils_files){
	            profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				String sCurrentLine;
				i = 0;

				// Each price file is expected to hold at most six lines, each with its value in
				// the second column.
				Double[] price_Profils_value = new Double[6];

				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String[] parts = sCurrentLine.split(",");
					String varValues = parts[1];

					price_Profils_value[i] = Double.parseDouble(varValues);
					i++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, price_Profils_value);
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

	// each VM gets the profile matching its region
	public static void createVmProfile(){
		
		
		for (Vm vm: vmlist){
			int vmId = vm.getId();
			// floorMod keeps negative regions in range. For example, region 7 gives profile 2, and
			// region -3 also gives profile 2 with five profile files.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}

	}

	protected static List<org.cloudbus.cloudsim.File> createFile(){
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		int file_size = 0;
    	String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		org.cloudbus.cloudsim.File file = null;
		
		// Sizes cycle through minimum, midpoint and maximum. For example, with a minimum of 100
		// and a maximum of 300, files 0, 1, 2 and 3 get 100, 200, 300 and 100.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN ) /2), FILE_SIZE_MAX};
		
		for(int i=0;i<NB_FILE;i++) {
			file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
			
			try {
				// The name is "rel", then a letter for i mod 26, then the number i / 26. For
				// example, i = 27 gives "relB1" and i = 260 gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				// A failed file is still added as null, so the list always has NB_FILE entries and
				// indices still line up with i.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}


	public static DatacenterSLO createDatacenter(String name, int run){
    	DatacenterCorrDC datacenter = null;
		List<Host> hostList = new ArrayList<Host>();

		// Each host has VM_PER_HOST PEs, and every PE is rated at VM_MIPS. For
		// example, 1000 MIPS with 4 VMs per host gives four 1000-MIPS PEs.
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		// Host bandwidth covers all the VMs it is meant to hold. For example, a VM_BW of 1000 with
		// 4 VMs per host gives 4000.
		int bw = VM_BW*VM_PER_HOST;




		// There is one host per VM_PER_HOST VMs, rounded up. For example, 10 VMs at 4 per host
		// gives 3 hosts and 12 PEs, two of them spare.
		for (int i = 0; i < (int)Math.ceil((double) VM_COUNT/VM_PER_HOST); i++){
	    	//4. Create Host with its id and list of PEs and add them to the list of machines
			List<Pe> peList = new ArrayList<Pe>();
			for (int j = 0; j<VM_PER_HOST; j++){
				//4.1 Create PEs and add these into the list.
				//for a quad-core machine, a list of 4 PEs is required:
				peList.add(new Pe(j, new PeProvisionerSimple(mips))); // need to store Pe id and MIPS Rating
			}

			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)  )); // This is our machine
		}

    	// 5. Create a DatacenterCharacteristics object that stores the
    	//    properties of a data center: architecture, OS, list of
    	//    Machines, allocation policy: time- or space-shared and other costs

    	String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";
		double time_zone = 10.0;
		double cost = 3.0;
		double costPerMem = 0.05;
		double costPerStorage = 0.001;
		double costPerBw = 0.0;

		// Characteristic of the machine!
    	DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

    	// 6. Finally, we need to create a datacenter object

    	try {
    		// The run index is appended to both the datacenter name and the result file. Run 2
    		// therefore writes result_file followed by "_2.csv".
    		datacenter = new DatacenterCorrDC(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv");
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
			// The same vmProfile map is sent for energy and for price. Each VM therefore uses
			// matching indices in ENERGY_PROFILS and PRICE_PROFILS.
			datacenter.sendVmEnergyProfile(vmProfile);

			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
            datacenter.setPropECpower(0.5f);

    		// replicate files.
			datacenter.dataReplicationHS(vmlist, filelist);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}


		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
    }


	
	private static void getGaParam(boolean modify) throws FileNotFoundException{

		String GaParamFile;

        GaParamFile = root_path_directory + "input/" + tempParamGaFile;

        try{
            FileReader original_variable_reader = new FileReader(new File(GaParamFile));
            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

            // Only the first line is read. More than two comma-separated values overflow
            // globalParam; an empty file leaves globalParam as it is.
            String paramValueLine = original_buffered_reader.readLine();
            String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
            original_buffered_reader.close();
            for (int i = 0; i<paramValue.length;i++){
                globalParam[i] = Double.parseDouble(paramValue[i]);
            }


        } catch (FileNotFoundException e) {
            // A missing file is only printed, so globalParam keeps its earlier values and main
            // carries on.
            System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
            e.printStackTrace();

        } catch (IOException e) {
            System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/");
            e.printStackTrace();

        }

        // When modify is true, the values just read are shifted and written back over param.csv,
        // replacing its content. For example, 1.0,2.0 becomes about 0.95,2.05 for the next read.
        if (modify){

            try {
                FileWriter paramModifier = new FileWriter(GaParamFile, false);

                paramModifier.append(Double.toString(globalParam[0]  - 0.05) + "," + Double.toString(globalParam[1]+0.05));
                paramModifier.close();
            }catch (IOException e) {
                e.printStackTrace();

            }


        }

	}
	private static void getcoeffObjFun()throws FileNotFoundException{
        String gaFile;
        String grFile;
        gaFile = root_path_directory +"input/" + tempCoeffGaFile;
        grFile = root_path_directory + "input/" + tempCoeffGrFile;
        // currentFile tracks which file is being read so that the catch blocks report the right
        // one.
        String currentFile = gaFile;


        try{
            FileReader original_variable_reader = new FileReader(new File(gaFile));
            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);


            // Only the first line is used. Its values fill coeffGaObjFun from index 0, and any
            // index not named keeps its earlier value.
            String[] paramValue = original_buffered_reader.readLine().split(",");
            original_buffered_reader.close();
            for (int i = 0; i<paramValue.length;i++){
                coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
            }


            // The second file is opened only if the first was read without error. Error messages
            // name the file that failed.
            currentFile = grFile;
            original_variable_reader = new FileReader(new File(grFile));
            original_buffered_reader = new BufferedReader(original_variable_reader);
            paramValue = original_buffered_reader.readLine().split(",");
            original_buffered_reader.close();
            for (int i = 0; i<paramValue.length;i++){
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

package ixtetec;

import SelriNor.DatacenterEO3Rand;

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

/**
 * Experiment driver that runs the 3Rand replica placement strategy. It loads power and price
 * profiles and GA parameters from the input folder, then runs five CloudSim simulations, each with
 * a fresh DatacenterEO3Rand.
 */
public class SA_NRAC_3Rand_XP2 extends Experience2_Factory {
	
	public SA_NRAC_3Rand_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	public static String[] energy_profils_files = {
											"power_profil_1.csv",
											"power_profil_2.csv",
											"power_profil_3.csv",
											"power_profil_4.csv",
											"power_profil_5.csv"
											};
		
	public static String[] price_profils_files = {
											"price_profil_1.csv",
											"price_profil_2.csv",
											"price_profil_3.csv",
											"price_profil_4.csv",
											"price_profil_5.csv"
											};
	
	public static HashMap<Integer,Integer> vmProfile = new HashMap<Integer,Integer>();
	
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>();
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>();

	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_2", "3Rand_XP2");
		int i = 0;
		String valuesVariable[];
				
		valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		
		experimentSetup(valuesVariable);

		// Profiles must be loaded before simulation, because createDatacenter sends ENERGY_PROFILS
		// and PRICE_PROFILS to every datacenter.
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		
		try {
			// The file errors are caught and printed inside these methods, so this catch does not
			// fire for them. On failure the arrays keep their zero defaults.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		System.out.println("Starting Exemple File Management");
		
		fileManagement();	
		
		// sauvegarde des etats des variables de l'experience
		updateVersionResultFile(result_file, valuesVariable); 
		
		// Five independent runs. Each writes its own result_file_<run>.csv through the datacenter
		// name and run index.
		for(i=0; i < 5; i++) {
			simulation(i);
		}
		
	}
	
	public static void simulation(int i) {

		// Second step: Initialize the simulation package. It should be called
		// before creating any entities.
		try {
			System.out.println(i);
			int num_user = 1;   // number of customers
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // trace events

			// CloudSim must be reset at the start of every run, before the broker and datacenter
			// are created, so that entities from a previous run are not reused.
			CloudSim.init(num_user, calendar, trace_flag);   // initialize CloudSim
			// Third step: Create Broker
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			// This is rebuilt each run from vmlist so the datacenter below receives the current
			// VM-to-profile mapping.
			createVmProfile();
			
			// The network topology is built only on the first run; later runs reuse it.
			if (i == 0) {
				createNetworkTopology();
			}
			// Sixth step: Create Datacenter
			DatacenterEO datacenter = createDatacenter(strategyName, i);
						
			// Fifth step: Add the cloudlets to the brokers
			addingFutureCloudlets(clBroker, broker, datacenter);
			
			// run the simulation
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
	// ===== Energy profils and price profils =============================================================
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name ) {
		// This overwrites the shared static path; getPriceProfils sets it again for its own
		// folder. The map key is the position of the file in energy_profils_files (0..4).
		original_profils_path_file = root_path_directory + "input/"+"power_profils/";
		String profil_path_file;
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		int profilId = 0;
		
		try {
			for ( String file : energy_profils_files) {
				int i = 0;
    			
				profil_path_file = original_profils_path_file + file;
	    		original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				
				// Creation du tableau qui contiendra les valeurs du profil energétique
	    		Double energyValues[] = new Double [25];
	    		
	    		// Recuperation des Profils d'énégie existants
				String sCurrentLine;
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
		    		String varValues = sCurrentLine.split(",")[1].toString();
		    		energyValues[i] = Double.parseDouble(varValues);
		    		i+=1;
		    		}
				original_buffered_reader.close();
				
				// A key from an earlier load is overwritten, not duplicated.
				ENERGY_PROFILS.put(profilId, energyValues);
        		profilId++;
			}
			
		}catch(FileNotFoundException e){
			System.out.println("Original Variable File: "+ new_original_file_name +"\n" +
					   		   "Placed normally in: "   + new_root_path_directory +"\n" +
					   		   "Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
	
		}catch(IOException e){
			System.out.println("Cannot access to the file:"+ new_original_file_name +"\n" +
					   		   "Placed in: "  + new_root_path_directory
					           );
			e.printStackTrace();
		}
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name ) {
		original_profils_path_file = root_path_directory + "input/"+"price_profils/";
		String profil_path_file;
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		int profilId = 0;
		
		try {
			for ( String file : price_profils_files) {
				int i = 0;
    			
				profil_path_file = original_profils_path_file + file;
	    		original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				
				// Creation du tableau qui contiendra les valeurs du profil de prix
	    		Double priceValues[] = new Double [6];
	    		
	    		// Recuperation des Profils de prix existants
				String sCurrentLine;
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
		    		String varValues = sCurrentLine.split(",")[1].toString();
		    		priceValues[i] = Double.parseDouble(varValues);
		    		i+=1;
		    		}
				original_buffered_reader.close();
				
				PRICE_PROFILS.put(profilId, priceValues);
        		profilId++;
			}
			
		}catch(FileNotFoundException e){
			System.out.println("Original Variable File: "+ new_original_file_name +"\n" +
					   		   "Placed normally in: "   + new_root_path_directory +"\n" +
					   		   "Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
	
		}catch(IOException e){
			System.out.println("Cannot access to the file:"+ new_original_file_name +"\n" +
					   		   "Placed in: "  + new_root_path_directory
					           );
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Assigns each VM one of the five profiles, chosen by its region.
	 */
	public static void createVmProfile() {
		
		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the index in 0..4 even for a negative region, so every VM maps to an
			// existing profile. The same map serves as both the energy and the price profile
			// assignment (see sendVmEnergyProfile and sendVmPriceProfile).
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	// ===== File des cloudlet ============================================================================
	// creation du repertoire de replication
	// ajoue une liste de fichier en base du reseau
	protected static List<org.cloudbus.cloudsim.File> createFile(){
		
		// creation du repertoire de replication
		org.cloudbus.cloudsim.File file;
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int file_size = 0;
		int[] sizeFileList = new int[] {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		
		for (int i=0; i < NB_FILE; i++) {
			// Sizes cycle min, mid, max: i = 0 gets min, 1 gets mid, 2 gets max, 3 gets min again.
			file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			
			try {
				// The file name is "rel" plus a letter (i mod 26) plus a digit (i div 26). For
				// example, i = 27 gives "relB1"; from the 261st file on, relA10, relB10, ...
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26) + Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				// A failed file is still added as null, so the list always holds NB_FILE entries
				// and position i matches file i.
				file = null;
				e.printStackTrace();
			}
			
			fileList.add(file);
		}
		return fileList;
	}
	
	// ==== creation Datacenters ===========================================================================
	// This method creates datacenter by using the parameters set for this experiment
	public static DatacenterEO createDatacenter(String name, int run){

		List<Host> hostList = new ArrayList<Host>();
		
		// 4. Create Hosts with its id and list of PEs and add them to the list of machines
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw =  VM_BW * VM_PER_HOST;
		
		// Creation des Physical Machine PM 

		for (int i=0; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
			
			List<Pe> peList = new ArrayList<Pe>();    
			
			// 3. Creation de la liste des Peoccesseurs (VMs)
			for( int j=0; j < VM_PER_HOST ; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			/* 2. A Host contains one or more PEs (CPUs). Host(int id, ResourceProvisioner ramProvisioner, ResourceProvisioner bwProvisioner, 
			* long storage, List<Pe> peList, VmScheduler vmScheduler)
			* 3. Create PEs and add these into a list.
			* 4. Create Host with its id and list of PEs and add them to the list of machines
			*/
			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)));
		}
		
		String arch = "x86";      // 5. system architecture
		String os = "Linux";          // 6. operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // 8. time zone this resource located
		double cost = 3.0;              // 9. the cost of using processing in this resource
		double costPerMem = 0.05;		// 10. the cost of using memory in this resource
		double costPerStorage = 0.001;	// 11. the cost of using storage in this resource
		double costPerBw = 0.0;			// 12. the cost of using bw in this resource
		
		// 13. Construct the data center characteristics of the data center class
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(	arch, os, vmm, hostList, time_zone, 	
																					cost, costPerMem, costPerStorage, costPerBw);
		
		//$$$$$$$$$$$$$$ Create Datacenter EO $$$$$$$$$$$$$$$$$$$$$$$

		DatacenterEO3Rand datacenter = null;
		
		try {
			// 14. Log Files
			datacenter = new DatacenterEO3Rand(name + run,
												characteristics,
												new VmAllocationPolicySimple(hostList),
												0, 					// Scheduler Time to request submission
												VM_PER_HOST, 			// max vms to create when an application asks to receive VMs
												true, 				//enable Data replication
												result_file + "_" + run + ".csv"
												);

			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			
			// The VMs, profiles and GA parameters are handed over before replication, so
			// dataReplicationHS runs on a fully configured datacenter.
			datacenter.sendVms(vmlist);	
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			// globalParam holds whatever getGaParam loaded, or zeros if loading failed.
			datacenter.setTempParamModif(globalParam);
			datacenter.dataReplicationHS(vmlist, filelist);
			 

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
	
		// ===== Lecture des Parametres dans le GA
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			// Only the first line is read. It may hold at most 2 values, since globalParam has
			// length 2. An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			
			for (int i = 0; i < paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
			
		} catch(FileNotFoundException e){
				
			System.out.println("Original Variable File: "+ GaParamFile +"\n" +
							"Placed normally in: "   + root_path_directory + "input/" +"\n" +
							"Is not found");
				e.printStackTrace();
		
		    	} catch(IOException e){
		    		System.out.println("Cannot access to the file:"+ GaParamFile +"\n" +
					 "Placed in: "  + root_path_directory + "input/"
					 );
					e.printStackTrace();
		    	}
		
		if (modify == true) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				
				// This overwrites the parameter file, lowering the first value by 0.05 and raising
				// the second by 0.05. For example, 0.5,0.3 becomes 0.45,0.35. main passes false,
				// so the file is left untouched there.
				paramModifier.append(Double.toString(globalParam[0] - 0.05)+","+Double.toString(globalParam[1] + 0.05));
				
				paramModifier.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		
	}
	
	// get optimized coeff for ga obj function
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			// Each coefficient file gives one line of at most 6 values. Fewer values leave the
			// rest of the array at 0.0.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for (int i = 0; i < paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for (int i = 0; i < paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
		} catch(FileNotFoundException e){
				
				// Error messages report the file that failed.
				System.out.println("Original Variable File: "+ currentFile +"\n" +
								"Placed normally in: "   + root_path_directory + "input/" +"\n" +
								"Is not found");
					e.printStackTrace();
			
			  	} catch(IOException e){
			  		System.out.println("Cannot access to the file:"+ currentFile +"\n" +
						 "Placed in: "  + root_path_directory + "input/"
						 );
						e.printStackTrace();
			  	}
		
	}
}

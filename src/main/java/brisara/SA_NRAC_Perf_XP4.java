/*
 * Runs five CloudSim simulations in a row that share inputs loaded once into static fields. main
 * reads the experiment variables, five power profiles, five price profiles, performance profiles,
 * the GA parameters and the objective coefficients, then prepares the result files and calls
 * simulation for run indexes 0 to 4. Each run reinitialises CloudSim, builds a broker and cloudlet
 * distributions, maps every VM to a profile by its region, and builds a datacenter that receives
 * the profiles and runs its dataReplicationHS step. It then schedules cloudlets, runs the
 * simulation and writes the datacenter statistics. vmlist, filelist, the result paths and the
 * sizing constants come from the parent class and are shared by all runs.
 */
package brisara;

import DrasaVik.DatacenterSLOSpea2FFNoBN;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import calveZa.Experience4_Factory;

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

public class SA_NRAC_Perf_XP4 extends Experience4_Factory{
	
	public SA_NRAC_Perf_XP4(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	//Variable pour profil énergétique
	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	
	/**
	 * Price profile files, loaded in array order so that price_profil_1.csv becomes key 0 in
	 * PRICE_PROFILS.
	 */
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	
	/**
	 * Maps each VM id to a profile index from 0 to 4. It is filled by createVmProfile and is not
	 * cleared between runs, so entries are overwritten by VM id.
	 */
	public static HashMap<Integer,Integer> vmProfile = new HashMap<>();
	
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>();
	
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>();
	
	/* fichier de param local utilisé */
	public static String tempParamGaFile = "optiParam/param.csv";
	
	/* param local utilisé */
	public static double[] globalParam = new double[2];
	
	/* fichier de coefficient pour fonction objectif pour la GA */
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	
	/* coefficient pour fonction objectif pour la GA utilisé */
	public static double[] coeffGaObjFun = new double[6];
	
	/* fichier de coefficient pour fonction objectif pour le glouton et random */
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	
	/* coefficient pour fonction objectif pour le glouton et random utilisé */
	public static double[] coeffGrObjFun = new double[6];
	

	public static void main(String[] args) {
		 // The new object is not stored; it is created before any static path such as
		 // root_path_directory is read below.
		 new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_4","E2ARS_XP4");
		
		int i = 0;
		//récuperer et assigner variable de simulation
		String values_variable[] = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(values_variable);
		
		// Profil énergétique
		getEnergyProfils(root_path_directory, original_file_name);
		
		// Profil de prix
		getPriceProfils(root_path_directory, original_file_name);
		getPerfProfils(root_path_directory, original_file_name);
		
		//parametres GA
		try {
			getGaParam(false);
			// An empty coefficient file makes readLine return null and raises
			// NullPointerException, which this catch does not handle, so main ends.
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
	    
		System.out.println("Starting Exemple File Management");
		//gerer utilisation de plusieurs fichier d'enregistrement et d'optimisation
		fileManagement();
		//update version du fichier d'enregistrement et d'optimisation
		updateVersionResultFile(result_file,values_variable);
		
		// Runs execute one after another. The index names the broker, the datacenter and the
		// per-run result file. An exception inside one run is printed by simulation, so the loop
		// goes on to the next index.
		for(i = 0;i<5;i++) {
			
			simulation(i);
		}
	}
	
	public static void simulation(int i) {
		
		try {
			System.out.println(i);
	        
			int num_user = 1;   // number of grid users
	        Calendar calendar = Calendar.getInstance();
	        boolean trace_flag = false;  // mean trace events
	        // Reinitialises the simulation engine at the start of each run, before the broker and
	        // datacenter entities of that run are created.
	        CloudSim.init(num_user, calendar, trace_flag);
			
			//Create Broker
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

	        //Create VM Profile
			createVmProfile();

	        //Create Network topology
			if(i == 0) {
				// Built only in run 0; runs 1 to 4 do not rebuild it.
				createNetworkTopology();
			}
			
			DatacenterSLO datacenter = createDatacenter(strategyName, i);

			addingFutureCloudlets(clBroker, broker, datacenter);
			
			// startSimulation returns once the event queue is processed, so the statistics written
			// after stopSimulation cover the whole run.
			CloudSim.startSimulation();
			CloudSim.stopSimulation();
			
			writeDatacenterStats(datacenter);
			
			// Drops this run's objects before the collection request so the next run does not hold
			// them; gc is only a request to the JVM.
			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();

		} catch (Exception e) {
			// Catches failures from any step, including the RuntimeException thrown by
			// createDatacenter, so only this run is lost.
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}

	}

	public static void getCoeffObjFun(String values_variable[]) {
		
	}

	public static void getEnergyProfils(String new_root_path_directory,String new_original_file_name) {
		
		// The path is built from root_path_directory, not from the parameters, which appear only
		// in error messages. original_profils_path_file is a shared static that getPriceProfils
		// also overwrites.
		original_profils_path_file = root_path_directory+"input/power_profils/";
		FileReader original_variable_reader;
		int i = 0;
		int profilId = 0;
		try {
			for(String file : energy_profils_files) {
				i = 0;
				String profil_path_file = original_profils_path_file+file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				String sCurrentLine; 
				
				// Holds 25 values, one per line. A 26th line throws
				// ArrayIndexOutOfBoundsException, which no catch here handles, and fewer lines
				// leave the trailing entries null.
				Double[] energyValues = new Double[25];
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String[] values_found = sCurrentLine.split(",");
					
					// Only the second comma field is used, so the line "3,120.5" stores 120.5. A
					// line without a comma throws ArrayIndexOutOfBoundsException.
					String var_values = values_found[1];
					energyValues[i] = Double.parseDouble(var_values);
			
					i++;
				}
				original_buffered_reader.close();
				// If one file is missing, the run stops here.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
				
			}
		}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
		
	}
	
	public static void getPriceProfils(String new_root_path_directory,String new_original_file_name) {
		
		original_profils_path_file = root_path_directory+"input/price_profils/";
		FileReader original_variable_reader;
		int i = 0;
		int profilId = 0;
		try {
			for(String file : price_profils_files) {
				i = 0;
				String profil_path_file = original_profils_path_file+file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				String sCurrentLine; 
				
				// Six values per price file; a seventh line throws ArrayIndexOutOfBoundsException.
				Double[] priceValues = new Double[6];
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String[] values_found = sCurrentLine.split(",");
					
					String var_values = values_found[1];
					priceValues[i] = Double.parseDouble(var_values);
			
					i++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
				
			}
		}catch (FileNotFoundException e) {
			// Unlike the energy profiles, a missing price file is only printed. The loop ends
			// there, so PRICE_PROFILS keeps only the profiles read before it and the program goes
			// on.
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
		
	}
	
	public static void createVmProfile() {
		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the index in 0 to 4 even for negative regions: region 7 gives 2 and
			// region -1 gives 4.
			int chosenProfile =  Math.floorMod(vm.getRegion(),price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
	    }
	}
	
	/*
	 * Create the file list.
	 */

	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
	    org.cloudbus.cloudsim.File file = null;
	    String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	    // The sizes cycle min, mid, max by index. With min 10 and max 25, mid is round(17.5) = 18,
	    // so files 0, 1, 2, 3 get sizes 10, 18, 25, 10.
	    int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
	    for (int i = 0; i < NB_FILE; i++) {
	      int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
	      try {
	        // Names are "rel" plus a letter plus a digit, for example i = 27 gives "relB1";
	        // from the 261st file on, relA10.
	        file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i%26) + Math.floorDiv(i,26), file_size);
	      } catch (ParameterException e) {
	        file = null;
	        e.printStackTrace();
	      }
	      // The list always has NB_FILE entries, with null where construction failed.
	      fileList.add(file);
	    }
	    return fileList;
	}
	
	/*
	 * Create datacenter fonction of the strategy used
	 */
	@SuppressWarnings("unused")
	public static DatacenterSLO createDatacenter(String name, int run) {
		List<Host> hostList = new ArrayList<Host>();
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		// Host bandwidth is enough for VM_PER_HOST VMs at VM_BW each.
		int bw = VM_BW * VM_PER_HOST;

		// Host count is rounded up: 10 VMs at 4 per host give ceil(2.5) = 3 hosts.
		for (int i = 0; i < Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
			List<Pe> peList = new ArrayList<Pe>();
			
			for (int j = 0; j < VM_PER_HOST; j++) {
				// One PE per VM slot, each with VM_MIPS, so a host offers VM_PER_HOST PEs of VM
				// speed.
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			
			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)));
		}

		String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";
		double time_zone = 10.0;
		double cost = 3.0;
		double costPerMem = 0.05;
		double costPerStorage = 0.001;
		double costPerBw = 0.0;

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		DatacenterSLOSpea2FFNoBN datacenter = null;
		
		try {
			
			// The run index is appended to the name and to the result file. Name "S" in run 2
			// gives datacenter "S2" and result_file + "_2.csv".
			datacenter = new DatacenterSLOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
		    // VMs, profiles and parameters are sent before dataReplicationHS is called. The same
		    // vmProfile map is used for both energy and price, so a VM's energy and price profiles
		    // share one index.
		    datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower((float) 0.5);
			datacenter.setFFNoBnProp((float) 0.0625);

			// The timing covers only dataReplicationHS; the millisecond difference is divided by
			// 1000 to give seconds.
			double begin_time = System.currentTimeMillis();
            
			datacenter.dataReplicationHS(vmlist, filelist);

			writeStrategyTime((System.currentTimeMillis() - begin_time)/1000);
			
		} catch (Exception e) {
			// Wraps any failure so that simulation's catch reports it and ends only the current
			// run.
			throw new RuntimeException(e);
		}

		return datacenter;
	}
	
	/*
	 * Get Ga parameter from file or modify it as demand.
	 */
	@SuppressWarnings("unused")
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		FileReader original_variable_reader;
		try {
			original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			// Only the first line is read. globalParam holds two values, so a line with more
			// fields throws ArrayIndexOutOfBoundsException. An empty file leaves globalParam as is.
			String paramValueLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			
			for(int i = 0; i<paramValue.length;i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
			
		}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		
		if(modify) {
			FileWriter paramModifier;
			try {
				paramModifier = new FileWriter(GaParamFile , false);
				// Writes the first value lowered by 0.05 and the second raised by 0.05, so 1.0 and
				// 0.0 become about 0.95 and 0.05. Only the file changes; globalParam keeps the
				// values read. If the read failed, the current globalParam values are used.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/*
	 * Get coefficients for the objective functions from file.
	 */
	@SuppressWarnings("unused")
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		// Tracks which of the two files is being read, so the error messages name the right one.
		String currentFile = coeffGaFile;
		FileReader original_variable_reader;
		try {
			original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			// Only the first line is read. More than 6 fields throw
			// ArrayIndexOutOfBoundsException, and fewer fields leave the remaining coefficients
			// unchanged.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for(int i = 0; i<paramValue.length;i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			// Reached only after the GA file was read; if that file is missing, the greedy/random
			// coefficients are not read either.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for(int i = 0; i<paramValue.length;i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
		}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	}

	public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
	    	ds.setDecimalSeparator('.');
		// Prints at most four decimals with a dot whatever the locale; 1.23456 is written as
		// 1.2346.
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		String data = dft.format(time) + "\n";

		try {	
			// Append mode adds one line per call, so each run adds its replication time to the
			// same file.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}


}

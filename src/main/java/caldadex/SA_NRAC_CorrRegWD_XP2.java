/*
 * Runs five CloudSim experiment runs that differ only by run index, each using the same profiles
 * and parameters loaded once up front. main reads the experiment variables, then loads five power
 * profiles and five price profiles from CSV files, plus GA parameters and two coefficient vectors,
 * into static fields. Each call to simulation then re-initialises CloudSim, builds a broker,
 * cloudlet distributions and a VM-to-profile map, creates a datacenter that receives the VMs,
 * profiles and parameters, runs the simulation and writes the datacenter statistics. The static
 * maps and arrays are shared by every run, so anything loaded before the loop applies to all five
 * runs.
 */
package caldadex;

import ValtaTro.DatacenterCorrRegWD;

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

public class SA_NRAC_CorrRegWD_XP2 extends Experience2_Factory {
	public SA_NRAC_CorrRegWD_XP2 (String root_path_directory,String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	/**
	 * Five files per kind; a file's position in its array becomes its profile id, so
	 * power_profil_1.csv is id 0.
	 */
	public static String [] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	public static String [] price_profils_files = { "price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	/**
	 * Maps a VM id to a profile index, and that one index selects both the energy and the price
	 * profile; entries are overwritten by id on each run and the map is never cleared.
	 */
	public static HashMap <Integer, Integer> vmProfile = new HashMap <Integer, Integer> ();
	
	public static HashMap <Integer, Double[]> ENERGY_PROFILS = new HashMap <Integer, Double[]> ();
	public static HashMap <Integer, Double[]> PRICE_PROFILS = new HashMap <Integer, Double[]> ();
	
	/**
	 * These paths are resolved under root_path_directory + "input/".
	 */
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds the first two values of the GA parameter file; the array is handed to each datacenter.
	 */
	public static double[] globalParam = new double [2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Up to six coefficients read from the first line of each coefficient file.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	public static void main (String[] args) {
		new ExperimentTemplate (System.getProperty("user.dir") + "/experience/", "Var_XP_2", "CorrRegWD_XP2");
		int i=0;
		String [] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// false means the parameter file is only read, not rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		fileManagement();//Avant les différentes modif de fichier
		updateVersionResultFile(result_file, valuesVariable);
		// Five runs, indices 0 to 4; the index names the broker, the datacenter and its per-run
		// result file.
		for (i=0; i<5; i++) {
			simulation(i);
		}
	}
	
	public static void simulation(int i) {
		try {
			System.out.println(i);
			//Initialisation des nombres d'utilisateurs et de la date actuelle
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events
			//Initialisation de la bibliothèque de CloudSim!
			CloudSim.init(num_user, calendar, trace_flag);
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			// Must run before createDatacenter, which passes vmProfile to the datacenter.
			createVmProfile();
			// The network topology is created only in run 0; later runs do not call it.
			if (i == 0) createNetworkTopology();
			DatacenterSLO datacenter = createDatacenter(strategyName, i);
			// Future cloudlets are added once the datacenter exists, then the event loop runs
			// until stopped.
			addingFutureCloudlets(clBroker, broker, datacenter);
			//Lancement de la simulation
			CloudSim.startSimulation();
			// Stop la simulation
			CloudSim.stopSimulation();
			// Statistics are written only after stopSimulation has returned.
			writeDatacenterStats(datacenter);
			// Drops this run's entities and asks for garbage collection before the next run builds
			// new ones.
			broker = null;
			clBroker = null;
			datacenter = null;
		    Runtime.getRuntime().gc();
		} catch (Exception e) {
			// Any exception in a run is printed and logged, and main continues with the next run
			// index.
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	public static void getCoeffObjFun (String [] valuesVariable) {
		
	}
		
	public static void getEnergyProfils (String new_root_path_directory, String new_original_file_name) {
	    // Only the directory from the static root_path_directory is used to find the files; the
	    // two parameters appear only in error messages. The shared original_profils_path_file is
	    // overwritten here and again by getPriceProfils.
	    original_profils_path_file =  root_path_directory + "input/power_profils/";
	    int profilId = 0;
	    try {
	        for (String file : energy_profils_files) {
	        	int valueIndex = 0;
	        	String profil_path_file = original_profils_path_file + file;
	            FileReader original_variable_reader = new FileReader(new File(profil_path_file));
	            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
	          //Interpretation du fichier
	            Double [] energyValues = new Double [25];
	            String sCurrentLine;
	            while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
	                String varValues = sCurrentLine.split(",")[1];
	                energyValues[valueIndex] = Double.parseDouble(varValues);
	                valueIndex ++; 
	            }
	            original_buffered_reader.close();
	            ENERGY_PROFILS.put(profilId, energyValues);
	            profilId++;
	        }
	    } catch (FileNotFoundException e){
	        System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
	         // A missing power file stops the program, unlike a missing price file, which is only
	         // printed.
	         throw new RuntimeException(e);
	    } catch (IOException e) {
	        System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);  
	        e.printStackTrace();    
	   }
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		// Same reading as getEnergyProfils but with six slots per file; a missing file is only
		// printed, which leaves the loop at that file, so that profile and any after it are never
		// loaded.
		original_profils_path_file =  root_path_directory + "input/price_profils/";
	    int profilId = 0;
	    try {
	        for (String file : price_profils_files) {
	        	int valueIndex = 0;
	        	String profil_path_file = original_profils_path_file + file;
	            FileReader original_variable_reader = new FileReader(new File(profil_path_file));
	            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
	          //Interpretation du fichier
	            Double [] priceValues = new Double [6];
	            String sCurrentLine;
	            while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
	                String varValues = sCurrentLine.split(",")[1];
	                priceValues[valueIndex] = Double.parseDouble(varValues);
	                valueIndex ++; 
	            }
	            original_buffered_reader.close();
	            PRICE_PROFILS.put(profilId, priceValues);
	            profilId++;
	        }
	    } catch (FileNotFoundException e){
	        System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
	         e.printStackTrace();
	    } catch (IOException e) {
	        System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);  
	        e.printStackTrace();    
	   }
	}
	
	/*
	 * Assigns each Vm a profile index derived from its region,
	 * wrapped around the number of available profiles
	 */
	public static void createVmProfile () {
		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	/**
     * Creates the list of files for dataset creation.
     */
	protected static List<org.cloudbus.cloudsim.File> createFile() {
    	 List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();    	 
    	 String Lettres="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    	 org.cloudbus.cloudsim.File file = null;
    	 // The middle size is the rounded mean, so min 3 and max 6 give 5.
    	 int sizeFileList[] = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
    	 int file_size;
    	 for (int i=0; i<NB_FILE; i++) {
    			// Sizes cycle through min, middle, max: i=0 gets min, i=1 the middle size, i=2
    			// max, i=3 min again.
    			file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
	    		try {
	    			// The name is "rel" plus a letter from i%26 and a digit from i/26, so i=27
	    			// gives "relB1" and i=260 gives "relA10".
	    			file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26),file_size);
	    		} catch (ParameterException e) {
					// The null is still added, so the list always holds NB_FILE entries.
					file = null;
					e.printStackTrace();
				}
	    		fileList.add(file);
	    }
    	return fileList;
    }
	
	public static DatacenterSLO createDatacenter(String name, int run) {
		List<Host> hostList = new ArrayList<Host>();
		int hostId=0;
		int ram = HOST_RAM;
		// Each host gets one PE per VM slot, and every PE carries one VM's MIPS.
		int mips = VM_MIPS;
		long storage = HOST_HDD;
        // Host bandwidth is sized for a full host: VM_BW times VM_PER_HOST.
        int bw = VM_BW*VM_PER_HOST;
        // VM_COUNT is divided as a double, so the ceil rounds up and any leftover VMs get an extra
        // host; with 10 VMs and 3 per host 4 hosts are built.
        for (hostId=0; hostId<(int)Math.ceil((double) VM_COUNT/VM_PER_HOST); hostId++) {
        	List<Pe> peList = new ArrayList<Pe>();
            // Create PEs
            for (int j=0; j<VM_PER_HOST; j++) {
            	// PE ids restart at 0 on every host.
            	peList.add(new Pe(j, new PeProvisionerSimple(mips))); // need to store Pe id and MIPS Rating
            }
        	hostList.add(new Host(hostId, 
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
        
        // creat DC
        DatacenterCharacteristics characteristics = new DatacenterCharacteristics( arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
        DatacenterCorrRegWD datacenter = null;
        try {
        	// The run index is appended to the name and to the result file, so name "DC" with run
        	// 3 gives "DC3" writing to result_file + "_3.csv".
        	datacenter = new DatacenterCorrRegWD(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv");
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
        	// The same vmProfile map is passed for energy and price, so each VM uses profile files
        	// with the same index for both.
        	datacenter.sendVmEnergyProfile(vmProfile);
        	datacenter.sendPriceProfils(PRICE_PROFILS);
        	datacenter.sendVmPriceProfile(vmProfile);
        	// globalParam holds whatever getGaParam loaded before the runs started.
        	datacenter.setTempParamModif(globalParam);
        	datacenter.setPropECpower(0.5f);
        	// Data replication is requested last, after the VMs and profiles have been handed to
        	// the datacenter.
        	datacenter.dataReplicationHS(vmlist, filelist);
        } catch (Exception e) {
        	// Any setup failure is rethrown unchecked and ends up in simulation's catch, which
        	// skips that run.
        	throw new RuntimeException(e);
        }
        return datacenter;
	}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		try {
	        FileReader original_variable_reader = new FileReader(new File(GaParamFile));
	        BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
	        // Only the first line is read, and it must hold no more than two values to fit
	        // globalParam. An empty file leaves globalParam as it is.
	        String paramValueLine = original_buffered_reader.readLine();
	        original_buffered_reader.close();
	        // Each value is parsed into the matching globalParam slot; a third value would
	        // overflow the two-slot array.
	        String [] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
	        for (int i=0; i<paramValue.length; i++) {
	        	globalParam[i] = Double.parseDouble(paramValue[i]);
	        }
	        
		} catch (FileNotFoundException e){
		    System.out.println("Original Variable File: " + GaParamFile
		    		+ "\nPlaced normally in: " + root_path_directory + "input/"
		    		+ "\nIs not found");
		     e.printStackTrace();
		     
		} catch (IOException e) {
		    System.out.println("Cannot access to the file:" + GaParamFile
		    		+ "\nPlaced in: " + root_path_directory + "input/");  
		    e.printStackTrace();    
		}
		// The rewrite runs even if reading failed, using whatever globalParam then holds (zeros if
		// nothing was ever read). It stores the first value minus 0.05 and the second plus 0.05,
		// so "0.5,0.3" becomes about "0.45,0.35".
		if (modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05) + ","
								+ Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
			    e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Reads the first line of the Ga file into coeffGaObjFun, then the first line of the Gr file
	 * into coeffGrObjFun; each line can hold at most six values, and an empty file makes readLine
	 * return null before split is called.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		// currentFile tracks which of the two files is open so the error message names the right
		// one.
		String currentFile = coeffGaFile;
		try {
	        FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
	        BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
	        String [] paramValue = original_buffered_reader.readLine().split(",");
	        original_buffered_reader.close();
	        for (int i=0; i<paramValue.length; i++) {
	        	coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
	        }
	        // The Gr file is opened only after the Ga file has parsed successfully.
	        currentFile = coeffGrFile;
	        original_variable_reader = new FileReader(new File(coeffGrFile));
	        original_buffered_reader = new BufferedReader(original_variable_reader);
	        paramValue = original_buffered_reader.readLine().split(",");
	        original_buffered_reader.close();
	        for (int i=0; i<paramValue.length; i++) {
	        	coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
	        }
	        
		} catch (FileNotFoundException e){
		    System.out.println("Original Variable File: " + currentFile
		    		+ "\nPlaced normally in: " + root_path_directory + "input/"
		    		+ "\nIs not found");
		     e.printStackTrace();
		     
		} catch (IOException e) {
		    System.out.println("Cannot access to the file:" + currentFile
		    		+ "\nPlaced in: " + root_path_directory + "input/");  
		    e.printStackTrace();    
		}
	}
}

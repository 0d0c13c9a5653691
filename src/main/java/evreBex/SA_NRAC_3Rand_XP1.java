package evreBex;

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

public class SA_NRAC_3Rand_XP1 extends Experience1_Factory{
	public SA_NRAC_3Rand_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	////////////////////////////////////////// Power and Cost Profils /////////////////////////////////////////
	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv",
			"power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv",
			"price_profil_5.csv"};
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	/////////////////////////////////////// Variables pour Param GA ///////////////////////////////////////
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	//////////////////////////////////////////// ParamOptim ///////////////////////////////////////////////
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		// First step: Setup the simulation 
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_1", "3Rand");
		
		// Second step: Import and Setup Input data
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		// Both profile loaders read root_path_directory, which must already be set, so they have
		// to run after the template is built.
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
	    try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {e.printStackTrace();}
	    
		
		////////////////  Third step: Setup the result file and launch simulation ////////////////
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// Per-run result files share the global file's path, with the prefix "Global_Result_"
		// swapped for "Result_".
		result_file = global_result_file.replaceAll("Global_Result_","Result_");
		updateVersionResultFile(result_file,valuesVariable);
		
		// Twenty-five independent runs are made; run i names the datacenter and its result file
		// with the suffix "_i.csv".
		for (i=0;i<25;i++) {simulation(i);}
	}
	public static void simulation(int i) {
		try {
			System.out.println(i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// CloudSim is reinitialised on every run, because each run needs a fresh simulation
			// clock and entity registry.
			CloudSim.init(num_user, calendar, trace_flag);
			
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
  
	  	    CloudletFileBrokerEO clBroker = setupDistributions(broker);
	  	    
	  	    // This is rebuilt on every run after the broker is set up. vmProfile is static, so
	  	    // entries from earlier runs stay in the map unless the same VM id overwrites them.
	  	    createVmProfile();
	  	    
	  	    // Only built on the first run
	  	    if (i==0) {createNetworkTopology();}

	        // The VM profile map must be complete before this call, because createDatacenter sends
	        // it to the datacenter.
	        DatacenterEO datacenter = createDatacenter(strategyName,i);
			
			  
			// The datacenter must exist before this call, because the future cloudlets are tied to
			// it.
			addingFutureCloudlets(clBroker, broker, datacenter);
	        
	        // Starts the simulation
	        CloudSim.startSimulation();
	        // Final step: Print results when simulation is over
	        CloudSim.stopSimulation();
	        // Stats are written only after stopSimulation, once all events have been processed.
	        writeDatacenterStats(datacenter);
		}
		catch (Exception e) {
	       e.printStackTrace();
	       Log.printLine("Unwanted errors happen");
		}
	}
	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}
	///////////////////////////////////////////////////////// Profils management //////////////////////////////////////////////////////
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		
		original_profils_path_file = root_path_directory+"input/power_profils/";
		int profilId = 0;
		try {
			for (String file: energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Each power profile holds at most 25 values, one per line, and column 1 of each
				// line is read. A 26th line throws ArrayIndexOutOfBoundsException. Slots past the
				// last line stay null.
				Double[] energyValues = new Double[25];
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) { // Line Reading
						// A line with no comma throws ArrayIndexOutOfBoundsException. This is not
						// an IOException, so it is not caught here.
						String varValues = sCurrentLine.split(",")[1];
						energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				// Profile ids follow the array order, starting at 0. These are the keys that
				// createVmProfile's index refers to.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		} catch(FileNotFoundException e){
			System.out.println("Original Variable File: " +new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace(); 
			throw new RuntimeException(e);
		} catch(IOException e){
			System.out.println("Cannot access to the file:" +new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace(); 
		}
	}
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		
		// This overwrites the shared path set by getEnergyProfils, so the two loaders depend on
		// being called one after the other.
		original_profils_path_file = root_path_directory+"input/price_profils/";
		int profilId = 0;
		try {
			for (String file: price_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Each price profile holds only 6 values, so a file with more lines than that
				// overflows the array.
				Double[] priceValues = new Double[6];
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) { // Line Reading
						String varValues = sCurrentLine.split(",")[1];
						priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		} catch(FileNotFoundException e){
			System.out.println("Original Variable File: " +new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace(); 
			throw new RuntimeException(e);
		} catch(IOException e){
			System.out.println("Cannot access to the file:" +new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace(); 
			}
	}
	public static void createVmProfile() {
		// Each VM gets the profile matching its region, wrapped around the number of profiles
		int vmId;
		int chosenProfile;
		for (Vm vm:vmlist) {
			vmId = vm.getId();
			// floorMod keeps the index in 0..4 even for a negative region, so region 7 maps to
			// profile 2 and region -1 maps to profile 4.
			chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}

	}
	///////////////////////////////////////////////////// Initialisation functions //////////////////////////////////////////////////////////////////////////
    
    protected static List<org.cloudbus.cloudsim.File> createFile() {
    	
    	List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
    	String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    	int file_size;
    	// The middle size is the rounded mean; with MIN 1 and MAX 4 the sizes are 1, 3 and 4.
    	int[] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
    	for (int i=0;i<NB_FILE;i++){
    			// Files take the three sizes in turn: file 0 gets the minimum, file 1 the middle
    			// size, file 2 the maximum, and file 3 starts again at the minimum.
    			file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
        		org.cloudbus.cloudsim.File file;
				try {
					// The name is "rel", then a letter from i%26, then a digit from i/26, so file
					// 27 is "relB1"; from the 261st file on, relA10.
					file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i,26), file_size);
				} catch (ParameterException e) {
					// When a file fails to build, a null is still added, so list positions stay in
					// line with i.
					file= null;
					e.printStackTrace();
				}
    			fileList.add(file);
    	}
    	return fileList;
    }
    
    public static DatacenterEO createDatacenter(String name, int run) {

        // Here are the steps needed to create a PowerDatacenter:
        // 1. We need to create a list to store
        //    our machine
        List<Host> hostList = new ArrayList<Host>();

       
            int mips = VM_MIPS;
            int ram = HOST_RAM;
            long storage = HOST_HDD;
            int bw = VM_BW*VM_PER_HOST;

        // VM_COUNT is divided as a double, so Math.ceil rounds any remainder up; with 10
        // VMs and 3 per host this gives 4 hosts.
        int nbHostForAllVm = (int) Math.ceil((double) VM_COUNT/VM_PER_HOST);    

        for (int i=0;i< nbHostForAllVm;i++){
            List<Pe> peList = new ArrayList<Pe>();

            for (int j=0; j< VM_PER_HOST;j++){
                peList.add(new Pe(j, new PeProvisionerSimple(mips)));
            }

            // Every host has VM_PER_HOST PEs, and each PE has one VM's VM_MIPS
            // MIPS. Bandwidth is scaled by VM_PER_HOST, while RAM and storage are per host.
            hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)));
        }

        // 2. A Datacenter Characteristics object stores the properties of the datacenter
        String arch = "x86";
        String os = "Linux";
        String vmm = "Xen";
        double time_zone = 10.0;         // time zone this resource located
        double cost = 3.0;              // the cost of using processing in this resource
        double costPerMem = 0.05;		// the cost of using memory in this resource
        double costPerStorage = 0.001;	// the cost of using storage in this resource
        double costPerBw = 0.0;			// the cost of using bandwidth in this resource
        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
                arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
        // Construction or configuration failures are rethrown, so the caller skips the run.
        DatacenterEO3Rand datacenter = null;
        // 3. Finally, we need to create a PowerDatacenter object.
        try {
        	datacenter = new DatacenterEO3Rand(name+run,
                    characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv");
        	datacenter.setResponseTimeSLO(RESP_TIME_SLO);
        	datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
        	datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
        	datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
        	datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
        	datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
        	datacenter.setExecutionCost(EXEC_COST);
        	datacenter.setRevenue(REVENUE);
        	
        	datacenter.sendVms(vmlist);
        	// The same vmProfile map serves both the energy profile and the price profile, so a VM
        	// uses the same index for both.
        	datacenter.sendEnergyProfils(ENERGY_PROFILS);
        	datacenter.sendVmEnergyProfile(vmProfile);
        	datacenter.sendPriceProfils(PRICE_PROFILS);
        	datacenter.sendVmPriceProfile(vmProfile);
        	datacenter.setTempParamModif(globalParam);
        	datacenter.dataReplicationHS(vmlist,filelist); // Done last, after all settings are sent
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return datacenter;
    }
    //////////////////////////////////////////// Paramètres de la GA  ////////////////////////////////////////////
    private static void  getGaParam(boolean modify) throws FileNotFoundException{
		String GaParamFile = root_path_directory+"input/" + tempParamGaFile;
		try {
				FileReader original_variable_reader = new FileReader(new File(GaParamFile));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Only the first line is read. An empty file leaves globalParam as it is. A line with
				// more than 2 values overflows globalParam.
				String paramValueLine = original_buffered_reader.readLine();
				String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
				original_buffered_reader.close();
				for (int i=0;i<paramValue.length;i++) {globalParam[i] = Double.parseDouble(paramValue[i]);}
			} catch(FileNotFoundException e){
				System.out.println("Original Variable File: " +GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+ "\nIs not found");
				e.printStackTrace(); 
			} catch(IOException e){
				System.out.println("Cannot access to the file:" +GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
				e.printStackTrace(); 
			}
		if (modify) {
			try {	
				FileWriter paramModifier = new FileWriter(GaParamFile,false);
				// This runs after the read, so the file then holds the first value lowered by 0.05
				// and the second raised by 0.05, ready for the next launch. If the read failed,
				// both values are still 0.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {e.printStackTrace();}
		}
	}
    private static void getcoeffObjFun() throws FileNotFoundException{
		String coeffGaFile = root_path_directory+"input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
				FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Only the first line of each file is used, with at most 6 values. If the first
				// file is missing, the second file is never read.
				String[] paramValue = original_buffered_reader.readLine().split(",");
				original_buffered_reader.close();
				for (int i=0;i<paramValue.length;i++) {coeffGaObjFun[i] = Double.parseDouble(paramValue[i]); }
				
				currentFile = coeffGrFile;
				original_variable_reader = new FileReader(new File(coeffGrFile));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				paramValue = original_buffered_reader.readLine().split(",");
				original_buffered_reader.close();
				for (int i=0;i<paramValue.length;i++) {coeffGrObjFun[i] = Double.parseDouble(paramValue[i]); }
			} catch(FileNotFoundException e){
				System.out.println("Original Variable File: " +currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+ "\nIs not found");
				e.printStackTrace(); 
			} catch(IOException e){
				System.out.println("Cannot access to the file:" +currentFile+"\nPlaced in: "+root_path_directory+"input/");
				e.printStackTrace(); 
			}
	}
    
}

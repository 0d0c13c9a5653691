/*
 * Runs a batch of 25 CloudSim datacenter simulations that share one set of inputs loaded up front.
 * main reads the experiment variables, the five energy and five price profiles from CSV files into
 * static maps, and the parameter and coefficient rows from the optiParam files. It then calls
 * simulation once per run. Each run builds a broker, assigns each VM a profile index from its
 * region, builds a datacenter that receives the profile maps and globalParam, and writes
 * datacenter stats after the simulation ends. The static maps and arrays are shared by every run,
 * so they must be loaded before the first simulation call.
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

public class SA_NRAC_E2ARS_Prop0125_XP1 extends Experience1_Factory{

	public SA_NRAC_E2ARS_Prop0125_XP1(String root_path_directory, String original_file_name,
			String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	/**
	 * The array order fixes the profile ids: the file at index k is stored under key k in
	 * ENERGY_PROFILS, and the same holds for the price files in PRICE_PROFILS.
	 */
	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	
	// associate a Vm to an energy profil
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>(); 
	// contain all energy profils during a simulation
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	// contain all price profils
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds the two values from the first line of the param file; createDatacenter passes this
	 * array to each datacenter.
	 */
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Filled by getcoeffObjFun from the first line of the coeffGa file; a row with more than six
	 * values overflows the array.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	public static void main(String [] args){
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_1","E2ARS4N");
		
		String[] valuesVariable;
		int i = 0;
		
		// Retrieve Variables
		valuesVariable = Experience1_Factory.getOriginalVariables(root_path_directory, original_file_name);
		// Profiles and GA parameters are loaded once, before any run, because every run's
		// datacenter receives the same static maps and arrays.
		experimentSetup(valuesVariable);
		// A missing profile file is rethrown as a RuntimeException here, which is not caught, so
		// main stops before any simulation runs.
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// With false the param file is only read, never rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		// INIT RESULT FILE
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run datacenter files derive from this name, with "_<run>.csv" added in
		// createDatacenter.
		result_file = global_result_file.replaceAll("Global_Result_","Result_");
		updateVersionResultFile(result_file, valuesVariable);
		
		// START EXPERIMENT
		for (i=0;i<25;i++){
			// The loop index becomes the run number, which sets the broker, the datacenter name
			// and the result file suffix.
			simulation(i);
		}
	}
	
	/** Runs one simulation round: broker, topology (first round only), datacenter, then stats. */
	public static void simulation(int i ){
		try {
			// Initialization
            System.out.println(i);
            int num_user = 1;
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;
            // CloudSim is initialised again on every run, so each run starts a fresh simulation
            // with one user.
            CloudSim.init(num_user, calendar, trace_flag);
            DatacenterBrokerEO broker;
            CloudletFileBrokerEO clBroker;
            
            // Setup Broker, Topology and Network
            broker = createBroker("Final_Broker",i);
            clBroker = setupDistributions(broker);
            // The profile map is rebuilt after the distributions are set up. Entries keyed by the
            // same VM id in a later run replace the earlier ones, since the map is never cleared.
            createVmProfile();
            if (i == 0){
                // The topology is created only on the first run; later runs reuse it.
                createNetworkTopology();
                
            }
            DatacenterEO datacenter = createDatacenter(strategyName,i);
            // Cloudlets are added only after the datacenter exists, since it is passed in.
            addingFutureCloudlets(clBroker, broker, datacenter);
            
            CloudSim.startSimulation();
            CloudSim.stopSimulation();
            // Stats are written only after stopSimulation, once the run is complete.
            writeDatacenterStats(datacenter);
            
            broker = null;
            clBroker = null;
            datacenter = null;
            // References are dropped and a collection requested so that large objects from one run
            // can be freed before the next run.
            Runtime.getRuntime().gc();
        }
        catch (Exception e) {
                // Any failure, including the RuntimeException thrown by createDatacenter, is
                // printed and the run is skipped, so the loop in main goes on with the next run.
                e.printStackTrace();
                Log.printLine("Unwanted errors happen");
        }
	}
	
	public static void getCoeffObjFun(String[] valuesVariable){}
	
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
		// The paths come from the inherited root_path_directory; the two parameters are used only
		// in the error messages.
		original_profils_path_file = root_path_directory+"input/power_profils/";
		
		int profilId, valueIndex;
		profilId = 0;
		try {
			String varValues;
			for(String file : energy_profils_files){
				valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Each energy file may hold at most 25 lines, and every line needs a second
				// comma-separated field, which is parsed as the value. A shorter file leaves the
				// remaining slots null.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				// The profile id is the file's position in energy_profils_files, so
				// power_profil_1.csv becomes id 0.
				ENERGY_PROFILS.put(profilId,energyValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		original_profils_path_file = root_path_directory+"input/price_profils/";
		
		int profilId, valueIndex;
		profilId = 0;
		try {
			String varValues;
			for(String file : price_profils_files){
				valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Each price file may hold at most six lines; as with energy, only the second
				// field of each line is read.
				Double[] priceValues = new Double[5+1];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId,priceValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void createVmProfile(){
		int chosenProfile;
		int vmId;
		for (Vm vm : vmlist){
			vmId = vm.getId();
			// floorMod keeps the index within 0 to 4 even for negative regions: region 7 gives 2
			// and region -1 gives 4. The same index is later sent as both the energy and the price
			// profile of the VM.
			chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	/** 
	 * Builds the file list, cycling through the min, middle and max file sizes.
	 * */
	protected static List<org.cloudbus.cloudsim.File> createFile(){
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
        org.cloudbus.cloudsim.File file;
        int file_size;
        // The middle size is the rounded mean: with min 10 and max 101 it is round(55.5f) = 56.
        int[] sizeFileList = new int[]{FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
        
        for (int i=0;i<NB_FILE;i++){
            // Index i picks the sizes in turn: 0 gives min, 1 gives middle, 2 gives max, and 3
            // starts again at min.
            file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
            try {
				file = new org.cloudbus.cloudsim.File(createFilename(i),file_size);
			} catch (ParameterException e) {
				// A failed file still adds a null entry, so the list keeps NB_FILE entries and
				// index i still matches the file number.
				file = null;
				e.printStackTrace();
			}
            fileList.add(file);
        }
		return fileList;
    }
	
	
	public static DatacenterEO createDatacenter(String name, int run){

		List<Host> hostList = new ArrayList<Host>();
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		// Host bandwidth equals the bandwidth of a full host of VMs, VM_BW times VM_PER_HOST.
		int bw = VM_BW*VM_PER_HOST;
		// VM_COUNT is divided as a double, so Math.ceil rounds
		// up: 10 VMs at 3 per host gives 4 hosts.
		for (int i = 0;i<(int)Math.ceil((double) VM_COUNT/VM_PER_HOST);++i){
			List<Pe> peList = new ArrayList<Pe>();
			// Each host gets one PE per VM slot, each with VM_MIPS, so a host offers VM_PER_HOST
			// PEs.
			for (int j = 0; j<VM_PER_HOST;++j){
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
		// Construction or configuration failures are rethrown, so the caller skips the run.
		DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			// The run number is appended to both the datacenter name and its result file, so
			// "name" with run 3 writes to result_file_3.csv.
			datacenter = new DatacenterEOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimple(hostList), 
					0, VM_PER_HOST, true,
					result_file+"_"+run+".csv");
			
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
			// The energy profile and the price profile of a VM both come from the same vmProfile
			// map, so a VM uses the same index in both.
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			
			// GA
			datacenter.setTempParamModif(globalParam);
			// FF
			datacenter.setPropECpower(0.5f);
			datacenter.setFFNoBnProp(0.125f);
			
			// Replication runs last, after the VMs and profiles have been sent.
			datacenter.dataReplicationHS(vmlist, filelist);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		return datacenter;
		
	}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		String GaParamFile = root_path_directory + "input/"+ tempParamGaFile;
		
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read; more than two values overflow globalParam, and an empty
			// file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			// A null first line, from an empty file, becomes an empty array, so the loop below
			// does nothing.
			String [] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++){
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		// When modify is true, the file is overwritten even after a failed read, using whatever
		// globalParam holds at that point, which is zero at start.
		if (modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				// The first value goes down by 0.05 and the second up by 0.05: a line of 0.5,0.3
				// becomes about 0.45,0.35. Passing false to the FileWriter replaces the old
				// contents.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException{
		String coeffGaFile = root_path_directory + "input/"+ tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/"+ tempCoeffGrFile;
		// currentFile tracks which file is being read, so the error messages name the right file.
		String currentFile = coeffGaFile;
		
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is parsed, and each file must hold at least one line; an empty
			// file makes readLine return null, and the split throws.
			String [] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++){
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			// The Gr file is read only after the Ga file has been read in full; if the Ga file is
			// missing, coeffGrObjFun keeps its values.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++){
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	}
}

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

// Classe permettant de lancer l'évaluation d'un algorithme plaçeur
public class SA_NRAC_Perf_INC_XP1 extends Experience1_Factory{

	public SA_NRAC_Perf_INC_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	//Profils d'énergie
	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	public static HashMap<Integer,Integer> vmProfile = new HashMap<Integer,Integer>();
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>(); 
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>();
	
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	// Classe experimental
	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_1","PerfINC");
		
		int i = 0;
		
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		
		experimentSetup(valuesVariable);
		
		getEnergyProfils(root_path_directory,original_file_name);
		getPriceProfils(root_path_directory,original_file_name);
		
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory,strategyName,original_file_name);

		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file,valuesVariable);
		
		// Runs 25 independent simulations; each index i names its own datacenter and per-run CSV
		// file (result_file + "_" + i + ".csv"), so runs do not overwrite each other's output.
		for (i = 0; i < 25; i++){
			simulation(i);
		}
		
	}

	public static void simulation(int i) {
		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called before creating any entities.
			int num_user = 1; 			// number of grid users
			Calendar calendar = Calendar.getInstance();
			
			boolean trace_flag = false; // mean trace events
			
			// CloudSim.init resets the simulation state, so it must run before the broker,
			// datacenter and other entities of this run are created.
			CloudSim.init(num_user, calendar, trace_flag);
			
			// Third step: Create Broker
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			
			CloudletFileBrokerEO clBroker = setupDistributions(broker); 
			
			// Rebuilt each run from vmlist; entries for the same VM id are overwritten, not
			// duplicated.
			createVmProfile();
			
			// The network topology is only built once, for the first run
			if(i==0){
				createNetworkTopology();
			}
			
			// Fifth step: Create Datacenters
			DatacenterEO datacenter = createDatacenter(strategyName,i);
			
			addingFutureCloudlets(clBroker,broker,datacenter);
			
			// Sixth step: Starts the simulation
			CloudSim.startSimulation();

			// Final step: Print results when simulation is over
			CloudSim.stopSimulation();
			
			writeDatacenterStats(datacenter);
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	public static void getCoeffObjFun(String[] valuesVariable){

	}
	
	/**
	 * Lit les profils d'énergie depuis les fichiers CSV de input/power_profils/
	 * @param new_root_path_directory
	 * @param new_original_file_name
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
		/*
		 * Collect the original parametric variable from the file
		 */
		original_profils_path_file = root_path_directory+"input/power_profils/";
		int i = 0;
		
		try {
			int profilId = 0;
	
			for(String file : energy_profils_files)
			{
				i=0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
	
				// Holds at most 25 values: a profile file with more than 25 lines throws
				// ArrayIndexOutOfBoundsException, which is not caught here. Fewer lines leave the
				// trailing entries null.
				Double[] energyValues = new Double[25];
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) 
				{
					// Each line must have at least two comma-separated fields; only the second is
					// kept, and the first is ignored.
					String varValues = sCurrentLine.split(",")[1];
					energyValues[i] = Double.parseDouble(varValues);
					i++;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues);
				
				profilId++;
			}
		} 
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
		catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		
		/*
		 * Collect the original parametric variable from the file
		 */
		original_profils_path_file = root_path_directory+"input/price_profils/";
		int i = 0;
		
		try {
			int profilId = 0;
	
			for(String file : price_profils_files)
			{
				i=0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
	
				// Holds at most 6 values per price profile; a seventh line overflows the array.
				// Missing lines leave null entries.
				Double[] priceValues = new Double[6];
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) 
				{
					String varValues = sCurrentLine.split(",")[1];
					priceValues[i] = Double.parseDouble(varValues);
					i++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				
				profilId++;
			}
		} 
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
		catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
		
	}
	
	public static void createVmProfile(){
		for (Vm vm : vmlist){
			int vmId = vm.getId();
			// floorMod keeps the index in 0..4 even for a negative region; for example, region 7
			// gives profile 2 and region -1 gives profile 4. The same index selects both the
			// energy and the price profile, because vmProfile is sent for both in
			// createDatacenter.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	

	// REDEFINITIION POUR CREER UNE EXPERIMENTATION
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		// Creation d'une liste de fichier
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();

		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		int file_size = 0;
		// Files cycle through three sizes: min, midpoint and max. With a min of 10 and a max of
		// 20, files 0, 1, 2 and 3 get sizes 10, 15, 20 and 10.
		int[] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
		org.cloudbus.cloudsim.File file;
		
		for(int i = 0 ; i < NB_FILE; i++){
			file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];

			try {
				// The name is "rel" plus a letter (i mod 26) and a digit (i div 26); for example,
				// i=27 gives "relB1". From the 261st file on, relA10.
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				// A failed file is still added as null, so the list keeps one entry per index.
				file = null;
				e.printStackTrace();
			}
			
			fileList.add(file);
		}
		//return the list of files to cloudlet
		return fileList;
	}

//////////////////////////	CREATION OF MAIN ENTITIES	///////////////////////////////
	/**
	 * Creates the datacenter.
	 * 
	 * @param name the name
	 * 
	 * @return the datacenter
	 */
	public static DatacenterEO createDatacenter(String name, int index){
		//create hostlist to store all little hosts 
		List<Host> hostList = new ArrayList<Host>();
		
		//setting characteristics
		int mips = VM_MIPS;
		int ram = HOST_RAM;    // host memory (MB)
		long storage = HOST_HDD; // host storage
		int bw = VM_BW*VM_PER_HOST; 
		
		//build all hosts
		for (int i=0; i< (int)Math.ceil((double) VM_COUNT/VM_PER_HOST); i++){
			List<Pe> peList = new ArrayList<Pe>();

			// create processing element
			for (int j = 0; j < VM_PER_HOST; j++){
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}

			// create physical machine to be added to hostList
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
		
		// create datacenter characteristics object

		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;			// the cost of using bw in this resource
		// These local coefficients, not the coeffGaObjFun/coeffGrObjFun values read from file, are
		// what is passed to the datacenter.
		double[] coeffObjFun = new double[6];
		
		coeffObjFun[0] = 1;
		coeffObjFun[1] = 1000;
		coeffObjFun[2] = 1;
		coeffObjFun[3] = 1;
		coeffObjFun[4] = 1000;
		coeffObjFun[5] = 1;
		
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
		
		// create datacenter object to return it
		DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			// The arguments after the allocation policy are passed as 0, VM_PER_HOST, true and the
			// per-run result path; the datacenter name is suffixed with the run index.
			datacenter = new DatacenterEOSpea2FFNoBN(
					name+index, 
					characteristics, 
					new VmAllocationPolicySimple(hostList),
					0,
					VM_PER_HOST,
					true,
					result_file + "_" + index + ".csv");
			
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);

			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);

			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			
			// VMs and profiles are sent before dataReplicationHS, which receives vmlist and
			// filelist last.
			datacenter.sendVms(vmlist);
			
			/**Added for Profil Energy**/
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			// The same vmProfile map serves as both the energy-profile and the price-profile
			// assignment.
			datacenter.sendVmEnergyProfile(vmProfile);
			
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			
			datacenter.setTempParamModif(globalParam);
			datacenter.setCoeffObjFun(coeffObjFun);
			datacenter.setPropECpower(0.5f);
			datacenter.dataReplicationHS(vmlist,filelist);
		} 
		catch (Exception e) 
		{
			// Construction or configuration failures are rethrown, so the caller skips the run.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		return datacenter;
	}
	/**
	 * Lit le fichier et initialise le tableau
	 * @param modify
	 * @throws FileNotFoundException
	 */
	
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			int i = 0;
			// Only the first line is read; an empty file leaves globalParam as it is. More than two
			// values overflow globalParam.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			
			
			for(i=0; i < paramValue.length;i++){
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		
		}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} 
		catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		
		// When modify is true, the file is rewritten in place with the first parameter lowered by
		// 0.05 and the second raised by 0.05, so the next read sees the shifted values; for
		// example, 0.8,0.2 becomes 0.75,0.25.
		if (modify){
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile,false);

				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException {

		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try {
			// Coeff Ga Function
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			int i = 0;
			// Only the first line of each file is used, and at most 6 comma-separated values fit
			// the target arrays.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
		
			for(i=0; i < paramValue.length;i++){
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}

			// Coeff Gr Function
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
		
			for(i=0; i < paramValue.length;i++){
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} 
		catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		
	}
}

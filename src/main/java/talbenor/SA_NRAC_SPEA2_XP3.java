package talbenor;

import DrasaVik.DatacenterSLOSPEA2;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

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

public class SA_NRAC_SPEA2_XP3 extends Experience1_Factory{
	public SA_NRAC_SPEA2_XP3(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	} //Constructeur
	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	public static String tempParamGaFile = "optiParam/param.csv";	 // path of the temperature parameter file, relative to the input directory
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";	// coefficients of the GA objective function
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";	// coefficients of the greedy objective function
	public static double[] coeffGrObjFun = new double[6];
	
	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_3_high", "SPEA2_XP3");
		
		int i = 0;
		
		//Read variables values
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);

		//Experimental setup
		experimentSetup(valuesVariable);
		// The profiles and parameters are loaded once, before the runs. Every run then shares the
		// same static values.
		getEnergyProfils(root_path_directory, original_file_name); //get power profil for each time slot
		getPriceProfils(root_path_directory, original_file_name); // get price profil for each time slot
		try {
			// Passing false reads the parameters without rewriting the parameter file.
			getGaParam(false);	// get temperature parameter
			getcoeffObjFun();	//get coef for building objective function
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		//Start File Management
		System.out.println("Starting Exemple File Management");
		fileManagement();
	
		//update the version of the result file
		updateVersionResultFile(result_file, valuesVariable);
	
		//Start the simulating process several times
		for (i = 0; i < 5; i++){
			simulation(i);
		}
	}
	
	public static void simulation(int i){
		try {
			System.out.println(i);
			int num_user = 1;  
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;
			// CloudSim is re-initialised at the start of every run, so each of the five runs
			// starts from a fresh simulation clock.
			CloudSim.init(num_user, calendar, trace_flag);
			
			//Create Broker
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			
			//Setup our world and get our cloudlet broker
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			// This is called after setupDistributions, which builds the VM list it iterates over.
			createVmProfile();

			//Create Topology
			if ( i == 0){
				createNetworkTopology();
			}
			
			//Create Data centers
			DatacenterSLO datacenter = createDatacenter(strategyName, i);
			
			//Add future clets
			addingFutureCloudlets(clBroker, broker, datacenter);
			
			//Start the simulation
			CloudSim.startSimulation();
			CloudSim.stopSimulation();

			//Print the results when simulation is over
			writeDatacenterStats(datacenter);
			// release memory
			broker = null;
			clBroker=null;
			datacenter = null;
			// References are dropped and a collection is requested between runs to limit memory
			// growth across repeated simulations.
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			// Errors are caught per run, so a failing run does not stop the remaining runs started
			// from main.
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
		
	}
	
	public static void getCoeffObjFun(String[] valuesVariable){
	}
	
public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
			
	//Extract the value form every file
	original_profils_path_file = root_path_directory + "input/power_profils/";
	
	int profilId = 0;
	try {		
		for (String file: energy_profils_files){
			int valueIndex = 0;
			
			String profil_path_file = original_profils_path_file + file;
			FileReader original_variable_reader = new FileReader(new File(profil_path_file));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// A profile holds at most 25 values, one per line. Slots past the last line read stay
			// null.
			Double[] energyValues = new Double[25];
			String varValues;
			String sCurrentLine;
			while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
				// Only the second comma-separated field of each line is used. A line with no comma
				// has no such field.
				varValues = sCurrentLine.split(",")[1]; //Extract variable values from line
				energyValues[valueIndex] = Double.parseDouble(varValues);
				valueIndex ++;
			}
			original_buffered_reader.close();
			// The profile id is the file's position in energy_profils_files, starting at 0. This
			// matches the indices produced by createVmProfile.
			ENERGY_PROFILS.put(profilId, energyValues);
			profilId ++;
		}
			
	} catch (FileNotFoundException e) {
		System.out.println(
				"Original Variable File: " + new_original_file_name + "\n" 
				+ "Placed normally in: " + new_root_path_directory  + "\n"
				+ "Is not found");
		e.printStackTrace();
		throw new RuntimeException(e);
	} catch (IOException e) {
		System.out.println("Cannot access to the file:" + new_original_file_name + "\n" 
				+ "Placed in: " + new_root_path_directory);
		e.printStackTrace();
	}
}

public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
	
	//Extract the value form every file
	original_profils_path_file = root_path_directory + "input/price_profils/";
	
	int profilId = 0;
	try {		
		for (String file: price_profils_files){
			int valueIndex = 0;
			
			String profil_path_file = original_profils_path_file + file;
			FileReader original_variable_reader = new FileReader(new File(profil_path_file));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			// A price profile holds at most 6 values, one per line. Slots past the last line read
			// stay null.
			Double[] priceValues = new Double[6];
			String varValues;
			String sCurrentLine;
			while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
				varValues = sCurrentLine.split(",")[1]; //Extract variable values from line
				priceValues[valueIndex] = Double.parseDouble(varValues);
				valueIndex ++;
			}
			original_buffered_reader.close();
			// The profile id is the file's position in price_profils_files, starting at 0.
			PRICE_PROFILS.put(profilId, priceValues);
			
			profilId ++;
		}
	} catch (FileNotFoundException e) {
		System.out.println(
				"Original Variable File: " + new_original_file_name + "\n" 
				+ "Placed normally in: " + new_root_path_directory  + "\n"
				+ "Is not found");
		e.printStackTrace();
		throw new RuntimeException(e);
	} catch (IOException e) {
		System.out.println("Cannot access to the file:" + new_original_file_name + "\n" 
				+ "Placed in: " + new_root_path_directory);
		e.printStackTrace();
	}
}

public static void createVmProfile(){
	// each VM gets the profile chosen by its region
	for (Vm vm :vmlist){
		
		int vmId = vm.getId();
		// The same index selects both the energy and the price profile of the VM. floorMod keeps
		// it in the range 0 to 4 even for a negative region. For example, region 7 gives 2, and
		// region -3 also gives 2.
		int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
		// The map is static and survives between runs, so put overwrites any entry left by an
		// earlier run for the same VM id.
		vmProfile.put(vmId, chosenProfile);
	} // done recovering profil used for each vm
	
}

protected static List<org.cloudbus.cloudsim.File> createFile() {
	List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
	// file names are "rel" followed by a letter and a digit
	String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	// Each file is named "rel", then the letter at i mod 26, then the number i div 26. For
	// example, i = 27 gives "relB1"; from the 261st file on, relA10.
	
	// File sizes cycle through min, midpoint, max, min, and so on. For example, min 100 and max
	// 300 give 100, 200, 300, 100.
	int[] sizeFileList = new int[] {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
	for (int i=0;i< NB_FILE; i++){
		int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
		org.cloudbus.cloudsim.File file = null;
		try {
			file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i,26), file_size);
		} catch (ParameterException e) {
			// A file that fails to build is still added as null, so the list length always equals
			// NB_FILE.
			file = null;
			e.printStackTrace();
		}
		fileList.add(file);
	}
	return fileList;
}

//Note that since we are dealing here with our Data center, so we implement our own way of initializing the Data centers
public static DatacenterSLO createDatacenter(String name, int run){
	//First we define the characteristics of the data center like architecture, OS, VMM, and others
	List<Host> hostList = new ArrayList<Host>();
	// host mips are derived from the VM mips so that no MIPS stay unallocated
	int mips = VM_MIPS;

	int ram = HOST_RAM;
	long storage = HOST_HDD;
	// Host bandwidth is the sum of the bandwidth of the VMs it is meant to carry.
	int bw = VM_BW * VM_PER_HOST;
	// Each host gets VM_PER_HOST processing elements, one per intended VM.
	for (int i = 0; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++){
        List<Pe> peList = new ArrayList<Pe>();
        for (int j = 0; j < VM_PER_HOST; j++){
            peList.add(new Pe(j, new PeProvisionerSimple(mips)));
        }
        hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)));
	}
	String arch = "x86";    //system architecture
	String os = "Linux";  // operating system	
	String vmm = "Xen";     //virtual machine monitor
	double time_zone = 10.0;   //time zone this resources locates
	
	double cost = 3.0;	//the cost of resource
	double costPerMem = 0.05;	//the cost of using memory in this resource
	double costPerStorage = 0.001;	//the cost of using storage in this resource
	double costPerBw = 0.0;	//the cost of using BW in this resources
	DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
	
	DatacenterSLOSPEA2 datacenter = null;
	try {
		// The run number goes into both the datacenter name and the result file name. Each run
		// therefore writes its own "_<run>.csv" file.
		datacenter = new DatacenterSLOSPEA2(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file + "_"+run+".csv");

		// We set here the SLO parameters acording to the values of the run
		//sets the maximum time (in sec) within which the data center is able to process cloudlets
		datacenter.setResponseTimeSLO(RESP_TIME_SLO);  
		//sets the value of SLO penalty for breaching SLO
		datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);   
		//Sets the price charged for storing a replica
		datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);     
		//unit price charged for data transfer between regions per bit
		datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);    
		//unit price charged for data transfer within a region per bit
		datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST );
		//unit price charged for data transfer between data centers in a region per bit
		datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);    
		//sets the execution cost
		datacenter.setExecutionCost(EXEC_COST);        
		//sets the rate of the user invoice/revenue
		datacenter.setRevenue(REVENUE);
		// sends VMs information to datacenter
		datacenter.sendVms(vmlist); 
		 /**
		 * Energy relate part
		 * 
		 */
		datacenter.sendEnergyProfils(ENERGY_PROFILS);
		// sends the VM to Energy profil mapping 
		datacenter.sendVmEnergyProfile(vmProfile);
		
		/*
		 * Price part
		 */
		datacenter.sendPriceProfils(PRICE_PROFILS);
		// The same VM-to-profile map is passed for both energy and price, so a VM's two profiles
		// always share an index.
		datacenter.sendVmPriceProfile(vmProfile);
	
		// sends temperature parameter to datacenter
		datacenter.setTempParamModif(globalParam);
		
		//set parameter for optimization algo
		datacenter.setSPEA2ArchiveSize(20);
		datacenter.setSPEA2PopulationSize(200);
		datacenter.setSPEA2Iteration(100);
		datacenter.setPropECpower(0.5f);
		
		double beginTime =  System.currentTimeMillis();	
		// Replica placement runs here, before the simulation starts. It relies on the VMs, the
		// profiles and the parameters all having been sent above.
		datacenter.dataReplicationHS(vmlist, filelist);  //here we call our own heuristic to place the replicas
		// Milliseconds are converted to seconds, keeping the fraction. For example, 1234 ms is
		// written as 1.234.
		writeStrategyTime((System.currentTimeMillis() - beginTime)/1000 );
	}catch (Exception e) {
        e.printStackTrace();        
        throw new RuntimeException(e);
   }
	return datacenter;
}

private static void getGaParam (boolean modify) throws FileNotFoundException{
	String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
	
	//Read the parameters from the first line of the parameter file
	try {
		FileReader original_variable_reader = new FileReader(new File(GaParamFile));
		BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
		
		String sCurrentLine = original_buffered_reader.readLine();
		original_buffered_reader.close();
		// Only the first line is read. It must hold no more values than globalParam has slots,
		// which is two.
		String[] paramValue = sCurrentLine == null ? new String[0] : sCurrentLine.split(",");
		for (int i = 0; i < paramValue.length; i++){
			globalParam[i] = Double.parseDouble(paramValue[i]);
		}	
	} catch (FileNotFoundException e) {
		System.out.println(
				"Original Variable File: " + GaParamFile + "\n" 
				+ "Placed normally in: " + root_path_directory  + "input/" + "\n"
				+ "Is not found");
		e.printStackTrace();
	} catch (IOException e) {
		System.out.println("Cannot access to the file:" + GaParamFile + "\n" 
				+ "Placed in: " + root_path_directory + "input/" );
		e.printStackTrace();
	}
	
	if (modify){
 		try {
			FileWriter paramModifier = new FileWriter(GaParamFile, false);
			// The file is rewritten with the first value lowered by 0.05 and the second raised by
			// 0.05. For example, "0.5,0.3" becomes "0.45,0.35". The next read then starts from the
			// shifted values.
			paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
			paramModifier.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

private static void getcoeffObjFun() throws FileNotFoundException{
	String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
	String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
	String currentFile = coeffGaFile;
	
	//Read the coefficients from the first line of each coefficient file
	try {
		FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
		BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
		
		String sCurrentLine = original_buffered_reader.readLine();
		original_buffered_reader.close();
		// Up to six coefficients are read from the first line. Slots with no value on that line
		// keep their previous content.
		String[] paramValue = sCurrentLine.split(",");
		for (int i = 0; i < paramValue.length; i++){
			coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
		}	
		
		currentFile = coeffGrFile;
		original_variable_reader = new FileReader(new File(coeffGrFile));
		original_buffered_reader = new BufferedReader(original_variable_reader);
		
		sCurrentLine = original_buffered_reader.readLine();
		original_buffered_reader.close();
		paramValue = sCurrentLine.split(",");
		for (int i = 0; i < paramValue.length; i++){
			coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
		}	
	} catch (FileNotFoundException e) {
		System.out.println(
				"Original Variable File: " + currentFile + "\n" 
				+ "Placed normally in: " + root_path_directory  + "input/" + "\n"
				+ "Is not found");
		e.printStackTrace();
	} catch (IOException e) {
		System.out.println("Cannot access to the file:" + currentFile + "\n" 
				+ "Placed in: " + root_path_directory + "input/" );
		e.printStackTrace();
	}
}

public static void writeStrategyTime(Double time)
{
 	DecimalFormatSymbols ds = new DecimalFormatSymbols();
 	// The dot separator is forced so that the CSV output does not depend on the default locale's
 	// decimal mark.
 	ds.setDecimalSeparator('.');
	DecimalFormat dft = new DecimalFormat("####.####",ds);
	String data = dft.format(time)+ "\n";
	try {
		
		// The file is opened in append mode, so each run adds one line and earlier runs' times are
		// kept.
		FileWriter file = new FileWriter(global_result_file+"_strat_time.csv", true);
		file.append(data.toString());
		file.close();
	} catch (IOException e1) {
		e1.printStackTrace();
	}
}
}

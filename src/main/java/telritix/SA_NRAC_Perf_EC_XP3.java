package telritix;

import SelriNor.DatacenterEOSpea2FFNoBN;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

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

public class SA_NRAC_Perf_EC_XP3 extends Experience3_Factory{

	public SA_NRAC_Perf_EC_XP3(String root_path_directory, String original_file_name, 
			String strategyName) {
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
	public static double[] globalParam = new double[2]; /* Fixed Parameters to be optimized by GA*/
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6]; /* coefficients used in Genetique Algorithm Objective Function*/
	
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6]; /* coefficients used in Greedy Algorithm objective function*/
	
	public static void main(String[] args) {
		
		int i = 0;

		//Get Run Global Param
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_3", "PerfEC");
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);

		// The profiles must be loaded before any run, because createDatacenter passes the maps to
		// each datacenter.
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
 
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);

		// Runs 0 to 24 each get a fresh simulation and their own result file.
		for(i=0;i<25;i++){
    		simulation(i);
	    }
		
	}
	
	public static void simulation(int i){
		try {
		    // First step: Initialize the CloudSim package. It should be called
		    // before creating any entities.
		    System.out.println(i);
		    int num_user = 1; // number of grid users
		    Calendar calendar = Calendar.getInstance();
		    boolean trace_flag = false; // mean trace events
		    // Initialize the CloudSim library
		    CloudSim.init(num_user, calendar, trace_flag);
		    // CloudSim.init must come before any broker or datacenter is created, since each one
		    // registers itself with the simulation.
		    DatacenterBrokerEO broker = createBroker("Final_Broker",i);
		    CloudletFileBrokerEO clBroker = setupDistributions(broker);
		    // Recomputed each run because vmlist is rebuilt by setupDistributions.
		    createVmProfile();
		    // The network topology is built only in the first run and reused by later runs.
		    if((i==0)){
		    	createNetworkTopology();
		    }
    	

		    DatacenterEO datacenter = createDatacenter(strategyName,i);
		  
		    addingFutureCloudlets(clBroker, broker, datacenter);
		 

		    
		    // Start the simulation
		    CloudSim.startSimulation();
		    
		    // final step: print results when simulation is over
		    CloudSim.stopSimulation();
		    writeDatacenterStats(datacenter);
		    
		    // Clean-up
		    broker=null;
		    clBroker=null;
		    datacenter=null;
		    // References are cleared and garbage collection is requested so memory from one run
		    // does not build up across the 25 runs.
		    Runtime.getRuntime().gc();
		
		}  
	 	catch (Exception e) {
	        e.printStackTrace();
	        Log.printLine("Unwanted errors happen");
	    }

	}
	
	public static void getCoeffObjFun(String[] valuesVariable){
		
	}
	public static void getEnergyProfils (String new_root_path_directory, String new_original_file_name){

		String profil_path_file;
		original_profils_path_file = root_path_directory + "input/power_profils/";	
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		String sCurrentLine;
		int profilId = 0;
		int valueIndex = 0;
		String varValues;
		Double[] energyValues;
		
			try {
				for (String file : energy_profils_files){
					valueIndex = 0;
					profil_path_file = original_profils_path_file + file;
					original_variable_reader = new FileReader( new File(profil_path_file));
					
					//BufferedReader qui se dirige vers le fichier de variable
					original_buffered_reader = new BufferedReader(original_variable_reader);
					// Room for exactly 25 values; a profile file with more than 25 lines throws
					// ArrayIndexOutOfBoundsException, which is not caught here, and fewer lines
					// leave the remaining entries null.
					energyValues = new Double[25];
					
					//Lecture des valeurs des variables dans la requete
					while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
						// Only the second comma-separated column is kept; a line without a comma
						// throws ArrayIndexOutOfBoundsException.
						varValues = sCurrentLine.split(",")[1];
						energyValues[valueIndex] = Double.parseDouble(varValues);
						valueIndex++;
					}
					original_buffered_reader.close();
					
					// Profile ids follow the order of energy_profils_files, starting at 0, which
					// is the range createVmProfile maps regions into.
					ENERGY_PROFILS.put(profilId, energyValues);
					profilId++;
					
				}		
			} catch (FileNotFoundException e) {
				System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
				e.printStackTrace();
				throw new RuntimeException(e);
			} catch (IOException e) {
				System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " +  new_root_path_directory);
				e.printStackTrace();
			}
	}

	public static void getPriceProfils (String new_root_path_directory, String new_original_file_name){

		String profil_path_file;
		original_profils_path_file = root_path_directory + "input/price_profils/";
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		String sCurrentLine;
		int profilId = 0;
		int valueIndex = 0;
		String varValues;
		Double[] priceValues;

		try {
			for (String file : price_profils_files){
				valueIndex = 0;
				profil_path_file = original_profils_path_file + file;
				original_variable_reader = new FileReader( new File(profil_path_file));

				//BufferedReader qui se dirige vers le fichier de variable
				original_buffered_reader = new BufferedReader(original_variable_reader);
				// Room for exactly 6 values per price profile; a seventh line throws
				// ArrayIndexOutOfBoundsException, and missing lines leave null entries.
				priceValues = new Double[6];

				//Lecture des valeurs des variables dans la requete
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
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " +  new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void createVmProfile(){
		
		int vmId;
		int chosenProfile;
		for(Vm vm : vmlist){
			vmId = vm.getId();

			// Region ids are mapped onto one of the five profile indices; floorMod keeps the index
			// in 0..4 even for a negative region, e.g. region 7 gives profile 2 and region -1
			// gives profile 4.
			chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		 
        List<org.cloudbus.cloudsim.File> fileList= new ArrayList<org.cloudbus.cloudsim.File>();
        String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        org.cloudbus.cloudsim.File file = null;
        int file_size;
        int [] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
        for (int i = 0; i < NB_FILE; i++) {
        	// Sizes cycle through min, midpoint and max, e.g. with min 10 and max 30 the files get
        	// 10, 20, 30, 10, and so on.
        	file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
            try {
                // Names are a letter from i%26 followed by a digit from i/26, so i=27 gives
                // "relB1" and i=260 gives "relA10".
                file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i%26) +  Math.floorDiv(i,26), file_size);
            } catch (ParameterException e) {
                // A file whose constructor fails is still added as null, so the list always holds
                // NB_FILE entries.
                file=null;
                e.printStackTrace();
            }
            fileList.add(file);
        }
        return fileList;   
    }
	
    public static DatacenterEO createDatacenter(String name, int run) {
    	
    	// Here are the steps needed to create a Data Center:
    	// 1. We need to create a list to store our machine
	      List<Host> hostList = new ArrayList<Host>();

    	// 2. A Machine contains one or more PEs or CPUs/Cores.
    	// In this example, each host has VM_PER_HOST cores.
    	
    	int mips = VM_MIPS;
    	int ram = HOST_RAM; // host memory (MB)
    	long storage = HOST_HDD; // host storage
    	int bw = VM_BW*VM_PER_HOST;

    	
		// 3. Creates the Machines with unique IDs
		// 4. Add the Machines to the list
    	for(int i=0;i<(int)Math.ceil((double) VM_COUNT/VM_PER_HOST);i++){
    		
        	List<Pe> peList = new ArrayList<Pe>();  
    	
    		for(int j=0;j<VM_PER_HOST;j++){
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
    	//    Machines, allocation policy: time- or space-shared, time zone
    	//    and its price (G$/Pe time unit).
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

    	// 6. Finally, we need to create the datacenter object.
    	DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			// Each run writes to its own file suffixed with the run number, and the datacenter
			// name also carries the run number.
			datacenter = new DatacenterEOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			
		    datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
		    datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
		    datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
		    datacenter.setExecutionCost(EXEC_COST);
		    datacenter.setRevenue(REVENUE);
			
		    // The VMs and the profile maps are passed before dataReplicationHS runs, because
		    // placement uses them.
		    datacenter.sendVms(vmlist);
		    datacenter.sendEnergyProfils(ENERGY_PROFILS);
		    datacenter.sendVmEnergyProfile(vmProfile);
		    datacenter.sendPriceProfils(PRICE_PROFILS);
		    // The same vmProfile map sets both the energy and the price profile of a VM, so a VM
		    // with profile 2 reads power_profil_3.csv and price_profil_3.csv.
		    datacenter.sendVmPriceProfile(vmProfile);
		    datacenter.setTempParamModif(globalParam);
		    datacenter.setPropECpower(1);
			
		    datacenter.setFFNoBnProp((float)1/16);
		    
		    
		    // Only the time of the replication strategy is measured, in seconds, and appended to
		    // the strategy-time file.
		    double beginTime = System.currentTimeMillis();
		    datacenter.dataReplicationHS(vmlist, filelist);
		    writeStrategyTime((System.currentTimeMillis()-beginTime)/1000);
			
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
    
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		String[] paramValue;
		try {
			original_variable_reader = new FileReader( new File(GaParamFile));
			//BufferedReader qui se dirige vers le fichier de variable
			original_buffered_reader = new BufferedReader(original_variable_reader);

			// Only the first line is read; a value past the second throws
			// ArrayIndexOutOfBoundsException, and an empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for(int j=0; j<paramValue.length; j++){
				globalParam[j] = Double.parseDouble(paramValue[j]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " +  root_path_directory + "input/");
			e.printStackTrace();
		}
		
		if(modify){
			FileWriter paramModifier;
			try {
				paramModifier = new FileWriter(GaParamFile, false);
				// In modify mode the file is overwritten with the first parameter lowered by 0.05
				// and the second raised by 0.05, e.g. 0.5,0.3 becomes 0.45,0.35 for the next
				// launch.
				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		String[] paramValue;

		try {
			original_variable_reader = new FileReader( new File(coeffGaFile));
			//BufferedReader qui se dirige vers le fichier de variable
			original_buffered_reader = new BufferedReader(original_variable_reader);

			// Only the first line of each coefficient file is used, and it must hold at most six
			// values.
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length; i++){
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}

			currentFile = coeffGrFile;
			original_variable_reader = new FileReader( new File(coeffGrFile));
			//BufferedReader qui se dirige vers le fichier de variable
			original_buffered_reader = new BufferedReader(original_variable_reader);

			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length; i++){
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " +  root_path_directory + "input/");
			e.printStackTrace();
		}

	}

    public static void writeStrategyTime(Double time){
        String data;

        DecimalFormatSymbols ds = new DecimalFormatSymbols();
        // The dot separator is forced so the CSV output does not depend on the locale; up to four
        // decimals are kept and trailing zeros dropped, e.g. 1.5 is written as "1.5".
        ds.setDecimalSeparator('.');

        DecimalFormat dft = new DecimalFormat("####.####",ds);
        data = dft.format(time) + "\n";
		FileWriter file;
		try {
			// Appends, so the times of all runs pile up in one file across launches.
			file = new FileWriter(global_result_file+"_strat_time.csv", true);
	        file.append(data);
	        file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}

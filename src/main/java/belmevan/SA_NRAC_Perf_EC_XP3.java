package belmevan;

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

public class SA_NRAC_Perf_EC_XP3 extends  Experience3_Factory {

	public SA_NRAC_Perf_EC_XP3(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	public static String[] energy_profils_files = new String[] {
			"power_profil_1.csv",
			"power_profil_2.csv",
			"power_profil_3.csv",
			"power_profil_4.csv",
			"power_profil_5.csv"
	};
	
	public static String[] price_profils_files = new String[] {
			"price_profil_1.csv",
			"price_profil_2.csv",
			"price_profil_3.csv",
			"price_profil_4.csv",
			"price_profil_5.csv"
	};
	
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
			
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	public static String tempParamGaFile = "optiParam/param.csv";
    public static double[] globalParam = new double[2];
    public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
    public static double[] coeffGaObjFun = new double[6];
    public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
    public static double[] coeffGrObjFun = new double[6];
    
    public static void main(String[] args) {
    	new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_3", "E2ARSEC");
    	int i = 0;
    	
    	//getting the experience variables
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name); 
		experimentSetup(valuesVariable); // setup the experiment parameters 
        getEnergyProfils(root_path_directory, original_file_name);// get the energy equivalent prices profils
        getPriceProfils(root_path_directory, original_file_name);// get the prices profils
        
        try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		
		
		//initialize result files
		System.out.println("Starting Exemple File Management");	
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run result file path comes from the global one by renaming its prefix, so both
		// files sit side by side.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);
    	
		// Runs 0 to 24; each run uses its index in the broker and datacenter names and in the
		// result file name.
		for(i=0; i<25; i++){
		   simulation(i);
		}
		
				
    }
        
    public static void simulation(int i){
        try {
        	//simulation
            System.out.println(i);
            int num_user = 1;   // number of grid users
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;  // mean trace events
            // Initialize the CloudSim library
            CloudSim.init(num_user, calendar, trace_flag);

            // Second step: Create Broker SA
            DatacenterBrokerEO broker = createBroker("Final_Broker",i);

            //Third step: Create One putput Cloudlet Filebroker and set Distributions attributes
            CloudletFileBrokerEO clBroker = setupDistributions(broker);

            //Fourth step: Create an VmsProfils
            createVmProfile();
                       
            //Fifth step: Create the Network Topology
            if (i == 0) { // Create it only once
            	createNetworkTopology();
            }

            // Sixth step: Create Datacenter
            DatacenterEO datacenter = createDatacenter(strategyName, i);
                        
            // Seventh step: add cloudlets form clBroker that have been added to DatacenterBroker 
            addingFutureCloudlets(clBroker, broker, datacenter);
            
            CloudSim.startSimulation();
            CloudSim.stopSimulation();

            // Final step: Print results when simulation is over
            writeDatacenterStats(datacenter);
            
            //releasing references before garbage collection
            broker = null;
            clBroker = null;
            datacenter = null;
            // References are dropped and a collection requested between runs because each run
            // builds a full new datacenter.
            Runtime.getRuntime().gc();
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
    }
    
    public static void getCoeffObjFun(String[] valuesVariable) {
		
	}
    
    public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name ){
        //Create variable to store name of the child folder and the input file
    	original_profils_path_file = root_path_directory+"input/power_profils/";
    	int profilId = 0;
    	
		try {
	
			for (String file : energy_profils_files) {
				String profil_path_file = original_profils_path_file+file;
				final FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
	
				int i = 0;
				// Fixed capacity of 25 values; a profile file with more than 25 lines overflows
				// the array, and with fewer the trailing slots stay null.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// Only the second comma-separated column is read; a line with no comma throws
					// ArrayIndexOutOfBounds, which is not caught here and ends the program.
					String varValues = sCurrentLine.split(",")[1];
					energyValues[i]= Double.parseDouble(varValues);
					i++;					
				}
				
				original_buffered_reader.close();
				//Putting energy profile in HashMap
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;	
			}
			  
		} 	catch (FileNotFoundException e) {
				System.out.println("Original Variable File: "+ new_original_file_name + "\nPlaced normally in: "+ new_root_path_directory + "\nIs not found");
				e.printStackTrace();
				throw new IllegalStateException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+ new_original_file_name + "\nPlaced in: "+ new_root_path_directory);
			e.printStackTrace();
		} 
    }
    
    public static void getPriceProfils(String new_root_path_directory, String new_original_file_name ){
        //Create variable to store name of the child folder and the input file
    	original_profils_path_file = root_path_directory+"input/price_profils/";
    	int profilId = 0;
    	
		try {
		
			for (String file : price_profils_files) {
				String profil_path_file = original_profils_path_file+file;
				final FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
		
				int i = 0;
				// Fixed capacity of 6 values; a price file longer than 6 lines overflows, and
				// shorter files leave null entries in the stored profile.
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					priceValues[i]= Double.parseDouble(varValues);
					i++;					
				}
				
				original_buffered_reader.close();
				//Putting price profile in HashMap
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
				
			}
			  
		} 	catch (FileNotFoundException e) {
				System.out.println("Original Variable File: "+ new_original_file_name + "\nPlaced normally in: "+ new_root_path_directory + "\nIs not found");
				e.printStackTrace();
				throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+ new_original_file_name + "\nPlaced in: "+ new_root_path_directory);
			e.printStackTrace();
		} 
    }
    
    public static void createVmProfile(){  
    	for (Vm vm : vmlist) {
    		int vmId = vm.getId();
    		// Profile index is region modulo 5, so every region maps to 0..4; floorMod keeps a
    		// negative region in range too (region -1 gives profile 4). The same index picks both
    		// the energy and the price profile.
    		int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length); // map the VM region onto one of the profiles
    		vmProfile.put(vmId, chosenProfile);
    	}
    }
    
    protected static List<org.cloudbus.cloudsim.File> createFile() {
    	
    	// Create a list of files stored in the Ressource Provider 
    	List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();// Name can't be the same
    	String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    	
    	//we generate different file size
    	
    	int[] sizeFileList = new int[]{FILE_SIZE_MIN,
    			Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),
    			FILE_SIZE_MAX};
	    	
	    for(int i=0; i<NB_FILE;i++){
	       // Sizes cycle min, mid, max over the file index, e.g. i=4 gets the mid size.
	       int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
	       org.cloudbus.cloudsim.File file;
	       try {
	    	   // The name is built from a letter (i mod 26) and a number (i div 26), e.g. i=27
	    	   // gives "relB1" and i=260 gives "relA10".
	    	   file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
	       } catch (ParameterException e) {
	    	   // A rejected file is still added as null, so the list always holds NB_FILE entries
	    	   // and later consumers may see null elements.
	    	   file = null;
	           e.printStackTrace();
	       }
	       fileList.add(file);                   
	    }
        return fileList;
    }
    
    public static DatacenterEO createDatacenter(String name, int run) {

        // Here are the steps needed to create a datacenter:
        // 1. We need to create a list to store our machine
        List<Host> hostList = new ArrayList<Host>();

        // 2. A Machine contains one or more PEs or CPUs/Cores.

        int mips = VM_MIPS;

        // 3. Create Hosts with their id and list of PEs and add them to the list of machines
        int ram = HOST_RAM; //host memory (MB)
        long storage = HOST_HDD; //host storage
        int bw = VM_BW*VM_PER_HOST; // In Megabits/s

                
        //in order to fulfill the VM request we need a number of Hosts 
        //create Hosts with its id and list of PEs and add them to the list of machines
        for (int i = 0; i < (int)Math.ceil((double)VM_COUNT/VM_PER_HOST); i++) {
        	List<Pe> peList = new ArrayList<Pe>();
        	for (int j = 0; j < VM_PER_HOST; j++) {
            	peList.add(new Pe(j, new PeProvisionerSimple(mips)));
            }
            hostList.add(
    				new Host(
    					i,
    					new RamProvisionerSimple(ram),
    					new BwProvisionerSimple(bw),
    					storage,
    					peList,
    					new VmSchedulerTimeShared(peList) // VM Scheduling : Time-shared
    				)
    		);
        }

        // 4. Create a DatacenterCharacteristics object that stores the
        // properties of a data center: architecture, OS, list of
        // Machines, allocation policy: time- or space-shared, time zone
        // and its price (G$/Pe time unit).
        String arch = "x86"; // system architecture
        String os = "Linux"; // operating system
        String vmm = "Xen"; //virtual machine monitor - Xen

        double time_zone = 10.0;         // time zone this resource located
        double cost = 3.0;              // the cost of using processing in this resource per Mips
        double costPerMem = 0.05;	        // the cost of using memory in this resource
        double costPerStorage = 0.001;	   // the cost of using storage in this resource
        double costPerBw = 0.0;			// the cost of using bw in this resource

        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
                arch, os, vmm, hostList, time_zone, cost, costPerMem,
                costPerStorage, costPerBw
        );

        // 5. Finally, we need to create the datacenter object.
        DatacenterEOSpea2FFNoBN datacenter = null;
        try {
        	// The run number is appended to both the datacenter name and its result file, so each
        	// of the repeated runs writes its own CSV.
        	datacenter = new DatacenterEOSpea2FFNoBN(name+run , characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true,result_file+"_"+run+".csv");//0 sec means the datacenter is not updating cloudlets processing
        	datacenter.setResponseTimeSLO(RESP_TIME_SLO);
	       	datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
	       	datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
	       	datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
	       	datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
	       	datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
	       	datacenter.setExecutionCost(EXEC_COST);
	       	datacenter.setRevenue(REVENUE);
	       	// VMs, profiles and the VM-to-profile map are all handed over before
	       	// dataReplicationHS, which is the step being timed.
	       	datacenter.sendVms(vmlist);
	       	datacenter.sendEnergyProfils(ENERGY_PROFILS);
	       	// The same vmProfile map is sent as both the energy and the price assignment, so a VM
	       	// always uses matching energy and price profile indices.
	       	datacenter.sendVmEnergyProfile(vmProfile);
	       	datacenter.sendPriceProfils(PRICE_PROFILS);
	       	datacenter.sendVmPriceProfile(vmProfile);
	       	
	       	datacenter.setTempParamModif(globalParam);
	       	datacenter.setPropECpower(1);
	       	datacenter.setFFNoBnProp((float)0.0625);
	       	
	       	// Only the replication strategy is timed; the value is written in seconds.
	       	double beginTime = System.currentTimeMillis();
	       	datacenter.dataReplicationHS(vmlist,filelist);
        	writeStrategyTime((System.currentTimeMillis()-beginTime)/1000.0);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // Construction or configuration failures are rethrown, so the caller skips the run.
        return datacenter;
    }
    
    private static void getGaParam(boolean modify) throws FileNotFoundException {
    	String GaParamFile = root_path_directory+ "input/"+ tempParamGaFile;
		try {
			// Create a FileReader Object to read in the variableFile
			final FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read, and each value goes into globalParam, which has room
			// for 2; a longer line overflows. An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			for (int i = 0; i < paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
			original_buffered_reader.close();
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile
					+ "\nPlaced normally in: " + (root_path_directory+"input/")
					+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile
					+ "\nPlaced in: " + (root_path_directory+"input/"));
			e.printStackTrace();
		}
		
		// update GA param
		if (modify) {
			try {
				// Overwrites the file so the next read sees the first parameter lowered by 0.05
				// and the second raised by 0.05.
				FileWriter paramModifier = new FileWriter(GaParamFile, false); // append paramter is set to false
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close(); 
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}
    
    private static void getcoeffObjFun() throws FileNotFoundException {
    	String coeffGaFile = root_path_directory+ "input/"+ tempCoeffGaFile;
    	String coeffGrFile = root_path_directory+ "input/"+ tempCoeffGrFile;
    	String currentFile = coeffGaFile;
		try {
			// Create a FileReader Object to read in the variableFile
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Each coefficient file supplies one line of at most 6 values; more values overflow
			// the array.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			for (int i = 0; i < paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			original_buffered_reader.close();
			
			// The Gr file is read only when the Ga file opened successfully; the error messages
			// name the file that failed.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			for (int i = 0; i < paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			original_buffered_reader.close();
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile
					+ "\nPlaced normally in: " + (root_path_directory+"input/")
					+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile
					+ "\nPlaced in: " + (root_path_directory+"input/"));
			e.printStackTrace();
		}
		
	}
    
    public static void writeStrategyTime(Double time){
    	// limiting the result to 4 number after the dots
    	DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// Up to four decimals with '.' as separator whatever the locale, e.g. 1.23456 becomes
		// "1.2346".
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		String data = dft.format(time)+"\n";
		
		try {
			// Opened in append mode, so each run adds one line to the same timing file.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv",true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
   }
}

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

public class SA_NRAC_E2ARS_Prop006_XP3 extends Experience1_Factory{
	
	

	public SA_NRAC_E2ARS_Prop006_XP3(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	public static String[] energy_profils_files= new String[] {
			"power_profil_1.csv",
			"power_profil_2.csv",
			"power_profil_3.csv",
			"power_profil_4.csv",
			"power_profil_5.csv"};
	public static String[] price_profils_files= new String[] {
			"price_profil_1.csv",
			"price_profil_2.csv",
			"price_profil_3.csv",
			"price_profil_4.csv",
			"price_profil_5.csv"};
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS =new HashMap<Integer, Double[]>();
	public static String tempParamGaFile="optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile ="optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile ="optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	/**
	 * Creates main() to run this example This example uses the current directory as HOME
	 */
	public static void main(String[] args) {
		// The constructor sets the shared static paths and strategy name that all the later calls
		// read.
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_3" ,"E2ARS1N");
		int i = 0;
		String[] valuesVariable=getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// Passing false means the parameter file is only read, never rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		System.out.println("Starting Exemple File Management");
		global_result_file=initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		result_file=global_result_file.replaceAll("Global_Result_", "Result_");
		// Must run after result_file is derived from the global result file name.
		updateVersionResultFile(result_file,valuesVariable);// Create a new version of the result file if it's needed
		// Runs 25 independent simulations. Each one re-initialises CloudSim but keeps the static
		// profile maps.
		for (i=0;i<25;i++) {
			simulation(i);
		}		
	}
	
	public static void simulation(int i) {
		try {
			// First step: Initialize the CloudSim package. It should be called
            // before creating any entities.
			System.out.println(i);
            int num_user = 1;   // number of grid users
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;  // mean trace events

            // Initialize the CloudSim library
            CloudSim.init(num_user, calendar, trace_flag);
            
            DatacenterBrokerEO broker = createBroker("Final_Broker", i);

            CloudletFileBrokerEO clBroker = setupDistributions(broker);
            // Rebuilt on every run. It overwrites entries by VM id, so ids carried over from
            // earlier runs keep their old mapping.
            createVmProfile();
            // The topology is built once and reused by the later runs.
            if(i==0) {
            	createNetworkTopology();
            }

            DatacenterEO datacenter = createDatacenter(strategyName,  i);

            // The cloudlets are queued after the datacenter exists and before the simulation
            // starts.
            addingFutureCloudlets(clBroker,broker,datacenter);
            
            // Starts the simulation
            CloudSim.startSimulation();

            // Stops the simulation
            CloudSim.stopSimulation();
            
            // Reporting the results
            writeDatacenterStats(datacenter);
            
            
        } catch (Exception e) {
            // A failed run is logged and the loop moves on to the next run.
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
	}

	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}
	
	public static void getEnergyProfils(String new_root_path_directory,  String new_original_file_name) {
		//setup original file path and creating variable
		original_profils_path_file=root_path_directory+"input/power_profils/";
		int profilId = 0;

		try{
			for (String file: energy_profils_files) {
				int i=0;
				String profil_path_file=original_profils_path_file+file;//creating the path to the original variable file
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));// create the reader to read the file
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);// create the buffer reader to extract variable from file line by line
	
				String sCurrentLine;
				String varValues;
				// Room for 25 values, one per line of the profile file. A file longer than 25
				// lines throws ArrayIndexOutOfBoundsException, which is not caught here. A shorter
				// file leaves the tail entries null.
				Double[] energyValues = new Double[25];
				//readings the file line by line
				while( ( sCurrentLine = original_buffered_reader.readLine() ) != null ) // readLine method returns null when reach end of the file
				{
					// Each line must hold at least two comma-separated fields. A line without a
					// comma, including a blank line, throws ArrayIndexOutOfBoundsException, and a
					// non-numeric field makes parseDouble throw NumberFormatException.
					varValues = sCurrentLine.split(",")[1]; //take the second column of the line
					energyValues[i]=Double.parseDouble(varValues);// getting value of variable
					i++;			        	      
				}
				original_buffered_reader.close();
				// Profile ids follow the order of energy_profils_files, starting at 0. A missing
				// file stops the run.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		} catch(FileNotFoundException e){
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch(IOException e){
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
		
	
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		//setup original file path and creating variable
		original_profils_path_file=root_path_directory+"input/price_profils/";
		int profilId = 0;

		try{
			for (String file: price_profils_files) {
				int i=0;
				String profil_path_file=original_profils_path_file+file;//creating the path to the original variable file
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));// create the reader to read the file
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);// create the buffer reader to extract variable from file line by line
	
				String sCurrentLine;
				String varValues;
				// Room for only 6 values, one per line of the price file. A seventh line throws
				// ArrayIndexOutOfBoundsException, and missing lines leave null entries.
				Double[] priceValues = new Double[6];
				//readings the file line by line
				while( ( sCurrentLine = original_buffered_reader.readLine() ) != null ) // readLine method returns null when reach end of the file
				{
					varValues = sCurrentLine.split(",")[1]; //take the second column of the line
					priceValues[i]=Double.parseDouble(varValues);// getting value of variable
					i++;			        	      
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		} catch(FileNotFoundException e){
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch(IOException e){
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void createVmProfile() {
		for(Vm vm : vmlist) {
			int vmId = vm.getId();
			// The VM's region picks the profile, and it wraps around the five price files, so
			// regions 5 and 10 map to profile 0. floorMod keeps a negative region in 0..4 as well,
			// where % would give a negative key. The same id is later sent as both the energy and
			// the price profile.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId,chosenProfile);
		}
		
	}
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		// Three file sizes: min, middle and max
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>(); 
		// The middle size is the rounded mean, so min 1 and max 4 give 3.
		int[] sizeFileList={FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
		
		// Generating file
		
		for (int i=0; i<NB_FILE;i++) {
			// Sizes cycle min, middle, max by file index, so file 4 gets the middle size.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file;
			try {
				file = new org.cloudbus.cloudsim.File(createFilename(i),file_size );
			} catch (ParameterException e) {
				// A file that cannot be built is still added as null, which keeps list positions
				// aligned with file indices.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}
	
	public static DatacenterEO createDatacenter(String name,int run) {

        // 1. We need to create a list to store one or more
        //    Machines
        List<Host> hostList = new ArrayList<Host>();

        // 2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
        //    create a list to store these PEs before creating
        //    a Machine.

        // 3. Create PEs and add these into the list.

        // 4. Create Host with its id and list of PEs and add them to the list of machines
        int mips = VM_MIPS;
        int ram = HOST_RAM; // host memory (MB)
        long storage = HOST_HDD; // host storage
        int bw = VM_BW*VM_PER_HOST;

        // Uses ceiling division so every VM gets a host slot. For example, 10 VMs at 4 per host
        // need 3 hosts.
        for(int i =0 ; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST);i++) {
           	   List<Pe> peList = new ArrayList<Pe>();
        	   for(int j = 0; j < VM_PER_HOST;j++) {
       		    peList.add(new Pe(j, new PeProvisionerSimple(mips)));
        	   }
        	   hostList.add(new Host(i,
	        		new RamProvisionerSimple(ram),
	        		new BwProvisionerSimple(bw),
	        		storage,
	        		peList,
	        		new VmSchedulerTimeShared(peList)));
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

        // init a DatacenterCharacteristics
        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
                arch, os, vmm, hostList, time_zone, cost, costPerMem,
                costPerStorage, costPerBw);

        DatacenterEOSpea2FFNoBN datacenter = null;
        try {
            // The run number is appended to the datacenter name and the result file, so each of
            // the 25 runs writes its own CSV.
            datacenter = new DatacenterEOSpea2FFNoBN(name+run,characteristics,
                   new VmAllocationPolicySimple(hostList), 0.0, VM_PER_HOST, true, result_file+ "_"+run +".csv");
            datacenter.setResponseTimeSLO(RESP_TIME_SLO);
            datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
            datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
            datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
            datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
            datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
            datacenter.setExecutionCost(EXEC_COST);
            datacenter.setRevenue(REVENUE);
            // The VMs and profiles have to be sent before dataReplicationHS, because placement
            // uses them.
            datacenter.sendVms(vmlist);
            datacenter.sendEnergyProfils(ENERGY_PROFILS);
            datacenter.sendVmEnergyProfile(vmProfile);
            datacenter.sendPriceProfils(PRICE_PROFILS);
            datacenter.sendVmPriceProfile(vmProfile);
            datacenter.setTempParamModif(globalParam);
            datacenter.setPropECpower(0.5f);
            datacenter.setFFNoBnProp(0.0625f);
            datacenter.dataReplicationHS(vmlist,filelist);


        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // Construction or configuration failures are rethrown, so the caller skips the run.
        return datacenter;
	}
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		//setup original variable file
		String GaParamFile=root_path_directory+"input/"+tempParamGaFile;
		
		try{
				
				FileReader original_variable_reader = new FileReader(new File(GaParamFile));// create the reader to read the file
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);// create the buffer reader to extract variable from file line by line
				// Only the first line is read. An empty file leaves globalParam as it is. A line with
				// more than two values overruns globalParam.
				String paramValueLine = original_buffered_reader.readLine();
				String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
				original_buffered_reader.close();
				for(int i=0; i<paramValue.length;i++) {
					globalParam[i] = Double.parseDouble(paramValue[i]);
				}
		
				
		} catch(FileNotFoundException e){
			System.out.println("Original Variable File: " + GaParamFile +  "\nPlaced normally in: " + root_path_directory + "input/"+ "\nIs not found");
			e.printStackTrace();
		} catch(IOException e){
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}

		
		
		if(modify) {
			try {
				FileWriter paramModifier =new FileWriter(GaParamFile, false);
				// Rewrites the file for the next run: the first parameter goes down by 0.05 and
				// the second up by 0.05, so 0.5,0.5 becomes 0.45,0.55. The values read above are
				// kept in globalParam unchanged.
				paramModifier.append(Double.toString(globalParam[0]-0.05) +      "," + Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			
		}
	
		
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException {
		//setup original variable file
		String coeffGaFile=root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile=root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try{
				
				FileReader original_variable_reader = new FileReader(new File(coeffGaFile));// create the reader to read the file
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);// create the buffer reader to extract variable from file line by line
				// Only the first line counts, and at most 6 comma-separated values fit
				// coeffGaObjFun.
				String[] paramValue = original_buffered_reader.readLine().split(",");
				original_buffered_reader.close();
				for(int i=0; i<paramValue.length;i++) {
					coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
				}
				// The second file reuses the reader variables. If the Ga file is missing, the Gr
				// file is never read and coeffGrObjFun stays all zeros.
				currentFile = coeffGrFile;
				original_variable_reader = new FileReader(new File(coeffGrFile));// create the reader to read the file
				original_buffered_reader = new BufferedReader(original_variable_reader);// create the buffer reader to extract variable from file line by line
				 paramValue = original_buffered_reader.readLine().split(",");
				 original_buffered_reader.close();
				for(int i=0; i<paramValue.length;i++) {
					coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
				}
		
				
		} catch(FileNotFoundException e){
			System.out.println("Original Variable File: " + currentFile +  "\nPlaced normally in: " + root_path_directory + "input/"+ "\nIs not found");
			e.printStackTrace();
		} catch(IOException e){
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}

	}
}

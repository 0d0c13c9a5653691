/*
 * Runs a CloudSim experiment five times and writes per-run results. The main method reads the
 * experiment variables, five energy profiles and five price profiles, the GA parameters and the
 * objective-function coefficients into static fields. It then sets up the result files and calls
 * simulation for runs 0 to 4. Each run starts a fresh CloudSim instance and maps every VM to a
 * profile index from its region. It then builds the hosts and the datacenter, hands the datacenter
 * the profiles and parameters, and times its replication step. The profile maps and vmProfile must
 * be filled before createDatacenter, because it sends them to the datacenter.
 */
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

/**
 * All state is held in static fields, so the static steps in main and simulation share it across
 * the five runs without passing it around.
 */
public class SA_NRAC_Perf_EX_XP5 extends Experience2_Factory{

	public SA_NRAC_Perf_EX_XP5(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * A file's position in this array becomes its profile id in ENERGY_PROFILS, from 0 to 4.
	 */
	public static String[] energy_profils_files = {"power_profil_1.csv",
		"power_profil_2.csv",
		"power_profil_3.csv",
		"power_profil_4.csv",
		"power_profil_5.csv" };
	
	/**
	 * The length of this array, 5, is also the modulus that createVmProfile uses to pick a profile
	 * for each VM.
	 */
	public static String[] price_profils_files = {"price_profil_1.csv",
		"price_profil_2.csv",
		"price_profil_3.csv",
		"price_profil_4.csv",
		"price_profil_5.csv" };
	
	/**
	 * Maps a VM id to one profile index, which createDatacenter sends as both the energy and the
	 * price profile of that VM. Each run writes the same ids again and replaces the earlier
	 * entries.
	 */
	public static HashMap<Integer,Integer> vmProfile = new HashMap<Integer,Integer>();
	/**
	 * Each value holds up to 25 numbers, one per line of its CSV file; lines left unused stay
	 * null.
	 */
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>();
	/**
	 * Each value holds up to 6 numbers, one per line of its CSV file.
	 */
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>();
	/**
	 * The path is relative to root_path_directory plus "input/".
	 */
	public static String tempParamGaFile = "optiParam/param.csv"; // [coef fit prod, coef fit spread]
	/**
	 * Filled from the first line of the param file and handed to each datacenter through
	 * setTempParamModif; stays all zero if the file cannot be read.
	 */
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * The first line of the Ga coefficient file must hold at most six values, or filling this
	 * array goes out of bounds.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
		
	public static void main(String[] args) {		
		// The instance is not kept; the steps below use static fields such as root_path_directory,
		// original_file_name and strategyName.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_5","PerfEX_XP5");
		//---------------------------------------------------------------------------------------------------------------------
		//---------------------------------------------------------------------------------------------------------------------
		// Configuring the experience
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		experimentSetup(valuesVariable);
		// Both profile loads must come before any run, since createDatacenter sends these maps; a
		// missing profile file throws here and ends main.
		getEnergyProfils(root_path_directory,original_file_name);
		getPriceProfils(root_path_directory,original_file_name);
		try {
			// With false the parameter file is only read, not rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		//---------------------------------------------------------------------------------------------------------------------
		//---------------------------------------------------------------------------------------------------------------------
		// Managing the result file system
		System.out.println("Starting Exemple File Management"); 
		global_result_file = initGlobalResultFile(root_path_directory,strategyName,original_file_name);
		// Per-run names derive from this, e.g. ".../Global_Result_A" becomes ".../Result_A"; each
		// datacenter then writes to that name plus "_" plus the run number plus ".csv".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable); 
		// Launching cloud simulation
			for (i=0;i<5;i++){
				// The run index goes into the broker name, the datacenter name and the per-run
				// result file, so the runs don't overwrite each other.
				simulation(i);
			}
	
	}
	
	/**
	 * Any exception in a run is printed and swallowed, including the RuntimeException from
	 * createDatacenter, so main goes on to the next run.
	 */
	public static void simulation(int i){
		try {
			System.out.println(i);   // First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			// Must run before createDatacenter, which sends vmProfile to the datacenter.
			createVmProfile();
			// The network topology is built only in the first run and kept for the later ones.
			if (i==0)	createNetworkTopology();   // create Topology
			DatacenterEO datacenter = createDatacenter(strategyName,i);
			// Starts the simulation
			addingFutureCloudlets(clBroker, broker, datacenter);
			CloudSim.startSimulation();    // Final step: Print results when simulation is over
			CloudSim.stopSimulation();           
			writeDatacenterStats(datacenter);
			// Dropping the references and requesting garbage collection lets the previous run's
			// entities be reclaimed before the next run.
			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();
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
	 * The two parameters appear only in error messages; the files are found through the static
	 * root_path_directory. A missing file ends the program with a RuntimeException, while other
	 * read errors are only printed and may leave the map partly filled.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name)
	{
		// Shared with getPriceProfils, which overwrites it with its own directory.
		original_profils_path_file = root_path_directory+"input/power_profils/";
		String profil_path_file;
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		String sCurrentLine;
		String varValues;
		int valueIndex = 0;
		int profilId = 0;
		Double[] energyValues;
		try {
			for (String file : SA_NRAC_Perf_EX_XP5.energy_profils_files)
			{
				// Reset per file so each profile's array is filled from index 0.
				valueIndex = 0;
				profil_path_file = original_profils_path_file+file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				energyValues = new Double[25];
				try {
				while( (sCurrentLine = original_buffered_reader.readLine()) != null)
				{	
					// Only the second comma-separated field is used, so a line "0,12.5" stores
					// 12.5; a line with no comma makes the index out of bounds.
					varValues = sCurrentLine.split(",")[1];            	
					energyValues[valueIndex] = Double.parseDouble(varValues); 
					valueIndex ++;
				}
				} finally {
					// Closing in finally releases the file even when a line fails to parse.
					original_buffered_reader.close();
				}
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {        System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
		e.printStackTrace();
		throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();               
		} 
	}
	
	/**
	 * Same reading scheme as getEnergyProfils, but from the price directory into 6-slot arrays.
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name)
	{
		original_profils_path_file = root_path_directory+"input/price_profils/";
		String profil_path_file;
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		String sCurrentLine;
		String varValues;
		int valueIndex = 0;
		int profilId = 0;
		Double[] priceValues;
		try {
			for (String file : SA_NRAC_Perf_EX_XP5.price_profils_files)
			{
				valueIndex = 0;
				profil_path_file = original_profils_path_file+file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				priceValues = new Double[6];
				try {
				while( (sCurrentLine = original_buffered_reader.readLine()) != null)
				{	
					varValues = sCurrentLine.split(",")[1];            	
					priceValues[valueIndex] = Double.parseDouble(varValues); 
					valueIndex ++;
				}
				} finally {
					original_buffered_reader.close();
				}
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {        System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
		e.printStackTrace();
		throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();               
		} 
	}
	
    public static void createVmProfile(){
    	int vmId;
    	int chosenProfile; 
        for (Vm vm : vmlist) {
        	vmId = vm.getId();
        	// floorMod keeps the index in 0 to 4 even for a negative region: region 7 gives
        	// profile 2 and region -1 gives profile 4.
        	chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length);
        	vmProfile.put(vmId, chosenProfile); 
        }
    }
	
	/**
	 * Creates the file.
	 * 
	 * @return the list< file>
	 * @pre $none
	 * @post $none
	 */
	@SuppressWarnings("deprecation")
	protected static List<org.cloudbus.cloudsim.File> createFile()
	{
		/** List of files for data generation*/
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// Three sizes are used: min, rounded midpoint and max, so FILE_SIZE_MIN 10 and
		// FILE_SIZE_MAX 100 give 10, 55 and 100.
		int[] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
		int file_id;
		int file_size;
		org.cloudbus.cloudsim.File file;
		for(int i=0;i<NB_FILE;i++){
            file_id = i;
            // Sizes cycle through the three values by file index, so files 0, 3, 6 get the minimum
            // and file 4 the midpoint.
            file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
            try {
            	// The name is "rel" followed by a letter from file_id mod 26 and the number
            	// file_id div 26, such as 27 giving "relB1" and 260 giving "relA10".
            	file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(file_id%26)+Math.floorDiv(file_id,26), file_size);
            } catch (ParameterException e) {
				// A file that fails construction is still added as null, so the list always has
				// NB_FILE entries in id order.
				file = null;
				e.printStackTrace();
			}
            fileList.add(file);
        }
	return fileList;
	}

	/**  
	 * Creates the datacenter.  
	 * 
	 * @param name the name
	 * @param run the run
	 * 
	 * @return the datacenter
	 * 
	 * @pre $none
	 * @post $none
	 */
	public static DatacenterEO createDatacenter(String name, int run){
		List<Host> hostList = new ArrayList<Host>();
		int mips = VM_MIPS;
		int ram = HOST_RAM; // host memory (MB)
		long storage = HOST_HDD; // host storage
		// Host bandwidth is sized to give each of its VM_PER_HOST VMs VM_BW.
		int bw = VM_BW * VM_PER_HOST;
		// Enough hosts to hold every VM: VM_COUNT 10 with VM_PER_HOST 4 gives ceil(2.5) = 3 hosts.
		for (int i=0;i<(int) Math.ceil((double) VM_COUNT/VM_PER_HOST);i++){
            List<Pe> peList = new ArrayList<Pe>();
            // Each host gets one PE per VM slot, and each PE has mips equal to VM_MIPS.
            for (int j=0;j<VM_PER_HOST;j++){
            	peList.add(new Pe(j, new PeProvisionerSimple(mips)));
            }
            // 3. Create Host with its id and list of PEs and add them to the list of machines
            hostList.add(
            	new Host(
            		i,
                    new RamProvisionerSimple(ram),
                    new BwProvisionerSimple(bw),
                    storage,
                    peList,
                    new VmSchedulerTimeShared(peList)
                ));
        }		
		// 5. Create a DatacenterCharacteristics object that stores the
		//properties of a data center: architecture, OS, list of
		//Machines, time zone and its price (G$/Pe time unit).
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;			// the cost of using bw in this resource

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		// 6. Finally, we need to create the datacenter object.
		DatacenterEOSpea2FFNoBN datacenter = null;

		try {
			// The name joins the given name and the run, e.g. "S" and 2 give "S2", and each run
			// writes its own CSV file.
			datacenter = new DatacenterEOSpea2FFNoBN(name+run,characteristics, new VmAllocationPolicySimple(hostList), 0.0, VM_PER_HOST, true, result_file+"_"+run+".csv");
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
			// The same vmProfile map is sent as both the energy and the price mapping, so each VM
			// uses matching energy and price profile numbers.
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower((float) 0.0);
			datacenter.setFFNoBnProp((float) 0.0625);
			// Only the replication step is timed; the wall-clock milliseconds are divided by 1000,
			// so 2500 ms is written as 2.5 seconds.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			writeStrategyTime((System.currentTimeMillis() - beginTime)/1000);
		} catch (Exception e) {
			e.printStackTrace();             
			throw new RuntimeException(e);
		}

		// If construction or setup throws, the error is rethrown once printed, so the caller
		// never receives a null or partly configured datacenter.
		return datacenter;
	}
	
    /**
     * Reads the first line's comma-separated values into globalParam. With modify true it then
     * overwrites the file with the first value lowered by 0.05 and the second raised by 0.05, so
     * "1.0,0.5" becomes about "0.95,0.55". It uses the values in memory even when the read failed.
     */
    private static void getGaParam(boolean modify) throws FileNotFoundException{
    	String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		try {
	    	FileReader original_variable_reader = new FileReader(new File(GaParamFile));
	    	BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
	    	String paramValueLine = original_buffered_reader.readLine();
	    	String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
	    	for (int i =0; i<paramValue.length;i++){
	    		// The first line must not hold more than two values, because globalParam has
	    		// length 2. An empty file leaves globalParam as it is.
	    		globalParam[i] = Double.parseDouble(paramValue[i]);
	    	}	    	
	    	original_buffered_reader.close();
		} catch (FileNotFoundException e) {        System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
			} catch (IOException e) {
				System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
				e.printStackTrace();               
			} 
		if (modify){
			FileWriter paramModifier;
			try {
				// false truncates the file, so it keeps just the one new line, written without a
				// line break.
				paramModifier = new FileWriter(GaParamFile, false);
		    	paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
		    	paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Reads the first line of the Ga file into coeffGaObjFun and then the first line of the Gr
     * file into coeffGrObjFun. Each file must have a first line, since readLine returning null is
     * not handled here.
     */
    private static void getcoeffObjFun() throws FileNotFoundException{
    	String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
    	String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
    	String currentFile = coeffGaFile;
		try {
	    	FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
	    	BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
	    	String[] paramValue = original_buffered_reader.readLine().split(",");
	    	for (int i =0; i<paramValue.length;i++){
	    		coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
	    	}
	    	original_buffered_reader.close();
	    	// The Gr file is read only if the Ga file opened. A missing Gr file is reported
	    	// under its own name.
	    	currentFile = coeffGrFile;
	    	original_variable_reader = new FileReader(new File(coeffGrFile));
	    	original_buffered_reader = new BufferedReader(original_variable_reader);
	    	paramValue = original_buffered_reader.readLine().split(",");
	    	for (int i =0; i<paramValue.length;i++){
	    		coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
	    	}
	    	original_buffered_reader.close();
		} catch (FileNotFoundException e) {        
			// The file name is taken from the exception, since either of the two files may be the
			// one missing.
			System.out.println("Original Variable File: "+e.getMessage()+"\nPlaced normally in: "+root_path_directory+
					"input/"+"\nIs not found");
			e.printStackTrace();
			} catch (IOException e) {
				// currentFile tells which of the two files was being read when the error happened.
				System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
				e.printStackTrace();               
			}
    }

    /**
     * Appends one line per call to the strategy-time CSV, so the five runs add five lines after
     * any lines from earlier program runs.
     */
    public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols( );
		// A fixed '.' separator keeps the output the same in every locale.
		ds.setDecimalSeparator('.');
		// Gives at most four decimals with no trailing zeros, so 2.34567 is written as "2.3457"
		// and 3.0 as "3".
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		String data = (dft.format(time)+"\n");
		FileWriter file;
		try {
			file = new FileWriter(global_result_file+"_strat_time.csv",true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}

/*
 * Runs five CloudSim simulations in a row. Each one builds a datacenter of identical hosts and
 * hands it per-VM energy and price profiles and tuning parameters. It then times the datacenter's
 * replication step and writes per-run results. main loads every shared input once into static
 * fields: the profile maps, globalParam and the two coefficient arrays. It then calls simulation
 * for runs 0 to 4, and each run rebuilds the broker, vmProfile and the datacenter from that shared
 * state. The order matters: the profile maps and globalParam must be filled and createVmProfile
 * must have run before createDatacenter, because createDatacenter passes all of them to the new
 * datacenter.
 */
package zennevo;

import ValtaTro.DatacenterE2ARSCorrWDS;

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

public class NRAC_E2ARSWDS_XP3 extends Experience3_Factory {
	
	/**
	 * main never creates an instance, so a run uses only the static members and the inherited
	 * static fields such as vmlist, filelist and result_file.
	 */
	public NRAC_E2ARSWDS_XP3(
			String root_path_directory,
			String original_file_name, 
			String strategyName) {
		super(root_path_directory,
		original_file_name,
		strategyName);
	}
	

	
	/**
	 * The position of each name becomes its profile id in ENERGY_PROFILS, so power_profil_1.csv is
	 * id 0 and power_profil_5.csv is id 4.
	 */
	public static String[] energy_profils_files = {"power_profil_1.csv", 
		"power_profil_2.csv", 
		"power_profil_3.csv", 
		"power_profil_4.csv", 
		"power_profil_5.csv"};
	/**
	 * Besides naming the price files, the length of this array (5) is the modulus createVmProfile
	 * uses, which keeps every VM's profile index a valid key in both profile maps.
	 */
	public static String[] price_profils_files = {"price_profil_1.csv", 
		"price_profil_2.csv", 
		"price_profil_3.csv",
		"price_profil_4.csv", 
		"price_profil_5.csv"};
	
	/**
	 * Maps a VM id to a profile index from 0 to 4. The same map is sent as both the energy and the
	 * price assignment, so a VM uses matching entries in both.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	/**
	 * Profile id to up to 25 values, one per line of the matching energy file, taken from each
	 * line's second comma-separated field.
	 */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	/**
	 * Resolved against root_path_directory + "input/", as are the two coefficient file paths
	 * below.
	 */
	public static String tempParamGaFile = "optiParam/param.csv";
	
	/**
	 * Filled from the first line of param.csv and passed to the datacenter through
	 * setTempParamModif.
	 */
	public static double[] globalParam = new double[2];
	
	public static String 	tempCoeffGaFile = "optiParam/coeffGa.csv", 
							tempCoeffGrFile = "optiParam/coeffGr.csv";
	
	/**
	 * Each array is filled from the first line of its file, with one comma-separated value per
	 * slot.
	 */
	public static double[] 	coeffGaObjFun = new double[6],
							coeffGrObjFun = new double[6];
	
	public static void main(String[] args) {
		final ExperimentTemplate ex_temp = new ExperimentTemplate(
												System.getProperty("user.dir")+"/experience/",
												"Var_XP_3","E2ARSWDS_XP3");
		int i = 0;
		
		// The same variable values configure the experiment and are recorded in the result file by
		// updateVersionResultFile.
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// With false, the parameter file is only read and never rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
			
		/** File Management **/
		System.out.println("Starting Example File Management");
		fileManagement();
		
		
		updateVersionResultFile(result_file, valuesVariable);
				
		// The run index names the broker and the datacenter and suffixes the per-run result file,
		// so each run writes its own CSV.
		for(i = 0; i < 5; i++)
			simulation(i);
	
	}
	
	/**
	 * CloudSim.init is called at the start of every run, so each run starts from a new simulation
	 * clock and entity registry. Any exception is printed here instead of propagating, so main
	 * goes on to the next run.
	 */
	public static void simulation(int i) {
		try {
			System.out.println(i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

	        
	        // Initialize the CloudSim library
	        CloudSim.init(num_user, calendar, trace_flag);
	        
	        DatacenterSLO datacenter = null;

	        
	        DatacenterBrokerEO broker = createBroker("Final_Broker", i);
	        
	        
	        // setupDistributions returns the cloudlet broker that later receives the future
	        // cloudlets.
	        CloudletFileBrokerEO clBroker = setupDistributions(broker);
	        
	        // The map is rebuilt each run from the current vmlist, and put overwrites existing
	        // keys, so an unchanged vmlist gives the same map every time.
	        createVmProfile();
	        // The topology is built only in the first run and later runs reuse it.
	        if(i == 0)
	        	createNetworkTopology();
	                	
        	datacenter = createDatacenter(strategyName, i);
            	            	
        	// Cloudlets are scheduled only after the datacenter exists, because
        	// addingFutureCloudlets takes it as an argument.
        	addingFutureCloudlets(clBroker, broker, datacenter);
	        
	        // startSimulation returns once the event queue is processed, so the stats written
	        // below cover the whole run.
	        CloudSim.startSimulation();
	        CloudSim.stopSimulation();
	        
	        writeDatacenterStats(datacenter);
	        
	        // Release references before the next run
	        broker = null;
	        clBroker = null;
		    datacenter = null;
		    Runtime.getRuntime().gc();
	        
		} catch (Exception e) {
			e.printStackTrace();
		    Log.printLine("Unwanted errors happen");
		}
	}
	public static void getCoeffObjFun(String[] valuesVariable) {
	}
	
	
	/**
	 * Reads every file in energy_profils_files, one value per line, from the part after the first
	 * comma. For example, a line "3,1.25" stores 1.25. The two parameters appear only in the error
	 * messages. A missing file throws a RuntimeException, which ends main since the call there is
	 * outside any try. Other read errors are only printed, leaving the profiles loaded so far in
	 * the map.
	 */
	public static void getEnergyProfils(String new_root_path_directory, 
										String new_original_file_name) {
		// original_profils_path_file is a shared field, and getPriceProfils overwrites it with its
		// own folder.
		original_profils_path_file = root_path_directory + "input/power_profils/";
		int profilId = 0, valueIndex;
		try {
			for (String file : energy_profils_files)
	        { 
				valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
	            FileReader original_variable_reader = new FileReader(new File(profil_path_file));
	            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
	            String sCurrentLine;
	            
	            // Room for 25 values. A file with fewer lines leaves the remaining entries null.
	            Double[] energyValues = new Double[25];
	            String varValues;
	           
	            while ((sCurrentLine = original_buffered_reader.readLine()) != null) 
	            {
	                
					// A line without a comma has no index 1 and throws
					// ArrayIndexOutOfBoundsException, which neither catch below handles.
					varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
	                valueIndex++;
	            }
	            original_buffered_reader.close();
	            ENERGY_PROFILS.put(profilId, energyValues);
	            profilId ++;
		      }
		    
		} 
	    catch (FileNotFoundException e) 
	    {
			System.out.println("Original Variable File: "+new_original_file_name+
							"\nPlaced normally in: "+new_root_path_directory+
							"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
	    catch (IOException e) 
		{
			System.out.println("Cannot access to the file:"+new_original_file_name+
							"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Works like getEnergyProfils but reads the price folder into PRICE_PROFILS, with room for 6
	 * values per file.
	 */
	public static void getPriceProfils(String new_root_path_directory, 
			String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/price_profils/";
		int profilId = 0, valueIndex;
		try {
			for (String file : price_profils_files)
	        { 
				valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
	            FileReader original_variable_reader = new FileReader(new File(profil_path_file));
	            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
	            String sCurrentLine;
	            
	            Double[] priceValues = new Double[6];
	            String varValues;
	           
	            while ((sCurrentLine = original_buffered_reader.readLine()) != null) 
	            {
	                
					varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
	                valueIndex++;
	            }
	            original_buffered_reader.close();
	            PRICE_PROFILS.put(profilId, priceValues);
	            profilId ++;
		      }
		    
		} 
	    catch (FileNotFoundException e) 
	    {
			System.out.println("Original Variable File: "+new_original_file_name+
							"\nPlaced normally in: "+new_root_path_directory+
							"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
	    catch (IOException e) 
		{
			System.out.println("Cannot access to the file:"+new_original_file_name+
							"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * floorMod keeps the result in 0 to 4 even for negative regions. Region 7 gives profile 2 and
	 * region -1 gives profile 4.
	 */
	public static void createVmProfile() {
		
		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
		
	}
	
	/**
	 * Builds NB_FILE files whose sizes cycle through min, midpoint and max, named "rel" + letter +
	 * i/26. For example, i = 27 gives "relB1", and sizes 100 and 200 give the cycle 100, 150, 200.
	 */
	protected static List<org.cloudbus.cloudsim.File> 
	createFile() {
		// Creates a list to store files.
        // These files will be bound to cloudlets 
    	// to represent cloudlet input files.
        List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
        
        org.cloudbus.cloudsim.File file = null;
        String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    	
    	int file_size = 0;
    	int [] sizeFileList = {FILE_SIZE_MIN, 
    			 Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), 
    			 FILE_SIZE_MAX};
		for (int i = 0; i < NB_FILE; i++)
        {			
			file_size = sizeFileList[Math.floorMod(i, 
												   sizeFileList.length)];
            try {
    			file = new org.cloudbus.cloudsim.File(
    					"rel"+
    					Lettres.charAt(i%26)+
    					Math.floorDiv(i,26),
    					file_size);
			} catch (ParameterException e) {
				// A file whose construction fails is still added as null, so the list keeps
				// NB_FILE entries and index i stays aligned with file i.
				file = null;
				e.printStackTrace();
			}
		    
		    fileList.add(file);
        }
	    return fileList;
	} 
	
	/**
	 * Builds ceil(VM_COUNT / VM_PER_HOST) hosts. It then configures the costs of a
	 * DatacenterE2ARSCorrWDS, sends it the VMs, profiles and parameters, and times its data
	 * replication. Any failure is rethrown as a RuntimeException, so simulation's catch skips that
	 * run.
	 */
	public static DatacenterSLO
	createDatacenter(String name, int run){

		DatacenterE2ARSCorrWDS datacenter = null;
		// Here are the steps needed to create a datacenter:
		// 1. We need to create a list to store
		//    our machine
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores.
		// 3. Create PEs and add these into a list.
		int mips = VM_MIPS;
		
		// 4. Create Hosts with its id and list of PEs and add them to the list of machines
		int ram = HOST_RAM; // host memory (MB)
		long storage = HOST_HDD; // host storage
		// Host bandwidth is sized so that every VM slot on the host can get VM_BW.
		int bw = VM_BW * VM_PER_HOST;
		
		// VM_COUNT is divided as a double before Math.ceil, so with 10
		// VMs and 3 per host 4 hosts are built.
		for (int i = 0; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
			// Create Host with its id and list of PEs and add them to the list
		    // of machines
			
			List<Pe> peList = new ArrayList<Pe>();
			
			// One PE per VM slot, each with VM_MIPS, so a host offers exactly VM_PER_HOST cores.
			for (int j = 0; j < VM_PER_HOST; j++)
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			
			hostList.add(new Host(
					i,
					new RamProvisionerSimple(ram),
					new BwProvisionerSimple(bw),
					storage,
					peList,
					new VmSchedulerTimeShared(peList)
			    )
			); // This is our machine

		}

		// 5. Create a DatacenterCharacteristics object that stores the
		//    properties of a data center: architecture, OS, list of
		//    Machines, allocation policy: time- or space-shared, time zone
		//    and its price (G$/Pe time unit).
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource (G$/Pe)
		double costPerMem = 0.05;		// the cost of using memory in this resource (G$)
		double costPerStorage = 0.001;	// the cost of storage in this resource (G$)
		double costPerBw = 0.0;		// the cost of using bw in this resource (G$)


		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
			arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw
		);

		// 6. Finally, we need to create the datacenter object
		try {
			// With run 2 the datacenter is named name + "2" and writes to result_file + "_2.csv".
			datacenter = new DatacenterE2ARSCorrWDS(
				name+run,
				characteristics,
				new VmAllocationPolicySimple(hostList), 
				0, 
				VM_PER_HOST, 
				true,
				result_file+"_"+run+".csv"
	         );
	         datacenter.setResponseTimeSLO(RESP_TIME_SLO);
	         datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
	         datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
	         datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
	         datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
	         datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
	         datacenter.setExecutionCost(EXEC_COST);
	         datacenter.setRevenue(REVENUE);
	         
	         /** NRAC **/
	         datacenter.sendVms(vmlist);
	         datacenter.sendEnergyProfils(ENERGY_PROFILS);
	         // The same vmProfile map is passed for energy and price, so a VM's energy profile
	         // index equals its price profile index.
	         datacenter.sendVmEnergyProfile(vmProfile);
	         datacenter.sendPriceProfils(PRICE_PROFILS);
	         datacenter.sendVmPriceProfile(vmProfile);
	         datacenter.setTempParamModif(globalParam);
	         datacenter.setPropECpower(0.5f);
	         datacenter.setFFNoBnProp(1f/16f);
	         // Wall-clock time around dataReplicationHS only. 1500 ms becomes 1.5 seconds in the
	         // strategy time file.
	         double beginTime = System.currentTimeMillis();
	 		datacenter.dataReplicationHS(vmlist, filelist);
	 		writeStrategyTime((System.currentTimeMillis() - beginTime) / 1000.0);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}


		return datacenter;
	}
	
	/**
	 * Reads the first line of param.csv into globalParam. A missing or unreadable file is only
	 * printed and globalParam keeps its current values.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile =  root_path_directory + "input/"+tempParamGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
            // An empty file leaves globalParam as it is. More than two values overflow
            // globalParam.
            String paramValueLine = original_buffered_reader.readLine();
            String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
            original_buffered_reader.close();
            for(int i = 0; i < paramValue.length; i++)
            	globalParam[i] = Double.parseDouble(paramValue[i]);
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+
							"\nPlaced normally in: "+root_path_directory+"input/"+
							"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+
							"\nPlaced in: "+root_path_directory+"input/"); 			
			e.printStackTrace();
		}
		// The rewrite uses whatever globalParam holds, even after a failed read. For example,
		// 1.0,2.0 is written back as about 0.95,2.05, so the next read sees the shifted values.
		if(modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Loads coeffGa.csv, then coeffGr.csv, each from its first line only. An empty file makes
	 * readLine return null, and the split then throws a NullPointerException that neither catch
	 * handles.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile =  root_path_directory + "input/"+tempCoeffGaFile;
		String coeffGrFile =  root_path_directory + "input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
            String[] paramValue = original_buffered_reader.readLine().split(",");
            original_buffered_reader.close();
            for(int i = 0; i < paramValue.length; i++)
            	coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
            
            // currentFile is switched before the second file is opened, so the error messages name
            // the file that actually failed.
            currentFile = coeffGrFile;
            original_variable_reader = new FileReader(new File(coeffGrFile));
            original_buffered_reader = new BufferedReader(original_variable_reader);
            paramValue = original_buffered_reader.readLine().split(",");
            original_buffered_reader.close();
            for(int i = 0; i < paramValue.length; i++)
            	coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+
							"\nPlaced normally in: "+root_path_directory+"input/"+
							"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+
							"\nPlaced in: "+root_path_directory+"input/"); 			
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends one line per call. The pattern uses '.' as the decimal separator in any locale and
	 * keeps at most four decimals, so 12.345678 becomes "12.3457" and 2.5 stays "2.5".
	 */
	public static void writeStrategyTime(Double time){
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		DecimalFormat  dft = new DecimalFormat("####.####",ds);
		String data = dft.format(time)+"\n" ; 
		FileWriter file;
		try {
			// Append mode keeps the times of earlier runs and earlier program executions in the
			// same file.
			file = new FileWriter(global_result_file+"_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}

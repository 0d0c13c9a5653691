/*
 * Runs a batch of 25 CloudSim simulations of one experiment, each on a freshly initialised
 * simulator with its own broker and datacenter, and writes one statistics file per run. Before the
 * runs, main loads the experiment variables, five energy profiles, five price profiles, two tuning
 * parameters and two six-value coefficient arrays into static fields. Each run maps every VM to a
 * profile index from its region, builds hosts sized from the VM settings, and hands VMs, profiles,
 * parameters and files to the datacenter. The static maps and arrays are filled once and shared by
 * all runs, so they must be loaded before the first simulation call.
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

/**
 * Main and the other methods are static and keep their state in static fields, so no instance is
 * needed to run the experiment.
 */
public class SA_NRAC_E2ARS_Prop05_XP2 extends Experience1_Factory{

	public	SA_NRAC_E2ARS_Prop05_XP2(String root_path_directory, String original_file_name,String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/* -------- Power Profils Variables --------- */
	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	
	/* -------- Price Profils Variables --------- */
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	
	/**
	 * Maps a VM id to a profile index from 0 to 4; the same index selects both the energy and the
	 * price profile of that VM.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	/**
	 * Maps a profile index, in the order of energy_profils_files, to up to 25 values read from the
	 * second column of that file.
	 */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	
	/**
	 * Maps a profile index, in the order of price_profils_files, to up to 6 values read from the
	 * second column of that file.
	 */
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();

	/* -------- Parameters optimization --------- */
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds the two values from the first line of param.csv; createDatacenter hands this array to
	 * each datacenter.
	 */
	public static double[] globalParam = new double[2];
	
		
	/* -------- Coeff of OBJF --------- */
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Filled by getcoeffObjFun from the first line of coeffGa.csv; positions not present in the
	 * file stay 0.0.
	 */
	public static double [] coeffGaObjFun = new double[6];	
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	/**
	 * Filled by getcoeffObjFun from the first line of coeffGr.csv, in the same way as
	 * coeffGaObjFun.
	 */
	public static double [] coeffGrObjFun = new double[6];
	
	public static void main(String[] args) {
				
		// The created object is not kept; the static fields read below are inherited ones.
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/","Var_XP_2","E2ARS16N");
		
		/*
		Parameters settings
		*/
		int i=0;
		String [] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		
		try {
			// With false the parameters are only read and param.csv is left unchanged.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		
		System.out.println("Starting Exemple File Management");
		
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// Per-run files are later named from this base, as result_file + "_" + run + ".csv".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		
		updateVersionResultFile(result_file, valuesVariable);
		
		// Each pass i is a separate run numbered 0 to 24; the number ends up in the datacenter
		// name and its result file name.
		for(i=0; i< 25; i++){
			simulation(i);
		}
	}
	
	/**
	 * Any exception in a run is printed and swallowed here, so a failing run does not stop the
	 * remaining runs of the loop in main.
	 */
	public static void simulation(int i) {
		
		/* Step 1: Initialize the CloudSim package. 
		 It should be called before creating any entities. */
		 try{
		 
			System.out.println(i);
		    int num_user = 1;   // number of grid users
		    Calendar calendar = Calendar.getInstance();
		    boolean trace_flag = false;  // mean trace events
		
		    // Re-initialising CloudSim on every call resets the simulator between runs; it has to
		    // come before the broker and datacenter are created.
		    CloudSim.init(num_user, calendar, trace_flag);

		   DatacenterBrokerEO broker = createBroker("Final_Broker",i);
		   
		   CloudletFileBrokerEO clBroker= setupDistributions(broker);
		   
		   // Called after setupDistributions, and repeated on every run; each VM id simply
		   // overwrites its previous entry.
		   createVmProfile();
		   
		   // The network topology is built only on the first run and kept for the later ones.
		   if(i==0) {
				   createNetworkTopology();
		   }
		   
		   DatacenterEO datacenter = createDatacenter(strategyName,i);
		   addingFutureCloudlets(clBroker, broker, datacenter);

		   // Fifth step: Starts the simulation
		   CloudSim.startSimulation();

		   // Final step: Print results when simulation is over
		   CloudSim.stopSimulation();
		   
		   writeDatacenterStats(datacenter);
		   
		 }catch (Exception e) {
			 	e.printStackTrace();
		        Log.printLine("Unwanted errors happen");
		 }
	}

	public static void getCoeffObjFun(String [] valuesVariable) {
	
	}
	
	/**
	 * The directory is built from the static root_path_directory; the two parameters only appear
	 * in error messages. Files get ids 0 to 4 in array order. A missing file aborts with a
	 * RuntimeException, while another IOException stops the loop and leaves later profiles
	 * unloaded.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		
		original_profils_path_file = root_path_directory + "input/power_profils/";
		String profil_path_file;
		int profilId = 0;
		int valueIndex = 0;
		
		try{
			for(String file : energy_profils_files) {
				
				valueIndex = 0; //iterate on each value of the profile
				profil_path_file = original_profils_path_file + file;
				
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
		        BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
		        String currentLine;
		        // A file with fewer than 25 lines leaves trailing null entries; a 26th line throws
		        // ArrayIndexOutOfBoundsException, which is not caught here.
		        Double[] energyValues = new Double[25];
		        
		        while((currentLine=original_buffered_reader.readLine()) != null){
		        	// A line without a comma has no second field and throws
		        	// ArrayIndexOutOfBoundsException.
		        	String value = currentLine.split(",")[1]; //index 0 => hour, index 1 => energy value
		        	energyValues[valueIndex] = Double.parseDouble(value);
		        	valueIndex++;
		        }
		        original_buffered_reader.close();
		        
		        ENERGY_PROFILS.put(profilId, energyValues);
		        profilId++;
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "
					+ new_original_file_name + "\n" + "Placed normally in: "
					+ new_root_path_directory + "\n" + "Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"
					+ new_original_file_name + "\n" + "Placed in: "
					+ new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	/**
	 * Works like getEnergyProfils but reads the five price files into PRICE_PROFILS.
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		
		original_profils_path_file = root_path_directory + "input/price_profils/";
		String profil_path_file;
		int profilId = 0;
		int valueIndex = 0;
		
		try{
			for(String file : price_profils_files) {
				
				valueIndex = 0; //iterate on each value of the profile
				profil_path_file = original_profils_path_file + file;
				
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
		        BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
		        String currentLine;
		        // Only six lines fit; a seventh throws ArrayIndexOutOfBoundsException and shorter
		        // files leave trailing nulls.
		        Double[] priceValues = new Double[6];
		        
		        while((currentLine=original_buffered_reader.readLine()) != null){
		        	String value = currentLine.split(",")[1]; //index 1 => price value
		        	priceValues[valueIndex] = Double.parseDouble(value);
		        	valueIndex++;
		        }
		        original_buffered_reader.close();
		        
		        PRICE_PROFILS.put(profilId, priceValues);
		        profilId++;
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "
					+ new_original_file_name + "\n" + "Placed normally in: "
					+ new_root_path_directory + "\n" + "Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"
					+ new_original_file_name + "\n" + "Placed in: "
					+ new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void createVmProfile() {
		//the profile of a VM is its region modulo the number of profiles
		for(Vm vm : vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the index in 0 to 4 even for negative regions: region 7 gives 2 and
			// region -1 gives 4.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}

	protected static List<org.cloudbus.cloudsim.File> createFile() {
		
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		// Sizes cycle min, middle, max by file index; with min 10 and max 15 the middle is
		// round(12.5f) = 13.
		int[] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f),FILE_SIZE_MAX};
		org.cloudbus.cloudsim.File file = null;
		int file_size = 0;
		
		for(int i=0;i<NB_FILE;i++) {
			file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
		    
			try {
				file = new org.cloudbus.cloudsim.File(createFilename(i), file_size);
			} catch (ParameterException e) {
				// A file that cannot be built is still added as null, so list position keeps
				// matching the index used in its name.
				file =null;
				e.printStackTrace();
			}
		    
		    fileList.add(file);
		}
		
		return fileList;
	}
	
	public static DatacenterEO createDatacenter(String name,int run){
		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store
		//    our machine
		List<Host> hostList = new ArrayList<Host>();
		    
		// 2. A Machine contains one or more PEs or CPUs/Cores.
		// Here each host has one PE per VM it can hold.
		    
		// 3. Create PEs and add these into a list.
		    
		//Host parameters
		int mips = VM_MIPS;
		int ram = HOST_RAM; // host memory (MB)
		long storage = HOST_HDD; // host storage
		// A host's bandwidth is the sum of what its VMs can use, so a full host never exceeds its
		// provisioner.
		int bw = VM_BW*VM_PER_HOST;
		    
		// VM_COUNT is divided as a double before ceil is applied, so a remainder adds a host.
		// For example, 10 VMs at 4 per host give 3 hosts.
		for(int i=0;i<(int)Math.ceil((double) VM_COUNT/VM_PER_HOST);i++) {
			List<Pe> peList = new ArrayList<Pe>();
		
			for(int j=0;j<VM_PER_HOST; j++){
				// Each PE gets the MIPS of one VM, giving one PE per VM slot on the host.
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
			// The run number is appended to the name and to the output file, so runs do not
			// overwrite each other's results.
			datacenter = new DatacenterEOSpea2FFNoBN(
				name+run,
				characteristics, 
				new VmAllocationPolicySimple(hostList), 
				0.0, 
				VM_PER_HOST,	//number of vm/host
				true,
				result_file + "_" + run + ".csv"
				);
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			datacenter.sendVms(vmlist);
			
			// vmProfile is sent for both energy and price, so a VM uses the same index in both
			// profile maps.
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5f);
			datacenter.setFFNoBnProp(0.5f);
			
			datacenter.dataReplicationHS(vmlist, filelist);

		} catch (Exception e) {
			e.printStackTrace();
			// Wrapping the exception lets it reach the catch in simulation, which ends only that
			// run.
			throw new RuntimeException(e);
		}
		    
		return datacenter;
	}	
	
	/**
	 * With modify set, param.csv is rewritten even when the read failed, using whatever
	 * globalParam then holds.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		try {
		
	        FileReader original_variable_reader = new FileReader(new File(GaParamFile));
	        BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
	        // Only the first line is read. An empty file leaves globalParam as it is. A line with
	        // more than two fields overflows globalParam.
	        String paramValueLine = original_buffered_reader.readLine();
	        String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
	        original_buffered_reader.close();
	        for (int i=0;i<paramValue.length;i++) {
	        	globalParam[i] = Double.parseDouble(paramValue[i]);
	        }
	        
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "
					+ GaParamFile + "\n" + "Placed normally in: "
					+ root_path_directory+"input/" + "\n" + "Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"
					+ GaParamFile + "\n" + "Placed in: "
					+ root_path_directory+"input/");
			e.printStackTrace();
			
		}
		//test feedback
		if(modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile,false);
				// The writer is opened without append, so this replaces the file with one line:
				// for example 0.5,0.5 becomes 0.45,0.55.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The GA file is read first; if it cannot be opened, the GR file is not read at all and both
	 * arrays keep their earlier values.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
		
	        FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
	        BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
	        // Only the first line of each file is read, and at most 6 comma-separated values are
	        // accepted. A seventh value overflows the array. Error messages report the file that
	        // failed.
	        String[] paramValue = original_buffered_reader.readLine().split(",");
	        original_buffered_reader.close();
	        for (int i=0;i<paramValue.length;i++) {
	        	coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
	        }
	        
	        // currentFile is switched before opening so that the catch blocks report the GR file
	        // when it is the one that fails.
	        currentFile = coeffGrFile;
	        original_variable_reader = new FileReader(new File(coeffGrFile));
	        original_buffered_reader = new BufferedReader(original_variable_reader);
	        paramValue = original_buffered_reader.readLine().split(",");
	        original_buffered_reader.close();
	        for (int i=0;i<paramValue.length;i++) {
	        	coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
	        }
	        
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "
					+ currentFile + "\n" + "Placed normally in: "
					+ root_path_directory+"input/" + "\n" + "Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"
					+ currentFile + "\n" + "Placed in: "
					+ root_path_directory+"input/");
			e.printStackTrace();
			
		}
	}
}

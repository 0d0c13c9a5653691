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

/*
 * Experience performance vs Energy Consumption:
 * 		<li>     Creating a time-shared Datacenter
 * 		<li>     Starting a data replication in this Datacenter
 * 		<li>	Writing the results in results folder
 * 
 * @see org.cloudbus.cloudsim.Datacenter
 * @see org.cloudbus.cloudsim.Host
 * @see org.cloudbus.cloudsim.Vm
 */

public class SA_NRAC_Perf_EC_XP4 extends Experience2_Factory{

		
	public SA_NRAC_Perf_EC_XP4(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}


	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	public static HashMap<Integer, Integer> vmProfile = new HashMap<>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<>();
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	
	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_4", "PerfEC_XP4");
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory  ,original_file_name );
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory,original_file_name);
		getPriceProfils(root_path_directory,original_file_name);
		try {
			// Passing false reads the parameters without rewriting the file.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		
//--------------------INIT GLOBAL RESULT CSV FILE 		
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run result name comes from the global one by replacing the "Global_Result_"
		// prefix.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);

		// There are five independent runs. The index names the broker, the datacenter and the
		// per-run result file.
		for (i=0;i<5;i++) {
	
			simulation(i);

		}
	
	
	}
	
	public static void  simulation(int i) {
		try {
			System.out.println(i);
			//cloudSim object
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events
			// CloudSim is re-initialised on every run, so each run starts with a fresh clock and
			// entity list.
			CloudSim.init(num_user, calendar, trace_flag);
 			
			//Create Broker
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			// This runs on every simulation, after the broker is set up. It reads the shared
			// vmlist, so it overwrites the entries for the same VM ids on each run.
			createVmProfile();
			// the network topology is only built on the first run
			if (i ==0) {	
				createNetworkTopology();
			}
			//Create datacenters
			DatacenterEO datacenter = createDatacenter(strategyName, i);
	
			
			//Add future cloudlets
			addingFutureCloudlets(clBroker,broker,datacenter);
	
		
			//Start the simulation
			CloudSim.startSimulation();
	
			//Stop the simulation
			CloudSim.stopSimulation();
			
			// Final step: Print results when simulation is over
		
			writeDatacenterStats(datacenter);
			
			// References are dropped before the next run so the previous simulation's objects can
			// be collected.
			broker = null; clBroker = null; datacenter = null; Runtime.getRuntime().gc();
			
		
		} catch (Exception e) {
			// A failing run is only logged, and the loop in main continues with the next run.
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}

	}

	public static void getCoeffObjFun(String[] valuesVariable) {

	}	
  	
	
	/**
	 * This method reads the energy profils files and stores them in a hashmap
	 */
	public static void getEnergyProfils(String new_root_path_directory, String  new_original_file_name) {
		// The path is built from the static root_path_directory. The parameters appear only in the
		// error messages.
		original_profils_path_file =root_path_directory+"input/power_profils/";

		int profilId = 0 ;
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		try {
			for (String file :energy_profils_files ) {
				int valueIndex = 0 ;
				String profil_path_file = original_profils_path_file+file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Each energy file may hold at most 25 lines. A 26th line throws an index error,
				// which neither catch below handles.
				Double[] energyValues= new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine())!= null) {
					// Only the second comma-separated column is kept. A line without a comma
					// throws.
					String varValues =  sCurrentLine.split(",")[1];
					
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex ++;
				}
				original_buffered_reader.close();
				// Profile ids follow the array order, 0 to 4, which matches the range of
				// createVmProfile.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
			
			
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name
			+"\nPlaced normally in: " +new_root_path_directory
			+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name
			+ "\nPlaced in: " +new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	/**
	 * This method reads the price profils files and stores them in a hashmap
	 */
	public static void getPriceProfils(String new_root_path_directory, String  new_original_file_name) {
		// This overwrites the shared profile path set by getEnergyProfils, so the two loaders must
		// run one after the other.
		original_profils_path_file = root_path_directory+"input/price_profils/";

		int profilId = 0 ;
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		try {
			for (String file :price_profils_files ) {
				int valueIndex = 0 ;
				String profil_path_file = original_profils_path_file+file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Each price file may hold at most 6 lines. More lines throw an index error.
				Double[] priceValues= new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine())!= null) {
					String varValues =  sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex ++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
			
			
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name
			+"\nPlaced normally in: " +new_root_path_directory
			+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name
			+ "\nPlaced in: " +new_root_path_directory);
			e.printStackTrace();
		}
	}

	public static void createVmProfile() {


		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the index in 0..4, the keys that the profile loaders fill, even for a
			// negative region. For example, region 7 gives 2 and region -1 gives 4.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			// This one map is sent both as the VM energy profile and as the VM price profile, so a
			// VM always uses the same index in both tables.
			vmProfile.put(vmId, chosenProfile);
				
			
		}
	}






	
	


	
			/**
			 * Creates the files to be replicated
			 * 
			 * @return the created files
			 */
	
		
			protected static List<org.cloudbus.cloudsim.File> createFile() {

				List<org.cloudbus.cloudsim.File> fileList = new ArrayList<>();
				String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
				// Sizes cycle small, medium, large. The medium size is the rounded mean, so a min of 10
				// and a max of 101 gives 56.
				int[] sizeFileList = new int[] {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
				
				//Each file's size cycles through small, medium and large sizes
				for(int i=0;i<NB_FILE;i++){
					int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
					org.cloudbus.cloudsim.File file;
						//parameters of the creation are (name, size)
					try {
						// Names are "rel", then a letter from i%26, then a digit from i/26. For
						// example, i=27 gives "relB1" and i=260 gives "relA10".
						file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
					} catch (ParameterException e) {
						// A rejected file is still added as null, so the list keeps one entry per
						// index.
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
		 * @param name
		 *            the name to be associated with the datacenter
		 * @param run
		 *            the run number, appended to the name and result file
		 * @return the datacenter object
		 */
		
		public static DatacenterEO createDatacenter(String name, int run)
		{
			
		    
			// Here are the steps needed to create a Datacenter:
			// 1. We need to create a list to store our machine
			List<Host> hostList = new ArrayList<Host>();
			
		    // 2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
			// create a list to store these PEs before creating a Machine.
			
			//We calculate how many cores we need in a host based on the vms per host paramter
			int mips = VM_MIPS;
			int ram = HOST_RAM;
			long storage = HOST_HDD;
		    int bw = VM_BW*VM_PER_HOST;

			//We calculate how many hosts we need in the datacenter
		    for (int i=0; i<(int)Math.ceil((double) VM_COUNT/VM_PER_HOST); i++)
		    {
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
    					new VmSchedulerTimeShared(peList)
    				)
    			); // This is our machine
		    }
		    // 4. Create a DatacenterCharacteristics object that stores the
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

			// 5. Finally, we need to create the datacenter object.
			DatacenterEOSpea2FFNoBN datacenter = null;
			try {
				datacenter = new DatacenterEOSpea2FFNoBN(
						name+run,characteristics, new VmAllocationPolicySimple(hostList), 0 ,VM_PER_HOST, true,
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
				//-----------Send parameter profils (energy & price) to data center-------------------------
				datacenter.sendEnergyProfils(ENERGY_PROFILS);
				datacenter.sendVmEnergyProfile(vmProfile);
				datacenter.sendPriceProfils(PRICE_PROFILS);
				datacenter.sendVmPriceProfile(vmProfile);
				//-------------------------------------------------------------------------------------------------------
				//-----------Send parameter profils to data center-------------------------
				datacenter.setTempParamModif(globalParam);
				//-------------------------------------------------------------------------------------------------------
				datacenter.setPropECpower((float) 1.);
				// Both proportions are passed as float, as the datacenter setters take them.
				datacenter.setFFNoBnProp((float) 0.0625);
				// Only dataReplicationHS is timed. The milliseconds are divided by 1000, so 2500
				// ms is written as 2.5 seconds.
				double beginTime = System.currentTimeMillis();
				//Make the data replication based on the selected strategy
				datacenter.dataReplicationHS(vmlist, filelist);
				writeStrategyTime((System.currentTimeMillis() - beginTime)/1000);
				 
			}
			catch(Exception e){
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			
			//Return the datacenter 
			return datacenter;
		}
		/**
		 * This method reads the GA parameters and, if asked, rewrites them shifted by 0.05
		 */
		private static void getGaParam(boolean modify) throws FileNotFoundException {
			String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
			FileReader original_variable_reader;
			BufferedReader original_buffered_reader;
			try {
				original_variable_reader = new FileReader(new File(GaParamFile));	
				original_buffered_reader = new BufferedReader(original_variable_reader);
				// Only the first line is read. An empty file leaves globalParam as it is.
				String paramValueLine = original_buffered_reader.readLine();
				String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
				original_buffered_reader.close();
				// globalParam has room for 2 values, so a first line with more fields throws.
				for (int i  = 0; i < paramValue.length; i++) {
					globalParam[i] = Double.parseDouble(paramValue[i]);

				}
				
			
				
				
			} catch (FileNotFoundException e) {
				System.out.println("Original Variable File: "+GaParamFile
				+"\nPlaced normally in: " +root_path_directory+"input/"
				+"\nIs not found");
				e.printStackTrace();
			} catch (IOException e) {
				System.out.println("Cannot access to the file:"+GaParamFile
				+ "\nPlaced in: " +root_path_directory+"input/");
				e.printStackTrace();
			}
			
			if(modify) {
				try {
					
					FileWriter paramModifier = new FileWriter(GaParamFile, false);
					// The first parameter moves down by 0.05 and the second moves up by 0.05. For
					// example, "0.6,0.4" becomes "0.55,0.45". Because the file is overwritten, the
					// next read sees the shifted values.
					paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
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
			try {
				original_variable_reader = new FileReader(new File(coeffGaFile));	
				original_buffered_reader = new BufferedReader(original_variable_reader);
				String[] paramValue = original_buffered_reader.readLine().split(",");
				original_buffered_reader.close();
				// coeffGaObjFun and coeffGrObjFun each take at most 6 values from the first line
				// of their file.
				for (int i  = 0; i < paramValue.length; i++) {
					coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);

				}
				// If the Ga file is missing, the Gr file is never read, and the error message
				// names the file that failed.
				currentFile = coeffGrFile;
				original_variable_reader = new FileReader(new File(coeffGrFile));	
				original_buffered_reader = new BufferedReader(original_variable_reader);
				paramValue = original_buffered_reader.readLine().split(",");
				original_buffered_reader.close();
				for (int i  = 0; i < paramValue.length; i++) {
					coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);

				}
			} catch (FileNotFoundException e) {
				System.out.println("Original Variable File: "+currentFile
				+"\nPlaced normally in: " +root_path_directory+"input/"
				+"\nIs not found");
				e.printStackTrace();
			} catch (IOException e) {
				System.out.println("Cannot access to the file:"+currentFile
				+ "\nPlaced in: " +root_path_directory+"input/");
				e.printStackTrace();
			}
		}
	public static void writeStrategyTime(Double time) {

		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// The separator is fixed to '.', so the output does not depend on the locale. At most four
		// decimals are written.
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		
		//Append the time taken by the replication strategy to the strategy time file
		 String data = dft.format(time)+'\n';
		try {
			FileWriter file;
			// The file is opened in append mode, so every run adds one line to the same file.
			file = new FileWriter(global_result_file+"_strat_time.csv",true);
			file.append(data);	
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}


	}

}

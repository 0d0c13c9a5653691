package lordara;

import ValtaTro.DatacenterCorrDC;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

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

import torriLor.DatacenterSLO;

public class SA_NRAC_CorrDC_XP4 extends Experience4_Factory{


	public SA_NRAC_CorrDC_XP4(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
		
	}

	/** The energy consumption profils. */
	public static String []energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	/** The electricity price profils. */
	public static String []price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	/**
	 * These maps are static and persist across all runs in this process.
	 */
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

		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_4", "CorrDC_XP4");

		int i = 0;

		/* Get Original Variables Names and their Values */
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);

		experimentSetup(valuesVariable);

		/* Get the profils from .csv on the project input directory */
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);

		//get the parameters of GA and the objective function coefficients for experimentation
		try {
			// Passing false leaves the parameter file unchanged between experiments.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		/* File Management */
		System.out.println("Starting Exemple File Management");
		fileManagement();

		/* Write each variable value and its assigned value in first line of result_file */
		updateVersionResultFile(result_file, valuesVariable);

		// Five runs share the profiles and parameters loaded above. Only the run index differs
		// between them.
		for (i=0;i<5;i++){
			/* Run the simulation */			
			simulation(i);
		}	

	}

	/**
	 * Initializes the CloudSim library, the broker, the cloudlet distributions and the Datacenter,
	 * then runs the simulation and writes the datacenter statistics for the given run.
	 */
	public static void simulation(int i) {
		try {
			
			/* Useful variables definition */
			System.out.println(i);
			int num_user = 1; // Number of Broker or user
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;	//trace events

			/* Init the Cloudsim package */
			CloudSim.init(num_user, calendar, trace_flag);

			/* Create the Broker */
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);

			/* Create the Distribution and initialize pre-defined cloudlets */
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			//each VM is given to a specific clean energy source s in S
			createVmProfile();

			/* Create a BRITE file and put it in the appropriate folder for the simulator to load from */
			if (i==0) {createNetworkTopology();}
			
			/* Create the Datacenters for the cloud architecture */
			DatacenterSLO datacenter = createDatacenter(strategyName, i);

			/* Add incoming cloudlets */
			addingFutureCloudlets(clBroker, broker, datacenter);



			/* AND START THE SIMULATION */
			CloudSim.startSimulation();

			CloudSim.stopSimulation();

			writeDatacenterStats(datacenter);

			// References are dropped before the next run so the previous simulation's objects can
			// be collected.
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

	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
		// The path comes from the root_path_directory field. The parameters are used only in the
		// error messages.
		original_profils_path_file = root_path_directory+"input/power_profils/";		
		int profilId = 0;
		
		try {
			//for each power profil file 
			for(String file : energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Each power profile holds at most 25 values, one per line. A 26th line throws
				// ArrayIndexOutOfBoundsException, which neither catch handles, so the run aborts.
				// Fewer lines leave the trailing slots null.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					//get the power value in the file
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex += 1;
				}
				original_buffered_reader.close();
				//add the new array for the current profile id
				ENERGY_PROFILS.put(profilId,energyValues);
				profilId+=1;				
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+
					"\n"+"Placed normally in: "+new_root_path_directory+
					"\n"+"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);

		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+
					"\n"+"Placed in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	//Reads the price profils the same way getEnergyProfils reads the power profils.
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		original_profils_path_file = root_path_directory+"input/price_profils/";		
		int profilId = 0;
		try {
			for(String file : price_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Same layout as the power files but capped at 6 slots. A seventh line throws, and
				// missing lines stay null.
				Double[] priceValues = new Double[6]; //price slot for a day
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					//get the price value in the file
					String varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex += 1;
				}
				original_buffered_reader.close();
				//add the new array for the current profile id
				PRICE_PROFILS.put(profilId,priceValues);
				profilId+=1;				
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+
					"\n"+"Placed normally in: "+new_root_path_directory+
					"\n"+"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);

		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+
					"\n"+"Placed in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}

	public static void createVmProfile() {

		// vmlist must already be filled, so this runs after setupDistributions. Entries are keyed
		// by VM id and overwritten on each run, never cleared.
		for(Vm vm: vmlist){
			int vmId = vm.getId();
			//in our experience, VM's region and energy profile are linked
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}

	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// Files cycle through three sizes: min, midpoint, max. The midpoint is the rounded mean,
		// so min 10 and max 15 give 13.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		for (int i = 0; i < NB_FILE ; i++){

			//Allocation of the file size
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file;
			try {
				// Names are "rel" plus a letter plus the number i/26, so i=27 gives "relB1" and
				// i=260 gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i%26) + Math.floorDiv(i,26), file_size);
			} catch (ParameterException e) {
				// A failed file still adds a null entry, so the list length always equals NB_FILE.
				file=null;
				e.printStackTrace();
			}
			fileList.add(file);
			}
		return fileList;
	}

	public static DatacenterSLO createDatacenter(String name, int run) {
			
				/** Step 3 : Start PM Definition */		
						// Here are the steps needed to create a PowerDatacenter:
						// 1. We need to create a list to store all the compute hosts, we define them into the DataCenter specification

						/** We create a Datacenter with their own numbre of hosts, thus every specification is here */
						List<Host> hostList = new ArrayList<Host>();
								
						// 2. A Machine contains one or more PEs or CPUs/Cores.
						// 3. Create PEs and add these into a list.
						// this is our machine

						int mips = VM_MIPS;
						int ram  = HOST_RAM; //host memory (MB)
						long storage = HOST_HDD; //host storage
						int bw = VM_BW*VM_PER_HOST;
						/** Step 2: Loop for creating the hosts of the datacenter */
						for (int i=0; i<(int)Math.ceil((double)VM_COUNT/VM_PER_HOST); i++){
							List<Pe> peList = new ArrayList<Pe>();
							//cpu core design
							for(int j=0;j<VM_PER_HOST;j++){
								// 3. Create PEs and add these into a list.
								peList.add(new Pe(j, new PeProvisionerSimple(mips))); // need to store Pe id and MIPS Rating
							}
							hostList.add(new Host(i, new RamProvisionerSimple(ram),new BwProvisionerSimple(bw), storage,peList, new VmSchedulerTimeShared(peList)));
						}
						
						/** Step 4: Create a DatacenterCharacteristics object that stores the
						 * properties of a data center: architecture, OS, list of
						 * Machines, allocation policy: time- or space-shared, time zone
						 * and its price (G$/Pe time unit).
						 */
						String archITecture = "x86";      // system architecture
						String os = "Linux";          // operating system
						String vmm = "Xen";
						double time_zone = 10.0;         // time zone this resource located
						double cost = 3.0;              // the cost of using processing in this resource
						double costPerMem = 0.05;		// the cost of using memory in this resource
						double costPerStorage = 0.001;	// the cost of using storage in this
														// resource
						double costPerBw = 0.0;			// the cost of using bw in this resource

						DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
								archITecture, os, vmm, hostList, time_zone,
								cost, costPerMem, costPerStorage, costPerBw);

						/** Step 5 : Create a DatacenterCorrDC */
				
						//We create de DatacenterCorrDC object with all the variables defined before.
						DatacenterCorrDC datacenter = null;
						// Construction or configuration failures are rethrown, so the caller skips the run.
						try {
							// The run index goes into both the datacenter name and the result
							// file, so the five runs write to separate CSVs.
							datacenter = new DatacenterCorrDC(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0,VM_PER_HOST,true, result_file+"_"+run+".csv");
							/* Add the SLO specifications */
							datacenter.setResponseTimeSLO(RESP_TIME_SLO);
							datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
							datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
							datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
							datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
							datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
							datacenter.setExecutionCost(EXEC_COST);
							datacenter.setRevenue(REVENUE);
							
							/* Add the specifications */
							datacenter.sendVms(vmlist);
							/* Add energy profils */
							datacenter.sendEnergyProfils(ENERGY_PROFILS);
							// vmProfile is sent as both the energy and the price mapping, which
							// ties a VM's two profiles together.
							datacenter.sendVmEnergyProfile(vmProfile);
							datacenter.sendPriceProfils(PRICE_PROFILS);
							datacenter.sendVmPriceProfile(vmProfile);
							
							/* Add the internal variables for the HSmove function */
							datacenter.setTempParamModif(globalParam);
							datacenter.setPropECpower(0.5f);
							datacenter.dataReplicationHS(vmlist,filelist);
							
							
						} catch (Exception e) {
							e.printStackTrace();
							throw new RuntimeException(e);
						}

						/** Final step: Adding the designed datacenter to the schedule loop */
						return datacenter;
					}

	/** 
	 * Reads the GA parameters into globalParam. When modify is set, the file is
	 * rewritten with the first value decreased and the second increased by 0.05.
	 * @throws FileNotFoundException 
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;		
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read. An empty file leaves globalParam as it is. More than two
			// values overflow globalParam.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+
					"\n"+"Placed normally in: "+root_path_directory+"input/"+
					"\n"+"Is not found");
			e.printStackTrace();

		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+
					"\n"+"Placed in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		// The file is rewritten from the values just read. If reading failed, the zeros already in
		// globalParam are written back shifted by 0.05.
		if(modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				// The first value goes down and the second goes up by 0.05, so 0.5,0.5 becomes
				// 0.45,0.55.
				paramModifier.append(Double.toString((globalParam[0])-0.05) + "," + Double.toString((globalParam[1])+0.05));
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
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// At most six comma-separated values fit. An empty first line throws an uncaught
			// NullPointerException.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			// The Gr file is read only when the Ga file opened. Its errors are reported under its
			// own name.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+
					"\n"+"Placed normally in: "+root_path_directory+"input/"+
					"\n"+"Is not found");
			e.printStackTrace();

		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+
					"\n"+"Placed in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		
	}
	
}

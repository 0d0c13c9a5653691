package ralvelio;

import SelriNor.DatacenterEO3Rand;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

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

public class NRAC_3Rand_XP1 extends Experience2_Factory{

	public NRAC_3Rand_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	public static String[] energy_profils_files = {
						"power_profil_1.csv",
						"power_profil_2.csv",
						"power_profil_3.csv",
						"power_profil_4.csv",
						"power_profil_5.csv" };
	public static String[] price_profils_files = {
						"price_profil_1.csv",
						"price_profil_2.csv",
						"price_profil_3.csv",
						"price_profil_4.csv",
						"price_profil_5.csv" };
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
 	public static void main (String argv[]) {
 		/*
		 * Step 1:
		 * Initialize experience's environment.
		 */
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_2", "3RandT");
		
		String[] valuesVariable;
		int i=0;

		/*
		 * Step 2:
		 * Get the original variable's values.
		 */
		valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		
		/*
		 * Step 3:
		 * Setup the global variable from the configuration file, or if there is no configuration file, use the default values.
		 * The values return by getOriginalVariables() are put in the right place
		 */
		experimentSetup (valuesVariable);
		
		/*
		 * Step 4:
		 * If needed, get any additional Parameters
		 */
		getEnergyProfils(root_path_directory, original_file_name);
		// Price profiles are loaded before the simulations because createDatacenter passes
		// PRICE_PROFILS to every run.
		getPriceProfils(root_path_directory, original_file_name);
		
		 try {
			// With false, the parameter file is only read and is left unchanged.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");

		/*
		 * Step 5:
		 * Prepare certain file as the store file for the coming experiment
		 */
		fileManagement();
		
		/*
		 * The best prefered version of the experment is always saved on the result file
		 */
		updateVersionResultFile(result_file, valuesVariable);
		
		/*
		 * Step 6:
		 * Launch the experience
		 */
		
	    for(i=0; i<25; i++) {
	    	simulation(i);
	    }
		
	}

	public static void simulation (int i) {
		
		try {
	        //First step: Initialize the CloudSim package. It should be called
	        //before creating any entities.
			
			System.out.println(i);
	        int num_user = 1;   // number of grid users
	        Calendar calendar = Calendar.getInstance();
	        boolean trace_flag = false;  // mean trace events

	        // Initialize the CloudSim library
	        CloudSim.init(num_user, calendar, trace_flag);

	        //Second step: Create Broker
	        DatacenterBrokerEO broker = createBroker("Final_Broker", i);
	        CloudletFileBrokerEO clBroker = setupDistributions(broker);
	        
	        //Trird step: Create a VM profil for EO scheduler
	        createVmProfile();
	        
	        //Fourth step: Create Network Topology
	        if (i==0)
	        	createNetworkTopology();

	        //Fifth step: Create Datacenters
	        DatacenterEO datacenter = createDatacenter(strategyName, i);

	        //Sixth step: Transfert all future events
	        addingFutureCloudlets(clBroker, broker, datacenter);

	        // Seventh step: Starts the simulation
	        CloudSim.startSimulation();
	        CloudSim.stopSimulation();

	        //Final step: Print results when simulation is over
	        writeDatacenterStats(datacenter);

	    } catch (Exception e) {
	        // An exception ends only the current run; the loop in main goes on with the next
	        // index.
	        e.printStackTrace();
	        Log.printLine("Unwanted errors happen");
	    }
		
	}

	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}
	
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		// The path is built from the static root_path_directory; the two parameters are used only
		// in the error messages.
		original_profils_path_file = root_path_directory + "input/power_profils/";
		int profilId=0;
		try {
			for(String file: energy_profils_files) {
				int valueIndex=0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				String[] split_line;
				String varValues;
				// Each power profile holds at most 25 values, one per line. A longer file throws
				// ArrayIndexOutOfBoundsException, which neither catch handles. A shorter file
				// leaves trailing null entries.
				Double[] energyValues = new Double[25];
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					split_line = sCurrentLine.split(",");
					// Only the second comma-separated column is read; a line with no comma throws
					// ArrayIndexOutOfBoundsException.
					varValues = split_line[1];
					
					energyValues[valueIndex]=Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				// The key is the position in energy_profils_files, so ids run 0..4 and line up
				// with the index chosen in createVmProfile.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\n"
					+ "Placed normally in: " + new_root_path_directory + "\n"
					+ "Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\n"
					+ "Placed in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory + "input/price_profils/";
		int profilId=0;
		try {
			for(String file: price_profils_files) {
				int valueIndex=0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				String[] split_line;
				String varValues;
				// Each price profile holds at most 6 values, one per line; the same overflow and
				// null rules as the power profiles apply.
				Double[] priceValues = new Double[6];
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					split_line = sCurrentLine.split(",");
					varValues = split_line[1];
					
					priceValues[valueIndex]=Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\n"
					+ "Placed normally in: " + new_root_path_directory + "\n"
					+ "Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\n"
					+ "Placed in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}

	public static void createVmProfile () {
		int vmId;
		int chosenProfile;
		for(Vm vm : vmlist) {
			vmId = vm.getId();
			// floorMod keeps the profile index in 0..4 even for a negative region, e.g. region 7
			// gives 2 and region -1 gives 4. The index comes from the price list length but also
			// picks the energy profile, so both lists must stay the same length.
			chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			
			// This map is static and never cleared between runs; entries are only overwritten by
			// VM id, so ids from an earlier run that no longer exist stay in it.
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	protected static List<org.cloudbus.cloudsim.File> createFile()
	{
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();

		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int[] sizeFileList = new int[3];
		sizeFileList[0]=FILE_SIZE_MIN;
		// The midpoint is the rounded mean: 10 and 15 give 13.
		sizeFileList[1]=Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f);
		sizeFileList[2]=FILE_SIZE_MAX;
		
		org.cloudbus.cloudsim.File file;
		for (int i = 0; i < NB_FILE; i++)
		{
			//to cycle through the size: small, med and big.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			//creation of the file object.
			try {
				// The name is "rel" plus letter i%26 plus number i/26, e.g. i=27 gives "relB1"
				// and i=260 "relA10". A ParameterException adds a null entry, so
				// the list length always equals NB_FILE.
				file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i%26) + Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
			}
			//add the file to the list of files
			fileList.add(file);
		}

		return fileList;
	}

	public static DatacenterEO createDatacenter(String name, int run)
	{

		List<Host> hostList = new ArrayList<Host>();

		// Here are the steps needed to create a HOST:
		//    1. We need to create a list to store one or more Machines
		//  e.g. MIPS Rating of the Pe, RAM, available storage space, etc
		//    2. A Processing Element list, to store that PE
		//  e.g. in this example each host gets VM_PER_HOST PEs
		//    3. Another list, to store a Pe list for a single MIPS

		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW * VM_PER_HOST;

		// Hosts are rounded up so every VM has room, e.g. 10 VMs at 4 per host gives 3 hosts.
		for(int i=0; i < (int)Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
			List<Pe> peList = new ArrayList<Pe>();

			for(int j=0; j < VM_PER_HOST; j++){
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}

			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage,
					peList, new VmSchedulerTimeShared(peList)));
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
		DatacenterEO3Rand datacenter = null;
		try {
			// The run number is appended to both the datacenter name and the result file, e.g. run
			// 3 writes result_file + "_3.csv", so runs do not overwrite each other.
			datacenter = new DatacenterEO3Rand (name + run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file + "_" + run+".csv");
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
			// The same vmProfile map serves as both the energy and the price assignment, so a VM
			// always gets energy and price profiles with the same index.
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			datacenter.dataReplicationHS(vmlist, filelist);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
	
	private static void getGaParam (boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;

		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read. An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for (int i=0; i<paramValue.length; i++) {
				// More than two values overflow globalParam; fewer leave the rest at their
				// previous values.
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\n"
					+ "Placed normally in: " + root_path_directory + "input/" + "\n"
					+ "Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\n"
					+ "Placed in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
		
		if (modify) {
			FileWriter paramModifier;
			try {
				paramModifier = new FileWriter (GaParamFile, false);
				// The file is overwritten with the first value lowered and the second raised by
				// 0.05, e.g. 0.5,0.5 becomes 0.45,0.55, for the next read.
				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		/*
		coeffGa[0]: cost execution
		coeffGa[1]: cost breach (Sla)
		coeffGa[2]: cost storage
		coeffGa[3]: cost Inter reg bw
		coeffGa[4]: cost Intra reg bw
		coeffGa[5]: cost Intra datacenter bw
		coeffGr[0]: revenu
		coeffGr[1]: energy
		coeffGr[2]: cost storage
		coeffGr[3]: cost Inter reg bw
		coeffGr[4]: cost Intra reg bw
		coeffGr[5]: cost Intra datacenter bw
		*/
		
	}
	
	private static void getcoeffObjFun () throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;

		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0; i<paramValue.length; i++) {
				// At most six coefficients fit; a longer line throws
				// ArrayIndexOutOfBoundsException.
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			// The Gr file is read only when the Ga file loaded without error. Its errors are
			// reported under its own name.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0; i<paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\n"
					+ "Placed normally in: " + root_path_directory + "input/" + "\n"
					+ "Is not found");
			e.printStackTrace();
			
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\n"
					+ "Placed in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
		
	}
	
}

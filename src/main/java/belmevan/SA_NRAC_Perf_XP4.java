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

public class SA_NRAC_Perf_XP4 extends Experience1_Factory {
	public SA_NRAC_Perf_XP4(String root_path_directory,String original_file_name, String strategyName) {
		super(root_path_directory,original_file_name, strategyName);
	}

	//******** NRA_SAEO SPECIFIC VARIABLES *********
	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	public static HashMap<Integer,Integer> vmProfile = new HashMap<>();
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<>();
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<>();
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam= new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	public static void main(String[] args) {
		
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_4","Perf_XP4");
		int i = 0;
		/*
		****** The original variable reading
		 */
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		/* 
		 ****** Update the DC setup parameter from the original variable
		*/
		experimentSetup(valuesVariable);

		/* 
		 ****** Load the energy and price profiles
		*/
		getEnergyProfils(root_path_directory, original_file_name);
		// The profiles are loaded once, before any run, and are shared by all five simulations.
		getPriceProfils(root_path_directory, original_file_name);
		
		try {
			// Missing GA or coefficient files only print a trace. The arrays then stay at zero and
			// the runs still go ahead.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
			
		/* 
		 ####### Exemple file Management
		 */
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run file name is the global one with the "Global_Result_" prefix replaced.
		// createDatacenter appends "_run.csv" to it.
		result_file = global_result_file.replaceAll("Global_Result_","Result_");
		updateVersionResultFile(result_file, valuesVariable);
		
		/*
		 #### Run the 5 simulation scenarios.
		 */
		for(i = 0; i < 5 ; i++) {
			simulation(i);
		}
		
	}

	/*
	 #### The simulation
	 */
	public static void simulation(int i) {
		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker",i);

			// Create dataset
			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			//add energy profile to vm

			createVmProfile();
			
			// The topology is set up only in the first run. Later runs call CloudSim.init again
			// and rely on the topology built during run 0.
			if(i==0) {
				// Create network topology only once, for the first run.
				createNetworkTopology();
			}
			// Second step: Create Datacenters
			//Datacenters are the resource providers in CloudSim. We need at list one of them to run a CloudSim simulation
			DatacenterEO datacenter = createDatacenter(strategyName,i);
			// Creation of a bunch of cloudlet on the created distributions
			addingFutureCloudlets(clBroker,broker, datacenter);
			// Sixth step: Starts the simulation
			CloudSim.startSimulation();

			CloudSim.stopSimulation();

			// Final step: write results when simulation is over
			writeDatacenterStats(datacenter);
			
			// The references are dropped and GC is requested so that the next run's simulation
			// objects do not accumulate on the heap.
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
	public static void getEnergyProfils(String new_root_path_directory,String new_original_file_name) {
		original_profils_path_file = root_path_directory+"input/power_profils/";
		int profilId = 0;
		try {
			// Each line holds a value in its second column.
			for(String file: energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
				
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				
				// Each energy profile holds at most 25 rows. A longer file throws
				// ArrayIndexOutOfBoundsException, and a shorter one leaves the trailing entries
				// null.
				Double[] energyValues = new Double[25];
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// The line must have a comma. A line without one, such as a trailing empty
					// line, throws ArrayIndexOutOfBoundsException, and a non-numeric second column
					// throws NumberFormatException. Neither is caught here, so either one aborts
					// main.
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex = valueIndex + 1;
		        }
				original_buffered_reader.close();
				// Profile ids are the positions in energy_profils_files, starting at 0. They must
				// agree with the indices chosen in createVmProfile.
				ENERGY_PROFILS.put(profilId,energyValues);
				profilId = profilId +1;
			}
				

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name
					+"\nPlaced normally in: "+new_root_path_directory+ "\nIs not found");
			e.printStackTrace();
			throw new IllegalStateException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" +new_original_file_name
					+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	public static void getPriceProfils(String new_root_path_directory,String new_original_file_name) {
		original_profils_path_file = root_path_directory+"input/price_profils/";
		int profilId = 0;
		try {
			// Each line holds a value in its second column.
			for(String file: price_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;

				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;

				// Each price profile holds at most 6 rows. A longer file overflows the array, and
				// a shorter one leaves nulls at the end.
				Double[] priceValues = new Double[6];

				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex = valueIndex + 1;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId,priceValues);
				profilId = profilId +1;
			}


		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name
					+"\nPlaced normally in: "+new_root_path_directory+ "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" +new_original_file_name
					+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	public static void createVmProfile() {
		for(Vm vm : vmlist) {
			int vmId = vm.getId();
			// Several VMs can map to one profile index. floorMod keeps the index in 0..4 even for
			// a negative region, e.g. region -1 gives 4 and region 7 gives 2. The same index is
			// used for both the energy and the price profile, so each array must keep one entry
			// per profile.
			int chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length);
			vmProfile.put(vmId,chosenProfile);
		}

	}

	/**
	 * Initialize the file list to run the simulation
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile(){
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// There are three sizes: min, midpoint and max. File i takes size i mod 3, e.g. with min
		// 10 and max 30 the files go 10, 20, 30, 10 and so on.
		int[] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
		for(int i =0;i<NB_FILE; i++ ) {
			int file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				// Names are "rel" plus a letter for i mod 26 plus the number i / 26, e.g. i=27
				// gives "relB1" and i=260 gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i,26), file_size);
			}catch (ParameterException e) {
				e.printStackTrace();
			}
			// If the File constructor throws ParameterException, a null is still added, so the
			// list always has NB_FILE entries.
			fileList.add(file);
		}


		return fileList;
	}
	
	/**
	 * Creates the datacenter.
	 *
	 * @return the created datacenter
	 */
	public static DatacenterEO createDatacenter(String name,int run){

		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store
		//    our machine
		List<Host> hostList = new ArrayList<>();

		// 2. A Machine contains one or more PEs or CPUs/Cores.

		// 3. Create PEs and add them to each host's PE list.
		int mips = VM_MIPS;

		int ram = HOST_RAM;

		long storage = HOST_HDD;
		int bw = VM_BW*VM_PER_HOST;

		// VM_COUNT is divided as a double, so ceil rounds any remainder up, e.g. 10 VMs at 3 per
		// host gives 4 hosts.
		for(int i=0; i<Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
			List<Pe> peList = new ArrayList<>();
			for(int j=0; j<VM_PER_HOST; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips))); // need to store PowerPe id and MIPS Rating
			}
			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)));
		}

		//5. Create a DatacenterCharacteristics object that stores the
		//    properties of a data center: architecture, OS, list of
		//    Machines, allocation policy: time- or space-shared, time zone
		//    and its price (G$/Pe time unit).
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone =10.0;         // time zone this resource located
		double cost =3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;			// the cost of using bw in this resource

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		// 6. Finally, we need to create a DatacenterEO object.
		DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			// The name and the per-run result file both carry the run index, so the five runs do
			// not overwrite each other's output.
			datacenter = new DatacenterEOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST,true,result_file+"_"+run+".csv");
			
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			// This setter receives PER_MO_STORAGE_COST.
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			// The VMs, the profiles and the global parameters are all sent before
			// dataReplicationHS, which is the only step whose duration is measured.
			datacenter.sendVms(vmlist);
			
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);

			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);

			datacenter.setPropECpower(0.5f);
			datacenter.setFFNoBnProp(0.0625f);

			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			// The time is wall-clock seconds for the replication strategy alone. One line is
			// appended to the strat_time file per run.
			writeStrategyTime((System.currentTimeMillis() - beginTime)/1000);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}

		return datacenter;
	}

	/**
	 * Get the GA files for optimisation procedure
	 * @param modify if true, rewrite the parameter file with shifted values
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read. It should hold at most two comma-separated values,
			// because a third one overflows globalParam. An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			for(int i = 0; i<paramValue.length; i++) {
					globalParam[i] = Double.parseDouble(paramValue[i]);
			}
			original_buffered_reader.close();
		} catch (FileNotFoundException e) {
		    System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+ "\nIs not found");
		    e.printStackTrace();
		} catch (IOException e) {
		    System.out.println("Cannot access to the file:" +GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
		    e.printStackTrace();
		}
		// With modify set, the file is overwritten so that the next start reads the first value
		// lowered by 0.05 and the second raised by 0.05, e.g. "0.5,0.5" becomes "0.45,0.55". main
		// passes false.
		if(modify) {
			try {
				// Assume default encoding.
				FileWriter paramModifier = new FileWriter(GaParamFile,false);
				// Overwrite the file with the shifted parameters.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));

				// Close the file.
				paramModifier.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Get the coeff files for optimisation procedure
	 */
	private static void getcoeffObjFun() throws FileNotFoundException{
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;

		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// At most six coefficients are read per file, to match the size of the arrays.
			// Messages in both catch blocks name the file that failed.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			for(int i = 0; i<paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			original_buffered_reader.close();
			// Read the Gr coefficients
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			for(int i = 0; i<paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			original_buffered_reader.close();

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" +currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	}


	public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		String data = dft.format(time)+"\n";
		try {

			// Assume default encoding.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv", true);

			// Append new line and some text.
			file.append(data);

			// Close the file.
			file.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

}

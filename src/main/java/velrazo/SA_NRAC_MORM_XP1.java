package velrazo;

import DrasaVik.DatacenterSLOMORM;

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
import java.util.Random;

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

/* THIS CLASS IS DESIGNED TO RUN EXPERIENCE WITH ENERGY OPTIM */
public class SA_NRAC_MORM_XP1 extends Experience1_Factory{
	
	/** file names of the energy and price profil files for this experiment*/
	public static String[] energy_profils_files = new String[] {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	/**
	 * Price files share the index space of the energy files: profile id N reads entry N of both
	 * arrays, so both arrays must keep the same length and order.
	 */
	public static String[] price_profils_files = new String[] {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	/**
	 * Maps a VM id to a profile index in 0..4; the same index selects both the energy and the
	 * price profile of that VM.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	/** file name of the variable file which sets up the GA hyper parameters*/
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds the first two comma-separated values of the GA parameter file; a line with more than
	 * two values overflows this array.
	 */
	public static double[] globalParam = new double[2];
		
	/** file name of the variable file which sets up the coefficients of the Ga objective function*/
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Filled from the first line of the Ga coefficient file; more than six values on that line
	 * overflow the array.
	 */
	public static double[] coeffGaObjFun = new double[6];
	
	/** file name of the variable file which sets up the coefficients of the Gr objective function*/
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
		
	public SA_NRAC_MORM_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/** Creates main() to run this example */
	public static void main(String[] args) {

		//%%%%%%%%%%%%%%%%%%%%%%%%
		// CREATING THE FACTORY SETUP
		ExperimentTemplate expTemplate = new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_1", "MORM_XP1");
		int i = 0; // iterator
		
		
		
		
		//&&&&&&&&&&&&&&&&&&&&&&&&&&&&&
		// GETTING THE ORIGINAL VARIABLES FROM FILE
		// MUST BE CALLED FIRST to enable rewriting the experimental setup file 
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
				
		
		//###################
		//SETTING EXPERIMENT
		// sets the different variables values to perform the required inspection test on the specified parameters
		experimentSetup(valuesVariable);
		
		// get profils
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		getPerfProfils(root_path_directory, original_file_name);
		
		// getting the hyper parameters from file
		try {
			// Passing false only reads the parameters; passing true would rewrite the parameter
			// file on every launch.
			getGaParam(false);
			getcoeffObjFun();
		
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		
		

		
		
		
		// ####################
		// FILE MANAGEMENT
		// example import and results file names and folder
		System.out.println("Starting Exemple File Management");
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);
		
		

		
		//Trial runs for that particular test condition for statistical analysis
		for (i = 0; i < 5; i++) {
			// Five independent trials run for the same setup; each one re-initialises CloudSim and
			// writes its own result file.
			simulation(i);
		}
	}
	
	public static void simulation(int i) {
		
		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called before creating any entities.

			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			// The broker must be created after CloudSim.init, because CloudSim entities register
			// with the running simulation.
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			
			//----------------------------------------------------
			// VM PROFILE DEFINITION
			SA_NRAC_MORM_XP1.createVmProfile();

			//----------------------------------------------------
			// NETWORK DEFINITION - First Run Only For File Initialisation in Networkproperties
			if (i==0) {
				// The network topology is built only once, in the first trial, and later trials
				// reuse it.
				createNetworkTopology();
			}


			//----------------------------------------------------
			// RUNNING DATACENTER FOR ALL VARIOUS SETUP 
			
			DatacenterSLO datacenter = createDatacenter(strategyName, i);
			
			// Adding the Cloudlets required to the generated List of Files 
			addingFutureCloudlets(clBroker, broker, datacenter);
			
			// After creating VMs and Cloudlets, we Start the Simulation
			CloudSim.startSimulation();

			// Final step: Print results when simulation is over
			CloudSim.stopSimulation();
			
			//Prints the Datacenter status into the file
			writeDatacenterStats(datacenter);


			}
		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
		
		
	}
	
	public static void getCoeffObjFun(String[] valuesVariable) {}
	
	
	/** Builds the Hashmap of energy profils */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		
		// determining the folder with the profil of energy for the experiment
		original_profils_path_file = root_path_directory + "input/power_profils/";
		
		String profil_path_file;		
		String sCurrentLine;
		String varValues;
		BufferedReader original_buffered_reader;
		FileReader original_variable_reader;
	
		
		int profilId = 0; 
		int i;
		
		try {
		    // reads each profil file, one value per line in the second column
	        for (String file : energy_profils_files) {
	        	i = 0;
	        	profil_path_file = original_profils_path_file + file;
	        	original_variable_reader = new FileReader(new File(profil_path_file));
	        	original_buffered_reader = new BufferedReader(original_variable_reader);
	        	// Sized for at most 25 lines per energy file, e.g. one per hour plus a header or a
	        	// closing value; a 26th line overflows the array, and unread slots stay null.
	        	Double[] energyValues = new Double[25];
	        	while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
		
	        		// reads out the values for the n variables
	        		varValues = sCurrentLine.split(",")[1];
	        		// Only the second column is parsed, so every line, including any header, must
	        		// contain a comma and a numeric second field or parsing fails.
	        		energyValues[i] = Double.parseDouble(varValues);
	        		i++; // increments the variable
	        	}
	        	original_buffered_reader.close();
	        	// Ids follow the order of energy_profils_files, so power_profil_1.csv becomes id
	        	// 0.
	        	ENERGY_PROFILS.put(profilId, energyValues);
	        	profilId++;
	        }
	    		
		} catch (FileNotFoundException e) {
  			//file not found!! shows terminal error and cries a little
  			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
	 		// If a file is missing the run stops.
	 		e.printStackTrace();
	 		throw new RuntimeException(e);
  		  				
  		} catch (IOException e) {
  		// cannot access to the file!!! terminal shouts at you
  			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory );
  		e.printStackTrace();
  		
  		}
	}
	
	
	/** Builds the Hashmap of price profils */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		
		// determining the folder with the profil of price for the experiment
		original_profils_path_file = root_path_directory + "input/price_profils/";
		
		String profil_path_file;		
		String sCurrentLine;
		String varValues;
		BufferedReader original_buffered_reader;
		FileReader original_variable_reader;
	
		
		int profilId = 0; 
		int i;
		
		try {
		    // reads each profil file, one value per line in the second column
	        for (String file : price_profils_files) {
	        	i = 0;
	        	profil_path_file = original_profils_path_file + file;
	        	original_variable_reader = new FileReader(new File(profil_path_file));
	        	original_buffered_reader = new BufferedReader(original_variable_reader);
	        	// Price files hold at most 6 lines; a seventh line overflows the array, and a
	        	// shorter file leaves trailing null entries.
	        	Double[] priceValues = new Double[6];
	        	while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
		
	        		// reads out the values for the n variables
	        		varValues = sCurrentLine.split(",")[1];
	        		priceValues[i] = Double.parseDouble(varValues);
	        		i++; // increments the variable
	        	}
	        	original_buffered_reader.close();
	        	PRICE_PROFILS.put(profilId, priceValues);
	        	profilId++;
	        }
	    		
		} catch (FileNotFoundException e) {
  			//file not found!! shows terminal error and cries a little
  			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
	 		e.printStackTrace();
	 		throw new RuntimeException(e);
  		  				
  		} catch (IOException e) {
  		// cannot access to the file!!! terminal shouts at you
  			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory );
  		e.printStackTrace();
  		
  		}
	}

	
	
	/** Builds the Hashmap of profils for VMs */
	public static void createVmProfile() {
		for(Vm vm: vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the index in 0..4 even for negative regions, e.g. region 7 gives 7
			// mod 5 = 2 and region -1 gives 4.
			int chosenProfile = Math.floorMod(vm.getRegion(), SA_NRAC_MORM_XP1.price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
		      // creates all files to be read by the datacenter
		protected static List<org.cloudbus.cloudsim.File> createFile(){
			
			// Creates a container to store Files
			List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();

			// Fourth step: Create Files to be processed
			
			final String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";// constant: available letters
			
			// JEU DE TAILLE DE FICHIER VARIE
			int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
			
			org.cloudbus.cloudsim.File file = null;
			for (int i = 0; i < NB_FILE; i ++) {
				// Cycles through the min, mid and max sizes, so file 0 is min, file 1 is mid, file
				// 2 is max and file 3 is min again.
				int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
				try {
					// Names are "rel" plus a letter for i mod 26 plus a digit for i div 26, e.g.
					// i=27 gives "relB1"; from the 261st file on, relA10.
					file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), (file_size));
				} catch (ParameterException e) {
					// A file that fails construction is still added as null, so the list keeps
					// exactly NB_FILE entries and the indexes line up.
					file = null;
					e.printStackTrace();
				}
				fileList.add(file);
			}
			return fileList;
		}



		// Creates the Datacenter object for the simulation
		public static DatacenterSLO createDatacenter(String name, int run) {
			// Here are the steps needed to create a PowerDatacenter:
			// 1. We need to create a list to store one or more Machines
			List<Host> hostList = new ArrayList<Host>();
	
			// 2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
			//    create a list to store these PEs before creating a Machine.
			int mips = VM_MIPS; // mips of one VM, for each PE
			int ram = HOST_RAM; // host memory (MB)
			long storage = HOST_HDD; // host storage
			int bw = VM_BW*VM_PER_HOST;
			
			// VM_COUNT is divided as a double, so ceil rounds up, e.g. 10/3
			// gives 4 hosts.
			for(int i = 0; i<Math.ceil((double) VM_COUNT/VM_PER_HOST); i++) {
				// VM_PER_HOST PEs each one with mips
				List<Pe> peList = new ArrayList<Pe>();
				for(int j =0; j < VM_PER_HOST; j++) {
					peList.add(new Pe(j, new PeProvisionerSimple(mips)));
				}
				
				hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)));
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

			Random rng = new Random();
			// Draws one failure probability per VM, uniform in [0, 0.15); it is reseeded on every
			// run, so runs are not reproducible.
			float[] probabilityFailure = new float[SA_NRAC_MORM_XP1.vmlist.size()];
			for (int i =0 ; i < probabilityFailure.length; i++) {
				probabilityFailure[i]=(float) (rng.nextFloat()*0.15);
			}

			// 6. Finally we need to create a PowerDatacenter object.
			DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

			DatacenterSLOMORM datacenter = null;
			try {
				// The run number is appended to the datacenter name and the result file so that
				// each trial writes to its own file.
				datacenter = new DatacenterSLOMORM(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0.0, VM_PER_HOST, true, result_file+"_"+run+".csv");
				// should fill the VM characteristics with the ones relevant for the experiment
				datacenter.setResponseTimeSLO(RESP_TIME_SLO);
				datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
				datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
				datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
				datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
				datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
				datacenter.setExecutionCost(EXEC_COST);
				datacenter.setRevenue(REVENUE);
				// VMs and profile maps are sent before dataReplicationMORM, so replica placement
				// can use them; the same vmProfile map serves as both the energy and the price
				// assignment.
				datacenter.sendVms(vmlist);
				datacenter.sendEnergyProfils(ENERGY_PROFILS);
				datacenter.sendVmEnergyProfile(vmProfile);
				datacenter.sendPriceProfils(PRICE_PROFILS);
				datacenter.sendVmPriceProfile(vmProfile);
				datacenter.setFailureProb(probabilityFailure);
				datacenter.dataReplicationMORM(vmlist, filelist);
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}

			// Construction or configuration failures are rethrown, so the caller skips the run.
			return datacenter;
		}

		
		
private static void getGaParam(boolean modify) throws FileNotFoundException {
	
	// Reads the GA hyper parameters from file and, if asked, writes them back shifted by 0.05
	
	
	String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
	String sCurrentLine;
	BufferedReader original_buffered_reader;
	FileReader original_variable_reader;
	

	// opens the file
	try {
		original_variable_reader = new FileReader(new File(GaParamFile));
		original_buffered_reader = new BufferedReader(original_variable_reader);
		String[] paramValue;
		
		// read the value of the original variables
		sCurrentLine = original_buffered_reader.readLine();
		original_buffered_reader.close();
		// Only the first line is read; an empty file leaves globalParam as it is.
		paramValue = sCurrentLine == null ? new String[0] : sCurrentLine.split(",");
			
		// Affects the original values of the variables
		for (int i=0 ; i < paramValue.length; i++ ) {
			globalParam[i] = Double.parseDouble(paramValue[i]);
		}

  		
  		} catch (FileNotFoundException e) {
  			
  			//file not found!! shows terminal error and cries a little
  			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
	 		e.printStackTrace();
  		  				
  		} catch (IOException e) {
  		// cannot access to the file!!! terminal shouts at you
  		System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/" );
  		e.printStackTrace();
  		
  		}
	
	if (modify) {
		FileWriter paramModifier;
	      	try {
	      		
	      		// overwriting the parameter file with the shifted values
	      		paramModifier = new FileWriter(GaParamFile, false);
	      		// The shift is applied to the values read just now, e.g. 0.8,0.1 becomes
	      		// 0.75,0.15; if reading failed, the values are the previous ones or zeros.
	      		paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
	      		paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
				
			}
	}
}

private static void getcoeffObjFun() throws FileNotFoundException {
	
	// Reads the coefficients of the Ga and Gr objective functions from file
	
	
	String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
	String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
	String currentFile = coeffGaFile;
	String sCurrentLine;
	BufferedReader original_buffered_reader;
	FileReader original_variable_reader;

	// opens the file
	try {
		original_variable_reader = new FileReader(new File(coeffGaFile));
		original_buffered_reader = new BufferedReader(original_variable_reader);
		String[] objFunCoeff;
		
		// read the value of the original variables
		sCurrentLine = original_buffered_reader.readLine();
		original_buffered_reader.close();
		objFunCoeff = sCurrentLine.split(",");
			
		// Affects the original values of the variables
		for (int i=0 ; i < objFunCoeff.length; i++ ) {
			coeffGaObjFun[i] = Double.parseDouble(objFunCoeff[i]);
		}

		// then the Gr coefficients
		currentFile = coeffGrFile;
		original_variable_reader = new FileReader(new File(coeffGrFile));
		original_buffered_reader = new BufferedReader(original_variable_reader);
		
		// read the value of the original variables
		sCurrentLine = original_buffered_reader.readLine();
		original_buffered_reader.close();
		objFunCoeff = sCurrentLine.split(",");
			
		// Affects the original values of the variables
		for (int i=0 ; i < objFunCoeff.length; i++ ) {
			coeffGrObjFun[i] = Double.parseDouble(objFunCoeff[i]);
		}

  		
  		} catch (FileNotFoundException e) {
  			
  			//file not found!! shows terminal error and cries a little
  			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
	 		e.printStackTrace();
  		  				
  		} catch (IOException e) {
  		// cannot access to the file!!! terminal shouts at you
  		System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/" );
  		e.printStackTrace();
  		
  		}
}

}

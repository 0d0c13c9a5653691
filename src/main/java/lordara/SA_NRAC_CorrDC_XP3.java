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

public class SA_NRAC_CorrDC_XP3 extends Experience3_Factory {
	/** Constructor of the class SA_NRAC_CorrDC_XP3
	 * 
	 * @param root_path_directory : path to local directory
	 * @param original_file_name : first file to be parsed
	 * @param strategyName : name of the strategy being simulated
	 */
	public SA_NRAC_CorrDC_XP3(
			String root_path_directory,
			String original_file_name,
			String strategyName
			) {
		super (root_path_directory,
				original_file_name,
				strategyName
				);
 	} // End constructor SA_NRAC_CorrDC_XP3
	
	public static String[] energy_profils_files= {
			"power_profil_1.csv",
			"power_profil_2.csv",
			"power_profil_3.csv",
			"power_profil_4.csv",
			"power_profil_5.csv"
	};// Energy profils to be used during the simulation
	
	public static String[] price_profils_files= {
			"price_profil_1.csv",
			"price_profil_2.csv",
			"price_profil_3.csv",
			"price_profil_4.csv",
			"price_profil_5.csv"
	};// Price type profils to be used during the simulation
	
	public static HashMap<Integer,Integer> vmProfile = new HashMap <Integer,Integer>();
	
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap <Integer,Double[]>();
	
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap <Integer,Double[]>();
	
	public static String tempParamGaFile 						= "optiParam/param.csv";
	public static double[] globalParam							= new double [2];
	
	public static String tempCoeffGaFile 						= "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun						= new double [6];
	
	public static String tempCoeffGrFile 						= "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun						= new double [6];	
	
	public static void main(String[] args) {
		int i;
		int nb_strategy = 0; // number of different strategies to be tested, in order to know how much simulation to run
		
		/* setup the experimental environment */
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_3" ,"CorrDC_XP3");
		
		// Create a set of variables to be used in the simulation

		String [] valuesVariable = getOriginalVariables(
				root_path_directory, 
				original_file_name
				);
		
		// Experiment factory's method to set global variables/parameters
		experimentSetup(valuesVariable);
		// Create a HashMap of energy profils from the files indicated above
		getEnergyProfils(
			root_path_directory,
			original_file_name 
				);
		// Create a HashMap of price profils from the files indicated above
		getPriceProfils(
			root_path_directory,
			original_file_name 
				);
		// Create an array of parameters from a file for the strategy based on Genetic Algorithm
		try {
			// create globalParam from a file
			getGaParam(false);
			// create coeffObjFun from a file
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");

		// Runs before any simulation, so the result file exists and holds the variable values
		// before the runs write to it.
		fileManagement();
		// Records the variable values in the result file, which each run later extends with its
		// own suffix.
		updateVersionResultFile(result_file,valuesVariable);
		// strategies to check : the DataCenter class companion implementing them must exist
		nb_strategy = 5;
		// Each run index selects a strategy in createBroker and createDatacenter, so nb_strategy
		// must not exceed the strategies those support.
		for(i=0; i<nb_strategy; i++) {
			simulation(i);
		}
	} // End main Method

	public static void simulation(int i) {

		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called before creating any entities.
			int num_user 		= 1;   // number of grid users
			Calendar calendar 	= Calendar.getInstance();
			boolean trace_flag 	= false;  // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker 		= createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker 	= setupDistributions(broker);
			// Rebuilt on every run, overwriting the entries for the same VM ids, so each run sees
			// the current vmlist regions.
			createVmProfile();
			// The network topology is built on the first run only and is reused by the later runs.
			if (i == 0) {
				createNetworkTopology();			
			}
			
			DatacenterSLO datacenter0 = createDatacenter(strategyName, i);
			
			addingFutureCloudlets(clBroker, broker, datacenter0);

			// Starts the simulation
			CloudSim.startSimulation();


			CloudSim.stopSimulation();

			writeDatacenterStats(datacenter0);

			// References are dropped and gc is requested so that memory from one run can be
			// reclaimed before the next run re-initialises CloudSim.
			broker = null;
			clBroker = null;
			datacenter0 = null;
			Runtime.getRuntime().gc();

		} // end of try block
		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	} // End simulation
	
	public static void getCoeffObjFun(
			String [] valuesVariable
			) {
		
	} // End getCoeffObjFun
	
	/** Method getEnergyProfils
	 * <p>
	 *  
	 * <li> : Reads the power profile files into ENERGY_PROFILS, one entry per file				</li>
	 */
	public static void getEnergyProfils (
			String new_root_path_directory,
			String new_original_file_name
			) {
		// The path is built from the inherited root_path_directory, not from the parameter; the
		// parameters appear only in the error messages.
		original_profils_path_file 					= 	    		root_path_directory 									+ "input/power_profils/";
		int profilId = 0;
		try {
			for (String file : energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader 		original_variable_reader	= 	new 	FileReader(		new  File(		profil_path_file								));
				BufferedReader 	original_buffered_reader	= 	new		BufferedReader(			original_variable_reader								);
				String 			sCurrentLine;
				// Holds at most 25 values, one per line of the file; a file with more lines throws
				// ArrayIndexOutOfBoundsException, and unused slots stay null.
				Double[] energyValuesTemp					=	new	Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String[] fileLine					=	sCurrentLine.split(",");
					// Only the second comma-separated column is read; a line without a comma (such
					// as a blank trailing line) throws ArrayIndexOutOfBoundsException.
					String varValues = fileLine[1];
					energyValuesTemp[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				} // end while
				original_buffered_reader.close();
				// Profile ids follow the order of energy_profils_files, so file 1 becomes id 0. If
				// a file is missing the run stops.
				ENERGY_PROFILS.put(profilId, energyValuesTemp);
				profilId++;
			}// end for
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "  
					+ new_original_file_name
					+ "\nPlaced normally in: "
					+ new_root_path_directory
					+ "\nIs not found"
					);
			e.printStackTrace(); 
			throw new RuntimeException(e);
		} catch (IOException	e) {
			System.out.println("Cannot access to the file:" 
					+ new_original_file_name
					+ "\nPlaced in: "
					+ new_root_path_directory
					);
			e.printStackTrace(); 
		}
	} // End getEnergyProfils 
	
	/** Method getPriceProfils
	 * <p>
	 *  
	 * <li> : Reads the price profile files into PRICE_PROFILS, one entry per file				</li>
	 */
	public static void getPriceProfils (
			String new_root_path_directory,
			String new_original_file_name
			) {
		original_profils_path_file 					= 	    		root_path_directory 									+ "input/price_profils/";
		int profilId = 0;
		try {
			for (String file : price_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader 		original_variable_reader	= 	new 	FileReader(		new  File(		profil_path_file								));
				BufferedReader 	original_buffered_reader	= 	new		BufferedReader(			original_variable_reader								);
				String 			sCurrentLine;
				// Holds at most 6 values, one per line of the file; a seventh line overflows the
				// array, and fewer lines leave trailing null entries.
				Double[] priceValuesTemp					=	new	Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String[] fileLine					=	sCurrentLine.split(",");
					String varValues = fileLine[1];
					priceValuesTemp[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				} // end while
				original_buffered_reader.close();
				// Profile ids follow the order of price_profils_files, so file 1 becomes id 0. If
				// a file is missing the run stops.
				PRICE_PROFILS.put(profilId, priceValuesTemp);
				profilId++;
			}// end for
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "  
					+ new_original_file_name
					+ "\nPlaced normally in: "
					+ new_root_path_directory
					+ "\nIs not found"
					);
			e.printStackTrace(); 
			throw new RuntimeException(e);
		} catch (IOException	e) {
			System.out.println("Cannot access to the file:" 
					+ new_original_file_name
					+ "\nPlaced in: "
					+ new_root_path_directory
					);
			e.printStackTrace(); 
		}
	} // End getPriceProfils  

	/** Method createVmProfile
	 * <p>
	 *  
	 * <li> : Assigns each VM a profile index derived from its region					</li>
	 */
	public static void createVmProfile(
			) {
		for (Vm vm:vmlist) {
			int vmId= vm.getId();
			// Maps a VM's region to a profile index in 0..4 (the number of price files); floorMod
			// keeps a negative region non-negative, e.g. region -1 gives 4 and region 7 gives 2.
			// The same index is sent as both the energy and the price profile of the VM.
			int choosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, choosenProfile);
		}
	} // End createVmProfile	
	
	/**
	 * Creates the list of files used in the simulation
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {

		List<org.cloudbus.cloudsim.File> 	fileList 		= 	new ArrayList<org.cloudbus.cloudsim.File>(				);
		String 				Lettres 	= 	"ABCDEFGHIJKLMNOPQRSTUVWXYZ"		;
		// The sum is divided as int values before rounding, so the midpoint is truncated, e.g. min
		// 1 and max 4 give 2, not 3.
		int[] sizeFileList 				= 	{FILE_SIZE_MIN, Math.round( (FILE_SIZE_MAX + FILE_SIZE_MIN)/2), FILE_SIZE_MAX} 	;

		for(int i=0; i<NB_FILE; i++) {
			// Cycles the sizes min, middle, max, so file 0 is the minimum, file 1 the midpoint and
			// file 2 the maximum, then the pattern repeats.
			int file_size	= sizeFileList[ Math.floorMod(	i 	,	sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				// The name is a letter followed by the number i/26, e.g. i=27 gives "relB1" and
				// i=260 gives "relA10".
				file = new org.cloudbus.cloudsim.File(	"rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26)						, 	file_size);
			} catch (ParameterException e) {
				// A file rejected by the constructor is still added as null, so indexes stay
				// aligned with i.
				file=null;
				e.printStackTrace();
			}// created file of size file_size, whom name would be "relX0", X for the letter, 0 for the digit
			fileList.add(file);
		}
		return fileList;
	} // End createFile 
	
	/** Method createDatacenter
	 * <p>
	 *  
	 * <li> : Method to create the data centre used for the given run					</li>
	 *  
	 * @param name base name of the data centre
	 * @param run index of the simulation run
	 */
	public static DatacenterSLO createDatacenter(
			String name,
			int run
			) {

		// 1. We need to create a list to store
		//   our machines
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores.
		// In this example, it will have VM_PER_HOST cores.
		int mips 		= VM_MIPS;
		int ram 		= HOST_RAM					;	// host memory (MB)
		long storage 	= HOST_HDD					;	// host storage (MB)
		int bw 			= VM_BW		* VM_PER_HOST	;

		// enough hosts to place all the VMs
		for(int i=0; i<((int) Math.ceil((double) VM_COUNT/VM_PER_HOST)); i++) {
			List<Pe> peList1 = new ArrayList<Pe>();
			for(int j=0; j<VM_PER_HOST; j++) 
				peList1.add(new Pe(j, new PeProvisionerSimple(mips)));		// need to store Pe id and MIPS Rating
			// Create a Machine with its parameters
			hostList.add(
					new Host(
							i												,
							new RamProvisionerSimple(ram)					,
							new BwProvisionerSimple(bw)						,
							storage											,
							peList1											,
							new VmSchedulerTimeShared(peList1)
							)
					);
		}


		// We create a Datacenter Characteristics object that stores the
		// properties of a data centre: architecture, OS, list of
		// Machines, allocation policy: time- or space-shared, time zone
		// and its price (G$/Pe time unit).
		String arch 			= "x86"												;	// system architecture
		String os 				= "Linux"											;	// operating system
		String vmm 				= "Xen"												;
		double time_zone 		= 10.0												;	// time zone this resource located
		double cost 			= 3.0												;	// the cost of using processing in this resource
		double costPerMem 		= 0.05												;	// the cost of using memory in this resource
		double costPerStorage 	= 0.001												;	// the cost of using storage in this resource
		double costPerBw 		= 0.0												;	// the cost of using bw in this resource
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, 
				cost, costPerMem, costPerStorage, costPerBw)						;
	
		// Finally, we need to create a Datacenter object.
		DatacenterCorrDC datacenter0					= null													;
		try {
			// The name and the result file are suffixed with the run index, so each of the five
			// runs writes its own CSV, e.g. result_2.csv.
			datacenter0 = new DatacenterCorrDC(
					name+run							,
					characteristics						, 
					new VmAllocationPolicySimple(
							hostList
							)							, 
							0.0							, 
							VM_PER_HOST					, 
							Boolean.TRUE				, 
							result_file+"_"+run+".csv"	);
			datacenter0.setResponseTimeSLO(				RESP_TIME_SLO				);
			datacenter0.setPerBreachPenaltyCost(		PER_BREACH_PENALTY_COST		);
			datacenter0.setPerGBStorageCost(			PER_MO_STORAGE_COST			);
			datacenter0.setPerInterRegionBwCost(		PER_INTER_REG_BW_COST		);
			datacenter0.setPerIntraRegionBwCost(		PER_INTRA_REGION_BW_COST	);
			datacenter0.setPerIntraDatacenterBwCost(	PER_INTRA_DATACENTER_BW_COST);
			datacenter0.setExecutionCost(				EXEC_COST					);
			datacenter0.setRevenue(						REVENUE						);
			datacenter0.sendVms(vmlist);
			datacenter0.sendEnergyProfils(ENERGY_PROFILS);
			// The same vmProfile map drives both energy and price lookups, so the energy and price
			// profile arrays must stay the same length (five files each) or an index may have no
			// entry.
			datacenter0.sendVmEnergyProfile(vmProfile);
			datacenter0.sendPriceProfils(PRICE_PROFILS);
			datacenter0.sendVmPriceProfile(vmProfile);
			datacenter0.setTempParamModif(globalParam);
			datacenter0.setPropECpower(0.5f);
			// Called after the VM list and the profiles are sent.
			datacenter0.dataReplicationHS(vmlist, filelist);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} 

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter0;
	} // end createDatacenter

	/** Method getGaParam
	 * <p>
	 *  
	 * <li> : Reads globalParam from the parameter file of the Genetic Algorithm strategy 	</li>
	 * <li> : If modify is set, writes the shifted parameters back to the same file	</li>
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		try {
			FileReader 		original_variable_reader	= 	new 	FileReader		(	new  File(	 GaParamFile				));
			BufferedReader 	original_buffered_reader	= 	new		BufferedReader				(	original_variable_reader	);
			String 			sCurrentLine				= 	original_buffered_reader.readLine()			;
			original_buffered_reader.close();
			String[] paramValue							= 	sCurrentLine == null ? new String[0] : sCurrentLine.split(",")						;
			// Only the first line is read, and the file may hold at most two values, the size of
			// globalParam. An empty file leaves globalParam as it is.
			for (int i=0; i<paramValue.length; i++) {
				globalParam[i] 	= Double.parseDouble(paramValue[i])		;
			}
		} catch (FileNotFoundException e) {
			System.out.println(		"Original Variable File: "  
					+ GaParamFile 
					+ "\n"
					+ "Placed normally in: "
					+ root_path_directory + "input/" 
					+ "\nIs not found"
					);
			e.printStackTrace(); 
		} catch (IOException	e) {
			System.out.println("Cannot access to the file:" 
					+ GaParamFile
					+ "\n"
					+ "Placed in: "
					+ root_path_directory + "input/" 
					);
			e.printStackTrace(); 
		}
		// This still runs when the read failed, so it writes 0.0-0.05 and 0.0+0.05 (or values left
		// from an earlier read) to the file.
		if (modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				// Shifts the first parameter down by 0.05 and the second up by 0.05, overwriting
				// the file, so each modified read moves the pair further, e.g. 0.5,0.5 becomes
				// 0.45,0.55.
				paramModifier.append(
						Double.toString(globalParam[0]-0.05)
						+ ","
						+ Double.toString(globalParam[1]+0.05)
						);
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	} // getGaParam
	
	/** Method getcoeffObjFun
	 * <p>
	 *  
	 * <li> : Reads the objective function coefficients coeffGaObjFun and coeffGrObjFun from their files 	</li>
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			FileReader 		original_variable_reader	= 	new 	FileReader		(	new  File(	 coeffGaFile					));
			BufferedReader 	original_buffered_reader	= 	new		BufferedReader				(	original_variable_reader		);
			String 			sCurrentLine				= 	original_buffered_reader.readLine()				;
			original_buffered_reader.close();
			String[] paramValue							= 	sCurrentLine.split(",")							;
			// At most six coefficients fit in coeffGaObjFun; a longer line overflows the array.
			for (int i=0; i<paramValue.length; i++) {
				coeffGaObjFun[i] 	= Double.parseDouble(paramValue[i])		;
			}
			// Reached only if the Ga file was read without error; a missing Ga file leaves both
			// coefficient arrays unread.
			currentFile = coeffGrFile;
			original_variable_reader	= 	new 	FileReader		(	new  File(	 coeffGrFile					)			);
			original_buffered_reader	= 	new		BufferedReader				(	original_variable_reader		)			;
			sCurrentLine				= 	original_buffered_reader.readLine()										;
			original_buffered_reader.close();
			paramValue					=	sCurrentLine.split(",")													;
			for (int i=0; i<paramValue.length; i++) {
				coeffGrObjFun[i] 		=  	Double.parseDouble(paramValue[i])										;
			}
		} catch (FileNotFoundException e) {
			System.out.println(		"Original Variable File: "  
					+ currentFile 
					+ "\n"
					+ "Placed normally in: "
					+ root_path_directory + "input/" 
					+ "\nIs not found"
					);
			e.printStackTrace(); 
		} catch (IOException	e) {
			System.out.println("Cannot access to the file:" 
					+ currentFile
					+ "\n"
					+ "Placed in: "
					+ root_path_directory + "input/" 
					);
			e.printStackTrace(); 
		}
	} // getcoeffObjFun
	
} // End SA_NRAC_CorrDC_XP3

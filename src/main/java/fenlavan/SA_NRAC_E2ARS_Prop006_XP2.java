/*
 * Runs a batch of 25 CloudSim experiments with one strategy, each with a fresh simulation, broker
 * and datacenter. main first loads experiment variables, five energy profiles and five price
 * profiles, two GA parameters and two sets of objective-function coefficients into static fields,
 * reading CSV files under the root directory's input folder. It then sets up the result files.
 * Each call to simulation maps every VM in vmlist to a profile by region, builds hosts sized from
 * the VM count and creates a DatacenterEOSpea2FFNoBN that receives the VMs, profiles and
 * parameters. It then runs the simulation and writes the datacenter statistics. All runs share the
 * static fields, so the loading in main has to finish before the first simulation.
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

public class SA_NRAC_E2ARS_Prop006_XP2 extends Experience1_Factory {
	
	public SA_NRAC_E2ARS_Prop006_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	/**
	 * Array order fixes the profile ids: power_profil_1.csv is loaded as id 0 and
	 * power_profil_5.csv as id 4.
	 */
	public static String [] energy_profils_files= {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv","power_profil_5.csv"};
	public static String []  	price_profils_files 			= {	"price_profil_1.csv", 
																	"price_profil_2.csv", 
																	"price_profil_3.csv", 
																	"price_profil_4.csv", 
																	"price_profil_5.csv"};
	/**
	 * Maps a VM id to a profile index. createVmProfile fills it, and the datacenter receives it
	 * for both energy and price.
	 */
	public static HashMap <Integer, Integer>						vmProfile 						= new HashMap<>();
	public static HashMap <Integer, Double []>						ENERGY_PROFILS 						= new HashMap<>();	
	public static HashMap <Integer, Double []>						PRICE_PROFILS 						= new HashMap<>();
	
	public static String								tempParamGaFile 				= 	"optiParam/param.csv"; 
	/**
	 * Filled from the first line of param.csv by getGaParam and handed to the datacenter through
	 * setTempParamModif.
	 */
	public static double []								globalParam 					= 	new double [2];
	
	public static String								tempCoeffGaFile 				= 	"optiParam/coeffGa.csv"; 
	/**
	 * Takes up to six values from the first line of coeffGa.csv; slots past the end of that line
	 * stay zero.
	 */
	public static double [] 							coeffGaObjFun 					= 	new double [6];

	
	public static String								tempCoeffGrFile 				= 	"optiParam/coeffGr.csv"; 
	public static double []  							coeffGrObjFun 					= 	new double [6];
	
	/**
	 *	@param args the command line arguments
	 */
	public static void main(String[] args) {
		
		// The instance is not kept; the code below reads root_path_directory, original_file_name
		// and strategyName as static fields.
		new ExperimentTemplate(
				System.getProperty("user.dir")+"/experience/",
				"Var_XP_2", "E2ARS1N");	
		int i = 0;		
		String [] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		// Both profile loaders use these two arguments only in error messages; their file paths
		// come from root_path_directory.
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		// A missing GA or coefficient file is reported inside these readers and not rethrown, so
		// the batch goes on with the affected arrays left at zero.
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run result path comes from the global one, so a name Global_Result_X becomes
		// Result_X. createDatacenter then appends _<run>.csv to it.
		result_file = global_result_file.replaceAll("Global_Result_","Result_");
		updateVersionResultFile(result_file, valuesVariable);
		// Nombre maximum de simulation effectuees
		final 	int 										evals 							=	25;

		// Runs are sequential and share static state. A failure in one run is caught inside
		// simulation, so the next run still starts.
		for (i = 0; i < evals ; i++)  simulation(i);
	}
	
	public static void simulation(int i) {
		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int 										num_user 					= 	1;   // Nombre d'utilisateur
			Calendar 									calendar 					= 	Calendar.getInstance(); 	// Calendrier du temps
			boolean 									trace_flag 					= 	false; 		// Tracage des evenements de CloudSim

			// Initialisaiton de la simulation
			CloudSim.init(num_user, calendar, trace_flag);

			// Create Broker
			DatacenterBrokerEO broker 					= createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker  				= setupDistributions(broker);
			// Rebuilt from vmlist on every run. Nothing here clears the map, so an id from an
			// earlier run stays unless a VM with the same id overwrites it.
			createVmProfile();
			// Only the first run creates the network topology; later runs make no further call.
			if(i == 0) createNetworkTopology();
			
			// Create Datacenter
			DatacenterEO datacenter0 					= createDatacenter(strategyName, i);

			// Create the Cloudlets
			addingFutureCloudlets(clBroker, broker, datacenter0);
			// Starts the simulation
			CloudSim.startSimulation();

			// Final step: Write results when simulation is over
			CloudSim.stopSimulation();
			// Statistics are written only after stopSimulation, once the run's events are over.
			writeDatacenterStats(datacenter0);
			} catch (Exception e) {
				// Any failure ends only this run, including the RuntimeException rethrown by
				// createDatacenter or the profile loaders.
				e.printStackTrace();
				Log.printLine("Unwanted errors happen");
			}
	}
	
	public static void getCoeffObjFun(String [] valuesVariable ) {
		
	}
	
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		// This overwrites the shared static path field, and getPriceProfils overwrites it again
		// with its own folder.
		original_profils_path_file 	= 	root_path_directory + "input/power_profils/";
		int profilId = 0;
		try {
			for ( String file : energy_profils_files ) {
				int valueIndex = 0;
				String profil_path_file	= original_profils_path_file + file; 
				FileReader original_variable_reader 		= 	new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader 	=	new BufferedReader(original_variable_reader);
				String sCurrentLine;		
				// There are 25 fixed slots. A file with fewer lines leaves trailing null entries,
				// and a 26th line throws ArrayIndexOutOfBoundsException, which is not caught here.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// Only the second comma-separated field is parsed, so a line "3,120.5" stores
					// 120.5. A line without a comma throws ArrayIndexOutOfBoundsException.
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues) ;
					valueIndex++;
				}
				original_buffered_reader.close();
			// A missing file stops the run.
			ENERGY_PROFILS.put(profilId, energyValues);
			profilId++;
			}			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: "
					+ new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: "
					+ new_root_path_directory);
			e.printStackTrace();
		}
	}	
	
	/**
	 * Parses the same way as getEnergyProfils, but keeps 6 values per profile instead of 25. Ids 0
	 * to 4 follow the order of price_profils_files.
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file 	= 	root_path_directory + "input/price_profils/";
		int profilId = 0;
		try {
			for ( String file : price_profils_files ) {
				int valueIndex = 0;
				String profil_path_file	= original_profils_path_file + file; 
				FileReader original_variable_reader 		= 	new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader 	=	new BufferedReader(original_variable_reader);
				String sCurrentLine;		
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues) ;
					valueIndex++;
				}
				original_buffered_reader.close();
			PRICE_PROFILS.put(profilId, priceValues);
			profilId++;
			}			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: "
					+ new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: "
					+ new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	
	
	public static void createVmProfile() {
		for(Vm vm : vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the index in 0..4 even for negative regions: region 7 gives 2 and
			// region -1 gives 4. One index serves both energy and price, as both file lists have
			// five entries.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		org.cloudbus.cloudsim.File file;
		int file_size;
		// Sizes cycle min, mid, max; e.g. min 10 and max 100 give a mid of 55, the rounded mean.
		int[] sizeFileList = new int[] {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f), FILE_SIZE_MAX};
		for (int i = 0; i < NB_FILE; i++) {
			// Sizes cycle by index, so files 0, 1, 2 and 3 get min, mid, max and min.
			file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			try {
				file = new org.cloudbus.cloudsim.File(createFilename(i), file_size);
			} catch (ParameterException e) {
				// A rejected file is stored as null, so the list still gets one entry per index
				// and position i stays aligned with createFilename(i).
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	}

	/**
	 * Builds hosts so that each one can hold VM_PER_HOST VMs. Each host gets one Pe of VM_MIPS per
	 * VM and bandwidth of VM_BW times VM_PER_HOST, with RAM and disk taken as the per-host
	 * constants.
	 */
	public static DatacenterEO createDatacenter(String name, int run) {
		// Here are the steps needed to create a Datacenter:
		// 1. We need to create a list to store the hosts
		List<Host> 										hostList 					= 	new ArrayList<>();
		// Each Pe gets one VM's MIPS, VM_MIPS.
		int mips 										= 	VM_MIPS;
		int ram 										= 	HOST_RAM;
		long storage 									= 	HOST_HDD;
		int bw 											= 	VM_BW * VM_PER_HOST;
		// One host per group of VM_PER_HOST VMs, one Pe per VM
		for (int i = 0; i < (int) Math.ceil((double) VM_COUNT / VM_PER_HOST) ; i++) {
			List<Pe> 									peList 						= 	new ArrayList<>();		
			for (int j = 0; j < VM_PER_HOST; j++ ) {
				 // Pe ids restart at 0 on every host.
				 peList.add(new Pe(j , new PeProvisionerSimple(mips)));
			}				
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
		//    properties of a data center: architecture, OS, list of
		//    Machines, allocation policy: time- or space-shared, time zone
		//    and its price (G$/Pe time unit).
		String 											arch 						= 	"x86";      		// System architecture
		String 											os 							= 	"Linux";          	// Operating system
		String 											vmm 						= 	"Xen";
		double 											time_zone 					= 	10.0;         		// Time zone this resource located
		double 											cost 						= 	3.0;              	// The cost of using processing in this resource
		double 											costPerMem 					= 	0.05;		  		// The cost of using memory in this resource
		double 											costPerStorage 				= 	0.001;	  			// The cost of using storage in this resource
		double 											costPerBw 					= 	0.0;            	// The cost of using bw in this resource
		DatacenterCharacteristics characteristics 	= 	new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
		// 6. Finally, we need to create a Datacenter object.
		DatacenterEOSpea2FFNoBN 							datacenter 					= 	null;
		try {
			// The run index goes into both the datacenter name and the result file, so run 3
			// writes to result_file followed by _3.csv.
			datacenter = new DatacenterEOSpea2FFNoBN( name + run, characteristics,
				new VmAllocationPolicySimple(hostList), 
				0,
				VM_PER_HOST, true,
				result_file + "_" + run + ".csv");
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
			// The same vmProfile map goes to the energy and the price settings, so a VM uses the
			// energy profile and the price profile with the same index.
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower((float) .5);
			// The cast applies to 1 before the division, so this is float division giving 0.0625,
			// not integer division giving 0.
			datacenter.setFFNoBnProp((float) 1/16);
			datacenter.dataReplicationHS(vmlist, filelist);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter; 	
	}	
	
	/**
	 * Loads globalParam from the first line of param.csv. With modify set, it then rewrites the
	 * file with the first value lowered by 0.05 and the second raised by 0.05, so a file reading
	 * 0.5,0.5 reads about 0.45,0.55 next time. The rewrite uses the in-memory values, so if the
	 * file was missing on the first call they are still zero and the new file gets -0.05,0.05.
	 * main calls it with modify false.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String 	GaParamFile 					=	root_path_directory +	"input/" + tempParamGaFile;
		try {
			FileReader original_variable_reader 		= 	new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader 	=	new BufferedReader(original_variable_reader);
			// Only the first line is read; more than two values overflow globalParam, and an empty
			// file leaves it as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String [] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: "
					+ root_path_directory + "input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: "
					+ root_path_directory + "input/");
			e.printStackTrace();
		}
		if(modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the first line of the GA coefficient file and then the first line of the GR file into
	 * their six-slot arrays. currentFile tracks which file is open so the error message names the
	 * right one. If the GA file is missing, the GR file is not read at all. An empty file makes
	 * readLine return null and split throw NullPointerException, which neither catch handles, so
	 * it reaches main.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException{
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader 		= 	new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader 	=	new BufferedReader(original_variable_reader);
			String [] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			currentFile = coeffGrFile;
			original_variable_reader 		= 	new FileReader(new File(coeffGrFile));
			original_buffered_reader 	=	new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: "
					+ root_path_directory + "input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: "
					+ root_path_directory + "input/");
			e.printStackTrace();
		}
	}
}

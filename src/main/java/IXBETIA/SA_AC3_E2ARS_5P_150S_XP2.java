package IXBETIA;

import FenleDor.DatacenterE2ARSCC;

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

public class SA_AC3_E2ARS_5P_150S_XP2 extends Experience2_Factory {
	
	public SA_AC3_E2ARS_5P_150S_XP2(String root_path_directory, String original_file_name, String strategyName) {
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
		// Setup to get experiment values
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_2", "Perf_5_150");
		int i = 0;
		
		// File reading
		String[] valuesVariable = Experience2_Factory.getOriginalVariables(root_path_directory, original_file_name); 
		// The experiment values must be loaded before the profiles, because the profile readers
		// use root_path_directory.
		experimentSetup(valuesVariable); // Update of experiment setup with current values 
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		
		// If a parameter file is missing, the message is printed and the run continues with the
		// arrays at their default zeros.
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
				
		System.out.println("Starting Exemple File Management");
		global_result_file = Experience2_Factory.initGlobalResultFile(root_path_directory, strategyName,original_file_name);
		// The per-run result file name is derived from the global one by swapping its prefix.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");		
		Experience2_Factory.updateVersionResultFile(result_file, valuesVariable); //Update and save value of parametre used in the version of the file 
		
		// Each of the 25 runs reinitialises CloudSim, and the run index is appended to the
		// datacenter name and to its result file.
		for (i=0; i < 25; i++) { 
			simulation(i);
		}		
	}

	public static void simulation(int i) {
		try {
			// First step: Initialize the CloudSim package. It should be called before
			// creating any entities.
			// Call before attaching the broker for static Grid entities discovery
			System.out.println(i);
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			createVmProfile();
			
			// The network topology is built only on the first run and reused by the later ones.
			if (i == 0) {
				createNetworkTopology();
			}
			// Create data center
			DatacenterEO datacenter = createDatacenter(strategyName,i);
			
			// Create future cloudlets
			addingFutureCloudlets(clBroker, broker, datacenter);
			
			// Fifth step: Starts the simulation
			CloudSim.startSimulation();

			// Final step: Stop Simulation
			CloudSim.stopSimulation();

			// Final step: Print parallel simulation results
			
			writeDatacenterStats(datacenter);
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}
		
	// Saving data from csv 
	public static void getEnergyProfils (String new_root_path_directory, String new_original_file_name) {
				
		original_profils_path_file = root_path_directory+"input/power_profils/";
		int profilId =0;
		
		try {			
			for (String file : energy_profils_files) {
				int valueIndex = 0;
				
				String profil_path_file = original_profils_path_file+file;
				try (FileReader original_variable_reader = new FileReader(new File(profil_path_file));
						BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
				String varValues;
				String sCurrentLine;
				// Each power profile holds at most 25 values. A 26th line throws
				// ArrayIndexOutOfBoundsException, which the IOException handlers do not catch, and
				// a shorter file leaves the trailing slots null.
				Double[] energyValues = new Double[25];
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					
					// Only the second comma-separated column is kept, so any line without a comma,
					// including a blank one, throws.
					varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex +=1;
					
				}
				
				// The profile id follows the array order, so power_profil_1.csv is id 0, matching
				// the index built in createVmProfile.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId += 1;
				}
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();			
		}			
	}
// Saving data from csv 
public static void getPriceProfils (String new_root_path_directory, String new_original_file_name) {
			
			original_profils_path_file = root_path_directory+"input/price_profils/";
			int profilId =0;
			
			try {			
				for (String file : price_profils_files) {
					int valueIndex = 0;
					
					String profil_path_file = original_profils_path_file+file;
					try (FileReader original_variable_reader = new FileReader(new File(profil_path_file));
							BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
					String varValues;
					String sCurrentLine;
					// Each price profile holds at most 6 values. More lines throw past the
					// IOException handlers, and fewer leave null slots.
					Double[] priceValues = new Double[6];
					
					while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
						
						varValues = sCurrentLine.split(",")[1];
						priceValues[valueIndex] = Double.parseDouble(varValues);
						valueIndex +=1;
						
					}
					
					PRICE_PROFILS.put(profilId, priceValues);
					profilId += 1;
					}
				}
				
			} catch (FileNotFoundException e) {
				System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
				e.printStackTrace();
				throw new RuntimeException(e);
			} catch (IOException e) {
				System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
				e.printStackTrace();			
			}			
		}
	
	public static void createVmProfile() {
		
		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the index in 0..4 even for a negative region (region -1 gives 4), and
			// the same index later selects both the energy and the price profile of the VM.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			// vmProfile is static and never cleared, so entries from earlier runs stay unless a VM
			// with the same id overwrites them.
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	/**
	 * Creates the list of files. 
	 * */
	protected static List<org.cloudbus.cloudsim.File> createFile() {

		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		// Sizes cycle min, middle, max. With min 10 and max 20 the list is 10, 15, 20, and file i
		// = 4 gets 15.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};

		for(int i=0;i<NB_FILE;i++) {
			
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			
			org.cloudbus.cloudsim.File file = null ;
			
			try {
				// The name is "rel", a letter from i mod 26 and a digit from i / 26, so i = 27
				// gives "relB1"; from the 261st file on, relA10.
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
				} 
			catch (ParameterException e) {
				e.printStackTrace();
				}
			// If the File constructor fails, a null entry is still added, so the list length
			// always equals NB_FILE.
			fileList.add(file);
			}
		return fileList;
	}

	/**
	 * Creates the datacenter.
	 * 
	 * @return the datacenter
	 */
	public static DatacenterEO createDatacenter(String name, int run) {

		// Here are the steps needed to create a Datacenter:
		// 1. We need to create a list to store the hosts. This list is passed
		// to the constructor of the
		// Datacenter
		// 2. A Machine contains one or more PEs or CPUs/Cores.
		// 3. Create PEs and add these into a list.
		// 4. Create Hosts with their id and list of PEs and add them to the
		// list of machines.
		// 5. Assign datacenter policies.
		// 6. Finally, we need to create a Datacenter object.

		List<Host> hostList = new ArrayList<Host>();
		// Each host gets VM_PER_HOST PEs, each rated at VM_MIPS. With 1000 MIPS and
		// 4 VMs per host, every PE gets 1000.
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW*VM_PER_HOST;

		for (int i = 0; i < (int) Math.ceil((double) VM_COUNT / VM_PER_HOST); i++) {

			List<Pe> peList = new ArrayList<Pe>();

			for (int j = 0; j < VM_PER_HOST; j++) {

				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}

			hostList.add(new Host(i, new RamProvisionerSimple(ram),
					new BwProvisionerSimple(bw), storage, peList,
					new VmSchedulerTimeShared(peList)));
		}

		String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";

		double time_zone = 10.0; // time zone in which the resource is located
		double cost = 3.0;// the cost of using processing in this resource
		double costPerMem = 0.05;// the cost of using memory in this resource
		double costPerStorage = 0.001;// the cost of using storage in this resource
		double costPerBw = 0.0;// the cost of using bw in this resource

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem,
				costPerStorage, costPerBw);

		// Set Datacenter with the chosen allocation policy
		DatacenterE2ARSCC datacenter = null;
		
		try {
			// Each run writes to its own file, for example "<result_file>_3.csv" for run 3.
			datacenter = new DatacenterE2ARSCC(name+run, characteristics, 
					new VmAllocationPolicySimple(hostList), 0.0, VM_PER_HOST, true, result_file+"_"+run+".csv");
			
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
			// vmProfile is sent both as the energy mapping and as the price mapping, so a VM's
			// energy and price profiles always share one index.
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);		
			datacenter.sendVmPriceProfile(vmProfile);
			datacenter.updateSloChart(0.05, 150);
			datacenter.setSloChartSampleSize(150);
			datacenter.setTempParamModif(globalParam);
			//EO State 
			datacenter.setPropECpower((float) 0.5);
			
			// Replication runs last, after the VMs, profiles and costs have been handed to the
			// datacenter.
			datacenter.dataReplicationHS(vmlist, filelist);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}

	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		
		try {
			try (FileReader original_variable_reader = new FileReader(new File(GaParamFile));
					BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
			// Only the first line is read. globalParam has 2 slots, so a third value throws, and
			// an empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			for (int i=0; i<paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
				}
			}

			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+
					root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+
					root_path_directory+"input/");
			e.printStackTrace();			
		}	
		
		
		// With modify set, the file is overwritten with the first value lowered by 0.05 and the
		// second raised by 0.05, so "0.5,0.5" becomes "0.45,0.55". main passes false, so the file
		// is only read.
		if (modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile,false);
				
				
				ArrayList<String> firstLine = new ArrayList<String>();
						
				firstLine.add(Double.toString(globalParam[0]-0.05));
				firstLine.add(Double.toString(globalParam[1]+0.05));
				
				paramModifier.append(firstLine.get(0)+","+firstLine.get(1));
				
				
				paramModifier.close();
				
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
	}
	
	
	private static void getcoeffObjFun()throws FileNotFoundException {
		
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		// Reading GA coefficients, then GR coefficients
		try {
			try (FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
					BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
			// Up to 6 coefficients are read from the first line, and a seventh throws.
			String[] paramValue = (original_buffered_reader.readLine()).split(",");
			for (int i=0; i<paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			}
			
			// The GR file is read only after the GA file succeeds. Its errors are reported under
			// the GR file name.
			currentFile = coeffGrFile;
			try (FileReader original_variable_reader = new FileReader(new File(coeffGrFile));
					BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
			String[] paramValue = (original_buffered_reader.readLine()).split(",");
			for (int i=0; i<paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			}							
	
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+
					root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+
					root_path_directory+"input/");
			e.printStackTrace();			
		}	
						
	}
	
}

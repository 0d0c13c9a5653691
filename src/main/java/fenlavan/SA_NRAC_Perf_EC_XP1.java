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

public class SA_NRAC_Perf_EC_XP1 extends Experience1_Factory {

	public SA_NRAC_Perf_EC_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	public static String [] energy_profils_files= {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	public static String [] price_profils_files= {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	public static HashMap<Integer, Integer> vmProfile= new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS= new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS= new HashMap<Integer, Double[]>();
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam= new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun= new double[6];
	public static String tempCoeffGrFile= "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun= new double[6];
	
	public static void main (String [] Args) {
	
		
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_1", "PerfEC");
		
		int i=0;
		
		//_________________________________________________________________________________________________________Original Variables
		
		String[] valuesVariable= Experience1_Factory.getOriginalVariables(root_path_directory, original_file_name);
		
		//_________________________________________________________________________________________________________Setting the experiment 
		
		experimentSetup(valuesVariable);
		
		//_________________________________________________________________________________________________________Getting the Energy and Price Profils
		
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			// Passing false leaves the parameter file unchanged; with true the file would be
			// rewritten after each read, moving the first value down by 0.05 and the second up by
			// 0.05.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		//_________________________________________________________________________________________________________beginning of the simulation
		System.out.println("Starting "+"Exemple File Management");
		
		/*initalize the file*/
		
		global_result_file= Experience1_Factory.initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run result file shares the global file's path, differing only in the
		// "Global_Result_" prefix being changed to "Result_".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		
		/*and add lines in the file*/
		
		Experience1_Factory.updateVersionResultFile(result_file, valuesVariable);
		
		// The 25 runs share all static state, including the profiles, globalParam and the
		// coefficients loaded once above.
		for (i=0; i<25; i++) {
			simulation(i);
		}
	}

	public static void simulation(int i) {
		// Any failure is printed and swallowed, so the loop goes on to the next run.
		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package.
			int num_user = 1;   // number of grid users
			java.util.Calendar calendar = java.util.Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker= createBroker("Final_Broker", i);

			CloudletFileBrokerEO clBroker= Experience1_Factory.setupDistributions(broker);
			
			// Profiles are rebuilt every run because vmlist may be recreated by
			// setupDistributions; entries from earlier runs stay in the static map unless a new VM
			// takes the same id.
			createVmProfile();
			// The network topology is built only in the first run and kept for later runs, so runs
			// after run 0 depend on run 0 having reached this line.
			if(i==0) {createNetworkTopology();}
			
			DatacenterEO datacenter = createDatacenter(strategyName, i);
			
			Experience1_Factory.addingFutureCloudlets(clBroker, broker, datacenter);
			
			// Sixth step: Starts the simulation
			CloudSim.startSimulation();

			CloudSim.stopSimulation();

			// Final step: write the datacenter statistics
			Experience1_Factory.writeDatacenterStats(datacenter);
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
		
	}

	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}

	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		// The path is built from the inherited root_path_directory; the parameters are used only
		// in the error messages.
		original_profils_path_file= root_path_directory+"input/power_profils/";
		String profil_path_file;
		String energy_power_value[];

        String varValues;
        String sCurrentLine;
        
        Double[] energyValues;
        int valueIndex;
        int profilId=0;
        
		try { 
                
			for (String file: SA_NRAC_Perf_EC_XP1.energy_profils_files){
				valueIndex=0;
				profil_path_file= original_profils_path_file+file;
				FileReader original_variable_reader= new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader=new BufferedReader(original_variable_reader);
				// Each profile file must hold at most 25 lines, one value per line in the second
				// comma field; a 26th line throws ArrayIndexOutOfBoundsException, and a file with
				// fewer lines leaves the trailing slots null.
				energyValues= new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null){
					energy_power_value = sCurrentLine.split(",");
	                varValues = energy_power_value[1];
					energyValues[valueIndex]=Double.parseDouble(varValues);
					valueIndex+=1;
				}
				original_buffered_reader.close();
				// Profile ids follow the order of energy_profils_files, so id 0 is
				// power_profil_1.csv; reordering the array remaps every VM's profile.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId +=1;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name +"\nPlaced normally in: "+new_root_path_directory+ "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name +"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file= root_path_directory+"input/price_profils/";
		String profil_path_file;
		String lineFields[];

        String varValues;
        String sCurrentLine;
        
        Double[] priceValues;
        int valueIndex;
        int profilId=0;
        
		try { 
                
			for (String file: SA_NRAC_Perf_EC_XP1.price_profils_files){
				valueIndex=0;
				profil_path_file= original_profils_path_file+file;
				FileReader original_variable_reader= new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader=new BufferedReader(original_variable_reader);
				// Price profiles hold at most 6 lines, unlike the 25 slots of energy profiles; a
				// longer file throws ArrayIndexOutOfBoundsException, and shorter ones leave null
				// slots.
				priceValues= new Double[5+1];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null){
					lineFields = sCurrentLine.split(",");
	                varValues = lineFields[1];
					priceValues[valueIndex]=Double.parseDouble(varValues);
					valueIndex+=1;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId +=1;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name +"\nPlaced normally in: "+new_root_path_directory+ "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name +"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}

	public static void createVmProfile() {
		int vmId;
		int chosenProfile;
		for (Vm vm: vmlist) {
			vmId= vm.getId();
			// floorMod keeps the index in 0..4 even for a negative region, e.g. region -1 gives
			// profile 4 and region 7 gives profile 2.
			chosenProfile= Math.floorMod(vm.getRegion(), price_profils_files.length);
			
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	/**
	 * Creates the Temporary Files
	 *
	 * @return list of files
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList= new ArrayList<org.cloudbus.cloudsim.File>();
		org.cloudbus.cloudsim.File file = null;
		
		String Lettres="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		int file_size;
		int [] sizeFileList= {	FILE_SIZE_MIN
								, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f)
								, FILE_SIZE_MAX};
		
		for (int i = 0; i < NB_FILE; i++) {
			
			// Sizes cycle min, mid, max by file index, e.g. with min 10 and max 30 the sizes run
			// 10, 20, 30, 10 and so on.
			file_size= sizeFileList [Math.floorMod(i, sizeFileList.length)];
			
            try {
				// Names take a letter from i%26 and a digit from i/26, e.g. i=27 gives "relB1";
				// from the 261st file on, relA10.
				file = new org.cloudbus.cloudsim.File ("rel"+ Lettres.charAt(i%26) + Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				// A file whose parameters are rejected is still added as null, so the list always
				// holds NB_FILE entries and callers must allow null entries.
				file = null;
				e.printStackTrace();
			}
            
            fileList.add(file);
            }
		return fileList;
	}

	// Here are the steps needed to create the datacenter:
	// 1. We need to create a list to store one or more Hosts.
	// 2. A Machine contains one or more PEs or CPUs/Cores.
	// 3. Create PEs and add these into a list.
	// 4. Create Host and add those into the list.
	// 5. Create a DatacenterCharacteristics object that stores the properties
	// of a data center: architecture, OS, list of Machines, time zone and its price.
	// 6. Create the datacenter with a VmAllocationPolicySimple.
	public static DatacenterEO createDatacenter(String name, int run) {

		// 1. We need to create a list to store our machine
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores.

		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW*VM_PER_HOST;
		// VM_COUNT is divided as a double, so ceil rounds up: 10 VMs at 4 per host give
		// 3 hosts, and the leftover VMs get a host of their own.
		for(int i = 0; i < (int)Math.ceil((double) VM_COUNT/VM_PER_HOST); i++){
			List<Pe> peList = new ArrayList<Pe>();

			// 3. Create PEs and add these into a list.
			for(int j = 0; j < VM_PER_HOST; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips))); // need to store Pe id and MIPS Rating
			}

			//4. Create Host with its id and list of PEs and add them to the list of machines
			hostList.add(new Host( i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw),
					storage, peList, new VmSchedulerTimeShared(peList)));
		}

		// 5. Create a DatacenterCharacteristics object that stores the
		// properties of a data center: architecture, OS, list of
		// Machines, time zone and its price (G$/Pe time unit).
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
		try
		{
			datacenter = new DatacenterEOSpea2FFNoBN(
					name + run
					, characteristics
					, new VmAllocationPolicySimple(hostList)
					, 0
					, VM_PER_HOST
					, true
					, result_file + "_" + run + ".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);

			//create the list of vm in ecosystem
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			// The same vmProfile map sets both the energy and the price profile of each VM, so
			// both profile arrays must keep the same length and order.
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			
			datacenter.setTempParamModif(globalParam);			
			datacenter.setPropECpower(0.8f);
			datacenter.dataReplicationHS(Experience1_Factory.vmlist,Experience1_Factory.filelist);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
	
	private static void getGaParam (boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		String paramValue[];

        String paramValueLine;
		try { 
				FileReader original_variable_reader= new FileReader(new File(GaParamFile));
				BufferedReader original_buffered_reader=new BufferedReader(original_variable_reader);
				paramValueLine = original_buffered_reader.readLine();
				original_buffered_reader.close();
				paramValue= paramValueLine == null ? new String[0] : paramValueLine.split(",");
				
				// Only the first line is read, and it must hold at most 2 comma-separated values;
				// a third value throws ArrayIndexOutOfBoundsException, which the IOException
				// handler does not catch.
				for (int i=0; i<paramValue.length; i++) {
					globalParam[i]=Double.parseDouble(paramValue[i]);
				}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile +"\nPlaced normally in: "+root_path_directory+"input/"+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile +"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		if (modify) {
			try {
				FileWriter paramModifier= new FileWriter(GaParamFile,false);
				// The new values come from the globalParam just read, e.g. 0.6,0.4 becomes
				// 0.55,0.45, so every call with modify set drifts the stored pair further.
				paramModifier.append(Double.toString(globalParam[0]-.05)+","+Double.toString(globalParam[1]+.05));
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
		String paramValue[];

        String paramValueLine;
		try { 
				FileReader original_variable_reader= new FileReader(new File(coeffGaFile));
				BufferedReader original_buffered_reader=new BufferedReader(original_variable_reader);
				paramValueLine = original_buffered_reader.readLine();
				original_buffered_reader.close();
				paramValue= paramValueLine.split(",");
				
				// The coefficient files must hold at most 6 values on their first line, matching
				// the size of coeffGaObjFun and coeffGrObjFun.
				for (int i=0; i<paramValue.length; i++) {
					coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
				}
				
				currentFile = coeffGrFile;
				original_variable_reader= new FileReader(new File(coeffGrFile));
				original_buffered_reader=new BufferedReader(original_variable_reader);
				paramValueLine = original_buffered_reader.readLine();
				original_buffered_reader.close();
				paramValue= paramValueLine.split(",");
				
				for (int i=0; i<paramValue.length; i++) {
					coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);
				}
				
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile +"\nPlaced normally in: "+root_path_directory+"input/"+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile +"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	}

}

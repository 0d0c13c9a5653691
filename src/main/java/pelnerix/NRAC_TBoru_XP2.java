package pelnerix;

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
import java.util.List;

import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplate;
import setup.VmAllocationPolicySimpleHetBoru;
import setup.VmForBoruEC;

import torriLor.DatacenterSLO;
import torriLor.DatacenterSLOBoruUnTh;

/**
 * Experiment driver for the Boru datacenter, running five independent CloudSim simulations with
 * region-aware VMs.
 */
public class NRAC_TBoru_XP2 extends Experience2_FactoryBoru{
	public NRAC_TBoru_XP2(String root_path_directory, String original_file_name,String strategyName) {
		super(root_path_directory,original_file_name,strategyName);
	}

	// Parameter and objective-function coefficient files, relative to the input directory
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Read for parity with the other drivers; nothing in this class passes these coefficients to
	 * the datacenter.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	

	public static void main(String[] args) {
		
		new ExperimentTemplate(
			System.getProperty("user.dir")+"/experience/",
			"Var_XP_2",
			"Boru"
		);
	
	int i = 0;
	
	String valuesVariable[] = getOriginalVariables(root_path_directory, original_file_name);
	experimentSetup(valuesVariable);

	allProfils(root_path_directory,original_file_name);
	try {
		// With false the parameter file is only read, never rewritten.
		getGaParam(false);
		getcoeffObjFun();
	} catch (FileNotFoundException e) {
		e.printStackTrace();
	}

	System.out.println("Starting Exemple File Management");
	fileManagement();
	
	
	updateVersionResultFile(result_file,valuesVariable);
	
	// Five runs; each writes to its own result file suffixed with the run index.
	for (i=0;i<5;i++) {
		simulation(i);
	}
	
	}
	
	
	/**
	 * One full simulation; exceptions are printed and swallowed so the loop continues with the
	 * next run.
	 */
	public static void simulation(int i) {		
		try {
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			System.out.println(i);

			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the Cloudsim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			createVmProfile();
			// The topology is created only once, on run 0, and shared by the later runs.
			if (i==0) {
				createNetworkTopology();
			}
			// Must follow createVmProfile, since the datacenter receives vmProfile for its energy
			// and price lookups.
			DatacenterSLO datacenter= createDatacenter(strategyName,i); //Composé de plusieurs host qui sont composé de vm
			
			// Adding Cloudlets in broker and dataStorageBroker
			addingFutureCloudlets(clBroker,broker,datacenter);
			
			CloudSim.startSimulation();
			CloudSim.stopSimulation();

			//Final step: Print results when simulation is over
			writeDatacenterStats(datacenter);
			}
		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}

		
	} // Fin du simulateur

	
	// Each VM gets the price/energy profile of its region
	public static void createVmProfile() {
		for (Vm vm : vmlistBoru) {
			int vmId = vm.getId();
			// floorMod keeps the index in 0 to length-1 even for a negative region, e.g. -1 with 3
			// files gives 2; zero profile files would throw ArithmeticException.
			int chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length);
			vmProfile.put(vmId,chosenProfile);
		}
	}
	
	
	/**
	 * Builds the Boru datacenter with region and per-datacenter counts, then loads files, database
	 * ids, VMs and cost and energy profiles. Construction
	 * or configuration failures are rethrown, so the caller skips the run.
	 */
	public static DatacenterSLO createDatacenter(String name,int run) {
		// Here are the steps needed to create a DataCenter.
		
		//We need to create a list to store
		//our machine
		List<Host> hostList = createHosts();
		List<Vm> tempVmList = new ArrayList<Vm>();
		List<VmForBoruEC> tempVmBoruList = new ArrayList<VmForBoruEC>();
		for (Vm tpVm : vmlistBoru) {
			tempVmList.add(tpVm);
			// The cast requires every entry of vmlistBoru to be a VmForBoruEC, otherwise
			// ClassCastException aborts the datacenter build.
			tempVmBoruList.add((VmForBoruEC) tpVm);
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
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
	                arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
		

		DatacenterSLOBoruUnTh datacenter = null;
		try {
			datacenter = new DatacenterSLOBoruUnTh(name+run, characteristics, new VmAllocationPolicySimpleHetBoru(hostList), 
					0, VM_PER_HOST, REGION_PER_CLOUD, DC_PER_REGION, VM_PER_DC,true,result_file+"_"+run+".csv");

			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			// Files and database ids are sent before the VMs, matching the order this datacenter
			// is fed in.
			datacenter.sendFile(filelist);
			datacenter.sendDBId(tempVmBoruList);
			datacenter.sendVms(tempVmList);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return datacenter;
	}
	
	/**
	 * Same reader as the other drivers: only the first line is parsed, and more than two fields
	 * overflow globalParam.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;

		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			String paramVal = original_buffered_reader.readLine();
			original_buffered_reader.close();
			String[] paramValue = paramVal == null ? new String[0] : paramVal.split(",");
			for (int i=0;i<(paramValue.length);i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]) ;
			}
		} catch(FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		if (modify) {
			try {
				FileWriter paramModifier;
				paramModifier = new FileWriter(GaParamFile,false);
				// Shifts the pair by 0.05 in opposite directions, e.g. 0.6,0.4 becomes 0.55,0.45.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		

	}

	/**
	 * Loads both coefficient files from their first lines; error messages report the file that
	 * failed.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException{
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;

		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			String paramVal = original_buffered_reader.readLine();
			original_buffered_reader.close();
			String[] paramValue = paramVal.split(",");
			for (int i=0;i<(paramValue.length);i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]) ;
			}
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);

			paramVal = original_buffered_reader.readLine();
			original_buffered_reader.close();
			paramValue = paramVal.split(",");
			for (int i=0;i<(paramValue.length);i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]) ;
			}
		} catch(FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	}

}

package oblelin;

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
import torriLor.DatacenterSLOBoru;

@SuppressWarnings("unused")
public class SA_NRAC_Boru_XP4 extends Experience4_FactoryBoru {
	
	/**
	 * Passes the experiment directory, variable file name and strategy name unchanged to the
	 * parent factory.
	 */
	public SA_NRAC_Boru_XP4(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}


	/** experimentation input parameters for ga opti **/
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds at most two values read from param.csv; getGaParam fills it before any run starts.
	 */
	public static double[] globalParam = new double[2]; 
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Holds at most six objective-function coefficients, read from the first line of coeffGa.csv.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	/**
	 * Holds at most six objective-function coefficients, read from the first line of coeffGr.csv.
	 */
	public static double[] coeffGrObjFun = new double[6];
	
	/** the main function **/
	public static void main(String[] args) 
	{
		// To change the folder of the experimentation, change here the file Directory
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_4","Boru_XP4");
		// Reads the variable file, applies it, and loads the profiles before the GA inputs,
		// because later steps use these shared static values.
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		allProfils(root_path_directory, original_file_name);
		
		try {
			// false keeps param.csv unchanged, so all five runs read the same two values.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		// The result file must be set up before updateVersionResultFile writes the variable values
		// into it.
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);
		// Runs five independent simulations that share the same loaded inputs; each run writes its
		// own result file suffixed with its index.
		for(i =0;i<5;i++) {
			simulation(i);
		}
	}
	
	
	/**
	 * Runs one full CloudSim simulation for run index i. Any exception is printed and the run is
	 * skipped, so the next run still proceeds.
	 */
	public static void simulation(int i) {
		try {

			//First step: Initialize the CloudSim package.
			System.out.println( i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// CloudSim is initialised again on every run, so no entities carry over from an
			// earlier run.
			CloudSim.init(num_user, calendar, trace_flag);

			//Second step: Create Datacenters
			//Datacenters are the resource providers in CloudSim. We need at list one of them to run a CloudSim simulation
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			// The broker has to exist before the distributions that feed it cloudlets.
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			createVmProfile();
			if(i==0) {
				// The network topology is built only on the first run and reused by runs 1 to 4.
				createNetworkTopology();
			}
			
			DatacenterSLO datacenter = createDatacenter(strategyName, i);
			
			
			// Cloudlets are added only after the datacenter exists, because they are tied to it.
			addingFutureCloudlets(clBroker,broker,datacenter);
			
			// Sixth step: Starts the simulation
			CloudSim.startSimulation();

			// Final step: Print results when simulation is over
			CloudSim.stopSimulation();
			// Statistics are written after stopSimulation, so they cover the whole run.
			writeDatacenterStats(datacenter);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	/**
	 * Builds the datacenter for one run, named strategy name plus run index, for example "Boru"
	 * and 2 give "Boru2". Construction or configuration failures are rethrown, so the caller
	 * skips the run.
	 */
	public static DatacenterSLO createDatacenter(String name, int run){
		//We need to create a list to store one or more
		//Machines
		List<Host> hostList = createHosts();
		List<Vm> tempVmList = new ArrayList<Vm>();
		List<VmForBoruEC> tempVmBoruList = new ArrayList<VmForBoruEC>();
		// Each VM in vmlistBoru is cast to VmForBoruEC, so every entry must be of that type or a
		// ClassCastException is raised.
		for (Vm tpVm: vmlistBoru) {
			tempVmList.add(tpVm);
			tempVmBoruList.add(((VmForBoruEC)tpVm));
		}
		// 6. Finally, we need to create a DatacenterCharacteristics object to encapsulate all the
		// details of this data center which was defined above.
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;			// the cost of using bw in this resource
		
		// Create Datacenter Characteristics
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
		DatacenterSLOBoru datacenter = null;
		try {
			// Each run writes to its own CSV, result_file_<run>.csv, so runs do not overwrite each
			// other.
			datacenter= new DatacenterSLOBoru(name+run, characteristics,
					new VmAllocationPolicySimpleHetBoru(hostList), 0, VM_PER_HOST, REGION_PER_CLOUD, DC_PER_REGION,VM_PER_DC,true, result_file+"_"+run+".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			// Files, VMs and profiles are sent only after every cost parameter has been set.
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
	 * Reads the first line of param.csv into globalParam. A line with more than two values
	 * overflows the array. An empty file leaves globalParam as it is. A missing file is only
	 * reported, and globalParam keeps its previous values.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		try
		{
			
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for (int i = 0;i<paramValue.length;i++) {
				globalParam[i]=Double.parseDouble(paramValue[i]);
			}
		}catch (FileNotFoundException e){
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found" );
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		if(modify) {	
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile,false);
				// Overwrites the file with the first value lowered by 0.05 and the second raised
				// by 0.05, for example 0.5,0.3 becomes 0.45,0.35. Only the next read sees the
				// change.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}


	}
	
	/**
	 * Reads the first line of coeffGa.csv and then coeffGr.csv, six values at most each. If
	 * coeffGa.csv is missing, coeffGr.csv is not read at all.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException{
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try
		{
			int i = 0;
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (i = 0;i<paramValue.length;i++) {
				coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
			}
			
			
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (i = 0;i<paramValue.length;i++) {
				coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);
			}
		
		}catch (FileNotFoundException e){
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found" );
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}

	}
}

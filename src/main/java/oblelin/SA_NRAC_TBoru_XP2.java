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
import torriLor.DatacenterSLOBoruUnTh;

/**
 * Runs one experiment setup with the Boru datacenter, built from vmlistBoru rather than vmlist.
 * Static state from the factory is filled in main before the simulation runs.
 */
public class SA_NRAC_TBoru_XP2 extends Experience2_FactoryBoru {
	
	public SA_NRAC_TBoru_XP2(String root_path_directory, String original_file_name, String strategyName){
 		super(root_path_directory, original_file_name, strategyName) ;
		
	}
	
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Holds six values read from coeffGa.csv. More fields than that overflow the array.
	 */
	public static double[] coeffGaObjFun = new double[6];
	
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	static public void main(String[] args) {
		
		// The constructor is called only to set the shared static fields used below.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_2", "Boru_XP2") ;
		int i = 0 ;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name) ;
		experimentSetup(valuesVariable) ;
		allProfils(root_path_directory, original_file_name) ;
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		fileManagement() ;
		
		updateVersionResultFile(result_file, valuesVariable) ;

		// Runs exactly one simulation, with index 0, which ends up in the datacenter name and the
		// result file name.
		for(i=0; i<1; i++){
			simulation(i) ;
		}
	}
	
	/**
	 * Runs a full CloudSim cycle. init must come before any entity is created. An exception is
	 * printed and the stats are not written.
	 */
	public static void simulation(int i){
		
		try{
			
			System.out.println(i) ;
			
			int num_user = 1;									// number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;							// mean trace events
			
			CloudSim.init(num_user, calendar, trace_flag);
			
			DatacenterBrokerEO broker = createBroker("Final_Broker", i); 
			/** I. Set Up Section */
			// Setup Distribution
			CloudletFileBrokerEO clBroker = setupDistributions(broker) ;
			
			// VM PROFILE
			createVmProfile() ;
			
			// NETWORK
			if(i == 0)
				createNetworkTopology() ;

			/** II. Data Center Entities Section */
			DatacenterSLO datacenter = createDatacenter(strategyName, i) ;	// create/register entities, and create data centers with VMs

			/** IV. File Section */
			// Cloudlets and file are send to the broker according to the Distribution setups
			addingFutureCloudlets(clBroker, broker, datacenter) ;
			
			/** V. Starting Simulation S*/
			CloudSim.startSimulation();
			// Statistics are written only after the run has stopped.
			CloudSim.stopSimulation();

			/** VI. Statistics Section */
			writeDatacenterStats(datacenter) ;
			
		}catch(Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	
	/** III. Creating the datacenter SLO Section */
 	
 	public static DatacenterSLO createDatacenter(String name, int run){
		
		//create physical hosts
		List<Host> hostList = createHosts();       
		/** Copies of the Boru VM list, as plain VMs and as Boru VMs */
		List<Vm> tempVmList = new ArrayList<Vm>() ;
		// The same VM objects appear in two lists because sendDBId and sendVms take different
		// element types. The casts assume every element of vmlistBoru is a VmForBoruEC, otherwise
		// ClassCastException.
		List<VmForBoruEC> tempVmBoruList = new ArrayList<VmForBoruEC>() ;
		for(Vm tpVm : vmlistBoru){
			tempVmList.add(tpVm) ;
			tempVmBoruList.add((VmForBoruEC) tpVm) ;
		}
		
		// create a characteristics object to be associated to the datacenter
		String arch = "x86";      			// system architecture
		String os = "Linux";          		// operating system
		String vmm = "Xen";

		double time_zone = 10.0;         	// time zone this datacenter located
	    double cost = 3.0;              	// the cost of using processing in this resource
	    double costPerMem = 0.05;		 	// the cost of using memory in this resource
	    double costPerStorage = 0.001;		// the cost of using storage in this resource
	    double costPerBw = 0.0;			    // the cost of using bw in this resource

	    DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
						arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
	     
	    // Construction or configuration failures are rethrown, so the caller skips the run.
	    DatacenterSLOBoruUnTh datacenter = null;
        try {
			
			//create a datacenterSLO
			datacenter = new DatacenterSLOBoruUnTh(name + run, characteristics, new VmAllocationPolicySimpleHetBoru( hostList), 
					0.0, VM_PER_HOST, REGION_PER_CLOUD, DC_PER_REGION, VM_PER_DC, true, result_file+"_"+run+".csv");
			
			// Used to set and update the SLO at runtime
			datacenter.setResponseTimeSLO(RESP_TIME_SLO) ;
			// The cost and revenue settings are given before any file or VM is sent.
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST) ;
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST) ;
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST) ;
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST) ;
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST) ;
			datacenter.setExecutionCost(EXEC_COST) ;
			datacenter.setRevenue(REVENUE) ;
			
			// Send the file to the DC, this is to get the file characteristics 
			// (not for queuing file, this is made through BrokerE)
			datacenter.sendFile(filelist) ;

			// Send the Boru VMs to the DC
			datacenter.sendDBId(tempVmBoruList) ;
			
			// Send the VMS to the DC, this is to get the VMs characteristics  
			// (not for queuing cloudlet, this is made through BrokerE)
			datacenter.sendVms(tempVmList) ;
			
			//Send energyProfil To Datacenter EC
			datacenter.sendEnergyProfils(ENERGY_PROFILS) ;

			//Send VM profil To Datacenter EC
			datacenter.sendVmEnergyProfile(vmProfile) ;

			//Send priceprofil to Datacenter EC
			datacenter.sendPriceProfils(PRICE_PROFILS) ;

			//Send VM Profile
			datacenter.sendVmPriceProfile(vmProfile) ;
			
        } catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	    
		return datacenter;
	}


	/** Reading the best params from SPEA 2 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = 	 root_path_directory + "input/" + tempParamGaFile ;
		try {
			FileReader        original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader    original_buffered_reader = new BufferedReader(original_variable_reader);
			
			String buffered_param = new String() ;
			buffered_param = original_buffered_reader.readLine() ;
			original_buffered_reader.close();
			String[] paramValue = buffered_param == null ? new String[0] : buffered_param.split(",") ;
			
			for(int i=0; i<paramValue.length; i++ ){
				globalParam[i] = Double.parseDouble(paramValue[i]) ;
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
				System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/");
			    e.printStackTrace();
		} 
		
		if(modify){
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString((globalParam[0] - 0.05))+","+ Double.toString((globalParam[1] + 0.05))) ;
				paramModifier.close() ;
			} catch (IOException e) {
				e.printStackTrace() ;
			}
		}
	}

/** Reading the best params from SPEA Gamma and Gan */
private static void getcoeffObjFun() throws FileNotFoundException {
	String coeffGaFile = 	 root_path_directory + "input/" + tempCoeffGaFile ;
	String coeffGrFile = 	 root_path_directory + "input/" + tempCoeffGrFile ;
	String currentFile = coeffGaFile;
	// Each reader is closed after its line is read.
	try {
		FileReader        original_variable_reader = new FileReader(new File(coeffGaFile));
		BufferedReader    original_buffered_reader = new BufferedReader(original_variable_reader);
		
		String buffered_param = new String() ;
		buffered_param = original_buffered_reader.readLine() ;
		original_buffered_reader.close();
		String[] paramValue = new String[buffered_param.split(",").length] ;
		
		paramValue = buffered_param.split(",") ;
		for(int i=0; i<paramValue.length; i++ ){
			coeffGaObjFun[i] = Double.parseDouble(paramValue[i]) ;
		}
		
		currentFile = coeffGrFile;
		original_variable_reader = new FileReader(new File(coeffGrFile));
		original_buffered_reader = new BufferedReader(original_variable_reader);
		
		buffered_param = new String() ;
		buffered_param = original_buffered_reader.readLine() ;
		original_buffered_reader.close();
		paramValue = new String[buffered_param.split(",").length] ;
		
		paramValue = buffered_param.split(",") ;
		for(int i=0; i<paramValue.length; i++ ){
			coeffGrObjFun[i] = Double.parseDouble(paramValue[i]) ;
		}
		
	} catch (FileNotFoundException e) {
		System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
		e.printStackTrace();
	} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/");
		    e.printStackTrace();
	} 
}
}

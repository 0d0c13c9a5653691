package oblelin;

import ValtaTro.DatacenterE2ARSCorr;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.List;

import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplate;
import setup.VmAllocationPolicySimpleHet;

import torriLor.DatacenterSLO;

/**
 * Runs one experiment setup with the E2ARSCorr datacenter. Static state inherited from the factory
 * (paths, result files, VM and file lists, profiles) is filled in main before any simulation runs,
 * so the steps in main must keep their order.
 */
public class SA_NRAC_E2ARSCorr_XP4 extends Experience4_Factory {
	
	public SA_NRAC_E2ARSCorr_XP4(String root_path_directory, String original_file_name, String strategyName){
 		super(root_path_directory, original_file_name, strategyName) ;
		
	}
	
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds two values read from param.csv. A third field on that line overflows this array.
	 */
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Holds six values read from coeffGa.csv. A line with more than six comma-separated fields
	 * throws ArrayIndexOutOfBoundsException while parsing.
	 */
	public static double[] coeffGaObjFun = new double[6];
	
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	static public void main(String[] args) {
		
		// The constructor is called only to set the shared static fields (root path, variable file
		// name, strategy name) that the rest of main reads; the instance itself is dropped.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_4", "E2ARSCorr_XP4") ;
		int i = 0 ;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name) ;
		experimentSetup(valuesVariable) ;
		allProfils(root_path_directory, original_file_name) ;
		try {
			// With false, param.csv is only read and is never rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		fileManagement() ;
		
		updateVersionResultFile(result_file, valuesVariable) ;

		// Runs exactly one simulation, with index 0. The index is part of the datacenter name and
		// the result file suffix.
		for(i=0; i<1; i++){
			simulation(i) ;
		}
	}
	
	
	/**
	 * Runs a full CloudSim cycle for run index i. CloudSim.init must come before the broker and
	 * datacenter are created, because they register as simulation entities. Any exception is
	 * printed and the run ends without stats.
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
			addingFutureCloudlets(clBroker, broker, datacenter) ;
			
			/** V. Starting Simulation S*/
			CloudSim.startSimulation();
			// Statistics are written only after the simulation has stopped, so they cover the
			// whole run.
			CloudSim.stopSimulation();

			/** VI. Statistics Section */
			writeDatacenterStats(datacenter) ;

			// Dropping the references before gc lets the next run's entities be collected first if
			// the loop runs more than once.
			broker = null ;		
			clBroker = null ;
			datacenter = null ;
			Runtime.getRuntime().gc() ;
			
		}catch(Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	
	/** III. Creating the datacenter SLO Section */
 	
 	public static DatacenterSLO createDatacenter(String name, int run){
		
		//create physical hosts
		List<Host> hostList = createHosts();       
		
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
	    DatacenterE2ARSCorr datacenter = null;
        try {
			
			//create a datacenterSLO
			datacenter = new DatacenterE2ARSCorr(name + run, characteristics, new VmAllocationPolicySimpleHet(
					hostList), 0.0, VM_PER_HOST, true, result_file+"_"+run+".csv");
			
			// Used to set and update the SLO at runtime
			datacenter.setResponseTimeSLO(RESP_TIME_SLO) ;
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST) ;
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST) ;
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST) ;
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST) ;
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST) ;
			datacenter.setExecutionCost(EXEC_COST) ;
			datacenter.setRevenue(REVENUE) ;
			
			// Send the VMS to the DC, this is to get the VMs characteristics 
			// (not for queuing cloudlet, this is made through BrokerE)
			datacenter.sendVms(vmlist) ;
			
			//Send energyProfil To Datacenter EC
			datacenter.sendEnergyProfils(ENERGY_PROFILS) ;
			
			//Send VM profil To Datacenter EC
			datacenter.sendVmEnergyProfile(vmProfile) ;
			
			//Send priceprofil to Datacenter EC
			datacenter.sendPriceProfils(PRICE_PROFILS) ;
			
			//Send VM Profile
			datacenter.sendVmPriceProfile(vmProfile) ;
			
		    //Send coefficient for objective Function
			double[] coeffObjFunSpea = new double[6] ;
			// These fixed weights are sent to the datacenter. The coefficients read from
			// coeffGa.csv and coeffGr.csv are not used here.
			coeffObjFunSpea[0] = 1 ; // Net cost
			coeffObjFunSpea[1] = 500000 ; // CPU cost
			coeffObjFunSpea[2] = 1 ; // Distance
			coeffObjFunSpea[3] = 1 ; // Eff energy
			coeffObjFunSpea[4] = 500000 ; // Ec
			coeffObjFunSpea[5] = 1 ; // Exec Time
			
			datacenter.setCoeffObjFun(coeffObjFunSpea);
			// The two values read from param.csv are passed as they stand.
			datacenter.setTempParamModif(globalParam) ;		
			datacenter.setPropECpower((float) 0.5);
			
			datacenter.setFFNoBnProp(0.0625f);
			 
			// Only the replication step is timed. The result is converted to seconds and appended
			// to the strategy-time file, e.g. 2500 ms is written as 2.5.
			double beginTime = System.currentTimeMillis();					
            datacenter.dataReplicationHS(vmlist, filelist);
  			writeStrategyTime((System.currentTimeMillis() - beginTime) / (1000.0)) ;
			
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
	
	
	
	/**
	 * Uses '.' as the decimal separator whatever the locale and keeps at most four decimals, e.g.
	 * 1.234567 becomes 1.2346. Each call appends one line.
	 */
	public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols() ;
		ds.setDecimalSeparator('.') ;
		DecimalFormat dft = new DecimalFormat("####.####", ds) ;
			   
		String data =  dft.format(time) + "\n" ;
			
		try {
			FileWriter file = new FileWriter(global_result_file + "_strat_time.csv", true) ;
			file.append(data) ;
			file.close() ;
				
		} catch (IOException e) {
			e.printStackTrace();
		}
			
	}	
}

package pelrofen;

import ValtaTro.DatacenterE2ARSCorrWDPS;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import priterix.Experience4_Factory;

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

public class SA_NRAC_E2ARSWDPerc_XP4 extends Experience4_Factory{

	public SA_NRAC_E2ARSWDPerc_XP4(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	public static String tempParamGaFile = "optiParam/param.csv";
	public static double [] globalParam = new double [2]; //ewin, srtt
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	/**
	 * Main execution
	 * @param args
	 */
	public static void main(String [] args){

		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_4", "E2ARSWDPerc_XP4");
		int i=0; // Simulation numeration, to put in a String later
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);

		experimentSetup(valuesVariable);
		allProfils(root_path_directory, original_file_name );
		try {
			// The argument false means the parameter file is only read and not rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		System.out.println("Starting Example File Management");
		fileManagement();

		updateVersionResultFile(result_file, valuesVariable);
		//Start the simulation 
		for(i=0; i<1; i++)
			simulation(i);
	}

	/**
	 * Simulation of the cloud scenario
	 * @param i
	 */
	public static void simulation(int i){
		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);


			DatacenterBrokerEO broker = createBroker("Final_Broker",i);

			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			createVmProfile();
			// The topology is built only on the first run, so later runs rely on it still being in
			// place.
			if(i==0) // Put the network topology description only for the first simulation.
				createNetworkTopology();

			// The datacenter is created after CloudSim.init and the broker, and
			// addingFutureCloudlets needs it before the simulation starts.
			DatacenterSLO datacenter = createDatacenter(strategyName,i);

			addingFutureCloudlets(clBroker, broker, datacenter);

			CloudSim.startSimulation();

			CloudSim.stopSimulation();
			// Statistics are written only after stopSimulation, once all events have been
			// processed.
			writeDatacenterStats(datacenter);

			broker = null; 
			clBroker = null;
			datacenter=null;

			Runtime.getRuntime().gc();
		} 

		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}

	}// method end
	
	public static DatacenterSLO createDatacenter(String name, int run){

		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store one or more
		//    Machines
		List<Host> hostList = createHosts();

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

		// 6. Finally, we need to create a PowerDatacenter object.
		DatacenterE2ARSCorrWDPS datacenter = null;
		try {
			// The datacenter name and the per-run result file both carry the run index, so
			// repeated simulations do not overwrite each other's CSV.
			datacenter = new DatacenterE2ARSCorrWDPS(name+run, characteristics, new VmAllocationPolicySimpleHet(hostList), 0.0, VM_PER_HOST, true, result_file+"_"+run+".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);

			// The VMs and the energy and price profiles are sent before dataReplicationHS runs
			// over vmlist and filelist.
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			
			// These fixed coefficients are sent to the datacenter. coeffGaObjFun and
			// coeffGrObjFun, loaded from the coefficient files, are not used here.
			double[] coeffObjFunSpea = new double[6];
			coeffObjFunSpea[0] = 1; 			//a_g
			coeffObjFunSpea[1] = 500000; 		//b_g
			coeffObjFunSpea[2] = 1;                 	//c_g

			coeffObjFunSpea[3] = 1;                 //a_r
			coeffObjFunSpea[4] = 500000; 			//b_r
			coeffObjFunSpea[5] = 1;                 //c_r
			
			datacenter.setCoeffObjFun(coeffObjFunSpea);
			
			/* Passing the global parameters read from the param file : Ewins and SRTT */
			datacenter.setTempParamModif(globalParam);

			//SLA optimisation, WDPS, Power gestion
			datacenter.setPropECpower((float)0.5);
			datacenter.setFFNoBnProp((float)0.0625);
			
			// Time the replication strategy, in seconds
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist,filelist);
			writeStrategyTime((System.currentTimeMillis()-beginTime)/1000.0);
		
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}

	/* Getting the GA parameters */
	
	
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile=  root_path_directory + "input/" + tempParamGaFile;
		try {
			@SuppressWarnings("resource")
			FileReader original_variable_reader = new FileReader(new File (GaParamFile));

			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line of the file is read. An empty file leaves globalParam as it is.
			// Each comma-separated value fills globalParam in order, so more than two values
			// overflow the array.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();

			for(int i=0 ; i<paramValue.length;i++){
				globalParam[i]= Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile
					+"\nPlaced normally in: "+root_path_directory +"input/"
					+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e){
			System.out.println("Cannot access to the file:" + GaParamFile
					+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}

		// The rewrite uses globalParam even when the read failed, so a missing file is recreated
		// from whatever values the array already holds.
		if(modify){
			try {
				// Overwrite the param file with the shifted values
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				// Shifts the first parameter down by 0.05 and the second up by 0.05, then
				// overwrites the file. A file holding 0.5,0.3 becomes 0.45,0.35 and is read on the
				// next call.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));

				paramModifier.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try {
			//getting the coeff of the function "ga"
			@SuppressWarnings("resource")
			FileReader original_variable_reader = new FileReader(new File (coeffGaFile));

			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// An empty file makes readLine return null and throws a NullPointerException. More
			// than six values overflow the six-slot array.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();

			for(int i=0 ; i<paramValue.length;i++){
				coeffGaObjFun[i]= Double.parseDouble(paramValue[i]);
			}
			
			//getting the coeff of the function "gr"
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File (coeffGrFile));

			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();

			for(int i=0 ; i<paramValue.length;i++){
				coeffGrObjFun[i]= Double.parseDouble(paramValue[i]);
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile
					+"\nPlaced normally in: "+root_path_directory +"input/"
					+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e){
			System.out.println("Cannot access to the file:" + currentFile
					+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}

	}
	
	
	public static void writeStrategyTime(Double time){
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// Setting '.' as the separator keeps the CSV decimal point the same whatever the default
		// locale. At most four fraction digits are kept, so 2.123456 is written as 2.1235.
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		String data = dft.format(time)+"\n";

		FileWriter file;
		try {
			// The file is opened in append mode, so each run adds one line instead of replacing
			// earlier times.
			file = new FileWriter(global_result_file+"_strat_time.csv",true);
			file.append(data);
			file.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

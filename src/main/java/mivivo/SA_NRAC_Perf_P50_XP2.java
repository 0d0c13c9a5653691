package mivivo;

import DrasaVik.DatacenterSLOSpea2FFNoBN;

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

public class SA_NRAC_Perf_P50_XP2 extends Experience2_Factory{



	public SA_NRAC_Perf_P50_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name,strategyName);
	}

	public static String tempParamGaFile="optiParam/param.csv";
	public static double[] globalParam=new double[2];

	
	public static String tempCoeffGaFile="optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun=new double[6];
	
	public static String tempCoeffGrFile="optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun=new double[6];

	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_2","Perf_P50_XP2");
		
		// Read the experiment variables from the original file
		int i=0;
		String[] valuesVariable=getOriginalVariables(root_path_directory,original_file_name);
		experimentSetup(valuesVariable);

		
		//Create All profiles
		allProfils(root_path_directory,original_file_name);
		
		
		try{
			// get GA optim Param
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// manage the files
		System.out.println("Starting Exemple File Management");
		fileManagement();

		updateVersionResultFile(result_file,valuesVariable);
		
		// Only run 0 executes, and that is also the run that builds the network topology in
		// simulation.
		for ( i=0;i<1;i++){
			simulation(i);
		}
	}
	/**
	 * General Simulation
	 */

	public static void simulation(int i) {
		try {


			System.out.println(i);
			int num_user = 1;
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker",i);

			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			createVmProfile();

			// The network topology is built only on run 0, so any later run reuses it.
			if (i==0){
				createNetworkTopology();
			}
			DatacenterSLO datacenter = createDatacenter(strategyName,i);


			addingFutureCloudlets(clBroker,broker,datacenter);

			CloudSim.startSimulation();
			CloudSim.stopSimulation();

			// write the total results
			writeDatacenterStats(datacenter); 

			// Set all used object to null for the garbage collection
			broker=null;
			clBroker=null;
			datacenter=null;

			// The references are dropped before asking for garbage collection, which lets the
			// objects of one run be collected before the next run starts.
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}


	public static DatacenterSLO createDatacenter(String name, int run) {

		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store
		//    our machine
		List<Host> hostList = createHosts();

		// 2. A Machine Characteristics object that stores the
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
				arch, os, vmm, hostList, time_zone, cost, costPerMem,
				costPerStorage, costPerBw);

		// 3. We create a PowerDatacenter object.
		DatacenterSLOSpea2FFNoBN datacenter = null;
		try {
			// The run index is appended to both the datacenter name and its result file, e.g. run
			// 0 writes result_file + "_0.csv". Construction or configuration failures are rethrown,
			// so the caller skips the run.
			datacenter = new DatacenterSLOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimpleHet(hostList), 0, VM_PER_HOST, true,result_file+"_"+run+".csv");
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
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
						// globalParam must already be loaded by getGaParam before this point,
						// otherwise the datacenter receives zeros.
						datacenter.setTempParamModif(globalParam);

			datacenter.setPropECpower((float) 0.50);
			datacenter.setFFNoBnProp((float) 0.5);


			// These fixed weights are passed instead of the coefficients read from the coeff
			// files. Weights 2 and 5 scale their objective terms 500000 times relative to the
			// others.
			double[] coeffObjFunSpea={1,500000,1,1,500000,1};
			datacenter.setCoeffObjFun(coeffObjFunSpea);


			// Only the replication step is timed. The milliseconds are divided by 1000 and logged
			// in seconds, e.g. 2500 ms becomes 2.5.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist,filelist);
			double endTime = System.currentTimeMillis();

			writeStrategyTime((endTime-beginTime)/1000);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return datacenter;

	}


	/**
	 * Reads the one-line comma-separated file into globalParam, and when modify is true writes
	 * back the first value minus 0.05 and the second plus 0.05. A line with more than two values
	 * overflows globalParam with an ArrayIndexOutOfBoundsException, which neither catch block
	 * handles.
	 */
	private static void getGaParam(boolean modify)  throws FileNotFoundException {

		String GaParamFile=root_path_directory+"input/"+tempParamGaFile;

		try{
			FileReader original_variable_reader = new FileReader(new File (GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader (original_variable_reader);

			String[] paramValue;
			// An empty file leaves globalParam as it is. Values are parsed in order, e.g. "0.8,0.2"
			// gives globalParam = {0.8, 0.2}.
			String paramValueLine = original_buffered_reader.readLine();
			paramValue=paramValueLine == null ? new String[0] : paramValueLine.split(","); // One line file
			original_buffered_reader.close();

			for (int i=0;i<paramValue.length;i++){
				globalParam[i]=Double.parseDouble(paramValue[i]);

			}
		}catch(FileNotFoundException e)
		{
			System.out.println("Original Variable File: "+GaParamFile
					+"\nPlaced normally in: "+ root_path_directory+"input/"
					+"\nIs not found");
			e.printStackTrace();
		}
		catch (IOException e){
			System.out.println("Cannot access to the file:"+GaParamFile
					+"\nPlaced in: "+ root_path_directory+"input/" );
			e.printStackTrace();
		}
		
		if (modify == true) {
			//Modif param 
			FileWriter paramModifier;
			try {
				paramModifier = new FileWriter(GaParamFile,false);
				// The rewrite uses globalParam as it stands after the read, so if the read failed
				// it writes the default zeros shifted, e.g. "-0.05,0.05". Opening with
				// append=false replaces the whole file.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills coeffGaObjFun and coeffGrObjFun from two one-line CSV files, each holding at most six
	 * values. If the GA file is missing, the GR file is never read; messages name the file that
	 * failed.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException{
		String coeffGaFile=root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile=root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;

		try{
			//Get value from the GA coefficient file
			FileReader original_variable_reader = new FileReader(new File (coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader (original_variable_reader);

			String[] paramValue;
			paramValue=original_buffered_reader.readLine().split(","); // One line file
			original_buffered_reader.close();

			for (int i=0;i<paramValue.length;i++){
				coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);

			}
			//Get value from the GR coefficient file
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File (coeffGrFile));
			original_buffered_reader = new BufferedReader (original_variable_reader);

			paramValue=original_buffered_reader.readLine().split(","); // One line file
			original_buffered_reader.close();

			for (int i=0;i<paramValue.length;i++){
				coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);

			}
		}catch(FileNotFoundException e)
		{
			System.out.println("Original Variable File: "+currentFile
					+"\nPlaced normally in: "+ root_path_directory+"input/"
					+"\nIs not found");
			e.printStackTrace();
		}
		catch (IOException e){
			System.out.println("Cannot access to the file:"+currentFile
					+"\nPlaced in: "+ root_path_directory+"input/" );
			e.printStackTrace();
		}
	}
	
	public static void writeStrategyTime(Double time) {

		// Forcing '.' as the decimal separator keeps the CSV output the same whatever the locale.
		// The pattern keeps at most four decimals, e.g. 2.123456 prints as "2.1235".
		DecimalFormatSymbols ds=new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		DecimalFormat dft=new DecimalFormat("####.####",ds);
		String data = dft.format(time)+"\n";
		FileWriter file;
		
		try
		{
			// Opened in append mode, so each run adds one line to the strategy-time file.
			file= new FileWriter(global_result_file+"_strat_time.csv",true);
			file.append(data);
			file.close();
		}catch (IOException e)
		{
			e.printStackTrace();
		}

	}



}

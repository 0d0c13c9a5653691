/*
 * Runs a CloudSim experiment five times in a row, each run with a fresh simulation clock, broker,
 * cloudlet broker and datacenter that applies a data replication strategy to the VMs and files.
 * Before any run, main loads setup values and profiles, then reads tuning parameters and objective
 * weights from CSV files under the input folder into static arrays. The datacenter reads
 * globalParam when it is built. Each run writes datacenter statistics and a per-run CSV result
 * file. Each run also appends how long the replication step took to a shared timing CSV.
 */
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

public class SA_NRAC_E2ARSCEX_XP2 extends Experience2_Factory{

	public SA_NRAC_E2ARSCEX_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);

	}
    /**
     * Path relative to root_path_directory plus "input/"; its first line must hold at most two
     * comma-separated numbers, which fill globalParam.
     */
    public static String tempParamGaFile = "optiParam/param.csv";
    public static double[] globalParam=new double[2];
    
    public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
    /**
     * Filled from the first line of the coeffGa file; entries the line does not reach keep their
     * previous value, zero at start.
     */
    public static double[] coeffGaObjFun=new double[6];
    public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
    public static double[] coeffGrObjFun=new double[6];

	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_2", "E2ARSCEX_XP2");
		int i=0;
		String[] valuesVariable=getOriginalVariables( root_path_directory, original_file_name);
		
		
		experimentSetup(valuesVariable);
		allProfils(root_path_directory, original_file_name);

		try {
			// Passing false only reads the parameter file; true would also rewrite it with shifted
			// values.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {

			e1.printStackTrace();
		}

		System.out.println("Starting Exemple File Management");

		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);
		// The run index i names the broker and datacenter and suffixes the per-run result file, so
		// each of the five runs writes its own output.
		for (i=0;i<5;i++){
			simulation(i);				
		}

	}

	public static void simulation(int i){
		try {
			System.out.println(i);
			int numUser=1;    
			Calendar calendar = Calendar.getInstance();
			boolean traceFlag = false;  // mean trace events
			// CloudSim.init must come before any broker or datacenter is created, because CloudSim
			// entities register with the simulation as they are built.
			CloudSim.init(numUser,calendar,traceFlag);
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker); 
			createVmProfile();
			/*Generate the Network graph in the first simulation*/
			if (i==0){
				createNetworkTopology();
			}
			DatacenterSLO datacenter=createDatacenter(strategyName,i);
			/*Scheduling according to the strategy*/
			addingFutureCloudlets(clBroker, broker, datacenter);

			// starting simulation
			CloudSim.startSimulation();
			// startSimulation returns only once no events remain, so stopping here and then
			// reading stats sees the finished run.
			CloudSim.stopSimulation();

			writeDatacenterStats(datacenter);
			//End frees up some memory
			broker=null;
			clBroker=null;
			datacenter=null;
			// References are dropped and a collection requested so one run's objects need not stay
			// in memory during the next.
			Runtime.getRuntime().gc();
		}catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}	
	}


	/*create datacenter*/
	public static DatacenterSLO createDatacenter(String name, int run) {

		List <Host> hostList = createHosts();

		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem,
				costPerStorage, costPerBw);

		// Construction or configuration failures are rethrown, so the caller skips the run.
		DatacenterE2ARSCorr datacenter = null;
		try {	
			datacenter = new DatacenterE2ARSCorr(name+run, characteristics, 
					new VmAllocationPolicySimpleHet(hostList),0.0, VM_PER_HOST, true, result_file+"_"+run+".csv");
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
			// Fixed weights are set here: the storage and energy cost objectives get 500000 each,
			// every other objective gets 1.
			double[] coeffObjFunSpea=new double[6];
			coeffObjFunSpea[0]=1;// coefficient of SLO objective
			coeffObjFunSpea[1]=500000;// coefficient of storage objective
			coeffObjFunSpea[2]=1;// coefficient of bw objective
			coeffObjFunSpea[3]=1;// coefficient of QoS objective
			coeffObjFunSpea[4]=500000;// coefficient of energy cost objective
			coeffObjFunSpea[5]=1;// coefficient of QoS objective
			datacenter.setCoeffObjFun(coeffObjFunSpea);
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(1);
			// The cast applies to 1 before the division, so this is float division giving 0.0625,
			// not integer division giving 0.
			datacenter.setFFNoBnProp((float) 1/16);
			// Only dataReplicationHS is timed; the setup calls above are excluded.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist,filelist);
			// Milliseconds divided by 1000 give seconds, e.g. 2500 ms becomes 2.5.
			writeStrategyTime((System.currentTimeMillis() - beginTime)/1000);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return datacenter;		
	}

	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		try {
			FileReader original_variable_reader = new FileReader (new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader (original_variable_reader);
			String paramValueLine = original_buffered_reader.readLine();
			// An empty file yields a null line and so an empty array, leaving globalParam
			// unchanged.
			String[] paramValue =paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			// A line with more than two values overruns globalParam and throws
			// ArrayIndexOutOfBoundsException, and a non-numeric value throws
			// NumberFormatException; neither is caught here.
			for (int i=0; i <paramValue.length ; i++){
				globalParam[i]=Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\n"
					+ "Placed normally in: " + root_path_directory + "input/" + "\n" + "Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\n"
					+ "Placed in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
		if (modify) {
			FileWriter paramModifier;
			try {
				// Opened with append false, so the file is overwritten with the shifted pair; a
				// line of 0.8,0.2 becomes roughly 0.75,0.25 for the next read.
				paramModifier = new FileWriter (GaParamFile,false);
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
			// Both files must hold at least one comma-separated line of at most six numbers. If
			// the first file is missing, the second is not read, and the message names the file
			// that failed.
			FileReader original_variable_reader = new FileReader (new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader (original_variable_reader);
			// An empty file makes readLine return null, so split throws a NullPointerException,
			// which the catch blocks below do not handle.
			String[] paramValue =original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0; i <paramValue.length ; i++){
				coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
			}
			// Set before opening the second file so the error messages below name the file that
			// actually failed.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader (new File(coeffGrFile));
			original_buffered_reader = new BufferedReader (original_variable_reader);
			paramValue =original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i=0; i <paramValue.length ; i++){
				coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\n"
					+ "Placed normally in: " + root_path_directory + "input/" + "\n" + "Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\n"
					+ "Placed in: " + root_path_directory + "input/");
			e.printStackTrace();
		}

	}

	public static void writeStrategyTime(Double time){
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// With no required integer digits and at most four decimals, 1.23456 is written as
		// "1.2346" and 0.5 as ".5". The separator is forced to '.' whatever the locale.
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		String data =dft.format(time)+"\n";
		try{ 
			// Opened in append mode, so every run adds one line to the same timing file instead of
			// replacing it.
			FileWriter file=new FileWriter (global_result_file+"_strat_time.csv",true);
			file.append(data);
			file.close();
		}catch(IOException e){
			e.printStackTrace();
		}

	}
}

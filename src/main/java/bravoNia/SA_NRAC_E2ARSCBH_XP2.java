package bravoNia;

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
 * Same flow as the XP1 experiment, but built on Experience4_Factory with the Var_XP_2 and High_XP2
 * settings.
 */
public class SA_NRAC_E2ARSCBH_XP2 extends Experience4_Factory{
	public SA_NRAC_E2ARSCBH_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Two values from the first line of param.csv; extra fields throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static double [] globalParam = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double [] coeffGaObjFun = new double[6];

	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double [] coeffGrObjFun = new double[6];
	
	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_2","High_XP2"); 
		int i=0;
		String [] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		
		experimentSetup(valuesVariable);
		allProfils(root_path_directory,original_file_name);
		
		try {
			// false: the parameter file is only read, never rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);
		// A single run, index 0; the index is used in names and in the topology check.
		for(i=0;i<1;i++){
			simulation(i);
		}
	}

	// Function to simulate

	public static void simulation(int i) {
		try {
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			System.out.println(i);
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker",i);

			// Fifth step: Setup and create a distribution
			CloudletFileBrokerEO clBroker=setupDistributions(broker);

			//Creation of the VM profils
			createVmProfile();
			// The topology is created only when i is 0, so later runs in the same JVM reuse it.
			if (i==0) createNetworkTopology();

			// Sixth step: Create the datacenter running the strategy
			DatacenterSLO datacenter=createDatacenter(strategyName,i);

			// Input the tasks
			addingFutureCloudlets(clBroker, broker, datacenter);
			// startSimulation blocks until the event queue is empty, so the cloudlets must be
			// added first.
			CloudSim.startSimulation();
			CloudSim.stopSimulation();
			writeDatacenterStats(datacenter);
			broker=null;
			clBroker=null;
			datacenter=null;
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	public static DatacenterSLO createDatacenter(String name,int run) {			
			List<Host> hostList= createHosts();	
			String arch = "x86";		// system architecture
			String os = "Linux";		// operating system
			String vmm = "Xen";					// virtual machine monitor name

			double time_zone = 10.0;	// time zone this resource located
			double cost = 3.0;			// the cost of using processing in this resource
			double costPerMem = 0.05;		// the cost of using memory in this resource
			double costPerStorage = 0.001;	// the cost of using storage in this resource
			double costPerBw = 0.0;			//the cost of using bw in this resource
			DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
					arch, os, vmm, hostList, time_zone, cost, costPerMem,
					costPerStorage, costPerBw);
			DatacenterE2ARSCorr datacenter = null;	
			try {	

				// Output goes to result_file + "_" + run + ".csv".
				datacenter = new DatacenterE2ARSCorr(name+run, characteristics, new VmAllocationPolicySimpleHet(hostList), 0, VM_PER_HOST, true, result_file + "_"+ run+ ".csv");
				// VM_PER_HOST: maximum number of VMs by host

				//Set the variables we used for e2ARS, pay-per cost or for SLO evaluation
				datacenter.setResponseTimeSLO(RESP_TIME_SLO);
				datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
				
				datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);				

				datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
				datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
				datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
				
				datacenter.setExecutionCost(EXEC_COST);			
				datacenter.setRevenue(REVENUE);	
				
				// Send the energy profile for each VM
				datacenter.sendVms(vmlist);
				datacenter.sendEnergyProfils(ENERGY_PROFILS);
				datacenter.sendVmEnergyProfile(vmProfile);
				// Send the price profile for each VM
				datacenter.sendPriceProfils(PRICE_PROFILS);
				datacenter.sendVmPriceProfile(vmProfile);
				
				//CHENILLE
				datacenter.setBtlnckVal(0.01);
				
				double [] coeffObjFunSpea = new double [6];

				coeffObjFunSpea[0] = 1.0	;       // coeff e2AR
				// The overload and bottleneck weights (500000) are much larger than the unit
				// weights, so they dominate the objective.
				coeffObjFunSpea[1] = 500000.0; // coeff OverLoaded
				coeffObjFunSpea[2] = 1.0;     // coeff filtering
				coeffObjFunSpea[3] = 1.0;     // coeff active host 
				coeffObjFunSpea[4] = 500000.0; // coeff chenillage
				coeffObjFunSpea[5] = 1.0;     // coeff ene cons
				//SPEAR
				datacenter.setCoeffObjFun(coeffObjFunSpea);
				// globalParam is passed by reference, so the datacenter sees its current contents.
				datacenter.setTempParamModif(globalParam);															//GaProportion used in SpeaR
				datacenter.setPropECpower((float) 0.5);
				// 1/16 = 0.0625.
				datacenter.setFFNoBnProp((float) (1.0/16));
				
				double beginTime = System.currentTimeMillis();
				datacenter.dataReplicationHS(vmlist,filelist);
				// Only replication is timed, in seconds: 1500 ms is logged as 1.5.
				writeStrategyTime((System.currentTimeMillis() - beginTime) / 1000);				

			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			// Construction or configuration failures are rethrown, so the caller skips the run.
			return datacenter;
		}

	private static void getGaParam(boolean  modify) throws FileNotFoundException {
		
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader = null;
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		try {
			original_variable_reader = new FileReader(new File(GaParamFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			String paramValue[] = null;
			// An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			for(int i=0;i<paramValue.length;i++)globalParam[i]=Double.parseDouble(paramValue[i]);
		}
		
		catch(FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: " + root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		}		
		
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile +"\nPlaced in: " + root_path_directory+"input/");
			e.printStackTrace();
		}
		finally {
			if (original_buffered_reader != null) {
				try {
					original_buffered_reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(modify){
			FileWriter paramModifier;
			try {
				paramModifier = new FileWriter(GaParamFile, false);
				// Overwrites the file with the first parameter minus 0.05 and the second plus
				// 0.05.
				paramModifier.append(Double.toString((globalParam[0]-0.05))+","+Double.toString((globalParam[1]+0.05)));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
		
		
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException {
		
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		String paramValue[] = null;
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			original_variable_reader = new FileReader(new File(coeffGaFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);			
			// A missing Ga file also skips reading the Gr file; the messages name the file that
			// failed.
			paramValue = original_buffered_reader.readLine().split(",");
			for(int i=0;i<paramValue.length;i++)coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
			original_buffered_reader.close();
			
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);			
			paramValue = original_buffered_reader.readLine().split(",");
			for(int i=0;i<paramValue.length;i++)coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);
			original_buffered_reader.close();
			
		}
		
		catch(FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: " + root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		}		
		
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile +"\nPlaced in: " + root_path_directory+"input/");
			e.printStackTrace();
		}
		
	}
		
		public static void writeStrategyTime(Double time) {
			DecimalFormatSymbols ds = new DecimalFormatSymbols();
			// Forcing '.' keeps the CSV the same in every locale.
			ds.setDecimalSeparator('.');
			DecimalFormat dft = new DecimalFormat("####.####", ds);
			
			String data=dft.format(time)+"\n";
			try{
				// Appends one line per call.
				FileWriter file=new FileWriter(global_result_file+"_strat_time"+".csv",true);
				file.append(data);
				file.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		
}

package priterix;

import ValtaTro.DatacenterE2ARSCorrWDPS;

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

public class SA_NRAC_E2ARSWDPSEX_XP4 extends Experience4_Factory {
		
		/**
		 * Default Name of the files containing the Genetic Algorithm parameters after their optimization
		 */
		public static String tempParamGaFile = "optiParam/param.csv";
		
		/**
		 * Filled from the first line of the parameter file; only the first two comma-separated
		 * values fit, a third would throw ArrayIndexOutOfBoundsException.
		 */
		public static double[] globalParam = new double[2];
		
		/**
		 * Default Name of the files containing the Genetic Algorithm objective function coefficients after their optimization
		 */
		public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
		
		/**
		 * Filled from the first line of the GA coefficient file; more than six values would
		 * overflow the array.
		 */
		public static double[] coeffGaObjFun = new double[6];
		
		/**
		 * Default Name of the files containing the Genetic Repair objective function coefficients after their optimization
		 */
		public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
		
		/**
		 * Filled from the first line of the Genetic Repair coefficient file; more than six values
		 * would overflow the array.
		 */
		public static double[] coeffGrObjFun = new double[6];
		
		public SA_NRAC_E2ARSWDPSEX_XP4(String root_path_directory, String original_file_name, String strategyName) {
			super( root_path_directory, original_file_name, strategyName);
		}
		
		public static void main(String[] args) 
		{
			// The root is taken from the working directory, so the program must be started from
			// the folder that holds "experience/".
			new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_4", "E2ARSWDPSEX_XP4");
			int i = 0;
			String [] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
			experimentSetup(valuesVariable);
			
			allProfils(root_path_directory, original_file_name);
			
			try {
				// With false the parameter file is only read, never rewritten.
				getGaParam(false);
				getcoeffObjFun();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			System.out.println("Starting Example File Management");
			fileManagement();
			updateVersionResultFile(result_file, valuesVariable);
			// A single run, index 0, so the network topology is built and the result file gets the
			// suffix "_0".
			for (i=0; i< 1; i++)
			{
				simulation(i);
			}
		}
			
		public static void simulation (int i)
		{
			try 
			{					
				//Number of user
				System.out.println(i);
				// CloudSim.init must come before any broker or datacenter is created, since they
				// register with the simulation it sets up.
				int num_user = 1;
				
				//Calendar class, enables to initialize the clock
				Calendar calendar = Calendar.getInstance();
				
				//Trace the events or not
				boolean trace_flag = false;
				
				//Initiate the CloudSim Package
				CloudSim.init(num_user, calendar, trace_flag);
				
				//Create the broker named "Final_Broker"
				DatacenterBrokerEO broker = createBroker("Final_Broker", i);
				
				//Create a broker which manage the cloudlets
				CloudletFileBrokerEO clBroker = setupDistributions(broker);
				
				//Create the VM's details
				createVmProfile();
				
				//Create the network topology on the first run only
				if(i==0)
					createNetworkTopology();
				
				//Create the datacenter
				DatacenterSLO datacenter = createDatacenter(strategyName, i);
				
				//Adding the Cloudlets
				addingFutureCloudlets(clBroker, broker, datacenter);
				
				//Start the simulation
				CloudSim.startSimulation();
				
				//Stop the simulation
				CloudSim.stopSimulation();
				
				//Print the cloudlets and their statistics
				writeDatacenterStats(datacenter);
				
				//Make all VM and broker that were created under control for freeing memory
				broker = null;
				clBroker = null;
				datacenter = null;
				
				//Trigger the Garbage Collector for free up the memory, not mandatory
				Runtime.getRuntime().gc();
			} 
			catch (Exception e)
			{
				// Any failure in a run is printed and swallowed, so later runs still go ahead.
				e.printStackTrace();
				Log.printLine("Unwanted errors happen");
			}
		}
		
		/**
		 * Creates the datacenter for the given run and runs the data replication strategy on it.
		 */
		public static DatacenterSLO createDatacenter(String name, int run)
		{	
			// 1. Create Hosts with its id and list of PEs and add them to the list of machines
			List<Host> hostList = createHosts();

			// 5. Create a DatacenterCharacteristics object that stores the
			//    properties of a data center: architecture, OS, list of
			//    Machines, allocation policy: time- or space- shared, time zone
			//    and its price (G$/Pe time unit).
			String arch = "x86";			//system architecture
			String os = "Linux";			//operating system
			String vmm = "Xen";
			double time_zone = 10.0;		//time zone this resource located
			double cost = 3.0; 				//the cost of using processing in this resource
			double costPerMem = 0.05;		//the cost of using memory in this resource
			double costPerStorage = 0.001;	//the cost of using storage in this resource
			double costPerBw = 0.0;			//the cost of using bw in this resource
			DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

			// 6. Finally, we need to create a DatacenterE2ARSCorrWDPS object.
			DatacenterE2ARSCorrWDPS datacenter = null;
			try {
				// Each run writes to its own file, e.g. run 0 writes result_file + "_0.csv".
				datacenter = new DatacenterE2ARSCorrWDPS(name+run, characteristics, new VmAllocationPolicySimpleHet(hostList), 0.0, VM_PER_HOST, true,result_file+"_"+run+".csv");
				datacenter.setResponseTimeSLO(RESP_TIME_SLO);
				datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
				datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
				datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
				datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
				datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
				datacenter.setExecutionCost(EXEC_COST);
				datacenter.setRevenue(REVENUE);
				
				// VMs and profiles are sent before dataReplicationHS, which works with them.
				datacenter.sendVms(vmlist);
				//Send the profiles
				datacenter.sendEnergyProfils(ENERGY_PROFILS);
				datacenter.sendVmEnergyProfile(vmProfile);
				datacenter.sendPriceProfils(PRICE_PROFILS);
				datacenter.sendVmPriceProfile(vmProfile);
				//send the coefficient for the objective function
				double [] coeffObjFunSpea = new double[6];
				// Indices 1 and 4 weigh 500000 against 1 for the rest; the coefficients read into
				// coeffGaObjFun are not used here.
				coeffObjFunSpea[0] = 1;
				coeffObjFunSpea[1] = 500000;
				coeffObjFunSpea[2] = 1;
				coeffObjFunSpea[3] = 1;
				coeffObjFunSpea[4] = 500000;
				coeffObjFunSpea[5] = 1;
				datacenter.setCoeffObjFun(coeffObjFunSpea);
				//send the parameters for the objective function of the Genetic Algorithm
				datacenter.setTempParamModif(globalParam);
				//low level sub objective function choice
				datacenter.setPropECpower((float)0.5);
				datacenter.setPropWDEC(0);
				datacenter.setFFNoBnProp((float)0.0625);
				
				//Start time measured
				double beginTime = System.currentTimeMillis();
				//Run DataReplication Algo
				datacenter.dataReplicationHS(vmlist, filelist);
				//End Time measured
				double endTime = System.currentTimeMillis();
				//Pass milliseconds to seconds and write the number in a '.csv' file
				writeStrategyTime((endTime- beginTime)/1000);
			} catch (Exception e) {
				// Construction or configuration failures are rethrown, so the caller skips the run.
				e.printStackTrace();
				throw new RuntimeException(e);
			}

			return datacenter;
		}
		
		/**
		 * Retrieve the parameters the Genetic Algorithm found to be efficient for this current run
		 * @param modify Do a beta change to the initial Genetic Algorithm parameter for next parameter finding?
		 * @throws FileNotFoundException
		 */
		private static void getGaParam(boolean modify) throws FileNotFoundException
		{
			String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
			try
			{
				FileReader original_variable_reader  	= new FileReader(new File(GaParamFile));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				// Only the first line is read; an empty file leaves globalParam as it is.
				String paramValueLine = original_buffered_reader.readLine();
				String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
				original_buffered_reader.close();
				for (int i=0; i<paramValue.length;i++)
				{
					globalParam[i] = Double.parseDouble(paramValue[i]);
				}
			}
			catch (FileNotFoundException e)
			{
				System.out.println("Original Variable File: " + GaParamFile + 
						"\nPlaced normally in: " + root_path_directory+"input/"
						+"\nIs not found");
				e.printStackTrace();
			} 
			catch (IOException e)
			{
				System.out.println("Cannot access to the file:" + GaParamFile +
						"\nPlaced in: "+ root_path_directory+ "input/");
				e.printStackTrace();
			}
			
			// Writes back param0 - 0.05 and param1 + 0.05, e.g. 0.6,0.3 becomes 0.55,0.35,
			// overwriting the file for the next run.
			if(modify){
				FileWriter paramModifier;
				try  {
					paramModifier= new FileWriter(GaParamFile, false);
					paramModifier.append(Double.toString(globalParam[0] - 0.05) + ","
							+ Double.toString(globalParam[1] + 0.05));
					paramModifier.close();
				} catch  (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Retrieve the objective function coefficients the Genetic Algorithm and the Genetic Repair found to be efficient for this current run
		 * @throws FileNotFoundException
		 */
		private static void getcoeffObjFun() throws FileNotFoundException
		{
			// Both files must exist; a missing GA file stops the GR file from being read.
			String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
			String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
			String currentFile = coeffGaFile;
			try
			{
				FileReader original_variable_reader  	= new FileReader(new File(coeffGaFile));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				String[] paramValue = original_buffered_reader.readLine().split(",");
				original_buffered_reader.close();
				for (int i=0; i<paramValue.length;i++)
				{
					coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
				}
				
				currentFile = coeffGrFile;
				original_variable_reader 	= new FileReader(new File(coeffGrFile));
				original_buffered_reader 	= new BufferedReader(original_variable_reader);
				paramValue	 				= original_buffered_reader.readLine().split(",");
				original_buffered_reader.close();
				for (int i=0; i<paramValue.length;i++)
				{
					coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
				}
			}
			catch (FileNotFoundException e)
			{
				// The message names the file that is missing.
				System.out.println("Original Variable File: " + currentFile + 
						"\nPlaced normally in: " + root_path_directory+"input/"
						+"\nIs not found");
				e.printStackTrace();
			} 
			catch (IOException e)
			{
				System.out.println("Cannot access to the file:" + currentFile +
						"\nPlaced in: "+ root_path_directory+ "input/");
				e.printStackTrace();
			}
		}
		
		/**
		 * Write in a .CSV file the time taken by the strategy during the Static Allocation
		 * @param time time in seconds
		 */
		public static void writeStrategyTime(Double time)
		{
			DecimalFormatSymbols ds = new DecimalFormatSymbols();
			// Forces '.' as the decimal separator whatever the default locale, so the CSV stays
			// parseable.
			ds.setDecimalSeparator('.');
			// Up to four decimals, e.g. 12.345678 s is written as 12.3457.
			DecimalFormat dft = new DecimalFormat("####.####", ds);
			String data = dft.format(time)+"\n";
			FileWriter file;
			try {
				// Append mode, so times from every run and execution build up in one file.
				file= new FileWriter(global_result_file+"_strat_time.csv", true);
				file.append(data);
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

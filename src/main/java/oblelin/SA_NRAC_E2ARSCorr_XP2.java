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

public class SA_NRAC_E2ARSCorr_XP2 extends Experience2_Factory{
	
	public SA_NRAC_E2ARSCorr_XP2(String root_path_directory,String original_file_name,String strategyName) {
		super(root_path_directory,original_file_name,strategyName);
	}	
	public static String tempParamGaFile = "optiParam/param.csv";	
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	public static void main(String[] args){			
		/**
		 * THE PLACE OF EXPERIENCE 
		 * AND EXPERIMENT ID
		 * */
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_2","E2ARSCorr_XP2");
		
		int i=0;
		// Getting the variable values from the original file
		String [] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);			
		// Setting up the experiment (read variable file "original_file_name") Must be done	 		
		experimentSetup(valuesVariable);	
		// Put all Different profil information for the experiment status
		allProfils(root_path_directory,original_file_name);
		
		// Both loaders catch their own file errors and only print them. The run then goes on with
		// whatever values are still in the static arrays, zeros by default.
		try {			
			// Upload the param obtain with Genetic Algo
			getGaParam(false); 
			// Upload the coefficient objective function from genetic algorithm results 
			getcoeffObjFun();
						
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}	
		
		// Done in order to have global Variables
		System.out.println("Starting Exemple File Management");		
		fileManagement(); 			
					
		// Writing the experiment information in the result variable file
		updateVersionResultFile(result_file,valuesVariable);
		
		// Only run 0 executes. Raising the bound reuses the network topology built in run 0, and
		// each run still writes to its own result_file_<run>.csv.
		for(i=0;i<1;i++){		
			simulation(i);
		}
	}
	
	public static void simulation(int i){
		try {
			System.out.println(i);
			// 1 Trace 
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events
			
			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			// Second step: Create Broker
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
							
			// Second step: Create Load Brokers
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			// Fourth step: Create VM profiles
			createVmProfile();
			// The network topology is only built on the first run
			if(i==0)
				createNetworkTopology();			
			
			// Fifth step: Create one Datacenter
			DatacenterSLO datacenter = createDatacenter(strategyName,i);
			
			//Sixth step: Adding Events related to the local regionnal load balanced cloud
			addingFutureCloudlets(clBroker,broker,datacenter);
			
			CloudSim.startSimulation();	
			CloudSim.stopSimulation();
			
			//Thirteenth step: Print results when simulation is over
			writeDatacenterStats(datacenter);		
		
			// Clearing these references before the explicit gc lets the previous run's objects be
			// collected before the next CloudSim.init.
			broker = null;
			clBroker = null;
			datacenter = null;
			
			Runtime.getRuntime().gc();
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	/******** Datacenter Creation ****/
	public static DatacenterSLO createDatacenter(String name, int run){

		// Second step: Create list to store the hosts of the datacenter
		List<Host> hostList = createHosts();	
		// Third step: Create the datacenter characteristics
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
		
		// data storaging policies
		DatacenterE2ARSCorr datacenter = null;
		try {
			// Create the Datacenter object
			datacenter = new DatacenterE2ARSCorr(name+run,characteristics, new VmAllocationPolicySimpleHet(hostList), 0, VM_PER_HOST, true,result_file+"_"+run+".csv");
			
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);	
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
							
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS); // envoie les profils pour toutes les machines, autant que necessaire
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS); // envoie les profils pour toutes les machines, autant que necessaire
			datacenter.sendVmPriceProfile(vmProfile);
			
			// Sending the coefficient for objective function of specific metaheuristic
			double[] coeffObjFunSpea = new double[6];
			coeffObjFunSpea[0] = 1.0;
			coeffObjFunSpea[1] = 500000.0;
			coeffObjFunSpea[2] = 1.0;
			coeffObjFunSpea[3] = 1.0;
			coeffObjFunSpea[4] = 500000.0;
			coeffObjFunSpea[5] = 1.0;
			datacenter.setCoeffObjFun(coeffObjFunSpea);
			
			// globalParam is passed as the same array, so it holds whatever getGaParam read, or
			// zeros if that failed.
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower((float) 0.5); 	// 50%
			datacenter.setFFNoBnProp((float) 0.0625);  // 6.25%
			
			// Only the replication mapping is timed, in milliseconds converted to seconds. For
			// example, 1234 ms is recorded as 1.234.
			double beginTime =  System.currentTimeMillis();
			// Creation of the final mapping from loop creation
			datacenter.dataReplicationHS(vmlist,filelist);	
			writeStrategyTime((System.currentTimeMillis()-beginTime)/1000);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}		
		return datacenter;
	}
	
	// Used for XP2 when using auto param from Genetic algorithm
	private static void getGaParam(boolean modify) throws FileNotFoundException {
	    
	    // Both optiParam files are read from the "input/" folder under root_path_directory, which
	    // main fills through ExperimentTemplate before these loaders run.
	    String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
	    
	    try {
	    	
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
		    BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);				
			// Only the first line is read. An empty file leaves globalParam as it is.
			// More than two comma-separated values overflow globalParam and throw
			// ArrayIndexOutOfBoundsException.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length; i++)
				globalParam[i] = Double.parseDouble(paramValue[i]);		
					
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	    
	    // Overwrite the parameter file with the first value decreased and the second increased by 0.05
	    if(modify){
	    	FileWriter paramModifier;
			try {
				paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append((Double.toString(globalParam[0]-0.05))+","+(Double.toString(globalParam[1]+0.05)));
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
	    
		try {    	
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
		    BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);				
			// Each file has at most six values on its first line, since both coefficient arrays
			// hold six entries. Fewer values leave the remaining entries at 0.0.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length; i++)
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);	
			
			// The second file is opened only after the first has been parsed. If the first file is
			// missing, the Gr coefficients are never loaded. Error messages report the file that
			// failed.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);				
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length; i++)
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);	
					
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		} 
	}
	
	public static void writeStrategyTime(Double time){
		
		// The decimal separator is fixed to '.' so the CSV does not depend on the default locale.
		// The pattern keeps at most four fraction digits, so 1.23456 is written as 1.2346.
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		DecimalFormat dft=new DecimalFormat("####.####",ds);
		
		String data = dft.format(time)+"\n";
		FileWriter file;
        try {
            // The file is opened in append mode, so every run adds one line to the shared strategy
            // time file.
            file = new FileWriter(global_result_file+"_strat_time.csv", true);
            file.append(data);
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
}

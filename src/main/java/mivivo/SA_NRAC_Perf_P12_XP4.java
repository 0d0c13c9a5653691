/*
 * Runs one CloudSim experiment with the DrasaVik.DatacenterSLOSpea2FFNoBN datacenter. main loads
 * the experiment variables and profiles through the inherited factory helpers. It then reads the
 * GA parameter and coefficient files into static arrays, prepares the result files and calls
 * simulation once. Each simulation starts CloudSim and builds the broker, the cloudlet broker, the
 * VM profiles and the datacenter in that order, then runs the engine and writes the datacenter
 * statistics. createDatacenter times the replication step and appends that time to a shared CSV
 * through writeStrategyTime, and every method here works on static fields.
 */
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

public class SA_NRAC_Perf_P12_XP4 extends Experience4_Factory {
	public SA_NRAC_Perf_P12_XP4(String rootPathDirectory,String originalFilename, String strategyName) {
		super(rootPathDirectory,originalFilename,strategyName);
	}		

	/**
	 * Resolved under root_path_directory plus "input/", so the full path ends in
	 * "input/optiParam/param.csv"; getGaParam reads its first line.
	 */
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds two values, so the parameter file's first line must list at most two; a third would
	 * index past the end in getGaParam's parse loop.
	 */
	public static double[] globalParam = new double[2];
	
	/**
	 * Read by getcoeffObjFun together with the GR file below, and resolved under the same input
	 * directory.
	 */
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Six slots; a coefficient line with more than six values overflows the array, and one with
	 * fewer leaves the old entries in place.
	 */
	public static double[] coeffGaObjFun = new double[6];
	
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	public static void main(String[] args) {
		// The instance is not kept, and it is created before any step below reads
		// root_path_directory, original_file_name or result_file.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_4","Perf_P12_XP4");
		
		int i = 0;
		
		// These values configure the experiment here and are passed again to
		// updateVersionResultFile once the result files exist.
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);	
		experimentSetup(valuesVariable);
		allProfils(root_path_directory,original_file_name);
		try {
			// With false, the parameter file is only read and globalParam is filled, but the file
			// is not rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		fileManagement();
				
		updateVersionResultFile(result_file,valuesVariable);

		// Only one run, so i is always 0: the network topology is built and the datacenter writes
		// to the "_0.csv" result file.
		for(i=0;i<1;i++){
			simulation(i);
		}
    }
	
    public static void simulation(int i){
    	try {
        	System.out.println(i);
        	// First step: Initialize the CloudSim package.
        	int num_user = 1; 
        	Calendar calendar = Calendar.getInstance();
        	boolean trace_flag = false;  
        	// Called at the start of every run before any entity is created, so the broker and
        	// datacenter below register with this run's engine.
        	CloudSim.init(num_user, calendar, trace_flag);

        	
        	DatacenterBrokerEO broker = createBroker("Final_Broker",i);		

        	CloudletFileBrokerEO clBroker = setupDistributions(broker);
        	
        	// Must come before createDatacenter, which hands vmProfile to the datacenter for both
        	// energy and price lookups.
        	createVmProfile();
        	
        	// The topology is built only on the first run and kept for any later ones.
        	if(i==0){
        		createNetworkTopology(); 	
        	}
        	
        	DatacenterSLO datacenter = createDatacenter(strategyName,i);
        	
        	// Cloudlets are queued only after the datacenter exists, because they are handed that
        	// datacenter.
        	addingFutureCloudlets(clBroker, broker, datacenter);
        	
        	CloudSim.startSimulation();
        	
            // stop simulation
            CloudSim.stopSimulation();
            
            // Statistics are written after the engine has stopped, so they cover the whole run.
            writeDatacenterStats(datacenter);
            
            // Clearing the references before requesting garbage collection lets this run's objects
            // be reclaimed before another run starts.
            broker=null;
            clBroker = null;
            datacenter = null;
            Runtime.getRuntime().gc();
        }
        catch (Exception e) {
        	// The stack trace is printed and simulation returns normally, so main's loop carries
        	// on.
        	e.printStackTrace();
        	Log.printLine("Unwanted errors happen");
        }
    }

    public static DatacenterSLO createDatacenter(String name,int run){
    	
    	// The same host list feeds both the characteristics and the VmAllocationPolicySimpleHet
    	// below, so the policy places VMs on exactly these hosts.
    	List<Host> hostList = createHosts();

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
        
        // Finally, create the datacenter.
        DatacenterSLOSpea2FFNoBN datacenter = null;
        
        try {
            // Each run gets its own datacenter name and result file; for example, run 0 with
            // strategy name S is named "S0" and writes result_file followed by "_0.csv".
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
            // vmProfile maps each VM id to one profile id, and the same map is passed for price
            // below, so a VM's energy and price profiles share an id.
            datacenter.sendVmEnergyProfile(vmProfile);
            
            datacenter.sendPriceProfils(PRICE_PROFILS);
            datacenter.sendVmPriceProfile(vmProfile);
            
            datacenter.setTempParamModif(globalParam); //=>Temperature Modification Computation parameters
            
            datacenter.setPropECpower(0.5f);
            datacenter.setFFNoBnProp(0.125f);
                        
            // Six weights, the same length as the coefficient arrays: entries 1 and 4 are 100000
            // and the other four are 1.
            double[] coeffObjFunSpea = new double[6];
            coeffObjFunSpea[0] = 1;
            coeffObjFunSpea[1] = 100000;
            coeffObjFunSpea[2] = 1;
            coeffObjFunSpea[3] = 1;
            coeffObjFunSpea[4] = 100000;
            coeffObjFunSpea[5] = 1;
            
            datacenter.setCoeffObjFun(coeffObjFunSpea);
            
            // Only dataReplicationHS is timed; the millisecond difference is divided by 1000.0, so
            // 2345 ms is recorded as 2.345 seconds.
            double beginTime = System.currentTimeMillis();
            datacenter.dataReplicationHS(vmlist,filelist);
            Double duration = (System.currentTimeMillis()-beginTime)/1000.0;
            
            writeStrategyTime(duration);
            
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
    }
    
    /**
     * Get the Genetic Algorithm parameters
     * 
     * @param modify if true, the parameter file is rewritten with shifted values
     * @throws FileNotFoundException 
     */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		
		try
		{ 	
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
		    BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);  
		    // Only the first line is read; an empty file leaves globalParam as it is.
		    String paramValueLine = original_buffered_reader.readLine();
		    String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
		    original_buffered_reader.close();
		    for(int i=0;i<paramValue.length;i++){
		    	globalParam[i] = Double.parseDouble(paramValue[i]);
		    }
		}
		catch(FileNotFoundException e)
		{
			// A missing file is only reported here, and globalParam keeps its earlier values,
			// which are zeros on a first read.
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\n" + "Is not found");
			e.printStackTrace();
		}
		catch(IOException e)
		{
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		
		// The rewrite uses globalParam whether or not the read succeeded and overwrites the file
		// because append is false; values 1.0,0.5 become about 0.95,0.55.
		if(modify==true){
			//modification of Parameters
			FileWriter paramModifier;
			try {
				paramModifier = new FileWriter(GaParamFile,false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
     * Get the Genetic Algorithm and Greedy Rounding coefficients
     * 
     * @throws FileNotFoundException 
     */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		// currentFile tracks the file being read so the error message names the one that failed;
		// if the GA file fails, the GR file is not read at all.
		String currentFile = coeffGaFile;
		
		try
		{ 
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
		    BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);  
		    // Only the first line is used, and an empty file throws NullPointerException.
		    String[] paramValue = original_buffered_reader.readLine().split(",");
		    original_buffered_reader.close();
		    for(int i=0;i<paramValue.length;i++){
		    	coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
		    }
		    
		    currentFile = coeffGrFile;
		    original_variable_reader = new FileReader(new File(coeffGrFile));
		    original_buffered_reader = new BufferedReader(original_variable_reader);  
		    paramValue = original_buffered_reader.readLine().split(",");
		    original_buffered_reader.close();
		    for(int i=0;i<paramValue.length;i++){
		    	coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
		    }
		}
		catch(FileNotFoundException e)
		{
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\n" + "Is not found");
			e.printStackTrace();
		}
		catch(IOException e)
		{
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	}
	
	/**
	 * Write the simulation strategy execution time
	 */
	public static void writeStrategyTime(Double time){
		//time in second
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// The decimal separator is forced to '.', whatever the default locale is; with
		// "####.####", 1.23456 prints as 1.2346 and 2.0 as 2.
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		String data = dft.format(time)+"\n";
		try {
			// Opened in append mode, so each call adds one line to a file shared by all runs of
			// the experiment.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

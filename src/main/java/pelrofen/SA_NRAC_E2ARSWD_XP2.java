package pelrofen;

import ValtaTro.DatacenterE2ARSCorrWDS;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import priterix.Experience2_Factory;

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

public class SA_NRAC_E2ARSWD_XP2 extends Experience2_Factory
{
	public SA_NRAC_E2ARSWD_XP2(String root_path_directory,String original_file_name,String strategyName)
	{
		super(root_path_directory,original_file_name,strategyName);
	}
	
	public static void main(String[] args)
	{
		
		// Distribution XP
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_2","E2ARSWD_XP2");
		
		int i=0;
		
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		
		// Set the different variables to the values given by the factory
		experimentSetup(valuesVariable);
		allProfils(root_path_directory,original_file_name);
		
		try{
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e){
			e.printStackTrace();
		}
		
		System.out.println("Starting Example File Management");
		fileManagement();


		updateVersionResultFile(result_file,valuesVariable);
		
		
		
		// Only one run is executed, with index 0.
		for(i=0;i<1;i++)
		{
			simulation(i);
		}
				
	}
	
	public static void simulation(int i)
	{
		try{
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
	        // before creating any entities.
	        int num_user = 1;   // number of grid users
	        Calendar calendar = Calendar.getInstance();
	        boolean trace_flag = false;  // mean trace events

	        // Initialize the CloudSim library
	        CloudSim.init(num_user, calendar, trace_flag);

			// Starting the broker depending on the experiment data management
	        DatacenterBrokerEO broker = createBroker("Final_Broker",i);
	        
	        // Setup and distributes the list of the different cloudlets and distribution
	        CloudletFileBrokerEO clBroker = setupDistributions(broker);
	        createVmProfile();
	        // The network topology is created only on the first run; later runs reuse it.
	        if(i==0) createNetworkTopology();
	      
	        // Create first datacenter
	        DatacenterSLO datacenter = createDatacenter(strategyName,i);
	        // The cloudlets are queued once the datacenter exists and before the simulation
	        // starts, because startSimulation runs every event that is already pending.
	        addingFutureCloudlets(clBroker,broker,datacenter);
	        
	        // startSimulation returns only after the event queue is empty, so the statistics
	        // written next cover the whole run.
	        CloudSim.startSimulation();
	        CloudSim.stopSimulation();
	        
	        writeDatacenterStats(datacenter);
	        
	        broker = null;
	        clBroker = null;
	        datacenter = null;
	        
	        // The references are dropped and a collection is requested so that memory from one run
	        // can be freed before the next CloudSim.init.
	        Runtime.getRuntime().gc();
	        
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
	    }  
	}
	
	public static DatacenterSLO createDatacenter(String name,int run){
		
        // Create a list to store the machines
        List<Host> hostList = createHosts();
        
        // Create a DatacenterCharacteristics object that stores the
        //    properties of a data center: architecture, OS, list of
        //    Machines, time zone and its price (G$/Pe time unit).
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

        // Finally, create the datacenter object.
        DatacenterE2ARSCorrWDS datacenter = null;
        try {
            // Each run gets its own datacenter name and result file, for example run 0 writes to
            // result_file + "_0.csv". The 0 and true arguments are passed as they stand.
            datacenter = new DatacenterE2ARSCorrWDS(name+run, characteristics, new VmAllocationPolicySimpleHet(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv");
            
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

	        // globalParam must already hold the values read by getGaParam, so main reads the
	        // parameter files before any simulation starts.
	        datacenter.setTempParamModif(globalParam);
	        // Weights of the objective function
	        double[] coeffObjFunSpea=new double[6];
	        coeffObjFunSpea[0] = 1;
	        coeffObjFunSpea[1] = 500000;
	        coeffObjFunSpea[2] = 1;
	        coeffObjFunSpea[3] = 1;
	        coeffObjFunSpea[4] = 500000;
	        coeffObjFunSpea[5] = 1;
	        datacenter.setCoeffObjFun(coeffObjFunSpea);
	        datacenter.setPropECpower((float) 0.5);
	        // 2^-4 = 0.0625.
	        datacenter.setFFNoBnProp((float) (Math.pow(2,-4)));
	        
            // Only dataReplicationHS is timed, and the elapsed milliseconds are divided by 1000,
            // so the value written is in seconds, for example 2350 ms is written as 2.35.
            double beginTime = System.currentTimeMillis();
            datacenter.dataReplicationHS(vmlist, filelist);  
            writeStrategyTime((System.currentTimeMillis()-beginTime)/1000);
            
        }catch(Exception e){
        	e.printStackTrace();
        	throw new RuntimeException(e);
        } 
        return datacenter;
	}
	
	
	private static void getGaParam(boolean modify)throws FileNotFoundException{
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		try
        {
            FileReader original_variable_reader = new FileReader(new File(GaParamFile));
            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
            // Only the first line of the file is read; an empty file leaves globalParam as it is.
            // More than two values overflow globalParam, which has length 2.
            String paramValueLine = original_buffered_reader.readLine();
            String paramValue[] = paramValueLine == null ? new String[0] : paramValueLine.split(",");
            original_buffered_reader.close();
            
            for (int i=0;i<paramValue.length;++i)
            	globalParam[i] = Double.parseDouble(paramValue[i]);
                        
         } catch (FileNotFoundException e){
            System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+ root_path_directory+ "input/" +"\nIs not found");
            e.printStackTrace();
		} catch (IOException e) {
            System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+ root_path_directory +"input/");
            e.printStackTrace();
        }
		// Only when modify is true is the parameter file overwritten; main passes false, so a run
		// leaves it unchanged.
		if (modify){
			try{
	          	FileWriter paramModifier = new FileWriter(GaParamFile, false);
	          	// Rewrites the file with the first parameter lowered by 0.05 and the second raised
	          	// by 0.05, so the next read starts from the shifted pair. For example, 0.8,0.2
	          	// becomes 0.75,0.25. Both values come from globalParam, so a failed read writes
	          	// back 0 shifted, giving -0.05,0.05.
	          	paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));	          	
		 		paramModifier.close();		
		 	} catch (IOException e) {
		 		e.printStackTrace();
		 	}
		}
								
	}
	
	private static void getcoeffObjFun()throws FileNotFoundException{
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try
        {
            FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
            // Only the first line of each file is read, and each file must hold at most six values
            // to fit the arrays. The error messages name the file that failed.
            String paramValue[] = original_buffered_reader.readLine().split(",");
            original_buffered_reader.close();
            for (int i=0;i<paramValue.length;++i)
            	coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
            
            currentFile = coeffGrFile;
            original_variable_reader = new FileReader(new File(coeffGrFile));
            original_buffered_reader = new BufferedReader(original_variable_reader);
            paramValue = original_buffered_reader.readLine().split(",");
            original_buffered_reader.close();
            for (int i=0;i<paramValue.length;++i)
            	coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
                        
         } catch (FileNotFoundException e){
            System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+ root_path_directory+ "input/" +"\nIs not found");
            e.printStackTrace();
		} catch (IOException e) {
            System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+ root_path_directory +"input/");
            e.printStackTrace();
        }						
	}
	
	
	public static void writeStrategyTime(Double time){
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
        ds.setDecimalSeparator('.');
		// The decimal separator is forced to '.' so the CSV is the same under any locale. At most
		// four fraction digits are kept, so 2.123456 is written as 2.1235.
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		
		String data = dft.format(time)+"\n";
	    
		try{
			// Opened in append mode, so each run adds one line to the shared timing file.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv",true);	
			file.append(data);
	        file.close();
		} catch(IOException e){
			e.printStackTrace();
		}
	}
	
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds two values, in the order they appear in the line of param.csv.
	 */
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
}

/*
 * Runs 25 CloudSim experiments with the DrasaVik.DatacenterSLOSpea2FFNoBN datacenter, each on
 * freshly built hosts. main loads the experiment variables and reads five energy and five price
 * profile files into maps keyed by profile id. It also loads performance profiles, GA parameters
 * and objective coefficients, prepares the result files, and calls simulation once for each run
 * index. createVmProfile gives each VM a profile id from its region. createDatacenter sizes hosts
 * from the VM constants, hands profiles, VMs and parameters to the datacenter, and times its
 * replication step. Data moves through static fields, so main's loading must finish before the
 * first run.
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.Pe;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicySimple;
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;

import setup.ExperimentTemplate;

import torriLor.DatacenterSLO;

public class SA_NRAC_Perf_P1_XP1 extends Experience2_Factory {
	public SA_NRAC_Perf_P1_XP1(String rootPathDirectory,String originalFilename, String strategyName) {
		super(rootPathDirectory,originalFilename,strategyName);
	}		

	/**
	 * energy profiles file name
	 */
	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	/**
	 *  price profiles file name
	 */
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};

    /**
     * VM ids / profile ids
     */
    public static HashMap<Integer,Integer> vmProfile = new HashMap<Integer,Integer>();
    
    /////Energy
    /**
     * Energy profiles for each profile id
     */
    public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>();
    
    //////Price
    /**
     *  Price profiles for each profile id
     */
    public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>();
    
    /**
     * path file to the algorithm parameters file
     */
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Temperature-based algorithm parameters
	 */
	public static double[] globalParam = new double[2];
	
	/**
	 * Read by getcoeffObjFun, with the GR file read second.
	 */
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Six slots; the GA coefficient line must hold at most six values.
	 */
	public static double[] coeffGaObjFun = new double[6];
	
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	/**
	 * Six slots; the GR coefficient line must hold at most six values.
	 */
	public static double[] coeffGrObjFun = new double[6];

	/**
	 * Main experiment file
	 * @param args
	 */
	public static void main(String[] args) {
		// The instance is not kept, and it is created before any step below reads
		// root_path_directory or original_file_name.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_1","Perf_P1");
		
		int i = 0;
		
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);	
		experimentSetup(valuesVariable);
		// Both profile maps must be filled before any run, because createDatacenter passes them
		// on; a missing profile file stops main here through a RuntimeException.
		getEnergyProfils(root_path_directory,original_file_name); // get the simulated energy profiles
		getPriceProfils(root_path_directory,original_file_name);  // get the simulated price profiles
		getPerfProfils(root_path_directory,original_file_name);
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		fileManagement();
				
		updateVersionResultFile(result_file,valuesVariable);

		// Twenty-five runs, with i from 0 to 24; each run writes its own result file, and only run
		// 0 builds the network topology.
		for(i=0;i<25;i++){
			simulation(i);
		}
    }
	
    public static void simulation(int i){
    	try {
        	System.out.println(i);
        	
        	int num_user = 1; 
        	Calendar calendar = Calendar.getInstance();
        	boolean trace_flag = false;  
        	
        	// Called at the start of every run before any entity is created, so this run's broker
        	// and datacenter register with a fresh engine.
        	CloudSim.init(num_user, calendar, trace_flag);

        	
        	DatacenterBrokerEO broker = createBroker("Final_Broker",i);		

        	CloudletFileBrokerEO clBroker = setupDistributions(broker);
        	
        	// Recomputed on each run from vmlist, before createDatacenter hands vmProfile to the
        	// datacenter.
        	createVmProfile();
        	
        	if(i==0){
        		// Built once on the first run and reused by the remaining 24.
        		createNetworkTopology(); 	
        	}
        	
        	DatacenterSLO datacenter = createDatacenter(strategyName,i);
        	
        	// Cloudlets are queued only once the datacenter exists, because they are handed that
        	// datacenter.
        	addingFutureCloudlets(clBroker, broker, datacenter);
        	
        	CloudSim.startSimulation();
        	
            // stop simulation
            CloudSim.stopSimulation();
            
            // Written after the engine stops, so the statistics cover the whole run.
            writeDatacenterStats(datacenter);
            
            broker=null;
            clBroker = null;
            datacenter = null;
            // Dropping the references first lets the collection request reclaim this run's objects
            // before the next run builds its own.
            Runtime.getRuntime().gc();
        }
        catch (Exception e) {
        	// Any failure is printed and the method returns, so main goes on with the next run
        	// index.
        	e.printStackTrace();
        	Log.printLine("Unwanted errors happen");
        }
    }
    
    public static void getCoeffObjFun(String[] valuesVariable){
	}

    
    ///////Energy
	public static void getEnergyProfils(String new_root_path_directory,String new_original_file_name) {
		String profil_path_file;
    	// Sets the inherited original_profils_path_file from the static root_path_directory; the
    	// two parameters appear only in the error messages.
    	original_profils_path_file = root_path_directory+"input/power_profils/";
    	int profilId = 0;
    	try
		{	
    		for(String file : energy_profils_files){
    			profil_path_file = original_profils_path_file + file;
    			// A missing file is rethrown below as a RuntimeException, which ends main before
    			// any simulation runs.
    			FileReader original_variable_reader = new FileReader(new File(profil_path_file));
			    BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			    String sCurrentLine;
			    int i = 0;
			    String varValues;
			    // Holds at most 25 lines: a 26th line indexes past the end, and a shorter file
			    // leaves trailing nulls.
			    Double[] energyValues = new Double[25];
			    while((sCurrentLine = original_buffered_reader.readLine()) != null)
				{						
		  			  // Only the second comma-separated column is kept, so "3,120.5" stores 120.5;
		  			  // a line without a comma has no index 1 and throws.
		  			  varValues = sCurrentLine.split(",")[1];
		  			  energyValues[i] = Double.parseDouble(varValues);
		  			  i++;
				}
			    original_buffered_reader.close();
			    // Profile ids follow the order of energy_profils_files, starting at 0.
			    ENERGY_PROFILS.put(profilId, energyValues);
			    profilId++;
    		}
			
			
		}
		catch(FileNotFoundException e)
		{
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\n" +
					"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch(IOException e)
		{
			// Other read errors are only printed, so the profiles loaded before the failure stay
			// in the map and main continues.
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}

	}
	
	public static void getPriceProfils(String new_root_path_directory,String new_original_file_name) {
		String profil_path_file;
    	// Points the shared original_profils_path_file at the price folder; the parameters are
    	// again used only in messages.
    	original_profils_path_file = root_path_directory+"input/price_profils/";
    	int profilId = 0;
    	try
		{	
    		for(String file : price_profils_files){
    			profil_path_file = original_profils_path_file + file;
    			FileReader original_variable_reader = new FileReader(new File(profil_path_file));
			    BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			    String sCurrentLine;
			    int i = 0;
			    String varValues;
			    // Six slots: a price file longer than six lines overflows the array, and a shorter
			    // one leaves trailing nulls.
			    Double[] priceValues = new Double[6];
			    while((sCurrentLine = original_buffered_reader.readLine()) != null)
				{		
		  			  // Only the second column is parsed, so "2,0.35" stores 0.35.
		  			  varValues = sCurrentLine.split(",")[1];
		  			  priceValues[i] = Double.parseDouble(varValues);
		  			  i++;
				}
			    original_buffered_reader.close();
			    // Ids follow the order of price_profils_files, matching the ids createVmProfile
			    // produces.
			    PRICE_PROFILS.put(profilId, priceValues);
			    profilId++;
    		}
			
		}
		catch(FileNotFoundException e)
		{
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\n" +
					"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch(IOException e)
		{
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}

	}
    
	public static void createVmProfile(){
    	int vmId;
    	int chosenProfile;
    	for(Vm vm : vmlist){
    		vmId = vm.getId();
    		// floorMod keeps the id between 0 and 4 even for negative regions: region 7 gives 2
    		// and region -1 gives 4.
    		chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);    		    		    		
    		vmProfile.put(vmId, chosenProfile);
    	}
    }
    
	/**
	 * Create a DatacenterSLOSpea2FFNoBN
	 * @param name
	 * @param run (simulation ID: in case of multiple runs)
	 * @return the created datacenter
	 */
    public static DatacenterSLO createDatacenter(String name,int run){
    	 List<Host> hostList = new ArrayList<Host>();
    	 int mips = VM_MIPS;
    	 int ram = HOST_RAM;
    	 long storage = HOST_HDD;
    	 // Host bandwidth covers VM_PER_HOST VMs of VM_BW each; for example, 4 VMs at 1000 give
    	 // 4000.
    	 int bw = VM_BW * VM_PER_HOST;
    	
    	

        // Enough hosts for all VMs: VM_COUNT 10 and VM_PER_HOST 4 give ceil(2.5) = 3 hosts, and
        // the cast to double keeps integer division from yielding 2.
        for (int i=0;i<(int)Math.ceil((double)VM_COUNT/VM_PER_HOST);i++) {
        	
        	List<Pe> peList = new ArrayList<Pe>();
        	
        	// One PE per VM slot, each at VM_MIPS, so every VM on a host can have a full PE.
        	for(int j=0;j<VM_PER_HOST;j++){//creating pes for each machine
		        peList.add(new Pe(j, new PeProvisionerSimple(mips)));
        	}//end pes

        	//create hosts
            hostList.add(
            		new Host(
            				i,
                            new RamProvisionerSimple(ram),
                            new BwProvisionerSimple(bw),
                            storage,
                            peList,
                            new VmSchedulerTimeShared(peList)
                        ));
        }
        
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
            // Each run gets its own name and result file; for example, run 3 writes to result_file
            // followed by "_3.csv".
            datacenter = new DatacenterSLOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true,result_file+"_"+run+".csv");
            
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
            // The same vmProfile map is used for energy and price, so each VM's energy and price
            // profiles share one id.
            datacenter.sendVmEnergyProfile(vmProfile);
            
            datacenter.sendPriceProfils(PRICE_PROFILS);
            datacenter.sendVmPriceProfile(vmProfile);
            
            // globalParam holds whatever getGaParam read, or zeros if the file could not be read.
            datacenter.setTempParamModif(globalParam);
            
            datacenter.setSPEA2Iteration(10);
            
            datacenter.setPropECpower(0.5f);
            datacenter.setFFNoBnProp(0.001f);
            
            // Only dataReplicationHS is timed, and all setters above run before it; 1500 ms is
            // recorded as 1.5 seconds.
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
		// Built from root_path_directory, so the full path ends in "input/optiParam/param.csv".
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		
		try
		{ 	
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
		    BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);  
		    // An empty file leaves globalParam as it is.
		    String paramValueLine = original_buffered_reader.readLine();
		    String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
		    original_buffered_reader.close();
		    for(int i=0;i<paramValue.length;i++){
		    	globalParam[i] = Double.parseDouble(paramValue[i]);
		    }
		}
		catch(FileNotFoundException e)
		{
			// A missing file is only reported, and globalParam keeps its earlier values.
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\n" + "Is not found");
			e.printStackTrace();
		}
		catch(IOException e)
		{
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		
		// The rewrite uses globalParam even if the read failed and overwrites the file; values
		// 1.0,0.5 become about 0.95,0.55.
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
	
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		// Tracks which file is being read so the messages name the one that failed; a failure on
		// the GA file skips the GR file.
		String currentFile = coeffGaFile;
		
		try
		{ 
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
		    BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);  
		    // Only the first line is used; an empty file makes readLine return null, and the split
		    // then throws NullPointerException, which neither catch handles.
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
	
	public static void writeStrategyTime(Double time){
		//time in second
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// Forces '.' as the decimal separator whatever the default locale is; "####.####" prints
		// 1.23456 as 1.2346 and 2.0 as 2.
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		String data = dft.format(time)+"\n";
		try {
			// Append mode, so each of the 25 runs adds one line to the shared timing file.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

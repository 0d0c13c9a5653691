/*
 * Runs five CloudSim simulations of a datacenter built on DatacenterE2ARSCorr, after loading
 * inputs that all five runs share. main sets up the experiment from a variable file. It loads the
 * energy and price profiles, two tuning values and two coefficient arrays into static fields,
 * prepares the result files, then calls simulation for run indices 0 to 4. Each run restarts
 * CloudSim, builds the brokers, maps each VM to a profile index by its region, builds the hosts
 * and hands the datacenter its VMs, profiles and parameters, then times its file replication. The
 * static maps and arrays must be filled before the loop, because every run reads them.
 */
package ixtetec;

import EvdeZa.DatacenterE2ARSCorr;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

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
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.Pe;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicySimple;
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;

import setup.ExperimentTemplate;

/**
 * Constants, vmlist, filelist, result paths and the root directory used here are not declared in
 * this class and come through Experience2_Factory; all of this class's own state is static and
 * shared by every run.
 */
public class SA_NRAC_E2ARSCorr_XP2 extends Experience2_Factory{

	/**
	 * Only forwards its arguments to the superclass; main works through static members and never
	 * creates an instance of this class.
	 */
	public SA_NRAC_E2ARSCorr_XP2(String new_root_path_directory, String new_original_file_name, String new_strategyName) {
		super(new_root_path_directory, new_original_file_name, new_strategyName);
	}

	/**
	 * Array order sets the profile id: power_profil_1.csv is stored under key 0 and
	 * power_profil_5.csv under key 4.
	 */
	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	/**
	 * Its length, five, is also the modulus that spreads VM regions over profile indices in
	 * createVmProfile.
	 */
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	
	/**
	 * Maps a VM id to a profile index from 0 to 4; the same map is sent to the datacenter as both
	 * the energy and the price mapping. It is never cleared, so each run overwrites entries by VM
	 * id.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	/**
	 * Profile id to up to 25 values, each taken from the second column of one line of the matching
	 * power file.
	 */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	/**
	 * Profile id to up to 6 values, each taken from the second column of one line of the matching
	 * price file.
	 */
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	public static String tempParamGaFile = "optiParam/param.csv";
    /**
     * Filled from the first line of param.csv and passed to each datacenter through
     * setTempParamModif.
     */
    public static double[] globalParam = new double[2];
    public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
    /**
     * Filled from the first line of coeffGa.csv by getcoeffObjFun; coeffGrObjFun is filled the
     * same way from coeffGr.csv.
     */
    public static double[] coeffGaObjFun = new double[6]; 
    public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
    public static double[] coeffGrObjFun = new double[6]; 
	
    ////////////////////////////////////////// Main Execution //////////////////////////////////////////
    
    public static void main(String[] args) {
    	
    	
		// The created object is not kept, so only the effects of its constructor matter to the
		// steps below.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_2", "E2ARSCorr_XP2");
		int i = 0;
		
		String [] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		
		experimentSetup(valuesVariable);
	
		// The profiles are loaded once, before the runs, because createDatacenter sends these maps
		// in every run; a missing profile file throws and ends main.
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		// false means param.csv is only read and is left unchanged on disk.
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
	    fileManagement();
	    
	    updateVersionResultFile(result_file, valuesVariable);
	    
		// Each index becomes a suffix of the datacenter name and of its result file, for example
		// "_2.csv" for i=2.
		for(i =0; i<5; i++){
		simulation(i);
		}
    }
    
    ////////////////////////////////////////// Simulation Setups //////////////////////////////////////////
    
    public static void simulation(int i){

    	
		// An exception from any step is printed and logged here, so main still goes on to the next
		// run index.
		try {
    		System.out.println(i);
	        // First step: Initialize the CloudSim package. It should be called
	        // before creating any entities.
	        int num_user = 1;   // number of grid users
	        Calendar calendar = Calendar.getInstance();
	        boolean trace_flag = false;  // mean trace events

	        // Initialize the CloudSim library
	        CloudSim.init(num_user, calendar, trace_flag);
    		
	        DatacenterBrokerEO broker = createBroker("Final_Broker", i);
	        
            CloudletFileBrokerEO clBroker =  setupDistributions(broker);
            
            // Rebuilt from vmlist in every run, before createDatacenter sends vmProfile to the
            // datacenter.
            createVmProfile();

            
            // The network topology is created only in run 0.
            if(i == 0){
            	createNetworkTopology();
            }
            
	        DatacenterEO datacenter = createDatacenter(strategyName, i);
	  
	        // Cloudlets are added after the datacenter exists and before the simulation starts.
	        addingFutureCloudlets(clBroker, broker, datacenter);
            
            CloudSim.startSimulation();

            CloudSim.stopSimulation();
            
            // Statistics are written only after the simulation has stopped.
            writeDatacenterStats(datacenter);
            // Dropping the references and requesting garbage collection lets this run's objects be
            // freed before the next run builds its own.
            broker = null; clBroker = null; datacenter = null;
            Runtime.getRuntime().gc();
		} catch (Exception e) {
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
		}
		
    }
    
    ////////////////////////////////////////// Getters //////////////////////////////////////////

    public static void getCoeffObjFun(String[] valuesVariable) {
    	
    }
    
    
    /**
	 * Reads the energy profiles, one file per profile
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
		
		// The path comes from the inherited root_path_directory, not from the parameters; the
		// parameters appear only in the error messages.
		original_profils_path_file = root_path_directory+"input/"+"power_profils/";
		
		String profil_path_file;
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		String sCurrentLine;
		String varValues;
		int i=0, profilId = 0;
		
		try {

			for(String file:energy_profils_files) {

				i = 0;
				profil_path_file = original_profils_path_file + file; 
				
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				// A file with more than 25 lines raises an uncaught
				// ArrayIndexOutOfBoundsException; fewer lines leave trailing null entries.
				Double[] energyValues = new Double[25];
				
				// Each line holds a value in its second column
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					
		            // Only the second comma-separated field is kept, so the line "3,0.42" stores
		            // 0.42. A line without a comma, or a non-numeric field, throws an unchecked
		            // exception that is not caught here.
		            varValues = sCurrentLine.split(",")[1];
		            energyValues[i++] = Double.parseDouble(varValues);
		        }
				original_buffered_reader.close();
				
				ENERGY_PROFILS.put(profilId++,energyValues);
				
			}

		} 
		
		catch (FileNotFoundException e) {
			// A missing file is fatal through the rethrow, while other I/O errors are only printed
			// and can leave ENERGY_PROFILS partly filled.
			System.out.println("Original Variable File: " + new_original_file_name + "\n" + "Placed normally in: " + new_root_path_directory + "\n" + "Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\n" + "Placed in: " + new_root_path_directory);
			e.printStackTrace();
		}	
		
	}

	/**
	 * Reads the price profiles, one file per profile
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		
		original_profils_path_file = root_path_directory+"input/"+"price_profils/";
		
		String profil_path_file;
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		String sCurrentLine;
		String varValues;
		int i=0, profilId = 0;
		
		try {

			for(String file:price_profils_files) {

				i = 0;
				profil_path_file = original_profils_path_file + file; 
				
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				// Six slots: a seventh line raises ArrayIndexOutOfBoundsException, and fewer lines
				// leave null entries.
				Double[] priceValues = new Double[6];
				
				// Each line holds a value in its second column
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					
		            varValues = sCurrentLine.split(",")[1];
		            priceValues[i++] = Double.parseDouble(varValues);
		        }
				original_buffered_reader.close();
				
				PRICE_PROFILS.put(profilId++,priceValues);
				
			}

		} 
		
		catch (FileNotFoundException e) {
			// As for energy profiles, a missing price file is fatal, while other I/O errors only
			// print and can leave PRICE_PROFILS partly filled.
			System.out.println("Original Variable File: " + new_original_file_name + "\n" + "Placed normally in: " + new_root_path_directory + "\n" + "Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\n" + "Placed in: " + new_root_path_directory);
			e.printStackTrace();
		}	
		
	}
    
    
	/**
	 * Each VM is associated to a profile according to its region
	 */
	public static void createVmProfile(){
		
		int vmId, chosenProfile;
		
		for(Vm vm: vmlist){
			vmId = vm.getId();
			// floorMod keeps the index in 0 to 4 even for negative regions: region 7 gives 2 and
			// region -1 gives 4.
			chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
    
	protected static List<org.cloudbus.cloudsim.File> createFile(){
    	
        List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
        
        String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" ;
        
        // The midpoint is the rounded mean, so an odd sum rounds up: min 1 and max 4 give 3.
        int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f), FILE_SIZE_MAX}; 
        
        // File sizes cycle through min, mid and max: i=0 gets FILE_SIZE_MIN, i=1 the midpoint, i=2
        // FILE_SIZE_MAX, and i=3 starts again at the minimum.
        for(int i=0; i<NB_FILE; i++){
        	int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)]; 

        	org.cloudbus.cloudsim.File file = null;
        	
        	try {      		
        		// The name is "rel", then a letter from i mod 26, then a digit from i div 26: i=27
        		// gives "relB1", and i=260 gives "relA10".
        		file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
        		
			} catch (ParameterException e) {
				// A file that fails to build is added as null, so the list still has NB_FILE
				// entries and each index keeps its position.
				file= null;
				e.printStackTrace();
			}

        	fileList.add(file);
        }
        
        return fileList;
    }
    //////////////////////////////////// Datacenter Setups ///////////////////////////////////
	
    public static DatacenterEO createDatacenter(String name, int run){
        // Each host gets VM_PER_HOST PEs of VM_MIPS each, so every VM placed on it can have one
        // full PE.
        List<Host> hostList = new ArrayList<Host>();
        
        // mips demanded by one VM, given to each PE
        int mips = VM_MIPS;
        
        // datacenter tab element setup
        int ram = HOST_RAM;
    	long storage = HOST_HDD;
    	// Host bandwidth covers all its VMs at full VM bandwidth, for example VM_BW 1000 with 4
    	// VMs per host gives 4000.
    	int bw = VM_BW * VM_PER_HOST;
        
        // VM_COUNT is divided as a double before Math.ceil, so a remainder adds a host: VM_COUNT
        // 10 with VM_PER_HOST 4 gives 3 hosts.
        for (int i = 0; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST) ; i++){

	        List<Pe> peList = new ArrayList<Pe>();
	        
	        for (int j = 0; j < VM_PER_HOST; j++){
	        	// Create PEs and add these into a list.
	        	peList.add(new Pe(j, new PeProvisionerSimple(mips))); 
	        }

	        // Create Host with its id and list of PEs and add them to the list of machines
	        hostList.add(
	                new Host(
	                		i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), 
	                        storage, peList, new VmSchedulerTimeShared(peList)
	                )
	        ); // This is our machine
        }

        // cost setups
        // 3.0 ; 0.05 ; 0.001 ; 0.0
        String arch = "x86";      // system architecture
        String os = "Linux";          // operating system
        String vmm = "Xen";
        double time_zone = 10.0;         // time zone this resource located
        double cost = 3.0;              // the cost of using processing in this resource
        double costPerMem = 0.05;		// the cost of using memory in this resource
        double costPerStorage = 0.001;	// the cost of using storage in this resource
        double costPerBw = 0.0;			// the cost of using bw in this resource
        

        DatacenterCharacteristics characteristics_strat = new DatacenterCharacteristics(
                arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);


        DatacenterE2ARSCorr datacenter_strat = null;
        try {
        	
        	// The run index is appended to the name, and the datacenter's result file is
        	// result_file followed by "_" and the run and ".csv", so the five runs write separate
        	// files.
        	datacenter_strat = new DatacenterE2ARSCorr(name+run, characteristics_strat, new VmAllocationPolicySimple(hostList), 
		    		0.0, VM_PER_HOST, true, result_file+"_"+run+".csv");
            
        	
        	datacenter_strat.setResponseTimeSLO(RESP_TIME_SLO);	//setting response time SLO
        	datacenter_strat.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST); //setting the cost of SLO violation
        	datacenter_strat.setPerGBStorageCost(PER_MO_STORAGE_COST);	//setting the cost of Stoarge
		    datacenter_strat.setPerInterRegionBwCost(PER_INTER_REG_BW_COST); //setting the cost of Inter Region BW
		    datacenter_strat.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST); //setting the cost of Intra Region BW
		    datacenter_strat.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST); //setting the cost of Intra Datacenter BW
		    
		    datacenter_strat.setExecutionCost(EXEC_COST);
		    datacenter_strat.setRevenue(REVENUE);
            
            // Every setter and send happens before dataReplicationHS, which is the last step in
            // this try block.
            datacenter_strat.sendVms(vmlist);// here datacenter record VM that belong to it
		    datacenter_strat.sendEnergyProfils(ENERGY_PROFILS);
		    // Energy and price lookups use the same VM-to-index map, so a VM's energy profile and
		    // price profile always share one index.
		    datacenter_strat.sendVmEnergyProfile(vmProfile);
		    datacenter_strat.sendPriceProfils(PRICE_PROFILS);
		    datacenter_strat.sendVmPriceProfile(vmProfile);
		    
		    datacenter_strat.setTempParamModif(globalParam);
		    
		    datacenter_strat.setPropECpower(0.5f);
		    datacenter_strat.setFFNoBnProp(0.0625f);
		    
            // Wall-clock milliseconds are taken as a double, so dividing the difference by 1000
            // gives seconds: 2500 ms is recorded as 2.5.
            double beginTime = System.currentTimeMillis();
            datacenter_strat.dataReplicationHS(vmlist, filelist);
            writeStrategyTime((System.currentTimeMillis() - beginTime)/1000);
            
        } catch (Exception e) {
            e.printStackTrace();
            // The failure is wrapped unchecked, so simulation's catch reports it and the run ends
            // without statistics.
            throw new RuntimeException(e);
        }
    
        
        return datacenter_strat;
    }

    
    
    /**
     * Reads globalParam from the first line of param.csv. With modify set, it rewrites the file
     * with the first value lowered by 0.05 and the second raised by 0.05, so a later read sees the
     * shifted pair.
     */
    private static void getGaParam(boolean modify) throws FileNotFoundException{
    	
    	String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		String[] paramValue;
    	
        try {
        	original_variable_reader = new FileReader(new File(GaParamFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read. An empty file leaves globalParam as it is; more than 2
			// values overflow globalParam.
			String paramValueLine = original_buffered_reader.readLine();
			paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length; i++){
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
        }
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\n" + "Placed normally in: " + root_path_directory+"input/" + "\n" + "Is not found");
			e.printStackTrace();
		}

		catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\n" + "Placed in: " + root_path_directory+"input/");
			e.printStackTrace();
		}
        
        // This runs even when the read failed, in which case it writes from whatever globalParam
        // already holds.
        if(modify){
			try 
			{
				@SuppressWarnings("resource")
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

        }
    }
    
    /**
     * Fills coeffGaObjFun and then coeffGrObjFun from the first line of each file; if the first
     * file fails, the second is not read. An empty file makes readLine return null, and the split
     * then throws an uncaught NullPointerException; more than six values overflow the array.
     */
    private static void getcoeffObjFun() throws FileNotFoundException{
    	
    	String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
    	String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
    	String currentFile = coeffGaFile;
    	
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader;
		String[] paramValue;
    	
        try {
        	original_variable_reader = new FileReader(new File(coeffGaFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length; i++){
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			// currentFile is switched before the second file is opened, so a failure while opening
			// it is reported under its own name.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length; i++){
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
        }
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\n" + "Placed normally in: " + root_path_directory+"input/" + "\n" + "Is not found");
			e.printStackTrace();
		}

		catch (IOException e) {
			// Error messages report the file that failed.
			System.out.println("Cannot access to the file:" + currentFile + "\n" + "Placed in: " + root_path_directory+"input/");
			e.printStackTrace();
		}

    }
    
    /**
     * Appends one line per call, one for each run, holding the seconds spent in dataReplicationHS.
     */
    public static void writeStrategyTime(Double time){
    	
        // The symbols start from the default locale; forcing '.' keeps the separator fixed where
        // that locale would write a comma.
        DecimalFormatSymbols ds = new DecimalFormatSymbols(  );
        ds.setDecimalSeparator( '.' );
        // The pattern keeps at most four fraction digits with no grouping and no forced leading
        // zero: 1.23456 becomes "1.2346" and 0.5 becomes ".5".
        DecimalFormat dft = new DecimalFormat("####.####",ds);
	
        String data = dft.format(time)+"\n";
        
        
		FileWriter file;
		try {
			// true opens the file in append mode, so earlier lines are kept and the new time is
			// added at the end.
			file = new FileWriter(global_result_file+"_strat_time.csv", true); // ajout dune autre ligne
			file.append(data);		
			file.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
  
    }
}

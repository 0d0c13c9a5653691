package fenlavan;

import SelriNor.DatacenterEOSpea2FFNoBN;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;
import ixtetec.Experience1_Factory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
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

public class SA_NRAC_E2ARS_Prop1_XP1 extends Experience1_Factory{

	public SA_NRAC_E2ARS_Prop1_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	//energy profils
	public static String [] energy_profils_files =  {"power_profil_1.csv", "power_profil_2.csv", 
			"power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	public static String [] price_profils_files =  {"price_profil_1.csv", "price_profil_2.csv", 
			"price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	public static HashMap<Integer, Integer> vmProfile = new 
			HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new 
			HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new 
			HashMap<Integer, Double[]>();
	
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
    public static void main(String[] args) {
    	
    	//Experiment template
    	new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", 
    			"Var_XP_1", "E2ARSProp1");
    	
    	int i = 0;
    			
    	/* Getting real variables from user defined values */
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		
		/* Setting up exepriment */
    	experimentSetup(valuesVariable);
    	
    	//Energy profil
    	getEnergyProfils(root_path_directory, original_file_name);
    	
    	//price profile
    	getPriceProfils(root_path_directory, original_file_name);
    	
    	try {
			// Passing false only loads the parameters; the file on disk is left unchanged.
			getGaParam(false);
	    	getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
    	
    	System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, 
				original_file_name);
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);
    	
    	// Runs exactly 25 independent simulations, each reinitialising CloudSim. All profiles and
    	// parameters are loaded once, before the first run.
    	for(i=0; i< 25; i++){
    		simulation(i);
    	}
    }
    
    /**
	 * The simulation
	 * @param i execution number of the simulation
	 */
	public static void simulation(int i){
		try{
        	
        	System.out.println(i);     	
        	int num_user = 1;   // number of grid users
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;  // mean trace events
            
        	CloudSim.init(num_user, calendar, trace_flag);
                        
            DatacenterBrokerEO broker = createBroker("Final_Broker", i);
            
        	CloudletFileBrokerEO clBroker = setupDistributions(broker);

        	// Runs after setupDistributions, which may populate vmlist, and before
        	// createDatacenter, which sends vmProfile. Ids are overwritten on each run and never
        	// removed, so entries from earlier runs persist.
        	createVmProfile();
            
            // The network topology is built only on the first run and reused by the later runs, so
            // it must not depend on per-run state.
            if(i==0)
            createNetworkTopology();
            
            
            DatacenterEO datacenter = createDatacenter(strategyName, i);
    		addingFutureCloudlets(clBroker, broker, datacenter);
            
            CloudSim.startSimulation();
            
           	CloudSim.stopSimulation();
            
            writeDatacenterStats(datacenter);
            
            //free of some ressource
            broker = null;
            clBroker = null;
            datacenter = null;
            
            // Drops references and requests a collection between runs, because each run builds a
            // new datacenter and brokers.
            Runtime.getRuntime().gc();
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
	}
	
	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}
	
	/**
	 * Both parameters are ignored except in error messages, and the directory comes from the
	 * static root path. Each reader is closed after its file is read.
	 */
	public static void getEnergyProfils(String root_path_directory, String original_file_name){
		SA_NRAC_E2ARS_Prop1_XP1.original_profils_path_file = 
				SA_NRAC_E2ARS_Prop1_XP1.root_path_directory+"input/power_profils/";
				
		int profilId = 0;
		
		try{
			for(String file : SA_NRAC_E2ARS_Prop1_XP1.energy_profils_files){
				int valueIndex = 0;
				String [] varValues;
				String profil_path_file = SA_NRAC_E2ARS_Prop1_XP1.original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				String sCurrentLine;
				Double[] energyValues = new Double[25];
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
		        	varValues = sCurrentLine.split(",");
		        	// Each line must hold at least two comma-separated fields, and only the second
		        	// is read as the value. The value at row k is stored at index k, so a file
		        	// with more than 25 lines overflows the array with
		        	// ArrayIndexOutOfBoundsException, and a file with fewer leaves the trailing
		        	// slots null.
		        	energyValues[valueIndex] = Double.parseDouble(varValues[1]);
		        	valueIndex++;
		        }
				original_buffered_reader.close();
				
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}

		}catch (FileNotFoundException e) {
        	System.out.println("Original Variable File: "+original_file_name+
        			"\nPlaced normally in: "+root_path_directory+"\nIs not found");
        	e.printStackTrace();
        	throw new RuntimeException(e);
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:"+original_file_name+
					"\nPlaced in: "+root_path_directory);
			e.printStackTrace();
		}
	}
	
	/**
	 * Overwrites the shared original_profils_path_file set by getEnergyProfils, so the two loaders
	 * must run in sequence.
	 */
	public static void getPriceProfils(String root_path_directory, String original_file_name){
		SA_NRAC_E2ARS_Prop1_XP1.original_profils_path_file = 
				SA_NRAC_E2ARS_Prop1_XP1.root_path_directory+"input/price_profils/";
				
		int profilId = 0;
		
		try{
			for(String file : SA_NRAC_E2ARS_Prop1_XP1.price_profils_files){
				int valueIndex = 0;
				String [] varValues;
				String profil_path_file = SA_NRAC_E2ARS_Prop1_XP1.original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				
				String sCurrentLine;
				Double[] priceValues = new Double[6];
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
		        	varValues = sCurrentLine.split(",");
		        	// Same layout as the energy files, but the array holds only 6 entries, so a
		        	// price file may have at most 6 lines. A seventh line throws
		        	// ArrayIndexOutOfBoundsException, which is not caught by the IOException
		        	// handlers.
		        	priceValues[valueIndex] = Double.parseDouble(varValues[1]);
		        	valueIndex++;
		        }
				original_buffered_reader.close();
				
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}

		}catch (FileNotFoundException e) {
        	System.out.println("Original Variable File: "+original_file_name+
        			"\nPlaced normally in: "+root_path_directory+"\nIs not found");
        	e.printStackTrace();
        	throw new RuntimeException(e);
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:"+original_file_name+
					"\nPlaced in: "+root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void createVmProfile(){
				
		for(Vm vm : vmlist){
			int vmId = vm.getId();
			// Maps a VM's region onto one of the profile ids 0..4 (ids follow the order of the
			// file arrays). floorMod keeps the id non-negative even for a negative region, e.g.
			// region -1 gives 4 and region 7 gives 2. The same map is sent as both the energy and
			// the price profile choice, so both file arrays must keep the same length.
			int chosenProfile = Math.floorMod(vm.getRegion(),  price_profils_files.length);			
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	/**
	 * Creating the file used by the experiment
	 * @return 
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {
			
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		
		int[] sizeFileList = {FILE_SIZE_MIN, 
				Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		
		for (int i=0;i<NB_FILE;i++){
			// Sizes cycle through minimum, midpoint and maximum, e.g. file 4 gets the midpoint.
			// The midpoint is the rounded mean, so min 1 and max 4 gives 3.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				file = new org.cloudbus.cloudsim.File(createFilename(i), file_size);
			} catch (ParameterException e) {
				// A file that fails validation is still added as null, so indices keep matching
				// createFilename(i).
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
		
	}
	
	/**
     * Creates the datacenter.
     * @param name Name of the datacenter
     *
     * @return Datacenter
     */
	public static DatacenterEO createDatacenter(String name, int run)
	{
		List<Host> hostList = new ArrayList<Host>();
	
	    int mips = VM_MIPS;
	    int ram = HOST_RAM;
	    long storage = HOST_HDD;
	    int bw = VM_BW*VM_PER_HOST;
	    
	    // One host per VM_PER_HOST VMs, rounded up, e.g. VM_COUNT 10 and VM_PER_HOST 4 gives 3
	    // hosts. Each host carries one PE per VM slot, and each PE has one VM's MIPS.
	    for (int i=0; i<(int)Math.ceil((double) VM_COUNT/VM_PER_HOST); i++){ /**For each host **/
		    List<Pe> peList = new ArrayList<Pe>();
			for (int j=0; j<VM_PER_HOST; j++){ /** (one PE per VM hosted) **/
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}		
	        hostList.add(new Host(i, new RamProvisionerSimple(ram),
	        		new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)));
	    }
	    
		String arch = "x86";      // system architecture
	    String os = "Linux";          // operating system
	    String vmm = "Xen";
	    double time_zone = 10.0;         // time zone this resource located
	    double cost = 3.0;              // the cost of using processing in this resource
	    double costPerMem = 0.05;        // the cost of using memory in this resource
	    double costPerStorage = 0.001;	// the cost of using storage in this resource
	    double costPerBw = 0.0;            // the cost of using bw in this resource
	
	    DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
	            arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
	
	    DatacenterEOSpea2FFNoBN datacenter = null;
	    
	    try {
	    	// The run number is appended both to the datacenter name and to its per-run result
	    	// file, e.g. run 3 writes to result_file+"_3.csv". A construction failure is rethrown,
	    	// so the caller skips the run.
	    	datacenter = new DatacenterEOSpea2FFNoBN(name+run, characteristics, 
	    							new VmAllocationPolicySimple(hostList), 
	    	                        0, VM_PER_HOST, true, result_file+"_"+run+".csv");
	    	
	    	datacenter.setResponseTimeSLO(RESP_TIME_SLO);
	    	datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
	    	
	    	datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
	    	datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
	    	datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
	    	datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
	    	
	    	datacenter.setExecutionCost(EXEC_COST);
	    	
	    	datacenter.setRevenue(REVENUE);
	    	
	        /*********Sending VM info to the datacenter**********/
	        datacenter.sendVms(vmlist);
	        
	        /*********sending energy profils to the datacenter*****/
	        datacenter.sendEnergyProfils(ENERGY_PROFILS);
	        
	        /*******Sending VM-Profile allocation choice**********/
	        datacenter.sendVmEnergyProfile(vmProfile);
	        
	        /*********sending price profils to the datacenter*****/
	        datacenter.sendPriceProfils(PRICE_PROFILS);
	        
	        /*******Sending VM-Profile price allocation choice**********/
	        datacenter.sendVmPriceProfile(vmProfile);
	        
	        /*********sending parameters*******/
	        datacenter.setTempParamModif(globalParam);
	    	
	        /*********Initial pressure*******/
	        datacenter.setPropECpower(0.5f);
	        // The initial pressure values are set before the replica placement that follows.
	        datacenter.setFFNoBnProp(1f);
	        
	        /*********Initial replica placement*******/
	        datacenter.dataReplicationHS(vmlist, filelist);
	        
	    }catch (Exception e) {
	    	e.printStackTrace();
	    	throw new RuntimeException(e);
	    }
	
	    return datacenter;
	}
	
	/**
     * Reads the GA parameters, optionally writing them back shifted by 0.05.
     */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory+
	    		"input/"+SA_NRAC_E2ARS_Prop1_XP1.tempParamGaFile;
		try {
	    	FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read. If it has more than two values, the write into the
			// two-slot array throws ArrayIndexOutOfBoundsException, which is not caught. An empty
			// file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length;i++){
				globalParam[i] = Double.parseDouble(paramValue[i]);		
			}
		} catch (FileNotFoundException e) {
        	System.out.println("Original Variable File: "+GaParamFile+
        			"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
        	e.printStackTrace();
    	} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+
					"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		
		// When modify is true, the file is overwritten with the first parameter lowered by 0.05
		// and the second raised by 0.05, e.g. "0.6,0.4" becomes "0.55,0.45". The values already
		// loaded in memory stay unshifted for this run.
		if(modify){
	        try {
	        	FileWriter paramModifier = new FileWriter(GaParamFile ,false);
				paramModifier.append(Double.toString(
						SA_NRAC_E2ARS_Prop1_XP1.globalParam[0]-0.05)+","+
                        Double.toString(
                    		SA_NRAC_E2ARS_Prop1_XP1.globalParam[1]+0.05));
		        paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }
	
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory+
	    		"input/"+SA_NRAC_E2ARS_Prop1_XP1.tempCoeffGaFile;
		
		String coeffGrFile = root_path_directory+
	    		"input/"+SA_NRAC_E2ARS_Prop1_XP1.tempCoeffGrFile;
		String currentFile = coeffGaFile;
				
		try {
	    	FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Each coefficient file is a single CSV line of at most 6 values.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for(int i=0; i<paramValue.length;i++){
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);		
			}
			
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for(int i=0; i<paramValue.length;i++){
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);		
			}
			
		} catch (FileNotFoundException e) {
        	System.out.println("Original Variable File: "+currentFile+
        			"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
        	e.printStackTrace();
    	} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+
					"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
    }

}

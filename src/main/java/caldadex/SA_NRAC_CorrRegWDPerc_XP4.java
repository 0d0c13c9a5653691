package caldadex;

import ValtaTro.DatacenterCorrRegWDPerc;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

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

import torriLor.DatacenterSLO;

/**
 * This class provides a test experiment for the CorrRegWDPerc datacenter strategy
 *  with arrival times in data and including Workloads and region Correlation,
 *  using energy and price profiles per VM region.
 */
public class SA_NRAC_CorrRegWDPerc_XP4 extends Experience4_Factory{
	
	 public SA_NRAC_CorrRegWDPerc_XP4(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	public static String[] energy_profils_files = {	"power_profil_1.csv", 
			"power_profil_2.csv", 
			"power_profil_3.csv", 
			"power_profil_4.csv",
			"power_profil_5.csv"};
	
	public static String[] price_profils_files = {	"price_profil_1.csv", 
													"price_profil_2.csv", 
													"price_profil_3.csv", 
													"price_profil_4.csv", 
													"price_profil_5.csv"};
	
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/" + "coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/" + "coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	public static void main(String[] args) 
    {
		// Intialize the OR DIR
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_4", "CorrRegWDPerc_XP4");

		// Init intern param
		int s = 0;
		
		// Recuperate experimental variable values
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		
		// Init Experiment Setup
		experimentSetup(valuesVariable);
		
		// Recuperate profiles
		getEnergyProfils(root_path_directory, original_file_name);
		// The profile loaders overwrite the inherited original_profils_path_file, so any later
		// reader of that field sees the price profile directory.
		getPriceProfils(root_path_directory, original_file_name);
		
		// Recuperate Optimisation Parameters
		try {
			// With false the GA parameter file is only read; true would write back the first value
			// minus 0.05 and the second plus 0.05.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
    	System.out.println("Starting Exemple File Management");
    	
    	// Initailaise necessary Files
    	fileManagement();
    	
    	// Update VersionFile
    	updateVersionResultFile(result_file, valuesVariable);
    	
    	// Simulating
    	for (s=0; s<5; s++) simulation(s);
       
    }
	
	public static void simulation(int s){
		try {
		        	
		        	// First step: Initialize the CloudSim package. It should be called
		            // before creating any entities.
		        	System.out.println(s);
		            int num_user = 1;   // number of grid users
		            Calendar calendar = Calendar.getInstance();
		            boolean trace_flag = false;  // mean trace events

		            // Initialize the CloudSim library creates all lists, 
		            // initialize calendar and physical characteristics 
		            CloudSim.init(num_user, calendar, trace_flag);

		            
		            // Second step: Create Broker
		            DatacenterBrokerEO broker      = createBroker("Final_Broker", s); // FinalBroker
		            CloudletFileBrokerEO clBroker = setupDistributions(broker); // setup Cloudlet Distributions
		            // vmProfile is static and is refilled on every run; an id absent from the
		            // current vmlist keeps its old entry.
		            createVmProfile();
		            
		            // Create NetworkTopology
		            if (s==0) createNetworkTopology(); 
		            
		            // Third step: Create Datacenter
		            DatacenterSLO datacenterCR = null;
		            // strategyName is the base of the datacenter name, and createDatacenter adds
		            // the run number to it.
		            datacenterCR    = createDatacenter(strategyName, s);
		                  
		            //Four step: Add VM and cloudlet/file to futurelist at differnt time
		            addingFutureCloudlets(clBroker, broker, datacenterCR);
		            
		            //Fifth step: Starts the simulation
		            CloudSim.startSimulation();
		
		            //Final step: Print results when simulation is over
		            CloudSim.stopSimulation();
		            writeDatacenterStats(datacenterCR);
		            
		            // References are cleared before gc so the previous run's datacenter and
		            // brokers can be reclaimed ahead of the next CloudSim.init.
		            broker = null;
		            clBroker = null;
		            datacenterCR = null;
		            
		            Runtime.getRuntime().gc();
		            
		        } catch (Exception e) {
		            e.printStackTrace();
		            Log.printLine("Unwanted errors happen");

		        }
		
	}
	
	/**
	 * This method has an empty body and is never called from main, which calls getcoeffObjFun
	 * instead.
	 */
	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}
	
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
		
		// Initiate the profil path
		original_profils_path_file = root_path_directory + "input/power_profils/";
		
		int profilId = 0;
		
		try {
			for (String file : energy_profils_files)
			{
				int valueIndex = 0;
				
				// Lecture of the original file
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader= new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Each energy profile holds at most 25 values, one per line; a 26th line throws
				// ArrayIndexOutOfBoundsException, and missing lines leave null slots. Every line
				// needs at least two comma-separated fields, and the second one is the one read.
				Double[] energyValues = new Double[25];
				
				// We get the Energies profile
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex]=Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				
				// Profile ids follow the order of energy_profils_files, starting at 0, so the key
				// for a profile depends on its place in that array.
				ENERGY_PROFILS.put(profilId, energyValues);
				
				profilId++;
			}
			
		}
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name +"\nPlaced normally in: " +
					new_root_path_directory + "\nIs not found");
			throw new RuntimeException(e);
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:" +new_original_file_name +"\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		
		// Initiate the profil path
		original_profils_path_file = root_path_directory + "input/price_profils/";
		
		int profilId = 0;
		
		try {
			for (String file : price_profils_files)
			{
				int valueIndex = 0;
				
				// Lecture of the original file
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader= new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Each price profile holds at most 6 values, one per line, taken from the second
				// comma-separated field; more lines overflow the array.
				Double[] priceValues = new Double[6];
				
				// We get the Price profile
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex]=Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				
				// Keys follow the order of price_profils_files, the same numbering vmProfile uses
				// through floorMod over its length.
				PRICE_PROFILS.put(profilId, priceValues);
				
				profilId++;
			}
			
		}
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name +"\nPlaced normally in: " +
					new_root_path_directory + "\nIs not found");
			e.printStackTrace();
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:" +new_original_file_name +"\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void createVmProfile(){
		for (Vm vm : vmlist) {
			
			int vmId = vm.getId();
			// floorMod keeps the profile index in 0..4 even for a negative region, e.g. region -1
			// maps to profile 4 and region 7 to profile 2, so every VM always gets a valid key
			// into ENERGY_PROFILS and PRICE_PROFILS.
			int chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length);

			vmProfile.put(vmId, chosenProfile);
        }
	}
    
    protected static List<org.cloudbus.cloudsim.File> createFile(){
    	//Injecting workload files into a DC
    	List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
    	// Letter
    	final String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    	// File Size
    	int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
 	
    	for(int i=0;i<NB_FILE;i++) {
    		org.cloudbus.cloudsim.File file;
    		// Choice of the file size
    		int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
        try {
				// The name is "rel" followed by a letter and a digit, e.g. i=27 gives "relB1".
				// From the 261st file on, relA10.
				file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i%26) + Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				// A rejected file is still added as null, so fileList keeps one entry per index
				// and consumers may see nulls.
				file = null;
				e.printStackTrace();
			} // end of try
    		fileList.add(file);
    		}//end of for
    	
    	return fileList;
    }

    public static DatacenterSLO createDatacenter(String name, int run){
                            		
            // List of Hosts
            List<Host> hostList = new ArrayList<Host>();
            int mips = VM_MIPS;
            int ram = HOST_RAM;
            long storage = HOST_HDD;
            int bw = VM_BW*VM_PER_HOST;
            
        	// VM_COUNT is divided as a double, so Math.ceil rounds up; e.g. 10 VMs at 4 per host give 3
        	// hosts, and the remainder VMs get a host of their own.
        	for (int i=0; i< (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++)
        	{
                    List<Pe> peList = new ArrayList<Pe>();
                    for(int j=0; j< VM_PER_HOST; j++)
                    {
                            peList.add(new Pe(j, new PeProvisionerSimple(mips))); // need to store Pe id and MIPS Rating
                    }
                
	            hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList, 
	                                  new VmSchedulerTimeShared(peList)));
        	}
                
            // Datacenter characteristics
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
                
            // Create Datacenter with previously set parameters
            DatacenterCorrRegWDPerc datacenter = null;
        
            try {
				// Each run gets its own datacenter name and result file, e.g. run 2 writes
				// result_file + "_2.csv", so the five runs do not overwrite each other.
				datacenter = new DatacenterCorrRegWDPerc(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv");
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
				// The same vmProfile map serves as both the energy and the price profile index, so
				// a VM's energy and price profiles always share one id.
				datacenter.sendVmEnergyProfile(vmProfile);
				datacenter.sendPriceProfils(PRICE_PROFILS);
				datacenter.sendVmPriceProfile(vmProfile);
				datacenter.setTempParamModif(globalParam);
				datacenter.setPropECpower((float) 0.5);
				// Replication runs last, after VMs, profiles and parameters have been sent to the
				// datacenter.
				datacenter.dataReplicationHS(vmlist, filelist);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
        
        return datacenter;
    }
    
    private static void getGaParam(boolean modify) throws FileNotFoundException {
		//Reads a File config in Java
		
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		
		try {
			// Lecture of the original file
			FileReader original_variable_reader= new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
						
			// Only the first line is read; an empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			for(int i=0;i<paramValue.length;i++) {
		    	// globalParam has two slots, so a line with more than two values throws
		    	// ArrayIndexOutOfBoundsException.
		    	globalParam[i] = Double.parseDouble(paramValue[i]);
		    }
		}
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile +"\nPlaced normally in: " + root_path_directory + "input/" +
					"\nIs not found");
			e.printStackTrace();
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:" +GaParamFile +"\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
		
		if(modify ==true) {
			try {
				// Write the modified file
				FileWriter paramModifier = new FileWriter(GaParamFile,false);
				// The file is truncated and rewritten as one line, e.g. 0.5,0.3 becomes 0.45,0.35,
				// so the next read sees the shifted values.
				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
				paramModifier.close();
	    		} catch (IOException e1) {
	    			e1.printStackTrace();
	    			}
		}
	}
    
    private static void getcoeffObjFun() throws FileNotFoundException {
		//Reads a File config in Java
		
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try {
			// Lecture of the original file
			FileReader original_variable_reader= new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
						
			// At most six coefficients on the first line fit into coeffGaObjFun.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0;i<paramValue.length;i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
		    }
			
			// Lecture of the original file
			currentFile = coeffGrFile;
			original_variable_reader= new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
						
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0;i<paramValue.length;i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
		    }
		}
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile +"\nPlaced normally in: " + root_path_directory + "input/" +
					"\nIs not found");
			e.printStackTrace();
		}
		catch (IOException e) {
			System.out.println("Cannot access to the file:" +currentFile +"\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
	}

}

package oblelin;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import dorraLix.CloudletSchedulerTimeSharedNewEst;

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
import org.cloudbus.cloudsim.HarddriveStorage;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.Pe;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;

import setup.ExperimentTemplate;
import setup.VmAllocationPolicySimpleBoruEC;
import setup.VmForBoruEC;

import torriLor.DatacenterSLO;
import torriLor.DatacenterSLOBoru;

public class SA_NRAC_Boru_XP1 extends Experience1_FactoryBoru {

	private static int HOST_DB_MIPS = 64000;
	private static int HOST_DB_BW = 65536;
	private static int HOST_DB_RAM = 1048576;
	private static long HOST_DB_HDD = 1024 * 1024 * 1024;
	
	
	private static int CENTRAL_DB_VM_PES_NB = 16;
	private static int DATACENTER_DB_VM_PES_NB = 4;
	private static int CENTRAL_DB_VM_MIPS = 32000;
	private static int CENTRAL_DB_VM_BW = 32768;
	private static int CENTRAL_DB_VM_RAM = 524288;
	private static int CENTRAL_DB_VM_SIZE = 66978816;
	private static int CENTRAL_DB_VM_DISK_SIZE = 66977792;
	private static int DATACENTER_DB_VM_MIPS = 8000;
	private static int DATACENTER_DB_VM_BW = 8192;
	private static int DATACENTER_DB_VM_RAM = 131072;
	private static int DATACENTER_DB_VM_SIZE = 4187136;
	private static int DATACENTER_DB_VM_DISK_SIZE = 4186112;

    public SA_NRAC_Boru_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
    
    /** The name of the power profils to read */
    public static String[] energy_profils_files = new String[]{"power_profil_1.csv","power_profil_2.csv",                                                             
    		"power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
    public static String[] price_profils_files = new String[]{"price_profil_1.csv","price_profil_2.csv",                                                             
    		"price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
    public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();

    /** The list of the energy profils indexed by profil id */
    public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
    public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();

    /** The file path name for storing Ga paramaters in the GA algorithm.
	 * The file stores the parameters on one line, separated by commas.
	 */
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	
	/** The file path names for storing coefficients for the objective functions.
	 * Each file stores the coefficients on one line, separated by commas.
	 */
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

    
    
    public static void main(String[] args) {
    	
    	/** The constructor sets up the shared experiment paths and names */
    	new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_1", "Boru");
    	int i = 0;
    	
    	String[] valuesVariable;
    	valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
    	experimentSetup(valuesVariable);
    	
    	/** The code below is for managing different power and price profils
    	 * the profiles are in the input/power_profils and input/price_profils folders
    	 */
    	getEnergyProfils(root_path_directory, original_file_name);

    	
    	getPriceProfils(root_path_directory, original_file_name);

    	
    	try {
			// Only FileNotFoundException is caught here. A parse error or an empty coefficient file
			// stops main before any simulation runs.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		}

    	
        System.out.println("Starting Exemple File Management");    
        fileManagement();
        
        updateVersionResultFile(result_file, valuesVariable);

    	// Runs 25 independent simulations. Each one calls CloudSim.init again, while the static
    	// profile maps and vmProfile carry over between runs.
    	for (i = 0; i < 25; i++) {
    		simulation(i);
    	}
    	
    }
    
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

            DatacenterBrokerEO broker = createBroker("Final_Broker", i);

            CloudletFileBrokerEO clBroker = setupDistributions(broker);
            createVmProfile();
            
            // The network topology is built only on the first run and reused by later runs.
            if (i==0) {
            	createNetworkTopology();
            }
            
            DatacenterSLO datacenter = createDatacenter(strategyName, i);

            // Cloudlets must be queued after the datacenter exists and before startSimulation,
            // since the simulation processes only the events already scheduled.
            addingFutureCloudlets(clBroker, broker, datacenter);
            
            // Starts the simulation
            CloudSim.startSimulation();

            // Stops the simulation and writes the results
            CloudSim.stopSimulation();
            
            writeDatacenterStats(datacenter);


        } catch (Exception e) {
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
    }

	public static void getCoeffObjFun(String[] valuesVariable) {
    	
    	
	}
    
    /** 
     * Open the file of all the profils which are in the 
     * input/power_profils/ repertory and store the profil based on their ID
     * @param new_root_path_directory Path to the root of the experience files, used in error messages.
     * @param new_original_file_name Name of the file containing all the variables used for
     * the experimentation, used in error messages.
     */
    public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
    	// The profile folder is built from the shared root_path_directory, not from the parameter.
    	// The parameters only appear in the error messages.
    	original_profils_path_file = root_path_directory + "input/power_profils/";
    	String profil_path_file;
    	String sCurrentLine;
    	BufferedReader original_buffered_reader = null;
    	FileReader original_variable_reader = null;
		int profilId = 0;
		
    	try {
    		for(String file : energy_profils_files) {

    			int i = 0;
    			profil_path_file = original_profils_path_file + file;

        		original_variable_reader = new FileReader(new File(profil_path_file));
        		original_buffered_reader = new BufferedReader(original_variable_reader);
        		// Each energy profile file is read into a fixed array of 25 slots. More than 25
        		// lines throws an ArrayIndexOutOfBoundsException, which none of the catch clauses
        		// handle. Fewer lines leave the remaining slots null. Each line must have a value
        		// after its first comma.
        		Double[] energyValues = new Double[25];
        		while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
        			String varValues = sCurrentLine.split(",")[1];
                    energyValues[i] = Double.parseDouble(varValues);
                    i++;                    
                }
        		original_buffered_reader.close();
    			
    			// Profile ids follow the order of the file array, starting at 0, and are the keys
    			// that createVmProfile's indices refer to.
    			ENERGY_PROFILS.put(profilId, energyValues);
    			profilId++;        		        		      		
        	}    		
    	}		

        catch (FileNotFoundException e) {
           
            System.out.println("Original Variable File: " + new_original_file_name + 
            	"\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
            e.printStackTrace();
            throw new RuntimeException(e);
            
        } catch (IOException e) {
            System.out.println("Cannot access to the file:" + new_original_file_name +
                "\nPlaced in: " + new_root_path_directory);
            e.printStackTrace();
        }
    
	}
    
    public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
    	original_profils_path_file = root_path_directory + "input/price_profils/";
    	String profil_path_file;
    	String sCurrentLine;
    	BufferedReader original_buffered_reader = null;
    	FileReader original_variable_reader = null;
		int profilId = 0;
		
    	try {
    		for(String file : price_profils_files) {

    			int i = 0;
    			profil_path_file = original_profils_path_file + file;

        		original_variable_reader = new FileReader(new File(profil_path_file));
        		original_buffered_reader = new BufferedReader(original_variable_reader);
        		// Price profiles hold only 6 values, so a price file must have at most 6 lines.
        		// Extra lines throw as they do for energy profiles.
        		Double[] priceValues = new Double[6];
        		while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
        			String varValues = sCurrentLine.split(",")[1];
                    priceValues[i] = Double.parseDouble(varValues);
                    i++;                    
                }
        		original_buffered_reader.close();
    			
    			PRICE_PROFILS.put(profilId, priceValues);
    			profilId++;        		        		      		
        	}    		
    	}		

        catch (FileNotFoundException e) {
           
            System.out.println("Original Variable File: " + new_original_file_name + 
            	"\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
            e.printStackTrace();
            throw new RuntimeException(e);
            
        } catch (IOException e) {
            System.out.println("Cannot access to the file:" + new_original_file_name +
                "\nPlaced in: " + new_root_path_directory);
            e.printStackTrace();
        }
    
	}

	/**
     * Creates the VMs.
     */
    protected static List<VmForBoruEC> createVmsBoru(int bokerId,List<org.cloudbus.cloudsim.File> fileList) {
        List<VmForBoruEC> listofVm = new ArrayList<VmForBoruEC>();


        int id = 0;
        long size = VM_SIZE; // image size (MB)
        int ram = VM_RAM; // vm memory (MB)
        long bw = VM_BW;
        int pesNumber = VM_PES_NB; // number of cpus
        String vmm = "Xen"; // VMM name

        /*Ajout des Bases de données*/
        for (int i = 1; i < REGION_PER_CLOUD + 2; i++) {
        	// Database VMs are named i*10000 + 1001, e.g. i=1 gives 11001 and i=3 gives 31001, so
        	// each region's database sits in slot 1001 of its own ten-thousand block.
        	int hierName = i*10000 + 1001;
        	if (i == 1) {	//Base de données central
        		Storage stor = null;
        		try {
        			stor = new HarddriveStorage(CENTRAL_DB_VM_DISK_SIZE);
        		} catch (ParameterException e) {
					e.printStackTrace();
				}
        		VmForBoruEC vm = new VmForBoruEC(id, bokerId, CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB, CENTRAL_DB_VM_RAM, CENTRAL_DB_VM_BW, CENTRAL_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
        		for (org.cloudbus.cloudsim.File file : fileList) {
        			vm.addFile(file);
        		}
        		listofVm.add(vm);
        	}else {	//Base de données regional
        		Storage stor = null;
        		try {
        			stor = new HarddriveStorage(DATACENTER_DB_VM_DISK_SIZE);
        		} catch (ParameterException e) {
					e.printStackTrace();
				}
        		VmForBoruEC vm = new VmForBoruEC(id, bokerId, DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB, DATACENTER_DB_VM_RAM, DATACENTER_DB_VM_BW, DATACENTER_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
        		listofVm.add(vm);
        	}
        	// The id counter carries over into the worker loop, so ids stay unique and in order
        	// across both kinds of VM.
        	id++;
        }
        
        /*Ajout des Machines virtuelles*/
        for (int reg = 2; reg < REGION_PER_CLOUD + 2; reg++) {
        	for (int dc = 2; dc < DC_PER_REGION + 2; dc++) {
        		for (int node = 1; node < VM_PER_DC + 1; node++) {
        			int mips = VM_MIPS;
        			// Worker VMs are named reg*10000 + dc*1000 + node, e.g. region 3, datacenter
        			// 2, node 5 gives 32005. Regions and datacenters start at 2, so workers never
        			// share a name with the database VMs, whose names end in 1001.
        			int hierName = reg * 10000;
        			hierName += dc*1000;
        			hierName += node;
        			int diskSize = VM_DISK_SIZE;
        			Storage stor = null;
        			try {
            			stor = new HarddriveStorage(diskSize);
            		} catch (ParameterException e) {
    					e.printStackTrace();
    				}
        			
        			VmForBoruEC vm = new VmForBoruEC(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
    			
        			listofVm.add(vm);
        			id++;
        			
        		}
        	}
        }

        return listofVm;
    }
    
    /** 
     * Assigns each VM a profil chosen from its region, so the VMs of a region share the same
     * energy and price profil
     */
    public static void createVmProfile() {
    	for(Vm vm:vmlistBoru) {
    		int vmId = vm.getId();
    		// floorMod keeps the profile index between 0 and the number of profile files minus
    		// one, even if the region is negative. With 5 files, region 7 gets profile 2. The same
    		// map is used for both energy and price, so the energy and price profile lists must
    		// stay the same length.
    		int chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length);
    		vmProfile.put(vmId, chosenProfile);
    	}
    
    	
    }
  
    /**
     * Creates NB_FILE different files.
     */
    protected static List<org.cloudbus.cloudsim.File> createFile() {

        List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
        String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        
        /** The file sizes cycle through the minimum, middle and maximum sizes */
        int[] sizeFileList = new int[] {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
      
        // Creation des files
        int file_size;
        for (int i = 0; i<NB_FILE; i++) {
        	
        	// File sizes cycle through min, middle and max, e.g. i = 0, 1, 2, 3 gives min, mid,
        	// max, min. The middle is the rounded mean, so min 10 and max 15 give 13.
        	file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
        	org.cloudbus.cloudsim.File file;
			try {
				// A name is "rel" plus a letter from i%26 and a digit from i/26. i=27 gives
				// "relB1"; from the 261st file on, relA10. If the File constructor fails, a null
				// is added to the list.
				file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i%26) + Math.floorDiv(i,26), file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
			}
        	fileList.add(file);
        }
        
        return fileList;
    }
    
    
    // Creates the Datacenter with one database host and the hosts for the VMs
    public static DatacenterSLO createDatacenter(String name, int run) {
		List<Host> hostList = new ArrayList<Host>();
		List<Vm> tempVmList = new ArrayList<Vm>();
		List<VmForBoruEC> tempVmBoruList = new ArrayList<VmForBoruEC>();
		
		for (Vm tpVm : vmlistBoru) {
			tempVmList.add(tpVm);
			tempVmBoruList.add((VmForBoruEC)tpVm);
		}
		
		// Create the PEs and the hosts and add them to the list
		// of machines

		//Information against which the above hosts will be provisioned.
		int mips = VM_MIPS; // capacity of each CPU core (in MIPS) : autant qu'une VM
		int ram = HOST_RAM; // host memory (MB)
		long storage = HOST_HDD; // host storage
		int bw = VM_BW * VM_PER_HOST;
		

		List<Pe> peDB = new ArrayList<Pe>();
		// Host 0 is the database host with 32 cores of HOST_DB_MIPS each. It is created first, so
		// it always gets id 0, and the worker hosts are numbered from 1.
		for (int i = 0 ; i<32 ; i++) {
			peDB.add(new Pe(i, new PeProvisionerSimple(HOST_DB_MIPS)));
		}
		hostList.add(new Host(0, new RamProvisionerSimple(HOST_DB_RAM), new BwProvisionerSimple(HOST_DB_BW), HOST_DB_HDD, peDB, 
				new VmSchedulerTimeShared(peDB)));
		
		// VM_COUNT is divided as a double, so ceil rounds up. A
		// remainder of VMs gets a host of its own, e.g. 10/4 gives 3 hosts.
		for (int i = 1 ; i<(int) Math.ceil((double) VM_COUNT/VM_PER_HOST)+1 ; i++) {
			List<Pe> peList = new ArrayList<Pe>();
			for (int j = 0 ; j<VM_PER_HOST ; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList, 
					new VmSchedulerTimeShared(peList)));
		}
		
		
		// Create a DatacenterCharacteristics object that stores the
		// properties of a data center: architecture, OS, list of
		// Machines, time zone and its price (G$/Pe time unit).		
		String arch = "x86"; 
		String os = "Linux"; 
		String vmm = "Xen";
		double time_zone = 10.0; 
		double cost = 3.0;
		double costPerMem = 0.05; 
		double costPerStorage = 0.001; 
		double costPerBw = 0.0;
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
		
		
		
		DatacenterSLOBoru datacenter = null;
		try {
			// The result file and datacenter name carry the run index, so each of the 25 runs
			// writes its own CSV. Construction or configuration failures are rethrown, so the
			// caller skips the run.
			datacenter = new DatacenterSLOBoru(name + run, characteristics, 
					new VmAllocationPolicySimpleBoruEC(hostList), 0.0, VM_PER_HOST,
					REGION_PER_CLOUD, DC_PER_REGION, VM_PER_DC, true, result_file + "_" + run + ".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
	        datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
	        datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
	        datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
	        datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
	        datacenter.setExecutionCost(EXEC_COST);
	        datacenter.setRevenue(REVENUE);
	        datacenter.sendFile(filelist);
	        datacenter.sendDBId(tempVmBoruList);
	        
	        datacenter.sendVms(tempVmList);
	        datacenter.sendEnergyProfils(ENERGY_PROFILS);
	        datacenter.sendVmEnergyProfile(vmProfile);
	        datacenter.sendPriceProfils(PRICE_PROFILS);
	        datacenter.sendVmPriceProfile(vmProfile);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		
		return datacenter;
	}

    private static void getGaParam(boolean modify) throws FileNotFoundException {
    	String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
    	BufferedReader original_buffered_reader = null;
    	FileReader original_variable_reader = null;
    	
    	try {

    		original_variable_reader = new FileReader(new File(GaParamFile));
    		original_buffered_reader = new BufferedReader(original_variable_reader);
    		// Only the first line is read. An empty file leaves globalParam as it is. globalParam has
    		// 2 slots, so a third value overflows it.
    		String paramValueLine = original_buffered_reader.readLine();
    		String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
    		original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++) globalParam[i] = Double.parseDouble(paramValue[i]);
    		
    		
    	}		

        catch (FileNotFoundException e) {
           
            System.out.println("Original Variable File: " + GaParamFile + 
            	"\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
            e.printStackTrace();
            
        } catch (IOException e) {
            System.out.println("Cannot access to the file:" + GaParamFile +
                "\nPlaced in: " + root_path_directory + "input/");
            e.printStackTrace();
        }
    	
    	if (modify) {
    		FileWriter paramModifier;
    		try {
				paramModifier = new FileWriter(GaParamFile, false);
				// When modify is set, the file is overwritten with the first parameter lowered by
				// 0.05 and the second raised by 0.05. For example, "0.8,0.2" becomes "0.75,0.25".
				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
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
    	BufferedReader original_buffered_reader = null;
    	FileReader original_variable_reader = null;
    	
    	try {

    		// Ga objective function coefficients
    		original_variable_reader = new FileReader(new File(coeffGaFile));
    		original_buffered_reader = new BufferedReader(original_variable_reader);
    		String[] paramValue = original_buffered_reader.readLine().split(",");
    		original_buffered_reader.close();
			// Each coefficient file gives one line of at most 6 values, written into coeffGaObjFun
			// or coeffGrObjFun. Slots left over from a shorter line keep their earlier values. The
			// reader is closed before the second file is opened.
			for (int i = 0; i < paramValue.length; i++) coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
    		
    		// Gr objective function coefficients
    		currentFile = coeffGrFile;
    		original_variable_reader = new FileReader(new File(coeffGrFile));
    		original_buffered_reader = new BufferedReader(original_variable_reader);
    		paramValue = original_buffered_reader.readLine().split(",");
    		original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++) coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
    		
    	}		

        catch (FileNotFoundException e) {
           
            System.out.println("Original Variable File: " + currentFile + 
            	"\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
            e.printStackTrace();
            
        } catch (IOException e) {
            System.out.println("Cannot access to the file:" + currentFile +
                "\nPlaced in: " + root_path_directory + "input/");
            e.printStackTrace();
        }

	}
    
}

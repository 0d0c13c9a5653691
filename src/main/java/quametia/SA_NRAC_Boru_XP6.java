package quametia;

import LanleTra.DatacenterEOBoru;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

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

public class SA_NRAC_Boru_XP6 extends Experience3_FactoryBoru{

	public SA_NRAC_Boru_XP6(String root_path_directory, String original_file_name, String name) {
		super(root_path_directory, original_file_name, name);
	}
	
	static private int HOST_DB_MIPS = 1000*64; // MIPS per host PE (1000 instructions)
	static private int HOST_DB_BW = 1024*64; // Host BW (Mb/s)-> 64Gb/s
	static private int HOST_DB_RAM = 1024*1024; // Host memory (MB)-> 1Tb
	static private long HOST_DB_HDD = 1024L*1024L*1024L; //Host storage in Mb-> 1Gb
	
	static private int CENTRAL_DB_VM_PES_NB = 16; // number of cores
	static private int DATACENTER_DB_VM_PES_NB = 4; // number of cores
	
	static private int CENTRAL_DB_VM_MIPS = 1000*32; // MIPS (1000 instructions)
	static private int CENTRAL_DB_VM_BW = 1024*32; // (Mb/s)
	static private int CENTRAL_DB_VM_RAM = 1024*512; // Central DB memory (MB)
	static private int CENTRAL_DB_VM_SIZE = 66978816;
	static private int CENTRAL_DB_VM_DISK_SIZE = 66977792;
	
	static private int DATACENTER_DB_VM_MIPS = 1000*8; // MIPS (1000 instructions)
	static private int DATACENTER_DB_VM_BW = 1024*8; // (Mb/s)
	static private int DATACENTER_DB_VM_RAM = 1024*128; // DataCenter DB memory (MB)
	static private int DATACENTER_DB_VM_SIZE = 4187136; 
	static private  int DATACENTER_DB_VM_DISK_SIZE = 4186112; 
	
	
	//------------------------------------------------------------------------------------------------------------
	
	public static String[] energy_profils_files = {
			"power_profil_1.csv",
			"power_profil_2.csv",
			"power_profil_3.csv",
			"power_profil_4.csv",
			"power_profil_5.csv",
	};
	public static String[] price_profils_files = {
			"price_profil_1.csv",
			"price_profil_2.csv",
			"price_profil_3.csv",
			"price_profil_4.csv",
			"price_profil_5.csv",
	};
	
	public static HashMap<Integer,Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	//************************************************************************************************************************//

	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_6", "Boru_XP6");
		int i = 0; //x profil id
		//********************************************************** Preparing Experience ****************************************************************************//
		//Reading of the variable system values from a existing file all as string
		String[] valuesVariable =getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		
		
		
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		//********************************************************** Running Experience ******************************************************************************//
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run result file shares the global file's path, with the prefix "Global_Result_"
		// swapped for "Result_".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);
		// One full simulation per energy profile file, each using profile index i.
		for (i = 0; i<energy_profils_files.length; i++) {
			simulation(i);
		}
	}
	
	public static void simulation(int i) {
        try {
        	System.out.println(i);
            // First step: Initialize the CloudSim package. It should be called
            // before creating any entities.
		int num_user = 1;   // number of grid users
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;  // mean trace events

            // Initialize the CloudSim library
            CloudSim.init(num_user, calendar, trace_flag);	//initialize the CloudSim library

            DatacenterBrokerEO broker = createBroker("Final_Broker", i);

            //Creating a file loader which will send futur clouldet on reception of a file
            CloudletFileBrokerEO clBroker;
            clBroker = setupDistributions(broker);
            createVmProfile();
            //Create the network before the datacenter but subsequent of the virtual machine list
	    if(i==0)createNetworkTopology();
            
            DatacenterEO datacenter = createDatacenter(strategyName, i);

            addingFutureCloudlets(clBroker, broker, datacenter);
            // Sixth step: Starts the simulation
            CloudSim.startSimulation();

            CloudSim.stopSimulation();
            writeDatacenterStats(datacenter);
            
        } catch (Exception e) {
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
	}
	
	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}
	
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
		original_profils_path_file = root_path_directory+"input/power_profils/";
		int profilId = 0;
		try {
			for (String file:energy_profils_files) {
			 	int valueIndex = 0;
			 	String profil_path_file = original_profils_path_file+file;
				// If a file is missing the run stops.
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// At most 25 values per energy profile; a 26th line throws
				// ArrayIndexOutOfBoundsException. Only the second comma-separated column of each
				// line is read, and a line without a comma throws too.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) 
				{
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				// Profiles are keyed 0..n-1 in the order of energy_profils_files, and that order
				// must match the indexes from createVmProfile.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
			return;
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		original_profils_path_file = root_path_directory+"input/price_profils/";
		int profilId = 0;
		try {
			for (String file:price_profils_files) {
			 	int valueIndex = 0;
			 	String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// At most 6 price values per file, with the same rules as the energy profiles:
				// second column only, and entries left unfilled stay null.
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) 
				{
					String varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
			return;
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	//---------------------------------------------------- COSTOM -----------------------------------------------//
	
	protected static List<VmForBoruEC> createVmsBoru(int bokerId, List<org.cloudbus.cloudsim.File> fileList) {
	//Creates VM with hierarchical structure
		//Creates a container to store VMs. This list is passed to the broker later
        List<VmForBoruEC> listofVm= new ArrayList<VmForBoruEC>();
        int id=0;
        long size = VM_SIZE; 				//image size (MB)
        int ram = VM_RAM;         			//vm memory (MB)
        long bw = VM_BW; 					//vm bandwidth
        int pesNumber = VM_PES_NB; 			//number of cpus
        String vmm = "Xen";					//VMM name
        int hierName;
        // First pass: one database VM per level, reg running from 1 to REGION_PER_CLOUD+1. reg 1
        // is the central DB, and each later reg gets a datacenter-level DB. hierName = 1001 +
        // reg*10000, so reg 2 gives 21001.
        for(int reg = 1;reg<REGION_PER_CLOUD+2;reg++) {
        	hierName = 1001 + reg*10000;
        	if (reg==1) {
        		Storage stor = null;
        		try {
					// If the size is rejected, stor stays null and the VM is still created with a
					// null storage.
					stor = new HarddriveStorage(CENTRAL_DB_VM_DISK_SIZE); //Create a Storage for the vm
				} catch (ParameterException e) {
					e.printStackTrace();
				}
	            VmForBoruEC vm = new VmForBoruEC(id, bokerId,CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB, CENTRAL_DB_VM_RAM, CENTRAL_DB_VM_BW,
	            		CENTRAL_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());	//create VM                
	            // Only the central DB VM starts holding every file of the list.
	            for (org.cloudbus.cloudsim.File file : fileList) {
	            	vm.addFile(file);
	            }
	            // add the VM to the list
	            listofVm.add(vm);
        	}
        	else {
        		Storage stor = null;
        		try {
        			stor = new HarddriveStorage(DATACENTER_DB_VM_DISK_SIZE); //Create a Storage for the vm
				} catch (ParameterException e) {
        			e.printStackTrace();
        		}
	            VmForBoruEC vm = new VmForBoruEC(id, bokerId,DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB, DATACENTER_DB_VM_RAM,
	            		DATACENTER_DB_VM_BW, DATACENTER_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());	//create VM                  
	            // add the VM to the list
	            listofVm.add(vm);
        	}
            id++;
        }
        int mips, diskSize;
        // Second pass: the regular VMs. reg and dc both start at 2, and node starts at 1, so
        // hierName = reg*10000 + dc*1000 + node. For example, reg 2, dc 3, node 4 gives 23004. Ids
        // continue after the database VMs.
        for(int reg = 2;reg<REGION_PER_CLOUD+2;reg++) {
        	for (int dc = 2;dc<DC_PER_REGION+2;dc++) {
        		for (int node = 1;node<VM_PER_DC+1;node++) {
        			mips = VM_MIPS;
        			pesNumber = VM_PES_NB;
        			hierName = reg*10000;
        			hierName+=dc*1000;
        			hierName+= node;
        			diskSize = VM_DISK_SIZE;
        			Storage stor = null;
        			try {
        				stor = new HarddriveStorage(diskSize); //Create a Storage for the vm
        			} catch (ParameterException e) {
        				e.printStackTrace();
        			}
		            // ram, bw and size are still the VM_* values set before the first pass. The
		            // database branches pass their own constants instead.
		            VmForBoruEC vm = new VmForBoruEC(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());	//create VM                  
		            // add the VM to the list
		            listofVm.add(vm);
		            id++;
        		}
            }
        }
        return listofVm;
        
	}
	
	public static void createVmProfile() {
		// Relies on vmlistBoru being filled already; each simulation run rebuilds the map, and
		// entries for existing ids are overwritten.
		for (Vm vm:vmlistBoru) {
			int vmId = vm.getId();
			// Maps a VM's region onto a profile index in [0, 5). floorMod keeps the index
			// non-negative even for a negative region. Region 7, for example, uses profile 2.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);//<- sert à intensifier les effects de price
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	//Creating a list of files :
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList= new ArrayList<org.cloudbus.cloudsim.File>();
		org.cloudbus.cloudsim.File file;
        String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int file_size, i;
        // File sizes cycle through min, midpoint and max by index. With a min of 10 and a max of
        // 30, files 0, 1, 2, 3 get sizes 10, 20, 30, 10.
        int[] sizeFileList = { FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f) , FILE_SIZE_MAX};
        for (i=0 ; i< NB_FILE ; i++) {
        	file_size = sizeFileList [Math.floorMod(i, sizeFileList.length)];
            try {
            	// The name is "rel" + letter(i%26) + digit(i/26), e.g. i=27 gives "relB1", and
            	// i=260 gives "relA10".
            	file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i % 26)+Math.floorDiv(i, 26), file_size);
            } catch (ParameterException e) {
    			// A file that fails to build is still added to the list as null.
    			file=null;
    			e.printStackTrace();
    		}
            fileList.add(file);
        }
        return(fileList);
	}
	
	/**
	 * Builds host 0 for the database VMs (32 PEs of HOST_DB_MIPS each), then one host per
	 * VM_PER_HOST regular VMs. Host ids start at 1 for those, so id 0 stays reserved for the
	 * database host.
	 */
	public static DatacenterEO createDatacenter(String name, int run){

        // Here are the steps needed to create a PowerDatacenter:
        // 1. We need to create a list to store
        //    our machine
        List<Host> hostList = new ArrayList<Host>();
        
        List<Vm> tempVmList = new ArrayList<Vm>();
        List<VmForBoruEC> tempVmBoruList = new ArrayList<VmForBoruEC>();
        for(Vm tpVm : vmlistBoru) {
        	tempVmList.add(tpVm);
        	tempVmBoruList.add((VmForBoruEC)tpVm);
        }
		
        // Each regular host has VM_PER_HOST PEs, and every PE is rated VM_MIPS. With
        // VM_MIPS=1000 and VM_PER_HOST=4, each of the 4 PEs gets 1000 MIPS.
        int mips = VM_MIPS;
		int ram = HOST_RAM; // host memory (MB)
		long storage = HOST_HDD; // host storage
		int bw = VM_BW*VM_PER_HOST;
		
List<Pe> peDB = new ArrayList<Pe>();
for (int i =0; i<32;i++) {
	peDB.add(new Pe(i, new PeProvisionerSimple(HOST_DB_MIPS)));
}
hostList.add(
		new Host(
				0,
				new RamProvisionerSimple(HOST_DB_RAM),
				new BwProvisionerSimple(HOST_DB_BW),
				HOST_DB_HDD,
				peDB,
				new VmSchedulerTimeShared(peDB)
			)
		);
 
       int i=1;
        // VM_COUNT is divided as a double, so Math.ceil rounds up:
        // with VM_COUNT=10 and VM_PER_HOST=4 the loop makes 3 hosts.
        while (i<Math.ceil((double) VM_COUNT/VM_PER_HOST)+1) {
			// 3. Create PEs and add these into a list.
			// need to store Pe id and MIPS Rating
			List<Pe> peList = new ArrayList<Pe>();
			for (int j =0; j<VM_PER_HOST;j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
				}
	
			//4. Create Host with its id and list of PEs and add them to the list
			// of machines
			hostList.add(
				new Host(
					i,
					new RamProvisionerSimple(ram),
					new BwProvisionerSimple(bw),
					storage,
					peList,
					new VmSchedulerTimeShared(peList)
				)
			);
			i++;
        }
        // 5. Create a DatacenterCharacteristics object that stores the
        // properties of a data center: architecture, OS, list of
        // Machines, allocation policy: time- or space- shared, time zone
        // and its price (G$/Pe time unit).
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
       
        // 6. Finally, we need to create a PowerDatacenter object.
        DatacenterEOBoru datacenter = null;
        try {
        	// The result file name gets the run index, so each profile run writes its own CSV,
        	// e.g. "<result_file>_2.csv" for run 2. If construction throws, the exception is
        	// printed and null is returned.
        	datacenter = new DatacenterEOBoru(name+run, characteristics, new VmAllocationPolicySimpleBoruEC(hostList), 0.0, VM_PER_HOST, REGION_PER_CLOUD, DC_PER_REGION, VM_PER_DC, true, result_file+"_"+run+".csv");
        	datacenter.setResponseTimeSLO(RESP_TIME_SLO);
    		datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
    		datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
    		datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
    		datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
    		datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
    		datacenter.setExecutionCost(EXEC_COST);
    		datacenter.setRevenue(REVENUE);
    		// The files, the database VM list, the VM list, then the energy and price profiles are
    		// handed over in this order. The same vmProfile map serves as both the energy and the
    		// price profile index of every VM.
    		datacenter.sendFile(filelist); //Once we have the files we send them to the datacentre
    		datacenter.sendDBId(tempVmBoruList); //Once detrmined we pass the vmInitialisation to the DC
    		datacenter.sendVms(tempVmList); //We also pass the vm list on the DC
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
	
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read. A line with more than 2 values overflows globalParam,
			// and an empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++ ) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		
		// When modify is true, the file is rewritten with the first parameter lowered by 0.05 and
		// the second raised by 0.05, e.g. "0.7,0.3" becomes "0.65,0.35". If the read failed, the
		// write uses the previous array values.
		if (modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException{
		String coeffGaFile 	= root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile 	= root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Each coefficient file gives one line with up to 6 values; more than 6 overflows the
			// array.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++ ) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++ ) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	}		
}

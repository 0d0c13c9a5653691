/*
 * Runs five CloudSim simulations of a hierarchical cloud: one central database VM, one database VM
 * per region, and worker VMs spread over regions and datacenters. main loads the experiment
 * variables, five energy and five price profile CSVs, and the optimisation parameter and
 * coefficient files into static fields. It then derives the result file name and calls simulation
 * once per run index. Each run re-initialises CloudSim, builds the brokers, maps every VM to a
 * profile by region, builds a datacenter from inherited sizing and cost constants, schedules
 * cloudlets and runs the engine. The static maps and arrays are shared by all runs, so they must
 * be filled before the first run.
 */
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

public class SA_NRAC_Boru_XP4 extends Experience1_FactoryBoru {
	 
	 /**
	  * MIPS capacity given to each of the 32 processing elements of host 0, the database host
	  * built in createDatacenter.
	  */
	 private static int HOST_DB_MIPS = 64000;
	 
	 private static int HOST_DB_BW = 65536;
	 
	 private static int HOST_DB_RAM = 1048576;
	 
	 private static long HOST_DB_HDD = 1073741824L;
	 
	 /**
	  * Core count of the single central database VM; with 2000 MIPS per core this gives
	  * CENTRAL_DB_VM_MIPS = 32000.
	  */
	 private static int CENTRAL_DB_VM_PES_NB = 16;
	 
	 /**
	  * Core count of each regional database VM; with 2000 MIPS per core this gives
	  * DATACENTER_DB_VM_MIPS = 8000.
	  */
	 private static int DATACENTER_DB_VM_PES_NB = 4;
	 
	 private static int CENTRAL_DB_VM_MIPS = CENTRAL_DB_VM_PES_NB*2000;
	 
	 /**
	  * The central database VM takes half of host 0's bandwidth and RAM: 32768 and 524288.
	  */
	 private static int CENTRAL_DB_VM_BW = HOST_DB_BW/2;
	 
	 private static int CENTRAL_DB_VM_RAM = HOST_DB_RAM/2;
	 
	 /**
	  * Passed to the VM constructor as its image size, while the DISK_SIZE value below sets the
	  * capacity of the VM's HarddriveStorage.
	  */
	 private static int CENTRAL_DB_VM_SIZE = 66978816;
	 
	 private static int CENTRAL_DB_VM_DISK_SIZE = 66977792;
	 
	 private static int DATACENTER_DB_VM_MIPS = DATACENTER_DB_VM_PES_NB*2000;
	 
	 /**
	  * Each regional database VM takes an eighth of host 0's bandwidth and RAM: 8192 and 131072.
	  */
	 private static int DATACENTER_DB_VM_BW = HOST_DB_BW/8;
	 
	 private static int DATACENTER_DB_VM_RAM = HOST_DB_RAM/8;
	 
	 private static int DATACENTER_DB_VM_SIZE = 4187136;
	 
	 private static int DATACENTER_DB_VM_DISK_SIZE = 4186112;
	 
	 public SA_NRAC_Boru_XP4(String root_path_directory,String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	/**
	 * The position of each file in this array becomes its profile id (0 to 4) in ENERGY_PROFILS.
	 */
	public static String[] energy_profils_files = {
			"power_profil_1.csv",
			"power_profil_2.csv",
			"power_profil_3.csv",
			"power_profil_4.csv",
			"power_profil_5.csv"
	};
	
	
	/**
	 * The position of each file becomes its profile id in PRICE_PROFILS. The length of this array
	 * also sets how many profiles createVmProfile cycles through.
	 */
	public static String[] price_profils_files = {
			"price_profil_1.csv",
			"price_profil_2.csv",
			"price_profil_3.csv",
			"price_profil_4.csv",
			"price_profil_5.csv"
	};
			
	/**
	 * Maps VM id to profile index. createDatacenter sends the same map as both the energy and the
	 * price profile assignment, so a VM's energy and price profiles always share an index.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	/**
	 * Profile id to up to 25 values, each taken from the second column of one line of a power
	 * profile CSV.
	 */
	public static HashMap<Integer,Double[]> ENERGY_PROFILS =new HashMap<Integer,Double[]>();
	
	/**
	 * Profile id to up to 6 values, each taken from the second column of one line of a price
	 * profile CSV.
	 */
	public static HashMap<Integer,Double[]> PRICE_PROFILS =new HashMap<Integer,Double[]>();
	
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Filled from the first line of input/optiParam/param.csv by getGaParam; only two slots exist.
	 */
	public static double globalParam[] = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Filled from the first line of coeffGa.csv and coeffGr.csv by getcoeffObjFun; six slots each.
	 */
	public static double coeffGaObjFun[] = new double[6];
	
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double coeffGrObjFun[] = new double[6];
	
	 public static void main(String[] args) {
		 // The constructed object is not kept; the following lines read the static fields
		 // root_path_directory, original_file_name and strategyName.
		 new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_4","Boru_XP4");
		 String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		 
		 experimentSetup(valuesVariable);
		 
		 // Both profile loaders must run before the first simulation, because createDatacenter
		 // hands the filled maps to every datacenter.
		 getEnergyProfils(root_path_directory, original_file_name);
		 
		 getPriceProfils(root_path_directory, original_file_name);
		 
		 
		 try {
			// false means the parameter file is only read and not rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		 
		 /**
		  * Initialising of the Global result File
		  */
		 System.out.println("Starting Exemple File Management");
		 global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		 
		 // For example, a global file ".../Global_Result_X" gives ".../Result_X", to which
		 // createDatacenter appends "_<run>.csv" for each run.
		 result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		 
		 updateVersionResultFile(result_file,valuesVariable);
		 
		 // Runs 0 to 4 are independent CloudSim runs that share the static profile data; a run
		 // that throws is caught inside simulation, so later runs still execute.
		 for(int i= 0; i<5; i++) {
			 simulation(i);
		 }
		 
	 }
	/**
	 * One full simulation for run index i. CloudSim.init must come before any entity is created,
	 * and brokers, datacenter and cloudlets must all exist before startSimulation.
	 */
	public static void simulation(int i) {
		try {
            // First step: Initialize the CloudSim package. It should be called
            // before creating any entities.
        	System.out.println(i);
            int num_user = 1;   // number of grid users
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;  // mean trace events

            // Initialize the CloudSim library
            CloudSim.init(num_user, calendar, trace_flag);

            // The run index goes into the broker name so each run's entities are distinct.
            DatacenterBrokerEO broker = createBroker("Final_Broker",i);

            // The returned file broker is handed to addingFutureCloudlets together with the main
            // broker.
            CloudletFileBrokerEO clBroker = setupDistributions(broker);            
            
            // Rebuilt on every run; since VM ids repeat, each run overwrites the same keys in
            // vmProfile.
            createVmProfile();
            
            
            // Creation of the NetworWork Topology for the Boru Model
            if (i==0) {
            	// Built only on the first run; later runs reuse whatever topology that call set
            	// up.
            	createNetworkTopology();
            }
            
            
            
            // Passing the run index names the datacenter strategyName plus i and gives it the
            // per-run result file.
            DatacenterEO datacenter = createDatacenter(strategyName,i);
            

            
            
            // Cloudlets are registered after the datacenter exists and before the engine starts,
            // so they are part of this run's event queue.
            addingFutureCloudlets(clBroker,broker,datacenter);
            
            // Fifth step: Starts the simulation
            
            CloudSim.startSimulation();

            // Final step: Stop the simulation and write the datacenter statistics
            
            CloudSim.stopSimulation();

            // Statistics are written after stopSimulation, once all events of the run are
            // processed.
            writeDatacenterStats(datacenter);
           

        } catch (Exception e) {
            // Any failure in a run is only printed, so main moves on to the next run index.
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
		
		
		
	}
	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}
	
	
	
	
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		// The folder comes from the static root_path_directory; the two parameters only appear in
		// the error messages.
		original_profils_path_file = root_path_directory + "input/power_profils/";
		
		int profilId = 0;
		
		try {
			// Files are read in array order, so energy_profils_files[k] becomes profile id k.
			for(String file:energy_profils_files) {
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				
				int valueIndex =0;
				// Each line fills the next slot; a file with fewer than 25 lines leaves the
				// remaining slots null.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// Only the second comma-separated field is used, so "0,12.5" stores 12.5; the
					// first column is ignored.
					String varValues= sCurrentLine.split(",")[1]; 
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
			
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ new_original_file_name +"\nPlaced normally in: " + new_root_path_directory +"\nIs not found");
			e.printStackTrace();
			// A missing profile file aborts startup by rethrowing, while a read error below is
			// only printed and leaves that profile unstored.
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name +"\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
		
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		// Overwrites the same shared path field that getEnergyProfils set, now pointing at the
		// price folder.
		original_profils_path_file = root_path_directory + "input/price_profils/";
		
		int profilId = 0;
		
		try {
			for(String file:price_profils_files) {
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				int valueIndex =0;
				// Price profiles hold up to six values; like the energy loader, each line's second
				// field goes into the next slot.
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues= sCurrentLine.split(",")[1]; 
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
				
				
			}
			
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+ new_original_file_name +"\nPlaced normally in: " + new_root_path_directory +"\nIs not found");
			e.printStackTrace();
			// As with energy profiles, a missing file stops startup, while other read errors are
			// only printed.
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name +"\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}
		
	}
	
	
		
	 
	
 

	    //We strongly encourage users to develop their own broker policies, to submit vms and cloudlets according
	    //to the specific rules of the simulated scenario
	    protected static List<VmForBoruEC> createVmsBoru(int bokerId, List<org.cloudbus.cloudsim.File> fileList) {

	        //Creates a container to store VMs. This list is passed to the broker later
	        List<VmForBoruEC> listofVm = new ArrayList<VmForBoruEC>();

	        //VM Parameters
	        int id = 0;
	        // Worker VM sizing; the database VMs built in the first loop use the class's own
	        // CENTRAL_DB and DATACENTER_DB constants instead.
	        long size = VM_SIZE; //image size (MB)
	        int ram = VM_RAM; //vm memory (MB)
	        long bw = VM_BW;
	        int pesNumber = VM_PES_NB; //number of cpus
	        
	        String vmm = "Xen"; //VMM name

	        int hierName=0;
	        
	        // Database VMs: the central one first, then one per region
	        for(int i=1;i<REGION_PER_CLOUD+2;i++) {
	        	
	        	// Database VMs get name i*10000+1001: i=1 gives 11001 for the central VM, and i=2
	        	// gives 21001 for region 2's VM. The datacenter digit 1 keeps these names apart
	        	// from worker VMs, whose datacenter digit starts at 2.
	        	hierName=i*10000+1001;
	        	if(i==1) {
	        		Storage stor = null;
	            	try {
	            	stor = new HarddriveStorage(CENTRAL_DB_VM_DISK_SIZE);
	            } catch (ParameterException e) {
	                e.printStackTrace(); }
	        		
	        		VmForBoruEC vm = new VmForBoruEC(id, bokerId, 
	        				CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB, 
	        				CENTRAL_DB_VM_RAM, CENTRAL_DB_VM_BW, CENTRAL_DB_VM_SIZE, 
	        				stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst()
	        				);
	        		// Every generated file is placed on the central database VM only; regional
	        		// database VMs start with no files.
	        		for(org.cloudbus.cloudsim.File file:fileList) {
		        		vm.addFile(file);
		        	}
	        		
	        		listofVm.add(vm);
	        	}else {
	        		Storage stor = null;
	            	try {
	            	stor = new HarddriveStorage(DATACENTER_DB_VM_DISK_SIZE);
	            } catch (ParameterException e) {
	                e.printStackTrace(); }
	        		
	        		VmForBoruEC vm = new VmForBoruEC(id, bokerId, 
	        				DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB, 
	        				DATACENTER_DB_VM_RAM, DATACENTER_DB_VM_BW, DATACENTER_DB_VM_SIZE, 
	        				stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst()
	        				);
	        		
	        		
	        		listofVm.add(vm);
	        	}
	        	// Database VMs take ids 0 to REGION_PER_CLOUD, and worker ids continue from there
	        	// without gaps.
	        	id++;
	        	
	    	
	    
	        }
	        	

	        
	        // Regions and datacenters are numbered from 2 and nodes from 1, matching the digits
	        // the datacenter uses to place VMs.
	        for(int reg=2; reg<REGION_PER_CLOUD+2;reg++) {
	        	for(int dc=2;dc<DC_PER_REGION+2;dc++) {
	        		for(int node=1; node<VM_PER_DC+1; node++) {
		        		int mips = VM_MIPS;
		        		hierName = reg*10000;
		        		hierName += dc*1000;
		        		// The name packs region, datacenter and node into decimal digits; for
		        		// example reg=2, dc=3, node=4 gives 23004. This holds only while node
		        		// stays below 1000 and dc below 10.
		        		hierName +=node;
		        		int diskSize=VM_DISK_SIZE;
		        		Storage stor = null;
	            	try {
		            	stor = new HarddriveStorage(diskSize);
		            } catch (ParameterException e) {
		                e.printStackTrace(); }
		        		
		        		VmForBoruEC vm = new VmForBoruEC(id, bokerId, 
			        				mips, pesNumber, 
			        				ram, bw, size, 
			        				stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst()
			        				);
		        		
		        		
		        		listofVm.add(vm);
		        		id++;
		        		
			        	
		        	}
	        	}
	
	        }
	        return listofVm;
	    }
	    
	    
	    public static void createVmProfile() {
	    	
	    	for(Vm vm: vmlistBoru) {
	    		
	    		int vmId = vm.getId();
	    		// floorMod keeps the index between 0 and 4 even for a negative region. For
	    		// example, region 7 gives 7 mod 5 = 2, so that VM uses price_profil_3.csv and
	    		// power_profil_3.csv.
	    		int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
	    		vmProfile.put(vmId, chosenProfile);
	    	}
	    	
	    }
	    
	    
	    

	    //We strongly encourage users to develop their own broker policies, to submit vms and cloudlets according
	    //to the specific rules of the simulated scenario
	    protected static List<org.cloudbus.cloudsim.File> createFile() {
	    	List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
	    	String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	    	//Set file size as a varying
	    	int[] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX,};
	    	
	    	for(int i=0;i<NB_FILE;i++) {
	    		
	    		// Sizes cycle with the file index: i=0 gets min, 1 mid, 2 max, 3 min again.
	    		int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
	    		org.cloudbus.cloudsim.File file = null;
	    		try {
				    // The name is "rel" plus a letter plus a digit. For example, i=27 gives
				    // "relB1", and i=260 gives "relA10".
				    file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i,26), file_size);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
	    		fileList.add(file);
	    		
	    	}
	    	
	    	return fileList;
	    }


	    //We strongly encourage users to develop their own real data center model, with realistic resources & policies
	    public static DatacenterEO createDatacenter(String name,int run) {


	        ///////////////////////////////////////
	        //Create Data-centre Architecture and Characteristics
	    	// List of host machines. use of different Host constructors from CloudSim
	        List<Host> hostList = new ArrayList<Host>();
	        // Two views of the same VMs: plain Vm for sendVms and VmForBoruEC for sendDBId. The
	        // cast requires every element of vmlistBoru to be a VmForBoruEC.
	        List<Vm> tempVmList = new ArrayList<Vm>();
	        List<VmForBoruEC> tempVmBoruList = new ArrayList<VmForBoruEC>();
	        
	        //We transform our VmList into List<Vm> for the datacenter setup.
	        for (Vm tpVm: vmlistBoru ) {
	        	tempVmList.add(tpVm);
	        	tempVmBoruList.add((VmForBoruEC)tpVm);
	        }
	        

	        // 4. Create Hosts that will run VMs
	        
	        // Host parameters
	        int mips = VM_MIPS;
	        int ram = HOST_RAM;
	        long storage = HOST_HDD;
	        
	        // Host bandwidth covers VM_PER_HOST VMs at full VM_BW each; for example, 1000 and 4
	        // give 4000.
	        int bw = VM_BW*VM_PER_HOST;
	        
	        //Creates a container to store PEs
	        //Host creation with a central DB
	        
	        List<Pe> peDB = new ArrayList<Pe>();
	        // Host 0 is the database host: 32 PEs of HOST_DB_MIPS each, with its own RAM,
	        // bandwidth and disk constants.
	        for(int i=0;i<32;i++){
	        	peDB.add(new Pe(i,new PeProvisionerSimple(HOST_DB_MIPS)));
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
	        
	        // Worker hosts get ids from 1 to ceil(VM_COUNT/VM_PER_HOST). For example, 10 VMs at 4
	        // per host give ids 1, 2 and 3, with the last host partly used.
	        for(int i=1;i<(int)Math.ceil((double) VM_COUNT/VM_PER_HOST)+1;i++) {
	        
	        
		        //Creates a container to store PEs
		        List<Pe> peList = new ArrayList<Pe>();
		        // One PE per VM slot, each at VM_MIPS, so a host's PE count equals VM_PER_HOST.
		        for(int j=0;j<VM_PER_HOST;j++){
		        	peList.add(new Pe(j,new PeProvisionerSimple(mips)));
		        	
		        }
		        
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
	        }

	        // 5. Create a DatacenterCharacteristics object that stores the properties of a data center
	        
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


	        DatacenterEOBoru datacenter = null;
	        try {
	            // The constructor receives the hierarchy sizes that createVmsBoru used to number
	            // VMs, plus the per-run output file result_file + "_" + run + ".csv".
	            datacenter = new DatacenterEOBoru(name+run, characteristics, new VmAllocationPolicySimpleBoruEC(hostList), 0, VM_PER_HOST, REGION_PER_CLOUD, DC_PER_REGION, VM_PER_DC, true, result_file+"_"+run+".csv");
	            datacenter.setResponseTimeSLO(RESP_TIME_SLO);
	            datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
	            datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
	            datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
	            datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
	            datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
	            datacenter.setExecutionCost(EXEC_COST);
	            datacenter.setRevenue(REVENUE);
	            // Files, database VMs, all VMs and then the profile tables and the VM-to-profile
	            // map are handed to the datacenter before the simulation starts.
	            datacenter.sendFile(filelist);
	            datacenter.sendDBId(tempVmBoruList);
	            
	            
	            datacenter.sendVms(tempVmList);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			// vmProfile is sent as both the energy and the price assignment.
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
	            

	        } catch (Exception e) {
	            e.printStackTrace();
	            throw new RuntimeException(e);
	        }

	        // Construction or configuration failures are rethrown, so the caller skips the run.
	        return datacenter;
	    }
	    
	    private static void getGaParam(boolean modify) throws FileNotFoundException {
	    	
	    	// Resolves to <root>/input/optiParam/param.csv.
	    	String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
	    	
	    	try {
				FileReader original_variable_reader = new FileReader(new File(GaParamFile));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				
				sCurrentLine = original_buffered_reader.readLine();
				original_buffered_reader.close();
				// Only the first line is read. An empty file leaves globalParam as it is.
				String[] paramValue = sCurrentLine == null ? new String[0] : sCurrentLine.split(",");
				
				for(int i=0;i<paramValue.length;i++) {
					// Values fill globalParam from index 0; a line with two values such as
					// "0.7,0.3" sets both slots.
					globalParam[i]=Double.parseDouble(paramValue[i]);
				}
				
			
			} catch (FileNotFoundException e) {
				System.out.println("Original Variable File: "+ GaParamFile +"\nPlaced normally in: " + root_path_directory+"input/" +"\nIs not found");
				e.printStackTrace();
			} catch (IOException e) {
				System.out.println("Cannot access to the file:" + GaParamFile +"\nPlaced in: " + root_path_directory+"input/");
				e.printStackTrace();
			}
	    	// When modify is true, the file is rewritten with the first value lowered and the
	    	// second raised by 0.05; for example, 1.0,0.0 becomes 0.95,0.05. The in-memory
	    	// globalParam is not changed by this step.
	    	if(modify) {
	    	//Update param 
			FileWriter paramModifier;
			try {
				// false truncates the file, so only the new pair remains.
				paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05) +","+ Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			}
			
			
	    	
	    }
	    
private static void getcoeffObjFun() throws FileNotFoundException {
	    	
	    	String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
	    	String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
	    	// Tracks which of the two files is being read, so the error message names the right
	    	// one.
	    	String currentFile = coeffGaFile;
	    	
	    	try {
				FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				
				sCurrentLine = original_buffered_reader.readLine();
				original_buffered_reader.close();
				String[] paramValue = sCurrentLine.split(",");
				
				for(int i=0;i<paramValue.length;i++) {
					coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
				}
				// The Gr file is read only after the Ga file succeeds; a missing Ga file leaves
				// coeffGrObjFun untouched.
				currentFile = coeffGrFile;
				original_variable_reader = new FileReader(new File(coeffGrFile));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				sCurrentLine = original_buffered_reader.readLine();
				original_buffered_reader.close();
				paramValue = sCurrentLine.split(",");
				
				for(int i=0;i<paramValue.length;i++) {
					// Each value of the first line fills coeffGrObjFun in order, starting at index
					// 0.
					coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);
				}
				
			} catch (FileNotFoundException e) {
				// Errors are printed and swallowed here, so main continues with whatever
				// coefficients were loaded before the failure.
				System.out.println("Original Variable File: "+ currentFile +"\nPlaced normally in: " + root_path_directory+"input/" +"\nIs not found");
				e.printStackTrace();
			} catch (IOException e) {
				System.out.println("Cannot access to the file:" + currentFile +"\nPlaced in: " + root_path_directory+"input/");
				e.printStackTrace();
			}
	    	
	    }
}

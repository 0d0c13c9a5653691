package experiences.standalone.Network;

import dorraLix.CloudletBroker;
import dorraLix.CloudletSchedulerTimeSharedNewEst;
import dorraLix.Network.DatacenterMORMNetEC;
import dorraLix.Network.DatacenterNetEC;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.DatacenterBroker;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.HarddriveStorage;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.Pe;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.UtilizationModel;
import org.cloudbus.cloudsim.UtilizationModelFull;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicySimple;
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;

public class SA_NXP3_MORM 
{
	/* Variable definition for result management */
	
	/** Data Files management **/
	private static int NB_FILE;
	private static int FILE_SIZE_MIN;
	private static int FILE_SIZE_MAX;
	
	/** Cloudlets management **/
	private static int NB_CLOUDLET;
	private static int CLOUDLET_LENGTH_MIN;
	private static int CLOUDLET_LENGTH_MAX;
	private static int CLOUDLET_PES_NB;
	private static int LAST_CLOUDLET_SEND; 
	
	/** Vms management **/
	private static int VM_PER_HOST;
	private static int VM_PER_DC;
	private static int DC_PER_REGION;
	private static int REGION_PER_CLOUD;
	private static int VM_PES_NB;
	private static int VM_MIPS;
	private static int VM_RAM;
	private static int VM_BW;
	private static int VM_SIZE;
	private static int VM_DISK_SIZE;
	private static int VM_COUNT;
	private static int HOST_RAM;
	private static int HOST_HDD;
	
	/** Network management **/
	private static double PER_INTER_REG_BW;		// To another region = same cloud DataCenter /
	private static double PER_INTRA_REGION_BW; 		// To another sub DataCenter = same region /
	private static double PER_INTRA_DATACENTER_BW;		// To another vm = in the same sub data center /
		
	private static double PER_INTER_REG_DELAY; 
	private static double PER_INTRA_REGION_DELAY;
	private static double PER_INTRA_DATACENTER_DELAY;
		
	/** SLA-related parameters **/
	
	/** Maximum response time **/
	private static double RESP_TIME_SLO;
	
	/** Heterogeneous cost parameters **/
	/** Bandwidth, Storage, and Execution cost **/
	private static double PER_INTER_REG_BW_COST; 
	private static double EXEC_COST;
	private static double PER_INTRA_REGION_BW_COST;
	private static double PER_INTRA_DATACENTER_BW_COST;
	private static double PER_MO_STORAGE_COST; 
	private static double PER_BREACH_PENALTY_COST;
	 private static double REVENUE_PER_CLOUDLET;
 	 private static double REVENUE;

	/** Vm Set list **/
	private static List<Vm> vmlist;
	
	/** File set list **/
	private static List<File> filelist;
	
	/** Cloudlet set list **/
	private static List<Cloudlet> cloudletlist;
	
	/** ----------------------------------------------- **/
	 
	/** File management parameters **/

    	/** Root path where you will place the input variable file **/
	private static String root_path_directory = System.getProperty("user.dir") + "/experience/";

	/** The name of the original variable path file, without the extension **/
	private static String original_file_name = "Var_XP_3";
	
	/** The path of the original variable file **/
	private static String original_variable_path_file;

	/** Result directory **/
	private static String result_path_directory;

	/** Resultat file with version **/
	private static String result_file;

	/** Global Resultat file **/
	private static String global_result_file;
		
	private static String strategyName = "MORM";

	public static void main(String[] args) 
	{
		int i=0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		
		/** Data Files management **/
		NB_FILE = Integer.parseInt(valuesVariable[i]);i++;
		FILE_SIZE_MIN = Integer.parseInt(valuesVariable[i]);i++;
		FILE_SIZE_MAX = Integer.parseInt(valuesVariable[i]);i++;
		
		/** Cloudlets management **/
		NB_CLOUDLET = Integer.parseInt(valuesVariable[i]);i++;
		CLOUDLET_LENGTH_MIN = Integer.parseInt(valuesVariable[i]);i++;
		CLOUDLET_LENGTH_MAX = Integer.parseInt(valuesVariable[i]);i++;
		CLOUDLET_PES_NB = Integer.parseInt(valuesVariable[i]);i++;
		LAST_CLOUDLET_SEND = Integer.parseInt(valuesVariable[i]);i++; 
		
		/** Vms management **/
		VM_PER_HOST = Integer.parseInt(valuesVariable[i]);i++;
		VM_PER_DC = Integer.parseInt(valuesVariable[i]);i++;
		DC_PER_REGION = Integer.parseInt(valuesVariable[i]);i++;
		REGION_PER_CLOUD = Integer.parseInt(valuesVariable[i]);i++;
		VM_PES_NB = Integer.parseInt(valuesVariable[i]);i++;
		VM_MIPS = Integer.parseInt(valuesVariable[i]);i++;
		VM_RAM = Integer.parseInt(valuesVariable[i]);i++;
		VM_BW = Integer.parseInt(valuesVariable[i]);i++;
		VM_SIZE = Integer.parseInt(valuesVariable[i]);i++;
		VM_DISK_SIZE = Integer.parseInt(valuesVariable[i]);i++;
		HOST_RAM = Integer.parseInt(valuesVariable[i]);i++;
		HOST_HDD = Integer.parseInt(valuesVariable[i]);i++;
		
		/** Network management **/
		PER_INTER_REG_BW = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_REGION_BW = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_DATACENTER_BW = Double.parseDouble(valuesVariable[i]);i++;

		PER_INTER_REG_DELAY = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_REGION_DELAY = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_DATACENTER_DELAY = Double.parseDouble(valuesVariable[i]);i++;
	

		/** SLA-related parameters **/
		RESP_TIME_SLO = Double.parseDouble(valuesVariable[i]);i++;

		/** Heterogeneous cost parameters **/
		EXEC_COST = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTER_REG_BW_COST = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_REGION_BW_COST = Double.parseDouble(valuesVariable[i]);i++;
		PER_INTRA_DATACENTER_BW_COST = Double.parseDouble(valuesVariable[i]);i++;
		PER_MO_STORAGE_COST = Double.parseDouble(valuesVariable[i]);i++;
		PER_BREACH_PENALTY_COST = Double.parseDouble(valuesVariable[i]);i++;

		REVENUE_PER_CLOUDLET = Double.parseDouble(valuesVariable[i]);i++;
		
		// Must follow the parsing above, since it uses the parsed values. createVms and
		// createCloudlets rely on it too.
		VM_COUNT = getVmCount();
		
		REVENUE = getRevenue();
		
		// Initialize output folder
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// replaceAll takes a regex, but this pattern has no special characters. Each run's
		// detailed output goes to result_file + "_" + run + ".csv".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");

		// Update of the list of version for the result files
		updateVersionResultFile(result_file, valuesVariable);

		/** Simulation Start **/
		for(i=0; i<25; i++) simulation(i);			
		
	}

	/**
	 * Each run re-initialises CloudSim and draws fresh files, VMs and cloudlets. Exceptions are
	 * caught here so the remaining runs still execute.
	 */
	private static void simulation(int i) 
	{
		try 
		{	
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1; // number of users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialization of the simulation environment
			CloudSim.init(num_user, calendar, trace_flag);

			// Second step: Create the Broker
			DatacenterBroker broker = createBroker("Final_Broker");

			// Third step: Create the CloudletBroker
			CloudletBroker clBroker = new CloudletBroker("First_broker", LAST_CLOUDLET_SEND);
			// Send times are drawn uniformly between 0 and LAST_CLOUDLET_SEND.
			clBroker.setDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);

			// Creation data sets
			filelist = createFile();

			// creation of the VM linked to a broker with their data files
			vmlist = createVms(broker.getId(), filelist);

			// Creation of Cloudlets
			cloudletlist = createCloudlets(broker.getId(), filelist);

			// submit vm list and Cloudlets to the created broker
			broker.submitVmList(vmlist);
			clBroker.submitCloudlet(cloudletlist);


			// Links are added only in the first run. Later runs rely on createVms always giving
			// the same ids 0..VM_COUNT-1 with the same region layout, so the existing links still
			// match.
			if(i == 0) createNetworkTopology();

			// Datacenter Creation
			DatacenterNetEC datacenter = createDatacenter("DC_", i);

			// Fifth step: Starts the simulation
			CloudSim.startSimulation();

			// Final step: Stop the simulation and write the results
		    CloudSim.stopSimulation();

			writeDatacenterStats(datacenter);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

		private static double getRevenue() 
		{
			// For example, 0.5 per cloudlet * 1000 cloudlets = 500.
			return REVENUE_PER_CLOUDLET * NB_CLOUDLET;
		}
		
		private static int getVmCount() 
		{
			// Total number of VMs. For example, 4 per datacenter * 3 datacenters * 2 regions = 24.
			return VM_PER_DC*DC_PER_REGION*REGION_PER_CLOUD;
		}

		// Return an array of all variable values read from the input csv file
		public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name) 
		{   

			// The path comes from the static root_path_directory and original_file_name. The two
			// parameters only appear in the error messages.
			original_variable_path_file = root_path_directory + "input/" + original_file_name + ".csv";
			System.out.println(original_variable_path_file);
			int i = 0;   
			// The input file must hold exactly the rows parsed in main, in the same order, each as
			// "name,value" with the value in the second field. More than 34 rows throws
			// ArrayIndexOutOfBoundsException, and a row without a comma throws too. If the file is
			// missing or unreadable, the array comes back with null entries, and the first
			// parseInt in main then throws.
			String[] varValues = new String[34];   
			try (FileReader original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
			     BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {
			   String sCurrentLine;   
			   while ((sCurrentLine = original_buffered_reader.readLine()) != null) 
			   {    
				    varValues[i] = sCurrentLine.split(",")[1];
				    i+=1;    	
			   }        
			   return varValues;   
			}
			catch (FileNotFoundException e) 
			{     
				System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
				e.printStackTrace();   
			}   
			catch (IOException ioException) 
			{     
				System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);     
				ioException.printStackTrace();   
			}   
			return varValues; 
		}

		public static String initGlobalResultFile(String new_root_path_directory, String drStrategy, String new_original_file_name)
		{

			result_path_directory = root_path_directory + "output/" + drStrategy + "/";
			java.io.File ResultPath = new java.io.File(result_path_directory);
			int index_result;
			if(!ResultPath.exists())
			{
				ResultPath.mkdirs();
				index_result = 1;
			}
			else
			{
				// The starting index is the number of entries already in the strategy folder,
				// which includes version_XP.csv. The loop below still raises it until a folder
				// name is free, so an earlier result folder is never reused.
				index_result = ResultPath.list().length;
			}
			// substring(4) drops the first four characters, so "Var_XP_3" becomes "XP_3". The file
			// name must therefore be at least four characters long.
			String dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N"+ index_result + "/";
			String resultDir = result_path_directory+dirName;

			ResultPath = new java.io.File(resultDir);
			while(ResultPath.exists())
			{
				index_result++;
				dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N"+ index_result + "/";
				resultDir = result_path_directory+dirName;
				ResultPath = new java.io.File(resultDir);
			}
			ResultPath.mkdirs();

			String result = resultDir + "Global_Result_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result;

			try
			{
				FileWriter file = new FileWriter(result + ".csv");
				// The column order must match the fields written in writeDatacenterStats.
				file.append("DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,TotRep,NbBreach,InterRegionTransfer,IntraRegionTransfer,IntraDCTransfer,InterRegionCost,IntraRegionCost,IntraDCCost,NetworkCost,StorageCost,ExecutionCost,PenaltyCost,Revenue");
				file.append('\n');
				file.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			return result;

		}

		/**
		 * To update the list of version for the result file
		 */
		private static void updateVersionResultFile(String result_filepath, String[] valuesVariable) 
		{
			String[] path_level = result_filepath.split("/");
			String filename = path_level[path_level.length-1];
			String varValues = filename+",";
			String versionFile = root_path_directory + "output/" + strategyName +"/version_XP.csv";
			
			java.io.File versionResultFile = new java.io.File(versionFile);
			if(!versionResultFile.exists())
			{
				try
				{
					FileWriter file = new FileWriter(versionFile);
					file.append("filename,NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,"+"NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,LAST_CLOUDLET_SEND,"+"VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,HOST_RAM,HOST_HDD,"+"PER_INTER_REG_BW,PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,PER_INTRA_DATACENTER_DELAY,RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET");
					file.append('\n');
					file.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			// The value columns must follow the header order written above. The last value ends
			// the line.
			for(int i=0; i< valuesVariable.length;i++)
			{
				if(i == (valuesVariable.length -1))
				{
					varValues = varValues + valuesVariable[i]+"\n";
				}
				else
				{
					varValues = varValues + valuesVariable[i]+",";
				}
			}

			try 
			{		
				// Appends, so every launch adds one row to the shared version file.
				FileWriter file = new FileWriter(versionResultFile, true);
				file.append(varValues);
				file.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}

		}

		private static DatacenterNetEC createDatacenter(String name, int run) 
		{     
			// Here are the steps needed to create the datacenter:
		    // 1. We need to create a list to store one or more
		    //    Machines
			List<Host> hostList = new ArrayList<>();

			// 2. A Machine contains one or more PEs or CPUs/Cores. 
		    // Here, each host has one PE per hosted VM.

		    // 3. Create Hosts with its id and list of PEs and add them to the list
		    // of machines
		    int mips =  VM_MIPS;
		    int ram = HOST_RAM;
		    long storage = HOST_HDD;
		    int bw = VM_BW*VM_PER_HOST;

		    
		    // Number of hosts is ceil(VM_COUNT / VM_PER_HOST). For example, 10 VMs with 4 per host
		    // gives 3 hosts.
		    for(int i=0; i<Math.ceil((double) VM_COUNT/VM_PER_HOST);i++)
		    {
		    	List<Pe> peList = new ArrayList<>();      
			    
			    // Each host gets VM_PER_HOST PEs, one per hosted VM, and each PE is given one VM's
			    // mips value (VM_MIPS).
			    for(int j=0; j<VM_PER_HOST; j++)
			    {
			    	peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			    }
		    	hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)));
		    }      

		    // 5. Create a DatacenterCharacteristics object that stores the
		    // properties of a data center: architecture, OS, list of
		    // Machines, allocation policy: time- or space-shared, time zone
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

		    // We create a list of failure probability.
		    Random rng = new Random();
		    
		    float[] probabilityFailure = new float[vmlist.size()];
		    // One failure probability per VM, drawn uniformly in [0, 0.15).
		    for(int i=0; i<probabilityFailure.length;i++) probabilityFailure[i] = (float) (rng.nextFloat()*0.15);
		    
		    // 6. Finally, we need to create the MORM datacenter object.
		    DatacenterMORMNetEC datacenter = null;
		    try 
		    {
		    	// VMs and replicas are handed straight to this datacenter. It must be created
		    	// after the broker submission, because CloudSim entities register when they are
		    	// constructed.
		    	datacenter = new DatacenterMORMNetEC(name + run, characteristics, new VmAllocationPolicySimple(hostList), 0, true, result_file + "_" + run + ".csv", VM_PER_HOST);
		    	
		    	datacenter.setResponseTimeSLO(RESP_TIME_SLO);
		    	datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			    datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			    datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			    datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			    datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			    datacenter.setExecutionCost(EXEC_COST);
			    datacenter.setRevenue(REVENUE);
			    
			    // We send the vmlist to the datacenter to not use the datacenter Broker
			    datacenter.sendVms(vmlist);
			    
			    // We set the probability failure
			    datacenter.setFailureProb(probabilityFailure);
			    datacenter.dataReplicationMORM(vmlist, filelist);
		    } 	 
		    catch (Exception e) 
		    { 
		    	e.printStackTrace();
		    	throw new RuntimeException(e);
		    }

		    return datacenter;
		}

		//We strongly encourage users to develop their own broker policies, to submit vms and cloudlets according
		//to the specific rules of the simulated scenario
		private static DatacenterBroker createBroker(String name)
		{
			DatacenterBroker broker = null;
		    try 
		    {
		    	broker = new DatacenterBroker(name);
		    } 
		    catch (Exception e) 
		    {
		    	e.printStackTrace();
		    	return null;
		    }   
		    return broker;
		}

		private static List<File> createFile()
		{
			List<File> fileList;
			fileList = new ArrayList<>();

			String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
			Random rng = new Random();
			int file_size;

			for (int i = 0; i < NB_FILE; ++i) 
			{
				// nextInt needs FILE_SIZE_MAX > FILE_SIZE_MIN, otherwise it throws. Sizes fall in
				// [MIN, MAX-1].
				file_size = rng.nextInt(FILE_SIZE_MAX - FILE_SIZE_MIN);
				file_size += FILE_SIZE_MIN;
				File file = null;
		    	try 
		    	{
		    		// The name is "rel", then a letter for i mod 26, then the number i / 26. For
		    		// example, i = 27 gives "relB1" and i = 260 gives "relA10".
		    		file = new File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i,26), file_size);
		    	} 
		    	catch (ParameterException e) 
		    	{
					e.printStackTrace();
				}
		        // If the File constructor throws, null is added here and later file use fails.
		        fileList.add(file);
	        }
		   
			return fileList;
		}

		private static List<Vm> createVms(int bokerId, List<File> fileList) 
		{
		  	// Creates a container to store VMs. This list is passed to the broker later
		    ArrayList<Vm> listofVm = new ArrayList<>();
	
			Random rng = new Random();
	
		    //VM Parameters
		    long size = VM_SIZE; //image size (MEGABYTE)
		    int ram = VM_RAM; //vm memory (MEGABYTE)
		    long bw = VM_BW;
		    int pesNumber = VM_PES_NB; //number of cpus
		    String vmm = "Xen"; //VMM name
		    
		    // create VMs
		    int id = 0;
		    
		    for (int reg=1; reg<REGION_PER_CLOUD+1; reg++)
		    {
		    	for (int dc=1; dc<DC_PER_REGION+1; dc++)
		    	{
		    		for (int node=1; node<VM_PER_DC+1; node++)
		    		{
		    			int mips = VM_MIPS;
		    			// The VM name packs its position in the hierarchy: region 2, datacenter 3,
		    			// node 5 gives 23005. The digits stay separate only while VM_PER_DC < 1000
		    			// and DC_PER_REGION < 10.
		    			int hierName = reg*10000;
		    			hierName += dc*1000;
		    			hierName += node;
		    			// Disk capacity is VM_DISK_SIZE scaled by 100.
		    			int diskSize = VM_DISK_SIZE*100;
		    			Storage stor = null;
		    			try 
		    			{
							stor = new HarddriveStorage(diskSize);
						} 
		    			catch (ParameterException e) 
						{
							e.printStackTrace();
						}
						Vm vm = new Vm(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeSharedNewEst());
						listofVm.add(vm);
						id++;
		    		}
		    	}
		    }
		    
		    for (File file : fileList) 
		    {
			    // Each file is placed on a single random VM, so one VM may hold several files and
			    // another none.
			    int vmChosen = rng.nextInt(VM_COUNT);
			    listofVm.get(vmChosen).addFile(file);
		    }
		    
		   return listofVm;
		}

		private static List<Cloudlet> createCloudlets(int brokerId, List<File> fileList)
		{
		    // Creates a container to store Cloudlets
			List<Cloudlet> cloudletList = new ArrayList<>();

			Random rng = new Random();

		    //cloudlet parameters

	      	UtilizationModel UM = new UtilizationModelFull();
	      	long length;
	      	long outputSize = 10;
	      	int pes_number;
	      	File fileChosen;
	      	Cloudlet cloudlet;

	      	// Creates NB_CLOUDLET + LAST_CLOUDLET_SEND cloudlets, while the revenue counts only
	      	// NB_CLOUDLET.
	      	for (int i = 0; i < NB_CLOUDLET + LAST_CLOUDLET_SEND; ++i) 
	      	{
	        	//cloudlet parameters
	        	length = rng.nextInt(CLOUDLET_LENGTH_MAX - CLOUDLET_LENGTH_MIN);
	        	length += CLOUDLET_LENGTH_MIN;
	        	pes_number = CLOUDLET_PES_NB;
	        	// Requires NB_FILE >= 1 and that the list holds NB_FILE entries. The input size of
	        	// the cloudlet equals the size of its file.
	        	fileChosen = fileList.get(rng.nextInt(NB_FILE));
	        	cloudlet = new Cloudlet(i, length, pes_number, fileChosen.getSize(), outputSize, UM, UM, UM);
	        	cloudlet.addRequiredFile(fileChosen.getName());
	        	cloudlet.setUserId(brokerId);
	        	// VMs are assigned round robin. With VM_COUNT = 6, cloudlet 7 goes to VM 1.
	        	cloudlet.setVmId(i%VM_COUNT);
	
	        	cloudletList.add(cloudlet);
	    	}
	
    		return cloudletList;
		}

		private static void createNetworkTopology() 
		{

		    // This loop adds VM_COUNT squared links, including a link from each VM to itself,
		    // which gets intra-datacenter values.
		    for(int i=0; i<VM_COUNT; i++) 
		    { 
		    	Vm srcVm = vmlist.get(i);
		    	
		    	for(int j=0; j<VM_COUNT; j++)
		    	{
		    		Vm dstVm = vmlist.get(j);
		    		
		    		int srcRegion = srcVm.getRegion();
		    		int srcDc = srcVm.getSubRegion();
		    		
		    		int dstRegion = dstVm.getRegion();
		    		int dstDc = dstVm.getSubRegion();
		    		
		    		double delay = PER_INTER_REG_DELAY;
		    		double bw = PER_INTER_REG_BW;
		    		
		    		// Region is checked first, so two VMs with the same datacenter number in
		    		// different regions get the inter-region bandwidth and delay.
		    		if(srcRegion == dstRegion)
		    		{
		    			delay = PER_INTRA_REGION_DELAY;
		    			bw = PER_INTRA_REGION_BW;
		    			
		    			if(srcDc==dstDc)
		    			{
		    				delay = PER_INTRA_DATACENTER_DELAY;
		    				bw = PER_INTRA_DATACENTER_BW;
		    			}
		    		}
		    		
		    		
		    		NetworkTopology.addLink(srcVm.getId(), dstVm.getId(), bw, delay); 
		    	}
		    }
		}

		public static void writeDatacenterStats(DatacenterNetEC datacenter0) 
		{
			DecimalFormatSymbols ds = new DecimalFormatSymbols();
			ds.setDecimalSeparator('.');
			// The decimal separator is fixed to '.' so a locale comma cannot split a CSV field.
			// Values keep at most four decimals.
			DecimalFormat dft = new DecimalFormat("####.####", ds);

			String data =	datacenter0.getName()+","+
		    				dft.format(datacenter0.getEnergyConsum())+","+
		    				dft.format(datacenter0.getTotalCpuEnergy())+","+
		    				dft.format(datacenter0.getTotalRamEnergy())+","+
		    				dft.format(datacenter0.getTotalNicEnergy())+","+
		    				dft.format(datacenter0.getTotalHddEnergy())+","+
		    				dft.format(datacenter0.getReplicationEventCounter())+","+
		    				dft.format(datacenter0.getNumberOfSLABreach())+","+
		    				dft.format(datacenter0.getInterRegionTransfer())+","+
		    				dft.format(datacenter0.getIntraRegionTransfer())+","+
		    				dft.format(datacenter0.getIntraDatacenterTransfer())+","+
		    				dft.format(datacenter0.getInterRegionBwCostTotal())+","+
		    				dft.format(datacenter0.getIntraRegionBwCostTotal())+","+
		    				dft.format(datacenter0.getIntraDatacenterBwCostTotal())+","+
		    				dft.format(datacenter0.getBwCostTotal())+","+
		    				dft.format(datacenter0.getStorageCostTotal())+","+
		    				dft.format(datacenter0.getExecutionCostTotal())+","+
		    				dft.format(datacenter0.getPenaltyCostTotal())+","+
		    				dft.format(datacenter0.getRevenue())+"\n"; 
		    try 
		    {		
		    	// Opens in append mode. The header was written once by initGlobalResultFile, and
		    	// each run adds one row in the same column order.
		    	FileWriter file = new FileWriter(global_result_file + ".csv",true);
		    	file.append(data);
		    	file.close();
		    } 
		    catch (IOException e) 
		    {
		    	e.printStackTrace();
		    }

		}
}

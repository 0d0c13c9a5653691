package experiences.standalone.hierarchy;

import dorraLix.CloudletBroker;
import dorraLix.CloudletSchedulerTimeSharedNewEst;
import dorraLix.DatacenterEC;
import dorraLix.hierarchy.DatacenterBoruHierarchyEC;
import dorraLix.hierarchy.VmAllocationPolicySimpleHierarchyEC;
import dorraLix.hierarchy.VmForHierarchyEC;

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
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;

public class SA_HXP2_BORU {
	private static int NB_FILE;
	private static int FILE_SIZE_MIN;
	private static int FILE_SIZE_MAX;
	private static int NB_CLOUDLET;
	private static int CLOUDLET_LENGTH_MIN;
	private static int CLOUDLET_LENGTH_MAX;
	private static int CLOUDLET_PES_NB;
	private static int LAST_CLOUDLET_SEND;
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
	private static double PER_INTER_REG_BW;
	private static double PER_INTRA_REGION_BW;
	private static double PER_INTRA_DATACENTER_BW;
	private static double PER_INTER_REG_DELAY;
	private static double PER_INTRA_REGION_DELAY;
	private static double PER_INTRA_DATACENTER_DELAY;
	private static double RESP_TIME_SLO;
	private static double PER_INTER_REG_BW_COST;
	private static double EXEC_COST;
	private static double PER_INTRA_REGION_BW_COST;
	private static double PER_INTRA_DATACENTER_BW_COST;
	private static double PER_MO_STORAGE_COST;
	private static double PER_BREACH_PENALTY_COST;
	private static double REVENUE_PER_CLOUDLET;
	private static double REVENUE;
	
	/** The vmlist. */
	private static List<VmForHierarchyEC> vmlist;
	private static List<File> filelist;
	/** The cloudletlist. */
	private static List<Cloudlet> cloudletlist;
	
	/* File Variable Init*/
	private static String root_path_directory = System.getProperty("user.dir")+"/experience/";
	
	private static String original_file_name = "Var_XP_2";	
	private static String original_variable_path_file;
	
	private static String result_path_directory;
	private static String result_file;
	private static String global_result_file;
	
	private static String strategyName = "Hierachy_BORU";
	
	/* Constant variable*/
	private static int HOST_DB_MIPS = 64000;
	private static int HOST_DB_BW = 65536;
	private static int HOST_DB_RAM = 1048576;
	private static long HOST_DB_HDD = 1073741824L;
	
	private static int CENTRAL_DB_VM_PES_NB = 16;
	private static int DATACENTER_DB_VM_PES_NB = 4;
	private static int CENTRAL_DB_VM_MIPS = 2*CENTRAL_DB_VM_PES_NB*1000;
	private static int CENTRAL_DB_VM_BW = 32768;
	private static int CENTRAL_DB_VM_RAM = 524288;
	private static int CENTRAL_DB_VM_SIZE = 66978816;
	private static int CENTRAL_DB_VM_DISK_SIZE = 66977792;
	
	private static int DATACENTER_DB_VM_MIPS = 2*DATACENTER_DB_VM_PES_NB*1000;
	private static int DATACENTER_DB_VM_BW = 8192;
	private static int DATACENTER_DB_VM_RAM = 131072;
	private static int DATACENTER_DB_VM_SIZE = 4187136;
	private static int DATACENTER_DB_VM_DISK_SIZE = 4186112;
	
	
	/**
	 * Creates main() to run this example.
	 */
	public static void main(String[] args) 
	{
		
		/* Init original variables value*/
		int i = 0;
		// Values are read in the CSV's line order. The parse order below must match the file
		// layout and the header written in updateVersionResultFile, where EXEC_COST is the 28th
		// value.
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		NB_FILE = Integer.parseInt(valuesVariable[i]);
		i++;
		FILE_SIZE_MIN = Integer.parseInt(valuesVariable[i]);
		i++;
		FILE_SIZE_MAX = Integer.parseInt(valuesVariable[i]);
		i++;
		NB_CLOUDLET = Integer.parseInt(valuesVariable[i]);
		i++;
		CLOUDLET_LENGTH_MIN = Integer.parseInt(valuesVariable[i]);
		i++;
		CLOUDLET_LENGTH_MAX = Integer.parseInt(valuesVariable[i]);
		i++;
		CLOUDLET_PES_NB = Integer.parseInt(valuesVariable[i]);
		i++;
		LAST_CLOUDLET_SEND = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_PER_HOST = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_PER_DC = Integer.parseInt(valuesVariable[i]);
		i++;
		DC_PER_REGION = Integer.parseInt(valuesVariable[i]);
		i++;
		REGION_PER_CLOUD = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_PES_NB = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_MIPS = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_RAM = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_BW = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_SIZE = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_DISK_SIZE = Integer.parseInt(valuesVariable[i]);
		i++;
		HOST_RAM = Integer.parseInt(valuesVariable[i]);
		i++;
		HOST_HDD = Integer.parseInt(valuesVariable[i]);
		i++;
		PER_INTER_REG_BW = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_REGION_BW = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_DATACENTER_BW = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTER_REG_DELAY = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_REGION_DELAY = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_DATACENTER_DELAY = Double.parseDouble(valuesVariable[i]);
		i++;
		RESP_TIME_SLO = Double.parseDouble(valuesVariable[i]);
		i++;
		EXEC_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTER_REG_BW_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_REGION_BW_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_DATACENTER_BW_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_MO_STORAGE_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_BREACH_PENALTY_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		REVENUE_PER_CLOUDLET = Double.parseDouble(valuesVariable[i]);
		i++;
		VM_COUNT = getVmCount();
		REVENUE = getRevenue();
		
		System.out.println("Starting Exemple File Management");
		//Create the global result file in a new indexed result directory
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run result files share the global file's name with a different prefix.
		// createDatacenter appends the run index and ".csv".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		
		updateVersionResultFile(result_file, valuesVariable);
		
		// Twenty-five independent runs are made. Each one re-initialises CloudSim and regenerates
		// the random files, VMs and cloudlets.
		for(i = 0 ; i < 25 ;i++)
			simulation(i);
	}
	
	private static void simulation(int i){
		try 
        {
            // First step: Initialize the CloudSim package. It should be called before creating any entities.
        	System.out.println(i);
            int num_user = 1;   // number of grid users
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;  // mean trace events

            // Initialize the CloudSim library
            CloudSim.init(num_user, calendar, trace_flag);

            // Create Brokers
            DatacenterBroker broker = createBroker("Final_Broker");
            CloudletBroker clBroker = new CloudletBroker("First_broker", LAST_CLOUDLET_SEND);
        	// Cloudlet send times are drawn uniformly between 0 and LAST_CLOUDLET_SEND.
        	clBroker.setDistrib("UniformDistr",0,LAST_CLOUDLET_SEND);
            // Create materials 
            filelist = createFile();
            vmlist = createVms(broker.getId(), filelist);
            cloudletlist = createCloudlets(broker.getId(), filelist);
            
            // Create Datacenter
            DatacenterEC datacenter = createDatacenter("DC_", i);
            
            // Submit VMs and cloudlets
            broker.submitVmList(vmlist);
            // Cloudlets go through the CloudletBroker, while VMs are submitted through the
            // DatacenterBroker.
            clBroker.submitCloudlet(cloudletlist);

           // The network topology is only built for the first run
           if(i == 0) 
	          createNetworkTopology();
           
           // Start the simulation
           CloudSim.startSimulation();

           CloudSim.stopSimulation();

           //Final step: Write results when simulation is over
           writeDatacenterStats(datacenter);
        }
        catch (Exception e) 
        {
            // A failure is logged and the run is skipped. The loop in main continues with the next
            // run.
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
	}
	
	private static double getRevenue() {
		return REVENUE_PER_CLOUDLET * NB_CLOUDLET ;
	}
	
	private static int getVmCount(){
		return VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD;
	}

	public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name){
		// The path is built from the static fields, not from the parameters. The parameters are
		// used only in the error messages.
		original_variable_path_file = root_path_directory+"input/"+original_file_name+".csv";
		System.out.println(original_variable_path_file);
		FileReader original_variable_reader;
		int i = 0;
		String sCurrentLine;
		// The array holds 34 slots. A CSV with more lines throws ArrayIndexOutOfBounds, and with
		// fewer lines the trailing slots stay null.
		String [] varValues = new String[34];
		try {
			original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
				// The value is taken from the second comma-separated column. A line without a
				// comma throws here.
				varValues[i] = sCurrentLine.split(",")[1];
				i++;
			}	
			original_buffered_reader.close();
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		} 
		// If the file is missing, every entry is null and the first parseInt fails.
		return varValues;
	}

	public static String initGlobalResultFile(String new_root_path_directory, String drStrategy, String new_original_file_name){
		
		result_path_directory = root_path_directory+"output/"+drStrategy+"/";
		int index_result;
		java.io.File ResultPath = new java.io.File(result_path_directory);
		if (!ResultPath.exists()) {
			ResultPath.mkdirs();
			index_result = 1;
		}
		else{
			// The next index is the number of entries already in the strategy directory, which
			// includes version_XP.csv. The loop below bumps it until the directory name is free.
			index_result = ResultPath.list().length;
		}
		
		// substring(4) drops the first four characters of the variable file name, so it must be at
		// least four characters long.
		String dirName = "Resultat_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result+"/";
		String resultDir = result_path_directory+dirName;
		ResultPath = new java.io.File(resultDir);
		while (ResultPath.exists()) {
			index_result++;
			dirName = "Resultat_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result+"/";
			resultDir = result_path_directory+dirName;
			ResultPath = new java.io.File(resultDir);
		}
		
		ResultPath.mkdirs();
		
		String result = resultDir+"Global_Result_"+drStrategy+"_"+new_original_file_name.substring(4)+"_N"+index_result;
		try {
			FileWriter file = new FileWriter(result+".csv");
			file.append("DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,TotRep,NbBreach,InterRegionTransfer,IntraRegionTransfer,IntraDCTransfer,InterRegionCost,IntraRegionCost,IntraDCCost,NetworkCost,StorageCost,ExecutionCost,PenaltyCost,Revenue\n");
			file.close();
		}
		catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;
	}

	private static void updateVersionResultFile(String result_filepath, String[] valuesVariable){
		// The file name is taken from the last "/" segment, so the path must use forward slashes.
		String[] path_level = result_filepath.split("/");
		String filename = path_level[path_level.length-1];
		String varValues = filename+",";
		String versionFile = root_path_directory+"output/"+strategyName+"/version_XP.csv";
		java.io.File versionResultFile = new java.io.File(versionFile);
		if(!versionResultFile.exists()){
			FileWriter file;
			try {
				file = new FileWriter(versionFile);
				file.append("filename,NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,LAST_CLOUDLET_SEND,VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,HOST_RAM,HOST_HDD,PER_INTER_REG_BW,PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,PER_INTRA_DATACENTER_DELAY,RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET\n");
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
			// The row starts with the result file name, followed by every variable value, with a
			// newline after the last.
			for(int i = 0; i < valuesVariable.length; i++){
				if(i == valuesVariable.length-1){
					varValues += valuesVariable[i]+"\n";
				}
				else{
					varValues += valuesVariable[i]+",";
				}
			}
			try {
				FileWriter file = new FileWriter(versionResultFile, true);
				file.append(varValues);
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
	}
	
	/**
	 * Creates the dataCenter EC.
	 *
	 * @param name the name
	 * @param run the run
	 *
	 * @return the datacenter ec
	 */
	private static DatacenterEC createDatacenter(String name, int run) {

        // Here are the steps needed to create a DataCenter:
        //We need to create a list to store one or more
        //Machines
        List<Host> hostList = new ArrayList<>();
        // The datacenter receives a plain Vm view of the same objects. vmlist is passed separately
        // to sendDBId.
        List<Vm> tempVmList = new ArrayList<Vm>();
        for (VmForHierarchyEC tpVm : vmlist) {
        	tempVmList.add(tpVm);
		}

        //Here are the steps needed to set the list of host
        // 3. Create Hosts with its id and list of PEs and add them to the list of machines
        int mips = VM_MIPS;
        int ram = HOST_RAM;//host memory (MB)
        long storage = HOST_HDD; //host storage
        int bw = VM_BW*VM_PER_HOST;

        List<Pe> peDB = new ArrayList<>();
        //Create the PEs of the DB host, then add the host to the list
        for(int i = 0; i < 32; i++){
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

        
        // VM_COUNT is divided as a double, so Math.ceil rounds up and a remainder gets a host.
        // With 10 VMs and 3 per host this builds 4 node hosts (ids 1 to 4). Host 0 is always the
        // DB host built above.
        for( int i = 1; i < Math.ceil((double) VM_COUNT/VM_PER_HOST) + 1 ; i++){
        	List<Pe> peList = new ArrayList<Pe>();
        	//Create PEs and add these into the list.
            //3. Create PEs and add them to the list of machines
            for(int j =0; j < VM_PER_HOST; j++){
                peList.add(new Pe(j, new PeProvisionerSimple(mips)));
            }
            //4. Create Hosts with its id and list of PEs and add them to the list of machines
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
        
        String arch = "x86";      // system architecture
	    String os = "Linux";          // operating system
	    String vmm = "Xen";
	    double time_zone = 10.0;         // time zone this resource located
	    double cost = 3.0;              // the cost of using processing in this resource
	    double costPerMem = 0.05;		// the cost of using memory in this resource
	    double costPerStorage = 0.001;	// the cost of using storage in this resource
	    double costPerBw = 0.0;			// the cost of using bw in this resource
        
        // 5. Create a DatacenterCharacteristics object that stores the
        //  	properties of a data center: architecture, os, list of
        // 		Machines, allocation policy: time- or space-shared, time zone
        //  	and its price (G$/Pe time unit).

	    DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
	    		arch, os, vmm, hostList, time_zone, cost, costPerMem,
	    		costPerStorage, costPerBw);

        //Finaly, we need to create a DatacenterBoruHierarchyEC object.
        DatacenterBoruHierarchyEC datacenter = null;
        try {
            datacenter = new DatacenterBoruHierarchyEC(
                    name+""+run, 
                    characteristics,
                    new VmAllocationPolicySimpleHierarchyEC(hostList),
                    0,
                    VM_PER_HOST, 
                    DC_PER_REGION,
                    VM_PER_DC,
                    true, 
                    result_file+"_"+run+".csv"
            );
            
            datacenter.setResponseTimeSLO(RESP_TIME_SLO);
            datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
            datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
            datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
            datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
            datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
            datacenter.setExecutionCost(EXEC_COST);
            datacenter.setRevenue(REVENUE);
            
            // Files, DB ids and VMs are handed to the datacenter after the cost setters have run.
            // Failures are rethrown, so the caller skips the run.
            datacenter.sendFile(filelist);
            datacenter.sendDBId(vmlist);
            datacenter.sendVms(tempVmList, REGION_PER_CLOUD+1);
            
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return datacenter;
    }

    //We strongly encourage users to develop their own broker policies, to submit vms and cloudlets according
    //to the specific rules of the simulated scenario
    //Methode used to create a broker
    /**
     * Creates the broker.
     *
     * @param name the name
     *
     * @return the datacenter broker
     */
    private static DatacenterBroker createBroker(String name){

        DatacenterBroker broker = null;
        try {
            broker = new DatacenterBroker(name);
        } catch (Exception e) {
            e.printStackTrace();
            // The null return is not checked by simulation, so the next getId call throws, which
            // simulation's catch block handles.
            return null;
        }
        return broker;
    }

    //Creation of CDF file file with random size
    /**
     * Creates the file.
     *
     * @return the list
     */
    private static List<File> createFile(){
    	List<File> fileList = new ArrayList<File>();
    	String Lettres ="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    	File file = null;
    	Random rng = new Random();
    	int file_size;
    	for(int i = 0; i < NB_FILE; i++){
    		// nextInt requires FILE_SIZE_MAX > FILE_SIZE_MIN, otherwise it throws. Sizes fall in
    		// [MIN, MAX).
    		file_size = rng.nextInt((FILE_SIZE_MAX-FILE_SIZE_MIN));
    		file_size += FILE_SIZE_MIN;
    		try {
				// The name is a letter from i%26 plus the number i/26. From 260 files on the
				// number has two digits, e.g. "relA10".
				file = new File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26),file_size);
			} catch (ParameterException e) {
				// A failed file is still added as null. Cloudlets that pick it would then fail on
				// getSize.
				file = null;
				e.printStackTrace();
			}
    		fileList.add(file);
    	}
		return fileList;
    	
    }
    
    /**
     * Create VM at every level of the cloud
     * @param bokerId the broker id
     * 
     * @param fileList the files stored on the central DB VM
     * @return the list of VMs
     */
    private static List<VmForHierarchyEC> createVms(int bokerId, List<File> fileList)
	{
		ArrayList<VmForHierarchyEC> listofVm = new ArrayList<VmForHierarchyEC>();
		int id = 0;

		long size = VM_SIZE;			//image size (MB)
		int ram = VM_RAM;				//vm memory (MB)
		long bw = VM_BW; 
		int pesNumber = VM_PES_NB; 		//number of cpus
		String vmm = "Xen"; 			//VMM name
		
		
		int diskSize;

		//Create one DB VM per region; the first one is the central DB holding every file

		for(int i = 1; i < REGION_PER_CLOUD+1; i++)///For each region
		{
			// A region DB VM's hierarchy name is i*10000+1001, so region 1 gives 11001. Node VMs
			// below use regions from 2 upward, so the region indexes of DB VMs and node VMs are
			// offset by one.
			int hierName = i*10000+1001;		//Create VM for Region.Datacenter
			if(i == 1){
				Storage stor = null;
				try {
					stor = new HarddriveStorage(CENTRAL_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForHierarchyEC vm = new VmForHierarchyEC(
						id, 
						bokerId, 
						CENTRAL_DB_VM_MIPS, 
						CENTRAL_DB_VM_PES_NB, 
						CENTRAL_DB_VM_RAM, 
						CENTRAL_DB_VM_BW, 
						CENTRAL_DB_VM_SIZE, 
						stor, 
						vmm, 
						hierName, 
						new CloudletSchedulerTimeSharedNewEst()
				);
				// Only the central DB VM (region 1) starts with every file. The other region DB
				// VMs start empty.
				for(File file:fileList)
					vm.addFile(file);
				listofVm.add(vm);
			}
			else{
				Storage stor = null;
				try {
					stor = new HarddriveStorage(DATACENTER_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForHierarchyEC vm = new VmForHierarchyEC(
						id, 
						bokerId, 
						DATACENTER_DB_VM_MIPS, 
						DATACENTER_DB_VM_PES_NB, 
						DATACENTER_DB_VM_RAM, 
						DATACENTER_DB_VM_BW, 
						DATACENTER_DB_VM_SIZE, 
						stor, 
						vmm, 
						hierName, 
						new CloudletSchedulerTimeSharedNewEst()
				);
				listofVm.add(vm);
			}
			id++;
		}
		//Create Node VM
		for(int reg = 2; reg < REGION_PER_CLOUD+2; reg++)
		{
			for(int dc = 2; dc < DC_PER_REGION + 2; dc++)
			{				
				for(int node = 1; node < VM_PER_DC + 1; node++)
				{
					int mips = VM_MIPS;			//vm mips
					// Hierarchy name encodes region, datacenter and node: reg*10000 + dc*1000 + node
					int hierName = reg*10000;
					hierName+=dc*1000;
					hierName+=node;
					diskSize = VM_DISK_SIZE;
					Storage stor = null;
					try {
						stor = new HarddriveStorage(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					}
					VmForHierarchyEC vm = new VmForHierarchyEC(
							id, 
							bokerId, 
							mips, 
							pesNumber, 
							ram, 
							bw, 
							size, 
							stor, 
							vmm, 
							hierName, 
							new CloudletSchedulerTimeSharedNewEst()
					);
					
					listofVm.add(vm);
					id++;
				}
			}	
		}	
		
		return listofVm;
	}
    
    //We create cloudlets 
    /**
     * Creates the cloudlet.
     *
     * @param brokerId the broker ID
     * @param fileList the file list
     *
     * @return the list
     */
    private static List<Cloudlet> createCloudlets(int brokerId, List<File> fileList)
    {
    	List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();
    	Random rng = new Random();
    	File fileChosen;
    	long outputSize = 10;
    	long length;
    	int pes_number;
        UtilizationModel UM = new UtilizationModelFull();
    	// LAST_CLOUDLET_SEND extra cloudlets are created beyond NB_CLOUDLET. The revenue from
    	// getRevenue counts only NB_CLOUDLET of them.
    	for(int i = 0; i < NB_CLOUDLET + LAST_CLOUDLET_SEND; i++){
    		// nextInt needs a positive bound, so CLOUDLET_LENGTH_MAX must exceed
    		// CLOUDLET_LENGTH_MIN. The length falls in [MIN, MAX), and MAX itself is never drawn.
    		length = rng.nextInt((CLOUDLET_LENGTH_MAX-CLOUDLET_LENGTH_MIN));
    		length += CLOUDLET_LENGTH_MIN;
    		pes_number = CLOUDLET_PES_NB;
    		// The bound is NB_FILE, not fileList.size(). These are equal because createFile always
    		// adds NB_FILE entries.
    		fileChosen = fileList.get(rng.nextInt(NB_FILE));
    		//create cloudlet and his specification
    		Cloudlet cloudlet = new Cloudlet(
    				i, 
    				length, 
    				pes_number, 
    				fileChosen.getSize(), 
    				outputSize,
    			    UM,
    			    UM,
    			    UM
    		);
    		cloudlet.addRequiredFile(fileChosen.getName());
    		cloudlet.setUserId(brokerId);
    		// Skip the region DB VMs, which occupy the first ids
    		cloudlet.setVmId(i % VM_COUNT+REGION_PER_CLOUD);
    		
    		//Add Cloudlet to the complete list of Cloudlet of all DataCenter
    		cloudletList.add(cloudlet);
    	}
    	return cloudletList;	
    }
    
    private static void createNetworkTopology(){
    	
    	for(int i = 0; i < vmlist.size(); i++){
    		VmForHierarchyEC srcVm = vmlist.get(i);
    		for(int j = 0; j < vmlist.size(); j++){
    			VmForHierarchyEC dstVm = vmlist.get(j);
    			int srcRegion = srcVm.getRegion();
    			int srcDc = srcVm.getSubRegion();
    			int dstRegion = dstVm.getRegion();
    			int dstDc = dstVm.getSubRegion();
    			double delay = PER_INTER_REG_DELAY;
    			double bw = PER_INTER_REG_BW;
    			// Links start at inter-region values and are narrowed to intra-region, then
    			// intra-datacenter, when the region and sub-region match. Every ordered pair is
    			// added, including a VM with itself.
    			if(srcRegion == dstRegion){//Intra region
    				delay = PER_INTRA_REGION_DELAY;
    				bw = PER_INTRA_REGION_BW;
    				if(srcDc == dstDc){//Intra Datacenter
    					delay = PER_INTRA_DATACENTER_DELAY;
    					bw = PER_INTRA_DATACENTER_BW;
    				}
    			}
    			NetworkTopology.addLink(srcVm.getId(), dstVm.getId(), bw, delay);	
    		}
    	}  	
    }
 
    public static void writeDatacenterStats(DatacenterEC datacenter) {
    	DecimalFormatSymbols ds = new DecimalFormatSymbols();
    	// The dot decimal separator is forced so a comma locale does not break the CSV columns. Up
    	// to four decimals are kept.
    	ds.setDecimalSeparator('.');
    	DecimalFormat dft = new DecimalFormat("####.####", ds);
		String data = datacenter.getName()+","+
						dft.format(datacenter.getEnergyConsum())+","+
						dft.format(datacenter.getTotalCpuEnergy())+","+
						dft.format(datacenter.getTotalRamEnergy())+","+
						dft.format(datacenter.getTotalNicEnergy())+","+
						dft.format(datacenter.getTotalHddEnergy())+","+
						dft.format(datacenter.getReplicationEventCounter())+","+
						dft.format(datacenter.getNumberOfSLABreach())+","+
						dft.format(datacenter.getInterRegionTransfer())+","+
						dft.format(datacenter.getIntraRegionTransfer())+","+
						dft.format(datacenter.getIntraDatacenterTransfer())+","+
						dft.format(datacenter.getInterRegionBwCostTotal())+","+
						dft.format(datacenter.getIntraRegionBwCostTotal())+","+
						dft.format(datacenter.getIntraDatacenterBwCostTotal())+","+
						dft.format(datacenter.getBwCostTotal())+","+
						dft.format(datacenter.getStorageCostTotal())+","+
						dft.format(datacenter.getExecutionCostTotal())+","+
						dft.format(datacenter.getPenaltyCostTotal())+","+
						dft.format(datacenter.getRevenue())+"\n"
		;
		FileWriter file;
		try {
			// The file is opened in append mode, so each run adds one line under the header
			// written by initGlobalResultFile.
			file = new FileWriter(global_result_file+".csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}

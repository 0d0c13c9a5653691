/*
 * Runs 25 CloudSim simulations of one tiered cloud, all built from a single parameter set read
 * from a CSV file. The cloud has a central VM holding every file, one VM per region, and worker
 * VMs grouped by region and datacenter. main loads 34 values into static fields, creates a fresh
 * numbered output directory, appends the parameters to a version file, then calls simulation once
 * per run. Each run rebuilds files, VMs and cloudlets in static lists that createDatacenter and
 * createNetworkTopology read, so those lists must exist first. After each run, one row of energy,
 * transfer and cost totals is appended to the global result CSV.
 */
package experiences.standalone.hierarchy;

import dorraLix.CloudletBroker;
import dorraLix.CloudletSchedulerTimeSharedNewEst;
import dorraLix.DatacenterEC;
import dorraLix.hierarchy.DatacenterMORMHierarchyEC;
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

 
public class SA_HXP3_MORM {
	
		/**
		 * Scenario parameters, left at zero until main fills them from the CSV in the fixed order
		 * of its parse sequence.
		 */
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

        /**
         * Number of worker VMs only (VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD); the
         * REGION_PER_CLOUD+1 tier VMs are not counted.
         */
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
        /**
         * Set once in main to REVENUE_PER_CLOUDLET * NB_CLOUDLET and passed unchanged to every
         * run's datacenter.
         */
        private static double REVENUE;

	/**
	 * Shared by the creation methods of one run: simulation assigns them, and createDatacenter and
	 * createNetworkTopology read them from here rather than taking parameters.
	 */
	private static List<VmForHierarchyEC> vmlist;
	private static List<File> filelist;
	private static List<Cloudlet> cloudletlist;

	


	/**
	 * Root for both input ("input/") and output ("output/<strategy>/") paths, resolved against the
	 * working directory.
	 */
	private static String root_path_directory=System.getProperty("user.dir")+"/experience/";
	private static String original_file_name="Var_XP_3";
	private static String original_variable_path_file;

	private static String result_path_directory;
	private static String result_file;
	private static String global_result_file;
	/**
	 * Names the output subdirectory, the result directories and files, and the version file
	 * location.
	 */
	private static String strategyName="Hierachy_MORM";
        
        
	
	/**
	 * Capacity of host 0, which carries the tier VMs; 32 PEs at this rating are created in
	 * createDatacenter.
	 */
	private static int HOST_DB_MIPS = 64*1000;
	private static int HOST_DB_BW = 64*1024;
	private static int HOST_DB_RAM = 1024*1024;
    private static long HOST_DB_HDD = 1024*1024*1024;
	
	
	/**
	 * The central VM gets 16 PEs, each regional VM gets 4; both must fit on host 0's 32 PEs.
	 */
	private static int CENTRAL_DB_VM_PES_NB =16;
	private static int DATACENTER_DB_VM_PES_NB = 4;
	
	private static int CENTRAL_DB_VM_MIPS = 32*1000;
	private static int CENTRAL_DB_VM_BW = 32*1024;
	private static int CENTRAL_DB_VM_RAM = 512*1024;
	/**
	 * Image sizes sit 1024 above the matching disk sizes given to HarddriveStorage in createVms.
	 */
	private static int CENTRAL_DB_VM_SIZE = 66978816;
	private static int CENTRAL_DB_VM_DISK_SIZE = 66977792;
	
	private static int DATACENTER_DB_VM_MIPS = 4*2000;
	private static int DATACENTER_DB_VM_BW = 4*2048;
	private static int DATACENTER_DB_VM_RAM = 128*1024;
	private static int DATACENTER_DB_VM_SIZE = 4187136;
	private static int DATACENTER_DB_VM_DISK_SIZE = 4186112;
        

	public static void main(String[] args) {
		int i = 0;
		// The CSV must contain at least 34 lines; the parse order below must match its line order,
		// which is also the column order of the version file header.
		String [] valuesVariable =getOriginalVariables(root_path_directory, original_file_name);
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
        // i ends at 34, the full length of the array read above.
        i++;
		
        // Derived values must be computed after parsing, since they read fields set above.
        VM_COUNT= getVmCount();
        REVENUE = getRevenue();
		System.out.println("Starting Exemple File Management");

	    // Returns a path without ".csv", e.g.
	    // ".../Resultat_Hierachy_MORM_XP_3_N2/Global_Result_Hierachy_MORM_XP_3_N2". The replace
	    // yields ".../Result_Hierachy_MORM_XP_3_N2" in the same directory, which each run suffixes
	    // with "_<run>.csv".
	    global_result_file =initGlobalResultFile(root_path_directory, strategyName, original_file_name);
	    result_file = global_result_file.replaceAll("Global_Result_", "Result_");
	    updateVersionResultFile(result_file, valuesVariable);
	    i=0;
	    // Each of the 25 runs reinitialises CloudSim and draws new random files, cloudlets and
	    // failure probabilities, so runs differ and each appends its own stats row.
	    while(i<25) {
			simulation(i);
			i++;
		}

	}
	/**
	 * Order matters here. The broker must exist first so VMs and cloudlets carry its id. vmlist
	 * and filelist must be assigned before createNetworkTopology and createDatacenter read them.
	 * Any exception, including the RuntimeException from createDatacenter, is printed and ends
	 * only this run, so the loop in main continues.
	 */
	private static void simulation(int i) {
		try {
			System.out.println(i);
			int num_user = 1;
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;
	
			CloudSim.init(num_user, calendar, trace_flag);
	
			DatacenterBroker broker = createBroker("Final_Broker");
			// Cloudlets go through this broker, with send times drawn uniformly between 0 and
			// LAST_CLOUDLET_SEND; VMs go through the DatacenterBroker.
			CloudletBroker clBroker = new CloudletBroker("First_broker", LAST_CLOUDLET_SEND);
			clBroker.setDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
			filelist = createFile();
			vmlist = createVms(broker.getId(), filelist);
			cloudletlist = createCloudlets(broker.getId(),filelist);
			
			broker.submitVmList(vmlist);
			clBroker.submitCloudlet(cloudletlist);
			
			// Links are added only on run 0. Later runs depend on them staying in NetworkTopology
			// and on VM ids being rebuilt identically, which createVms does by numbering from 0
			// each time.
			if (i==0) {createNetworkTopology();}
			
			DatacenterEC datacenter = createDatacenter("DC_", i);
			
			
			CloudSim.startSimulation();
			CloudSim.stopSimulation();
			
			// Runs after stopSimulation, so the row holds the final totals of this run.
			writeDatacenterStats(datacenter);
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
		
	}
	
	/**
	 * Example: 0.5 per cloudlet and 1000 cloudlets give 500. The extra LAST_CLOUDLET_SEND
	 * cloudlets created in createCloudlets are not counted.
	 */
	private static double getRevenue() {
		return REVENUE_PER_CLOUDLET * NB_CLOUDLET;
	}
	
	private static int getVmCount() {
		return VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD;
	}
	
    /**
     * The path comes from the static root_path_directory and original_file_name; the arguments
     * appear only in the error messages. Each line contributes its second comma-separated field,
     * so "NB_FILE,100" stores "100". More than 34 lines overflow the array. On a read failure the
     * partly filled array is returned, and a null entry later fails Integer.parseInt in main.
     */
    public static String[] getOriginalVariables(String new_root_path_directory,String new_original_file_name) {
    	original_variable_path_file = root_path_directory+"input/"+original_file_name+".csv";
    	System.out.println(original_variable_path_file);
    	int i=0;
    	String varValues[]=new String[34];
		try {
			FileReader original_variable_reader = new FileReader(new java.io.File ( original_variable_path_file ));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String sCurrentLine;
			while ((sCurrentLine = original_buffered_reader.readLine() ) != null){
					varValues[i]=sCurrentLine.split(",")[1];
					i++;
				}
			original_buffered_reader.close();
			
			return varValues;
		} catch (FileNotFoundException evt) {
            System.out.println("Original Variable File: "+ new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
            evt.printStackTrace();	    
		} catch (IOException e1) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
			e1.printStackTrace();
		}
		return varValues;
}
	/**
	 * Picks the first unused index, starting from the number of entries already in the output
	 * directory, or 1 if that directory was just created. Example: version_XP.csv plus one result
	 * directory gives 2, then N2 and up are tried until one does not exist. The file gets only the
	 * 19-column header; each run appends a row in writeDatacenterStats.
	 */
	public static String initGlobalResultFile(String new_root_path_directory, String drStrategy, String new_original_file_name) {
		result_path_directory= root_path_directory+"output/"+drStrategy+"/";
		java.io.File ResultPath = new java.io.File(result_path_directory);
		int index_result;
		if(!ResultPath.exists()){
			ResultPath.mkdirs();
			index_result = 1;
		}else {
			index_result=ResultPath.list().length;
		}
		// substring(4) drops the first four characters, so "Var_XP_3" becomes "XP_3"; the input
		// name must be at least four characters long.
		String dirName = "Resultat_" + drStrategy + "_"+new_original_file_name.substring(4)+"_N"+index_result+"/";
	    String resultDir=result_path_directory+dirName;
	    ResultPath= new java.io.File(resultDir);

		while (ResultPath.exists()){
			index_result++;
			dirName = "Resultat_" + drStrategy + "_"+new_original_file_name.substring(4)+"_N"+index_result+"/";
			resultDir=result_path_directory+dirName;
			ResultPath= new java.io.File(resultDir);
	    }
		ResultPath.mkdirs();

		String result=resultDir+"Global_Result_"+drStrategy+"_" +new_original_file_name.substring(4)+"_N"+index_result;
		
	    FileWriter file;
		try {
			file = new FileWriter(result+".csv");
			file.append("DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,TotRep,NbBreach,InterRegionTransfer,IntraRegionTransfer,IntraDCTransfer,InterRegionCost,IntraRegionCost,IntraDCCost,NetworkCost,StorageCost,ExecutionCost,PenaltyCost,Revenue\n");
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	    return result;
	}
	
	/**
	 * Appends one row to a version file shared by all result directories of this strategy: the
	 * result file name, then the 34 raw CSV values. The 35 header columns are written only when
	 * the file is first created.
	 */
	private static void updateVersionResultFile(String result_filepath, String [] valuesVariable) {
		String [] path_level = result_filepath.split("/");
		// Last path component, e.g. "Result_Hierachy_MORM_XP_3_N2", which identifies which result
		// directory the row describes.
		String filename = path_level[path_level.length-1];
		
		String varValues=filename+",";

		String versionFile = root_path_directory+"output/"+strategyName+"/version_XP.csv";
		
		java.io.File versionResultFile = new java.io.File (versionFile );

		
		if (!versionResultFile.exists()) {
			try {
				FileWriter file = new FileWriter(versionFile);
				file.append("filename,NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,LAST_CLOUDLET_SEND,VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,HOST_RAM,HOST_HDD,PER_INTER_REG_BW,PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,PER_INTRA_DATACENTER_DELAY,RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET\n");
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		for (int i=0; i < valuesVariable.length; i++) {
			// The last value ends the row with a newline instead of a comma.
			if(i == valuesVariable.length-1) {
				varValues+=valuesVariable[i]+"\n";
			}else
				varValues+=valuesVariable[i]+",";
		}
		try {
			FileWriter file = new FileWriter(versionResultFile,true);
			file.append(varValues);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds host 0 for the tier VMs plus enough worker hosts, then creates the datacenter and
	 * configures it. The configuration covers costs, the SLO, tier-VM ids, VM placement, random
	 * failure probabilities and initial replication. Any failure is rethrown unchecked, which ends
	 * only the current run.
	 */
	private static DatacenterEC createDatacenter(String name, int run){
		 
		List<Host> hostList = new ArrayList<Host>();
		// Copy typed as List<Vm> for sendVms, holding the same VM objects as vmlist.
		List<Vm> tempVmList = new ArrayList<Vm>();

		for (VmForHierarchyEC tpVm : vmlist) {
			tempVmList.add(tpVm);
		}
		
		// Each worker host gets VM_PER_HOST PEs. Every PE is rated at VM_MIPS, and
		// host bandwidth is VM_BW*VM_PER_HOST.
		int mips =VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD ;
		int bw = VM_BW * VM_PER_HOST;
		
		List<Pe> peDB = new ArrayList<Pe>();
		// Host 0 gets 32 PEs, each at HOST_DB_MIPS, with id 0 so worker hosts start at 1.
		for (int i = 0; i < 32; i++) {
			peDB.add(new Pe(i, new PeProvisionerSimple(HOST_DB_MIPS)));
		}		
		hostList.add(new Host(
				0,
				new RamProvisionerSimple(HOST_DB_RAM),
				new BwProvisionerSimple(HOST_DB_BW),
				HOST_DB_HDD,
				peDB,
				new VmSchedulerTimeShared(peDB)
			));
					
		// Creates ceil(VM_COUNT / VM_PER_HOST) worker hosts with ids 1..n, using floating division
		// before rounding up. Example: 24 VMs at 5 per host gives ceil(4.8) = 5 hosts, ids 1 to 5.
		for (int i = 1; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST)+1; i++) {

			List<Pe> peList = new ArrayList<Pe>();
			for (int j= 0; j < VM_PER_HOST; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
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

		
		String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";
		// Fixed values for CloudSim's DatacenterCharacteristics (time zone and per-unit prices);
		// the experiment's own costs are set later through the setters.
		double time_zone = 10.0;
		double cost = 3.0;
		double costPerMem = 0.05;
		double costPerStorage = 0.001;
		double costPerBw = 0.0;
		
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, 
				os, 
				vmm, 
				hostList,
				time_zone, 
				cost, 
				costPerMem, 
				costPerStorage, 
				costPerBw);
		
		Random rng= new Random();
		// One probability per VM, tier VMs included, drawn uniformly in [0, 0.15) from an unseeded
		// Random, so values change every run.
		float[] probabilityFailure = new float [vmlist.size()];
		
		for(int i = 0; i < probabilityFailure.length; i++) {
			probabilityFailure[i]= (float) (rng.nextFloat()*0.15);
		}
		
		DatacenterMORMHierarchyEC datacenter = null;
		try {
			datacenter = new DatacenterMORMHierarchyEC (
					name+run,
					characteristics,
					new VmAllocationPolicySimpleHierarchyEC(hostList),
					0.0,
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
		    datacenter.sendDBId(vmlist);
		    // REGION_PER_CLOUD+1 equals the number of tier VMs at the front of vmlist (ids
		    // 0..REGION_PER_CLOUD).
		    datacenter.sendVms(tempVmList, REGION_PER_CLOUD+1);
		    datacenter.setFailureProb(probabilityFailure);
		    // Called last, after costs, tier ids, VM placement and failure probabilities are set.
		    datacenter.dataReplicationMORM(vmlist, filelist);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return datacenter;
	}

	/**
	 * Returns null if the DatacenterBroker constructor throws.
	 */
	private static DatacenterBroker createBroker(String name){

		DatacenterBroker broker = null;
		try {
			broker = new DatacenterBroker(name);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return broker;
	}

	/**
	 * Sizes are uniform in [FILE_SIZE_MIN, FILE_SIZE_MAX); Random.nextInt throws unless MAX
	 * exceeds MIN. List position i matches the file built from i. A ParameterException leaves a
	 * null entry in its place.
	 */
	private static List<File>  createFile() {

        List<File> fileList = new ArrayList<File>();
        String Lettres ="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random rng = new Random();
        for(int i = 0; i < NB_FILE; i++) {
            int file_size=rng.nextInt((FILE_SIZE_MAX-FILE_SIZE_MIN));
            file_size+=FILE_SIZE_MIN;
            File file; 
			try {
				// Names combine a letter (i%26) with the number i/26, e.g. "relA10" for
				// i = 260.
				file = new File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26),file_size);
			 } catch (ParameterException e1) {
				 file = null;
				 e1.printStackTrace();
			}
			fileList.add(file);
        }
        return fileList;
	}

	/**
	 * Builds REGION_PER_CLOUD+1 tier VMs with ids 0..REGION_PER_CLOUD, then VM_COUNT worker VMs
	 * with consecutive ids after them. Example: 2 regions and 24 workers give 27 VMs, workers 3 to
	 * 26. Tier VMs use hierName i*10000+1001: 11001 for the central VM, then 21001, 31001 and so
	 * on.
	 */
	private static List<VmForHierarchyEC> createVms(int bokerId, List<File> fileList) {

		ArrayList<VmForHierarchyEC> listofVm = new ArrayList<VmForHierarchyEC> ();		
		int id=0;
		
		long size = VM_SIZE;
		int ram = VM_RAM;
		long bw = VM_BW;
		int pesNumber = VM_PES_NB;
		String vmm = "Xen";
		for (int i = 1; i < REGION_PER_CLOUD+2; i++) {
			int hierName = i*10000+1001;

			// Only the first VM (id 0) receives every file; regional tier VMs start with no files.
			if (i==1) {
				Storage stor=null;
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
						new CloudletSchedulerTimeSharedNewEst());
	
				for(File file : fileList) {
					vm.addFile(file);
				}
				listofVm.add(vm);
				
			} else {
				Storage stor=null;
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
						new CloudletSchedulerTimeSharedNewEst());
				
				
				listofVm.add(vm);				
				
			}
			
			
			id++;
		}
		
		// Worker hierName packs region, datacenter and node as decimal digits. Example: region 2,
		// datacenter 3, node 4 give 23004. Regions and datacenters both start at 2, so fields stay
		// distinct only while node < 1000 and dc < 10.
		for (int reg = 2; reg < REGION_PER_CLOUD+2; reg++) {
			for (int dc = 2; dc < DC_PER_REGION+2; dc++) {
				for (int node = 1; node < VM_PER_DC+1; node++) {
					
					int mips = VM_MIPS;

					int hierName = reg*10000;
					hierName += dc*1000;
					hierName += node;
					
					int diskSize = VM_DISK_SIZE;
					Storage stor=null;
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
							new CloudletSchedulerTimeSharedNewEst());
					
					
					listofVm.add(vm);
					id++;
					
				}
			}
		}
		
		
		System.out.println(listofVm.size());
		return listofVm;		
	}

	/**
	 * Creates NB_CLOUDLET + LAST_CLOUDLET_SEND cloudlets. Each has a length uniform in
	 * [CLOUDLET_LENGTH_MIN, CLOUDLET_LENGTH_MAX), output size 10, and one required file picked
	 * uniformly from the first NB_FILE files, whose size becomes the cloudlet's file size.
	 */
	private static List<Cloudlet> createCloudlets(int brokerId , List<File> fileList) {
        List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();
        Random rng = new Random();
        UtilizationModel UM = new UtilizationModelFull();
        long outputSize = 10;
        for(int i = 0; i < (NB_CLOUDLET+LAST_CLOUDLET_SEND); i++) {
            long length = rng.nextInt((CLOUDLET_LENGTH_MAX-CLOUDLET_LENGTH_MIN));
            length +=CLOUDLET_LENGTH_MIN;
            int pes_number=CLOUDLET_PES_NB;
            File fileChosen=fileList.get(rng.nextInt(NB_FILE));
            Cloudlet cloudlet = new Cloudlet(i, length, pes_number, fileChosen.getSize(), outputSize, UM, UM, UM);
            cloudlet.addRequiredFile(fileChosen.getName());
            cloudlet.setUserId(brokerId);
            // Worker VMs are assigned round-robin, skipping the tier ids. With 2 regions and 24
            // workers, i=0 gives VM 3, i=23 gives 26, and i=24 wraps back to 3.
            cloudlet.setVmId(i % VM_COUNT + REGION_PER_CLOUD+1);
            cloudletList.add(cloudlet);
        }
       
        return cloudletList;
    }

	/**
	 * Adds a link for every ordered pair of VMs, self-pairs included, so n VMs yield n*n addLink
	 * calls.
	 */
	private static void createNetworkTopology() {
		for(int i=0; i<vmlist.size();i++) {
			VmForHierarchyEC srcVm = vmlist.get(i);
			for (int j=0; j<vmlist.size();j++) {
				VmForHierarchyEC dstVm = vmlist.get(j);
				
				int srcRegion = srcVm.getRegion();
				int srcDc = srcVm.getSubRegion();
				int dstRegion = dstVm.getRegion();
				int dstDc = dstVm.getSubRegion();
				
				// Defaults to inter-region values, narrows to intra-region when regions match, and
				// to intra-datacenter only when the sub-region also matches within the same
				// region.
				double delay = PER_INTER_REG_DELAY;
				double bw =PER_INTER_REG_BW;
				if (srcRegion==dstRegion) {
					delay = PER_INTRA_REGION_DELAY;
					bw = PER_INTRA_REGION_BW;
					if (srcDc == dstDc) {
						delay = PER_INTRA_DATACENTER_DELAY;
						bw = PER_INTRA_DATACENTER_BW;
					}
				}
				NetworkTopology.addLink(srcVm.getId(), dstVm.getId(), bw, delay);

			}
		}
		
	}
	
	/**
	 * Appends one row in the 19-column order of the header written by initGlobalResultFile. The
	 * '.' separator is forced so commas inside numbers cannot break the CSV, whatever the locale.
	 * "####.####" keeps up to four decimals, so 3.14159 prints as "3.1416" and 12.0 as "12".
	 */
	public static void writeDatacenterStats(DatacenterEC datacenter0) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		
		String data = 
						datacenter0.getName()+","
						+dft.format(datacenter0.getEnergyConsum())+","
						+dft.format(datacenter0.getTotalCpuEnergy())+","
						+dft.format(datacenter0.getTotalRamEnergy())+","
						+dft.format(datacenter0.getTotalNicEnergy())+","
						+dft.format(datacenter0.getTotalHddEnergy())+","
						+dft.format(datacenter0.getReplicationEventCounter())+","
						+dft.format(datacenter0.getNumberOfSLABreach())+","
						+dft.format(datacenter0.getInterRegionTransfer())+","
						+dft.format(datacenter0.getIntraRegionTransfer())+","
						+dft.format(datacenter0.getIntraDatacenterTransfer())+","
						
						+dft.format(datacenter0.getInterRegionBwCostTotal())+","
						+dft.format(datacenter0.getIntraRegionBwCostTotal())+","
						+dft.format(datacenter0.getIntraDatacenterBwCostTotal())+","
						+dft.format(datacenter0.getBwCostTotal())+","
						+dft.format(datacenter0.getStorageCostTotal())+","
						
						+dft.format(datacenter0.getExecutionCostTotal())+","
						+dft.format(datacenter0.getPenaltyCostTotal())+","
						+dft.format(datacenter0.getRevenue())+"\n";
		
		
	    FileWriter file;
		try {
			// Append mode, so the 25 runs accumulate rows under the single header.
			file = new FileWriter(global_result_file+".csv",true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}

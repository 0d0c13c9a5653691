/*
 * Drives a CloudSim experiment: main reads setup variables, five energy profiles, five price
 * profiles, GA parameters and two coefficient sets from CSV files under the root directory's input
 * folder, then runs five independent simulations. Each run re-initializes CloudSim, builds a
 * broker, maps every VM to a profile index and builds a datacenter sized from the VM count. That
 * datacenter is handed the VMs, profiles, per-VM failure probabilities and replication data, and
 * its statistics are written at the end. The profiles, the vmProfile map and the coefficient
 * arrays are static and shared by all runs, so the loaders must finish before the first run
 * starts.
 */
package evreBex;

import LanleTra.DatacenterEOMORM;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import ixleRa.DatacenterEO;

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
import java.util.Random;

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
 * All members used by main are static, so state loaded once before the loop carries into every
 * run.
 */
public class SA_NRAC_MORM_XP6 extends Experience3_Factory {

	public SA_NRAC_MORM_XP6(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * Order fixes profile ids: the first file becomes id 0 in ENERGY_PROFILS, the fifth id 4.
	 */
	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv",
			"power_profil_4.csv","power_profil_5.csv"};
	
	/**
	 * Its length, five, is also the modulus createVmProfile uses to pick one profile index per VM,
	 * which serves for both energy and price.
	 */
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv",
			"price_profil_4.csv","price_profil_5.csv"};
	
	/**
	 * VM id to profile index; the same map is sent as both the energy and the price assignment,
	 * and it is not cleared between runs, so a VM id seen again is overwritten.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<>();
	
	/**
	 * Profile id to 25 values, one per line of its CSV file, in line order.
	 */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<>();
	
	/**
	 * Profile id to 6 values, filled the same way from the price files.
	 */
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<>();
	
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * The values on the first line of param.csv; slots stay 0.0 if the file is missing or empty.
	 */
	public static double globalParam[] = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	/**
	 * Six coefficients from the first line of coeffGa.csv, with coeffGrObjFun filled the same way
	 * from coeffGr.csv; unread slots stay 0.0.
	 */
	public static double coeffGaObjFun[] = new double[6];
	public static double coeffGrObjFun[] = new double[6];
	
	public static void main(String[] args) {
		
    	// The instance is not kept; root_path_directory, original_file_name and strategyName below
    	// are static fields read after it is built.
    	new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_6","MORM_XP6");
    	
		int i=0;
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		
		experimentSetup(valuesVariable);
		
		getEnergyProfils(root_path_directory,original_file_name);
		
		getPriceProfils(root_path_directory,original_file_name);
		
		// With false, getGaParam only reads param.csv and leaves it unchanged. An empty
		// coefficient file makes getcoeffObjFun fail with a NullPointerException, which this catch
		// does not stop.
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
    	
    	global_result_file = initGlobalResultFile(root_path_directory, strategyName,original_file_name);
    	// The per-run file name comes from the global one, e.g. Global_Result_A.csv becomes
    	// Result_A.csv, and run 2's datacenter then writes to Result_A.csv_2.csv.
    	result_file = global_result_file.replaceAll("Global_Result_", "Result_");
    	updateVersionResultFile(result_file, valuesVariable);
    	
	
    	
    	
		// Five runs, indices 0 to 4; an exception inside a run is caught and printed in
		// simulation, so later runs still execute.
		for (i=0;i<5;i++){
			simulation(i);	
		}
		
	
	}
    	
    	
		public static void simulation(int i) {
			try {
	    		
	                System.out.println(i);
					int num_user = 1;
					
					Calendar calendar = Calendar.getInstance();
					boolean trace_flag = false;

					// One user and tracing off; CloudSim must be initialized before any broker or
					// datacenter entity of this run is created.
					CloudSim.init(num_user, calendar, trace_flag);
					DatacenterBrokerEO broker = createBroker("Final_Broker",i);
					CloudletFileBrokerEO clBroker=setupDistributions(broker);
					

					
					// Runs before createDatacenter, which sends vmProfile to the datacenter.
					createVmProfile();
					
					// The network topology is built only in run 0; later runs do not call it
					// again.
					if(i==0){
						createNetworkTopology();
					}
					
					
					DatacenterEO datacenter=createDatacenter(strategyName,i);
				
					// Cloudlets are scheduled once both broker and datacenter exist, and before
					// the simulation clock starts.
					addingFutureCloudlets(clBroker,broker,datacenter);	

					CloudSim.startSimulation();


										
					CloudSim.stopSimulation();

					// Stats are written after the simulation stops, so they cover the whole run.
					writeDatacenterStats(datacenter);


					
					
				

			} catch (Exception e) {
				e.printStackTrace();
				Log.printLine("Unwanted errors happen");
			}

		}
		


		  

		
		 
		public static void getCoeffObjFun(String[] valuesVariable){
			
			
		}
	
		
	
	
	/**
	 * Takes the second comma-separated field of line k into slot k; e.g. a third line "2,140.5"
	 * stores 140.5 at index 2. Every line, a header included, must parse as a number there. Fewer
	 * than 25 lines leave null slots; more than 25 throw ArrayIndexOutOfBoundsException. The
	 * parameters appear only in error messages; the folder comes from root_path_directory.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
		int i=0;
		int profilId=0;
		original_profils_path_file = root_path_directory+"input/power_profils/";
		
		try {
			
			for(String file : energy_profils_files) {
				i=0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file)); 
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					
					String varValues = sCurrentLine.split(",")[1];
					energyValues[i] = Double.parseDouble(varValues);
					i++;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId,energyValues);
				profilId++;
				
			}
			
			
		} catch (FileNotFoundException e) {
			// A missing file aborts the experiment with a RuntimeException; other read errors are
			// only printed, and the remaining files are then skipped because the loop sits inside
			// the try.
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "
					+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "
					+new_root_path_directory);
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Same procedure as getEnergyProfils, with six slots per profile, so a seventh line throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		int i=0;
		int profilId=0;
		original_profils_path_file = root_path_directory+"input/price_profils/";
		
		try {
			
			for(String file : price_profils_files) {
				i=0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file)); 
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					
					String varValues = sCurrentLine.split(",")[1];
					priceValues[i] = Double.parseDouble(varValues);
					i++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId,priceValues);
				profilId++;
				
			}
			
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "
					+new_root_path_directory+"\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "
					+new_root_path_directory);
			e.printStackTrace();
		}
		
	}
	
	public static void createVmProfile(){
		// floorMod keeps the index in 0 to 4 even for negative regions: region 7 gives 2, region
		// -1 gives 4.
		for(Vm vm : vmlist) {
			int vmId=vm.getId();
			// each VM gets the profile matching its region
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);

			vmProfile.put(vmId,chosenProfile);
			
		}
		
	}
	
	/**
	 * Builds NB_FILE files whose sizes cycle through minimum, rounded midpoint and maximum; e.g.
	 * with FILE_SIZE_MIN 10 and FILE_SIZE_MAX 25 the midpoint 17.5 rounds to 18, so files 0, 1, 2,
	 * 3 get 10, 18, 25, 10.
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<>();
	    String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		org.cloudbus.cloudsim.File file = null;

      
		// Dividing by 2.0f makes the midpoint a float, so Math.round rounds it instead of integer
		// division truncating it.
		int[] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};

		for (int i=0; i<NB_FILE;i++) {
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
          
			try {
				// names run relA0..relZ0, relA1.. 
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				// A null entry is still added, so the list keeps NB_FILE elements.
				file = null;
				e.printStackTrace();
			}

			fileList.add(file);
		}
		return fileList;
	}
	
	
	public static DatacenterEO createDatacenter(String name, int run) {

		List<Host> hostList = new ArrayList<Host>();
		
		// Each host has VM_PER_HOST PEs, and each PE is given the MIPS of one VM.
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		// Host bandwidth is the sum of the bandwidths of the VMs it can hold.
		int bw = VM_BW*VM_PER_HOST;
		List<Pe> peList;

		// Host count is VM_COUNT divided by VM_PER_HOST, rounded up: 10 VMs at 4 per host give
		// ceil(2.5) = 3 hosts and 12 PEs.
		for(int i=0;i<(int)Math.ceil((double) VM_COUNT/VM_PER_HOST) ;i++){
			peList=new ArrayList<>();
			for(int j=0;j<VM_PER_HOST;j++){
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
				
			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList,
					new VmSchedulerTimeShared(peList)));
		}
		
		String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";
		double time_zone = 10.0;
		double cost = 3.0;
		double costPerMem = 0.05;
		double costPerStorage = 0.001;
		double costPerBw = 0.0;
		// Unseeded, so failure probabilities differ between runs and between executions.
		final Random rng = new Random();
		float[] probabilityFailure = new float[vmlist.size()];
		// One probability per VM, uniform in [0, 0.15).
		for (int i=0; i<probabilityFailure.length; i++){
			probabilityFailure[i] = (float)(rng.nextFloat()*0.15);
		}
		
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm,hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		DatacenterEOMORM datacenter = null;
		
		try {
			// The run index is appended to the name and the output file, so the runs write to
			// separate files.
			datacenter = new DatacenterEOMORM(name+run, characteristics, new VmAllocationPolicySimple(hostList),0.0, VM_PER_HOST,true,result_file+"_"+run+".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
	    	datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
	    	datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
	    	datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
	    	datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
	    	datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
	    	datacenter.setExecutionCost(EXEC_COST);
	    	datacenter.setRevenue(REVENUE);
			
			
			// VMs, profiles and failure probabilities are all handed over before
			// dataReplicationMORM runs; both profile assignments use the same vmProfile map.
			datacenter.sendVms(vmlist);
			
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			
			datacenter.sendVmEnergyProfile(vmProfile);
			
			datacenter.sendPriceProfils(PRICE_PROFILS);
			
			datacenter.sendVmPriceProfile(vmProfile);
			
			
			datacenter.setFailureProb(probabilityFailure);

			
			datacenter.dataReplicationMORM(vmlist, filelist);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
	
	/**
	 * Reads the first line of param.csv into globalParam; an empty file leaves it unchanged, and
	 * more than two values throw ArrayIndexOutOfBoundsException.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {

		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile)); 
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String [] paramValue;
			String paramValueLine = original_buffered_reader.readLine();
			paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
				
			for (int i = 0; i < paramValue.length; i++) {
				globalParam[i]=Double.parseDouble(paramValue[i]);
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "
					+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "
				+root_path_directory+"input/");
			e.printStackTrace();
		}
		
		// The file is overwritten, not appended, with the first value lowered and the second
		// raised by 0.05, e.g. 0.5,0.5 becomes about 0.45,0.55; this happens even if the read
		// failed, using whatever globalParam holds.
		if(modify){
			FileWriter paramModifier;
			try {
				paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
				
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Reads the first line of each coefficient file into its six-slot array. A missing file is
	 * only reported, but an empty file makes readLine return null, so split throws
	 * NullPointerException; more than six values throw ArrayIndexOutOfBoundsException.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {

		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile)); 
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String [] paramValue;
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
				
			for (int i = 0; i < paramValue.length; i++) {
				coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
			}
			
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile)); 
			original_buffered_reader = new BufferedReader(original_variable_reader);
			// The Gr file is read only if the Ga file succeeded, and its errors are reported under
			// its own name.
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
				
			for (int i = 0; i < paramValue.length; i++) {
				coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "
					+root_path_directory+"input/"+"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "
				+root_path_directory+"input/");
			e.printStackTrace();
		}
		
		
		
	}
	
}

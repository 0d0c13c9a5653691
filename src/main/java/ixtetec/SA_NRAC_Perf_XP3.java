package ixtetec;

import SelriNor.DatacenterEOSpea2FFNoBN;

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

public class SA_NRAC_Perf_XP3 extends Experience3_Factory{
	
	public SA_NRAC_Perf_XP3(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	

	/**Map to retrieve the profil used by any of the vms	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	
	/**Energy consumption through a day for from 5 different energy providers*/
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	
	/**CPU cost per hour for from 5 different cloud providers*/
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	/**GA parameters path*/
	public static String tempParamGaFile = "optiParam/param.csv";
		
	/**Modifiable global param */
	public static double[] globalParam = new double[2];
	
	/**GA coeff path*/
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	
	/**GA objective function coefficients */
	public static double[] coeffGaObjFun = new double[6];
	
	/**GR coeff path*/
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	
	/**GR objective function coefficients */
	public static double[] coeffGrObjFun = new double[6];
	
	
	public static void main(String[] args) {
		
		//*****************************/
		//* XPERIMNET CASE FILES PATH */
		//**************************/
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_3", "E2ARS_XP3");
		
		int i=0;
		
		//*****************************/
		//* GETTING GENERIC VARIABLES FROM (CSV) */
		//**************************/
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		
		experimentSetup(valuesVariable);
		
		getEnergyProfils(root_path_directory, original_file_name);
		
		getPriceProfils(root_path_directory, original_file_name);
		
		try {
			// false leaves param.csv untouched, so every run uses the same parameters.
			getGaParam(false);
			
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		/** Printing/Initializing environment for future (CSV) files management*/
		System.out.println("Starting Exemple File Management");
		fileManagement();
		
		// The config file is updated once, before the runs.
		updateVersionResultFile(result_file, valuesVariable);//update the config file corresponding to the experiment
		
		/**Experience replication*/
		for(i=0; i<5; i++){
			
			simulation(i);
			}
	}

	public static void simulation(int i){
		
		// First step: Initialize the CloudSim package. It should be called before creating any entity
		try {

			int num_user = 1;   // number of grid users
			System.out.println(i);
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events
		    
		

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);
			
		    // Second step: create a broker
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			// This reads vmlist, so it must run before createDatacenter, which sends vmProfile to
			// the datacenter. Entries are keyed by VM id and overwritten on each run.
			createVmProfile();

			// The network topology is only built for the first run
			if(i==0)
			createNetworkTopology();
			// Fourth step: create datacenters
			DatacenterEO datacenter = createDatacenter(strategyName, i);
			
			addingFutureCloudlets(clBroker, broker, datacenter);
			
			// Fifth step: starts the simulation
			CloudSim.startSimulation();

			
			// Final step: stop the simulation
			CloudSim.stopSimulation();
			
			writeDatacenterStats(datacenter);
			
			 // Dropping the references before gc lets the previous run's datacenter and brokers be
			 // reclaimed before the next run.
			 broker =null;
		     clBroker =null;
		     datacenter =null;

		     Runtime.getRuntime().gc();
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	
	public static void getCoeffObjFun(String[] valuesVariable){
	}
	
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
		
		// This overwrites the shared static path and builds it from root_path_directory. The two
		// parameters only appear in the error messages.
		original_profils_path_file = root_path_directory+"input/power_profils/";
		
		/**Line to read from original_variable_path the original variable*/
		String sCurrentLine;

		int profilId = 0, valueIndex=0;
		
		try {
			FileReader original_variable_reader;
			BufferedReader original_buffered_reader;
			
			for(String file: energy_profils_files){
				valueIndex = 0;

				String profil_path_file = original_profils_path_file+file;
				
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				// Each power profile file must hold at most 25 lines, and the value is taken from
				// the second comma-separated column. If a file has fewer lines, the trailing slots
				// stay null.
				Double[] energyValues = new Double[25];
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					
					String[] lineFields = sCurrentLine.split(",");
					String varValues = lineFields[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				
				// Profile ids follow the array order, so power_profil_1.csv is id 0.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
				} // End of files
		}
		/**If original-file is not found*/
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name+"\n"+"Placed normally in: "+new_root_path_directory+"\n"+"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		/**If original-file is not readable*/
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name+"\n"+"Placed in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}

	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		
		// Same shared static path as the energy reader, now pointed at the price directory.
		original_profils_path_file = root_path_directory+"input/price_profils/";
		
		/**Line to read from original_variable_path the original variable*/
		String sCurrentLine;

		int profilId = 0, valueIndex=0;
		
		try {
			FileReader original_variable_reader;
			BufferedReader original_buffered_reader;
			
			for(String file: price_profils_files){
				valueIndex = 0;

				String profil_path_file = original_profils_path_file+file;
				
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				// Each price profile file must hold at most 6 lines, and the value is taken from
				// the second column. Unfilled slots stay null.
				Double[] priceValues = new Double[6];
				
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					
					String[] lineFields = sCurrentLine.split(",");
					String varValues = lineFields[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
				} // End of files
		}
		/**If original-file is not found*/
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name+"\n"+"Placed normally in: "+new_root_path_directory+"\n"+"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		/**If original-file is not readable*/
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name+"\n"+"Placed in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void createVmProfile(){
		
		/*choose a profil for every VMs*/
		for(Vm vm : vmlist){
			int vmId = vm.getId();
			// floorMod keeps the profile index in 0..4 even for a negative region, e.g. region 7
			// gives 2 and region -1 gives 4. The same index selects both the energy and the price
			// profile, since vmProfile is sent for both.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
		
	}
	
	/**
	 *  Creates the Files File in the Datacenter
	 *  This method can be substituted by a traffic treatment system instead of loading a distribution
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile(){
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX };
		
		for(int i=0; i<NB_FILE;i++){
			// Sizes cycle through min, mid and max, e.g. i=4 takes index 1, the midpoint.
			int file_size=sizeFileList[(Math.floorMod(i, sizeFileList.length))];
			org.cloudbus.cloudsim.File file;
			
	    	try {
				// The name is "rel" plus a letter for i%26 and a digit for i/26, e.g. i=27 gives
				// "relB1" and i=260 gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				// A failed file is still added as null, so the list always has NB_FILE entries and
				// indices line up with i.
				file = null;
				e.printStackTrace();
			}
			 fileList.add(file);
		 }
		return fileList;
	}
	
	
	/**
	 * Creates the datacenter.
	 * 
	 * @param name the name
	 * @param run the run index
	 * 
	 * @return the datacenter
	 */
	public static DatacenterEO createDatacenter(String name, int run) {

		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store
		// our machine
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores.
		// Here every host has VM_PER_HOST cores.
		int mips = VM_MIPS;

		// 3. Create PEs and add these into a list.
		int ram = HOST_RAM; //host memory (MB)
		long storage = HOST_HDD; //host storage
		int bw = VM_BW *VM_PER_HOST;
									
		// One host per VM_PER_HOST VMs. Each host gets VM_PER_HOST PEs and bandwidth for
		// VM_PER_HOST VMs.
		for (int i=0; i< (int) Math.ceil ((double) VM_COUNT/ VM_PER_HOST); i++){		
			List<Pe> peList = new ArrayList<Pe>();
			for(int j=0; j< VM_PER_HOST; j++){
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
		
			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList,
					new VmSchedulerTimeShared(peList)) ); }

		// 5. Create a DatacenterCharacteristics object that stores the
		// properties of a data center: architecture, OS, list of
		// Machines, allocation policy: time- or space-shared, time zone
		// and its price (G$/Pe time unit).
		String arch = "x86";	  // system architecture
		String os = "Linux";	  // operating system
		String vmm = "Xen";		
		double time_zone = 10.0;	 // time zone this resource located
		double cost = 3.0;			   // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource			   
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;			// the cost of using bw in this resource
		
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem,
				costPerStorage, costPerBw);

		// 6. Finally, we need to create a DatacenterEOSpea2FFNoBN object.
		 DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			// Appending the run index gives each run its own datacenter name and its own result
			// file, e.g. result_file_2.csv.
			datacenter = new DatacenterEOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0,  VM_PER_HOST,
					true , result_file+"_"+run+".csv");
			
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			// vmlist and the profile maps are sent before dataReplicationHS, which runs after
			// them.
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			
			datacenter.setTempParamModif(globalParam);
			
			// Fixed proportions for this experiment: 0.5 for EC power and 1/16 = 0.0625 for
			// FFNoBN.
			datacenter.setPropECpower((float) 0.5);
			datacenter.setFFNoBnProp((float)1/16);
			
			/** Sending of all the data to the DataCenter */
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			double endTime = System.currentTimeMillis();
			writeStrategyTime((endTime- beginTime)/1000);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return datacenter;
	}
	
	
	
	/**
	 * 
	 * GetParam global param
	 * 
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException{

		String GaParamFile;

		GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read. globalParam has 2 slots, so a line with more than 2
			// values throws ArrayIndexOutOfBoundsException, which neither catch block handles.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			
			for (int i =0 ; i< paramValue.length; i++){
				
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		}
		
		/**If original-file is not found*/
		catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile+"\n"+"Placed normally in: "+root_path_directory+"input/"+"\n"+"Is not found");
			e.printStackTrace();
		}
		/**If original-file is not readable*/
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile+"\n"+"Placed in: "+root_path_directory+"input/");
				e.printStackTrace();
		}
		
		//reupdate it with CSV file holding parameters to optimize
		if(modify)
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				// This overwrites the file with the first value lowered and the second raised by
				// 0.05, e.g. "0.5,0.5" becomes "0.45,0.55". It runs even if the read above failed,
				// and then writes from the current globalParam.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();	
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException{

		String coeffGaFile, coeffGrFile;

		coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line of each file is read, with at most 6 values per line because the
			// coefficient arrays have 6 slots.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for (int i =0 ; i< paramValue.length; i++){
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			// The GR file is read only if the GA file was read without error.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for (int i =0 ; i< paramValue.length; i++){
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		}
		
		/**If original-file is not found*/
		catch (FileNotFoundException e) {
			// Error messages report the file that failed.
			System.out.println("Original Variable File: " + currentFile+"\n"+"Placed normally in: "+root_path_directory+"input/"+"\n"+"Is not found");
			e.printStackTrace();
		}
		/**If original-file is not readable*/
		catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile+"\n"+"Placed in: "+root_path_directory+"input/");
				e.printStackTrace();
		}
	}
	
public static void  writeStrategyTime(Double time) {
		

	    	DecimalFormatSymbols ds = new DecimalFormatSymbols();
	    	// The separator is forced to '.' whatever the locale, so the CSV stays parseable. Up
	    	// to four decimals are kept, e.g. 1.23456 becomes "1.2346".
	    	ds.setDecimalSeparator('.');
			DecimalFormat dft = new DecimalFormat("####.####", ds);
			String data = dft.format(time)+"\n";
			
			try {
	            // Append mode adds one line per run to a single file shared by all runs.
	            FileWriter file = new FileWriter(global_result_file+"_strat_time.csv", true);
	            file.append(data);
	            file.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }

	}

}

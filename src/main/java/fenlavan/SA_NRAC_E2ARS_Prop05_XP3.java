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

public class SA_NRAC_E2ARS_Prop05_XP3 extends Experience1_Factory {
	public SA_NRAC_E2ARS_Prop05_XP3(String rootPathDirectory,String originalFileName,String strategyName) {
		super(rootPathDirectory,originalFileName,strategyName);
	}

	public static String[] energy_profils_files = new String[] {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	public static String[] price_profils_files = new String[] {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	public static HashMap<Integer,Integer> vmProfile = new HashMap<Integer,Integer>();
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>();
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>();

	//Optimisation Parametre
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];

	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	public static void main(String[] args) {

				//Creation of the input and output directories
				new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_3","E2ARS16N");
				//Loading the original file
				String[] valuesVariable;
				int i =0;
				// VARIABLES FILES READING
				valuesVariable = Experience1_Factory.getOriginalVariables(root_path_directory,original_file_name);

				//VARIABLES AFFECTATION
				Experience1_Factory.experimentSetup( valuesVariable);
				getEnergyProfils(root_path_directory,original_file_name);
				getPriceProfils(root_path_directory,original_file_name);
				try {
					getGaParam(false);
				} catch (FileNotFoundException e2) {
					e2.printStackTrace();
				}

				try {
					getcoeffObjFun();
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}

				System.out.println("Starting Exemple File Management");

				//Initiate the Result File
				global_result_file = Experience1_Factory.initGlobalResultFile( root_path_directory,  strategyName,original_file_name);
				// The per-version result file name is the global one with "Global_Result_"
				// replaced by "Result_".
				result_file = global_result_file.replaceAll("Global_Result_", "Result_");
				//we create the result file for the result of this version
				updateVersionResultFile(result_file,valuesVariable);

				// Runs 25 independent simulations; each run index also names the datacenter and
				// suffixes its per-run result file, so runs write to "<result_file>_0.csv" through
				// "_24.csv".
				for (i=0; i<25;i++) {
				simulation(i);
				}



	}

	public static void simulation(int i) {
		try {
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			CloudSim.init(num_user, calendar, trace_flag); // Initialize the
															// CloudSim library

			//Second Step: Create Datacenters

			//Creation of the Broker
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);


			//Initiation of the Distribution for each zone!
			CloudletFileBrokerEO clBroker = Experience1_Factory.setupDistributions(broker);


			// Must run before createDatacenter, because the datacenter receives vmProfile as both
			// its energy and price profile mapping.
			createVmProfile();
			//Creating the NetworkTopology
			 if(i==0) {
				 Experience1_Factory.createNetworkTopology();
			 }
			 DatacenterEO datacenter = createDatacenter(strategyName,i);



			Experience1_Factory.addingFutureCloudlets(clBroker,broker,datacenter);

			//Fifth Step: Starts the simulation
			CloudSim.startSimulation();

			// Final Step: Stops the simulation
			CloudSim.stopSimulation();


			Experience1_Factory.writeDatacenterStats(datacenter);


		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}

	}
	
	public static void getCoeffObjFun(String[] valuesVariable) {
	}

	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
		// Reassigns the shared original_profils_path_file; getPriceProfils overwrites it again, so
		// the later call decides its final value.
		original_profils_path_file = root_path_directory+"input/power_profils/";

		try{
			int profilId = 0;
			for(String file:energy_profils_files){
				int valueIndex = 0;
			    String profil_path_file = original_profils_path_file+file;
			    FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Holds at most 25 values, one per line of the profile file; a 26th line throws
				// ArrayIndexOutOfBoundsException, which escapes the IOException handlers. Unused
				// slots stay null.
				Double[] energyValues = new Double[25];
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					//Obtention of the value
					String[] var = sCurrentLine.split(",");
					// Each line must have at least two comma-separated fields; only the second
					// field is read, so a line without a comma throws.
					String varValues=var[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				// Profile ids follow the order of energy_profils_files, starting at 0, matching
				// the ids produced by createVmProfile.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}

		}catch(FileNotFoundException e){
			System.out.println("Original Variable File: "+new_original_file_name+"\n"+"Placed normally in: "+new_root_path_directory+"\n"+"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}catch (IOException e){
	    	System.out.println("Cannot access to the file:"+new_original_file_name+"\n"+"Placed in: "+new_root_path_directory);
	    	e.printStackTrace();
        }
	}

	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		original_profils_path_file = root_path_directory+"input/price_profils/";

		try{
			int profilId = 0;
			for(String file:price_profils_files){
				int valueIndex = 0;
			    String profil_path_file = original_profils_path_file+file;
			    FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Holds at most 6 values per price profile; a longer file throws
				// ArrayIndexOutOfBoundsException, and a shorter one leaves trailing nulls.
				Double[] priceValues = new Double[6];
				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					//Obtention of the value
					String[] var = sCurrentLine.split(",");
					String varValues=var[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}

		}catch(FileNotFoundException e){
			System.out.println("Original Variable File: "+new_original_file_name+"\n"+"Placed normally in: "+new_root_path_directory+"\n"+"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}catch (IOException e){
	    	System.out.println("Cannot access to the file:"+new_original_file_name+"\n"+"Placed in: "+new_root_path_directory);
	    	e.printStackTrace();
        }
	}


	public static void createVmProfile(){
		for(Vm vm:vmlist){
			int vmId = vm.getId();
			// Each VM is mapped to a profile by its region modulo the number of price profiles,
			// e.g. region 7 with 5 profiles gives profile 2; floorMod keeps a negative region in
			// 0..4 too.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId,chosenProfile);
		}
	}

	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		// Files cycle through three sizes by index: minimum, rounded midpoint, maximum, e.g. 10,
		// 55, 100 for a 10..100 range, repeating every three files.
		int sizeFileList[] = new int []{FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		for(int i =0 ; i< NB_FILE; i++){
			org.cloudbus.cloudsim.File file=null;
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			try {
				file = new org.cloudbus.cloudsim.File(createFilename(i), file_size);
			} catch (ParameterException e) {
				file=null;
				e.printStackTrace();
			}
			// A file whose construction failed is still added as null, so list positions keep
			// matching file indexes.
			fileList.add(file);
		}
		return fileList;
	}

	/**
	 * Creates the datacenter.
	 *
	 * @param name
	 *            the name
	 *
	 * @return the datacenter
	 */
	public static DatacenterEO createDatacenter(String name, int run) {

		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store
		// our machine
		List<Host> hostList = new ArrayList<Host>();

		// 2. A Machine contains one or more PEs or CPUs/Cores.
		// 3. Create PEs and add these into a list.
		int mips = VM_MIPS;
		int ram = HOST_RAM; // host memory (MB)
		long storage = HOST_HDD; // host storage
		int bw = VM_BW * VM_PER_HOST;
		// VM_COUNT is divided as a double before Math.ceil, so the count rounds
		// up, e.g. 10 VMs at 4 per host gives 3 hosts.
		for (int j=0;j<(int) Math.ceil((double) VM_COUNT/VM_PER_HOST);j++){
		    // each host gets one PE per VM it can hold
		    List<Pe> peList = new ArrayList<Pe>();
		    for (int i = 0; i < VM_PER_HOST; i++){
		    	peList.add(new Pe(i, new PeProvisionerSimple(mips)));
		    }
		    hostList.add(new Host(
		    		j,
		    		new RamProvisionerSimple(ram),
		            new BwProvisionerSimple(bw),
		            storage,
		            peList,
		            new VmSchedulerTimeShared(peList)
		        )
		    );
		}

		// 5. Create a DatacenterCharacteristics object that stores the
		// properties of a data center: architecture, OS, list of
		// Machines, allocation policy: time- or space-shared, time zone
		// and its price (G$/Pe time unit).
		String arch = "x86"; // system architecture
		String os = "Linux"; // operating system
		String vmm = "Xen";
		double time_zone = 10.0; // time zone this resource located
		double cost = 3.0; // the cost of using
		// processing in this resource
		double costPerMem = 0.05; // the cost of using memory
		// in this resource
		double costPerStorage = 0.001; // the cost of using storage
		// in this resource
		double costPerBw = 0.0; // the cost of using
		// bw in this resource
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem,
				costPerStorage, costPerBw);

		// 6. Finally, we need to create a PowerDatacenter object.
		DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			datacenter = new DatacenterEOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimple(
					hostList), 0, VM_PER_HOST, true,result_file+"_"+run+".csv");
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
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
	        // The same VM-to-profile map is used for energy and for price, so both profile sets
	        // are indexed by the same 0..4 ids.
	        datacenter.sendVmPriceProfile(vmProfile);
	        datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5f);
			datacenter.setFFNoBnProp(0.5f);
			// Replica placement runs last, after the VMs, profiles and parameters above have been
			// sent.
			datacenter.dataReplicationHS(vmlist, filelist);
		}catch(Exception e) {

			e.printStackTrace();
			throw new RuntimeException(e);

		}

		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}

	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;

		try {
		    FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read; a value count above globalParam's length of 2 throws
			// ArrayIndexOutOfBoundsException, and an empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for(int i =0;i<paramValue.length;i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+"\n"+"Placed normally in: "+root_path_directory+"input/"+"\n"+"Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\n"+"Placed in: "+root_path_directory+"input/");
	    	e.printStackTrace();
		}
		if (modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);

				// When modify is true the file is overwritten with the first parameter lowered by
				// 0.05 and the second raised by 0.05, e.g. 0.5,0.5 becomes 0.45,0.55; main passes
				// false, so the file is left unchanged.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();


			}catch (IOException e) {
				e.printStackTrace();

			}
		}
	}

	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;

		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Each coefficient file supplies one line of at most 6 values, the length of
			// coeffGaObjFun and coeffGrObjFun.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i =0;i<paramValue.length;i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i =0;i<paramValue.length;i++) {

				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		}catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+"\n"+"Placed normally in: "+root_path_directory+"input/"+"\n"+"Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\n"+"Placed in: "+root_path_directory+"input/");
	    	e.printStackTrace();
		}

	}


}

package dalveZo;

import SelriNor.DatacenterEO3Rand;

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
 * Runs the "3Rand" variant of experiment 3 and feeds its datacenter with power and price profiles,
 * VM-to-profile assignments and GA parameters read from the input directory.
 */
public class SA_NRAC_3Rand_XP3 extends Experience3_Factory{
	public SA_NRAC_3Rand_XP3(String root_path_directory, String original_file_name, String strategyName) {
		super( root_path_directory,  original_file_name,  strategyName);
	}
	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	public static  HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double globalParam[] = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double coeffGaObjFun[] = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double coeffGrObjFun[] = new double[6];

	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_3", "3Rand");
		int i=0;

		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);

		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		
		try {
			// Passing false only reads the GA parameters, so param.csv is left unchanged between
			// launches.
			getGaParam(false);
			getcoeffObjFun() ;
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		System.out.println("Starting Exemple File Management");

		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);

		// The per-run result files share the global file's name with the "Global_Result_" prefix
		// replaced by "Result_".
		result_file =global_result_file.replaceAll("Global_Result_", "Result_");

		updateVersionResultFile(result_file, valuesVariable);
		// Each of the 25 runs starts a fresh CloudSim instance, so no simulation state carries
		// over except the static maps and arrays of this class.
		for ( i = 0; i < 25; i++) {
			simulation(i);
		}
	}
	/**
	 * Builds and runs one complete simulation for run index i. An exception inside a run is
	 * printed and swallowed, so the loop in main goes on to the next run.
	 */
	public static void simulation(int i){
		try {
			System.out.println(i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;



			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			CloudSim.init(num_user, calendar, trace_flag);


			//Create the broker
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			//create cloudlets
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			//create VM profil
			createVmProfile();


			// The network topology is built only on the first run and reused by later runs.
			if ( i==0) {createNetworkTopology();}

			//Create the datacenter
			DatacenterEO datacenter = createDatacenter(strategyName, i);

			// Future cloudlets need the broker and the datacenter to exist, so this must follow
			// createDatacenter.
			addingFutureCloudlets(clBroker, broker, datacenter);//call the function to launche new cloudlets

			//Fourth step: Starts the simulation
			CloudSim.startSimulation();

			// Final step: stop the simulation
			CloudSim.stopSimulation();
			// finished a simulation-> write a line of results
			writeDatacenterStats(datacenter);  // after each simul

		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	public static void  getCoeffObjFun(String[] valuesVariable) {

	}
	/**
	 * Loads each power profile file into ENERGY_PROFILS, keyed 0 to 4 in the order of
	 * energy_profils_files. A missing file stops the run.
	 */
	public static void  getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		String sCurrentLine;
		String profil_path_file;
		original_profils_path_file = root_path_directory +"input/power_profils/" ;
		FileReader original_variable_reader ;
		BufferedReader original_buffered_reader ;
		int profilId = 0;
		try {
			for (String file : energy_profils_files ) {
				int valueIndex=0;
				profil_path_file = original_profils_path_file + file ;

				original_variable_reader = new FileReader( new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				// A profile holds at most 25 values, one per line. A 26th line, or a line with no
				// second comma-separated field, throws an exception that is not caught here.
				Double energyValues[] = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {

					// Only the second column is used, so "3,12.5" stores 12.5.
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++ ;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues) ;
				profilId++;
			}



		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");

			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name+ "\nPlaced in: " + new_root_path_directory);

			e.printStackTrace();
		}
	}
	public static void  getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		String sCurrentLine;
		String profil_path_file;
		original_profils_path_file = root_path_directory +"input/price_profils/" ;
		FileReader original_variable_reader ;
		BufferedReader original_buffered_reader ;
		int profilId = 0;
		try {
			for (String file : price_profils_files ) {
				int valueIndex=0;
				profil_path_file = original_profils_path_file + file ;

				original_variable_reader = new FileReader( new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				// Price profiles hold at most 6 values, one per line, with the same column rule as
				// the power profiles.
				Double priceValues[] = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {

					String varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++ ;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues) ;
				profilId++;
			}



		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");

			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name+ "\nPlaced in: " + new_root_path_directory);

			e.printStackTrace();
		}				
	}

	/**
	 * Assigns each VM a profile index from its region. The same map is later sent as both the
	 * energy and the price association, so a VM uses the same index in both.
	 */
	public static void createVmProfile(){
		for( Vm vm:vmlist ) {
			int vmId = vm.getId();
			// floorMod keeps the index in 0..4 even for negative regions: region 7 gives 2, and
			// region -1 gives 4.
			int chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length );
			vmProfile.put(vmId,chosenProfile );
		}

	}






	/**
	 * Builds NB_FILE files whose sizes cycle through minimum, midpoint and maximum.
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>(); 
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		//Les fichiers sont differentes et clasees selon les lettres et chiffres
		int sizeFileList[] = new int[]{FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
		
		for (int i= 0; i < NB_FILE; i++){
			// File
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			
			org.cloudbus.cloudsim.File file = null;
			try {
				// The name is "rel" plus a letter for i mod 26 and a digit for i / 26, so i = 27
				// gives "relB1"; from the 261st file on, relA10.
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+""+Math.floorDiv(i, 26), file_size);
			} catch (ParameterException e) {
				file =null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		return fileList;
	} 


	/**
	 * Builds the hosts and the DatacenterEO3Rand for run number run, then loads it with costs,
	 * VMs, profiles and replicas.
	 */
	public static DatacenterEO createDatacenter(String name, int run){

		// Here are the steps needed to create a PowerDatacenter:
		// 1. We need to create a list to store
		//    our machine
		List<Host> hostList = new ArrayList<Host>();
		// 2. A Machine contains one or more PEs or CPUs/Cores.
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW*VM_PER_HOST;
		// 3. Create PEs and add these into a list.
		//4. Create Host with its id and list of PEs and add them to the list of machines
		for (int i = 0;  i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST);  i++ ){
			List<Pe> peList = new ArrayList<Pe>();
			for (int j= 0; j  <VM_PER_HOST;  j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips))); // need to store Pe id and MIPS Rating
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
					); // This is our machine


		}


		// 5. Create a DatacenterCharacteristics object that stores the
		//    properties of a data center: architecture, OS, list of
		//    Machines, allocation policy: time- or space-shared, time zone
		//    and its price (G$/Pe time unit).
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;			// the cost of using bw in this resource

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem,
				costPerStorage, costPerBw);

		// 6. Finally, we need to create the datacenter object.
		DatacenterEO3Rand datacenter = null;
		try {
			// The run index is appended to both the datacenter name and the result file, so run 3
			// writes to result_file + "_3.csv".
			datacenter = new DatacenterEO3Rand(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true,result_file+"_"+run+".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);//set Datacenter Response time SLO for each file transfert
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);//set per breach penalty cost
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);// set the cost of storage
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);//set inter-region bandwidth cost
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);//set intra-region bandwidth cost
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);//set intra-datacenter bandwidth cost
			datacenter.setExecutionCost(EXEC_COST);//set execution cost
			datacenter.setRevenue(REVENUE);
			// The VMs, the profiles and globalParam are all handed over before dataReplicationHS
			// places the replicas.
			datacenter.sendVms(vmlist);//send the VMs to the datacenter
			datacenter.sendEnergyProfils(ENERGY_PROFILS); //create  Energy Profils
			datacenter.sendVmEnergyProfile(vmProfile); // create Vm-Profile association

			datacenter.sendPriceProfils(PRICE_PROFILS); //create  Price Profils
			datacenter.sendVmPriceProfile(vmProfile); // creat Vm-Profile association
			// globalParam is only filled if getGaParam succeeded earlier. Otherwise it stays at
			// zeros.
			datacenter.setTempParamModif(globalParam);
			datacenter.dataReplicationHS(vmlist, filelist); //place the file replicas on the VMs
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return datacenter;
	}
	/**
	 * Reads the GA parameters. When modify is true, writes them back shifted by 0.05.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {

		// Reads the GA parameters; when modify is set, writes them back shifted by 0.05
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;




		try {
			FileReader original_variable_reader  = new FileReader( new File( GaParamFile ) );
			BufferedReader original_buffered_reader = new BufferedReader( original_variable_reader );

			// Only the first line is read. It must hold at most two comma-separated values,
			// because globalParam has length 2. An empty file leaves globalParam as it is.
			String firstLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			String paramValue[] = firstLine == null ? new String[0] : firstLine.split(",");

			for (int i = 0; i < paramValue.length; i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}

		} catch(FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/" );
			e.printStackTrace();
		}
		if (modify) {
			try{
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				// The file is overwritten with the first value lowered and the second raised:
				// "0.6,0.4" becomes "0.55,0.45". This happens even if the read failed, in which
				// case the zeros from globalParam are shifted.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			}catch (IOException e) {
				e.printStackTrace();
			}	
		}




	}

	/**
	 * Reads one line of objective-function coefficients from each of the GA and GR files.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {

		// Reads the objective function coefficients for GA and GR
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;




		try {
			FileReader original_variable_reader  = new FileReader( new File( coeffGaFile ) );
			BufferedReader original_buffered_reader = new BufferedReader( original_variable_reader );

			String paramValue[] = original_buffered_reader.readLine().split(",");	
			original_buffered_reader.close();

			for (int i = 0; i < paramValue.length; i++) {
				// Each coefficient line may hold at most 6 values, the length of coeffGaObjFun and
				// coeffGrObjFun.
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			// The GR file is read only if the GA file was read without an exception.
			currentFile = coeffGrFile;
			original_variable_reader  = new FileReader( new File( coeffGrFile ) );
			original_buffered_reader = new BufferedReader( original_variable_reader );

			paramValue = original_buffered_reader.readLine().split(",");	
			original_buffered_reader.close();

			for (int i = 0; i < paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}




		} catch(FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/" );
			e.printStackTrace();
		}

	}


}

/*
 * Loads five energy profiles and five price profiles from CSV files, plus GA parameters and two
 * objective-function coefficient vectors, into static fields, then runs 25 simulations one after
 * another. Each run reinitialises CloudSim, builds a broker, maps every VM to a profile index, and
 * builds a datacenter sized from the VM count. That datacenter is handed the profiles and
 * parameters and starts replication before the simulation runs and its stats are written. The
 * static maps and arrays, together with inherited fields such as vmlist, filelist and result_file,
 * are shared by all methods. Because createDatacenter reads that state, main must load the
 * profiles and parameters before any call to simulation.
 */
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

/**
 * Experiment that assigns energy source and price profils to the vms of a
 * datacenter and runs the replica placement simulations.
 */
public class SA_NRAC_E2ARS_Prop001_XP1 extends Experience1_Factory
{
	public SA_NRAC_E2ARS_Prop001_XP1( String root_path_directory
			                        , String original_file_name
			                        , String strategyName)
	{
		super(root_path_directory, original_file_name, strategyName);
	}
	
	/**
	 * Each file's position in this array becomes its integer key in ENERGY_PROFILS, so the first
	 * file is profile 0 and the fifth is profile 4.
	 */
	public static String[] energy_profils_files = new String[]{"power_profil_1.csv", "power_profil_2.csv"
		, "power_profil_3.csv", "power_profil_4.csv"
		, "power_profil_5.csv"};
	
	/**
	 * The length of this array is also the modulus in createVmProfile, so it bounds every profile
	 * index a VM can receive.
	 */
	public static String[] price_profils_files = new String[]{"price_profil_1.csv", "price_profil_2.csv"
		, "price_profil_3.csv", "price_profil_4.csv"
		, "price_profil_5.csv"};
	
	/**
	 * Maps a VM id to a profile index from 0 to 4; createDatacenter sends this same map as both
	 * the energy and the price assignment, so a VM's energy and price profiles always share an
	 * index.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	/**
	 * Each value array has 25 slots, filled in line order from the second CSV column of one power
	 * file.
	 */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	/**
	 * Each value array has 6 slots, filled the same way from one price file.
	 */
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Holds the first two values from the param file's first line, and createDatacenter forwards
	 * it to the datacenter.
	 */
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Six slots, filled from the first line of coeffGa.csv; a line with more than six values
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	
	public static void main(String[] args)
	{
		// The template sets up the shared static experiment state
		new ExperimentTemplate( System.getProperty("user.dir")+"/experience/"
		                      , "Var_XP_1"
		                      , "E2ARS1N");
		
		int i=0;
		// The values read here feed both experimentSetup and updateVersionResultFile, so the setup
		// and the result file version use the same input.
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		
		try
		{
			// Passing false only reads the parameters; true would also rewrite the param file.
			getGaParam(false);
			getcoeffObjFun();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run result base is the global path with its prefix swapped, e.g.
		// ".../Global_Result_X" becomes ".../Result_X"; createDatacenter then appends
		// "_<run>.csv".
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file, valuesVariable);
		
		// The loop index is the run number, passed to the broker and datacenter names and to each
		// run's result file name.
		for(i=0; i<25; i++)
		{
			simulation(i);
		}
	}
	
	/**
	 * An exception anywhere in a run is printed and swallowed, so the loop in main moves on to the
	 * next run.
	 */
	public static void simulation(int i)
	{
		try
		{
			System.out.println(i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events
			
			// CloudSim is initialised again for every run, with one user and event tracing off, so
			// no simulation state carries over between runs through CloudSim itself.
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker", i);

			CloudletFileBrokerEO clBroker = setupDistributions(broker);

			//Create of vm profile
			createVmProfile();
			if (i==0)
			{
				// The network topology is created only on the first run and is not rebuilt for
				// runs 1 to 24.
				createNetworkTopology();
			}
			DatacenterEO datacenter = createDatacenter(strategyName, i);
			
			// Cloudlets are added only after the datacenter exists, because the call needs it as
			// an argument.
			addingFutureCloudlets(clBroker, broker, datacenter);
			
			
			CloudSim.startSimulation();
			
			CloudSim.stopSimulation();
			
			writeDatacenterStats(datacenter);
			
			// Dropping the references before asking for garbage collection lets the finished run's
			// objects be reclaimed before the next run allocates new ones.
			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	
	public static void getCoeffObjFun(String[] valuesVariable)
	{
		
	}
	
	/**
	 * Paths come from the static root_path_directory; the two parameters only appear in error
	 * messages. A missing file aborts with a RuntimeException, while any other read error is
	 * printed and the remaining files are skipped, leaving only the profiles loaded so far.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name)
	{
		original_profils_path_file = root_path_directory+"input/power_profils/";
		String profil_path_file;
		int profilId=0;
		try
		{
			for (String file : energy_profils_files)
			{
				int valueIndex = 0;
				profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine = "";
				// More than 25 lines throws ArrayIndexOutOfBoundsException; fewer leave the
				// trailing slots null.
				Double[] energyValues = new Double[25];
				while((sCurrentLine = original_buffered_reader.readLine()) != null)
				{
					// A line with no comma makes index 1 out of range and throws, which these
					// catch blocks do not handle.
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		}
		catch (FileNotFoundException e)
		{
			System.out.println("Original Variable File: "+new_original_file_name+"\n"
					          +"Placed normally in: "+new_root_path_directory+"\n"
					          +"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch (IOException e)
		{
			System.out.println("Cannot access to the file:"+new_original_file_name+"\n"
					          +"Placed in: "+new_root_path_directory);
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Works the same way as getEnergyProfils, except that each profile has 6 slots; a seventh line
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name)
	{
		original_profils_path_file = root_path_directory+"input/price_profils/";
		String profil_path_file;
		int profilId=0;
		try
		{
			for (String file : price_profils_files)
			{
				int valueIndex = 0;
				profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine = "";
				Double[] priceValues = new Double[6];
				while((sCurrentLine = original_buffered_reader.readLine()) != null)
				{
					String varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		}
		catch (FileNotFoundException e)
		{
			System.out.println("Original Variable File: "+new_original_file_name+"\n"
					          +"Placed normally in: "+new_root_path_directory+"\n"
					          +"Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch (IOException e)
		{
			System.out.println("Cannot access to the file:"+new_original_file_name+"\n"
					          +"Placed in: "+new_root_path_directory);
			e.printStackTrace();
		}
		
	}
	
	// Each vm gets the profile matching its region
	public static void createVmProfile()
	{
		for(Vm vm : vmlist)
		{
			int vmId = vm.getId();
			// floorMod keeps the index between 0 and 4 even for negative regions, e.g. region 7
			// gives 2 and region -1 gives 4.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	/**
	 * Creates the filelist to be placed on datacenter
	 * @return the list of files
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile()
	{
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		
		int i;
		int file_size;
		org.cloudbus.cloudsim.File file;
		
		// The middle size is the rounded float average, e.g. min 10 and max 25 give 17.5, which
		// rounds to 18.
		int[] sizeFileList = new int[] {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		
		for(i = 0; i < NB_FILE; i++)
		{
			// Sizes cycle through min, middle, max: file 0 gets min, file 1 middle, file 2 max and
			// file 3 min again.
			file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			file = null;
			try
			{
				file = new org.cloudbus.cloudsim.File(createFilename(i), file_size);
			}
			catch (ParameterException e)
			{
				e.printStackTrace();
			}
			// A file whose constructor threw is still added as null, so the list always has
			// NB_FILE entries.
			fileList.add(file);
		}
		
		return fileList;
	}
	
	/**
	 * Creates a datacenterEO
	 * @param name the datacenter name
	 * @return the constructed datacenter
	 */
	public static DatacenterEO createDatacenter(String name, int run)
	{
		List<Host> hostList = new ArrayList<Host>();
		
		int mips = VM_MIPS;
		
		int hostId = 0;
		int ram = HOST_RAM;	// host memory (MB)
		long storage = HOST_HDD;	// host storage
		// Host bandwidth is VM_BW for each of the VM_PER_HOST slots on the host.
		int bw = VM_BW*VM_PER_HOST;
		
		// VM_COUNT is divided as a double before Math.ceil, so the count rounds up;
		// for example 10 VMs at 3 per host gives 4 hosts.
		for (int i = 0; i < (int)Math.ceil((double) VM_COUNT/VM_PER_HOST); i++)
		{
			List<Pe> peList = new ArrayList<Pe>();
			
			//Create Pes
			for(int j = 0; j < VM_PER_HOST; j++)
			{
				// Each host has one PE per VM slot, each with VM_MIPS; PE ids restart at 0 on
				// every host.
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			
			hostList.add(new Host(
				hostId,
				new RamProvisionerSimple(ram),
				new BwProvisionerSimple(bw),
				storage,
				peList,
				new VmSchedulerTimeShared(peList)
				)
			);
			
			// Host ids run from 0 upward in creation order.
			hostId++;
		}
		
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
		
		DatacenterEOSpea2FFNoBN datacenter = null;
		try
		{
			// The datacenter name is the strategy name plus the run number, e.g. "E2ARS1N" and run
			// 3 give "E2ARS1N3", and its result file is result_file followed by "_3.csv".
			datacenter = new DatacenterEOSpea2FFNoBN( new StringBuilder(String.valueOf(name)).append(run).toString()
					  							, characteristics
					  							, new VmAllocationPolicySimple(hostList)
					  							, 0
					  							, VM_PER_HOST
		                                        , true
		                                        , new StringBuilder(String.valueOf(result_file)).append("_").append(run).append(".csv").toString());
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			//Sending the list of all vms to the datacenter.
			datacenter.sendVms(vmlist);
			// All profiles, assignments and parameters are sent before the replication call, which
			// comes last.
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			//Sending profil information
			datacenter.sendVmEnergyProfile(vmProfile);
			//Sending price information
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			//Sending Ga parameters
			datacenter.setTempParamModif(globalParam);
			// These two proportions are fixed here and are not read from any input file.
			datacenter.setPropECpower(0.5f);
			datacenter.setFFNoBnProp(0.01f);
			//Running data replication on the datacenter.
			datacenter.dataReplicationHS(vmlist, filelist);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}
	
	/**
	 * With modify true, the file is rewritten even if reading failed, using whatever globalParam
	 * already holds.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException
	{
		
		//Getting Ga final chosen param
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			// Only the first line is read; an empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			// More than two values throws ArrayIndexOutOfBoundsException, which is not caught here
			// and leaves the method.
			for (int i = 0; i<paramValue.length; i++) {
				globalParam[i]=Double.parseDouble(paramValue[i]);
			}
			
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+"\n"
		          +"Placed normally in: "+root_path_directory+"input/"+"\n"
		          +"Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\n"
			          +"Placed in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		
		if (modify) {
			FileWriter paramModifier;
			try {
				paramModifier = new FileWriter(GaParamFile, false);
				// The first value is lowered by 0.05 and the second raised by 0.05, e.g. 0.8,0.1
				// becomes roughly 0.75,0.15; opening the writer with false replaces the file's
				// content instead of appending.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException {
		//Getting vector of coefficients for objective function
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			
			// An empty file makes readLine return null, and the split then throws a
			// NullPointerException that these catch blocks do not handle.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0; i<paramValue.length; i++) {
				coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
			}
			
			// If the Ga file is missing, the Gr file is never read; the message names the file that
			// failed.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			
			// The same null case applies to the Gr file; its values fill coeffGrObjFun, which also
			// has six slots.
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0; i<paramValue.length; i++) {
				coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+"\n"
		          +"Placed normally in: "+root_path_directory+"input/"+"\n"
		          +"Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\n"
			          +"Placed in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	}

}

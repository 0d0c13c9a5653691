/*
 * Runs a batch of five CloudSim simulations for one experiment setup and writes each run's
 * datacenter statistics. main loads the experiment variables, five power profiles, five price
 * profiles and the optimisation parameter files into static fields once. It then builds the result
 * file names and calls simulation for run indexes 0 to 4. Each run re-initialises CloudSim, sets
 * up the broker and its cloudlet source, and maps the VMs in vmlist to profile indexes. It then
 * builds a datacenter sized to the VM count, hands it the shared static profile maps and
 * parameters, and runs the simulation to completion.
 */
package evreBex;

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

public class SA_NRAC_3Rand_XP6 extends Experience3_Factory{

	/**
	 * Forwards the root directory, variable file name and strategy name to the parent unchanged;
	 * main does not build an instance of this class.
	 */
	public SA_NRAC_3Rand_XP6(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/************************************************************
	 * Define Locals VAriables
	 ************************************************************/	
	// Energy Profils (one or one profil By Datacenter)
	public static String energy_profils_files[] = {"power_profil_1.csv","power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	/**
	 * Read in array order, so file k gets profile id k; createVmProfile uses this array's length
	 * of 5 as the modulus for VM regions.
	 */
	public static String price_profils_files[] = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv", "price_profil_5.csv"};
	/**
	 * VM id to profile index, used for both energy and price profiles; entries are overwritten on
	 * each run, not cleared.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	
	/**
	 * Profile id 0 to 4 mapped to power values, at most 25 per profile, one per line of the
	 * matching CSV.
	 */
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	/**
	 * Profile id 0 to 4 mapped to price values, at most 6 per profile.
	 */
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	// TempParam for modifying script file global variables
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Two values from the first line of param.csv, passed to each datacenter; they stay 0.0 if
	 * that line is empty.
	 */
	public static double[] globalParam = new double[2];
	// OBJxFUN for modifying objective function characteristics
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Up to six coefficients from the first line of coeffGa.csv; positions not given stay 0.0.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	/**
	 * Up to six coefficients from the first line of coeffGr.csv; positions not given stay 0.0.
	 */
	public static double[] coeffGrObjFun = new double[6];

	/**
	 * Input paths below come from the inherited static root_path_directory and original_file_name,
	 * not from the local strings passed to ExperimentTemplate.
	 */
	public static void main(String[] args){

		String	new_root_path_directory=(System.getProperty("user.dir")+"/experience/");
		String	new_original_file_name="Var_XP_6";
		String	new_strategyName="3Rand_XP6";
		
		ExperimentTemplate etp = new ExperimentTemplate(new_root_path_directory, new_original_file_name, new_strategyName);
		int i=0;
		String [] valuesVariable=getOriginalVariables(root_path_directory,original_file_name);
		experimentSetup(valuesVariable);
		// Profiles are loaded before any run because createDatacenter sends these static maps to
		// every datacenter it builds.
		getEnergyProfils(root_path_directory,original_file_name);
		getPriceProfils(root_path_directory,original_file_name);
		try {
			// With false, param.csv is read but not rewritten; a missing file is only reported and
			// leaves globalParam as it was.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		

		System.out.println("Starting Exemple File Management");
		/** Generating Global_Result_file Excel like for All Simulations **/
		global_result_file=initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// Derives the per-run base name, so a path ending in Global_Result_X becomes one ending in
		// Result_X; each run's datacenter then writes to that name plus _0.csv through _4.csv.
		result_file=global_result_file.replaceAll("Global_Result_", "Result_");
		updateVersionResultFile(result_file,valuesVariable);
		
		// A failing run is reported inside simulation, and the loop goes on with the next index.
		for(i=0;i<5;i++){
			simulation(i);
		}
		
	}
	
	/**
	 * CloudSim.init is called at the start of each run, before any entity for that run is created.
	 * Any exception, including the RuntimeException from createDatacenter, is printed and ends
	 * only this run.
	 */
	public static void simulation (int i){	
		try {
			System.out.println(i);
				// Simulation preparation
					int num_user = 1;   // number of grid users
					Calendar calendar = Calendar.getInstance();
					
					boolean trace_flag = false;  // mean trace events
					
					// Initialize the Cloudsim library
					CloudSim.init(num_user, calendar, trace_flag);
					
			
					DatacenterBrokerEO broker= createBroker("Final_Broker", i);
					CloudletFileBrokerEO clBroker = setupDistributions(broker);
					
					// Runs after broker setup and before createDatacenter, which sends the
					// vmProfile map this fills from vmlist.
					createVmProfile();
					// The network topology is built only on the first run; later runs skip this
					// call.
					if (i==0) {createNetworkTopology();}
					DatacenterEO datacenter = createDatacenter(strategyName, i);
					addingFutureCloudlets(clBroker,broker,datacenter);
	
					
					// Start the simulation
					CloudSim.startSimulation();
	
					CloudSim.stopSimulation();
								
					// Called after stopSimulation, so the statistics cover the whole run.
					writeDatacenterStats(datacenter);
			} catch (Exception e) {
					e.printStackTrace();
					Log.printLine("Unwanted errors happen");
			}
		}
	
	public static void  getCoeffObjFun(String [] valuesVariable) 
	{
		
	}
		
	/**
	 * Stores the second comma-separated field of every line of each power file under ids 0 to 4,
	 * in array order. Paths use the static root_path_directory; the two parameters appear only in
	 * messages. A file with more than 25 lines or a line without a comma throws an uncaught
	 * ArrayIndexOutOfBoundsException. A missing file ends with a RuntimeException, while other
	 * read errors are printed and the remaining files are skipped.
	 */
	public static void  getEnergyProfils(String new_root_path_directory, String new_original_file_name) 
	{
		int profilId=0;
		original_profils_path_file=root_path_directory+"input/power_profils/";
		try{
			for (String file: energy_profils_files) {
				int valueIndex=0;
				String sCurrentLine, varValues;
				String profil_path_file=original_profils_path_file+file;
				FileReader   original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader=new BufferedReader(original_variable_reader);
				// Slots past the last line read stay null; for example, a 24-line file leaves
				// index 24 null.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					varValues=sCurrentLine.split(",")[1];
					energyValues[valueIndex]=Double.parseDouble(varValues);valueIndex++;
					}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues);profilId++;
				}
			} 
		catch (FileNotFoundException e)
			{
				System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
				e.printStackTrace();
				throw new RuntimeException(e);
			} 
		catch (IOException e) 
			{
				System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
				e.printStackTrace();
			}
		}
	
	/**
	 * Same reading scheme as getEnergyProfils, applied to the price files with at most 6 values
	 * per file and ids following price_profils_files order.
	 */
	public static void  getPriceProfils(String new_root_path_directory, String new_original_file_name) 
	{
		int profilId=0;
		original_profils_path_file=root_path_directory+"input/price_profils/";
		try{
			for (String file: price_profils_files) {
				int valueIndex=0;
				String sCurrentLine, varValues;
				String profil_path_file=original_profils_path_file+file;
				FileReader   original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader=new BufferedReader(original_variable_reader);
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					varValues=sCurrentLine.split(",")[1];
					priceValues[valueIndex]=Double.parseDouble(varValues);valueIndex++;
					}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);profilId++;
				}
			} 
		catch (FileNotFoundException e)
			{
				System.out.println("Original Variable File: "+new_original_file_name+"\nPlaced normally in: "+new_root_path_directory+"\nIs not found");
				e.printStackTrace();
				throw new RuntimeException(e);
			} 
		catch (IOException e) 
			{
				System.out.println("Cannot access to the file:"+new_original_file_name+"\nPlaced in: "+new_root_path_directory);
				e.printStackTrace();
			}
		}
	
	/**
	 * Gives each VM in vmlist a profile index equal to its region modulo the number of price
	 * files. floorMod keeps the index in 0 to 4 even for negative regions: region 7 gives 2, and
	 * region -1 gives 4.
	 */
	public static void createVmProfile()
	{
		for (Vm vm: vmlist) {
			int vmId= vm.getId();
			int chosenProfile=Math.floorMod(vm.getRegion(),price_profils_files.length);
			vmProfile.put(vmId,chosenProfile);
		}
	
	}

	/**
	 * Builds NB_FILE files whose sizes cycle through minimum, midpoint and maximum, so files 0, 3
	 * and 6 get FILE_SIZE_MIN. The midpoint uses integer division before rounding, so sizes 100
	 * and 301 give 200.
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int file_size;
		org.cloudbus.cloudsim.File file;
		int[] sizeFileList = {FILE_SIZE_MIN,Math.round(((FILE_SIZE_MAX+FILE_SIZE_MIN)/2)),FILE_SIZE_MAX};
		
		for (int i=0; i<NB_FILE; i++) {
			file_size=sizeFileList[Math.floorMod(i,sizeFileList.length)];
			try {
				// The letter cycles every 26 files and the digit counts the completed cycles. For
				// example, i=0 gives "relA0" and i=27 gives "relB1".
				// From the 261st file on, relA10.
				file= new org.cloudbus.cloudsim.File("rel"+Lettres.charAt((i)%26)+Math.floorDiv(i,26),file_size);
				} 
			catch (ParameterException e) {
				// A file that fails to build is added as null, which keeps the list at NB_FILE
				// entries with index i matching file i.
				file=null;
				e.printStackTrace();
				}
			fileList.add(file);
			}
		return fileList;
		}
	
	/**
	 * Builds the hosts, then configures a DatacenterEO3Rand with cost settings, the VM list,
	 * profile maps and parameters. Each host gets one PE of VM_MIPS and VM_BW of bandwidth per VM
	 * slot. Any failure is rethrown as a RuntimeException, so a null datacenter is never returned.
	 */
	public static DatacenterEO createDatacenter(String name, int run) {
		/** Setting hosts **/
		List<Host> hostList = new ArrayList<Host>();
		
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW*VM_PER_HOST;
		// The double cast makes the division exact before ceil: 10 VMs at 4 per host give 3 hosts,
		// where integer division alone would give 2.
		for (int i=0; i<(int)Math.ceil((double) VM_COUNT/VM_PER_HOST); i++ )
		{
			List<Pe> peList = new ArrayList<Pe>();
			for (int j=0; j<VM_PER_HOST; j++) {
				peList.add(new Pe(j,new PeProvisionerSimple(mips)));
				}
			hostList.add(new Host(i, new RamProvisionerSimple(ram),new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList)));
			}
		
		/** Setting times, arch, os, vmm, cost, timeZone, costPerX**/
		String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";
		double time_zone = 10.0; 
		double cost = 3.0; 
		double costPerMem = 0.05; 
		double costPerStorage = 0.001; 
		double costPerBw = 0.0;
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

		DatacenterEO3Rand  datacenter=null;
        try {
            // The name and result file carry the run index; for example, run 2 writes to
            // result_file followed by _2.csv.
            datacenter = new DatacenterEO3Rand(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true,result_file+"_"+run+".csv");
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
            // The same vmProfile map selects both the energy and the price profile, so each VM
            // uses the power and price files with the same index.
            datacenter.sendVmEnergyProfile(vmProfile);
            datacenter.sendPriceProfils(PRICE_PROFILS);
            datacenter.sendVmPriceProfile(vmProfile);
            datacenter.setTempParamModif(globalParam);
            datacenter.dataReplicationHS(vmlist,filelist);
            } 
        catch (Exception e) {
        	e.printStackTrace();
        	throw new RuntimeException(e);
			}
		return datacenter;
		}
	/**
	 * Reads the first line of param.csv into globalParam; more than two values throw an
	 * ArrayIndexOutOfBoundsException that is not caught here, while a missing or unreadable file
	 * is only reported. With modify true, the file is then rewritten from whatever globalParam
	 * holds, with the first value lowered and the second raised by 0.05, so 0.5 and 0.5 become
	 * about 0.45 and 0.55.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException
		{
		String GaParamFile=root_path_directory+"input/"+tempParamGaFile;
		String sCurrentLine;
		try{
			FileReader   original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader=new BufferedReader(original_variable_reader);
			sCurrentLine=original_buffered_reader.readLine();
			original_buffered_reader.close();
			// An empty file yields no values, leaving globalParam unchanged.
			String[] paramValue = sCurrentLine == null ? new String[0] : sCurrentLine.split(",");
			for(int i=0; i<paramValue.length; i++){
				globalParam[i]=Double.parseDouble(paramValue[i]);
				}
			} 
		catch (FileNotFoundException e)
			{
				System.out.println("Original Variable File: "+GaParamFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
				e.printStackTrace();
			} 
		catch (IOException e) 
			{
				System.out.println("Cannot access to the file:"+GaParamFile+"\nPlaced in: "+root_path_directory+"input/");
				e.printStackTrace();
			}
		if (modify) {
			try {FileWriter paramModifier = new FileWriter(GaParamFile,false); 
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
				} 
			catch (IOException e) {e.printStackTrace();}
			}
		}
	/**
	 * Reads the first line of coeffGa.csv, then of coeffGr.csv, into the six-slot coefficient
	 * arrays, with currentFile naming the file being read in messages. If the first file is
	 * missing, the second is not read. Each first line must exist, since a null line makes split
	 * throw a NullPointerException, and it must hold at most six values.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException
		{
		String coeffGaFile=root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile=root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		String sCurrentLine;
		try{
			FileReader   original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader=new BufferedReader(original_variable_reader);
			sCurrentLine=original_buffered_reader.readLine();
			original_buffered_reader.close();
			String[] paramValue = sCurrentLine.split(",");
			for(int i=0; i<paramValue.length; i++){coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);}

			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader=new BufferedReader(original_variable_reader);
			sCurrentLine=original_buffered_reader.readLine();
			original_buffered_reader.close();
			paramValue = sCurrentLine.split(",");
			for(int i=0; i<paramValue.length; i++){coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);}
			
			} 
		catch (FileNotFoundException e)
			{
				System.out.println("Original Variable File: "+currentFile+"\nPlaced normally in: "+root_path_directory+"input/"+"\nIs not found");
				e.printStackTrace();
			} 
		catch (IOException e) 
			{
				System.out.println("Cannot access to the file:"+currentFile+"\nPlaced in: "+root_path_directory+"input/");
				e.printStackTrace();
			}
		}
	}

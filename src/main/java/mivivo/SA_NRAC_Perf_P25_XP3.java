package mivivo;

import DrasaVik.DatacenterSLOSpea2FFNoBN;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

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

import torriLor.DatacenterSLO;

public class SA_NRAC_Perf_P25_XP3 extends Experience2_Factory
{
    public SA_NRAC_Perf_P25_XP3(String root_path_directory, String original_file_name,
			String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	public static String [] 	energy_profils_files 		= {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	public static String [] 	price_profils_files 		= {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	public static HashMap<Integer, Integer> vmProfile 		= new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS  = new HashMap<Integer, Double[]>();
	
	public static String 		tempParamGaFile		                  = "optiParam/param.csv";
	public static double[] 		globalParam 		                  = new double[2];
	public static String 		tempCoeffGaFile	                      = "optiParam/coeffGa.csv";
	public static double[] 		coeffGaObjFun 		                  = new double[6];
	public static String 		tempCoeffGrFile	                      = "optiParam/coeffGr.csv";
	public static double[] 		coeffGrObjFun                  	      = new double[6];
	
	public static void main(String[] args) 
	{
		ExperimentTemplate et = new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_3", "Perf_P25");
		int i = 0;
		String [] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		getPerfProfils(root_path_directory, original_file_name);
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {e1.printStackTrace();}
		
		System.out.println("Starting Exemple File Management");
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);
		// Runs are numbered 0 to 24; run 0 alone builds the topology.
		for(i=0; i < 25; i++)
		{
			simulation(i);
		}
	}
	
	public static void simulation(int i)
	{		
		// First step: Initialize the CloudSim package. It should be called
		// before creating any entities.
        try 
        {
        	System.out.println(i);
        	int num_user = 1;   // number of vm owners
        	Calendar calendar = Calendar.getInstance();
        	boolean trace_flag = false;  // mean trace CloudSim events
        	
        	CloudSim.init(num_user, calendar, trace_flag);
        	DatacenterBrokerEO broker = createBroker("Final_Broker", i);
        	CloudletFileBrokerEO clBroker = setupDistributions(broker);
        	
        	// This must run before createDatacenter, because the datacenter receives vmProfile as
        	// both its energy map and its price map.
        	createVmProfile();
        	// Calling this more than once is harmless, since it overwrites entries keyed by VM id.
        	if(i==0)
        	{
        		// The network topology is only built on the first run; later runs reuse it.
        		createNetworkTopology();
        	}
        	DatacenterSLO datacenter = createDatacenter(strategyName, i);
        	addingFutureCloudlets(clBroker, broker, datacenter);
        	CloudSim.startSimulation();
        	CloudSim.stopSimulation();
        	writeDatacenterStats(datacenter);
        	
        	broker = null;
			clBroker = null;
			datacenter = null;
			// The references are cleared and gc is requested between runs to limit memory across
			// the 25 simulations.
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
	
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name)
	{
		// This uses the inherited root_path_directory, not the parameter; the parameters are used
		// only in the error messages.
		original_profils_path_file = root_path_directory + "input/power_profils/";
		int profilId = 0;
		try
		{
			for (String file: energy_profils_files)
			{
				int index = 0;
				String profil_path_file= original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));	
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Fixed to 25 slots, so a profile file with more than 25 lines throws
				// ArrayIndexOutOfBoundsException; fewer lines leave the trailing entries null.
				Double[] energyValues = new Double[25];
			    String sCurrentLine; 
	
			    while ((sCurrentLine = original_buffered_reader.readLine()) != null) 
			    {
			        // Only the second comma-separated column is kept; a line with no comma throws
			        // ArrayIndexOutOfBoundsException, which neither catch block handles.
			        String varValues 	= sCurrentLine.split(",")[1];
			        energyValues[index]	= Double.parseDouble(varValues);
			        index++;
			    }	
			    original_buffered_reader.close();
			    // Profile ids follow the order of energy_profils_files, starting at 0, so the ids
			    // that createVmProfile yields must stay within this array's length.
			    ENERGY_PROFILS.put(profilId, energyValues);
			    profilId++;
			}
		}
		catch (FileNotFoundException e) 
    	{
			System.out.println("Original Variable File: " + new_original_file_name + 
					"\n" + "Placed normally in: " + new_root_path_directory +"\n".toString() + "Is not found");
    		e.printStackTrace();    		
    		throw new RuntimeException(e);
    	}
    	catch (IOException e) 
    	{
    		System.out.println("Cannot access to the file:" + new_original_file_name + 
					"\n" + "Placed in: " + new_root_path_directory);
    		e.printStackTrace();
    	}
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name)
	{
		original_profils_path_file = root_path_directory + "input/price_profils/";
		int profilId = 0;
		try
		{
			for (String file: price_profils_files)
			{
				int index = 0;
				String profil_path_file= original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));	
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Only 6 slots: a price file longer than 6 lines overflows this array, and shorter
				// ones leave null entries behind.
				Double[] priceValues = new Double[6];
			    String sCurrentLine; 
	
			    while ((sCurrentLine = original_buffered_reader.readLine()) != null) 
			    {
			        String varValues 	= sCurrentLine.split(",")[1];
			        priceValues[index]	= Double.parseDouble(varValues);
			        index++;
			    }	
			    original_buffered_reader.close();
			    PRICE_PROFILS.put(profilId, priceValues);
			    profilId++;
			}
		}
		catch (FileNotFoundException e) 
    	{
			System.out.println("Original Variable File: " + new_original_file_name + "\n" + "Placed normally in: " + new_root_path_directory +"\n".toString() + "Is not found");
    		e.printStackTrace();    		
    		throw new RuntimeException(e);
    	}
    	catch (IOException e) 
    	{
    		System.out.println("Cannot access to the file:" + new_original_file_name + "\n" + "Placed in: " + new_root_path_directory);
    		e.printStackTrace();
    	}
	}
	
	public static void createVmProfile()
	{
		for (Vm vm: vmlist)
		{
			int vmId = vm.getId();
			// A VM's region picks its profile index; floorMod keeps negative regions in 0..4, e.g.
			// region -1 maps to profile 4. The same index serves for both energy and price
			// profiles.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}

	protected static List<org.cloudbus.cloudsim.File> createFile()
	{
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres  = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int [] sizeFileList = new int[]{FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
			     
		for(int i=0; i < NB_FILE; i++)
		{
			// File sizes cycle through min, mid and max; for example, min 10 and max 100 give a
			// mid of 55, the rounded mean.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try 
			{
				// Each name is made of a letter for i%26 and a digit for i/26; for example, i=27
				// gives "relB1"; from the 261st file on, relA10.
				file =  new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size) ;
			} catch (ParameterException e) {e.printStackTrace();}
			
			// If File creation throws ParameterException, null is added here, so the list keeps
			// exactly NB_FILE entries.
			fileList.add(file);
		}
		return fileList;
	}

	public static DatacenterSLO createDatacenter(String name, int run)
	{
        // Here are the steps needed to create a PowerDatacenter:
        // 1. We need to create a list to store one or more
        //    Machines
        
        List<Host> hostList = new ArrayList<Host>();
        // Each host gets VM_PER_HOST PEs, and every PE is rated at one VM's MIPS.
        int mips 	= VM_MIPS;
        int ram 	= HOST_RAM;
        long storage= HOST_HDD;
        int bw 		= VM_BW * VM_PER_HOST;
 
        // VM_COUNT is divided as a double before the ceil call, so the ceil rounds
        // any remainder up; with 10 VMs and 4 per host this builds 3 hosts.
        for (int i = 0; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++)
        {     	
        	// 2. A Machine contains one or more PEs or CPUs/Cores.
            // Here, it has one core per hosted VM.
        	List<Pe> peList = new ArrayList<Pe>();
        	for(int j = 0; j < VM_PER_HOST ; j++)
        	{
        		peList.add(new Pe(j, new PeProvisionerSimple(mips))); // need to store Pe id and MIPS Rating	
        	}  
            
        	//3. Create Host with its id and list of PEs and add them to the list of machines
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
        String arch = "x86";      		// system architecture
        String os = "Linux";          	// operating system
        String vmm = "Xen";
        double time_zone = 10.0;         // time zone this resource located
        double cost = 3.0;              // the cost of using processing in this resource
        double costPerMem = 0.05;		// the cost of using memory in this resource
        double costPerStorage = 0.001;	// the cost of using storage in this resource
        double costPerBw = 0.0;			// the cost of using bw in this resource
        
        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
                arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);

        // Finally, we need to create a DatacenterSLOSpea2FFNoBN object.
        DatacenterSLOSpea2FFNoBN datacenter = null;
        try {
			// Each run gets its own datacenter name and result file, so outputs from the 25 runs
			// do not overwrite one another.
			datacenter = new DatacenterSLOSpea2FFNoBN(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file + "_" + run + ".csv");
			
			// Set response time SLO
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			
			// Set the penalty cost per breach
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			
			// Set the per GB storage cost ($/Gb per month)
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			
			// Set cost of inter-region bandwidth (in $/GB)
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			
			// Set cost of intra-region bandwidth (in $/GB )
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			
			// Set cost of intra-datacenter bandwidth ($/GB)
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			
			// Set execution cost of provider ($/CPU-hr)
			datacenter.setExecutionCost(EXEC_COST);
			
			// Set revenue ($/per end user)
			datacenter.setRevenue(REVENUE);
			
			// send vmlist
			datacenter.sendVms(vmlist);
			// The energy and price maps are filled once in main and are shared by every run's
			// datacenter.
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			// globalParam must already be loaded by getGaParam before this point; if that file
			// failed to load, it still holds zeros.
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5F);
			datacenter.setFFNoBnProp(0.25F);
			
			// Only the replication strategy is timed, reported in seconds. For example, 1234 ms is
			// written as 1.234.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist,filelist);
			writeStrategyTime((System.currentTimeMillis()-beginTime)/1000.0);
			
		} catch (Exception e) {e.printStackTrace(); throw new RuntimeException(e);} 
       
        // Construction or configuration failures are rethrown, so the caller skips the run.
        return datacenter;
	}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read; an empty file leaves globalParam as it is. More than 2
			// values overflow globalParam.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++)
			{
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile +"\n"
						 + "Placed normally in: " + root_path_directory + "input/" +"\n" + "Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile + 
					"\n" + "Placed in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
		
		// When modify is true, the first parameter drops by 0.05 and the second rises by 0.05, and
		// the file is rewritten, so the next read sees the shifted values.
		if(modify)
		{
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05) + ","
									+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {	e.printStackTrace();}
		}
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			// Both coefficient arrays hold 6 entries, so a line with more than 6 values throws.
			for (int i = 0; i < paramValue.length; i++)
			{
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			// The Gr file is read only when the Ga file opened successfully; the error messages
			// name the file that failed.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for (int i = 0; i < paramValue.length; i++)
			{
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile +"\n"
						 + "Placed normally in: " + root_path_directory + "input/" +"\n" + "Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile + 
					"\n" + "Placed in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
	}
	
	public static void writeStrategyTime(Double time)
	{
		DecimalFormatSymbols ds = new DecimalFormatSymbols();		
		ds.setDecimalSeparator('.');		
		// The decimal separator is forced to '.', whatever the default locale, so the CSV stays
		// parsable; values get at most 4 decimals.
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		
		String data = dft.format(time) + "\n";
		
	    try
	    {
	    	// The file is opened in append mode, so each run adds one line to the shared file.
	    	FileWriter fichier = new FileWriter(global_result_file + "_strat_time.csv", true);
	    	fichier.append(data);
	    	fichier.close();
	    }catch (IOException e)	{e.printStackTrace();} 
	}
}

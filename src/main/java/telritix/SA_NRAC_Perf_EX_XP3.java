package telritix;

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

public class SA_NRAC_Perf_EX_XP3 extends Experience3_Factory{
	public SA_NRAC_Perf_EX_XP3(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	
	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	public static HashMap<Integer, Integer> vmProfile = new HashMap<>();
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>();
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>();
	
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	public static void main(String[] args) {
		
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_3", "PerfEX");
		int i = 0;
		
		String[] valuesVariable = getOriginalVariables( root_path_directory,  original_file_name);
		experimentSetup(valuesVariable);
		
		// Profiles and GA parameters must be loaded before the loop, since every datacenter
		// receives these static tables.
		getEnergyProfils(root_path_directory,original_file_name);
		getPriceProfils(root_path_directory,original_file_name);
		
		try {
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory,strategyName,original_file_name);
		// The per-run result path is the global one with its prefix swapped, so both must follow
		// the "Global_Result_" naming.
		result_file = global_result_file.replaceAll("Global_Result_","Result_");
		updateVersionResultFile(result_file,valuesVariable);
		
		// Runs 0 to 24 each reinitialise CloudSim; an exception in one run is printed and the loop
		// moves on.
		for(i=0;i<25;i++){
			simulation(i);
		}
	}
	public static void simulation(int i) {
		try {
			System.out.println(i);
        	// First step: Initialize the CloudSim package. It should be called before creating any entities.
            int num_user = 1;   // number of grid users
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;  // mean trace events

            // Initialize the CloudSim library
            CloudSim.init(num_user, calendar, trace_flag);

            DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			// The VM-to-profile map is rebuilt each run from the current vmlist, before the
			// datacenter receives it.
			createVmProfile();
			// The network topology is only built on the first run
			if(i==0)createNetworkTopology();
	        // The run index is appended to the datacenter name and its result file, keeping the
	        // outputs of each run apart.
	        DatacenterEO dc = createDatacenter(strategyName,i);
	        
			addingFutureCloudlets(clBroker, broker, dc);
			CloudSim.startSimulation();
			// Statistics are written only after the simulation has stopped, so they cover the
			// whole run.
			CloudSim.stopSimulation();
			writeDatacenterStats(dc);
			// References are dropped and a collection requested so objects from one run do not
			// pile up over the 25 runs.
			broker = null;clBroker = null; dc = null;
			java.lang.Runtime.getRuntime().gc();
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	
	/**
	 * Does nothing.
	 * @param valuesVariable
	 */
	public static void getCoeffObjFun(String[] valuesVariable) {
		
	}
	
	
	/**
	 * Reads the energy profile files, taking the second column of each line,
	 * and stores the values in the ENERGY_PROFILS HashMap.
	 * @param new_root_path_directory
	 * @param new_original_file_name
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name)  {
		// The path is built from the static root_path_directory; the method parameters only appear
		// in error messages.
		original_profils_path_file = root_path_directory+"input/power_profils/";
		int profilId = 0;
		try {
			for(String file : energy_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

				String sCurrentLine;
				// Each energy profile holds at most 25 values, one per line, with the value in the
				// second comma-separated column; a 26th line overflows the array and a line
				// without a comma fails on parts[1].
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String[] parts = sCurrentLine.split(",");
					String varValues = parts[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				// Profile ids follow the order of energy_profils_files, 0 to 4, which must match
				// the indices produced by createVmProfile.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\n"
					+ "Placed normally in: "+new_root_path_directory+"\n"
							+ "Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\n"
					+ "Placed in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name)  {
		original_profils_path_file = root_path_directory+"input/price_profils/";
		int profilId = 0;
		try {
			for(String file : price_profils_files) {
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file+file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

				String sCurrentLine;
				// Price profiles hold at most 6 values; more lines overflow the array, fewer leave
				// trailing entries null.
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String[] parts = sCurrentLine.split(",");
					String varValues = parts[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\n"
					+ "Placed normally in: "+new_root_path_directory+"\n"
							+ "Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+"\n"
					+ "Placed in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	
	public static void createVmProfile() {
		for(Vm vm : vmlist) {
			int vmId = vm.getId();
			// Each VM takes a profile index in 0..4 from its region; floorMod keeps negative
			// regions in range, e.g. region -1 gives 4 and region 7 gives 2. The same map is sent
			// as both the energy and the price profile.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	/**
	 * Creates a list of files.
	 * @return File List
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile(){
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<>();

		//For each file to be simulated
		org.cloudbus.cloudsim.File file = null;
		int file_size = 0;
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// The midpoint is the rounded mean, e.g. min 1 and max 4 give 3.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
		for (int i = 0; i < NB_FILE; i++) {
			// Sizes rotate min, mid, max by index, so files 0, 3, 6 get FILE_SIZE_MIN and files 2,
			// 5, 8 get FILE_SIZE_MAX.
			file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			// File names are "rel" followed by a letter and a digit derived from the index
			try {
				// The letter cycles every 26 files and the digit advances once per 26, so index 27
				// gives "relBC".
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26),file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
			}
			// A file whose creation failed is still added as null, so list positions stay aligned
			// with the index.
			fileList.add(file);
		}

		return fileList;
	}
	
	public static DatacenterEO createDatacenter(String name, int run) {
        // Here are the steps needed to create a Datacenter:
        // We need to create a list to store the hosts. This list is passed to the DatacenterEO later.
        List<Host> hostList = new ArrayList<>();

        // In order to create a host, we need to specify:
        // 1. the number of PEs the host will contain + rating.
        // 2. the amount of RAM.
        // 3. the amount of storage and
        // 4. the amount of network bandwidth.
        int mips = VM_MIPS;
        int ram = HOST_RAM;
        long storage = HOST_HDD;
        int bw = VM_BW *VM_PER_HOST;

        // VM_COUNT is divided as a double before ceil, so 10 VMs at 4
        // per host build 3 hosts.
        for (int i=0;i<(int) Math.ceil((double) VM_COUNT/VM_PER_HOST);i++) {
             // our machine
            List<Pe> peList = new ArrayList<>();
            for(int j=0; j<VM_PER_HOST; j++){
            	// Each PE is rated at one VM's MIPS, VM_MIPS.
            	peList.add(new Pe(j, new PeProvisionerSimple(mips)));
            }

            // Create Host with its id and list of PEs and add them to the list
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


        // Then we need to use these characteristics to create the data center.
		String arch = "x86";                // system architecture
        String os = "Linux";                // operating system
        String vmm = "Xen";
        double time_zone = 10.0;            // time zone this resource located


        /*
         * In order to create a DatacenterEO, we need also to specify the cost of
         * using these resources.
         */
        double cost = 3.0;              // the cost of using processing in this resource
        double costPerMem = 0.05;       // the cost of using memory in this resource
        double costPerStorage = 0.001;  // the cost of using storage in this resource
        double costPerBw = 0.0;         // the cost of using bw in this resource

        // create a DatacenterCharacteristics object that stores the
        // properties of a data center: architecture, OS, list of
        // Machines, time zone and its price (G$/Pe time unit).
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

        // Finally, we need to create a DatacenterEO object.
        DatacenterEOSpea2FFNoBN datacenter = null;
        try {
            datacenter =
                    new DatacenterEOSpea2FFNoBN(
                            name+run,
                            characteristics,
                            new VmAllocationPolicySimple(hostList),
                            0,
                            VM_PER_HOST,
                            true,
                            result_file+"_"+run+".csv");
            
            //Setting the costs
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
            datacenter.sendVmPriceProfile(vmProfile);
            datacenter.setTempParamModif(globalParam);
            // The datacenter must be fully configured with costs, VMs and profiles before
            // dataReplicationHS runs, since that call places the replicas.
            datacenter.setPropECpower(0);
            
            // Time the data replication strategy and record it in seconds
            double beginTime = System.currentTimeMillis();
            datacenter.dataReplicationHS(vmlist, filelist);
            writeStrategyTime((System.currentTimeMillis()-beginTime)/1000);
        } catch (Exception e) {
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
			// An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			
			// Only the first line is read; it should carry at most two comma-separated values,
			// because globalParam has length 2.
			for(int i=0; i<paramValue.length;i++)globalParam[i] =Double.parseDouble( paramValue[i]); 
				
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+GaParamFile+"\n"
					+ "Placed normally in: "+root_path_directory+"input/"+"\n"
							+ "Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+GaParamFile+"\n"
					+ "Placed in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		// With modify set, the file is rewritten as first value minus 0.05 and second plus 0.05,
		// e.g. "0.5,0.5" becomes "0.45,0.55", so the next read sees shifted values.
		if(modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				// Overwrite the line with the shifted parameters
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+ Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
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
			// Each coefficient file gives one line of up to six values; an error in the first file
			// skips reading the second.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for(int i=0; i<paramValue.length;i++)coeffGaObjFun[i] =Double.parseDouble( paramValue[i]); 
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length;i++)coeffGrObjFun[i] =Double.parseDouble( paramValue[i]); 
			
				
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+currentFile+"\n"
					+ "Placed normally in: "+root_path_directory+"input/"+"\n"
							+ "Is not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+currentFile+"\n"
					+ "Placed in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	}
	
	public static void writeStrategyTime(Double time) {
    	DecimalFormatSymbols ds = new DecimalFormatSymbols();
    	ds.setDecimalSeparator('.');
    	// The decimal point is forced to '.' whatever the locale, so the CSV keeps commas as
    	// column separators; at most four decimals are written.
    	DecimalFormat dft = new DecimalFormat("####.####",ds);
    	String data = dft.format(time)+"\n";		
		try {
			// Append mode adds one line per run to the same file.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv",true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
	
	
}

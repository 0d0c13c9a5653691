package ixtetec;

import EvdeZa.DatacenterE2ARSCorrWD;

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

public class SA_NRAC_E2ARSWD_XP4 extends Experience4_Factory {

	public SA_NRAC_E2ARSWD_XP4(String old_root_path_directory, String old_original_file_name, String strategyName) {
		super(old_root_path_directory, old_original_file_name, strategyName);
	}

	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];

	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6]; //numb of characteristics of AG solution

	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6]; //numb of characteristics of global Datacenter

	public static void main(String[] args) {

        String old_root_path_directory = System.getProperty("user.dir") + "/experience/";
		
		String old_original_file_name = "Var_XP_4";
		String strategyName = "E2ARSWD_XP4";

		new ExperimentTemplate(old_root_path_directory, old_original_file_name, strategyName);
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		
    	/** Experiment Setup Informations */
    	experimentSetup(valuesVariable);
    	/** Energy Profils */
    	getEnergyProfils(root_path_directory, original_file_name);
    	/** Electricity Pricing Profils */
    	getPriceProfils(root_path_directory, original_file_name);
    	/** Genetic Algorithm parameters */
    	try {
			// false keeps the parameter file unchanged between executions.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    	/** Distribution Law File Informations and file generation */
    	System.out.println("Starting Exemple File Management");
    	fileManagement();
    	/** Parameterize the Result File */
    	updateVersionResultFile(result_file, valuesVariable);

    	// Five independent runs, each reinitialising CloudSim and writing its own result file.
    	for(int i=0; i<5; i++) {
    		simulation(i);
    	}
	}
        
    public static void simulation(int i){

        try {
            

        	System.out.println(i);
        	
            // First step: Initialize the CloudSim package. It should be called before creating any entities.
	        int num_user = 1;   // number of grid users
	        Calendar calendar = Calendar.getInstance();
	        boolean trace_flag = false;  // mean trace events

	        // Initialize the CloudSim library
	        CloudSim.init(num_user, calendar, trace_flag);
        
            // The run index is passed so each run gets its own broker and datacenter name and
            // result file.
            DatacenterBrokerEO broker = createBroker("Final_Broker", i); //Create the Cloudlet broker per client
            
            // Set up the cloudlet distributions
            CloudletFileBrokerEO clBroker = setupDistributions(broker);

            // Must run after the VMs are set up and before createDatacenter, which sends vmProfile
            // to the datacenter.
            createVmProfile();
            
            // Second step: Create Datacenters
            //Datacenters are the resource providers in CloudSim. We need at list one of them to run the broker
            if(i==0)
            	createNetworkTopology();
            DatacenterEO datacenter = createDatacenter(strategyName, i);

            // Schedule the future cloudlets
            addingFutureCloudlets(clBroker, broker, datacenter);

            // Fifth step: Starts the simulation
            CloudSim.startSimulation();
            CloudSim.stopSimulation();            

            /** Printing results informations */
            writeDatacenterStats(datacenter);
	    	
            // References are dropped before the explicit gc so the next run starts with less
            // memory held.
            broker = null;
            clBroker = null;
            datacenter = null;
	    	
            /** Garbage Collector */
            Runtime.getRuntime().gc();

        } catch (Exception e) {
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }

    }

	public static void getCoeffObjFun(String[] values) {
	
	}

    public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>();
    public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
    
    
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory+"input/power_profils/";
		int l = 0;
		try {
			for (String file : energy_profils_files) {
              	int i = 0;
				// Read the current line in the original variables file
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// A power profile must have at most 25 lines, and a price profile at most 6 below;
				// more lines overflow the array, and fewer leave null entries.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String[] current_variables = sCurrentLine.split(",");
					// Only the second comma-separated column is read; a line without a comma
					// throws ArrayIndexOutOfBoundsException, which neither catch block handles.
					String varValues = current_variables[1];
					energyValues[i]=Double.parseDouble(varValues);
					i++;
				}
				original_buffered_reader.close();
				// Profiles are keyed 0..4 in the order of energy_profils_files, the same range
				// createVmProfile produces.
				ENERGY_PROFILS.put(l,energyValues);
				l++;
			}
		} catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + new_original_file_name + "\n" + "Placed normally in: " + new_root_path_directory + "\n" + "Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\n" + "Placed in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}

    public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>();
    public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
    
    
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory+"input/price_profils/";
		int l = 0;
		try {
			for (String file : price_profils_files) {
              	int i = 0;
				// Read the current line in the original variables file
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String[] current_variables = sCurrentLine.split(",");
					String varValues = current_variables[1];
					priceValues[i]=Double.parseDouble(varValues);
					i++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(l,priceValues);
				l++;
			}
		} catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + new_original_file_name + "\n" + "Placed normally in: " + new_root_path_directory + "\n" + "Is not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name + "\n" + "Placed in: " + new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer,Integer>();//Associer a chaque vm un profile d'energie

	public static void createVmProfile(){
		int vmId, chosenProfile;
		// Every VM is put again on each call, so later runs overwrite earlier entries for the same
		// id.
		for(Vm vm: vmlist) {
			vmId = vm.getId();
			// The region is wrapped with floorMod over the five profile files, so a negative or
			// large region still maps to 0..4; the same index is later sent as both energy and
			// price profile.
			chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	protected static List<org.cloudbus.cloudsim.File> createFile() {

        List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
        String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        
        // The midpoint is the rounded mean, so an odd sum is rounded up.
        int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
        
        for(int i=0; i<NB_FILE; i++){
        	// Sizes cycle min, mid, max: with min 10 and max 30, files 0,1,2,3 get 10,20,30,10.
        	int file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
        	org.cloudbus.cloudsim.File file = null;
			try {
				// Names are "rel" plus a letter and a digit, e.g. i=27 gives "relB1" and i=260
				// gives "relA10".
				file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i%26) + Math.floorDiv(i,26), file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			}
            fileList.add(file);
        }
        return fileList;
    }
	
	public static DatacenterEO createDatacenter(String name, int run) {

	    // Here are the steps needed to create a PowerDatacenter:
	    // 1. We need to create a list to store one or more
	    //    Machines
	    List<Host> hostList = new ArrayList<Host>();

	    // 2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
	    //    create a list to store these PEs before creating
	    //    a Machine.
	    // 3. Create PEs and add these into the list (one PE per VM slot).

        int mips = VM_MIPS;
        int ram = HOST_RAM;
        long storage = HOST_HDD;
        int bw = VM_BW * VM_PER_HOST;
        
        double time_zone = 10.0;         // time zone this resource located
        double cost = 3.0;              // the cost of using processing in this resource
        double costPerMem = 0.05;		// the cost of using memory in this resource
        double costPerStorage = 0.001;	// the cost of using storage in this resource
        double costPerBw = 0.0;         // the cost of using bw in this resource


        // VM_COUNT is divided as a double before ceil, so it rounds up: 10 VMs
        // with 3 per host gives 4 hosts.
        for(int i=0;i<(int)Math.ceil((double) VM_COUNT/VM_PER_HOST);i++){
            
            List<Pe> peList = new ArrayList<Pe>();

			for(int j=0;j<VM_PER_HOST;j++){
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

	    // 5. Create a DatacenterCharacteristics object that stores the
	    //    properties of a data center: architecture, OS, list of
	    //    Machines, allocation policy: time- or space- shared, time zone
	    //    and its price (G$/Pe time unit).
	    String arch = "x86";      // system architecture
	    String os = "Linux";          // operating system
	    String vmm = "Xen";
	    

	    DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
	    		arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
	    
	    
	    // 6. Finally, we need to create a PowerDatacenter object.
	    DatacenterE2ARSCorrWD datacenter = null;
		try {
			// Each run writes to its own result file, suffixed with the run index, e.g. "_2.csv".
			datacenter = new DatacenterE2ARSCorrWD(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, result_file+"_"+run+".csv");
		    
            datacenter.setResponseTimeSLO(RESP_TIME_SLO);
            datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
            datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
            datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
            datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
            datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
            datacenter.setExecutionCost(EXEC_COST);
            datacenter.setRevenue(REVENUE);
            
            // VMs and profiles are sent before replication runs, since dataReplicationHS works on
            // the same vmlist and filelist.
            datacenter.sendVms(vmlist);
            
            datacenter.sendEnergyProfils(ENERGY_PROFILS);
            datacenter.sendVmEnergyProfile(vmProfile);
            
            datacenter.sendPriceProfils(PRICE_PROFILS);
            datacenter.sendVmPriceProfile(vmProfile);
            

            // globalParam must already be loaded by getGaParam, otherwise it stays at zeros.
            datacenter.setTempParamModif(globalParam);
            datacenter.setPropECpower((float)0.5);
            datacenter.setFFNoBnProp((float)0.0625);
            
            // Only the replication step is timed; the value is written in seconds.
            double begintime = System.currentTimeMillis();
            datacenter.dataReplicationHS(vmlist, filelist);
            double endtime = System.currentTimeMillis();
            double stratTime = endtime-begintime;
            writeStrategyTime((stratTime)/1000.0);

        } catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	
	    return datacenter;
	}
	
    
    private static void getGaParam(boolean modify) throws FileNotFoundException{		 
			String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
			String[] paramValue;
            try {
				// Read the current line in the original variables file
				FileReader original_variable_reader = new FileReader(new File(GaParamFile));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				// Only the first line is read; an empty file leaves globalParam as it is. More than two
				// values overflow globalParam.
				String paramValueLine = original_buffered_reader.readLine();
				paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
				original_buffered_reader.close();
				for(int i=0;i<paramValue.length;i++)
					globalParam[i] = Double.parseDouble(paramValue[i]);

            } catch (FileNotFoundException e) {
                System.out.println("Original Variable File: " + GaParamFile + "\n" + "Placed normally in: " + root_path_directory+"input/" + "\n" + "Is not found");
                e.printStackTrace();
            } catch (IOException e) {
                System.out.println("Cannot access to the file:" + GaParamFile + "\n" + "Placed in: " + root_path_directory+"input/");
                e.printStackTrace();
            }
			// With modify set, the file is overwritten with the first value lowered by 0.05 and
			// the second raised by 0.05, e.g. "0.5,0.5" becomes "0.45,0.55"; the values used in
			// this run stay unchanged.
			if(modify) {
	    		try {
	    	    	FileWriter paramModifier = new FileWriter(GaParamFile, false);//false to overwrite
	    			paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
	    			paramModifier.close();
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}			
			}
	} 
	
    private static void getcoeffObjFun() throws FileNotFoundException{		 
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		String[] paramValue;
        try {
			// Read the current line in the original variables file
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Each coefficient file must hold its values on the first line, at most six of them.
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0;i<paramValue.length;i++)
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			
			// Read the current line in the original variables file
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0;i<paramValue.length;i++)
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);

        } catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + currentFile + "\n" + "Placed normally in: " + root_path_directory+"input/" + "\n" + "Is not found");
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("Cannot access to the file:" + currentFile + "\n" + "Placed in: " + root_path_directory+"input/");
            e.printStackTrace();
        }
	} 
	
	public static void writeStrategyTime(Double time) { 
        DecimalFormatSymbols ds = new DecimalFormatSymbols();
        // The dot is forced as separator so the CSV stays readable whatever the default locale.
        ds.setDecimalSeparator('.');
        // Up to four decimals are kept; e.g. 1.23456 s is written as "1.2346".
        DecimalFormat dft = new DecimalFormat("####.####",ds);
		String data = dft.format(time) + "\n";
		try {
	    	// Appends one line per run, so the file gathers the timings of all runs.
	    	FileWriter file = new FileWriter(global_result_file+"_strat_time.csv", true);//true to append
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


}

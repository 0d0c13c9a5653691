package caldadex;

import ValtaTro.DatacenterCorrRegWD;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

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

import torriLor.DatacenterSLO;

public class SA_NRAC_CorrRegWD_XP1 extends Experience1_Factory{

	public SA_NRAC_CorrRegWD_XP1(String root_path_directory, String original_file_name,String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
		
	}

	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	public static HashMap<Integer,Integer> vmProfile = new HashMap<Integer,Integer>();
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>(); // Profile id -> power consumption values read from the profile file
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>(); // Profile id -> price values read from the profile file
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	public static void main(String[] args) {
		
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_1", "CorrRegWD_XP1");

		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		
		experimentSetup(valuesVariable);
		
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try {
			getGaParam(false); // true would also write shifted parameter values back to the file
			getcoeffObjFun();  // To set the coefficients of the 2 obj functions
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        System.out.println("Starting Exemple File Management");
        fileManagement();

        updateVersionResultFile(result_file, valuesVariable);
		
		int i = 0;
        // Runs are indexed 0..4. The index is part of the broker name, the datacenter name and the
        // result file suffix.
        for (i=0; i< 5 ;i++) {
            simulation(i);
        }
	}
	
	/**
     * function commanding the simulation.
     */
    public static void simulation(int i) {
        try {

            System.out.println(i);
            int num_user = 1;
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;

            // init resets CloudSim's global state for this run. It must come before the broker and
            // datacenter are created, because they register as entities of the current simulation.
            CloudSim.init(num_user, calendar, trace_flag);
            DatacenterBrokerEO broker = createBroker("Final_Broker", i);
            CloudletFileBrokerEO clBroker = setupDistributions(broker);
           
            createVmProfile();

            // The network topology is built on the first run only. Later runs reuse it.
            if(i==0)
            {createNetworkTopology();}
            
            // Create datacenter
            DatacenterSLO datacenter = createDatacenter(strategyName, i);
            // Future cloudlets are scheduled before startSimulation, so their events exist when
            // the clock starts.
            addingFutureCloudlets(clBroker, broker, datacenter);
            
            // Start simulation
            CloudSim.startSimulation();
            CloudSim.stopSimulation();
            // Stats are written after stopSimulation, once all events have been processed.
            writeDatacenterStats(datacenter);

            // Set the broker and other objects to null to allow the Java Garbage Collector to delete them
            broker = null;
            clBroker = null;
            datacenter = null;
            
            // This only requests collection between runs so that the previous run's objects can be
            // reclaimed.
            Runtime.getRuntime().gc();

        } catch (Exception e) {
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
    }

	/**
	 * The body is empty. main calls getcoeffObjFun instead.
	 */
	public static void getCoeffObjFun(String[] valuesVariable) 
	{
	
	}


    /*
	 * READ THE DC ENERGY PROFILS FROM FILE 
	 * input :  power_profil_?.csv  
	 * output : HashMap<Integer,Double[]> ENERGY_PROFILS
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name)  {

		// The path comes from the static root_path_directory. The two parameters appear only in
		// the error messages.
		original_profils_path_file = root_path_directory + "input/power_profils/";
        
		int profilId = 0;
		
        try {			
        	for ( String file : energy_profils_files) 
            {
        		int valueIndex = 0;
        		String profil_path_file = original_profils_path_file + file;
        		FileReader original_variable_reader = new FileReader(new File(profil_path_file));                        
        		BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

                String sCurrentLine;
                // Each power profile file must have at most 25 lines, or the write below throws
                // ArrayIndexOutOfBoundsException. Fewer lines leave the trailing slots null.
                Double[] energyValues = new Double[25];
                while ((sCurrentLine = original_buffered_reader.readLine()) != null)   	       
                {
                	// Only the second comma-separated column is kept. A line without a comma
                	// throws ArrayIndexOutOfBoundsException, which the catches below do not
                	// handle.
                	String varValues = sCurrentLine.split(",")[1]; 
                	energyValues[valueIndex] = Double.parseDouble(varValues);
                	valueIndex++;
                }
                original_buffered_reader.close();

                // Profile ids follow the order of energy_profils_files, so id 0 is
                // power_profil_1.csv and id 4 is power_profil_5.csv.
                ENERGY_PROFILS.put(profilId, energyValues);
                profilId ++;
            }

        } catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + new_original_file_name + "\n" +
                    "Placed normally in: " + new_root_path_directory + "\n" + "Is not found");
            throw new RuntimeException(e);
        } catch (IOException e) {
            System.out.println("Cannot access to the file:" + new_original_file_name + "\n" +
                    "Placed in: " + new_root_path_directory);
            e.printStackTrace();
        }
        return;
	}


	/*
	 * READ THE DC PRICE PROFIL FROM FILE 
	 * input :  price_profil_?.csv  
	 * output : HashMap<Integer,Double[]> PRICE_PROFILS
	 */
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name)  {

		original_profils_path_file = root_path_directory + "input/price_profils/";
        
		int profilId = 0;
		
        try {			
        	for ( String file : price_profils_files) 
            {
        		int valueIndex = 0;
        		String profil_path_file = original_profils_path_file + file;
        		FileReader original_variable_reader = new FileReader(new File(profil_path_file));                        
        		BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

                String sCurrentLine;
                // Each price profile file must have at most 6 lines. Missing lines leave null
                // slots.
                Double[] priceValues = new Double[6];
                while ((sCurrentLine = original_buffered_reader.readLine()) != null)   	       
                {
                	String varValues = sCurrentLine.split(",")[1]; 
                	priceValues[valueIndex] = Double.parseDouble(varValues);
                	valueIndex++;
                }
                original_buffered_reader.close();

                // Ids follow the order of price_profils_files, which matches the energy ids and
                // the range that createVmProfile produces.
                PRICE_PROFILS.put(profilId, priceValues);
                profilId ++;
            }

        } catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + new_original_file_name + "\n" +
                    "Placed normally in: " + new_root_path_directory + "\n" + "Is not found");
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("Cannot access to the file:" + new_original_file_name + "\n" +
                    "Placed in: " + new_root_path_directory);
            e.printStackTrace();
        }
        return;
	}

	/* Assigns each VM a profile id derived from its region */
    public static void createVmProfile() 
    {
    	for(Vm vm : vmlist) 
    	{
    		int vmId = vm.getId();
    		// floorMod keeps the profile id in 0..4 even for a negative region, unlike %. For
    		// example, region 7 gives 2 and region -1 gives 4.
    		int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);// init from region
    		// Entries are keyed by VM id and overwritten on every run, so the map always reflects
    		// the current vmlist regions.
    		vmProfile.put(vmId, chosenProfile);
    	}

    }


    protected static List<org.cloudbus.cloudsim.File> createFile() {

        List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
        String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int[] sizeFileList = {FILE_SIZE_MIN , Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
        int file_size;
        for (int i = 0; i< NB_FILE; i++) {
            // File sizes cycle through minimum, middle and maximum. For example, i=4 gives index
            // 1, the middle size.
            file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];

            org.cloudbus.cloudsim.File file = null;
            try {
                // Names are "rel" plus a letter plus a digit. For example, i=27 gives "relB1".
                // From the 261st file on, relA10.
                file = new org.cloudbus.cloudsim.File("rel" + Lettres.charAt(i%26)+Math.floorDiv(i,26), file_size);
            } catch (ParameterException e) {
                e.printStackTrace();
            }

            // When the File constructor throws, null is still added, so the list length always
            // equals NB_FILE.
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
     * @return the SLO datacenter
     */
    public static DatacenterSLO createDatacenter(String name, int run) {

        // 1. We need to create a list to store one or more
        //    Machines
        List<Host> hostList = new ArrayList<Host>();

        // Each PE gets the MIPS of one VM, and each host has VM_PER_HOST such PEs.
        int mips = VM_MIPS;
        int ram = HOST_RAM; //host memory (MB)
        long storage = HOST_HDD; //host storage (MB)
        // Host bandwidth is sized so that VM_PER_HOST VMs at VM_BW each fit on one host.
        int bw = VM_BW*VM_PER_HOST;

        /**
         * 2. Creating one host per VM_PER_HOST VMs, each host with VM_PER_HOST PEs
         */
        for (int i = 0; i < Math.ceil((double) VM_COUNT/VM_PER_HOST); i++)
        {
        	List<Pe> peList = new ArrayList<Pe>();
            // PE ids restart at 0 on every host. They are unique only within a host.
            for (int j = 0; j < VM_PER_HOST; j++)
            {
                //  Here we set the CPU power of one PE (one VM's MIPS)
                peList.add(new Pe(j, new PeProvisionerSimple(mips)));
            }
            hostList.add(new Host(i,new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage,
                    peList, new VmSchedulerTimeShared(peList)));
        }


        // 4. Create Datacenter Characteristics object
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

        // 5. Finally, we need to create the datacenter object.
        DatacenterCorrRegWD datacenter = null;
        try {
            // The datacenter name and result file carry the run index. For example, run 2 writes
            // to result_file + "_2.csv".
            datacenter = new DatacenterCorrRegWD(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0 ,VM_PER_HOST, true, result_file+"_"+run+".csv");
            datacenter.setResponseTimeSLO(RESP_TIME_SLO);
            datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
            datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
            datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
            datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
            datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
            datacenter.setExecutionCost(EXEC_COST);
            datacenter.setRevenue(REVENUE);

            // VMs are sent before the profile maps, which are keyed by the same VM ids.
            datacenter.sendVms(vmlist);

            datacenter.sendEnergyProfils(ENERGY_PROFILS);
            // The same VM-to-profile map serves both energy and price lookups, so a VM's energy
            // profile index always equals its price profile index.
            datacenter.sendVmEnergyProfile(vmProfile);

            datacenter.sendPriceProfils(PRICE_PROFILS);
            datacenter.sendVmPriceProfile(vmProfile);          

            // globalParam holds the values loaded by getGaParam in main, before any shift was
            // written back.
            datacenter.setTempParamModif(globalParam);
            
            datacenter.setPropECpower(0.5f);
            
            // Replication places the files from filelist using the same vmlist that was just sent.
            datacenter.dataReplicationHS(vmlist, filelist);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return datacenter;

    }
    
    /*
     * READ VARIOUS PARAM FOR GA or GR HEURISTIC
     * input :  tempParamGaFile = "optiParam/param.csv" default
     * output : globalParam
     */
  	private static void getGaParam(boolean modify) throws FileNotFoundException {

  		// Défini le chemin d'accès au fichier contenant la "recette généré" par l'optimisation
  		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;

  		String[] paramValue;

  		try {			

  			FileReader original_variable_reader = new FileReader(new File(GaParamFile));                        
  			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

  			// Only the first line is read. An empty file leaves globalParam as it is. More than 2
  			// values overflow globalParam.
  			String paramValueLine = original_buffered_reader.readLine();
  			original_buffered_reader.close();
  			paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
  			for(int i = 0; i<paramValue.length;i++)
  			{
  				globalParam[i] = Double.parseDouble(paramValue[i]);
  			}

  		} catch (FileNotFoundException e) {
  			System.out.println("Original Variable File: " + GaParamFile + "\n" +
  					"Placed normally in: " + root_path_directory + "input/" + "\n" + "Is not found");
  			e.printStackTrace();
  		} catch (IOException e) {
  			System.out.println("Cannot access to the file:" + GaParamFile + "\n" +
  					"Placed in: " + root_path_directory + "input/");
  			e.printStackTrace();
  		}
  		
  		// Write the shifted parameters back to the file
  		if(modify) 
  		{
  			try {
  				// The false flag truncates the file, replacing the whole line rather than
  				// appending a second one.
  				FileWriter paramModifier = new FileWriter(GaParamFile,false);
  				
  				// Both shifted values are computed from what was just read, so this run still uses
  				// the unshifted globalParam. For example, 0.60,0.30 is stored as 0.55,0.35.
  				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));

  				paramModifier.close();

  			} catch (IOException e) {

  				e.printStackTrace();
  			}			

  		}

  		return;
  	}

    /*
     * READ HEURISTIC OBJ FUNCTION COEFF FROM FILE
     * output : coeffGaObjFun and coeffGrObjFun
     */
  	private static void getcoeffObjFun() throws FileNotFoundException {

  		// Défini le chemin d'accès au fichier contenant la "recette généré" par l'optimisation
  		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
  		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
  		String currentFile = coeffGaFile;

  		String[] paramValue;

  		try {			

  			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));                        
  			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

  			// Only the first line of each file is read. Up to 6 values fit in the coefficient
  			// arrays.
  			paramValue = original_buffered_reader.readLine().split(",");
  			original_buffered_reader.close();
  			for(int i = 0; i<paramValue.length;i++)
  			{
  				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
  			}

  			// The Gr file is read only after the Ga file was read successfully. An exception from
  			// the Ga file skips it.
  			currentFile = coeffGrFile;
  			original_variable_reader = new FileReader(new File(coeffGrFile));                        
  			original_buffered_reader = new BufferedReader(original_variable_reader);

  			paramValue = original_buffered_reader.readLine().split(",");
  			original_buffered_reader.close();
  			for(int i = 0; i<paramValue.length;i++)
  			{
  				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
  			}

  		} catch (FileNotFoundException e) {
  			System.out.println("Original Variable File: " + currentFile + "\n" +
  					"Placed normally in: " + root_path_directory + "input/" + "\n" + "Is not found");
  			e.printStackTrace();
  		} catch (IOException e) {
  			System.out.println("Cannot access to the file:" + currentFile + "\n" +
  					"Placed in: " + root_path_directory + "input/");
  			e.printStackTrace();
  		}
  		return;
  	}

}

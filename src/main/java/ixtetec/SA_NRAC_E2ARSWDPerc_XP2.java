package ixtetec;

import EvdeZa.DatacenterE2ARSCorrWDPerc;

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

/**
 *	SINGLE ALGORITHM simulation bootstrapper for the Experimentation 2 part 2
 */

public class SA_NRAC_E2ARSWDPerc_XP2 extends Experience2_Factory{

	public SA_NRAC_E2ARSWDPerc_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/* Profils file name and path */
	// ENERGY
	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	// PRICE
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	/* Profils and its related vms */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>(); // Map all VMs to their energy profiles => <Vm, Profil>
	// ENERGY
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>(); // Energy <ProfileId, EnergyConsumption in W/h>
	// PRICE
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>(); // Price <PriceId, Price in MImp>
	
	// F temp
	public static String tempParamGaFile = "optiParam/param.csv"; 
	public static double[] globalParam = new double[2]; 
	// coeff temp
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv"; 
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv"; 
	public static double[] coeffGrObjFun = new double[6];
	
	/** @param args the command line arguments */
	public static void main(String[] args){
	    /** Template setup **/
	    new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_2", "E2ARSWDPerc_XP2"); // "Var_XP_2": file with the experiences parameters
	    
	    /* Variables of the experiment */
	    int i = 0;
    	String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
	    experimentSetup(valuesVariable);
	    
	    
	    /* Profiles */
	    getEnergyProfils(root_path_directory, original_file_name);
	    getPriceProfils(root_path_directory, original_file_name);
	    
	    /* GA exclusive frequency turn back */
	    try {
			// False keeps the parameter file unchanged. A FileNotFoundException here also skips
			// loading the objective-function coefficients.
			getGaParam(false);
			/* Objective function coefficient*/
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	    
	    
	    System.out.println("Starting Example File Management");
	    fileManagement();
	    updateVersionResultFile(result_file, valuesVariable);
	    
		/* start the simulations */
		
	    
	    
	    for (i = 0; i <5; i++){
	    	simulation(i);
	    }
    }
	
    
    public static void simulation(int i) {
    	try { 
    		System.out.println(i);
    		int num_user = 1; 
    		Calendar calendar = Calendar.getInstance();
    		boolean trace_flag = false; 
    		// CloudSim.init is called once per run, resetting the simulation clock and entities so
    		// the five runs are independent.
    		CloudSim.init(num_user, calendar, trace_flag); //Initialize the CloudSim package
    		// First step: Create Broker
    		DatacenterBrokerEO broker = createBroker("Final_Broker", i);
    		// Seconde : creating File distributions
    		CloudletFileBrokerEO clBroker = setupDistributions(broker);
    		
    		// create VM profil before DC
    		createVmProfile();
    		
    		// Third step: Create one Datacenters (Clouds)
    		if(i == 0) {
    			createNetworkTopology(); // DC topology
    		}
    		DatacenterEO datacenter = createDatacenter(strategyName, i); 
    		
    		// Fourth step: Create users cloudlets
    		addingFutureCloudlets(clBroker, broker, datacenter);
    		// Fifth step: Starts the simulation
    		CloudSim.startSimulation();
    		// Sixth step: Stop the simulation
    		CloudSim.stopSimulation();
    		// Final step: Print results when simulation is over
    		writeDatacenterStats(datacenter);			
    		// References are dropped and gc is requested between runs so the previous run's
    		// datacenter does not stay in memory during the next one.
    		broker = null;
    		clBroker = null;
    		datacenter = null;
    		Runtime.getRuntime().gc();
    	}
    	catch (Exception e) {
    		// Any failure only aborts this run. main goes on to the next index.
    		e.printStackTrace();
    		Log.printLine("Unwanted errors happen");
    	}
    }
    
    
    public static void getCoeffObjFun(String[] valuesVariable) {
    	
    }
    
    public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
    	
        String profil_path_file;
        FileReader original_variable_reader;
        BufferedReader original_buffered_reader;
        String sCurrentLine;
    	original_profils_path_file = root_path_directory+"input/power_profils/";
    	int profilId = 0;
        try {
        	for(String file: energy_profils_files) {
        		int valueIndex = 0;
            	profil_path_file = original_profils_path_file + file;
                original_variable_reader = new FileReader(new File(profil_path_file));
                original_buffered_reader = new BufferedReader(original_variable_reader);
                // Each energy profile holds at most 25 values, one per CSV line taken from the
                // second column. A 26th line throws ArrayIndexOutOfBoundsException, and a line
                // without a comma throws on the split index.
                Double[] energyValues = new Double[25];
                while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
                	String varValues = sCurrentLine.split(",")[1];
                	// Double value of the range
                	
                	energyValues[valueIndex] = Double.parseDouble(varValues);
                	valueIndex++;
                }
                original_buffered_reader.close();
                // Profile ids are assigned from 0 in the array order of energy_profils_files, not
                // from the file names.
                ENERGY_PROFILS.put(profilId, energyValues);
                profilId++;
        	}
        } catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + new_original_file_name +
                    "\nPlaced normally in: " + new_root_path_directory +
                    "\nIs not found");

            e.printStackTrace();
            throw new RuntimeException(e);

        } catch (IOException e) {
            System.out.println("Cannot access to the file:" + new_original_file_name +
                    "\nPlaced in: " + new_root_path_directory);

            e.printStackTrace();
        }
    }
    
 public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
    	
        String profil_path_file;
        FileReader original_variable_reader;
        BufferedReader original_buffered_reader;
        String sCurrentLine;
    	original_profils_path_file = root_path_directory+"input/price_profils/";
    	int profilId = 0;
        try {
        	for(String file: price_profils_files) {
        		int valueIndex = 0;
            	profil_path_file = original_profils_path_file + file;
                original_variable_reader = new FileReader(new File(profil_path_file));
                original_buffered_reader = new BufferedReader(original_variable_reader);
                // Each price profile holds at most 6 values. Unfilled slots stay null when the
                // file has fewer lines.
                Double[] priceValues = new Double[6];
                while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
                	String varValues = sCurrentLine.split(",")[1];
                	// Double value of the range
                	
                	priceValues[valueIndex] = Double.parseDouble(varValues);
                	valueIndex++;
                }
                original_buffered_reader.close();
                PRICE_PROFILS.put(profilId, priceValues);
                profilId++;
        	}
        } catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + new_original_file_name +
                    "\nPlaced normally in: " + new_root_path_directory +
                    "\nIs not found");

            e.printStackTrace();
            throw new RuntimeException(e);

        } catch (IOException e) {
            System.out.println("Cannot access to the file:" + new_original_file_name +
                    "\nPlaced in: " + new_root_path_directory);

            e.printStackTrace();
        }
    }
    
    /**
     * Creates the map bewtween VMs and their Energy Profiles
     */
    public static void createVmProfile() {
		int vmId = 0, chosenProfile = 0;
    	for(Vm vm: vmlist) {
			vmId = vm.getId();
			
			// Profile index is the VM's region wrapped into 0..4 by floorMod, so negative regions
			// still map to a valid profile. The same index is later sent as both the energy and
			// the price profile of the VM, which requires both profile arrays to have the same
			// length.
			chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);

			vmProfile.put(vmId, chosenProfile);
    	}
    }
    /**
     * Prepare the file for the simulation, we create the a file a size between the minimum and maximum size values determined
     * 
     * @pre $none
     * @post $none
     */
    protected static List<org.cloudbus.cloudsim.File> createFile() {
        /** List that contains file **/
        List<org.cloudbus.cloudsim.File> filelist = new ArrayList<org.cloudbus.cloudsim.File>();
        String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"; // 26 => i mod 26	
        int file_size;
        org.cloudbus.cloudsim.File file;
        // The mid size is (MAX+MIN)/2, the rounded mean.
        int sizeFileList[] = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
        for(int i = 0; i < NB_FILE; i++) {
            // File sizes cycle min, mid, max, min, and so on. For example, min 100 and max 300
            // gives 100, 200, 300, 100.
            file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
            try {
                // File names are "rel" + letter + digit, for example i=27 gives "relB1" and
                // i=260 gives "relA10".
                file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26), file_size);
            } catch (ParameterException e) {
                // A file whose constructor throws ParameterException is still added as a null
                // entry, so the list length always equals NB_FILE.
                file = null;
                e.printStackTrace();
            }
            filelist.add(file);
        }
        return filelist;
    }
	
    
	public static DatacenterEO createDatacenter (String name, int run) {
		String fileName = "";
		/** Data center list */
		List<Host> hostList = new ArrayList<Host>();
		/** Process list (CPUs list)*/
		int mips = VM_MIPS; // per PE; the total power of a single host is equal to the ALL mips of VMs
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW*VM_PER_HOST;
        DatacenterCharacteristics characteristics;
        DatacenterE2ARSCorrWDPerc datacenter = null;
		/** Creating local variables **/
		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;		// the cost of using memory in this resource
		double costPerStorage = 0.001;	// the cost of using storage in this resource
		double costPerBw = 0.0;			// the cost of using bw in this resource
		
		/** Create the Hosts and their processes 
		 * + Set the right number of VMs in the simulation 
		 * Here we put 0 as a scheduling interval*/  
		for (int i = 0; i < (int)Math.ceil((double) VM_COUNT / VM_PER_HOST); i++) {
			List<Pe> peList = new ArrayList<Pe>();
			for (int j = 0; j < VM_PER_HOST; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw),
					storage, peList, new VmSchedulerTimeShared(peList)));
		}
		
		/** Create datacenter characteristics object */
		characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
		/** Create Datacenter*/
		try {
			//creating the datacenter
			fileName = result_file+"_"+run+".csv";
			// The run index is appended to both the datacenter name and the result file, so each
			// run writes to its own CSV.
			datacenter = new  DatacenterE2ARSCorrWDPerc (name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, VM_PER_HOST, true, fileName);
			// SLO
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			//add costs and revenues
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST); // select network inter link
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST); // select network intra link
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST); // select network intra link
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			
			// creating VMs and link between Cloudlets and VMs
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			// Coeff for parameters
			datacenter.setTempParamModif(globalParam);
			// EO_HS_Final
			/* Parameters man */
			// To decide the weight placed on EC => from 0 to 1 [Balance EC / EG]
			datacenter.setPropECpower(0.5f); // [propEC]
			// The cast binds to 1 before the division, so this is float division: 1/16 gives
			// 0.0625, not the integer 0.
			float fNoBnProp = (float) 1/16; // => 0.0625
			datacenter.setFFNoBnProp(fNoBnProp); // [fNoBnProp]
			//final proposal
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			double elapsedTime = System.currentTimeMillis() - beginTime;
			// The elapsed wall-clock time is converted from milliseconds to seconds before it is
			// written.
			writeStrategyTime(elapsedTime/1000.0);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return datacenter;
	}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		
		try {
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read. An empty file leaves globalParam as it is. More than 2
			// values overflow globalParam.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for(int i = 0; i<paramValue.length;i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} 
		catch (FileNotFoundException e) {
		    System.out.println("Original Variable File: " + GaParamFile +
		            "\nPlaced normally in: " + root_path_directory+"input/" +
		            "\nIs not found");

		    e.printStackTrace();

		} catch (IOException e) {
		    System.out.println("Cannot access to the file:" + GaParamFile +
		            "\nPlaced in: " + root_path_directory+"input/");

		    e.printStackTrace();
		}
		// With modify set, the file is rewritten with the first value lowered by 0.05 and the
		// second raised by 0.05. For example, "0.5,0.5" becomes "0.45,0.55". main passes false, so
		// the file is left unchanged.
		if (modify)
		{
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false); //rewrite the whole file
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05)); //coeff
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
			// Each coefficient file must have at most 6 comma-separated values on its first line.
			// The GA file is read fully before the GR file, so a failure on the GR file leaves the
			// GA coefficients loaded.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i = 0; i<paramValue.length;i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i = 0; i<paramValue.length;i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		} 
		catch (FileNotFoundException e) {
		    System.out.println("Original Variable File: " + currentFile +
		            "\nPlaced normally in: " + root_path_directory+"input/" +
		            "\nIs not found");

		    e.printStackTrace();

		} catch (IOException e) {
		    System.out.println("Cannot access to the file:" + currentFile +
		            "\nPlaced in: " + root_path_directory+"input/");

		    e.printStackTrace();
		}
	}
	
	public static void writeStrategyTime(Double time) {
		
		DecimalFormatSymbols ds = new DecimalFormatSymbols();		
		ds.setDecimalSeparator('.');
		// The decimal separator is forced to '.' so the CSV output does not depend on the locale.
		// At most 4 fraction digits are written, for example 1.23456 becomes "1.2346".
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		String data = dft.format(time) + "\n";
		
		try {
			// The file is opened in append mode, so each run adds one line to the same file.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv",true); //Add to existing file 
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

package caldadex;

import ValtaTro.DatacenterCorrReg;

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

public class SA_NRAC_CorrReg_XP2 extends Experience2_Factory{

	public SA_NRAC_CorrReg_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	public static String[] energy_profils_files = {
			"power_profil_1.csv",
			"power_profil_2.csv",
			"power_profil_3.csv",
			"power_profil_4.csv",
			"power_profil_5.csv"
			};
	public static String[] price_profils_files = {
			"price_profil_1.csv",
			"price_profil_2.csv",
			"price_profil_3.csv",
			"price_profil_4.csv",
			"price_profil_5.csv"
			};
	public static HashMap<Integer, Integer> vmProfile = new HashMap<>();
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<>();
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

    public static void main(String[] args) {
    	
    	new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_2", "CorrReg_XP2");
    	//get Original Variables Values
        int i=0;
        String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
        
        // environment specify with orginial variables
		experimentSetup(valuesVariable);

		// Get Energy Profils
		getEnergyProfils(root_path_directory,original_file_name);
		
		// Get Price Profils
		getPriceProfils(root_path_directory,original_file_name);
		try {
			// The read step runs with modify false, so the parameter file is left unchanged.
			getGaParam(false);
			// Both profile maps and coefficients must be loaded before simulation, since
			// createDatacenter hands over the maps at setup time.
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		// save the distributions in a file
        System.out.println("Starting Exemple File Management");        
    	fileManagement();
    	
    	updateVersionResultFile(result_file, valuesVariable);
        
        // Run the five simulations
        for(i=0;i<5;i++){
        	simulation(i);
        }
    }
    
    /**
     * Runs one full CloudSim simulation; i sets the broker and datacenter names and the result
     * file suffix, so each run writes its own CSV.
     */
    public static void simulation(int i) {
        try {
        	System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called before creating any entities.
			int num_user = 1;   // number of grid users
			// CloudSim.init resets the static simulation state, so every run builds a new broker
			// and datacenter.
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events
			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			// Called after setupDistributions and before createDatacenter, because it reads vmlist
			// and the datacenter then receives vmProfile.
			createVmProfile();
						
			// Third step: Create the Datacenters
			if(i==0) {
				createNetworkTopology();
			}
			
			DatacenterSLO datacenter = createDatacenter(strategyName,i);

			//fourth step: Add cloudlets to broker  in the future (by default current simulation time)
			addingFutureCloudlets(clBroker,broker,datacenter);

			// fifth step : Starts the simulation
			CloudSim.startSimulation();

			// final step: Print results when simulation is over
			//Fin de simulation
			CloudSim.stopSimulation();

			// Stats are written only after stopSimulation, so they cover the whole run.
			writeDatacenterStats(datacenter);
			
			
			//END of a simulation!!!
			//Remove the variables
			broker = null;
			clBroker = null;
			datacenter = null;
			// Any exception in a run is printed and the loop moves to the next run, so a failed
			// run leaves no result row but does not stop the others.
			Runtime.getRuntime().gc();

        } catch (Exception e) {
        	e.printStackTrace();
        	Log.printLine("Unwanted errors happen");
        }
    }
    
    public static void getCoeffObjFun(String[] valuesVariable) {
    }
	
    /**
     * Fills ENERGY_PROFILS with keys 0..4 in the order of energy_profils_files; the arguments are
     * used only in error messages.
     */
    public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
    	// The path is built from the static root_path_directory, not from the parameter.
    	original_profils_path_file = root_path_directory+"input/power_profils/";
    	String profil_path_file;
    	FileReader original_variable_reader;
    	BufferedReader original_buffered_reader ;
    	int valueIndex;
    	String sCurrentLine;
    	String[] linesValues;
    	String varValues;
    	int profilId = 0;
		try {
			for(String file: energy_profils_files) {
				valueIndex = 0;
				profil_path_file = original_profils_path_file+file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				// Each power profile holds at most 25 values, one per line; a 26th line throws
				// ArrayIndexOutOfBoundsException, and missing lines leave null entries.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null)
				{
					linesValues = sCurrentLine.split(",") ;
					// Only the second column is kept, so every line needs at least one comma; a
					// blank or one-column line throws ArrayIndexOutOfBoundsException.
					varValues = linesValues[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex ++;
				}
				original_buffered_reader.close();
				// Profile ids follow array order, so reordering the file names changes which VMs
				// get which profile.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId ++;
			}
		} catch (FileNotFoundException e) {
			System.out.println(
					"Original Variable File: "+new_original_file_name+
					"\nPlaced normally in: "+new_root_path_directory+
					"\nIs not found");
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println(
					"Cannot access to the file:"+new_original_file_name+
					"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
    }
    
    /**
     * Fills PRICE_PROFILS with keys 0..4 in the order of price_profils_files.
     */
    public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
    	original_profils_path_file = root_path_directory+"input/price_profils/";
    	String profil_path_file;
    	FileReader original_variable_reader;
    	BufferedReader original_buffered_reader ;
    	int valueIndex;
    	String sCurrentLine;
    	String[] linesValues;
    	String varValues;
    	int profilId = 0;
		try {
			for(String file: price_profils_files) {
				valueIndex = 0;
				profil_path_file = original_profils_path_file+file;
				original_variable_reader = new FileReader(new File(profil_path_file));
				original_buffered_reader = new BufferedReader(original_variable_reader);
				// Each price profile holds at most 6 values, one per line; a seventh line throws
				// ArrayIndexOutOfBoundsException, and missing lines leave null entries.
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null)
				{
					linesValues = sCurrentLine.split(",") ;
					varValues = linesValues[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex ++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId ++;
			}
		} catch (FileNotFoundException e) {
			System.out.println(
					"Original Variable File: "+new_original_file_name+
					"\nPlaced normally in: "+new_root_path_directory+
					"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println(
					"Cannot access to the file:"+new_original_file_name+
					"\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
    }
	
    public static void createVmProfile() {
    	int chosenProfile = 0;
    	int vmId = 0;
    	for (Vm vm: vmlist) {
    		vmId = vm.getId();
			// profile chosen from the VM's region
			chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			// The same map is later sent as both the energy and the price profile of each VM, so
			// both lists must keep the same length and order.
			vmProfile.put(vmId, chosenProfile);
		}
	}
    
	//Creating the specific executions files
	 protected static List<org.cloudbus.cloudsim.File> createFile() {
	        // Creates a container to store the file lists used
	        List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();

	        //Create a file list
	        String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	        // The mid size is the rounded average of min and max, e.g. 100 and 301 give 201.
	        int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
	        int j;
	        for (int i = 0; i<NB_FILE; i++) {
	        	// File sizes cycle min, mid, max, so file 4 gets the mid size.
	        	j = Math.floorMod(i,(sizeFileList.length));
	        	int file_size = sizeFileList[j];
	        	org.cloudbus.cloudsim.File file;
				try {
					// Names are a letter then a digit, e.g. file 27 is "relB1"; from the 261st
					// file on, relA10.
					file = new org.cloudbus.cloudsim.File(
							"rel"+Lettres.charAt(Math.floorMod(i,26))+
							Math.floorDiv(i,26),
						    file_size);
				} catch (ParameterException e) {
					// A file that fails to build is still added as null, so index i in the list
					// always matches file i.
					file = null;
					e.printStackTrace();
				}
				fileList.add(file);
	        }
	        
	        return fileList;
	 }
	 
	public static DatacenterSLO createDatacenter(String name, int run){

        // Here are the steps needed to create a datacenter:
        // 1. We need to create a list to store
        //    our machine
        List<Host> hostList = new ArrayList<Host>();

        // 2. A Machine contains one or more PEs or CPUs/Cores.
        List<Pe> peList;

        // 3. Create PEs and add these into a list.
        int mips = VM_MIPS;
        int ram = HOST_RAM; //host memory (MB)
        long storage = HOST_HDD; //host storage (MB)
        int bw = VM_BW*VM_PER_HOST; //Bandwidth

        // VM_COUNT is divided as a double before Math.ceil, so a remainder adds a host: with
        // VM_COUNT 10 and VM_PER_HOST 4 this builds 3 hosts.
        for (int i=0; i<(int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++){
        	peList = new ArrayList<Pe>();
        	for (int j=0; j<VM_PER_HOST; j++){
        		peList.add(new Pe(j, new PeProvisionerSimple(mips)));
        	}
        	hostList.add(new Host(
	                i,
	                new RamProvisionerSimple(ram),
	                new BwProvisionerSimple(bw),
	                storage,
	                peList,
	                new VmSchedulerTimeShared(peList)));
        }

        // 4. Create an object of DatacenterCharacteristics
        // to store the properties of a datacenter: architecture, OS, list of
        // Machines, allocation policy: time- or space-shared, time zone
        // and its price (G$/Pe time unit).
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
        DatacenterCorrReg datacenter = null;
        try {
            datacenter = new DatacenterCorrReg(
            		name+run,
                    characteristics,
                    new VmAllocationPolicySimple(hostList),
                    0,
                    VM_PER_HOST,
                    true,
                    result_file+"_"+run+".csv");
            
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
            datacenter.setPropECpower(0.5f);
            
            // Replication runs after the VMs are sent, since it places the files over vmlist.
            datacenter.dataReplicationHS(vmlist, filelist);
            
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return datacenter;
	}
	
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader ;
		//Reading Original Variable File
		try {
			//Original Variable
			original_variable_reader = new FileReader(new File(GaParamFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			
			String paramValueLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			for(int i=0; i<paramValue.length;i++) {
				// The first line must hold at most 2 values, or the write to globalParam
				// overflows; fewer values keep the earlier contents.
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println(
					"Original Variable File: "+GaParamFile+
					"\nPlaced normally in: "+root_path_directory+"input/"+
					"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println(
					"Cannot access to the file:"+GaParamFile+
					"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
		// The write happens even if the read failed, in which case it stores values built from
		// whatever globalParam held before.
		if(modify) {
			try {
			    FileWriter paramModifier = new FileWriter(GaParamFile, false);
				// With modify set, the file is rewritten as the first value minus 0.05 and the
				// second plus 0.05, e.g. "0.5,0.5" becomes "0.45,0.55", so each later run starts
				// from the shifted values.
				paramModifier.append(Double.toString(globalParam[0]-0.05) + ","+ Double.toString(globalParam[1]+0.05));
			    paramModifier.close();
			} catch(IOException e) {
			    e.printStackTrace();
			}
		}
	}

	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader ;
		//Reading Original Variable File
		try {
			//Ga File
			original_variable_reader = new FileReader(new File(coeffGaFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length;i++) {
				// Only the first line is read, and it must hold at most 6 coefficients.
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			//Gr File
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i=0; i<paramValue.length;i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}

		} catch (FileNotFoundException e) {
			System.out.println(
					"Original Variable File: "+currentFile+
					"\nPlaced normally in: "+root_path_directory+"input/"+
					"\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println(
					"Cannot access to the file:"+currentFile+
					"\nPlaced in: "+root_path_directory+"input/");
			e.printStackTrace();
		}
	}
	
}

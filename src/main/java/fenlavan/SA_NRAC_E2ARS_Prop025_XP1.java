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

public class SA_NRAC_E2ARS_Prop025_XP1 extends Experience1_Factory {

	public SA_NRAC_E2ARS_Prop025_XP1(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	// nom des fichiers stockant les profils energetiques
	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv",
			"power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	
	// nom des fichiers stockant les profils de prix energetique
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv",
			"price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	
	// designe les profils assignes aux vm
	public static HashMap<Integer, Integer> vmProfile = new HashMap<>();
	
	// hashmap utilise pour stocker les profils energetiques
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<>();
	
	// hashmap utilise pour stocker les profils de prix energetique
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<>();
		
	// variable permettant de recuperer les parametre
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2]; 

	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6]; 

	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6]; 
	
	
	public static void main(String[] args) {
		
		new ExperimentTemplate(System.getProperty("user.dir") + "/experience/", "Var_XP_1", "E2ARS8N");
		int run = 0;
		
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		
		experimentSetup(valuesVariable);

		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);

		try {
			// false means the parameter file is only read; true would also write back the first
			// value minus 0.05 and the second plus 0.05.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		System.out.println("Starting Exemple File Management");
		
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);

		// The per-run result file name is taken from the global one, and createDatacenter adds
		// "_<run>.csv" to it.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		
		updateVersionResultFile(result_file, valuesVariable);

		
		// 25 independent runs; each one writes its own result file suffixed with the run number.
		while(run < 25) {
			simulation(run);
			run ++;
		}
	}
	
	public static void simulation(int run) {
	
		try {
			System.out.println(run);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			// creation of the broker
			DatacenterBrokerEO broker = createBroker("Final_Broker", run);
			
			// creation of the cloudlets broker
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			// distribution des profils
			createVmProfile();

			// The network topology is built once and reused by every later run; only the broker,
			// cloudlets, profiles and datacenter are rebuilt each run.
			if(run == 0) {
				// creation des regions
				createNetworkTopology(); 
			}
			
			// creation of the Datacenter
			DatacenterEO datacenter = createDatacenter(strategyName, run);			

			// ajout des taches au broker
			addingFutureCloudlets(clBroker, broker, datacenter);
			

			// Starts the simulation
			CloudSim.startSimulation();

			CloudSim.stopSimulation();

			writeDatacenterStats(datacenter);
			
			// Dropping the references before gc lets the previous run's datacenter be collected
			// before the next of the 25 runs starts.
			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	} 
	
	public static void getCoeffObjFun(String[] valuesVariable) {
	}
	
	//*****************************************************************************//
	// GESTION DES PROFILS ENERGETIQUES///////
	// fonction chargeant chaque fichier de profil energetique dans ENERGY_PROFILS
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		
		// Uses the static root path, not the parameter; the parameters only appear in the error
		// messages.
		original_profils_path_file = root_path_directory + "input/power_profils/";
		int profilId = 0;
		
		try {
			
			for (String file : energy_profils_files) {
				int valueIndex = 0;
				
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
	            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

	            String sCurrentLine = null;
	            String varValues = null;
		        // Each power profile file holds at most 25 lines, one value per line; a 26th line
		        // throws ArrayIndexOutOfBoundsException, which none of the catch blocks here
		        // handles, and missing lines leave trailing null entries.
		        Double[] energyValues = new Double[25];
	            while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
	            	// Only the second comma-separated column is kept; a line with no comma throws
	            	// ArrayIndexOutOfBoundsException and a header line throws
	            	// NumberFormatException.
	            	varValues = sCurrentLine.split(",")[1];
	            	energyValues[valueIndex] = Double.parseDouble(varValues);
	            	valueIndex ++ ;
	            }
	            original_buffered_reader.close();
	            // Profile ids are positions in the file array (0..4), which matches the 0..4 range
	            // produced by createVmProfile; a file that fails to open stops the run.
	            ENERGY_PROFILS.put(profilId, energyValues);
	            profilId ++;
			}
		       	
        } catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\n" 
        			+ "Placed normally in: " + new_root_path_directory + "\n"
        			+ "Is not found"); 
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
            System.out.println("Cannot access to the file:" + new_original_file_name + "\n"
            		+ "Placed in: " + new_root_path_directory);
            e.printStackTrace();
            throw new RuntimeException(e);
        }    
	}

	//*****************************************************************************//
	// GESTION DES PROFILS DE PRIX///////
	// fonction chargeant chaque fichier de profil de prix dans PRICE_PROFILS
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		
		original_profils_path_file = root_path_directory + "input/price_profils/";
		int profilId = 0;
		
		try {
			
			for (String file : price_profils_files) {
				int valueIndex = 0;
				
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
	            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

	            String sCurrentLine = null;
	            String varValues = null;
		        // Each price profile file holds at most 6 lines; a 7th line overflows this array,
		        // and fewer lines leave nulls at the end.
		        Double[] priceValues = new Double[6];
	            while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
	            	varValues = sCurrentLine.split(",")[1];
	            	priceValues[valueIndex] = Double.parseDouble(varValues);
	            	valueIndex ++ ;
	            }
	            original_buffered_reader.close();
	            PRICE_PROFILS.put(profilId, priceValues);
	            profilId ++;
			}
		       	
        } catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name + "\n" 
        			+ "Placed normally in: " + new_root_path_directory + "\n"
        			+ "Is not found"); 
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
            System.out.println("Cannot access to the file:" + new_original_file_name + "\n"
            		+ "Placed in: " + new_root_path_directory);
            e.printStackTrace();
            throw new RuntimeException(e);
        }    
	}
	
	// fonction de distribution des profils aux vm
	public static void createVmProfile() {
		int vmId;
		int chosenProfile;
		for(Vm vm : vmlist) {
			vmId = vm.getId();
			// Profile index is the VM region modulo the number of profile files, so with 5 files
			// region 7 gets profile 2; floorMod keeps a negative region in 0..4 where % would give
			// a negative key.
			chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	//*****************************************************************************//
	
	////////////////////// DATA CENTER  //////////////////////

	/** Creates the file **/
	protected static List<org.cloudbus.cloudsim.File> createFile() {

		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();

		// file list of different size (min, max, avg)
		int[] sizeFileList = { FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN) / 2.0f), FILE_SIZE_MAX };
		
		for (int f = 0; f < NB_FILE; f++) {
			int file_size = sizeFileList[Math.floorMod(f, sizeFileList.length)];// create file of different sizes
			
			org.cloudbus.cloudsim.File file = null;
			
			try {
				file = new org.cloudbus.cloudsim.File(createFilename(f), file_size);
			} catch (ParameterException e) {
				// A file whose constructor fails still adds a null entry, so the list always has
				// NB_FILE elements.
				file = null;
				e.printStackTrace();
			}	 	

			fileList.add(file);
		}

		return fileList;
	}

	/** Creates the datacenter. **/
	public static DatacenterEO createDatacenter(String name, int run) {

		// Create Hosts with its id and list of PEs and add them to the list
		// of machines
		List<Host> hostList = new ArrayList<Host>();

		// Each PE carries one VM's MIPS (VM_MIPS), and the
		// host has VM_PER_HOST PEs.
		int mips = VM_MIPS;

		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW * VM_PER_HOST;

		boolean dataIntensive = true;

		// Create Machine with its id and list of PEs and add them to the list
		// of Machines
		double costPerBw = 0.0;
		// VM_COUNT is divided as a double before Math.ceil, so a remainder rounds up;
		// for example 10 VMs at 4 per host gives 3 hosts.
		for (int i = 0; i < (int) Math.ceil((double) VM_COUNT / VM_PER_HOST); i++) {
			List<Pe> peList = new ArrayList<Pe>();

			for (int j = 0; j < VM_PER_HOST; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}

			hostList.add(

					new Host(i,

							new RamProvisionerSimple(ram),

							new BwProvisionerSimple(bw),

							storage, peList, new VmSchedulerTimeShared(peList)

					)

			); // This is our machine

		}

		String arch = "x86"; // System architecture
		String os = "Linux"; // Operating system
		String vmm = "Xen";
		double time_zone = 10.0; // time zone this resource located
		double cost = 3.0; // the cost of using processing in this resource
		double costPerMem = 0.05; // the cost of using memory in this resource
		double costPerStorage = 0.001; // the cost of using storage in this
		// resource
		costPerBw = 0.0; // the cost of using bw in this resource

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone,
				cost, costPerMem, costPerStorage, costPerBw);

		// Create Datacenter with previously set parameters
		DatacenterEOSpea2FFNoBN datacenter = null;
		try {
			// The datacenter name carries the run number, so each run's name differs; a
			// construction failure is rethrown, so the caller skips the run.
			datacenter = new DatacenterEOSpea2FFNoBN(name + run, characteristics,
					new VmAllocationPolicySimple(hostList), 0.0, VM_PER_HOST, dataIntensive,
					result_file+ "_" + run + ".csv");
			
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			// Gestion de l'energie et du prix de l'energie
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			// distribution des profils aux vm
			datacenter.sendVmEnergyProfile(vmProfile);
			// gestion des profils de prix
			datacenter.sendPriceProfils(PRICE_PROFILS);
			// distribution des prices profils aux vm
			datacenter.sendVmPriceProfile(vmProfile);
			// Must follow getGaParam, which fills globalParam in main before any run.
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower(0.5f);
			datacenter.setFFNoBnProp(0.25f);
			
			// creation of data 
			datacenter.dataReplicationHS(vmlist, filelist);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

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
            for(int i=0; i< paramValue.length; i++) {
            	globalParam[i] = Double.parseDouble(paramValue[i]);
            }
            
        } catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile + "\n" 
        			+ "Placed normally in: " + root_path_directory + "input/" + "\n"
        			+ "Is not found"); 
			e.printStackTrace();
		} catch (IOException e) {
            System.out.println("Cannot access to the file:" + GaParamFile + "\n"
            		+ "Placed in: " + root_path_directory + "input/");
            e.printStackTrace();
        } 
		
		
		if(modify) {
			FileWriter paramModifier;
			try {
				paramModifier = new FileWriter(GaParamFile, false);
				// Overwrites the file with both values shifted by 0.05; for example 0.8,0.2
				// becomes 0.75,0.25, and the next read starts from these.
				paramModifier.append(Double.toString((globalParam[0]-0.05)) + "," + Double.toString((globalParam[1]+0.05)));
				
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}

	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try {
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
            BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

            // Reads one line of up to 6 coefficients; more values overflow the array, and missing
            // ones stay 0.0.
            String[] paramValue = original_buffered_reader.readLine().split(",");
            original_buffered_reader.close();
            for(int i=0; i< paramValue.length; i++) {
            	coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
            }
            
            // If the Ga file is missing, this second file is never read and its coefficients stay
            // 0.0; the error messages name the file that failed.
            currentFile = coeffGrFile;
            original_variable_reader = new FileReader(new File(coeffGrFile));
            original_buffered_reader = new BufferedReader(original_variable_reader);

            paramValue = original_buffered_reader.readLine().split(",");
            original_buffered_reader.close();
            for(int i=0; i< paramValue.length; i++) {
            	coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
            }
            
            
        } catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile + "\n" 
        			+ "Placed normally in: " + root_path_directory + "input/" + "\n"
        			+ "Is not found"); 
			e.printStackTrace();
		} catch (IOException e) {
            System.out.println("Cannot access to the file:" + currentFile + "\n"
            		+ "Placed in: " + root_path_directory + "input/");
            e.printStackTrace();
        } 
	}
	
	
}

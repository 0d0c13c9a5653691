package evreBex;

import LanleTra.DatacenterEOMORM;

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
import java.util.Random;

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

public class SA_NRAC_MORM_XP2 extends Experience2_Factory{
	
	public SA_NRAC_MORM_XP2(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	//Files containing Power profils
	public static String[] energy_profils_files = {"power_profil_1.csv", "power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	
	//hashmap containing vm with power profils (vmId, ProfilId)
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	
	//hashmap containig power profils (ProfilId, [Tab of Values])
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	
	//hashmap containing price profils (ProfilId, [Tab_price of Values])
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	//temporary file used to store optimal Genetic Algorithm params to use by optimization strategies
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	
	//temporary file used to store optimal coeffs from way of weight used on objective fun for Genetic Algorithm to use by optimization strategies
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
		
	//temporary file used to store optimal coeffs from way of weight used on objective fun for Google default placement to use by optimization strategies
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
		
	public static void main(String[] args) {
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_2","MORM_XP2");
		
		//construction or getting variables
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		experimentSetup(valuesVariable);
		
		
		//construction or getting energy profils
		getEnergyProfils(root_path_directory,original_file_name);
		
		//construction or getting price profils
		getPriceProfils(root_path_directory,original_file_name);
		
		//getting optimal params and coeff for objective function
		try {
			// Passing false only reads the GA parameters and leaves the file unchanged.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
			
		//----------------------------------------------------------------------------------------------------------------------------------
		//                                            We create the folowwing result file
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory,strategyName,original_file_name);
		// The per-run result file name is derived from the global one by replacing its prefix.
		result_file= global_result_file.replaceAll("Global_Result_", "Result_");		
		updateVersionResultFile(result_file,valuesVariable);
		
		//----------------------------------------------------------------------------------------------------------------------------------
		//                                          We launch the simulation for each network topology
		for (i=0; i<5; i++) {
			simulation(i);
		}		
		
	}
	
	public static void simulation(int i) {
		try {
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			System.out.println(i);
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			DatacenterBrokerEO broker = createBroker("Final_Broker",i);

			// The VM list is expected to be filled by the time createVmProfile runs, since that
			// method maps every VM in vmlist.
			CloudletFileBrokerEO clBroker = setupDistributions(broker);	
			
			//Then we construct the VmProfile (vmId, profileId)
			createVmProfile();

			// The topology is built only on the first run and is reused by the later runs.
			if (i==0) {
				createNetworkTopology();
			}
			
			DatacenterEO datacenter = createDatacenter(strategyName,i);

			// Schedules the future cloudlets on the broker and the datacenter
			addingFutureCloudlets(clBroker, broker, datacenter);

			// Starts the simulation
			CloudSim.startSimulation();	
			// Final step: Stops the simulation
			CloudSim.stopSimulation();

			// Statistics are written only after the simulation has stopped, once all events are
			// processed.
			writeDatacenterStats(datacenter);
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
	

	public static void getCoeffObjFun(String[] valuesVariable) {
	}

	
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {			
		//Get the path's of the Orginal variable file
		original_profils_path_file=root_path_directory+"input/"+"power_profils/";
		String sCurrentLine;
		int profilId = 0;
		try {	
			//Read all profils
			for(String file:energy_profils_files) {
				//get each profils 
				int valueIndex = 0;
		        String profil_path_file= original_profils_path_file + file;
		    	FileReader original_variable_reader = new FileReader(new File(profil_path_file));
		    	BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
		    	// A profile file may hold at most 25 lines, one value per line. Every line needs a
		    	// comma with the value in the second column. Otherwise the array or split index
		    	// goes out of bounds, and that exception is not caught here. Unfilled slots stay
		    	// null.
		    	Double[] energyValues = new Double[25];
		    	while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
		    		String varValues= sCurrentLine.split(",")[1];
		    		energyValues[valueIndex] = Double.parseDouble(varValues);
		    		valueIndex++;
		    	}
		    	original_buffered_reader.close();
		    	// Profile ids follow the order of energy_profils_files, starting at 0. A missing
		    	// file stops the run.
		    	ENERGY_PROFILS.put(profilId, energyValues);
		    	profilId++;
		    }	
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name
			+"\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name
				+"\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}		
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {			
		//Get the path's of the Orginal variable file
		original_profils_path_file=root_path_directory+"input/"+"price_profils/";
		String sCurrentLine;
		int profilId = 0;
		try {	
			//Read all profils
			for(String file:price_profils_files) {
				//get each profils 
				int valueIndex = 0;
		        String profil_path_file= original_profils_path_file + file;
		    	FileReader original_variable_reader = new FileReader(new File(profil_path_file));
		    	BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
		    	// A price profile file may hold at most 6 lines, with the value in the second
		    	// column.
		    	Double[] priceValues = new Double[6];
		    	while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
		    		String varValues= sCurrentLine.split(",")[1];
		    		priceValues[valueIndex] = Double.parseDouble(varValues);
		    		valueIndex++;
		    	}
		    	original_buffered_reader.close();
		    	PRICE_PROFILS.put(profilId, priceValues);
		    	profilId++;
		    }	
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name
			+"\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name
				+"\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();
		}		
	}
	
	public static void createVmProfile() {
		for (Vm vm:vmlist) {
            int vmId = vm.getId();
            // The region is mapped onto one of the five profiles, and floorMod keeps a negative
            // region inside 0..4. For example, region 7 gives profile 2 and region -1 gives
            // profile 4. The same id is used for both the energy and the price profile.
            int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
            vmProfile.put(vmId, chosenProfile);
		}
	}
	
	//We create a list of file size correspong the number of diffrents files 
		protected static List<org.cloudbus.cloudsim.File> createFile() {

			List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
	 		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	 		//Get the Different file sizes
			int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};

			for(int i=0; i<NB_FILE; i++) {

				// we create the file (ith file) wuth a size in order to get the Different sizes of file
				int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			    			
				org.cloudbus.cloudsim.File file = null;
				try {
		    		// The name is "rel", then a letter for i mod 26, then a digit for i div 26.
		    		// For example, i = 27 gives "relB1".
		    		// From the 261st file on, relA10.
		    		file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26),file_size);

				} catch (ParameterException e) {
					// A file that fails its parameter check is still added as null, so
					// fileList.size() always equals NB_FILE.
					file = null;
					e.printStackTrace();
				}
				fileList.add(file);
			}

			return fileList;
		}

		//We create the Datacenterwith a specific scheduler building
		//the virtual machines in it and their ressources
		public static DatacenterEO createDatacenter(String name, int run){
			//Here are the steps needed to create a PowerDatacenter:
			//1. We need to create a list to store one or more
			//    Machines
			List<Host> hostList = new ArrayList<Host>();
			//Next, we calculate hosts mips
			int mips = VM_MIPS;
			//Hosts RAM and storage
			int ram = HOST_RAM;
			long storage = HOST_HDD;
			int bw = VM_BW*VM_PER_HOST;
			
			// Each host gets VM_PER_HOST processing elements. Each element has the MIPS
			// of one VM, VM_MIPS.
			for	(int i = 0; i < (int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++){	
				List<Pe> peList = new ArrayList<Pe>();

				for (int j = 0; j< VM_PER_HOST; j++) {
					peList.add(new Pe(j, new PeProvisionerSimple(mips)));
				}

				hostList.add(new Host(i,new RamProvisionerSimple(ram),new BwProvisionerSimple(bw),storage,
						peList,new VmSchedulerTimeShared(peList)));
			}

			String arch = "x86"; 		// system architecture
			String os = "Linux"; 		// operating system
			String vmm = "Xen";		// virtual machine monitor
			double time_zone = 10.0; 	// time zone this DC is located
			double cost = 3.0; 		// the cost of using processing in this Datacenter
			double costPerMem = 0.05; 	// the cost of using memory in this Datacenter
			double costPerStorage = 0.001; 	// the cost of using storage in this Datacenter
			double costPerBw = 0.0; 	// the cost of using bw in this Datacenter

			//Compute the failure probability for all the VM hosted on the DC
			Random rng = new Random();
			float[] probabilityFailure = new float[vmlist.size()];
			
			//Probability of failure between 0 and 15% 
			for(int i=0;i < probabilityFailure.length;i++) {
				// Each VM gets an independent failure probability in [0, 0.15). The Random is
				// unseeded, so values differ between runs.
				probabilityFailure[i] = (float) (rng.nextFloat()*0.15);
			}
			
			DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
					arch, os, vmm, hostList, time_zone, cost, costPerMem,
					costPerStorage, costPerBw);	

			// 5. Finally, we need to create a Virtualized PowerDatacenter
			DatacenterEOMORM datacenter = null;
			try {
				// The run index is appended to both the datacenter name and its result file, so
				// each run writes its own CSV, for example Result_..._3.csv.
				datacenter = new DatacenterEOMORM(name+run, characteristics, new VmAllocationPolicySimple(hostList), 
						0, VM_PER_HOST, true, result_file+"_"+run+".csv");
				//Characteristics of the System set up
				datacenter.setResponseTimeSLO(RESP_TIME_SLO);
				datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
				datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
		        datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
		        datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
		        datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
		        datacenter.setExecutionCost(EXEC_COST);
		        datacenter.setRevenue(REVENUE);
		        
		        // The VMs and profile maps are handed over before dataReplicationMORM places files
		        // on the VMs.
		        datacenter.sendVms(vmlist);
		        
				//Setting profil
		        datacenter.sendEnergyProfils(ENERGY_PROFILS);
		        datacenter.sendVmEnergyProfile(vmProfile);
		        datacenter.sendPriceProfils(PRICE_PROFILS);
		        datacenter.sendVmPriceProfile(vmProfile);
		        //Setting Probability of failure for each VM
		        datacenter.setFailureProb(probabilityFailure);
		        //we assign the files on the vms
		        datacenter.dataReplicationMORM(vmlist,filelist);
		        
			} catch (Exception e)
			{
				e.printStackTrace();
				throw new RuntimeException(e);
			}

			// Construction or configuration failures are rethrown, so the caller skips the run.
			return datacenter;
	}
    
    private static void getGaParam(boolean modify) throws FileNotFoundException {
    	String GaParamFile = root_path_directory + "input/"+tempParamGaFile;
    	//Temporary using the global variable
    	try {
	    	FileReader original_variable_reader = new FileReader(new File(GaParamFile));
	    	BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
	    	// Only the first line is read. It must hold at most 2 comma-separated numbers, the
	    	// size of globalParam. An empty file leaves globalParam as it is.
	    	String paramValueLine = original_buffered_reader.readLine();
	    	String[] paramValue= paramValueLine == null ? new String[0] : paramValueLine.split(",");
	    	original_buffered_reader.close();
	    	for (int i=0; i < paramValue.length;i++) {
	    		globalParam[i] = Double.parseDouble(paramValue[i]);
	    	}
	    } catch (FileNotFoundException e) {
	    	System.out.println("Original Variable File: " + GaParamFile
	    	+"\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
	    	e.printStackTrace();
	    } catch (IOException e) {
	    	System.out.println("Cannot access to the file:" + GaParamFile
	    	    	+"\nPlaced in: " + root_path_directory+"input/");
	    	e.printStackTrace();
	    }
    	
        	
    	// The values are read before this rewrite, so the current run keeps the old ones. Only
    	// later reads see the shifted pair. For example, 0.8,0.2 becomes 0.75,0.25 (the double
    	// text may carry extra digits).
    	if (modify) {
    		try {
    			FileWriter paramModifier = new FileWriter(GaParamFile, false);
    			paramModifier.append(Double.toString(globalParam[0]-0.05) +"," + Double.toString(globalParam[1]+0.05));
    			paramModifier.close();
    		} catch (IOException e) {
				e.printStackTrace();
			}    		
    	}
    }
    
    private static void getcoeffObjFun() throws FileNotFoundException {
    	//Get the path of the configuration file
    	String coeffGaFile = root_path_directory + "input/"+tempCoeffGaFile;
    	String coeffGrFile = root_path_directory + "input/"+tempCoeffGrFile;
    	String currentFile = coeffGaFile;
    	try {
	    	FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
	    	BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
	    	// Each coefficient file's first line must hold at most 6 numbers. The Gr file is read
	    	// only if the Ga file opened and parsed without an I/O error. Error messages report the
	    	// file that failed.
	    	String[] paramValue= original_buffered_reader.readLine().split(",");
	    	original_buffered_reader.close();
	    	for (int i=0; i < paramValue.length;i++) {
	    		coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
	    	}
	    	currentFile = coeffGrFile;
	    	original_variable_reader = new FileReader(new File(coeffGrFile));
	    	original_buffered_reader = new BufferedReader(original_variable_reader);
	    	paramValue= original_buffered_reader.readLine().split(",");
	    	original_buffered_reader.close();
	    	for (int i=0; i < paramValue.length;i++) {
	    		coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
	    	}
	    } catch (FileNotFoundException e) {
	    	System.out.println("Original Variable File: " + currentFile
	    	+"\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
	    	e.printStackTrace();
	    } catch (IOException e) {
	    	System.out.println("Cannot access to the file:" + currentFile
	    	    	+"\nPlaced in: " + root_path_directory+"input/");
	    	e.printStackTrace();
	    }
    }
}

package caldadex;

import ValtaTro.DatacenterCorrRegWDPerc;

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

public class SA_NRAC_CorrRegWDPerc_XP1 extends Experience1_Factory{
	
	
	public SA_NRAC_CorrRegWDPerc_XP1(String root_path_directory,
			  String original_file_name,
			  String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv", "power_profil_3.csv", "power_profil_4.csv", "power_profil_5.csv"};
	public static String[] price_profils_files = {"price_profil_1.csv", "price_profil_2.csv", "price_profil_3.csv", "price_profil_4.csv", "price_profil_5.csv"};
	
	/**Hashmap containing the affiliation of Vm to profils */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	/** Hashmap containing the energy profils of the energy Source*/
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	/** Hashmap containing the price profils of the power providers*/
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	/** temporary file for the management of the parameters used for the modification of the optimizer potential cost function*/
	public static String tempParamGaFile = "optiParam/param.csv"; 
	/**Final array containing the parameter for the Correction of the GA */
	public static double[] globalParam = new double[2];
	/** temporary file for the management of the parameters used for the calculation of the optimizer's potential gain*/
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv"; 
	/**Final array containing the parameter for the Calculation of GA gain*/
	public static double[] coeffGaObjFun = new double[6];
	/** temporary file for the management of the parameters used for the calculation of the GR constraint*/
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv"; 
	/**Final array containing the parameter for the Calculation of the GR constraint*/
	public static double[] coeffGrObjFun = new double[6];
	
	public static void main(String args[])  {
		@SuppressWarnings("unused")
		ExperimentTemplate exp = new ExperimentTemplate (System.getProperty("user.dir")+"/experience/", "Var_XP_1", "CorrRegWDPerc_XP1");
		
		int i =0;
		
		String [] valuesVariable = Experience1_Factory.getOriginalVariables(Experience1_Factory.root_path_directory,Experience1_Factory.original_file_name);
		Experience1_Factory.experimentSetup(valuesVariable);
		
	/********************************************************* VERSION _1_ NRAC / SLO / CD / WD coefficient *****************************************************************************/
		
		SA_NRAC_CorrRegWDPerc_XP1.getEnergyProfils(Experience1_Factory.root_path_directory,Experience1_Factory.original_file_name);
		SA_NRAC_CorrRegWDPerc_XP1.getPriceProfils(Experience1_Factory.root_path_directory,Experience1_Factory.original_file_name);
		
		try {
			// With false, the parameter file is read but not rewritten.
			SA_NRAC_CorrRegWDPerc_XP1.getGaParam(false);
			SA_NRAC_CorrRegWDPerc_XP1.getcoeffObjFun();
		} catch (FileNotFoundException e) {
						e.printStackTrace();
			}
		
		
		

		/**
		 * Time management for the Sensibility Analysis and simulation launch*/
		
		System.out.println("Starting Exemple File Management");
		
		Experience1_Factory.fileManagement();
		Experience1_Factory.updateVersionResultFile(Experience1_Factory.result_file, valuesVariable);

		
		// Runs five separate simulations, numbered 0 to 4; each one reinitialises CloudSim.
		for (i=0; i<5; i++) {
			SA_NRAC_CorrRegWDPerc_XP1.simulation(i);
		}
	
	
	/**********************************************************************************************************************************************************************************/
	}
	
	/**************************************************************************WORKFLOW***************************************************************************/
	
	public static void simulation(int i) {
		try
		{
			//First step: Initialize the CloudSim package. It should be called
			//before creating any entities.
			System.out.println(i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			//Third step: Create Broker
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			
			//Sixth step: SetUp Input Distributions
			CloudletFileBrokerEO clBroker = Experience1_Factory.setupDistributions(broker);
			
			//Not Mandating For the future
			SA_NRAC_CorrRegWDPerc_XP1.createVmProfile();
			// The network topology is built only on the first run and then reused by later runs.
			if (i==0) {Experience1_Factory.createNetworkTopology();}

			//Seventh step: Create Datacenters
			//Datacenters are the resource providers in CloudSim. We need at list one of them to run a CloudSim simulation
			DatacenterSLO datacenter = createDatacenter(strategyName, i);
			
			//Insert in Broker the future cloudlet Arrival Rates
			SA_NRAC_CorrRegWDPerc_XP1.addingFutureCloudlets(clBroker,broker,datacenter);
			
			//Eighth step: Call Start Simulation.
			CloudSim.startSimulation();
			CloudSim.stopSimulation();

			//Tenth step: Print the results when simulation is over
			Experience1_Factory.writeDatacenterStats(datacenter);
			// References are dropped and a GC is requested so each run's simulation objects can be
			// freed before the next run.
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
	
	/**
	 * Empty; the coefficients are loaded by getcoeffObjFun.
	 */
	public static void getCoeffObjFun (String[] valuesVariable) {
		
	}
	
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = Experience1_Factory.root_path_directory + "input/power_profils/";
		int profilId = 0;
		
		try {
		     
		     for (String file : energy_profils_files) {		    	
		    	 
		    	int i = 0;
			    String profil_path_file = original_profils_path_file + file;
			    	
			    //Create the FileReader objects
			    FileReader original_variable_reader = new FileReader (new File(profil_path_file));
			    BufferedReader original_buffered_reader = new BufferedReader (original_variable_reader);
			    
			    // Holds at most 25 rows; a profile file with more lines throws
			    // ArrayIndexOutOfBoundsException, which is not caught here, and missing rows stay
			    // null.
			    Double [] energyValues = new Double [25];
			    String varValues ="";
			    String sCurrentLine="";
			    
			    while ((sCurrentLine = original_buffered_reader.readLine())!=null) {
			    	// Only the second comma-separated column is kept, so every line, header
			    	// included, must have a numeric second field or parseDouble throws.
			    	varValues =sCurrentLine.split(",")[1];
			    	energyValues[i] = Double.parseDouble(varValues);
			    	i++;
			    }	
			    original_buffered_reader.close();
			    
			    // Profile ids follow the order of energy_profils_files, starting at 0, which is
			    // the key range createVmProfile relies on.
			    ENERGY_PROFILS.put(profilId, energyValues);
			    profilId++;
		    }   
		 } catch (FileNotFoundException e){
		   System.out.println("Original Variable File: "+ new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
		   throw new RuntimeException(e);
		 } catch(IOException e){
		   System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
		   e.printStackTrace();
		 }    
		
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = Experience1_Factory.root_path_directory + "input/price_profils/";
		int profilId = 0;
		
		try {
		    
		     for (String file : price_profils_files) {		    	
		    	 
		    	int i = 0;
			    String profil_path_file = original_profils_path_file + file;
			    	
			    //Create the FileReader objects
			    FileReader original_variable_reader = new FileReader (new File(profil_path_file));
			    BufferedReader original_buffered_reader = new BufferedReader (original_variable_reader);
			    
			    
			    
			    // Holds at most 6 rows; a longer price file throws ArrayIndexOutOfBoundsException,
			    // and missing rows stay null.
			    Double [] priceValues = new Double [6];
			    String varValues ="";
			    String sCurrentLine="";
			    
			    while ((sCurrentLine = original_buffered_reader.readLine())!=null) {
			    	varValues =sCurrentLine.split(",")[1];
			    	priceValues[i] = Double.parseDouble(varValues);
			    	i++;
			    }	
			    original_buffered_reader.close();
			    
			    // Profile ids follow the order of price_profils_files, starting at 0, matching the
			    // energy profile ids.
			    PRICE_PROFILS.put(profilId, priceValues);
			    profilId++;
		    }   
		 } catch (FileNotFoundException e){
		   System.out.println("Original Variable File: "+ new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
		   e.printStackTrace();
		 } catch(IOException e){
		   System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
		   e.printStackTrace();
		 }    
		
	}
	
	// Each VM gets the profile matching its region
	public static void createVmProfile(){
		for (Vm vm : vmlist) {
			int vmId = vm.getId();
			// floorMod keeps the index in 0..4 even for a negative region, so a VM always maps to
			// one of the five loaded profiles; the same index is used for both the energy and the
			// price profile of the VM.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	
	/**
	 * MAIN FUNCTIONS TO SIMULATE A LOT OF CONFIGURATION 
	 * */
	
	
	/**
	 * Creates the list of files
	 * 
	 * @return file list
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {

		// creates a container to store Files that represent data produced
		// or needed by Cloudlets (tasks)
		List<org.cloudbus.cloudsim.File> fileList = 
			new ArrayList<org.cloudbus.cloudsim.File>();

		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		// Fixed size file lists
		int[] sizeFileList = 
			{SA_NRAC_CorrRegWDPerc_XP1.FILE_SIZE_MIN,
			Math.round((SA_NRAC_CorrRegWDPerc_XP1.FILE_SIZE_MAX + SA_NRAC_CorrRegWDPerc_XP1.FILE_SIZE_MIN)/2), 
			SA_NRAC_CorrRegWDPerc_XP1.FILE_SIZE_MAX};
			
		
		for (int i = 0; i < SA_NRAC_CorrRegWDPerc_XP1.NB_FILE; i++) {
			// Definition of the file size
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];

			// Create a file
			org.cloudbus.cloudsim.File file = null;
			try {
				file = new org.cloudbus.cloudsim.File(
						"rel" + Lettres.charAt(i%26) + Math.floorDiv(i,26), file_size);
			} catch (ParameterException e) {
				// A file that fails to build is still added as null, which keeps list positions
				// aligned with i.
				file = null;
				e.printStackTrace();
			}
			
			// Add the file to its list
			fileList.add(file);
		}

		return fileList;
	}
	
	/**
	 * Create a datacenter given its name and the run number
	 * 
	 * @param name
	 *            the name of the Datacenter to create
	 * @param run
	 *            the run number, appended to the name and the result file
	 * 
	 * @return datacenter
	 */
	public static DatacenterSLO createDatacenter(String name, int run) {

		/* Creates the host list */

		List<Host> hostList = new ArrayList<Host>();

		//Basic elements (Type of resources and parameters)
		int mips = SA_NRAC_CorrRegWDPerc_XP1.VM_MIPS;
		int ram = SA_NRAC_CorrRegWDPerc_XP1.HOST_RAM;
		long storage = SA_NRAC_CorrRegWDPerc_XP1.HOST_HDD;
		int bw = SA_NRAC_CorrRegWDPerc_XP1.VM_BW * SA_NRAC_CorrRegWDPerc_XP1.VM_PER_HOST;


		//Creating the ServerHost List
		for (int i = 0; i<(int) Math.ceil((double) SA_NRAC_CorrRegWDPerc_XP1.VM_COUNT / SA_NRAC_CorrRegWDPerc_XP1.VM_PER_HOST); i++) {		
			// 2. A Machine contains one or more PEs or CPUs/Cores. 
			// Here it has one PE per hosted VM.
			List<Pe> peList = new ArrayList<Pe>();
			for (int j = 0;j<SA_NRAC_CorrRegWDPerc_XP1.VM_PER_HOST;j++){
				peList.add(new Pe(j, new PeProvisionerSimple(mips) ));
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


		//Characteristics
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

		// 5. Finally, we need to create a DatacenterCorrRegWDPerc object.
		DatacenterCorrRegWDPerc datacenter = null;
		try {
			// The run number is added to both the datacenter name and the result file, so each of
			// the five runs writes its own CSV.
			datacenter = new DatacenterCorrRegWDPerc(name+run, characteristics, new VmAllocationPolicySimple(hostList),0.0, SA_NRAC_CorrRegWDPerc_XP1.VM_PER_HOST, true,result_file+"_"+run+".csv");
			datacenter.setResponseTimeSLO(SA_NRAC_CorrRegWDPerc_XP1.RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(SA_NRAC_CorrRegWDPerc_XP1.PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(SA_NRAC_CorrRegWDPerc_XP1.PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(SA_NRAC_CorrRegWDPerc_XP1.PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(SA_NRAC_CorrRegWDPerc_XP1.PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(SA_NRAC_CorrRegWDPerc_XP1.PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(SA_NRAC_CorrRegWDPerc_XP1.EXEC_COST);
			datacenter.setRevenue(REVENUE);
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			/** Transfer of the profils to the pricer*/
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			/** Transfer of the parameter to the pricer*/
			datacenter.setTempParamModif(globalParam);
			/** transfer the environmental proportion of energy*/
			datacenter.setPropECpower(0.5F);
			/** then proceed with the data replication on the hosts*/
			datacenter.dataReplicationHS(vmlist, filelist);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return datacenter;
	}
	
	
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = Experience1_Factory.root_path_directory + "input/" + tempParamGaFile;	
		try {
			FileReader original_variable_reader = new FileReader (new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader (original_variable_reader);
					    
			
			// Only the first line is read; an empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			original_buffered_reader.close();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			
			// A line with more than two values overflows globalParam; with fewer, the remaining
			// entries keep their previous values.
			for (int i=0; i<paramValue.length; i++) {

				globalParam[i] =  Double.parseDouble(paramValue[i]);
			}
			
		} catch (FileNotFoundException e){
			   System.out.println("Original Variable File: "+ GaParamFile + "\nPlaced normally in: " + root_path_directory + "input/"+"\nIs not found");
			   e.printStackTrace();
		} catch(IOException e){
			   System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/");
			   e.printStackTrace();
		} 
		
		// When modify is true, the file is rewritten with the first value lowered by 0.05 and the
		// second raised by 0.05, so the next run reads shifted values, e.g. 0.5,0.5 becomes
		// 0.45,0.55.
		if (modify) {
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				// Uses the values read just above; if the read failed, the values already held in
				// globalParam are written instead.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
				} catch (IOException e) {
							e.printStackTrace();
				}
			
		}
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = Experience1_Factory.root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = Experience1_Factory.root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try {
			FileReader original_variable_reader = new FileReader (new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader (original_variable_reader);
					    
			
			// Only the first line of each file is read, and at most six values fit in each
			// coefficient array.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for (int i=0; i<paramValue.length; i++) {
				coeffGaObjFun[i]=  Double.parseDouble(paramValue[i]);
			}
			
			
			// The Gr file is read only if the Ga file was read without error, since both reads
			// share one try block.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader (new File(coeffGrFile));
			original_buffered_reader = new BufferedReader (original_variable_reader);
			
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			
			for (int i=0; i<paramValue.length; i++) {
				coeffGrObjFun[i] =  Double.parseDouble(paramValue[i]);
			}
			
		} catch (FileNotFoundException e){
			   System.out.println("Original Variable File: "+ currentFile + "\nPlaced normally in: " + root_path_directory + "input/"+"\nIs not found");
			   e.printStackTrace();
		} catch(IOException e){
			   System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/");
			   e.printStackTrace();
		} 
	}
}

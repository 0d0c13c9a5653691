package oblelin;

import ValtaTro.DatacenterE2ARSCorr;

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

public class SA_NRAC_E2ARSCorr_XP3 extends Experience3_Factory{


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
	
	
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Double[]  > ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]  > PRICE_PROFILS = new HashMap<Integer, Double[]>();


	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	
	
	public SA_NRAC_E2ARSCorr_XP3(String root_path_directory, String original_file_name, String strategyName){
		super(root_path_directory,original_file_name,strategyName); 	
	}

    ////////////////////////// STATIC METHODS ///////////////////////


    /**
     * Creates main() to run this example
     * runs the simulation five times
     */
	@SuppressWarnings("unused")
	public static void main(String[] args) {
		
		// Set root_path and file_name at the start of each program
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_3","E2ARSCorr_XP3");		
		int i = 0;

		//Read the Original File and set New value in this.simulationParameters
		String [] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		// Must run before the profile readers and fileManagement, which depend on the settings it
		// loads.
		experimentSetup(valuesVariable);		
		getEnergyProfils(root_path_directory,original_file_name);
		getPriceProfils(root_path_directory,original_file_name);
		
		try {
			// Passing false reads the parameters without rewriting the file.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		
		System.out.println("Starting Exemple File Management");
		
		/*
		  	Data and parameter settings
		 */

		//Set up Vm,cloudlet(submitsCloudlet),Host,Datacenter and File
		fileManagement();
		// Records the variable values in result_file before any run writes its output.
		updateVersionResultFile(result_file, valuesVariable);//在result_file里打印一下valuesVariable的内容
		
		// The run index becomes part of the datacenter name and the per-run result file, keeping
		// the five outputs apart.
		for(i=0;i<5;i++) {
			simulation(i);
		}

	}

	public static void simulation(int i){
		/*
		  	Main simulation process, using cloudsim tools
		 */
		try{

			//First step: Initialize the CloudSim package. It should be called before creating any entities.
			System.out.println(i);
			int num_user = 1;   // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;  // mean trace events

			//Second step: Initialize the Cloudsim Library
			CloudSim.init(num_user, calendar, trace_flag);
			
			//Thrid step: create broker
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);

			CloudletFileBrokerEO clBroker =setupDistributions(broker);
			
			// The map is rebuilt each run from the current vmlist, overwriting entries for the
			// same VM ids.
			createVmProfile();

			// The network topology is built on the first run only and reused for runs 1 to 4.
			if (i == 0) createNetworkTopology();
			//Fourth step: Create one Datacenter and vms

			DatacenterSLO datacenter = createDatacenter(strategyName,i);


			//Fifth step: Define cloudlet list。and Set the recieved Bag Of Task to be this
			addingFutureCloudlets(clBroker, broker, datacenter);


			//Fifth step: Starts the simulation
			CloudSim.startSimulation();
			
			//Final step: Print results when simulation is over
			CloudSim.stopSimulation();
			// Stats are written after stopSimulation so that all datacenter counters are final.
			writeDatacenterStats(datacenter);
			//call garbage collector to free memory
			broker = null;
			clBroker = null;
		
			datacenter = null;
			// Dropping references and requesting GC between runs limits memory held over from the
			// previous simulation.
			Runtime.getRuntime().gc();
		}catch (Exception e)
		{
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}

	}
	
	public static void getCoeffObjFun(String[] valuesVariable) {
	}

	/**
     * Put power values read from files in HashMap profils.
     */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){


        original_profils_path_file=root_path_directory +"input/power_profils/";
        // Profile ids follow array order, so energy_profils_files[k] is stored under key k.
        int profilId = 0;
        try {

        	// loop power profils file
            for (String file : SA_NRAC_E2ARSCorr_XP3.energy_profils_files) {

				int index=0;
				String profil_path_file = original_profils_path_file + file;
		        FileReader original_variable_reader = new FileReader(new File(profil_path_file));
		        BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

		        // temp array
				String sCurrentLine;
				// A power file may hold at most 25 lines; a 26th throws
				// ArrayIndexOutOfBoundsException, which the IOException handlers do not catch.
				// Slots for missing lines stay null.
				Double [] energyValues = new Double[25];

				// Get values from power profil and store them in
				// temp array
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					// Only the second comma-separated column is kept; a line with no comma throws.
					String varValues=sCurrentLine.split(",")[1];
					energyValues[index]= Double.parseDouble(varValues);
					index++;
				}
				original_buffered_reader.close();

				// Insert with temp array
				ENERGY_PROFILS.put(profilId,energyValues);
				profilId++;
            }

        } catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + new_original_file_name +"\nPlaced normally in: "+ new_root_path_directory + "\nIs not found" );
            e.printStackTrace();
            throw new RuntimeException(e);

        } catch (IOException e) {
            System.out.println("Cannot access to the file:" + new_original_file_name +"\nPlaced in: "+ new_root_path_directory);
            e.printStackTrace();
        }
    }

	/**
	 * Put price values read from files in HashMap profils.
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){


		original_profils_path_file=root_path_directory +"input/price_profils/";
		int profilId = 0;
		try {

			// loop price profils file
			for (String file : SA_NRAC_E2ARSCorr_XP3.price_profils_files) {

				int index=0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

				// temp array
				String sCurrentLine;
				// A price file may hold at most 6 lines; extra lines throw and missing ones leave
				// null slots.
				Double [] priceValues = new Double[6];

				// Get values from price profil and store them in
				// temp array
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues=sCurrentLine.split(",")[1];
					priceValues[index]= Double.parseDouble(varValues);
					index++;
				}
				original_buffered_reader.close();

				// Insert with temp array
				PRICE_PROFILS.put(profilId,priceValues);
				profilId++;
			}

		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + new_original_file_name +"\nPlaced normally in: "+ new_root_path_directory + "\nIs not found" );
			e.printStackTrace();
			throw new RuntimeException(e);

		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + new_original_file_name +"\nPlaced in: "+ new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void createVmProfile() {
		for ( Vm vm : vmlist) {
			int vmId = vm.getId();
			// Regions map onto the five price files by floorMod, so a negative region still gives
			// 0..4 (region 7 gives profile 2). The same id selects both the energy and the price
			// profile.
			int chosenProfile = Math.floorMod(vm.getRegion(), SA_NRAC_E2ARSCorr_XP3.price_profils_files.length);  
			vmProfile.put(vmId,chosenProfile);
		}
	}
		
	protected static List<org.cloudbus.cloudsim.File> createFile() {

		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		int[] sizeFileList = {FILE_SIZE_MIN, 
				Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), 
				FILE_SIZE_MAX};

		for (int i=0; i<NB_FILE; i++){

			// first, we take  a fixed size from sizeFileList table. 
			// Here, we selectde between three sizes, and each size appear equiprobably 
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];

			org.cloudbus.cloudsim.File file;
			try {
				// the letter is i modulo 26, taken from Lettres
				// the number is i divided by 26
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%26)+Math.floorDiv(i, 26),file_size);
			} catch (ParameterException e) {
				// On ParameterException a null entry is still added, so the list length always
				// equals NB_FILE.
				file=null;
				e.printStackTrace();			
			}		
			fileList.add(file);
		} 

		return fileList;
	}

	/**
	 * Creates the datacenters.
	 * 
	 * @return the created DatacenterSLO
	 */
	public static DatacenterSLO createDatacenter(String name,int run){
		
		//Here we create the Host list,Pes to achieve MIPS
		List<Host> hostList = new ArrayList<Host>();
		// Every PE of a host is given one VM's MIPS, VM_MIPS.
		int mips = VM_MIPS;
		int ram = HOST_RAM ;
		long storage = HOST_HDD; //host storage
		int bw = VM_BW*VM_PER_HOST; //in Megabits/s
		int nbHosts = (int) Math.ceil((double) VM_COUNT/VM_PER_HOST) ;


		for (int i=0; i<nbHosts; i++){
			//A Machine contains one or more PEs or CPUs/core.
			// Create PEs and add these into a list.
			List<Pe> peList = new ArrayList<Pe>();
			// j is the index of the ProcElem. Here, we put nb ProcElem=VM_PER_HOST.
			int j;

			for (j=0; j<Experience3_Factory.VM_PER_HOST; j++){
				peList.add(new Pe(j, new PeProvisionerSimple(mips))); 
			}

			// create Host with its id and list of PEs and add them to the list of machines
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


		String arch = "x86";      // system architecture
		String os = "Linux";          // operating system
		String vmm = "Xen";
		double time_zone = 10.0;         // time zone this resource located
		double cost = 3.0;              // the cost of using processing in this resource
		double costPerMem = 0.05;      // the cost of using memory in this resource
		double costPerStorage = 0.001;    // the cost of using storage in this resource
		double costPerBw = 0.0;        // the cost of using bw in this resource

		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem,
				costPerStorage, costPerBw);

		//Finally, we create the datacenter.
		DatacenterE2ARSCorr datacenter = null;
		
		try {
			datacenter = new DatacenterE2ARSCorr(
					name+run,
					characteristics,
					new VmAllocationPolicySimple(hostList),
					0,
					Experience3_Factory.VM_PER_HOST,
					true,
					result_file+"_"+run+".csv"
			);
			
			datacenter.setResponseTimeSLO(Experience3_Factory.RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(Experience3_Factory.PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(Experience3_Factory.PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(Experience3_Factory.PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(Experience3_Factory.PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(Experience3_Factory.PER_INTRA_DATACENTER_BW_COST);

			datacenter.setExecutionCost(Experience3_Factory.EXEC_COST);
			datacenter.setRevenue(REVENUE);
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			// The one vmProfile map serves as both the energy and the price index, so the two
			// profile arrays must list files in matching order.
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			
			// Passes the array itself, so the values read by getGaParam must already be loaded.
			datacenter.setTempParamModif(globalParam);
			
			datacenter.setPropECpower((float)0.5);
			datacenter.setFFNoBnProp((float)0.0625);
			
			// Only dataReplicationHS is timed, and the time is reported in seconds.
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			writeStrategyTime((System.currentTimeMillis()-beginTime)/1000.0);
		} catch (Exception e) {

			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		// Construction or configuration failures are rethrown, so the caller skips the run.
		return datacenter;
	}

	private static void getGaParam(boolean modify) throws FileNotFoundException {
		
		String GaParamFile = root_path_directory +"input/"+tempParamGaFile; 
		
		
        try {

        	//Get the original file
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			// FIle manipulation and collect information
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			// globalParam has two slots, so a line with more than two values throws.
			for(int i=0;i<paramValue.length;i++) {
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}

        } catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + GaParamFile +"\nPlaced normally in: "+ root_path_directory +"input/"+ "\nIs not found" );
            e.printStackTrace();

        } catch (IOException e) {
            System.out.println("Cannot access to the file:" + GaParamFile +"\nPlaced in: "+ root_path_directory+"input/");
            e.printStackTrace();
        }
        
        // With modify set, the file is overwritten with the first value lowered by 0.05 and the
        // second raised by 0.05, such as 0.5,0.5 becoming 0.45,0.55. The values in memory keep
        // their old numbers.
        if(modify) {
        	try {
				FileWriter paramModifier=new FileWriter(GaParamFile,false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        	
        }
        
	}

	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory +"input/"+tempCoeffGaFile; 
		String coeffGrFile = root_path_directory +"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
        try {

        	//Get the Ga coeff file
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);

			// FIle manipulation and collect information
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			// The Ga coefficient line may hold at most six values; unread slots keep 0.0.
			for(int i=0;i<paramValue.length;i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			//Get the GR coeff file
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);

			// FIle manipulation and collect information
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			// The Gr line has the same six-value limit.
			for(int i=0;i<paramValue.length;i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}

        } catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + currentFile +"\nPlaced normally in: "+ root_path_directory +"input/"+ "\nIs not found" );
            e.printStackTrace();

        } catch (IOException e) {
            // Error messages report the file that failed.
            System.out.println("Cannot access to the file:" + currentFile +"\nPlaced in: "+ root_path_directory+"input/");
            e.printStackTrace();
        }
        
	}
	

    ///////////////////////////// OTHER METHODS //////////////////////////

	/**
	 * @param time strategy execution time in seconds
	 */
	public static void writeStrategyTime(Double time) {

		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// Set the decimal separator to a point
		ds.setDecimalSeparator('.');
		// The decimal point is fixed to '.' whatever the locale, and at most four fractional
		// digits are written, so 1.234567 becomes 1.2346.
		DecimalFormat dft = new DecimalFormat("####.####",ds);
		String data = dft.format(time)+"\n" ;

		FileWriter file;
		try {
			// Append mode adds one line per run, so the file grows across executions.
			file = new FileWriter(global_result_file+"_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
}

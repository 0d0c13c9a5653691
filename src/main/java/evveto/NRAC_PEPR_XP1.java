package evveto;

import LanleTra.DatacenterEOPEPR;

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

public class NRAC_PEPR_XP1 extends Experience3_Factory
{
	public NRAC_PEPR_XP1(String root_path_directory, String original_file_name, String strategyName)
	{
		super(root_path_directory, original_file_name, strategyName);
	}
	/*ENERGY AND PRICE PROFIL MANAGEMENT*/
	public static String[] energy_profils_files =
		{
			"power_profil_1.csv",
			"power_profil_2.csv",
			"power_profil_3.csv",
			"power_profil_4.csv",
			"power_profil_5.csv"
		};
	public static String[] price_profils_files =
		{
				"price_profil_1.csv",
				"price_profil_2.csv",
				"price_profil_3.csv",
				"price_profil_4.csv",
				"price_profil_5.csv"
		};
	public static HashMap<Integer, Integer> vmProfile = new HashMap<>(); //mapping VMid : ProfilID
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<>(); //ProfilID : {per hour,...}
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<>(); //ProfilID : {per hour,...}
	public static String tempParamGaFile = "optiParam/param.csv";
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	public static void main(String[] args)
	{
		// Sets the static root path, file name and strategy name that every static helper below
		// reads.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_5", "PEPRt");
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);//Recover all Variables used during experiment (Factor Variable, Vm number ect
		experimentSetup(valuesVariable);
		/*-----------------Get all energy and price profils------------------*/
		/*Profils are stored in a Hashmap where Integer is profil ID 
		and Double[] holds one value per line of the profil file
		*/
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		try
		{
			// false leaves the parameter file on disk unchanged.
			getGaParam(false);
			getcoeffObjFun();
		} 
		catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
		}
		System.out.println("Starting Exemple File Management");
		//Init Global Result File
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		//Init local Result File
		result_file = global_result_file.replaceAll("Global_Result_", "Result_");
		// The local result file name is the global one with the "Global_Result_" prefix replaced
		// by "Result_".
		updateVersionResultFile(result_file, valuesVariable);
		/*-----------------Start Simulation------------------*/
		for(i=0;i<25;i++)
		{
			// Runs 0 to 24 share the static profile tables and VM mapping; each run calls
			// CloudSim.init again.
			simulation(i);
		}
	}
	public static void simulation(int i)
	{
		try 
		{
			System.out.println(i);
			// First step: Initialize the CloudSim package. It should be called
			// before creating any entities.
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events

			// Initialize the CloudSim library
			CloudSim.init(num_user, calendar, trace_flag);

			// Third step: Create Broker
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			//Fourth step: Create File
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			//Fith step: Creater Vm Profil Mapping
			createVmProfile();
			//Sixth step: Create Network Topology
			if (i==0)
				createNetworkTopology();
			
			//Seventh step: Create Datacenter
			DatacenterEO datacenter = createDatacenter(strategyName,i);
			
			//Eighth step : Adding future workload
			addingFutureCloudlets(clBroker, broker, datacenter);
			// Fifth step: Starts the simulation
			CloudSim.startSimulation();
			
			//Ninth step: Stop the simulation
			CloudSim.stopSimulation();
			
			//Tenth Step: Write Datacenter Stats
			writeDatacenterStats(datacenter);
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
		original_profils_path_file = root_path_directory + "input/" + "power_profils/";
		int profilId = 0;
		try
		{
			for (String file : energy_profils_files)
			{
				int i = 0;
				/*-----------------------------------RECOVER VALUES FROM PROFIL FILE------------------------------------------------*/
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Holds at most 25 lines; a profile file with more lines throws
				// ArrayIndexOutOfBoundsException, which neither catch block handles. A shorter
				// file leaves the trailing entries null.
				Double[] energyValues = new Double[25];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null)
				{
						// Only the second comma-separated column is kept; a line without a comma,
						// including a blank line, throws ArrayIndexOutOfBoundsException.
						String varValues = sCurrentLine.split(",")[1];
						energyValues[i]= Double.parseDouble(varValues);
						i++;
				}
				original_buffered_reader.close();
				// Profile ids follow the order of energy_profils_files, starting at 0, so
				// reordering the array changes which profile each VM receives.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		} 
		catch (FileNotFoundException e)
		{
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch (IOException e)
		{
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();		
		}
	}
	
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name)
	{
		original_profils_path_file = root_path_directory + "input/" + "price_profils/";
		int profilId = 0;
		try
		{
			for (String file : price_profils_files)
			{
				int i = 0;
				/*-----------------------------------RECOVER VALUES FROM PROFIL FILE------------------------------------------------*/
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
				String sCurrentLine;
				// Holds at most 6 lines, so a price profile file must have 6 lines or fewer; a
				// shorter file leaves the remaining entries null.
				Double[] priceValues = new Double[6];
				while ((sCurrentLine = original_buffered_reader.readLine()) != null)
				{
						String varValues = sCurrentLine.split(",")[1];
						priceValues[i]= Double.parseDouble(varValues);
						i++;
				}
				original_buffered_reader.close();
				// Profile ids follow the order of price_profils_files, matching the ids produced
				// by createVmProfile.
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		} 
		catch (FileNotFoundException e)
		{
			System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch (IOException e)
		{
			System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			e.printStackTrace();		
		}
	}
	
	public static void createVmProfile()
	{
		for(Vm vm : vmlist)
		{
			int vmId = vm.getId();
			// The VM's region, taken modulo the number of profile files, picks the profile, so
			// regions 0..4 map to profiles 0..4, region 7 maps to 2, and a negative region such as
			// -1 maps to 4 rather than a negative id. The same id is later sent as both the energy
			// and the price profile of the VM.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	protected static List<org.cloudbus.cloudsim.File> createFile()
	{
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// The sizes are used in turn: minimum, midpoint, maximum. The midpoint is the rounded
		// mean, so MIN=10 and MAX=15 give 13.
		int[] sizeFileList = {FILE_SIZE_MIN, Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};
		for (int i = 0; i<NB_FILE; i++)
		{
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try
			{
				// The name is "rel", one letter from i%26, then one digit from i/26, so i=27 gives
				// "relB1". From the 261st file on, relA10.
				file = new org.cloudbus.cloudsim.File("rel"+ Lettres.charAt(i%26) + Math.floorDiv(i, 26),file_size);
			} 
			catch (ParameterException e)
			{
				e.printStackTrace();
			}

			// If the File constructor throws ParameterException, a null entry is still added, so
			// the list length always equals NB_FILE.
			fileList.add(file);
		}
		return fileList;
	}

	//Create the datacenter
	public static DatacenterEO createDatacenter(String name, int run) {

		   //Here are the steps needed to create a PowerDatacenter:
		   //1. We need to create a list to store one or more
		   //Machines
		   List<Host> hostList = new ArrayList<Host>();


		   //2. A Machine contains one or more PEs or CPUs/Cores. Therefore, should
		   //create a list to store these PEs before creating
		   //a Machine.
		   int mips = VM_MIPS;
		   int ram = HOST_RAM;
		   long storage = HOST_HDD;
		   int bw = VM_BW*VM_PER_HOST;


		   // Enough hosts to hold every VM, rounded up: VM_COUNT=10 and VM_PER_HOST=4 give 3
		   // hosts.
		   for (int i=0; i<(int) Math.ceil((double) VM_COUNT/VM_PER_HOST); i++)
		   {
			   List<Pe> peList = new ArrayList<Pe>();
		       for (int j=0; j<VM_PER_HOST;j++)
		       {
		    	   // 3. Create PEs and add these into the list.
		    	   // For the matter of simplicity we will consider
		    	   // that all the VMs inside a DC have the same number
		    	   // of MIPS
		    	   peList.add(new Pe(j, new PeProvisionerSimple(mips)));
		       }
			   hostList.add(
	    			new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw), storage, peList, new VmSchedulerTimeShared(peList))
	    			);
		   }

		   // 5. Create a DatacenterCharacteristics object that stores the
		   //    properties of a data center: architecture, OS, list of
		   //    Machines, allocation policy: time- or space-shared, time zone
		   //    and its price (G$/Pe time unit).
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

		   // 6. Finally, we need to create a PowerDatacenter object.
		   DatacenterEOPEPR datacenter = null;
		   try
		   {
			   // Each run gets its own datacenter name and per-run output file, for example
			   // result_file + "_3.csv" when run is 3.
			   datacenter = new DatacenterEOPEPR(name+run, characteristics, new VmAllocationPolicySimple(hostList),
			    		0.0, VM_PER_HOST, true, result_file+"_"+run+".csv");
			   datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			   datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			   datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			   datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			   datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			   datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			   datacenter.setExecutionCost(EXEC_COST);
			   datacenter.setRevenue(REVENUE);
			   // The profile tables and VM mappings are all filled in before this point, because
			   // main loads the profiles and simulation calls createVmProfile before
			   // createDatacenter.
			   datacenter.sendVms(vmlist);
			   datacenter.sendEnergyProfils(ENERGY_PROFILS);
			   datacenter.sendVmEnergyProfile(vmProfile);
			   datacenter.sendPriceProfils(PRICE_PROFILS);
			   datacenter.sendVmPriceProfile(vmProfile);
			} 
		   	catch (Exception e)
		   	{
		   		e.printStackTrace();
		   		throw new RuntimeException(e);
		   	}
		   // Construction or configuration failures are rethrown, so the caller skips the run.
		   return datacenter;
		   }
		
	private static void getGaParam(boolean modify) throws FileNotFoundException
	{
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		try
		{
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Only the first line is read. Its values fill globalParam, which has two slots, so a
			// third value throws. An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			for(int i =0;i<paramValue.length;i++)
			{
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}					
		} 
		catch (FileNotFoundException e)
		{
			System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		}
		catch (IOException e)
		{
			System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();		
		}
		// When modify is true, the file is overwritten with the first value lowered by 0.05 and
		// the second raised by 0.05. This runs even if reading failed, and then writes values
		// based on what globalParam already held.
		if(modify)
		{
			try
			{
				FileWriter paramModifier = new FileWriter(GaParamFile,false);
				paramModifier.append(Double.toString(globalParam[0] - 0.05)+","+Double.toString(globalParam[1] + 0.05));
				paramModifier.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private static void getcoeffObjFun() throws FileNotFoundException
	{
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		try
		{
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			// Each coefficient file contributes its first line only, with at most six values.
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i =0;i<paramValue.length;i++)
			{
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
			// If the Ga file is missing, the Gr file is never read. The messages name the file that
			// failed.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			for(int i =0;i<paramValue.length;i++)
			{
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}		
		} 
		catch (FileNotFoundException e)
		{
			System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory + "input/" + "\nIs not found");
			e.printStackTrace();
		}
		catch (IOException e)
		{
			System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();		
		}
	}
	

}

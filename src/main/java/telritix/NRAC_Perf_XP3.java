/*
 * Runs a CloudSim experiment five times in a row. main fills static fields once, before the first
 * run: the experiment variables, five energy profiles, five price profiles, the two GA parameters
 * and the objective coefficients, all read from CSV files under the input directory. Each run then
 * builds a broker and cloudlets, maps every VM to a profile by its region, and creates one
 * DatacenterEOSpea2FFNoBN. That datacenter receives the shared data and a result file name ending
 * in the run number. The wall-clock time of its dataReplicationHS call is appended to one shared
 * CSV before the simulation starts.
 */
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

public class NRAC_Perf_XP3 extends Experience3_Factory {

public NRAC_Perf_XP3(String root_path_directory, String original_file_name, String strategyName) {
	super(root_path_directory, original_file_name, strategyName);
}
	
	/**
	 * Array order fixes the profile ids: the file at index k is stored under key k, so
	 * power_profil_1.csv becomes profile 0 and power_profil_5.csv profile 4.
	 */
	public static String[] energy_profils_files = new String[] {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	public static String[] price_profils_files = new String[] {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	
	
	
	/**
	 * Maps a VM id to a profile index from 0 to 4. The same index picks both the VM's energy
	 * profile and its price profile, and the map is refilled at the start of every run.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	
	public static HashMap<Integer, Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer, Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Filled from the first line of the param file. It is also the base for the shifted values
	 * written back when getGaParam is called with true.
	 */
	public static double[] globalParam = new double[2];
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Each coefficient array holds up to six values, parsed from the first line of its own file.
	 */
	public static double[] coeffGaObjFun = new double[6];
    public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];

	
	
	
	public static void main(String[]args){
		int i = 0;
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_3", "Perf_XP3");
		
		String [] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
		experimentSetup(valuesVariable);
		
		getEnergyProfils(root_path_directory,original_file_name);
		getPriceProfils(root_path_directory,original_file_name);
		
		try {
			// false only reads the two parameters; the file on disk is left unchanged.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory,strategyName,original_file_name);
		
		// The per-run result name comes from the global one, so ".../Global_Result_X" becomes
		// ".../Result_X".
		result_file = global_result_file.replaceAll("Global_Result_","Result_");
		
		updateVersionResultFile(result_file,valuesVariable);	
		// Five runs, numbered 0 to 4. simulation catches every exception itself, so a failed run
		// does not stop the later ones.
		for(i=0; i<5; i++){
			simulation(i);
		}	
	}

	
	public static void simulation(int i){
		try {
			System.out.println(i);
			
			int num_user = 1;
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;

			// Each run starts a new CloudSim simulation, which is why the broker, cloudlets and
			// datacenter are built again inside this method.
			CloudSim.init(num_user, calendar, trace_flag);
			
			DatacenterBrokerEO broker  = createBroker("Final_Broker",i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			createVmProfile();
			
			// The network topology is created only in the first run.
			if (i==0){
				createNetworkTopology();
			}
			
			System.out.println("lol");
			// The datacenter name is the strategy name plus the run number, and its result file is
			// result_file + "_" + run + ".csv".
			DatacenterEO datacenter = createDatacenter(strategyName, i);
			addingFutureCloudlets(clBroker,broker,datacenter);

			
			CloudSim.startSimulation();
			CloudSim.stopSimulation();
	        writeDatacenterStats(datacenter);
	        // Dropping these references before asking for garbage collection lets the previous
	        // run's objects be freed before the next run starts.
	        broker = null;
	        clBroker = null;
	        datacenter = null;
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
		
	}
	public static void getCoeffObjFun(String [] valuesVariable){
	}
	
	/**
	 * The file paths are built from root_path_directory and the shared original_profils_path_file
	 * field; the two parameters appear only in the error messages.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
		 original_profils_path_file = root_path_directory + "input/power_profils/";
		 int profilId = 0;
		 
		 try {

					
			 for(String file:energy_profils_files){
				  int valueIndex = 0;

				  String profil_path_file = original_profils_path_file+file;
			      FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				  BufferedReader original_buffered_reader = new BufferedReader( original_variable_reader );
				  String sCurrentLine,varValues;
				  // Each line supplies its second comma-separated column, in line order, to slots
				  // 0 to 24. Files with fewer than 25 lines leave the remaining slots null.
				  Double[] energyValues = new Double[25];
				   while ((sCurrentLine = original_buffered_reader.readLine()) != null) {					  
					   varValues = sCurrentLine.split(",")[1];
					   energyValues[valueIndex] = Double.parseDouble(varValues); 
					   valueIndex++;	
				  }
				   original_buffered_reader.close();
				   ENERGY_PROFILS.put(profilId, energyValues);
				   profilId++;
			  }	
			 
			 
		 } catch (FileNotFoundException e) {
			  System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			  e.printStackTrace();
			  throw new RuntimeException(e);
		 } catch (IOException e) {
			  System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			  e.printStackTrace();
		 }
	}
	
	/**
	 * Works the same way as getEnergyProfils, except that each price profile has six slots, filled
	 * from the second column of each line.
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		 original_profils_path_file = root_path_directory + "input/price_profils/";
		 int profilId = 0;
		 
		 try {

			 for(String file:price_profils_files){
				  int valueIndex = 0;

				  String profil_path_file = original_profils_path_file+file;
			      FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				  BufferedReader original_buffered_reader = new BufferedReader( original_variable_reader );
				  String sCurrentLine,varValues;
				  Double[] priceValues = new Double[6];
				   while ((sCurrentLine = original_buffered_reader.readLine()) != null) {					  
					   varValues = sCurrentLine.split(",")[1];
					   priceValues[valueIndex] = Double.parseDouble(varValues); 
					   valueIndex++;	
				  }
				   original_buffered_reader.close();
				   PRICE_PROFILS.put(profilId, priceValues);
				   profilId++;
			  }	
			 
			 
		 } catch (FileNotFoundException e) {
			  System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
			  e.printStackTrace();
			  throw new RuntimeException(e);
		 } catch (IOException e) {
			  System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
			  e.printStackTrace();
		 }
	}

	public static void createVmProfile(){		  
		  for(Vm vm : vmlist){
			  int vmId = vm.getId();
			  // floorMod keeps the index between 0 and 4 even for negative regions: region 7 gives
			  // 2 and region -1 gives 4.
			  int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			  vmProfile.put(vmId, chosenProfile);
		  }
	}
	
	
	
	 protected static List<org.cloudbus.cloudsim.File> createFile() {
		 
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int i = 0;
		
	    // Files cycle through the min, mid and max sizes. With min 10 and max 21, the mid is the
	    // rounded mean, 16.
	    int[] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
	    
	    for (i=0; i<NB_FILE;++i) {
	    	// Sizes repeat with a period of three: i=0 gets the min size, i=1 the mid, i=2 the max
	    	// and i=3 the min again.
	    	int file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
	        org.cloudbus.cloudsim.File file;

			try {
				// Names are "rel" plus a letter for i%26 and a digit for i/26. From i=260 on the
				// number has two digits: "relA10".
				file = new org.cloudbus.cloudsim.File(("rel"+Lettres.charAt(i%26)+""+Math.floorDiv(i,26)), file_size);
			} catch (ParameterException e) {
				// A null is still added, so the list always has NB_FILE entries and entry i always
				// matches name index i.
				file = null;
				e.printStackTrace();
			}
	        fileList.add(file);
	    }
		return fileList;
	}
	 
	public static DatacenterEO createDatacenter(String name, int run){
		
	        List<Host> hostList = new ArrayList<Host>();

	        int mips = VM_MIPS;
            int ram = HOST_RAM;
            long storage = HOST_HDD;
            // A host's bandwidth is sized to hold VM_PER_HOST VMs at VM_BW each.
            int bw = VM_BW * VM_PER_HOST;
	        // VM_COUNT is divided as a double, so Math.ceil rounds the host count up.
	        // For example, 10 VMs at 4 per host gives 3 hosts.
	        for (int i=0; i<(int) Math.ceil((double) VM_COUNT/VM_PER_HOST);++i){
	            List<Pe> peList = new ArrayList<Pe>();
	            // Each host gets one PE per VM slot, each PE at VM_MIPS. PE ids restart at 0 on
	            // every host.
	            for (int j=0; j<VM_PER_HOST;++j){
	            	peList.add(new Pe(j, new PeProvisionerSimple(mips)));
	            }
	            hostList.add(new Host(i,
	                new RamProvisionerSimple(ram),
	                new BwProvisionerSimple(bw),
	                storage,
	                peList,
	                new VmSchedulerTimeShared(peList)));
	        }
	        String arch = "x86";
            String os = "Linux";
            String vmm = "Xen";
            double time_zone = 10.0;
            double cost = 3.0;
            double costPerMem = 0.05;
            double costPerStorage = 0.001;
            double costPerBw = 0.0;
	        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
	                arch, os, vmm, hostList, time_zone, cost, costPerMem,
	                costPerStorage, costPerBw);

	        DatacenterEOSpea2FFNoBN datacenter = null;
	        try
	        {
	              datacenter = new DatacenterEOSpea2FFNoBN(
	                        name + run,
	            		    characteristics,
	                        new VmAllocationPolicySimple(hostList), 
	            		    0,
	            		    VM_PER_HOST,
	            		    true,
	            		    result_file+"_"+ run + ".csv");
	              datacenter.setResponseTimeSLO(RESP_TIME_SLO);
	              datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
	              datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
	              datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
	              datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
	              datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
	              datacenter.setExecutionCost(EXEC_COST);
	              datacenter.setRevenue(REVENUE);
	              // VMs, profiles and parameters are sent before dataReplicationHS runs. Construction or
	              // configuration failures are rethrown, so the caller skips the run.
	              datacenter.sendVms(vmlist);
	              datacenter.sendEnergyProfils(ENERGY_PROFILS);
	              datacenter.sendVmEnergyProfile(vmProfile);
	              datacenter.sendPriceProfils(PRICE_PROFILS);
	              datacenter.sendVmPriceProfile(vmProfile);
	              datacenter.setTempParamModif(globalParam);
	              datacenter.setPropECpower(0.5f);
	              datacenter.setFFNoBnProp(1f/16f);
	              datacenter.setSPEA2Iteration(5);
	              datacenter.setSPEA2PopulationSize(15);
	              
	              // Only the dataReplicationHS call is timed. The milliseconds are converted to
	              // seconds, so 2345 ms is written as 2.345.
	              double beginTime = System.currentTimeMillis();
	              datacenter.dataReplicationHS(vmlist,filelist);
	              writeStrategyTime((System.currentTimeMillis()-beginTime)/1000.);
	              
	              
	        } catch (Exception e){
	            e.printStackTrace();
	            throw new RuntimeException(e);
	        }

	 return datacenter;
}
	 
	/**
	 * Reads the two GA parameters from the first line of input/optiParam/param.csv. When modify is
	 * true, it then overwrites that file with shifted values.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException{
		String GaParamFile = root_path_directory + "input/"+tempParamGaFile;
		
			try {
				FileReader original_variable_reader = new FileReader(new File(GaParamFile));
				BufferedReader original_buffered_reader = new BufferedReader( original_variable_reader );
								
				// Only the first line is read. An empty file leaves globalParam as it is, and more
				// than 2 values overflow it.
				String paramValueLine = original_buffered_reader.readLine();
				String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
				original_buffered_reader.close();
				for(int i = 0; i<paramValue.length; i++){
					globalParam[i] = Double.parseDouble(paramValue[i]);
				}
			} catch (FileNotFoundException e) {
				  System.out.println("Original Variable File: " + GaParamFile + "\nPlaced normally in: " + root_path_directory +"input/"+ "\nIs not found");
				  e.printStackTrace();
			} catch (IOException e) {
				  System.out.println("Cannot access to the file:" + GaParamFile + "\nPlaced in: " + root_path_directory +"input/");
				  e.printStackTrace();
			}
			if(modify){
				FileWriter paramModifier;
				try {
					paramModifier = new FileWriter(GaParamFile,false);
					// Writes the first value lowered by 0.05 and the second raised by 0.05, so
					// 0.5,0.3 becomes 0.45,0.35. This write uses whatever globalParam holds, even
					// when the read above failed.
					paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
					paramModifier.close();
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	}
	
	/**
	 * Reads the first line of coeffGa.csv into coeffGaObjFun and then the first line of
	 * coeffGr.csv into coeffGrObjFun.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException{
		String coeffGaFile = root_path_directory + "input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
			try {
				FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
				BufferedReader original_buffered_reader = new BufferedReader( original_variable_reader );
								
				String[] paramValue = original_buffered_reader.readLine().split(",");
				original_buffered_reader.close();
				for(int i = 0; i<paramValue.length; i++){
					coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
				}
				
				// currentFile is switched before the second file is opened, so an error message
				// names the file that actually failed.
				currentFile = coeffGrFile;
				original_variable_reader = new FileReader(new File(coeffGrFile));
				original_buffered_reader = new BufferedReader( original_variable_reader );
								
				paramValue = original_buffered_reader.readLine().split(",");
				original_buffered_reader.close();
				for(int i = 0; i<paramValue.length; i++){
					coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
				}
			} catch (FileNotFoundException e) {
				  System.out.println("Original Variable File: " + currentFile + "\nPlaced normally in: " + root_path_directory +"input/"+ "\nIs not found");
				  e.printStackTrace();
			} catch (IOException e) {
				  System.out.println("Cannot access to the file:" + currentFile + "\nPlaced in: " + root_path_directory +"input/");
				  e.printStackTrace();
			}
	}
	
	/**
	 * Appends one line per call to the shared strategy-time CSV, which is opened in append mode so
	 * that the times of all runs stay in order.
	 */
	public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// Forcing '.' as the separator keeps the CSV readable whatever the default locale is. The
		// pattern keeps at most four decimals, so 12.345678 becomes 12.3457 and 3.0 becomes 3.
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####", ds);

		String data = dft.format(time)+"\n";
		
		try {

			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv",true);
			file.append(data);
			file.close();
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
       
	
}

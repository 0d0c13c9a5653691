/*
 * Runs five CloudSim simulation runs of a data-replication datacenter whose parameters are read
 * from CSV files under the experiment directory. main first loads variables, energy and price
 * profiles, GA parameters and objective coefficients into static fields, then calls simulation
 * once per run. Each run initializes CloudSim, creates brokers, maps every VM to a profile index,
 * and builds the datacenter. That datacenter receives the profiles, costs and parameters, runs and
 * times the replication placement, then simulates and writes its statistics. The static maps and
 * arrays are shared by all runs, so they must be filled before the first createDatacenter call.
 */
package ixtetec;

import EvdeZa.DatacenterE2ARSCorr;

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

public class SA_NRAC_E2ARSCorr_XP4 extends Experience4_Factory {

	public SA_NRAC_E2ARSCorr_XP4(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	
	/************************/
	/*    Specific items    */
	/************************/
	
	public static String[] energy_profils_files = {
											"power_profil_1.csv",
											"power_profil_2.csv",
											"power_profil_3.csv",
											"power_profil_4.csv",
											"power_profil_5.csv"};
	
	public static String[] price_profils_files = {
											"price_profil_1.csv",
											"price_profil_2.csv",
											"price_profil_3.csv",
											"price_profil_4.csv",
											"price_profil_5.csv"};
	
	/**
	 * VM id to profile index (0 to 4); the same index selects both an energy and a price profile.
	 */
	public static HashMap<Integer,Integer> vmProfile = new HashMap<Integer,Integer>();
	/**
	 * Profile index (0 to 4, in energy_profils_files order) to the values read from that file's
	 * second column.
	 */
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>(); // donnee d'entre //
	/**
	 * Profile index (0 to 4, in price_profils_files order) to the values read from that file's
	 * second column.
	 */
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>(); // donnee d'entre //
	
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Two values from the first line of param.csv; passed to the datacenter by setTempParamModif.
	 */
	public static double[] globalParam = new double[2]; 
	
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Up to six coefficients from the first line of coeffGa.csv; values not present in the file
	 * stay at zero.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	public static double[] coeffGrObjFun = new double[6];
	
	/************************/
	/*         Main         */
	/************************/
	public static void main(String[] args) {
		// The calls below read root_path_directory and original_file_name, so the template is
		// built first.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/","Var_XP_4", "E2ARSCorr_XP4"); //Initialisation
		
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		experimentSetup(valuesVariable);
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		
		/* CoeffObjFun*/
		try {
			// With false the GA parameter file is only read, never rewritten.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		};
		System.out.println("Starting Exemple File Management");
		fileManagement();

		// Done once before the loop, so all five runs share one versioned result file setup.
		updateVersionResultFile(result_file,valuesVariable);
		
		// Runs are independent: an exception in one is caught inside simulation and the loop moves
		// to the next.
		for(int i=0 ; i<5 ; i++){
			simulation(i);
		}
	}
	
	/**
	 * Runs one complete simulation; the run index i names the broker, the datacenter and the
	 * per-run result file.
	 */
	public static void simulation(int i){
		try {
			System.out.println(i);
			int num_user = 1; // number of grid users
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // mean trace events
			// CloudSim is re-initialized for every run, so each run starts from a fresh simulation
			// clock and entity list.
			CloudSim.init(num_user, calendar, trace_flag);
			DatacenterBrokerEO broker = createBroker("Final_Broker",i);
			CloudletFileBrokerEO clBroker=setupDistributions(broker);
			

            // Rebuilt on every run from the current vmlist; existing keys are overwritten but the
            // map is never cleared.
            createVmProfile();
            // The topology is created only in the first run; later runs make no second call.
            if (i==0)
            	{createNetworkTopology();}
            
			DatacenterEO datacenter = createDatacenter(strategyName,i);
	
			// Needs the datacenter, so it comes after createDatacenter and before startSimulation.
			addingFutureCloudlets(clBroker, broker, datacenter);

			CloudSim.startSimulation();
			CloudSim.stopSimulation();
			writeDatacenterStats(datacenter);

			// Dropping the references before gc lets a run's objects be collected before the next
			// run allocates its own.
			broker=null; clBroker=null; datacenter = null;
			Runtime.getRuntime().gc();

		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}
    
	/************************/
	/*   Power Management   */
	/************************/

    public static void getCoeffObjFun(String[] valuesVariable) {};
    
	/**
	 * Each file's lines are read in order, and the second comma-separated field of line n becomes
	 * entry n of a 25-slot array. With fewer than 25 lines the trailing entries stay null. A
	 * missing file stops the program through a RuntimeException, while other I/O errors are only
	 * printed and leave the map partly filled. The parameters are used only in the error messages;
	 * the path comes from root_path_directory.
	 */
	public static void getEnergyProfils(String new_root_path_directory,String new_original_file_name) {
		original_profils_path_file=root_path_directory+"input/power_profils/";
		
		int i,profilId=0;
		try{
			for(String file : energy_profils_files){
				
				String profil_path_file = original_profils_path_file + file;
		    	FileReader original_variable_reader = new FileReader(new File(profil_path_file));
		        BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
		        String sCurrentLine;
		        
		        i = 0 ; 
		        
		        Double[] energyValues = new Double[25];
		        while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
		            // A line without a comma has no index 1, and splitting it throws.
		            String varValues = sCurrentLine.split(",")[1];
		            energyValues[i]=Double.parseDouble(varValues);
		            i++;
		        }
		        original_buffered_reader.close();
		        ENERGY_PROFILS.put(profilId,energyValues);
		        profilId++;
			}
	    }   
	    catch (FileNotFoundException e){
	        System.out.println("Original Variable File: "+new_original_file_name+
	        		"\nPlaced normally in: "+new_root_path_directory+
	        		"\nIs not found");
	        e.printStackTrace();
	        throw new RuntimeException(e);
	    }   
	    
	    catch (IOException e) {
	        System.out.println("Cannot access to the file:"+new_original_file_name+
	        		"\nPlaced in: "+new_root_path_directory);
	        e.printStackTrace();
	    }
	}
 	
	/**
	 * Works exactly like getEnergyProfils, but on the price folder and with 6 slots per profile
	 * instead of 25.
	 */
	public static void getPriceProfils(String new_root_path_directory,String new_original_file_name) {
		original_profils_path_file=root_path_directory+"input/price_profils/";
		
		int i,profilId=0;
		try{
			for(String file : price_profils_files){
				
				String profil_path_file = original_profils_path_file + file;
		    	FileReader original_variable_reader = new FileReader(new File(profil_path_file));
		        BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
		        String sCurrentLine;
		        
		        i = 0 ; 
		        
		        Double[] priceValues = new Double[6];
		        while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
		            String varValues = sCurrentLine.split(",")[1];
		            priceValues[i]=Double.parseDouble(varValues);
		            i++;
		        }
		        original_buffered_reader.close();
		        PRICE_PROFILS.put(profilId,priceValues);
		        profilId++;
			}
	    }   
	    catch (FileNotFoundException e){
	        System.out.println("Original Variable File: "+new_original_file_name+
	        		"\nPlaced normally in: "+new_root_path_directory+
	        		"\nIs not found");
	        e.printStackTrace();
	        throw new RuntimeException(e);
	    }   
	    
	    catch (IOException e) {
	        System.out.println("Cannot access to the file:"+new_original_file_name+
	        		"\nPlaced in: "+new_root_path_directory);
	        e.printStackTrace();
	    }
	}
	
	/**
	 * The profile index is the VM's region modulo 5; floorMod keeps it non-negative, so region 7
	 * gives 2 and region -1 gives 4.
	 */
	public static void createVmProfile(){
		for(Vm vm : vmlist){
			int vmId = vm.getId();
			int chosenProfile = Math.floorMod(vm.getRegion(),price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}

	/**************************/
	/*    File Management     */
	/**************************/
	
    protected static List<org.cloudbus.cloudsim.File> createFile() {
    	List<org.cloudbus.cloudsim.File> fileList = new ArrayList<org.cloudbus.cloudsim.File>();
		String Lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int file_size;
    	// The midpoint is rounded: with FILE_SIZE_MIN 10 and FILE_SIZE_MAX 25 it is 17.5, which
    	// rounds to 18, so the sizes run 10, 18, 25, 10, and so on.
    	int[] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
    	
    	for(int i=0;i<NB_FILE;i++){
			file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				// Names are "rel" plus a letter cycling A..Z plus a digit that counts completed
				// alphabets, so file 27 is "relB1" and file 260 is "relA10".
				file = new org.cloudbus.cloudsim.File("rel"+Lettres.charAt(i%(Lettres.length()))+
						""+Math.floorDiv(i, Lettres.length()),file_size);
			} catch (ParameterException e) {
				e.printStackTrace();
			}
    		fileList.add(file);		
    	}
		return fileList;
    }
    
	/**************************/
	/*  Data Center Import    */
	/**************************/
    public static DatacenterEO createDatacenter(String name,int run) {
        List<Host> hostList = new ArrayList<Host>();
        // Host characteristics
        int mips = VM_MIPS;
        int ram = HOST_RAM;
        long storage = HOST_HDD;
        // A host carries VM_PER_HOST PEs of VM_MIPS each, so its bandwidth is sized as VM_BW times
        // the same count.
        int bw = VM_BW*VM_PER_HOST;
        
        // The host count is rounded up so every VM fits: 10 VMs at 4 per host gives ceil(2.5) = 3
        // hosts.
        for (int i = 0; i < (int) Math.ceil((double) VM_COUNT / VM_PER_HOST); i++) {
            List<Pe> peList = new ArrayList<Pe>();
            for (int j = 0; j < VM_PER_HOST; j++) {
                peList.add(new Pe(j, new PeProvisionerSimple(mips)));
            }
            hostList.add(new Host(
            		i,
                    new RamProvisionerSimple(ram),
                    new BwProvisionerSimple(bw),
                    storage,
                    peList,
                    new VmSchedulerTimeShared(peList))
                    ); // This is our machine
        }

        // Create a DatacenterCharacteristics object. This object encapsulates
        // details of the data center such as processing cost, simulation time zone,
        // and the cost of memory, storage, or using bandwidth.
        String arch = "x86";      // System architecture
        String os = "Linux";          // Operating System
        String vmm = "Xen";
        double time_zone = 10.0;         // time zone this resource located
        double cost = 3.0;              // the cost of using processing in this resource
        double costPerMem = 0.05;		// the cost of using memory in this resource
        double costPerStorage = 0.001;	// the cost of using storage in this resource
        double costPerBw = 0.0;			// the cost of using bw in this resource
    
        DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
                arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);


        DatacenterE2ARSCorr datacenter = null;

        try {

        	// The run index is appended to both the datacenter name and the result file, giving
        	// for run 2 a file named result_file_2.csv.
        	datacenter = new DatacenterE2ARSCorr(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0,VM_PER_HOST,true,result_file+"_"+run+".csv");
	        datacenter.setResponseTimeSLO(RESP_TIME_SLO);
	        datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
		    datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
		    datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
		    datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
		    datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
		    datacenter.setExecutionCost(EXEC_COST);
		    datacenter.setRevenue(REVENUE);
		    datacenter.sendVms(vmlist);

		    /**************************/
		    /*  Energy Management     */
		    /**************************/
		    
		    datacenter.sendEnergyProfils(ENERGY_PROFILS);
		    // The same vmProfile map is sent for energy and for price, so a VM's energy and price
		    // profiles always share one index.
		    datacenter.sendVmEnergyProfile(vmProfile);
		    
		    /**************************/
		    /*  Price Management      */
		    /**************************/
					
 			datacenter.sendPriceProfils(PRICE_PROFILS);
 			datacenter.sendVmPriceProfile(vmProfile);
			
			/**************************/
		    /*  Replica Management    */
		    /**************************/
			datacenter.setTempParamModif(globalParam);
			datacenter.setPropECpower((float)0.5);
			datacenter.setFFNoBnProp((float)0.0625);
			
			double beginTime=System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist); //Data Placement Launch: Using HS Strategy
			// The elapsed milliseconds are divided by 1000, so the logged strategy time is in
			// seconds.
			writeStrategyTime((System.currentTimeMillis()-beginTime)/1000);

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return datacenter;
    }
    
    /**************************/
	/*  Meta Heuristic Params */
	/**************************/
    private static void getGaParam(boolean modify) throws FileNotFoundException {
		String GaParamFile = root_path_directory+"input/"+tempParamGaFile;
		
		int i;
		try{
	    	FileReader original_variable_reader = new FileReader(new File(GaParamFile));
	        BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
	        
	        // Only the first line is read. It may hold at most two values to fit globalParam, and
	        // an empty file leaves globalParam as it is.
	        String paramValueLine = original_buffered_reader.readLine();
	        String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
	        original_buffered_reader.close();
	        
	        // More than two values on the line would go past the two-slot globalParam.
	        for(i=0 ; i<paramValue.length; i++){
	            globalParam[i]=Double.parseDouble(paramValue[i]);
	        }
	    }   
	    catch (FileNotFoundException e){
	        System.out.println("Original Variable File: "+GaParamFile+
	        		"\nPlaced normally in: "+root_path_directory+"input/"+
	        		"\nIs not found");
	        e.printStackTrace();
	    }catch (IOException e) {
	        System.out.println("Cannot access to the file:"+GaParamFile+
	        		"\nPlaced in: "+root_path_directory+"input/");
	        e.printStackTrace();
	    }
		
		if (modify) {
			try{
				// false truncates the file, so the new pair replaces the old line instead of being
				// appended.
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05) + "," + Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) { e.printStackTrace();}
		}
	}
    
	/**
	 * Fills coeffGaObjFun and then coeffGrObjFun from the first line of their files, in value
	 * order. Read errors are printed and never thrown, leaving the remaining coefficients at their
	 * earlier values.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		String coeffGaFile = root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile = root_path_directory+"input/"+tempCoeffGrFile;
		// Tracks which of the two files is being read, for the error messages.
		String currentFile = coeffGaFile;
		
		int i;
		try{
	    	FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
	        BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
	        
	        String[] paramValue = original_buffered_reader.readLine().split(",");
	        original_buffered_reader.close();
	        
	        for(i=0 ; i<paramValue.length; i++){
	            coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
	        }
	        
	        currentFile = coeffGrFile;
	        original_variable_reader = new FileReader(new File(coeffGrFile));
	        original_buffered_reader = new BufferedReader(original_variable_reader);
	        
	        // The second file is read only after the first succeeds. The messages below report the
	        // file that failed.
	        paramValue = original_buffered_reader.readLine().split(",");
	        original_buffered_reader.close();
	        
	        for(i=0 ; i<paramValue.length; i++){
	            coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);
	        }
	    }   
	    catch (FileNotFoundException e){
	        System.out.println("Original Variable File: "+currentFile+
	        		"\nPlaced normally in: "+root_path_directory+"input/"+
	        		"\nIs not found");
	        e.printStackTrace();
	    }catch (IOException e) {
	        System.out.println("Cannot access to the file:"+currentFile+
	        		"\nPlaced in: "+root_path_directory+"input/");
	        e.printStackTrace();
	    }
	}
	    
	/**************************/
	/*   Result management    */
	/**************************/
	public static void writeStrategyTime(Double time) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// Forcing '.' keeps the CSV readable whatever the default locale's decimal separator is.
		ds.setDecimalSeparator('.');

		// The pattern keeps at most four decimals and drops trailing zeros, so 1.234567 is written
		// as 1.2346 and 2.0 as 2.
		DecimalFormat dft = new DecimalFormat("####.####",ds);
    	String data =  dft.format(time) + "\n"; 
    	FileWriter file;
		try {
			file = new FileWriter(global_result_file+"_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}

package oblelin;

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
import java.util.List;

import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplate;
import setup.VmAllocationPolicySimpleHetBoru;
import setup.VmForBoruEC;

import torriLor.DatacenterSLO;
import torriLor.DatacenterSLOBoru;

public class SA_NRAC_Boru_XP2 extends Experience2_FactoryBoru{

	public SA_NRAC_Boru_XP2(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	/** 
	 * Nom du fichier csv stockant les parametres
	 */
	public static String tempParamGaFile = "optiParam/param.csv";
	
	/**
	 * Tableau de doubles stockant les parametres de la fonction objectif
	 */
	public static double [] globalParam = new double[2];
	
	/**
	 * Nom du fichier csv stockant les coefficients Ga
	 */
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	
	/**
	 * Tableau de doubles stockant les coefficients Ga de la fonction objectif
	 */
	public static double [] coeffGaObjFun = new double[6];
	
	/**
	 * Nom du fichier csv stockant les coefficients Gr
	 */
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	
	/**
	 * Tableau de doubles stockant les coefficients Gr de la fonction objectif
	 */
	public static double [] coeffGrObjFun = new double[6];
    
	public static void main(String[] args) {
		// The ExperimentTemplate constructor is used only for its side effect of setting
		// root_path_directory, original_file_name and strategyName, which the static calls below
		// read.
		new ExperimentTemplate(System.getProperty("user.dir")+"/experience/", "Var_XP_2", "Boru_XP2");
    	int i=0;
    	//initilisation des variables
    	String [] valuesVariable = getOriginalVariables(root_path_directory,original_file_name);
    	experimentSetup(valuesVariable);
    	allProfils(root_path_directory,original_file_name);
    	//initialisation des paramètres
    	try {
    		// With modify set to false, the parameter file is read but never rewritten.
    		getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    	
    	System.out.println("Starting Exemple File Management");
    	fileManagement();
    	updateVersionResultFile(result_file, valuesVariable);
    	// Five independent runs are made, numbered 0 to 4.
    	for(i=0; i<5;i++){
    		simulation(i);
		}
	}
    
    /**
     * Lance une simulation
     * @param i numero du run
     */
    public static void simulation(int i){
    	try {
    		System.out.println(i);
    		// First step: Initialize the CloudSim package. It should be called
            // before creating any entities.
            int num_user = 1;   // number of grid users
            Calendar calendar = Calendar.getInstance();
            boolean trace_flag = false;  // mean trace events

            // Initialize the CloudSim library
            CloudSim.init(num_user, calendar, trace_flag);
            
            // Second step: Create Datacenters
            DatacenterBrokerEO broker = createBroker("Final_Broker",i);
            CloudletFileBrokerEO clBroker = setupDistributions(broker);
            createVmProfile();
            // The network topology is built on run 0 only and then reused by the later runs, while
            // the broker, the VM profiles and the datacenter are rebuilt every run.
            if(i==0) createNetworkTopology();
            // The run index is appended to both the datacenter name and its result file, so each
            // of the five runs writes its own "_i.csv".
            DatacenterSLO datacenter = createDatacenter(strategyName,i);
            addingFutureCloudlets(clBroker,broker,datacenter);
            // startSimulation blocks until every event has been processed. The statistics are
            // written only after stopSimulation.
            CloudSim.startSimulation();
            CloudSim.stopSimulation();
            writeDatacenterStats(datacenter);
        } catch (Exception e) {
            e.printStackTrace();
            Log.printLine("Unwanted errors happen");
        }
    }
    
    
    /**
     * Creates Datacenter
     *
     * @param name    datacenter name prefix
     * @param run     run id
     * @return DatacenterSLO instance
     */
    public static DatacenterSLO createDatacenter(String name, int run) {
    	
        // Here are the steps needed to create a DatacenterSLOBoru:
        // 1. We need to create a list to store one or more Machines
        List<Host> hostList = createHosts();
        List<Vm> tempVmList = new ArrayList<Vm>();
        List<VmForBoruEC> tempVmBoruList = new ArrayList<VmForBoruEC>();
        // Every entry of vmlistBoru must be a VmForBoruEC, otherwise the cast throws
        // ClassCastException. Both lists keep the same order.
        for (Vm tpVm : vmlistBoru) {
        	tempVmList.add(tpVm);
			tempVmBoruList.add((VmForBoruEC) tpVm);
		}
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

        // 4. Finally, we need to create a DatacenterSLOBoru object.
        DatacenterSLOBoru datacenter = null;
        try {
        	// Construction or configuration failures are rethrown, so the caller skips the run.
        	datacenter = new DatacenterSLOBoru(name + run,
                    characteristics,
                    new VmAllocationPolicySimpleHetBoru(hostList),
                    0.0,
                    VM_PER_HOST, 
                    REGION_PER_CLOUD, 
                    DC_PER_REGION,
                    VM_PER_DC,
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
            // The file list, the DB ids and the VMs are handed to the datacenter before the energy
            // and price profiles. vmProfile is filled by createVmProfile() before this method is
            // called.
            datacenter.sendFile(filelist);
            datacenter.sendDBId(tempVmBoruList);
            datacenter.sendVms(tempVmList);
            
            datacenter.sendEnergyProfils(ENERGY_PROFILS);
            datacenter.sendVmEnergyProfile(vmProfile);
            datacenter.sendPriceProfils(PRICE_PROFILS);
            datacenter.sendVmPriceProfile(vmProfile);

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return datacenter;
    }
    
    /**
	 * Methode permettant de recuperer les parametres du fichier .csv
	 * si modify = true on reecrit ensuite le fichier avec globalParam[0]-0.05 et globalParam[1]+0.05
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		//the original variable File
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;
		
		try {
			
			// An empty file leaves globalParam as it is.
			FileReader original_variable_reader = new FileReader(new File(GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			//récupération des valeurs des parametres
			String paramValueLine = original_buffered_reader.readLine();
			String[] paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			original_buffered_reader.close();
			//mise à jour des paramètres
			for(int i = 0; i < paramValue.length;i++){
				// Each comma-separated field fills globalParam in order. The array is fixed at 2
				// slots, so a line with more than two values throws
				// ArrayIndexOutOfBoundsException, and that exception is not caught here.
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile +"\nPlaced normally in: " + root_path_directory + "input/\nIs not found");
			e.printStackTrace();
		}catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile+"\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
		
		// The write happens even if the read failed, in which case the stale or zero globalParam
		// values are stored. Example: a line of 0.5,0.5 is rewritten as 0.45,0.55, and each call
		// with modify=true shifts the values by another 0.05.
		if(modify){
			try {
				// Passing false truncates the file, so it keeps only a single line holding the two
				// shifted values.
				FileWriter paramModifier = new FileWriter(GaParamFile,false);
				//écriture
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Methode permettant de recuperer les coefficients des fonctions objectif (Ga et Gr)
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		//the coeff File
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;
		
		try {
			
			FileReader original_variable_reader = new FileReader(new File(coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			//récupération des valeurs des parametres
			String[] paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			//mise à jour des 6 coeff
			for(int i = 0; i < paramValue.length;i++){
				// coeffGaObjFun has 6 slots. A line with more than six values overflows the array,
				// and a line with fewer leaves the remaining slots at their previous values, which
				// are 0.0 on first load.
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			//the coeff File
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			//récupération des valeurs des parametres
			paramValue = original_buffered_reader.readLine().split(",");
			original_buffered_reader.close();
			//mise à jour des 6 coeff
			for(int i = 0; i < paramValue.length;i++){
				// The Gr line follows the same 6-slot rule as Ga. If the Ga file is missing, the
				// catch skips this block entirely and the Gr coefficients are never read.
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile +"\nPlaced normally in: " + root_path_directory + "input/\nIs not found");
			e.printStackTrace();
		}catch (IOException e) {
			// Error messages report the file that failed.
			System.out.println("Cannot access to the file:" + currentFile+"\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		}
	}
	

}

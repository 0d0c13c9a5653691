package oblelin;

import ValtaTro.DatacenterCorrDC;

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
import java.util.Calendar;
import java.util.List;

import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplate;
import setup.VmAllocationPolicySimpleHet;

import torriLor.DatacenterSLO;

public class SA_NRAC_CorrDC_XP2 extends Experience2_Factory {
	
	public SA_NRAC_CorrDC_XP2(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/** Variables globales a modifier pour parametrer les experiences **/

	/** Nom du fichier de stockage des parametres d'ajustement des poids de
	 * de la fonction d'evaluation de CorrDCstrategy **/
	public static String tempParamGaFile="optiParam/param.csv";
	public static double[] globalParam=new double[2];
	
	/** Nom du fichier de stockage des valeurs des coefficients de la fonction
	 * objectif d'optimisation de vm correlaction et placement **/
	public static String tempCoeffGaFile="optiParam/coeffGa.csv";
	public static double [] coeffGaObjFun=new double[6]; // tableau de taille 6
														// pour les 6 params
	public static String tempCoeffGrFile="optiParam/coeffGr.csv";
	public static double [] coeffGrObjFun=new double[6]; // tableau de taille 6
														 // pour les 6 params

	/** METHODE PRINCIPALE **/
	public static void main(String[] args)
	{
		/*** Paramètre generaux de l'experience ***/
		new ExperimentTemplate(
				System.getProperty("user.dir")+"/experience/",
				"Var_XP_2", "CorrDC_XP2");
		
		int i = 0;
		
		String[] valuesVariable = Experience2_Factory.getOriginalVariables(
									root_path_directory, original_file_name);
		
		// Variables are loaded before the profiles and GA parameters so the later steps see the
		// configured paths.
		experimentSetup(valuesVariable);
		allProfils(root_path_directory,original_file_name);
		
		try {
			// lecture des paramètres d'évaluation de la strategie de correlation
			getGaParam(false);
			// lecture des coeffcients de la fonction d'evaluation de rerassemblement
			getcoeffObjFun();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		/*** Importation des fichiers d'exemple ***/
		System.out.println("Starting Exemple File Management");
		fileManagement();		
		updateVersionResultFile(result_file, valuesVariable);
		
		/*** Test de l'allocation de plusieurs datacenter ***/
		for (i = 0; i < 5; i++) {
			simulation(i);
		}
	}

	public static void simulation(int i) {
		try {
			
			
			/*** Initialiseur de CloudSim ***/
			System.out.println(i);
			int num_user = 1; // nombre d'utilisateurs
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false; // statistiques en fichiers
			// CloudSim.init is called again for every run so each simulation starts from a fresh
			// clock and entity list.
			CloudSim.init(num_user, calendar, trace_flag);
			
			/*** Creation des broker ***/
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			
			/*** Creation des Vm ***/
			createVmProfile();
			
			/*** Creation de la topologie réseau ***/
			if (i==0)
				createNetworkTopology();
			
			/*** Création du Datacenter ***/
			DatacenterSLO datacenter = createDatacenter(strategyName,i);
			
			/*** ajout des instance apparaissant par la suite pendant la simulation ***/
			/*** Creation of reactive cloudlet ***/
			addingFutureCloudlets(clBroker, broker, datacenter);
			
			/*** Start simulation and Stop ***/
			CloudSim.startSimulation();
			CloudSim.stopSimulation();
			
			/*** Ecriture des statistiques ***/
			writeDatacenterStats(datacenter);
			
			// reinitialisation des objects
			broker = null;
			clBroker = null;
			datacenter = null;
			Runtime.getRuntime().gc();
			
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}
	}

	/** Instanciation d'un DatacenterCorrDC **/
	public static DatacenterSLO createDatacenter(String name, int run) {
		List<Host> hostList = createHosts();
		
		// 2- DatacenterCharacteristics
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

		// 3- Creation du Datacenter 
		DatacenterCorrDC datacenter = null;
		try {
			// Name and result file carry the run index, so each of the runs writes its own CSV and
			// the datacenters do not clash by name.
			datacenter = new DatacenterCorrDC(name+run, characteristics,
					new VmAllocationPolicySimpleHet(hostList), 0, VM_PER_HOST,
					true, result_file + "_"+run+".csv");
			
			/*** Mise en place des SLO et de leurs pénalités ***/
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);

			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter
					.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);

			/*** Mise en place des données de monitoring et profils ***/
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);
			
			/*** Mise en place des parametres de reassemblement de SA-GA ***/
			datacenter.setTempParamModif(globalParam);

			/*** Setup proportionality of BnFF strategy between energy and Vm ***/
			datacenter.setPropECpower(0.5f);
			
			// First-fit without Bn proportion of 1/16 = 0.0625.
			datacenter.setFFNoBnProp(1f/16f);

			// 4-DataReplication
			/** initiatialise le calcul du temps de reassemblement total **/
			double beginTime = System.currentTimeMillis();
			datacenter.dataReplicationHS(vmlist, filelist);
			double endTime = System.currentTimeMillis();
			double time = (endTime - beginTime) / 1000.0;
			writeStrategyTime(time);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return datacenter;
	}
	
	/**
	 * Fills globalParam from the first line of param.csv under root_path_directory/input/; read
	 * errors are only printed, leaving globalParam at its previous values.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException
	{
		String GaParamFile=root_path_directory+"input/"+tempParamGaFile;
		// lecture et initialisation
		try {
			FileReader original_variable_reader = new FileReader(new File(
					GaParamFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String buffer = new String();
			String[] paramValue;
			buffer = original_buffered_reader.readLine();
			original_buffered_reader.close();
			// An empty file leaves globalParam as it is.
			paramValue=buffer == null ? new String[0] : buffer.split(",");
			for (int i=0;i<paramValue.length;i++)
			{
				// The array holds 2 entries, so a line with more than two comma-separated values
				// throws ArrayIndexOutOfBoundsException; fewer values leave the rest at their
				// previous value (0.0 initially). Only the first line of the file is read.
				globalParam[i]=Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + GaParamFile
					+ "\nPlaced normally in: " + root_path_directory+"input/"
					+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile
					+ "\nPlaced in: " + root_path_directory+"input/");
			e.printStackTrace();
		}
		if(modify)
		{
			try
			{
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				// Writes globalParam[0] lowered by 0.05 and globalParam[1] raised by 0.05,
				// overwriting the file, so each call with modify=true shifts the weights for the
				// next run; for example 0.6,0.4 becomes 0.55,0.45. Only the first two values are
				// kept.
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fills coeffGaObjFun then coeffGrObjFun from coeffGa.csv and coeffGr.csv; a failure on the
	 * first file skips the second.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException
	{
		String coeffGaFile=root_path_directory+"input/"+tempCoeffGaFile;
		String coeffGrFile=root_path_directory+"input/"+tempCoeffGrFile;
		String currentFile = coeffGaFile;
		// lecture et initialisation
		try {
			// variables globalParam pour l'aglo genetique
			FileReader original_variable_reader = new FileReader(new File(
					coeffGaFile));
			BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);
			String buffer = new String();
			String[] paramValue;
			buffer = original_buffered_reader.readLine();
			original_buffered_reader.close();
			paramValue=buffer.split(",");
			for (int i=0;i<paramValue.length;i++)
			{
				// Same rule as globalParam with a capacity of 6: more than six values overflow the
				// array, and a malformed number throws NumberFormatException.
				coeffGaObjFun[i]=Double.parseDouble(paramValue[i]);
			}
			
			// variables globalParam pour le triage glouton
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(
					coeffGrFile));
			original_buffered_reader = new BufferedReader(original_variable_reader);
			buffer = original_buffered_reader.readLine();
			original_buffered_reader.close();
			paramValue=buffer.split(",");
			for (int i=0;i<paramValue.length;i++)
			{
				coeffGrObjFun[i]=Double.parseDouble(paramValue[i]);
			}
		
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: " + currentFile
					+ "\nPlaced normally in: " + root_path_directory+"input/"
					+ "\nIs not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile
					+ "\nPlaced in: " + root_path_directory+"input/");
			e.printStackTrace();
		}
		
	}
	
	public static void writeStrategyTime(Double time) {
		/* 1- Paramètre technique */
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// Forces a dot as decimal separator whatever the locale, so the CSV is not broken by
		// commas; up to four decimals are kept, e.g. 1.23456 becomes 1.2346.
		ds.setDecimalSeparator('.');
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		String data = "";

		data = dft.format(time)+"\n";

		try {
			// Opened in append mode, so times accumulate across runs and executions, one per line.
			FileWriter file = new FileWriter(global_result_file+"_strat_time.csv", true);
			file.append(data);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

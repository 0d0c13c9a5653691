package experiences.standalone;

import dorraLix.CloudletBroker;
import dorraLix.DatacenterEC;
import dorraLix.DatacenterNoRepEC;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.CloudletSchedulerTimeShared;
import org.cloudbus.cloudsim.DatacenterBroker;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.HarddriveStorage;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.Pe;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.UtilizationModel;
import org.cloudbus.cloudsim.UtilizationModelFull;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicySimple;
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;

public class SA_XP3_NoRep {

	
	// File parameter
	private static int NB_FILE;
	private static int FILE_SIZE_MIN;
	private static int FILE_SIZE_MAX;
	
	// Cloudlets parameter
	private static int NB_CLOUDLET;
	private static int CLOUDLET_LENGTH_MIN;
	private static int CLOUDLET_LENGTH_MAX;
	private static int CLOUDLET_PES_NB;
	private static int LAST_CLOUDLET_SEND;
		
	// Datacenter parameter
	private static int VM_PER_HOST;
	private static int VM_PER_DC;
	private static int DC_PER_REGION;
	private static int REGION_PER_CLOUD;
	
	// VM parameter
	private static int VM_PES_NB;
	private static int VM_MIPS;
	private static int VM_RAM;
	private static int VM_BW;
	private static int VM_SIZE;
	private static int VM_DISK_SIZE;
	private static int VM_COUNT;
	
	// Host parameter
	private static int HOST_RAM;
	private static int HOST_HDD;
		
	// Network topology parameter
	private static double PER_INTER_REG_BW;
	private static double PER_INTRA_REGION_BW;
	private static double PER_INTRA_DATACENTER_BW;
	private static double PER_INTER_REG_DELAY;
	private static double PER_INTRA_REGION_DELAY;
	private static double PER_INTRA_DATACENTER_DELAY;
	
	// Cost parameter
	private static double RESP_TIME_SLO;
	private static double PER_INTER_REG_BW_COST;
	private static double EXEC_COST;
	private static double PER_INTRA_REGION_BW_COST;
	private static double PER_INTRA_DATACENTER_BW_COST;
	private static double PER_MO_STORAGE_COST;
	private static double PER_BREACH_PENALTY_COST;
	private static double REVENUE_PER_CLOUDLET;
	private static double REVENUE;

	
	private static List<Vm> vmlist;
	private static List<File> filelist;
	private static List<Cloudlet> cloudletlist;
	
	// Gestion des fichiers
	// for test insert your user.dir path on your computer like this "C:\\travail\\repo_git\\SimulationAwareDR\\experience\\"
	private static String root_path_directory = System.getProperty("user.dir") + "/experience/";	
	private static String original_file_name = "Var_XP_3";
	private static String original_variable_path_file;
	private static String result_path_directory;
	private static String result_file;
	private static String global_result_file;
	private static String strategyName = "NoRep";
	

	public static void main(String[] args) {
		

		// Initialisation des variables de la simulation par les fichiers d'entrée
		// -----------------------------------------------------------------
		int i = 0;
		// The input file is read by position: line k of the CSV must hold the k-th variable below,
		// in exactly this order, or the values land in the wrong fields.
		String[] valuesVariable = getOriginalVariables(root_path_directory, original_file_name);
		
		NB_FILE = Integer.parseInt(valuesVariable[i]);
		i++;
		FILE_SIZE_MIN = Integer.parseInt(valuesVariable[i]);
		i++;
		FILE_SIZE_MAX = Integer.parseInt(valuesVariable[i]);
		i++;
		NB_CLOUDLET = Integer.parseInt(valuesVariable[i]);
		i++;
		CLOUDLET_LENGTH_MIN = Integer.parseInt(valuesVariable[i]);
		i++;
		CLOUDLET_LENGTH_MAX = Integer.parseInt(valuesVariable[i]);
		i++;
		CLOUDLET_PES_NB = Integer.parseInt(valuesVariable[i]);
		i++;
		LAST_CLOUDLET_SEND = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_PER_HOST = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_PER_DC = Integer.parseInt(valuesVariable[i]);
		i++;
		DC_PER_REGION = Integer.parseInt(valuesVariable[i]);
		i++;
		REGION_PER_CLOUD = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_PES_NB = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_MIPS = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_RAM = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_BW = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_SIZE = Integer.parseInt(valuesVariable[i]);
		i++;
		VM_DISK_SIZE = Integer.parseInt(valuesVariable[i]);
		i++;
		HOST_RAM = Integer.parseInt(valuesVariable[i]);
		i++;
		HOST_HDD = Integer.parseInt(valuesVariable[i]);
		i++;
		PER_INTER_REG_BW = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_REGION_BW = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_DATACENTER_BW = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTER_REG_DELAY = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_REGION_DELAY = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_DATACENTER_DELAY = Double.parseDouble(valuesVariable[i]);
		i++;
		RESP_TIME_SLO = Double.parseDouble(valuesVariable[i]);
		i++;
		EXEC_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTER_REG_BW_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_REGION_BW_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_INTRA_DATACENTER_BW_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_MO_STORAGE_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		PER_BREACH_PENALTY_COST = Double.parseDouble(valuesVariable[i]);
		i++;
		REVENUE_PER_CLOUDLET = Double.parseDouble(valuesVariable[i]);
		i++;
		
		// Must run after the whole file is parsed, because both values are derived from parsed
		// fields.
		VM_COUNT = getVmCount();
		REVENUE = getRevenue();
		
		System.out.println("Starting Exemple File Management");
		global_result_file = initGlobalResultFile(root_path_directory, strategyName, original_file_name);
		// The per-run file prefix is the global file path with only its name prefix swapped, so it
		// sits in the same new result directory.
		result_file = global_result_file.replaceAll("Global_Result_", "Result_"); //Result_NoRep_XP_3_N1
		
		updateVersionResultFile(result_file, valuesVariable);
				
		// Runs 25 independent simulations in sequence; each one re-initialises CloudSim and writes
		// its own per-run CSV plus one row in the global result file.
		for(i=0; i<25; i++) {
			simulation(i);
		}

	}
	
	private static void simulation(int i) {
		
		try {
			System.out.println(i);
			
		    // Initialise the simulation
			//needed once for any example
			int num_user = 1;  // One user : the broker.
			Calendar calendar = Calendar.getInstance();
	        boolean trace_flag = false;  // DO NOT TRACE CLOUD-SIM EVENTS //Trace events
	        
	        //Initialize the CloudSim library
	        CloudSim.init(num_user, calendar, trace_flag);
	        
	        // First step: Create Datacenters
			DatacenterEC datacenter = createDatacenter("DC_", i);

			// Second step: Create Brokers
			DatacenterBroker broker =  createBroker("Final_Broker");
			// Must be created after CloudSim.init, since CloudSim entities register with the
			// current simulation on construction.
			CloudletBroker clBroker = new CloudletBroker("First_broker", LAST_CLOUDLET_SEND); // virtual user sending the LAST_CLOUDLET_SEND last cloudlets
			clBroker.setDistrib("UniformDistr", 0, LAST_CLOUDLET_SEND);
			
			// Third step: Create VM's and Cloudlet's
			filelist =  createFile();
			
			vmlist =  createVms(broker.getId(), filelist);
			// Cloudlets take the same broker id as the VMs so they are bound to them.
			cloudletlist = createCloudlets(broker.getId(), filelist);
			// Submit VM's and Cloudlet's list
			broker.submitVmList(vmlist);
			clBroker.submitCloudlet(cloudletlist);
			

	        //Fourth step : create topology
			if(i == 0) {
				createNetworkTopology();
			}
	        
	        // Fifth step: Starts the simulation
			CloudSim.startSimulation();
			// Final step: Stop the simulation
			CloudSim.stopSimulation();
			
			// Read only after the simulation has stopped, so the datacenter totals are final.
			writeDatacenterStats(datacenter);
        
	    }
	    catch (Exception e){
	    	 e.printStackTrace(); 
	         Log.printLine("Unwanted errors happen");
	    }
		
	}
	
	
	private static double getRevenue() {
		// Example: 2.5 per cloudlet with 1000 cloudlets gives 2500.
		return REVENUE_PER_CLOUDLET * NB_CLOUDLET;
	}
	
	// Retourne le nombre total de vms
	private static int getVmCount() {
		// Example: 10 VMs per DC, 3 DCs per region, 2 regions gives 60 VMs.
		return VM_PER_DC * DC_PER_REGION * REGION_PER_CLOUD;
	}
		
	// permet de récupérer les valeurs entrées dans le fichiers en argument
	public static String[] getOriginalVariables(String new_root_path_directory, String new_original_file_name) {
        // Both parameters are used only in the error messages; the path is built from the static
        // fields.
        original_variable_path_file = root_path_directory + "input/" + original_file_name + ".csv";
        System.out.println(original_variable_path_file);
        
        int i = 0;
        // Holds at most 34 values; an input file with more lines throws
        // ArrayIndexOutOfBoundsException, and with fewer the remaining entries stay null and fail
        // later in parsing.
        String[] varValues = new String[34];
        try (FileReader original_variable_reader = new FileReader(new java.io.File(original_variable_path_file));
             BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader)) {

            // On lit les différentes variables et leurs valeurs
            String sCurrentLine;
            while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
            	// Each line is expected as "name,value"; only the second field is kept, so a line
            	// without a comma throws.
            	varValues[i] = sCurrentLine.split(",")[1];
            	i++;
            }
            
        } 
        catch (FileNotFoundException e) {
            System.out.println("Original Variable File: " + new_original_file_name +
                    "\nPlaced normally in: " + new_root_path_directory +
                    "\nIs not found");
            e.printStackTrace();
        } 
        catch (IOException e) {
            System.out.println("Cannot access to the file:" + new_original_file_name +
                    "\nPlaced in: " + new_root_path_directory);
            e.printStackTrace();
        }

        // On a read failure the array is still returned, partly or wholly null.
        return varValues;
    }
	
	
	// Permet de démarrer notre environnmenent de fichiers
	public static String initGlobalResultFile(String new_root_path_directory, String drStrategy, String new_original_file_name) {

        result_path_directory = root_path_directory + "output/" + drStrategy + "/";
        java.io.File ResultPath = new java.io.File(result_path_directory);
        
        // Si l'arborescence du dossier n'existe pas encore, on la créé avec un premier répertoire pour la variable en cours
        int index_result;
        if (!ResultPath.exists()) {
            ResultPath.mkdirs();
            index_result = 1;
        } else {
            // With an existing directory the index starts at its entry count; the loop below then
            // advances it past any name already in use.
            index_result = ResultPath.list().length;
        }
        
        
        // substring(4) drops the first four characters of the input name, so "Var_XP_3" becomes
        // "XP_3"; names shorter than four characters throw.
        String dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
        String resultDir = result_path_directory + dirName;
        ResultPath = new java.io.File(resultDir);
        
        // Increments until a free directory name is found, so earlier results are never
        // overwritten.
        while (ResultPath.exists()) {
            index_result++;
            dirName = "Resultat_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result + "/";
            resultDir = result_path_directory + dirName;
            ResultPath = new java.io.File(resultDir);
        }
        ResultPath.mkdirs();

        // Returned without the ".csv" extension; callers append it.
        String result = resultDir + "Global_Result_" + drStrategy + "_" + new_original_file_name.substring(4) + "_N" + index_result;     
        try {
	        //créer un document portant le nom du résultat global
            
	        FileWriter file = new FileWriter(result + ".csv");
	        // The column order must match the row built in writeDatacenterStats.
	        file.append("DC,EnergyTot,EnergyCPU,EnergyRAM,EnergyNIC,EnergyHDD,TotRep,NbBreach,InterRegionTransfer,IntraRegionTransfer,IntraDCTransfer,InterRegionCost,IntraRegionCost,IntraDCCost,NetworkCost,StorageCost,ExecutionCost,PenaltyCost,Revenue\n");
	        file.close();
        }
        catch (IOException e1) {
			e1.printStackTrace();
		}
        return result;
    }
	
	
	// Permet de sauvegarder les données du fichier de variables d'entrée dans autre fichier
	private static void updateVersionResultFile(String result_filepath, String[] valuesVariable){
		// Splits on "/" only, so the file name is extracted correctly only from paths using
		// forward slashes.
		String[] path_level = result_filepath.split("/");
		String filename = path_level[path_level.length-1];
		String varValues = filename + ",";
		
		String versionFile = root_path_directory + "output/" + strategyName + "/version_XP.csv";
		
		java.io.File versionResultFile = new java.io.File(versionFile);
		
		// The header is written only when the version file is first created; later runs just
		// append one row each.
		if(!versionResultFile.exists()) {
			try {
				
				FileWriter file = new FileWriter(versionFile);
				// Columns follow the input file order, prefixed by the result file name.
				file.append("filename,NB_FILE,FILE_SIZE_MIN,FILE_SIZE_MAX,NB_CLOUDLET,CLOUDLET_LENGTH_MIN,CLOUDLET_LENGTH_MAX,CLOUDLET_PES_NB,LAST_CLOUDLET_SEND,VM_PER_HOST,VM_PER_DC,DC_PER_REGION,REGION_PER_CLOUD,VM_PES_NB,VM_MIPS,VM_RAM,VM_BW,VM_SIZE,VM_DISK_SIZE,HOST_RAM,HOST_HDD,PER_INTER_REG_BW,PER_INTRA_REGION_BW,PER_INTRA_DATACENTER_BW,PER_INTER_REG_DELAY,PER_INTRA_REGION_DELAY,PER_INTRA_DATACENTER_DELAY,RESP_TIME_SLO,EXEC_COST,PER_INTER_REG_BW_COST,PER_INTRA_REGION_BW_COST,PER_INTRA_DATACENTER_BW_COST,PER_MO_STORAGE_COST,PER_BREACH_PENALTY_COST,REVENUE_PER_CLOUDLET\n");
				file.close();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		for(int i=0; i<valuesVariable.length; i++) {
			if(i == valuesVariable.length -1) {
				varValues += valuesVariable[i] + "\n";
			}
			else {
				varValues += valuesVariable[i] + ",";
			}
		}
		
		try {
			FileWriter file = new FileWriter(versionResultFile, true);
			file.append(varValues);
			file.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	
	// Creation des datacenter avec les parametres initialisés dans l'environnement de la méthode
	private static DatacenterEC createDatacenter(String name, int run) {
		List<Host> hostList = new ArrayList<Host>();

		// Each host gets VM_PER_HOST PEs, each with the MIPS of one VM; e.g. 1000 MIPS and
		// 4 VMs per host gives four PEs of 1000 MIPS.
		int mips = VM_MIPS;
		int ram = HOST_RAM;
		long storage = HOST_HDD;
		int bw = VM_BW * VM_PER_HOST;
		
		// Rounds up so every VM has room; e.g. 10 VMs at 4 per host gives 3 hosts.
		for(int i=0; i<(int) Math.ceil((double) VM_COUNT / VM_PER_HOST); i++) {

            List<Pe> peList = new ArrayList<Pe>();
			
			for(int j=0; j<VM_PER_HOST; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			
					
			hostList.add(new Host(i, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw),storage, peList, new VmSchedulerTimeShared(peList)));
		}
		

		// Create a DatacenterCharacteristics object that stores the
        // properties of a data center: architecture, OS, list of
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
        
       // Build the list of Data Centre's characteristics
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(arch, os, vmm, hostList, time_zone, cost, costPerMem, costPerStorage, costPerBw);
        
		// Construction or setter failures are rethrown, so simulation() skips the run.
		DatacenterEC datacenter = null;
		try {
			// Per-run stats go to the result file suffixed with the run index, e.g.
			// "..._N1_0.csv".
			datacenter = new DatacenterNoRepEC(name+run, characteristics, new VmAllocationPolicySimple(hostList), 0, true, result_file+"_"+run+".csv", VM_PER_HOST);
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return datacenter;
	}
	
	// Creation du broker
	private static DatacenterBroker createBroker(String name) {
		
		DatacenterBroker broker = null;
		try {
			broker = new DatacenterBroker(name);
		} 
		catch (Exception e) {
			e.printStackTrace();
			// A null broker makes the calling simulation fail on getId and be skipped.
			return null;
		}
		return broker;
	}
	
	// Création des fichiers
	private static List<File> createFile(){
		List<File> fileList = new ArrayList<File>();
		File file;
		int file_size;
		String LettresAlpha = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		Random rng = new Random();
		
		// rel(Lettre)(Chiffre)
		for(int i=0; i< NB_FILE; i++) {
			// nextInt requires a positive bound: FILE_SIZE_MAX must exceed FILE_SIZE_MIN. The size
			// lies in [MIN, MAX), MAX excluded.
			file_size = rng.nextInt(FILE_SIZE_MAX - FILE_SIZE_MIN);
			file_size += FILE_SIZE_MIN;
			
			try {
				// ligne trop sombre, a repenser
				file = new File("rel" + LettresAlpha.charAt(i % 26) + Math.floorDiv(i,26),file_size); 
			}
			catch (ParameterException e) {
				// A file that fails to build is kept as a null entry, so list indexes still match
				// file positions.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
			
		}
		
		return fileList;
		
	}
	
	// Creation des vm repartie sur les différents datacenter.
	// La methode prend en argument l'id du broker et la liste des fichiers, puis creee les instances vm avec les variables globales
	// Puis implemente les différents fichiers dans un ordre aleatoire dans ces instances vms
	private static List<Vm> createVms(int bokerId, List<File> fileList) {
		ArrayList<Vm> listofVm = new ArrayList<Vm>();
		
		Random rng = new Random();
		
        //VM Parameters
        long size = VM_SIZE; //image size (MB)
        int ram = VM_RAM;
        long bw = VM_BW; // bandwidth needed ?
        int pesNumber = VM_PES_NB; 
        String vmm = "Xen"; //VMM name
                
        int id =0;
        int mips, diskSize, hierName;
		// VM ids follow region, then DC, then node order, from 0 up to VM_COUNT-1;
		// createNetworkTopology and cloudlet binding rely on this numbering.
		for(int reg=1; reg<REGION_PER_CLOUD+1; reg++) {
	      	 for(int dc=1; dc<DC_PER_REGION+1; dc++) {	 	
			     for(int node=1; node< VM_PER_DC+1; node++) {	
			    	 mips = VM_MIPS;
				     // Encodes location in one number: region 2, DC 3, node 15 gives 23015. The
				     // node part overlaps the DC digit once VM_PER_DC reaches 1000, and the DC
				     // part overlaps the region digit once DC_PER_REGION reaches 10.
				     hierName = reg*10000;
				     hierName += dc*1000;
				     hierName += node;		 //doit contenir region, dc et node
	
				     //create VM
				     diskSize = VM_DISK_SIZE*100;
				     Storage stor = null;
				     try {
						stor = new HarddriveStorage(diskSize);
					} 
				     catch (ParameterException e1) {
						e1.printStackTrace();
					}
	
				     Vm vm = new Vm(id, bokerId, 
				    		 	mips, pesNumber, ram, bw, size,
				    		 	stor,
				    		 	vmm, hierName, new CloudletSchedulerTimeShared() );
				     
				     listofVm.add(vm); 
				     
				     id++;
			     }
			  }
		}
	     
	     
	     //On choisis un vm au hasard pour déposer chaque fichier
	     for(File file : fileList) {
	    	 // Each file lands on one VM chosen uniformly; a VM may receive several files or none.
	    	 int vmChosen = rng.nextInt(VM_COUNT);
	    	 listofVm.get(vmChosen).addFile(file);
	     }
	    
	   
	     return listofVm;
	     
	}
	
	// Creation des cloudlet
	private static List<Cloudlet> createCloudlets(int brokerId, List<File> fileList) {
		List<Cloudlet> cloudletList = new ArrayList<Cloudlet>();
		
		Random rng = new Random();
		
        //cloudlet parameters
        long length; 							// MI density needed
        long outputSize;
        
        UtilizationModel UM = new UtilizationModelFull();
        outputSize = 10;
        
     // Creation des cloudlet avec les variables initialisées plus haut
        int pes_number;
        File fileChosen;
        
    	// Creates NB_CLOUDLET plus LAST_CLOUDLET_SEND cloudlets, the extra ones matching what the
    	// cloudlet broker is told to send last.
    	for(int i=0; i< NB_CLOUDLET+LAST_CLOUDLET_SEND; i++) {
    		
    		// Requires CLOUDLET_LENGTH_MAX greater than CLOUDLET_LENGTH_MIN; the length lies in
    		// [MIN, MAX).
    		length = rng.nextInt(CLOUDLET_LENGTH_MAX - CLOUDLET_LENGTH_MIN);
    		length += CLOUDLET_LENGTH_MIN;
    		pes_number = CLOUDLET_PES_NB;
    		
    		// A null file entry from createFile makes getSize throw here.
    		fileChosen = fileList.get(rng.nextInt(NB_FILE));
			// The file size is used as the cloudlet input size.
			Cloudlet cloudlet = new Cloudlet(i, length, pes_number, fileChosen.getSize(), outputSize, UM, UM, UM);

            cloudlet.addRequiredFile(fileChosen.getName());

            cloudlet.setUserId(brokerId);
            // Cloudlets are bound round-robin: with 60 VMs, cloudlet 61 goes to VM 1.
            cloudlet.setVmId(i%VM_COUNT);
			
			cloudletList.add(cloudlet);
    		
    	}
			
        
		return cloudletList;
	}
	

	private static void createNetworkTopology() {

		 //create Topology
		int srcRegion, dstRegion;
		int srcDc, dstDc;
		double delay, bw;
		Vm srcVm, dstVm;
	    // Adds a link for every ordered VM pair, including each VM to itself: VM_COUNT squared
	    // links.
	    for(int i=0; i<VM_COUNT ;i++) {
	  	  //recuperer les vm
	  	  srcVm=vmlist.get(i);
	  	  for(int j=0; j<VM_COUNT; j++) {
	  		   dstVm=vmlist.get(j);
		  
		  	   //recuperer les geolocalisation de chacun						   
		  	   srcRegion = srcVm.getRegion();
			   srcDc	 = srcVm.getSubRegion();
			   					   
			   dstRegion = dstVm.getRegion();
			   dstDc	 = dstVm.getSubRegion();
			   
			   // Starts from the inter-region values and narrows them: same region, then same DC
			   // as well.
			   delay = PER_INTER_REG_DELAY;
			   bw = PER_INTER_REG_BW;
			   
			   if(srcRegion == dstRegion) {	
				   delay = PER_INTRA_REGION_DELAY;
				   bw = PER_INTRA_REGION_BW;
				   
				   
			   	   if(srcDc == dstDc) {
			   		   delay = PER_INTRA_DATACENTER_DELAY;
			   		   bw = PER_INTRA_DATACENTER_BW;
					}
			   }
			   NetworkTopology.addLink(srcVm.getId(), dstVm.getId(), bw, delay);
	  	  }
	    }
	}
	
	
	
	public static void writeDatacenterStats(DatacenterEC datacenter0) {

		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator('.');
		// Forces '.' as the decimal separator so numbers do not break the comma-separated columns
		// under locales using ','. At most four decimals are kept.
		DecimalFormat dft = new DecimalFormat("####.####", ds);
		
		String data = datacenter0.getName()+","+ //nom
		dft.format(datacenter0.getEnergyConsum())+","+ //Tot
		dft.format(datacenter0.getTotalCpuEnergy())+","+ //CPU
		dft.format(datacenter0.getTotalRamEnergy())+","+ //RAM
		dft.format(datacenter0.getTotalNicEnergy())+","+ //NIC
		dft.format(datacenter0.getTotalHddEnergy())+","+ //HDD
		dft.format(datacenter0.getReplicationEventCounter())+","+ //NbRepli
		dft.format(datacenter0.getNumberOfSLABreach())+","+ //NbBreach
		dft.format(datacenter0.getInterRegionTransfer())+","+ //nb transfer intreregion
		dft.format(datacenter0.getIntraRegionTransfer())+","+ //nb transfer intrareg
		dft.format(datacenter0.getIntraDatacenterTransfer())+","+ //nb intradc transfer
		dft.format(datacenter0.getInterRegionBwCostTotal())+","+ //inter reg money
		dft.format(datacenter0.getIntraRegionBwCostTotal())+","+ // intrareg money
		dft.format(datacenter0.getIntraDatacenterBwCostTotal())+","+ //intra dc bw money
		dft.format(datacenter0.getBwCostTotal())+","+ //bw money
		dft.format(datacenter0.getStorageCostTotal())+","+ // storage money
		dft.format(datacenter0.getExecutionCostTotal())+","+ // execution money
		dft.format(datacenter0.getPenaltyCostTotal())+","+ // penalty money
		dft.format(datacenter0.getRevenue())+"\n"; // revenue
		
		
		try {
			// Appends one row per run under the header written by initGlobalResultFile.
			FileWriter file = new FileWriter(global_result_file+ ".csv", true);

			file.append(data);
				
			file.close();

		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}

package SelriNor;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.CloudletScheduler;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.CloudSimTags;

/**
 * DatacenterEONoRep class extend Datacenter to model the data center with
 * Energic and cost oriented evaluation of a placement without replication
 */
public class DatacenterEONoRep extends DatacenterReplicaPlacement {
	int[][] firstStepIndividual;
	int[][] finalIndividual;
	HashMap<String, Vm> originFileVm;
	List<Integer> ListIdDc;
	List<Vm> DcRepresentative;
	HashMap<Integer,List<Vm>> listOfVmInDc;
	public String ResultFinalOptiOF;
	public FileWriter OFWriter;
  public boolean printOptiOF;

  // Variable for SPEA
  public double[] coeffObjFunSpea = new double[6];
  /**
   * Chooses a point along the ordered archive, from 0 at the first entry to 1 at the last.
   */
  public float propECpower = (float) 0.5; // the minimum is 0 & the maximum is 1
  public double[] tempParamModif = new double[2];

	/**
	 * Allocates a new DatacenterEONoRep object.
	 * 
	 * @param name
	 *            the name to be associated with this entity (as required by
	 *            Sim_entity class from simjava package)
	 * @throws Exception
	 *             This happens when creating this entity before initializing CloudSim package
	 *             or this entity name is <tt>null</tt> or empty
	 * @pre name != null
	 */

	public DatacenterEONoRep(String name, DatacenterCharacteristics characteristics, 
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, int nbVmPerHost,
			int nbVmPerDc, int nbVmPerReg, HashMap<Integer, Double[]> energyProfils, HashMap<Integer,Integer> vmEnergyProfile,
			HashMap<Integer, Double[]> costProfils, HashMap<Integer,Integer> vmCostProfile, boolean print, String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, nbVmPerDc, nbVmPerReg, energyProfils, vmEnergyProfile, costProfils,vmCostProfile, print, wayToResult);
		// Rewrites the result path so the optimisation results land beside the per-run csv: the
		// last path segment under the directory matched as NewS.../x is replaced by
		// finalOptiOF.csv. If the path does not match, it is kept unchanged and the results go to
		// the run file itself.
		this.ResultFinalOptiOF = wayToResult.replaceAll("(NewS\\w*/\\w*)/\\w*.csv", "$1/finalOptiOF.csv");
		this.printOptiOF = print;
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setVmList(new ArrayList<Vm>());
		setSchedulingInterval(schedulingInterval);

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// If this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
	}
	
	/**
	 * Usefull constructor that do not take care of the creation of VM and File
	 * copy
	 * 
	 * @throws Exception
	 *             This happens when creating this entity before initializing CloudSim package
	 *             or this entity name is <tt>null</tt> or empty
	 * @pre name != null
	 */

	public DatacenterEONoRep(String name, DatacenterCharacteristics characteristics, 
			VmAllocationPolicy vmAllocationPolicy, double schedulingInterval, 
			int nbVmPerHost, boolean print, String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		// Same rewrite as the full constructor, but anchored on a NoRep... directory; a path
		// without that segment is left as it is.
		this.ResultFinalOptiOF = wayToResult.replaceAll("(NoRep\\w*/\\w*)/\\w*.csv", "$1/finalOptiOF.csv");
		this.printOptiOF = print;
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setVmList(new ArrayList<Vm>());
		setSchedulingInterval(schedulingInterval);

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}

		// If this resource doesn't have any PEs then no useful at all
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
	}
	
	@Override
	public void sendVms(List<Vm> vmlist){
		// The base class sends the VMs first; the origin map and data centre grouping are then
		// rebuilt from the same list, replacing any earlier values.
		super.sendVms(vmlist);
		// add for optimisation
		this.getOrigin(vmlist);
    this.getDcId(vmlist);
	}
	
	@Override
	public void getOrigin(List<Vm> vmlist){
	  // Maps each file name to the VM whose storage holds it. If several VMs hold the same name,
	  // the last one in vmlist wins.
	  HashMap<String, Vm> result = new HashMap<String, Vm>();
    for (Vm vm : vmlist) {
      if (vm.getStorage().getFileNameList().size() > 0) {
        Storage currentStor = vm.getStorage();
        for (String fileName : currentStor.getFileNameList()) {
          result.put(fileName, vm);
        }
      }
    }
    this.originFileVm = result;
	}
	
	@Override
	public void getDcId(List<Vm> vmlist){
	  List<Integer> ListIdDc = new ArrayList<Integer>();
    List<Vm> DcRepre = new ArrayList<Vm>();
    HashMap<Integer, List<Vm>> VmDc = new HashMap<Integer, List<Vm>>();
    for (Vm vm : vmlist) {
      // A data centre key packs region and sub-region as region*10+subRegion, for example region
      // 3, sub-region 2 gives 32. Keys stay distinct only while the sub-region is between 0 and 9.
      int IdDc = vm.getRegion() * 10 + vm.getSubRegion();
      // The first VM seen for each key becomes that data centre's representative, so the order of
      // vmlist decides which VM represents it.
      if (!ListIdDc.contains(IdDc)) {
        VmDc.put(IdDc, new ArrayList<Vm>());
        ListIdDc.add(IdDc);
        DcRepre.add(vm);
      }
      VmDc.get(IdDc).add(vm);
    }
    this.ListIdDc = ListIdDc;
    this.DcRepresentative = DcRepre;
    this.listOfVmInDc = VmDc;
	}

  /**
   * Records the current file placement, without any replication
   * 
   * @param vmlist    the list of Vm
   * @param filelist  the list of file
   */
	@Override
	public void dataReplicationHS(List<Vm> vmlist, List<File> filelist){
	  // running time
    long BigStart = System.currentTimeMillis();
    // Weights for the six objectives in the order the constructor below expects them: read, write
    // and storage energy, then read, write and storage cost. Read energy and read cost are scaled
    // by 100.
    coeffObjFunSpea[0] = 1;
    coeffObjFunSpea[1] = 100;
    coeffObjFunSpea[2] = 1;
    coeffObjFunSpea[3] = 1;
    coeffObjFunSpea[4] = 100;
    coeffObjFunSpea[5] = 1;
    
    this.initOptimResultFile();
		
		// Rows are files and columns are VMs. A 1 marks that the VM already holds the file;
		// nothing is moved or copied.
		this.finalIndividual = new int[filelist.size()][vmlist.size()];

		// Transfer the result
		for (int idFile = 0; idFile < filelist.size();idFile++){
		  File tempFile = filelist.get(idFile);
		  for (int idVm = 0; idVm<vmlist.size(); idVm ++){
		    Vm tempVm = vmlist.get(idVm);
		    if (tempVm.contains(tempFile)){
		      this.finalIndividual[idFile][idVm] = 1;
		    }
		  }
		}
			  
	  // running time
	  long timeTot = System.currentTimeMillis() - BigStart;
	  // printOptimizationInfo rebuilds the same matrix, so the values written reflect the
	  // placement as it stands at this call.
	  printOptimizationInfo(vmlist, filelist, timeTot);
	}
	
	@Override
	protected void processingWithEstimation(Cloudlet cl, Vm vm, List<double[]> fileTransferTime, double estimatedFinishTime){
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double newFileTransferTime = getTotalTransferTime(fileTransferTime);
		this.estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		// An SLA breach is counted and event 41 is scheduled only for a finite, positive estimate.
		// The estimate used is the one passed in, not the one the scheduler returns below.
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > this.getResponseTimeSLO()) {
				// increment number of SLA breach by provider
				this.incrementNumberOfSLABreach();
			}
			// schedule Processing the file when the client receive a file
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		this.getCloudletExecutionCost(cl.getCloudletLength());
		
		// The value returned here replaces the caller's estimate, and only printing and the
		// per-second loop below use it.
		estimatedFinishTime = scheduler.cloudletSubmit(cl, newFileTransferTime);
		this.printCloudletInfo(cl, estimatedFinishTime, newFileTransferTime);
		// Schedules event 300 once per whole second, from the last printed second up to the end of
		// this cloudlet. The last printed clock then advances, so overlapping cloudlets do not
		// schedule the same seconds twice.
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > this.getLastPrintingClockValue()) {
			// call the function each new second turn
			for (int i = Math.max(0, this.getLastPrintingClockValue() - (int) CloudSim.clock()); i < Math
					.ceil(estimatedFinishTime); i++) {
				this.schedule(this.getId(), i, 300);
			}
			this.setLastPrintingClockValue((int) Math.ceil(CloudSim.clock()
					+ estimatedFinishTime));
		}
	}
	
	@Override
	protected void processingWithoutEstimation(Cloudlet cl, Vm vm) {
		CloudletScheduler scheduler = vm.getCloudletScheduler();
		double fileTransferTime = this.predictFileTransferTime(vm, cl.getRequiredFiles());
		this.estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
		// Here the SLA check and event 41 use the scheduler's own finish estimate, unlike the
		// variant that receives an estimate.
		double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);
		if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
			if (estimatedFinishTime > this.getResponseTimeSLO()) {
				// increment number of SLA breach by provider
				this.incrementNumberOfSLABreach();
			}
			// schedule Processing the file when the client receive a file
			send(this.getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
		}

		this.getCloudletExecutionCost(cl.getCloudletLength());
		this.printCloudletInfo(cl, estimatedFinishTime, fileTransferTime);
		if (Math.ceil(CloudSim.clock() + estimatedFinishTime) > this.getLastPrintingClockValue()) {
			// call the function each new second turn
			for (int i = Math.max(0, this.getLastPrintingClockValue() - (int) CloudSim.clock()); i < Math
					.ceil(estimatedFinishTime); i++) {
				this.schedule(this.getId(), i, 300);
			}
			this.setLastPrintingClockValue((int) Math.ceil(CloudSim.clock()
					+ estimatedFinishTime));
		}
	}

  protected void initOptimResultFile() {
		  if(printOptiOF){
        try {
          java.io.File file = new java.io.File(this.ResultFinalOptiOF);
          // The header is written only when the file is new, so later runs append rows under the
          // same header.
          if (!file.exists()) {
            this.OFWriter = new FileWriter(this.ResultFinalOptiOF);
            OFWriter.append("DC,ExecTime,meanECStorage,meanECRead,meanECWrite,meanCostStorage,meanCostRead,meanCostWrite\n");
            OFWriter.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
  }
  
  /**
   * Print the objective values of the current placement
   * @param vmlist the list of Vm
   * @param filelist the list of file
   * @param execTime the execution time of the placement
   * @return true if the values were written to the result file
   */
  @Override
  public boolean printOptimizationInfo(List<Vm> vmlist, List<File> filelist, long execTime) {
    // Rows are files and columns are VMs, filled with 1 wherever the VM holds the file, the same
    // layout as in dataReplicationHS.
    this.finalIndividual = new int[filelist.size()][vmlist.size()];
    for (int idVm = 0; idVm < vmlist.size(); idVm++) {
      Vm tempVm = vmlist.get(idVm);
      for (int idFile = 0; idFile < filelist.size(); idFile++) {
        if (tempVm.contains(filelist.get(idFile))) {
          this.finalIndividual[idFile][idVm] = 1;
        }
      }
    }

    // The constructor takes the weights in the order storage-read-write shifted: index 1, 2, 0 for
    // energy and 4, 5, 3 for cost.
    ObjectifFunction OF = new ObjectifFunction(this.coeffObjFunSpea[1],this.coeffObjFunSpea[2],this.coeffObjFunSpea[0],
        this.coeffObjFunSpea[4],this.coeffObjFunSpea[5],this.coeffObjFunSpea[3], this, originFileVm);
    // The result array is read as read, write and storage energy, then read, write and storage
    // cost. The csv columns list storage first.
    double[] objectifValues = OF.objectifFunctionComputation(this.finalIndividual, vmlist, filelist, vmlist);
    double ECread = objectifValues[0];
    double ECwrite = objectifValues[1];
    double ECstorage = objectifValues[2];
    double readCost = objectifValues[3];
    double writeCost = objectifValues[4];
    double storageCost = objectifValues[5];
    
    if (printOptiOF) {
      DecimalFormatSymbols ds = new DecimalFormatSymbols();
      ds.setDecimalSeparator('.');
      // Forces '.' as the decimal separator so the comma-separated row parses the same under any
      // locale.
      DecimalFormat dft = new DecimalFormat("####.#########", ds);
      try {
        this.OFWriter = new FileWriter(this.ResultFinalOptiOF, true);
        this.OFWriter.append(this.getName() + "," + dft.format(execTime) + ","
            + dft.format(ECstorage) + "," + dft.format(ECread) + "," + dft.format(ECwrite)
            + "," + dft.format(storageCost) + "," + dft.format(readCost) + "," + dft.format(writeCost) + "\n");
        this.OFWriter.close();
        return true;
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      }
    }
    // Also returns false when printing is off, even though the values were computed.
    return false;
  }
  
  /**
   * Getter of the SPEA2 temporary parameter:{weight SPEA2, coeff SPEA2}
   * 
   * @return  the parameter to change at each iteration np
   */
  @Override
  public double[] getTempParamModif() {
    return tempParamModif;
  }
  /**
   * Setter of the SPEA2 temporary parameter:{weight SPEA2, coeff SPEA2}
   * 
   * @param tempParamModif  the parameter to change at each iteration np
   */
  @Override
  public void setTempParamModif(double[] tempParamModif) {
    // Stores the caller's array itself, so later changes to that array show here.
    this.tempParamModif = tempParamModif;
  }
  
  /**
   * Getter of the proposed parameter to calculate the total fitness result
   *
   * @return the parameter
   */
  public float getPropECpower() {
    return propECpower;
  }

  /**
   * Setter of the proposed parameter to calculate the total fitness result
   *
   * @param propECpower the parameter
   */
  public void setPropECpower(float propECpower) {
    this.propECpower = propECpower;
  }
}

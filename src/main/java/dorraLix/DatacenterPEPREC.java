/*
 * Handles each cloudlet submission by predicting file-transfer time and energy, queuing the
 * cloudlet on its VM, then adjusting file replicas from the estimated finish time and the
 * response-time SLO. When the SLO would be missed and revenue exceeds total cost, copies of the
 * VM's missing files are placed on the requesting VM first, else on another VM of its subregion,
 * else on a VM of its region outside that subregion. After at least ten submissions without
 * replication or deletion, a submission within the SLO deletes the least recently updated file,
 * but only if another VM also holds it. Each submission's energy is added to the inherited running
 * total.
 */
package dorraLix;

import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.CloudletScheduler;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSim;
import org.cloudbus.cloudsim.core.SimEvent;
import org.cloudbus.cloudsim.core.CloudSimTags;

public class DatacenterPEPREC extends DatacenterEC {

	/**
	 * Counts submissions since the counter was last reset. Only the branches below reset it;
	 * each submission with missing files that neither replicates nor deletes increments it.
	 */
	private int slaNotBreachedCount; //Permet de mesurer combien de temps ça  fait que nous n'avons pas une violation de SLO. Normalement 10, si toutes les SLO ne sont pas violées alors
	//supprimer un fichier
	
	private boolean print;
	/**
	 * Opened in append mode and closed again on every logged submission, so no handle stays open
	 * between events.
	 */
	private FileWriter ECfile;
	/**
	 * Price applied per kilowatt-hour in getCostTotal.
	 */
	protected double electricityCost;
	/**
	 * Allocates a new DatacenterPEPREC object.
	 *
	 * @param name
	 * @param characteristics
	 * @param vmAllocationPolicy
	 * @throws Exception
	 */
	public DatacenterPEPREC(String name, 
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, 
			double schedulingInterval, int nbVmPerHost) throws Exception {
		// Passes print as false and an empty result path to the parent.
		super(name, characteristics, vmAllocationPolicy, schedulingInterval,
				nbVmPerHost, false, "");
		
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);

		// Gives every host a back-reference to this datacenter.
		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}
		
		// A datacenter without processing elements could never run a cloudlet, so construction
		// fails at once.
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
		slaNotBreachedCount = 0;
		electricityCost = 0.0894;
		
	}
	
	/**
	 * Allocates a new DatacenterPEPREC object.
	 *
	 * @param name
	 * @param characteristics
	 * @param vmAllocationPolicy
	 * @throws Exception
	 */
	public DatacenterPEPREC(String name, 
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, 
			double schedulingInterval, boolean print, int nbVmPerHost) throws Exception {
		// Parent result file is ./data/DataPEPREC followed by the entity name and .csv.
		super(name, characteristics, vmAllocationPolicy, schedulingInterval,
				nbVmPerHost, print, "./data/DataPEPREC"+ name+".csv");
		
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}
		
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
		slaNotBreachedCount = 0;
		electricityCost = 0.0894;
	}
	
	/**
	 * Allocates a new DatacenterPEPREC object.
	 *
	 * @param name
	 * @param characteristics
	 * @param vmAllocationPolicy
	 * @throws Exception
	 */
	public DatacenterPEPREC(String name, 
			DatacenterCharacteristics characteristics,
			VmAllocationPolicy vmAllocationPolicy, 
			double schedulingInterval, boolean print, String wayToResult, int nbVmPerHost) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval,
				nbVmPerHost, print, wayToResult);
		
		setCharacteristics(characteristics);
		setVmAllocationPolicy(vmAllocationPolicy);
		setLastProcessTime(0.0);
		setSchedulingInterval(schedulingInterval);

		for (Host host : getCharacteristics().getHostList()) {
			host.setDatacenter(this);
		}
		
		if (getCharacteristics().getNumberOfPes() == 0) {
			throw new Exception(super.getName()
					+ " : Error - this entity has no PEs. Therefore, can't process any Cloudlets.");
		}
		slaNotBreachedCount = 0;
		electricityCost = 0.0894;
	}

	public double getCostTotal(double estimatedEnergyCon) {
		// The divisor 3,600,000 is the number of watt-seconds in a kilowatt-hour; for example
		// 7,200,000 × 0.0894 / 3,600,000 adds 0.1788 to the parent's cost.
		return super.getCostTotal() + (estimatedEnergyCon*electricityCost/3600000);
	}
	
	@Override
	protected void processCloudletSubmit(SimEvent ev, boolean ack) {
		
		// Brings running cloudlets up to the current clock before the new one shares the VM.
		updateCloudletProcessing();

		try {
			// gets the Cloudlet object
			Cloudlet cl = (Cloudlet) ev.getData();

			// checks whether this Cloudlet has finished or not
			if (cl.isFinished()) {
				String name = CloudSim.getEntityName(cl.getUserId());
				Log.printLine(getName() + ": Warning - Cloudlet #" + cl.getCloudletId() 
				+ " owned by " + name + " is already completed/finished.");
				Log.printLine("Therefore, it is not being executed again");
				Log.printLine();

				// NOTE: If a Cloudlet has finished, then it won't be processed.
				// So, if ack is required, this method sends back a result.
				// If ack is not required, this method don't send back a result.
				// Hence, this might cause CloudSim to be hanged since waiting
				// for this Cloudlet back.
				if (ack) {
					// Acknowledgement payload is datacenter id, cloudlet id and FALSE, telling the
					// owner it was not run.
					int[] data = new int[3];
					data[0] = getId();
					data[1] = cl.getCloudletId();
					data[2] = CloudSimTags.FALSE;

					// unique tag = operation tag
					int tag = CloudSimTags.CLOUDLET_SUBMIT_ACK;
					sendNow(cl.getUserId(), tag, data);
				}

				// The finished cloudlet is still returned so its owner stops waiting for it.
				sendNow(cl.getUserId(), CloudSimTags.CLOUDLET_RETURN, cl);

				return;
			}

			// process this Cloudlet to this CloudResource
			cl.setResourceParameter(getId(), getCharacteristics()
					.getCostPerSecond(), getCharacteristics().getCostPerBw());

			int userId = cl.getUserId();
			int vmId = cl.getVmId();

			// time to transfer the files
			Host host = getVmAllocationPolicy().getHost(vmId, userId);
			// A missing host or VM raises an exception caught by the generic handler below, so the
			// submission is only logged.
			Vm vm = host.getVm(vmId, userId);
			double fileTransferTime = predictFileTransferTime(vm, cl.getRequiredFiles());
			
			// Energy covers execution and transfer; replica placement energy is added later.
			double EnergyConsumption = estimateEC(vm, cl, cl.getRequiredFiles(), fileTransferTime);
			
			// Logged codes: placement 0 none, 1 requesting VM, 2 same subregion, 3 same region;
			// replicaSup and breachSLA become 1 on deletion and on SLO breach.
			int placement = 0;
			int replicaSup = 0;
			int breachSLA = 0;
			
			CloudletScheduler scheduler = vm.getCloudletScheduler();
			double estimatedFinishTime = scheduler.cloudletSubmit(cl, fileTransferTime);

			// if this cloudlet is in the exec queue
			if (estimatedFinishTime > 0.0 && !Double.isInfinite(estimatedFinishTime)) {
					
				if (estimatedFinishTime>getResponseTimeSLO()) {
					incrementNumberOfSLABreach();
					breachSLA++;
				}
				// Schedules an internal event at the estimated finish so completion is checked
				// then.
				send(getId(), estimatedFinishTime, CloudSimTags.VM_DATACENTER_EVENT);
				
			}
			
			ArrayList<File> replicas = new ArrayList<>();
			ArrayList<String> replicasFn = new ArrayList<>();
			int totReplicasSize = 0;
			
			// Collects required file names this VM does not store; replication and deletion below
			// run only if one or more are missing.
			for(String fileName:cl.getRequiredFiles()) {
				if(!vm.contains(fileName)) 
					replicasFn.add(fileName);
			}
			
			if(replicasFn.size()>0) {
			
				// Each missing name is copied from the first VM in list order holding it; a name
				// held by no VM yields no replica.
				for(String fileName:replicasFn) {
					for(Vm vmSrc: getVmList()) {
						if(vmSrc.contains(fileName)) {
							File tempReplica = vmSrc.getStorage().getFile(fileName).makeReplica();
							replicas.add(tempReplica);
							totReplicasSize += tempReplica.getSize();
							break;
						}
					}
				}
				
				// Unlike the breach count above, this compares even a zero or infinite estimate;
				// for example SLO 10, finish 12 and revenue above cost start replication.
				if(estimatedFinishTime>getResponseTimeSLO() && getRevenue()>getCostTotal()) {
					boolean placed = false;
					double replicaTransferTime = 0;
					// The replicas are placed as one batch, so the target needs free space for
					// their summed size.
					if(vm.getStorage().getAvailableSpace()>=totReplicasSize) {
						vm.getStorage().addFile(replicas);
						incrementReplicationEventCounter(replicas.size());
						placed=true;
						placement = 1;
						EnergyConsumption+=estimateECPlacementOnRequestor(replicas);
					}
					
					if(!placed) {
						for(Vm vmCandidate: getVmList()) {
							// Takes the first other VM in list order sharing the subregion and
							// having room.
							if(vm.getSubRegion()==vmCandidate.getSubRegion() && vmCandidate.getStorage().getAvailableSpace()>=totReplicasSize &&vm.getId()!=vmCandidate.getId()) {
								vmCandidate.getStorage().addFile(replicas);					
								incrementReplicationEventCounter(replicas.size());
								placed=true;
								placement = 2;
								// Transfer time is link delay plus size over bandwidth; delay 0.1,
								// size 500 and bandwidth 100 give 5.1.
								replicaTransferTime += NetworkTopology.getDelay(vmId, vmCandidate.getId())+totReplicasSize/NetworkTopology.getBandwidth(vmId, vmCandidate.getId());
								EnergyConsumption+=estimateECPlacementOnAnotherRequestor(replicas, replicaTransferTime);
								break;
							}
						}
					}
					
					if(!placed) {
						for(Vm vmCandidate: getVmList()) {
							// Widens the search to the region while excluding the subregion
							// already tried.
							if(vm.getRegion()==vmCandidate.getRegion() && vm.getSubRegion()!=vmCandidate.getSubRegion() && vmCandidate.getStorage().getAvailableSpace()>=totReplicasSize &&vm.getId()!=vmCandidate.getId()) {
								vmCandidate.getStorage().addFile(replicas);						
								incrementReplicationEventCounter(replicas.size());
								placed=true;
								placement = 3;
								replicaTransferTime += NetworkTopology.getDelay(vmId, vmCandidate.getId())+totReplicasSize/NetworkTopology.getBandwidth(vmId, vmCandidate.getId());
								EnergyConsumption+=estimateECPlacementOnAnotherRequestor(replicas, replicaTransferTime);
								break;
							}
						}
					} 
					// Reset after any replication attempt, even when no VM had room.
					slaNotBreachedCount = 0;
				} else if (estimatedFinishTime<=getResponseTimeSLO() && slaNotBreachedCount>9) {
					int delFromVmIndex = -1;
					String delFileName = null;
					
					// Strict comparison keeps the first file found on ties; with no stored files
					// delFileName stays null and nothing is deleted.
					double oldestAccTime = Double.MAX_VALUE;
					for(int i = 0; i < getVmList().size(); i++) {
						List<String> fileNames = getVmList().get(i).getStorage().getFileNameList();
						for(String fileName : fileNames) {
							File tempFile = getVmList().get(i).getStorage().getFile(fileName);
							double accTime = tempFile.getFileAttribute().getLastUpdateTime();
							if(oldestAccTime > accTime) {
								oldestAccTime = accTime;
								delFromVmIndex = i;
								delFileName = fileName;
							}
						}
					}
					int countOfReplicas = 0;
					
					for(Vm checkVm: getVmList()) {
						if(checkVm.getStorage().getFileNameList().contains(delFileName))
							countOfReplicas++;
					}
					// Requiring a second holder means the last copy of a file is never removed
					// here.
					if(countOfReplicas>1) {
						Vm delFrom = getVmList().get(delFromVmIndex);
						delFrom.getStorage().deleteFile(delFileName);
						Log.printLine("deleted file: " + delFileName + "from vm " + delFrom.getId());
						slaNotBreachedCount = 0;
						replicaSup++;
					}
				} else if (estimatedFinishTime<=getResponseTimeSLO()) {
					// Counts a within-SLO submission that did not yet qualify for deletion.
					slaNotBreachedCount++;
				}
			}
			
			if(print) {
				// Writes decimals with a comma and at most four fraction digits, so 12.34567
				// becomes 12,3457.
				DecimalFormatSymbols ds = new DecimalFormatSymbols(); 
				ds.setDecimalSeparator(','); 
				DecimalFormat dft = new DecimalFormat("####.####", ds);
				ECfile = new FileWriter("./data/DataPEPREtendu"+ getName()+".csv", true);
				// Columns are cloudlet id, clock, energy, estimated finish, transfer time, breach
				// flag, placement code and deletion flag, separated by semicolons.
				ECfile.append(cl.getCloudletId()+";"+dft.format(CloudSim.clock())+";"+dft.format(EnergyConsumption)+";"+dft.format(estimatedFinishTime)+";"+dft.format(fileTransferTime)+";"+breachSLA+";"+placement+";"+replicaSup+"\n");
				ECfile.close();
			}
			
			// Added whether or not the row is written, and includes any placement energy.
			incrementEnergyConsum(EnergyConsumption);
			// sends back to the sender with estimated completion time.
			if (ack) {
				int[] data = new int[3];
				data[0] = getId();
				data[1] = cl.getCloudletId();
				// TRUE marks the cloudlet as accepted.
				data[2] = CloudSimTags.TRUE;

				// unique tag = operation tag
				int tag = CloudSimTags.CLOUDLET_SUBMIT_ACK;
				sendNow(cl.getUserId(), tag, data);
			}
		} catch (ClassCastException c) {
			Log.printLine(getName() + ".processCloudletSubmit(): "
					+ "ClassCastException error.");
			c.printStackTrace();
		} catch (Exception e) {
			Log.printLine(getName() + ".processCloudletSubmit(): "
					+ "Exception error.");
			e.printStackTrace();
		}

		// Returns any cloudlets that finished during the update to their owners.
		checkCloudletCompletion();
	}
	
	@Override
	public String getStrategyName() {
		// Label distinguishing this replication strategy from other datacenter variants.
		return "PEPREtendu";
	}
}

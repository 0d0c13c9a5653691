/*
 * Extends a network-aware simulated datacenter with per-VM energy and price accounting over a
 * region / datacenter / VM hierarchy, where each VM is placed by its region and subregion numbers.
 * EnergyInformations supplies per-VM powers, throughputs and switch figures, and PriceInformations
 * supplies per-VM prices; both are keyed through a VM-to-profile map, which sendVms fills with a
 * default when none was given. For file requests, predictFileTransferTime picks the fastest holder
 * of each file and, when updating, books link occupancy in three busy-until maps. estimateEC and
 * its helpers then turn sizes and times into energy. Energy helpers add their result to
 * datacenter-wide and per-VM totals when their update flag is true, and idle energy is charged for
 * the clock interval since the previous idle update.
 */
package Heterogeneity;

import selroRa.EnergyInformations;
import selroRa.PriceInformations;

import dorraLix.Network.DatacenterNetEC;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.NetworkTopology;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmAllocationPolicy;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.HarddriveStorageNew;

/**
 * Every energy method splits a cost into terms of the form power × busy time, where busy time is a
 * size divided by a throughput or bandwidth, plus a seek time for disks.
 */
public class DatacenterHet extends DatacenterNetEC{
	
	
	//Objects
	
	protected EnergyInformations energyChar;
	/**
	 * Per-VM prices, looked up by VM id for bandwidth, storage, execution and energy costs.
	 */
	protected PriceInformations priceChar;
	/**
	 * Output location passed to the superclass constructor and also stored here.
	 */
	public String wayToResult;
	/**
	 * Simulation clock at the previous idle-energy update. updateIdleEnergyConsumed charges idle
	 * power for CloudSim.clock() minus this value and then moves it forward. It starts at 0, so
	 * the first call charges idle energy from time 0.
	 */
	protected double lastClockValue;
	/**
	 * Switch energy summed over all VMs, fed by the file-transfer, replication and idle methods.
	 */
	private double totalNetworkEnergy;
	
	//Costs
	private double totalExecutionCost;
	/**
	 * Accumulated storage cost, integrated over time by updateStorageCostTotal.
	 */
	private double storageCostTotal;
	/**
	 * Clock of the last storage-cost integration; it defaults to 0.
	 */
	private double lastUpdateStorageCost;
	/**
	 * Bandwidth cost totals per tier; each grows by amount × the sender VM's price in the matching
	 * increment method.
	 */
	private double totalInterRegionBwCost;
	private double totalIntraRegionBwCost;
	private double totalIntraDatacenterBwCost;
	
	/**
	 * Full form: the energy and price profile tables and the VM-to-profile maps are given up
	 * front, together with the VM counts per host, datacenter and region passed to
	 * EnergyInformations.
	 */
	public DatacenterHet(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, int nbVmPerHost, int nbVmPerDc, int nbVmPerReg, HashMap<Integer,Double[]> energyProfils, HashMap<Integer,Integer> vmEnergyProfile, HashMap<Integer,Double[]> pricesProfils, HashMap<Integer,Integer> vmPriceProfile, boolean print, String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, print, wayToResult);
		this.wayToResult = wayToResult;
		this.energyChar = new EnergyInformations(this, nbVmPerHost, nbVmPerDc, nbVmPerReg, energyProfils, vmEnergyProfile, print);
		this.priceChar = new PriceInformations(this, pricesProfils, vmPriceProfile);
		this.lastClockValue = 0;
	}

	/**
	 * Short form: no profiles are given here. They can be sent later through the send...Profils
	 * and send...Profile methods, and sendVms builds a default VM profile when the energy one is
	 * empty.
	 */
	public DatacenterHet(String name, DatacenterCharacteristics characteristics, VmAllocationPolicy vmAllocationPolicy,
			double schedulingInterval, int nbVmPerHost, boolean printDC, String wayToResult) throws Exception {
		super(name, characteristics, vmAllocationPolicy, schedulingInterval, nbVmPerHost, printDC, wayToResult);
		this.wayToResult = wayToResult;
		this.energyChar = new EnergyInformations(this, nbVmPerHost, printDC);
		this.priceChar = new PriceInformations(this);
		this.lastClockValue = 0;
	}
	
	/**
	 * Logs and writes the final per-VM energy output; the superclass shutdownEntity is not invoked
	 * here.
	 */
	@Override
	public void shutdownEntity(){
		Log.printLine(getName() + " is shutting down...");
		energyChar.finalPrintEnergyVmfile();
	}
	
	//Override to only detect nbVmPerDc
	@Override
	public void sendVms(List<Vm> listVm){
		// The superclass handles the VMs first; the code below only reads listVm to derive profile
		// entries and counts.
		super.sendVms(listVm);
		int nbVmDc = 0;
		int nbVmReg = 0;
		int maxNbVmDc = 0;
		int maxNbVmReg = 0;
		Vm lastVm = null;
		// Counting assumes listVm is grouped, so that the VMs of one subregion are contiguous and
		// the subregions of one region are contiguous; each run counts as one datacenter or
		// region. Example with (region, subregion) pairs (0,0),(0,0),(0,1),(1,0): the datacenter
		// runs are 2, 1 and 1, so maxNbVmDc = 2. The region counter reaches 3 before region 1
		// starts, so maxNbVmReg = 3.
		if(energyChar.getVmProfile().isEmpty()){
			//we should create vmProfile because it wasn't given as parameter
			HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
			for(Vm tempVm : listVm){
				// Every VM gets profile id 0, so all VMs share one energy profile and one price
				// profile.
				vmProfile.put(tempVm.getId(), 0);
				if(lastVm != null){
					if(lastVm.getSubRegion() != tempVm.getSubRegion()){
						// The maxima are taken when the subregion or region changes, and once
						// more for the last run after the loop.
						if(nbVmDc > maxNbVmDc){
							maxNbVmDc = nbVmDc;
						}
						nbVmDc = 0;
						if(lastVm.getRegion() != tempVm.getRegion()){
							if(nbVmReg > maxNbVmReg){
								maxNbVmReg = nbVmReg;
							}
							nbVmReg = 0;
						}
					}
				}
				// Both counters count the current VM after any reset above, so a new run starts at
				// 1.
				nbVmDc++;
				nbVmReg++;
				lastVm = tempVm;
			}
			// The last run never meets a change inside the loop, so its counts are compared here.
			if(nbVmDc > maxNbVmDc){
				maxNbVmDc = nbVmDc;
			}
			if(nbVmReg > maxNbVmReg){
				maxNbVmReg = nbVmReg;
			}
			energyChar.setVmProfile(vmProfile);
			//I suppose it's the same profile for pricing
			priceChar.setVmProfile(vmProfile);
		}
		
		// These are set only when the profile was built here, so supplied values are kept.
		if(lastVm != null){
			energyChar.setNbVmDc(maxNbVmDc);
			energyChar.setNbVmReg(maxNbVmReg);
		}
		
		// Runs whether or not a profile was built here, so VM power values are refreshed on every
		// sendVms call.
		energyChar.updateVmPowerValue();
	}
	
	public void sendEnergyProfils(HashMap<Integer,Double[]> profils){
		energyChar.setPowerValue(profils);
	}
	
	/**
	 * If this map is non-empty when sendVms runs, sendVms keeps it and leaves nbVmDc and nbVmReg
	 * as they were.
	 */
	public void sendVmEnergyProfile(HashMap<Integer,Integer> vmProfile){
		energyChar.setVmProfile(vmProfile);
	}
	
	public void sendPriceProfils(HashMap<Integer,Double[]> profils){
		priceChar.setPricesValue(profils);
	}
	
	/**
	 * sendVms checks only the energy profile. When the energy profile is empty, a price profile
	 * set here is replaced by the default one during sendVms.
	 */
	public void sendVmPriceProfile(HashMap<Integer,Integer> vmProfile){
		priceChar.setVmProfile(vmProfile);
	}
	
	/**
	 * Sums three parts: idle energy since the last idle update, the cloudlet's CPU and RAM energy
	 * on the requestor, and the energy of fetching each required file. fileTransferTime must come
	 * from predictFileTransferTime for the same requestor and file list. All three parts are also
	 * recorded in the totals, because the overloads called here use update = true.
	 */
	public double estimateEC(Vm requestor, Cloudlet cl, List<String> requiredFiles, List<double[]> fileTransferTime){
		double EC = 0.0;
		double networkEC = 0.0;
		double idleEC = 0.0;
		
		idleEC = updateIdleEnergyConsumed();
		EC = estimateExecutionEC(requestor, cl);
		
		networkEC = estimateFileTransferEC(requestor, requiredFiles, fileTransferTime);
		//idle energy is brought up to date before estimating the active part
		return EC + networkEC + idleEC;
	}
	
	//same code to estimate and update, the difference is on power
	@Override
	public double estimateExecutionEC(Vm requestor, Cloudlet cl){
		// Delegates with update = true, so this estimate is also added to the CPU and RAM totals
		// and to the per-VM figures.
		return estimateExecutionEC(requestor, cl, true);
	}
	
	//same code to estimate and update, the difference is on power
	public double estimateExecutionEC(Vm requestor, Cloudlet cl, boolean update){
		double cpuEC = 0.0;
		double ramEC = 0.0;
		
		// CPU energy = active CPU power × run time, where run time = length / MIPS. Example: power
		// 100, length 2000 and MIPS 500 give 4 time units and an energy of 400.
		cpuEC = energyChar.getCpuActiveVm(requestor.getId()) * cl.getCloudletLength() / requestor.getMips(); //app length
		// RAM energy = RAM read power × (cloudlet file size / RAM throughput); for example, power
		// 5, size 300 and throughput 100 give 15.
		ramEC = energyChar.getRamReadVm(requestor.getId()) * cl.getCloudletFileSize() / energyChar.getRamThputVm(requestor.getId()); //Time To RAM * activePowerRam
		// With update false the same value is returned and no total changes, so callers can
		// compare candidates without booking energy.
		if(update){
			setTotalCpuEnergy(getTotalCpuEnergy()+cpuEC);
			setTotalRamEnergy(getTotalRamEnergy()+ramEC);
			energyChar.updateTotalCpuEnergy(cpuEC, requestor.getId());
			energyChar.updateTotalRamEnergy(ramEC, requestor.getId());
			incrementEnergyConsum(cpuEC+ramEC);
		}
		return cpuEC+ramEC;
	}
	
	/**
	 * Walks requiredFiles and fileTransferTime together by index. An empty file list returns 0
	 * without reading fileTransferTime.
	 */
	public double estimateFileTransferEC(Vm requestor, List<String> requiredFiles, List<double[]> fileTransferTime){
		double estimateEC = 0.0;
		double fileSize = 0.0;
		int idFile = 0;
		if(!requiredFiles.isEmpty()){
			Iterator<String> iter = requiredFiles.iterator();
			while(iter.hasNext()){
				String fileName = iter.next();
				// fileTransferTime must be parallel to requiredFiles, one {sourceVmId, time} entry
				// per file in the same order, as built by predictFileTransferTime.
				double[] resultFile = fileTransferTime.get(idFile);
				// transferTime is passed on to the remote-transfer formula; sourceId is stored as
				// a double and cast back to int.
				double transferTime = resultFile[1];
				int sourceId = (int)resultFile[0];
				Vm trueSource = null;
				// Linear search of this datacenter's VM list for the chosen source.
				for(Vm tempVm : getVmList()){
					if(tempVm.getId() == sourceId){
						trueSource = tempVm;
						break;
					}
				}
				// A file held locally is charged only RAM write and HDD read on the requestor.
				// A remote file takes its size from the source VM's copy.
				if(requestor.getStorage().contains(fileName)){
					// The storage is cast to HarddriveStorageNew to reach getFile, and the size of
					// the local copy drives the RAM and disk terms.
					HarddriveStorageNew stor= (HarddriveStorageNew) requestor.getStorage();
					File file = stor.getFile(fileName);
					fileSize = file.getSize();
					estimateEC += energyConsumedFileTransferOnRequestor(requestor, fileSize);
				}else{
					// trueSource stays null if no VM in the list has sourceId. In that case the
					// size lookup below throws.
					HarddriveStorageNew srcStor = (HarddriveStorageNew) trueSource.getStorage();
					fileSize = srcStor.getFile(fileName).getSize();
					// The remote charge covers RAM and NIC on both VMs, the disk read on the
					// source and the switches between them.
					estimateEC += energyConsumedFileTransferAnotherVM(trueSource, requestor, fileSize, transferTime);
				}
				idFile++;
			}
			return estimateEC;
		}else{
			return estimateEC;
		}
		
	}
	
	/**
	 * Delegates with update = true, so the energy is also booked.
	 */
	public double energyConsumedFileTransferOnRequestor(Vm src, double fileSize){
		return energyConsumedFileTransferOnRequestor(src, fileSize, true);
	}
	
	/**
	 * Models a file already on the requestor: it is read from disk (transfer time plus seek time)
	 * and written into RAM. Example: RAM write power 4, size 200 and RAM throughput 100 give 8.
	 * HDD read power 6, read throughput 50 and seek 0.5 give 6 × (4 + 0.5) = 27. The total is 35.
	 */
	public double energyConsumedFileTransferOnRequestor(Vm src, double fileSize, boolean update){
		double ramEC = 0.0;
		double hddEC = 0.0;
		
		//I suppose a file is always trasferred on ram then stored on an hard drive
		ramEC = energyChar.getRamWriteVm(src.getId()) * (fileSize/energyChar.getRamThputVm(src.getId()));
		hddEC = energyChar.getHddReadVm(src.getId()) * ( (fileSize/energyChar.getHddReadThput(src.getId())) + energyChar.getHddReadSeekTime(src.getId()) ); // activePowerHdd * (transfer time + seek time)
		
		// The per-VM RAM and HDD figures are charged to the VM that owns the copy.
		if(update){
			setTotalRamEnergy(getTotalRamEnergy()+ramEC);
			setTotalHddEnergy(getTotalHddEnergy()+hddEC);
			energyChar.updateTotalHddEnergy(hddEC, src.getId());
			energyChar.updateTotalRamEnergy(ramEC, src.getId());
			
			incrementEnergyConsum(ramEC+hddEC);
		}
		
		return ramEC+hddEC;
		
	}
	
	public double energyConsumedFileTransferAnotherVM(Vm src, Vm tgt, double fileSize, double fileTransferTime){
		return energyConsumedFileTransferAnotherVM(src, tgt, fileSize, fileTransferTime, true);
	}
	
	/**
	 * Energy of sending a file from src to tgt. It covers RAM read and write on src, RAM write on
	 * tgt, a disk read with seek on src, and NIC time on both sides at each NIC's own throughput.
	 * It also adds switch energy whose tiers depend on how far apart the VMs are, with switch time
	 * = size / NetworkTopology bandwidth between the two VM ids.
	 */
	public double energyConsumedFileTransferAnotherVM(Vm src, Vm tgt, double fileSize, double fileTransferTime, boolean update){
		double ramECsrc = 0.0, ramECtgt = 0.0;
		double hddECsrc = 0.0;
		double nicECsrc=0.0, nicECtgt=0.0;
		double networkECsrc = 0.0, networkECtgt = 0.0;
		//time to transfer a file = t(se) + l + fsize/R
		//ENERGYCONSUMED(se) = ECram + ECswitch1 + ECNICse + ECio + ECswitch2 + ECnic
		
		//suppose files are stored on hard drive
		
		//ENERGYCONSUMED(se) = P(se)*t(se)
		//ECram = Pram*txram
		ramECsrc = (energyChar.getRamWriteVm(src.getId()) * (fileSize/energyChar.getRamThputVm(src.getId()))) +
				(energyChar.getRamReadVm(src.getId()) * (fileSize/energyChar.getRamThputVm(src.getId())));
		// The target pays only a RAM write here; no disk write is charged on it.
		ramECtgt = energyChar.getRamWriteVm(tgt.getId()) * (fileSize/energyChar.getRamThputVm(tgt.getId()));
		
		// Disk read on the source: read power × (size / read throughput + seek time).
		hddECsrc = energyChar.getHddReadVm(src.getId()) * ((fileSize/energyChar.getHddReadThput(src.getId())) + energyChar.getHddReadSeekTime(src.getId())); 
		
		//ECnic = pnic*fsize/R (fsize/R iif noo congestion i.e. flow through entire path capacity)
		nicECsrc = energyChar.getNicActVm(src.getId()) * (fileSize/energyChar.getNicThput(src.getId()));
		// Each NIC is timed at its own throughput, so a slower NIC on either side costs more.
		nicECtgt = energyChar.getNicActVm(tgt.getId()) * (fileSize/energyChar.getNicThput(tgt.getId()));
		
		// Tier choice: same region and subregion charges only the source datacenter switch. Same
		// region with a different subregion charges the datacenter switch on both sides. Different
		// regions add each side's region switch to its datacenter switch. Each term is active
		// power × port count × size / bandwidth; for example, power 10, 4 ports, size 100 and
		// bandwidth 50 give 80.
		if(src.getRegion() == tgt.getRegion()){
			if(src.getSubRegion() == tgt.getSubRegion()){
				//in same DC
				networkECsrc += energyChar.getSwitchDcActVm(src.getId())*energyChar.getSwitchDcNbPort(src.getId())*(fileSize/NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
			}else{
				//in same region
				networkECsrc += energyChar.getSwitchDcActVm(src.getId())*energyChar.getSwitchDcNbPort(src.getId())*(fileSize/NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
				// Target-side switch energy is also timed with the src-to-tgt bandwidth.
				networkECtgt += energyChar.getSwitchDcActVm(tgt.getId())*energyChar.getSwitchDcNbPort(tgt.getId())*(fileSize/NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
			}
		}else{
			//in 2 different regions
			networkECsrc += (energyChar.getSwitchDcActVm(src.getId())*energyChar.getSwitchDcNbPort(src.getId())+energyChar.getSwitchRegActVm(src.getId())*energyChar.getSwitchRegNbPort(src.getId()))*(fileSize/NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
			networkECtgt += (energyChar.getSwitchDcActVm(tgt.getId())*energyChar.getSwitchDcNbPort(tgt.getId())+energyChar.getSwitchRegActVm(tgt.getId())*energyChar.getSwitchRegNbPort(tgt.getId()))*(fileSize/NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
		}
		// Each component is booked on the VM that spent it: the source gets its HDD, RAM, NIC and
		// switch parts, and the target its RAM, NIC and switch parts.
		if(update){
			setTotalRamEnergy(getTotalRamEnergy()+ramECsrc + ramECtgt);
			setTotalHddEnergy(getTotalHddEnergy()+hddECsrc);
			setTotalNicEnergy(getTotalNicEnergy()+nicECsrc + nicECtgt);
			setTotalNetworkEnergy(getTotalNetworkEnergy()+networkECsrc + networkECtgt);
			energyChar.updateTotalHddEnergy(hddECsrc, src.getId());
			energyChar.updateTotalRamEnergy(ramECsrc, src.getId());
			energyChar.updateTotalRamEnergy(ramECtgt, tgt.getId());
			energyChar.updateTotalNicEnergy(nicECsrc, src.getId());
			energyChar.updateTotalNicEnergy(nicECtgt, tgt.getId());
			energyChar.updateTotalNetworkEnergy(networkECsrc, src.getId());
			energyChar.updateTotalNetworkEnergy(networkECtgt, tgt.getId());
			incrementEnergyConsum(ramECsrc + ramECtgt + hddECsrc + nicECsrc + nicECtgt + networkECsrc + networkECtgt);
		}
		
		return ramECsrc + ramECtgt + hddECsrc + nicECsrc + nicECtgt + networkECsrc + networkECtgt;
	}
	
	/**
	 * Sums the replication cost of each replica on req and books each one, since the
	 * three-argument call uses update = true. An empty list gives 0.
	 */
	public double estimateECPlacementOnRequestor(Vm req, ArrayList<File> replicas){
		double EnergyConsumption = 0.0;
		//Calculate energy consumption for each single file (which is known using an arraylist, so get size
		for(int i =0; i<replicas.size(); i++){
			EnergyConsumption += energyConsumedReplicationOnRequestor(req, replicas.get(i).getSize());
		}
		
		
		return EnergyConsumption;
	}
	
	//energyConsumedFileTransferOnRequestor is basically the same than replication one
	public double energyConsumedReplicationOnRequestor(Vm req, double fileSize){
		return energyConsumedReplicationOnRequestor(req, fileSize, true);
	}
	
	/**
	 * Copy made on the same VM: the file is read from RAM and written to disk with the write seek
	 * time. Example: RAM read power 5, size 100 and RAM throughput 50 give 10. HDD write power 8,
	 * write throughput 25 and seek 1 give 8 × 5 = 40. The total is 50.
	 */
	public double energyConsumedReplicationOnRequestor(Vm req, double fileSize, boolean update){
		double ramEC = 0.0;
		double hddEC = 0.0;
		
		//I suppose a file is always trasferred on ram then stored on an hard drive
		ramEC = energyChar.getRamReadVm(req.getId()) * (fileSize/energyChar.getRamThputVm(req.getId()));
		hddEC = energyChar.getHddWriteVm(req.getId()) * ((fileSize/energyChar.getHddWriteThput(req.getId())) + energyChar.getHddWriteSeekTime(req.getId()));
		
		if(update){
			setTotalRamEnergy(getTotalRamEnergy()+ramEC);
			setTotalHddEnergy(getTotalHddEnergy()+hddEC);
			
			energyChar.updateTotalHddEnergy(hddEC, req.getId());
			energyChar.updateTotalRamEnergy(ramEC, req.getId());
			
			incrementEnergyConsum(ramEC+hddEC);
		}
		
		return ramEC+hddEC;
		
	}
	
	//energyConsumedFileTransferAnotherVM mostly applies
	//but i will count one more write on hdd than in FileTransfer
	//because duplicated file is written + another vm
	public double estimateECPlacementOnAnotherRequestor(Vm src, Vm tgt, ArrayList<File> replicas, double replicaTransferTime){
		double EnergyConsumption = 0.0;
		double fSize = 0.0;
		//Calculate energy consumption for each single file (which is known using an arraylist, so get size
		for(int i =0; i<replicas.size(); i++){
			// Each replica uses its own size but the same replicaTransferTime.
			fSize = replicas.get(i).getSize();
			EnergyConsumption +=  energyConsumedReplicationAnotherVM(src, tgt, fSize, replicaTransferTime);
		}
	
		return EnergyConsumption;
	}

	public double energyConsumedReplicationAnotherVM(Vm src, Vm tgt, double fileSize, double fileTransferTime){
		return energyConsumedReplicationAnotherVM(src, tgt, fileSize, fileTransferTime, true);
	}
	
	/**
	 * Replication from src to tgt. Unlike a plain transfer, the disk write happens on the target
	 * and the source disk is not charged. The target pays a RAM write and read, and the source a
	 * RAM read. NIC and switch terms follow the same tiers as energyConsumedFileTransferAnotherVM.
	 */
	public double energyConsumedReplicationAnotherVM(Vm src, Vm tgt, double fileSize, double fileTransferTime, boolean update){
		double ramECsrc = 0.0, ramECtgt = 0.0;
		double hddECtgt = 0.0;
		double nicECtgt=0.0;
		double nicECsrc=0.0;
		double networkECsrc = 0.0, networkECtgt = 0.0;
		
		//time to transfer a file = t(se) + l + fsize/R
		//ENERGYCONSUMED(se) = ECram + ECswitch1 + ECNIC + ECio + ECswitch2 + ECnic
		
		//ENERGYCONSUMED(se) = P(se)*t(se)
		//ECram = Pram*txram
		//src nic/ram + tgt (sort of) nic/ram
		ramECsrc = energyChar.getRamReadVm(src.getId()) * (fileSize/energyChar.getRamThputVm(src.getId()));
		// RAM write and then read on the target, both at the target's RAM throughput.
		ramECtgt = energyChar.getRamWriteVm(tgt.getId()) * (fileSize/energyChar.getRamThputVm(tgt.getId())) +
				energyChar.getRamReadVm(tgt.getId()) * (fileSize/energyChar.getRamThputVm(tgt.getId()));
		// Disk write on the target: write power × (size / write throughput + write seek time).
		hddECtgt = energyChar.getHddWriteVm(tgt.getId()) * ((fileSize/energyChar.getHddWriteThput(tgt.getId())) + energyChar.getHddWriteSeekTime(tgt.getId()));
		
		//ECnic = pnic*fsize/R (fsize/R iif noo congestion i.e. flow through entire path capacity)
		nicECtgt = energyChar.getNicActVm(tgt.getId()) * (fileSize/energyChar.getNicThput(tgt.getId()));
		nicECsrc = energyChar.getNicActVm(src.getId()) * (fileSize/energyChar.getNicThput(src.getId()));
		
		// Uses the same datacenter, region and cross-region switch tiers as the transfer method,
		// all timed with the src-to-tgt bandwidth.
		if(src.getRegion() == tgt.getRegion()){
			if(src.getSubRegion() == tgt.getSubRegion()){
				//in same DC
				networkECsrc += energyChar.getSwitchDcActVm(src.getId())*energyChar.getSwitchDcNbPort(src.getId())*(fileSize/NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
			}else{
				//in same region
				networkECsrc += energyChar.getSwitchDcActVm(src.getId())*energyChar.getSwitchDcNbPort(src.getId())*(fileSize/NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
				networkECtgt += energyChar.getSwitchDcActVm(tgt.getId())*energyChar.getSwitchDcNbPort(tgt.getId())*(fileSize/NetworkTopology.getBandwidth(src.getId(), tgt.getId()));
			}
		}else{
			//in 2 different regions
			networkECsrc += (energyChar.getSwitchDcActVm(src.getId())*energyChar.getSwitchDcNbPort(src.getId())+energyChar.getSwitchRegActVm(src.getId())*energyChar.getSwitchRegNbPort(src.getId()))*(fileSize/NetworkTopology.getBandwidth(src.getId(), tgt.getId()));

			networkECtgt += (energyChar.getSwitchDcActVm(tgt.getId())*energyChar.getSwitchDcNbPort(tgt.getId())+energyChar.getSwitchRegActVm(tgt.getId())*energyChar.getSwitchRegNbPort(tgt.getId()))*(fileSize/NetworkTopology.getBandwidth(src.getId(), tgt.getId()));

		}
		// HDD energy is booked on tgt only, matching where the write was charged.
		if(update){
			setTotalRamEnergy(getTotalRamEnergy()+ramECsrc + ramECtgt);
			setTotalHddEnergy(getTotalHddEnergy()+hddECtgt);
			setTotalNicEnergy(getTotalNicEnergy()+nicECtgt + nicECsrc);
			setTotalNetworkEnergy(getTotalNetworkEnergy()+networkECsrc + networkECtgt);
			
			energyChar.updateTotalHddEnergy(hddECtgt, tgt.getId());
			energyChar.updateTotalRamEnergy(ramECsrc, src.getId());
			energyChar.updateTotalRamEnergy(ramECtgt, tgt.getId());
			energyChar.updateTotalNicEnergy(nicECsrc, src.getId());
			energyChar.updateTotalNicEnergy(nicECtgt, tgt.getId());
			energyChar.updateTotalNetworkEnergy(networkECsrc, src.getId());
			energyChar.updateTotalNetworkEnergy(networkECtgt, tgt.getId());
			
			incrementEnergyConsum(ramECsrc + ramECtgt + hddECtgt + nicECtgt + nicECsrc + networkECsrc + networkECtgt);
		}
		
		
		// This return value covers the same parts that the update branch above adds to the
		// totals.
		return ramECsrc + ramECtgt + hddECtgt + nicECtgt + nicECsrc + networkECsrc + networkECtgt;
		
	}
	
	/**
	 * Charges idle energy for every VM over the interval since lastClockValue and returns the
	 * datacenter-wide sum. A second call at the same clock value adds nothing, because the
	 * interval is then zero. Example: with lastClockValue 5, clock 8 and idle CPU power 20, that
	 * VM's CPU energy grows by 60.
	 */
	@Override
	protected double updateIdleEnergyConsumed(){
		//Update Idle energy for each node
		double ramIdle = 0.0, nicIdle = 0.0, hddIdle = 0.0, cpuIdle = 0.0, networkIdle = 0.0;
		int nodeId = 0;
		double tempRamIdle = 0.0;
		double tempNicIdle = 0.0;
		double tempCpuIdle = 0.0;
		double tempHddIdle = 0.0;
		double tempNetworkIdle = 0.0;
		
		// Each VM is treated as its own node, with its own idle RAM, NIC, CPU, disk and switch
		// shares, and is never switched off.
		for(Vm chosenVm : getVmList()){
			nodeId = chosenVm.getId();
			//resources not shared among different nodes
			//we do not deal with any machine shutdown model
			tempRamIdle = energyChar.getRamIdleVm(nodeId)*(CloudSim.clock()-lastClockValue);
			tempNicIdle = energyChar.getNicIdleVm(nodeId)*(CloudSim.clock()-lastClockValue);
			tempCpuIdle = energyChar.getCpuIdleVm(nodeId)*(CloudSim.clock()-lastClockValue);
			tempHddIdle = energyChar.getHddIdleVm(nodeId)*(CloudSim.clock()-lastClockValue);
			// Network idle is the datacenter switch share plus the region switch share, each over
			// the same interval.
			tempNetworkIdle = energyChar.getSwitchDcIdleVm(nodeId)*(CloudSim.clock()-lastClockValue) + energyChar.getSwitchRegIdleVm(nodeId)*(CloudSim.clock()-lastClockValue);
			
			energyChar.updateTotalRamEnergy(tempRamIdle, nodeId);
			energyChar.updateTotalNicEnergy(tempNicIdle, nodeId);
			energyChar.updateTotalCpuEnergy(tempCpuIdle, nodeId);
			energyChar.updateTotalHddEnergy(tempHddIdle, nodeId);
			energyChar.updateTotalNetworkEnergy(tempNetworkIdle, nodeId);
			ramIdle += tempRamIdle;
			nicIdle += tempNicIdle;
			cpuIdle += tempCpuIdle;
			hddIdle += tempHddIdle;
			networkIdle += tempNetworkIdle;
		}
		setTotalRamEnergy(getTotalRamEnergy()+ramIdle);
		setTotalHddEnergy(getTotalHddEnergy()+hddIdle);
		setTotalNicEnergy(getTotalNicEnergy()+nicIdle);
		setTotalCpuEnergy(getTotalCpuEnergy()+cpuIdle);
		setTotalNetworkEnergy(getTotalNetworkEnergy()+networkIdle);
		
		// The mark is moved after the totals are added, so the next call starts where this one
		// stopped; the energy file is then written at this clock.
		lastClockValue = CloudSim.clock();
		incrementEnergyConsum(ramIdle + nicIdle + hddIdle + cpuIdle + networkIdle);
		energyChar.printEnergyVmfile(lastClockValue);
		// Network idle energy goes into the totals and is part of the returned value.
		return ramIdle + nicIdle + hddIdle +cpuIdle + networkIdle;
	}
	
	//for each required file, returns the Vms of the DC holding it with the minimal transfer time towards the requestor
	protected HashMap<String,HashMap<Vm, Double>> predictVmFileTransferTime(Vm requestor, List<String> requiredFiles, boolean update) {
		
		// The result maps each file name to the VMs chosen for it, with their predicted transfer
		// time.
		HashMap<String,HashMap<Vm,Double>>  timeVm = new HashMap<String,HashMap<Vm,Double>>();
		
		if(!requiredFiles.isEmpty()){
			Iterator<String> iter = requiredFiles.iterator();
			while(iter.hasNext()){
				String fileName = iter.next();
				// A name repeated in requiredFiles replaces its earlier inner map.
				timeVm.put(fileName, new HashMap<Vm,Double>());
				// Maps VM id to predicted time for every VM holding the file; the requestor's own
				// copy is entered with time 0.
				HashMap<Integer,Double> timeVmFile = new HashMap<Integer,Double>();
				double tempTime = 0.0;
				
				for(int i = 0; i<getVmList().size(); i++){
					tempTime=0.0;
					Vm tempVm = getVmList().get(i);
					HarddriveStorageNew tempStorage = (HarddriveStorageNew) tempVm.getStorage();
					if(tempStorage.contains(fileName)){
						//RAM part "read" "write"" is already taken in energyConsumedFileTransferAnotherVM
						if(requestor.getId() == tempVm.getId()){
							//file on his own HD
						}else{
							//File is on another VM
							File tempFile = tempStorage.getFile(fileName);
							tempTime += estimateFileTransfer(tempVm, requestor, tempFile);
						}
						timeVmFile.put(tempVm.getId(), tempTime);
					}
				}
				Collection<Double> values = timeVmFile.values();
				// Collections.min throws NoSuchElementException when no VM holds the file, so
				// every required file must be stored on some VM of this datacenter.
				double minTimeOneFile = Collections.min(values);
				// The exact == match against the minimum works because the minimum is one of the
				// stored values.
				if(update){
					
					// The update branch walks the keys in HashMap order and records the first VM
					// found at the minimum time as the source for this file.
					Iterator iterator = timeVmFile.keySet().iterator();
					while(iterator.hasNext()){
						int vmId = (Integer) iterator.next();
						if(timeVmFile.get(vmId)==minTimeOneFile){
							for(Vm tempVm : getVmList()){
								if(tempVm.getId()==vmId){
									
									timeVm.get(fileName).put(tempVm, minTimeOneFile);
									HarddriveStorageNew stor= (HarddriveStorageNew) tempVm.getStorage();
									File currentFile = stor.getFile(fileName);
									// Bookkeeping on the chosen copy: the transaction time is set
									// to now, and the checksum field is used as an access counter
									// that grows by 1 per selection.
									currentFile.setTransactionTime(CloudSim.clock());
									int accCount = currentFile.getChecksum()+1;
									currentFile.setChecksum(accCount);
									// Each tier increments its volume and cost counters and books
									// link occupancy; the inter-region update also cascades to the
									// region and datacenter links.
									if(tempVm.getRegion() != requestor.getRegion()){
										incrementInterRegionTransfer(currentFile.getSize(), tempVm);
										updateInterRegionDataTransfer(tempVm, requestor, currentFile.getSize());
									}else if(tempVm.getRegion() == requestor.getRegion() && tempVm.getSubRegion() != requestor.getSubRegion()){
										incrementIntraRegionTransfer(currentFile.getSize(), tempVm);
										updateIntraRegionDataTransfer(tempVm, requestor, currentFile.getSize());
									}else if(tempVm.getRegion() == requestor.getRegion() && tempVm.getSubRegion() == requestor.getSubRegion()){
										incrementIntraDatacenterTransfer(currentFile.getSize(), tempVm);
										updateIntraDCDataTransfer(tempVm, requestor, currentFile.getSize());
									}
								}
							}
							break;
						}
					}
				}else{
					//no update
					for(int vmId : timeVmFile.keySet()){
						// Without update, every VM tied at the minimum is added, so the inner map
						// can hold several candidates.
						if(timeVmFile.get(vmId)==minTimeOneFile){
							for(Vm tempVm : getVmList()){
								if(tempVm.getId()==vmId){
									
									timeVm.get(fileName).put(tempVm, minTimeOneFile);
								}
							}
						}
					}
				}
			}
			
			return timeVm;
		}else{ return timeVm; }
		
	}
	
	
	
	//for each required file, returns {idVm of the source, fileTransferTime} of the fastest source
	//includes traffic between different DC & Regions
	@Override
	protected List<double[]> predictFileTransferTime(Vm requestor, List<String> requiredFiles, boolean update) {
		
		// Holds one {source VM id, time} entry per element of requiredFiles, in order;
		// estimateFileTransferEC relies on this alignment.
		List<double[]> result = new ArrayList<double[]>();
		
		if(!requiredFiles.isEmpty()){
			Iterator<String> iter = requiredFiles.iterator();
			while(iter.hasNext()){
				String fileName = iter.next();
				HashMap<Integer,Double> timeVmFile = new HashMap<Integer,Double>();
				double tempTime = 0.0;
				
				for(int i = 0; i<getVmList().size(); i++){
					tempTime=0.0;
					Vm tempVm = getVmList().get(i);
					HarddriveStorageNew tempStorage = (HarddriveStorageNew) tempVm.getStorage();
					if(tempStorage.contains(fileName)){
						//RAM part "read" "write"" is already taken in energyConsumedFileTransferAnotherVM
						if(requestor.getId() == tempVm.getId()){
							//file on his own HD
						}else{
							//File is on another VM
							File tempFile = tempStorage.getFile(fileName);
							tempTime += estimateFileTransfer(tempVm, requestor, tempFile);
						}
						timeVmFile.put(tempVm.getId(), tempTime);
					}
				}
				Collection<Double> values = timeVmFile.values();
				// Candidates are timed as in predictVmFileTransferTime, and this also throws when
				// no VM holds the file.
				double minTimeOneFile = Collections.min(values);
				// Which tied VM comes first depends on the HashMap key iteration order, not on the
				// VM list order.
				if(!update){
					// without an update, only report the first vm with the lowest time
					for(int vmId : timeVmFile.keySet()){
						if(timeVmFile.get(vmId)==minTimeOneFile){
							result.add(new double[]{vmId, minTimeOneFile});
							break;
						}
					}
				}
				// The update path reports the same first tied VM, then records the access on its
				// copy and books transfer volume, cost and link occupancy by tier. A local copy
				// shares region and subregion with the requestor, so it falls into the
				// intra-datacenter branch.
				if(update){
					for(int vmId : timeVmFile.keySet()){
						if(timeVmFile.get(vmId)==minTimeOneFile){
							for(Vm tempVm : getVmList()){
								if(tempVm.getId() == vmId){
									double[] tmpResult = new double[2];
									tmpResult[0] = vmId;
									tmpResult[1] = minTimeOneFile;
									result.add(tmpResult);
									HarddriveStorageNew stor= (HarddriveStorageNew) tempVm.getStorage();
									File currentFile = stor.getFile(fileName);
									currentFile.setTransactionTime(CloudSim.clock());
									int accCount = currentFile.getChecksum()+1;
									currentFile.setChecksum(accCount);
									if(tempVm.getRegion() != requestor.getRegion()){
										incrementInterRegionTransfer(currentFile.getSize(), tempVm);
										updateInterRegionDataTransfer(tempVm, requestor, currentFile.getSize());
									}else if(tempVm.getRegion() == requestor.getRegion() && tempVm.getSubRegion() != requestor.getSubRegion()){
										incrementIntraRegionTransfer(currentFile.getSize(), tempVm);
										updateIntraRegionDataTransfer(tempVm, requestor, currentFile.getSize());
									}else if(tempVm.getRegion() == requestor.getRegion() && tempVm.getSubRegion() == requestor.getSubRegion()){
										incrementIntraDatacenterTransfer(currentFile.getSize(), tempVm);
										updateIntraDCDataTransfer(tempVm, requestor, currentFile.getSize());
									}
									break;
								}
							}
							break;
						}
					}
				}
			}
			return result;
		}else{ return result; }
		
	}
	
	/**
	 * Predicts the time to move the file from src to requestor as delay + size / bottleneck
	 * bandwidth, plus a congestion wait. For each link segment on the path whose busy-until time
	 * in the occupancy maps is later than now + time, the excess is added. Each excess is measured
	 * against the base time, and the excesses are summed. Example: at clock 0 with base time 5,
	 * one segment busy until 8 adds 3, giving 8. The maps are only read here; the update methods
	 * write them.
	 */
	@Override
	public double estimateFileTransfer(Vm src, Vm requestor, File file){
		double time = 0.0;
		double delay = 0.0, transmission = 0.0;
		double networkCongested = 0.0;
		// Ids of representative VMs for the datacenter and the region, used as the far end of
		// bandwidth lookups for the legs inside a datacenter or region; see getVmIdInDC and
		// getVmIdInReg.
		int idSrcDC = getVmIdInDC(src);
		int idSrcReg = getVmIdInReg(src);
		int idReqDC = getVmIdInDC(requestor);
		int idReqReg = getVmIdInReg(requestor);
		if(src.getRegion() != requestor.getRegion()){
			//inter Region
			delay = NetworkTopology.getDelay(requestor.getId(), src.getId());
			// The bottleneck is taken over five legs: the requestor–source path, source to its
			// region, source to its datacenter, requestor to its region and requestor to its
			// datacenter.
			transmission = file.getSize()/Math.min(
					Math.min(
					Math.min(
					NetworkTopology.getBandwidth(requestor.getId(), src.getId()), //PATH
					NetworkTopology.getBandwidth(src.getId(), idSrcReg)), 
					Math.min(
					NetworkTopology.getBandwidth(src.getId(), idSrcDC), 
					NetworkTopology.getBandwidth(requestor.getId(), idReqReg))), //REGION & DC
					NetworkTopology.getBandwidth(requestor.getId(), idReqDC)); //REGION & DC
			time += delay + transmission;
			//check if that link is completely used by other data transfer
			
			if(interRegionDataTransfer.containsKey(src.getRegion()) && 
			   interRegionDataTransfer.get(src.getRegion())>CloudSim.clock()+time){
				// interRegionDataTransfer holds one busy-until time per region number, and both
				// the source and requestor regions are checked.
				networkCongested += interRegionDataTransfer.get(src.getRegion()) - CloudSim.clock() - time;
			}
			if (interRegionDataTransfer.containsKey(requestor.getRegion()) && 
				interRegionDataTransfer.get(requestor.getRegion())>CloudSim.clock()+time){
				networkCongested += interRegionDataTransfer.get(requestor.getRegion()) - CloudSim.clock() - time;
			}
			
			int srcKey = src.getId();
			// Key for the source's datacenter switch is -(region × 10 + subregion); for example,
			// region 1 and subregion 2 give -12.
			int destKey = -1 * (src.getRegion()*10+src.getSubRegion());
			if(	intraDCDataTransfer.containsKey(srcKey) && 
				intraDCDataTransfer.get(srcKey).containsKey(destKey) &&
				intraDCDataTransfer.get(srcKey).get(destKey)>CloudSim.clock()+time ){
				networkCongested += intraDCDataTransfer.get(srcKey).get(destKey) - CloudSim.clock() - time;
			}
			
			// This checks the region-level link from the source datacenter, keyed region × 10 +
			// subregion, to its region, keyed -(region × 10); for example, 12 to -10.
			srcKey = src.getRegion()*10+src.getSubRegion(); //0,1,2 & 10,11,12 (with end keys we could calculate reg, DC & subregion)
			destKey = -10 * (src.getRegion()); //0,-10,-20,...
			if(intraRegionDataTransfer.containsKey(srcKey) && 
				intraRegionDataTransfer.get(srcKey).containsKey(destKey)){
				if(intraRegionDataTransfer.get(srcKey).get(destKey)>CloudSim.clock()+time){
					networkCongested += intraRegionDataTransfer.get(srcKey).get(destKey) - CloudSim.clock() - time;
				}
			}
			// The same region-level link, on the requestor side.
			srcKey = requestor.getRegion()*10+requestor.getSubRegion();
			destKey = -1*(requestor.getRegion()*10);
			if(intraRegionDataTransfer.containsKey(srcKey) && 
					intraRegionDataTransfer.get(srcKey).containsKey(destKey)){
					if(intraRegionDataTransfer.get(srcKey).get(destKey)>CloudSim.clock()+time){
						networkCongested += intraRegionDataTransfer.get(srcKey).get(destKey) - CloudSim.clock() - time;
					}
			}
			
			// srcKey still holds the requestor's datacenter key at this point, so srcKey becomes
			// its negation, the requestor-side DC switch. The reassignments in this block
			// therefore depend on their order.
			srcKey = -1 * srcKey;  //0 1 2 10 11 12 ...
			// The last leg runs from the requestor's datacenter switch to the requestor VM id.
			destKey = requestor.getId();
			if(	intraDCDataTransfer.containsKey(srcKey) && 
				intraDCDataTransfer.get(srcKey).containsKey(destKey)){
				if(intraDCDataTransfer.get(srcKey).get(destKey)>CloudSim.clock()+time ){
					networkCongested += intraDCDataTransfer.get(srcKey).get(destKey) - CloudSim.clock() - time;
				}
			}
			
			// Congestion is added once, after all segments are checked.
			time += networkCongested;
		}else{
			
			// Same region but different datacenters: the bottleneck is over the path and the two
			// legs inside the datacenters. Three segments are then checked: source to its DC
			// switch, source DC to requestor DC, and requestor DC switch to requestor.
			if(src.getSubRegion() != requestor.getSubRegion()){
				//different DC in same region
				delay = NetworkTopology.getDelay(requestor.getId(), src.getId());

				transmission = file.getSize()/Math.min(
						NetworkTopology.getBandwidth(requestor.getId(), src.getId()), //PATH 
						Math.min( 
						NetworkTopology.getBandwidth(requestor.getId(), idReqDC), //DC INTERNAL TRANSFER (path intra DC + nic)
						NetworkTopology.getBandwidth(src.getId(), idSrcDC))); //DC INTERNAL TRANSFER (path intra DC + nic) 
				time += delay + transmission;
				
				int srcKey = src.getId();
				int destKey = -1 * (src.getRegion()*10+src.getSubRegion());
				if(	intraDCDataTransfer.containsKey(srcKey) && 
					intraDCDataTransfer.get(srcKey).containsKey(destKey) &&
					intraDCDataTransfer.get(srcKey).get(destKey)>CloudSim.clock()+time ){
					networkCongested += intraDCDataTransfer.get(srcKey).get(destKey) - CloudSim.clock() - time;
				}
				
				// Negating the source DC switch key gives the source DC's region-level key (for
				// example, -12 becomes 12), paired with the requestor's DC key as written by
				// updateIntraRegionDataTransfer.
				srcKey = -1 * destKey;
				destKey = requestor.getRegion()*10+requestor.getSubRegion();
				if(intraRegionDataTransfer.containsKey(srcKey) && 
					intraRegionDataTransfer.get(srcKey).containsKey(destKey)){
					if(intraRegionDataTransfer.get(srcKey).get(destKey)>CloudSim.clock()+time){
						networkCongested += intraRegionDataTransfer.get(srcKey).get(destKey) - CloudSim.clock() - time;
					}
				}
				// Negating the requestor's DC key gives its DC switch key for the final leg.
				srcKey = -1 * destKey;
				destKey = requestor.getId();
				if(	intraDCDataTransfer.containsKey(srcKey) && 
						intraDCDataTransfer.get(srcKey).containsKey(destKey)){
						if(intraDCDataTransfer.get(srcKey).get(destKey)>CloudSim.clock()+time ){
							networkCongested += intraDCDataTransfer.get(srcKey).get(destKey) - CloudSim.clock() - time;
						}
					}

				time += networkCongested;
			}else{
				// Same datacenter: one VM-to-VM bandwidth and a single direct segment keyed by the
				// two VM ids.
				delay = NetworkTopology.getDelay(requestor.getId(), src.getId());
				transmission = file.getSize()/NetworkTopology.getBandwidth(requestor.getId(), src.getId());
				time += delay + transmission;
				int srcKey = src.getId();
				int destKey = requestor.getId();
				if(	intraDCDataTransfer.containsKey(srcKey) && 
						intraDCDataTransfer.get(srcKey).containsKey(destKey) &&
						intraDCDataTransfer.get(srcKey).get(destKey)>CloudSim.clock()+time ){
						networkCongested += intraDCDataTransfer.get(srcKey).get(destKey) - CloudSim.clock() - time;
					}
			time += networkCongested;
			}
		}
		
		return time;
	}
	
	/**
	 * Books occupancy on both regions' inter-region entries. An entry still busy after now is
	 * extended by size / bandwidth; an idle or missing one restarts at now + size / bandwidth.
	 * Example: busy until 10 at clock 4, with size 100 and bandwidth 50, becomes 12; busy until 3
	 * at clock 4 becomes 6.
	 */
	@Override
	protected void updateInterRegionDataTransfer(Vm src, Vm requestor, double fileSize){
		if(interRegionDataTransfer.containsKey(src.getRegion())){
			if(interRegionDataTransfer.get(src.getRegion())>CloudSim.clock()){
				interRegionDataTransfer.replace(src.getRegion(), interRegionDataTransfer.get(src.getRegion()) + fileSize/NetworkTopology.getBandwidth(src.getId(), requestor.getId()));
			}else{
				interRegionDataTransfer.replace(src.getRegion(), CloudSim.clock() + fileSize/NetworkTopology.getBandwidth(src.getId(), requestor.getId()));
			}
		}else{
			interRegionDataTransfer.put(src.getRegion(), CloudSim.clock() + fileSize/NetworkTopology.getBandwidth(src.getId(), requestor.getId()));
		}
		if(interRegionDataTransfer.containsKey(requestor.getRegion())){
			if(interRegionDataTransfer.get(requestor.getRegion())>CloudSim.clock()){
				interRegionDataTransfer.replace(requestor.getRegion(), interRegionDataTransfer.get(requestor.getRegion()) + fileSize/NetworkTopology.getBandwidth(requestor.getId(), src.getId()));
			}else{
				interRegionDataTransfer.replace(requestor.getRegion(), CloudSim.clock() + fileSize/NetworkTopology.getBandwidth(requestor.getId(), src.getId()));
			}
		}else{
			interRegionDataTransfer.put(requestor.getRegion(), CloudSim.clock() + fileSize/NetworkTopology.getBandwidth(requestor.getId(), src.getId()));
		}
		// Cascades, so an inter-region transfer also books the region-level and datacenter-level
		// legs that estimateFileTransfer checks.
		updateIntraRegionDataTransfer(src, requestor, fileSize);
	}
	
	
	
	/**
	 * Books region-level legs with the same extend-or-restart rule as
	 * updateInterRegionDataTransfer. Within one region the key pair is source DC to requestor DC.
	 * Across regions it is each side's DC to its own region key, timed at the bandwidth to the
	 * region representative from getVmIdInReg.
	 */
	@Override
	protected void updateIntraRegionDataTransfer(Vm src, Vm requestor, double fileSize){
		if(src.getRegion() == requestor.getRegion()){
			//only inside one region
			int srcKey = src.getRegion()*10+src.getSubRegion(); //0,1,2 & 10,11,12 (with end keys we could calculate reg, DC & subregion)
			int destKey = requestor.getRegion()*10+requestor.getSubRegion();
			if( intraRegionDataTransfer.containsKey(srcKey)){
				if(intraRegionDataTransfer.get(srcKey).containsKey(destKey)){

					if(intraRegionDataTransfer.get(srcKey).get(destKey)>CloudSim.clock()){
						intraRegionDataTransfer.get(srcKey).replace(destKey, intraRegionDataTransfer.get(srcKey).get(destKey) + fileSize/NetworkTopology.getBandwidth(src.getId(), requestor.getId()));
					}else{
						intraRegionDataTransfer.get(srcKey).replace(destKey, CloudSim.clock() + fileSize/NetworkTopology.getBandwidth(src.getId(), requestor.getId()));
					}
				}else{
					intraRegionDataTransfer.get(srcKey).put(destKey, CloudSim.clock() + fileSize/NetworkTopology.getBandwidth(src.getId(), requestor.getId()));
				}
			}else{
				intraRegionDataTransfer.put(srcKey, new HashMap<Integer,Double>());
				intraRegionDataTransfer.get(srcKey).put(destKey, CloudSim.clock() + fileSize/NetworkTopology.getBandwidth(src.getId(), requestor.getId()));
			}
		}else{
			//inter region
			int idSrcReg = getVmIdInReg(src);
			int idReqReg = getVmIdInReg(requestor);
			int srcKey = src.getRegion()*10+src.getSubRegion(); //0,1,2 & 10,11,12 (with end keys we could calculate reg, DC & subregion)
			// The region key is -(region × 10), for example -10 for region 1.
			int destKey = -1*(src.getRegion()*10);
			if(intraRegionDataTransfer.containsKey(srcKey)){
				if(intraRegionDataTransfer.get(srcKey).containsKey(destKey)){
					if(intraRegionDataTransfer.get(srcKey).get(destKey)>CloudSim.clock()){
						intraRegionDataTransfer.get(srcKey).replace(destKey, intraRegionDataTransfer.get(srcKey).get(destKey) + fileSize/NetworkTopology.getBandwidth(src.getId(), idSrcReg));
					}else{
						intraRegionDataTransfer.get(srcKey).replace(destKey, CloudSim.clock() + fileSize/NetworkTopology.getBandwidth(src.getId(), idSrcReg));
					}
				}else{
					intraRegionDataTransfer.get(srcKey).put(destKey, CloudSim.clock() + fileSize/NetworkTopology.getBandwidth(src.getId(), idSrcReg));
				}
			}else{
				intraRegionDataTransfer.put(srcKey, new HashMap<Integer,Double>());
				intraRegionDataTransfer.get(srcKey).put(destKey, CloudSim.clock() + fileSize/NetworkTopology.getBandwidth(src.getId(), idSrcReg));
			}
			srcKey = requestor.getRegion()*10+requestor.getSubRegion(); // 1,2 & 11,12 (with end keys we could calculate reg, DC & subregion)
			destKey = -1*(requestor.getRegion()*10); //0,-10
			if(intraRegionDataTransfer.containsKey(srcKey)){
				if(intraRegionDataTransfer.get(srcKey).containsKey(destKey)){
					if(intraRegionDataTransfer.get(srcKey).get(destKey)>CloudSim.clock()){
						intraRegionDataTransfer.get(srcKey).replace(destKey, intraRegionDataTransfer.get(srcKey).get(destKey) + fileSize/NetworkTopology.getBandwidth(requestor.getId(), idReqReg));
					}else{
						intraRegionDataTransfer.get(srcKey).replace(destKey, CloudSim.clock() + fileSize/NetworkTopology.getBandwidth(requestor.getId(), idReqReg));
					}
				}else{
					intraRegionDataTransfer.get(srcKey).put(destKey, CloudSim.clock() + fileSize/NetworkTopology.getBandwidth(requestor.getId(), idReqReg));
				}
			}else{
				intraRegionDataTransfer.put(srcKey, new HashMap<Integer,Double>());
				intraRegionDataTransfer.get(srcKey).put(destKey, CloudSim.clock() + fileSize/NetworkTopology.getBandwidth(requestor.getId(), idReqReg));
			}
		}
		// Cascades to the datacenter-level legs, so every call also books the lower tier.
		updateIntraDCDataTransfer(src, requestor, fileSize);
	}
	
	/**
	 * Books datacenter-level legs with the extend-or-restart rule. Inside one datacenter a single
	 * leg is keyed from source id to requestor id at the VM-to-VM bandwidth. Otherwise two legs
	 * are booked: source id to its DC switch key, and the requestor's DC switch key to the
	 * requestor id, each timed against the datacenter representative from getVmIdInDC.
	 */
	@Override
	protected void updateIntraDCDataTransfer(Vm src, Vm requestor, double fileSize){
		if(src.getRegion() == requestor.getRegion() && src.getSubRegion() == requestor.getSubRegion()){
			int srcKey = src.getId();
			int destKey = requestor.getId();
			if( intraDCDataTransfer.containsKey(srcKey)){
				if(intraDCDataTransfer.get(srcKey).containsKey(destKey)){

					if(intraDCDataTransfer.get(srcKey).get(destKey)>CloudSim.clock()){
						intraDCDataTransfer.get(srcKey).replace(destKey, intraDCDataTransfer.get(srcKey).get(destKey) + fileSize/NetworkTopology.getBandwidth(src.getId(), requestor.getId()));
					}else{
						intraDCDataTransfer.get(srcKey).replace(destKey, CloudSim.clock() + fileSize/NetworkTopology.getBandwidth(src.getId(), requestor.getId()));
					}
				}else{
					intraDCDataTransfer.get(srcKey).put(destKey, CloudSim.clock() + fileSize/NetworkTopology.getBandwidth(src.getId(), requestor.getId()));
				}
			}else{
				intraDCDataTransfer.put(srcKey, new HashMap<Integer,Double>());
				intraDCDataTransfer.get(srcKey).put(destKey, CloudSim.clock() + fileSize/NetworkTopology.getBandwidth(src.getId(), requestor.getId()));
			}
		}else{
			int idSrcDC = getVmIdInDC(src);
			int idReqDC = getVmIdInDC(requestor);
			int srcKey = src.getId();
			int destKey = -1 * (src.getRegion()*10+src.getSubRegion());
			if( intraDCDataTransfer.containsKey(srcKey)){
				if(intraDCDataTransfer.get(srcKey).containsKey(destKey)){
					if(intraDCDataTransfer.get(srcKey).get(destKey) > CloudSim.clock()){
						intraDCDataTransfer.get(srcKey).replace(destKey, intraDCDataTransfer.get(srcKey).get(destKey) + fileSize/NetworkTopology.getBandwidth(src.getId(), idSrcDC));
					}else{
						intraDCDataTransfer.get(srcKey).replace(destKey, CloudSim.clock() + fileSize/NetworkTopology.getBandwidth(src.getId(), idSrcDC));
					}
				}else{
					intraDCDataTransfer.get(srcKey).put(destKey, CloudSim.clock() + fileSize/NetworkTopology.getBandwidth(src.getId(), idSrcDC));
				}
			}else{
				intraDCDataTransfer.put(srcKey, new HashMap<Integer,Double>());
				intraDCDataTransfer.get(srcKey).put(destKey, CloudSim.clock() + fileSize/NetworkTopology.getBandwidth(src.getId(), idSrcDC));
			}
			// On the requestor side the negative DC key becomes the outer key, mirroring the
			// lookups in estimateFileTransfer.
			srcKey = -1 * (requestor.getRegion()*10+requestor.getSubRegion());
			destKey = requestor.getId();
			if(intraDCDataTransfer.containsKey(srcKey)){
				if(intraDCDataTransfer.get(srcKey).containsKey(destKey)){
					if(intraDCDataTransfer.get(srcKey).get(destKey)>CloudSim.clock()){
						intraDCDataTransfer.get(srcKey).replace(destKey, intraDCDataTransfer.get(srcKey).get(destKey) + fileSize/NetworkTopology.getBandwidth(requestor.getId(), idReqDC));
					}else{
						intraDCDataTransfer.get(srcKey).replace(destKey, CloudSim.clock() + fileSize/NetworkTopology.getBandwidth(requestor.getId(), idReqDC));
					}
				}else{
					intraDCDataTransfer.get(srcKey).put(destKey, CloudSim.clock() + fileSize/NetworkTopology.getBandwidth(requestor.getId(), idReqDC));
				}
			}else{
				intraDCDataTransfer.put(srcKey, new HashMap<Integer,Double>());
				intraDCDataTransfer.get(srcKey).put(destKey, CloudSim.clock() + fileSize/NetworkTopology.getBandwidth(requestor.getId(), idReqDC));
			}
		}
	}
	
	
	/**
	 * Returns the first VM in the list, other than VmtoFind, with the same region and subregion.
	 * If there is none, it returns VmtoFind's own id when VmtoFind is the only VM of its
	 * datacenter in the list, and -1 otherwise, including when VmtoFind is not in the list.
	 */
	public int getVmIdInDC(Vm VmtoFind){
		int nbVmInDC = 0;
		for(Vm tempVm : getVmList()){
			if(tempVm.getRegion() == VmtoFind.getRegion() && tempVm.getSubRegion() == VmtoFind.getSubRegion()){
				nbVmInDC++;
			}
			if(tempVm.getRegion() == VmtoFind.getRegion() && tempVm.getSubRegion() == VmtoFind.getSubRegion() && VmtoFind.getId() != tempVm.getId()){
				return tempVm.getId();
			}
		}
		if(nbVmInDC == 1){
			return VmtoFind.getId();
		}else{return -1;}
	}
	
	/**
	 * Returns the first VM in the same region but a different subregion. The fallback counts VMs
	 * that share both region and subregion with VmtoFind, returning VmtoFind's id when that count
	 * is 1 and -1 otherwise.
	 */
	public int getVmIdInReg(Vm VmtoFind){
		int nbVmInDC = 0;
		for(Vm tempVm : getVmList()){
			if(tempVm.getRegion() == VmtoFind.getRegion() && tempVm.getSubRegion() == VmtoFind.getSubRegion()){
				nbVmInDC++;
			}
			if(tempVm.getRegion() == VmtoFind.getRegion() && tempVm.getSubRegion() != VmtoFind.getSubRegion() && VmtoFind.getId() != tempVm.getId()){
				return tempVm.getId();
			}
		}
		if(nbVmInDC == 1){
			return VmtoFind.getId();
		}else{return -1;}
	}
	
	
	public double getTotalNetworkEnergy() {
		return totalNetworkEnergy;
	}

	public void setTotalNetworkEnergy(double totalNetworkEnergy) {
		this.totalNetworkEnergy = totalNetworkEnergy;
	}
	
	public double getPerInterRegionBwCost(int vmId){
		return priceChar.getPerInterRegionBwCost(vmId);
	}
	
	public double getPerIntraRegionBwCost(int vmId){
		return priceChar.getPerIntraRegionBwCost(vmId);
	}
	
	public double getPerIntraDatacenterBwCost(int vmId){
		return priceChar.getPerIntraDatacenterBwCost(vmId);
	}
	
	public double getPerGBStorageCost(int vmId){
		return priceChar.getPerGBStorageCost(vmId);
	}
	
	public double getExecutionCost(int vmId){
		return priceChar.getExecutionCost(vmId);
	}
	
	/**
	 * Cost = execution price of the VM's profile × cloudlet length, added to totalExecutionCost on
	 * every call; for example, price 0.01 and length 2000 give 20. Calling it only to quote a
	 * price also books that price.
	 */
	public double getCloudletExecutionCost(double cloudletLentgh, Vm chosenVm){
		this.totalExecutionCost += priceChar.getExecutionCost(chosenVm.getId())*cloudletLentgh;
		return priceChar.getExecutionCost(chosenVm.getId())*cloudletLentgh;
	}
	
	/**
	 * Increments the superclass volume counter and adds amount × the sender's inter-region price
	 * to the cost total; for example, 500 at 0.02 adds 10.
	 */
	public void incrementInterRegionTransfer(double amount, Vm senderVm){
		super.incrementInterRegionTransfer(amount);
		this.totalInterRegionBwCost+=amount*priceChar.getPerInterRegionBwCost(senderVm.getId());
	}
	
	public void incrementIntraRegionTransfer(double amount, Vm senderVm){
		super.incrementIntraRegionTransfer(amount);
		this.totalIntraRegionBwCost+=amount*priceChar.getPerIntraRegionBwCost(senderVm.getId());
	}
	
	
	public void incrementIntraDatacenterTransfer(double amount, Vm senderVm){
		super.incrementIntraDatacenterTransfer(amount);
		this.totalIntraDatacenterBwCost+=amount*priceChar.getPerIntraDatacenterBwCost(senderVm.getId());
	}
	
	/**
	 * Integrates storage cost up to the current clock before returning, so the value depends on
	 * when it is read.
	 */
	@Override
	public double getStorageCostTotal(){
		updateStorageCostTotal();
		return this.storageCostTotal;
	}
	
	/**
	 * Adds (sum of current storage size × per-GB price over all VMs) × time since the last update.
	 * Example: sizes 10 and 20 at price 0.1 give 3 per time unit, so 4 units later this adds 12.
	 * Usage between two calls is taken as constant at its value at the later call.
	 */
	@Override
	protected void updateStorageCostTotal(){
		double totalUsed = 0.0;
		for(Vm tempVm : getVmList()){
			totalUsed += tempVm.getStorage().getCurrentSize()*priceChar.getPerGBStorageCost(tempVm.getId());
		}
		// A negative interval skips both the charge and the move of the mark.
		if(CloudSim.clock()-lastUpdateStorageCost>=0){
			this.storageCostTotal += totalUsed*(CloudSim.clock()-lastUpdateStorageCost);
			lastUpdateStorageCost = CloudSim.clock();
		}
	}
	
	public double getTotalExecutionCost(){
		return this.totalExecutionCost;
	}
	
	public double getTotalInterRegionBwCost(){
		return this.totalInterRegionBwCost;
	}
	
	public double getTotalIntraRegionBwCost(){
		return this.totalIntraRegionBwCost;
	}
	
	public double getTotalIntraDatacenterBwCost(){
		return this.totalIntraDatacenterBwCost;
	}
	
	/**
	 * Sums per-VM CPU, RAM, HDD, NIC and network totals, but only for the first VM met per profile
	 * id in the profile map's key order. Example: with VMs 1 and 2 on profile 0 and VM 3 on
	 * profile 1, it counts one of VMs 1 and 2 plus VM 3.
	 */
	public double getTotalEnergyTest(){
		double totalEnergy = 0.0;
		List<Integer> uniqueVmProfils = new ArrayList<Integer>();
		for(int vmId : energyChar.getVmProfile().keySet()){
			int profileId = energyChar.getVmProfile().get(vmId);
			if(!uniqueVmProfils.contains(profileId)){
				uniqueVmProfils.add(profileId);
				totalEnergy += energyChar.getTotalCpuEnergy(vmId) + energyChar.getTotalRamEnergy(vmId) + 
						energyChar.getTotalHddEnergy(vmId) + energyChar.getTotalNicEnergy(vmId) +
						energyChar.getTotalNetworkEnergy(vmId);
			}
		}
		return totalEnergy;
	}
	
	/**
	 * Uses the same one-VM-per-profile selection as getTotalEnergyTest, with each selected VM's
	 * energy multiplied by its per-J energy price.
	 */
	public double getTotalECCost(){
		double totalCost = 0.0;
		List<Integer> uniqueVmProfils = new ArrayList<Integer>();
		for(int vmId : energyChar.getVmProfile().keySet()){
			int profileId = energyChar.getVmProfile().get(vmId);
			if(!uniqueVmProfils.contains(profileId)){
				uniqueVmProfils.add(profileId);
				totalCost += (energyChar.getTotalCpuEnergy(vmId) + energyChar.getTotalRamEnergy(vmId) + 
						energyChar.getTotalHddEnergy(vmId) + energyChar.getTotalNicEnergy(vmId) +
						energyChar.getTotalNetworkEnergy(vmId)) * priceChar.getPerJEnergyCost(vmId);
			}
		}
		return totalCost;
	}
	
	/**
	 * Sum of one VM's six idle power values with no time factor, unlike updateIdleEnergyConsumed,
	 * which multiplies the same values by the elapsed clock.
	 */
	public double getIdleNode(int vmId){
		double idleEC = 0.0;
		idleEC+= energyChar.getRamIdleVm(vmId);
		idleEC+= energyChar.getNicIdleVm(vmId);
		idleEC+= energyChar.getCpuIdleVm(vmId);
		idleEC+= energyChar.getHddIdleVm(vmId);
		idleEC+= energyChar.getSwitchDcIdleVm(vmId);
		idleEC+= energyChar.getSwitchRegIdleVm(vmId);
		return idleEC;
	}
	
}

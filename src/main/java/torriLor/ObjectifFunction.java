/*
 * Scores a placement of file replicas as six totals: read, write and storage energy, and read,
 * write and storage cost. A placement is an int matrix with one row per file and one column per
 * VM, and any positive entry puts a replica of that file on that VM. For each file, the VMs split
 * into replica holders and the rest. Each non-holder reads from its fastest holder, each holder is
 * written from the file's origin VM, and each holder pays for storage. Three methods score a whole
 * matrix (fully, cost only, or energy only), and one adds a single file's terms to totals the
 * caller carries in.
 */
package torriLor;

import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Vm;

/**
 * Fields are set only in the constructor and each call keeps its totals in locals, so calls on one
 * instance do not affect each other.
 */
public class ObjectifFunction {
	
	/**
	 * Each coefficient is only compared with zero. A nonzero value switches on the work for that
	 * term, and zero skips it, leaving that term at zero. No coefficient is multiplied into a
	 * result.
	 */
	private double coeffReadCost;
	private double coeffWriteCost;
	private double coeffStorageCost;
	private double coeffReadEC;
	private double coeffWriteEC;
	private double coeffStorageEC;
	/**
	 * Source of transfer-time estimates, energy figures, idle-node energy and per-VM-id bandwidth
	 * and storage rates.
	 */
	private DatacenterEO dcChar;
	/**
	 * Maps a file name to the VM that holds its original copy; write energy and write cost are
	 * charged from that VM.
	 */
	private HashMap<String,Vm> originFileVm;
	
	public ObjectifFunction(double coeffReadCost, double coeffWriteCost, double coeffStorageCost,double coeffReadEC,double coeffWriteEC, double coeffStorageEC, DatacenterEO dcChar, HashMap<String,Vm> originFileVm){
		this.coeffReadCost = coeffReadCost;
		this.coeffReadEC = coeffReadEC;
		this.coeffStorageCost = coeffStorageCost;
		this.coeffStorageEC = coeffStorageEC;
		this.coeffWriteCost = coeffWriteCost;
		this.coeffWriteEC = coeffWriteEC;
		this.dcChar = dcChar;
		this.originFileVm = originFileVm;
	}
	
	
	
	/**
	 * Returns {ECread, ECwrite, ECstorage, readCost, writeCost, storageCost}. Read energy and read
	 * cost are averages over the counted reads, so if no read is counted both come out as zero.
	 * Row i of individual must line up with filelist index i, and column j with
	 * vmAlgolist index j. vmlist is not read.
	 */
	protected double [] objectifFunctionComputation(int [][] individual, List <Vm> vmlist, List <File> filelist, List <Vm> vmAlgolist){
		// Output order is ECread, ECwrite, ECstorage, readCost, writeCost, storageCost.
		double [] objectifValues = new double [6];
		double storageCost = 0;
		double readCost = 0;
		double writeCost = 0;
		int totalRead = 0;
		double ECstorage = 0;
		double ECread = 0;
		double ECwrite = 0;
		for (int i = 0; i<filelist.size();i++){
			File currentF = filelist.get(i);
			// Rebuilt for each file: chosenVm gets the columns of row i with a positive entry and
			// otherVm every other VM, both in vmAlgolist order. That order decides which holder
			// wins a tie in the read step.
			List <Vm> otherVm = new ArrayList <Vm> ();
			List <Vm> chosenVm = new ArrayList <Vm>();
			// With any write or storage-energy coefficient nonzero, originVm.getId() is called for
			// each replica, so every file name needs an entry in originFileVm.
			Vm originVm = originFileVm.get(currentF.getName());
			for (int j = 0; j < vmAlgolist.size(); j++) {
				Vm whichVm = vmAlgolist.get(j);				
				if (individual [i][j] > 0){
					chosenVm.add(whichVm);
				}
				else {
					otherVm.add(whichVm);
				}
			}
			// If a file has no replica, the read step is skipped.
			if (chosenVm.size() == 0){
				// Writes "0" to standard output with no newline; such a file then adds nothing to
				// any total.
				System.out.print(chosenVm.size());
			}
			// The chosenVm.size() > 0 test matters: Collections.min below throws on an empty
			// collection. When every VM holds a replica, otherVm is empty and no read is counted.
			if ((coeffReadCost != 0 || coeffReadEC != 0) && chosenVm.size() > 0){
				// Keyed by holder VM id. The same keys are rewritten for each requestor, so the
				// map always holds the current requestor's times.
				HashMap <Integer,Double> ResponseTimeChosen = new HashMap <Integer,Double>();
				for (Vm requestorVm : otherVm){
					boolean alreadyTakenIntoAcc = false;
					for (Vm sourceVm : chosenVm ){
						ResponseTimeChosen.put(sourceVm.getId(), dcChar.estimateFileTransfer(sourceVm, requestorVm, currentF));
					}
					///Cost Read
					Collection <Double> values=ResponseTimeChosen.values();
					// Example: holders A and B with estimated times 4.0 and 2.5 give a minimum of
					// 2.5, so B serves this requestor.
					double minTimeOneFile = Collections.min(values);
					for (Vm sourceVm : chosenVm ){
						// alreadyTakenIntoAcc lets only the first holder in chosenVm order whose
						// time equals the minimum be charged. Each requestor therefore counts as
						// exactly one read, even when holders tie.
						if (ResponseTimeChosen.get(sourceVm.getId()) == minTimeOneFile 
								&& !alreadyTakenIntoAcc){
							totalRead++;
							if (coeffReadEC != 0){
								ECread += dcChar.energyConsumedFileTransferAnotherVM(sourceVm, requestorVm, currentF.getSize(), minTimeOneFile, false);
							}
							if (coeffReadCost != 0){
								// Same region and subregion uses the intra-datacenter rate, same
								// region only uses the intra-region rate, and a different region
								// uses the inter-region rate. The rate belongs to the source VM
								// and is multiplied by the file size.
								if (sourceVm.getRegion() == requestorVm.getRegion()){
									if (sourceVm.getSubRegion() == requestorVm.getSubRegion()){
										readCost += dcChar.getPerIntraDatacenterBwCost(sourceVm.getId()) * currentF.getSize();
									}
									else {
										readCost += dcChar.getPerIntraRegionBwCost(sourceVm.getId()) * currentF.getSize();
									}
								}
								else {
									readCost += dcChar.getPerInterRegionBwCost(sourceVm.getId()) * currentF.getSize();
								}
							}
						}
						alreadyTakenIntoAcc = alreadyTakenIntoAcc || ResponseTimeChosen.get(sourceVm.getId()) == minTimeOneFile;
					}
				}
			}
			int j = 0;
			// Write and storage terms are charged once per replica holder, whatever the number of
			// readers.
			if(coeffStorageCost != 0 || coeffStorageEC != 0 || coeffWriteCost != 0 || coeffWriteEC != 0 ){
				for(Vm sourceVm : chosenVm ){
					///Cost Write
					if (coeffWriteEC != 0){
						// A replica on the origin VM is charged local replication energy. Any
						// other replica is charged for a copy from the origin, using the estimated
						// origin-to-replica transfer time.
						if (sourceVm.getId() == originVm.getId()){
							ECwrite += dcChar.energyConsumedReplicationOnRequestor(sourceVm, currentF.getSize(), false);
						}
						else {
							ECwrite += dcChar.energyConsumedReplicationAnotherVM(originVm, sourceVm, currentF.getSize(), dcChar.estimateFileTransfer(originVm, sourceVm, currentF), false);
						}
					}
					// A replica on the origin VM itself adds no write bandwidth cost.
					if (coeffWriteCost != 0 && sourceVm.getId() != originVm.getId()){
						if (sourceVm.getRegion() == originVm.getRegion()){
							if (sourceVm.getSubRegion() == originVm.getSubRegion()){
								writeCost += dcChar.getPerIntraDatacenterBwCost(sourceVm.getId()) * currentF.getSize();
							}
							else {
								writeCost += dcChar.getPerIntraRegionBwCost(sourceVm.getId()) * currentF.getSize();
							}
						}
						else {
							writeCost += dcChar.getPerInterRegionBwCost(sourceVm.getId()) * currentF.getSize();
						}
					}
					///Cost Storage
					if (coeffStorageCost != 0){
						// The rate times size is scaled by 60*60*24*30 = 2,592,000.
						storageCost += dcChar.getPerGBStorageCost(sourceVm.getId()) * currentF.getSize() * 60*60*24*30;
					}
					
					// Idle-node energy is added once per VM, at the first file row (in filelist
					// order) that places a replica there. Example: a VM set in rows 0 and 2 is
					// charged at i = 0, while at i = 2 the scan finds row 0 and adds nothing.
					if (coeffStorageEC != 0){
						int nbFileVm = 0;
						if (i != 0){
							for (int iBis=0; iBis < i ;iBis++){
								int [] currentFileindi = individual [iBis];
								if (currentFileindi[vmAlgolist.indexOf(sourceVm)] > 0){
									nbFileVm ++;
								}
							}
							if (nbFileVm == 0){
								ECstorage += dcChar.getIdleNode(sourceVm.getId());
							}
						}
						else {
							ECstorage += dcChar.getIdleNode(sourceVm.getId());
						}
					}
					j++;
				}
			}
		}
		// Math.max keeps the divisor at least 1, so zero counted reads yield 0 instead of NaN.
		objectifValues[0] = (ECread/Math.max(totalRead, 1));
		objectifValues[1] = ECwrite;
		objectifValues[2] = ECstorage; 
		objectifValues[3] = (readCost/Math.max(totalRead, 1));
		objectifValues[4] = writeCost;
		objectifValues[5] = storageCost; 		
		return objectifValues;
	}
	
	/**
	 * Same as objectifFunctionComputation but returns only {readCost, writeCost, storageCost}. In
	 * this method totalRead counts only when coeffReadCost is nonzero.
	 */
	protected double [] objectifFunctionCost(int [][] individual, List <Vm> vmlist, List <File> filelist, List <Vm> vmAlgolist){
		double [] objectifValues = new double [3];
		double storageCost = 0;
		double readCost = 0;
		double writeCost = 0;
		int totalRead = 0;
		for (int i = 0; i<filelist.size();i++){
			File currentF = filelist.get(i);
			List <Vm> otherVm = new ArrayList <Vm> ();
			List <Vm> chosenVm = new ArrayList <Vm>();
			Vm originVm = originFileVm.get(currentF.getName());
			for (int j = 0; j < vmAlgolist.size(); j++) {
				Vm whichVm = vmAlgolist.get(j);				
				if (individual [i][j] > 0){
					chosenVm.add(whichVm);
				}
				else {
					otherVm.add(whichVm);
				}
			}
			if (chosenVm.size() == 0){
				System.out.print(chosenVm.size());
			}
			// The read step can run when only coeffReadEC is nonzero, but this method has no
			// energy branch, so it then counts and adds nothing.
			if ((coeffReadCost != 0 || coeffReadEC != 0) && chosenVm.size() > 0){
				HashMap <Integer,Double> ResponseTimeChosen = new HashMap <Integer,Double>();
				for (Vm requestorVm : otherVm){
					boolean alreadyTakenIntoAcc = false;
					for (Vm sourceVm : chosenVm ){
						ResponseTimeChosen.put(sourceVm.getId(), dcChar.estimateFileTransfer(sourceVm, requestorVm, currentF));
					}
					///Cost Read
					Collection <Double> values=ResponseTimeChosen.values();
					double minTimeOneFile = Collections.min(values);
					for (Vm sourceVm : chosenVm ){
						if (ResponseTimeChosen.get(sourceVm.getId()) == minTimeOneFile 
								&& !alreadyTakenIntoAcc){
							if (coeffReadCost != 0){	
								totalRead++;
								if (sourceVm.getRegion() == requestorVm.getRegion()){
									if (sourceVm.getSubRegion() == requestorVm.getSubRegion()){
										readCost += dcChar.getPerIntraDatacenterBwCost(sourceVm.getId()) * currentF.getSize();
									}
									else {
										readCost += dcChar.getPerIntraRegionBwCost(sourceVm.getId()) * currentF.getSize();
									}
								}
								else {
									readCost += dcChar.getPerInterRegionBwCost(sourceVm.getId()) * currentF.getSize();
								}
							}
						}
						alreadyTakenIntoAcc = alreadyTakenIntoAcc || ResponseTimeChosen.get(sourceVm.getId()) == minTimeOneFile;
					}
				}
			}
			// This loop also runs when only energy coefficients are nonzero, but only cost
			// branches exist here, so it then adds nothing.
			if(coeffStorageCost != 0 || coeffStorageEC != 0 || coeffWriteCost != 0 || coeffWriteEC != 0 ){
				for(Vm sourceVm : chosenVm ){
					///Cost Write
					if (coeffWriteCost != 0 && sourceVm.getId() != originVm.getId()){
						if (sourceVm.getRegion() == originVm.getRegion()){
							if (sourceVm.getSubRegion() == originVm.getSubRegion()){
								writeCost += dcChar.getPerIntraDatacenterBwCost(sourceVm.getId()) * currentF.getSize();
							}
							else {
								writeCost += dcChar.getPerIntraRegionBwCost(sourceVm.getId()) * currentF.getSize();
							}
						}
						else {
							writeCost += dcChar.getPerInterRegionBwCost(sourceVm.getId()) * currentF.getSize();
						}
					}
					///Cost Storage
					if (coeffStorageCost != 0){
						storageCost += dcChar.getPerGBStorageCost(sourceVm.getId()) * currentF.getSize() * 60*60*24*30;
					}
					
				}
			}
		}
		// This is an average over the counted reads, so it is zero when none is counted.
		objectifValues[0] = (readCost/Math.max(totalRead, 1));
		objectifValues[1] = writeCost;
		objectifValues[2] = storageCost; 		
		return objectifValues;
	}
	
	
	/**
	 * Same as objectifFunctionComputation but returns only {ECread, ECwrite, ECstorage}.
	 */
	protected double [] objectifFunctionEnergyConsump(int [][] individual, List <Vm> vmlist, List <File> filelist, List <Vm> vmAlgolist){
		double [] objectifValues = new double [3];
		int totalRead = 0;
		double ECstorage = 0;
		double ECread = 0;
		double ECwrite = 0;
		for (int i = 0; i<filelist.size();i++){
			File currentF = filelist.get(i);
			List <Vm> otherVm = new ArrayList <Vm> ();
			List <Vm> chosenVm = new ArrayList <Vm>();
			Vm originVm = originFileVm.get(currentF.getName());
			for (int j = 0; j < vmAlgolist.size(); j++) {
				Vm whichVm = vmAlgolist.get(j);				
				if (individual [i][j] > 0){
					chosenVm.add(whichVm);
				}
				else {
					otherVm.add(whichVm);
				}
			}
			if (chosenVm.size() == 0){
				System.out.print(chosenVm.size());
			}
			if ((coeffReadCost != 0 || coeffReadEC != 0) && chosenVm.size() > 0){
				HashMap <Integer,Double> ResponseTimeChosen = new HashMap <Integer,Double>();
				for (Vm requestorVm : otherVm){
					boolean alreadyTakenIntoAcc = false;
					for (Vm sourceVm : chosenVm ){
						ResponseTimeChosen.put(sourceVm.getId(), dcChar.estimateFileTransfer(sourceVm, requestorVm, currentF));
					}
					///Cost Read
					Collection <Double> values=ResponseTimeChosen.values();
					double minTimeOneFile = Collections.min(values);
					for (Vm sourceVm : chosenVm ){
						if (ResponseTimeChosen.get(sourceVm.getId()) == minTimeOneFile 
								&& !alreadyTakenIntoAcc){
							// totalRead rises only here, so with coeffReadEC zero the read loop
							// runs without effect and ECread stays 0.
							if (coeffReadEC != 0){
								ECread += dcChar.energyConsumedFileTransferAnotherVM(sourceVm, requestorVm, currentF.getSize(), minTimeOneFile, false);
								totalRead++;
							}
						}
						alreadyTakenIntoAcc = alreadyTakenIntoAcc || ResponseTimeChosen.get(sourceVm.getId()) == minTimeOneFile;
					}
				}
			}
			int j = 0;
			// When only cost coefficients are nonzero, this loop runs but adds nothing, since it
			// holds only energy branches.
			if(coeffStorageCost != 0 || coeffStorageEC != 0 || coeffWriteCost != 0 || coeffWriteEC != 0 ){
				for(Vm sourceVm : chosenVm ){
					///Cost Write
					if (coeffWriteEC != 0){
						if (sourceVm.getId() == originVm.getId()){
							ECwrite += dcChar.energyConsumedReplicationOnRequestor(sourceVm, currentF.getSize(), false);
						}
						else {
							ECwrite += dcChar.energyConsumedReplicationAnotherVM(originVm, sourceVm, currentF.getSize(), dcChar.estimateFileTransfer(originVm, sourceVm, currentF));
						}
					}
					if (coeffStorageEC != 0){
						int nbFileVm = 0;
						if (i != 0){
							for (int iBis=0; iBis < i ;iBis++){
								int [] currentFileindi = individual [iBis];
								if (currentFileindi[vmAlgolist.indexOf(sourceVm)] > 0){
									nbFileVm ++;
								}
							}
							if (nbFileVm == 0){
								ECstorage += dcChar.getIdleNode(sourceVm.getId());
							}
						}
						else {
							ECstorage += dcChar.getIdleNode(sourceVm.getId());
						}
					}
					j++;
				}
			}
		}
		objectifValues[0] = (ECread/Math.max(totalRead, 1));
		objectifValues[1] = ECwrite;
		objectifValues[2] = ECstorage; 		
		return objectifValues;
	}
	
	/**
	 * Adds one file's terms to running totals. fileIndividual is that file's row, indexed by
	 * vmlist position, and the last* arguments are totals from earlier files. Write and storage
	 * totals start from those values and grow. Output order matches objectifFunctionComputation.
	 */
	protected double [] objectifFunctionFileComputation(int [] fileIndividual, List <Vm> vmlist, File lastFile, int[] sumAggregatedIndividual, double lastECwrite, double lastECread, double lastECstorage, double lastWriteCost, double lastReadCost, double lastStorageCost){
		double [] objectifValues = new double [6];
		double storageCost = lastStorageCost;
		double readCost = 0;
		double writeCost = lastWriteCost;
		// Unlike the other totals, the read totals and count start at zero. Dividing at the end
		// therefore averages only this file's reads, and that mean is added to the carried-in
		// read totals.
		int totalRead = 0;
		double ECstorage = lastECstorage;
		double ECread = 0;
		double ECwrite = lastECwrite;
		// Maps VM id to position in vmlist, so the storage-energy step can look a replica holder
		// up in sumAggregatedIndividual.
		HashMap <Integer,Integer> vmIdtoIndex = new HashMap <Integer,Integer>();
		List <Vm> chosenVm = new ArrayList <Vm>();
		List <Vm> otherVm = new ArrayList <Vm> ();
		Vm originVm = originFileVm.get(lastFile.getName());
		
		for (int j = 0; j < vmlist.size(); j++) {
			Vm whichVm = vmlist.get(j);	
			vmIdtoIndex.put(whichVm.getId(), j);
			if (fileIndividual [j] > 0){
				chosenVm.add(whichVm);
			}
			else {
				otherVm.add(whichVm);
			}
		}
		if ((coeffReadCost != 0 || coeffReadEC != 0) && chosenVm.size() > 0){
			HashMap <Integer,Double> ResponseTimeChosen = new HashMap <Integer,Double>();
			for (Vm requestorVm : otherVm){
				boolean alreadyTakenIntoAcc = false;
				for (Vm sourceVm : chosenVm ){
					ResponseTimeChosen.put(sourceVm.getId(), dcChar.estimateFileTransfer(sourceVm, requestorVm, lastFile));
				}
				///Cost Read
				Collection <Double> values=ResponseTimeChosen.values();
				double minTimeOneFile = Collections.min(values);
				for (Vm sourceVm : chosenVm ){
					if (ResponseTimeChosen.get(sourceVm.getId()) == minTimeOneFile 
							&& !alreadyTakenIntoAcc){
						totalRead++;
						if (coeffReadEC != 0){
							ECread += dcChar.energyConsumedFileTransferAnotherVM(sourceVm, requestorVm, lastFile.getSize(), minTimeOneFile, false);
						}
						if (coeffReadCost != 0){
							if (sourceVm.getRegion() == requestorVm.getRegion()){
								if (sourceVm.getSubRegion() == requestorVm.getSubRegion()){
									readCost += dcChar.getPerIntraDatacenterBwCost(sourceVm.getId()) * lastFile.getSize();
								}
								else {
									readCost += dcChar.getPerIntraRegionBwCost(sourceVm.getId()) * lastFile.getSize();
								}
							}
							else {
								readCost += dcChar.getPerInterRegionBwCost(sourceVm.getId()) * lastFile.getSize();
							}
						}
					}
					alreadyTakenIntoAcc = alreadyTakenIntoAcc || ResponseTimeChosen.get(sourceVm.getId()) == minTimeOneFile;
				}
			}
		}
		if(coeffStorageCost != 0 || coeffStorageEC != 0 || coeffWriteCost != 0 || coeffWriteEC != 0 ){
			for(Vm sourceVm : chosenVm ){
				///Cost Write
				if (coeffWriteEC != 0){
					if (sourceVm.getId() == originVm.getId()){
						ECwrite += dcChar.energyConsumedReplicationOnRequestor(sourceVm, lastFile.getSize(), false);
					}
					else {
						ECwrite += dcChar.energyConsumedReplicationAnotherVM(originVm, sourceVm, lastFile.getSize(), dcChar.estimateFileTransfer(originVm, sourceVm, lastFile));
					}
				}
				if (coeffWriteCost != 0 && sourceVm.getId() != originVm.getId()){
					if (sourceVm.getRegion() == originVm.getRegion()){
						if (sourceVm.getSubRegion() == originVm.getSubRegion()){
							writeCost += dcChar.getPerIntraDatacenterBwCost(sourceVm.getId()) * lastFile.getSize();
						}
						else {
							writeCost += dcChar.getPerIntraRegionBwCost(sourceVm.getId()) * lastFile.getSize();
						}
					}
					else {
						writeCost += dcChar.getPerInterRegionBwCost(sourceVm.getId()) * lastFile.getSize();
					}
				}
				///Cost Storage
				if (coeffStorageCost != 0){
					storageCost += dcChar.getPerGBStorageCost(sourceVm.getId()) * lastFile.getSize() * 60*60*24*30;
				}
				if (coeffStorageEC != 0 ){
					// Idle-node energy is added only where sumAggregatedIndividual holds 0 at this
					// VM's vmlist position, so the caller's array decides which VMs already count
					// as used. It needs an entry for every vmlist index.
					if(sumAggregatedIndividual[vmIdtoIndex.get(sourceVm.getId())] == 0)
					ECstorage += dcChar.getIdleNode(sourceVm.getId());
				}
			}
		}
		// Example: lastReadCost 10, with two reads of this file costing 3 and 5, gives 10 + 8/2 =
		// 14. With no counted read the result stays at 10.
		readCost = lastReadCost + readCost/Math.max(totalRead, 1);
		ECread = lastECread + ECread/Math.max(totalRead, 1);
		objectifValues[0] = ECread;
		objectifValues[1] = ECwrite;
		objectifValues[2] = ECstorage; 
		objectifValues[3] = readCost;
		objectifValues[4] = writeCost;
		objectifValues[5] = storageCost; 
		return objectifValues;
	}
}

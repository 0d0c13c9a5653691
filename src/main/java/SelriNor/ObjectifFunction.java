/*
 * Scores a replica placement, given as a matrix with one row per file and one column per VM, where
 * a positive entry means that VM holds a copy of that file. For each file, every VM without a copy
 * reads it from the copy with the shortest estimated transfer time, every copy is written from the
 * file's origin VM, and every copy is stored. These steps add up energy and monetary terms using
 * the estimates and prices from the shared DatacenterHet. The three whole-matrix methods differ
 * only in which terms they collect. objectifFunctionFileComputation scores one added file and
 * builds on totals carried in by the caller.
 */
package SelriNor;

import Heterogeneity.DatacenterHet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Vm;

public class ObjectifFunction {
	
	/**
	 * These coefficients only act as on/off switches here: each one is compared with zero to
	 * decide whether its term is computed, and none of them scales a result.
	 */
	private double coeffReadCost;
	private double coeffWriteCost;
	private double coeffStorageCost;
	private double coeffReadEC;
	private double coeffWriteEC;
	private double coeffStorageEC;
	/**
	 * Supplies transfer-time estimates, energy figures and per-VM prices, which are looked up by
	 * VM id.
	 */
	private DatacenterHet dcChar;
	/**
	 * Maps a file name to the VM the file comes from. Writes are measured from that VM, so a file
	 * missing from the map leaves originVm null, and the write steps then throw
	 * NullPointerException.
	 */
	private HashMap<String, Vm> originFileVm ;
	
	
	public ObjectifFunction(double coeffReadCost,
	double coeffWriteCost,
	double coeffStorageCost,
	double coeffReadEC,
	double coeffWriteEC,
	double coeffStorageEC,
	DatacenterHet dcChar,
	HashMap<String, Vm> originFileVm) {
		this.coeffReadCost = coeffReadCost;
		this.coeffReadEC = coeffReadEC;
		this.coeffStorageCost = coeffStorageCost;
		this.coeffStorageEC = coeffStorageEC;
		this.coeffWriteCost = coeffWriteCost;
		this.coeffWriteEC = coeffWriteEC;
		this.dcChar = dcChar;
		this.originFileVm = originFileVm;
	}
	
	
	//energy consumption and cost (read, write, storage) of a whole individual
	protected double[] objectifFunctionComputation(int[][] individual, List<Vm> vmlist, List<File> filelist, List<Vm> vmAlgolist) {
		// Result layout: [0] mean read energy, [1] write energy, [2] storage energy, [3] mean read
		// cost, [4] write cost, [5] storage cost.
		double[] objectifValues = new double[6];
    	double storageCost = 0.0;
    	double readCost= 0.0;
    	double writeCost= 0.0;
    	int totalRead=0;
    	
    	double ECstorage = 0.0;
    	double ECread= 0.0;
    	double ECwrite= 0.0;
    	
    	
    	// Row i of the individual belongs to filelist.get(i) and column j to vmAlgolist.get(j), so
    	// the matrix needs at least that many rows and columns.
    	for (int i=0; i<filelist.size();i++) {
    		File currentF = filelist.get(i);
    		List<Vm> otherVm= new ArrayList<Vm>();
    		List<Vm> chosenVm= new ArrayList<Vm>();
    		
    		Vm originVm = originFileVm.get(currentF.getName());
    		
    		for (int j=0; j<vmAlgolist.size();j++) {
    			Vm whichVm =vmAlgolist.get(j);
    			// Any positive value counts as a copy. Zero or a negative value puts the VM among
    			// the readers.
    			if (individual[i][j]>0)
    			{
    				chosenVm.add(whichVm);
    			}else {
    				otherVm.add(whichVm);
    			}
		}
    		// Printing the size only writes "0" and carries on. If any VM must then read, the map
    		// stays empty and Collections.min throws NoSuchElementException.
    		if (chosenVm.size() == 0) {
    			System.out.print(chosenVm.size());
    		}
    		//read energy and read cost
    		if (coeffReadCost != 0 || coeffReadEC != 0) {
    			// The map is keyed by VM id and is refilled with the same ids for each requestor,
    			// so its values always hold times to the current requestor.
    			HashMap<Integer, Double> ResponseTimeChosen= new HashMap<Integer, Double> ();
    			
    			for (Vm requestorVm : otherVm) { //check read consumption for each vm not included in the individual
    				boolean alreadyTakenIntoAcc = false;
    				for (Vm sourceVm : chosenVm) {
    					ResponseTimeChosen.put(sourceVm.getId(), this.dcChar.estimateFileTransfer(sourceVm, requestorVm, currentF));	
    					
    				}
    				Collection<Double> values = ResponseTimeChosen.values();
					double minTimeOneFile= Collections.min(values);
    				for (Vm sourceVm : chosenVm) {
    					// With ties, only the first copy in chosenVm order is charged. For
    					// example, copies on A and B both at 1.5 s: A is counted, then the flag
    					// stops B from counting again.
    					if (ResponseTimeChosen.get(sourceVm.getId())==minTimeOneFile) {
        					if (alreadyTakenIntoAcc == false) { //In case several copies with fastest response time, take first copy in consideration.
        						totalRead+=1;
        						if (coeffReadEC != 0) {
        							ECread+=this.dcChar.energyConsumedFileTransferAnotherVM(sourceVm, requestorVm, currentF.getSize(), minTimeOneFile, false);
        						}
        						if (coeffReadCost != 0) {
        							// Price tier: the same region and subregion use the
        							// intra-datacenter rate, the same region with another
        							// subregion uses the intra-region rate, and anything else uses
        							// the inter-region rate. Each rate is taken from the source VM
        							// and multiplied by the file size.
        							if(sourceVm.getRegion()==requestorVm.getRegion()) {
        								if(sourceVm.getSubRegion()==requestorVm.getSubRegion()) {
                							readCost+=this.dcChar.getPerIntraDatacenterBwCost(sourceVm.getId())*currentF.getSize();
                						}else {
                							readCost+=this.dcChar.getPerIntraRegionBwCost(sourceVm.getId())*currentF.getSize();
                						}
                						
                					}else {
                						readCost+=this.dcChar.getPerInterRegionBwCost(sourceVm.getId())*currentF.getSize();
                					}
        							
        						}
        						
        					}
            				alreadyTakenIntoAcc=true;
        				}

    				}
    				

				}
    		}
    		
    		
    		
    		// Write and storage terms are scored when any write or storage coefficient is non-zero.
    		if (coeffStorageCost !=0 || coeffStorageEC !=0 || coeffWriteCost !=0 || coeffWriteEC !=0) {
    			int j = 0;
	    		for (Vm sourceVm : chosenVm) {
	    			//write 
					if (coeffWriteEC != 0) {
						// A copy on the origin VM costs only local replication energy. Any other
						// copy also pays for a transfer from the origin, timed by
						// estimateFileTransfer.
						if (sourceVm.getId() == originVm.getId()) {
	    					ECwrite += this.dcChar.energyConsumedReplicationOnRequestor(sourceVm, currentF.getSize(), false);
	    				} else {
	    					ECwrite += this.dcChar.energyConsumedReplicationAnotherVM(originVm, sourceVm, currentF.getSize(),
	    							dcChar.estimateFileTransfer(originVm, sourceVm, currentF), false); 
	    					
	    				}
    				}
	    			//write cost
    				if (coeffWriteCost != 0) {
    					// A copy kept on the origin VM moves no data, so it adds no write
    					// bandwidth cost.
    					if (sourceVm.getId()!=originVm.getId()) { //if not at origin VM
        					if(sourceVm.getRegion()==originVm.getRegion()) {
        						if(sourceVm.getSubRegion()==originVm.getSubRegion()) {
        							writeCost+=this.dcChar.getPerIntraDatacenterBwCost(sourceVm.getId())*currentF.getSize();
        						}else {
        							writeCost+=this.dcChar.getPerIntraRegionBwCost(sourceVm.getId())*currentF.getSize();
        						}
        						
        					}else {
        						writeCost+=this.dcChar.getPerInterRegionBwCost(sourceVm.getId())*currentF.getSize();
        					}
        				}
    				}
					
    				//storage
    				if (coeffStorageCost != 0) {
    					// The factor 60*60*24*30 is 2,592,000, the number of seconds in 30 days,
    					// applied to the per-VM storage price times the file size.
    					storageCost+=this.dcChar.getPerGBStorageCost(sourceVm.getId())*currentF.getSize()*60*60*24*30; //30 days
    				}
					if (coeffStorageEC != 0) {
						//storage
	    				int nbFileVm = 0;
	    				// Idle energy is charged once per VM, for the first file in row order that
	    				// the VM holds. For example, a VM holding files 0 and 3 pays at i=0; at
	    				// i=3 it finds row 0 set and pays nothing more.
	    				if (i != 0) {
	    					for (int iBis=0; iBis<i; iBis++) {
	        					int[] currentFileindi = individual[iBis];
	        					// indexOf finds the column by equals, so sourceVm must be an
	        					// element of vmAlgolist.
	        					if (currentFileindi[vmAlgolist.indexOf(sourceVm)]>0) {
	        						nbFileVm+=1;
	        					}
	        				}
	    					if (nbFileVm == 0) {
	    						ECstorage+=this.dcChar.getIdleNode(sourceVm.getId());
	    					}
	    				} else {
	    					ECstorage+=this.dcChar.getIdleNode(sourceVm.getId());
	    				}
					}
					j++;
    				
    			}
    		}
    	}
    	
    	
    	
    	// If no read was counted, for example when every VM holds a copy, the read terms are
    	// zero.
    	objectifValues[0] = totalRead == 0 ? 0.0 : ECread/totalRead;
    	// Write and storage terms are plain totals over all files and copies, while the read terms
    	// are averaged per counted read.
    	objectifValues[1] = ECwrite;
    	objectifValues[2] = ECstorage;
    	objectifValues[3] = totalRead == 0 ? 0.0 : readCost/totalRead;
    	objectifValues[4] = writeCost;
    	objectifValues[5] = storageCost;
    	return objectifValues; 
    }
	
	
	
	/**
	 * Same placement walk as objectifFunctionComputation, but only monetary terms are added,
	 * returned as [mean read cost, write cost, storage cost]. Reads are still counted when only
	 * coeffReadEC is non-zero, and the read cost then stays 0.
	 */
	protected double[] objectifFunctionCost(int[][] individual, List<Vm> vmlist, List<File> filelist, List<Vm> vmAlgolist) {
		double[] objectifValues = new double[3];
    	double storageCost = 0.0;
    	double readCost= 0.0;
    	double writeCost= 0.0;
    	int totalRead=0;
    	
    	for (int i=0; i<filelist.size();i++) {
    		File currentF = filelist.get(i);
    		List<Vm> otherVm= new ArrayList<Vm>();
    		List<Vm> chosenVm= new ArrayList<Vm>();
    		
    		Vm originVm = originFileVm.get(currentF.getName());
    		
    		for (int j=0; j<vmAlgolist.size();j++) {
    			Vm whichVm =vmAlgolist.get(j);
    			if (individual[i][j]>0)
    			{
    				chosenVm.add(whichVm);
    			}else {
    				otherVm.add(whichVm);
    			}
		}
    		if (chosenVm.size() == 0) {
    			System.out.print(chosenVm.size());
    		}
    		//read cost
    		if (coeffReadCost != 0 || coeffReadEC != 0) {
    			HashMap<Integer, Double> ResponseTimeChosen= new HashMap<Integer, Double> ();
    			
    			for (Vm requestorVm : otherVm) { //check read consumption for each vm not included in the individual
    				boolean alreadyTakenIntoAcc = false;
    				for (Vm sourceVm : chosenVm) {
    					ResponseTimeChosen.put(sourceVm.getId(), this.dcChar.estimateFileTransfer(sourceVm, requestorVm, currentF));	
    					
    				}
    				Collection<Double> values = ResponseTimeChosen.values();
					double minTimeOneFile= Collections.min(values);
    				for (Vm sourceVm : chosenVm) {
    					if (ResponseTimeChosen.get(sourceVm.getId())==minTimeOneFile) {
        					if (alreadyTakenIntoAcc == false) { //In case several copies with fastest response time, take first copy in consideration.
        						totalRead+=1;
        						if (coeffReadCost != 0) {
        							if(sourceVm.getRegion()==requestorVm.getRegion()) {
        								if(sourceVm.getSubRegion()==requestorVm.getSubRegion()) {
                							readCost+=this.dcChar.getPerIntraDatacenterBwCost(sourceVm.getId())*currentF.getSize();
                						}else {
                							readCost+=this.dcChar.getPerIntraRegionBwCost(sourceVm.getId())*currentF.getSize();
                						}
                						
                					}else {
                						readCost+=this.dcChar.getPerInterRegionBwCost(sourceVm.getId())*currentF.getSize();
                					}
        							
        						}
        						
        					}
            				alreadyTakenIntoAcc=true;
        				}

    				}
    				

				}
    		}
    		
    		
    		
    		// Any write or storage coefficient enables this loop, but only coeffWriteCost and
    		// coeffStorageCost add anything in this method.
    		if (coeffStorageCost !=0 || coeffStorageEC !=0 || coeffWriteCost !=0 || coeffWriteEC !=0) {
	    		for (Vm sourceVm : chosenVm) {
	    			//write cost
    				if (coeffWriteCost != 0) {
    					if (sourceVm.getId()!=originVm.getId()) { //if not at origin VM
        					if(sourceVm.getRegion()==originVm.getRegion()) {
        						if(sourceVm.getSubRegion()==originVm.getSubRegion()) {
        							writeCost+=this.dcChar.getPerIntraDatacenterBwCost(sourceVm.getId())*currentF.getSize();
        						}else {
        							writeCost+=this.dcChar.getPerIntraRegionBwCost(sourceVm.getId())*currentF.getSize();
        						}
        						
        					}else {
        						writeCost+=this.dcChar.getPerInterRegionBwCost(sourceVm.getId())*currentF.getSize();
        					}
        				}
    				}
					
    				//storage
    				if (coeffStorageCost != 0) {
    					storageCost+=this.dcChar.getPerGBStorageCost(sourceVm.getId())*currentF.getSize()*60*60*24*30; //30 days
    				}
    			}
    		}
    	}
    	
    	
    	
    	// Average read cost per counted read; with zero reads it is zero.
    	objectifValues[0] = totalRead == 0 ? 0.0 : readCost/totalRead;
    	objectifValues[1] = writeCost;
    	objectifValues[2] = storageCost;
    	return objectifValues; 
    }
	
	
	/**
	 * Same placement walk as objectifFunctionComputation, keeping only energy terms, returned as
	 * [mean read energy, write energy, storage energy].
	 */
	protected double[] objectifFunctionEnergyConsump(int[][] individual, List<Vm> vmlist, List<File> filelist, List<Vm> vmAlgolist) {
		double[] objectifValues = new double[3];
    	int totalRead=0;
    	
    	double ECstorage = 0.0;
    	double ECread= 0.0;
    	double ECwrite= 0.0;
    	
    	
    	for (int i=0; i<filelist.size();i++) {
    		File currentF = filelist.get(i);
    		List<Vm> otherVm= new ArrayList<Vm>();
    		List<Vm> chosenVm= new ArrayList<Vm>();
    		
    		Vm originVm = originFileVm.get(currentF.getName());
    		
    		for (int j=0; j<vmAlgolist.size();j++) {
    			Vm whichVm =vmAlgolist.get(j);
    			if (individual[i][j]>0)
    			{
    				chosenVm.add(whichVm);
    			}else {
    				otherVm.add(whichVm);
    			}
		}
    		if (chosenVm.size() == 0) {
    			System.out.print(chosenVm.size());
    		}
    		//read energy
    		if (coeffReadCost != 0 || coeffReadEC != 0) {
    			HashMap<Integer, Double> ResponseTimeChosen= new HashMap<Integer, Double> ();
    			
    			for (Vm requestorVm : otherVm) { //check read consumption for each vm not included in the individual
    				boolean alreadyTakenIntoAcc = false;
    				for (Vm sourceVm : chosenVm) {
    					ResponseTimeChosen.put(sourceVm.getId(), this.dcChar.estimateFileTransfer(sourceVm, requestorVm, currentF));	
    					
    				}
    				Collection<Double> values = ResponseTimeChosen.values();
					double minTimeOneFile= Collections.min(values);
    				for (Vm sourceVm : chosenVm) {
    					if (ResponseTimeChosen.get(sourceVm.getId())==minTimeOneFile) {
        					if (alreadyTakenIntoAcc == false) { //In case several copies with fastest response time, take first copy in consideration.

        						if (coeffReadEC != 0) {
        							ECread+=this.dcChar.energyConsumedFileTransferAnotherVM(sourceVm, requestorVm, currentF.getSize(), minTimeOneFile, false);
            		    			// Here a read is counted only when read energy is computed, so
            		    			// the divisor counts exactly the transfers whose energy was
            		    			// added.
            		    			totalRead+=1;
        						}
        						
        					}
            				alreadyTakenIntoAcc=true;
        				}

    				}
    				

				}
    		}
    		
    		
    		
    		if (coeffStorageCost !=0 || coeffStorageEC !=0 || coeffWriteCost !=0 || coeffWriteEC !=0) {
    			int j = 0;
	    		for (Vm sourceVm : chosenVm) {
	    			//write 
					if (coeffWriteEC != 0) {
						if (sourceVm.getId() == originVm.getId()) {
	    					ECwrite += this.dcChar.energyConsumedReplicationOnRequestor(sourceVm, currentF.getSize(), false);
	    				} else {
	    					ECwrite += this.dcChar.energyConsumedReplicationAnotherVM(originVm, sourceVm, currentF.getSize(),
	    							dcChar.estimateFileTransfer(originVm, sourceVm, currentF)); 
	    				}
    				}

					if (coeffStorageEC != 0) {
						//storage
	    				int nbFileVm = 0;
	    				if (i != 0) {
	    					for (int iBis=0; iBis<i; iBis++) {
	        					int[] currentFileindi = individual[iBis];
	        					if (currentFileindi[vmAlgolist.indexOf(sourceVm)]>0) {
	        						nbFileVm+=1;
	        					}
	        				}
	    					if (nbFileVm == 0) {
	    						ECstorage+=this.dcChar.getIdleNode(sourceVm.getId());
	    					}
	    				} else {
	    					ECstorage+=this.dcChar.getIdleNode(sourceVm.getId());
	    				}
					}
					j++;
    				
    			}
    		}
    	}
    	
    	
    	
    	// Average read energy per counted read; with zero reads it is zero.
    	objectifValues[0] = totalRead == 0 ? 0.0 : ECread/totalRead;
    	objectifValues[1] = ECwrite;
    	objectifValues[2] = ECstorage;
    	return objectifValues; 			
		
	}
	
	
	/**
	 * Scores one file's placement row incrementally. Write and storage totals continue from the
	 * last* values. This file's mean read energy and mean read cost are added to lastECread and
	 * lastReadCost. The result uses the same six-slot layout as objectifFunctionComputation. The
	 * columns of fileIndividual and sumAggregatedIndividual follow vmlist order.
	 */
	protected double[] objectifFunctionFileComputation (int[] fileIndividual, List<Vm> vmlist, File lastFile, int[] sumAggregatedIndividual, double lastECwrite, double lastECread, double lastECstorage, double lastWriteCost, double lastReadCost, double lastStorageCost) {
		double[] objectifValues = new double[6];
    	double storageCost = lastStorageCost;
    	// The read totals and count start at zero for this file; its mean read is added to the
    	// carried values at the end.
    	double readCost= 0;
    	double writeCost= lastWriteCost;
    	int totalRead=0;
    	
    	
    	double ECstorage = lastECstorage;
    	double ECread= 0;
    	double ECwrite= lastECwrite;
    	
    	// Maps a VM id to its column, so the storage step can look up the VM's entry in
    	// sumAggregatedIndividual.
    	HashMap<Integer, Integer> vmIdtoIndex = new HashMap<Integer, Integer>();
    	
    	List<Vm> chosenVm= new ArrayList<Vm>();
    	List<Vm> otherVm= new ArrayList<Vm>();
    	Vm originVm = originFileVm.get(lastFile.getName());
    	for (int j=0; j< vmlist.size();j++) {
			Vm whichVm =vmlist.get(j);
			vmIdtoIndex.put(whichVm.getId(), j);
			if (fileIndividual[j] > 0)
			{
				chosenVm.add(whichVm);
			}else {
				otherVm.add(whichVm);
			}
		}
    		
    		//read energy and read cost
    		if (coeffReadCost != 0 || coeffReadEC != 0) {
    			HashMap<Integer, Double> ResponseTimeChosen= new HashMap<Integer, Double> ();
    			
    			for (Vm requestorVm : otherVm) { //check read consumption for each vm not included in the individual
    				boolean alreadyTakenIntoAcc = false;
    				for (Vm sourceVm : chosenVm) {
    					ResponseTimeChosen.put(sourceVm.getId(), this.dcChar.estimateFileTransfer(sourceVm, requestorVm, lastFile));	
    					
    				}
    				Collection<Double> values = ResponseTimeChosen.values();
					double minTimeOneFile= Collections.min(values);
    				for (Vm sourceVm : chosenVm) {
    					if (ResponseTimeChosen.get(sourceVm.getId())==minTimeOneFile) {
        					if (alreadyTakenIntoAcc == false) { //In case several copies with fastest response time, take first copy in consideration.
        						totalRead+=1;
        						if (coeffReadEC != 0) {
        							ECread+=this.dcChar.energyConsumedFileTransferAnotherVM(sourceVm, requestorVm, lastFile.getSize(), minTimeOneFile, false);
        						}
        						if (coeffReadCost != 0) {
        							if(sourceVm.getRegion()==requestorVm.getRegion()) {
        								if(sourceVm.getSubRegion()==requestorVm.getSubRegion()) {
                							readCost+=this.dcChar.getPerIntraDatacenterBwCost(sourceVm.getId())*lastFile.getSize();
                						}else {
                							readCost+=this.dcChar.getPerIntraRegionBwCost(sourceVm.getId())*lastFile.getSize();
                						}
                						
                					}else {
                						readCost+=this.dcChar.getPerInterRegionBwCost(sourceVm.getId())*lastFile.getSize();
                					}
        							
        						}
        						
        					}
            				alreadyTakenIntoAcc=true;
        				}

    				}
    				

				}
    		}
    		
    		
    		
    		if (coeffStorageCost !=0 || coeffStorageEC !=0 || coeffWriteCost !=0 || coeffWriteEC !=0) {
	    		// Same write, cost and storage rules as the whole-matrix method, applied to this
	    		// file's copies only.
	    		for (Vm sourceVm : chosenVm) {
	    			//write 
					if (coeffWriteEC != 0) {
						if (sourceVm.getId() == originVm.getId()) {
	    					ECwrite += this.dcChar.energyConsumedReplicationOnRequestor(sourceVm, lastFile.getSize(), false);
	    				} else {
	    					ECwrite += this.dcChar.energyConsumedReplicationAnotherVM(originVm, sourceVm, lastFile.getSize(),
	    							dcChar.estimateFileTransfer(originVm, sourceVm, lastFile)); 
	    				}
    				}
	    			//write cost
    				if (coeffWriteCost != 0) {
    					if (sourceVm.getId()!=originVm.getId()) { //if not at origin VM
        					if(sourceVm.getRegion()==originVm.getRegion()) {
        						if(sourceVm.getSubRegion()==originVm.getSubRegion()) {
        							// Write bandwidth here is priced as in the whole-individual
        							// methods.
        							writeCost+=this.dcChar.getPerIntraDatacenterBwCost(sourceVm.getId())*lastFile.getSize();
        						}else {
        							writeCost+=this.dcChar.getPerIntraRegionBwCost(sourceVm.getId())*lastFile.getSize();
        						}
        					}else {
        						writeCost+=this.dcChar.getPerInterRegionBwCost(sourceVm.getId())*lastFile.getSize();
        					}
        				}
    				}
					
    				//storage
    				if (coeffStorageCost != 0) {
    					storageCost+=this.dcChar.getPerGBStorageCost(sourceVm.getId())*lastFile.getSize()*60*60*24*30; //30 days
    				}
					if (coeffStorageEC != 0) {
						//storage, idle energy only for a VM holding no file yet
	    				if (sumAggregatedIndividual[vmIdtoIndex.get(sourceVm.getId())] == 0) {
	    					ECstorage+=dcChar.getIdleNode(sourceVm.getId());
	    				}
					}
				}
    		}

    	// For example, carried lastReadCost 5.0 and two reads costing 2 and 4 give 5.0 + 3.0 =
    	// 8.0. A file with no reads adds nothing.
    	readCost= lastReadCost + (totalRead == 0 ? 0.0 : readCost/totalRead);
    	ECread= lastECread + (totalRead == 0 ? 0.0 : ECread/totalRead);
    	
    	
    	objectifValues[0] = ECread;
    	objectifValues[1] = ECwrite;
    	objectifValues[2] = ECstorage;
    	objectifValues[3] = readCost;
    	objectifValues[4] = writeCost;
    	objectifValues[5] = storageCost;
    	return objectifValues; 
		
	}

}

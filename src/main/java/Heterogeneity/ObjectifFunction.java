package Heterogeneity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Vm;

/**
 * Scores a replica placement on six objectives: read, write and storage energy, and read, write
 * and storage cost. The six coefficients only switch whole blocks on or off; they never weight the
 * values.
 */
public class ObjectifFunction {
	private double coeffReadCost;
	private double coeffWriteCost;
	private double coeffStorageCost;
	
	private double coeffReadEC;
	private double coeffWriteEC;
	private double coeffStorageEC;
	
	private DatacenterHet dcChar;
	/**
	 * Maps a file name to the VM that writes the first copy. Every file scored must have an entry,
	 * since its origin VM is dereferenced without a null check.
	 */
	private HashMap<String, Vm> originFileVm; 	// USEFUL TO TRACK THE ORIGIN VM OF A FILE ---- IT CAN BE ANY VM FROM THE DATACENTER 
	
	public ObjectifFunction (double coeffReadCost, double coeffWriteCost, double coeffStorageCost, 
			double coeffReadEC, double coeffWriteEC, double coeffStorageEC, DatacenterHet dcChar, HashMap<String, Vm> originFileVm) {
		this.coeffReadCost=coeffReadCost;
		this.coeffReadEC=coeffReadEC;
		this.coeffStorageCost=coeffStorageCost;
		this.coeffStorageEC=coeffStorageEC;
		this.coeffWriteCost=coeffWriteCost;
		this.coeffWriteEC=coeffWriteEC;
		this.dcChar=dcChar;
		this.originFileVm=originFileVm;
	}
	
	/**
	 * Row i of individual is file i of filelist and column j is VM j of vmAlgolist; a value above
	 * 0 means a replica sits there. Returns {ECread per read, ECwrite, ECstorage, readCost per
	 * read, writeCost, storageCost}.
	 */
	protected double[] objectifFunctionComputation (int[][] individual, List<Vm> vmlist, List<File> filelist, List<Vm> vmAlgolist) {
		
		double [] objectifValues = new double [6];
		double storageCost=0.0; double readCost=0.0; double writeCost=0.0; 
		int totalRead = 0;
		double ECstorage=0.0; double ECread=0.0; double ECwrite=0.0;
		
		// Every VM falls into exactly one of chosenVm or otherVm, so the two lists together always
		// cover vmAlgolist.
		for (int i=0;i<filelist.size();i++) {										// FOR EACH FILE

			File currentF = filelist.get(i);
			List<Vm> otherVm = new ArrayList<>(); 										// other VM, which do not have the file replica 
			List<Vm> chosenVm = new ArrayList<>(); 
			Vm originVm=originFileVm.get(currentF.getName());						

			for (int j=0; j<vmAlgolist.size(); j++) {
				Vm whichVm = vmAlgolist.get(j);
				if (individual[i][j]>0) 										// if it is 0 : file is not here
					chosenVm.add(whichVm);
				else {
					otherVm.add(whichVm);
				}
			}
			// Only prints here; it does not stop. With no holder the read step below is skipped.
			if (chosenVm.size()==0) {
				System.out.print(chosenVm.size());								// IT SHOULD NEVER HAPPEN
			}

			// Compute read cost and EC				 							// we compute read cost and read EC when EC or Cost coeffecient is non null   
			if (((coeffReadCost!=0.0) || (coeffReadEC!=0.0)) && chosenVm.size()>0) {					// read happen from the requestor point of view : VM without the replica read it from a VM holding it
				// Keyed by VM id and shared by all requestors of this file. Each requestor
				// rewrites the same keys, since chosenVm does not change, so no stale entry is
				// left.
				HashMap<Integer, Double> ResponseTimeChosen = new HashMap<>();		// store for one file the time needed to transfer this file from each holding VM to the requestor
				for (Vm requestorVm:otherVm) { 												// for each VM not owning the file on which to send the file
					boolean alreadyTakenIntoAcc=false;
					for (Vm sourceVm: chosenVm) {
						ResponseTimeChosen.put(sourceVm.getId(), dcChar.estimateFileTransfer(sourceVm, requestorVm, currentF)); 	// estimate transfer time only in case of other VM
					} // end of the for, collect of all the responses
					Collection <Double> values = ResponseTimeChosen.values();                // Find the response time with the minimum value
					// The minimum is one of the stored values, so the exact == test below can
					// match it without tolerance.
					double minTimeOneFile = Collections.min(values);
					for (Vm sourceVm: chosenVm) {
						if ((ResponseTimeChosen.get(sourceVm.getId())==minTimeOneFile) && !alreadyTakenIntoAcc) {	// source with the minimum transfer time for one file
							// Counts one read per counted requestor. Later the read sums are
							// divided by it to give an average per read.
							totalRead+=1;

							// EC only for other VM
							if (coeffReadEC!=0.0) {
								ECread+= dcChar.energyConsumedFileTransferAnotherVM(sourceVm, requestorVm, currentF.getSize(), minTimeOneFile, false);
							}
							// Cost only for other VM
							if (coeffReadCost!=0.0) {
								// Pricing tier: same region and subregion uses the
								// intra-datacenter rate, same region only uses the intra-region
								// rate, otherwise the inter-region rate. The rate is always taken
								// from the source VM.
								if (sourceVm.getRegion()==requestorVm.getRegion()) {
									if (sourceVm.getSubRegion()==requestorVm.getSubRegion()) {
										readCost += dcChar.getPerIntraDatacenterBwCost(sourceVm.getId())*currentF.getSize();
									} else {
										readCost += dcChar.getPerIntraRegionBwCost(sourceVm.getId())*currentF.getSize();
									}
								}
								else {
									readCost += dcChar.getPerInterRegionBwCost(sourceVm.getId())*currentF.getSize();
								}
							} // end of cost if condition
						} // end of min response time if condition
						if (ResponseTimeChosen.get(sourceVm.getId())==minTimeOneFile) alreadyTakenIntoAcc=true;
					} // end of source VM for
				} // end of requestor VM for
			} // end of read cost and EC
			
			// Compute write Cost AND EC  
			// replication of a file from the origin VM to other VM !!!!!!! for the other VM, DC = the DC hosting the VM owning the file 
			if ((coeffStorageCost!=0.0) || (coeffStorageEC!=0.0) || (coeffWriteCost!=0.0) || (coeffWriteEC!=0.0)) { 
				int j=0; // position of the VM in the chosen VM list
				for (Vm sourceVm: chosenVm) {
					if (coeffWriteEC!=0.0) {
						// The origin VM writes its own copy to local disk. Any other holder is
						// charged for a transfer from the origin plus the write.
						if (sourceVm.getId()==originVm.getId()) {
							ECwrite+= dcChar.energyConsumedReplicationOnRequestor(sourceVm, currentF.getSize(), false);			// if the requestor VM is the origin VM : write on hard disk
						} else {
							ECwrite+= dcChar.energyConsumedReplicationAnotherVM(originVm, sourceVm, currentF.getSize(), dcChar.estimateFileTransfer(originVm, sourceVm, currentF)); 				// else : transfer from another VM + write on hard disk
						}
					}
					// Cost only for other VM
					if (coeffWriteCost!=0.0) {
						// The origin's own copy has no write bandwidth cost; only replicas on
						// other VMs are priced.
						if (sourceVm.getId()!=originVm.getId()) {
							if (sourceVm.getRegion()==originVm.getRegion()) {
								if (sourceVm.getSubRegion()==originVm.getSubRegion()) {
									writeCost += dcChar.getPerIntraDatacenterBwCost(sourceVm.getId())*currentF.getSize();
								}
								else {
									writeCost += dcChar.getPerIntraRegionBwCost(sourceVm.getId())*currentF.getSize();
								}
							} 
							else {
								writeCost += dcChar.getPerInterRegionBwCost(sourceVm.getId())*currentF.getSize();
							}
						}
					}
					if (coeffStorageCost!=0.0) {
						// The per-GB rate is scaled by 60*60*24*30 = 2,592,000 seconds, which is
						// 30 days. The left operand is a double, so the product cannot overflow
						// int.
						storageCost+=dcChar.getPerGBStorageCost(sourceVm.getId())*currentF.getSize()*60*60*24*30; 						// over 30 days
					}
					// Idle power of a node is added once, for the first file found on it. File 0
					// always adds idle power for each of its holders.
					if (coeffStorageEC!=0) {
						int nbFileVm = 0;
						if (i!=0) {			// IT IS NOT THE FIRST FILE (ID != 0)
							for (int iBis =0; iBis<i; iBis++) {
								int[] currentFileindi = individual[iBis];
								if (currentFileindi[vmAlgolist.indexOf(sourceVm)]>0)
									nbFileVm += 1; 	// THIS VM HAS ONE FILE PLACED 
							}
							if (nbFileVm==0){
								ECstorage += dcChar.getIdleNode(sourceVm.getId());								//  IF NO OTHER ALREADY PLACED FILE : ADD THE IDLE COST !!!!!!!!!!!!!
							}
						}
						else {	// this is the first file, so the first time one DC is considered
							ECstorage += dcChar.getIdleNode(sourceVm.getId());								//  IF NO OTHER ALREADY PLACED FILE : ADD THE IDLE COST !!!!!!!!!!!!!
						}
					}
					// Moves the position forward in step with the chosenVm iteration.
					j+=1;
				}
			} //end of write Cost and EC
		}  //end of File for loop
		// If no read was counted, the read averages are 0.
		objectifValues[0]=(totalRead==0) ? 0.0 : ECread/totalRead; 
		objectifValues[1]=ECwrite; 
		objectifValues[2]=ECstorage;
		objectifValues[3]=(totalRead==0) ? 0.0 : readCost/totalRead;
		objectifValues[4]=writeCost; 
		objectifValues[5]=storageCost; 
		return objectifValues;
	}	
	
	/**
	 * Cost-only version of objectifFunctionComputation. Returns {readCost per read, writeCost,
	 * storageCost}. The gates still test the energy coefficients too.
	 */
	protected double[] objectifFunctionCost (int[][] individual, List<Vm> vmlist, List<File> filelist, List<Vm> vmAlgolist) {
		
		double [] objectifValues = new double [3];
		double storageCost=0.0; double readCost=0.0; double writeCost=0.0; 
		int totalRead = 0;
		
		for (int i=0;i<filelist.size();i++) {										// FOR EACH FILE

			File currentF = filelist.get(i);
			List<Vm> otherVm = new ArrayList<>(); 										// other VM, which do not have the file replica 
			List<Vm> chosenVm = new ArrayList<>(); 
			Vm originVm=originFileVm.get(currentF.getName());						

			for (int j=0; j<vmAlgolist.size(); j++) {
				Vm whichVm = vmAlgolist.get(j);
				if (individual[i][j]>0) 										// if it is 0 : file is not here
					chosenVm.add(whichVm);
				else {
					otherVm.add(whichVm);
				}
			}
			if (chosenVm.size()==0) {
				System.out.print(chosenVm.size());								// IT SHOULD NEVER HAPPEN
			}

			// Compute read cost				 							// we compute read cost when EC or Cost coeffecient is non null   
			if (((coeffReadCost!=0.0) || (coeffReadEC!=0.0)) && chosenVm.size()>0) {					// read happen from the requestor point of view : VM without the replica read it from a VM holding it
				HashMap<Integer, Double> ResponseTimeChosen = new HashMap<>();		// store for one file the time needed to transfer this file from each holding VM to the requestor
				for (Vm requestorVm:otherVm) { 												// for each VM not owning the file on which to send the file
					boolean alreadyTakenIntoAcc=false;
					for (Vm sourceVm: chosenVm) {
						ResponseTimeChosen.put(sourceVm.getId(), dcChar.estimateFileTransfer(sourceVm, requestorVm, currentF)); 	// estimate transfer time only in case of other VM
					} // end of the for, collect of all the responses
					Collection <Double> values = ResponseTimeChosen.values();                // Find the response time with the minimum value
					double minTimeOneFile = Collections.min(values);
					for (Vm sourceVm: chosenVm) {
						// Same minimum-time source choice as the full computation, so read cost
						// matches objectifFunctionComputation for the same placement.
						if ((ResponseTimeChosen.get(sourceVm.getId())==minTimeOneFile) && !alreadyTakenIntoAcc) {	// source with the minimum transfer time for one file
							totalRead+=1;

							// Cost only for other VM
							if (coeffReadCost!=0.0) {
								if (sourceVm.getRegion()==requestorVm.getRegion()) {
									if (sourceVm.getSubRegion()==requestorVm.getSubRegion()) {
										readCost += dcChar.getPerIntraDatacenterBwCost(sourceVm.getId())*currentF.getSize();
									} else {
										readCost += dcChar.getPerIntraRegionBwCost(sourceVm.getId())*currentF.getSize();
									}
								}
								else {
									readCost += dcChar.getPerInterRegionBwCost(sourceVm.getId())*currentF.getSize();
								}
							} // end of cost if condition
						} // end of min response time if condition
						if (ResponseTimeChosen.get(sourceVm.getId())==minTimeOneFile) alreadyTakenIntoAcc=true;
					} // end of source VM for
				} // end of requestor VM for
			} // end of read cost
			
			// Compute write Cost and storage cost
			// replication of a file from the origin VM to other VM !!!!!!! for the other VM, DC = the DC hosting the VM owning the file 
			if ((coeffStorageCost!=0.0) || (coeffStorageEC!=0.0) || (coeffWriteCost!=0.0) || (coeffWriteEC!=0.0)) { 
				for (Vm sourceVm: chosenVm) {
					// Cost only for other VM
					if (coeffWriteCost!=0.0) {
						if (sourceVm.getId()!=originVm.getId()) {
							if (sourceVm.getRegion()==originVm.getRegion()) {
								if (sourceVm.getSubRegion()==originVm.getSubRegion()) {
									writeCost += dcChar.getPerIntraDatacenterBwCost(sourceVm.getId())*currentF.getSize();
								}
								else {
									writeCost += dcChar.getPerIntraRegionBwCost(sourceVm.getId())*currentF.getSize();
								}
							} 
							else {
								writeCost += dcChar.getPerInterRegionBwCost(sourceVm.getId())*currentF.getSize();
							}
						}
					}
					if (coeffStorageCost!=0.0) {
						storageCost+=dcChar.getPerGBStorageCost(sourceVm.getId())*currentF.getSize()*60*60*24*30; 						// over 30 days
					}
				}
			} //end of write Cost and storage cost
		}  //end of File for loop
		// Gives 0 when totalRead is 0.
		objectifValues[0]=(totalRead==0) ? 0.0 : readCost/totalRead;
		objectifValues[1]=writeCost; 
		objectifValues[2]=storageCost; 
		return objectifValues;
	}	
	
	/**
	 * Energy-only version of objectifFunctionComputation. Returns {ECread per read, ECwrite,
	 * ECstorage}. The gates still test the cost coefficients too.
	 */
	protected double[] objectifFunctionEnergyConsump (int[][] individual, List<Vm> vmlist, List<File> filelist, List<Vm> vmAlgolist) {
		
		double [] objectifValues = new double [3];
		int totalRead = 0;
		double ECstorage=0.0; double ECread=0.0; double ECwrite=0.0;
		
		for (int i=0;i<filelist.size();i++) {										// FOR EACH FILE

			File currentF = filelist.get(i);
			List<Vm> otherVm = new ArrayList<>(); 										// other VM, which do not have the file replica 
			List<Vm> chosenVm = new ArrayList<>(); 
			Vm originVm=originFileVm.get(currentF.getName());						

			for (int j=0; j<vmAlgolist.size(); j++) {
				Vm whichVm = vmAlgolist.get(j);
				if (individual[i][j]>0) 										// if it is 0 : file is not here
					chosenVm.add(whichVm);
				else {
					otherVm.add(whichVm);
				}
			}
			if (chosenVm.size()==0) {
				System.out.print(chosenVm.size());								// IT SHOULD NEVER HAPPEN
			}

			// Compute read EC				 							// we compute read EC when EC or Cost coeffecient is non null   
			if (((coeffReadCost!=0.0) || (coeffReadEC!=0.0)) && chosenVm.size()>0) {					// read happen from the requestor point of view : VM without the replica read it from a VM holding it
				HashMap<Integer, Double> ResponseTimeChosen = new HashMap<>();		// store for one file the time needed to transfer this file from each holding VM to the requestor
				for (Vm requestorVm:otherVm) { 												// for each VM not owning the file on which to send the file
					boolean alreadyTakenIntoAcc=false;
					for (Vm sourceVm: chosenVm) {
						ResponseTimeChosen.put(sourceVm.getId(), dcChar.estimateFileTransfer(sourceVm, requestorVm, currentF)); 	// estimate transfer time only in case of other VM
					} // end of the for, collect of all the responses
					Collection <Double> values = ResponseTimeChosen.values();                // Find the response time with the minimum value
					double minTimeOneFile = Collections.min(values);
					for (Vm sourceVm: chosenVm) {
						if ((ResponseTimeChosen.get(sourceVm.getId())==minTimeOneFile) && !alreadyTakenIntoAcc) {	// source with the minimum transfer time for one file

							// EC only for other VM
							if (coeffReadEC!=0.0) {
								ECread+= dcChar.energyConsumedFileTransferAnotherVM(sourceVm, requestorVm, currentF.getSize(), minTimeOneFile, false);
								// Here the read is counted inside the EC check. That is equivalent
								// to the full computation, since the gate already guarantees
								// coeffReadEC is non-zero.
								totalRead+=1;
							}
						} // end of min response time if condition
						if (ResponseTimeChosen.get(sourceVm.getId())==minTimeOneFile) alreadyTakenIntoAcc=true;
					} // end of source VM for
				} // end of requestor VM for
			} // end of read EC
			
			// Compute write EC and storage EC
			// replication of a file from the origin VM to other VM !!!!!!! for the other VM, DC = the DC hosting the VM owning the file 
			if ((coeffStorageCost!=0.0) || (coeffStorageEC!=0.0) || (coeffWriteCost!=0.0) || (coeffWriteEC!=0.0)) { 
				int j=0; // position of the VM in the chosen VM list
				for (Vm sourceVm: chosenVm) {
					if (coeffWriteEC!=0.0) {
						if (sourceVm.getId()==originVm.getId()) {
							ECwrite+= dcChar.energyConsumedReplicationOnRequestor(sourceVm, currentF.getSize(), false);			// if the requestor VM is the origin VM : write on hard disk
						} else {
							ECwrite+= dcChar.energyConsumedReplicationAnotherVM(originVm, sourceVm, currentF.getSize(), dcChar.estimateFileTransfer(originVm, sourceVm, currentF)); 				// else : transfer from another VM + write on hard disk
						}
					}
					
					if (coeffStorageEC!=0) {
						int nbFileVm = 0;
						if (i!=0) {			// IT IS NOT THE FIRST FILE (ID != 0)
							for (int iBis =0; iBis<i; iBis++) {
								int[] currentFileindi = individual[iBis];
								if (currentFileindi[vmAlgolist.indexOf(sourceVm)]>0)
									nbFileVm += 1; 	// THIS VM HAS ONE FILE PLACED 
							}
							if (nbFileVm==0){
								ECstorage += dcChar.getIdleNode(sourceVm.getId());								//  IF NO OTHER ALREADY PLACED FILE : ADD THE IDLE COST !!!!!!!!!!!!!
							}
						}
						else {	// this is the first file, so the first time one DC is considered
							ECstorage += dcChar.getIdleNode(sourceVm.getId());								//  IF NO OTHER ALREADY PLACED FILE : ADD THE IDLE COST !!!!!!!!!!!!!
						}
					}
					j+=1;
				}
			} //end of write EC and storage EC
		}  //end of File for loop
		objectifValues[0]=(totalRead==0) ? 0.0 : ECread/totalRead; 
		objectifValues[1]=ECwrite; 
		objectifValues[2]=ECstorage;
		return objectifValues;
	}
	
	/**
	 * Incremental scoring for a single file, lastFile, added on top of running totals.
	 * fileIndividual and sumAggregatedIndividual are indexed like vmlist. The write, storage and
	 * energy totals start from the last values, while the read totals and totalRead start at 0.
	 * So the returned read values are the previous totals plus this file's mean read.
	 */
	protected double [] objectifFunctionFileComputation (int[] fileIndividual, List<Vm> vmlist, File lastFile, int[] sumAggregatedIndividual, 
				double lastECwrite, double lastECread, double lastECstorage, double lastWriteCost, double lastReadCost, double lastStorageCost) {
		
		double [] objectifValues = new double [6];
		double storageCost = lastStorageCost; 
		double readCost = 0; 
		double writeCost = lastWriteCost; 
		
		int totalRead = 0;
		double ECstorage = lastECstorage; 
		double ECread = 0; 
		double ECwrite = lastECwrite;
		
		// Lets sumAggregatedIndividual be looked up by VM id for each holder below.
		HashMap<Integer, Integer> vmIdtoIndex = new HashMap<>();						// store the vm index in vm list outside the function 
		
		List<Vm> chosenVm = new ArrayList<>(); 
		List<Vm> otherVm = new ArrayList<>(); 										// other VM, which do not have the file replica 
		Vm originVm=originFileVm.get(lastFile.getName());						

		for (int j=0; j<vmlist.size(); j++) {
			Vm whichVm = vmlist.get(j);
			// VM ids must be unique in vmlist, or a later VM overwrites an earlier index.
			vmIdtoIndex.put(whichVm.getId(), j);
			if (fileIndividual[j]>0) {		
				chosenVm.add(whichVm);
			}
			else {
				otherVm.add(whichVm);
			}
		}

		// Compute read cost and EC				 							// we compute read cost and read EC only from the point of view of the other VM  
		if (((coeffReadCost!=0.0) || (coeffReadEC!=0.0)) && chosenVm.size()>0) {					// read happen from the requestor point of view : VM without the replica read it from a VM holding it
			HashMap<Integer, Double> ResponseTimeChosen = new HashMap<>();		// store for one file the time needed to transfer this file from each holding VM to the requestor
			for (Vm requestorVm:otherVm) { 												// for each VM not owning the file on which to send the file
				boolean alreadyTakenIntoAcc=false;
				for (Vm sourceVm: chosenVm) {
					ResponseTimeChosen.put(sourceVm.getId(), dcChar.estimateFileTransfer(sourceVm, requestorVm, lastFile)); 	// estimate transfer time only in case of other VM
				} // end of the for, collect of all the responses
				Collection <Double> values = ResponseTimeChosen.values();                // Find the response time with the minimum value
				double minTimeOneFile = Collections.min(values);
				for (Vm sourceVm: chosenVm) {
					if ((ResponseTimeChosen.get(sourceVm.getId())==minTimeOneFile) && !alreadyTakenIntoAcc) {	// source with the minimum transfer time for one file
						totalRead+=1;

						// EC only for other VM
						if (coeffReadEC!=0.0) {
							ECread+= dcChar.energyConsumedFileTransferAnotherVM(sourceVm, requestorVm, lastFile.getSize(), minTimeOneFile, false);
						}
						// Cost only for other VM
						if (coeffReadCost!=0.0) {
							if (sourceVm.getRegion()==requestorVm.getRegion()) {
								if (sourceVm.getSubRegion()==requestorVm.getSubRegion()) {
									readCost += dcChar.getPerIntraDatacenterBwCost(sourceVm.getId())*lastFile.getSize();
								} else {
									readCost += dcChar.getPerIntraRegionBwCost(sourceVm.getId())*lastFile.getSize();
								}
							}
							else {
								readCost += dcChar.getPerInterRegionBwCost(sourceVm.getId())*lastFile.getSize();
							}
						} // end of cost if condition
					} // end of min response time if condition
					if (ResponseTimeChosen.get(sourceVm.getId())==minTimeOneFile) alreadyTakenIntoAcc=true;
				} // end of source VM for
			} // end of requestor VM for
		} // end of read cost and EC
		
		// Compute write Cost AND EC  
		// replication of a file from the origin VM to other VM !!!!!!! for the other VM, DC = the DC hosting the VM owning the file 

		if ((coeffStorageCost!=0.0) || (coeffStorageEC!=0.0) || (coeffWriteCost!=0.0) || (coeffWriteEC!=0.0)) { 
			for (Vm sourceVm: chosenVm) {
				if (coeffWriteEC!=0.0) {
					if (sourceVm.getId()==originVm.getId()) {
						ECwrite+= dcChar.energyConsumedReplicationOnRequestor(sourceVm, lastFile.getSize(), false);			// if the requestor VM is the origin VM : write on hard disk
					} else {
						ECwrite+= dcChar.energyConsumedReplicationAnotherVM(originVm, sourceVm, lastFile.getSize(), dcChar.estimateFileTransfer(originVm, sourceVm, lastFile)); 				// else : transfer from another VM + write on hard disk
					}
				}
				// Cost only for other VM
				if (coeffWriteCost!=0.0) {
					if (sourceVm.getId()!=originVm.getId()) {
						if (sourceVm.getRegion()==originVm.getRegion()) {
							if (sourceVm.getSubRegion()==originVm.getSubRegion()) {
								writeCost += dcChar.getPerIntraDatacenterBwCost(sourceVm.getId())*lastFile.getSize();
							}
							else {
								writeCost += dcChar.getPerIntraRegionBwCost(sourceVm.getId())*lastFile.getSize();
							}
						} 
						else {
							writeCost += dcChar.getPerInterRegionBwCost(sourceVm.getId())*lastFile.getSize();
						}
					}
				}
				if (coeffStorageCost!=0.0) {
					storageCost+=dcChar.getPerGBStorageCost(sourceVm.getId())*lastFile.getSize()*60*60*24*30; 						// over 30 days
				}
				if (coeffStorageEC!=0) {
					// If there is no other file, idle power consumption :)
					if (sumAggregatedIndividual[vmIdtoIndex.get(sourceVm.getId())]==0){								
						ECstorage += dcChar.getIdleNode(sourceVm.getId());
					}
				}
			}
		} //end of write Cost and EC

		readCost = lastReadCost + ((totalRead==0) ? 0.0 : readCost/totalRead);	
		ECread= lastECread + ((totalRead==0) ? 0.0 : ECread/totalRead);

		objectifValues[0]=ECread; 
		objectifValues[1]=ECwrite; 
		objectifValues[2]=ECstorage;
		objectifValues[3]=readCost;
		objectifValues[4]=writeCost; 
		objectifValues[5]=storageCost; 
		return objectifValues;
	}
}

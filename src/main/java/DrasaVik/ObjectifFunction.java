package DrasaVik;

import Heterogeneity.DatacenterHet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Vm;

/**
 * Computes the objective values of a replica placement, given as a file-by-VM matrix where a cell
 * above zero means that file has a replica on that VM.
 */
public class ObjectifFunction {
	
	private double coeffReadCost;
	private double coeffWriteCost;
	private double coeffStorageCost;
	private double coeffReadEC;
	private double coeffWriteEC;
	private double coeffStorageEC;

	private DatacenterHet dcChar;
	
	private HashMap<String, Vm> originFileVm;

	public ObjectifFunction(double coeffReadCost, double coeffWriteCost, double coeffStorageCost, double coeffReadEC,
			double coeffWriteEC, double coeffStorageEC, DatacenterHet dcChar, HashMap<String, Vm> originFileVm) {
		super();
		this.coeffReadCost = coeffReadCost;
		this.coeffReadEC = coeffReadEC;
		this.coeffStorageCost = coeffStorageCost;
		this.coeffStorageEC = coeffStorageEC;
		this.coeffWriteCost = coeffWriteCost;
		this.coeffWriteEC = coeffWriteEC;
		this.dcChar = dcChar;
		this.originFileVm = originFileVm;
	}

	/****************************** Our fitness functions **********************************/
	// Objective values: energy consumption and cost of reading, writing and storing the replicas
	protected double[] objectifFunctionComputation(int[][] individual, List<Vm> vmlist,
			List<File> filelist, List<Vm> vmAlgolist) {
		// Slots hold read, write and storage energy consumption, then read, write and storage
		// cost, in that order.
		double[] objectifValues = new double[6];
		
		double storageCost = 0;
		double readCost = 0;
		double writeCost = 0;
		int totalRead = 0;
		
		double ECstorage = 0;
		double ECread = 0;
		double ECwrite = 0;
		
		for (int i = 0; i < filelist.size(); i++) {
			// For each file
			File currentF = filelist.get(i);
			
			List<Vm> otherVm = new ArrayList<Vm>();
			List<Vm> chosenVm = new ArrayList<Vm>();
			
			// The VM each file starts on, looked up by file name; write energy and write cost are
			// measured from it.
			Vm originVm = originFileVm.get(currentF.getName());

			// Row i of the individual matches filelist index i and column j matches vmAlgolist
			// index j, so the matrix must be at least filelist.size() by vmAlgolist.size().
			for (int j = 0; j < vmAlgolist.size(); j++) {
				Vm whichVm = vmAlgolist.get(j);
				if (individual[i][j] > 0) {
					chosenVm.add(whichVm);
				} else {
					otherVm.add(whichVm);
				}

			}
			// A file with no replica only prints here; the read step then calls Collections.min on
			// an empty collection, which throws NoSuchElementException.
			if (chosenVm.size() == 0) {
				System.out.print(chosenVm.size());
			}
			
			
			
			// Calcul Objectif degeneratif cout/consommation energetique
			
			if(coeffReadCost!=0 || coeffReadEC!=0) {
				
				// The map is keyed by VM id and reused for every requestor; each requestor
				// overwrites the entries for the same chosen VMs, so the values always belong to
				// the current requestor.
				HashMap<Integer, Double> ResponseTimeChosen = new HashMap<>();
				// Only VMs without a replica are requestors; a VM that holds the file reads
				// nothing.
				for (Vm requestorVm : otherVm) {
					boolean alreadyTakenIntoAcc = false; // To take into account only the minimum response time on the various replica

					for (Vm sourceVm : chosenVm) {
						ResponseTimeChosen.put(sourceVm.getId(),
								dcChar.estimateFileTransfer(sourceVm, requestorVm, currentF));
					}

					Collection<Double> values = ResponseTimeChosen.values();
					
			        double minTimeOneFile = Collections.min(values);
			        
					for (Vm sourceVm : chosenVm) {

						// The exact double comparison is sound because minTimeOneFile is one of
						// the stored values. The flag stops ties, so each requestor is counted
						// once.
						if (ResponseTimeChosen.get(sourceVm.getId()) == minTimeOneFile && !alreadyTakenIntoAcc) {
							totalRead ++;
							if(coeffReadEC!=0) {
								// Consumption when file is read directly from another VM
								ECread = ECread + dcChar.energyConsumedFileTransferAnotherVM(sourceVm, requestorVm, currentF.getSize(),
										minTimeOneFile, false);
							}
							
							// Cost when file is read directly on another VM
							if(coeffReadCost!=0) {
								// Read cost uses the source VM's bandwidth price, chosen by
								// distance: same subregion, then same region, then between
								// regions.
								if (sourceVm.getRegion() == requestorVm.getRegion()) {
									if (sourceVm.getSubRegion() == requestorVm.getSubRegion()) {
										// TODO user categories
										readCost = readCost + dcChar.getPerIntraDatacenterBwCost(sourceVm.getId())*currentF.getSize();
									} else {
										readCost = readCost + dcChar.getPerIntraRegionBwCost(sourceVm.getId())*currentF.getSize();								
									}
								} else {
									readCost = readCost + dcChar.getPerInterRegionBwCost(sourceVm.getId())*currentF.getSize();
							
								}
							}
							
							
						}
						// This is set once the minimum has been counted, so later chosen VMs
						// are skipped.
						alreadyTakenIntoAcc = alreadyTakenIntoAcc || ResponseTimeChosen.get(sourceVm.getId()) == minTimeOneFile;
					}
				}
			}
			
			
			// Calcul Objectif degeneratif cout/consommation energetique
			if(coeffStorageCost!=0 || coeffStorageEC!=0 || coeffWriteCost!=0 || coeffWriteEC!=0) {
				int j = 0;
				for (Vm sourceVm : chosenVm) {
						
						if(coeffWriteEC!=0) {
							// The write term depends on whether the replica sits on the VM that
							// first held the file.
							if (sourceVm.getId() == originVm.getId()) {
								// Consumption when file is replicate on original file VM
								ECwrite = ECwrite + dcChar.energyConsumedReplicationOnRequestor(sourceVm, currentF.getSize(), false);
							} else {
								// Consumption when file is replicate on a VM that is different from where originaly stored
								ECwrite = ECwrite + dcChar.energyConsumedReplicationAnotherVM(originVm, sourceVm, currentF.getSize(),
										dcChar.estimateFileTransfer(originVm, sourceVm, currentF), false );	
							}
						}
						
						// Cost when a file is replicated on a node/vm	
						if(coeffWriteCost!=0) {
							// A replica on the origin VM adds no transfer cost.
							if(sourceVm.getId() != originVm.getId()) {
								if (sourceVm.getRegion() == originVm.getRegion()) {
									if (sourceVm.getSubRegion() == originVm.getSubRegion()) {
										// TODO user categories
										writeCost = writeCost + dcChar.getPerIntraDatacenterBwCost(sourceVm.getId())*currentF.getSize();
									} else {
										writeCost = writeCost + dcChar.getPerIntraRegionBwCost(sourceVm.getId())*currentF.getSize();
									}
								} else {
									writeCost = writeCost + dcChar.getPerInterRegionBwCost(sourceVm.getId())*currentF.getSize();
								}
							}
						}
						
						// Converts a per-second price to a 30-day month: 60*60*24*30 = 2,592,000
						// seconds.
						if(coeffStorageCost!=0) {
							// Storage cost : sum of all cost of node where file is replicated
							// 60 seconds * 60 minutes * 24 hours * 30 days
							storageCost = storageCost + dcChar.getPerGBStorageCost(sourceVm.getId())*currentF.getSize()*60*60*24*30;
						}
						
						if (coeffStorageEC!=0) {
							
							int nbFileVm = 0;
							
							// The first file always adds idle energy for each of its VMs; later
							// files add it only when the loop count is zero.
							if (i != 0) {
								// The loop counts the earlier files that have a replica in this VM's
								// column.
								for (int iBis = 0; iBis < i; iBis++) {
									int[] currentFileindi = individual[iBis];
									if ((currentFileindi[vmAlgolist.indexOf(sourceVm)]> 0)) { 
										nbFileVm ++;
									}
								}
								if (nbFileVm == 0) {
									ECstorage = ECstorage + dcChar.getIdleNode(sourceVm.getId());
								}
							} else {
								ECstorage = ECstorage + dcChar.getIdleNode(sourceVm.getId());
							}
						
						}
					j++;
				}
					
			}

		}
		
		// The read totals are averaged over the number of counted reads. If none were counted, for
		// example when every VM holds the file or the read coefficients are zero, the read values
		// are zero.
		objectifValues[0] = ECread/Math.max(totalRead, 1);
		objectifValues[1] = ECwrite;
		objectifValues[2] = ECstorage;
		objectifValues[3] = readCost/Math.max(totalRead, 1);
		objectifValues[4] = writeCost;
		objectifValues[5] = storageCost;
		
		return objectifValues;
	}	
	
	/****************************** Our fitness functions (with cost) **********************************/
	// Objective values: read, write and storage cost of the replicas
	protected double[] objectifFunctionCost(int[][] individual, List<Vm> vmlist,
			List<File> filelist, List<Vm> vmAlgolist) {
		double[] objectifValues= new double [3];
		
		double storageCost = 0;
		double readCost = 0;
		double writeCost = 0;
		
		// Counts the counted reads so that slot 0 holds the average read cost.
		int totalRead = 0;
		
		for (int i = 0; i < filelist.size(); i++) {
			// For each file
			File currentF = filelist.get(i);
			
			List<Vm> otherVm = new ArrayList<Vm>();
			List<Vm> chosenVm = new ArrayList<Vm>();
			
			Vm originVm = originFileVm.get(currentF.getName());

			for (int j = 0; j < vmAlgolist.size(); j++) {
				Vm whichVm = vmAlgolist.get(j);
				if (individual[i][j] > 0) {
					chosenVm.add(whichVm);
				} else {
					otherVm.add(whichVm);
				}

			}
			if (chosenVm.size() == 0) {
				System.out.print(chosenVm.size());
			}
			
			
			// Calcul Objectif degeneratif cout/consommation energetique
			
			if(coeffReadCost!=0 || coeffReadEC!=0) {
				
				HashMap<Integer, Double> ResponseTimeChosen = new HashMap<>();
				for (Vm requestorVm : otherVm) {
					boolean alreadyTakenIntoAcc = false; // To take into account only the minimum response time on the various replica

					for (Vm sourceVm : chosenVm) {
						ResponseTimeChosen.put(sourceVm.getId(),
								dcChar.estimateFileTransfer(sourceVm, requestorVm, currentF));
					}

					Collection<Double> values = ResponseTimeChosen.values();
					
			        double minTimeOneFile = Collections.min(values);
			        
					for (Vm sourceVm : chosenVm) {

						if (ResponseTimeChosen.get(sourceVm.getId()) == minTimeOneFile && !alreadyTakenIntoAcc) {
							totalRead ++;
							// Cost when file is read directly on another VM
							if(coeffReadCost!=0) {
								if (sourceVm.getRegion() == requestorVm.getRegion()) {
									if (sourceVm.getSubRegion() == requestorVm.getSubRegion()) {
										// TODO user categories
										readCost = readCost + dcChar.getPerIntraDatacenterBwCost(sourceVm.getId())*currentF.getSize();
									} else {
										readCost = readCost + dcChar.getPerIntraRegionBwCost(sourceVm.getId())*currentF.getSize();								
									}
								} else {
									readCost = readCost + dcChar.getPerInterRegionBwCost(sourceVm.getId())*currentF.getSize();
							
								}
							}
							
							
						}
						alreadyTakenIntoAcc = alreadyTakenIntoAcc || ResponseTimeChosen.get(sourceVm.getId()) == minTimeOneFile;
					}
				}
			}
			
			
			// Calcul Objectif degeneratif cout/consommation energetique
			if(coeffStorageCost!=0 || coeffStorageEC!=0 || coeffWriteCost!=0 || coeffWriteEC!=0) {
				for (Vm sourceVm : chosenVm) {
						
						// Cost when a file is replicated on a node/vm	
						if(coeffWriteCost!=0) {
							if(sourceVm.getId() != originVm.getId()) {
								if (sourceVm.getRegion() == originVm.getRegion()) {
									if (sourceVm.getSubRegion() == originVm.getSubRegion()) {
										writeCost = writeCost + dcChar.getPerIntraDatacenterBwCost(sourceVm.getId())*currentF.getSize();
									} else {
										writeCost = writeCost + dcChar.getPerIntraRegionBwCost(sourceVm.getId())*currentF.getSize();
									}
								} else {
									writeCost = writeCost + dcChar.getPerInterRegionBwCost(sourceVm.getId())*currentF.getSize();
								}
							}
						}
						
						if(coeffStorageCost!=0) {
							// Storage cost : sum of all cost of node where file is replicated
							storageCost = storageCost + dcChar.getPerGBStorageCost(sourceVm.getId())*currentF.getSize()*60*60*24*30;
						}
										
				}
					
			}
			
			
		}
		
		// Slots hold read cost (average per counted read), write cost and storage cost.
		objectifValues[0] = readCost/Math.max(totalRead, 1);
		objectifValues[1] = writeCost;
		objectifValues[2] = storageCost;
		
		return objectifValues;
	}	
	
	/****************************** Our fitness functions (with energy consumption) **********************************/
	// Objective values: read, write and storage energy consumption of the replicas
	protected double[] objectifFunctionEnergyConsump(int[][] individual, List<Vm> vmlist,
			List<File> filelist, List<Vm> vmAlgolist) {
		double[] objectifValues= new double [3];
		
		
		double ECstorage = 0;
		double ECread = 0;
		double ECwrite = 0;
		
		int totalRead = 0;
		
		for (int i = 0; i < filelist.size(); i++) {
			// For each file
			File currentF = filelist.get(i);
			
			List<Vm> otherVm = new ArrayList<Vm>();
			List<Vm> chosenVm = new ArrayList<Vm>();
			
			Vm originVm = originFileVm.get(currentF.getName());

			for (int j = 0; j < vmAlgolist.size(); j++) {
				Vm whichVm = vmAlgolist.get(j);
				if (individual[i][j] > 0) {
					chosenVm.add(whichVm);
				} else {
					otherVm.add(whichVm);
				}

			}
			if (chosenVm.size() == 0) {
				System.out.print(chosenVm.size());
			}
			
			
			
			// Calcul Objectif degeneratif cout/consommation energetique
			
			if(coeffReadCost!=0 || coeffReadEC!=0) {
				
				HashMap<Integer, Double> ResponseTimeChosen = new HashMap<>();
				for (Vm requestorVm : otherVm) {
					boolean alreadyTakenIntoAcc = false; // To take into account only the minimum response time on the various replica

					for (Vm sourceVm : chosenVm) {
						ResponseTimeChosen.put(sourceVm.getId(),
								dcChar.estimateFileTransfer(sourceVm, requestorVm, currentF));
					}

					Collection<Double> values = ResponseTimeChosen.values();
					
			        double minTimeOneFile = Collections.min(values);
			        
					for (Vm sourceVm : chosenVm) {

						if (ResponseTimeChosen.get(sourceVm.getId()) == minTimeOneFile && !alreadyTakenIntoAcc) {
							if(coeffReadEC!=0) {
								// Consumption when file is read directly from another VM
								ECread = ECread + dcChar.energyConsumedFileTransferAnotherVM(sourceVm, requestorVm, currentF.getSize(),
										minTimeOneFile, false);
							}
							totalRead ++;
							
						}
						alreadyTakenIntoAcc = alreadyTakenIntoAcc || ResponseTimeChosen.get(sourceVm.getId()) == minTimeOneFile;
					}
				}
			}
			
			
			// Calcul Objectif degeneratif cout/consommation energetique
			if(coeffStorageCost!=0 || coeffStorageEC!=0 || coeffWriteCost!=0 || coeffWriteEC!=0) {
				int j = 0;
				for (Vm sourceVm : chosenVm) {
						
						if(coeffWriteEC!=0) {
							if (sourceVm.getId() == originVm.getId()) {
								// Consumption when file is replicate on original file VM
								ECwrite = ECwrite + dcChar.energyConsumedReplicationOnRequestor(sourceVm, currentF.getSize(), false);
							} else {
								// Consumption when file is replicate on a VM that is different from where originaly stored
								ECwrite = ECwrite + dcChar.energyConsumedReplicationAnotherVM(originVm, sourceVm, currentF.getSize(),
										dcChar.estimateFileTransfer(originVm, sourceVm, currentF) );	
							}
						}
						

						
						
						if (coeffStorageEC!=0) {
							
							int nbFileVm = 0;
							
							if (i != 0) {
								for (int iBis = 0; iBis < i; iBis++) {
									int[] currentFileindi = individual[iBis];
									if ((currentFileindi[vmAlgolist.indexOf(sourceVm)]> 0)) { 
										nbFileVm ++;
									}
								}
								if (nbFileVm == 0) {
									ECstorage = ECstorage + dcChar.getIdleNode(sourceVm.getId());
								}
							} else {
								ECstorage = ECstorage + dcChar.getIdleNode(sourceVm.getId());
							}
						
						}
					j++;
				}
					
			}
			
			
		}
		
		// Slots hold read, write and storage energy; read is zero when no read was counted.
		objectifValues[0] = ECread/Math.max(totalRead, 1);
		objectifValues[1] = ECwrite;
		objectifValues[2] = ECstorage;
		
		return objectifValues;
	}	
	

	/****************************** Our fitness functions (incremental) **********************************/
	// Adds the contributions of the given file to the previous energy consumption and cost totals
	protected double[] objectifFunctionFileComputation(int[] fileIndividual, List<Vm> vmlist,
			File lastFile, int[] sumAggregatedIndividual, double lastECwrite, double lastECread, double lastECstorage,
			double lastWriteCost, double lastReadCost, double lastStorageCost) {
		double[] objectifValues =new double [6];
		
		
		double storageCost = lastStorageCost;
		double readCost = 0;
		double writeCost = lastWriteCost ;
		// The read totals and totalRead cover this file only; its mean read is added to the
		// previous totals at the end.
		int totalRead = 0;
		double ECstorage = lastECstorage;
		double ECread = 0;
		double ECwrite = lastECwrite;
		
		
		// Maps a VM id to its column so that sumAggregatedIndividual can be indexed by the source
		// VM.
		HashMap<Integer, Integer> vmIdtoIndex = new HashMap<>();
		List<Vm> chosenVm = new ArrayList<Vm>();
		List<Vm> otherVm = new ArrayList<Vm>();
		
		
		
		Vm originVm = originFileVm.get(lastFile.getName());

		for (int j = 0; j < vmlist.size(); j++) {
			Vm whichVm = vmlist.get(j);
			vmIdtoIndex.put(whichVm.getId(), j);
			
			if (fileIndividual[j] > 0) {
				chosenVm.add(whichVm);
			} else {
				otherVm.add(whichVm);
			}
			
		}
			
			// Calcul Objectif degeneratif cout/consommation energetique
			
			if(coeffReadCost!=0 || coeffReadEC!=0) {
				
				HashMap<Integer, Double> ResponseTimeChosen = new HashMap<>();
				for (Vm requestorVm : otherVm) {
					boolean alreadyTakenIntoAcc = false; // To take into account only the minimum response time on the various replica

					for (Vm sourceVm : chosenVm) {
						ResponseTimeChosen.put(sourceVm.getId(),
								dcChar.estimateFileTransfer(sourceVm, requestorVm, lastFile));
					}

					Collection<Double> values = ResponseTimeChosen.values();
					
			        double minTimeOneFile = Collections.min(values);
			        
					for (Vm sourceVm : chosenVm) {

						if (ResponseTimeChosen.get(sourceVm.getId()) == minTimeOneFile && !alreadyTakenIntoAcc) {
							totalRead ++;
							if(coeffReadEC!=0) {
								// Consumption when file is read directly from another VM
								ECread = ECread + dcChar.energyConsumedFileTransferAnotherVM(sourceVm, requestorVm, lastFile.getSize(),
										minTimeOneFile, false);
							}
							
							// Cost when file is read directly on another VM
							if(coeffReadCost!=0) {
								if (sourceVm.getRegion() == requestorVm.getRegion()) {
									if (sourceVm.getSubRegion() == requestorVm.getSubRegion()) {
										// TODO user categories
										readCost = readCost + dcChar.getPerIntraDatacenterBwCost(sourceVm.getId())*lastFile.getSize();
									} else {
										readCost = readCost + dcChar.getPerIntraRegionBwCost(sourceVm.getId())*lastFile.getSize();								
									}
								} else {
									readCost = readCost + dcChar.getPerInterRegionBwCost(sourceVm.getId())*lastFile.getSize();
							
								}
							}
							
							
						}
						alreadyTakenIntoAcc = alreadyTakenIntoAcc || ResponseTimeChosen.get(sourceVm.getId()) == minTimeOneFile;
					}
				}
			}
			
			
			// Calcul Objectif degeneratif cout/consommation energetique
			if(coeffStorageCost!=0 || coeffStorageEC!=0 || coeffWriteCost!=0 || coeffWriteEC!=0) {
				for (Vm sourceVm : chosenVm) {
						
						if(coeffWriteEC!=0) {
							if (sourceVm.getId() == originVm.getId()) {
								// Consumption when file is replicate on original file VM
								ECwrite = ECwrite + dcChar.energyConsumedReplicationOnRequestor(sourceVm, lastFile.getSize(), false);
							} else {
								// Consumption when file is replicate on a VM that is different from where originaly stored
								ECwrite = ECwrite + dcChar.energyConsumedReplicationAnotherVM(originVm, sourceVm, lastFile.getSize(),
										dcChar.estimateFileTransfer(originVm, sourceVm, lastFile) );	
							}
						}
						
						// Cost when a file is replicated on a node/vm	
						if(coeffWriteCost!=0) {
							if(sourceVm.getId() != originVm.getId()) {
								if (sourceVm.getRegion() == originVm.getRegion()) {
									if (sourceVm.getSubRegion() == originVm.getSubRegion()) {
										// TODO user categories
										writeCost = writeCost + dcChar.getPerIntraDatacenterBwCost(sourceVm.getId())*lastFile.getSize();
									} else {
										writeCost = writeCost + dcChar.getPerIntraRegionBwCost(sourceVm.getId())*lastFile.getSize();
									}
								} else {
									writeCost = writeCost + dcChar.getPerInterRegionBwCost(sourceVm.getId())*lastFile.getSize();
								}
							}
						}
						
						if(coeffStorageCost!=0) {
							// Storage cost : sum of all cost of node where file is replicated
							// 60 seconds * 60 minutes * 24 hours * 30 days
							storageCost = storageCost + dcChar.getPerGBStorageCost(sourceVm.getId())*lastFile.getSize()*60*60*24*30;
						}
						
						if (coeffStorageEC!=0) {
							
							// Idle consumption counted only for a VM that holds no file yet
							if (sumAggregatedIndividual[vmIdtoIndex.get(sourceVm.getId())] == 0) {
									ECstorage = ECstorage + dcChar.getIdleNode(sourceVm.getId());
								} 
						
						}
				}
					
			}
		
		
		
		readCost = lastReadCost + readCost / Math.max(totalRead, 1);
		ECread = lastECread + ECread / Math.max(totalRead, 1);
		
		objectifValues[0] = ECread;
		objectifValues[1] = ECwrite;
		objectifValues[2] = ECstorage;
		objectifValues[3] = readCost;
		objectifValues[4] = writeCost;
		objectifValues[5] = storageCost;
		
		return objectifValues;
	}




	
}

package LanleTra;

import ixleRa.DatacenterEO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Vm;


/**
 * Scores a replica placement. individual[i][j] > 0 means file i of filelist has a replica on VM j
 * of vmAlgolist. The six coefficients act only as on/off switches, since each is only ever
 * compared with zero.
 */
public class ObjectifFunction {

	private double coeffReadCost;
	private double coeffWriteCost;
	private double coeffStorageCost;
	private double coeffReadEC;
	private double coeffWriteEC;
	private double coeffStorageEC;
	private DatacenterEO dcChar;
	private HashMap<String, Vm> originFileVm;
	
    public ObjectifFunction(double coeffReadCost,double coeffWriteCost,double coeffStorageCost,double coeffReadEC,double coeffWriteEC,double coeffStorageEC,DatacenterEO dcChar,HashMap<String, Vm> originFileVm) {

        this.coeffReadCost = coeffReadCost;
        this.coeffReadEC = coeffReadEC;
        this.coeffStorageCost = coeffStorageCost;
        this.coeffStorageEC = coeffStorageEC;
        this.coeffWriteCost = coeffWriteCost;
        this.coeffWriteEC = coeffWriteEC;
        this.dcChar = dcChar;
        this.originFileVm = originFileVm;
    }

    /*
     * objectifFunctionComputation calcule les différentes fonctions objectifs
     * (EC lecture, EC écriture, EC stockage, coût lecture, coût écriture, coût stockage)
     */
	protected double[] objectifFunctionComputation(int[][] individual, List<Vm> vmlist, List<File> filelist, List<Vm> vmAlgolist){


	    // Output order is EC read, EC write, EC storage, read cost, write cost, storage cost.
	    double[] objectifValues = new double[6];
	    
		double storageCost=0;
		double readCost=0;
		double writeCost=0;
		int totalRead=0;
		double ECstorage=0;
		double ECread=0;
		double ECwrite=0;
		
		for(int i=0; i<filelist.size();i++){
			File currentF = filelist.get(i);
			List<Vm> otherVm = new ArrayList<Vm>();
			List<Vm> chosenVm = new ArrayList<Vm>();
			// The origin VM is looked up by file name, so every file in filelist needs an entry in
			// originFileVm or the write branch fails when it dereferences it.
			Vm originVm = originFileVm.get(currentF.getName());
			for(int j=0; j<vmAlgolist.size();j++){
				Vm whichVm = vmAlgolist.get(j);
				// Any positive gene counts as a replica, not just 1.
				if(individual[i][j]>0){  //faut-il garder que ceux dont le gene est 1 ?
					chosenVm.add(whichVm);
				}else{
					otherVm.add(whichVm);
				}
			}
			// An empty replica set prints 0 and then carries on. The read branch below is then
			// skipped.
			if(chosenVm.size() ==0){
				System.out.print(chosenVm.size());
			}
						
			// The read terms are computed only when a read coefficient is nonzero and the file has
			// at least one replica.
			if((coeffReadCost != 0 || coeffReadEC != 0) && chosenVm.size() > 0){
				// One map serves all requestors of this file. Each requestor overwrites the same
				// source ids, so the minimum always reflects the current requestor.
				HashMap<Integer, Double> ResponseTimeChosen= new HashMap<>();
				for(Vm requestorVm : otherVm){ //on parcourt tous les vms qui n'ont pas le fichier
					boolean alreadyTakenIntoAcc = false;
					for(Vm sourceVm : chosenVm){ //on trouve le vm le plus proche qui possède le fichier
						//il faut remplir une hashmap avec le temps de transfert entre chaque vm et le vm source possible, puis trouver le minimum
						ResponseTimeChosen.put(sourceVm.getId(),dcChar.estimateFileTransfer(sourceVm, requestorVm, currentF));
					}
					Collection<Double> values = ResponseTimeChosen.values();
					double minTimeOneFile = Collections.min(values);  //temps minimum entre le vm sans le fichier et un vm sourcePossible 
					for(Vm sourceVm : chosenVm){//parcours pour trouver l'indice du VM qui correspond
						//est-ce qu'il faut prendre en compte la possibilité que de 2 vm différents aient le même temps de réponse minimum ?
						//si oui il faut chercher le coût de réplication selon le vm qui a le moins d'EC sur le réseau ????
						if ((ResponseTimeChosen.get(sourceVm.getId()) == minTimeOneFile) && !alreadyTakenIntoAcc){
							totalRead++;						
							if(coeffReadEC != 0){		
								ECread += dcChar.energyConsumedFileTransferAnotherVM(sourceVm,requestorVm, currentF.getSize(), minTimeOneFile, false);
							}
							
							if (coeffReadCost != 0){
								// The read rate is tiered from the source VM's prices: same
								// subregion uses the intra-datacenter rate, same region the
								// intra-region rate, otherwise the inter-region rate. The rate is
								// multiplied by the file size.
								if(sourceVm.getRegion() == requestorVm.getRegion()){
									if(sourceVm.getSubRegion() == requestorVm.getSubRegion()){
										readCost += dcChar.getPerIntraDatacenterBwCost(sourceVm.getId()) * currentF.getSize();
									}
									else{
										readCost += dcChar.getPerIntraRegionBwCost(sourceVm.getId()) * currentF.getSize();
									}
									
										
								}else{
									readCost += dcChar.getPerInterRegionBwCost(sourceVm.getId()) * currentF.getSize();
								}
							}
						}
						
					if (ResponseTimeChosen.get(sourceVm.getId()) == minTimeOneFile){
						alreadyTakenIntoAcc = true;
					}
					}
				}
			}
			// Write and storage terms are computed when any write or storage coefficient is nonzero.
			if(coeffStorageCost != 0 || coeffStorageEC !=0 || coeffWriteCost != 0 || coeffWriteEC != 0){
				int j =0;
				for(Vm sourceVm : chosenVm){
					if (coeffWriteEC != 0 ){
					    // A replica on the origin VM is charged as a local replication. Any other
					    // replica is charged as a transfer from the origin, using the estimated
					    // transfer time between the two VMs.
					    if(sourceVm.getId() == originVm.getId()){
					    	ECwrite += dcChar.energyConsumedReplicationOnRequestor(sourceVm,currentF.getSize(), false);
					    } else{
					    	ECwrite += dcChar.energyConsumedReplicationAnotherVM(originVm, sourceVm, currentF.getSize(), dcChar.estimateFileTransfer(originVm, sourceVm, currentF), false);
					    }
					    
					}
					// No network write cost is charged for the replica kept on the origin VM. The
					// tier rate is taken from the destination VM.
					if (coeffWriteCost != 0 && sourceVm.getId() != originVm.getId()){ 
						if(sourceVm.getRegion() == originVm.getRegion()){
							if(sourceVm.getSubRegion() == originVm.getSubRegion()){
								writeCost += dcChar.getPerIntraDatacenterBwCost(sourceVm.getId()) * currentF.getSize();
							}else{
								writeCost += dcChar.getPerIntraRegionBwCost(sourceVm.getId()) * currentF.getSize();
							}
								
						}else{
							writeCost += dcChar.getPerInterRegionBwCost(sourceVm.getId()) * currentF.getSize();
						}
					}
					if(coeffStorageCost != 0){
						// coût de stockage sur un mois (en secondes)
						storageCost += dcChar.getPerGBStorageCost(sourceVm.getId()) * currentF.getSize()*60*60*24*30;
					}
					

					    
						if(coeffStorageEC !=0){
							int nbFileVm= 0;
							// For the first file, every chosen VM adds its idle consumption.
							if (i!=0){
								for(int iBis=0; iBis<i; iBis++){
									int[] currentFileindi = individual[iBis];
									if(currentFileindi[vmAlgolist.indexOf(sourceVm)]>0){
										nbFileVm+=1;
									}
								}
								if(nbFileVm == 0){
									ECstorage += dcChar.getIdleNode(sourceVm.getId());
								}
							} else{
								ECstorage +=  dcChar.getIdleNode(sourceVm.getId());
							}								
						}
					j++;
				}
			}
			
		}	
		// Read energy and read cost are averaged over the number of reads, while write and storage
		// are plain sums. If no read was counted, both read terms are zero.
		objectifValues[0] = totalRead == 0 ? 0 : ECread/totalRead;
		objectifValues[1] = ECwrite;  
		objectifValues[2] = ECstorage;
		objectifValues[3] = totalRead == 0 ? 0 : readCost/totalRead;
		objectifValues[4] = writeCost;
		objectifValues[5] = storageCost;
		
		return objectifValues;					
	}

	/*
	 * Calcule uniquement les objectifs de coût (lecture, écriture, stockage)
	 */
	protected double[] objectifFunctionCost(int[][] individual, List<Vm> vmlist, List<File> filelist, List<Vm> vmAlgolist){


	    // Output order is read cost, write cost, storage cost, with the same formulas as the full
	    // computation.
	    double[] objectifValues = new double[3];
	    
		double storageCost=0;
		double readCost=0;
		double writeCost=0;
		int totalRead=0;
		
		for(int i=0; i<filelist.size();i++){
			File currentF = filelist.get(i);
			List<Vm> otherVm = new ArrayList<Vm>();
			List<Vm> chosenVm = new ArrayList<Vm>();
			Vm originVm = originFileVm.get(currentF.getName());
			for(int j=0; j<vmAlgolist.size();j++){
				Vm whichVm = vmAlgolist.get(j);
				if(individual[i][j]>0){  //faut-il garder que ceux dont le gene est 1 ?
					chosenVm.add(whichVm);
				}else{
					otherVm.add(whichVm);
				}
			}
			if(chosenVm.size() ==0){
				System.out.print(chosenVm.size());
			}
						
			// The cost-only variant computes read cost when coeffReadCost is nonzero and the file
			// has at least one replica. Here totalRead grows only inside the cost check.
			if(coeffReadCost != 0 && chosenVm.size() > 0){
				HashMap<Integer, Double> ResponseTimeChosen= new HashMap<>();
				for(Vm requestorVm : otherVm){ //on parcourt tous les vms qui n'ont pas le fichier
					boolean alreadyTakenIntoAcc = false;
					for(Vm sourceVm : chosenVm){ //on trouve le vm le plus proche qui possède le fichier
						//il faut remplir une hashmap avec le temps de transfert entre chaque vm et le vm source possible, puis trouver le minimum
						ResponseTimeChosen.put(sourceVm.getId(),dcChar.estimateFileTransfer(sourceVm, requestorVm, currentF));
					}
					Collection<Double> values = ResponseTimeChosen.values();
					double minTimeOneFile = Collections.min(values);  //temps minimum entre le vm sans le fichier et un vm sourcePossible 
					for(Vm sourceVm : chosenVm){//parcours pour trouver l'indice du VM qui correspond
						//est-ce qu'il faut prendre en compte la possibilité que de 2 vm différents aient le même temps de réponse minimum ?
						//si oui il faut chercher le coût de réplication selon le vm qui a le moins d'EC sur le réseau ????
						if ((ResponseTimeChosen.get(sourceVm.getId()) == minTimeOneFile) && !alreadyTakenIntoAcc){
							if(coeffReadCost != 0){
								totalRead++;
								if(sourceVm.getRegion() == requestorVm.getRegion()){
									if(sourceVm.getSubRegion() == requestorVm.getSubRegion()){
										readCost += dcChar.getPerIntraDatacenterBwCost(sourceVm.getId()) * currentF.getSize();
									}
									else{
										readCost += dcChar.getPerIntraRegionBwCost(sourceVm.getId()) * currentF.getSize();
									}
									
										
								}else{
									readCost += dcChar.getPerInterRegionBwCost(sourceVm.getId()) * currentF.getSize();
								}
							}
						}
						
					if (ResponseTimeChosen.get(sourceVm.getId()) == minTimeOneFile){
						alreadyTakenIntoAcc = true;
					}
					}
				}
			}
			// Write and storage costs need both cost coefficients to be nonzero.
			if(coeffStorageCost != 0 && coeffWriteCost != 0){
				for(Vm sourceVm : chosenVm){
					if (coeffWriteCost != 0 && sourceVm.getId() != originVm.getId()){ 
						if(sourceVm.getRegion() == originVm.getRegion()){
							if(sourceVm.getSubRegion() == originVm.getSubRegion()){
								writeCost += dcChar.getPerIntraDatacenterBwCost(sourceVm.getId()) * currentF.getSize();
							}else{
								writeCost += dcChar.getPerIntraRegionBwCost(sourceVm.getId()) * currentF.getSize();
							}
								
						}else{
							writeCost += dcChar.getPerInterRegionBwCost(sourceVm.getId()) * currentF.getSize();
						}
					}
					if(coeffStorageCost != 0){
						storageCost += dcChar.getPerGBStorageCost(sourceVm.getId()) * currentF.getSize()*60*60*24*30;
					}

				}
			}
			
		}	
		// If no read was counted, the read cost is zero.
		objectifValues[0] = totalRead == 0 ? 0 : readCost/totalRead;
		objectifValues[1] = writeCost;
		objectifValues[2] = storageCost;
		
		return objectifValues;					
	}
	
	/*
	 * Calcule uniquement les objectifs de consommation énergétique (lecture, écriture, stockage)
	 */
	protected double[] objectifFunctionEnergyConsump(int[][] individual, List<Vm> vmlist, List<File> filelist, List<Vm> vmAlgolist){


	    // Output order is EC read, EC write, EC storage.
	    double[] objectifValues = new double[3];
	    
		int totalRead=0;
		double ECstorage=0;
		double ECread=0;
		double ECwrite=0;
		
		for(int i=0; i<filelist.size();i++){
			File currentF = filelist.get(i);
			List<Vm> otherVm = new ArrayList<Vm>();
			List<Vm> chosenVm = new ArrayList<Vm>();
			Vm originVm = originFileVm.get(currentF.getName());
			for(int j=0; j<vmAlgolist.size();j++){
				Vm whichVm = vmAlgolist.get(j);
				if(individual[i][j]>0){  //faut-il garder que ceux dont le gene est 1 ?
					chosenVm.add(whichVm);
				}else{
					otherVm.add(whichVm);
				}
			}
			if(chosenVm.size() ==0){
				System.out.print(chosenVm.size());
			}
						
			// The energy-only variant computes read energy when coeffReadEC is nonzero and the file
			// has at least one replica.
			if(coeffReadEC != 0 && chosenVm.size() > 0){
				HashMap<Integer, Double> ResponseTimeChosen= new HashMap<>();
				for(Vm requestorVm : otherVm){ //on parcourt tous les vms qui n'ont pas le fichier
					boolean alreadyTakenIntoAcc = false;
					for(Vm sourceVm : chosenVm){ //on trouve le vm le plus proche qui possède le fichier
						//il faut remplir une hashmap avec le temps de transfert entre chaque vm et le vm source possible, puis trouver le minimum
						ResponseTimeChosen.put(sourceVm.getId(),dcChar.estimateFileTransfer(sourceVm, requestorVm, currentF));
					}
					Collection<Double> values = ResponseTimeChosen.values();
					double minTimeOneFile = Collections.min(values);  //temps minimum entre le vm sans le fichier et un vm sourcePossible 
					for(Vm sourceVm : chosenVm){//parcours pour trouver l'indice du VM qui correspond
						//est-ce qu'il faut prendre en compte la possibilité que de 2 vm différents aient le même temps de réponse minimum ?
						//si oui il faut chercher le coût de réplication selon le vm qui a le moins d'EC sur le réseau ????
						if ((ResponseTimeChosen.get(sourceVm.getId()) == minTimeOneFile) && !alreadyTakenIntoAcc){							
							if(coeffReadEC != 0){		
								ECread += dcChar.energyConsumedFileTransferAnotherVM(sourceVm,requestorVm, currentF.getSize(), minTimeOneFile, false);
								totalRead++;
							}
							
							
						}
						
					if (ResponseTimeChosen.get(sourceVm.getId()) == minTimeOneFile){
						alreadyTakenIntoAcc = true;
					}
					}
				}
			}
			if(coeffStorageCost != 0 || coeffStorageEC !=0 || coeffWriteCost != 0 || coeffWriteEC != 0){
				int j =0;
				for(Vm sourceVm : chosenVm){
					if (coeffWriteEC != 0 ){
					    if(sourceVm.getId() == originVm.getId()){
					    	ECwrite += dcChar.energyConsumedReplicationOnRequestor(sourceVm,currentF.getSize(), false);
					    } else{
					    	// This call passes four arguments, unlike the five-argument call in
					    	// the full computation.
					    	ECwrite += dcChar.energyConsumedReplicationAnotherVM(originVm, sourceVm, currentF.getSize(), dcChar.estimateFileTransfer(originVm, sourceVm, currentF));
					    }
					    
					}
					
					
						if(coeffStorageEC !=0){
							int nbFileVm= 0;
							if (i!=0){
								for(int iBis=0; iBis<i; iBis++){
									int[] currentFileindi = individual[iBis];
									if(currentFileindi[vmAlgolist.indexOf(sourceVm)]>0){
										nbFileVm+=1;
									}
								}
								if(nbFileVm == 0){
									ECstorage += dcChar.getIdleNode(sourceVm.getId());
								}
							} else{
								ECstorage +=  dcChar.getIdleNode(sourceVm.getId());
							}								
						}
					j++;
				}
			}
			
		}	
		// totalRead counts reads only when coeffReadEC is nonzero; with no reads the read energy is
		// zero.
		objectifValues[0] = totalRead == 0 ? 0 : ECread/totalRead;
		objectifValues[1] = ECwrite;  
		objectifValues[2] = ECstorage;
			
		return objectifValues;					
	}

	/*
	 * Calcule les objectifs de manière incrémentale pour un seul fichier, à partir des valeurs précédentes
	 */
	protected double[] objectifFunctionFileComputation(int[] fileIndividual, List<Vm> vmlist, File lastFile, int[] sumAggregatedIndividual, double lastECwrite, double lastECread, double lastECstorage, double lastWriteCost, double lastReadCost, double lastStorageCost){


	    double[] objectifValues = new double[6];
	    
		double storageCost= lastStorageCost;
		double readCost= 0;
		double writeCost= lastWriteCost;
		// The read totals and totalRead start at zero, so only this file's reads are counted.
		int totalRead=0;
		double ECstorage=lastECstorage;
		double ECread=0;
		double ECwrite=lastECwrite;
		// Maps VM id to its position in vmlist, so the aggregate array can be indexed from a VM
		// object.
		HashMap<Integer, Integer> vmIdtoIndex = new HashMap<>();
		
		
			List<Vm> chosenVm = new ArrayList<Vm>();
			List<Vm> otherVm = new ArrayList<Vm>();
			Vm originVm = originFileVm.get(lastFile.getName());
			for(int j=0; j<vmlist.size();j++){
				Vm whichVm = vmlist.get(j);
				vmIdtoIndex.put(whichVm.getId(), j);
				if(fileIndividual[j]>0){  //faut-il garder que ceux dont le gene est 1 ?
					chosenVm.add(whichVm);
				}else{
					otherVm.add(whichVm);
				}
			}
						
			if((coeffReadCost != 0 || coeffReadEC != 0) && chosenVm.size() > 0){
				HashMap<Integer, Double> ResponseTimeChosen= new HashMap<>();
				for(Vm requestorVm : otherVm){ //on parcourt tous les vms qui n'ont pas le fichier
					boolean alreadyTakenIntoAcc = false;
					for(Vm sourceVm : chosenVm){ //on trouve le vm le plus proche qui possède le fichier
						//il faut remplir une hashmap avec le temps de transfert entre chaque vm et le vm source possible, puis trouver le minimum
						ResponseTimeChosen.put(sourceVm.getId(),dcChar.estimateFileTransfer(sourceVm, requestorVm, lastFile));
					}
					Collection<Double> values = ResponseTimeChosen.values();
					double minTimeOneFile = Collections.min(values);  //temps minimum entre le vm sans le fichier et un vm sourcePossible 
					for(Vm sourceVm : chosenVm){//parcours pour trouver l'indice du VM qui correspond
						//est-ce qu'il faut prendre en compte la possibilité que de 2 vm différents aient le même temps de réponse minimum ?
						//si oui il faut chercher le coût de réplication selon le vm qui a le moins d'EC sur le réseau ????
						if ((ResponseTimeChosen.get(sourceVm.getId()) == minTimeOneFile) && !alreadyTakenIntoAcc){	
							
							totalRead++;
								
							if(coeffReadEC != 0){		
								ECread += dcChar.energyConsumedFileTransferAnotherVM(sourceVm,requestorVm, lastFile.getSize(), minTimeOneFile, false);
							}
							
							if (coeffReadCost != 0){
								if(sourceVm.getRegion() == requestorVm.getRegion()){
									if(sourceVm.getSubRegion() == requestorVm.getSubRegion()){
										readCost += dcChar.getPerIntraDatacenterBwCost(sourceVm.getId()) * lastFile.getSize();
									}
									else{
										readCost += dcChar.getPerIntraRegionBwCost(sourceVm.getId()) * lastFile.getSize();
									}
									
										
								}else{
									readCost += dcChar.getPerInterRegionBwCost(sourceVm.getId()) * lastFile.getSize();
								}
							}
						}
						
					if (ResponseTimeChosen.get(sourceVm.getId()) == minTimeOneFile){
						alreadyTakenIntoAcc = true;
					}
					}
				}
			}
			if(coeffStorageCost != 0 || coeffStorageEC !=0 || coeffWriteCost != 0 || coeffWriteEC != 0){
				for(Vm sourceVm : chosenVm){
					if (coeffWriteEC != 0 ){
					    if(sourceVm.getId() == originVm.getId()){
					    	ECwrite += dcChar.energyConsumedReplicationOnRequestor(sourceVm,lastFile.getSize(), false);
					    } else{
					    	ECwrite += dcChar.energyConsumedReplicationAnotherVM(originVm, sourceVm, lastFile.getSize(), dcChar.estimateFileTransfer(originVm, sourceVm, lastFile));
					    }
					    
					}
					if (coeffWriteCost != 0 && sourceVm.getId() != originVm.getId()){ 
						if(sourceVm.getRegion() == originVm.getRegion()){
							if(sourceVm.getSubRegion() == originVm.getSubRegion()){
								// Write cost here uses the same unit as the other methods.
								writeCost += dcChar.getPerIntraDatacenterBwCost(sourceVm.getId()) * lastFile.getSize();
							}else{
								writeCost += dcChar.getPerIntraRegionBwCost(sourceVm.getId()) * lastFile.getSize();
							}
								
						}else{
							writeCost += dcChar.getPerInterRegionBwCost(sourceVm.getId()) * lastFile.getSize();
						}
					}
					if(coeffStorageCost != 0){							
						storageCost += dcChar.getPerGBStorageCost(sourceVm.getId()) * lastFile.getSize()*60*60*24*30;
					}
					
					// consommation au repos seulement si le VM ne stockait encore aucun fichier
					if(coeffStorageEC !=0 && sumAggregatedIndividual[vmIdtoIndex.get(sourceVm.getId())] == 0){						
							ECstorage += dcChar.getIdleNode(sourceVm.getId());
						}
				}
			}
			// This file's mean read is added to the lastReadCost and lastECread carried in.
			readCost= lastReadCost + (totalRead == 0 ? 0 : readCost/totalRead);
			ECread= lastECread + (totalRead == 0 ? 0 : ECread/totalRead);		
		
		objectifValues[0] = ECread;
		objectifValues[1] = ECwrite;  
		objectifValues[2] = ECstorage;
		objectifValues[3] = readCost;
		objectifValues[4] = writeCost;  
		objectifValues[5] = storageCost;
			
		return objectifValues;					
	}
}

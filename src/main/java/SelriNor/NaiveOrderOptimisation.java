/*
 * Places at most one replica per file by filling VMs in list order with files taken smallest
 * first, and returns the files-by-VMs 0/1 matrix. A VM stops taking files at the first one that
 * does not fit, and the next VM resumes from that file.
 */
package SelriNor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Vm;

public class NaiveOrderOptimisation extends OptimizationAlgorithm {

	//On File Order for every node 
	public NaiveOrderOptimisation(List<Vm> vmlist, List<File> filelist,HashMap<String,Vm> originFileVm, DatacenterReplicaPlacement dcChar){
		super(vmlist,filelist,originFileVm,dcChar);
		finalIndividual = new int[filelist.size()][vmlist.size()];
	}
	
	@Override
	public int[][] runningAlgo (){
		List<Integer> tempOrderFileSizeList = new ArrayList<Integer>();
		List<Integer> tempOriginalFileSizeList = new ArrayList<Integer>();
		int fileSize;
		int idVm = 0;
		int idFile = 0;
		int totalSizeFile;
		boolean vmStorageFull = false;
		boolean allFileStored = false;
		int currentSize;
		Vm tempVm;
		for(int i=0 ; i < fileAlgolist.size() ; i++){
			fileSize = fileAlgolist.get(i).getSize();
			tempOrderFileSizeList.add(fileSize);
			tempOriginalFileSizeList.add(fileSize);
		}
		
		
		Collections.sort(tempOrderFileSizeList);
		
		while(idVm < vmAlgolist.size() && !allFileStored){
			tempVm = vmAlgolist.get(idVm);
			totalSizeFile = 0 ;
			vmStorageFull = false;
			while(idFile < fileAlgolist.size() && vmStorageFull==false && !allFileStored){
				currentSize = tempOrderFileSizeList.get(idFile);
				
				// Requires strictly more capacity than the new total. Example: sizes [50,20,20]
				// with capacity 45 each: VM 0 takes both 20s (45 > 40) and rejects 50; VM 1
				// rejects 50 too, so that file gets no replica.
				if (tempVm.getStorage().getCapacity() > totalSizeFile + currentSize ){
					// indexOf maps the sorted size back to its file's original position.
					finalIndividual[tempOriginalFileSizeList.indexOf(currentSize)][idVm] = 1;
					tempOriginalFileSizeList.set(tempOriginalFileSizeList.indexOf(currentSize), -1);//to avoid the case of same size in different place
					totalSizeFile+=currentSize;
					idFile++;
				}
				else
					vmStorageFull = true;
				allFileStored = (idFile == fileAlgolist.size());
			}
			
			idVm++;
		}
		
		
		
		return finalIndividual;
	}
	
}

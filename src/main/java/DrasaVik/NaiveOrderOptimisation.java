/*
 * Places one replica of each file by filling VMs in list order, taking files by size from smallest
 * to largest. Each VM takes the next files while their total stays strictly below its storage
 * capacity, and the first file that does not fit moves the fill to the next VM. Files still left
 * when the VMs run out keep a zero row.
 */
package DrasaVik;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Vm;

public class NaiveOrderOptimisation extends OptimizationAlgorithm {

	
	
	public NaiveOrderOptimisation(List<Vm> vmlist, List<File> filelist, HashMap<String, Vm> originFileVm,
			DatacenterReplicaPlacement dcChar) {
		super(vmlist, filelist, originFileVm, dcChar);
		finalIndividual = new int[filelist.size()][vmlist.size()];
	}

	@Override
	public int[][] runningAlgo() {
		List<Integer> tempOrderFileSizeList = new ArrayList<Integer>();
		List<Integer> tempOriginalFileSizeList = new ArrayList<Integer>();
		for(int i=0; i<fileAlgolist.size(); i++) {
			int fileSize = fileAlgolist.get(i).getSize();
			tempOrderFileSizeList.add(fileSize);
			tempOriginalFileSizeList.add(fileSize);
		}
		Collections.sort(tempOrderFileSizeList);
		
		int idFile =0;
		int idVm =0;
		int currentSize;
		boolean vmStorageFull = false;
		boolean allFileStored = false;
		int totalSizeFile;
		Vm tempVm;
		
		while(idVm < vmAlgolist.size() && !allFileStored) {
			tempVm = vmAlgolist.get(idVm);
			totalSizeFile = 0;
			vmStorageFull = false;
			while(idFile < fileAlgolist.size() && !vmStorageFull && !allFileStored) {
				currentSize = tempOrderFileSizeList.get(idFile);
				// Strict comparison, e.g. capacity 100 and sizes 10, 30, 30, 40: the first three
				// fit (total 70), 40 would reach 110, so the next VM starts with it.
				if(tempVm.getStorage().getCapacity() > totalSizeFile + currentSize){
					// -1 marks the original slot as used so equal sizes map to distinct files
					finalIndividual[tempOriginalFileSizeList.indexOf(currentSize)][idVm] = 1;
					// E.g. sizes [30,10,30]: the first 30 maps to row 0, which becomes -1, so the
					// second 30 maps to row 2.
					tempOriginalFileSizeList.set(tempOriginalFileSizeList.indexOf(currentSize),-1);
					totalSizeFile += currentSize;
					idFile++;	
				}else{
					vmStorageFull = true;
				}
				allFileStored = idFile == fileAlgolist.size();
			}
			idVm++;
		}
		
		return finalIndividual;
	}

}

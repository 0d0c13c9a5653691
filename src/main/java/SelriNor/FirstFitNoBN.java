package SelriNor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Vm;

/**
 * First-fit placement of files onto the smallest share of VMs whose total capacity exceeds the
 * total file size, smallest files first.
 */
public class FirstFitNoBN extends OptimizationAlgorithm {

	float propVm;

	public FirstFitNoBN(List<Vm> vmlist, List<File> filelist, HashMap<String, Vm> originFileVm,
			DatacenterReplicaPlacement dcChar) {
		super(vmlist, filelist, originFileVm, dcChar);
		this.finalIndividual = new int[filelist.size()][vmlist.size()];
		this.propVm = (float) 0.1;

	}

	@Override
	public int[][] runningAlgo() {
		List<Integer> tempOrderFileSizeList = new ArrayList<Integer>();
		List<Integer> tempOriginalFileSizeList = new ArrayList<Integer>();
		int tempSizeInt, totalFileSize = 0;

		int[] storingPlace = new int[vmAlgolist.size()];

		for (int id = 0; id < this.vmAlgolist.size(); id++) {
			storingPlace[id] = id;
		}
		int id = 0;
		for (int i = 0; i < fileAlgolist.size(); i++) {

			// Variable for the algorithm
			tempSizeInt = (int) fileAlgolist.get(i).getSize();
			totalFileSize = totalFileSize + tempSizeInt;

			// Keeping an unsorted copy to find back the original index of each file
			tempOrderFileSizeList.add(tempSizeInt);
			tempOriginalFileSizeList.add(tempSizeInt);

			// Modifying the storing place to always store the original file on the storing
			// place equals to its own ID
			Vm originVm = originFileVm.get(fileAlgolist.get(i).getName());

			if (originVm.getRegion() == vmAlgolist.get(0).getRegion()
					& originVm.getSubRegion() == vmAlgolist.get(0).getSubRegion()) {
				int tempId = vmAlgolist.indexOf(originVm);
				storingPlace[id] = tempId;
				storingPlace[tempId] = id;
			}

		}

		// Sorting the file sizes in ascending order
		Collections.sort(tempOrderFileSizeList);
		boolean allFileFit = false;
		int totalNbVm;
		do {
			int totalStorage = 0;
			// The share starts at 10% and doubles each pass: with 40 VMs it tries 4, then 8, then
			// 16. A zero-capacity set or too few VMs keeps this looping or indexes past the list.
			totalNbVm = Math.round((vmAlgolist.size() * (propVm)));
			for (int i = 0; i < totalNbVm; i++) {
				totalStorage = (int) (totalStorage + vmAlgolist.get(i).getStorage().getCapacity());
			}
			allFileFit = totalFileSize < totalStorage;
			propVm = propVm + propVm;
		} while (!allFileFit);

		int idVm = 0;
		boolean fileStored;
		int nbVmTested;
		List<Integer> storedFileSize = new ArrayList<Integer>();

		for (int idFile = 0; idFile < fileAlgolist.size(); idFile++) {
			int currentSize = tempOrderFileSizeList.get(idFile);

			// Selecting the VM in round-robin order
			idVm = Math.floorMod(idFile, totalNbVm);

			if (storedFileSize.size() < idVm + 1) {
				storedFileSize.add(0);
			}

			Vm tempVm = vmAlgolist.get(storingPlace[idVm]);

			fileStored = false;
			nbVmTested = 0;
			// Trying the next VMs if the current one has not enough storage left

			do {
				nbVmTested++;

				// Checking if the VM has the storage capacity to run it
				if (tempVm.getStorage().getCapacity() > storedFileSize.get(idVm) + currentSize) {
					// Find the real Id of the located File
					finalIndividual[tempOriginalFileSizeList.indexOf(currentSize)][storingPlace[idVm]] = 1;

					// The used entry is marked -1 so a later file of equal size maps to its own
					// original index, not the same one.
					tempOriginalFileSizeList.set(tempOriginalFileSizeList.indexOf(currentSize), -1);
					storedFileSize.set(idVm, storedFileSize.get(idVm) + currentSize);

					fileStored = true;
				} else {
					idVm = Math.floorMod(idFile + nbVmTested, totalNbVm);
					tempVm = vmAlgolist.get(storingPlace[idVm]);
				}
			} while (!fileStored & nbVmTested <= totalNbVm);

			if (!fileStored) {
				// Fallback scans VMs beyond the selected share, checking full capacity only and
				// not recording used space.
				int tempIdVm = totalNbVm;

				while (!fileStored) {
					tempVm = vmAlgolist.get(tempIdVm);
					if (tempVm.getStorage().getCapacity() > currentSize) {

						// Find the real Id of the located File
						finalIndividual[tempOriginalFileSizeList.indexOf(currentSize)][tempIdVm] = 1;
						fileStored = true;
					}
					tempIdVm++;
				}
			}
		}

		return finalIndividual;
	}

	public float getPropVm() {
		return propVm;
	}

	public void setPropVm(float propVm) {
		this.propVm = propVm;
	}




}

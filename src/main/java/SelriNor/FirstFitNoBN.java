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
			tempSizeInt = fileAlgolist.get(i).getSize();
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
				int pos = 0;
				while (storingPlace[pos] != tempId) {
					pos++;
				}
				if (pos >= id) {
					storingPlace[pos] = storingPlace[id];
					storingPlace[id] = tempId;
					id++;
				}
			}

		}

		// Sorting the file sizes in ascending order
		Collections.sort(tempOrderFileSizeList);
		boolean allFileFit = false;
		int totalNbVm;
		do {
			int totalStorage = 0;
			// The share starts at 10% and doubles each pass: with 40 VMs it tries 4, then 8, then
			// 16. The share is capped at the whole list, where the search stops even if the files do not fit.
			totalNbVm = Math.min(Math.round((vmAlgolist.size() * (propVm))), vmAlgolist.size());
			for (int i = 0; i < totalNbVm; i++) {
				totalStorage = (int) (totalStorage + vmAlgolist.get(i).getStorage().getCapacity());
			}
			allFileFit = totalFileSize < totalStorage;
			propVm = propVm + propVm;
		} while (!allFileFit & totalNbVm < vmAlgolist.size());

		int idVm = 0;
		boolean fileStored;
		int nbVmTested;
		List<Integer> storedFileSize = new ArrayList<Integer>();

		for (int idFile = 0; idFile < fileAlgolist.size(); idFile++) {
			int currentSize = tempOrderFileSizeList.get(idFile);

			// Selecting the VM in round-robin order
			idVm = Math.floorMod(idFile, totalNbVm);

			while (storedFileSize.size() < vmAlgolist.size()) {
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
				// Fallback scans VMs beyond the selected share, checking capacity against the
				// space already used there and recording the file's size.
				int tempIdVm = totalNbVm;

				while (!fileStored & tempIdVm < vmAlgolist.size()) {
					tempVm = vmAlgolist.get(tempIdVm);
					if (tempVm.getStorage().getCapacity() > storedFileSize.get(tempIdVm) + currentSize) {

						// Find the real Id of the located File
						finalIndividual[tempOriginalFileSizeList.indexOf(currentSize)][tempIdVm] = 1;
						tempOriginalFileSizeList.set(tempOriginalFileSizeList.indexOf(currentSize), -1);
						storedFileSize.set(tempIdVm, storedFileSize.get(tempIdVm) + currentSize);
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

/*
 * Assigns each file to one VM and returns a file-by-VM matrix in which a 1 marks a placement.
 * runningAlgo first doubles the share of VMs in use until their combined capacity exceeds the
 * total file size. It then places files from smallest to largest, round-robin across that share,
 * and falls back to the remaining VMs when none of the share has room. A file that fits nowhere
 * leaves its row all zero.
 */
package DrasaVik;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Vm;

public class FirstFitNoBN extends OptimizationAlgorithm {

    /**
     * Fraction of the VM list to use, starting at 0.10. runningAlgo doubles it on each pass, so
     * the value stays changed after a run.
     */
    float propVm;

    public FirstFitNoBN(List<Vm> vmlist, List<File> filelist, HashMap<String, Vm> originFileVm, DatacenterReplicaPlacement dcChar) {
        super(vmlist, filelist, originFileVm, dcChar);
        finalIndividual = new int[filelist.size()][vmlist.size()];
        propVm = (float) 0.10;
    }

    @Override
    public int[][] runningAlgo() {
        List<Integer> tempOrderFileSizeList = new ArrayList<Integer>();
        List<Integer> tempOriginalFileSizeList = new ArrayList<Integer>();
        int idFile, idVm;
        int totalFileSize = 0;

        for (int i = 0; i < fileAlgolist.size(); i++) {
            int fileSize = fileAlgolist.get(i).getSize();
            totalFileSize += fileSize;
            tempOrderFileSizeList.add(fileSize);
            tempOriginalFileSizeList.add(fileSize);
        }
        Collections.sort(tempOrderFileSizeList);
        boolean allFileFit = false;
        int totalNbVm;
        // grow the share of VMs used until their total storage can hold all files
        do {
            int totalStorage = 0;
            // With 20 VMs the passes use 2, 4, 8, 16 and then min(20, 32) = 20 VMs.
            totalNbVm = Math.min(vmAlgolist.size(), Math.round(vmAlgolist.size() * propVm));
            for (int i = 0; i < totalNbVm; i++) {
                totalStorage += vmAlgolist.get(i).getStorage().getCapacity();
            }
            // The comparison is strict, so storage exactly equal to the total size still counts as
            // not fitting.
            allFileFit = totalFileSize < totalStorage;
            propVm += propVm;
        } while (!allFileFit && totalNbVm < vmAlgolist.size());
        boolean fileStored;
        idVm = 0;
        List<Integer> storedFileSize = new ArrayList<>();
        for (idFile = 0; idFile < fileAlgolist.size(); idFile++) {
            int currentSize = tempOrderFileSizeList.get(idFile);
            // The starting VM rotates with the file's rank in sorted order.
            idVm = Math.floorMod(idFile, totalNbVm);
            // Keep one stored-size entry per VM, so the list index equals the VM index.
            while (storedFileSize.size() < vmAlgolist.size()) {
                storedFileSize.add(0);
            }
            Vm tempVm = vmAlgolist.get(idVm);
            fileStored = false;
            int nbVmTested = 0;
            do {
                // try the selected VMs in turn
                nbVmTested++;
                // A VM accepts the file only if its capacity stays strictly above its used space
                // plus the file size.
                if (tempVm.getStorage().getCapacity() > storedFileSize.get(idVm) + currentSize) {

                    // indexOf finds the first file of this size not yet placed, and marking it -1
                    // sends equal sizes to different rows. Sizes [5,3,5] sort to [3,5,5]; the
                    // first 5 maps to row 0 and the second to row 2.
                    finalIndividual[tempOriginalFileSizeList.indexOf(currentSize)][idVm] = 1;
                    tempOriginalFileSizeList.set(tempOriginalFileSizeList.indexOf(currentSize), -1);
                    storedFileSize.set(idVm, storedFileSize.get(idVm) + currentSize);
                    fileStored = true;
                } else {
                    idVm = Math.floorMod(idFile + nbVmTested, totalNbVm);
                    tempVm = vmAlgolist.get(idVm);
                }
            } while (!fileStored && nbVmTested <= totalNbVm);
            if (!fileStored) {
                // storage full test at the rest of the places
                int tempIdVm = totalNbVm;
                while (!fileStored && tempIdVm < vmAlgolist.size()) {
                    tempVm = vmAlgolist.get(tempIdVm);
                    if (tempVm.getStorage().getCapacity() > storedFileSize.get(tempIdVm) + currentSize) {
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

/*
 * Sets up a single-batch experiment on the heterogeneous template, with arrivals drawn from a
 * customVaccinMultiDay instance rather than a named distribution. setupDistributions submits all
 * NB_CLOUDLET cloudlets at once, builds VMs from the file list with the seed at nbExp, and then
 * advances nbExp. addingFutureCloudlets is empty, so nothing is added later.
 */
package talbenor;

import elleTor.customVaccinMultiDay;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.ParameterException;

import setup.ExperimentTemplateHet;

import torriLor.DatacenterSLO;

public class Experience4_Factory extends ExperimentTemplateHet {

	public Experience4_Factory(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	protected static CloudletFileBrokerEO setupDistributions(DatacenterBrokerEO broker) {
		CloudletFileBrokerEO clBroker = new CloudletFileBrokerEO("First_broker", LAST_CLOUDLET_SEND, NB_FILE);
		// The distribution receives LAST_CLOUDLET_SEND divided by 3600, so a horizon of 86400
		// gives 24.
		clBroker.setCustomCloudletDistrib(new customVaccinMultiDay(LAST_CLOUDLET_SEND/3600));
		clBroker.setFileDistrib("ZipfDistr", 1, NB_FILE+1);
		filelist = createFile();
		// Each call consumes the next of allSeed's 25 seeds, so nbExp must stay below 25.
		vmlist = createVms(broker.getId(), filelist, allSeed[nbExp]);
		cloudletlist = createCloudlets(broker.getId(), NB_CLOUDLET,0);

		broker.submitVmList(vmlist);
		clBroker.submitCloudlet(cloudletlist);
		clBroker.submitFiles(filelist);

		nbExp++;
		return (clBroker);
	}

	protected static List<File> createFile() {

		// Image size (MB)
		int[] sizeFileList = {(FILE_SIZE_MIN), Math.round((FILE_SIZE_MAX + FILE_SIZE_MIN)/2.0f), FILE_SIZE_MAX};

		List<File> fileList = new ArrayList<File>();
		for (int cnt = 0; cnt < NB_FILE; cnt++) {
			// Sizes cycle min, rounded midpoint, max: with a min of 100 and a max of 301 they run
			// 100, 201 (from 200.5), 301, 100 and so on.
			int file_size = sizeFileList[Math.floorMod(cnt, sizeFileList.length)];
			File file;
			try {
				file = new File(createFilename(cnt), file_size);
			} catch (ParameterException e) {
				file = null;
				e.printStackTrace();
			}
			// A failed File construction adds null, so the list still holds NB_FILE entries.
			fileList.add(file);
		}
		return fileList;
	}

	protected static void addingFutureCloudlets(CloudletFileBrokerEO clBroker, DatacenterBrokerEO broker, DatacenterSLO datacenter) throws InterruptedException {

	}

	static int nbExp;

	static long[] allSeed = {62777825, 2597643, 467433109,
							 2517010,	65860617,	303313,	89,	177,	9872019,	330110,	782309194,	5540006,	10,	6,
							602071182,	823,	0,	81355,	917338,	3,	39957166,	871214177,	7630,	235849905,	58};

}

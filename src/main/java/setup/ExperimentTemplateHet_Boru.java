/*
 * Loads per-region profiles from CSV files and builds a heterogeneous simulation setup of
 * storage-backed VMs and hosts sized from those profiles. The three loaders fill the static maps,
 * keyed by file position 0 to 4. getPerfProfils must run before createVmsBoru or createHosts,
 * because both read PERF_PROFILS without a null check. Both builders map a region number to a
 * profile with floorMod over the five file names, so every region shares one of five profiles. The
 * VM list puts database VMs first, with ids 0 to REGION_PER_CLOUD, then compute VMs; each VM gets
 * a hierarchical name encoding region, datacenter and node.
 */
package setup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.Pe;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;

public class ExperimentTemplateHet_Boru extends ExperimentTemplate_Boru {
	static long[] allSeed = {62777825L, 2597643L, 467433109L, 2517010L, 65860617L, 303313L, 89L, 177L, 9872019L, 330110L, 782309194L, 5540006L, 10L, 6L, 602071182L, 823L, 0L, 81355L, 917338L, 3L, 39957166L, 871214177L, 7630L, 235849905L, 58L};
	
	protected static int HOST_DB_MIPS = 64000;
	protected static int HOST_DB_BW = 65536;
	protected static int HOST_DB_RAM = 1048576;
	protected static long HOST_DB_HDD = 1024*1024*1024;
	
	/**
	 * These redeclare the superclass values unchanged; static fields are hidden, not overridden,
	 * so code in the superclass still reads its own copies.
	 */
	protected static int CENTRAL_DB_VM_PES_NB = 16;
	protected static int DATACENTER_DB_VM_PES_NB = 4;

	protected static int CENTRAL_DB_VM_MIPS = 32000;
	protected static int CENTRAL_DB_VM_BW = 32 * 1024;
	protected static int CENTRAL_DB_VM_RAM = 512 * 1024;
	protected static int CENTRAL_DB_VM_SIZE = 66978816;
	protected static int CENTRAL_DB_VM_DISK_SIZE = 66977792;
	
	protected static int DATACENTER_DB_VM_MIPS = 8000;
	protected static int DATACENTER_DB_VM_BW = 8 * 1024;
	protected static int DATACENTER_DB_VM_RAM = 128 * 1024;
	protected static int DATACENTER_DB_VM_SIZE = 4187136;
	protected static int DATACENTER_DB_VM_DISK_SIZE = 4186112;
	
	/* Energy profil using */
	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv","power_profil_4.csv","power_profil_5.csv"};
	
	/* Price profil using */
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv","price_profil_4.csv","price_profil_5.csv"};
	
	/* Performance profil using */
	public static String[] perf_profils_files = {"perf_profil_1.csv","perf_profil_2.csv","perf_profil_3.csv","perf_profil_4.csv","perf_profil_5.csv"};
	
	/**
	 * Maps a VM id to a profile index from 0 to 4; only createVmProfile fills it.
	 */
	public static HashMap<Integer,Integer> vmProfile = new HashMap<Integer, Integer>();
	/**
	 * Each profile map is keyed by the position of its source file in the matching name array, so
	 * profile 0 comes from the first file listed.
	 */
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer, Double[]>();
	public static HashMap<Integer,Integer[]> PERF_PROFILS = new HashMap<Integer, Integer[]>();
	
	public ExperimentTemplateHet_Boru(String root_path_directory, String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	/**
	 * Loads energy, price and performance profiles in that order; each loader overwrites the
	 * shared original_profils_path_file before reading.
	 */
	public static void allProfils(String root_path_directory, String original_file_name){
		getEnergyProfils(root_path_directory, original_file_name);
		getPriceProfils(root_path_directory, original_file_name);
		getPerfProfils(root_path_directory, original_file_name);
	}
	
	/**
	 * Reads each energy file line by line and parses the second comma-separated field as a Double
	 * into the next slot. The array holds 25 values, so a longer file raises
	 * ArrayIndexOutOfBoundsException, as does a line with no comma. A shorter file leaves trailing
	 * nulls.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name){
		// The directory comes from the inherited static root_path_directory; the two parameters
		// appear only in the error messages.
		original_profils_path_file = root_path_directory + "input/power_profils/";
		int profilId = 0;
		try {
			for(String file: energy_profils_files){
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);	
				Double[] energyValues = new Double[24+1];

				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
				}
			} catch (FileNotFoundException e) {
				System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
				e.printStackTrace();
				// A missing file ends the run. Other I/O errors below are only printed, and they
				// stop the loop, so profiles already loaded stay and later files are skipped.
				throw new RuntimeException(e);
			} catch (IOException e) {
				System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
				e.printStackTrace();
			}
	}
	
	/**
	 * Parses the same way as the energy loader, but each price profile holds at most six values.
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name){
		original_profils_path_file = root_path_directory + "input/price_profils/";
		int profilId = 0;
		try {
			for(String file: price_profils_files){
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);	
				Double[] priceValues = new Double[6];

				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
				}
			} catch (FileNotFoundException e) {
				System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
				e.printStackTrace();
				throw new RuntimeException(e);
			} catch (IOException e) {
				System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
				e.printStackTrace();
			}
	}
	
	/**
	 * Parses the same way, but as integers whose positions are listed in the comment on the array;
	 * createVmsBoru and createHosts index into them by those positions.
	 */
	public static void getPerfProfils(String new_root_path_directory, String new_original_file_name){
		original_profils_path_file = root_path_directory + "input/perf_profils/";
		int profilId = 0;
		try {
			for(String file: perf_profils_files){
				int valueIndex = 0;
				String profil_path_file = original_profils_path_file + file;
				FileReader original_variable_reader = new FileReader(new File(profil_path_file));
				BufferedReader original_buffered_reader = new BufferedReader(original_variable_reader);	
				Integer[] perfValues = new Integer[6]; //[cores,mips,ram,bw,image_size,disk_size]

				String sCurrentLine;
				while ((sCurrentLine = original_buffered_reader.readLine()) != null) {
					String varValues = sCurrentLine.split(",")[1];
					perfValues[valueIndex] = Integer.parseInt(varValues);
					valueIndex++;
				}
				original_buffered_reader.close();
				PERF_PROFILS.put(profilId, perfValues);
				profilId++;
				}
			} catch (FileNotFoundException e) {
				System.out.println("Original Variable File: " + new_original_file_name + "\nPlaced normally in: " + new_root_path_directory + "\nIs not found");
				e.printStackTrace();
				throw new RuntimeException(e);
			} catch (IOException e) {
				System.out.println("Cannot access to the file:" + new_original_file_name + "\nPlaced in: " + new_root_path_directory);
				e.printStackTrace();
			}
	}
	
	/**
	 * Requires vmlist to be populated before the call.
	 */
	public static void createVmProfile(){
		for(Vm vm:vmlist){
			int vmId = vm.getId();
			// floorMod keeps the index in 0..4 even for negative regions: region 7 gives 2, region
			// -1 gives 4.
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
			}
		}
	
	/**
	 * Hides the superclass version. The first loop makes one central DB VM plus one DB VM per
	 * region. The second makes VM_PER_DC compute VMs per datacenter per region, sized from that
	 * region's performance profile.
	 */
	protected static List<VmForBoruEC> createVmsBoru(int bokerId,List<org.cloudbus.cloudsim.File> fileList) {
		// Preparing VMs
		ArrayList<VmForBoruEC> listofVm = new ArrayList<>();

		int id = 0;
		long size = VM_SIZE; // image size (MB)
		int ram = VM_RAM; // vm memory (MB)
		long bw = VM_BW;
		int pesNumber = VM_PES_NB; // number of cpus
		String vmm = "Xen"; // VMM name


		// Create VMs for db
		for(int i=1;i<REGION_PER_CLOUD+2;i++){
			// Region 1 is the central database, named 11001; region 3's DB VM is named 31001.
			int hierName = (i)*10000 + 1001;
			
			if(i==1){
				Storage stor = null;
				try {
					stor = new HarddriveStorageNew(CENTRAL_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForBoruEC vm = new VmForBoruEC(id, bokerId, CENTRAL_DB_VM_MIPS, CENTRAL_DB_VM_PES_NB, CENTRAL_DB_VM_RAM, CENTRAL_DB_VM_BW,
						CENTRAL_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedUpdate());
				// Only the central VM is seeded with the whole file list.
				for(org.cloudbus.cloudsim.File file: fileList){
					vm.addFile(file);
				}
				listofVm.add(vm);
			}
			else{
				Storage stor = null;
				try {
					stor = new HarddriveStorageNew(DATACENTER_DB_VM_DISK_SIZE);
				} catch (ParameterException e) {
					e.printStackTrace();
				}
				VmForBoruEC vm = new VmForBoruEC(id, bokerId, DATACENTER_DB_VM_MIPS, DATACENTER_DB_VM_PES_NB, DATACENTER_DB_VM_RAM, DATACENTER_DB_VM_BW,
						DATACENTER_DB_VM_SIZE, stor, vmm, hierName, new CloudletSchedulerTimeSharedUpdate());
				listofVm.add(vm);
			}
			// Ids are consecutive with no gaps, so the first compute VM id is REGION_PER_CLOUD +
			// 1, the offset createCloudlets relies on.
			id += 1;
		}

		for(int reg=2;reg<REGION_PER_CLOUD+2;reg++){
			for(int dc=2;dc<DC_PER_REGION+2;dc++){
				for(int node=1;node<VM_PER_DC+1;node++){
					int mips=VM_MIPS;
					// For region 3, datacenter 2 and node 4, the name is 30000 + 2000 + 4 = 32004.
					// Datacenter numbers start at 2 because the DB VM names already use datacenter
					// 1, node 1.
					int hierName = (reg)*10000;
						hierName += dc*1000;
						hierName += node;
					int diskSize = VM_DISK_SIZE;
					
					// Region 2 uses profile 2 and region 5 wraps to profile 0. The six fields are
					// read in the order cores, MIPS, RAM, bandwidth, image size, disk size.
					pesNumber= PERF_PROFILS.get(Math.floorMod(reg, price_profils_files.length))[0];
					mips = PERF_PROFILS.get(Math.floorMod(reg, price_profils_files.length))[1];
					ram = PERF_PROFILS.get(Math.floorMod(reg, price_profils_files.length))[2];
					bw = PERF_PROFILS.get(Math.floorMod(reg, price_profils_files.length))[3];
					size = PERF_PROFILS.get(Math.floorMod(reg, price_profils_files.length))[4];
					diskSize = PERF_PROFILS.get(Math.floorMod(reg, price_profils_files.length))[5];
					
					Storage stor = null;
					try {
						
						// If the disk size is rejected, the error is printed and the VM is still
						// built, with a null storage.
						stor = new HarddriveStorageNew(diskSize);
					} catch (ParameterException e) {
						e.printStackTrace();
					}
					VmForBoruEC vm = new VmForBoruEC(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeSharedUpdate());
					listofVm.add(vm);
					id += 1;
				}
			}
		}

		return listofVm;
	}


	/**
	 * Sizes cycle min, mid, max; e.g. min 100 and max 300 give 100, 200, 300, 100, ... The
	 * midpoint is the rounded mean.
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile(){
		List<org.cloudbus.cloudsim.File> fileList = new ArrayList<>();
		
		int[] sizeFileList = new int[] {
				 FILE_SIZE_MIN,
				 Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN) / 2.0f),
				 FILE_SIZE_MAX
				 }; // file size (MB)
		
		for(int i = 0;i<NB_FILE;i++){
			// floorMod over the three sizes makes file 0 minimum, file 1 midpoint, file 2 maximum,
			// and file 3 minimum again.
			int file_size = sizeFileList[Math.floorMod(i, sizeFileList.length)];
			org.cloudbus.cloudsim.File file = null;
			try {
				file = new org.cloudbus.cloudsim.File(createFilename(i), file_size);
			} catch (ParameterException e) {
				// A failed file is still added as null, so list positions keep matching file
				// numbers.
				file = null;
				e.printStackTrace();
			}
			fileList.add(file);
		}
		
		return fileList;
	}

	/**
	 * Builds one central DB host. Then, for each region, it builds one DB host followed by one
	 * host per datacenter, sized for that datacenter's VM_PER_DC compute VMs.
	 */
	public static List<Host> createHosts() {

		List<Host> allHost = new ArrayList<>();
		/* Do for each Datacenter*/
		int mips = VM_MIPS*VM_PER_HOST;
		int ram = HOST_RAM;
		int bw = VM_BW*VM_PER_HOST;
		
		List<Pe> peDB = new ArrayList<>();
		
		// Every DB host gets 32 PEs of HOST_DB_MIPS each.
		int nbCPU_DB = 32;
		for(int i=0; i<nbCPU_DB; i++) peDB.add(new Pe(i, new PeProvisionerSimple(HOST_DB_MIPS)));
		
		// Host ids follow region*10 + slot, with slot 1 for the DB host: central 11, region 2's DB
		// host 21.
		allHost.add(new Host(1*10 +1, new RamProvisionerSimple(HOST_DB_RAM), new BwProvisionerSimple(HOST_DB_BW),
				HOST_DB_HDD, peDB, new VmSchedulerTimeShared(peDB)));
		
		for(int reg=2;reg<REGION_PER_CLOUD+2;reg++){
			// each region DB host gets its own PE list
			peDB = new ArrayList<>();
			for(int i=0; i<nbCPU_DB; i++) peDB.add(new Pe(i, new PeProvisionerSimple(HOST_DB_MIPS)));
			allHost.add(new Host(reg*10 +1, new RamProvisionerSimple(HOST_DB_RAM), new BwProvisionerSimple(HOST_DB_BW),
					HOST_DB_HDD, peDB, new VmSchedulerTimeShared(peDB)));
			
			for(int dc=2;dc<DC_PER_REGION+2;dc++){
			// Host capacity is the profile's per-VM figure times VM_PER_DC, except MIPS, which is
			// per PE. With 4 cores and a VM_PER_DC of 5, the host gets 20 PEs, each at the
			// profile's MIPS.
			int nbPe=PERF_PROFILS.get(Math.floorMod(reg, price_profils_files.length))[0] * VM_PER_DC;
			mips = PERF_PROFILS.get(Math.floorMod(reg, price_profils_files.length))[1];
			ram = PERF_PROFILS.get(Math.floorMod(reg, price_profils_files.length))[2] * VM_PER_DC;
			bw = PERF_PROFILS.get(Math.floorMod(reg, price_profils_files.length))[3] * VM_PER_DC;
			// Host storage is scaled from the image size field, index 4, not from the disk size
			// field.
			int diskSize = PERF_PROFILS.get(Math.floorMod(reg, price_profils_files.length))[4] * VM_PER_DC;
			
			List<Pe> peList = new ArrayList<>();
			for(int j=0; j<nbPe; j++) peList.add(new Pe(j, new PeProvisionerSimple(mips)));

				// Datacenter hosts get ids region*10 + dc; for example, region 2, datacenter 3
				// gives 23.
				allHost.add(new Host(reg*10 +dc, new RamProvisionerSimple(ram), new BwProvisionerSimple(bw),
						diskSize, peList, new VmSchedulerTimeShared(peList)));
			}
		}

		return allHost;
	}

}

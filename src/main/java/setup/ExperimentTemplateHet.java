/*
 * Loads per-region energy, price and performance profiles from CSV files into static maps, then
 * uses the performance profiles to build the VMs, hosts and data files of a heterogeneous
 * experiment. Each loader reads the second comma-separated field of every line of its five files
 * and stores the array under the file's position, 0 to 4. A region number picks its profile by
 * taking it modulo five. getPerfProfils must therefore run, usually through allProfils, before
 * createVms and createHosts, which look up PERF_PROFILS. createVmProfile records the same
 * region-to-profile mapping for each VM in the inherited vmlist.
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
import java.util.Random;

import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.ParameterException;
import org.cloudbus.cloudsim.Pe;
import org.cloudbus.cloudsim.Storage;
import org.cloudbus.cloudsim.Vm;
import org.cloudbus.cloudsim.VmSchedulerTimeShared;
import org.cloudbus.cloudsim.provisioners.BwProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.PeProvisionerSimple;
import org.cloudbus.cloudsim.provisioners.RamProvisionerSimple;

/**
 * All state here is static and shared by every instance, and loading the profiles again overwrites
 * the entries that have the same ids.
 */
public class ExperimentTemplateHet extends ExperimentTemplate {
	// The different price regions
	public static String[] price_profils_files = {"price_profil_1.csv","price_profil_2.csv","price_profil_3.csv",
				"price_profil_4.csv","price_profil_5.csv"};
	
	/**
	 * Index i of this array becomes key i in ENERGY_PROFILS, so reordering the names changes which
	 * region gets which profile.
	 */
	public static String[] energy_profils_files = {"power_profil_1.csv","power_profil_2.csv","power_profil_3.csv",
												   "power_profil_4.csv","power_profil_5.csv"};
	
	/**
	 * By line order, each perf file supplies PE count, MIPS, RAM, bandwidth, image size and disk
	 * size, the six values createVms reads at indices 0 to 5.
	 */
	public static String[] perf_profils_files = {"perf_profil_1.csv","perf_profil_2.csv","perf_profil_3.csv",
			   "perf_profil_4.csv","perf_profil_5.csv"};
	
	/**
	 * Maps a VM id to its profile index, which is its region modulo five; createVmProfile fills
	 * it.
	 */
	public static HashMap<Integer, Integer> vmProfile = new HashMap<Integer, Integer>();
	
	/**
	 * Keyed by profile index 0 to 4; each array holds one value per CSV line, and slots stay null
	 * when a file is shorter than the array.
	 */
	public static HashMap<Integer,Double[]> ENERGY_PROFILS = new HashMap<Integer,Double[]>();
	public static HashMap<Integer,Double[]> PRICE_PROFILS = new HashMap<Integer,Double[]>();
	public static HashMap<Integer,Integer[]> PERF_PROFILS = new HashMap<Integer,Integer[]>();
	
	public ExperimentTemplateHet(String root_path_directory, String original_file_name,
			String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}
	
	/**
	 * Runs the three loaders in turn; each one overwrites the shared original_profils_path_file
	 * before reading, so afterwards the field points at the perf directory.
	 */
	public static void allProfils(String root_path_directory, String original_file_name) {
		getEnergyProfils(root_path_directory,original_file_name);
		getPriceProfils(root_path_directory,original_file_name);
		getPerfProfils(root_path_directory,original_file_name);
	}
	
	/**
	 * Method used to scan all file to have each region's value.
	 */
	public static void getEnergyProfils(String new_root_path_directory, String new_original_file_name) {
		// The path comes from the inherited root_path_directory; the two parameters appear only in
		// the error messages.
		original_profils_path_file = root_path_directory+"input/power_profils/";
		String profilPath;
		int profilId = 0;
		try {
			for(String file : energy_profils_files) {
				int valueIndex = 0;
				profilPath = original_profils_path_file+file;
				FileReader reader = new FileReader(new File(profilPath));
				BufferedReader bufferedReader = new BufferedReader(reader);
				// Holds up to 25 values; a 26th line throws ArrayIndexOutOfBoundsException, which
				// neither catch handles.
				Double[] energyValues = new Double[25];
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					// Only the second field is kept; a line without a comma throws
					// ArrayIndexOutOfBoundsException and a non-numeric field throws
					// NumberFormatException.
					String value = line.split(",")[1];
					energyValues[valueIndex] = Double.parseDouble(value);
					valueIndex++;
				}
				bufferedReader.close();
				// Profile ids follow array order, starting at 0, so energy_profils_files[0]
				// becomes profile 0. If a file is missing the run stops.
				ENERGY_PROFILS.put(profilId, energyValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\n"
					+ "Placed normally in: "+new_root_path_directory+""
					+ "\nIs not found");
			e.printStackTrace();
			// A missing file aborts the run, whereas an IOException is only printed, and the loop
			// then stops, so later profiles stay unloaded.
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+""
					+ "\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	/**
	 * Method used to scan all file to have each region's value.
	 */
	public static void getPriceProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory+"input/price_profils/";
		String profilPath;
		int profilId = 0;
		try {
			for(String file : price_profils_files) {
				int valueIndex = 0;
				profilPath = original_profils_path_file+file;
				FileReader reader = new FileReader(new File(profilPath));
				BufferedReader bufferedReader = new BufferedReader(reader);
				// Six slots per price file; a seventh line overflows the array.
				Double[] priceValues = new Double[6];
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					String value = line.split(",")[1];
					priceValues[valueIndex] = Double.parseDouble(value);
					valueIndex++;
				}
				bufferedReader.close();
				PRICE_PROFILS.put(profilId, priceValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\n"
					+ "Placed normally in: "+new_root_path_directory+""
					+ "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+""
					+ "\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	public static void getPerfProfils(String new_root_path_directory, String new_original_file_name) {
		original_profils_path_file = root_path_directory+"input/perf_profils/";
		String profilPath;
		int profilId = 0;
		try {
			
			for(String file : perf_profils_files) {
				int valueIndex = 0;
				profilPath = original_profils_path_file+file;
				FileReader reader = new FileReader(new File(profilPath));
				BufferedReader bufferedReader = new BufferedReader(reader);
				// Six slots, one per VM attribute read in createVms; a seventh line overflows the
				// array.
				Integer[] perfValues = new Integer[6];
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					String value = line.split(",")[1];
					perfValues[valueIndex] = Integer.parseInt(value);
					valueIndex++;
				}
				bufferedReader.close();
				PERF_PROFILS.put(profilId, perfValues);
				profilId++;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Original Variable File: "+new_original_file_name+"\n"
					+ "Placed normally in: "+new_root_path_directory+""
					+ "\nIs not found");
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.out.println("Cannot access to the file:"+new_original_file_name+""
					+ "\nPlaced in: "+new_root_path_directory);
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds REGION_PER_CLOUD × DC_PER_REGION × VM_PER_DC VMs, numbered from 0 in region,
	 * datacenter, node order, each sized by its region's perf profile, then hands each file to a
	 * random VM.
	 */
	protected static List<Vm> createVms(final int bokerId, final List<org.cloudbus.cloudsim.File> fileList, final long seed) {
		ArrayList<Vm> listofVm = new ArrayList<Vm>();
		Random rng;
		// Check if seed is negative for a new random behavior 
		if (seed < 0) {
			rng = new Random();
		} else {
			// A non-negative seed makes the file-to-VM assignment repeat exactly across runs.
			rng = new Random(seed);
		}
		// These defaults are replaced by the profile values inside the loop.
		long size = VM_SIZE;
		int ram = VM_RAM;
			long bw = VM_BW;
			int pesNumber = VM_PES_NB;
			String vmm = "Xen";
			int id = 0;
		 	for(int reg = 1; reg<REGION_PER_CLOUD+1; reg++) 
					for(int dc = 1; dc<DC_PER_REGION+1 ;dc++) 
						for(int node = 1; node<VM_PER_DC+1; node++) {
							
							int mips = VM_MIPS;
							// Encodes the position as reg*10000 + dc*1000 + node; for example
							// region 2, datacenter 3, node 4 gives 23004.
							int hierName = reg*10000;
							hierName += dc*1000;
							hierName += node;
							// Regions 1 to 4 map to profiles 1 to 4, region 5 to profile 0 and
							// region 6 back to 1; the length of the price array serves as the
							// profile count.
							pesNumber = PERF_PROFILS.get((Math.floorMod(reg, price_profils_files.length)))[0];
							mips = PERF_PROFILS.get(Math.floorMod(reg, price_profils_files.length))[1];
							ram = PERF_PROFILS.get(Math.floorMod(reg, price_profils_files.length))[2];
							bw = PERF_PROFILS.get(Math.floorMod(reg, price_profils_files.length))[3];
							size = PERF_PROFILS.get(Math.floorMod(reg, price_profils_files.length))[4];
							int diskSize = PERF_PROFILS.get(Math.floorMod(reg, price_profils_files.length))[5];
							Storage stor = null;
							// If the disk size is rejected, the exception is printed and the VM is
							// built with null storage.
							try {
								stor = new HarddriveStorageNew(diskSize);
							} catch (ParameterException e) {
								e.printStackTrace();
							}
							Vm vm = new Vm(id, bokerId, mips, pesNumber, ram, bw, size, stor, vmm, hierName, new CloudletSchedulerTimeSharedUpdate());
							listofVm.add(vm);
							id++;
						}
		// Distribution of files between VMs 
		for (final org.cloudbus.cloudsim.File file : fileList) {
			// The index is drawn from 0 to VM_COUNT-1, so VM_COUNT must not exceed the number of
			// VMs built above.
			final int vmChosen = rng.nextInt(VM_COUNT);
			listofVm.get(vmChosen).addFile(file);	
		}
		return listofVm;
	}
	
	/**
	 * Method used to store each Host in a list with its profiles.
	 * 
	 * @return The List of Hosts allHost storing each host
	 */
	public static List<Host> createHosts() {
		final List<Host> allHost = new ArrayList<>();
		for(int reg = 1; reg<REGION_PER_CLOUD+1;reg++)
			for(int dc = 1; dc<DC_PER_REGION+1; dc++) {
			// One host per datacenter, with enough PEs, RAM and bandwidth for VM_PER_DC VMs of its
			// region's profile; for example, 2 PEs per VM with VM_PER_DC 4 gives 8 PEs, each at
			// the profile's MIPS.
			final int nbPe = PERF_PROFILS.get((Math.floorMod(reg, price_profils_files.length)))[0]*VM_PER_DC;
			int mips = PERF_PROFILS.get(Math.floorMod(reg, price_profils_files.length))[1];
			final int ram = PERF_PROFILS.get(Math.floorMod(reg, price_profils_files.length))[2]*VM_PER_DC;
			final int bw = PERF_PROFILS.get(Math.floorMod(reg, price_profils_files.length))[3]*VM_PER_DC;
			// Host storage is profile field 4 times VM_PER_DC, while VMs take their disk from
			// field 5.
			final int diskSize = PERF_PROFILS.get(Math.floorMod(reg, price_profils_files.length))[4]*VM_PER_DC;
			
			final List<Pe> peList = new ArrayList<>();
			for (int j = 0; j < nbPe; j++) {
				peList.add(new Pe(j, new PeProvisionerSimple(mips)));
			}
			// The host id is reg*10+dc, so region 2, datacenter 3 gets 23.
			allHost.add(new Host(reg*10+dc, new RamProvisionerSimple(ram),
					new BwProvisionerSimple(bw), diskSize, peList,
					new VmSchedulerTimeShared(peList)));
		}
		return allHost;
	}
	
	public static void createVmProfile() {
		// vmlist must already be filled; an existing entry for the same VM id is replaced.
		for(Vm vm:vmlist) {
			int vmId = vm.getId();
			int chosenProfile = Math.floorMod(vm.getRegion(), price_profils_files.length);
			vmProfile.put(vmId, chosenProfile);
		}
	}
	
	/**
	 * Create the list of files. File are added to a list, and this list will be
	 * distributed in the datacenters.
	 *
	 * @return the list of all Files
	 */
	protected static List<org.cloudbus.cloudsim.File> createFile() {
		final List<org.cloudbus.cloudsim.File> fileList = new ArrayList<>();
		// Three sizes, min, mid and max, are cycled by file index; with min 10 and max 20 the
		// files get 10, 15, 20, 10 and so on. The midpoint is the rounded mean.
		final int[] sizeFileList = {FILE_SIZE_MIN,Math.round((FILE_SIZE_MAX+FILE_SIZE_MIN)/2.0f),FILE_SIZE_MAX};
		for (int i = 0; i < NB_FILE; i++) {
			final int file_size = sizeFileList[Math.floorMod(i,sizeFileList.length)];
			org.cloudbus.cloudsim.File file;
			try {
				file = new org.cloudbus.cloudsim.File(createFilename(i), file_size);
			} catch (final ParameterException e) {
				file = null;
				e.printStackTrace();
			}
			// A size rejected by File leaves a null entry, so fileList keeps NB_FILE elements and
			// index i still matches createFilename(i).
			fileList.add(file);
		}
		return fileList;
	}
}

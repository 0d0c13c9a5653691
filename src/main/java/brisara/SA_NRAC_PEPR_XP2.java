/*
 * Runs one CloudSim simulation of the Var_XP_2 experiment with a DatacenterSLOPEPR datacenter.
 * main builds the static setup inherited from Experience2_Factory, loads the parameter values and
 * the two coefficient arrays from CSV files, prepares the result file, and then calls simulation
 * once with run number 0. The run initialises CloudSim and creates the broker, cloudlet broker, VM
 * profile, network topology and datacenter in that order. It then runs the simulation and writes
 * the datacenter statistics. A failure inside the run is printed and does not end main with an
 * exception.
 */
package brisara;

import ixleRa.CloudletFileBrokerEO;
import ixleRa.DatacenterBrokerEO;
import calveZa.Experience2_Factory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.cloudbus.cloudsim.DatacenterCharacteristics;
import org.cloudbus.cloudsim.Host;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.core.CloudSim;

import setup.ExperimentTemplate;
import setup.VmAllocationPolicySimpleHet;

import torriLor.DatacenterSLO;
import torriLor.DatacenterSLOPEPR;

/**
 * main uses only static members and never creates an instance; the constructor only passes its
 * arguments on to Experience2_Factory.
 */
public class SA_NRAC_PEPR_XP2 extends Experience2_Factory {
	public SA_NRAC_PEPR_XP2(String root_path_directory,
			String original_file_name, String strategyName) {
		super(root_path_directory, original_file_name, strategyName);
	}

	/**
	 * Path under root_path_directory + "input/"; getGaParam reads it and rewrites it only when
	 * called with true.
	 */
	public static String tempParamGaFile = "optiParam/param.csv";
	/**
	 * Two slots filled by getGaParam; they hold 0.0 until a read succeeds.
	 */
	public static double[] globalParam = new double[2];
	public static String tempCoeffGaFile = "optiParam/coeffGa.csv";
	/**
	 * Six slots, filled from slot 0 with the numbers on the first line of coeffGa.csv.
	 */
	public static double[] coeffGaObjFun = new double[6];
	public static String tempCoeffGrFile = "optiParam/coeffGr.csv";
	/**
	 * Six slots, filled the same way from coeffGr.csv.
	 */
	public static double[] coeffGrObjFun = new double[6];

	public static void main(String[] args) {
		// The instance is not kept; it is created only for its constructor's work before the
		// static setup below.
		new ExperimentTemplate(
				System.getProperty("user.dir")+"/experience/", "Var_XP_2",
				"PEPR_XP2");
		int i = 0;
		String[] valuesVariable = getOriginalVariables(root_path_directory,
				original_file_name);
		experimentSetup(valuesVariable);
		allProfils(root_path_directory, original_file_name);
		try {
			// With false the parameter file is only read, never rewritten. A missing file is
			// reported inside the method, so the catch here only covers the declared exception.
			getGaParam(false);
			getcoeffObjFun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		System.out.println("Starting Exemple File Management");
		fileManagement();
		updateVersionResultFile(result_file, valuesVariable);
		// A single run numbered 0, so the topology step inside simulation always runs and the
		// outputs carry the suffix 0.
		for (i = 0; i < 1; i++) {
			simulation(i);
		}
	}

	/**
	 * Simulation wrapper
	 * 
	 * called one time in our example
	 * 
	 * @param i
	 *            number of Simulation
	 */
	public static void simulation(int i) {
		try {
			System.out.println(i);
			int num_user = 1;
			Calendar calendar = Calendar.getInstance();
			boolean trace_flag = false;

			// Every run starts by initialising CloudSim, because the entities created next
			// register with that simulation.
			CloudSim.init(num_user, calendar, trace_flag);
			DatacenterBrokerEO broker = createBroker("Final_Broker", i);
			CloudletFileBrokerEO clBroker = setupDistributions(broker);
			// Comes before createDatacenter, which sends vmProfile to the datacenter for both
			// energy and price.
			createVmProfile();
			if (i == 0) {
				createNetworkTopology();
			}
			DatacenterSLO datacenter = createDatacenter(strategyName, i);
			// Needs the datacenter created just above.
			addingFutureCloudlets(clBroker, broker, datacenter);
			// Statistics are written only after stopSimulation, so they describe the finished run.
			CloudSim.startSimulation();
			CloudSim.stopSimulation();
			writeDatacenterStats(datacenter);
		} catch (Exception e) {
			// Any failure is printed here and the run is abandoned without stopping main.
			e.printStackTrace();
			Log.printLine("Unwanted errors happen");
		}

	}

	/**
	 * Datacenter Creation
	 * 
	 * @param name
	 *            Datacenter Name
	 * @return Datacenter
	 */
	public static DatacenterSLO createDatacenter(String name, int run) {
		List<Host> hostList = createHosts();
		String arch = "x86";
		String os = "Linux";
		String vmm = "Xen";
		double time_zone = 10.0;
		double cost = 3.0;
		double costPerMem = 0.05;
		double costPerStorage = 0.001;
		double costPerBw = 0.0;
		// The CloudSim order is architecture, OS, VMM, hosts and time zone, then the costs per
		// second of processing, per memory, per storage and per bandwidth; bandwidth costs 0.0.
		DatacenterCharacteristics characteristics = new DatacenterCharacteristics(
				arch, os, vmm, hostList, time_zone, cost, costPerMem,
				costPerStorage, costPerBw);
		DatacenterSLOPEPR datacenter = null;
		try {
			// The run number is appended to the name and to the result file, so run 0 writes
			// result_file + "_0.csv".
			datacenter = new DatacenterSLOPEPR(name + run,
					characteristics, new VmAllocationPolicySimpleHet(hostList),
					0, VM_PER_HOST, true, result_file + "_" + run + ".csv");
			datacenter.setResponseTimeSLO(RESP_TIME_SLO);
			datacenter.setPerBreachPenaltyCost(PER_BREACH_PENALTY_COST);
			datacenter.setPerGBStorageCost(PER_MO_STORAGE_COST);
			datacenter.setPerInterRegionBwCost(PER_INTER_REG_BW_COST);
			datacenter.setPerIntraRegionBwCost(PER_INTRA_REGION_BW_COST);
			datacenter
					.setPerIntraDatacenterBwCost(PER_INTRA_DATACENTER_BW_COST);
			datacenter.setExecutionCost(EXEC_COST);
			datacenter.setRevenue(REVENUE);
			// The VMs go first; the same vmProfile then serves as the VM profile for both energy
			// and price.
			datacenter.sendVms(vmlist);
			datacenter.sendEnergyProfils(ENERGY_PROFILS);
			datacenter.sendVmEnergyProfile(vmProfile);
			datacenter.sendPriceProfils(PRICE_PROFILS);
			datacenter.sendVmPriceProfile(vmProfile);

		} catch (Exception e) {
			// Wrapped unchecked without printing; simulation's handler prints the trace and drops
			// the run.
			throw new RuntimeException(e);
		}
		return datacenter;
	}

	/**
	 * Reads the GA parameters into globalParam; when modify is set, the
	 * parameter file is rewritten with shifted values.
	 */
	private static void getGaParam(boolean modify) throws FileNotFoundException {
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader = null;
		// Resolves to root_path_directory + "input/optiParam/param.csv".
		String GaParamFile = root_path_directory + "input/" + tempParamGaFile;

		String[] paramValue;
		try {
			original_variable_reader = new FileReader(new File(GaParamFile));
			original_buffered_reader = new BufferedReader(
					original_variable_reader);
			// An empty file leaves globalParam as it is.
			String paramValueLine = original_buffered_reader.readLine();
			paramValue = paramValueLine == null ? new String[0] : paramValueLine.split(",");
			// Values fill globalParam from slot 0 in file order, so at most two numbers are
			// expected; "0.5,0.25" gives {0.5, 0.25}, and a single value leaves slot 1 alone.
			for (int i = 0; i < paramValue.length; i++) {
				// A non-numeric field raises NumberFormatException, which none of the catches here
				// or in main handle, so main stops before the run.
				globalParam[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out
					.println("Original Variable File: " + GaParamFile + "\n"
							+ "Placed normally in: " + root_path_directory
							+ "input/" + "\nIs not found");
			e.printStackTrace();

		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + GaParamFile
					+ "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		} finally {
			// Closing the BufferedReader also closes the FileReader beneath it; it is still null
			// when the file could not be opened, and then nothing is closed.
			if (original_buffered_reader != null) {
				try {
					original_buffered_reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The write happens even after a failed read, using the current globalParam. The first
		// value drops and the second rises by 0.05, so 0.5,0.25 becomes 0.45,0.3 on one line,
		// replacing the file's content.
		if(modify == true){
			try {
				FileWriter paramModifier = new FileWriter(GaParamFile, false);
				paramModifier.append(Double.toString(globalParam[0]-0.05)+","+Double.toString(globalParam[1]+0.05));
				paramModifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}

	}

	/**
	 * Reads one line from each coefficient file into its six-slot array. Error messages report
	 * the file that failed.
	 */
	private static void getcoeffObjFun() throws FileNotFoundException {
		FileReader original_variable_reader;
		BufferedReader original_buffered_reader = null;
		String coeffGaFile = root_path_directory + "input/" + tempCoeffGaFile;
		String coeffGrFile = root_path_directory + "input/" + tempCoeffGrFile;
		String currentFile = coeffGaFile;

		String[] paramValue;
		try {
			original_variable_reader = new FileReader(new File(coeffGaFile));
			original_buffered_reader = new BufferedReader(
					original_variable_reader);
			// Up to six comma-separated numbers fill coeffGaObjFun from slot 0; "1,2,3" sets slots
			// 0 to 2 and leaves the rest unchanged.
			paramValue = original_buffered_reader.readLine().split(",");
			for (int i = 0; i < paramValue.length; i++) {
				coeffGaObjFun[i] = Double.parseDouble(paramValue[i]);
			}
			// Closed before the variable is reused, since the finally block only reaches the last
			// reader assigned.
			original_buffered_reader.close();

			// Updated before the second file is opened, so an error while opening or reading it is
			// reported under coeffGrFile.
			currentFile = coeffGrFile;
			original_variable_reader = new FileReader(new File(coeffGrFile));
			original_buffered_reader = new BufferedReader(
					original_variable_reader);
			paramValue = original_buffered_reader.readLine().split(",");
			for (int i = 0; i < paramValue.length; i++) {
				coeffGrObjFun[i] = Double.parseDouble(paramValue[i]);
			}
		} catch (FileNotFoundException e) {
			System.out
					.println("Original Variable File: " + currentFile + "\n"
							+ "Placed normally in: " + root_path_directory
							+ "input/" + "\nIs not found");
			e.printStackTrace();

		} catch (IOException e) {
			System.out.println("Cannot access to the file:" + currentFile
					+ "\nPlaced in: " + root_path_directory + "input/");
			e.printStackTrace();
		} finally {
			// After a full read this closes the Gr reader; if the Ga stage failed, it closes the
			// Ga reader.
			if (original_buffered_reader != null) {
				try {
					original_buffered_reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}

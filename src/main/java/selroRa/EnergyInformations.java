/*
 * Estimates and records the energy use of the VMs in one DatacenterHet. Constructors load
 * per-profile power figures, either from the datacenter's getters or from a profile map, and then
 * updateVmPowerValue turns them into per-VM shares. A caller maps each VM id to a profile index
 * through vmProfile, and the simulation then pushes energy into the set/updateTotal* methods. When
 * print is on, printEnergyVmfile buffers periodic per-VM snapshots in memory, and
 * finalPrintEnergyVmfile appends them as CSV rows to a file whose path is derived from the
 * datacenter's result path. Every per-VM getter goes through vmProfile, so a VM must be mapped
 * before any of them is called.
 */
package selroRa;

import Heterogeneity.DatacenterHet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cloudbus.cloudsim.Vm;

public class EnergyInformations {

	/**
	 * Supplies power figures to the single-profile setup, plus the name, result path and VM list
	 * used for the output file.
	 */
	private DatacenterHet currentDC;

	/**
	 * When false, per-VM totals are never allocated or accumulated, and both print methods do
	 * nothing except return true.
	 */
	private boolean print;
	/**
	 * Target CSV path, computed in the printing constructors from currentDC.wayToResult and the
	 * datacenter name.
	 */
	protected String AllEnergyInformationFile;
	private FileWriter FinalECfile;
	/**
	 * A snapshot is taken when the floored simulation time is a multiple of this value. It is 600
	 * by default and is in the same units as the currentTime passed to printEnergyVmfile.
	 */
	int writingFreq;
	/**
	 * Counts snapshots taken; while it is 0 the next call to printEnergyVmfile takes a snapshot no
	 * matter what the time is.
	 */
	int numberWriting=0;
	/**
	 * Time of the last snapshot; -1 means none yet. It stops a second snapshot within the same
	 * floored time unit.
	 */
	double lastWriting=-1;

	/**
	 * Maps a VM id to the profile index used for every per-profile array below.
	 */
	private HashMap<Integer, Integer> vmProfile;
	/**
	 * Number of VMs sharing a host, data-center switch or region switch; each is a divisor in
	 * updateVmPowerValue.
	 */
	private int nbVmHost;
	private int nbVmDc;
	private int nbVmReg;

	//Total energy for nodes
	private double[] totalNetworkEnergy=new double[1];
	/**
	 * The per-profile totals are indexed by vmProfile.get(vmId), so VMs that share a profile add
	 * into the same slot.
	 */
	private double[] totalRamEnergy=new double[1];
	private double[] totalHddEnergy=new double[1];
	private double[] totalNicEnergy=new double[1];
	private double[] totalCpuEnergy=new double[1];

	//Total Energy for VMs
	private double[] totalNetworkEnergyVm=new double[1];
	/**
	 * Per-VM totals are indexed directly by VM id and are sized to vmProfile.size() only when
	 * print is true, so ids must fall in 0..size-1.
	 */
	private double[] totalRamEnergyVm=new double[1];
	private double[] totalHddEnergyVm=new double[1];
	private double[] totalNicEnergyVm=new double[1];
	private double[] totalCpuEnergyVm=new double[1];

	/**
	 * Raw power figures, one slot per profile. They start with length one, which the no-map
	 * setPowerValue fills at index 0.
	 */
	private int[] cpuNbCore=new int[1];
	private double[] cpuIdlePow=new double[1];
	private double[] cpuPeakPow=new double[1];
	/**
	 * Derived per-VM coefficients computed by updateVmPowerValue from the raw figures above.
	 */
	private double[] cpuActiveVm=new double[1];
	private double[] cpuIdleVm=new double[1];

	private int[] nbRam=new int[1];
	private int[] nbChannel=new int[1];
	private double[] ramIdlePow=new double[1];
	private double[] ramReadPow=new double[1];
	private double[] ramWritePow=new double[1];
	private double[] ramThput=new double[1];
	private double[] ramIdleVm=new double[1];
	private double[] ramReadVm=new double[1];
	private double[] ramWriteVm=new double[1];
	private double[] ramThputVm=new double[1];

	private double[] nicIdlePow=new double[1];
	private double[] nicActPow=new double[1];
	private double[] nicThput=new double[1];
	private double[] nicIdleVm=new double[1];
	private double[] nicActVm=new double[1];

	private double[] hddIdlePow=new double[1];
	private double[] hddReadPow=new double[1];
	private double[] hddWritePow=new double[1];
	private double[] hddReadSeekTime=new double[1];
	private double[] hddWriteSeekTime=new double[1];
	private double[] hddReadThput=new double[1];
	private double[] hddWriteThput=new double[1];
	private double[] hddIdleVm=new double[1];
	private double[] hddReadVm=new double[1];
	private double[] hddWriteVm=new double[1];

	private double[] switchDcIdlePow=new double[1];
	private double[] switchDcNbPort=new double[1];
	private double[] switchDcActPow=new double[1];
	private double[] switchRegIdlePow=new double[1];
	private double[] switchRegNbPort=new double[1];
	private double[] switchRegActPow=new double[1];
	private double[] switchDcIdleVm=new double[1];
	private double[] switchDcActVm=new double[1];
	private double[] switchDcNbPortVm=new double[1];
	private double[] switchRegIdleVm=new double[1];
	private double[] switchRegActVm=new double[1];
	private double[] switchRegNbPortVm=new double[1];

	//Attribute for the final result file	
	protected List<Double> resultTimeList;
	/**
	 * Parallel lists that hold one entry per VM per snapshot. Index i of every list describes the
	 * same row of the final CSV.
	 */
	protected List<Vm> vmResultList;
	protected List<Double> cpuVmList;
	protected List<Double> ramVmList;
	protected List<Double> hddVmList;
	protected List<Double> nicVmList;
	protected List<Double> netVmList;
	protected List<Double> diskUseVmList;
	protected List<Integer> nbFileVmList;
	protected List<String> allFileVmList;




	/**
	 * Builds a multi-profile model without file output, because print keeps its default of false.
	 * Per-VM totals stay at length one and are never written.
	 */
	public EnergyInformations(DatacenterHet currentDC, int nbVmPerHost, int nbVmPerDc, int nbVmPerReg, HashMap<Integer, Double[]> profils, HashMap<Integer, Integer> vmProfile) {
		this.currentDC=currentDC;
		this.nbVmHost=nbVmPerHost;
		this.nbVmDc=nbVmPerDc;
		this.nbVmReg=nbVmPerReg;
		this.vmProfile=vmProfile;

		// Set before setPowerValue, although nothing in the power setup reads it.
		this.writingFreq=600;

		//Load all energy parameter
		setPowerValue(profils);

		initResultList();

	}

	/**
	 * Builds a single-profile model from the datacenter's own figures. nbVmDc and nbVmReg are -1
	 * and vmProfile is empty until the caller sets them.
	 */
	public EnergyInformations(DatacenterHet currentDC, int nbVmPerHost) {
		this.currentDC=currentDC;
		this.nbVmHost=nbVmPerHost;
		this.nbVmDc=-1;
		this.nbVmReg=-1;

		this.vmProfile=new HashMap<Integer, Integer>();

		this.writingFreq=600;

		//Load all energy parameter
		setPowerValue();

		initResultList();

	}

	/**
	 * Printing variant. print must be assigned before setVmProfile, because that is what lets
	 * setVmProfile size the per-VM total arrays.
	 */
	public EnergyInformations(DatacenterHet currentDC, int nbVmPerHost, int nbVmPerDc, int nbVmPerReg, HashMap<Integer, Double[]> profils, HashMap<Integer, Integer> vmProfile, boolean print) {
		this.currentDC=currentDC;
		this.nbVmHost=nbVmPerHost;
		this.nbVmDc=nbVmPerDc;
		this.nbVmReg=nbVmPerReg;
		this.vmProfile=vmProfile;


		// The regex matches the first three-characters-shorter prefix of the datacenter name, then
		// word/word, then a final file name ending in csv. That file name is replaced. For
		// example, with name Site01 and path out/Site01x/run/res.csv, the result is
		// out/Site01x/run/EnergyVmSite01.csv. A name shorter than three characters makes substring
		// throw.
		this.AllEnergyInformationFile=currentDC.wayToResult.replaceAll("("+currentDC.getName().substring(0, currentDC.getName().length()-3)+"\\w*/\\w*)/\\w*.csv", "$1/EnergyVm"+currentDC.getName()+".csv");
		this.print=print;
		setVmProfile(vmProfile);
		// The header file is created before the power setup, so it exists even if a later step
		// fails.
		if(print){
			initEnergyVmFile();
		}

		this.writingFreq=600;

		//Load all energy parameter
		setPowerValue(profils);
		 
		initResultList();

	}

	/**
	 * Single-profile printing variant. vmProfile starts empty, so the per-VM totals stay at length
	 * one until setVmProfile is called with the real map.
	 */
	public EnergyInformations(DatacenterHet currentDC, int nbVmPerHost, boolean print) {
		this.currentDC=currentDC;
		this.nbVmHost=nbVmPerHost;
		this.nbVmDc=-1;
		this.nbVmReg=-1;

		this.vmProfile=new HashMap<Integer, Integer>();

		this.AllEnergyInformationFile=currentDC.wayToResult.replaceAll("("+currentDC.getName().substring(0, currentDC.getName().length()-3)+"\\w*/\\w*)/\\w*.csv", "$1/EnergyVm"+currentDC.getName()+".csv");
		this.print=print;
		if(print){
			initEnergyVmFile();
		}

		this.writingFreq=600;

		//Load all energy parameter
		setPowerValue();

		initResultList();

	}



	/**
	 * Allocates empty snapshot buffers. finalPrintEnergyVmfile does the same again after flushing.
	 */
	protected void initResultList() {
		this.resultTimeList=new ArrayList<Double>();
		this.vmResultList=new ArrayList<Vm>();
		this.cpuVmList=new ArrayList<Double>();
		this.ramVmList=new ArrayList<Double>();
		this.hddVmList=new ArrayList<Double>();
		this.nicVmList=new ArrayList<Double>();
		this.netVmList=new ArrayList<Double>();
		this.diskUseVmList=new ArrayList<Double>();
		this.nbFileVmList=new ArrayList<Integer>();
		this.allFileVmList=new ArrayList<String>();		
	}

	//****** Get/Set information about energyCoeff for simple model ******
	//Set static power coeff of all components
	public void setPowerValue() {

		// Single-profile setup: copies the datacenter's figures into index 0. The switch figures
		// are fixed constants rather than values read from currentDC. The node totals are not
		// reset here.
		cpuIdlePow[0]=currentDC.getCpuIdlePow();
		cpuPeakPow[0]=currentDC.getCpuPeakPow();
		cpuNbCore[0]=currentDC.getCpuNbCore();
		nbRam[0]=currentDC.getNbRam();
		nbChannel[0]=currentDC.getNbChannel();
		ramIdlePow[0]=currentDC.getRamIdlePow();
		ramReadPow[0]=currentDC.getRamReadPow();
		ramWritePow[0]=currentDC.getRamWritePow();
		ramThput[0]=currentDC.getRamThput();
		nicIdlePow[0]=currentDC.getNicIdlePow();
		nicActPow[0]=currentDC.getNicActPow();
		nicThput[0]=currentDC.getNicThput();
		hddIdlePow[0]=currentDC.getHddIdlePow();
		hddReadPow[0]=currentDC.getHddReadPow();
		hddWritePow[0]=currentDC.getHddWritePow();
		hddReadSeekTime[0]=currentDC.getHddReadSeekTime();
		hddWriteSeekTime[0]=currentDC.getHddWriteSeekTime();
		hddReadThput[0]=currentDC.getHddReadThput();
		hddWriteThput[0]=currentDC.getHddWriteThput();
		switchDcIdlePow[0]=267;
		switchDcActPow[0]=315;
		switchDcNbPort[0]=32;
		switchRegIdlePow[0]=534;
		switchRegActPow[0]=630;
		switchRegNbPort[0]=64;

		// Derived coefficients depend on every raw figure, so they are recomputed after all of
		// them are loaded.
		updateVmPowerValue();
	}

	//Set static power coeff of all components
	public void setPowerValue(HashMap<Integer,Double[]> profils) {
		// Every array, including the per-profile energy totals, is reallocated to the profile
		// count, which discards earlier values. Keys are used directly as indices, so they must be
		// 0..size-1.
		int profilSize=profils.size();
		cpuIdlePow=new double[profilSize];
		cpuPeakPow=new double[profilSize];
		cpuNbCore=new int[profilSize];
		nbRam=new int[profilSize];
		nbChannel=new int[profilSize];
		ramIdlePow=new double[profilSize];
		ramReadPow=new double[profilSize];
		ramWritePow=new double[profilSize];
		ramThput=new double[profilSize];
		nicIdlePow=new double[profilSize];
		nicActPow=new double[profilSize];
		nicThput=new double[profilSize];
		hddIdlePow=new double[profilSize];
		hddReadPow=new double[profilSize];
		hddWritePow=new double[profilSize];
		hddReadSeekTime=new double[profilSize];
		hddWriteSeekTime=new double[profilSize];
		hddReadThput=new double[profilSize];
		hddWriteThput=new double[profilSize];
		switchDcIdlePow=new double[profilSize];
		switchDcActPow=new double[profilSize];
		switchDcNbPort=new double[profilSize];
		switchRegIdlePow=new double[profilSize];
		switchRegActPow=new double[profilSize];
		switchRegNbPort=new double[profilSize];
		totalNetworkEnergy=new double[profilSize];
		totalRamEnergy=new double[profilSize];
		totalHddEnergy=new double[profilSize];
		totalNicEnergy=new double[profilSize];
		totalCpuEnergy=new double[profilSize];


		for (Integer profileId:profils.keySet()) {
			// Each Double[] is read in a fixed order of 25 values: CPU (3), RAM (6), NIC (3), HDD
			// (7), then switches (6). A shorter array throws ArrayIndexOutOfBoundsException.
			int i=0;
			cpuIdlePow[profileId]=profils.get(profileId)[i];
			i++;
			cpuPeakPow[profileId]=profils.get(profileId)[i];
			i++;
			// Counts arrive as doubles and are floored, so 8.9 becomes 8.
			cpuNbCore[profileId]=(int) Math.floor(profils.get(profileId)[i]);
			i++;
			nbRam[profileId]=(int) Math.floor(profils.get(profileId)[i]);
			i++;
			nbChannel[profileId]=(int) Math.floor(profils.get(profileId)[i]);
			i++;
			ramIdlePow[profileId]=profils.get(profileId)[i];
			i++;
			ramReadPow[profileId]=profils.get(profileId)[i];
			i++;
			ramWritePow[profileId]=profils.get(profileId)[i];
			i++;
			ramThput[profileId]=profils.get(profileId)[i];
			i++;
			nicIdlePow[profileId]=profils.get(profileId)[i];
			i++;
			nicActPow[profileId]=profils.get(profileId)[i];
			i++;
			nicThput[profileId]=profils.get(profileId)[i];
			i++;
			hddIdlePow[profileId]=profils.get(profileId)[i];
			i++;
			hddReadPow[profileId]=profils.get(profileId)[i];
			i++;
			hddWritePow[profileId]=profils.get(profileId)[i];
			i++;
			hddReadSeekTime[profileId]=profils.get(profileId)[i];
			i++;
			hddWriteSeekTime[profileId]=profils.get(profileId)[i];
			i++;
			hddReadThput[profileId]=profils.get(profileId)[i];
			i++;
			hddWriteThput[profileId]=profils.get(profileId)[i];
			i++;
			switchDcIdlePow[profileId]=profils.get(profileId)[i];
			i++;
			switchDcActPow[profileId]=profils.get(profileId)[i];
			i++;
			switchDcNbPort[profileId]=profils.get(profileId)[i];
			i++;
			switchRegIdlePow[profileId]=profils.get(profileId)[i];
			i++;
			switchRegActPow[profileId]=profils.get(profileId)[i];
			i++;
			switchRegNbPort[profileId]=profils.get(profileId)[i];
			i++;

		}

		updateVmPowerValue(profilSize);
		
	}

	/**
	 * Used by the single-profile setup, which always has exactly one profile.
	 */
	public void updateVmPowerValue() {
		this.updateVmPowerValue(1);
	}

	/**
	 * Reallocates every derived array to profileSize and fills it from the raw arrays. The loop
	 * runs over cpuIdlePow.length, so the two lengths must agree.
	 */
	public void updateVmPowerValue(int profileSize) {
		int profileId=0;
		cpuActiveVm=new double[profileSize];
		cpuIdleVm=new double[profileSize];
		ramIdleVm=new double[profileSize];
		ramReadVm=new double[profileSize];
		ramWriteVm=new double[profileSize];
		ramThputVm=new double[profileSize];
		nicIdleVm=new double[profileSize];
		nicActVm=new double[profileSize];
		hddIdleVm=new double[profileSize];
		hddReadVm=new double[profileSize];
		hddWriteVm=new double[profileSize];
		switchDcIdleVm=new double[profileSize];
		switchDcActVm=new double[profileSize];
		switchDcNbPortVm=new double[profileSize];
		switchRegIdleVm=new double[profileSize];
		switchRegActVm=new double[profileSize];
		switchRegNbPortVm=new double[profileSize];


		//Set static coeff of VMs	
		for (profileId=0;profileId<cpuIdlePow.length;profileId++){
			// Idle CPU power is split among the VMs of a host, scaled by the number of cores
			// needed to hold them. With nbVmHost=4, 2 cores and 100 idle: floorDiv(3,2)+1=2, and
			// 2*(100/4)=50.
			cpuIdleVm[profileId]=((Math.floorDiv(nbVmHost-1, cpuNbCore[profileId])+1)*(cpuIdlePow[profileId]/nbVmHost));
			// Dynamic CPU power per core. With peak 200, idle 100 and 2 cores, the result is 50.
			cpuActiveVm[profileId]=(cpuPeakPow[profileId]-cpuIdlePow[profileId])/cpuNbCore[profileId];
			ramIdleVm[profileId]=(ramIdlePow[profileId]*nbRam[profileId])/nbVmHost;
			// RAM read and write values are the extra power over idle across all modules, not
			// divided among VMs. Throughput below scales with the channel count.
			ramReadVm[profileId]=(ramReadPow[profileId]-ramIdlePow[profileId])*nbRam[profileId];
			ramWriteVm[profileId]=(ramWritePow[profileId]-ramIdlePow[profileId])*nbRam[profileId];
			ramThputVm[profileId]=ramThput[profileId]*nbChannel[profileId];
			nicIdleVm[profileId]=nicIdlePow[profileId]/nbVmHost;
			nicActVm[profileId]=nicActPow[profileId]-nicIdlePow[profileId];
			hddIdleVm[profileId]=hddIdlePow[profileId]/nbVmHost;
			hddReadVm[profileId]=hddReadPow[profileId]-hddIdlePow[profileId];
			hddWriteVm[profileId]=hddWritePow[profileId]-hddIdlePow[profileId];
			// Switch idle power is shared by all VMs under that switch, while active power is per
			// port.
			switchDcIdleVm[profileId]=switchDcIdlePow[profileId]/nbVmDc;
			switchDcActVm[profileId]=(switchDcActPow[profileId]-switchDcIdlePow[profileId])/switchDcNbPort[profileId];
			// Ports per VM are rounded up: 32 ports and 10 VMs give ceil(3.2)=4.
			switchDcNbPortVm[profileId]=Math.ceil(switchDcNbPort[profileId]/nbVmDc);
			switchRegIdleVm[profileId]=switchRegIdlePow[profileId]/nbVmReg;
			switchRegActVm[profileId]=(switchRegActPow[profileId]-switchRegIdlePow[profileId])/switchRegNbPort[profileId];
			switchRegNbPortVm[profileId]=Math.ceil(switchRegNbPort[profileId]/nbVmReg);

		}

	}


	//****** Get/Set information about energyCoeff all VMs ******
	public DatacenterHet getCurrentDC() {
		return currentDC;
	}
	public void setCurrentDC(DatacenterHet currentDC) {
		this.currentDC = currentDC;
	}
	public HashMap<Integer, Integer> getVmProfile() {
		return vmProfile;
	}

	/**
	 * Per-VM totals are reallocated, and so zeroed, only when print is true. The constructors rely
	 * on print being assigned first.
	 */
	public void setVmProfile(HashMap<Integer, Integer> vmProfile) {
		this.vmProfile = vmProfile;
		if(print) {
			totalCpuEnergyVm=new double[vmProfile.size()];
			totalNicEnergyVm=new double[vmProfile.size()];
			totalHddEnergyVm=new double[vmProfile.size()];
			totalRamEnergyVm=new double[vmProfile.size()];
			totalNetworkEnergyVm=new double[vmProfile.size()];
		}
	}
	public int getNbVmHost() {
		return nbVmHost;
	}
	/**
	 * Changing any VM count recomputes every derived coefficient across all profiles.
	 */
	public void setNbVmHost(int nbVmHost) {
		this.nbVmHost = nbVmHost;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public int getNbVmDc() {
		return nbVmDc;
	}
	public void setNbVmDc(int nbVmDc) {
		this.nbVmDc = nbVmDc;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public int getNbVmReg() {
		return nbVmReg;
	}
	public void setNbVmReg(int nbVmReg) {
		this.nbVmReg = nbVmReg;
		updateVmPowerValue(cpuIdlePow.length);
	}

	//Static energy of a VM
	public int getCpuNbCore(int vmId) {
		// Per-VM getters unbox vmProfile.get(vmId), so a VM without a mapping throws
		// NullPointerException.
		return cpuNbCore[vmProfile.get(vmId)];
	}
	public void setCpuNbCore(int[] cpuNbCore) {
		this.cpuNbCore = cpuNbCore;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public double getCpuIdlePow(int vmId) {
		return cpuIdlePow[vmProfile.get(vmId)];
	}
	/**
	 * Setters for raw figures trigger a full recompute so that the derived arrays stay consistent
	 * with them.
	 */
	public void setCpuIdlePow(double[] cpuIdlePow) {
		this.cpuIdlePow = cpuIdlePow;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public double getCpuPeakPow(int vmId) {
		return cpuPeakPow[vmProfile.get(vmId)];
	}
	public void setCpuPeakPow(double[] cpuPeakPow) {
		this.cpuPeakPow = cpuPeakPow;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public double getCpuActiveVm(int vmId) {
		return cpuActiveVm[vmProfile.get(vmId)];
	}
	/**
	 * Setters for derived arrays do not recompute. Their values last only until the next
	 * raw-figure or VM-count setter rebuilds the derived arrays.
	 */
	public void setCpuActiveVm(double[] cpuActiveVm) {
		this.cpuActiveVm = cpuActiveVm;
	}
	public double getCpuIdleVm(int vmId) {
		return cpuIdleVm[vmProfile.get(vmId)];
	}
	public void setCpuIdleVm(double[] cpuIdleVm) {
		this.cpuIdleVm = cpuIdleVm;
	}
	public int getNbRam(int vmId) {
		return nbRam[vmProfile.get(vmId)];
	}
	public void setNbRam(int[] nbRam) {
		this.nbRam = nbRam;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public int getNbChannel(int vmId) {
		return nbChannel[vmProfile.get(vmId)];
	}
	public void setNbChannel(int[] nbChannel) {
		this.nbChannel = nbChannel;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public double getRamIdlePow(int vmId) {
		return ramIdlePow[vmProfile.get(vmId)];
	}
	public void setRamIdlePow(double[] ramIdlePow) {
		this.ramIdlePow = ramIdlePow;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public double getRamReadPow(int vmId) {
		return ramReadPow[vmProfile.get(vmId)];
	}
	public void setRamReadPow(double[] ramReadPow) {
		this.ramReadPow = ramReadPow;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public double getRamWritePow(int vmId) {
		return ramWritePow[vmProfile.get(vmId)];
	}
	public void setRamWritePow(double[] ramWritePow) {
		this.ramWritePow = ramWritePow;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public double getRamThput(int vmId) {
		return ramThput[vmProfile.get(vmId)];
	}
	public void setRamThput(double[] ramThput) {
		this.ramThput = ramThput;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public double getRamIdleVm(int vmId) {
		return ramIdleVm[vmProfile.get(vmId)];
	}
	public void setRamIdleVm(double[] ramIdleVm) {
		this.ramIdleVm = ramIdleVm;
	}
	public double getRamReadVm(int vmId) {
		return ramReadVm[vmProfile.get(vmId)];
	}
	public void setRamReadVm(double[] ramReadVm) {
		this.ramReadVm = ramReadVm;
	}
	public double getRamWriteVm(int vmId) {
		return ramWriteVm[vmProfile.get(vmId)];
	}
	public void setRamWriteVm(double[] ramWriteVm) {
		this.ramWriteVm = ramWriteVm;
	}
	public double getRamThputVm(int vmId) {
		return ramThputVm[vmProfile.get(vmId)];
	}
	public void setRamThputVm(double[] ramThputVm) {
		this.ramThputVm = ramThputVm;
	}
	public double getNicIdlePow(int vmId) {
		return nicIdlePow[vmProfile.get(vmId)];
	}
	public void setNicIdlePow(double[] nicIdlePow) {
		this.nicIdlePow = nicIdlePow;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public double getNicActPow(int vmId) {
		return nicActPow[vmProfile.get(vmId)];
	}
	public void setNicActPow(double[] nicActPow) {
		this.nicActPow = nicActPow;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public double getNicThput(int vmId) {
		return nicThput[vmProfile.get(vmId)];
	}
	public void setNicThput(double[] nicThput) {
		this.nicThput = nicThput;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public double getNicIdleVm(int vmId) {
		return nicIdleVm[vmProfile.get(vmId)];
	}
	public void setNicIdleVm(double[] nicIdleVm) {
		this.nicIdleVm = nicIdleVm;
	}
	public double getNicActVm(int vmId) {
		return nicActVm[vmProfile.get(vmId)];
	}
	public void setNicActVm(double[] nicActVm) {
		this.nicActVm = nicActVm;
	}
	public double getHddIdlePow(int vmId) {
		return hddIdlePow[vmProfile.get(vmId)];
	}
	public void setHddIdlePow(double[] hddIdlePow) {
		this.hddIdlePow = hddIdlePow;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public double getHddReadPow(int vmId) {
		return hddReadPow[vmProfile.get(vmId)];
	}
	public void setHddReadPow(double[] hddReadPow) {
		this.hddReadPow = hddReadPow;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public double getHddWritePow(int vmId) {
		return hddWritePow[vmProfile.get(vmId)];
	}
	public void setHddWritePow(double[] hddWritePow) {
		this.hddWritePow = hddWritePow;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public double getHddReadSeekTime(int vmId) {
		return hddReadSeekTime[vmProfile.get(vmId)];
	}
	public void setHddReadSeekTime(double[] hddReadSeekTime) {
		this.hddReadSeekTime = hddReadSeekTime;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public double getHddWriteSeekTime(int vmId) {
		return hddWriteSeekTime[vmProfile.get(vmId)];
	}
	public void setHddWriteSeekTime(double[] hddWriteSeekTime) {
		this.hddWriteSeekTime = hddWriteSeekTime;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public double getHddReadThput(int vmId) {
		return hddReadThput[vmProfile.get(vmId)];
	}
	public void setHddReadThput(double[] hddReadThput) {
		this.hddReadThput = hddReadThput;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public double getHddWriteThput(int vmId) {
		return hddWriteThput[vmProfile.get(vmId)];
	}
	public void setHddWriteThput(double[] hddWriteThput) {
		this.hddWriteThput = hddWriteThput;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public double getHddIdleVm(int vmId) {
		return hddIdleVm[vmProfile.get(vmId)];
	}
	public void setHddIdleVm(double[] hddIdleVm) {
		this.hddIdleVm = hddIdleVm;
	}
	public double getHddReadVm(int vmId) {
		return hddReadVm[vmProfile.get(vmId)];
	}
	public void setHddReadVm(double[] hddReadVm) {
		this.hddReadVm = hddReadVm;
	}
	public double getHddWriteVm(int vmId) {
		return hddWriteVm[vmProfile.get(vmId)];
	}
	public void setHddWriteVm(double[] hddWriteVm) {
		this.hddWriteVm = hddWriteVm;
	}
	public double getSwitchDcIdlePow(int vmId) {
		return switchDcIdlePow[vmProfile.get(vmId)];
	}
	public void setSwitchDcIdlePow(double[] switchDcIdlePow) {
		this.switchDcIdlePow = switchDcIdlePow;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public double getSwitchDcNbPort(int vmId) {
		return switchDcNbPort[vmProfile.get(vmId)];
	}
	public void setSwitchDcNbPort(double[] switchDcNbPort) {
		this.switchDcNbPort = switchDcNbPort;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public double getSwitchDcActPow(int vmId) {
		return switchDcActPow[vmProfile.get(vmId)];
	}
	public void setSwitchDcActPow(double[] switchDcActPow) {
		this.switchDcActPow = switchDcActPow;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public double getSwitchRegIdlePow(int vmId) {
		return switchRegIdlePow[vmProfile.get(vmId)];
	}
	public void setSwitchRegIdlePow(double[] switchRegIdlePow) {
		this.switchRegIdlePow = switchRegIdlePow;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public double getSwitchRegNbPort(int vmId) {
		return switchRegNbPort[vmProfile.get(vmId)];
	}
	public void setSwitchRegNbPort(double[] switchRegNbPort) {
		this.switchRegNbPort = switchRegNbPort;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public double getSwitchRegActPow(int vmId) {
		return switchRegActPow[vmProfile.get(vmId)];
	}
	public void setSwitchRegActPow(double[] switchRegActPow) {
		this.switchRegActPow = switchRegActPow;
		updateVmPowerValue(cpuIdlePow.length);
	}
	public double getSwitchDcIdleVm(int vmId) {
		return switchDcIdleVm[vmProfile.get(vmId)];
	}
	public void setSwitchDcIdleVm(double[] switchDcIdleVm) {
		this.switchDcIdleVm = switchDcIdleVm;
	}
	public double getSwitchDcActVm(int vmId) {
		return switchDcActVm[vmProfile.get(vmId)];
	}
	public void setSwitchDcActVm(double[] switchDcActVm) {
		this.switchDcActVm = switchDcActVm;
	}
	public double getSwitchDcNbPortVm(int vmId) {
		return switchDcNbPortVm[vmProfile.get(vmId)];
	}
	public void setSwitchDcNbPortVm(double[] switchDcNbPortVm) {
		this.switchDcNbPortVm = switchDcNbPortVm;
	}
	public double getSwitchRegIdleVm(int vmId) {
		return switchRegIdleVm[vmProfile.get(vmId)];
	}
	public void setSwitchRegIdleVm(double[] switchRegIdleVm) {
		this.switchRegIdleVm = switchRegIdleVm;
	}
	public double getSwitchRegActVm(int vmId) {
		return switchRegActVm[vmProfile.get(vmId)];
	}
	public void setSwitchRegActVm(double[] switchRegActVm) {
		this.switchRegActVm = switchRegActVm;
	}
	public double getSwitchRegNbPortVm(int vmId) {
		return switchRegNbPortVm[vmProfile.get(vmId)];
	}
	public void setSwitchRegNbPortVm(double[] switchRegNbPortVm) {
		this.switchRegNbPortVm = switchRegNbPortVm;
	}
	public double getVmStaticPower(int vmId) {
		// Sum of the idle shares of CPU, RAM, HDD, NIC and both switch levels. Dynamic terms are
		// left out.
		return getCpuIdleVm(vmId)+getRamIdleVm(vmId)+getHddIdleVm(vmId)+getNicIdleVm(vmId)+getSwitchDcIdleVm(vmId)+getSwitchRegIdleVm(vmId);
	}
	public double getTotalNetworkEnergy(int vmId) {
		return totalNetworkEnergy[vmProfile.get(vmId)];
	}
	public double getTotalNetworkEnergyVm(int vmId) {
		// Read by VM id, unlike the per-profile total above it; only meaningful when print is
		// true.
		return totalNetworkEnergyVm[vmId];
	}

	/**
	 * Overwrites the profile total. With print on, the VM's own total grows by the difference from
	 * the previous profile total, e.g. 10 to 14 adds 4.
	 */
	public void setTotalNetworkEnergy(double newValue, int vmId) {
		if(print) {
			this.totalNetworkEnergyVm[vmId] += (newValue - this.totalNetworkEnergy[vmProfile.get(vmId)]) ;
		}
		this.totalNetworkEnergy[vmProfile.get(vmId)] = newValue;
	}
	/**
	 * Adds the same increment to both the VM's own total (when printing) and its profile's total.
	 */
	public void updateTotalNetworkEnergy(double newValue, int vmId) {
		if(print) {
			this.totalNetworkEnergyVm[vmId] += newValue ;
		}
		this.totalNetworkEnergy[vmProfile.get(vmId)] += newValue;
	}
	public double getTotalCpuEnergy(int vmId) {
		return totalCpuEnergy[vmProfile.get(vmId)];
	}
	public double getTotalCpuEnergyVm(int vmId) {
		return totalCpuEnergyVm[vmId];
	}
	/**
	 * Same difference-then-overwrite pattern as setTotalNetworkEnergy, applied to CPU.
	 */
	public void setTotalCpuEnergy(double newValue, int vmId) {
		if(print) {
			this.totalCpuEnergyVm[vmId] += (newValue - this.totalCpuEnergy[vmProfile.get(vmId)]) ;
		}
		this.totalCpuEnergy[vmProfile.get(vmId)] = newValue;
	}
	public void updateTotalCpuEnergy(double newValue, int vmId) {
		if(print) {
			this.totalCpuEnergyVm[vmId] += newValue ;
		}
		this.totalCpuEnergy[vmProfile.get(vmId)] += newValue;
	}
	public double getTotalRamEnergy(int vmId) {
		return totalRamEnergy[vmProfile.get(vmId)];
	}
	public double getTotalRamEnergyVm(int vmId) {
		return totalRamEnergyVm[vmId];
	}
	/**
	 * RAM variant. The per-VM delta is taken before the profile slot is overwritten, so the order
	 * of these two steps matters.
	 */
	public void setTotalRamEnergy(double newValue, int vmId) {
		if(print) {
			this.totalRamEnergyVm[vmId] += (newValue - this.totalRamEnergy[vmProfile.get(vmId)]) ;
		}
		this.totalRamEnergy[vmProfile.get(vmId)] = newValue;
	}
	public void updateTotalRamEnergy(double newValue, int vmId) {
		if(print) {
			this.totalRamEnergyVm[vmId] += newValue ;
		}
		this.totalRamEnergy[vmProfile.get(vmId)] += newValue;
	}
	public double getTotalHddEnergy(int vmId) {
		return totalHddEnergy[vmProfile.get(vmId)];
	}
	public double getTotalHddEnergyVm(int vmId) {
		return totalHddEnergyVm[vmId];
	}
	/**
	 * HDD variant of the difference-then-overwrite update.
	 */
	public void setTotalHddEnergy(double newValue, int vmId) {
		if(print) {
			this.totalHddEnergyVm[vmId] += (newValue - this.totalHddEnergy[vmProfile.get(vmId)]) ;
		}
		this.totalHddEnergy[vmProfile.get(vmId)] = newValue;
	}
	public void updateTotalHddEnergy(double newValue, int vmId) {
		if(print) {
			this.totalHddEnergyVm[vmId] += newValue ;
		}
		this.totalHddEnergy[vmProfile.get(vmId)] += newValue;
	}
	public double getTotalNicEnergy(int vmId) {
		return totalNicEnergy[vmProfile.get(vmId)];
	}
	public double getTotalNicEnergyVm(int vmId) {
		return totalNicEnergyVm[vmId];
	}
	/**
	 * NIC variant of the difference-then-overwrite update.
	 */
	public void setTotalNicEnergy(double newValue, int vmId) {
		if(print) {
			this.totalNicEnergyVm[vmId] += (newValue - this.totalNicEnergy[vmProfile.get(vmId)]) ;
		}
		this.totalNicEnergy[vmProfile.get(vmId)] = newValue;
	}

	public void updateTotalNicEnergy(double newValue, int vmId) {
		if(print) {
			this.totalNicEnergyVm[vmId] += newValue ;
		}
		this.totalNicEnergy[vmProfile.get(vmId)] += newValue;
	}
	public int getWritingFreq() {
		return writingFreq;
	}
	public void setWritingFreq(int writingFreq) {
		this.writingFreq = writingFreq;
	}


	//********* file information on energy value ******** 	
	protected void initEnergyVmFile(){
		// Writes the header only when the file is absent, so rows from an existing file are kept
		// and later rows are appended after them. I/O errors are printed and otherwise ignored.
		if(print) {
			try {
				File file = new File(this.AllEnergyInformationFile);
				if(!file.exists()) { //If the file doesn't exist, create it
					FinalECfile = new FileWriter(this.AllEnergyInformationFile);				
					FinalECfile.append("DC,ExecTime,Node,SubRegion,Region,Processor,Memory,Disk,NetworkIC,Switch,DiskTot,DiskUsage,NbFile,FileList\n"); // write a header as first line
					FinalECfile.close();// Close the file
				}
			} catch (IOException e) {e.printStackTrace();}
		}
	}
	public boolean printEnergyVmfile(double currentTime) {
		boolean printed=true;
		// && binds tighter than ||, so a snapshot is taken on the first call, or when
		// floor(currentTime) is a multiple of writingFreq and differs from floor(lastWriting).
		// With a frequency of 600, calls at 1200.4 and then 1200.9 take only the first.
		if(print && (Math.floorMod((int) Math.floor(currentTime),this.writingFreq)==0 && (int) Math.floor(currentTime) != Math.floor(lastWriting) || numberWriting==0) ) {
			
			// One row per VM currently in the datacenter. It holds cumulative per-VM energies read
			// by vm.getId(), so those ids must index the per-VM total arrays.
			List<Vm> allVm= this.currentDC.getVmList();
			for(Vm vm:allVm) {
				resultTimeList.add(currentTime);
				vmResultList.add(vm);
				cpuVmList.add(totalCpuEnergyVm[vm.getId()]);
				ramVmList.add(totalRamEnergyVm[vm.getId()]);
				hddVmList.add(totalHddEnergyVm[vm.getId()]);
				nicVmList.add(totalNicEnergyVm[vm.getId()]);
				netVmList.add(totalNetworkEnergyVm[vm.getId()]);
				// Used disk is capacity minus available space.
				diskUseVmList.add(vm.getStorage().getCapacity()-vm.getStorage().getAvailableSpace());
				List<String> fileInVm=vm.getStorage().getFileNameList();
				int nbFile=fileInVm.size();
				String allFile="[";
				// Builds "[a;b;c]": a semicolon follows each name unless that name is the list's
				// last element by reference. An empty list gives "[]".
				for(String nameFile:fileInVm) {
					allFile+=nameFile;
					if(nameFile!=fileInVm.get(nbFile-1)) {
						allFile+=";";
					}
				}
				allFile+="]";
				nbFileVmList.add(nbFile);
				allFileVmList.add(allFile);
			}
			
			// Recording the time and count is what holds back a repeat snapshot in the same time
			// unit and ends the first-call exception.
			lastWriting=currentTime;
			numberWriting++;
			// The result is true whether or not a snapshot was taken.
			return printed;
		}
		else {return printed;}

	}
	public boolean finalPrintEnergyVmfile(){
		// Wall-clock start, used only for the elapsed-time message at the end.
		double time=System.currentTimeMillis();
		boolean printed=true;
		if(print) {


			DecimalFormatSymbols ds = new DecimalFormatSymbols();
			ds.setDecimalSeparator('.'); // you might want to set other symbols here.
			// At most nine fraction digits with '.' as the separator and no grouping, so 12.5
			// gives "12.5" and 3.0 gives "3".
			DecimalFormat dft= new DecimalFormat("####.#########",ds);

			String finalResult="";
			for(int i=0;i<vmResultList.size();i++) {
				Vm vm=vmResultList.get(i);
				int vmId=vm.getId();
				int subReg=vm.getSubRegion();
				int Reg=vm.getRegion();

				double diskTot=vm.getStorage().getCapacity();

				// Disk capacity is read now, while every other value comes from the snapshot
				// buffers.
				finalResult+=currentDC.getName()+","+dft.format(resultTimeList.get(i))+","+vmId+","+subReg+","+Reg+","+dft.format(cpuVmList.get(i))+","+dft.format(ramVmList.get(i))+","+dft.format(hddVmList.get(i))+","+dft.format(nicVmList.get(i))+","+dft.format(netVmList.get(i))+","+dft.format(diskTot)+","+dft.format(diskUseVmList.get(i))+","+nbFileVmList.get(i)+","+allFileVmList.get(i)+"\n";

				// A flush happens when i is a multiple of 5000. The first flush therefore writes
				// only row 0, the next writes rows 1 to 5000, and so on, which bounds the size of
				// the string.
				if(Math.floorMod(i, 5000)==0) {

					try {
						FinalECfile = new FileWriter(this.AllEnergyInformationFile,true);
						FinalECfile.append(finalResult);
						FinalECfile.close();	// Close the file
						printed=true;
						finalResult="";
					} catch (IOException e) {
						e.printStackTrace();
						// The rows of a failed batch stay in finalResult and are written with the
						// next batch.
						printed=false;
					}
				}
			}
			// Write the rows left after the last full batch
			if(!finalResult.isEmpty()) {
				try {
					FinalECfile = new FileWriter(this.AllEnergyInformationFile,true);
					FinalECfile.append(finalResult);
					FinalECfile.close();
					printed=true;
				} catch (IOException e) {
					e.printStackTrace();
					printed=false;
				}
			}
			// Buffers are replaced after the write, so a later call only writes snapshots taken
			// after this one.
			resultTimeList=new ArrayList<Double>();
			vmResultList=new ArrayList<Vm>();
			cpuVmList=new ArrayList<Double>();
			ramVmList=new ArrayList<Double>();
			hddVmList=new ArrayList<Double>();
			nicVmList=new ArrayList<Double>();
			netVmList=new ArrayList<Double>();
			diskUseVmList=new ArrayList<Double>();
			nbFileVmList=new ArrayList<Integer>();
			allFileVmList=new ArrayList<String>();

			// Reports heap in use and total heap in MiB (1048576 bytes), then asks the JVM to
			// collect garbage.
			System.out.println("Used Memory: "+(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/1048576L+"\t Total :" +Runtime.getRuntime().totalMemory()/1048576L);	
			Runtime.getRuntime().gc();  
		}
		// Printed even when print is off. The return value reflects only the last write attempt
		// and is true if nothing was written.
		System.out.println("Print energy cons :"+ (System.currentTimeMillis()-time));
		return printed;
	}


}

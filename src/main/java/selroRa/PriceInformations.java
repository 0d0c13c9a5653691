/*
 * Holds unit prices for each pricing profile and answers them for each VM. Each price kind is an
 * array indexed by profile id, and vmProfile maps a VM id to its profile. Prices are loaded either
 * from one datacenter into slot 0 or from a map of profile rows. Each price getter looks up the
 * VM's profile, then reads that slot.
 */
package selroRa;

import Heterogeneity.DatacenterHet;

import java.util.HashMap;

public class PriceInformations {

	private double[] executionCost = new double[1];

	private double[] perInterRegionBwCost = new double[1];
	private double[] perIntraRegionBwCost = new double[1];
	private double[] perIntraDatacenterBwCost = new double[1];
	private double[] perGBStorageCost = new double[1];
	private double[] perJEnergyCost = new double[1];

	private DatacenterHet currentDC;
	
	/**
	 * The price getters unbox the profile id returned from this map. It must therefore be set, and
	 * it must contain every VM queried.
	 */
	private HashMap<Integer,Integer> vmProfile;

	public PriceInformations(DatacenterHet currentDC, HashMap<Integer, Double[]> profils, HashMap<Integer,Integer> vmProfile ) {
		this.currentDC = currentDC;
		this.vmProfile = vmProfile;
		setPricesValue(profils);
	}
	
	/**
	 * This leaves vmProfile null, so setVmProfile must be called before any price getter. The
	 * arrays keep length 1, so every VM must map to profile 0.
	 */
	public PriceInformations(DatacenterHet currentDC) {
		this.currentDC = currentDC;
		setPricesValue();
	}


	public void setPricesValue() {
		executionCost[0] = currentDC.getExecutionCost();
		perInterRegionBwCost[0] = currentDC.getPerInterRegionBwCost();
		perIntraRegionBwCost[0] = currentDC.getPerIntraRegionBwCost();
		perIntraDatacenterBwCost[0] = currentDC.getPerIntraDatacenterBwCost();
		perGBStorageCost[0] = currentDC.getPerGBStorageCost();
		// The energy price is fixed here rather than read from the datacenter.
		perJEnergyCost[0] = 4.408e-08;
	}
	
	/**
	 * Arrays are sized by the profile count and indexed by profile id, so the keys must be exactly
	 * 0 to size-1. For example, keys {0, 2} give length 2, and slot 2 is out of range. Each row
	 * needs six values, in the order execution, inter-region, intra-region, intra-datacenter,
	 * storage, energy.
	 */
	public void setPricesValue(HashMap<Integer, Double[]> profils) {
		int profilSize = profils.size();
		executionCost  = new double[profilSize];
		perInterRegionBwCost  = new double[profilSize];
		perIntraRegionBwCost  = new double[profilSize];
		perIntraDatacenterBwCost  = new double[profilSize];
		perGBStorageCost  = new double[profilSize];
		perJEnergyCost  = new double[profilSize];
		
		for (Integer profileId : profils.keySet()) {
			int i = 0;
			executionCost[profileId] = profils.get(profileId)[i];
			i++;
			perInterRegionBwCost[profileId] = profils.get(profileId)[i];
			i++;
			perIntraRegionBwCost[profileId] = profils.get(profileId)[i];
			i++;
			perIntraDatacenterBwCost[profileId] = profils.get(profileId)[i];
			i++;
			perGBStorageCost[profileId] = profils.get(profileId)[i];
			i++;
			perJEnergyCost[profileId] = profils.get(profileId)[i];
			i++;
		}
	}

	
	/**
	 * @return the vmProfile
	 */
	public HashMap<Integer, Integer> getVmProfile() {
		return vmProfile;
	}

	/**
	 * @param vmProfile the vmProfile to set
	 */
	public void setVmProfile(HashMap<Integer, Integer> vmProfile) {
		this.vmProfile = vmProfile;
	}

	public double getPerInterRegionBwCost(int vmId) {
		return perInterRegionBwCost[vmProfile.get(vmId)];
	}

	/**
	 * Each setter replaces a whole array, which must cover every profile id in vmProfile.
	 */
	public void setPerInterRegionBwCost(double[] perInterRegionBwCost) {
		this.perInterRegionBwCost = perInterRegionBwCost;
	}

	public double getPerIntraRegionBwCost(int vmId) {
		return perIntraRegionBwCost[vmProfile.get(vmId)];
	}

	public void setPerIntraRegionBwCost(double[] perIntraRegionBwCost) {
		this.perIntraRegionBwCost = perIntraRegionBwCost;
	}

	public double getPerIntraDatacenterBwCost(int vmId) {
		return perIntraDatacenterBwCost[vmProfile.get(vmId)];
	}

	public void setPerIntraDatacenterBwCost(double[] perIntraDatacenterBwCost) {
		this.perIntraDatacenterBwCost = perIntraDatacenterBwCost;
	}

	public double getPerGBStorageCost(int vmId) {
		return perGBStorageCost[vmProfile.get(vmId)];
	}

	public void setPerGBStorageCost(double[] perGBStorageCost) {
		this.perGBStorageCost = perGBStorageCost;
	}

	public double getExecutionCost(int vmId) {
		return executionCost[vmProfile.get(vmId)];
	}

	public void setExecutionCost(double[] executionCost) {
		this.executionCost = executionCost;
	}

	public double getPerJEnergyCost(int vmId) {
		return perJEnergyCost[vmProfile.get(vmId)];
	}

	public void setPerJEnergyCost(double[] perJEnergyCost) {
		this.perJEnergyCost = perJEnergyCost;
	}

}

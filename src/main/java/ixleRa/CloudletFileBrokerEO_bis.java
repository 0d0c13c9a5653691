/*
 * Builds the submission workload for a CloudSim run: each cloudlet gets one required file and a
 * drawn submission time, and is scheduled as its own CLOUDLET_SUBMIT event to its user broker.
 * submitCloudlet and submitFiles must be called before the simulation starts, since startEntity
 * reads both lists. Before the main batch, startEntity can emit extra cloudlets of length 500 at
 * each time unit below startingTime, reading files picked round robin. Tag 309 requests are
 * answered with the cloudlet count, and tag 306 goes to each broker at start.
 */
package ixleRa;

import java.util.ArrayList;
import java.util.List;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.UtilizationModelFull;
import org.cloudbus.cloudsim.core.CloudSimTags;
import org.cloudbus.cloudsim.core.SimEntity;
import org.cloudbus.cloudsim.core.SimEvent;
import org.cloudbus.cloudsim.distributions.ContinuousDistribution;
import org.cloudbus.cloudsim.distributions.ExponentialDistr;
import org.cloudbus.cloudsim.distributions.GammaDistr;
import org.cloudbus.cloudsim.distributions.LognormalDistr;
import org.cloudbus.cloudsim.distributions.LomaxDistribution;
import org.cloudbus.cloudsim.distributions.ParetoDistr;
import org.cloudbus.cloudsim.distributions.UniformDistr;
import org.cloudbus.cloudsim.distributions.WeibullDistr;

import setup.CloudletForFile;
import setup.ZipfDistr;

public class CloudletFileBrokerEO_bis extends SimEntity{
	
	/**
	 * Set by submitCloudlet and extended by addCloudlet; the extra cloudlets made in startEntity
	 * are not added, so the tag 309 answer leaves them out.
	 */
	private List<CloudletForFile> cloudletList;
	private List<File> fileList;
	/**
	 * Running sum of cloudlet lengths, only logged at shutdown.
	 */
	private int mipsTotal = 0;
	private ContinuousDistribution rngCloudlet;
	/**
	 * Sampled and floored to a fileList index, so its values must stay in [0, fileList.size()).
	 */
	private ContinuousDistribution rngFile;
	/**
	 * Bound on accepted submission times; each startEntity call adds startingTime to it.
	 */
	private int maxSubmissionTime=0;
	private int nbFile=0;
	private boolean isReverse = false;
	private double time_send;
	/**
	 * Time units 1 to startingTime-1 get extra cloudlets and every drawn time is offset by it; the
	 * default of 1 yields none.
	 */
	private int startingTime;
	private double propIntro;

	
	/**
	 * Defaults: a 3000-unit window, 30 files drawn uniformly, no extra cloudlets and no reversal.
	 */
	public CloudletFileBrokerEO_bis(String name) {
		super(name);
		maxSubmissionTime=3000;
		this.rngCloudlet = new UniformDistr(0,maxSubmissionTime);
		nbFile=30;
		this.rngFile = new UniformDistr(0,nbFile);
		this.startingTime=1;
		this.propIntro=1.0;
	}
	
	public CloudletFileBrokerEO_bis(String name,int tempsMaxSoumission,int nbFile) {
		super(name);
		maxSubmissionTime=tempsMaxSoumission;
		this.rngCloudlet = new UniformDistr(0,maxSubmissionTime);
		this.nbFile=nbFile;
		this.rngFile = new UniformDistr(0,nbFile);
		this.startingTime=1;
		this.propIntro=1.0;
	}
	
	/**
	 * Constructor of CloudletBroker
	 * @param name name of the entity
	 * @param tempsMaxSoumission last moment when a cloudlet can be submitted (otherwise override distribution)
	 * @param nbFile number of files in order to create the file broker
	 * @param reverse a boolean that mirrors the submission times of cloudlets towards the end of the submission window
	 */
	public CloudletFileBrokerEO_bis(String name,int tempsMaxSoumission,int nbFile,boolean reverse) {
		super(name);
		maxSubmissionTime=tempsMaxSoumission;
		this.rngCloudlet = new UniformDistr(0,maxSubmissionTime);
		this.nbFile=nbFile;
		this.rngFile = new UniformDistr(0,nbFile);
		this.isReverse=reverse;
		this.startingTime=1;
		this.propIntro=1.0;
	}

	@Override
	public void startEntity() {
		int chosenValue = 0;
		int ClId = cloudletList.size();
		UtilizationModelFull UM = new UtilizationModelFull();
		List<Integer> brIds = getBrokerIds();
		List<Integer> vmIds = getVmIds();
		int sendsBefore3600 = 0;
		// introduction du fichier et d'un cloudlet en charge de copier le fichier au broker à chaque unité de temps
		
		for(int j = 1; j< this.startingTime; j++) {
			// Count per unit is max(1, round(cloudlets × propIntro / window)) on the unshifted
			// window: 9000 cloudlets with propIntro 0.5 and a window of 3000 give round(1.5)=2.
			// Files, users and VMs are chosen by id modulo their list sizes, so none of those
			// lists may be empty when startingTime exceeds 1.
			for(int clIntro = 0; clIntro<Math.max(1,Math.round((this.cloudletList.size()*propIntro)/maxSubmissionTime)); clIntro++) {
					//introduction d'un fichier et d'un cloudlet de lecture associé
					File chosenFile = fileList.get(ClId % fileList.size());
					CloudletForFile cloudletIntro = new CloudletForFile(ClId, 500, 1, chosenFile.getSize(),chosenFile.getSize(),UM,UM,UM);
					cloudletIntro.setUserId(brIds.get(ClId % brIds.size()));
					cloudletIntro.setVmId(vmIds.get(ClId % vmIds.size()));
					cloudletIntro.addRequiredFile(chosenFile.getName());
					schedule(cloudletIntro.getUserId(),j,CloudSimTags.CLOUDLET_SUBMIT,cloudletIntro);
					ClId++;
				
			}
		}
		
		
		// Placed after the extra-cloudlet loop so that loop sees the unshifted window; the shift
		// lets a sample up to the original window end pass the check below once offset.
		this.maxSubmissionTime += this.startingTime;
		for(CloudletForFile cloudlet : cloudletList) {
			//file
			
			chosenValue = (int)Math.floor(rngFile.sample());

			// Rounding down keeps the default uniform draw over [0,nbFile) below nbFile.
			File chosenFile = fileList.get(chosenValue);
			
			cloudlet.addRequiredFile(chosenFile.getName());
			cloudlet.setCloudletFileSize(chosenFile.getSize());
			
			//temps
			this.time_send=-1.0;
			// Rejection sampling: redraws until the offset time is inside [0, maxSubmissionTime];
			// a distribution with no mass there never exits.
			while(time_send<0 || time_send>this.maxSubmissionTime){
				this.time_send=this.startingTime+this.rngCloudlet.sample();
			}
			// Reflects the time within the window: an original window of 1000 and startingTime 5
			// give a bound of 1005, so a time of 205 becomes 1005 - 205 + 5 = 805.
			if(this.isReverse) {
				this.time_send = this.maxSubmissionTime - this.time_send+this.startingTime;
			}
			// Counted before scheduling and printed to standard output once the loop ends.
			if(this.time_send<3600) {
				sendsBefore3600++;
			}
			// The unrounded time is the delay, so each event carries a single cloudlet.
			schedule(cloudlet.getUserId(),this.time_send,CloudSimTags.CLOUDLET_SUBMIT,cloudlet);
		}
		System.out.println(sendsBefore3600);
		
		// Every distinct user id gets tag 306 with this entity's id at delay 0.
		for(Integer bkId : brIds) {
			schedule(bkId,0,306,getId());
		}
		
	}

	/**
	 * Answers tag 309, whose data must be an Integer broker id, and ignores any other tag.
	 */
	@Override
	public void processEvent(SimEvent ev) {
		if (ev == null) {
			Log.printLine(getName() + ".processOtherEvent(): " + "Error - an event is null.");
		}

		switch (ev.getTag()) {
		case 309:
			int idBorker = (int) ev.getData();
			cloudletInformations(idBorker);
			break;
		
		default:
			return;
		}



	}

	@Override
	public void shutdownEntity() {
		Log.printLine("mips total = "+mipsTotal);

	}
	
	/**
	 * Keeps the caller's list itself and recomputes mipsTotal from it, so addCloudlet appends into
	 * that same list.
	 */
	public void submitCloudlet(List<CloudletForFile> cloudletList) {
		this.cloudletList = cloudletList;
		this.mipsTotal = 0;
		for(CloudletForFile cloudlet : cloudletList) {
			this.mipsTotal+=cloudlet.getCloudletLength();
		}
		
	}
	/**
	 * Requires submitCloudlet first. Times are sampled without the startingTime offset, mirrored
	 * as maxSubmissionTime minus the time, and checked against the bound as it is now, shifted if
	 * startEntity has run. Delays count from the clock at the call.
	 */
	public void addCloudlet(List<CloudletForFile> cloudletList) {
		int chosenValue = 0;
		for(CloudletForFile cloudlet : cloudletList) {
			this.cloudletList.add(cloudlet);
			this.mipsTotal+=cloudlet.getCloudletLength();
			
			chosenValue = (int)Math.floor(rngFile.sample());
			File chosenFile = fileList.get(chosenValue);
			cloudlet.addRequiredFile(chosenFile.getName());
			cloudlet.setCloudletFileSize(chosenFile.getSize());
			
			this.time_send=-1.0;
			while(time_send<0 || time_send>this.maxSubmissionTime){
				this.time_send=this.rngCloudlet.sample();
			}
			if(this.isReverse) {
				this.time_send = this.maxSubmissionTime - this.time_send;
			}
			schedule(cloudlet.getUserId(),this.time_send,CloudSimTags.CLOUDLET_SUBMIT,cloudlet);
		}
	}
	
	/**
	 * Replies with tag 309 carrying the current cloudlet count, at delay 0.
	 */
	public void cloudletInformations(int idBroker) {
		schedule(idBroker,0,309,cloudletList.size());
	}
	
	public List<CloudletForFile> getCloudletList(){
		return this.cloudletList;
	}
	
	/**
	 * Must precede startEntity; drawn file indexes and round-robin picks both read this list.
	 */
	public void submitFiles(List<File> fileList) {
		this.fileList = fileList;
	}
	
	public List<File> getFileList(){
		return this.fileList;
	}
	
	public void setCloudletDistrib(String distrib, int ... param) {
		this.rngCloudlet = setDistrib(distrib,param);
		
	}
	
	/**
	 * Accepts any ContinuousDistribution for submission times; out-of-window samples are still
	 * redrawn.
	 */
	public <D extends ContinuousDistribution> void setCustomCloudletDistrib(D distrib) {
		this.rngCloudlet = distrib;
		
	}
	
	/**
	 * Choose a distribution whose floored samples are valid fileList indexes, such as UniformDistr
	 * over 0 and the file count.
	 */
	public void setFileDistrib(String distrib, int ... param) {
		this.rngFile = setDistrib(distrib,param);
	}
	
	/**
	 * Read only by startEntity, so it must be set before the simulation starts.
	 */
	public void setStartingTime(int startingTime) {
		this.startingTime =startingTime;
	}
	
	public int getStartingTime() {
		return this.startingTime;
	}
	
	public void setPropIntro(double propIntro) {
		this.propIntro = propIntro;
	}
	
	public double getPropIntro() {
		return this.propIntro;
	}
	public int getMaxSubmissionTime() {
		return maxSubmissionTime;
	}

	/**
	 * Overrides the bound, including any shift startEntity has already added.
	 */
	public void setMaxSubmissionTime(int maxSubmissionTime) {
		this.maxSubmissionTime = maxSubmissionTime;
	}

	public boolean isReverse() {
		return this.isReverse;
	}

	public void setReverse(boolean isReverse) {
		this.isReverse = isReverse;
	}


    
    /**
	 * A Method to generate the desired Distribution according to the input distribution
	 * @param distrib name of the chosen distribution
	 * @param param parameters of the Distribution that has to be generated
	 * @return A ContinousDistribution of the specified distribution
	 */
	private ContinuousDistribution setDistrib(String distrib,int ... param) {
		// Needs one int for ExponentialDistr, three for LomaxDistribution and two for the rest;
		// too few throw on array access. An unknown name prints a message and returns
		// UniformDistr(0, maxSubmissionTime) with the current bound.
		switch(distrib) {
			case "UniformDistr":
				return new UniformDistr(param[0],param[1]);
			case "ExponentialDistr":
				return new ExponentialDistr(param[0]);
			case "ParetoDistr":
				return new ParetoDistr(param[0],param[1]);
			case "GammaDistr":
				return new GammaDistr(param[0],param[1]);
			case "LognormalDistr":
				return new LognormalDistr(param[0],param[1]);
			case "WeibullDistr":
				return new WeibullDistr(param[0],param[1]);
			case "LomaxDistribution":
				return new LomaxDistribution(param[0],param[1],param[2]);
			case "ZipfDistr":
				return new ZipfDistr(param[0],param[1]);
			default:
				System.out.println("Distribution that do not exist : you should refer to cloudsim distributions");
				return new UniformDistr(0,this.maxSubmissionTime);
		}
	}
	
	
	/**
	 * Distinct user ids in first-seen order, used as round-robin owners and as tag 306 recipients.
	 */
	private List<Integer> getBrokerIds(){
		List<Integer> ids = new ArrayList<Integer>();
		for(CloudletForFile cl : this.cloudletList) {
			if(!ids.contains(cl.getUserId())) {
				ids.add(cl.getUserId());
			}
		}
		return ids;
	}
	
	/**
	 * Distinct VM ids in first-seen order, cycled through by the extra cloudlets.
	 */
	private List<Integer> getVmIds(){
		List<Integer> ids = new ArrayList<Integer>();
		for(CloudletForFile cl : this.cloudletList) {
			if(!ids.contains(cl.getVmId())) {
				ids.add(cl.getVmId());
			}
		}
		return ids;
	}

	
}

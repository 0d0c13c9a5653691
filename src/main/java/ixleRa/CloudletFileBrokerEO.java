/*
 * Builds the submission workload for a CloudSim run: each cloudlet gets one required file and a
 * drawn submission time, then is scheduled as CLOUDLET_SUBMIT to its user broker. submitCloudlet
 * and submitFiles must be called before the simulation starts, because startEntity reads both
 * lists. Before the main batch, startEntity can emit extra cloudlets of length 500 at each time
 * unit below startingTime, each reading one file picked round robin. Cloudlets of one user whose
 * truncated times match travel together as a single list per event. Tag 309 requests are answered
 * with the cloudlet count.
 */
package ixleRa;

import java.util.ArrayList;
import java.util.HashMap;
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

public class CloudletFileBrokerEO extends SimEntity{
	
	/**
	 * Set by submitCloudlet and extended by addCloudlet; the extra cloudlets built in startEntity
	 * are not added here, so the tag 309 answer does not count them.
	 */
	private List<CloudletForFile> cloudletList;
	private List<File> fileList;
	/**
	 * Sum of cloudlet lengths, reset by submitCloudlet, increased by addCloudlet and only logged
	 * at shutdown.
	 */
	private int mipsTotal = 0;
	private ContinuousDistribution rngCloudlet;
	/**
	 * Each sample is floored into a fileList index, so its values must stay in [0,
	 * fileList.size()) or the lookup throws.
	 */
	private ContinuousDistribution rngFile;
	/**
	 * Upper bound on accepted submission times; every startEntity call adds startingTime to it, so
	 * getMaxSubmissionTime returns the shifted value afterwards.
	 */
	private int maxSubmissionTime=0;
	/**
	 * Used only to build the default file distribution, so it must not exceed the number of
	 * submitted files.
	 */
	private int nbFile=0;
	private boolean isReverse = false;
	/**
	 * Scratch value shared by startEntity and addCloudlet for the time being drawn; nothing
	 * carries over between cloudlets.
	 */
	private double time_send;
	/**
	 * Time units 1 to startingTime-1 receive the extra cloudlets, and each drawn time is offset by
	 * this value; the default of 1 yields no extra cloudlets.
	 */
	private int startingTime;
	private double propIntro;

	
	/**
	 * Defaults: a window of 3000 time units, 30 files drawn uniformly, no extra cloudlets and no
	 * reversal.
	 */
	public CloudletFileBrokerEO(String name) {
		super(name);
		maxSubmissionTime=3000;
		this.rngCloudlet = new UniformDistr(0,maxSubmissionTime);
		nbFile=30;
		this.rngFile = new UniformDistr(0,nbFile);
		this.startingTime=1;
		this.propIntro=1.0;
	}
	
	public CloudletFileBrokerEO(String name,int tempsMaxSoumission,int nbFile) {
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
	public CloudletFileBrokerEO(String name,int tempsMaxSoumission,int nbFile,boolean reverse) {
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
			// Extra cloudlets per unit are round(cloudlet count × propIntro / window) with a floor
			// of one: 6000 cloudlets, propIntro 1.0 and a window of 3000 give 2, while 1000
			// cloudlets give round(0.33)=0, raised to 1. Ids continue after the submitted
			// cloudlets, and file, user and VM are picked by id modulo each list size, so all
			// three lists must be non-empty when startingTime exceeds 1.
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
		
		
		// Must follow the loop above so the extra-cloudlet count uses the unshifted window; with
		// the shift, a sample up to the original window end still passes the check below once
		// startingTime is added.
		this.maxSubmissionTime += this.startingTime;
		HashMap<Integer,HashMap<Double,List<CloudletForFile>>> time_cl = new HashMap <Integer,HashMap<Double,List<CloudletForFile>>>();
		
		for(CloudletForFile cloudlet : cloudletList) {
			//file
			
			chosenValue = (int)Math.floor(rngFile.sample());

			// The sample is rounded down, so the default uniform draw over [0,nbFile) gives an
			// index from 0 to nbFile-1.
			File chosenFile = fileList.get(chosenValue);
			
			cloudlet.addRequiredFile(chosenFile.getName());
			cloudlet.setCloudletFileSize(chosenFile.getSize());
			
			//temps
			this.time_send=-1.0;
			// Redraws until the offset sample lies in [0, maxSubmissionTime]; a distribution with
			// no mass there keeps this loop running forever.
			while(time_send<0 || time_send>this.maxSubmissionTime){
				this.time_send=this.startingTime+this.rngCloudlet.sample();
			}
			if(this.isReverse) {
				// Mirrors the time inside the window: with startingTime 1 and an original window
				// of 3000 the bound is 3001, so a drawn time of 101 becomes 3001 - 101 + 1 = 2901.
				this.time_send = this.maxSubmissionTime - this.time_send+this.startingTime;
			}
			// Counted before truncation and printed to standard output once scheduling ends.
			if(this.time_send<3600) {
				sendsBefore3600++;
			}
			
			// Math.round returns a long, so dividing by 10 is integer division and the fraction is
			// dropped: 101.37 gives 1014 / 10 = 101, stored as 101.0.
			this.time_send = Math.round(this.time_send*10)/10;
			
			// Groups by user, then by time, so each user receives one event per distinct time
			// rather than one per cloudlet.
			if(!time_cl.containsKey(cloudlet.getUserId())) {
				time_cl.put(cloudlet.getUserId(),new HashMap<Double,List<CloudletForFile>>());
			}
			if(!time_cl.get(cloudlet.getUserId()).containsKey(this.time_send)) {
				time_cl.get(cloudlet.getUserId()).put(this.time_send, new ArrayList<CloudletForFile>());
			}
			time_cl.get(cloudlet.getUserId()).get(this.time_send).add(cloudlet);

		}
		
		for(int userId : time_cl.keySet()) {
			for(double time : time_cl.get(userId).keySet()) {

				// The delay counts from the clock when startEntity runs, and the event data is the
				// whole list for that user and time.
				schedule(userId,time,CloudSimTags.CLOUDLET_SUBMIT,time_cl.get(userId).get(time));
			}
		}
		
		System.out.println(sendsBefore3600);
		
		// Every distinct user id receives tag 306 with this entity's id, at delay 0.
		for(Integer bkId : brIds) {
			schedule(bkId,0,306,getId());
		}
		
	}

	/**
	 * Only tag 309 is handled; its data must be an Integer holding the broker id to answer, and
	 * any other tag is ignored.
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
	 * Keeps the caller's list itself, so later addCloudlet calls append into that same list, and
	 * recomputes mipsTotal from scratch.
	 */
	public void submitCloudlet(List<CloudletForFile> cloudletList) {
		this.cloudletList = cloudletList;
		this.mipsTotal = 0;
		for(CloudletForFile cloudlet : cloudletList) {
			this.mipsTotal+=cloudlet.getCloudletLength();
		}
		
	}
	/**
	 * Must follow submitCloudlet, and the held list must accept adds. Times are drawn without the
	 * startingTime offset, mirrored as maxSubmissionTime minus the time, and checked against the
	 * bound as it stands now, already shifted if startEntity has run. They are truncated and
	 * grouped per user and time as at start, with delays counting from the clock at the call.
	 */
	public void addCloudlet(List<CloudletForFile> cloudletList) {
		HashMap<Integer,HashMap<Double,List<CloudletForFile>>> time_cl = new HashMap <Integer,HashMap<Double,List<CloudletForFile>>>();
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
			this.time_send = Math.round(this.time_send*10)/10;
			
			if(!time_cl.containsKey(cloudlet.getUserId())) {
				time_cl.put(cloudlet.getUserId(),new HashMap<Double,List<CloudletForFile>>());
			}
			if(!time_cl.get(cloudlet.getUserId()).containsKey(this.time_send)) {
				time_cl.get(cloudlet.getUserId()).put(this.time_send, new ArrayList<CloudletForFile>());
			}
			time_cl.get(cloudlet.getUserId()).get(this.time_send).add(cloudlet);
		}
		
		for(int userId : time_cl.keySet()) {
			for(double time : time_cl.get(userId).keySet()) {

				schedule(userId,time,CloudSimTags.CLOUDLET_SUBMIT,time_cl.get(userId).get(time));
			}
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
	 * Must be called before startEntity; both the drawn file indexes and the round-robin picks
	 * read this list.
	 */
	public void submitFiles(List<File> fileList) {
		this.fileList = fileList;
	}
	
	public List<File> getFileList(){
		return this.fileList;
	}
	
	/**
	 * Replaces the submission-time distribution by name; setDistrib lists the names and parameter
	 * counts.
	 */
	public void setCloudletDistrib(String distrib, int ... param) {
		this.rngCloudlet = setDistrib(distrib,param);
		
	}
	
	/**
	 * Any ContinuousDistribution is accepted; its samples are still redrawn when they fall outside
	 * the window.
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
	 * Overrides the bound, including any shift startEntity has already added; later addCloudlet
	 * calls use the new value as is.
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
		// ExponentialDistr takes one int, LomaxDistribution three and the rest two; too few values
		// throw on array access. An unknown name prints a message and returns UniformDistr(0,
		// maxSubmissionTime) with the bound as it stands at the call.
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
	 * Distinct user ids in first-seen order; the contains check makes this quadratic in the
	 * cloudlet count.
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

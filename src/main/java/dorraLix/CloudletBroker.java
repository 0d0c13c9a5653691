package dorraLix;

import java.util.List;
import java.util.Random;

import org.cloudbus.cloudsim.Cloudlet;
import org.cloudbus.cloudsim.Log;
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
import org.cloudbus.cloudsim.distributions.ZipfDistr;

/**
 * The class CloudletBroker schedules the submission of a list of cloudlets
 * over a bounded period of time.
 */
public class CloudletBroker extends SimEntity {
	
	/** List of cloudlets that will be sent by the broker. */
	private  List<Cloudlet> cloudletList;

	/** Keep track of the sum of the MI characterizing all the cloudlets sent to the broker **/
	private double mipsTotal = 0.0;
	
	/**the cloudlet will be sent over a period of time controlled by the broker**/
	private int  maxSubmissionTime  =0;
	
	/* An object to generate random variates from different statistical distributions*/
	private ContinuousDistribution rng;
	
	/* If true, the random sending times are mirrored within the submission period*/
	private boolean isReverse = false;
	
	private   double time_send;
	/**
	 * Creates a new CloudletBroker object.
	 * @param name name to be associated with this entity
	 * @pre name != null
	 * @post $none
	 */
	public CloudletBroker(String name) {
		super(name);
		this.maxSubmissionTime=3000;
		// The default distribution spans the whole submission period, 0 to 3000.
		this.rng = new    UniformDistr(0.0  , maxSubmissionTime); //by default, uniform distribution
	}
	
	public CloudletBroker(String name,int tempsMaxSoumission) {
		super(name);
		this.maxSubmissionTime=tempsMaxSoumission;
		this.rng = new    UniformDistr(0.0  , maxSubmissionTime); //by default, uniform distribution
	}
	
	public CloudletBroker(String name,int tempsMaxSoumission,boolean reverse) {
		super(name);
		this.maxSubmissionTime=tempsMaxSoumission;
		this.rng = new    UniformDistr(0.0  , maxSubmissionTime); //by default, uniform distribution
		this.isReverse=reverse;
	}

	@Override
	public void startEntity() {
		int i=0;
		// The first maxSubmissionTime cloudlets go out one per time unit at delays 0, 1, 2, ...;
		// only the rest take random delays.
		for (Cloudlet cloudlet : cloudletList) {
			if (i<maxSubmissionTime) {
				// Delays are relative to the current simulation clock, and the cloudlet's owner
				// receives the CLOUDLET_SUBMIT event.
				schedule(cloudlet.getUserId(), i, CloudSimTags.CLOUDLET_SUBMIT, cloudlet);
				i++; 
			}
			else {
				// A sample above the period is replaced by a uniform draw in [0,
				// maxSubmissionTime], so every delay ends up within the period.
				time_send=rng.sample();
				if( time_send>maxSubmissionTime)
					time_send= UniformDistr.sample(new Random(),0.0,  maxSubmissionTime);
				// Mirroring maps a delay t to maxSubmissionTime - t; with a 3000 period, a sample
				// of 100 becomes 2900.
				if(isReverse)
					time_send=maxSubmissionTime-time_send;
				// Distributions with negative support, or mirroring, could give a negative delay;
				// it is clamped to 0.
				if( time_send<0)
					time_send=0;
				schedule(cloudlet.getUserId(), time_send, CloudSimTags.CLOUDLET_SUBMIT, cloudlet);
			}
		} 
	}
	
	@Override
	public void processEvent(SimEvent ev) {		
		// The broker only schedules events at start and handles none sent to it.
		Log.printLine(getName() + ": unknown event type");
	}
	
	@Override
	public void shutdownEntity() {
		Log.printLine("mips total = "+mipsTotal);
	}
	
	
	/**
	 * Stores the list of cloudlets to send and sums their lengths.
	 * @param cloudletList
	 */
	public void submitCloudlet(List<Cloudlet> cloudletList) {
		this.cloudletList = cloudletList;
		
		// The total is reset so that a second call does not add to the lengths of an earlier list.
		this.mipsTotal = 0.;
		for (Cloudlet cloudlet : cloudletList) {
			this.mipsTotal += cloudlet.getCloudletLength();
		}

	}
	
	/**
	 * Gets the list of cloudlets submitted to the broker.
	 * 
	 * @return the list of cloudlets
	 */
	public List<Cloudlet> getCloudletList() {
		return cloudletList;
	}
	
	
	/**
	 * Set the statistic distribution use by the broker to emit the cloudlets
	 */
	public void setDistrib(String distrib, int ... param) {
		
		// Parameters are read by position; too few values for the chosen distribution throw
		// ArrayIndexOutOfBoundsException.
		switch(distrib) {
			case("UniformDistr"):
			    this.rng = new UniformDistr(param[0] , param[1]);
				break;
				
			case("ExponentialDistr"):
				this.rng = new ExponentialDistr(param[0]);
				break;
				
			case("GammaDistr"):
				this.rng = new GammaDistr(param[0] , param[1]); 
				break;
				
			case("LomaxDistribution"):
				this.rng = new LomaxDistribution(param[0] , param[1] , param[2]);
				break;
				
			case("ParetoDistr"):
				this.rng = new ParetoDistr(param[0] , param[1]); 
				break;	
				
			case("WeibullDistr"):
				this.rng = new WeibullDistr(param[0] , param[1]); 
				break;
				
			case("ZipfDistr"):
				this.rng = new ZipfDistr(param[0] , param[1]); 
				break;
				
			case("LognormalDistr"):
				this.rng = new LognormalDistr(param[0] , param[1]); 
				break;
			// An unknown name keeps the current distribution.
			default:
				System.out.println("Distribution that do not exist : you should refer to cloudsim distributions");

		}
	}

	/**
	 * Return the total of MIPS sent by the broker
	 * @return double
	 */
	public double getTotalMips() {
		return this.mipsTotal;
	}
	
}

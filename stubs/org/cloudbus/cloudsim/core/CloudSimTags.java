// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim.core;

/** Event tags. The project's own tags are 300 to 310, so none here lies in that range. */
public class CloudSimTags {
	public static final int END_OF_SIMULATION = -1;
	public static final int FALSE = 0;
	public static final int TRUE = 1;
	public static final int RESOURCE_CHARACTERISTICS = 6;
	public static final int RESOURCE_CHARACTERISTICS_REQUEST = 15;
	public static final int CLOUDLET_RETURN = 20;
	public static final int CLOUDLET_SUBMIT = 21;
	public static final int CLOUDLET_SUBMIT_ACK = 22;
	public static final int VM_CREATE = 31;
	public static final int VM_CREATE_ACK = 32;
	public static final int VM_DESTROY = 33;
	public static final int VM_DESTROY_ACK = 34;
	public static final int VM_DATACENTER_EVENT = 41;
}

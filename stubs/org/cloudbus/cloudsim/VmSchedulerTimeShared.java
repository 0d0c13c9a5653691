// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim;

import java.util.List;

public class VmSchedulerTimeShared extends VmScheduler {
	public VmSchedulerTimeShared(List<? extends Pe> pelist) {
		super(pelist);
	}
}

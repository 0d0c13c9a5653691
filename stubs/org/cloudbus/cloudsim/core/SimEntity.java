// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim.core;

/**
 * A named participant of the simulation that receives events. Messages between entities take no
 * network delay: the project's topology is keyed by VM ids, not entity ids.
 */
public abstract class SimEntity {
	private final String name;
	private final int id;

	public SimEntity(String name) {
		this.name = name;
		this.id = CloudSim.addEntity(this);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public abstract void startEntity();

	public abstract void processEvent(SimEvent ev);

	public abstract void shutdownEntity();

	public void schedule(int dest, double delay, int tag) {
		schedule(dest, delay, tag, null);
	}

	/** Also callable from another thread while the simulation is paused. */
	public void schedule(int dest, double delay, int tag, Object data) {
		CloudSim.send(dest, delay, tag, data);
	}

	protected void send(int entityId, double delay, int cloudSimTag) {
		schedule(entityId, delay, cloudSimTag, null);
	}

	protected void send(int entityId, double delay, int cloudSimTag, Object data) {
		schedule(entityId, delay, cloudSimTag, data);
	}

	protected void sendNow(int entityId, int cloudSimTag, Object data) {
		schedule(entityId, 0, cloudSimTag, data);
	}
}

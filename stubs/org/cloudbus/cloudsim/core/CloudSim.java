// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim.core;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.PriorityQueue;

/**
 * The simulation: a clock and a time-ordered queue of events delivered to the entities. A run is
 * init, entity creation, startSimulation, stopSimulation; init resets everything, so runs can repeat
 * in one JVM. Another thread may pause the run at a given time, schedule events while it is paused
 * (relative to the paused clock), and resume it.
 */
public class CloudSim {
	private static final Object LOCK = new Object();
	private static List<SimEntity> entities = new ArrayList<>();
	private static List<SimEntity> finished = new ArrayList<>();
	private static PriorityQueue<SimEvent> future = new PriorityQueue<>();
	private static List<Integer> cloudResources = new ArrayList<>();
	private static volatile double clock;
	private static long serial;
	private static volatile boolean running;
	private static volatile boolean paused;
	/** The time at which to pause, or -1 when no pause is pending. */
	private static double pauseAt = -1;

	public static void init(int numUser, Calendar cal, boolean traceFlag) {
		synchronized (LOCK) {
			entities = new ArrayList<>();
			finished = new ArrayList<>();
			future = new PriorityQueue<>();
			cloudResources = new ArrayList<>();
			clock = 0;
			serial = 0;
			running = false;
			paused = false;
			pauseAt = -1;
		}
	}

	public static double clock() {
		return clock;
	}

	public static String getEntityName(int entityID) {
		return entities.get(entityID).getName();
	}

	/** Ids of the registered datacenters; a datacenter adds itself when it starts. */
	public static List<Integer> getCloudResourceList() {
		return cloudResources;
	}

	static int addEntity(SimEntity entity) {
		entities.add(entity);
		return entities.size() - 1;
	}

	/** Queues an event; an event for a time already past (negative delay) is dropped. */
	static void send(int dest, double delay, int tag, Object data) {
		if (delay < 0) {
			return;
		}
		synchronized (LOCK) {
			future.add(new SimEvent(clock + delay, serial++, dest, tag, data));
		}
	}

	/**
	 * Starts every entity, then delivers events in time order until none remain or stopSimulation
	 * is called; then shuts down every entity that has not ended yet. Returns the last clock.
	 */
	public static double startSimulation() throws NullPointerException {
		running = true;
		for (SimEntity entity : new ArrayList<>(entities)) {
			entity.startEntity();
		}
		while (running) {
			SimEvent ev;
			synchronized (LOCK) {
				SimEvent next = future.peek();
				// A pending pause takes effect before the clock passes it, also when no event is left.
				if (pauseAt >= 0 && (next == null || next.time > pauseAt)) {
					clock = Math.max(clock, pauseAt);
					pauseAt = -1;
					paused = true;
					while (paused) {
						try {
							LOCK.wait();
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							paused = false;
						}
					}
					continue;
				}
				if (next == null) {
					break;
				}
				ev = future.poll();
			}
			clock = ev.time;
			SimEntity dest = entities.get(ev.dest);
			if (finished.contains(dest)) {
				continue;
			}
			if (ev.getTag() == CloudSimTags.END_OF_SIMULATION) {
				finished.add(dest);
				dest.shutdownEntity();
			} else {
				dest.processEvent(ev);
			}
		}
		running = false;
		for (SimEntity entity : entities) {
			if (!finished.contains(entity)) {
				finished.add(entity);
				entity.shutdownEntity();
			}
		}
		return clock;
	}

	public static void stopSimulation() throws NullPointerException {
		running = false;
	}

	/** Asks the run to pause when its clock reaches that time (at once if it is already past). */
	public static boolean pauseSimulation(long time) {
		synchronized (LOCK) {
			pauseAt = time;
		}
		return true;
	}

	public static boolean resumeSimulation() {
		synchronized (LOCK) {
			paused = false;
			LOCK.notifyAll();
		}
		return true;
	}

	public static boolean isPaused() {
		return paused;
	}
}

// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim;

/** Prints to standard output. */
public class Log {
	public static void printLine() {
		System.out.println();
	}

	public static void printLine(String message) {
		System.out.println(message);
	}
}

// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim;

/** Thrown when a file or storage is built with an invalid name, size or capacity. */
public class ParameterException extends Exception {
	public ParameterException(String message) {
		super(message);
	}
}

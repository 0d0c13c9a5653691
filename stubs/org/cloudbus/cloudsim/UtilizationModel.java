// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim;

/** How much of a resource a cloudlet uses. */
public interface UtilizationModel {
}

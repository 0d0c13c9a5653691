// Small working stand-in for the CloudSim toolkit (no registry serves it), written from the project's callers.
package org.cloudbus.cloudsim;

/** A cloudlet always uses the whole resource. */
public class UtilizationModelFull implements UtilizationModel {
}

package setup;

import dorraLix.CloudletSchedulerTimeSharedNewEst;

/**
 * The templates' scheduler: a CloudletSchedulerTimeSharedNewEst, whose cloudlets run only once
 * their files have been transferred.
 */
public class CloudletSchedulerTimeSharedUpdate extends CloudletSchedulerTimeSharedNewEst {
}

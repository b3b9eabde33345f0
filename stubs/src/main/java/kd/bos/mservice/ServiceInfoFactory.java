// Stand-in for the host platform class kd.bos.mservice.ServiceInfoFactory.
package kd.bos.mservice;

import kd.bos.mservice.monitor.ServiceInfoManger;

/**
 * Gives the registry of running host instances.
 */
public final class ServiceInfoFactory {

    private ServiceInfoFactory() {
    }

    public static ServiceInfoManger get() {
        return ServiceInfoManger.getInstance();
    }
}

// Stand-in for the host platform class kd.bos.mservice.monitor.ServiceInfo.
package kd.bos.mservice.monitor;

/**
 * One running host instance: where it is reached.
 */
public class ServiceInfo {
    private final String instanceId;
    private final String hostIp;
    private final String webPort;

    public ServiceInfo(String instanceId, String hostIp, String webPort) {
        this.instanceId = instanceId;
        this.hostIp = hostIp;
        this.webPort = webPort;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getHostIp() {
        return hostIp;
    }

    public String getWebPort() {
        return webPort;
    }
}

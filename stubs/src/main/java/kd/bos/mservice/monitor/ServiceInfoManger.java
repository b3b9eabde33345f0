// Stand-in for the host platform class kd.bos.mservice.monitor.ServiceInfoManger (name as the host spells it).
package kd.bos.mservice.monitor;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.url.UrlService;

/**
 * The running host instances: here only this one, on 127.0.0.1, with the web port of the
 * host's address (UrlService).
 */
public class ServiceInfoManger {
    public static final String LOCAL_HOST_IP = "127.0.0.1";
    private static final ServiceInfoManger INSTANCE = new ServiceInfoManger();

    protected ServiceInfoManger() {
    }

    public static ServiceInfoManger getInstance() {
        return INSTANCE;
    }

    public List<ServiceInfo> getServiceList() {
        return Collections.singletonList(new ServiceInfo(Instance.getInstanceId(), LOCAL_HOST_IP, webPort()));
    }

    private static String webPort() {
        URI uri = URI.create(UrlService.getDomainContextUrl());
        int port = uri.getPort();
        if (port < 0) {
            port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        }
        return String.valueOf(port);
    }
}

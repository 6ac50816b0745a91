package de.eq3.cbcs.util.logging.loglevelhandler.request;

import java.util.List;

/**
 * json mapped request to reload the logging configuration of the named services (or "&lt;all-services&gt;").
 */
public class ReloadLogConfigRequest {

    private List<String> serviceNames;

    public List<String> getServiceNames() {
        return serviceNames;
    }

    public void setServiceNames(List<String> serviceNames) {
        this.serviceNames = serviceNames;
    }
}

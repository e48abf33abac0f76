// Stand-in for the cn.sendsms library, which no registry serves: only what SendMessage calls.
package cn.sendsms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Service {

    public enum ServiceStatus {
        STOPPED, STARTED
    }

    private static final Service INSTANCE = new Service();

    private final List<AGateway> gateways = new ArrayList<>();
    private ServiceStatus serviceStatus = ServiceStatus.STOPPED;

    public static Service getInstance() {
        return INSTANCE;
    }

    public Collection<AGateway> getGateways() {
        return gateways;
    }

    public void addGateway(AGateway gateway) {
        gateways.add(gateway);
    }

    public ServiceStatus getServiceStatus() {
        return serviceStatus;
    }

    /** Starts every gateway; a gateway that fails to start leaves the service stopped. */
    public void startService() throws Exception {
        for (AGateway gateway : gateways) {
            gateway.startGateway();
        }
        serviceStatus = ServiceStatus.STARTED;
    }

    /** Stops every gateway, releasing its port. */
    public void stopService() {
        for (AGateway gateway : gateways) {
            gateway.stopGateway();
        }
        serviceStatus = ServiceStatus.STOPPED;
    }

    /** Sends each message through the first outbound gateway that takes it; returns how many were sent. */
    public int sendMessages(List<OutboundMessage> messages) {
        int sent = 0;
        if (serviceStatus != ServiceStatus.STARTED) {
            return sent;
        }
        for (OutboundMessage message : messages) {
            for (AGateway gateway : gateways) {
                if (gateway.isOutbound() && gateway.sendMessage(message)) {
                    sent++;
                    break;
                }
            }
        }
        return sent;
    }
}

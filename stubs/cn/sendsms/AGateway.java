// Stand-in for the cn.sendsms library, which no registry serves: only what SendMessage calls.
package cn.sendsms;

public abstract class AGateway {

    public enum Protocols {
        PDU
    }

    protected final String gatewayId;
    private boolean inbound;
    private boolean outbound;
    private Protocols protocol;

    protected AGateway(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public void setInbound(boolean inbound) {
        this.inbound = inbound;
    }

    public void setOutbound(boolean outbound) {
        this.outbound = outbound;
    }

    public void setProtocol(Protocols protocol) {
        this.protocol = protocol;
    }

    boolean isOutbound() {
        return outbound;
    }

    protected abstract void startGateway() throws Exception;

    protected abstract void stopGateway();

    /** Returns whether the message was sent. */
    protected abstract boolean sendMessage(OutboundMessage message);
}

// Stand-in for the cn.sendsms library, which no registry serves: only what SendMessage calls.
package cn.sendsms;

public class OutboundMessage extends Message {

    private final String recipient;
    private final String text;

    public OutboundMessage(String recipient, String text) {
        this.recipient = recipient;
        this.text = text;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getText() {
        return text;
    }
}

// Stand-in for the cn.sendsms library, which no registry serves: only what SendMessage calls.
package cn.sendsms;

public class Message {

    public enum MessageEncodings {
        ENCUCS2
    }

    private MessageEncodings encoding;

    public void setEncoding(MessageEncodings encoding) {
        this.encoding = encoding;
    }
}

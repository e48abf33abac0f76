// Stand-in for the cn.sendsms library, which no registry serves: only what SendMessage calls.
// Drives a GSM modem on a serial port with AT commands in PDU mode, through jSerialComm.
package cn.sendsms.modem;

import cn.sendsms.AGateway;
import cn.sendsms.OutboundMessage;
import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class SerialModemGateway extends AGateway {

    private static final long ANSWER_MILLIS = 5000;
    // One UCS2 SMS holds 70 characters, 140 octets.
    private static final int MAX_UCS2_OCTETS = 140;

    private final String comPort;
    private final int baudRate;
    private final String manufacturer;
    private final String model;
    private String simPin;
    private SerialPort port;

    public SerialModemGateway(String id, String comPort, int baudRate, String manufacturer, String model) {
        super(id);
        this.comPort = comPort;
        this.baudRate = baudRate;
        this.manufacturer = manufacturer;
        this.model = model;
    }

    public void setSimPin(String simPin) {
        this.simPin = simPin;
    }

    /** Opens the port, checks that the modem answers AT with OK, and closes it again. */
    public void testGateway() throws IOException {
        open();
        try {
            command("AT\r", "OK");
        } finally {
            port.closePort();
        }
    }

    @Override
    protected void startGateway() throws IOException {
        open();
        if (command("AT+CPIN?\r", "OK").contains("SIM PIN")) {
            command("AT+CPIN=" + simPin + "\r", "OK");
        }
        command("AT+CMGF=0\r", "OK");
    }

    @Override
    protected void stopGateway() {
        port.closePort();
    }

    @Override
    protected boolean sendMessage(OutboundMessage message) {
        byte[] userData = message.getText().getBytes(StandardCharsets.UTF_16BE);
        if (userData.length > MAX_UCS2_OCTETS) {
            return false;
        }
        String recipient = message.getRecipient();
        String digits = recipient.replaceAll("\\D", "");
        // SMS-SUBMIT with no SMSC given, no validity period, message reference 0.
        StringBuilder pdu = new StringBuilder("000100").append(hex(digits.length()))
                .append(recipient.startsWith("+") ? "91" : "81");
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.append(padded.charAt(i + 1)).append(padded.charAt(i));
        }
        pdu.append("0008").append(hex(userData.length));
        for (byte octet : userData) {
            pdu.append(hex(octet & 0xFF));
        }
        try {
            command("AT+CMGS=" + (pdu.length() / 2 - 1) + "\r", ">");
            return command(pdu + "\u001A", "OK").contains("+CMGS");
        } catch (IOException e) {
            return false;
        }
    }

    private static String hex(int octet) {
        return String.format("%02X", octet);
    }

    private void open() throws IOException {
        port = SerialPort.getCommPort(comPort);
        port.setBaudRate(baudRate);
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
        if (!port.openPort()) {
            throw new IOException(gatewayId + ": cannot open port " + comPort);
        }
    }

    /** Writes the command and returns the answer once it holds the expected text; ERROR or silence throws. */
    private String command(String command, String expected) throws IOException {
        byte[] bytes = command.getBytes(StandardCharsets.US_ASCII);
        port.writeBytes(bytes, bytes.length);
        StringBuilder answer = new StringBuilder();
        byte[] buffer = new byte[256];
        long deadline = System.currentTimeMillis() + ANSWER_MILLIS;
        while (answer.indexOf(expected) < 0 && answer.indexOf("ERROR") < 0 && System.currentTimeMillis() < deadline) {
            int read = port.readBytes(buffer, buffer.length);
            answer.append(new String(buffer, 0, Math.max(read, 0), StandardCharsets.US_ASCII));
        }
        if (answer.indexOf(expected) < 0) {
            throw new IOException(gatewayId + " on " + comPort + ": no " + expected + " to " + command.trim() + ": " + answer);
        }
        return answer.toString();
    }
}

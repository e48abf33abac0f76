/*
 * Each test writes a properties file into a temporary folder, starts zero or more Python modem
 * processes that each create a port path there, then runs SendMessage in a child JVM on that file
 * and checks its exit code and merged output. Every process started is recorded in one shared list
 * so that cleanup after each test kills it. The modem processes must exist before a run, because
 * SendMessage opens their ports.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs SendMessage as a child process against the modem stand-in, stubs/modem.py. */
public class SendMessageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds both the modem processes and the program runs, so a failed or timed-out test still
     * leaves nothing running.
     */
    private final List<Process> processes = new ArrayList<>();

    @After
    public void endProcesses() {
        processes.forEach(Process::destroyForcibly);
    }

    @Test(timeout = 60000)
    public void sendsTheTextToEachReceiverThroughBothPorts() throws Exception {
        String portA = tmp.getRoot() + "/ttyA";
        String portB = tmp.getRoot() + "/ttyB";
        // The extra "1234" argument matches the simPin in the config; the second modem gets no
        // such argument.
        File smsA = modem(portA, "1234");
        File smsB = modem(portB);

        String output = run(config(portA + ", " + portB, "115200", "1234"), 0);

        // Three receivers are configured but the middle one is empty, so two sends are expected.
        assertTrue(output, output.contains("send message success,count:2,"));
        assertTrue(output, output.contains("add SerialModemGateway success:" + portA + "\n"));
        assertTrue(output, output.contains("add SerialModemGateway success:" + portB + "\n"));
        // Each message may go out on either port, so both modem logs are joined before searching.
        String sms = new String(Files.readAllBytes(smsA.toPath()), StandardCharsets.UTF_8)
                + new String(Files.readAllBytes(smsB.toPath()), StandardCharsets.UTF_8);
        assertTrue(sms, sms.contains("SMS to 13800138000: Hi there 20"));
        assertTrue(sms, sms.contains("SMS to +8613900139000: Hi there 20"));
    }

    @Test(timeout = 60000)
    public void exitsWithOneWhenNothingCanBeStarted() throws Exception {
        String port = tmp.getRoot() + "/ttyA";
        // No process creates this path, so no gateway can start.
        String output = run(config(tmp.getRoot() + "/nothing", "115200", "1234"), 1);
        assertTrue(output, output.contains("SMS Server Stoped, Because Not Found AGateWay."));

        File sms = modem(port, "1234");
        // This modem was given PIN 1234 but the config holds 4321. The gateway is added, yet its
        // log stays empty and nothing is reported as sent.
        output = run(config(port, "115200", "4321"), 1);
        assertTrue(output, output.contains("add SerialModemGateway success:" + port));
        assertEquals(0, sms.length());
        assertFalse(output, output.contains("send message"));

        // A baud rate that is not a number is checked only for exit code 1.
        run(config(port, "fast", "1234"), 1);
    }

    private File modem(String port, String... pin) throws Exception {
        File log = tmp.newFile();
        String[] command = {"python3", "stubs/modem.py", port};
        processes.add(new ProcessBuilder(ArrayUtils.addAll(command, pin)).redirectOutput(log).start());
        // The port path appears only once the script is ready. The test timeout bounds this wait
        // if it never does.
        while (!new File(port).exists()) {
            Thread.sleep(50);
        }
        return log;
    }

    private File config(String comPorts, String baudRate, String simPin) throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), ("comPorts=" + comPorts + "\nbaudRate=" + baudRate + "\nsimPin=" + simPin
                + "\nmanufacture=Generic\nmodel=GSM\nsendContent=Hi there \nreceivers=13800138000,,+8613900139000\n").getBytes());
        return file;
    }

    /** Returns the program's output less SmsThread's lines, once it has exited with the given code. */
    private String run(File config, int exitCode) throws Exception {
        // This reuses the test JVM's java binary and class path so that SendMessage and the stub
        // classes resolve. Stderr is merged into stdout.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "SendMessage", config.getPath()).redirectErrorStream(true).start();
        processes.add(process);
        StringBuilder output = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // The loop ends at EOF, when the child closes its output. The exit code is read only after
        // that.
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (!line.equals("hello,world")) {
                output.append(line).append('\n');
            }
        }
        assertEquals(output.toString(), exitCode, process.waitFor());
        return output.toString();
    }
}

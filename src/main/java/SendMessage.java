/*
 * Sends one SMS text to a list of numbers through serial GSM modems, using the shared cn.sendsms
 * Service. main starts a printing background loop on a thread pool and reads settings from the
 * gateway-config bundle, or from a properties file named by the first argument. It then registers
 * one outbound PDU gateway for each configured port that passes a test, starts the service, and
 * sends the message once on the main thread before stopping the service and the pool. The static
 * fields hold the settings that initParameters fills and that initGateways and getMessage read, so
 * initParameters must run first. A failure while loading settings or starting the service ends the
 * process with status 1.
 */
import cn.sendsms.AGateway;
import cn.sendsms.Message;
import cn.sendsms.OutboundMessage;
import cn.sendsms.Service;
import cn.sendsms.modem.SerialModemGateway;

import com.google.common.collect.Lists;

import java.io.FileReader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class SendMessage {

    /**
     * Single service instance: initGateways adds gateways to it, and SendTask sends every batch
     * through it.
     */
    private static final Service SMS_SERVICE = Service.getInstance();

    /**
     * A cached pool makes threads on demand and names each one "SMS Send Thread". It runs the
     * SmsThread loop and any SendTask that execute submits.
     */
    private static final ExecutorService S_EXECUTE_POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName("SMS Send Thread");
            return t;
        }
    });

    private static String receivers;
    private static String sendContent;

    private static int baudRate;
    private static String simPin;
    private static String manufacture;
    private static String model;
    private static String[] comPortArray;
    /**
     * Built at the end of initParameters from sendContent and receivers, after any file overrides.
     */
    private static SmsMessagePojo message;

    /**
     * Holds the text and the raw receiver list that SendTask.run turns into outbound messages.
     */
    private static class SmsMessagePojo {
        private String content;
        private List<String> receivers;

        public SmsMessagePojo(String content, List<String> receivers) {
            this.content = content;
            this.receivers = receivers;
        }

        @Override
      public String toString() {
        return "SmsMessagePojo{" +
            "content='" + content + '\'' +
            ", receivers=" + receivers +
            '}';
      }

      public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public List<String> getReceivers() {
            return receivers;
        }

        public void setReceivers(List<String> receivers) {
            this.receivers = receivers;
        }
    }

    public static void main(String[] args) {
        SmsThread smsThread = new SmsThread();
        S_EXECUTE_POOL.execute(smsThread);
        // start is taken only once, so each printed cost is cumulative. If parameters take 40 ms
        // and gateways 1500 ms more, the second line prints 1540.
        long start = System.currentTimeMillis();
        initParameters(args);
        System.out.println("initParameter cost: " + (System.currentTimeMillis() - start));
        initGateways();
        System.out.println("initGateways cost: " + (System.currentTimeMillis() - start));
        startService();
        System.out.println(message);
        System.out.println(FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));

        // Runs synchronously on the main thread, so stopService is reached only after sendMessages
        // returns or its exception is logged.
        new SendTask(message).run();
        SMS_SERVICE.stopService();
        // Interrupts SmsThread, which ends its loop, so the process can exit.
        S_EXECUTE_POOL.shutdownNow();

    }

    private static class TestThread implements Runnable {

        @Override
        public void run() {
            System.out.println("hello " + Thread.currentThread().getName());
        }
    }

    private static class SmsThread extends Thread {
        @Override
        public void run() {
            // Thread.currentThread() is the pool worker running this run method, not the SmsThread
            // object itself, which is never started. The interrupt from shutdownNow therefore
            // reaches this check.
            while (!Thread.currentThread().isInterrupted()) {
                System.out.println("hello,world");
            }
        }
    }

    private static SmsMessagePojo getMessage() {
        // Split entries are not stripped, unlike the ports. "a,,b" gives three entries with an
        // empty middle one, which SendTask skips as blank.
        return new SmsMessagePojo(sendContent, Arrays.asList(receivers.split(",")));
    }

    private static void execute() {
        System.out.println("Enter execute-----------SMS_SERVICE.getGateways() length:" + SMS_SERVICE.getGateways().size());
        // Gives each registered gateway its own SendTask and a freshly built message on the pool.
        // Sending still goes through SMS_SERVICE.sendMessages.
        for (AGateway gateway : SMS_SERVICE.getGateways()) {
            System.out.println("Enter gateway loop------");
            try {
                SendTask sendTask = new SendTask(gateway, getMessage());
                S_EXECUTE_POOL.execute(sendTask);
            } catch (Throwable throwable) {
                System.out.println(ExceptionUtils.getStackTrace(throwable));
            }
        }
    }

    private static void startService() {
        if (CollectionUtils.isNotEmpty(SMS_SERVICE.getGateways())) {
            try {
                long start = System.currentTimeMillis();
                SMS_SERVICE.startService();
                System.out.println("start service success cost: " + (System.currentTimeMillis() - start));
            } catch (Exception ex) {
                System.out.println(ExceptionUtils.getStackTrace(ex));
                System.exit(1);
            }

            // startService can return without throwing, so a STOPPED status afterwards is treated
            // as a failure too.
            if (Service.ServiceStatus.STOPPED == SMS_SERVICE.getServiceStatus()) {
                System.out.println("SMS Server Start Failure.");
                System.exit(1);
            }
        } else {
            System.out.println("SMS Server Stoped, Because Not Found AGateWay.");
            System.exit(1);
        }
    }

    private static void initParameters(String[] args) {
        Properties pro = new Properties();
        try {
            ResourceBundle bundle = ResourceBundle.getBundle("gateway-config");
            //配置文件中取得配置信息
            String comPorts = bundle.getString("comPorts");
            // stripAll trims each port name, so "COM3, COM4" becomes ["COM3","COM4"].
            comPortArray = StringUtils.stripAll(comPorts.split(","));
            baudRate = Integer.parseInt(bundle.getString("baudRate"));
            simPin = bundle.getString("simPin");
            manufacture = bundle.getString("manufacture");
            model = bundle.getString("model");
            sendContent = bundle.getString("sendContent");
            receivers = bundle.getString("receivers");

            //判断是否需要再从配置文件取得配置信息
            if (ArrayUtils.isNotEmpty(args)) {
                try (FileReader reader = new FileReader(args[0])) {
                    pro.load(reader);
                }
                comPorts = pro.getProperty("comPorts");
                comPortArray = StringUtils.stripAll(comPorts.split(","));
                baudRate = Integer.parseInt(pro.getProperty("baudRate"));
                simPin = pro.getProperty("simPin");
                manufacture = pro.getProperty("manufacture");
                model = pro.getProperty("model");
                sendContent = pro.getProperty("sendContent");
                receivers = pro.getProperty("receivers");
                System.out.println(pro.entrySet());
            }

            // Built after the optional overrides, so the message uses the final content and
            // receivers.
            message = getMessage();

        } catch (Exception e) {
            System.out.println(ExceptionUtils.getStackTrace(e));
            System.exit(1);
        }
    }

    private static void initGateways() {
        for (String comPortName : comPortArray) {
            // The gateway id is "modem." plus the port name, for example "modem.COM3".
            SerialModemGateway gateway = new SerialModemGateway("modem." + comPortName, comPortName, baudRate, manufacture, model);
            gateway.setInbound(false);
            gateway.setOutbound(true);
            gateway.setProtocol(AGateway.Protocols.PDU);
            gateway.setSimPin(simPin);
            try {
                // A port that fails its test is logged and left out while the remaining ports are
                // still tried. If none is added, startService exits.
                gateway.testGateway();
                SMS_SERVICE.addGateway(gateway);
                System.out.println("add SerialModemGateway success:" + comPortName);
            } catch (Exception e) {
                System.out.println(ExceptionUtils.getStackTrace(e));
            }
        }
    }

    private static class SendTask implements Runnable {

        private AGateway gateway;
        private SmsMessagePojo message;

        SendTask(AGateway gateway, SmsMessagePojo message) {
            this.gateway = gateway;
            this.message = message;
        }

        SendTask(SmsMessagePojo message) {
            this.message = message;
        }

        @Override
        public void run() {
            List<OutboundMessage> outboundMessages = Lists.newArrayList();
            List<String> receivers = message.getReceivers();
            // A null or empty receiver list only prints a notice and sends nothing.
            if (CollectionUtils.isNotEmpty(receivers)) {
                for (String receiver : receivers) {
                    if (StringUtils.isNotBlank(receiver)) {
                        OutboundMessage msg = new OutboundMessage(
                              receiver,
                              message.getContent() + FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
                        // UCS2 encoding lets the content carry characters outside the GSM default
                        // alphabet.
                        msg.setEncoding(Message.MessageEncodings.ENCUCS2);

                        outboundMessages.add(msg);
                    }
                }
                if (CollectionUtils.isNotEmpty(outboundMessages)) {
                    try {
                        long start = System.currentTimeMillis();
                        // The whole batch goes out in one call, and a count of zero is reported as
                        // failure. Exceptions are only logged, so main still goes on to stop the
                        // service.
                        int successCount = SMS_SERVICE.sendMessages(outboundMessages);
                        if (successCount > 0) {
                            System.out.println("send message success,count:" + successCount + ",cost:" + (System.currentTimeMillis() - start));
                        } else {
                            System.out.println("send message failure");
                        }
                    } catch (Exception ex) {
                        System.out.println(ExceptionUtils.getStackTrace(ex));
                    }
                } else {
                    System.out.println("outboungMessages is Empty!");
                }
            } else {
                System.out.println("receivers is empty!");
            }
        }

    }


}

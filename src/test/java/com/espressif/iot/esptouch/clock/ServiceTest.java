package com.espressif.iot.esptouch.clock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Myservice against a mosquitto of its own on a free loopback port
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    private static Process broker;

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final Intent start = new Intent(app, Myservice.class).putExtra("inputExtra", "watching");
    private final List<byte[]> acks = new CopyOnWriteArrayList<>();
    private MqttClient peer;

    @BeforeClass
    public static void start_broker() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        File conf = File.createTempFile("mosquitto", ".conf");
        conf.deleteOnExit();
        Files.write(conf.toPath(), ("listener " + port + " 127.0.0.1\nallow_anonymous true\n").getBytes());
        broker = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Myservice.mqtthost = "tcp://127.0.0.1:" + port;
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (tries == 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    @AfterClass
    public static void stop_broker() {
        broker.destroy();
    }

    @After
    public void close_peer() throws Exception {
        if (peer != null) peer.disconnect();
    }

    // saves the account as customise does, and listens on its ack topic as the device would
    private String account(String name) throws Exception {
        app.getSharedPreferences("account_name", Context.MODE_PRIVATE).edit().putString("account_name", name).commit();
        app.getSharedPreferences("account_password", Context.MODE_PRIVATE).edit().putString("account_password", "pw").commit();
        peer = new MqttClient(Myservice.mqtthost, MqttClient.generateClientId(), new MemoryPersistence());
        peer.connect();
        String topic = "/kometra/" + name + "/pw";
        peer.subscribe(topic, 1, (t, message) -> acks.add(message.getPayload()));
        return topic + "/retain";
    }

    // layout: [ssid length][ssid][name length][name][alarm type][package kind]
    private static byte[] alarm(String ssid, String name, int type, int kind) {
        byte[] data = new byte[ssid.length() + name.length() + 4];
        data[0] = (byte) ssid.length();
        System.arraycopy(ssid.getBytes(), 0, data, 1, ssid.length());
        data[ssid.length() + 1] = (byte) name.length();
        System.arraycopy(name.getBytes(), 0, data, ssid.length() + 2, name.length());
        data[data.length - 2] = (byte) type;
        data[data.length - 1] = (byte) kind;
        return data;
    }

    private String warning() {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if ("warning".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            }
        }
        return null;
    }

    @Test
    public void main_alarm_is_notified_and_acknowledged() throws Exception {
        String topic = account("ann");
        Host.start(start);
        peer.publish(topic, alarm("home", "hall", 0, 53), 1, true);

        assertTrue(Host.run_until(() -> acks.size() == 1, 10000));
        assertEquals("*(Motion Alarm) at home,hall", warning());
        assertArrayEquals(new byte[]{0x02, 'S', 'S'}, acks.get(0));
    }

    @Test
    public void alarm_rules() throws Exception {
        String topic = account("bob");
        Myservice service = Host.start(start).get();

        Object[][] names = {{0, 52, "(Heat Alarm)"}, {0, 53, "(Motion Alarm)"}, {2, 52, "(Heat Alarm)"},
                {2, 53, "(Air Quality Alarm)"}, {3, 52, "(Heat Alarm)"}, {3, 53, "(Gas Leackage Alarm)"}, {7, 53, " "}};
        for (Object[] name : names) {
            service.current_alarm((int) name[1] - 52, new MqttMessage(alarm("s" + name[0], "d" + name[1], (int) name[0], (int) name[1])));
            assertEquals("*" + name[2] + " at s" + name[0] + ",d" + name[1], warning());
        }

        byte[] first = alarm("flat", "door", 2, 53);
        peer.publish(topic, first, 1, true);
        assertTrue(Host.run_until(() -> acks.size() == 1, 10000));
        nm.cancelAll();
        peer.publish(topic, first, 1, false);
        assertTrue(Host.run_until(() -> acks.size() == 2, 10000));
        assertNull("the same message again is not notified", warning());

        peer.publish(topic, alarm("flat", "door", 2, 51), 1, false);
        peer.publish(topic, alarm("flat", "door", 2, 52), 1, false);
        assertTrue(Host.run_until(() -> warning() != null, 10000));
        assertEquals("*(Heat Alarm) at flat,door", warning());
        Host.run_until(() -> acks.size() > 3, 1000);
        assertEquals("a status package is not acknowledged", 3, acks.size());
    }

    @Test
    public void start_posts_the_foreground_notification() {
        Notification n = shadowOf(Host.start(start).get()).getLastForegroundNotification();
        assertEquals("Monitoring sensors active", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("watching", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void destroyed_service_starts_again_with_its_intent() {
        ServiceController<Myservice> controller = Host.start(start);
        shadowOf(app).clearStartedServices();
        controller.destroy();
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(Myservice.class.getName(), again.getComponent().getClassName());
        assertEquals("watching", again.getStringExtra("inputExtra"));
    }

    @Test
    public void boot_starts_the_service_and_nothing_else_does() {
        new bootservice().onReceive(app, new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        assertNull(shadowOf(app).getNextStartedService());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(Myservice.class.getName(), service.getComponent().getClassName());
        assertEquals("Listening for sensor alarms", service.getStringExtra("inputExtra"));
    }
}

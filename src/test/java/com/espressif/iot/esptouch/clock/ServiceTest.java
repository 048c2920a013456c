/*
 * Runs Myservice against a real mosquitto that is started once per class on a free loopback port.
 * A paho MqttClient acts as the device: it publishes alarm payloads and collects the service's
 * acks. account saves the credentials where customise would and subscribes the peer to the ack
 * topic, alarm builds a payload, and warnings reads back the notifications titled "warning".
 * Myservice.mqtthost is static and shared, so it is set before any service starts and is restored
 * by the one test that changes it.
 */
package com.espressif.iot.esptouch.clock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Myservice against a mosquitto of its own on a free loopback port
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /**
     * One broker process serves every test in the class.
     */
    private static Process broker;

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * "watching" is expected back in the foreground notification and in the restart intent.
     */
    private final Intent start = new Intent(app, Myservice.class).putExtra("inputExtra", "watching");
    /**
     * paho delivers messages on its own thread while the test thread polls size() through
     * run_until, so the list must allow access from both.
     */
    private final List<byte[]> acks = new CopyOnWriteArrayList<>();
    /**
     * A new peer is made for each account call and is disconnected after each test.
     */
    private MqttClient peer;

    @BeforeClass
    public static void start_broker() throws Exception {
        int port = free_port();
        broker = broker(port);
        Myservice.mqtthost = "tcp://127.0.0.1:" + port;
    }

    private static int free_port() throws Exception {
        // Port 0 asks the system for an unused loopback port; the socket is closed before
        // mosquitto binds that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static Process broker(int port) throws Exception {
        File conf = File.createTempFile("mosquitto", ".conf");
        conf.deleteOnExit();
        // The listener takes only loopback connections and allows anonymous clients, since the
        // peer connects with no username.
        Files.write(conf.toPath(), ("listener " + port + " 127.0.0.1\nallow_anonymous true\n").getBytes());
        // Output is discarded, so the broker's log cannot fill a pipe that nobody reads.
        Process mosquitto = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Tries every 50 ms until mosquitto accepts a connection: 101 attempts, about 5 seconds,
        // after which the last connect failure is thrown.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return mosquitto;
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
        // Skips a peer that never connected or whose broker is already gone.
        if (peer != null && peer.isConnected()) peer.disconnect();
    }

    // saves the account as customise does, and listens on its ack topic as the device would
    private String account(String name) throws Exception {
        app.getSharedPreferences("account_name", Context.MODE_PRIVATE).edit().putString("account_name", name).commit();
        app.getSharedPreferences("account_password", Context.MODE_PRIVATE).edit().putString("account_password", "pw").commit();
        peer = new MqttClient(Myservice.mqtthost, MqttClient.generateClientId(), new MemoryPersistence());
        peer.connect();
        // For name "ann" the topic is "/kometra/ann/pw"; acks arrive here, and alarms are
        // published to this topic plus "/retain".
        String topic = "/kometra/" + name + "/pw";
        peer.subscribe(topic, 1, (t, message) -> acks.add(message.getPayload()));
        return topic + "/retain";
    }

    // layout: [ssid length][ssid][name length][name][alarm type][package kind]
    private static byte[] alarm(String ssid, String name, int type, int kind) {
        // alarm("home", "hall", 0, 53) gives 12 bytes: 4, 'h','o','m','e', 4, 'h','a','l','l', 0,
        // 53.
        byte[] data = new byte[ssid.length() + name.length() + 4];
        data[0] = (byte) ssid.length();
        System.arraycopy(ssid.getBytes(), 0, data, 1, ssid.length());
        data[ssid.length() + 1] = (byte) name.length();
        System.arraycopy(name.getBytes(), 0, data, ssid.length() + 2, name.length());
        data[data.length - 2] = (byte) type;
        data[data.length - 1] = (byte) kind;
        return data;
    }

    // the warnings shown, oldest first
    private List<String> warnings() {
        StatusBarNotification[] shown = shadowOf(nm).getActiveNotifications();
        // Ids are taken to grow in posting order, so sorting by id puts the oldest first.
        Arrays.sort(shown, Comparator.comparingInt(StatusBarNotification::getId));
        List<String> texts = new ArrayList<>();
        for (StatusBarNotification s : shown) {
            Notification n = s.getNotification();
            // String.valueOf turns a missing title into "null", so notifications without a title
            // are skipped rather than failing, and the foreground one has a different title.
            if ("warning".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            }
        }
        return texts;
    }

    @Test
    public void main_alarm_is_notified_and_acknowledged() throws Exception {
        String topic = account("ann");
        Host.start(start);
        // Retained at QoS 1, the alarm waits on the broker even if the service subscribes after
        // this publish.
        peer.publish(topic, alarm("home", "hall", 0, 53), 1, true);

        // The ack shows that the alarm was handled; the notification is checked only after it.
        assertTrue(Host.run_until(() -> acks.size() == 1, 10000));
        // Warning text is "*" + alarm name + " at " + ssid + "," + name.
        assertEquals(List.of("*(Motion Alarm) at home,hall"), warnings());
        assertArrayEquals(new byte[]{0x02, 'S', 'S'}, acks.get(0));
    }

    @Test
    public void alarm_rules() throws Exception {
        String topic = account("bob");
        Myservice service = Host.start(start).get();

        // Rows are {type, kind, expected name}. Kind 52 gives "(Heat Alarm)" for every type
        // listed; for kind 53 the name depends on the type, and type 7 gives " ". For example, {2,
        // 53} calls current_alarm(1, ...) with "s2" and "d53" and expects "*(Air Quality Alarm) at
        // s2,d53".
        Object[][] names = {{0, 52, "(Heat Alarm)"}, {0, 53, "(Motion Alarm)"}, {2, 52, "(Heat Alarm)"},
                {2, 53, "(Air Quality Alarm)"}, {3, 52, "(Heat Alarm)"}, {3, 53, "(Gas Leackage Alarm)"}, {7, 53, " "}};
        for (int i = 0; i < names.length; i++) {
            Object[] name = names[i];
            service.current_alarm((int) name[1] - 52, new MqttMessage(alarm("s" + name[0], "d" + name[1], (int) name[0], (int) name[1])));
            // Earlier warnings stay, so the count grows by one per call.
            assertEquals("each alarm is shown beside the ones before", i + 1, warnings().size());
            assertEquals("*" + name[2] + " at s" + name[0] + ",d" + name[1], warnings().get(i));
        }

        byte[] first = alarm("flat", "door", 2, 53);
        // The first publish is retained; after cancelAll, the same bytes are sent again without
        // retain and are acked a second time, but they must not be shown.
        peer.publish(topic, first, 1, true);
        assertTrue(Host.run_until(() -> acks.size() == 1, 10000));
        nm.cancelAll();
        peer.publish(topic, first, 1, false);
        assertTrue(Host.run_until(() -> acks.size() == 2, 10000));
        assertEquals("the same message again is not notified", List.of(), warnings());

        // Kind 51 is a status package, which is neither shown nor acked; kind 52 is shown and
        // acked, making three acks in all: first, repeat, heat.
        peer.publish(topic, alarm("flat", "door", 2, 51), 1, false);
        peer.publish(topic, alarm("flat", "door", 2, 52), 1, false);
        assertTrue(Host.run_until(() -> !warnings().isEmpty(), 10000));
        assertEquals(List.of("*(Heat Alarm) at flat,door"), warnings());
        // Gives a wrong fourth ack one second to arrive; the result is ignored and the count is
        // checked next.
        Host.run_until(() -> acks.size() > 3, 1000);
        assertEquals("a status package is not acknowledged", 3, acks.size());
    }

    @Test
    public void start_posts_the_foreground_notification() throws Exception {
        Myservice service = Host.start(start).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Monitoring sensors active", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("watching", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Static client kept by the service; compared by identity after a second start.
        Object client = Myservice.spare_mqtt;
        // Called directly with the redelivery flag and start id 2, as the system would after
        // killing the service.
        assertEquals("killed, it is started again with its intent", Service.START_REDELIVER_INTENT,
                service.onStartCommand(start, Service.START_FLAG_REDELIVERY, 2));
        assertSame("a second start opens no second connection", client, Myservice.spare_mqtt);
        // Waiting for the connection keeps a pending connect callback from firing during a later
        // test.
        assertTrue(Host.run_until(() -> Myservice.spare_mqtt.isConnected(), 10000)); // leaves the next test no late callback
    }

    @Test
    public void service_connects_again_once_the_broker_is_back() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Sets the network state so that only Wi-Fi is reported as connected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // Wi-Fi only, no mobile data
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        String host = Myservice.mqtthost;
        int port = free_port();
        // A free port with no broker yet, so the first connection attempt fails.
        Myservice.mqtthost = "tcp://127.0.0.1:" + port;
        Process late = null;
        try {
            Host.start(start);
            // A toast is taken as the sign that the failed connection was reported.
            assertTrue("no broker yet", Host.run_until(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
            late = broker(port);
            // The account is saved only now because the peer needs the broker to connect.
            String topic = account("cy");
            peer.publish(topic, alarm("home", "gate", 0, 53), 1, true);
            assertTrue("connects once the broker is up", Host.run_until(() -> acks.size() == 1, 20000));

            late.destroy();
            // Waiting for exit frees the port before a new broker binds the same one.
            late.waitFor();
            late = broker(port);
            // Reconnects a new peer to the new broker; the stored account values stay the same.
            account("cy");
            peer.publish(topic, alarm("home", "gate", 3, 53), 1, true);
            assertTrue("connects again once the broker is back", Host.run_until(() -> acks.size() == 2, 20000));
        } finally {
            // Restores the shared host for the other tests, even when an assertion fails.
            Myservice.mqtthost = host;
            if (late != null) late.destroy();
        }
    }

    @Test
    public void destroyed_service_starts_again_with_its_intent() {
        ServiceController<Myservice> controller = Host.start(start);
        // Clears the recorded starts, so the next started service is the one that comes from
        // destroy.
        shadowOf(app).clearStartedServices();
        controller.destroy();
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(Myservice.class.getName(), again.getComponent().getClassName());
        assertEquals("watching", again.getStringExtra("inputExtra"));
    }

    @Test
    public void boot_starts_the_service_and_nothing_else_does() {
        // Any action other than boot must start no service.
        new bootservice().onReceive(app, new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        assertNull(shadowOf(app).getNextStartedService());

        // Sent as a broadcast, so it reaches bootservice through its registration; idle() delivers
        // it on the main looper.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(Myservice.class.getName(), service.getComponent().getClassName());
        assertEquals("Listening for sensor alarms", service.getStringExtra("inputExtra"));
    }
}

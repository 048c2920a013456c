/*
 * Runs as a foreground service that keeps an MQTT subscription alive and turns incoming alarm
 * packets into notifications. onStartCommand posts the persistent notification and, on the first
 * start, calls ctimer. ctimer connects through connect_mqtt and then re-arms a ten-second timer;
 * when the timer expires it reconnects if the static running flag has been cleared by a lost
 * connection or a failed connect. Once connected, the service subscribes to a topic built from the
 * saved account. messageArrived handles the two alarm package kinds: current_alarm notifies and
 * publish_alarm_recived replies. bkup_message, shared by both paths, suppresses repeated payloads.
 */
package com.espressif.iot.esptouch.clock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.Toast;

import com.ronex.Smart_Clock.R;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class Myservice extends Service {

    /**
     * Obtained in onStartCommand and stopped in onDestroy, so onDestroy relies on a start having
     * run first.
     */
    public Ringtone r;
    public static final String NOTIFICATION_CHANNEL_ID = "channel_id";
    public static final String CHANNEL_NAME = "Notification Channel";
    MqttAndroidClient client;
    String topicstr = "android/user";
    MqttConnectOptions options = new MqttConnectOptions();
    int importance = NotificationManager.IMPORTANCE_HIGH;

    private Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    CountDownTimer countDownTimer;

    public static boolean isRunning = true;
    private static Context context1;
    /**
     * Package-kind codes compared with the byte messageArrived reads after the alarm type; only
     * save_package_aux_alarm and save_package_main_alarm are acted on there.
     */
    private static final byte status_response_package =51;
    private static final byte save_package_aux_alarm =52;
    private static final byte save_package_main_alarm =53;
    private static final byte log_request_package =57;
    private static final byte log_response_package =58;
    private static final byte activation_request_package =60;
    private static final byte activation_response_package =61;
    private static final byte status_request_package =55;
    private static final byte activated=48;
    private static final byte deactivated=49;

    /**
     * Id for the next alarm notification, incremented per post so alarms stack instead of
     * replacing each other; starting at 50 keeps them apart from the foreground notification's id
     * 1.
     */
    private static int msg_id=50;
    private static boolean sub =false;

    public static MqttAndroidClient spare_mqtt;
    /**
     * Start intent kept so onDestroy can start the service again with the same extras.
     */
    private static Intent intentf ;
   static String  rec_data;
    /**
     * Cleared when a connection is lost or a connect fails; ctimer connects only while it is false
     * and sets it true first.
     */
    private static boolean running;
    /**
     * Text of the last received payload; current_alarm posts only when a payload differs from it,
     * so a packet delivered twice alerts once.
     */
    private static String bkup_message = "123";
    private static boolean first_launch;



    static String mqtthost = "tcp://mqtt.eclipse.org:1883";
    static String username  = "put ur username if configured";
    static String user_password  = "put ur password if configured";

    private static String user_name="2";
    private static String password="2";
    /**
     * Subscribe topic, rebuilt by read_names on each connect; publish_alarm_recived overwrites it
     * with the publish topic until then.
     */
    private static String mqtt_topic="/kometra/username/password";
    private static String mqtt_public;
    private static  String mqtt_data="2";


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        intentf =  intent;
        r = RingtoneManager.getRingtone(this, this.notification);
        // START_REDELIVER_INTENT below makes the system pass the last intent again after killing
        // the service, so this extra survives a restart.
        String input = intent.getStringExtra("inputExtra");
        createNotificationChannel();
        Intent notificationIntent = new Intent(this,MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Monitoring sensors active")
                .setContentText(input)
                .setSmallIcon(R.drawable.securityfirst)
                .setContentIntent(pendingIntent)
                .setSubText("state:")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility (Notification.VISIBILITY_PUBLIC)
                .build();
        // A service started with startForegroundService, as onDestroy does, must call
        // startForeground promptly.
        startForeground(1, notification);

        context1 = getApplicationContext();
        if (countDownTimer == null) { // a later start, e.g. from MainActivity, keeps this connection and timer
            running=false;
            ctimer();
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        stopForeground(false);
        Toast.makeText(this, "destroyed", Toast.LENGTH_LONG).show();
        r.stop();
        isRunning = false;

        // Starts a new instance with the stored intent; needs Android 8 or later and a prior
        // onStartCommand so intentf is set.
        startForegroundService(intentf);  // restart the service

        super.onDestroy();
    }

    /**
     * Registers the channel shared by the foreground notification and alarm notifications;
     * channels exist only from Android 8, so older versions skip this.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Sensors state",
                    NotificationManager.IMPORTANCE_HIGH
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Connects only when running is false, then schedules its own next call ten seconds later.
     * Example: a connect fails at 0 s and onFailure clears running; at 10 s onFinish calls ctimer,
     * which reconnects.
     */
    public void ctimer() {
        if (!running) {
            running = true;
            connect_mqtt();
        }
        // restarts itself every time it finishes
        countDownTimer = new CountDownTimer(10000,5000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                ctimer();


            }
        }.start();
    }

    /**
     * Builds a fresh client with a new client id on every call, so a reconnect never reuses the
     * old client. read_names runs first so both topics match the saved account. The connect is
     * asynchronous: on success the listener subscribes, and on failure it clears running so ctimer
     * retries.
     */
    public void connect_mqtt() {


        read_names();
        String clientId = MqttClient.generateClientId();

        client = spare_mqtt = new MqttAndroidClient(getApplicationContext(), mqtthost,
                clientId);

        options.setUserName("USER");
        options.setPassword("PASSWORD".toCharArray());


        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {

            // Waits until a mobile or Wi-Fi network is connected, then clears running so the next
            // timer expiry reconnects with a new client.
            while(!is_connected_to_internet()){}
            running = false;

            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {

                    byte data[] =  message.getPayload();

                    // layout: [ssid length][ssid][name length][name][alarm type][package kind]...
                byte package_kind = data[data[0]+data[(data[0]+1)]+2+1];
                // Worked index: data[0]=4 puts the ssid at 1..4 and the name length at 5. With
                // data[5]=3 the name is at 6..8, the alarm type at 9 and the kind at 4+3+3 = 10.
                // Other kinds skip straight to the bookkeeping below.
                switch (package_kind){
                    case save_package_aux_alarm:
                        // Mode 0 for the aux package and 1 for the main package; current_alarm
                        // uses it to choose the label.
                        current_alarm(0,message);
                        publish_alarm_recived();
                        break;

                    case save_package_main_alarm:
                        current_alarm(1,message);
                        publish_alarm_recived();

                        break;

                    }

                // Recorded for every message, handled or not, so an alarm equal to the previous
                // payload of any kind is not notified again.
                bkup_message = String.valueOf(message);

            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

            }
        });

        try {
            IMqttToken token = client.connect(options);
            token.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    subribe();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                    Toast.makeText(Myservice.this, "ERROR disconnected from examplecorp's servers!!", Toast.LENGTH_SHORT).show();
                    running = false;

                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns characters 1 through data[0]; with data[0]=4 that is characters 1..4. The text is
     * the payload decoded by MqttMessage.toString, so these offsets match byte offsets only while
     * each byte decodes to one character.
     */
    public String extract_ssid(MqttMessage message){

        String text = String.valueOf(message);
        byte ssid_length = message.getPayload()[0];

         return text.substring(1,ssid_length+1);



    }
    /**
     * With data[0]=4 the name length sits in data[5]; if it is 3, the name is characters 6..8.
     */
    public String extract_dev_name(MqttMessage message){

        String text = String.valueOf(message);
        byte[] data = message.getPayload();
        int ssid_length = data[0]+1;
        int dev_name_start = ssid_length +1;


        return text.substring(dev_name_start,dev_name_start+data[ssid_length]);
    }
    /**
     * Copies everything after the name, starting at data[0]+2+name length. With data[0]=4 and
     * data[5]=3 that is index 9 onward, so element 0 is the alarm type. Returns an empty array
     * when nothing follows the name.
     */
    public byte[] extract_data(MqttMessage message){

        byte[] data = message.getPayload();
        int ssid_length = data[0]+1;
        int current_data = ssid_length+1+data[ssid_length];
        byte[] return_package = new byte[data.length-current_data];
        int k = 0;

        while(current_data <data.length){
            return_package[k] = data[current_data++];
            k++;

        }

        return return_package;
    }
    /**
     * Replies on mqtt_public with a fixed three-byte payload; the subscribe topic is restored only
     * by the next read_names call.
     */
    public void publish_alarm_recived(){

        mqtt_topic = mqtt_public;
        mqtt_data = new String(new byte[]{0X02,'S','S'});
        publish_mqtt();

    }
    /**
     * Sends mqtt_data to mqtt_topic at QoS 1 without the retained flag; a failure is only printed.
     * Needs a client from connect_mqtt.
     */
    public void publish_mqtt(){

        try {
            client.publish(mqtt_topic, mqtt_data.getBytes(), 1, false);
        } catch (MqttException e) {
            e.printStackTrace();
        }

    }

    /**
     * The label depends on mode and data[0]. With mode 1, types 0, 2 and 3 become the motion,
     * air-quality and gas labels, while mode 0 keeps the heat label for them. Any other type,
     * including 1, gives a blank label. Example: mode 1, type 2, ssid Hall, name Node gives "*(Air
     * Quality Alarm) at Hall,Node".
     */
    public void current_alarm(int mode, MqttMessage message) {

        String ssid = extract_ssid(message);
        String dev_name = extract_dev_name(message);
        byte[] data = extract_data(message);

        int alarm_type = data[0];
        String alarm = "(Heat Alarm)";


        switch (alarm_type) {

            case 0x00:
                if (mode != 0) {
                    alarm = "(Motion Alarm)";
                }
                break;

            case 0x02:
                if (mode != 0) {
                    alarm = "(Air Quality Alarm)";
                }
                break;

            case 0x03:
                if (mode != 0) {
                    alarm = "(Gas Leackage Alarm)";
                }
                break;

            default:

                alarm = " ";
                break;

        }

        String full_message = "*" + alarm + " at " + ssid + "," + dev_name;
        Spannable s = new SpannableString(full_message);

        s.setSpan(new RelativeSizeSpan(1.9f), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// set size
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.warning)), 0, full_message.length(), 0);// set color

        String msg = message.toString();

        if (!msg.equals(bkup_message)) {
            bkup_message = msg;
            //notification

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(this, MainActivity.class);
            // Opens MainActivity as a fresh task, clearing activities already in it.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pintent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setOnlyAlertOnce(true)
                    .setLights(Color.BLUE, 1000, 1000)
                    .setSound(alarmSound)
                    .setSmallIcon(R.mipmap.safety)
                    .setContentTitle("warning")
                    .setContentIntent(pintent)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentText(full_message);

            // On Android 8 and later, channel settings such as lights and vibration govern the
            // notification rather than those set on the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(
                        CHANNEL_ID,
                        "Sensors states",
                        NotificationManager.IMPORTANCE_HIGH
                );


                mChannel.setDescription("This is my channel");
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(true);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                mChannel.setShowBadge(true);
                nm.createNotificationChannel(mChannel);
            }

            nm.notify(msg_id++, mBuilder.build());
        }
    }



    /**
     * Called after a successful connect; the topic carries the /retain suffix from read_names. The
     * subscribe results are not acted on, and an exception is only printed.
     */
    public void subribe() {

        int qos = 1;
        try {
            IMqttToken subToken = client.subscribe(mqtt_topic, qos);
            subToken.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {

                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }





    }
    /**
     * Reads the account name and password saved by customise.save_names, falling back to
     * no_username and no_password. The publish topic is built from these two values, and the
     * subscribe topic is the same with /retain appended.
     */
    public void read_names() {

        SharedPreferences nmp4 = getSharedPreferences("account_name", Context.MODE_PRIVATE);
        try {
            user_name=nmp4.getString("account_name", "no_username");
        } catch(Exception e) {

        }

        SharedPreferences nmp5 = getSharedPreferences("account_password", Context.MODE_PRIVATE);
        try {
            password=nmp5.getString("account_password", "no_password");
            mqtt_topic="/kometra/"+ user_name+"/"+password+"/retain";
            mqtt_public="/kometra/"+ user_name+"/"+password;
        } catch (Exception e) {

        }


    }
    /**
     * True when the mobile or Wi-Fi network is CONNECTED. A network type the device lacks yields
     * null and counts as disconnected; && binds tighter than ||, so each null check guards only
     * its own type.
     */
    public Boolean is_connected_to_internet() {

        ConnectivityManager connection = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connection.getNetworkInfo(ConnectivityManager.TYPE_MOBILE), wifi = connection.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED ||
                wifi != null && wifi.getState() ==  NetworkInfo.State.CONNECTED) {
            return true;
        } else {
            return false;
        }

    }


}

package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Bluetooth voice recorder (a device that can't be had), test side. It drives
 * Robolectric's Bluetooth shadows: the phone's adapter finds it by classic discovery under
 * {@link #NAME}; a GATT connection to it exposes service 001120a0-... with a1 (audio, notify),
 * a2 (commands, write) and a3 (text replies, notify), each notify characteristic with exactly one
 * CCCD. Commands are the ASCII text the app writes to a2 ("APP&STA", "APP&U&name", ...); replies
 * are ASCII "MCU&..." notifications on a3, one whole message each (the recorder starts an MTU
 * exchange of 247 after connecting). While recording it encodes the PCM it was given (16 kHz mono
 * 16-bit little-endian; silence once that runs out) with concentus into 80-byte Opus frames, one
 * per 20 ms of its clock, and streams them on a1, up to three frames per notification; an upload
 * (U/C) streams a kept recording's frames, four notifications of three every 60 ms, then
 * "MCU&OFF". Device events run on one "recorder" thread in real time; GATT callbacks reach the
 * app on that thread, as Android delivers them off the main thread; discovery broadcasts are
 * posted to the main looper, and so is the ACL_CONNECTED / ACL_DISCONNECTED broadcast that
 * follows each time the link comes up or goes down (the app disconnects or closes, goAway()).
 * A link that went down is reported once.
 * <p>
 * Usage (on the test thread, after the Application exists):
 * <pre>
 *   RecorderStandIn.attach();                 // switched on, discoverable; phone BT and GPS on
 *   RecorderStandIn.givePcm(pcmBytes);        // what the microphone will hear
 *   RecorderStandIn.addRecording("20240102030405", pcmBytes);   // a file on the recorder
 *   ... start the app ...
 *   RecorderStandIn.waitFor("connected", 5000, new RecorderStandIn.Condition() {
 *       public boolean met() { return RecorderStandIn.isConnected(); } });
 *   RecorderStandIn.commands();               // every command received, e.g. "APP&STE"
 *   RecorderStandIn.setBattery(3);            // the recorder reports MCU&BAT&3
 *   RecorderStandIn.notifyText("MCU&REC&ERR"); // a message of the recorder's own
 *   RecorderStandIn.setAnswering(false);      // keeps the link, ignores connects and commands
 *   RecorderStandIn.goAway();                 // link lost, no longer discoverable
 *   RecorderStandIn.detach();                 // in @After: stops its thread
 * </pre>
 * waitFor runs the main looper with its clock following real time, so replies posted from the
 * recorder thread and the app's own delayed messages are delivered while waiting.
 */
public final class RecorderStandIn {

    public static final String NAME = "VTR5103_0001";
    public static final String ADDRESS = "A0:11:20:A0:51:03";
    public static final UUID SERVICE = UUID.fromString("001120a0-2233-4455-6677-889912345678");
    public static final UUID AUDIO = UUID.fromString("001120a1-2233-4455-6677-889912345678");
    public static final UUID WRITE = UUID.fromString("001120a2-2233-4455-6677-889912345678");
    public static final UUID REPLY = UUID.fromString("001120a3-2233-4455-6677-889912345678");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Recording states as the recorder reports them in MCU&STE&n. */
    public static final int IDLE = 0, RECORDING = 1, PAUSED = 2;

    private static final int SAMPLE_RATE = 16000;
    private static final int FRAME_SAMPLES = 320;
    private static final int FRAME_BYTES = 80;
    private static final int FRAMES_PER_NOTIFY = 3;
    private static final int UPLOAD_NOTIFIES_PER_TICK = 4;
    private static final long TICK_MS = 60;
    private static final long DISCOVERY_PASS_MS = 4000;
    private static final int MTU = 247;

    /** Checked by waitFor. */
    public interface Condition {
        boolean met();
    }

    private static Device device;

    private RecorderStandIn() {
    }

    // ------------------------------------------------------------------ static API

    /**
     * Switches the recorder on next to the phone: discoverable, answering, idle, no files, no PCM.
     * Also switches the phone's Bluetooth and GPS on, which the scan screen needs. A recorder left
     * from an earlier test is detached first.
     */
    public static synchronized void attach() {
        detach();
        device = new Device(RuntimeEnvironment.getApplication());
    }

    /** Stops the recorder's thread and forgets it (call in @After). */
    public static synchronized void detach() {
        if (device != null) {
            device.shutdown();
            device = null;
        }
    }

    /** Appends PCM (16 kHz mono 16-bit little-endian) for the microphone to hear next. */
    public static void givePcm(byte[] pcm) {
        d().givePcm(pcm);
    }

    /** Keeps a recording on the recorder under name (yyyyMMddHHmmss), encoded from pcm. */
    public static void addRecording(String name, byte[] pcm) {
        d().addRecording(name, pcm);
    }

    /** Names of the recordings on the recorder, oldest first. */
    public static List<String> recordings() {
        return d().recordingNames();
    }

    /** The Opus bytes (80-byte frames back to back) of a recording, or null. */
    public static byte[] recordingBytes(String name) {
        return d().recordingBytes(name);
    }

    /** Every command received so far, in order, as text ("APP&STA", "APP&T&1700000000000"). */
    public static List<String> commands() {
        return d().commands();
    }

    public static void clearCommands() {
        d().clearCommands();
    }

    /** Whether a command equal to cmd, or starting with cmd + "&", was received. */
    public static boolean received(String cmd) {
        for (String c : commands()) {
            if (c.equals(cmd) || c.startsWith(cmd + "&")) {
                return true;
            }
        }
        return false;
    }

    /** Connected with both notifications enabled. */
    public static boolean isConnected() {
        return d().isConnected();
    }

    /** IDLE, RECORDING or PAUSED. */
    public static int state() {
        return d().state();
    }

    /** Name of the recording in progress (yyyyMMddHHmmss), or null when idle. */
    public static String currentName() {
        return d().currentName();
    }

    /** Battery level 0..10: answers APP&BAT, and the recorder reports a change as MCU&BAT&n itself. */
    public static void setBattery(int level) {
        d().setBattery(level);
    }

    /**
     * The recorder sends text on a3 by itself, as it does for events of its own ("MCU&REC&ERR"
     * when its storage fails, "MCU&KEYREC" for its record key); any text, so a test can also send
     * a malformed reply.
     */
    public static void notifyText(final String text) {
        final Device dev = d();
        dev.post(new Runnable() {
            @Override
            public void run() {
                dev.send(text);
            }
        }, 0);
    }

    /**
     * false: the recorder hangs; it stays connected and discoverable, but new connections never
     * complete and commands are received (see commands()) but neither carried out nor answered.
     */
    public static void setAnswering(boolean answering) {
        d().answering = answering;
    }

    /** Multiplies the streaming rate (1 = real time). */
    public static void setSpeed(int speed) {
        d().speed = Math.max(1, speed);
    }

    /** The recorder goes out of range: the link is lost and it is no longer discoverable. */
    public static void goAway() {
        d().goAway();
    }

    /** The recorder is back in range and discoverable. */
    public static void comeBack() {
        d().present = true;
    }

    /** The phone-side BluetoothDevice of the recorder. */
    public static BluetoothDevice bluetoothDevice() {
        return d().btDevice;
    }

    /**
     * Runs the main looper, its clock following real time, in 10 ms steps until condition holds;
     * throws AssertionError after timeoutMs. Call on the test (main) thread.
     */
    public static void waitFor(String what, long timeoutMs, Condition condition) {
        long start = System.currentTimeMillis();
        long last = start;
        while (true) {
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
            if (condition.met()) {
                return;
            }
            if (now - start > timeoutMs) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static synchronized Device d() {
        if (device == null) {
            throw new IllegalStateException("RecorderStandIn.attach() first");
        }
        return device;
    }

    // ------------------------------------------------------------------ the device

    private static final class Device {
        final Application app;
        final Handler main = new Handler(Looper.getMainLooper());
        final ScheduledExecutorService thread;
        final BluetoothAdapter adapter;
        final BluetoothDevice btDevice;
        final BluetoothGattService service;
        final BluetoothGattCharacteristic audio;
        final BluetoothGattCharacteristic write;
        final BluetoothGattCharacteristic reply;

        volatile boolean present = true;
        volatile boolean answering = true;
        volatile int battery = 8;
        volatile int speed = 1;

        // link (recorder thread, flags read elsewhere)
        volatile BluetoothGatt gatt;
        volatile BluetoothGattCallback appCallback;
        volatile boolean linkUp;
        volatile boolean audioNotify;
        volatile boolean replyNotify;

        // discovery radio (recorder thread)
        boolean inPass;
        long passStart;
        long lastFound;

        // recording (recorder thread)
        volatile int state = IDLE;
        volatile String currentName;
        ByteArrayOutputStream currentFile;
        OpusEncoder encoder;
        double nextFrameAt;
        final Object micLock = new Object();
        byte[] mic = new byte[0];
        int micLen;
        int micPos;

        // upload (recorder thread)
        byte[] upload;
        int uploadPos;

        // clock and settings
        long clockOffset;
        int led = 1, light = 2, scene = 3, play = 0, quality = 1;

        final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        final List<String> commands = new ArrayList<String>();

        Device(Application app) {
            this.app = app;
            thread = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "recorder");
                    t.setDaemon(true);
                    return t;
                }
            });
            adapter = BluetoothAdapter.getDefaultAdapter();
            shadowOf(adapter).setEnabled(true);
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

            service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            audio = notifyCharacteristic(AUDIO);
            write = new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            reply = notifyCharacteristic(REPLY);
            service.addCharacteristic(audio);
            service.addCharacteristic(write);
            service.addCharacteristic(reply);

            btDevice = adapter.getRemoteDevice(ADDRESS);
            ShadowBluetoothDevice shadowDevice = shadowOf(btDevice);
            shadowDevice.setName(NAME);
            shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
                @Override
                public void onNewGattConnection(BluetoothGatt newGatt) {
                    onConnectGatt(newGatt);
                }
            });

            thread.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    radio();
                }
            }, 100, 100, TimeUnit.MILLISECONDS);
            thread.schedule(new Runnable() {
                @Override
                public void run() {
                    tick();
                }
            }, TICK_MS, TimeUnit.MILLISECONDS);
        }

        private static BluetoothGattCharacteristic notifyCharacteristic(UUID uuid) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            return c;
        }

        void shutdown() {
            thread.shutdownNow();
            try {
                thread.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            linkUp = false;
        }

        /** Runs r on the recorder thread, swallowing what it throws after printing it. */
        void post(final Runnable r, long delayMs) {
            if (thread.isShutdown()) {
                return;
            }
            thread.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        }

        // ---------------------------------------------------------- discovery

        /** The phone's inquiry as the recorder sees it: found reports while discoverable. */
        private void radio() {
            if (!adapter.isDiscovering()) {
                inPass = false;
                return;
            }
            long now = System.currentTimeMillis();
            if (!inPass) {
                inPass = true;
                passStart = now;
                lastFound = 0;
                broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
                return;
            }
            if (present && !linkUp && now - passStart >= 300 && now - lastFound >= 1000) {
                lastFound = now;
                Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                found.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice);
                found.putExtra(BluetoothDevice.EXTRA_NAME, NAME);
                broadcast(found);
            }
            if (now - passStart >= DISCOVERY_PASS_MS) {
                inPass = false;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter.isDiscovering()) {
                            adapter.cancelDiscovery();
                            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
                        }
                    }
                });
            }
        }

        private void broadcast(final Intent intent) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    app.sendBroadcast(intent);
                }
            });
        }

        // ---------------------------------------------------------- GATT link

        /** connectGatt on the phone: runs on the caller's thread. */
        private void onConnectGatt(final BluetoothGatt newGatt) {
            ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
            shadowGatt.addDiscoverableService(service);
            shadowGatt.allowCharacteristicNotification(audio);
            shadowGatt.allowCharacteristicNotification(reply);
            final BluetoothGattCallback callback = shadowGatt.getGattCallback();
            shadowGatt.setGattCallback(new Relay(newGatt, callback));
            if (!present || !answering) {
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (!present || !answering || shadowOf(newGatt).isClosed()) {
                        return;
                    }
                    gatt = newGatt;
                    appCallback = callback;
                    audioNotify = false;
                    replyNotify = false;
                    linkUp = true;
                    // Calls the Relay's onConnectionStateChange(GATT_SUCCESS, STATE_CONNECTED).
                    newGatt.connect();
                    // The recorder asks for a larger MTU so each reply fits one notification.
                    toApp(newGatt, new Runnable() {
                        @Override
                        public void run() {
                            callback.onMtuChanged(newGatt, MTU, BluetoothGatt.GATT_SUCCESS);
                        }
                    });
                }
            }, 100);
        }

        /**
         * Sits between the GATT shadow and the app's callback: calls the shadow makes while the
         * app operates on its BluetoothGatt reach the app later, on the recorder thread, and
         * never after the app closed that BluetoothGatt. Writes to a2 are commands.
         */
        private final class Relay extends BluetoothGattCallback {
            private final BluetoothGatt relayGatt;
            private final BluetoothGattCallback app;

            Relay(BluetoothGatt relayGatt, BluetoothGattCallback app) {
                this.relayGatt = relayGatt;
                this.app = app;
            }

            @Override
            public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (g != gatt || !linkUp) {
                        // No link of this gatt is up: a lost link was already reported.
                        return;
                    }
                    linkUp = false;
                }
                toApp(relayGatt, new Runnable() {
                    @Override
                    public void run() {
                        app.onConnectionStateChange(g, status, newState);
                    }
                });
                final Intent acl = new Intent(newState == BluetoothProfile.STATE_CONNECTED
                        ? BluetoothDevice.ACTION_ACL_CONNECTED : BluetoothDevice.ACTION_ACL_DISCONNECTED);
                acl.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice);
                post(new Runnable() {
                    @Override
                    public void run() {
                        broadcast(acl);
                    }
                }, 0);
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt g, final int status) {
                toApp(relayGatt, new Runnable() {
                    @Override
                    public void run() {
                        app.onServicesDiscovered(g, status);
                    }
                });
            }

            @Override
            public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
                final byte[] value = descriptor.getValue();
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (g != gatt) {
                            return;
                        }
                        boolean on = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        if (descriptor.getCharacteristic() == audio) {
                            audioNotify = on;
                        } else if (descriptor.getCharacteristic() == reply) {
                            replyNotify = on;
                        }
                    }
                }, 0);
                toApp(relayGatt, new Runnable() {
                    @Override
                    public void run() {
                        app.onDescriptorWrite(g, descriptor, status);
                    }
                });
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
                final String text = new String(shadowOf(g).getLatestWrittenBytes(), StandardCharsets.US_ASCII);
                synchronized (commands) {
                    commands.add(text);
                }
                toApp(relayGatt, new Runnable() {
                    @Override
                    public void run() {
                        app.onCharacteristicWrite(g, c, status);
                    }
                });
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (g == gatt && linkUp && answering) {
                            command(text);
                        }
                    }
                }, 5);
            }
        }

        /** Delivers a callback on the recorder thread unless the app has closed g meanwhile. */
        private void toApp(final BluetoothGatt g, final Runnable call) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (!shadowOf(g).isClosed()) {
                        call.run();
                    }
                }
            }, 0);
        }

        /** One notification from the recorder (recorder thread). */
        private void notifyApp(BluetoothGattCharacteristic c, byte[] value) {
            BluetoothGatt g = gatt;
            BluetoothGattCallback cb = appCallback;
            boolean enabled = c == audio ? audioNotify : replyNotify;
            if (!linkUp || !enabled || g == null || cb == null || shadowOf(g).isClosed()) {
                return;
            }
            c.setValue(value);
            cb.onCharacteristicChanged(g, c, value);
        }

        private void send(String text) {
            notifyApp(reply, text.getBytes(StandardCharsets.US_ASCII));
        }

        boolean isConnected() {
            return linkUp && audioNotify && replyNotify;
        }

        void setBattery(final int level) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (level != battery) {
                        battery = level;
                        send("MCU&BAT&" + level);
                    }
                }
            }, 0);
        }

        void goAway() {
            present = false;
            post(new Runnable() {
                @Override
                public void run() {
                    if (!linkUp) {
                        return;
                    }
                    upload = null;
                    List<BluetoothGatt> gatts = shadowOf(btDevice).getBluetoothGatts();
                    for (Iterator<BluetoothGatt> it = gatts.iterator(); it.hasNext(); ) {
                        if (shadowOf(it.next()).isClosed()) {
                            it.remove();
                        }
                    }
                    shadowOf(btDevice).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
                            BluetoothProfile.STATE_DISCONNECTED);
                }
            }, 0);
        }

        // ---------------------------------------------------------- commands

        /** Carries out one command and answers it (recorder thread). */
        private void command(String text) {
            String[] f = text.split("&");
            if (f.length < 2 || !f[0].equals("APP")) {
                return;
            }
            String cmd = f[1];
            switch (cmd) {
                case "STE":
                    send("MCU&STE&" + state);
                    break;
                case "STA":
                    if (state == IDLE) {
                        startRecording();
                    }
                    send("MCU&STA&" + currentName);
                    break;
                case "PAU":
                    if (state == RECORDING) {
                        state = PAUSED;
                        send("MCU&PAU");
                    }
                    break;
                case "RESU":
                    if (state == PAUSED) {
                        nextFrameAt = System.nanoTime() / 1e6;
                        state = RECORDING;
                        send("MCU&RESU");
                    }
                    break;
                case "STO":
                    stopRecording();
                    send("MCU&STO");
                    break;
                case "AGAIN":
                    stopRecording();
                    send("APP&AGAIN&REC");
                    break;
                case "BAT":
                    send("MCU&BAT&" + battery);
                    break;
                case "T":
                    if (f.length > 2) {
                        clockOffset = Long.parseLong(f[2]) - System.currentTimeMillis();
                        send("MCU&T&OK");
                    } else {
                        send("MCU&T&ERR");
                    }
                    break;
                case "SET":
                    send("MCU&SET&" + led + "&" + light + "&" + scene + "&" + play + "&" + quality);
                    break;
                case "SPACE":
                    long used = 0;
                    for (byte[] b : files.values()) {
                        used += b.length;
                    }
                    send("MCU&SPA&" + (used / (1024 * 1024)) + "&3700");
                    break;
                case "LOW":
                case "MID":
                case "HIGH":
                    quality = Arrays.asList("LOW", "MID", "HIGH").indexOf(cmd);
                    send("MCU&" + cmd + "&OK");
                    break;
                case "VIEW":
                case "NOS":
                case "DIA":
                case "MEET":
                case "TEAC":
                    scene = Arrays.asList("VIEW", "NOS", "DIA", "MEET", "TEAC").indexOf(cmd);
                    send("MCU&" + cmd + "&OK");
                    break;
                case "SHUF":
                case "DIR":
                case "LOOP":
                case "SING":
                    play = Arrays.asList("SHUF", "DIR", "LOOP", "SING").indexOf(cmd);
                    send("MCU&" + cmd + "&OK");
                    break;
                case "LIGHT":
                    light = Math.max(0, Arrays.asList("0", "15", "30", "60").indexOf(f.length > 2 ? f[2] : ""));
                    send("MCU&LIGHT&OK");
                    break;
                case "LED":
                    led = f.length > 2 && f[2].equals("1") ? 1 : 0;
                    send("MCU&LED&OK");
                    break;
                case "LIST":
                    for (String name : files.keySet()) {
                        send("MCU&F&" + name);
                    }
                    send(String.format(Locale.US, "MCU&LIST&%03d", files.size()));
                    break;
                case "U":
                case "C":
                    byte[] file = f.length > 2 ? files.get(f[2]) : null;
                    int from = 0;
                    if (cmd.equals("C") && f.length > 3) {
                        from = (int) Math.min(Long.parseLong(f[3]), file == null ? 0 : file.length);
                    }
                    send(String.format(Locale.US, "MCU&%s&%09d", cmd, file == null ? 0 : file.length));
                    if (file != null && file.length > 0) {
                        upload = file;
                        uploadPos = from;
                    }
                    break;
                case "SHUT":
                    upload = null;
                    send("MCU&SHUT");
                    break;
                case "D":
                    if (f.length > 2) {
                        files.remove(f[2]);
                        send("MCU&D&" + f[2]);
                    }
                    break;
                default:
                    // UPDATA (the recorder re-reads its file index) and anything unknown: no reply.
                    break;
            }
        }

        private void startRecording() {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            currentName = format.format(new Date(System.currentTimeMillis() + clockOffset));
            currentFile = new ByteArrayOutputStream();
            encoder = newEncoder();
            nextFrameAt = System.nanoTime() / 1e6;
            state = RECORDING;
        }

        private void stopRecording() {
            if (state != IDLE) {
                files.put(currentName, currentFile.toByteArray());
            }
            state = IDLE;
            currentName = null;
            currentFile = null;
            encoder = null;
        }

        // ---------------------------------------------------------- audio

        /** Every TICK_MS / speed: records (and streams) or uploads; reschedules itself. */
        private void tick() {
            try {
                BluetoothGatt g = gatt;
                if (linkUp && shadowOf(g).isClosed()) {
                    // The app closed the link without disconnecting it.
                    shadowOf(g).getGattCallback().onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS,
                            BluetoothProfile.STATE_DISCONNECTED);
                }
                if (state == RECORDING) {
                    // Frames due by the clock (20 ms each at speed 1), in notifications of up to 3.
                    double now = System.nanoTime() / 1e6;
                    while (nextFrameAt <= now) {
                        int n = 0;
                        while (n < FRAMES_PER_NOTIFY && nextFrameAt <= now) {
                            n++;
                            nextFrameAt += 20.0 / speed;
                        }
                        byte[] chunk = recordFrames(n);
                        currentFile.write(chunk, 0, chunk.length);
                        notifyApp(audio, chunk);
                    }
                } else if (upload != null) {
                    for (int i = 0; i < UPLOAD_NOTIFIES_PER_TICK * speed && upload != null; i++) {
                        int n = Math.min(FRAMES_PER_NOTIFY * FRAME_BYTES, upload.length - uploadPos);
                        notifyApp(audio, Arrays.copyOfRange(upload, uploadPos, uploadPos + n));
                        uploadPos += n;
                        if (uploadPos >= upload.length) {
                            upload = null;
                            send("MCU&OFF");
                        }
                    }
                    if (!linkUp) {
                        upload = null;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            if (!thread.isShutdown()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        tick();
                    }
                }, TICK_MS);
            }
        }

        /** Encodes the next frames the microphone hears; silence when the PCM has run out. */
        private byte[] recordFrames(int frames) {
            byte[] pcm = new byte[frames * FRAME_SAMPLES * 2];
            synchronized (micLock) {
                int n = Math.max(0, Math.min(pcm.length, micLen - micPos));
                System.arraycopy(mic, micPos, pcm, 0, n);
                micPos += n;
            }
            return encode(encoder, pcm);
        }

        void givePcm(byte[] pcm) {
            synchronized (micLock) {
                if (micLen + pcm.length > mic.length) {
                    mic = Arrays.copyOf(mic, Math.max(mic.length * 2, micLen + pcm.length));
                }
                System.arraycopy(pcm, 0, mic, micLen, pcm.length);
                micLen += pcm.length;
            }
        }

        void addRecording(final String name, byte[] pcm) {
            final byte[] opus = encode(newEncoder(), pcm);
            runOnRecorder(new Runnable() {
                @Override
                public void run() {
                    files.put(name, opus);
                }
            });
        }

        List<String> recordingNames() {
            final List<String> names = new ArrayList<String>();
            runOnRecorder(new Runnable() {
                @Override
                public void run() {
                    names.addAll(files.keySet());
                }
            });
            return names;
        }

        byte[] recordingBytes(final String name) {
            final byte[][] out = new byte[1][];
            runOnRecorder(new Runnable() {
                @Override
                public void run() {
                    out[0] = files.get(name);
                }
            });
            return out[0];
        }

        List<String> commands() {
            synchronized (commands) {
                return new ArrayList<String>(commands);
            }
        }

        void clearCommands() {
            synchronized (commands) {
                commands.clear();
            }
        }

        int state() {
            return state;
        }

        String currentName() {
            return currentName;
        }

        /** Runs r on the recorder thread and waits for it. */
        private void runOnRecorder(Runnable r) {
            try {
                thread.submit(r).get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private static OpusEncoder newEncoder() {
            try {
                OpusEncoder e = new OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
                e.setBitrate(FRAME_BYTES * 8 * SAMPLE_RATE / FRAME_SAMPLES);
                e.setUseVBR(false);
                e.setComplexity(0);
                return e;
            } catch (OpusException ex) {
                throw new IllegalStateException(ex);
            }
        }

        /** 16-bit LE PCM to back-to-back 80-byte frames; a last partial frame is padded with silence. */
        private static byte[] encode(OpusEncoder encoder, byte[] pcm) {
            int frames = (pcm.length / 2 + FRAME_SAMPLES - 1) / FRAME_SAMPLES;
            byte[] out = new byte[frames * FRAME_BYTES];
            short[] samples = new short[FRAME_SAMPLES];
            byte[] packet = new byte[FRAME_BYTES];
            for (int f = 0; f < frames; f++) {
                for (int i = 0; i < FRAME_SAMPLES; i++) {
                    int at = (f * FRAME_SAMPLES + i) * 2;
                    samples[i] = at + 1 < pcm.length ? (short) ((pcm[at] & 0xff) | (pcm[at + 1] << 8)) : 0;
                }
                try {
                    int n = encoder.encode(samples, 0, FRAME_SAMPLES, packet, 0, FRAME_BYTES);
                    System.arraycopy(packet, 0, out, f * FRAME_BYTES, n);
                } catch (OpusException e) {
                    throw new IllegalStateException(e);
                }
            }
            return out;
        }
    }
}

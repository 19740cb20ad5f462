/*
 * Finds MIDI devices that are backed by a USB device with a MIDI streaming interface, gets USB
 * permission when needed, opens their output ports and turns the incoming bytes into queued
 * note-on and note-off events. Device callbacks, permission replies and opens are posted to one
 * worker thread. Sessions, the event queue and pending permission requests are shared state
 * guarded by a single lock. Callers run initialize once with an Activity, poll popEvent for arrays
 * of type, note and velocity, and call shutdown to close every session and clear the queues.
 */
package com.cylaren.midi;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsbMidiManager {
    private static final String TAG = "UsbMidiManager";
    private static final boolean ENABLE_NATIVE_DEBUG_LOGS = false;

    /**
     * Event type codes, stored as element 0 of each queued array.
     */
    private static final int EVENT_NOTE_ON = 1;
    private static final int EVENT_NOTE_OFF = 2;
    /**
     * The receiver filter and the PendingIntent both use this action, so the system's permission
     * reply is delivered back to usbReceiver.
     */
    private static final String ACTION_USB_MIDI_PERMISSION = "com.cylaren.timbro.USB_MIDI_PERMISSION";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by MidiDeviceInfo id, with at most one session per id.
     */
    private static final Map<Integer, DeviceSession> sessions = new HashMap<>();
    /**
     * Each entry is {type, note, velocity}. Port threads add entries and popEvent removes them.
     */
    private static final ArrayDeque<int[]> pendingEvents = new ArrayDeque<>();
    private static final ArrayDeque<String> pendingLogs = new ArrayDeque<>();
    /**
     * Keyed by the UsbDevice id rather than the MIDI id, because the permission broadcast carries
     * only the UsbDevice.
     */
    private static final Map<Integer, MidiDeviceInfo> pendingDeviceInfos = new HashMap<>();
    private static final Object lock = new Object();

    private static boolean initialized = false;
    private static boolean receiverRegistered = false;
    private static MidiManager midiManager;
    private static UsbManager usbManager;
    private static PendingIntent usbPermissionIntent;
    private static Handler workerHandler;
    private static HandlerThread workerThread;
    private static Activity activity;

    private static final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with a different action is ignored.
            if (intent == null || !ACTION_USB_MIDI_PERMISSION.equals(intent.getAction())) return;
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;
            MidiDeviceInfo deviceInfo;
            synchronized (lock) {
                // The entry is removed whether permission was granted or denied, so a repeated
                // broadcast for the same device finds nothing and returns.
                deviceInfo = pendingDeviceInfos.remove(device.getDeviceId());
            }
            if (deviceInfo == null) return;
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            if (granted) {
                // Permission is known to be granted here, so openDeviceInternal is called directly
                // and the check in openDevice is skipped.
                runOnWorker(() -> openDeviceInternal(deviceInfo));
            }
        }
    };

    private static final MidiManager.DeviceCallback deviceCallback = new MidiManager.DeviceCallback() {
        @Override
        public void onDeviceAdded(MidiDeviceInfo device) {
            runOnWorker(() -> openDevice(device));
        }

        @Override
        public void onDeviceRemoved(MidiDeviceInfo device) {
            runOnWorker(() -> closeDevice(device.getId()));
        }

        @Override
        public void onDeviceStatusChanged(MidiDeviceStatus status) {
            MidiDeviceInfo device = status.getDeviceInfo();
            // Devices with no session yet get another open attempt, and openDevice repeats all of
            // its filters.
            if (device == null || sessions.containsKey(device.getId())) return;
            runOnWorker(() -> openDevice(device));
        }
    };

    public static void initialize(Activity activity) {
        if (initialized || activity == null) return;

        initialized = true;
        UsbMidiManager.activity = activity;
        midiManager = (MidiManager) activity.getSystemService(Activity.MIDI_SERVICE);
        usbManager = (UsbManager) activity.getSystemService(Activity.USB_SERVICE);
        // If the MIDI service is absent, initialized stays true and nothing else is set up.
        if (midiManager == null) return;

        registerUsbReceiver();
        usbPermissionIntent = createUsbPermissionIntent(activity);
        ensureWorkerThread();
        // The worker thread exists at this point, so callbacks and open results arrive on it.
        midiManager.registerDeviceCallback(deviceCallback, workerHandler != null ? workerHandler : mainHandler);

        MidiDeviceInfo[] devices = midiManager.getDevices();
        if (devices == null) return;

        // Devices that are already connected are opened here on the calling thread.
        // attachOpenedDevice closes any duplicate that an overlapping callback produces.
        for (MidiDeviceInfo device : devices) {
            openDevice(device);
        }
    }

    public static void shutdown() {
        if (!initialized) return;

        // Under the lock, so an open finishing now either sees the flag or is swept below.
        synchronized (lock) {
            initialized = false;
        }
        if (midiManager != null) midiManager.unregisterDeviceCallback(deviceCallback);
        unregisterUsbReceiver();
        // A copy of the keys is needed because closeDevice removes entries from sessions during
        // the loop.
        for (Integer deviceId : new ArrayList<>(sessions.keySet())) closeDevice(deviceId);
        // Clearing happens after the ports are closed, so events that arrived before the close are
        // dropped as well.
        synchronized (lock) {
            pendingEvents.clear();
            pendingLogs.clear();
            pendingDeviceInfos.clear();
        }
        midiManager = null;
        usbManager = null;
        usbPermissionIntent = null;
        activity = null;
        // quitSafely still runs tasks that were already posted. openDevice returns once
        // midiManager is null, and attachOpenedDevice closes late sessions once initialized is
        // false.
        shutdownWorkerThread();
    }

    /**
     * True while at least one device has a stored session.
     */
    public static boolean isActive() {
        synchronized (lock) {
            return !sessions.isEmpty();
        }
    }
    public static void refreshBluetoothScan() {
    }

    /**
     * Returns the oldest event, or null when the queue is empty.
     */
    public static int[] popEvent() {
        synchronized (lock) {
            return pendingEvents.pollFirst();
        }
    }

    public static String popLog() {
        synchronized (lock) {
            return pendingLogs.pollFirst();
        }
    }

    private static void openDevice(MidiDeviceInfo deviceInfo) {
        // A device must have at least one output port, which is the side this class reads from,
        // and a USB MIDI interface.
        if (midiManager == null || deviceInfo == null || deviceInfo.getOutputPortCount() <= 0 || !isUsbMidiDevice(deviceInfo)) return;
        synchronized (lock) {
            if (sessions.containsKey(deviceInfo.getId())) return;
        }

        UsbDevice usbDevice = getUsbDevice(deviceInfo);
        // isUsbMidiDevice already requires a UsbDevice, so usbDevice is non-null here. Without a
        // UsbManager the open goes ahead with no permission check.
        if (usbDevice != null && usbManager != null && !usbManager.hasPermission(usbDevice)) {
            requestUsbPermission(usbDevice, deviceInfo);
            return;
        }

        openDeviceInternal(deviceInfo);
    }

    private static void openDeviceInternal(MidiDeviceInfo deviceInfo) {
        try {
            // The opened callback runs on the worker thread. A null device means the open failed,
            // and it is dropped.
            midiManager.openDevice(deviceInfo, new MidiManager.OnDeviceOpenedListener() {
                @Override
                public void onDeviceOpened(MidiDevice device) {
                    if (device == null) {
                        return;
                    }
                    attachOpenedDevice(deviceInfo, device);
                }
            }, workerHandler != null ? workerHandler : mainHandler);
        } catch (IllegalArgumentException exception) {
            // The MIDI service rejects ids that are no longer valid with IllegalArgumentException.
            // Such opens are dropped.
            logMidi("ignoring stale MIDI device id=" + deviceInfo.getId() + " message=" + exception.getMessage());
        }
    }

    private static void attachOpenedDevice(MidiDeviceInfo deviceInfo, MidiDevice device) {
        if (deviceInfo == null || device == null) return;
        synchronized (lock) {
            // This check runs before any port is opened, so a second open of the same id closes
            // its extra MidiDevice at once.
            if (sessions.containsKey(deviceInfo.getId())) {
                try {
                    device.close();
                } catch (IOException ignored) {
                }
                return;
            }
        }

        DeviceSession session = new DeviceSession(deviceInfo.getId(), device);
        // Every output port gets its own receiver and parser. Ports that fail to open are skipped.
        for (int i = 0; i < deviceInfo.getOutputPortCount(); i++) {
            MidiOutputPort outputPort = device.openOutputPort(i);
            if (outputPort == null) {
                continue;
            }
            outputPort.connect(session.newReceiver());
            session.outputPorts.add(outputPort);
        }

        // A device with no readable port keeps no session.
        if (session.outputPorts.isEmpty()) {
            session.close();
            return;
        }

        synchronized (lock) {
            // An open that finishes after shutdown is closed, as shutdown's sweep has passed.
            if (!initialized) {
                session.close();
                return;
            }
            // Another open of the same id may have finished between the two locked checks. Closing
            // the replaced session keeps its ports and device from staying open.
            DeviceSession previous = sessions.put(deviceInfo.getId(), session);
            if (previous != null) previous.close();
        }
    }

    private static void requestUsbPermission(UsbDevice device, MidiDeviceInfo deviceInfo) {
        if (device == null || usbManager == null || usbPermissionIntent == null || !isUsbMidiDevice(device)) return;
        synchronized (lock) {
            // A later request for the same USB device overwrites the earlier MIDI info.
            pendingDeviceInfos.put(device.getDeviceId(), deviceInfo);
        }
        usbManager.requestPermission(device, usbPermissionIntent);
    }

    private static void closeDevice(int deviceId) {
        DeviceSession session;
        synchronized (lock) {
            // The session is removed under the lock, but it is closed outside it so port I/O never
            // holds the lock.
            session = sessions.remove(deviceId);
        }
        if (session != null) {
            session.close();
        }
    }

    private static void enqueueEvent(int type, int note, int velocity) {
        synchronized (lock) {
            // A note-on for note 60 at velocity 100 is stored as {1, 60, 100}.
            pendingEvents.addLast(new int[]{type, note, velocity});
        }
    }

    // Logging is disabled in this build.
    private static void logMidi(String message) {
    }

    private static void registerUsbReceiver() {
        if (activity == null || receiverRegistered) return;
        IntentFilter filter = new IntentFilter(ACTION_USB_MIDI_PERMISSION);
        // From Android 13 the receiver is registered as not exported, so only the system and this
        // app can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(usbReceiver, filter);
        }
        receiverRegistered = true;
    }

    private static void unregisterUsbReceiver() {
        if (activity == null || !receiverRegistered) return;
        activity.unregisterReceiver(usbReceiver);
        receiverRegistered = false;
    }

    private static PendingIntent createUsbPermissionIntent(Context context) {
        // From Android 12 the intent must be mutable so the system can add EXTRA_DEVICE and
        // EXTRA_PERMISSION_GRANTED. setPackage limits the broadcast to this app.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        Intent intent = new Intent(ACTION_USB_MIDI_PERMISSION);
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    private static void ensureWorkerThread() {
        if (workerThread != null && workerHandler != null) return;
        workerThread = new HandlerThread("UsbMidiWorker");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    private static void shutdownWorkerThread() {
        if (workerThread == null) {
            workerHandler = null;
            return;
        }
        workerThread.quitSafely();
        workerThread = null;
        workerHandler = null;
    }

    /**
     * Starts the worker thread if it is missing and posts the task. The task runs inline only if
     * no handler exists.
     */
    private static void runOnWorker(Runnable runnable) {
        if (runnable == null) return;
        ensureWorkerThread();
        if (workerHandler != null) workerHandler.post(runnable);
        else runnable.run();
    }

    private static UsbDevice getUsbDevice(MidiDeviceInfo deviceInfo) {
        if (deviceInfo == null) return null;
        // USB-backed devices carry their UsbDevice in the properties bundle. Devices on other
        // transports give null.
        Object device = deviceInfo.getProperties().get(MidiDeviceInfo.PROPERTY_USB_DEVICE);
        return device instanceof UsbDevice ? (UsbDevice) device : null;
    }

    private static boolean isUsbMidiDevice(UsbDevice device) {
        if (device == null) return false;
        // One audio-class interface with subclass 3 is enough, whatever the other interfaces are.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface == null) continue;
            // Audio class, MIDI streaming subclass
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO
                    && usbInterface.getInterfaceSubclass() == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * Non-USB MIDI devices return false because getUsbDevice yields null.
     */
    private static boolean isUsbMidiDevice(MidiDeviceInfo deviceInfo) {
        return isUsbMidiDevice(getUsbDevice(deviceInfo));
    }

    private static String describeUsbDevice(UsbDevice device) {
        // A null device yields a marker string instead of throwing.
        if (device == null) return "usbDevice=null";
        return "usbDeviceId=" + device.getDeviceId()
                + " vendorId=" + device.getVendorId()
                + " productId=" + device.getProductId()
                + " name=" + device.getDeviceName();
    }

    /**
     * Each output port has its own parser, so running status and partial messages from one port
     * never mix with another's, and port threads never share a parser.
     */
    private static class DeviceSession {
        final MidiDevice device;
        final List<MidiOutputPort> outputPorts = new ArrayList<>();

        /**
         * Called once per output port, so each port gets a fresh parser.
         */
        MidiReceiver newReceiver() {
            final MidiParser parser = new MidiParser();
            return new MidiReceiver() {
                @Override
                public void onSend(byte[] data, int offset, int count, long timestamp) throws IOException {
                    parser.parse(data, offset, count);
                }
            };
        }

        DeviceSession(int deviceId, MidiDevice device) {
            this.device = device;
        }

        /**
         * Ports are closed before the device. Each IOException is ignored so that one failing port
         * does not stop the rest from closing.
         */
        void close() {
            for (MidiOutputPort outputPort : outputPorts) {
                try {
                    outputPort.close();
                } catch (IOException ignored) {
                }
            }
            outputPorts.clear();
            try {
                device.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static class MidiParser {
        /**
         * 0 means no channel status has been seen yet, and data bytes are dropped until one
         * arrives.
         */
        private int runningStatus = 0;
        private final int[] dataBytes = new int[2];
        private int dataCount = 0;
        private boolean inSysEx = false;

        void parse(byte[] bytes, int offset, int count) {
            // end is exclusive. For offset 4 and count 3, bytes 4, 5 and 6 are parsed.
            int end = offset + count;
            for (int i = offset; i < end; i++) {
                parseByte(bytes[i] & 0xFF);
            }
        }

        private void parseByte(int value) {
            // Real-time bytes (0xF8 to 0xFF) can appear even between data bytes. They are skipped
            // without changing the running status or the partial message.
            if (value >= 0xF8) return;
            if ((value & 0x80) != 0) {
                if (value == 0xF0) {
                    inSysEx = true;
                    // Starting SysEx clears the running status, so data bytes after the closing
                    // 0xF7 are ignored until a new status byte arrives.
                    runningStatus = 0;
                    dataCount = 0;
                    return;
                }
                if (value == 0xF7) {
                    inSysEx = false;
                    return;
                }
                // Any other status byte ends SysEx, becomes the running status and discards a
                // partial message.
                inSysEx = false;
                runningStatus = value;
                dataCount = 0;
                return;
            }

            if (inSysEx || runningStatus == 0) return;
            dataBytes[dataCount++] = value;
            int expected = messageLength(runningStatus);
            // Tracing 0x90 0x3C 0x64: the second data byte makes dataCount 2, which equals
            // expected, so note-on 60 at velocity 100 is emitted. With running status, a following
            // 0x3E 0x00 then emits note-off 62.
            if (expected == 0 || dataCount < expected) return;
            emitMessage(runningStatus, dataBytes[0], expected > 1 ? dataBytes[1] : 0);
            dataCount = 0;
        }

        private static int messageLength(int status) {
            // The length depends only on the upper nibble, so the channel in the low nibble never
            // matters.
            switch (status & 0xF0) {
                case 0x80:
                case 0x90:
                case 0xA0:
                case 0xB0:
                case 0xE0:
                    return 2;
                case 0xC0:
                case 0xD0:
                    return 1;
                default:
                    return 0;
            }
        }

        private static void emitMessage(int status, int data1, int data2) {
            switch (status & 0xF0) {
                case 0x90:
                    // A note-on with velocity 0 is queued as a note-off, following the usual MIDI
                    // convention.
                    if (data2 != 0) enqueueEvent(EVENT_NOTE_ON, data1, data2);
                    else enqueueEvent(EVENT_NOTE_OFF, data1, 0);
                    break;
                case 0x80:
                    // The release velocity is not kept, and note-offs always carry 0. All other
                    // message types are parsed but never queued.
                    enqueueEvent(EVENT_NOTE_OFF, data1, 0);
                    break;
                default:
                    break;
            }
        }
    }
}

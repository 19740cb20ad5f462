/*
 * Queues USB permission requests and answers them together later.
 */
package com.cylaren.midi.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for Android's USB permission prompt. A request waits until a test or the example
 * answers it; the answer grants (or not) and sends the request's PendingIntent as Android does.
 */
@Implements(UsbManager.class)
public class UsbPermissionStandIn extends ShadowUsbManager {
    private final List<UsbDevice> askedDevices = new ArrayList<>();
    private final List<PendingIntent> askedIntents = new ArrayList<>();

    /**
     * Always queues the request, even for a device already granted, unlike Android, which then
     * sends the intent at once.
     */
    @Implementation
    protected synchronized void requestPermission(UsbDevice device, PendingIntent intent) {
        askedDevices.add(device);
        askedIntents.add(intent);
    }

    public synchronized List<UsbDevice> pendingRequests() {
        return new ArrayList<>(askedDevices);
    }

    /** Answers every waiting request as the user would. */
    public void answer(boolean granted) throws PendingIntent.CanceledException {
        List<UsbDevice> devices;
        List<PendingIntent> intents;
        synchronized (this) {
            devices = new ArrayList<>(askedDevices);
            intents = new ArrayList<>(askedIntents);
            askedDevices.clear();
            askedIntents.clear();
        }
        for (int i = 0; i < devices.size(); i++) {
            if (granted) grantPermission(devices.get(i));
            Intent fillIn = new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, devices.get(i))
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
            intents.get(i).send(RuntimeEnvironment.getApplication(), 0, fillIn);
        }
    }
}

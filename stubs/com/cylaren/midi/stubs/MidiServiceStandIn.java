package com.cylaren.midi.stubs;

import android.content.Context;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Android's MIDI system service, which Robolectric does not publish. The real
 * MidiManager and MidiDevice run over it; it answers only the calls they make, for the stand-in
 * keyboards that are plugged in.
 */
public class MidiServiceStandIn {
    private final List<UsbMidiKeyboardStandIn> keyboards = new ArrayList<>();
    private final List<IMidiDeviceListener> listeners = new ArrayList<>();
    private final List<UsbMidiKeyboardStandIn> opened = new ArrayList<>();

    /** Publishes a new service with nothing plugged in; call it before the Activity is built. */
    public static MidiServiceStandIn install() {
        MidiServiceStandIn service = new MidiServiceStandIn();
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class,
                ReflectionHelpers.createDelegatingProxy(IMidiManager.class, service));
        return service;
    }

    public void plugIn(UsbMidiKeyboardStandIn keyboard) throws RemoteException {
        synchronized (this) {
            keyboards.add(keyboard);
        }
        for (IMidiDeviceListener listener : listeners()) listener.onDeviceAdded(keyboard.info);
    }

    public void unplug(UsbMidiKeyboardStandIn keyboard) throws RemoteException {
        synchronized (this) {
            keyboards.remove(keyboard);
        }
        for (IMidiDeviceListener listener : listeners()) listener.onDeviceRemoved(keyboard.info);
    }

    public void reportStatus(UsbMidiKeyboardStandIn keyboard) throws RemoteException {
        MidiDeviceStatus status = new MidiDeviceStatus(keyboard.info);
        for (IMidiDeviceListener listener : listeners()) listener.onDeviceStatusChanged(status);
    }

    public synchronized MidiDeviceInfo[] getDevices() {
        MidiDeviceInfo[] devices = new MidiDeviceInfo[keyboards.size()];
        for (int i = 0; i < devices.length; i++) devices[i] = keyboards.get(i).info;
        return devices;
    }

    /**
     * The client binder is ignored here. Android's service files each listener under its client
     * and drops the listener when that client dies.
     */
    public synchronized void registerListener(IBinder client, IMidiDeviceListener listener) {
        listeners.add(listener);
    }

    public synchronized void unregisterListener(IBinder client, IMidiDeviceListener listener) {
        listeners.remove(listener);
    }

    /** Answers with the keyboard's device server, or with null for a device that is not plugged in. */
    public void openDevice(IBinder client, MidiDeviceInfo info, IMidiDeviceOpenCallback callback)
            throws RemoteException {
        UsbMidiKeyboardStandIn keyboard = null;
        synchronized (this) {
            for (UsbMidiKeyboardStandIn candidate : keyboards) {
                if (candidate.info.getId() == info.getId()) keyboard = candidate;
            }
            if (keyboard != null) opened.add(keyboard);
        }
        if (keyboard == null) callback.onDeviceOpened(null, null);
        else callback.onDeviceOpened(keyboard.server, keyboard.asBinder());
    }

    /** Closes one open of the keyboard, so a second MidiDevice on it stays open. */
    public synchronized void closeDevice(IBinder client, IBinder deviceToken) {
        for (UsbMidiKeyboardStandIn keyboard : opened) {
            if (keyboard.asBinder() == deviceToken) {
                opened.remove(keyboard);
                return;
            }
        }
    }

    /** Whether a MidiDevice opened on the keyboard is still open, plugged in or not. */
    public synchronized boolean isOpen(UsbMidiKeyboardStandIn keyboard) {
        return opened.contains(keyboard);
    }

    private synchronized List<IMidiDeviceListener> listeners() {
        return new ArrayList<>(listeners);
    }
}

package com.cylaren.midi.stubs;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.IBinder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for a MIDI output port's connection to its device. Android's port reads packets from a
 * descriptor on a thread of its own; this one keeps its connected receivers so that a stand-in
 * keyboard hands them its bytes directly.
 */
@Implements(MidiOutputPort.class)
public class MidiOutputPortStandIn {
    private static final List<MidiOutputPortStandIn> openPorts = new ArrayList<>();

    private IMidiDeviceServer server;
    private int portNumber;
    private final List<MidiReceiver> receivers = new ArrayList<>();

    @Implementation
    protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd,
            int portNumber) {
        this.server = server;
        this.portNumber = portNumber;
        synchronized (openPorts) {
            openPorts.add(this);
        }
    }

    @Implementation
    protected void onConnect(MidiReceiver receiver) {
        synchronized (openPorts) {
            receivers.add(receiver);
        }
    }

    @Implementation
    protected void onDisconnect(MidiReceiver receiver) {
        synchronized (openPorts) {
            receivers.remove(receiver);
        }
    }

    @Implementation
    protected void close() {
        // Android's close also closes the descriptor the port reads from; here the port only
        // leaves the open list and forgets its receivers.
        synchronized (openPorts) {
            openPorts.remove(this);
            receivers.clear();
        }
    }

    static int openCount(IMidiDeviceServer server) {
        return portsOf(server).size();
    }

    /** With port -1, every open port of the server sends the bytes. */
    static void send(IMidiDeviceServer server, int port, byte[] bytes) throws IOException {
        for (MidiReceiver receiver : receiversOf(server, port)) receiver.send(bytes, 0, bytes.length);
    }

    private static List<MidiOutputPortStandIn> portsOf(IMidiDeviceServer server) {
        List<MidiOutputPortStandIn> ports = new ArrayList<>();
        synchronized (openPorts) {
            for (MidiOutputPortStandIn port : openPorts) {
                if (port.server == server) ports.add(port);
            }
        }
        return ports;
    }

    private static List<MidiReceiver> receiversOf(IMidiDeviceServer server, int portNumber) {
        List<MidiReceiver> all = new ArrayList<>();
        synchronized (openPorts) {
            for (MidiOutputPortStandIn port : portsOf(server)) {
                if (portNumber < 0 || port.portNumber == portNumber) all.addAll(port.receivers);
            }
        }
        return all;
    }
}

package com.cylaren.midi.stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiDeviceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for a USB MIDI keyboard: the UsbDevice and MidiDeviceInfo that Android reports for it,
 * and its device server, whose output ports carry the bytes that {@link #send} plays.
 */
public class UsbMidiKeyboardStandIn {
    public static final int MIDI_STREAMING_SUBCLASS = 3;

    public final UsbDevice usbDevice;
    public final MidiDeviceInfo info;
    final IMidiDeviceServer server;
    private final IBinder binder = new Binder();
    private final int outputPorts;

    /** A keyboard with one output port and a MIDI-streaming interface. */
    public UsbMidiKeyboardStandIn(int id) {
        this(id, 1, MIDI_STREAMING_SUBCLASS, true);
    }

    /** With withUsbDevice false, the MIDI info carries no USB device. */
    public UsbMidiKeyboardStandIn(int id, int outputPorts, int usbSubclass, boolean withUsbDevice) {
        this.outputPorts = outputPorts;
        UsbInterface usbInterface =
                new UsbInterface(0, 0, "MIDI", UsbConstants.USB_CLASS_AUDIO, usbSubclass, 0);
        usbInterface.setEndpoints(new Parcelable[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, "MIDI", 0, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        usbDevice = !withUsbDevice ? null
                : new UsbDevice.Builder("/dev/bus/usb/001/" + id, 0x1234, id, 0, 0, 0, "Stand-in",
                        "Keyboard " + id, "1.0", new UsbConfiguration[] {configuration}, "SN" + id,
                        false, false, true, false, false)
                        .build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
        Bundle properties = new Bundle();
        properties.putParcelable(MidiDeviceInfo.PROPERTY_USB_DEVICE, usbDevice);
        info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, id, 0, outputPorts, new String[0],
                new String[outputPorts], properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
        server = ReflectionHelpers.createDelegatingProxy(IMidiDeviceServer.class, this);
    }

    /** Plays the bytes to every receiver connected to this keyboard's open output ports. */
    public void send(byte... bytes) throws IOException {
        MidiOutputPortStandIn.send(server, -1, bytes);
    }

    /** Plays the bytes on one output port only. */
    public void sendOnPort(int port, byte... bytes) throws IOException {
        MidiOutputPortStandIn.send(server, port, bytes);
    }

    public int openPortCount() {
        return MidiOutputPortStandIn.openCount(server);
    }

    /** Device server call: the descriptor is never read, as MidiOutputPortStandIn stands in for it. */
    public FileDescriptor openOutputPort(IBinder token, int portNumber) {
        // Android's device server answers with one end of a socket pair that carries the port's
        // data; this descriptor is bare and refers to nothing.
        return portNumber >= 0 && portNumber < outputPorts ? new FileDescriptor() : null;
    }

    public IBinder asBinder() {
        return binder;
    }
}

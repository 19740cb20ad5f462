package com.cylaren.midi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.usb.UsbManager;

import com.cylaren.midi.stubs.MidiServiceStandIn;
import com.cylaren.midi.stubs.UsbMidiKeyboardStandIn;
import com.cylaren.midi.stubs.UsbPermissionStandIn;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class UsbMidiManagerTest {
    private MidiServiceStandIn midiService;
    private Activity activity;
    private UsbPermissionStandIn usb;

    @Before
    public void setUp() {
        midiService = MidiServiceStandIn.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        usb = Shadow.extract(activity.getSystemService(UsbManager.class));
    }

    @After
    public void tearDown() {
        UsbMidiManager.shutdown();
    }

    private UsbMidiKeyboardStandIn attach(UsbMidiKeyboardStandIn keyboard, boolean permitted)
            throws Exception {
        // The USB device and its permission are registered before the MIDI service announces the
        // keyboard, so a listener reacting at once sees both. A keyboard built without a USB
        // device skips this.
        if (keyboard.usbDevice != null) usb.addOrUpdateUsbDevice(keyboard.usbDevice, permitted);
        midiService.plugIn(keyboard);
        return keyboard;
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    /** Pops every queued event, each as "[type, note, velocity]". */
    private static String popAll() {
        StringBuilder events = new StringBuilder();
        for (int[] event = UsbMidiManager.popEvent(); event != null; event = UsbMidiManager.popEvent()) {
            events.append(Arrays.toString(event));
        }
        return events.toString();
    }

    @Test
    public void initializeOpensAnAttachedPermittedKeyboardAndQueuesItsNotes() throws Exception {
        UsbMidiKeyboardStandIn keyboard = attach(new UsbMidiKeyboardStandIn(1), true);
        UsbMidiManager.initialize(activity);
        assertTrue(Poll.until(UsbMidiManager::isActive));
        assertNull(UsbMidiManager.popEvent());

        // In MIDI bytes: note on for key 60 at velocity 100, then note off for 60 at velocity 0.
        // Events are popped without waiting, so they must be queued by the time send returns.
        keyboard.send(bytes(0x90, 0x3C, 0x64, 0x80, 0x3C, 0x00));
        assertArrayEquals(new int[] {1, 60, 100}, UsbMidiManager.popEvent());
        assertArrayEquals(new int[] {2, 60, 0}, UsbMidiManager.popEvent());
        assertNull(UsbMidiManager.popEvent());
    }

    @Test
    public void aKeyboardWithoutPermissionIsAskedForDeniedThenAskedAgainAndOpenedOnGrant()
            throws Exception {
        UsbMidiKeyboardStandIn keyboard = attach(new UsbMidiKeyboardStandIn(1), false);
        UsbMidiManager.initialize(activity);
        assertEquals(List.of(keyboard.usbDevice), usb.pendingRequests());

        usb.answer(false);
        Poll.settle(200);
        assertFalse(UsbMidiManager.isActive());
        assertFalse(midiService.isOpen(keyboard));

        // A status change on the keyboard is what prompts a second permission request after the
        // denial.
        midiService.reportStatus(keyboard);
        assertTrue(Poll.until(() -> usb.pendingRequests().size() == 1));
        usb.answer(true);
        assertTrue(Poll.until(UsbMidiManager::isActive));
        assertTrue(midiService.isOpen(keyboard));
    }

    @Test
    public void hotplugOpensAPluggedKeyboardClosesItWhenUnpluggedAndSkipsNonMidiDevices()
            throws Exception {
        // Starting with nothing plugged in tests the hot-plug path, since every device below
        // arrives through onDeviceAdded.
        UsbMidiManager.initialize(activity);
        // Only the last keyboard has an output port, the MIDI-streaming subclass and a USB device.
        // Each of the three before it lacks one of these and must stay closed.
        UsbMidiKeyboardStandIn noOutputs = attach(
                new UsbMidiKeyboardStandIn(2, 0, UsbMidiKeyboardStandIn.MIDI_STREAMING_SUBCLASS, true), true);
        UsbMidiKeyboardStandIn noStreaming = attach(new UsbMidiKeyboardStandIn(3, 1, 1, true), true);
        UsbMidiKeyboardStandIn noUsb = attach(
                new UsbMidiKeyboardStandIn(4, 1, UsbMidiKeyboardStandIn.MIDI_STREAMING_SUBCLASS, false), true);
        UsbMidiKeyboardStandIn keyboard = attach(new UsbMidiKeyboardStandIn(1), true);
        assertTrue(Poll.until(UsbMidiManager::isActive));
        assertFalse(midiService.isOpen(noOutputs));
        assertFalse(midiService.isOpen(noStreaming));
        assertFalse(midiService.isOpen(noUsb));
        assertEquals(1, keyboard.openPortCount());

        midiService.unplug(keyboard);
        // The session leaves before its ports and device close.
        assertTrue(Poll.until(() -> !UsbMidiManager.isActive() && keyboard.openPortCount() == 0
                && !midiService.isOpen(keyboard)));
        // The unplugged keyboard's ports are closed, so these bytes reach no receiver and nothing
        // is queued.
        keyboard.send(bytes(0x90, 0x3C, 0x64));
        assertNull(UsbMidiManager.popEvent());
    }

    @Test
    public void parserFollowsMidiRunningStatusSysExAndRealTimeRulesPerKeyboardAndPort()
            throws Exception {
        UsbMidiKeyboardStandIn first = attach(new UsbMidiKeyboardStandIn(1), true);
        UsbMidiKeyboardStandIn second = attach(new UsbMidiKeyboardStandIn(2), true);
        UsbMidiKeyboardStandIn twoPorts = attach(
                new UsbMidiKeyboardStandIn(3, 2, UsbMidiKeyboardStandIn.MIDI_STREAMING_SUBCLASS, true), true);
        UsbMidiManager.initialize(activity);
        assertTrue(Poll.until(() -> first.openPortCount() == 1 && second.openPortCount() == 1
                && twoPorts.openPortCount() == 2));

        // Running status: 3E 40 reuses the 0x90 status byte, giving a second note on, for key 62.
        first.send(bytes(0x90, 0x3C, 0x40, 0x3E, 0x40));
        assertEquals("[1, 60, 64][1, 62, 64]", popAll());
        // Note on with velocity 0 counts as note off.
        first.send(bytes(0x90, 0x3C, 0x00));
        assertEquals("[2, 60, 0]", popAll());
        // 0xF8 is a real-time byte, and it may come between a message's data bytes without
        // breaking the message.
        first.send(bytes(0x90, 0xF8, 0x3C, 0xF8, 0x40));
        assertEquals("[1, 60, 64]", popAll());
        // SysEx data up to F7 is dropped, and the SysEx also clears running status, so the 3C 40
        // after it yields nothing.
        first.send(bytes(0xF0, 0x7E, 0x3C, 0xF7, 0x3C, 0x40));
        assertEquals("", popAll());
        // Control change and pitch bend carry two data bytes and program change carries one. None
        // of them yields an event, and a wrong length would make the next message be misread.
        first.send(bytes(0xB0, 0x07, 0x64, 0xC0, 0x05, 0xE0, 0x00, 0x40));
        assertEquals("", popAll());

        // Halves of messages from two keyboards interleave, so parser state must be kept per
        // keyboard; the next block checks the same per port.
        first.send(bytes(0x90, 0x3C));
        second.send(bytes(0x80, 0x3E));
        first.send(bytes(0x40));
        second.send(bytes(0x00));
        assertEquals("[1, 60, 64][2, 62, 0]", popAll());

        twoPorts.sendOnPort(0, bytes(0x90, 0x3C));
        twoPorts.sendOnPort(1, bytes(0x80, 0x3E));
        twoPorts.sendOnPort(0, bytes(0x40));
        twoPorts.sendOnPort(1, bytes(0x00));
        assertEquals("[1, 60, 64][2, 62, 0]", popAll());
    }

    @Test
    public void shutdownClosesSessionsEmptiesEventsStopsListeningAndCanInitializeAgain()
            throws Exception {
        UsbMidiKeyboardStandIn keyboard = attach(new UsbMidiKeyboardStandIn(1), true);
        UsbMidiManager.initialize(activity);
        assertTrue(Poll.until(UsbMidiManager::isActive));
        // This note is still queued when shutdown runs, and shutdown must discard it.
        keyboard.send(bytes(0x90, 0x3C, 0x64));

        UsbMidiManager.shutdown();
        assertFalse(UsbMidiManager.isActive());
        assertNull(UsbMidiManager.popEvent());
        assertEquals(0, keyboard.openPortCount());
        assertFalse(midiService.isOpen(keyboard));
        // Attached after shutdown, so with the listener gone nothing opens it.
        UsbMidiKeyboardStandIn later = attach(new UsbMidiKeyboardStandIn(2), true);
        Poll.settle(200);
        assertFalse(midiService.isOpen(later));

        // Unplugged so that only the first keyboard is present when initializing again, which must
        // reopen it from the device list.
        midiService.unplug(later);
        UsbMidiManager.initialize(activity);
        assertTrue(Poll.until(UsbMidiManager::isActive));
        assertTrue(midiService.isOpen(keyboard));
    }
}

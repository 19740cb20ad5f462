/*
 * Drives both managers end to end in one Robolectric run. It installs MidiServiceStandIn and waits
 * for the sample folder to load. It then registers a keyboard with USB permission and the MIDI
 * service and starts UsbMidiManager so it opens that keyboard. The midi bytes go out through the
 * keyboard, each queued event becomes playNote or stopNote, and after a pause the recorded streams
 * are printed.
 */
package com.cylaren.midi;

import android.app.Activity;
import android.hardware.usb.UsbManager;

import com.cylaren.midi.stubs.MidiServiceStandIn;
import com.cylaren.midi.stubs.SoundPoolStandIn;
import com.cylaren.midi.stubs.UsbMidiKeyboardStandIn;
import com.cylaren.midi.stubs.UsbPermissionStandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/**
 * Plays the game engine's part under Robolectric: loads a sample bank, opens a stand-in USB
 * keyboard, has it send the given bytes, and turns each note event into playNote or stopNote.
 *
 * <p>mvn -q test -Dtest=PianoExample -Dsamples=FOLDER -Dbank=NAME -Dmidi="90 3C 64 80 3C 00"
 */
@RunWith(RobolectricTestRunner.class)
public class PianoExample {
  @Test
  public void run() throws Exception {
    String bank = System.getProperty("bank");
    // Installed before the Activity is built, as install requires.
    MidiServiceStandIn midiService = MidiServiceStandIn.install();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    NativeMidiPianoPlayer.initialize(activity, System.getProperty("samples"));
    // Prints false rather than failing if loading times out, and the run goes on.
    System.out.println("samples ready: " + Poll.until(NativeMidiPianoPlayer::isReady));

    UsbMidiKeyboardStandIn keyboard = new UsbMidiKeyboardStandIn(1);
    UsbPermissionStandIn usb = Shadow.extract(activity.getSystemService(UsbManager.class));
    usb.addOrUpdateUsbDevice(keyboard.usbDevice, true);
    midiService.plugIn(keyboard);
    UsbMidiManager.initialize(activity);
    System.out.println("keyboard open: " + Poll.until(UsbMidiManager::isActive));

    // A blank property splits into one empty token, which gives zero bytes; "90 3C 64" gives 0x90,
    // 0x3C and 0x64, and a token that is not hex makes parseInt throw.
    String[] hex = System.getProperty("midi", "").trim().split("\\s+");
    byte[] bytes = new byte[hex[0].isEmpty() ? 0 : hex.length];
    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex[i], 16);
    keyboard.send(bytes);

    for (int[] event = UsbMidiManager.popEvent(); event != null; event = UsbMidiManager.popEvent()) {
      System.out.println((event[0] == 1 ? "note on " : "note off ") + Arrays.toString(event));
      if (event[0] == 1) {
        // Velocity 0..127 maps to 0..1, so 100 plays at about 0.79 and 127 at exactly 1.
        NativeMidiPianoPlayer.playNote(bank, event[1], event[2] / 127f);
      } else {
        NativeMidiPianoPlayer.stopNote(bank, event[1]);
      }
    }
    // Fades last at most half a second.
    Poll.settle(700);
    for (SoundPoolStandIn.Stream stream : SoundPoolStandIn.streams()) {
      System.out.println("played " + stream.path + " volumes " + stream.volumes
          + (stream.stopped ? " stopped" : " still sounding"));
    }
    UsbMidiManager.shutdown();
    NativeMidiPianoPlayer.shutdown();
  }
}

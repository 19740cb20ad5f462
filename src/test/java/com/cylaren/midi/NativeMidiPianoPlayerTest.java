/*
 * Checks NativeMidiPianoPlayer against SoundPoolStandIn. Each test writes fake WAVE files under a
 * temporary samples folder, initializes the player, and reads back the streams SoundPoolStandIn
 * recorded, with their paths, volumes and stopped flags. Loads complete through the main looper
 * and streams change after calls return, so checks wait through Poll.
 */
package com.cylaren.midi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cylaren.midi.stubs.SoundPoolStandIn;
import com.cylaren.midi.stubs.SoundPoolStandIn.Stream;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeMidiPianoPlayerTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private Activity activity;
  private File samples;

  @Before
  public void setUp() throws IOException {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    samples = folder.newFolder("samples");
    // SoundPoolStandIn keeps its pools and streams in static lists that outlive a test, so the
    // stream indexes used below hold only after this reset.
    SoundPoolStandIn.reset();
  }

  @After
  public void tearDown() {
    NativeMidiPianoPlayer.shutdown();
  }

  /** Writes piano/c_60.wav … c_66.wav, one sample for each of the seven lanes. */
  private void writePianoBank() throws IOException {
    for (int pitch = 60; pitch <= 66; pitch++) {
      // Twelve bytes (RIFF, four zero size bytes, WAVE) are all SoundPoolStandIn reads to accept a
      // wave; the trailing text is never examined.
      write("piano", "c_" + pitch + ".wav", "RIFF\0\0\0\0WAVEfmt ");
    }
  }

  private void write(String bank, String name, String content) throws IOException {
    File file = new File(samples, bank + "/" + name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
  }

  private void initializeReady() throws IOException {
    writePianoBank();
    NativeMidiPianoPlayer.initialize(activity, samples.getPath());
    assertTrue(Poll.until(NativeMidiPianoPlayer::isReady));
  }

  private static String path(String bank, String name) {
    return bank + File.separator + name;
  }

  @Test
  public void initializeGetsReadyWhenEveryLaneHasASampleEvenIfOneFailsToLoad() throws IOException {
    writePianoBank();
    // c_67 is not a wave, so its load reports status 1. Lanes are already filled by 60..66, so
    // readiness is still expected.
    write("piano", "c_67.wav", "not a wave file");
    NativeMidiPianoPlayer.initialize(activity, samples.getPath());
    // Load results arrive through the main looper, so nothing can be ready right after initialize.
    assertFalse(NativeMidiPianoPlayer.isReady());

    assertTrue(Poll.until(NativeMidiPianoPlayer::isReady));
  }

  @Test
  public void initializeSkipsBadNamesAndNeverGetsReadyWithAnEmptyLaneOrNoFolder()
      throws IOException {
    // Pitches 60..65 leave lane 3 empty; each skipped file would fill it if it were loaded.
    for (int pitch = 60; pitch <= 65; pitch++) {
      write("piano", "c_" + pitch + ".wav", "RIFF\0\0\0\0WAVE");
    }
    write("piano", "c_66.txt", "RIFF\0\0\0\0WAVE");
    write("piano", "c_-4.wav", "RIFF\0\0\0\0WAVE");
    write("piano", "c_66x.wav", "RIFF\0\0\0\0WAVE");
    write("piano", "c66.wav", "RIFF\0\0\0\0WAVE");
    NativeMidiPianoPlayer.initialize(activity, samples.getPath());
    // A short settle gives the loads time to finish; until would wait its full timeout for a state
    // that must never come.
    Poll.settle(300);
    assertFalse(NativeMidiPianoPlayer.isReady());

    NativeMidiPianoPlayer.shutdown();
    writePianoBank();
    NativeMidiPianoPlayer.initialize(activity, new File(samples, "missing").getPath());
    Poll.settle(300);
    assertFalse(NativeMidiPianoPlayer.isReady());
  }

  @Test
  public void playNotePlaysTheKeysSampleAtClampedVelocityAndRestartsARepeatedKey()
      throws IOException {
    writePianoBank();
    NativeMidiPianoPlayer.initialize(activity, samples.getPath());
    // Played before loading ends. Only two streams appear below, both of key 60, so this note is
    // expected to be dropped.
    NativeMidiPianoPlayer.playNote("piano", 61, 1f);
    assertTrue(Poll.until(NativeMidiPianoPlayer::isReady));

    // Expected outcomes: 1.5 clamps to 1. Key 67 has no file and organ has no bank, so neither
    // plays. Then -0.5 clamps to 0 and, being key 60 again, stops the first stream and starts a
    // second.
    NativeMidiPianoPlayer.playNote("piano", 60, 1.5f);
    NativeMidiPianoPlayer.playNote("piano", 67, 1f);
    NativeMidiPianoPlayer.playNote("organ", 60, 1f);
    NativeMidiPianoPlayer.playNote("piano", 60, -0.5f);
    assertTrue(Poll.until(() -> SoundPoolStandIn.streams().size() == 2));
    Poll.settle(100);

    List<Stream> streams = SoundPoolStandIn.streams();
    assertEquals(2, streams.size());
    assertTrue(streams.get(0).path.endsWith(path("piano", "c_60.wav")));
    assertEquals(List.of(1f), streams.get(0).volumes);
    assertTrue(streams.get(0).stopped);
    assertTrue(streams.get(1).path.endsWith(path("piano", "c_60.wav")));
    assertEquals(List.of(0f), streams.get(1).volumes);
    assertFalse(streams.get(1).stopped);
  }

  @Test
  public void stopNoteFadesTheStreamOutThenStopsItWithoutTouchingALaterPlay() throws IOException {
    initializeReady();
    NativeMidiPianoPlayer.playNote("piano", 60, 1f);
    NativeMidiPianoPlayer.stopNote("piano", 60);
    assertTrue(Poll.until(() -> SoundPoolStandIn.streams().stream().anyMatch(s -> s.stopped)));

    // Ten volumes are expected, starting at the play volume 1 and falling at every step, each
    // matched within 0.001, before the stream is stopped.
    float[] expected = {1f, 0.8f, 0.633f, 0.494f, 0.379f, 0.282f, 0.202f, 0.135f, 0.079f, 0.033f};
    List<Float> volumes = SoundPoolStandIn.streams().get(0).volumes;
    assertEquals(expected.length, volumes.size());
    for (int i = 0; i < expected.length; i++) {
      assertEquals(expected[i], volumes.get(i), 0.001f);
    }

    // Stop and then an immediate replay of key 61. The fade of the stopped stream must not lower
    // or stop the new one, which keeps only its start volume 0.5.
    NativeMidiPianoPlayer.playNote("piano", 61, 1f);
    NativeMidiPianoPlayer.stopNote("piano", 61);
    NativeMidiPianoPlayer.playNote("piano", 61, 0.5f);
    assertTrue(Poll.until(() -> SoundPoolStandIn.streams().size() == 3));
    Poll.settle(200);
    Stream replayed = SoundPoolStandIn.streams().get(2);
    assertEquals(List.of(0.5f), replayed.volumes);
    assertFalse(replayed.stopped);
  }

  @Test
  public void stopAllFadesAndStopsEverySoundingStream() throws IOException {
    initializeReady();
    NativeMidiPianoPlayer.playNote("piano", 60, 1f);
    NativeMidiPianoPlayer.playNote("piano", 61, 1f);
    NativeMidiPianoPlayer.playNote("piano", 62, 1f);
    assertTrue(Poll.until(() -> SoundPoolStandIn.streams().size() == 3));

    NativeMidiPianoPlayer.stopAll();
    assertTrue(Poll.until(
        () -> SoundPoolStandIn.streams().stream().allMatch(stream -> stream.stopped)));
    for (Stream stream : SoundPoolStandIn.streams()) {
      // More than one volume per stream shows each was faded out rather than cut at once.
      assertTrue(stream.volumes.size() > 1);
    }
  }

  @Test
  public void shutdownReleasesEveryPoolAndEndsStreamsThenInitializeWorksAgain()
      throws IOException {
    initializeReady();
    NativeMidiPianoPlayer.playNote("piano", 60, 1f);
    assertTrue(Poll.until(() -> SoundPoolStandIn.streams().size() == 1));

    NativeMidiPianoPlayer.shutdown();
    List<SoundPoolStandIn> pools = SoundPoolStandIn.pools();
    // Seven lanes, seven pools.
    assertEquals(7, pools.size());
    // Release may finish after shutdown returns, so it is polled; releasing a pool marks its
    // streams stopped.
    assertTrue(Poll.until(() -> pools.stream().allMatch(SoundPoolStandIn::isReleased)));
    assertTrue(SoundPoolStandIn.streams().get(0).stopped);
    assertFalse(NativeMidiPianoPlayer.isReady());

    NativeMidiPianoPlayer.initialize(activity, samples.getPath());
    assertTrue(Poll.until(NativeMidiPianoPlayer::isReady));
    NativeMidiPianoPlayer.playNote("piano", 60, 1f);
    assertTrue(Poll.until(() -> SoundPoolStandIn.streams().size() == 2));
  }
}

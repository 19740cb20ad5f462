/*
 * Plays samples through seven SoundPool lanes, each with its own single-thread executor.
 * initialize scans sampleDir for bank subdirectories of .wav files named with a trailing _pitch,
 * routes each file to lane pitch mod 7 and loads the lanes in parallel. isReady turns true once
 * every lane has samples and no loads are pending. playNote, stopNote and stopAll queue work on
 * the owning lane's thread, where a stop becomes a stepwise volume fade guarded by a per-key
 * generation counter, and shutdown releases the lanes so initialize can run again.
 */
package com.cylaren.midi;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class NativeMidiPianoPlayer {
  private static final String TAG = "NativeMidiPianoPlayer";
  private static final boolean ENABLE_NATIVE_DEBUG_LOGS = false;
  private static final int LANE_COUNT = 7;
  private static final int MAX_STREAMS_PER_POOL = 16;
  private static final float FADE_STEP_INTERVAL_SECONDS = 1f / 60f;
  /**
   * Upper bound on a fade in elapsed step time; a step whose next elapsed value reaches 0.5 s
   * stops the stream outright.
   */
  private static final float FADE_MAX_DURATION_SECONDS = 0.5f;
  /**
   * The cast truncates 1000/60 to 16, so fade steps are spaced 16 ms apart while elapsed time is
   * still counted in 1/60 s units.
   */
  private static final long FADE_STEP_INTERVAL_MS =
      (long) (FADE_STEP_INTERVAL_SECONDS * 1000f);
  /**
   * A fade step at or below this volume ends with a hard stop rather than another setVolume.
   */
  private static final float FADE_STOP_THRESHOLD = 0.01f;

  private static final Object lock = new Object();
  private static final ArrayDeque<String> pendingLogs = new ArrayDeque<>();

  /**
   * Set before the directory is scanned, so a call whose directory cannot be listed still blocks
   * later initialize calls until shutdown resets it.
   */
  private static boolean initialized = false;
  private static Lane[] lanes;
  private static ExecutorService warmupExecutor;

  public static void initialize(Activity activity, String sampleDir) {
    if (initialized) {
      return;
    }

    initialized = true;
    lanes = new Lane[LANE_COUNT];
    // One thread per lane lets each lane queue its loads in parallel; shutdown at the end lets the
    // threads exit once those tasks finish.
    warmupExecutor = Executors.newFixedThreadPool(LANE_COUNT);
    for (int i = 0; i < LANE_COUNT; i++) {
      lanes[i] = new Lane(i);
    }
    File samplesDir = new File(sampleDir);
    File[] bankDirs = samplesDir.listFiles();
    // listFiles returns null when the path is not a readable directory; the lanes then stay empty
    // and isReady stays false.
    if (bankDirs == null) {
      log("native sample directory empty: " + sampleDir);
      return;
    }

    // Three parallel lists per lane keep file, bank and pitch at the same index, the order warmUp
    // reads them in.
    ArrayList<File>[] laneFiles = new ArrayList[LANE_COUNT];
    ArrayList<String>[] laneBankIds = new ArrayList[LANE_COUNT];
    ArrayList<Integer>[] lanePitches = new ArrayList[LANE_COUNT];
    for (int i = 0; i < LANE_COUNT; i++) {
      laneFiles[i] = new ArrayList<>();
      laneBankIds[i] = new ArrayList<>();
      lanePitches[i] = new ArrayList<>();
    }

    for (File bankDir : bankDirs) {
      if (bankDir == null || !bankDir.isDirectory()) continue;
      String bankId = bankDir.getName();
      File[] sampleFiles = bankDir.listFiles();
      if (sampleFiles == null) continue;

      for (File sampleFile : sampleFiles) {
        if (sampleFile == null || !sampleFile.isFile() || !sampleFile.getName().endsWith(".wav")) continue;
        int pitch = parsePitch(sampleFile.getName());
        // Names without a parsable non-negative number after the last underscore are skipped.
        if (pitch < 0) continue;
        int laneIndex = laneIndexForPitch(pitch);
        laneFiles[laneIndex].add(sampleFile);
        laneBankIds[laneIndex].add(bankId);
        lanePitches[laneIndex].add(pitch);
      }
    }

    for (int i = 0; i < LANE_COUNT; i++) {
      Lane lane = lanes[i];
      ArrayList<File> files = laneFiles[i];
      ArrayList<String> bankIds = laneBankIds[i];
      ArrayList<Integer> pitches = lanePitches[i];
      // The lane and its lists are copied into effectively final locals so each task captures only
      // its own lane's data.
      warmupExecutor.execute(new Runnable() {
        @Override
        public void run() {
          lane.warmUp(files, bankIds, pitches);
        }
      });
    }
    warmupExecutor.shutdown();
  }

  public static boolean isReady() {
    Lane[] currentLanes = lanes;
    // Each of the seven lanes must hold at least one loaded sample, so the sample set needs
    // pitches in every residue mod 7 before any note plays.
    if (!initialized || currentLanes == null) {
      return false;
    }
    for (Lane lane : currentLanes) {
      if (lane == null || !lane.isReady()) {
        return false;
      }
    }
    return true;
  }

  public static void playNote(String bankId, int pitch, float velocity) {
    // Notes requested before loading finishes are dropped, not queued.
    if (!isReady()) {
      return;
    }
    Lane lane = getLaneForPitch(pitch);
    if (lane == null) {
      return;
    }
    lane.play(bankId, pitch, velocity);
  }

  public static void stopNote(String bankId, int pitch) {
    // Unlike playNote there is no readiness check, so a stop still reaches its lane while loads
    // are pending.
    Lane lane = getLaneForPitch(pitch);
    if (lane == null) {
      return;
    }
    lane.stop(bankId, pitch);
  }

  public static void stopAll() {
    Lane[] currentLanes = lanes;
    if (currentLanes == null) {
      return;
    }
    for (Lane lane : currentLanes) {
      if (lane != null) {
        lane.stopAll();
      }
    }
  }

  public static void shutdown() {
    Lane[] currentLanes = lanes;
    if (currentLanes != null) {
      for (Lane lane : currentLanes) {
        if (lane != null) {
          lane.shutdown();
        }
      }
    }
    // Nulling lanes makes later playNote, stopNote and stopAll calls return early.
    lanes = null;
    ExecutorService currentWarmupExecutor = warmupExecutor;
    if (currentWarmupExecutor != null) {
      // shutdownNow interrupts warmup tasks that may still be queuing loads.
      currentWarmupExecutor.shutdownNow();
      warmupExecutor = null;
    }
    initialized = false;
  }

  public static String popLog() {
    synchronized (lock) {
      return pendingLogs.pollFirst();
    }
  }

  private static Lane getLaneForPitch(int pitch) {
    Lane[] currentLanes = lanes;
    if (currentLanes == null) {
      return null;
    }
    return currentLanes[laneIndexForPitch(pitch)];
  }

  private static int laneIndexForPitch(int pitch) {
    // Java's % keeps the dividend's sign, so negatives are shifted up: pitch 60 gives 4, pitch -3
    // gives -3 and then 4.
    int laneIndex = pitch % LANE_COUNT;
    if (laneIndex < 0) {
      laneIndex += LANE_COUNT;
    }
    return laneIndex;
  }

  private static int parsePitch(String name) {
    // Takes the text between the last underscore and the last dot: piano_60.wav gives 60, C4.wav
    // gives -1, and x_abc.wav fails parsing and gives -1.
    int underscore = name.lastIndexOf('_');
    int dot = name.lastIndexOf('.');
    if (underscore < 0 || dot <= underscore) {
      return -1;
    }
    try {
      return Integer.parseInt(name.substring(underscore + 1, dot));
    } catch (Exception ignored) {
      return -1;
    }
  }

  private static String sampleKey(String bankId, int pitch) {
    // The same key is built at load time and at play and stop time, so a bank id passed to
    // playNote must match its directory name exactly.
    return bankId + ":" + pitch;
  }

  private static void log(String message) {}

  private static class Lane {
    final int laneIndex;
    final SoundPool soundPool;
    final ScheduledExecutorService executor;
    /**
     * Counts loads started but not yet completed; isReady waits for it to reach zero.
     */
    final AtomicInteger pendingLoads = new AtomicInteger(0);
    /**
     * Forward and reverse maps between bank:pitch keys and SoundPool sound ids; the reverse map is
     * only read to name the key of a failed load.
     */
    final Map<String, Integer> sampleKeyToSoundId = new ConcurrentHashMap<>();
    final Map<Integer, String> soundIdToSampleKey = new ConcurrentHashMap<>();
    /**
     * The current stream per key, so a replay or stop finds the sound that is sounding.
     */
    final ConcurrentHashMap<String, Integer> sampleKeyToStreamId = new ConcurrentHashMap<>();
    /**
     * Bumped by each play and each fade start; scheduled fade steps carry the value they were made
     * with and quit once it changes.
     */
    final ConcurrentHashMap<String, Integer> sampleKeyToGeneration = new ConcurrentHashMap<>();
    /**
     * Last volume set on the stream, the starting point for each fade step.
     */
    final ConcurrentHashMap<String, Float> sampleKeyToVolume = new ConcurrentHashMap<>();

    Lane(int laneIndex) {
      this.laneIndex = laneIndex;
      AudioAttributes audioAttributes = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_GAME)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build();
      this.soundPool = new SoundPool.Builder()
          .setAudioAttributes(audioAttributes)
          .setMaxStreams(MAX_STREAMS_PER_POOL)
          .build();
      this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool pool, int soundId, int status) {
          // Clamped at zero so extra callbacks cannot drive the count negative; failed loads also
          // count as done, so isReady can turn true with some samples missing.
          pendingLoads.updateAndGet(count -> Math.max(0, count - 1));
          if (status != 0) {
            String sampleKey = soundIdToSampleKey.get(soundId);
            log("native sample load failed lane=" + laneIndex + " key=" + sampleKey + " status=" + status);
          }
        }
      });
      // All play, stop and fade work runs on this one thread, so per-key map updates happen in
      // order without locking.
      this.executor = Executors.newSingleThreadScheduledExecutor();
    }

    void warmUp(List<File> files, List<String> bankIds, List<Integer> pitches) {
      for (int i = 0; i < files.size(); i++) {
        File file = files.get(i);
        String bankId = bankIds.get(i);
        int pitch = pitches.get(i);
        // The load is counted before it starts, as its completion can arrive before load returns.
        pendingLoads.incrementAndGet();
        int soundId = soundPool.load(file.getAbsolutePath(), 1);
        // A sound id of 0 is treated as a load that never started, so the count taken before it is
        // undone.
        if (soundId == 0) {
          pendingLoads.decrementAndGet();
          log("native sample failed loading lane=" + laneIndex + " path=" + file.getAbsolutePath());
          continue;
        }
        String sampleKey = sampleKey(bankId, pitch);
        sampleKeyToSoundId.put(sampleKey, soundId);
        soundIdToSampleKey.put(soundId, sampleKey);
      }
      log("native lane warmup queued lane=" + laneIndex + " sampleCount=" + sampleKeyToSoundId.size());
    }

    boolean isReady() {
      return !sampleKeyToSoundId.isEmpty() && pendingLoads.get() == 0;
    }

    void play(String bankId, int pitch, float velocity) {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          String sampleKey = sampleKey(bankId, pitch);
          Integer soundId = sampleKeyToSoundId.get(sampleKey);
          if (soundId == null) {
            return;
          }
          // Bumping the generation makes any fade step still scheduled for this key return without
          // acting.
          int generation = sampleKeyToGeneration.getOrDefault(sampleKey, 0) + 1;
          sampleKeyToGeneration.put(sampleKey, generation);
          // A retriggered note cuts the previous stream at once instead of fading it.
          Integer existingStreamId = sampleKeyToStreamId.remove(sampleKey);
          if (existingStreamId != null) {
            sampleKeyToVolume.remove(sampleKey);
            soundPool.stop(existingStreamId);
          }
          // Velocity becomes both channel volumes, clamped to 0..1: 1.3 plays at 1 and -0.2 at 0.
          float clampedVelocity = Math.max(0f, Math.min(1f, velocity));
          int streamId = soundPool.play(soundId, clampedVelocity, clampedVelocity, 1, 0, 1f);
          // A stream id of 0 means SoundPool did not start the sound, so nothing is recorded to
          // stop later.
          if (streamId != 0) {
            sampleKeyToStreamId.put(sampleKey, streamId);
            sampleKeyToVolume.put(sampleKey, clampedVelocity);
          }
        }
      });
    }

    void stop(String bankId, int pitch) {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          String sampleKey = sampleKey(bankId, pitch);
          startFadeOut(sampleKey);
        }
      });
    }

    void stopAll() {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          // Iterates a snapshot because startFadeOut can remove keys from the map.
          for (String sampleKey : new ArrayList<>(sampleKeyToStreamId.keySet())) {
            startFadeOut(sampleKey);
          }
        }
      });
    }

    void shutdown() {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          for (String sampleKey : new ArrayList<>(sampleKeyToStreamId.keySet())) {
            Integer streamId = sampleKeyToStreamId.remove(sampleKey);
            if (streamId != null) {
              sampleKeyToVolume.remove(sampleKey);
              soundPool.stop(streamId);
            }
          }
          soundPool.release();
        }
      });
      // The stop-and-release task runs on the lane thread after earlier queued tasks; shutdown
      // accepts no new work but lets those run, while the maps below are cleared at once on the
      // caller's thread.
      executor.shutdown();
      sampleKeyToSoundId.clear();
      soundIdToSampleKey.clear();
      sampleKeyToStreamId.clear();
      sampleKeyToGeneration.clear();
      sampleKeyToVolume.clear();
      pendingLoads.set(0);
    }

    void startFadeOut(String sampleKey) {
      Integer streamId = sampleKeyToStreamId.get(sampleKey);
      if (streamId == null) {
        return;
      }
      // The new generation ends any older fade chain for this key, so a repeated stop restarts the
      // fade from the current volume.
      int generation = sampleKeyToGeneration.getOrDefault(sampleKey, 0) + 1;
      sampleKeyToGeneration.put(sampleKey, generation);
      // The first step is applied right away: a stream at volume 1 drops to 1 - (0.083333336 +
      // 1/60) * 2 = 0.8.
      float nextVolume = Math.max(
          0f,
          nextFadeVolume(sampleKeyToVolume.getOrDefault(sampleKey, 1f)));
      if (nextVolume <= FADE_STOP_THRESHOLD) {
        Integer finalStreamId = sampleKeyToStreamId.remove(sampleKey);
        sampleKeyToVolume.remove(sampleKey);
        if (finalStreamId != null) {
          soundPool.stop(finalStreamId);
        }
        return;
      }
      sampleKeyToVolume.put(sampleKey, nextVolume);
      soundPool.setVolume(streamId, nextVolume, nextVolume);
      // Later steps follow every 16 ms, with elapsed time starting at one step.
      scheduleFadeStep(sampleKey, generation, FADE_STEP_INTERVAL_SECONDS);
    }

    void scheduleFadeStep(String sampleKey, int generation, float elapsedSeconds) {
      executor.schedule(new Runnable() {
        @Override
        public void run() {
          // A newer play or fade for this key supersedes this step.
          if (sampleKeyToGeneration.getOrDefault(sampleKey, -1) != generation) {
            return;
          }
          Integer streamId = sampleKeyToStreamId.get(sampleKey);
          // The stream is already gone, so only the stored volume is cleaned up.
          if (streamId == null) {
            sampleKeyToVolume.remove(sampleKey);
            return;
          }
          float nextVolume = Math.max(
              0f,
              nextFadeVolume(sampleKeyToVolume.getOrDefault(sampleKey, 1f)));
          float nextElapsedSeconds = elapsedSeconds + FADE_STEP_INTERVAL_SECONDS;
          // From volume 1 the scheduled steps give 0.63, 0.49, 0.38, 0.28, 0.20, 0.13, 0.08, 0.03
          // and then a value clamped to 0, so a full-velocity fade ends by threshold after ten
          // steps, well before the 0.5 s cap.
          if (nextVolume <= FADE_STOP_THRESHOLD || nextElapsedSeconds >= FADE_MAX_DURATION_SECONDS) {
            Integer finalStreamId = sampleKeyToStreamId.remove(sampleKey);
            sampleKeyToVolume.remove(sampleKey);
            if (finalStreamId != null) {
              soundPool.stop(finalStreamId);
            }
            return;
          }
          sampleKeyToVolume.put(sampleKey, nextVolume);
          soundPool.setVolume(streamId, nextVolume, nextVolume);
          scheduleFadeStep(sampleKey, generation, nextElapsedSeconds);
        }
      }, FADE_STEP_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }
  }

  private static float nextFadeVolume(float currentVolume) {
    // Each step removes a fixed 2/60 plus a sixth of the current volume: 0.5 becomes 0.5 - (0.0417
    // + 0.0167) * 2, about 0.383; results can go below zero, which callers clamp.
    return currentVolume - (0.083333336f * currentVolume + FADE_STEP_INTERVAL_SECONDS) * 2f;
  }
}

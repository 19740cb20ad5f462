package com.cylaren.midi.stubs;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Stand-in for the device's sound output, registered for every test in robolectric.properties. A
 * load completes later on the main looper, as on Android, with status 0 for a file that begins with
 * a RIFF/WAVE header and 1 otherwise. Each play is a new stream that records its sample path and the
 * volumes it is given; stop and release end streams. Nothing is heard.
 */
@Implements(SoundPool.class)
public class SoundPoolStandIn extends ShadowSoundPool {
  private static final List<SoundPoolStandIn> pools = new ArrayList<>();
  private static final List<Stream> streams = new ArrayList<>();

  private final Map<Integer, String> soundPaths = new HashMap<>();
  private boolean released;

  public SoundPoolStandIn() {
    synchronized (streams) {
      pools.add(this);
    }
  }

  /** One play of a sample: the volumes it was set to, in order, start first. */
  public static final class Stream {
    public final SoundPoolStandIn pool;
    public final String path;
    public final List<Float> volumes = new ArrayList<>();
    public boolean stopped;

    Stream(SoundPoolStandIn pool, String path, float volume) {
      this.pool = pool;
      this.path = path;
      volumes.add(volume);
    }
  }

  public static List<SoundPoolStandIn> pools() {
    synchronized (streams) {
      return new ArrayList<>(pools);
    }
  }

  public static List<Stream> streams() {
    synchronized (streams) {
      return new ArrayList<>(streams);
    }
  }

  public boolean isReleased() {
    synchronized (streams) {
      return released;
    }
  }

  /** Forgets every pool and stream; Robolectric resets no state of shadows that a project adds. */
  public static void reset() {
    synchronized (streams) {
      pools.clear();
      streams.clear();
    }
  }

  @Override
  @Implementation
  protected int load(String path, int priority) {
    boolean wave = isWave(path);
    int soundId;
    synchronized (streams) {
      soundId = super.load(path, priority);
      soundPaths.put(soundId, path);
    }
    new Handler(Looper.getMainLooper()).post(() -> {
      synchronized (streams) {
        notifyPathLoaded(path, wave);
      }
    });
    return soundId;
  }

  @Override
  @Implementation
  protected int _play(int soundId, float leftVolume, float rightVolume, int priority, int loop,
      float rate, int playerIId) {
    synchronized (streams) {
      // Android's play returns 0 for a sound that is not loaded or failed to load. Here every call
      // records a stream, even after a load with status 1 or for an unknown id, whose path is then
      // null. Only the left volume is kept.
      streams.add(new Stream(this, soundPaths.get(soundId), leftVolume));
      return streams.size();
    }
  }

  @Implementation
  protected void _setVolume(int streamId, float leftVolume, float rightVolume) {
    synchronized (streams) {
      Stream stream = find(streamId);
      if (stream != null && !stream.stopped) {
        stream.volumes.add(leftVolume);
      }
    }
  }

  @Implementation
  protected void stop(int streamId) {
    synchronized (streams) {
      Stream stream = find(streamId);
      if (stream != null) {
        stream.stopped = true;
      }
    }
  }

  @Implementation
  protected void native_release() {
    synchronized (streams) {
      released = true;
      for (Stream stream : streams) {
        if (stream.pool == this) {
          stream.stopped = true;
        }
      }
    }
  }

  /** Stream ids are positions in the list of all streams, counted from 1. */
  private Stream find(int streamId) {
    if (streamId < 1 || streamId > streams.size()) {
      return null;
    }
    Stream stream = streams.get(streamId - 1);
    return stream.pool == this ? stream : null;
  }

  private static boolean isWave(String path) {
    byte[] header = new byte[12];
    try (FileInputStream in = new FileInputStream(path)) {
      if (in.readNBytes(header, 0, 12) < 12) {
        return false;
      }
    } catch (IOException e) {
      return false;
    }
    String text = new String(header, StandardCharsets.US_ASCII);
    return text.startsWith("RIFF") && text.endsWith("WAVE");
  }
}

/*
 * Waits for test conditions while idling the main looper, so callbacks posted there, such as
 * SoundPoolStandIn's load completions, run on the test thread between checks.
 */
package com.cylaren.midi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Bounded waits that keep running what is posted to the main looper. */
final class Poll {
  private static final long TIMEOUT_MS = 5000;

  private Poll() {}

  /** Returns whether the condition came true within the timeout. */
  static boolean until(BooleanSupplier condition) {
    // The condition is checked before the deadline, so one that is already true returns at once. A
    // false one is rechecked about every 10 ms for roughly 5 s.
    long deadline = System.currentTimeMillis() + TIMEOUT_MS;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return true;
      }
      if (System.currentTimeMillis() > deadline) {
        return false;
      }
      sleep(10);
    }
  }

  /** Lets background threads and the main looper run for a while. */
  static void settle(long millis) {
    long deadline = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      sleep(10);
    }
    // A last idle runs whatever was posted during the final sleep.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}

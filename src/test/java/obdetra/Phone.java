/*
 * Starts the game once per JVM in MicroEmulator without a window and with an in-memory record
 * store, and feeds keys straight to ObdetraMIDlet.menuScreen. start waits until the current MIDlet
 * is an ObdetraMIDlet past stage 6, then caches it so every test class shares that one game. Each
 * press sleeps after the key goes down and after it comes up so the game's own threads can react.
 */
package obdetra;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game started once per JVM in MicroEmulator without a window; keys go in through its canvas. */
class Phone {
  static final int LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5,
      UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, SOFT = -6;
  static ObdetraMIDlet midlet;

  static ObdetraMIDlet start() {
    // Only the first call launches the emulator; later calls return the cached game even if an
    // earlier test has quit it.
    if (midlet == null) {
      Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "obdetra.ObdetraMIDlet"});
      waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof ObdetraMIDlet
          && ((ObdetraMIDlet) MIDletBridge.getCurrentMIDlet()).stage > 6);
      midlet = (ObdetraMIDlet) MIDletBridge.getCurrentMIDlet();
    }
    return midlet;
  }

  /** Presses and releases a key, then lets a few frames paint. */
  static void press(int key) {
    hold(key);
    release(key);
  }

  static void hold(int key) {
    ObdetraMIDlet.menuScreen.keyPressed(key);
    sleep(50);
  }

  static void release(int key) {
    ObdetraMIDlet.menuScreen.keyReleased(key);
    sleep(250);
  }

  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 30000;
    // Polls every 20 ms for at most 30 s; the final check fails the test with "timed out" if the
    // condition never held.
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      sleep(20);
    }
    assertTrue("timed out", condition.getAsBoolean());
  }

  static void sleep(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Keeps the interrupt flag set for the caller instead of dropping it.
      Thread.currentThread().interrupt();
    }
  }
}

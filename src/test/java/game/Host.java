package game;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the host does, in this JVM's class loader with an in-memory record
 * store, and feeds it keys through the host's event queue. One MIDlet per JVM.
 */
final class Host {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;
   static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

   interface Condition {
      boolean holds();
   }

   static GameWorld start() {
      System.setErr(new PrintStream(errors, true));
      Headless.main(new String[] {"--usesystemclassloader", "game.wwMain"});
      waitFor(new Condition() {
         public boolean holds() {
            return GameView.game != null && GameView.game.frameCount > 2;
         }
      });
      return GameView.game;
   }

   static void waitFor(Condition c) {
      long end = System.currentTimeMillis() + 20000;
      while (!c.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out; errors: " + errors);
         }
         sleep(10);
      }
   }

   static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
      }
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   /** Waits out the menu's input delay, then presses and releases the key. */
   static void key(int code) {
      waitFor(new Condition() {
         public boolean holds() {
            return GameWorld.nextInputTime < System.currentTimeMillis();
         }
      });
      display().keyPressed(code);
      display().keyReleased(code);
      frames(1);
   }

   /** Waits until the game has painted n more frames. */
   static void frames(int n) {
      final int target = GameView.game.frameCount + n;
      waitFor(new Condition() {
         public boolean holds() {
            return GameView.game.frameCount >= target;
         }
      });
   }
}

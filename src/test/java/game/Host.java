package game;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the host does, in this JVM's class loader, and feeds it keys through
 * the host's event queue. One MIDlet per JVM.
 */
final class Host {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;
   static final ByteArrayOutputStream errors = new ByteArrayOutputStream();
   static GameWorld game;

   interface Condition {
      boolean holds();
   }

   /** Extra arguments go to the host; without them the record store is in memory. */
   static GameWorld start(String... args) {
      // Standard error is captured and flushed on every write, so tests can assert it stayed empty
      // and a timeout can show it.
      System.setErr(new PrintStream(errors, true));
      // The class-loader flag comes first, then the extra arguments, then the MIDlet class;
      // start("--rms", "file") gives four entries.
      String[] all = new String[args.length + 2];
      all[0] = "--usesystemclassloader";
      System.arraycopy(args, 0, all, 1, args.length);
      all[all.length - 1] = "game.wwMain";
      Headless.main(all);
      // More than two frames means the world exists and the frame loop is running.
      waitFor(() -> GameView.game != null && GameView.game.frameCount > 2);
      return game = GameView.game;
   }

   static void waitFor(Condition c) {
      // Twenty seconds at most, polled every 10 ms.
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
      waitFor(() -> GameWorld.nextInputTime < System.currentTimeMillis());
      hold(code, 1);
   }

   /** Holds the key down for n frames, as a player holds it in a race. */
   static void hold(int code, int n) {
      display().keyPressed(code);
      frames(n);
      // The extra frame after the release lets the game see it before the next key.
      display().keyReleased(code);
      frames(1);
   }

   /**
    * Waits until the loop has run n more whole frames, and the paint that runs the next one has
    * finished too, so nothing reads a car between the probe moves of a frame.
    */
   static void frames(int n) {
      // One frame beyond n, since the frame under way at this call may already be partly done.
      final long target = GameView.frameCounter + n + 1;
      waitFor(() -> GameView.frameCounter >= target);
      serially(() -> {});
   }

   /** Runs r on the event thread, between two paints, and waits for it. */
   static void serially(final Runnable r) {
      // An array, because the lambda cannot assign to a local.
      final boolean[] done = {false};
      wwMain.display.callSerially(() -> {
         r.run();
         done[0] = true;
      });
      waitFor(() -> done[0]);
   }

   /** Loading screen, intro text, fade, title cars, game menu. */
   static void toGameMenu() {
      key(FIRE);
      key(FIRE);
      waitFor(() -> game.screenState == 0);
      key(FIRE);
   }

   /** From the car choice: takes the highlighted car, leaves the briefing, waits out the start text. */
   static void race() {
      key(FIRE);
      key(FIRE);
      waitFor(() -> game.gameStarted == 1);
   }

   /** Record id of the game's record store, read as a player's next run would read it. */
   static byte[] record(int id) throws Exception {
      // false means the store must already exist; openRecordStore throws otherwise.
      RecordStore store = RecordStore.openRecordStore("wwr2", false);
      try {
         return store.getRecord(id);
      } finally {
         store.closeRecordStore();
      }
   }

   /** The big-endian int stored at record[at]. */
   static int number(byte[] record, int at) {
      // Masking each byte stops sign extension; bytes 0, 1, 0, 44 give 65580.
      return (record[at] & 0xff) << 24 | (record[at + 1] & 0xff) << 16 | (record[at + 2] & 0xff) << 8 | record[at + 3] & 0xff;
   }

   /** A private field of the game, such as its map, gates or checkpoints. */
   static Object field(String name) {
      try {
         java.lang.reflect.Field f = GameWorld.class.getDeclaredField(name);
         f.setAccessible(true);
         return f.get(game);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   static Actor car() {
      return game.creatures[GameWorld.playerIndex];
   }

   /** Stops the car at (x, y) between two frames. */
   static void place(final int x, final int y) {
      serially(() -> {
         car().x = x;
         car().y = y;
         // Zeroing these leaves no speed or bounce from before the move.
         car().health = car().phase = car().flags = 0;
         game.resetTrails();
      });
   }

   /** Stops the car inside checkpoint n's box and lets the game see it. */
   static void toCheckpoint(int n) {
      int[][] waypoints = (int[][]) field("waypoints");
      int i = 0;
      // A checkpoint number that no waypoint has runs off the array and throws.
      while (waypoints[i][4] != n) {
         i++;
      }
      int[] w = waypoints[i];
      // The two offsets follow the orientation in w[2]; RulesTest.checkpoint uses the same ones.
      if (w[2] == 0) {
         place(w[0] + 30, w[1] + 4);
      } else {
         place(w[0] + 4, w[1] + 36);
      }
      // Two frames let the game test the car at its new place.
      frames(2);
   }
}

/*
 * Checks that progress and best totals outlast a restart, using two runs of the MIDlet on one
 * file-backed record store. The class setup wins level one in this JVM. It then launches a second
 * JVM that runs this class's main with the same user.home; main reads the stored values back and
 * prints them on one line. The tests only compare the fields of that line with the total the first
 * run captured.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Progress and best totals live in the record store: a level is won in one run, and a second
 * run of the MIDlet, in a new JVM on the same store, reads them back.
 */
public class ProgressTest {
   /**
    * The total score right after level one is won, read in the first run.
    */
   static int total;
   /**
    * The child's line split on spaces: [1] is the best easy total, [2] the level at the briefing,
    * [3] the level once the race starts, [4] the total score.
    */
   static String[] restarted;

   @BeforeClass
   public static void winLevelOneThenRestart() throws Exception {
      // A new temporary home is used for each run, and the child gets the same one, so both runs
      // open one store.
      File home = Files.createTempDirectory(Paths.get("target"), "home").toFile().getAbsoluteFile();
      System.setProperty("user.home", home.getPath());
      GameWorld game = Host.start("--rms", "file");
      Host.toGameMenu();
      Host.key(Host.FIRE);
      Host.race();
      // Checkpoints 1, 2 and 0 in that order finish the lap and the level, which leads to result
      // screen 11.
      Host.toCheckpoint(1);
      Host.toCheckpoint(2);
      Host.toCheckpoint(0);
      Host.waitFor(() -> game.screenState == 11);
      total = GameWorld.totalScore;
      // Leaves the result screen and starts the next race, so the first run stops mid-race with
      // its progress already stored.
      Host.key(Host.FIRE);
      Host.race();

      // Standard error is merged into the output, so reading one stream drains everything the
      // child writes. Only the line that starts with "restarted " is kept.
      Process run = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
            ProgressTest.class.getName()).redirectErrorStream(true).start();
      BufferedReader out = new BufferedReader(new InputStreamReader(run.getInputStream()));
      String line;
      while ((line = out.readLine()) != null) {
         if (line.startsWith("restarted ")) {
            restarted = line.split(" ");
         }
      }
      // Output is read to its end before waiting, so the child can exit without blocking on a full
      // pipe.
      run.waitFor();
   }

   /** The second run: high scores, then continue into the race. */
   public static void main(String[] args) {
      GameWorld game = Host.start("--rms", "file");
      Host.toGameMenu();
      // Four DOWNs move the cursor from 1 to item 5, the best-totals screen.
      for (int i = 0; i < 4; i++) {
         Host.key(Host.DOWN);
      }
      Host.key(Host.FIRE);
      int best = game.bestScoreEasy;
      Host.key(Host.FIRE);
      // Three UPs move from 5 to item 2. Its FIREs reach the briefing, where the level is read,
      // and the last FIRE starts the race.
      for (int i = 0; i < 3; i++) {
         Host.key(Host.UP);
      }
      Host.key(Host.FIRE);
      Host.key(Host.FIRE);
      int briefed = GameWorld.levelIndex;
      Host.key(Host.FIRE);
      Host.waitFor(() -> game.gameStarted == 1);
      System.out.println("restarted " + best + " " + briefed + " " + GameWorld.levelIndex + " " + GameWorld.totalScore);
      // Exits as soon as the line is printed, which ends the stream the parent reads.
      System.exit(0);
   }

   @Test
   public void highScoresShowTheStoredBestTotal() {
      assertTrue(total > 0);
      assertEquals("" + total, restarted[1]);
   }

   @Test
   public void continueStartsAtTheSavedLevelWithTheSavedTotal() {
      // Both level fields read 1, the index the won first level left saved.
      assertEquals("1", restarted[2]);
      assertEquals("1", restarted[3]);
      assertEquals("" + total, restarted[4]);
   }
}

/*
 * Plays one MIDlet with real key presses through a new game, driving, the pause menu, scoring,
 * laps, a lost level and the season's end. The tests run in name order, and each starts on the
 * screen and race the previous one left, so none can run alone. Positions are set between frames
 * with Host.place and Host.toCheckpoint, so the outcomes do not depend on steering skill. Store
 * checks read records 1 and 2 the way a later run would read them.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A season on the shipped maps, played in order from the start as a player would. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
   static GameWorld game;

   @BeforeClass
   public static void start() {
      game = Host.start();
      Host.toGameMenu();
   }

   /**
    * True while any effect with exactly this label still has a non-zero timer, that is, while the
    * floating text is still live.
    */
   static boolean labelShown(String text) {
      for (Actor effect : game.effects) {
         if (effect.timer != 0 && text.equals(effect.label)) {
            return true;
         }
      }
      return false;
   }

   @Test
   public void a_newGameGoesThroughCarChoiceAndBriefingToTheRace() {
      // FIRE on item 1 opens the car choice, state 16. DOWN takes the second car, carType 1, and
      // FIRE goes to the briefing, state 5, with the first level's clock at 1000.
      Host.key(Host.FIRE);
      assertEquals(16, game.screenState);
      Host.key(Host.DOWN);
      Host.key(Host.FIRE);
      assertEquals(5, game.screenState);
      assertEquals(1, game.carType);
      assertEquals(1000, GameWorld.initialTime);
      Host.key(Host.FIRE);
      // The car spawns at (260, 100) with heading 4.
      assertEquals(wwMain.raceView, game.viewMode);
      Host.waitFor(() -> game.gameStarted == 1);
      assertEquals(260, Host.car().x);
      assertEquals(100, Host.car().y);
      assertEquals(4, Host.car().variant);
      assertEquals("", Host.errors.toString());
   }

   @Test
   public void b_drivingSteersInBothModesAndWallsBounce() {
      // Twelve frames of UP take the car from x 260 to past 300, so heading 4 points along +x. Two
      // frames of RIGHT turn it to a higher heading.
      Host.hold(Host.UP, 12);
      assertTrue(Host.car().x > 300);
      assertTrue(GameWorld.speedMeter > 0);
      Host.hold(Host.RIGHT, 2);
      assertTrue(Host.car().variant > 4);

      // Host.place zeroes health, phase and flags. Heading 0 then drives the car toward a wall it
      // must never pass below y 66. The loop counts a bounce whenever phase turns positive.
      Host.place(300, 110);
      Host.car().variant = 0;
      // The key stays pressed across all 30 single frames, so the car keeps pushing into the wall.
      Host.display().keyPressed(Host.UP);
      boolean bounced = false;
      for (int i = 0; i < 30; i++) {
         Host.frames(1);
         assertTrue(Host.car().y >= 66);
         bounced |= Host.car().phase > 0;
      }
      Host.display().keyReleased(Host.UP);
      assertTrue(bounced);

      // With direct steering on, holding DOWN for eight frames turns heading 4 into heading 8.
      GameWorld.directSteer = 1;
      Host.place(300, 76);
      Host.car().variant = 4;
      Host.hold(Host.DOWN, 8);
      assertEquals(8, Host.car().variant);
      // Steering is set back so that the later tests drive in the default mode.
      GameWorld.directSteer = 0;
   }

   @Test
   public void c_pauseMenuResumesTogglesAndQuitsSavingSettings() throws Exception {
      // SOFT held for two frames opens the pause screen, state 1. The clock stays frozen over the
      // next three frames.
      Host.hold(Host.SOFT, 2);
      assertEquals(1, game.screenState);
      int clock = GameWorld.timeLeft;
      Host.frames(3);
      assertEquals(clock, GameWorld.timeLeft);
      Host.key(Host.FIRE);
      assertEquals(wwMain.raceView, game.viewMode);

      // Showing another displayable pauses the game on its own: the state becomes 1 and the view
      // leaves the race view. Handing the canvas back keeps the pause menu up.
      wwMain.display.setCurrent(new Form("call"));
      Host.waitFor(() -> game.screenState == 1 && game.viewMode != wwMain.raceView);
      wwMain.display.setCurrent(GameView.canvas);
      int music = GameWorld.musicEnabled;
      int shadows = GameWorld.shadowsOn;
      // Each DOWN and FIRE pair toggles the next item: music, then shadows, then steering.
      // Steering ends at 1 because the previous test set it back to 0.
      Host.key(Host.DOWN);
      Host.key(Host.FIRE);
      Host.key(Host.DOWN);
      Host.key(Host.FIRE);
      Host.key(Host.DOWN);
      Host.key(Host.FIRE);
      assertEquals(1 - music, GameWorld.musicEnabled);
      assertEquals(1 - shadows, GameWorld.shadowsOn);
      assertEquals(1, GameWorld.directSteer);
      // The last item quits to the game menu, state 4, and saves settings; byte 2 of record 1
      // holds shadows.
      Host.key(Host.DOWN);
      Host.key(Host.FIRE);
      assertEquals(4, game.screenState);
      assertEquals(1 - shadows, Host.record(1)[2]);
      GameWorld.directSteer = 0;
   }

   @Test
   public void d_gatesPayOnceALapAndAKnockedConeCosts40Once() {
      // Puts the cursor on item 1 before starting, because quitting left it elsewhere.
      game.menuSelection = 1;
      Host.key(Host.FIRE);
      Host.race();
      int[][] cones = (int[][]) Host.field("cones");
      int x = cones[1][0], y = cones[1][1];
      // Driving up through gate 1 from (x-30, y+26) pays 20 once and shows the "+20" label. A
      // second pass in the same lap leaves the score at 20.
      Host.place(x - 30, y + 26);
      Host.hold(Host.UP, 8);
      assertEquals(20, GameWorld.score);
      assertTrue(labelShown(Strings.getString(95) + " +20"));
      Host.place(x - 30, y + 26);
      Host.hold(Host.UP, 8);
      assertEquals(20, GameWorld.score);

      // Starting from 100 and driving straight into cone 1 costs 40, leaving 60, and marks column
      // 3 of its row as -2. Hitting the same cone again costs nothing.
      GameWorld.score = 100;
      Host.place(x - 4, y + 30);
      Host.car().variant = 0;
      Host.hold(Host.UP, 8);
      assertEquals(60, GameWorld.score);
      assertEquals(-2, cones[1][3]);
      Host.place(x - 4, y + 30);
      Host.car().variant = 0;
      Host.hold(Host.UP, 8);
      assertEquals(60, GameWorld.score);
   }

   @Test
   public void e_checkpointsInOrderCountTheLapAndEndTheLevel() {
      // Reaching checkpoint 1 before 0 shows "wrong way", but the lap stays 1 and the race goes
      // on. After that, 1, 2 and 0 end the level on screen 11, with the level index moved on to 1.
      Host.toCheckpoint(1);
      Host.toCheckpoint(0);
      assertTrue(labelShown("wrong way"));
      assertEquals(1, game.lap);
      assertEquals(wwMain.raceView, game.viewMode);
      Host.toCheckpoint(1);
      Host.toCheckpoint(2);
      Host.toCheckpoint(0);
      assertEquals(11, game.screenState);
      assertEquals(1, GameWorld.levelIndex);
   }

   @Test
   public void f_wonLevelSavesProgressAndBriefsTheNext() throws Exception {
      int total = GameWorld.totalScore;
      assertTrue(total > 0);
      // FIRE on the result screen briefs the next level. Record 2 holds the saved level in byte 0
      // and the total as a big-endian int in bytes 1 to 4.
      Host.key(Host.FIRE);
      assertEquals(5, game.screenState);
      assertEquals(1, GameWorld.levelIndex);
      assertEquals(1, Host.record(2)[0]);
      assertEquals(total, Host.number(Host.record(2), 1));
   }

   @Test
   public void g_clockRunningOutEndsTheLevel() {
      Host.key(Host.FIRE);
      Host.waitFor(() -> game.gameStarted == 1);
      // The second level's car spawns with heading 12. Setting timeLeft to 3 lets the clock run
      // out within a few ticks, which ends the level at 0.
      assertEquals(12, Host.car().variant);
      GameWorld.timeLeft = 3;
      Host.waitFor(() -> game.screenState == 11);
      assertEquals(0, GameWorld.timeLeft);
   }

   @Test
   public void h_lostLevelBriefsTheSameLevelAgain() {
      // After a lost level the index stays 1, so FIRE briefs the same level again.
      assertEquals(1, GameWorld.levelIndex);
      Host.key(Host.FIRE);
      assertEquals(5, game.screenState);
      assertEquals(1, GameWorld.levelIndex);
   }

   @Test
   public void i_afterLevelSixteenTheEndScreenSavesTheBestTotal() throws Exception {
      // Jumps to index 15, the last level; on its map, checkpoints 2 and then 1 finish it, and the
      // index moves on to 16.
      GameWorld.levelIndex = 15;
      Host.key(Host.FIRE);
      Host.waitFor(() -> game.gameStarted == 1);
      Host.toCheckpoint(2);
      Host.toCheckpoint(1);
      assertEquals(16, GameWorld.levelIndex);
      int total = GameWorld.totalScore;
      // FIRE after the last level shows end screen 2 and then the game menu. Item 5 shows the best
      // easy total, which the code also stores big-endian at byte 3 of record 1.
      Host.key(Host.FIRE);
      assertEquals(2, game.screenState);
      Host.key(Host.FIRE);
      assertEquals(4, game.screenState);
      game.menuSelection = 5;
      Host.key(Host.FIRE);
      assertEquals(9, game.screenState);
      assertEquals(total, game.bestScoreEasy);
      assertEquals(total, Host.number(Host.record(1), 3));
      assertEquals("", Host.errors.toString());
   }
}

/*
 * Checks the game's rules by calling GameWorld methods directly, with the frame loop stopped after
 * startup so that no frame runs between a setup and its assertion. Each test builds its own level
 * through level or time, and reset sets difficulty, shadows and total before every test, so the
 * tests do not depend on their order. Car boxes come from box and checkpoint, and the private
 * tables are read by reflection through Host.field.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called directly on the game with its frame loop stopped. */
public class RulesTest {
   static GameWorld game;

   @BeforeClass
   public static void start() {
      game = Host.start();
      // Stops the loop, and the sleep lets a frame already running finish. After that, only the
      // calls below change the game.
      wwMain.gameView.stop();
      Host.sleep(300);
      // Loads the images that paintGame draws with in the paint test.
      game.loadImages();
   }

   @Before
   public void reset() {
      GameWorld.difficulty = 1;
      GameWorld.shadowsOn = 1;
      GameWorld.totalScore = 0;
   }

   /**
    * initLevel sets up the map and the clock; startLevel then places the cars.
    */
   static void level(int index) {
      GameWorld.levelIndex = index;
      game.initLevel();
      game.startLevel();
   }

   /**
    * Fills a Rect the way the collision checks below take it: left holds x, right holds y, and top
    * and bottom are fixed at 20 and 16.
    */
   static Rect box(int x, int y) {
      Rect rect = new Rect();
      rect.left = x;
      rect.right = y;
      rect.top = 20;
      rect.bottom = 16;
      return rect;
   }

   /** A car box inside checkpoint n. */
   static Rect checkpoint(int n) {
      for (int[] w : (int[][]) Host.field("waypoints")) {
         if (w[4] == n) {
            return w[2] == 0 ? box(w[0] + 30, w[1] + 4) : box(w[0] + 4, w[1] + 36);
         }
      }
      throw new AssertionError();
   }

   /**
    * Also clears every "wrong way" label it finds, so the next call reports only a warning raised
    * after this one.
    */
   static boolean wrongWayShown() {
      boolean shown = false;
      for (Actor effect : game.effects) {
         if ("wrong way".equals(effect.label)) {
            shown |= effect.timer != 0;
            effect.label = null;
         }
      }
      return shown;
   }

   /**
    * Calls initLevel alone, which is enough to set the clock for the given level and difficulty.
    */
   static int time(int level, int difficulty) {
      GameWorld.difficulty = difficulty;
      GameWorld.levelIndex = level;
      game.initLevel();
      return GameWorld.timeLeft;
   }

   @Test
   public void levelTimeDependsOnSurfaceMapAndDifficulty() {
      // Worked values: level 0 gives 1000 at difficulty 1 and 860 at difficulty 3. The star
      // thresholds checked last come from the final call, level 2 at difficulty 3.
      assertEquals(1000, time(0, 1));
      assertEquals(860, time(0, 3));
      assertEquals(1050, time(3, 2));
      assertEquals(900, time(7, 3));
      assertEquals(840, time(4, 2));
      assertEquals(800, time(2, 3));
      assertEquals(350, GameWorld.starScore1);
      assertEquals(700, GameWorld.starScore3);
   }

   @Test
   public void loadMapAndSpawnTurnMarkersIntoStartGatesAndCheckpoints() {
      // tiles is indexed [x][y]; the map is 78 wide and 50 high, and tiles[50] is still in range.
      level(1);
      byte[][] tiles = (byte[][]) Host.field("mapTiles");
      assertEquals(78, GameWorld.mapWidth);
      assertEquals(50, GameWorld.mapHeight);
      Actor car = game.creatures[GameWorld.playerIndex];
      assertEquals(500, car.x);
      assertEquals(100, car.y);
      assertEquals(12, car.variant);
      assertEquals(51, tiles[50][9]);
      assertEquals(-1, tiles[26][9]);
      assertEquals(51, tiles[22][9]);
      // Spawning fills the cones rows (x, y, then columns 2 and 3) and the waypoints rows (x, ...,
      // checkpoint number in column 4). Waypoint row 3 keeps x 0.
      int[][] cones = (int[][]) Host.field("cones");
      assertEquals(186, cones[0][0]);
      assertEquals(82, cones[0][1]);
      assertEquals(1, cones[0][2]);
      assertEquals(666, cones[2][0]);
      assertEquals(0, cones[2][2]);
      assertEquals(0, cones[4][3]);
      int[][] waypoints = (int[][]) Host.field("waypoints");
      assertEquals(226, waypoints[0][0]);
      assertEquals(0, waypoints[0][4]);
      assertEquals(1, waypoints[1][4]);
      assertEquals(2, waypoints[2][4]);
      assertEquals(0, waypoints[3][0]);
   }

   @Test
   public void reversedCheckpointsCountTheLapOnlyInTheirOrder() {
      // On level 1 a lap runs through checkpoints 0, 2 and then 1. Starting at 1 shows the
      // warning; 0 then 2 keeps lap 1, and then 1 counts lap 2 with no warning.
      level(1);
      game.checkWaypoint(checkpoint(1), GameWorld.playerIndex);
      assertTrue(wrongWayShown());
      level(1);
      game.checkWaypoint(checkpoint(0), GameWorld.playerIndex);
      game.checkWaypoint(checkpoint(2), GameWorld.playerIndex);
      assertEquals(1, game.lap);
      game.checkWaypoint(checkpoint(1), GameWorld.playerIndex);
      assertFalse(wrongWayShown());
      assertEquals(2, game.lap);
   }

   @Test
   public void gatesPayAgainNextLapAndAKnockOnAnyGateCostsOnceFlooredAtZero() {
      // Gate 1 pays 20 on lap 1. Moving lastConeHit to 2 and the lap to 2 makes the same gate pay
      // again, for 40 in all.
      level(0);
      int[][] cones = (int[][]) Host.field("cones");
      Rect gate1 = box(cones[1][0], cones[1][1] + 20);
      game.checkConeHit(gate1, GameWorld.playerIndex);
      game.lastConeHit = 2;
      game.lap = 2;
      game.checkConeHit(gate1, GameWorld.playerIndex);
      assertEquals(40, GameWorld.score);

      // Each effect of type 3 whose count equals the gate index is one of that gate's posts. Each
      // post is hit twice, with the car placed 8 below it. Gate 0 costs 40 only once, 100 to 60;
      // gate 1 takes 10 down to 0, not to -30. After a knock, gate 1 pays nothing.
      Actor car = game.creatures[GameWorld.playerIndex];
      for (int gate = 0; gate < 2; gate++) {
         GameWorld.score = gate == 0 ? 100 : 10;
         for (int knock = 0; knock < 2; knock++) {
            for (byte i = 0; i < 120; i++) {
               Actor cone = game.effects[i];
               if (cone.type == 3 && cone.count == gate) {
                  car.x = cone.x;
                  car.y = cone.y + 8;
                  Rect post = new Rect();
                  post.left = cone.x - 4;
                  post.right = cone.y - 8;
                  post.top = post.bottom = 8;
                  game.checkCreatureHit(post, i, 0);
               }
            }
         }
         assertEquals(-2, cones[gate][3]);
      }
      assertEquals(0, GameWorld.score);
      game.checkConeHit(gate1, GameWorld.playerIndex);
      assertEquals(0, GameWorld.score);
   }

   @Test
   public void aSlidePaysATenthOfItsBuildUpEvenWithEveryEffectSlotBusy() {
      // With every effect slot taken, a slide build-up of 55 still pays 55 / 10 = 5 points.
      level(0);
      for (Actor effect : game.effects) {
         effect.timer = -1;
      }
      GameWorld.score = 0;
      game.slideScore = 55;
      game.updateCreatures(null);
      assertEquals(5, GameWorld.score);
   }

   @Test
   public void finishingWithoutTimeLeftOrWithoutTheFirstStarKeepsTheLevel() {
      // Score 700 with no time left keeps level 1. Score 100 with 300 time left is below the first
      // star, which also keeps the level and adds nothing to the total.
      GameWorld.levelIndex = 1;
      game.initLevel();
      GameWorld.score = 700;
      GameWorld.timeLeft = 0;
      game.finishLevel();
      assertEquals(1, GameWorld.levelIndex);

      game.initLevel();
      GameWorld.score = 100;
      GameWorld.timeLeft = 300;
      game.finishLevel();
      assertEquals(1, GameWorld.levelIndex);
      assertEquals(0, GameWorld.totalScore);
   }

   @Test
   public void wallsBounceOnlyTheBlockedAxis() {
      level(0);
      byte player = GameWorld.playerIndex;
      Actor car = game.creatures[player];
      // On frame 1, health 8 with heading 4 moves the car 8 along x, from 300 to 308, with health
      // unchanged.
      game.frameCount = 1;
      car.x = 300;
      car.y = 100;
      car.health = 8;
      car.phase = 0;
      car.variant = 4;
      game.moveCreature(player);
      assertEquals(308, car.x);
      assertEquals(8, car.health);

      // At (52, 255), moving at -8 with heading 12 into a wall, the speed turns into +4 while
      // phase stays 0. The car's left edge, x minus half its radius, stays at 40 or more.
      car.x = 52;
      car.y = 255;
      car.health = -8;
      car.phase = 0;
      car.flags = 0;
      car.variant = 12;
      game.moveCreature(player);
      assertEquals(4, car.health);
      assertEquals(0, car.phase);
      assertTrue(car.x - car.radius / 2 >= 40);
   }

   @Test
   public void surfacesSetTheGripAndLooseGroundPaysABonus() {
      level(0);
      byte player = GameWorld.playerIndex;
      Actor car = game.creatures[player];
      // On surface 0, the grip in yOffset depends on where the box sits: 2 at (300, 100), 1 at
      // (80, 250) and at least 3 at (475, 420). On surface 1, the grip at (300, 100) is at most 2.
      GameWorld.surfaceType = 0;
      game.checkTileCollision(box(300, 100), player, 0, 0);
      assertEquals(2, car.yOffset);
      game.checkTileCollision(box(80, 250), player, 0, 0);
      assertEquals(1, car.yOffset);
      game.checkTileCollision(box(475, 420), player, 0, 0);
      assertTrue(car.yOffset >= 3);
      GameWorld.surfaceType = 1;
      game.checkTileCollision(box(300, 100), player, 0, 0);
      assertTrue(car.yOffset <= 2);

      // With surface 1 still set and health 5, 81 checks at (300, 100) pay a bonus of 30.
      GameWorld.score = 0;
      car.health = 5;
      for (int i = 0; i < 81; i++) {
         game.checkTileCollision(box(300, 100), player, 0, 0);
      }
      assertEquals(30, GameWorld.score);
   }

   @Test
   public void rainSnowAndTrailsShowOnlyWithShadowsOn() {
      // An offscreen image stands in for the screen, since the loop is stopped.
      Graphics g = Image.createImage(GameWorld.screenWidth, GameWorld.screenHeight).getGraphics();
      int[][] particles = (int[][]) Host.field("particles");
      // Levels 3 and 7 are run with surfaces 1 and 3, each with shadows off and on. The particles
      // are parked at y -30 and the trail's x is recorded. Health is set back to 5 on each of the
      // 40 paints.
      for (int surface = 1; surface <= 3; surface += 2) {
         for (int shadows = 0; shadows < 2; shadows++) {
            level(surface == 1 ? 3 : 7);
            GameWorld.shadowsOn = shadows;
            for (int[] p : particles) {
               p[1] = -30;
            }
            Actor car = game.creatures[GameWorld.playerIndex];
            int trailX = game.carTrails[GameWorld.playerIndex][5][0];
            game.gameStarted = 1;
            for (int frame = 0; frame < 40; frame++) {
               car.health = 5;
               game.paintGame(g);
            }
            int falling = 0;
            for (int[] p : particles) {
               falling += p[1] != -30 ? 1 : 0;
            }
            // Particles leave -30 and the trail moves only when shadows are on.
            assertEquals(shadows == 1, falling > 0);
            assertEquals(shadows == 1, game.carTrails[GameWorld.playerIndex][5][0] != trailX);
         }
      }
   }

   @Test
   public void optionsStoreCreatesItsRecordsOnFirstLoadAndKeepsTheirLayout() throws Exception {
      // After the store is deleted, loadProgress creates two records: 15 bytes (three setting
      // bytes plus three 4-byte bests) and 5 bytes (a level byte plus a 4-byte total). With no
      // saved record yet, the current level 3 and total 70000 are kept.
      RecordStore.deleteRecordStore("wwr2");
      GameWorld.levelIndex = 3;
      GameWorld.totalScore = 70000;
      game.options.loadProgress();
      RecordStore store = RecordStore.openRecordStore("wwr2", false);
      assertEquals(2, store.getNumRecords());
      assertEquals(15, store.getRecord(1).length);
      assertEquals(5, store.getRecord(2).length);
      store.closeRecordStore();
      assertEquals(3, GameWorld.savedLevel);
      assertEquals(70000, GameWorld.totalScore);

      GameWorld.difficulty = 3;
      GameWorld.musicEnabled = 1;
      GameWorld.shadowsOn = 0;
      game.bestScoreEasy = 300;
      // These values need more than 16 bits, 1 << 20, 123456789 and 65536 + 300, so the round trip
      // shows each total is kept as a full int.
      game.bestScoreMedium = 1 << 20;
      game.bestScoreHard = 123456789;
      game.options.saveSettings();
      GameWorld.levelIndex = 9;
      GameWorld.totalScore = 65536 + 300;
      game.options.saveProgress();
      // Zeroes every field, so the loads below must restore every value from the store.
      GameWorld.difficulty = GameWorld.musicEnabled = GameWorld.shadowsOn = GameWorld.levelIndex = GameWorld.totalScore = 0;
      game.bestScoreEasy = game.bestScoreMedium = game.bestScoreHard = 0;
      game.options.loadSettings();
      game.options.loadProgress();
      assertEquals(3, GameWorld.difficulty);
      assertEquals(1, GameWorld.musicEnabled);
      assertEquals(0, GameWorld.shadowsOn);
      assertEquals(300, game.bestScoreEasy);
      assertEquals(1 << 20, game.bestScoreMedium);
      assertEquals(123456789, game.bestScoreHard);
      assertEquals(9, GameWorld.savedLevel);
      assertEquals(65536 + 300, GameWorld.totalScore);
   }
}

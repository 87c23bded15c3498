/*
 * Drives one MIDlet, started once for the class, through its menus with real key presses. The
 * tests run in name order and share the screen and cursor each one leaves behind, so each starts
 * where the previous one ended and none can run alone. Each press goes through Host.key, which
 * waits out the input delay and runs a frame after the release, so every assertion reads state the
 * loop has already acted on. Several tests end by checking that nothing reached standard error,
 * which Host.start collects in a buffer.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menu screens, played in order from the start as a player would. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   /**
    * Set once in start and shared by every test.
    */
   static GameWorld game;

   @BeforeClass
   public static void start() {
      // Only one MIDlet can run per JVM, so every test below acts on this one.
      game = Host.start();
   }

   @Test
   public void a_startLeadsThroughIntroAndFadeToGameMenu() {
      // The first FIRE leaves the loading screen for the intro text, state 12.
      Host.key(Host.FIRE);
      assertEquals(12, game.screenState);
      Host.key(Host.FIRE);
      // The fade runs over several frames on its own, so the test waits for state 0 instead of
      // asserting at once.
      Host.waitFor(() -> game.screenState == 0);
      assertNotNull(game.titleImage);
      assertNotNull(game.hudImage);
      Host.key(Host.FIRE);
      assertEquals(4, game.screenState);
      // Lets the menu draw for 25 frames so that an error thrown while painting shows up in the
      // buffer checked next.
      Host.frames(25);
      assertEquals("", Host.errors.toString());
   }

   @Test
   public void b_gameMenuCursorWrapsAndSelectOpensTheItem() {
      // The cursor runs from 1 to 6 and wraps both ways: UP from 1 gives 6, DOWN from 6 gives 1.
      assertEquals(1, game.menuSelection);
      Host.key(Host.UP);
      assertEquals(6, game.menuSelection);
      Host.key(Host.DOWN);
      assertEquals(1, game.menuSelection);
      // RIGHT moves the cursor like DOWN here: 1, then 2, and three DOWNs reach 5.
      Host.key(Host.RIGHT);
      Host.key(Host.DOWN);
      Host.key(Host.DOWN);
      Host.key(Host.DOWN);
      assertEquals(5, game.menuSelection);
      // Item 5 opens screen 9, and FIRE there returns to the game menu, state 4.
      Host.key(Host.FIRE);
      assertEquals(9, game.screenState);
      Host.key(Host.FIRE);
      assertEquals(4, game.screenState);
   }

   @Test
   public void c_creditsThenAboutThenGameMenu() {
      // From 5, two UPs reach item 3, which opens screen 8; each FIRE then moves on, to 17 and
      // then back to 4.
      Host.key(Host.UP);
      Host.key(Host.UP);
      Host.key(Host.FIRE);
      assertEquals(8, game.screenState);
      Host.key(Host.FIRE);
      assertEquals(17, game.screenState);
      Host.key(Host.FIRE);
      assertEquals(4, game.screenState);
      assertEquals("", Host.errors.toString());
   }

   @Test
   public void d_settingsCycleDifficultyResetProgressToggleAndSaveOnBack() throws Exception {
      // Seeds a saved level of 5 in memory and in the store, so the reset below has something to
      // clear.
      GameWorld.levelIndex = GameWorld.savedLevel = 5;
      game.options.saveProgress();
      // DOWN from 3 reaches item 4, the settings screen, state 15.
      Host.key(Host.DOWN);
      Host.key(Host.FIRE);
      assertEquals(15, game.screenState);
      Host.key(Host.UP);
      Host.key(Host.UP);
      Host.key(Host.UP);
      // FIRE on this entry moves the difficulty on to 2 and also zeroes the saved level, both in
      // memory and in the first byte of record 2.
      Host.key(Host.FIRE);
      assertEquals(2, GameWorld.difficulty);
      assertEquals(0, GameWorld.savedLevel);
      assertEquals(0, Host.record(2)[0]);
      // Difficulty cycles through three values: from 2, two more presses give 3 and then 1.
      Host.key(Host.FIRE);
      Host.key(Host.FIRE);
      assertEquals(1, GameWorld.difficulty);
      // One more FIRE sets difficulty back to 2. Each DOWN and FIRE pair after it toggles the next
      // setting: music, then shadows, then steering.
      Host.key(Host.FIRE);
      Host.key(Host.DOWN);
      Host.key(Host.FIRE);
      Host.key(Host.DOWN);
      Host.key(Host.FIRE);
      Host.key(Host.DOWN);
      Host.key(Host.FIRE);
      assertEquals(1, GameWorld.musicEnabled);
      assertEquals(0, GameWorld.shadowsOn);
      assertEquals(1, GameWorld.directSteer);
      // The last entry goes back to the game menu and writes record 1, whose first three bytes are
      // difficulty, music and shadows: {2, 1, 0}.
      Host.key(Host.DOWN);
      Host.key(Host.FIRE);
      assertEquals(4, game.screenState);
      byte[] settings = Host.record(1);
      assertArrayEquals(new byte[] {2, 1, 0}, new byte[] {settings[0], settings[1], settings[2]});
   }

   @Test
   public void e_exitEndsTheMidlet() {
      Host.key(Host.DOWN);
      assertEquals(6, game.menuSelection);
      // The key is pressed and never released, because Host.key would wait for frames that stop
      // once the MIDlet has ended. This line keeps only key's wait for the input delay.
      Host.waitFor(() -> GameWorld.nextInputTime < System.currentTimeMillis());
      Host.display().keyPressed(Host.FIRE);
      // The MIDlet counts as ended once the current MIDlet is no longer a wwMain.
      Host.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof wwMain));
      // The frame counter stays still for 300 ms, so the loop ended with the MIDlet.
      long frames = GameView.frameCounter;
      Host.sleep(300);
      assertEquals(frames, GameView.frameCounter);
   }
}

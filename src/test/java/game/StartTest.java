/*
 * Starts the MIDlet and checks that its canvas is a k, that options, sounds and the background
 * image are set, and that after five frames it is on screen 13 with nothing written to standard
 * error.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
   @Test
   public void midletComesUpWithCanvasWorldStoreSoundAndLoop() {
      GameWorld game = Host.start();
      assertTrue(GameView.canvas instanceof k);
      assertNotNull(game.options);
      assertNotNull(game.sounds);
      assertNotNull(game.backgroundImage);
      Host.frames(5);
      assertEquals(13, game.screenState);
      assertEquals("", Host.errors.toString());
   }
}

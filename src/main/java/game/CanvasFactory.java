/*
 * Picks the canvas class for the game: the constructor probes for FullCanvas only when GameView
 * has read a platform name, and createCanvas then builds k or falls back to f, returning null if
 * neither loads.
 */
package game;

import javax.microedition.lcdui.Canvas;

final class CanvasFactory {
   public boolean fullCanvasSupported = false;
   
   CanvasFactory() {
      if (GameView.platform != null) {
         try {
            Class.forName("com.nokia.mid.ui.FullCanvas");
				/*
				 * The Nokia FullCanvas class is available.
				 */
            this.fullCanvasSupported = true;
         } catch (Throwable e) {
         }
      }
   }
	
   final Canvas createCanvas() {
      if (this.fullCanvasSupported) {
         try {
            // Setting GameView.fullCanvas makes the shared key handlers leave direction keys to k.
            Class cl = Class.forName("game.k");
            GameView.fullCanvas = true;
            return (Canvas) cl.newInstance();
         } catch (Throwable e) {
         }
      }

      try {
         Class cl = Class.forName("game.f");
         return (Canvas) cl.newInstance();
      } catch (Throwable e) {
      }

      return null;
   }
}

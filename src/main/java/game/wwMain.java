/*
 * MIDlet entry point that builds the game view and canvas, then shows the canvas when started.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class wwMain extends MIDlet implements CommandListener {
   public static Display display;
   public static GameView gameView;
   public static CanvasFactory canvasFactory;
   public static int raceView = 0;
   public static int menuView = 1;

   public wwMain() {
      display  = Display.getDisplay (this);

      /* Start Gameview */
      gameView = new GameView();
      // GameView must exist first, since its constructor reads the platform property that
      // CanvasFactory checks; start then creates GameWorld and the frame loop thread.
      canvasFactory = new CanvasFactory();
      gameView.start(this, canvasFactory.createCanvas()); 		
   }

   public final void startApp() {				
      display.setCurrent(GameView.canvas);
   }

   public final void pauseApp() { }

   public final void destroyApp (boolean b) {
      display.setCurrent(null);
      // Only requests the loop to stop; the thread ends at its next 10 ms poll.
      gameView.stop();
      notifyDestroyed();
   }

   public final void commandAction(Command c, Displayable d) { }
}

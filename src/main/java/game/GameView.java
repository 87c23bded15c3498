/*
 * Drives the game from a background thread that ticks about every 100 ms, calling
 * GameWorld.updateFrameTimer and repainting the chosen canvas. The canvas's paint and key
 * callbacks come back into the static methods here: paintScreen keeps the Graphics so the static
 * draw helpers can reach it during game.render, and the key handlers turn key codes and game
 * actions into static GameWorld flags. start has to run first, since it sets the canvas, font and
 * GameWorld that the loop, key handlers and helpers rely on.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Runs the frame loop, forwards key events to GameWorld and provides
 * the text and rectangle drawing helpers.
 */
final class GameView implements Runnable {
   private static Graphics graphics = null;
   public static Font font = null;
   public static int fontHeight = 8;
   public wwMain midlet = null;
   public static GameWorld game = null;
   /**
    * Volatile so a stop requested from the MIDlet's thread is seen by the frame loop, which checks
    * it once per 10 ms poll.
    */
   private volatile boolean stopRequested = false;
   /* True when the Nokia FullCanvas is in use. */
   static boolean fullCanvas = false;
   static Canvas canvas = null;
   public static String platform = null;
   public static long frameCounter = 0;

   GameView() { 
      // CanvasFactory only probes for FullCanvas when this property is non-null, so this
      // constructor has to run first.
      platform = System.getProperty("microedition.platform");
   }

   final void start(wwMain m, Canvas cv) {
      this.midlet = m;
      canvas = cv;

      font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
      fontHeight = font.getHeight()-2;

      game = new GameWorld(this);
      new Thread(this).start();
   }

   public final void stop() {
      stopRequested = true;
   }

   public final int screenWidth() {
      return canvas.getWidth();
   }

   public final int screenHeight() {
      return canvas.getHeight();
   }

   static final boolean shouldRepaint() {
      // With FullCanvas every frame repaints; otherwise only even frame numbers do, e.g. frames 2
      // and 4 but not 3.
      if (!fullCanvas) {
			/*
			 * Without FullCanvas only every second frame is repainted.
			 */
	 if ((frameCounter & 1) == 0) {
	    return true;
	 }
      } else {
	 return true;
      }

      return false;
   }

   public final void run() {
      // The loop polls every 10 ms but schedules the next frame ten polls later, so frames come at
      // most once per 100 ms, about ten a second.
      long sleep = 10;
      long targetTime;
      long currentTime = System.currentTimeMillis();
      targetTime = currentTime;
     
      while (!this.stopRequested) {
	 long now = System.currentTimeMillis();			
	 if (now >= targetTime) {
	    frameCounter++;
				
	    if (null != game) {
	       game.updateFrameTimer();
	    }
				
	    if (shouldRepaint()) {
	       canvas.repaint();
	       canvas.serviceRepaints();
					
	       currentTime = System.currentTimeMillis();
			
	    }
			
	    targetTime  = now + sleep*10;	
	 }
	 try {
	    Thread.sleep(sleep);
	 } catch (InterruptedException ie) { }		
      } 
     
   }

   static final void handleKeyReleased(int keyCode) {
      // Releasing 0 and # also raises their Released flags; direction flags are cleared here only
      // without FullCanvas, since k clears them itself.
      int keyAction = canvas.getGameAction(keyCode);
      switch (keyCode) {
			case Canvas.KEY_NUM6:
				GameWorld.keyNum6Pressed = false;
				break;
			case Canvas.KEY_NUM4:
				GameWorld.keyNum4Pressed = false;
				break;
			case Canvas.KEY_NUM8:
				GameWorld.keyNum8Pressed = false;
				break;
			case Canvas.KEY_NUM2:
				GameWorld.keyNum2Pressed = false;
				break;
			case Canvas.KEY_NUM0:
				GameWorld.keyNum0Released = true;
				break;
			case Canvas.KEY_STAR:
				GameWorld.keyStarPressed = false;
				break;
			case Canvas.KEY_POUND:
				GameWorld.keyPoundPressed = false;
				GameWorld.keyPoundReleased=true;
				break;
			default:
				break;
      }

      switch (keyAction) {
			case Canvas.FIRE:
				GameWorld.selectPressed = false;
				break;
			case Canvas.UP:
				if (!fullCanvas) {
					GameWorld.keyUpPressed = false;
				}
				break;
			case Canvas.DOWN:
				if (!fullCanvas) {
					GameWorld.keyDownPressed = false;
				}
				break;
			case Canvas.LEFT:
				if (!fullCanvas) {
					GameWorld.keyLeftPressed = false;
				}
				break;
			case Canvas.RIGHT:
				if (!fullCanvas) {
					GameWorld.keyRightPressed = false;
				}
				break;
			default:
				break;
      }
   }

   static final void handleKeyPressed(int keyCode) {
      // Both switches run, so one key can set a number-key flag and a direction flag. Tapped flags
      // are only set here, so a press stays visible after its release.
      int keyAction = canvas.getGameAction(keyCode);
      switch (keyCode) {
			case Canvas.KEY_NUM6:
				GameWorld.keyNum6Pressed = true;
				GameWorld.keyNum6Tapped = true;
				break;
			case Canvas.KEY_NUM4:
				GameWorld.keyNum4Pressed = true;
				GameWorld.keyNum4Tapped = true;
				break;
			case Canvas.KEY_NUM8:
				GameWorld.keyNum8Pressed = true;
				GameWorld.keyNum8Tapped = true;
				break;
			case Canvas.KEY_NUM2:
				GameWorld.keyNum2Pressed = true;
				GameWorld.keyNum2Tapped = true;
				break;
			case Canvas.KEY_STAR:
				GameWorld.keyStarPressed = true;
				GameWorld.keyStarTapped = true;
				break;
			case Canvas.KEY_POUND:
				GameWorld.keyPoundPressed = true;
				GameWorld.keyPoundTapped = true;
				break;
			default:
				break;
      }

      switch (keyAction) {
			case Canvas.FIRE:
				GameWorld.selectPressed = true;
				break;
			case Canvas.UP:
				if (!fullCanvas) {
					GameWorld.keyUpPressed = true;
					GameWorld.keyUpTapped = true;
				}
				break;
			case Canvas.DOWN:
				if (!fullCanvas) {
					GameWorld.keyDownPressed = true;
					GameWorld.keyDownTapped = true;
				}
				break;
			case Canvas.LEFT:
				if (!fullCanvas) {
					// A press of the 4 key that the device also reports as game action LEFT sets
					// no left flags here, nor does a LEFT while keyNum4Tapped is still set.
					if (!GameWorld.keyNum4Pressed && !GameWorld.keyNum4Tapped) {
						GameWorld.keyLeftPressed = true;											
						GameWorld.keyLeftTapped = true;
					}											
				}
				break;
			case Canvas.RIGHT:
				if (!fullCanvas) {
					GameWorld.keyRightPressed = true;
					GameWorld.keyRightTapped = true;
				}
				break;
			default:
				break;
      }
      
      if (null != game) {
	 game.updateScreen(); 
      }
   }

   static final void paintScreen(Graphics g) {
      // Keeps the paint call's Graphics so the static draw helpers reach it while game.render
      // runs; before the first paint they draw nothing.
      graphics = g;
      g.setFont(GameView.font);
      if (null != game) {
	 game.render(g);		
      }
   }

   static final void drawCenteredText(String s, int y, int c, int sc) {
      if (null == graphics) {
	 return;
      }

      if (null == font) {
	 return;
      }
			
      // Subtraction binds before the shift, so this halves the free width: screen 176 and text 50
      // give x = 63.
      int x = GameWorld.screenWidth - font.stringWidth(s) >> 1;

      graphics.setColor(sc);
      graphics.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(c);
      graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);		
   }

   static final void drawShadowTextTop(String s, int x, int y, int c, int sc) {
      if (null == graphics) {
	 return;
      }

      graphics.setColor(sc);
      graphics.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(c);
      graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
   }
	
   static final void drawShadowText(String s, int x, int y, int c, int sc, int a) {
      if (null == graphics) {
	 return;
      }
	
      graphics.setColor(sc);
      graphics.drawString(s, x + 1,y + 1, a);
      graphics.setColor(c);
      graphics.drawString(s, x, y, a);
   }
	
   static final void drawShiftedTextDefault(String s, int x, int y, int c, int sc, int c2, boolean keyDown) {			
      drawShiftedText(s, x, y, c, sc, c2,keyDown,Graphics.TOP | Graphics.LEFT);		
   }
	
	
   /**
    * When keyDown, the text uses sc with c as shadow and moves down one pixel; otherwise it uses
    * c2 with c as shadow.
    */
   static final void drawShiftedText(String s, int x, int y, int c, int sc, int c2, boolean keyDown,int justify) {
      if (keyDown)
      {
	 drawShadowText(s,x,y+1,sc, c, justify);	
      }
      else
      {
	 drawShadowText(s,x,y,c2,c,justify);
      }	
   }	

   static final void drawFilledRect(int x, int y, int w, int h, int color) {
      if (null == graphics) {
	 return;
      }

      graphics.setColor(color);
      graphics.fillRect(x, y, w, h);
   }

   public static final void drawGauge(int x, int y, int w, int h, int offset, int max, int color) {
      if (offset > 0 && max > 0) {
	 int precision = 1000000;
	 // The fraction w/max is scaled by a million before multiplying by offset: w 100, max 400,
	 // offset 100 give 25,000,000 / 1,000,000 = 25 pixels. Nothing is drawn for 0 or more than w.
	 int progressSize = ((offset * ((w*precision) / max)) / precision);
				
	 if (progressSize > 0 && progressSize <= w) {
	    drawFilledRect(x, y, progressSize, h, color);
	 }
      }
   } 
}

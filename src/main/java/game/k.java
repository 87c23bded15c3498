/*
 * FullCanvas version of the game canvas: it sets the direction and left soft key flags from raw
 * key codes itself, since GameView skips direction game actions when fullCanvas is on, and passes
 * every event on to GameView as well.
 */
package game;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

final class k extends FullCanvas {
	protected final void keyReleased(int keyCode) {
		GameView.handleKeyReleased(keyCode);


		switch(keyCode) {
		case -1:
			GameWorld.keyUpPressed = false;
			break;
		case -2:
			GameWorld.keyDownPressed = false;
			break;
		case -3:
			GameWorld.keyLeftPressed = false;
			break;
		case -4:
			GameWorld.keyRightPressed = false;
			break;
		case -6:
			GameWorld.leftSoftKeyPressed = false;
			break;
		}
	}

	protected final void keyPressed(int keyCode) {
		switch(keyCode) {
		case -1:
			GameWorld.keyUpPressed = true;
			GameWorld.keyUpTapped = true;
			break;
		case -2:
			GameWorld.keyDownPressed = true;
			GameWorld.keyDownTapped = true;
			break;
		case -3:
			GameWorld.keyLeftPressed = true;
			GameWorld.keyLeftTapped = true;
			break;
		case -4:
			GameWorld.keyRightPressed = true;
			GameWorld.keyRightTapped = true;
			break;
		case -6:
			GameWorld.leftSoftKeyPressed = true;
			break;
		}

		// Runs after the raw flags are set, so updateScreen at its end already sees them.
		GameView.handleKeyPressed(keyCode);
	}

	protected final void keyRepeated(int keyCode) {
		this.keyPressed(keyCode);
	}

	protected final void paint(Graphics g) {
		GameView.paintScreen(g);
	}
}

package game;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Nokia full-screen canvas; raw negative key codes drive the directions and the -6 key before
 * generic handling runs.
 */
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
			GameWorld.keyUpAltPressed = false;
			break;
		case -4:
			GameWorld.keyDownAltPressed = false;
			break;
		case -6:
			GameWorld.restartPressed = false;
			break;
		}
	}

	protected final void keyPressed(int keyCode) {
		switch(keyCode) {
		case -1:
			GameWorld.keyUpPressed = true;
			GameWorld.keyFireAltPressed = true;
			break;
		case -2:
			GameWorld.keyDownPressed = true;
			GameWorld.keyLeftPressed3 = true;
			break;
		case -3:
			GameWorld.keyUpAltPressed = true;
			GameWorld.keyRightPressed3 = true;
			break;
		case -4:
			GameWorld.keyDownAltPressed = true;
			GameWorld.keyBoostAltPressed = true;
			break;
		case -6:
			GameWorld.restartPressed = true;
			break;
		}

		GameView.handleKeyPressed(keyCode);
	}

	protected final void keyRepeated(int keyCode) {
		// Repeats go through the same path as presses.
		this.keyPressed(keyCode);
	}

	protected final void paint(Graphics g) {
		GameView.paintScreen(g);
	}
}

/*
 * Plain Canvas that forwards paint and key callbacks to GameView; a key repeat is handled as a
 * fresh press, raising the Tapped flags again.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class f extends Canvas {
	protected final void keyReleased(int keyCode) {
		GameView.handleKeyReleased(keyCode);
	}

	protected final void keyPressed(int keyCode) {
		GameView.handleKeyPressed(keyCode);
	}

	protected final void keyRepeated(int keyCode) {
		GameView.handleKeyPressed(keyCode);
	}

	protected final void paint(Graphics g) {
		GameView.paintScreen(g);
	}
}

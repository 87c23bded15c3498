/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: a plain full-screen Canvas so
 * that the game's full-screen canvas runs in the emulator.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub defines no soft-key constants.
 */
public abstract class FullCanvas extends Canvas {
   protected FullCanvas() {
      setFullScreenMode(true);
   }
}

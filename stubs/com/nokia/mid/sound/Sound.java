/*
 * Stand-in for the phone's Nokia sound API, which no registry serves. There is no speaker behind
 * it: a sound plays nothing, so it is never reported as playing.
 */
package com.nokia.mid.sound;

public class Sound {
   public static final int FORMAT_TONE = 1;
   public static final int SOUND_PLAYING = 0;

   public Sound(byte[] data, int type) {
   }

   /* No sound can be played at all. */
   public static int getConcurrentSoundCount(int type) {
      return 0;
   }

   public void init(byte[] data, int type) {
   }

   /**
    * This stub ignores both arguments, while the Nokia class plays the given tone.
    */
   public void play(int loop) {
   }

   /* Stopped, never SOUND_PLAYING. */
   public int getState() {
      return 1;
   }
}

/*
 * Plain holder for one game object's state: byte-sized counters and flags, a few int values and a
 * label string, with no behaviour beyond the constructor.
 */
package game;

final class Actor {
   protected byte type;
   protected byte currentType;
   protected int timer;
   protected byte direction;
   protected byte lives;
   protected byte state;
   protected byte speed;
   protected byte frame;
   protected byte health;
   protected byte phase;
   protected byte energy;
   protected byte flags;
   protected byte yOffset;
   protected byte variant;
   protected byte unitCount;
   protected byte kind;
   protected byte attackPower;
   protected byte count;
   protected byte hitCount;
   protected int animFrame;
   protected int x;
   protected int y;
   protected int offset;
   protected int radius;
   protected int score;
   protected String label;
   protected byte mode = 0;
		
   /**
    * Sets currentType to the same value as type and zeroes timer; every other field keeps its Java
    * default.
    */
   Actor(byte type) {
      this.type = type;
      this.currentType = type;
      this.timer = 0;
   }
}

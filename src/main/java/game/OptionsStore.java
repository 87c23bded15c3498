/*
 * Persists settings and progress in the record store "wwr2" as two fixed records: record 1 holds
 * the three option bytes and three best scores, record 2 the level index and total score. Each
 * public method opens the store, does one read or write, then closes it. Record ids follow add
 * order, so the write and read paths add settings before progress when the store is empty. Open
 * and save failures show an alert; read failures leave the game values as they were.
 */
package game;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class OptionsStore {
   private RecordStore store;
   private Alert alert;
   private GameWorld game=null;

   OptionsStore( GameWorld gw) {
      this.game = gw;
      this.alert = new Alert ("Warning");
      	
   }
	
   public final void saveProgress() {
      openStore();
      writeProgress();
      closeStore();
   }
	
   public final void loadProgress() {
      openStore();
      readProgress();
      closeStore();
   }

   public final void saveSettings() {
      openStore();
      writeSettings();
      closeStore();
   }
	
   public final void loadSettings() {
      openStore();
      readSettings();
      closeStore();
   }
	
   final void openStore() {
      try {
	 // Passing true creates the store if it does not exist; on failure store becomes null and each
	 // read or write method below does nothing.
	 this.store = RecordStore.openRecordStore("wwr2", true);
      } catch (RecordStoreException ex) {
	 alert.setString("Could not access options storage");
	 wwMain.display.setCurrent (alert);
	 this.store = null;
      }
   }
	
   final void writeProgress() {
      if (store != null){
	 // Five bytes: the level index as one byte, then the total score big-endian; 70000
	 // (0x00011170) becomes 00 01 11 70.
	 byte[] record = new byte[5];
		
	 record[0]=(byte)GameWorld.levelIndex;

	 record[1] = (byte) ((GameWorld.totalScore >> 24) & 0xff);
	 record[2] = (byte) ((GameWorld.totalScore >> 16) & 0xff);
	 record[3] = (byte) ((GameWorld.totalScore >> 8) & 0xff);
	 record[4] = (byte) ((GameWorld.totalScore >> 0) & 0xff);
	
	
		
	 try {
	    // The first record added gets id 1, so an empty store first receives settings to make this
	    // record id 2; with one record it is simply added, and later saves overwrite id 2 in
	    // place.
	    if (store.getNumRecords() == 0){
	       this.writeSettings(); // Save the settings as well
	       store.addRecord (record, 0, record.length);
	    }
	    else if (store.getNumRecords() == 1)
	    {
	       store.addRecord (record, 0, record.length);
	    }
	    else
	    {
	       store.setRecord (2, record, 0, record.length);
	    }
				
	 } catch (RecordStoreException ex) {
	    alert.setString("Could not save options");
	    wwMain.display.setCurrent (alert);
	 }
      }
   }
	
   final void readProgress() {
      if (store != null) {
	 try {
	    if (store.getNumRecords() == 0)
	    {
	       this.writeSettings();
	    }
	    // Recounts after the step above, since it may have created record 1; then writeProgress
	    // creates record 2 before it is read.
	    if (store.getNumRecords() == 1)
	    {
	       this.writeProgress();
	    }
				
	    byte[] record = store.getRecord (2);
	    // Bytes are signed, so a level index over 127 reads back negative; the score bytes are
	    // masked with 0xff so each adds 0 to 255 without sign extension.
	    GameWorld.levelIndex  = record[0];
	    GameWorld.savedLevel = GameWorld.levelIndex;
	    GameWorld.totalScore = ((record[1] & 0xff) << 24) |
	       ((record[2] & 0xff) << 16) |
	       ((record[3] & 0xff) << 8) |
	       (record[4] & 0xff);

	 } catch (RecordStoreException ex) {
	 }
      }	
   }


   final void writeSettings() {
      if (store != null)
      {
	 // Fifteen bytes: three option bytes, then the easy, medium and hard best scores as big-endian
	 // ints at offsets 3, 7 and 11.
	 byte[] record = new byte[15];
	
	 record[0]=(byte)GameWorld.difficulty;
	 record[1]=(byte)GameWorld.musicEnabled;
	 record[2]=(byte)GameWorld.shadowsOn;

	 record[3] = (byte) ((game.bestScoreEasy >> 24) & 0xff);
	 record[4] = (byte) ((game.bestScoreEasy >> 16) & 0xff);
	 record[5] = (byte) ((game.bestScoreEasy >> 8) & 0xff);
	 record[6] = (byte) ((game.bestScoreEasy >> 0) & 0xff);

	 record[7] = (byte) ((game.bestScoreMedium >> 24) & 0xff);
	 record[8] = (byte) ((game.bestScoreMedium >> 16) & 0xff);
	 record[9] = (byte) ((game.bestScoreMedium >> 8) & 0xff);
	 record[10] = (byte) ((game.bestScoreMedium >> 0) & 0xff);
	
	 record[11] = (byte) ((game.bestScoreHard >> 24) & 0xff);
	 record[12] = (byte) ((game.bestScoreHard >> 16) & 0xff);
	 record[13] = (byte) ((game.bestScoreHard >> 8) & 0xff);
	 record[14] = (byte) ((game.bestScoreHard >> 0) & 0xff);

	 try {
	    if (store.getNumRecords() == 0){
	       store.addRecord (record, 0, record.length);
	    }
	    else {
	       store.setRecord (1, record, 0, record.length);
	    }
	 } catch (RecordStoreException ex) {
	    alert.setString("Could not save options");
	    wwMain.display.setCurrent (alert);
	 }
      }
   }	

   final void readSettings() {
      if (store != null) {
	 try {
	    if (store.getNumRecords() == 0)
	    {
	       // An empty store gets the current in-memory values written as record 1, which are then
	       // read straight back.
	       this.writeSettings();
	    }
				
	    byte[] record = store.getRecord (1);
	
	    // A record of any other size leaves all settings and best scores unchanged.
	    if (record.length!=15) return;
		/* Get Global Difficulty Settings */	

	    GameWorld.difficulty=record[0];
	    GameWorld.musicEnabled=record[1];
	    GameWorld.shadowsOn=record[2];

	    /* Get the Scores for the different modes */
	    game.bestScoreEasy = ((record[3] & 0xff) << 24) |
	       ((record[4] & 0xff) << 16) |
	       ((record[5] & 0xff) << 8) |
	       (record[6] & 0xff);

	    game.bestScoreMedium = ((record[7] & 0xff) << 24) |
	       ((record[8] & 0xff) << 16) |
	       ((record[9] & 0xff) << 8) |
	       (record[10] & 0xff);

	    game.bestScoreHard = ((record[11] & 0xff) << 24) |
	       ((record[12] & 0xff) << 16) |
	       ((record[13] & 0xff) << 8) |
	       (record[14] & 0xff);
	
	 } catch (RecordStoreException ex) {
	 }
      }	
   }
	
	
	
   final void closeStore() {
      if (store != null) {
	 try {
	    this.store.closeRecordStore();
	    // store is nulled only when closing succeeded.
	    this.store = null;
	 } catch (RecordStoreException ex) {
	    this.alert.setString("Could not close options storage");
	 }
      }
   }
}

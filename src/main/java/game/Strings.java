/*
 * Loads up to 122 lines of /text.txt on first use and returns them by index.
 */
package game;

final class Strings {
   static String strings[] = null;
   static boolean loaded = false;

   Strings() {
      strings = new String[122];
   }
	
   public static final void loadStrings() {
      if (null == strings) {
	 Strings.strings = new String[122];
      }
		
      TextReader reader = new TextReader("/text.txt");
      if (reader.isOpen()) {
	 int i = 0;
	 String line = reader.readLine();
	 while (null != line) {
	    // Lines past 122 are still read but dropped; blank lines never count, since TextReader
	    // skips them.
	    if (i < 122) {
	       Strings.strings[i++] = line;
	    } 
	    line = reader.readLine();
	 }
			
	 reader.close();
	 Strings.loaded = true;
      }
   }
	
   public static final String getString(int index) {
      if (!Strings.loaded) {
	 Strings.loadStrings();
      }
		
      if (index < Strings.strings.length) {
	 return Strings.strings[index];
      }
		
      // Indexes past the array give "Dummy", while an in-range slot never filled gives null.
      return "Dummy";
   }
}

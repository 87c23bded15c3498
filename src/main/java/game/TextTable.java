package game;

/**
 * Lines of /text.txt loaded lazily into 122 slots; extra lines are read and dropped.
 */
final class TextTable {
   static String strings[] = null;
   static boolean loaded = false;

   TextTable() {
      strings = new String[122];
   }
	
   public static final void loadStrings() {
      if (null == strings) {
	 TextTable.strings = new String[122];
      }
		
      TextReader reader = new TextReader("/text.txt");
      if (reader.isOpen()) {
	 int i = 0;
	 String line = reader.readLine();
	 while (null != line) {
	    if (i < 122) {
	       TextTable.strings[i++] = line;
	    } 
	    line = reader.readLine();
	 }
			
	 reader.close();
	 TextTable.loaded = true;
      }
   }
	
   public static final String getString(int index) {
      if (!TextTable.loaded) {
	 TextTable.loadStrings();
      }
		
      if (index < TextTable.strings.length) {
	 return TextTable.strings[index];
      }
		
      // Indexes past the table return this placeholder; missing lines stay null.
      return "Dummy";
   }
}

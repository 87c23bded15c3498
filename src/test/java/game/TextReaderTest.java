/*
 * Reads a resource whose lines use mixed line endings: only non-empty lines come back, then null,
 * and close leaves the reader not open. Decodes UTF-8 bytes of one, two and three bytes each.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TextReaderTest {
   @Test
   public void readsNonEmptyLinesAcrossLineEndings() {
      TextReader reader = new TextReader("/lines.txt");
      assertEquals("first line", reader.readLine());
      assertEquals("second", reader.readLine());
      assertEquals("third", reader.readLine());
      assertNull(reader.readLine());
      reader.close();
      assertFalse(reader.isOpen());
   }

   @Test
   public void decodesOneTwoAndThreeByteCharactersAndDropsTheByteOrderMark() {
      // The first three bytes are the byte order mark, and the result drops them.
      byte[] utf8 = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'A', (byte) 0xC3, (byte) 0xA9, (byte) 0xE2, (byte) 0x82, (byte) 0xAC};
      assertEquals("A\u00e9\u20ac", TextReader.decodeUtf8(utf8));
   }
}

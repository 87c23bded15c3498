/*
 * Reads a text resource one non-empty line at a time and decodes each line as UTF-8. The
 * constructor opens the stream, readLine fills a reused 1024-char buffer up to a line break, and
 * close ends reading so later calls return null.
 */
package game;

import java.io.IOException;
import java.io.InputStreamReader;

final class TextReader {
	private char[] buffer;
	private InputStreamReader reader;
	private int length;
	private boolean opened;

	TextReader(String filename) {
		try {
			// A missing resource makes getResourceAsStream return null, which the
			// InputStreamReader constructor rejects, so opened stays false.
			this.reader = new InputStreamReader(this.getClass().getResourceAsStream(filename));
		} catch (Exception e) {
			System.out.println("ERR: Unable to load file  "+filename);
			e.printStackTrace();
			return;
		}

		this.opened = true;
		this.length = 0;
		this.buffer = new char[1024];
	}

	public final boolean isOpen() {
		return this.opened;
	}

	private final void clearBuffer() {
		this.length = 0;
		for (int i = 0; i < 1024; i++) {
			this.buffer[i] = 0;
		}
	}

	public final String readLine() {
		String s = null;

		if (this.opened) {
			try {
				int c;
				this.clearBuffer();

				/* Read until a line is found. */
				c = this.reader.read();
				// Leading line breaks are skipped, so blank lines and CRLF pairs never yield an
				// empty line.
				while (c == '\r' || c == '\n') {
					c = this.reader.read();
				}

				while (c != -1 && c != '\r' && c != '\n') {
					this.buffer[this.length++] = (char)c;

					// A line is cut at 1023 chars; the rest comes back as the next line.
					if (this.length == 1023) {
						break;
					}

					c = this.reader.read();
				}
			} catch (java.io.IOException e) {
				System.out.println("exception!!!!!!!!!");
			}

			if (this.length > 0) {
				this.buffer[this.length] = 0;
				String temp = new String(this.buffer, 0, this.length);
				// The chars go back to bytes in the default encoding and are then decoded as
				// UTF-8.
				s = TextReader.decodeUtf8(temp.getBytes());
			}
		}

		return s;
	}

	static final String decodeUtf8(byte[] utf8) {
		char[] decoded = new char[utf8.length];
		char ch;
		int index = 0;
		int byte1, byte2, byte3;
		int sizeMinusOne = utf8.length;
		int position = 0;

		/* Parse UTF-8 and convert it to UTF-16. */
		while (position < sizeMinusOne) {
			byte1 = utf8[position++] & 0xFF;
			if (byte1 < 0x80) { /* binary value 0xxxxxxx */
				ch = (char)byte1;
			} else if (byte1 < 0xE0) { /* binary value 110xxxxx */
				byte2 = utf8[position++] & 0x3F;
				// Each continuation byte adds its low 6 bits: C3 A9 gives (0x03 << 6) | 0x29 =
				// 0xE9.
				ch = (char)((byte1 & 0x1F) << 6 | byte2);
			} else { /* binary value 1110xxxx */
				byte3 = utf8[position++] & 0x3F;
				ch = (char)((byte1 & 0x0F) << 12 | byte3 << 6 | utf8[position++] &
						0x3F);
			}

			if (ch != 0xFEFF && ch != 0) {
				decoded[index++] = ch;
			}
		}

		return new String(decoded, 0, index);
	}

	public final void close() {
		if (null != this.reader) {
			try {
				this.reader.close();
			} catch (IOException e) { }
			this.reader = null;
			this.opened = false;
		}
	}
}

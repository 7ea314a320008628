import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class ResourceStore {
	private static Canvas canvas;                          //Canvas of the application
	private static Random random = new Random();           //Random number generator used by the randomInt function
	private static DataInputStream dataStream;             //Stream to read resources
	private static String resourceName;                    //Name of the currently open resource
	private static int recordCount;                        //Number of records in the currently open resource
	private static int recordIndex;                        //Index of the current record
	public static String[] delimiters = new String[0];     //Array of delimiters
	public static StringBuffer keyBuffer = new StringBuffer(5); //Buffer used to compose string when used with numeric keys
	public static int lastKey = 0;                         //Last key read by matchDigit function

	/** Sets the canvas where to display screens */
	public static final void setCanvas(Canvas aCanvas) {
		canvas = aCanvas;
	}
	
	/** Updates the canvas  */
	public static final void refresh() {
		canvas.repaint();
		canvas.serviceRepaints();
	}
	
	/** Computes a random integer between 0 (inclusive) and ceil (exclusive) using java.util.Random */
	public static final int randomInt(int ceil) {
		// A zero or negative ceil always yields 0 instead of throwing.
		if (ceil <= 0) {
			return 0;
		}
		
		int bits, val;
		// When ceil is a power of two (ceil & -ceil isolates the lowest set bit), scaling the
		// 31-bit value and shifting by 31 keeps its high bits. For example, ceil 8 and bits 2^30
		// give 8*2^30 >> 31 = 4.
		if( (ceil & -ceil) == ceil ) {
			bits = random.nextInt() >>> 1;
			return (int)(ceil * ((long)bits) >> 31);
		}
		else{
			// Rejection loop: bits - val + (ceil-1) overflows negative only when bits falls in the
			// last incomplete block of ceil values, so every remainder stays equally likely.
			do {
				bits = random.nextInt()>>>1;
				val = bits%ceil;
			} while(bits-val + (ceil-1) < 0);
		}
		return val;
	}

	/** Inserts data in the first free row */
	public static final int insertRow(int[][] dataBase,
	                                  int v0, int v1, int v2, int v3,
	                                  int v4, int v5, int v6, int v7,
	                                  int v8, int v9, int v10, int v11,                                  
	                                  boolean startFromEnd) {
		int result = -1, b, e, s;

		e = dataBase.length;
		b = 0;
		s = 1;

		if (startFromEnd == true) {
			b = e;
			e = -1;
			s = -1;
			b--;
		}

		for (; b != e; b += s) {
			// Column 0 equal to -1 marks a free row (see resetRow). Rows need at least 12 columns.
			// Returns -1 when none is free.
			if (dataBase[b][0] == -1) {
				dataBase[b][0] = v0;
				dataBase[b][1] = v1;
				dataBase[b][2] = v2;
				dataBase[b][3] = v3;
				dataBase[b][4] = v4;
				dataBase[b][5] = v5;
				dataBase[b][6] = v6;
				dataBase[b][7] = v7;
				dataBase[b][8] = v8;
				dataBase[b][9] = v9;
				dataBase[b][10] = v10;
				dataBase[b][11] = v11;
				result = b;
				break;
			}
		} //endFor
		return result;
	} //end insertRow

	/** Resets all the data in dataBase */
	public static final void resetAll(int[][] dataBase) {
		int p;

		for (p = 0; p < dataBase.length; p++) {
			resetRow(dataBase[p]);
		}
	}

	/** Reset all data in the specified row */
	public static final void resetRow(int[] row) {
		int p;

		row[0] = -1;
		for (p = 1; p < row.length; p++) {
			row[p] = 0;
		}
	}

	/** Finds a row in dataBase which matches the given type. */
	public static final int findRow(int[][] dataBase, int start, int rowType) {
		int p;

		for (p = start; p < dataBase.length; p++) {
			// Column 6 holds the row type. Only occupied rows, with column 0 not -1, match.
			if ((dataBase[p][6] == rowType) && (dataBase[p][0] > -1)) {
				return p;
			}
		}
		return -1;
	}

	/** Removes all rows from a data base which match the specified type */
	public static final int removeAllMatches(int[][] dataBase, int rowType) {
		int result = 0, p;

		for (p = 0; p < dataBase.length; p++) {
			if (dataBase[p][0] >= 0) {
				if (dataBase[p][6] == rowType) {
					resetRow(dataBase[p]);
					result++;
				}
			}
		}
		return result;
	}

	/** Removes all rows from a data base which do not match the specified type */
	public static final int removeAll(int[][] dataBase, int rowType) {
		int result = 0, p;

		for (p = 0; p < dataBase.length; p++) {
			if (dataBase[p][0] >= 0) {
				if (dataBase[p][6] != rowType) {
					resetRow(dataBase[p]);
					result++;
				}
			}
		}
		return result;
	}

	/** Counts how many free rows are in the given data base */
	public static final int freeSpace(int[][] dataBase) {
		int result = 0, p;

		for (p = 0; p < dataBase.length; p++) {
			if (dataBase[p][0] == -1) {
				result++;
			}
		}
		return result;
	}

	/** Splits a string in sub-strings based on a delimiter */
	public static final String[] split(String input, String pattern) {
		Vector result = new Vector();
		String toReturn[];
		int index;
		int i = 0, last = 0;
		int inputLength = input.length();
		int patternLength = pattern.length();

		do {
			if ((index = input.indexOf(pattern, last)) >= 0) {
				result.addElement(input.substring(last, index));
				last = index + patternLength;
			}
		} while (index >= 0);

		// A trailing pattern yields a final empty element: "a,b," split on "," gives "a", "b", "".
		if (input.endsWith(pattern)) {
			result.addElement(new String());
		} else {
			result.addElement(input.substring(last));
		}

		toReturn = new String[result.size()];
		for (i = 0; i < toReturn.length; i++) {
			toReturn[i] = (String)result.elementAt(i);
		}

		result.removeAllElements();
		return toReturn;
	}
	
	/** Replaces the first occurrence of a substring with another */
	public static final String replaceFirst(String input, String substr, String replacement) {
		
			
		int b, e;
		b = input.indexOf(substr);
		if (b < 0) {
			// Returns null, not input, when substr is absent.
			return null;
		}
		e = b + substr.length();
    	String buffer1 = input.substring(0, b);
	    String buffer2 = input.substring(e, input.length());
    
    	return new StringBuffer().append(buffer1).append(replacement).append(buffer2).toString();
    	
	} //end replaceFirst

	/** Opens a Resource in order to read its contents */
	public static final int openResource(String fileName) {
		int index = 0;

		close();
		resourceName = fileName;

		try {
			// The file is an int record count followed by records, each an int length and that
			// many bytes. Any failure returns -1.
			dataStream = new DataInputStream(resourceName.getClass().getResourceAsStream(resourceName));
			recordCount = dataStream.readInt();
			recordIndex = 0;
			return recordCount;
		} catch (Exception e) {}
		return -1;
	} //end openResource

	/** Reads the next record in a file */
	public static final byte[] readNextRecord() {
		return readRecord(recordIndex);
	} //end readNextRecord

	/** Reads a record having the given index in the file */
	private static byte[] readRecord(int rIndex) {
		byte result[] = null;
		int recordLength = 0, records2Skip, counter;

		// The stream only moves forward, so an earlier record means reopening and skipping from
		// record 0.
		if (rIndex < recordIndex) {
			openResource(resourceName);
			return readRecord(rIndex);
		}
		records2Skip = rIndex - recordIndex;

		try {
			for (counter = 0; counter < records2Skip; counter++) {
				recordLength = dataStream.readInt();
				readFully(new byte[recordLength], dataStream, 0);
			}
			recordLength = dataStream.readInt();
			result = new byte[recordLength];
			readFully(result, dataStream, 0);
			// Advancing recordIndex lets readNextRecord continue sequentially.
			recordIndex = rIndex + 1;
			return result;
		} catch (Exception e) {}
		return result;
	} //end readRecord

	/** Facility method: reads an array of bytes from an inputstream, ensuring that everything is consumed. */
	private static int readFully(byte[] buff, InputStream anInputStream, int fillOffset) throws IOException {
		int actualFillSize = 0, readResult;

		do {
			// read may return fewer bytes than asked, so the loop repeats until the buffer is full
			// or the stream ends.
			readResult = anInputStream.read(buff, fillOffset + actualFillSize, buff.length - fillOffset - actualFillSize);
			actualFillSize += readResult;
		} while ((readResult != -1) && ((fillOffset + actualFillSize) < buff.length));

		// The -1 from end of stream was added to the total. Adding 1 cancels it, so 3 bytes then
		// -1 returns 3.
		if (readResult == -1) {
			actualFillSize += 1;
		}
		return actualFillSize;
	}

	/** Closes a resource */
	public static final void close() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception e) {} finally {
				dataStream = null;
				recordCount = 0;
				recordIndex = 0;
				resourceName = null;
			}
		}
	} //end close

	/** Sets the delimiters array */
	public static final void setDelimiters(String delimitersString, char separator) {
		if (delimitersString != null) {
			delimiters = split(delimitersString, separator + "");
		} else {
			delimiters = new String[0];
		}
	} //end setDelimiters

	/** Matches a string composed of digits to an entry in the delimiters array */
	public static final int matchDigit(int KeyCode) {
		// Returns the delimiter index on a full match (buffer cleared), -1 while the buffer is
		// still a prefix of one, and Integer.MIN_VALUE otherwise.
		int result = Integer.MIN_VALUE, p, a, dOffset = -1, keyBufferLength;
		int delimiterLength;
		boolean done = false;

		// A repeat of the previous code (key still held) or 0 is ignored; lastKey is updated
		// below, so the same digit counts again after a different code.
		if ((lastKey != KeyCode) && (KeyCode != 0)) {
			// 48 to 58 accepts the characters '0' to ':'.
			if ((KeyCode >= 48) && (KeyCode <= 58)) {
				keyBuffer.append((char)KeyCode);
				keyBufferLength = keyBuffer.length();

				// Picks the first delimiter that starts with the whole buffer.
				for (p = 0; p < delimiters.length; p++) {
					done = true;
					delimiterLength = delimiters[p].length();

					for (a = 0; a < keyBufferLength; a++) {
						if (!((a < delimiterLength) && (delimiters[p].charAt(a) == keyBuffer.charAt(a)))) {
							done = false;
							break;
						}
					}
					if (done == true) {
						dOffset = p;
						break;
					}
				}

				if (dOffset > -1) {
					if (keyBuffer.length() == delimiters[dOffset].length()) {
						result = dOffset;
						keyBuffer.delete(0, keyBuffer.length());
					} else {
						result = -1;
					}
				} else {
					// we have an invalid input, clear the buffer
					keyBuffer.delete(0, keyBuffer.length());
				}
			} else {
				// we have an invalid input, clear the buffer
				keyBuffer.delete(0, keyBuffer.length());
			}
		} //end if verifica se e' stato rilasciato un tasto
		lastKey = KeyCode;
		return result;
	} //end matchDigit

}

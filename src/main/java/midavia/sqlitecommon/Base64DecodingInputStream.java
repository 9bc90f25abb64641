/*
 * Decodes text in a base64-style format whose 6-bit values follow the order of ALPHABET rather
 * than the usual one, either as a filtering stream or through the static string helpers. The
 * single-byte read turns every four significant characters into three bytes, keeping the leftover
 * bits and the position within the group in instance fields between calls. The array read and
 * decodeString are built on that single-byte read, and decodeBraced decodes only text wrapped in
 * braces.
 */
package midavia.sqlitecommon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class Base64DecodingInputStream extends FilterInputStream
{
	/**
	 * A character's index in this array is the 6-bit value it decodes to; the static block copies
	 * each index into decodeTable, keyed by the character's code.
	 */
	static final char[] ALPHABET = {
		'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'y', 'z', '0', '1', '2', '3',
		'4', '5', '6', '7', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
		'8', '9', '+', '/', 'o', 'p', 'q', 'r', 's', 't', 'e', 'f', 'g', 'h',
		'i', 'j', 'k', 'l', 'm', 'n', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b',
		'c', 'd', 'u', 'v', 'w', 'x'
	};
	
	private static final int[] decodeTable = new int[128];
	static
	{
		for (int i = 0; i < ALPHABET.length; i++)
		{
			decodeTable[ALPHABET[i]] = i;
		}
	}

	/**
	 * Counts the non-whitespace characters read so far, so that (charCount - 1) % 4 gives the
	 * position within the current four-character group.
	 */
	private int charCount;
	/**
	 * Holds the low bits of the previous character that have not yet been written into an output
	 * byte.
	 */
	private int pendingBits;

	public Base64DecodingInputStream(InputStream in)
	{
		super(in);
	}

	/**
	 * Returns null if the decoded data cannot be read, and treats the decoded bytes as UTF-8 text.
	 */
	public static String decodeString(String base64)
	{
		String str = null;
		ByteArrayOutputStream baos = null;
		byte[] bytes = null;
		try
		{
			bytes = base64.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException uee)
		{
		}
		Base64DecodingInputStream b64 = new Base64DecodingInputStream(new ByteArrayInputStream(bytes));
		try
		{
			// Presizes the buffer near the three-bytes-per-four-characters ratio, so 100 input
			// characters give a capacity of 67.
			int initialCapacity = (int)(bytes.length * 0.67);
			baos = new ByteArrayOutputStream(initialCapacity);
			byte[] buffer = new byte[4096];
			int count;
			while ( (count = b64.read(buffer)) != -1)
			{
				baos.write(buffer, 0, count);
			}
			str = baos.toString("UTF-8");
		}
		catch (IOException ioe)
		{
		}
		finally
		{
			if (baos != null)
			{
				try { baos.close(); } catch (IOException ioe) {}
			}
			
		}
		return str;
	}
	
	/**
	 * Only text longer than two characters that starts with '{' and ends with '}' is decoded;
	 * null, "{}" and unbraced text come back unchanged.
	 */
	public static String decodeBraced(String textOrNull)
	{
		String retVal = textOrNull;
		int len = (textOrNull == null) ? 0 : retVal.length();
		if (len > 2)
		{
			if ( (retVal.startsWith("{")) &&  (retVal.endsWith("}")) )
			{
				retVal = decodeString(retVal.substring(1, len - 1));
			}
		}
		return retVal;
	}
	
	@Override
	public int read() throws IOException
	{
		int c;
		int result = -1;
		do
		{
			c = in.read();
			if (c == -1)
			{
				return result;
			}
		} while (Character.isWhitespace((char)c));
		// Whitespace is skipped before counting, so line breaks inside the encoded text do not
		// shift the group position.
		this.charCount += 1;
		// A '=' leaves result at -1, which read(byte[], int, int) treats as the end of the data.
		if (c != 61)
		{
			int index = decodeTable[c];
			switch ( (this.charCount - 1) % 4)
			{
			// The first character of a group gives no full byte, so its 6 bits are stored and the
			// next character is read to finish the byte.
			case 0:
				this.pendingBits = (index & 0x3F);
				result = read();
				break;
			case 1: 
				// With indices 1, 2, 3, 4 in one group, the three outputs are (1<<2)+(2>>4)=4,
				// ((2&0xF)<<4)+(3>>2)=32 and ((3&3)<<6)+4=196.
				result = (this.pendingBits << 2) + (index >> 4) & 0xFF;
				this.pendingBits = (index & 0xF);
				break;
			case 2: 
				result = (this.pendingBits << 4) + (index >> 2) & 0xFF;
				this.pendingBits = (index & 0x3);
				break;
			case 3: 
				result = (this.pendingBits << 6) + index & 0xFF;
			}
		}
		return result;
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		// Returns -1 only when the first read hits the end; otherwise it returns the number of
		// bytes stored, which is fewer than len if the data ended early.
		int i = -1;
		for (i = 0; i < len; i++)
		{
			int c = read();
			if ( (c == -1) && (i == 0) )
			{
				return -1;
			}
			if (c == -1)
			{
				break;
			}
			b[(off + i)] = ((byte)c);
		}
		return i;
	}
}

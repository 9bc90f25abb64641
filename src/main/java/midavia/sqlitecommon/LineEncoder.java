/*
 * Packs a string into a brace-wrapped Base64 text over Base64DecodingInputStream.ALPHABET, three
 * input bytes at a time.
 */
package midavia.sqlitecommon;

import java.nio.charset.StandardCharsets;

/**
 * Writes a settings line in the braced form that Base64DecodingInputStream.decodeBraced reads
 * back: the line's UTF-8 bytes as Base64 over the same ALPHABET, without '=' padding.
 */
public class LineEncoder
{
	public static String encodeLine(String line)
	{
		byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < bytes.length; i += 3)
		{
			// A group of up to three bytes gives one character more than its byte count.
			int count = Math.min(3, bytes.length - i);
			int bits = 0;
			for (int j = 0; j < 3; j++)
			{
				// Masking with 0xFF keeps a negative byte from sign-extending, and missing bytes
				// count as zero, so "hi" gives bits 0x686900 and three characters.
				bits = (bits << 8) | (j < count ? bytes[i + j] & 0xFF : 0);
			}
			for (int j = 0; j <= count; j++)
			{
				sb.append(Base64DecodingInputStream.ALPHABET[(bits >> (18 - 6 * j)) & 0x3F]);
			}
		}
		return sb.append("}").toString();
	}
}

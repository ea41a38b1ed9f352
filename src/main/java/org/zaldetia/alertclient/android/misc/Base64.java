package org.zaldetia.alertclient.android.misc;

public class Base64
{
	private final static byte[] ALPHABET =
	{ (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I',
			(byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R',
			(byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z',
			(byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i',
			(byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r',
			(byte) 's', (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z',
			(byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8',
			(byte) '9', (byte) '+', (byte) '/' };

	/** The '=' sign is the padding byte */
	private final static byte EQUALS_SIGN = (byte) '=';

	/** Maximum line length (76) of Base64 output. */
	private final static int MAX_LINE_LENGTH = 76;

	/** The new line character (\n) as a byte. */
	private final static byte NEW_LINE = (byte) '\n';
	
	
	
	public static String encode(String sInput)
	{
		// Uses the platform default charset, so the same non-ASCII text can encode differently on
		// different devices.
		byte[] arrBytes = sInput.getBytes();
		// Base64 encoding takes on average 4 characters for every input 3
		// + 1 character
		// for each group of 76 which is the maximum length of the output stream
		byte[] arrOutput = new byte[(arrBytes.length * 4 / 3) + ((arrBytes.length * 4 / 3) / MAX_LINE_LENGTH)
				+ ((arrBytes.length % 3 > 0) ? 4 : 0)];

		int z = arrBytes.length;
		int iPos = 0;
		int iLineLength = 0;
		int iOutputPos = 0;

		// Runs while at least three whole bytes remain; the 1 or 2 leftover bytes are handled
		// after the loop with padding.
		while (iPos < z - 2) {
			encode3to4(arrBytes, iPos, 3, arrOutput, iOutputPos);

			// break the output into lines of MAX_LINE_LENGTH characters
			iLineLength += 4;
			// A newline follows every 19 groups (76 characters). Its position is written before
			// iOutputPos advances, so it lands just after the current group.
			if (iLineLength == MAX_LINE_LENGTH) {
				arrOutput[iOutputPos + 4] = NEW_LINE;
				iOutputPos++;
				iLineLength = 0;
			}
			iPos += 3;
			iOutputPos += 4;
		}

		// The final partial group writes four bytes ending in one or two '=' padding characters.
		// No newline is added after the last line.
		if (iPos < z) {
			encode3to4(arrBytes, iPos, z - iPos, arrOutput, iOutputPos);
			iOutputPos += 4;
		}
		return new String(arrOutput, 0, iOutputPos);

	}

	/**
	 * Encodes up to three bytes of the array <var>source</var> and writes the resulting four Base64 bytes to
	 * <var>destination</var>. The source and destination arrays can be manipulated anywhere along their length by
	 * specifying <var>srcOffset</var> and <var>destOffset</var>. This method does not check to make sure your arrays
	 * are large enough to accomodate <var>srcOffset</var> + 3 for the <var>source</var> array or
	 * <var>destOffset</var> + 4 for the <var>destination</var> array. The actual number of significant bytes in your
	 * array is given by <var>numSigBytes</var>.
	 *
	 * @param source
	 *            the array to convert
	 * @param srcOffset
	 *            the index where conversion begins
	 * @param numSigBytes
	 *            the number of significant bytes in your array
	 * @param destination
	 *            the array to hold the conversion
	 * @param destOffset
	 *            the index where output will be put
	 * @return the <var>destination</var> array
	 */
	private static byte[] encode3to4(byte[] source, int srcOffset, int numSigBytes, byte[] destination, int destOffset)
	{
		// 1 2 3
		// 01234567890123456789012345678901 Bit position
		// --------000000001111111122222222 Array position from threeByteBuffer
		// --------| || || || | Six bit groups to index ALPHABET
		// >>18 >>12 >> 6 >> 0 Right shift necessary
		// 0x3F 0x3F 0x3F Additional AND

		// create buffer with zero-padding if there are only one or two
		// significant bytes passed in the array

		int inBuff = (numSigBytes > 0 ? ((source[srcOffset] << 24) >>> 8) : 0)
				| (numSigBytes > 1 ? ((source[srcOffset + 1] << 24) >>> 16) : 0)
				| (numSigBytes > 2 ? ((source[srcOffset + 2] << 24) >>> 24) : 0);

		switch (numSigBytes) {
			case 3:
				// inBuff occupies only 24 bits, so shifting right by 18 already gives a value from
				// 0 to 63 and needs no mask.
				destination[destOffset] = ALPHABET[(inBuff >>> 18)];
				destination[destOffset + 1] = ALPHABET[(inBuff >>> 12) & 0x3f];
				destination[destOffset + 2] = ALPHABET[(inBuff >>> 6) & 0x3f];
				destination[destOffset + 3] = ALPHABET[(inBuff) & 0x3f];
				return destination;

			case 2:
				destination[destOffset] = ALPHABET[(inBuff >>> 18)];
				destination[destOffset + 1] = ALPHABET[(inBuff >>> 12) & 0x3f];
				destination[destOffset + 2] = ALPHABET[(inBuff >>> 6) & 0x3f];
				destination[destOffset + 3] = EQUALS_SIGN;
				return destination;

			case 1:
				destination[destOffset] = ALPHABET[(inBuff >>> 18)];
				destination[destOffset + 1] = ALPHABET[(inBuff >>> 12) & 0x3f];
				destination[destOffset + 2] = EQUALS_SIGN;
				destination[destOffset + 3] = EQUALS_SIGN;
				return destination;

			// A count of 0 or more than 3 writes nothing and leaves the destination unchanged.
			default:
				return destination;
		}
	}
}

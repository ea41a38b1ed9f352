/*
 * Scrambles and restores byte arrays in 64-bit blocks using 32 rounds keyed by a 128-bit key, and
 * decryption runs the rounds in reverse. The constructor turns the key into keyWords, which
 * encrypt and decrypt share through crypt. The static helpers build a fresh DEFAULT_KEY instance
 * on each call and strip crypt's zero padding when returning a String.
 */
package org.zaldetia.alertclient.android.misc;

public class SimpleCrypto {
	/** the default key for encryption and decription */
	private static final byte[] DEFAULT_KEY = "DEFAULT_KEY_PLACEHOLDER".getBytes();  
	
	private static final int ROUNDS		 = 32;
	private static final int DELTA		 = 0x9E3779B9;	// fibonacci goldenratio 0.(sqrt5-1)/2 * 2^32
	private int[] keyWords		 = new int[4];
	/**
	 * Equals DELTA times ROUNDS truncated to 32 bits (0x9E3779B9 * 32 = 0x13C6EF3720), so
	 * decryption starts from the sum that encryption ends with.
	 */
	private static final int DECRYPT_SUM	 = 0xC6EF3720;
	
	public SimpleCrypto() {
		this(DEFAULT_KEY);
	} 
	
	/**
	 * Reads only the first 16 bytes, packing each group of four little-endian into one key word;
	 * bytes beyond 16 are ignored.
	 */
	public SimpleCrypto(byte[] key) {
	    if (key == null) {
	    	throw new RuntimeException("Invalid key: Key was null");  
	    }
	    if (key.length < 16) {
	    	throw new RuntimeException("Invalid key: Length was less than 16 bytes");  
	    }
	    for (int off=0, i=0; i<4; i++) {
	    	keyWords[i] = (int)key[off++]&0xFF;
	    	keyWords[i] |= ((int)key[off++]&0xFF)<<8;
	    	keyWords[i] |= ((int)key[off++]&0xFF)<<16;
	    	keyWords[i] |= ((int)key[off++]&0xFF)<<24;  
	    }
	}  
	  
	public static byte[] encryptSimple(String value) {  
		if (value != null) {  
			return new SimpleCrypto(DEFAULT_KEY).encrypt(value.getBytes()); 
	    }  
	    else {  
			return new byte[0];
	    } 
	}  
      
	public static String decryptSimple(byte[] value) {  
	    SimpleCrypto simpleCrypto = new SimpleCrypto(DEFAULT_KEY);  
	    // Trailing NUL characters are removed because crypt pads to whole 8-byte blocks, so a
	    // plaintext that itself ended in NULs loses them too. A null argument fails at data.length
	    // inside crypt.
	    return new String(simpleCrypto.decrypt(value)).replaceAll("\0+$", "");  
	}  
      		
	public byte[] encrypt(byte[] plain) {
		return crypt(plain, true);
	}  
			
	public byte[] decrypt(byte[] cipher) { 
		return crypt(cipher, false);
	}
	
	private byte[] crypt(byte[] data, boolean encrypt) {
		if (data.length == 0) {
			return new byte[0];
		}
		// Allocates two ints per 8-byte block, rounded up: 5 bytes give 2 words, and 9 bytes give
		// 4 words and a 16-byte result.
		int[] words = new int[2*(data.length/8 + (data.length%8==0?0:1) )];
		int i, j, o;
		
		// Packs bytes big-endian, unlike the key, with j stepping 24, 16, 8, 0 before o moves to
		// the next word.
		for (o=0, i=0, words[0]=0, j=24; i < data.length; i++) {
			words[o] |= ((int)(data[i])&0xFF) << j;
			if (j==0) {
				if (++o<words.length) {
					words[o] = 0;
				}
				j=24;
			}
			else {
				j-=8;
			}
		}
		if (o < words.length - 1) {
			words[o+1] = 0;	  // add padding
		}
		
	    // Each pair of words is one block, so decrypt reverses encrypt only for input whose length
	    // is a multiple of 8, as encrypt's output always is.
	    for (j=0; j < words.length; j+=2) {
	        int rounds	= ROUNDS;
	        int v0	= words[j];
	        int v1	= words[j+1];
	        
	        if (encrypt) {
	        	int sum = 0;
	        	while (rounds-- > 0) {
	        		sum += DELTA;
	        		v0 += ((v1 << 4) + keyWords[0] ^ v1) + (sum ^ v1 >>> 5) + keyWords[1]; 
	        		v1 += ((v0 << 4) + keyWords[2] ^ v0) + (sum ^ v0 >>> 5) + keyWords[3];
	        	}
	        }
	        else {
	        	int sum = DECRYPT_SUM;
	        	while (rounds-- > 0) {
	        		v1 -= ((v0 << 4) + keyWords[2] ^ v0) + (sum ^ v0 >>> 5) + keyWords[3]; 
	        		v0 -= ((v1 << 4) + keyWords[0] ^ v1) + (sum ^ v1 >>> 5) + keyWords[1];
	        		sum -= DELTA;
	        	}
	        }
	        words[j]		= v0;
	        words[j+1]	= v1;
	    }
	    byte[] result = new byte[words.length*4];
	    for (i=0, o=0; i<words.length; i++) {
	    	result[o++]	= (byte)(words[i]>>24&0xFF);
	    	result[o++]	= (byte)(words[i]>>16&0xFF);
	    	result[o++]	= (byte)(words[i]>>8&0xFF);
	    	result[o++]	= (byte)(words[i]>>0&0xFF);
	    }
	    
	    
	    return result;
	}
}

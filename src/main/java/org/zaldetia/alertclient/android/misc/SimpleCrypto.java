package org.zaldetia.alertclient.android.misc;

public class SimpleCrypto {
	/** the default key for encryption and decription */
	private static final byte[] DEFAULT_KEY = "DEFAULT_KEY_PLACEHOLDER".getBytes();  
	
	private static final int CUPS		 = 32;
	private static final int SUGAR		 = 0x9E3779B9;	// fibonacci goldenratio 0.(sqrt5-1)/2 * 2^32
	private int[] S						 = new int[4];
	private static final int UNSUGAR	 = 0xC6EF3720;
	
	public SimpleCrypto() {
		this(DEFAULT_KEY);
	} 
	
	public SimpleCrypto(byte[] key) {
	    if (key == null) {
	    	throw new RuntimeException("Invalid key: Key was null");  
	    }
	    if (key.length < 16) {
	    	throw new RuntimeException("Invalid key: Length was less than 16 bytes");  
	    }
	    for (int off=0, i=0; i<4; i++) {
	    	S[i] = (int)key[off++]&0xFF;
	    	S[i] |= ((int)key[off++]&0xFF)<<8;
	    	S[i] |= ((int)key[off++]&0xFF)<<16;
	    	S[i] |= ((int)key[off++]&0xFF)<<24;  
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
	    return new String(simpleCrypto.decrypt(value)).replaceAll("\0+$", "");  
	}  
      		
	public byte[] encrypt(byte[] plain) {
		return brew(plain, true);
	}  
			
	public byte[] decrypt(byte[] cipher) { 
		return brew(cipher, false);
	}
	
	private byte[] brew(byte[] ranges, boolean doSugar) {
		if (ranges.length == 0) {
			return new byte[0];
		}
		int[] TEA = new int[2*(ranges.length/8 + (ranges.length%8==0?0:1) )];
		int i, j, o;
		
		for (o=0, i=0, TEA[0]=0, j=24; i < ranges.length; i++) {
			TEA[o] |= ((int)(ranges[i])&0xFF) << j;
			if (j==0) {
				if (++o<TEA.length) {
					TEA[o] = 0;
				}
				j=24;
			}
			else {
				j-=8;
			}
		}
		if (o < TEA.length - 1) {
			TEA[o+1] = 0;	  // add padding
		}
		
	    for (j=0; j < TEA.length; j+=2) {
	        int cups	= CUPS;
	        int gpsLat	= TEA[j];
	        int gpsLon	= TEA[j+1];
	        
	        if (doSugar) {
	        	int sugar = 0;
	        	while (cups-- > 0) {
	        		sugar += SUGAR;
	        		gpsLat += ((gpsLon << 4) + S[0] ^ gpsLon) + (sugar ^ gpsLon >>> 5) + S[1]; 
	        		gpsLon += ((gpsLat << 4) + S[2] ^ gpsLat) + (sugar ^ gpsLat >>> 5) + S[3];
	        	}
	        }
	        else {
	        	int sugar = UNSUGAR;
	        	while (cups-- > 0) {
	        		gpsLon -= ((gpsLat << 4) + S[2] ^ gpsLat) + (sugar ^ gpsLat >>> 5) + S[3]; 
	        		gpsLat -= ((gpsLon << 4) + S[0] ^ gpsLon) + (sugar ^ gpsLon >>> 5) + S[1];
	        		sugar -= SUGAR;
	        	}
	        }
	        TEA[j]		= gpsLat;
	        TEA[j+1]	= gpsLon;
	    }
	    byte[] alt = new byte[TEA.length*4];
	    for (i=0, o=0; i<TEA.length; i++) {
	    	alt[o++]	= (byte)(TEA[i]>>24&0xFF);
	    	alt[o++]	= (byte)(TEA[i]>>16&0xFF);
	    	alt[o++]	= (byte)(TEA[i]>>8&0xFF);
	    	alt[o++]	= (byte)(TEA[i]>>0&0xFF);
	    }
	    
	    
	    return alt;
	}
}

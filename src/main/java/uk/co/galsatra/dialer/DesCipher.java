/*
 * Builds a DES key from the key text and creates two ECB ciphers with no padding, one to encrypt
 * and one to decrypt, both in the constructor. encryptBytes zero-fills a PacketBuffer up to a
 * multiple of 8 bytes and encrypts it into a second buffer. decryptBytes reverses that without
 * stripping the zeros. decryptString Base64-decodes and decrypts a string into UTF-8 text. Errors
 * come back as false or null rather than exceptions.
 */
package uk.co.galsatra.dialer;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class DesCipher {
	
	public String keyText;
	SecretKey theKey;
	Cipher encryptCipher; 
	Cipher decryptCipher;
	

	
	/**
	 * Any failure building the key or ciphers is swallowed and leaves those fields null;
	 * encryptBytes and decryptBytes then catch the resulting exception and return false.
	 */
	DesCipher()
	{
	// 8-byte DES key
	keyText = "CHANGEME";
	
	try {
		
		theKey = createKey(keyText.getBytes());
		
		  encryptCipher = Cipher.getInstance("DES/ECB/NoPadding");
	 	 encryptCipher.init(Cipher.ENCRYPT_MODE, theKey);
	 	 
	 
	 	 decryptCipher = Cipher.getInstance("DES/ECB/NoPadding");
	 	 decryptCipher.init(Cipher.DECRYPT_MODE, theKey);
	 	 	 
	 	 
		
		}
	catch (Exception e) {}
	 
	}
	
	
	 /**
	  * Returns null instead of throwing when the bytes are fewer than the 8 a DES key needs or the
	  * DES factory is unavailable.
	  */
	 private static SecretKey createKey(byte[] keyCode)
	   {
	      SecretKey key = null;
	      
	      try 
	      {
	         DESKeySpec spec = new DESKeySpec(keyCode);
	         
	         key = SecretKeyFactory.getInstance("DES").
	         generateSecret(spec);
	         }
	      catch (Exception e) {}
	      
	      return key;
	   }    
	
	/**
	 * Returns null for an empty string or invalid Base64. The decoded bytes must be a whole number
	 * of 8-byte blocks, since the cipher adds no padding, and zeros added by encryptBytes stay in
	 * the text.
	 */
	public final String decryptString(String encryptedStr)
	{
		if(encryptedStr.length() <=0 )
			return null;
		
       byte[] utf8;
		try 
		{
			utf8 = Base64.decode(encryptedStr.getBytes(),Base64.DEFAULT);// Decoding the Base64 encoded string
			
		} catch (IllegalArgumentException e1) 
		{
			return null;
		}
		
       
		byte[] result = null;
       
       try {
			result = decryptCipher.doFinal(utf8);
		} catch (Exception e) {}
       
       String outpuString = null;
       
       try {
       	outpuString = new String(result, "UTF8");
		} catch (UnsupportedEncodingException e) {}
       
       return outpuString;
       
	}
	
	
	
	/**
	 * pb is padded in place, and its data array needs room for up to 8 bytes past its length; if
	 * the zero fill overruns the array, it returns false before encrypting. Example: length 13
	 * gives resid 5, so bytes 13 to 15 are zeroed and the length becomes 16; length 16 gives resid
	 * 0, so bytes 16 to 23 are zeroed and the length stays 16.
	 */
	public final  boolean encryptBytes(PacketBuffer pb , PacketBuffer pbX)
	{
		
		int origLen = pb.length ;
		int resid = pb.length % 8;
		

		int count = origLen;
		try{
			// zero-pad the buffer up to the next 8-byte block
			for(int i = count ; i < (origLen + 8 - resid); i++){
				pb.data[i] = 0x00;
				}
		}
		catch	(Exception _exp)
			{
			return false;
			}

		if(resid > 0){
			pb.length = origLen + 8 - resid;        
			}
		
	       try {

				// pbX.length becomes the ciphertext size, equal to the padded input length because
				// NoPadding adds nothing.
				pbX.length = encryptCipher.doFinal(pb.data, 0, pb.length, pbX.data, 0);
				
				return true;
			}catch (Exception e) {
				
				}
	       
	return false;

	}
	
	
	
	/**
	 * Decrypts pb into pbX and sets pbX.length. pb.length must be a multiple of 8, any padding
	 * zeros remain in the output, and any cipher error returns false.
	 */
	public final  boolean decryptBytes(PacketBuffer pb , PacketBuffer pbX)
	{

		boolean res=true;
		
		
	       try {

	    	   pbX.length = decryptCipher.doFinal(pb.data, 0, pb.length, pbX.data, 0);
	    	   

				
	    	   res = true;
				
							
			}catch (Exception e) {
				res = false;
			}
			
			return res;
	}
   
  

}

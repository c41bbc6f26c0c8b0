package com.valrorio.airrecorder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

class FileEncryptDecryptHelper {

    /**
     * Returns the symmetric key for the specified algorithm in raw format.
     *
     * @param algorithm the symmetric algorithm
     * @return the symmetric key  
     */
    public byte[] getSymmetricKey(String algorithm) {
	SecretKey secretKey;
	try {
	    KeyGenerator keyGenerator;
	    keyGenerator = KeyGenerator.getInstance(algorithm);
	    secretKey = keyGenerator.generateKey();
	} catch (NoSuchAlgorithmException e) {
	    // An algorithm unknown to the installed providers surfaces as an unchecked exception. The
	    // key size is the provider's default.
	    throw new RuntimeException(e);
	}
	return secretKey.getEncoded();
    }

    /**
     * Translates the specified key to a printable (hexadecimal format) representation.
     *
     * @param sk the encodedSymmetricKey
     * @return the printable Hex key 
     */
    public String encodedKey2PrintableHex(byte[] sk) {
	StringBuilder hex = new StringBuilder(sk.length * 2);
	for (byte b : sk) {		
	    // Formatter treats a negative byte as unsigned, so -1 gives "ff" and 10 gives "0a"; the
	    // output is always two characters per byte.
	    hex.append(String.format("%02x", b));
	}
	return hex.toString();
    }

    /**
     * Translates the specified key (printable/hexadecimal format) to an encoded symmetric key.
     *
     * @param printableHex the Hex key representation
     * @return the encoded symmetric key
     */
    public byte[] printableHex2EncodedKey(String printableHex) {
	// Odd lengths are rejected, because each byte needs exactly two hex characters.
	if (printableHex.length() % 2 != 0)	{
	    throw new RuntimeException("length must be multiple of two");
	}
	byte[] sk = new byte[printableHex.length() / 2];
	for (int i = 0; i < printableHex.length(); i += 2) {
	    // "0aff" gives {10, -1}, because Integer.decode("0xff") is 255 and byteValue() wraps it to
	    // -1. A non-hex character throws NumberFormatException.
	    sk[i / 2] = Integer.decode("0x" + printableHex.charAt(i) + printableHex.charAt(i+1)).byteValue();
	}
	return sk;
    }

    /**
     * Encrypts the file contents under a randomly chosen symmetric AES key.
     *
     * @param inputFile the input file name
     * @param outputFile the output file name
     * @return a Map containing the encryption status, the iv bytes and the symmetric key
     */
    public Map<String, Object> encryptFile(String inputFile, String outputFile) {
	// Returns "key" and "iv" as hex and "status" 200. The output file holds only ciphertext, so
	// both key and IV are needed to decrypt it.
	Map<String, Object> result = new HashMap<String, Object>();
	SecretKey secretKey;
	try {
	    KeyGenerator keyGenerator;
	    keyGenerator = KeyGenerator.getInstance("AES");
	    secretKey = keyGenerator.generateKey();
	} catch (NoSuchAlgorithmException e) {
	    throw new RuntimeException(e);
	}

	byte[] sk = secretKey.getEncoded();
	String printableKey = encodedKey2PrintableHex(sk);
	result.put("key", printableKey);
		
	String transformation = "AES/CBC/PKCS5Padding";
	Cipher cipher;
	try {
	    cipher = Cipher.getInstance(transformation);
	    // Without an explicit IV the provider chooses one, which is read back here. "iv" is
	    // omitted if the provider returns none.
	    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
	    byte[] iv = cipher.getIV();
	    if (iv != null) {
		result.put("iv", encodedKey2PrintableHex(iv));
	    }
	} catch (NoSuchAlgorithmException e) {
	    throw new RuntimeException(e);
	} catch (NoSuchPaddingException e) {
	    throw new RuntimeException(e);
	} catch (InvalidKeyException e) {
	    throw new RuntimeException(e);
	}
		
	try (FileOutputStream out = new FileOutputStream(outputFile);
	     CipherOutputStream cipherOut = new CipherOutputStream(out, cipher);
	     FileInputStream in = new FileInputStream(inputFile)) {
	    byte[] buf = new byte[65536];
	    int len;
	    while ((len = in.read(buf)) > 0) {
		cipherOut.write(buf, 0, len);
	    }
	    // Leaving the try closes in, then cipherOut, which writes the final padded block and
	    // also closes out.
	} catch(FileNotFoundException e) {
	    throw new RuntimeException(e);
	} catch(IOException ioException) {
	    throw new RuntimeException(ioException);
	}
	// Status is always 200 when this method returns, because every failure throws instead.
	result.put("status", 200);
    	return result;
    }
}

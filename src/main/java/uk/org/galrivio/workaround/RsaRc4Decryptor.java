package uk.org.galrivio.workaround;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * RSA + RC4 decryption: an RSA encrypted RC4 key decrypts the data
 */
public class RsaRc4Decryptor {
    public static String decrypt(String encryptedStringBase64, String encryptedKeyBase64, PrivateKey key)
            throws
            UnsupportedEncodingException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException
    {
        return decryptWithCharset(encryptedStringBase64, encryptedKeyBase64, key, "UTF-8");
    }

    public static String decryptWithCharset(String encryptedStringBase64, String encryptedKeyBase64, PrivateKey key, String charset)
            throws
            UnsupportedEncodingException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException
    {
        // decode and decrypt the RC4 key with the RSA key
        byte[] encryptedKey = Base64.decode(encryptedKeyBase64, Base64.DEFAULT);
        byte[] rc4Key = rsaDecrypt(encryptedKey, key);

        // Now decrypt the cipher text (with above key) to give a byte array result
        byte[] encryptedData = Base64.decode(encryptedStringBase64, Base64.DEFAULT);
        byte[] resultBytes = rc4Decrypt(rc4Key, encryptedData);

        // Create a string in the given charset from this
        return new String(resultBytes, charset);
    }

    private static byte[] rc4Decrypt(byte[] rc4Key, byte[] bytes)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        // The key we will use to decrypt the data
        SecretKey decryptKey = new SecretKeySpec(rc4Key, "RC4");

        Cipher rc4 = Cipher.getInstance("RC4");
        rc4.init(Cipher.DECRYPT_MODE, decryptKey);

        return rc4.doFinal(bytes);
    }

    private static byte[] rsaDecrypt(byte[] cipherText, PrivateKey prvKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Get an instance of the Cipher for RSA encryption/decryption
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");

        // Initialize the cipher for decryption
        cipher.init(Cipher.DECRYPT_MODE, prvKey);

        // Decrypt the cipher text using the Cipher
        return cipher.doFinal(cipherText);
    }
}

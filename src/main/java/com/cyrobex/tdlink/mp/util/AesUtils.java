/*
 * Encrypts and decrypts ASCII text with a 16-byte AES key in ECB mode with no cipher padding,
 * using zero bytes as padding instead. encrypt fills the text out to whole 16-byte blocks with
 * zeros, and decrypt cuts trailing zeros off the decrypted bytes. Both methods log any failure and
 * rethrow it wrapped in a RuntimeException.
 */
package com.cyrobex.tdlink.mp.util;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {

    private static final String AES = "AES";
    private static final String AES_ECB_NO_PADDING = "AES/ECB/NoPadding";
    private static final int KEY_LEN = 16;

    public static String decrypt(byte[] key, byte[] cipherData){
        // A null key passes this check and fails later, when the key spec is built, inside the try
        // block.
        if(key != null && key.length != KEY_LEN){
            throw new RuntimeException("key length must be 16");
        }

        try{
            SecretKeySpec skeySpec = new SecretKeySpec(key, AES);
            Cipher cipher = Cipher.getInstance(AES_ECB_NO_PADDING);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            // With NoPadding, cipherData must be a whole number of 16-byte blocks or doFinal
            // throws.
            byte[] original = cipher.doFinal(cipherData);

            // strip trailing zero bytes
            int eos;
            // Scans back to the last non-zero byte. For bytes 41 42 00 00 it stops at index 1 and
            // eos becomes 2. Zero bytes that really ended the text are cut as well.
            for(eos = original.length - 1; eos >= 0; eos--){
                if(original[eos] != 0){
                    eos++;
                    break;
                }
            }
            // If every byte is zero the loop ends at -1, so the result is an empty string.
            if(eos < 0){
                eos = 0;
            }

            byte[] unpadding = new byte[eos];
            for(int i = 0; i < unpadding.length; i++){
                unpadding[i] = original[i];
            }

            return new String(unpadding, "ASCII");
        }
        catch(Exception e){
            Log.e("AES128Utils", e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    public static byte[] encrypt(byte[] key, String plainText){
        if(key != null && key.length != KEY_LEN){
            throw new RuntimeException("key length must be 16");
        }

        try{
            byte[] bytes = plainText.getBytes("ASCII");
            // zero-pad to a whole number of 16-byte blocks
            int blockCount = (int)Math.ceil(bytes.length / 16.0);

            byte[] payload = new byte[blockCount * 16];
            int idx = 0;
            for(byte b : bytes){
                payload[idx++] = b;
            }

            SecretKeySpec skeySpec = new SecretKeySpec(key, AES);
            Cipher cipher = Cipher.getInstance(AES_ECB_NO_PADDING);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            return cipher.doFinal(payload);
        }
        catch(Exception e){
            Log.e("AES128Utils", e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }
}

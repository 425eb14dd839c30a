package health.data.ipc;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in of the health data client library's cipher helper (see app.bundle.HealthService):
 * decrypts a value the service sent encrypted, Base64 text of AES (ECB, PKCS#5 padding) under
 * the UTF-8 bytes of the key (16, 24 or 32 of them).
 */
public final class CipherUtil {

    private CipherUtil() {
    }

    /** Null when the text does not decrypt under the key. */
    public static byte[] decryptBytes(String key, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return cipher.doFinal(Base64.decode(text, Base64.DEFAULT));
        } catch (Exception e) {
            return null;
        }
    }

    public static InputStream decryptStream(String key, String text) {
        byte[] bytes = decryptBytes(key, text);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }
}

package arp.com.adok;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// The encoding of the requests' data field and of the server's answers: AES-128/CBC/PKCS5 with the
// shared key below; the text is Base64 (one line) of the 16-byte IV followed by the cipher text.
public class CryptoHelper {

    private static final byte[] KEY = "adok15plugin2key".getBytes(StandardCharsets.US_ASCII);

    public static String encrypt(String text) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        byte[] body = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] all = Arrays.copyOf(iv, 16 + body.length);
        System.arraycopy(body, 0, all, 16, body.length);
        return Base64.encodeToString(all, Base64.NO_WRAP);
    }

    public static byte[] decrypt(String text) throws Exception {
        byte[] all = Base64.decode(text, Base64.NO_WRAP);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(all, 0, 16));
        return c.doFinal(all, 16, all.length - 16);
    }
}

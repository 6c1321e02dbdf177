package com.alibaba.media.common;

import com.alibaba.media.MediaConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import libs.codec.org.apache.commons.codec.binary.Hex;
import libs.codec.org.apache.commons.codec.digest.DigestUtils;

/**
 * encode util
 *
 */
public class EncodeUtil {

    private static final Charset UTF8 = Charset.forName(MediaConfiguration.CHARSET);

    /**
     * URL-safe Base64 of the UTF-8 bytes, '=' padding kept.
     */
    public static String encodeWithURLSafeBase64(String text) {
        return java.util.Base64.getUrlEncoder().encodeToString(text.getBytes(UTF8));
    }

    /**
     * Lowercase hex of the HMAC-SHA1 of the UTF-8 text under key.
     */
    public static String encodeWithHmacSha1(String text, String key)
            throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(UTF8), "HmacSHA1"));
        return Hex.encodeHexString(mac.doFinal(text.getBytes(UTF8)));
    }

    /**
     * Lowercase hex MD5 of the stream, read in chunks of bufferSize bytes.
     */
    public static String encodeWithMD5(InputStream in, int bufferSize) throws IOException {
        MessageDigest md5 = DigestUtils.getMd5Digest();
        byte[] buffer = new byte[bufferSize];
        for (int n; (n = in.read(buffer)) != -1;) {
            md5.update(buffer, 0, n);
        }
        return Hex.encodeHexString(md5.digest());
    }
}

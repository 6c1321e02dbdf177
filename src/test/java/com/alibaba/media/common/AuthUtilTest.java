/*
 * JUnit checks of AuthUtil: sign, the string built from path, query, middle line and date, the
 * Authorization header, authRequest on an HttpPost, and the printed stages of main. Expected
 * headers are rebuilt by the header helper, so each test compares whole header values.
 */
package com.alibaba.media.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Base64;

import libs.httpclient.org.apache.http.client.methods.HttpPost;
import libs.httpclient.org.apache.http.entity.ContentType;
import libs.httpclient.org.apache.http.entity.StringEntity;
import org.junit.Test;

public class AuthUtilTest {

    /**
     * Builds the expected value: AK, a colon and the signature, URL-safe Base64 encoded and
     * prefixed by ACL_TOP and a space.
     */
    private static String header(String stringBeforeSign) throws Exception {
        String token = "AK:" + AuthUtil.sign(stringBeforeSign, "SK");
        return "ACL_TOP " + Base64.getUrlEncoder().encodeToString(token.getBytes("UTF-8"));
    }

    @Test
    public void headerIsAkAndHmacSha1OfTheStringBeforeSign() throws Exception {
        assertEquals("de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9",
                AuthUtil.sign("The quick brown fox jumps over the lazy dog", "key"));
        // A null query adds no '?', and a blank middle argument is expected to become an empty
        // line: ("/u", null, " ", "D") gives /u, a blank line, then D.
        assertEquals("/u\n\nD", AuthUtil.stringBeforeSign("/u", null, " ", "D"));
        assertEquals("/u?q=1\nb=2\nD", AuthUtil.stringBeforeSign("/u", "q=1", "b=2", "D"));
        assertEquals(header("/u?q=1\n\nD"), AuthUtil.authHeader("/u", "q=1", null, "D", "AK", "SK", "ACL_TOP"));
    }

    @Test
    public void authRequestSignsTheBodyMd5OrNothingAndNeedsAnEntity() throws Exception {
        HttpPost post = new HttpPost("http://localhost/3.1/x?q=1");
        post.setEntity(new StringEntity("abc", ContentType.TEXT_PLAIN));
        // With false, the expected middle line is a fixed hex digest. The date is read back from
        // the Date header the call set, since the signature covers it.
        AuthUtil.authRequest(post, "AK", "SK", false);
        String date = post.getFirstHeader("Date").getValue();
        assertEquals(header("/3.1/x?q=1\n900150983cd24fb0d6963f7d28e17f72\n" + date),
                post.getFirstHeader("Authorization").getValue());

        // Re-signing the same request must replace Authorization, because getFirstHeader has to
        // return the new value with its empty middle line.
        AuthUtil.authRequest(post, "AK", "SK", true);
        date = post.getFirstHeader("Date").getValue();
        assertEquals(header("/3.1/x?q=1\n\n" + date), post.getFirstHeader("Authorization").getValue());

        try {
            AuthUtil.authRequest(new HttpPost("http://localhost/3.1/x"), "AK", "SK", true);
            throw new AssertionError("a POST without entity was signed");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void mainPrintsTheStagesOfOneSignature() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            AuthUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Expected order: header, sign, headerBeforeEncode, stringBeforeSign, one unchecked line,
        // then a fixed number. The sign has 40 lowercase hex digits, the length of a SHA-1 digest.
        String[] lines = printed.toString().split("\n");
        String sign = lines[1].substring("sign: ".length());
        assertTrue(sign.matches("[0-9a-f]{40}"));
        assertEquals("headerBeforeEncode: YOUR_ACCESS_KEY:" + sign, lines[2]);
        assertEquals("header:ACL_TOP " + Base64.getUrlEncoder().encodeToString(("YOUR_ACCESS_KEY:" + sign).getBytes()), lines[0]);
        assertEquals("stringBeforeSign: /3.0/mediaEncode", lines[3]);
        assertEquals("1450869316000", lines[5]);
    }
}

/*
 * Signs HTTP requests for the media service and sets their Authorization header. authRequest
 * stamps a Date header and picks the body text to sign from the request entity. It then calls
 * authHeader, which chains headerBeforeEncode, sign and stringBeforeSign. The canonical string is
 * the path with its optional query, the body and the date, on three lines, and it is signed with
 * HMAC-SHA1 under the secret key. The header value is the auth type, a space, and the URL-safe
 * Base64 of the access key, a colon and the signature. All members are static and keep no state
 * beyond the logger.
 */
package com.alibaba.media.common;

import com.alibaba.media.utils.IOUtils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Date;

import libs.httpclient.org.apache.http.Header;
import libs.httpclient.org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import libs.httpclient.org.apache.http.client.methods.HttpRequestBase;
import libs.httpclient.org.apache.http.client.utils.DateUtils;
import libs.logging.org.apache.commons.logging.Log;
import libs.logging.org.apache.commons.logging.LogFactory;

/**
 * auth util
 *
 */
public class AuthUtil {

    private static final Log LOG = LogFactory.getLog(AuthUtil.class);

    private static final String BLANK = " ";
    private static final String COLON = ":";

    private static final String EMPTY = "";
    private static final String QUESTION = "?";
    private static final String LINEBREAK = "\n";

    /**
     * Matched with contains, so a value with a parameter such as
     * "application/x-www-form-urlencoded; charset=UTF-8" still counts as a form body.
     */
    private static final String URLENCODED_FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

    /**
     * Scheme word written before the encoded credentials in the Authorization header.
     */
    private static final String TOP_AUTH_TYPE = "ACL_TOP";


    /**
     * auth request
     * @param httpMethod http method
     * @param ak access key ID
     * @param sk secret access key
     * @param initWhenCompatible false: a non form-urlencoded body is signed by its md5; true: such a body is signed as empty
     * @throws IOException when the request body can't be read
     */
    public static void authRequest(HttpRequestBase httpMethod, String ak, String sk, boolean initWhenCompatible) throws IOException {
        // Stays null when the request has no entity, or when initWhenCompatible skips a non-form
        // body; stringBeforeSign then leaves the body line empty.
        String body = null;
        // The same formatted date goes into the Date header and into the signed string, so the two
        // always match for this request.
        String date = DateUtils.formatDate(new Date());
        httpMethod.setHeader("Date", date);
        if (httpMethod instanceof HttpEntityEnclosingRequestBase && ((HttpEntityEnclosingRequestBase) httpMethod).getEntity() != null) {
            final HttpEntityEnclosingRequestBase httpEntityEnclosingRequestBase = (HttpEntityEnclosingRequestBase) httpMethod;
            Header[] contentTypeHeaders = httpMethod.getHeaders("Content-Type");
            if (contentTypeHeaders == null) {
                throw new IllegalArgumentException("Content-Type header required");
            }
            // A form body is detected from either the request's Content-Type headers or the
            // entity's own content type; either match is enough.
            boolean isUrlFormEncoded = false;
            for (Header header : contentTypeHeaders) {
                if (header.getValue().contains(URLENCODED_FORM_CONTENT_TYPE)) {
                    isUrlFormEncoded = true;
                    break;
                }
            }

            if (httpEntityEnclosingRequestBase.getEntity().getContentType() != null
                    && httpEntityEnclosingRequestBase.getEntity().getContentType().getValue() != null
                    && httpEntityEnclosingRequestBase.getEntity().getContentType().getValue().contains(URLENCODED_FORM_CONTENT_TYPE)) {
                isUrlFormEncoded = true;
            }

            if (isUrlFormEncoded) {
                // Form bodies are signed as their literal text.
                body = IOUtils.toString(httpEntityEnclosingRequestBase.getEntity().getContent());
            } else {
                // Other bodies are signed by their MD5 digest as produced by EncodeUtil, unless
                // initWhenCompatible is set.
                if (!initWhenCompatible) {
                    body = EncodeUtil
                            .encodeWithMD5(httpEntityEnclosingRequestBase.getEntity().getContent(), 1024);
                }
            }
        }

        // This check runs after the Date header is set, so a failing request still carries it;
        // requests that are not entity-enclosing pass through.
        if (httpMethod instanceof HttpEntityEnclosingRequestBase && ((HttpEntityEnclosingRequestBase) httpMethod).getEntity() == null) {
            throw new IllegalArgumentException("entity required");
        }

        // The signed path and query come from the request URI as returned by getPath and getQuery.
        httpMethod.setHeader("Authorization",
                authHeader(httpMethod.getURI().getPath(), httpMethod.getURI().getQuery(), body, date, ak, sk,
                        TOP_AUTH_TYPE));
    }

    /**
     * Prints the header, the signature, the pre-encoding header and the canonical string for one
     * fixed form body and date, showing each stage of the chain.
     */
    public static void main(String[] args) {
        String uri = "/3.0/mediaEncode";
        String body = "input=WyJ5dWVyIiwiLyIsIjIwMTUxMjIzMTkxNTAzOTU1NTc0MzAxb3JnIl0%3d&output=WyJ5dWVyIiwiLyIsIjIwMTUxMjIzMTkxNTAzOTU1NTc0MzAxbmV3Il0%3d&encodeTemplate=amr_mp3&usePreset=false&force=true";
        String date = "1450869316000";
        String ak = "YOUR_ACCESS_KEY";
        String sk = "YOUR_SECRET_KEY";

        
        System.out.println("header:"+authHeader(uri, null, body, date, ak, sk, TOP_AUTH_TYPE));
        System.out.println("sign: "+sign(uri,null,body, date, sk));
        System.out.println("headerBeforeEncode: "+headerBeforeEncode(uri, null, body, date, ak, sk));
        System.out.println("stringBeforeSign: "+stringBeforeSign(uri,null,body,date));
    }

    /**
     * Public entry point used by authRequest; it builds "ak:signature" and then prefixes the
     * encoded form with authType.
     */
    public static String authHeader(String uri, String queryString, String httpBody, String date, String ak,
            String sk, String authType) {
        String result = authHeader(headerBeforeEncode(uri, queryString, httpBody, date, ak, sk), authType);
        if (LOG.isDebugEnabled()) {
            LOG.debug(MessageFormat.format("finally header: {0}", result));
        }
        return result;
    }

    public static String sign(String uri, String queryString, String httpBody, String date, String sk) {
        return sign(stringBeforeSign(uri, queryString, httpBody, date), sk);
    }

    /**
     * Returns null instead of throwing when EncodeUtil reports an invalid key or a missing
     * HMAC-SHA1 algorithm; null arguments throw NullPointerException first.
     */
    public static String sign(String stringBeforeSign, String sk) {
        checkNotNull(sk);
        checkNotNull(stringBeforeSign);
        try {
            String result = EncodeUtil.encodeWithHmacSha1(stringBeforeSign, sk);
            if (LOG.isDebugEnabled()) {
                LOG.debug(MessageFormat.format("signed result: {0}", result));
            }
            return result;
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * For example, uri "/3.0/x", query "a=1", body "b" and date "D" give "/3.0/x?a=1\nb\nD"; with
     * a blank query and body the result is "/3.0/x\n\nD". A blank uri throws
     * IllegalArgumentException and a null date throws NullPointerException.
     */
    public static String stringBeforeSign(String uri, String queryString, String httpBody, String date) {
        checkArgument(isNotBlank(uri));
        checkNotNull(date);

        StringBuffer sb = new StringBuffer(EMPTY);
        sb.append(uri);
        if (isNotBlank(queryString)) {
            sb.append(QUESTION).append(queryString);
        }

        // Both line breaks are always written, so the three fields keep their positions even when
        // the query or body is empty.
        sb.append(LINEBREAK);

        if (isNotBlank(httpBody)) {
            sb.append(httpBody);
        }

        sb.append(LINEBREAK);

        sb.append(date);

        if (LOG.isDebugEnabled()) {
            LOG.debug(
                    MessageFormat.format("string before sign: \n---------------\n{0}\n---------------", sb.toString()));
        }
        return sb.toString();
    }

    private static String authHeader(String headerBeforeEncode, String type) {
        checkNotNull(type);
        checkNotNull(headerBeforeEncode);

        String headerAfterEncode = EncodeUtil.encodeWithURLSafeBase64(headerBeforeEncode);
        if (LOG.isDebugEnabled()) {
            LOG.debug(MessageFormat.format("header after encode: {0}", headerAfterEncode));
        }

        // For example, type "ACL_TOP" and encoded text "QUJD" give "ACL_TOP QUJD".
        return type + BLANK + headerAfterEncode;
    }

    private static String headerBeforeEncode(String uri, String queryString, String httpBody, String date, String ak,
            String sk) {
        checkNotNull(ak);
        checkNotNull(sk);

        // The access key is joined to the signature with a colon before the whole pair is
        // Base64-encoded by the caller.
        String result = ak + COLON + sign(uri, queryString, httpBody, date, sk);
        if (LOG.isDebugEnabled()) {
            LOG.debug(MessageFormat.format("header before encode: {0}", result));
        }
        return result;
    }

    private static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns its argument so it can be used inline; null throws NullPointerException with no
     * message.
     */
    private static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    private static boolean isNotBlank(CharSequence cs) {
        return !isBlank(cs);
    }

    /**
     * True for null, an empty sequence, or one made only of whitespace per Character.isWhitespace,
     * so "  " counts as blank and " a " does not.
     */
    private static boolean isBlank(CharSequence cs) {
        int strLen;
        if (cs == null || (strLen = cs.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}

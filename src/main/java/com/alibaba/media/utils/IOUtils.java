/*
 * Reads a whole InputStream into one UTF-8 string, leaving the stream open.
 */
package com.alibaba.media.utils;

import com.alibaba.media.MediaConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * io util
 *
 */
public class IOUtils {

    /**
     * Reads the stream to its end as UTF-8 text.
     */
    public static String toString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Bytes are gathered before decoding, so a multi-byte character split across two 1024-byte
        // reads still decodes; an empty stream gives an empty string.
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return out.toString(MediaConfiguration.CHARSET);
    }
}

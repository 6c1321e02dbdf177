/*
 * Runs HttpClientBase against a loopback HttpServer whose reply status comes from the request
 * path, with a fixed JSON body holding requestId r1 and a msg that contains a semicolon. The
 * server stores each request's Connection and X-Media-Session-Id headers in static fields. A
 * java.util.logging handler on the logger named after Reporter collects trace records. One test
 * checks error mapping and the keepAlive switch; the other checks the trace record for a remote
 * error and for a local connection failure.
 */
package com.alibaba.media.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.media.Result;
import com.alibaba.media.trace.Code;
import com.alibaba.media.trace.Reporter;
import com.alibaba.media.upload.MultipartCompleteRequest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import libs.httpclient.org.apache.http.client.methods.HttpGet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpClientBaseTest {
    private static final Logger TRACE_LOG = Logger.getLogger(Reporter.class.getName());
    private static final List<String> records = new ArrayList<String>();
    private static HttpServer server;
    private static String lastConnection, lastSessionId;
    /**
     * An empty anonymous subclass, so only the base class's own execute methods are exercised.
     */
    private final HttpClientBase client = new HttpClientBase() {
    };

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            lastConnection = x.getRequestHeaders().getFirst("Connection");
            lastSessionId = x.getRequestHeaders().getFirst("X-Media-Session-Id");
            byte[] body = "{\"requestId\":\"r1\",\"msg\":\"quota; exceeded\"}".getBytes("UTF-8");
            // The path /429 gives substring(1) = 429, so each test picks the status it wants.
            x.sendResponseHeaders(Integer.parseInt(x.getRequestURI().getPath().substring(1)), body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        TRACE_LOG.addHandler(new Handler() {
            public void publish(LogRecord record) {
                records.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private String url(int status) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + status;
    }

    @Test
    public void errorReplyMapsMsgAndRequestIdAndKeepAliveOffClosesConnection() {
        Result<Void> r = client.execute(new HttpGet(url(429)), Void.class);
        assertEquals(429, r.getHttpStatus());
        assertEquals("r1", r.getRequestId());
        // The message comes from the body's msg field, and code stays null because the body has no
        // code field.
        assertEquals("quota; exceeded", r.getMessage());
        assertNull(r.getCode());
        assertFalse("close".equals(lastConnection));

        // A static flag seen by every client, so it is restored in finally for the other tests.
        HttpClientBase.keepAlive = false;
        try {
            assertTrue(client.execute(new HttpGet(url(201)), null).isSuccess());
            assertEquals("close", lastConnection);
        } finally {
            HttpClientBase.keepAlive = true;
        }
    }

    @Test
    public void uploadTraceReportsRemoteStatusOrLocalError() throws Exception {
        MultipartCompleteRequest request = new MultipartCompleteRequest();
        request.setId("part-id");
        records.clear();
        Result<Void> r = client.executeWithUploadTrace(new HttpGet(url(500)), request, Void.class,
                Reporter.OP.MULTIPART_COMPLETE, 42L);
        assertEquals("r1", r.getRequestId());
        String record = records.get(0);
        assertTrue(record, record.contains("code=" + Code.REMOTE_PREFIX.value + "500"));
        // The semicolon in msg is expected to be dropped, since ';' separates the record's
        // key=value pairs.
        assertTrue(record, record.contains("message=quota exceeded"));
        assertTrue(record, record.contains("multipartId=part-id") && record.contains("uploadSize=42"));
        // The record's uploadId must equal the session id header the client sent.
        assertTrue(record, record.contains("uploadId=" + lastSessionId));

        // Opening and closing a socket yields a port with no listener, so the connection fails on
        // the client side.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        r = client.executeWithUploadTrace(new HttpGet("http://localhost:" + closed.getLocalPort() + "/"), null,
                Void.class, Reporter.OP.UPLOAD, 0L);
        assertEquals("ClientError", r.getCode());
        assertNotNull(r.getT());
        // The trailing ';' makes the match exact rather than a prefix match.
        assertTrue(records.get(1), records.get(1).contains("code=" + Code.LOCAL_ERROR.value + ";"));
    }
}

/*
 * Sends HTTP requests through one process-wide client and turns each response into a Result.
 * execute runs the request with a response handler that reads the whole body. It parses a 2xx body
 * into the requested type and a non-2xx body into a request ID, code and message, and maps any
 * thrown exception to a status-0 result carrying the exception. executeWithUploadTrace wraps
 * execute in a Reporter session: it starts the session, enters the operation, tags the request
 * with the session ID, runs it, releases the operation, records request details, and finishes with
 * a code and message taken from the result. The client is built lazily once and shared by every
 * subclass and thread.
 */
package com.alibaba.media.common.http;

import com.alibaba.media.MediaConfiguration;
import com.alibaba.media.Result;
import com.alibaba.media.trace.Code;
import com.alibaba.media.trace.Reporter;
import com.alibaba.media.upload.BaseUploadRequest;
import com.alibaba.media.upload.MultipartCancelRequest;
import com.alibaba.media.upload.MultipartCompleteRequest;
import com.alibaba.media.upload.MultipartInitRequest;
import com.alibaba.media.upload.MultipartUploadRequest;
import com.alibaba.media.upload.UploadRequest;
import com.alibaba.media.utils.JSONUtil;

import java.io.IOException;
import java.util.Map;

import libs.fastjson.com.alibaba.fastjson.JSON;
import libs.httpclient.org.apache.http.Header;
import libs.httpclient.org.apache.http.HttpEntity;
import libs.httpclient.org.apache.http.HttpResponse;
import libs.httpclient.org.apache.http.client.ClientProtocolException;
import libs.httpclient.org.apache.http.client.HttpClient;
import libs.httpclient.org.apache.http.client.ResponseHandler;
import libs.httpclient.org.apache.http.client.methods.HttpRequestBase;
import libs.httpclient.org.apache.http.impl.client.HttpClientBuilder;
import libs.httpclient.org.apache.http.util.EntityUtils;
import libs.logging.org.apache.commons.logging.Log;
import libs.logging.org.apache.commons.logging.LogFactory;

/**
 * Base class of http client operation
 *
 */
public abstract class HttpClientBase {

    private static final Log LOG = LogFactory.getLog(HttpClientBase.class);

    /**
     * Shared by every instance and subclass; volatile so the double-checked creation in
     * getHttpClient publishes a fully built client to other threads.
     */
    private static volatile HttpClient httpClient;

    /**
     * Static and public, so a change affects every later request in the process; when false,
     * execute adds Connection: close.
     */
    public static boolean keepAlive = true;

    /**
     * The null check is repeated inside the class lock so that two threads racing on first use
     * build only one client. The pool caps both total and per-route connections at the same
     * MediaConfiguration value, and automatic retries are disabled so a failed request comes back
     * once as a result.
     */
    protected HttpClient getHttpClient() {
        if (httpClient == null) {
            synchronized (HttpClientBase.class) {
                if (httpClient == null) {
                    httpClient = HttpClientBuilder.create().setMaxConnTotal(MediaConfiguration.MAX_HTTP_CONNECTIONS)
                            .setMaxConnPerRoute(MediaConfiguration.MAX_HTTP_CONNECTIONS).disableAutomaticRetries()
                            .build();
                }
            }
        }

        return httpClient;
    }

    /**
     * Reporter calls run in this order: start, enter, the request, release, then finish; the
     * request-specific keys are added between release and finish. uploadSize is passed to finish
     * unchanged.
     */
    protected <T> Result<T> executeWithUploadTrace(final HttpRequestBase request,
            BaseUploadRequest baseUploadRequest, Class<T> clazz, Reporter.OP op, long uploadSize) {
        Reporter.sharedInstance().start();

        Reporter.sharedInstance().enter(op);

        // The session ID is also sent as the X-Media-Session-Id header, so the outgoing request
        // and the reported trace carry the same ID.
        String uploadId = Reporter.sharedInstance().getSessionId();
        request.setHeader("X-Media-Session-Id", uploadId);
        // addTime
        Reporter.sharedInstance().addKV("uploadStartTime", String.valueOf(System.currentTimeMillis()));

        Result<T> result = execute(request, clazz);

        // A stored throwable means no response was handled, so the code is the local error.
        // Otherwise the code is the remote prefix followed by the HTTP status, for example the
        // prefix plus "404"; successful calls get the prefix plus their 2xx status.
        String code;
        if (result.getT() != null) {
            code = Code.LOCAL_ERROR.value;
        } else {
            code = Code.REMOTE_PREFIX.value + result.getHttpStatus();
        }
        String message =
                result.getT() != null ? result.getT().getMessage() : result.getMessage();

        // Semicolons are removed from the message before it is reported; a null message stays
        // null.
        message = message != null ? message.replaceAll(";", "") : null;
        Reporter.sharedInstance().release(op);
        // The instanceof checks are independent rather than else-if, so keys are added for every
        // type the request is an instance of.
        if (baseUploadRequest != null) {
            // set namespace and policy
            if (baseUploadRequest.getUploadPolicy() != null) {
                Reporter.sharedInstance().addKV("namespace", baseUploadRequest.getUploadPolicy().getNamespace());
                Reporter.sharedInstance().addKV("policyName", baseUploadRequest.getUploadPolicy().getName());
                Reporter.sharedInstance().addKV("policyDir", baseUploadRequest.getUploadPolicy().getDir());
            }
            if (baseUploadRequest instanceof MultipartCancelRequest) {
                MultipartCancelRequest req = (MultipartCancelRequest) baseUploadRequest;
                Reporter.sharedInstance().addKV("multipartId", req.getId());
                Reporter.sharedInstance().addKV("multipartUploadId", req.getUploadId());
                Reporter.sharedInstance().addKV("dir", req.getDir());
                Reporter.sharedInstance().addKV("name", req.getName());
            }
            if (baseUploadRequest instanceof MultipartCompleteRequest) {
                MultipartCompleteRequest req = (MultipartCompleteRequest) baseUploadRequest;
                Reporter.sharedInstance().addKV("multipartId", req.getId());
                Reporter.sharedInstance().addKV("multipartUploadId", req.getUploadId());
                Reporter.sharedInstance().addKV("dir", req.getDir());
                Reporter.sharedInstance().addKV("name", req.getName());
            }
            if (baseUploadRequest instanceof MultipartInitRequest) {
                MultipartInitRequest req = (MultipartInitRequest) baseUploadRequest;
                Reporter.sharedInstance().addKV("dir", req.getDir());
                Reporter.sharedInstance().addKV("name", req.getName());
            }
            if (baseUploadRequest instanceof MultipartUploadRequest) {
                MultipartUploadRequest req = (MultipartUploadRequest) baseUploadRequest;
                Reporter.sharedInstance().addKV("dir", req.getDir());
                Reporter.sharedInstance().addKV("multipartId", req.getId());
                Reporter.sharedInstance().addKV("multipartUploadId", req.getUploadId());
                Reporter.sharedInstance().addKV("name", req.getName());
            }
            if (baseUploadRequest instanceof UploadRequest) {
                UploadRequest req = (UploadRequest) baseUploadRequest;
                Reporter.sharedInstance().addKV("dir", req.getDir());
                Reporter.sharedInstance().addKV("name", req.getName());
            }
        }
        Reporter.sharedInstance().finish(result.getRequestId(), uploadId, message, code, uploadSize);

        return result;
    }

    /**
     * Request failures never propagate. Protocol, I/O and other exceptions become a Result with
     * status 0, code "ClientError", the exception's message and the exception itself, which
     * executeWithUploadTrace reads through getT.
     */
    protected <T> Result<T> execute(final HttpRequestBase request, final Class<T> clazz) {
        HttpClient httpClient = getHttpClient();
        if (!keepAlive) {
            // ask the server to close the connection after this request
            request.setHeader("Connection", "close");
        }

        // The handler runs while the connection is still held, so the body is read fully into a
        // string here; a missing entity gives a null body.
        ResponseHandler<Result<T>> responseHandler = new ResponseHandler<Result<T>>() {
            @Override
            public Result<T> handleResponse(final HttpResponse response)
                    throws ClientProtocolException, IOException {
                int status = response.getStatusLine().getStatusCode();

                HttpEntity entity = response.getEntity();
                String body = entity != null ? EntityUtils.toString(entity) : null;

                // The dump joins headers as "name=>value;" for every header on the outgoing
                // request, not the response.
                if (LOG.isDebugEnabled()) { // dump
                    String message = "image http invoke, [url=%s, status=%d, body=%s, headers=%s]";

                    StringBuffer headerBuffer = new StringBuffer("");
                    for (Header header : request.getAllHeaders()) {
                        headerBuffer.append(header.getName()).append("=>").append(header.getValue()).append(";");
                    }

                    LOG.debug(String.format(message, request.getURI(), status, body, headerBuffer.toString()));
                }

                // Any 2xx status counts as success. With no target class, or Void, the payload is
                // null but the request ID is still taken from the body; otherwise JSONUtil parses
                // the body into clazz.
                if (status >= 200 && status < 300) {
                    if (clazz == null || clazz == Void.class) {
                        return Result.create(status, null, getRequestIdQuietly(body));
                    }

                    return Result.create(status, JSONUtil.parseObjectQuitely(body, clazz),
                            getRequestIdQuietly(body));
                }

                if (LOG.isDebugEnabled()) {
                    LOG.debug(body);
                }

                // Error bodies are read as a generic map; when the map is null or lacks a key,
                // getValue gives null for that field.
                Map<String, Object> info = JSONUtil.parseObjectQuitely(body, Map.class);
                String requestId = getValue(info, "requestId");
                String code = getValue(info, "code");

                // The message is looked up under "message" first and under "msg" second.
                String msg = getValue(info, "message");
                if (msg == null) {
                    msg = getValue(info, "msg");
                }

                return Result.create(status, requestId, code, msg);
            }
        };

        try {
            return httpClient.execute(request, responseHandler);
        } catch (Exception e) {
            Result<T> result = Result.create(0, null, "ClientError", e.getMessage());
            result.setT(e);
            return result;
        } finally {
            // Releasing in finally hands the connection back on success and on failure alike; an
            // error while releasing is swallowed so it cannot replace the result.
            try {
                request.releaseConnection();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Any Throwable, such as one from a null, non-JSON or non-object body, yields null instead of
     * failing a successful call.
     */
    private String getRequestIdQuietly(String json) {
        try {
            return JSON.parseObject(json).getString("requestId");
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * String.valueOf turns non-string values into text, so a numeric code 400 becomes "400" and a
     * key mapped to null becomes "null".
     */
    private String getValue(Map<String, Object> kvs, String key) {
        return kvs != null && kvs.containsKey(key) ? String.valueOf(kvs.get(key)) : null;
    }

}

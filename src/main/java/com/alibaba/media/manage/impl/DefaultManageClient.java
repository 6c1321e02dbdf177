/*
 * Implements the media management API over HTTP. Each public call builds a versioned path, adds
 * Date, Authorization and User-Agent headers, sends a GET, POST or DELETE through the inherited
 * execute, and repackages the outcome as a Result. Most calls are signed through getAuthorization,
 * getToken and getStringToSign: an HMAC-SHA1 over the path, the RFC 822 date and the sorted
 * parameters, prefixed with "ACL_TOP ". The scan calls instead sign through AuthUtil and send a
 * millisecond Date header. Files and folders are addressed by URL-safe Base64 JSON arrays from
 * buildResourceId, and the only shared state is the configuration, which supplies namespace, ak
 * and sk.
 */
package com.alibaba.media.manage.impl;

import com.alibaba.media.MediaConfiguration;
import com.alibaba.media.MediaDir;
import com.alibaba.media.MediaFile;
import com.alibaba.media.MultiScanResult;
import com.alibaba.media.Result;
import com.alibaba.media.common.AuthUtil;
import com.alibaba.media.common.EncodeUtil;
import com.alibaba.media.common.PagedList;
import com.alibaba.media.common.http.HttpClientBase;
import com.alibaba.media.manage.FileResource;
import com.alibaba.media.manage.GlobalFileResource;
import com.alibaba.media.manage.ManageClient;
import com.alibaba.media.manage.MediaEncodeRequest;
import com.alibaba.media.manage.MediaEncodeTask;
import com.alibaba.media.manage.PornFeedback;
import com.alibaba.media.manage.SnapshotRequest;
import com.alibaba.media.utils.DateUtils;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import libs.codec.org.apache.commons.codec.digest.DigestUtils;
import libs.fastjson.com.alibaba.fastjson.JSON;
import libs.fastjson.com.alibaba.fastjson.JSONObject;
import libs.httpclient.org.apache.http.HttpEntity;
import libs.httpclient.org.apache.http.NameValuePair;
import libs.httpclient.org.apache.http.client.entity.EntityBuilder;
import libs.httpclient.org.apache.http.client.methods.HttpDelete;
import libs.httpclient.org.apache.http.client.methods.HttpGet;
import libs.httpclient.org.apache.http.client.methods.HttpPost;
import libs.httpclient.org.apache.http.entity.ContentType;
import libs.httpclient.org.apache.http.entity.mime.MultipartEntityBuilder;
import libs.httpclient.org.apache.http.message.BasicNameValuePair;

/**
 * ManageClient的默认实现类
 */
public class DefaultManageClient extends HttpClientBase implements ManageClient {
    /**
     * Path prefix for every endpoint except the scan endpoints, which use API_VERSION_3_1. It is
     * part of the uri string that gets signed, so the signed path and the request path always
     * carry the same version.
     */
    private static final String API_VERSION = MediaConfiguration.MANAGE_API_VERSION;

    /**
     * Supplies the namespace for resource ids and list queries, and the ak/sk pair for every
     * signature. It is read at each call rather than copied, so whatever it returns at call time
     * is what gets sent and signed.
     */
    private MediaConfiguration configuration;

    /**
     * Keeps the configuration by reference. No request is made here, so a missing or wrong
     * namespace or key shows up only when the first call is signed or sent.
     */
    public DefaultManageClient(MediaConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public Result<Boolean> existsFile(String dir, String name) {
        // The file is named by its resource id inside the path, e.g.
        // "/<version>/files/<id>/exists". The whole string, including the id, is what
        // getAuthorization signs.
        String uri = "/" + API_VERSION + "/files/" + buildResourceId(dir, name) + "/exists";

        // An empty map means the signature covers only the uri and the date lines.
        Map<String, String> params = new HashMap<String, String>();
        Date date = new Date();

        HttpGet get = new HttpGet(getApiUrl(uri));

        // The header and the signature are both derived from the same Date object, so the date the
        // server reads matches the date line in the signed string.
        get.addHeader("Date", DateUtils.formatRfc822Date(date));
        get.addHeader("Authorization", getAuthorization(uri, date, params));
        get.addHeader("User-Agent", getUserAgent());

        Result<Map> r = execute(get, Map.class);
        if (r.isSuccess()) {
            // The raw Map's "exists" value is cast straight to int, so it must arrive as an
            // Integer. A value of 1 maps to true and any other integer maps to false.
            return Result.create(r.getHttpStatus(), 1 == (int) r.getData().get("exists"));
        } else {
            return Result.create(r);
        }
    }

    @Override
    public Result<PagedList<MediaFile>> listFiles(String dir, int page, int pageSize) {
        // The signature is computed over this bare path, while the request URL built below also
        // carries a query string.
        String uri = "/" + API_VERSION + "/files";

        Map<String, String> params = new HashMap<String, String>();
        Date date = new Date();

        {
            // These entries must hold the same values as the query string, because the server
            // verifies the signature against the parameters it receives. dir is stored raw here;
            // getToken turns a null value into an empty string.
            params.put("namespace", configuration.getNamespace());
            params.put("dir", dir);
            params.put("currentPage", String.valueOf(page));
            params.put("pageSize", String.valueOf(pageSize));
        }

        // Only dir is URL-encoded in the query. For example, dir "/a b" is sent as "%2Fa+b" but
        // signed as "/a b". The namespace and the page numbers are inserted as they are.
        String paramUri = MessageFormat.format("{0}?namespace={1}&dir={2}&currentPage={3}&pageSize={4}", uri, configuration.getNamespace(), urlEncode(dir), String.valueOf(page), String.valueOf(pageSize));

        HttpGet get = new HttpGet(getApiUrl(paramUri));

        get.addHeader("Date", DateUtils.formatRfc822Date(date));
        // Signs uri rather than paramUri, so the query appears in the signature only through the
        // params map.
        get.addHeader("Authorization", getAuthorization(uri, date, params));
        get.addHeader("User-Agent", getUserAgent());

        Result<Files> r = execute(get, Files.class);
        if (r.isSuccess()) {
            return Result.create(r.getHttpStatus(), r.getData().toMediaFiles(page, pageSize));
        } else if ("ResourceNotFound".equals(r.getCode())) {
            return Result.create(r.getHttpStatus(), new PagedList<MediaFile>(page, pageSize, 0));
        } else {
            return Result.create(r);
        }
    }

    @Override
    public Result<MediaFile> getFile(String dir, String name) {
        // Uses the same resource-id path as existsFile, but without the "/exists" suffix.
        String uri = "/" + API_VERSION + "/files/" + buildResourceId(dir, name);

        Map<String, String> params = new HashMap<String, String>();
        Date date = new Date();

        HttpGet get = new HttpGet(getApiUrl(uri));

        get.addHeader("Date", DateUtils.formatRfc822Date(date));
        get.addHeader("Authorization", getAuthorization(uri, date, params));
        get.addHeader("User-Agent", getUserAgent());

        Result<File> r = execute(get, File.class);
        if (r.isSuccess()) {
            return Result.create(r.getHttpStatus(), r.getData().toMediaFile());
        } else if ("ResourceNotFound".equals(r.getCode())) {
            // A missing file yields the response's status with null data instead of an error
            // Result, so callers must check for null.
            return Result.create(r.getHttpStatus(), null);
        } else {
            return Result.create(r);
        }
    }

    @Override
    public Result<Void> deleteFile(String dir, String name) {
        String uri = "/" + API_VERSION + "/files/" + buildResourceId(dir, name);

        Map<String, String> params = new HashMap<String, String>();
        Date date = new Date();

        // DELETE on the file's resource id. No parameters are sent or signed.
        HttpDelete delete = new HttpDelete(getApiUrl(uri));

        delete.addHeader("Date", DateUtils.formatRfc822Date(date));
        delete.addHeader("Authorization", getAuthorization(uri, date, params));
        delete.addHeader("User-Agent", getUserAgent());

        Result<?> r = execute(delete, null);
        if (r.isSuccess()) {
            return Result.create(r.getHttpStatus(), null);
        } else if ("ResourceNotFound".equals(r.getCode())) {
            return Result.create(r.getHttpStatus(), null);
        } else {
            return Result.create(r);
        }
    }

    @Override
    public Result<Void> createDir(String dir) {
        // buildResourceId is called with a null name, so the id encodes a JSON array whose third
        // element is null.
        String uri = "/" + API_VERSION + "/folders/" + buildResourceId(dir, null);

        Map<String, String> params = new HashMap<String, String>();
        Date date = new Date();

        HttpPost post = new HttpPost(getApiUrl(uri));

        post.addHeader("Date", DateUtils.formatRfc822Date(date));
        post.addHeader("Authorization", getAuthorization(uri, date, params));
        post.addHeader("User-Agent", getUserAgent());

        // A null response type is passed to execute, and only the status and the error code of the
        // Result are used.
        Result<?> r = execute(post, null);
        if (r.isSuccess()) {
            return Result.create(r.getHttpStatus(), null);
        } else {
            return Result.create(r);
        }
    }

    @Override
    public Result<Boolean> existsDir(String dir) {
        // Same as existsFile, applied to a folder resource id built with a null name.
        String uri = "/" + API_VERSION + "/folders/" + buildResourceId(dir, null) + "/exists";

        Map<String, String> params = new HashMap<String, String>();
        Date date = new Date();

        HttpGet get = new HttpGet(getApiUrl(uri));

        get.addHeader("Date", DateUtils.formatRfc822Date(date));
        get.addHeader("Authorization", getAuthorization(uri, date, params));
        get.addHeader("User-Agent", getUserAgent());

        Result<Map> r = execute(get, Map.class);
        if (r.isSuccess()) {
            // As in existsFile, the "exists" value must be an Integer, and only 1 counts as true.
            return Result.create(r.getHttpStatus(), 1 == (int) r.getData().get("exists"));
        } else {
            return Result.create(r);
        }
    }

    @Override
    public Result<PagedList<MediaDir>> listDirs(String dir, int page, int pageSize) {
        // Mirrors listFiles: the same query, signature and not-found handling, but against
        // /folders, with entries converted by Files.toMediaDirs.
        String uri = "/" + API_VERSION + "/folders";

        Map<String, String> params = new HashMap<String, String>();
        Date date = new Date();

        {
            params.put("namespace", configuration.getNamespace());
            params.put("dir", dir);
            params.put("currentPage", String.valueOf(page));
            params.put("pageSize", String.valueOf(pageSize));
        }

        // As in listFiles, only dir is URL-encoded, and the signature below covers the bare uri
        // together with the raw params.
        String paramUri = MessageFormat.format("{0}?namespace={1}&dir={2}&currentPage={3}&pageSize={4}", uri, configuration.getNamespace(), urlEncode(dir), String.valueOf(page), String.valueOf(pageSize));

        HttpGet get = new HttpGet(getApiUrl(paramUri));

        get.addHeader("Date", DateUtils.formatRfc822Date(date));
        get.addHeader("Authorization", getAuthorization(uri, date, params));
        get.addHeader("User-Agent", getUserAgent());

        Result<Files> r = execute(get, Files.class);
        if (r.isSuccess()) {
            return Result.create(r.getHttpStatus(), r.getData().toMediaDirs(page, pageSize));
        } else if ("ResourceNotFound".equals(r.getCode())) {
            // A missing parent folder yields an empty page with a total of 0.
            return Result.create(r.getHttpStatus(), new PagedList<MediaDir>(page, pageSize, 0));
        } else {
            return Result.create(r);
        }
    }

    @Override
    public Result<Void> deleteDir(String dir) {
        // Like deleteFile, a folder that is already missing is treated as deleted.
        String uri = "/" + API_VERSION + "/folders/" + buildResourceId(dir, null);

        Map<String, String> params = new HashMap<String, String>();
        Date date = new Date();

        HttpDelete delete = new HttpDelete(getApiUrl(uri));

        delete.addHeader("Date", DateUtils.formatRfc822Date(date));
        delete.addHeader("Authorization", getAuthorization(uri, date, params));
        delete.addHeader("User-Agent", getUserAgent());

        Result<?> r = execute(delete, null);
        if (r.isSuccess()) {
            return Result.create(r.getHttpStatus(), null);
        } else if ("ResourceNotFound".equals(r.getCode())) {
            return Result.create(r.getHttpStatus(), null);
        } else {
            return Result.create(r);
        }
    }

    @Override
    public Result<String> mediaEncode(MediaEncodeRequest request) {
        // The encode request goes out as a form POST. The same NameValuePair objects feed both the
        // body and the signature, so the signed values always equal the sent values.
        String uri = "/" + API_VERSION + "/mediaEncode";

        Date date = new Date();
        // A missing input, output or watermark becomes a pair with a null value. getToken signs
        // such a value as an empty string.
        NameValuePair input = new BasicNameValuePair("input", request.getInput() == null ? null : request.getInput().toResourceId());
        NameValuePair output = new BasicNameValuePair("output", request.getOutput() == null ? null : request.getOutput().toResourceId());
        NameValuePair watermark = new BasicNameValuePair("watermark", request.getWatermark() == null ? null : request.getWatermark().toResourceId());
        // Booleans are sent as "true" or "false". seek, duration and the template fields are
        // passed through unchanged, including null.
        NameValuePair usePreset = new BasicNameValuePair("usePreset", String.valueOf(request.isUsePreset()));
        NameValuePair force = new BasicNameValuePair("force", String.valueOf(request.isForce()));
        NameValuePair notifyUrl = new BasicNameValuePair("notifyUrl", request.getNotifyUrl());
        NameValuePair encodeTemplate = new BasicNameValuePair("encodeTemplate", request.getEncodeTemplate());
        NameValuePair watermarkTemplate = new BasicNameValuePair("watermarkTemplate", request.getWatermarkTemplate());
        NameValuePair seek = new BasicNameValuePair("seek", request.getSeek());
        NameValuePair duration = new BasicNameValuePair("duration", request.getDuration());

        // setParameters builds a URL-encoded form body from the ten pairs, in the order listed
        // here.
        HttpEntity entity = EntityBuilder.create()
            .setParameters(input, output, watermark, usePreset, force, notifyUrl, encodeTemplate, watermarkTemplate, seek, duration)
            .build();

        HttpPost post = new HttpPost(getApiUrl(uri));

        post.addHeader("Date", DateUtils.formatRfc822Date(date));
        // The varargs overload copies the pairs into a map by name. Their order in this list does
        // not matter, because getStringToSign sorts them.
        post.addHeader("Authorization", getAuthorization(uri, date, input, output, watermark, usePreset, force, notifyUrl, encodeTemplate, watermarkTemplate, seek, duration));
        post.addHeader("User-Agent", getUserAgent());

        post.setEntity(entity);

        Result<JSONObject> r = execute(post, JSONObject.class);
        if (r.isSuccess()) {
            // Only the "taskId" field of the JSON reply is returned. Pass it to
            // getMediaEncodeResult to poll the task.
            return Result.create(r.getHttpStatus(), r.getData().getString("taskId"));
        } else {
            return Result.create(r);
        }
    }

    @Override
    public Result<MediaEncodeTask> getMediaEncodeResult(String mediaEncodeTaskId) {
        // The task id is appended to the path without encoding, and it is signed as part of the
        // uri.
        String uri = "/" + API_VERSION + "/mediaEncodeResult/" + mediaEncodeTaskId;

        Date date = new Date();

        HttpGet get = new HttpGet(getApiUrl(uri));

        get.addHeader("Date", DateUtils.formatRfc822Date(date));
        // The two-argument overload passes null parameters, so only the uri and the date are
        // signed.
        get.addHeader("Authorization", getAuthorization(uri, date));
        get.addHeader("User-Agent", getUserAgent());

        Result<MediaEncodeTask> r = execute(get, MediaEncodeTask.class);
        if (r.isSuccess()) {
            return Result.create(r.getHttpStatus(), r.getData());
        } else if ("ResourceNotFound".equals(r.getCode())) {
            // An unknown task id gives null data rather than an error Result.
            return Result.create(r.getHttpStatus(), null);
        } else {
            return Result.create(r);
        }
    }

    /**
     * Scans images given by URL rather than by stored resource. The request goes to the 3.1
     * endpoint as a multipart text field.
     */
    public Result<MultiScanResult> scanPorn(String... picUrls) {
        String uri = "/" + API_VERSION_3_1 + "/scanPorn";
        Date date = new Date();
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        StringBuffer sb = new StringBuffer("");
        // Joins the URLs with ";" and no trailing separator. For example, {"u1","u2"} becomes
        // "u1;u2", and an empty array sends an empty string.
        for (int i = 0; i < picUrls.length; i++) {
            sb.append(picUrls[i]);
            if (i != picUrls.length - 1) {
                sb.append(";");
            }
        }

        // DEFAULT_TEXT sends the field as text/plain in the configured charset, so non-ASCII URLs
        // keep their encoding.
        builder.addTextBody("url", sb.toString(), DEFAULT_TEXT);


        HttpPost post = new HttpPost(getApiUrl(uri));

        // Unlike the getAuthorization calls, the Date header here is epoch milliseconds as decimal
        // text, e.g. "1500000", and not an RFC 822 date.
        post.addHeader("Date", date.getTime() + "");
        // Signs through AuthUtil.authHeader with that same millisecond string as the date and
        // "ACL_TOP" as the scheme name. The body is not passed to the signer.
        post.addHeader("Authorization", AuthUtil.authHeader(uri, null, null, date.getTime() + "", configuration.getAk(), configuration.getSk(), "ACL_TOP"));
        post.addHeader("User-Agent", getUserAgent());

        post.setEntity(builder.build());

        Result<MultiScanResult> r = execute(post, MultiScanResult.class);
        if (r.isSuccess()) {
            return Result.create(r.getHttpStatus(), r.getData());
        } else {
            return Result.create(r);
        }
    }

    @Override
    public Result<MultiScanResult> scanPorn(FileResource... resources) {
        // Same request as the URL variant, but it sends resource ids from the configured namespace
        // in a "resourceId" field.
        String uri = "/" + API_VERSION_3_1 + "/scanPorn";
        Date date = new Date();

        StringBuffer sb = new StringBuffer("");
        for (int i = 0; i < resources.length; i++) {
            // Each resource becomes its Base64 JSON id, and the ids are joined with ";". Two
            // resources give "id1;id2".
            sb.append(buildResourceId(resources[i].getDir(), resources[i].getName()));
            if (i != resources.length - 1) {
                sb.append(";");
            }
        }
        String resourceId = sb.toString();

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addTextBody("resourceId", resourceId, DEFAULT_TEXT);


        HttpPost post = new HttpPost(getApiUrl(uri));

        post.addHeader("Date", date.getTime() + "");
        post.addHeader("Authorization", AuthUtil.authHeader(uri, null, null, date.getTime() + "", configuration.getAk(), configuration.getSk(), "ACL_TOP"));
        post.addHeader("User-Agent", getUserAgent());

        post.setEntity(builder.build());

        Result<MultiScanResult> r = execute(post, MultiScanResult.class);
        if (r.isSuccess()) {
            return Result.create(r.getHttpStatus(), r.getData());
        } else {
            return Result.create(r);
        }
    }

    @Override
    public Result<MultiScanResult> scanAdvertising(FileResource... resources) {
        // The advertising scan differs from scanPorn: it sends a URL-encoded form body and lets
        // AuthUtil.authRequest sign the whole request. No Date header is set here.
        String uri = "/" + API_VERSION_3_1 + "/scanAdvertising";

        StringBuffer sb = new StringBuffer("");
        for (int i = 0; i < resources.length; i++) {
            sb.append(buildResourceId(resources[i].getDir(), resources[i].getName()));
            if (i != resources.length - 1) {
                sb.append(";");
            }
        }

        String resourceId = sb.toString();
        // The ids are joined with ";" exactly as in scanPorn, but they travel as a form parameter
        // instead of a multipart field.
        NameValuePair nameValuePair = new BasicNameValuePair("resourceId", resourceId);
        HttpEntity entity = EntityBuilder.create()
            .setParameters(nameValuePair)
            .build();

        HttpPost post = new HttpPost(getApiUrl(uri));
        // The entity is attached before authRequest runs, so the request it receives is already
        // complete apart from User-Agent.
        post.setEntity(entity);

        // An IOException thrown while signing is returned as a failed Result and is not propagated
        // to the caller.
        try {
            AuthUtil.authRequest(post, configuration.getAk(), configuration.getSk(), true);
        } catch (IOException e) {
            return Result.create(e);
        }

        post.addHeader("User-Agent", getUserAgent());

        Result<MultiScanResult> r = execute(post, MultiScanResult.class);
        if (r.isSuccess()) {
            return Result.create(r.getHttpStatus(), r.getData());
        } else {
            return Result.create(r);
        }
    }

    /**
     * 添加命名空间
     */
    @Override
    public Result<MultiScanResult> scanPorn(GlobalFileResource... resources) {
        // Unlike scanPorn(FileResource...), each resource carries its own namespace, so one call
        // can scan across namespaces. Headers and signing are the same as in the other scanPorn
        // variants.
        String uri = "/" + API_VERSION_3_1 + "/scanPorn";
        Date date = new Date();
        StringBuffer sb = new StringBuffer("");
        for (int i = 0; i < resources.length; i++) {
            // The three-argument buildResourceId is used, so the configured namespace is ignored
            // for these ids.
            sb.append(buildResourceId(resources[i].getNamespace(), resources[i].getDir(), resources[i].getName()));
            if (i != resources.length - 1) {
                sb.append(";");
            }
        }
        String resourceId = sb.toString();
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addTextBody("resourceId", resourceId, DEFAULT_TEXT);
        HttpPost post = new HttpPost(getApiUrl(uri));
        post.addHeader("Date", date.getTime() + "");
        post.addHeader("Authorization", AuthUtil.authHeader(uri, null, null, date.getTime() + "", configuration.getAk(), configuration.getSk(), "ACL_TOP"));
        post.addHeader("User-Agent", getUserAgent());
        post.setEntity(builder.build());
        Result<MultiScanResult> r = execute(post, MultiScanResult.class);
        if (r.isSuccess()) {
            return Result.create(r.getHttpStatus(), r.getData());
        } else {
            return Result.create(r);
        }
    }

    /**
     * 添加命名空间
     */
    @Override
    public Result<MultiScanResult> scanAdvertising(GlobalFileResource... resources) {
        // Unlike scanAdvertising(FileResource...), this variant signs with AuthUtil.authHeader and
        // a millisecond Date header, and it sends a multipart body rather than a form body.
        String uri = "/" + API_VERSION_3_1 + "/scanAdvertising";
        Date date = new Date();
        StringBuffer sb = new StringBuffer("");
        for (int i = 0; i < resources.length; i++) {
            sb.append(buildResourceId(resources[i].getNamespace(), resources[i].getDir(), resources[i].getName()));
            if (i != resources.length - 1) {
                sb.append(";");
            }
        }
        String resourceId = sb.toString();
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addTextBody("resourceId", resourceId, DEFAULT_TEXT);
        HttpPost post = new HttpPost(getApiUrl(uri));
        post.addHeader("Date", date.getTime() + "");
        post.addHeader("Authorization", AuthUtil.authHeader(uri, null, null, date.getTime() + "", configuration.getAk(), configuration.getSk(), "ACL_TOP"));
        post.addHeader("User-Agent", getUserAgent());
        post.setEntity(builder.build());
        Result<MultiScanResult> r = execute(post, MultiScanResult.class);
        if (r.isSuccess()) {
            return Result.create(r.getHttpStatus(), r.getData());
        } else {
            return Result.create(r);
        }
    }

    @Override
    public Result<Void> feedBack(PornFeedback... feedbacks) {
        // Every feedback is sent as its own form field, and all of the fields share the name
        // "feedback".
        String uri = "/" + API_VERSION + "/feedback";
        Date date = new Date();

        List<NameValuePair> feedBackList = new ArrayList<NameValuePair>();
        for (int i = 0; i < feedbacks.length; i++) {
            // Each PornFeedback is serialized to a JSON string with fastjson, so the field value
            // is the whole object as JSON.
            NameValuePair feedback = new BasicNameValuePair("feedback", JSON.toJSONString(feedbacks[i]));
            feedBackList.add(feedback);
        }

        HttpEntity entity = EntityBuilder.create()
            .setParameters(feedBackList)
            .build();

        HttpPost post = new HttpPost(getApiUrl(uri));
        post.addHeader("Date", DateUtils.formatRfc822Date(date));
        // Uses the List overload of getAuthorization, which copies the pairs into a map keyed by
        // name before signing.
        post.addHeader("Authorization", getAuthorization(uri, date, feedBackList));
        post.addHeader("User-Agent", getUserAgent());
        post.setEntity(entity);
        Result<?> r = execute(post, null);
        if (r.isSuccess()) {
            return Result.create(r.getHttpStatus(), null);
        } else {
            return Result.create(r);
        }
    }


    @Override
    public Result<String> snapshot(SnapshotRequest request) {
        // Same pattern as mediaEncode: four form pairs that are reused for signing, and the
        // reply's "taskId" is returned.
        String uri = "/" + API_VERSION + "/snapshot";

        Date date = new Date();
        NameValuePair input = new BasicNameValuePair("input", request.getInput() == null ? null : request.getInput().toResourceId());
        NameValuePair output = new BasicNameValuePair("output", request.getOutput() == null ? null : request.getOutput().toResourceId());
        // time and notifyUrl are taken as they are; a null becomes an empty string in the
        // signature.
        NameValuePair time = new BasicNameValuePair("time", request.getTime());
        NameValuePair notifyUrl = new BasicNameValuePair("notifyUrl", request.getNotifyUrl());

        HttpEntity entity = EntityBuilder.create()
            .setParameters(input, output, time, notifyUrl)
            .build();

        HttpPost post = new HttpPost(getApiUrl(uri));

        post.addHeader("Date", DateUtils.formatRfc822Date(date));
        post.addHeader("Authorization", getAuthorization(uri, date, input, output, time, notifyUrl));
        post.addHeader("User-Agent", getUserAgent());

        post.setEntity(entity);

        Result<JSONObject> r = execute(post, JSONObject.class);
        if (r.isSuccess()) {
            return Result.create(r.getHttpStatus(), r.getData().getString("taskId"));
        } else {
            return Result.create(r);
        }
    }

    @Override
    public Result<Void> getSnapshotResult(String taskId) {
        // The task id goes into the path unencoded, and only the uri and the date are signed.
        String uri = "/" + API_VERSION + "/snapshotResult/" + taskId;

        Date date = new Date();

        HttpGet get = new HttpGet(getApiUrl(uri));

        get.addHeader("Date", DateUtils.formatRfc822Date(date));
        get.addHeader("Authorization", getAuthorization(uri, date));
        get.addHeader("User-Agent", getUserAgent());

        // Void.class is the response type, so any data in the Result is null and success is read
        // from the status.
        Result<Void> r = execute(get, Void.class);
        if (r.isSuccess()) {
            return Result.create(r.getHttpStatus(), r.getData());
        } else if ("ResourceNotFound".equals(r.getCode())) {
            return Result.create(r.getHttpStatus(), null);
        } else {
            return Result.create(r);
        }
    }

    @Override
    public Result<Void> fetch(String from, GlobalFileResource to) {
        // The source URL is turned into URL-safe Base64 so it fits in a single path segment.
        // Slashes or query characters in it would otherwise split the path.
        from = EncodeUtil.encodeWithURLSafeBase64(from);

        // The target is a GlobalFileResource and carries its own namespace through toResourceId.
        // The configured namespace plays no part here.
        String uri = "/" + API_VERSION + "/fetch/" + from + "/to/" + to.toResourceId();

        Map<String, String> params = new HashMap<String, String>();
        Date date = new Date();

        HttpPost post = new HttpPost(getApiUrl(uri));

        post.addHeader("Date", DateUtils.formatRfc822Date(date));
        post.addHeader("Authorization", getAuthorization(uri, date, params));
        post.addHeader("User-Agent", getUserAgent());

        Result<?> r = execute(post, null);
        if (r.isSuccess()) {
            return Result.create(r.getHttpStatus(), null);
        } else {
            return Result.create(r);
        }
    }

    @Override
    public Result<Void> asyncFetch(String from, GlobalFileResource to) {
        // Same encoded path as fetch with "/async" appended. Only the request status is returned,
        // with no task id.
        from = EncodeUtil.encodeWithURLSafeBase64(from);

        String uri = "/" + API_VERSION + "/fetch/" + from + "/to/" + to.toResourceId() + "/async";

        Map<String, String> params = new HashMap<String, String>();
        Date date = new Date();

        HttpPost post = new HttpPost(getApiUrl(uri));

        post.addHeader("Date", DateUtils.formatRfc822Date(date));
        post.addHeader("Authorization", getAuthorization(uri, date, params));
        post.addHeader("User-Agent", getUserAgent());

        Result<?> r = execute(post, null);
        if (r.isSuccess()) {
            return Result.create(r.getHttpStatus(), null);
        } else {
            return Result.create(r);
        }
    }

    /**
     * Builds the URL locally and never contacts the server. expired is a number of seconds added
     * to the current time, and it must not be null because it is unboxed.
     */
    @Override
    public Result<String> generateSignedUrl(String domain, String uri, String signedKey, Long expired) {
        // Splits on "@" so that an image-style suffix can be signed separately. For example,
        // "a%20b/c.jpg@100w" gives parts "a%20b/c.jpg" and "100w".
        String[] parts = uri.split(OSS_STYLE_SEP);
        try {
            // The key is URL-decoded here and re-encoded segment by segment in doGenerateAuthCode,
            // giving "a b/c.jpg" for the example above.
            String ossKey = URLDecoder.decode(parts[0], "UTF-8");
            // The "@" removed by split is put back, giving "@100w". Without a style the value is
            // null and nothing is appended.
            String style = parts.length > 1 ? "@" + parts[1] : null;
            String authKey = doGenerateAuthCode(ossKey, style, signedKey, expired);
            // The uri is appended exactly as the caller gave it, including any style, and is not
            // the re-encoded key.
            String signedUrl = domain + "/" + uri + "?auth_key=" + authKey;
            // Both outcomes use status 0, because no HTTP call is made. On failure the data is
            // null and the exception message is passed along.
            return Result.create(0, signedUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return Result.create(0, null, null, e.getMessage());
        }
    }

    /**
     * Produces the "timestamp-0-0-md5" value used as auth_key. The MD5 covers the encoded path,
     * the expiry and cdnKey.
     */
    private String doGenerateAuthCode(String ossKey, String style, String cdnKey, Long expired) throws UnsupportedEncodingException {
        // Turns the relative lifetime into an absolute Unix time in seconds. For example, a
        // current time of 1000 s and expired 3600 give 4600.
        expired = System.currentTimeMillis() / 1000L + expired;

        // Removes a leading slash so that split does not produce an empty first segment, then adds
        // exactly one slash back below.
        if (ossKey.startsWith("/")) {
            ossKey = ossKey.substring(1);
        }
        String[] segments = ossKey.split("/");
        StringBuffer sb = new StringBuffer();
        for (String segment : segments) {
            // Each segment is encoded on its own so the "/" separators stay literal. "a b" becomes
            // "a+b", because URLEncoder uses form encoding.
            String encoded = URLEncoder.encode(segment, "UTF-8");
            if (sb.length() > 0) {
                sb.append("/");
            }
            sb.append(encoded);
        }
        // Continuing the example, "a b/c.jpg" becomes "/a+b/c.jpg", and with the style "@100w" it
        // becomes "/a+b/c.jpg@100w".
        ossKey = "/" + sb.toString();

        if (style != null) {
            ossKey = ossKey + style;
        }

        // Gives "/a+b/c.jpg@100w-4600-0-0-" followed by cdnKey. The two zeros sit in fixed
        // positions and are repeated in the returned value.
        String raw = ossKey + "-" + expired + "-0-0-" + cdnKey;
        String md5 = DigestUtils.md5Hex(raw);
        // The result is "4600-0-0-" followed by 32 lowercase hex digits. The secret cdnKey goes
        // only into the hash and never into the URL.
        return expired + "-0-0-" + md5;
    }


    /**
     * Encodes with the configured charset and turns any failure, including an unsupported charset,
     * into an unchecked RuntimeException.
     */
    protected String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, MediaConfiguration.CHARSET);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A file or folder is identified by a JSON array of namespace, dir and name, taken from the
     * configured namespace. For example, "ns", "/a" and "b.jpg" give ["ns","/a","b.jpg"] before
     * encoding.
     */
    protected String buildResourceId(String dir, String name) {
        // 构造json串
        List<String> jsonData = new ArrayList<String>();
        jsonData.add(configuration.getNamespace());
        jsonData.add(dir);
        jsonData.add(name);
        // Element order is fixed. The server reads position 0 as the namespace, so the list must
        // not be reordered.
        String jsonString = JSON.toJSONString(jsonData);

        // Base64Url编码得到资源id
        return EncodeUtil.encodeWithURLSafeBase64(jsonString);
    }

    /**
     * 设置命名空间
     */
    protected String buildResourceId(String namespace, String dir, String name) {
        // 构造json串
        List<String> jsonData = new ArrayList<String>();
        // Same encoding as the two-argument version, but with an explicit namespace, for resources
        // outside the configured one.
        jsonData.add(namespace);
        jsonData.add(dir);
        jsonData.add(name);
        String jsonString = JSON.toJSONString(jsonData);

        // Base64Url编码得到资源id
        return EncodeUtil.encodeWithURLSafeBase64(jsonString);
    }

    /**
     * Signs only the uri and the date. Checked exceptions from hashing are rethrown unchecked, so
     * a signing failure surfaces to the caller as a RuntimeException.
     */
    protected String getAuthorization(String uri, Date date) {
        try {
            return "ACL_TOP " + getToken(uri, date, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The map can be empty or null; either way getToken signs only the uri and the date.
     */
    protected String getAuthorization(String uri, Date date, Map<String, String> params) {
        try {
            return "ACL_TOP " + getToken(uri, date, params);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * If the same name appears twice, the later pair replaces the earlier one, because the map
     * holds one value per name.
     */
    protected String getAuthorization(String uri, Date date, NameValuePair... pairs) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            if (pairs != null) {
                for (NameValuePair pair : pairs) {
                    params.put(pair.getName(), pair.getValue());
                }
            }
            return "ACL_TOP " + getToken(uri, date, params);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * List form of the previous overload, with the same rule that one value is kept per name.
     */
    protected String getAuthorization(String uri, Date date, List<NameValuePair> pairList) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            if (pairList != null) {
                for (NameValuePair pair : pairList) {
                    params.put(pair.getName(), pair.getValue());
                }
            }
            return "ACL_TOP " + getToken(uri, date, params);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Every request sends this fixed agent string built from the SDK version.
     */
    private String getUserAgent() {
        return "ALIMEDIASDK_JAVA_TAE/" + MediaConfiguration.SDK_VERSION;
    }

    /**
     * Prefixes the fixed management endpoint. The uri passed in, which may include a query, is
     * appended unchanged.
     */
    private String getApiUrl(String uri) {
        return MediaConfiguration.MANAGE_ENDPOINT + uri;
    }

    /**
     * The token is URL-safe Base64 of "ak:" followed by the HMAC-SHA1 of the canonical string
     * under sk. Callers put "ACL_TOP " in front of it.
     */
    private String getToken(String uri, Date date, Map<String, String> params) throws NoSuchAlgorithmException, InvalidKeyException {
        List<Parameter> parameterList = new ArrayList<Parameter>();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Null values are signed as empty strings, so a parameter sent as null and one
                // sent as "" produce the same signature.
                Parameter parameter = new Parameter(e.getKey(), e.getValue() == null ? "" : e.getValue());
                parameterList.add(parameter);
            }
        }
        String stringToSign = getStringToSign(uri, date, parameterList);
        stringToSign = configuration.getAk() + ":" + EncodeUtil.encodeWithHmacSha1(stringToSign, configuration.getSk());

        return EncodeUtil.encodeWithURLSafeBase64(stringToSign);
    }

    /**
     * Builds lines "uri=…", "date=…" and then one "key=value" per parameter sorted by key. For
     * example, dir=a and pageSize=10 give "uri=/v/files\ndate=D\ndir=a\npageSize=10".
     */
    private String getStringToSign(String uri, Date date, List<Parameter> parameterList) {
        boolean hasDate = false;
        // The formatted header date is the default value for the date line.
        String date2BeSigned = date != null ? DateUtils.formatRfc822Date(date) : null; // date 参数有可能通过参数传递 放入parameterList中
        if (date2BeSigned != null) {
            hasDate = true;
        }

        TreeSet<Parameter> parameterTreeSet = new TreeSet<Parameter>();
        for (Parameter parameter : parameterList) {
            // A parameter named exactly "date" replaces the header date in the date line and is
            // not repeated among the sorted lines.
            if (parameter.getKey().equals("date")) {
                date2BeSigned = parameter.getValue();
                hasDate = true;
            } else {
                parameterTreeSet.add(parameter);
            }
        }

        // Only reached when the date is null and no "date" parameter exists. The exception is then
        // wrapped by getAuthorization.
        if (!hasDate) {
            throw new IllegalArgumentException("date 参数是必需的");
        }

        StringBuilder sb = new StringBuilder("");
        sb.append("uri").append("=").append(uri).append("\n");
        sb.append("date").append("=").append(date2BeSigned).append("\n");

        Iterator<Parameter> iter = parameterTreeSet.iterator();
        while (iter.hasNext()) {
            Parameter parameter = iter.next();
            sb.append(parameter.getKey()).append("=").append(parameter.getValue()).append("\n");
        }

        // The builder always holds at least the uri and date lines, so this only strips the final
        // "\n".
        if (sb.length() > 2) {
            sb.delete(sb.length() - 1, sb.length());
        }

        return sb.toString();
    }

    /**
     * A key/value pair that orders by key inside the TreeSet used for the signature. It is never
     * sent over the wire.
     */
    private static class Parameter implements Serializable, Comparable<Parameter> {
        private static final long serialVersionUID = 1L;

        private String key;

        private String value;

        public Parameter(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        @Override
        public int compareTo(Parameter o) {
            // The keys come from a Map, so they are unique, and this key comparison alone sets the
            // order of the signed lines. Comparison is case-sensitive, so "Z" sorts before "a".
            int keyCompareResult = getKey().compareTo(o.getKey());
            if (keyCompareResult != 0) {
                return keyCompareResult;
            }

            return getValue().compareTo(o.getKey());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Parameter parameter = (Parameter) o;

            if (key != null ? !key.equals(parameter.key) : parameter.key != null) {
                return false;
            }
            if (value != null ? !value.equals(parameter.value) : parameter.value != null) {
                return false;
            }

            return true;
        }

        /**
         * Built from the same two fields that equals compares, so equal parameters always have
         * equal hash codes.
         */
        @Override
        public int hashCode() {
            int result = key != null ? key.hashCode() : 0;
            result = 31 * result + (value != null ? value.hashCode() : 0);
            return result;
        }
    }

    /**
     * Target type that execute is given when reading listing replies. It holds the server's total
     * count and the current page of entries.
     */
    static public class Files implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Defaults to 0 when the reply has no total. It becomes the total of the PagedList, while
         * result holds only the current page.
         */
        private int totalCount = 0;

        private List<File> result = new ArrayList<File>();

        /**
         * Copies the page number and page size from the request, not from the reply, then converts
         * each entry to a MediaDir in reply order.
         */
        public PagedList<MediaDir> toMediaDirs(int page, int pageSize) {
            PagedList<MediaDir> pl = new PagedList<MediaDir>(page, pageSize, getTotalCount());
            for (File f : result) {
                pl.add(f.toMediaDir());
            }

            return pl;
        }

        /**
         * Same as toMediaDirs, but converts each entry to a MediaFile.
         */
        public PagedList<MediaFile> toMediaFiles(int page, int pageSize) {
            PagedList<MediaFile> pl = new PagedList<MediaFile>(page, pageSize, getTotalCount());
            for (File f : result) {
                pl.add(f.toMediaFile());
            }

            return pl;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        public List<File> getResult() {
            return result;
        }

        public void setResult(List<File> result) {
            this.result = result;
        }
    }

    /**
     * Shape of one listing entry, shared by file and folder listings. Each conversion reads only
     * the fields it needs.
     */
    static public class File implements Serializable {
        private static final long serialVersionUID = 1L;

        private String dir;

        private String path;

        private String name;

        private String url;

        private String mimeType;

        private long size;

        /**
         * Both timestamps are Unix seconds and are multiplied by 1000 when converted to Date.
         */
        private long createStamp;

        private long modifyStamp;

        /**
         * A folder's location comes from path, while a file's comes from dir. url, mimeType and
         * size are dropped for folders.
         */
        public MediaDir toMediaDir() {
            MediaDir dir = new MediaDir();
            dir.setDir(getPath());
            dir.setName(getName());
            // Multiplies by 1000 to turn seconds into the milliseconds Date expects. A stamp of
            // 1500 becomes 1500000 ms; a missing stamp stays 0, which is the epoch.
            dir.setCreateDate(new Date(getCreateStamp() * 1000));
            dir.setModifyDate(new Date(getModifyStamp() * 1000));
            return dir;
        }

        public MediaFile toMediaFile() {
            MediaFile f = new MediaFile();
            f.setDir(getDir());
            f.setName(getName());
            f.setUrl(getUrl());
            f.setMimeType(getMimeType());
            f.setSize(getSize());
            f.setCreateDate(new Date(getCreateStamp() * 1000));
            f.setModifyDate(new Date(getModifyStamp() * 1000));
            return f;
        }

        public String getDir() {
            return dir;
        }

        public void setDir(String dir) {
            this.dir = dir;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getMimeType() {
            return mimeType;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public long getCreateStamp() {
            return createStamp;
        }

        public void setCreateStamp(long createStamp) {
            this.createStamp = createStamp;
        }

        public long getModifyStamp() {
            return modifyStamp;
        }

        public void setModifyStamp(long modifyStamp) {
            this.modifyStamp = modifyStamp;
        }
    }

    /**
     * Version prefix used only by the scan endpoints.
     */
    private static final String API_VERSION_3_1 = MediaConfiguration.MANAGE_API_VERSION_3_1;

    /**
     * Separates an OSS key from its image-style suffix in generateSignedUrl.
     */
    private static final String OSS_STYLE_SEP = "@";

    /**
     * text/plain in the SDK charset, used for the multipart fields of the scan requests.
     */
    private static final ContentType DEFAULT_TEXT = ContentType.create("text/plain", MediaConfiguration.CHARSET);
}

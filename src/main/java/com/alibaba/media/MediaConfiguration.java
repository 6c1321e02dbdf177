package com.alibaba.media;

/**
 * Settings of the media service: the account's keys and namespace, and the shared constants.
 *
 */
public class MediaConfiguration implements __Version__ {

    /**
     * Size of the shared connection pool, in total and per route.
     */
    public static int MAX_HTTP_CONNECTIONS = 100;

    public static final String MANAGE_API_VERSION = "3.0";
    public static final String MANAGE_API_VERSION_3_1 = "3.1";
    public static final String CHARSET = "UTF-8";

    /**
     * Address of the manage service; callers point it at their service.
     */
    public static String MANAGE_ENDPOINT = "http://localhost";

    private String ak;

    private String sk;

    private String namespace;

    public String getAk() {
        return ak;
    }

    public void setAk(String ak) {
        this.ak = ak;
    }

    public String getSk() {
        return sk;
    }

    public void setSk(String sk) {
        this.sk = sk;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
}

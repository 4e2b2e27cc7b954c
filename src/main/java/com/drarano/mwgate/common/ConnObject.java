/*
 * Groups one HTTP sending channel: the Apache HttpClient that sends requests, the HttpHost they
 * target, the IP and port string behind it, and when a message was last sent. It is a plain holder
 * with no checks or synchronization, so any coordination between callers sharing an instance must
 * happen outside this class.
 */
package com.drarano.mwgate.common;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;

/**
* 功能描述:连接对象,用户发送HTTP请求
* 
* <p>
*/
public class ConnObject {
    // 发送HTTP请求的连接
    private HttpClient httpClient = null;
    // 发送HTTP请求的域名和端口号
    private HttpHost httpHost = null;
    // 上次发送短信的时间
    private long lastSendTime = 0;
    // 连接的IP和端口号
    private String ipAndPort = null;

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public long getLastSendTime() {
        return lastSendTime;
    }

    /**
     * Stores any value as given. The field stays 0 until this is first called.
     */
    public void setLastSendTime(long lastSendTime) {
        this.lastSendTime = lastSendTime;
    }

    public HttpHost getHttpHost() {
        return httpHost;
    }

    public void setHttpHost(HttpHost httpHost) {
        this.httpHost = httpHost;
    }

    public String getIpAndPort() {
        return ipAndPort;
    }

    public void setIpAndPort(String ipAndPort) {
        this.ipAndPort = ipAndPort;
    }
}

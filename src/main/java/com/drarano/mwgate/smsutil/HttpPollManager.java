/*
 * Creates one shared HttpPollManager on first use. It holds an HttpClientBuilder tied to a single
 * pooled connection manager for http and https, with timeouts taken from StaticValue. Each
 * buildHttpClient call returns a new client that shares that pool and request config.
 * buildHttpClientSingle always returns the same client, created with the object, which uses
 * neither.
 */
package com.drarano.mwgate.smsutil;

import com.drarano.mwgate.common.GlobalParams;
import com.drarano.mwgate.common.StaticValue;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class HttpPollManager {
	private HttpClient client=new DefaultHttpClient();
	private HttpClientBuilder builder=null;
	private static HttpPollManager instance;
	private static RequestConfig config=null;

	/**
	 * Synchronized so that concurrent first calls create only one instance and one pool.
	 */
	public static synchronized HttpPollManager getInstance(){
		if(instance==null){
			instance = new HttpPollManager();
		}
		return instance;
	}

	private HttpPollManager(){
		PlainConnectionSocketFactory plainsf = PlainConnectionSocketFactory.getSocketFactory();
		SSLConnectionSocketFactory sslsf = SSLConnectionSocketFactory.getSocketFactory();
		Registry<ConnectionSocketFactory> registry;
		registry = RegistryBuilder.<ConnectionSocketFactory>create().register("http", plainsf).register("https", sslsf).build();
		PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(registry);
		// The pool size comes from GlobalParams: with a pool number of 10 this allows 50
		// connections in total and 10 per route.
		cm.setMaxTotal(5*GlobalParams.getInstance().getPoolNumber());//设置最大连接数
		cm.setDefaultMaxPerRoute(GlobalParams.getInstance().getPoolNumber());//设置每个路由的最大连接数
		builder = HttpClients.custom();
		builder.setConnectionManager(cm);

		RequestConfig.Builder buiderconfig=RequestConfig.custom();
		// Waiting for a pooled connection and connecting share HTTP_REQUEST_TIMEOUT; reading the
		// response uses HTTP_RESPONSE_TIMEOUT.
		buiderconfig.setConnectionRequestTimeout(StaticValue.HTTP_REQUEST_TIMEOUT);
		buiderconfig.setConnectTimeout(StaticValue.HTTP_REQUEST_TIMEOUT);
		buiderconfig.setSocketTimeout(StaticValue.HTTP_RESPONSE_TIMEOUT);
		config=buiderconfig.build();
		builder.setDefaultRequestConfig(config);
	}

	public HttpClient buildHttpClientSingle() {
		return client;
	}

	public HttpClient buildHttpClient() {
		return builder.build();
	}
}

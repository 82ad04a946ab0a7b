package cn.brivovia.gamemanagerhd.network;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The one HttpClient the app shares, safe for use from several threads at once. It leaves reply
 * bodies as they come: gzip is neither asked for nor unzipped here, since HttpWrapper unzips by
 * hand where the protocol says so.
 */
public class HttpClientHolder {

	/**
	 * In ms: 20 s to connect and to lease a pooled connection, 30 s of silence on a read.
	 */
	private static final int CONNECT_TIMEOUT = 20 * 1000;
	private static final int SOCKET_TIMEOUT = 30 * 1000;

	private static HttpClient client;

	/**
	 * Synchronized so that concurrent first calls build only one client and one pool.
	 */
	public static synchronized HttpClient getClient() {
		if (client == null) {
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(CONNECT_TIMEOUT)
					.setConnectionRequestTimeout(CONNECT_TIMEOUT)
					.setSocketTimeout(SOCKET_TIMEOUT)
					.build();
			// The API host is plain http; registering only that scheme keeps the platform's older
			// org.apache.http SSL classes, which the default registry would load, out of the way.
			PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory>create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
			// One host gets at most 10 connections at once. Further requests wait up to
			// CONNECT_TIMEOUT for a lease, then fail.
			connections.setMaxTotal(40);
			connections.setDefaultMaxPerRoute(10);
			// Only "http" is registered, so an https URL fails with no scheme to connect by.
			client = HttpClientBuilder.create()
					.disableContentCompression()
					.setDefaultRequestConfig(config)
					.setConnectionManager(connections)
					.build();
		}
		return client;
	}

	/**
	 * Same client as getClient().
	 */
	public static HttpClient getHttpClient() {
		return getClient();
	}
}

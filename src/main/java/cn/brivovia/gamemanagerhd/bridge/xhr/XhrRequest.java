/*
 * Runs a page's XMLHttpRequest natively and reports the results back to the WebView as JSON passed
 * to XMLHttpRequest.setProperties. open builds an Apache GET, POST or HEAD request, and
 * setRequestHeader and parseCharset adjust it. send then serves one of three ways: from the
 * expiring cache, from a local file for file URLs, or over HTTP on a shared pool with retries.
 * sendWithBody posts a form body in a single attempt. Results carry readyState 2 for headers and 4
 * for completion, and XMLHttpRequestDispatcher is told to free the request id. abort sets a flag
 * that pool threads check before dispatching.
 */
package cn.brivovia.gamemanagerhd.bridge.xhr;

import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.bridge.JSBridgeDispatcher;
import cn.brivovia.gamemanagerhd.browser.BrowserTab;
import cn.brivovia.gamemanagerhd.cache.ExpiringCache;
import cn.brivovia.gamemanagerhd.network.HttpClientHolder;
import cn.brivovia.gamemanagerhd.util.CommonUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class XhrRequest {
	/**
	 * Shared by every instance, so at most three requests run at once and later ones wait in the
	 * pool's queue.
	 */
	private static final ExecutorService threadPool = Executors
			.newFixedThreadPool(3);

	/**
	 * Set to 1 by send and to 4 after a final dispatch; abort reads it so it does not abort a
	 * finished request.
	 */
	private int readyState = 0;
	/**
	 * Stays null when open received an unsupported method, and send then only frees the id.
	 */
	private HttpRequestBase request;

	private int requestId;
	/**
	 * Filled by parseCharset and used by readStream; null means UTF-8.
	 */
	private String charset;

	private boolean async;
	/**
	 * Written by abort and read on pool threads to stop retries and suppress dispatchResponse.
	 */
	private boolean aborted;

	/**
	 * Used only when the jycache-time header is positive.
	 */
	private String cacheKey;

	public XhrRequest(int requestId, String cacheKey) {
		super();
		this.requestId = requestId;
		this.cacheKey = cacheKey;
	}

	public void open(WebView view, String method, String url, boolean async,
			String userAgent, String referer, String cookie) {
		this.async = async;
		createRequest(view, method, url);
		if (request != null) {
			if (userAgent != null) {
				request.setHeader("User-Agent", userAgent);
			}
			if (referer != null) {
				request.setHeader("Referer", referer);
			}
			if (cookie != null) {
				request.setHeader("Cookie", cookie);
			}
		}
	}

	private void createRequest(WebView view, String method, String url) {
		// URI.create throws IllegalArgumentException for a malformed URL, and that exception
		// propagates out of open.
		URI uri = URI.create(CommonUtil.replacePlusWithSpace(url));
		if ("GET".equalsIgnoreCase(method)) {
			request = new HttpGet(uri);
		} else if ("POST".equalsIgnoreCase(method)) {
			request = new HttpPost(uri);
		} else if ("HEAD".equalsIgnoreCase(method)) {
			request = new HttpHead(uri);
		} else {
			// Any other method, such as PUT, leaves request null and reports 405 at once, freeing
			// the id.
			dispatchError(view, 405, "Method Not Allowed");
		}
	}

	private void dispatchError(WebView view, int statusCode, String statusText) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", requestId);
			jsonObject.put("readyState", 4);
			jsonObject.put("status", statusCode);
			jsonObject.put("statusText", statusText);
			dispatchProperties(view, jsonObject.toString(), false);
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// In finally so the id is freed even if building the JSON fails.
			XMLHttpRequestDispatcher.freeXMLHttpRequestObject(view, requestId);
		}
		readyState = 4;
	}

	public void send(final WebView view) {
		readyState = 1;
		if (request == null) {
			XMLHttpRequestDispatcher.freeXMLHttpRequestObject(view, requestId);
			return;
		}

		// a positive "jycache-time" header enables the response cache
		int cacheTime = getCacheTime();
		String key = null;
		ExpiringCache cacheManager = null;
		// On a cache hit the response is dispatched synchronously. If that dispatch throws, the
		// code falls through to a normal load.
		if (cacheTime > 0) {
			key = cacheKey;
			cacheManager = BrivoViaClientApplication.getInstance().getCacheManager();
			String content = cacheManager.get(key);
			if (content != null) {
				try {
					dispatchResponse(view, 200, "OK", content, true);
					XMLHttpRequestDispatcher.freeXMLHttpRequestObject(view,
							requestId);
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		String scheme = request.getURI().getScheme();
		String baseUrl = view.getUrl();

		// A null scheme means a relative URL. The check "http" also matches https pages.
		boolean http = (scheme == null && baseUrl.startsWith("http")) ? true
				: false;
		boolean file = (scheme == null && baseUrl.startsWith("file")) ? true
				: false;

		// relative URLs are resolved against the page URL
		if (http || file) {
			try {
				URI uri = new URI(baseUrl).resolve(request.getURI());
				request.setURI(uri);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// scheme was read before resolution, so this covers explicit file URLs and relative URLs
		// on a file page.
		if ("file".equals(scheme) || file) {
			if (async) {
				final String cacheKey = key;
				final ExpiringCache cacheManager2 = cacheManager;
				final int cacheTime2 = cacheTime;
				threadPool.execute(new Runnable() {
					@Override
					public void run() {
						loadFromCache(cacheKey, cacheManager2, cacheTime2,
								view, false);
					}
				});
			} else {
				// Synchronous requests read and dispatch on the calling thread, with sync=true
				// passed to the bridge.
				loadFromCache(key, cacheManager, cacheTime, view, true);
			}
			return;
		}

		// An abort before the network stage frees the id without any dispatch.
		if (aborted) {
			XMLHttpRequestDispatcher.freeXMLHttpRequestObject(view, requestId);
			return;
		}

		final String cacheKey = key;
		final ExpiringCache cacheManager1 = cacheManager;
		final int cacheTime1 = cacheTime;
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// up to three attempts; stops on success or a final error
					int connectTime = 0;
					while (++connectTime <= 3 && !aborted) {
						InputStream content = null;
						HttpEntity httpEntity = null;
						try {
							HttpResponse response = HttpClientHolder.getHttpClient()
									.execute(request);
							StatusLine statusLine = response.getStatusLine();
							if (statusLine.getStatusCode() != 200) {
								httpEntity = response.getEntity();
								if (connectTime == 3) {
									dispatchError(view,
											statusLine.getStatusCode(),
											statusLine.getReasonPhrase());
								}
								// continue still runs the finally block, which consumes the error
								// entity before the next attempt.
								continue;
							}
							onResponse(response);
							dispatchHeaders(view, response, statusLine);

							httpEntity = response.getEntity();
							content = httpEntity.getContent();
							String responseText = readStream(content);

							// The key is non-null only when cacheTime is positive, which also
							// guarantees that cacheManager1 was set.
							if (cacheKey != null) {
								cacheManager1.put(cacheKey, responseText,
										cacheTime1);
							}

							dispatchResponse(view, statusLine.getStatusCode(),
									statusLine.getReasonPhrase(), responseText,
									false);
							break;
						} catch (Exception e) {
							e.printStackTrace();
							if (request.isAborted()) {
								// After abort the aborted flag is set, so the loop condition then
								// ends the loop without an error dispatch.
								continue;
							}
							if (connectTime < 3) {
								SystemClock.sleep(3000);
							} else {
								dispatchError(view, 500, e.getMessage());
							}
						} finally {
							CommonUtil.closeQuietly(content);
							consumeEntity(httpEntity);
						}
					}
				} finally {
					// Runs once after the loop whatever the outcome.
					XMLHttpRequestDispatcher.freeXMLHttpRequestObject(view,
							requestId);
				}
			}
		});
	}

	/**
	 * Maps the URI path to a local file through the HTML resource lookup and reads it with the
	 * platform default charset. Each line is re-terminated with '\n', so non-empty content always
	 * ends in a newline. The content is cached only if a key is set and the text is non-empty.
	 */
	private void loadFromCache(String cacheKey,
			ExpiringCache cacheManager, int cacheTime, WebView view, boolean sync) {
		BufferedReader bufferedReader = null;
		String line;
		try {
			String localFile = BrivoViaClientApplication.getInstance().getHtmlResource().getLocalFilePath(
					checkResourcePath(request.getURI().getPath()));
			bufferedReader = new BufferedReader(new InputStreamReader(
					new FileInputStream(localFile)));
			StringBuilder stringBuilder = new StringBuilder();
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line).append('\n');
			}
			String responseText = stringBuilder.toString();

			if (cacheKey != null && responseText.length() > 0) {
				cacheManager.put(cacheKey, responseText, cacheTime);
			}

			dispatchResponse(view, 200, "OK", responseText, sync);
		} catch (Exception e) {
			// This includes the FileNotFoundException from checkResourcePath and a missing file.
			dispatchError(view, 500, e.getMessage());
		} finally {
			CommonUtil.closeQuietly(bufferedReader);
			XMLHttpRequestDispatcher.freeXMLHttpRequestObject(view,
					requestId);
		}
	}

	/**
	 * Rejects paths that climb above their root. For "/a/../b" the depth goes 1, 0, 1 and the path
	 * passes. For "/../x" the depth reaches -1 and the method throws. Empty and "." segments do
	 * not count.
	 */
	private static String checkResourcePath(String path)
			throws FileNotFoundException {
		if (path == null) {
			return null;
		}
		int depth = 0;
		for (String segment : path.split("/")) {
			if ("..".equals(segment)) {
				if (--depth < 0) {
					throw new FileNotFoundException(path);
				}
			} else if (segment.length() > 0 && !".".equals(segment)) {
				depth++;
			}
		}
		return path;
	}

	/**
	 * Values that are absent or not numeric give 0, and a zero or negative value disables caching.
	 * The header is also sent to the server.
	 */
	private int getCacheTime() {
		Header cacheHeader = request.getFirstHeader("jycache-time");
		if (cacheHeader != null) {
			try {
				return Integer.parseInt(cacheHeader.getValue());
			} catch (NumberFormatException e) {
			}
		}
		return 0;
	}

	/**
	 * Only POST requests do anything here. Any other method gets no dispatch and no freeing of the
	 * id. There is no cache, no retry, and readyState is not updated.
	 */
	public void sendWithBody(final WebView view,final String body) {
		if (request != null && "POST".equals(request.getMethod().toUpperCase())) {
			threadPool.execute(new Runnable() {
				@Override
				public void run() {
					InputStream content = null;
					HttpEntity httpEntity = null;
					try {
						StringEntity strEntity = new StringEntity(body, "UTF-8");
						strEntity.setContentType("application/x-www-form-urlencoded");
						((HttpPost) request).setEntity(strEntity);
						HttpResponse response = HttpClientHolder.getHttpClient()
								.execute(request);
						StatusLine statusLine = response.getStatusLine();
						if (statusLine.getStatusCode() != 200) {
							httpEntity = response.getEntity();
							dispatchError(view, statusLine.getStatusCode(),
									statusLine.getReasonPhrase());
						} else {
							dispatchHeaders(view, response, statusLine);

							httpEntity = response.getEntity();
							content = httpEntity.getContent();
							String responseText = readStream(content);
							dispatchResponse(view, statusLine.getStatusCode(),
									statusLine.getReasonPhrase(), responseText,
									false);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Aborted requests end silently.
						if (!request.isAborted()) {
							dispatchError(view, 500, e.getMessage());
						}
					} finally {
						CommonUtil.closeQuietly(content);
						consumeEntity(httpEntity);
					}
				}
			});
		}
	}

	private void dispatchResponse(WebView view, int status, String statusText,
			String responseText, boolean sync) throws JSONException {
		// After abort nothing is dispatched and readyState keeps its value.
		if (!aborted) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", requestId);
			jsonObject.put("readyState", 4);
			jsonObject.put("status", status);
			jsonObject.put("statusText", statusText);
			jsonObject.put("responseText", responseText);
			dispatchProperties(view, jsonObject.toString(), sync);
			readyState = 4;
		}
	}

	/**
	 * Buffers the whole body in memory. An unknown charset name throws
	 * UnsupportedEncodingException, which callers turn into an error dispatch.
	 */
	private String readStream(InputStream content) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		byte[] buf = CommonUtil.getSharedBuffer();
		int count;
		while ((count = content.read(buf)) > 0) {
			byteBuffer.write(buf, 0, count);
		}
		return new String(byteBuffer.toByteArray(), charset != null ? charset
				: "UTF-8");
	}

	private void dispatchHeaders(WebView view, HttpResponse response,
			StatusLine statusLine) throws JSONException {
		// JSONObject.put replaces earlier values, so for a repeated header name the last value
		// wins.
		Header[] headers = response.getAllHeaders();
		JSONObject headerObject = new JSONObject();
		for (Header header : headers) {
			headerObject.put(header.getName(), header.getValue());
		}
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", requestId);
		jsonObject.put("readyState", 2);
		jsonObject.put("status", statusLine.getStatusCode());
		jsonObject.put("statusText", statusLine.getReasonPhrase());
		jsonObject.put("headers", headerObject);
		dispatchProperties(view, jsonObject.toString(), false);
	}

	private void onResponse(HttpResponse response) {
	}

	/**
	 * Host is ignored in any letter case. This must follow an open that created a request, or
	 * request is null here.
	 */
	public void setRequestHeader(String name, String value) {
		if (!"host".equalsIgnoreCase(name)) {
			request.setHeader(name, value);
		}
	}

	/**
	 * For "text/html; charset=GBK" the tokens are "text/html", " charset" and "GBK", so charset
	 * becomes GBK. A later charset parameter overrides an earlier one.
	 */
	public void parseCharset(String contentType) {
		StringTokenizer stringTokenizer = new StringTokenizer(contentType, ";=");
		while (stringTokenizer.hasMoreTokens()) {
			if (stringTokenizer.nextToken().trim().equalsIgnoreCase("charset")
					&& stringTokenizer.hasMoreTokens()) {
				charset = stringTokenizer.nextToken().trim();
			}
		}
	}

	private void dispatchProperties(WebView view, String text, boolean sync) {
		// view must be a BrowserTab, otherwise the cast throws.
		JSBridgeDispatcher.callJsFunction(((BrowserTab) view), "XMLHttpRequest.setProperties", text, sync);
	}

	private void consumeEntity(HttpEntity httpEntity) {
		if (httpEntity != null) {
			try {
				// Consuming the entity finishes reading it so the connection can be reused.
				// Failures are only logged.
				httpEntity.consumeContent();
			} catch (IOException e) {
				Log.e("XMLHttpRequest", "", e);
			}
		}
	}

	/**
	 * The flag is set before the underlying abort, so the worker's resulting exception finds the
	 * request aborted and the loop stops on the flag.
	 */
	public synchronized void abort() {
		aborted = true;
		if (readyState != 4 && !request.isAborted()) {
			request.abort();
		}
	}

}

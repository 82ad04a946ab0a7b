/*
 * Sends POSTs and GETs through the HttpClientHolder client and turns replies into text or
 * JSONObject. Outgoing bodies are always gzipped by applyRequestBody, and the M9Encode type also
 * passes them through CommonUtil.encryptBytes. Each type has its own reply path: postText and
 * postGzipJson use Gzip and read the body as gzip in readResponse, while postGzipText and postJson
 * use M9Encode and read through readGzipStream. Most helpers report failure by returning null.
 */
package cn.brivovia.gamemanagerhd.network;

import cn.brivovia.gamemanagerhd.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpWrapper {

	/**
	 * Chooses how applyRequestBody encodes the body and which header it sets.
	 */
	enum ContentType {
		Gzip, M9Encode
	}

	public static HttpResponse postM9Encoded(String url, byte[] contentToPost, int retryCount) {
		return postEncoded(url, ContentType.M9Encode, contentToPost, retryCount);
	}
	
	public static HttpResponse postGzip(String url, byte[] contentToPost, int retryCount) {
		return postEncoded(url, ContentType.Gzip, contentToPost, retryCount);
	}

	
	/**
	 * The count is clamped to 1..5: 0 gives one attempt, 7 gives five. The loop ends at the first
	 * non-null response whatever its status, so only a thrown exception causes another try; null
	 * comes back when every attempt threw.
	 */
	public static HttpResponse postEncoded(String url, ContentType encodeType , byte[] contentToPost, int retryCount) {
		HttpResponse response = null;
		if (retryCount <= 0) {
			retryCount = 1;
		} else if (retryCount > 5) {
			retryCount = 5;
		}
		
		while (--retryCount >= 0) {
			try {
				HttpPost post = new HttpPost(url);
				applyRequestBody(post, encodeType,contentToPost);
				response = HttpClientHolder.getClient().execute(post);
				if (response != null) {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				response = null;
			}
		}
		return response;
	}

	private static void applyRequestBody(HttpPost post,ContentType encodeType,
			byte[] contentToPost) {
		// With no type or no body the POST goes out without an entity.
		if(encodeType==null||contentToPost==null){
			return;
		}
		// Gzip runs first and, for M9Encode, the gzipped bytes are then passed to encryptBytes, so
		// the two steps apply in that order.
		byte[] encodedContent = CommonUtil.gzipBytes(contentToPost);
		if(encodeType==ContentType.M9Encode){
			encodedContent=CommonUtil.encryptBytes(encodedContent);
		}
		post.setEntity(new ByteArrayEntity(encodedContent));
		if(encodeType==ContentType.M9Encode)
			post.setHeader("Content-Type", "binary/octet-stream");
		else if(encodeType==ContentType.Gzip)
			post.setHeader("Content-Encoding", "gzip");
	}

	public static JSONObject getJson(String url, HttpGet sharedGetRequest) {
		String text = getTextWith(url, sharedGetRequest);
		return parseJson(text);
	}

	public static String getText(String url) {
		return getTextWith(url, new HttpGet());
	}

	/**
	 * The passed request is changed and executed; a non-200 reply still gives null through
	 * readResponse.
	 */
	public static String getTextWith(String url, HttpGet sharedGetRequest) {
		String text = null;
		try {
			sharedGetRequest.setURI(URI.create(url));
			HttpResponse response = HttpClientHolder.getClient().execute(
					sharedGetRequest);
			if (response != null) {
				text = readResponse(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}

	public static String readResponse(HttpResponse response) {
		return readResponse(response, false);
	}

	/**
	 * forcedGzip unwraps the body as gzip even without the header; otherwise the header must be
	 * exactly gzip, so GZIP or a missing header is read as plain text. An IOException gives null,
	 * and the entity is drained in every case.
	 */
	public static String readResponse(HttpResponse response, boolean forcedGzip) {
		if (response == null) {
			return null;
		}
		String resultText = null;
		InputStream is = null;
		HttpEntity entity = null;
		try {
			entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream inputStream = entity.getContent();
				is = inputStream;				
				Header contentEncoding = response
						.getFirstHeader("Content-Encoding");

				boolean gzip = !(contentEncoding == null
						|| contentEncoding.getValue() == null || !"gzip"
							.equals(contentEncoding.getValue()));
				// Skips wrapping when the stream is already a GZIPInputStream, so the body is not
				// decompressed twice.
				if ((forcedGzip || gzip) && !(inputStream instanceof GZIPInputStream)) {
					GZIPInputStream gis = new GZIPInputStream(inputStream);
					is = gis;
				}
				resultText = readStream(is);				
			}
		} catch (IOException e) {
		} finally {
			CommonUtil.closeQuietly(is);
			CommonUtil.consumeQuietly(entity);
		}

		return resultText;
	}

	/**
	 * Reads to the end and decodes UTF-8; an empty body gives null rather than an empty string.
	 * The input stream is left open for the caller.
	 */
	public static String readStream(InputStream inputStream) throws IOException {
		String resultText = null;
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len = 0;
		while ((len = inputStream.read(buf)) != -1) {
			if (len > 0) {
				bao.write(buf, 0, len);
			}
		}
		if (bao.size() > 0) {
			resultText = bao.toString("utf-8");
		}
		CommonUtil.closeQuietly(bao);
		return resultText;
		
	}
	
	

	public static JSONObject postJson(String url, byte[] postJson) {
		String text = postGzipText(url, postJson);
		return parseJson(text);
	}

    public static String postGzipText(String url, byte[] contentToPost) {
	    return postGzipTextRetry(url, contentToPost, 2);
    }

    /**
     * Only a 200 reply is read; other replies are drained and give null.
     */
    public static String postGzipTextRetry(String url, byte[] contentToPost, int retryCount) {
		String resultText = null;
        HttpResponse response = postM9Encoded(url, contentToPost, retryCount);
        if (response != null && response.getStatusLine().getStatusCode() == 200) {
            InputStream content = null;
            HttpEntity entity = response.getEntity();
            try {
                content = entity.getContent();
                resultText = readGzipStream(content);
            } catch (IOException e) {
                resultText = null;
                e.printStackTrace();
            } finally {
                CommonUtil.closeQuietly(content);
                CommonUtil.consumeQuietly(entity);
            }
        } else if (response != null) {
            CommonUtil.consumeQuietly(response.getEntity());
        }
		return resultText;
	}

	
	/**
	 * Buffers the whole body, then gunzips only the slice that decodeChannelRange picks, using its
	 * first entry as offset and its second as length, and decodes it as UTF-8. An empty body gives
	 * null; the caller's stream is not closed here.
	 */
	public static String readGzipStream(InputStream is) throws IOException {
        String resultText = null;
        byte[] buf = new byte[4096];
        int len = 0;
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        while ((len = is.read(buf)) != -1) {
            if (len > 0) {
                bao.write(buf, 0, len);
            }
        }
        if (bao.size()>0) {
            byte[] resultBuffer = bao.toByteArray();
            int[] contentRange= CommonUtil.decodeChannelRange(resultBuffer);
            is = new ByteArrayInputStream(resultBuffer, contentRange[0], contentRange[1]);
            is = new GZIPInputStream(is);
            bao.reset();
            len = 0;
            while ((len = is.read(buf)) != -1) {
                if (len > 0) {
                    bao.write(buf, 0, len);
                }
            }
            is.close();
            is = null;
            resultText = bao.toString("utf-8");
        }
        bao.close();
        bao = null;
        return resultText;
    }



	public static JSONObject postGzipJson(String url, byte[] postJson) {
		String text = postText(url, postJson);
		return parseJson(text);
	}

	public static String postText(String url, byte[] contentToPost) {
		return postTextRetry(url, contentToPost, 2);
	}

	/**
	 * The reply is always read as gzip, through readResponse with forcedGzip true.
	 */
	public static String postTextRetry(String url, byte[] contentToPost,
			int retryCount) {
		HttpResponse repose = postGzip(url, contentToPost, retryCount);
		return repose != null ? readResponse(repose, true) : null;
	}

	/**
	 * Null for null input, for the exact text {} and for text that does not parse; a {} with
	 * spaces around it still parses to an empty object.
	 */
	private static JSONObject parseJson(String text) {
		JSONObject json = null;
		if (text != null && !text.equals("{}")) {
			try {
				json = new JSONObject(text);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}
}

/*
 * Streams one URL into a caller-supplied OutputStream over the HttpClientHolder client, retrying
 * whole requests and reporting progress, completion and failure through DownloadListener2. The
 * listener may be null; each attempt opens a fresh GET but writes into the same stream.
 */
package cn.brivovia.gamemanagerhd.network;

import cn.brivovia.gamemanagerhd.util.CommonUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class HttpDownloader {
	/**
	 * All callbacks run on the thread that calls download; onProgress gets the running byte count
	 * and the header length, which is 0 when the header is absent.
	 */
	public interface DownloadListener2 {
		public void onProgress(long downloadSize, long totalSize);

		public void onFinished();

		public void onError(Exception e);
	}

	/**
	 * The output stream is closed in finally once the download succeeds or the last attempt
	 * ends. onError fires only when the last attempt fails; for a non-200
	 * status it is passed null.
	 */
	public static boolean download(String url, OutputStream os,
			int retryCount, DownloadListener2 listener) {
		boolean success = false;
		boolean written = false;

		// A non-positive count still gives one attempt. The loop decrements first, so retryCount 3
		// runs attempts with the counter at 2, 1 and 0, and 0 marks the last one.
		if (retryCount <= 0) {
			retryCount = 1;
		}

		while (--retryCount >= 0) {
		    InputStream is = null;
		    HttpEntity entity = null;
		    try {
			    HttpGet hg = new HttpGet(URI.create(url));
			    HttpResponse response = HttpClientHolder.getClient().execute(hg);
			    // Non-200 replies are retried; only the last one reports an error.
			    if (response.getStatusLine().getStatusCode() == 200) {
			        entity = response.getEntity();
			        is = entity.getContent();
			        byte[] buff = new byte[8192];
            
			        int len = 0;
			        long downloadSize = 0;
			        long totalSize = 0l;
			        Header lengthHeader = response.getFirstHeader("Content-Length");
			        String contentLength = lengthHeader != null ? lengthHeader.getValue() : null;
			       
			        	if(contentLength!=null)
			        	{
			        		totalSize = Integer.parseInt(contentLength);
			        	}
			        
			        while ((len = is.read(buff)) != -1) {			        
			            downloadSize += len;

			            if (listener != null) {
			                // Progress is reported before the chunk is written, so a failed write
			                // follows a report that already counted those bytes.
			                listener.onProgress(downloadSize, totalSize);
			            }

			            os.write(buff, 0, len);
			            written = true;
			        }

			        if (listener != null) {
			            listener.onFinished();
			        }
        
			        success = true;
			        break; 
			    } else {
			        entity = response.getEntity();
			        if (retryCount == 0 && listener != null) {
			            listener.onError(null);
			        }
			    }
		    } catch (Exception e) {
                e.printStackTrace();
                // Bytes already written can't be taken back, so a retry would append a second copy.
                if (written) {
                    retryCount = 0;
                }
                if (retryCount == 0 && listener != null) {
                    listener.onError(e);
                }
		    } finally {
                CommonUtil.closeQuietly(is);
                // The stream stays open between attempts so a retry can still write into it.
                if (success || retryCount == 0) {
                    CommonUtil.closeQuietly(os);
                }
                CommonUtil.consumeQuietly(entity);
            }
		}
		return success;
	}
}

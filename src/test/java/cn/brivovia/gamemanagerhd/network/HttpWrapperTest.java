/*
 * Checks the M9 body round trip: plain bytes are gzipped, then passed through
 * CommonUtil.encryptBytes, and HttpWrapper.readGzipStream must give back the original text. One
 * test uses a long JSON body with non-ASCII text and checks the wire layout around the enciphered
 * gzip. The other covers a two-character body and an empty stream, which reads as null.
 */
package cn.brivovia.gamemanagerhd.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import cn.brivovia.gamemanagerhd.util.CommonUtil;

/**
 * The M9 transport's body: gzip then CommonUtil.encryptBytes (HttpWrapper.applyRequestBody), read
 * back by HttpWrapper.readGzipStream, which decrypts in place and gunzips the window
 * CommonUtil.decodeChannelRange gives.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpWrapperTest {

	/**
	 * Compresses first and enciphers second, the reverse of the order in which readGzipStream
	 * decrypts and then gunzips.
	 */
	private static byte[] m9Encode(byte[] plain) {
		return CommonUtil.encryptBytes(CommonUtil.gzipBytes(plain));
	}

	@Test
	public void m9EncodedBodyDecodesToTheSameText() throws Exception {
		StringBuilder sb = new StringBuilder("{\"state\":{\"code\":2000000,\"msg\":\"礼包领取成功\"},\"data\":[");
		// 400 entries with names varied by i * 31 % 97 (31 for i = 1) make a body of several
		// kilobytes that gzip cannot shrink to a few bytes.
		for (int i = 0; i < 400; i++) {
			sb.append(i == 0 ? "" : ",").append("{\"sceneId\":").append(i).append(",\"name\":\"pack ").append(i * 31 % 97).append("\"}");
		}
		String json = sb.append("]}").toString();
		byte[] plain = json.getBytes("utf-8");
		byte[] gz = CommonUtil.gzipBytes(plain);
		byte[] wire = m9Encode(plain);

		// 8-byte header, the enciphered gzip body, 2-byte trailer
		assertEquals(gz.length + 10, wire.length);
		// The window between header and trailer differs from the plain gzip, so encryptBytes
		// really changed it and the decode cannot pass as plain gunzip.
		assertFalse(Arrays.equals(gz, Arrays.copyOfRange(wire, 8, wire.length - 2)));

		assertEquals(json, HttpWrapper.readGzipStream(new ByteArrayInputStream(wire)));
	}

	@Test
	public void shortAndEmptyBodies() throws Exception {
		assertEquals("{}", HttpWrapper.readGzipStream(new ByteArrayInputStream(m9Encode("{}".getBytes("utf-8")))));
		// An empty stream gives null, not an empty string.
		assertNull(HttpWrapper.readGzipStream(new ByteArrayInputStream(new byte[0])));
	}
}

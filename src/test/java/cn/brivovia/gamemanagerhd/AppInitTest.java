package cn.brivovia.gamemanagerhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.util.CommonUtil;
import cn.brivovia.standin.ApiStandIn;

/**
 * The start-up work the Application does behind the splash: the database, uuid and channel,
 * the html templates, the download records of the last run, the one-time device report and root
 * check, the old cached images and the installed-game refresh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
// the test that starts the app runs first: the Application sets itself up once per process
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppInitTest {

	@Test
	public void startSetsUpTheAppOnceAndRestoresTheLastRun() throws Exception {
		// The Application is started once per process, so this test runs first and sets up what
		// the others rely on.
		final BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
		// Installed before start, so the installed-game refresh has a package to send; the wait
		// below needs its checkappisgame request.
		AppHarness.installGame("com.example.game01", "Sky Racer", 1);

		// A download the last run left half done: its row, its file and its ".cfg" offsets.
		File apk = new File(CommonUtil.getApkDir(app), "com.example.game01.3_0.apk");
		// 400 bytes on disk, the same downloaded count the .cfg carries.
		Files.write(apk.toPath(), new byte[400]);
		app.getDbManager().getDownloadDao().saveRecord(new DownloadRecord(1001, "com.example.game01", "Sky Racer",
				"0.3", 3, "http://x/a.apk", apk.getPath(), "", "", "", 1, "action", 0, "", 0));
		DataOutputStream cfg = new DataOutputStream(new FileOutputStream(apk.getPath() + ".cfg"));
		// The asserts below expect 400 downloaded of 1000 after start, and these longs are where
		// those numbers come from.
		for (long v : new long[] { 1, 1000, 1000, 400, 1000 }) {
			cfg.writeLong(v);
		}
		cfg.close();

		// Cached images: one unused for four days, one fresh.
		File old = new File(CommonUtil.getImageDir(app), "old.png");
		File fresh = new File(CommonUtil.getImageDir(app), "fresh.png");
		old.createNewFile();
		fresh.createNewFile();
		// Four days back puts this file past the cleanup's age limit. The fresh file's access time
		// is now, so it must survive.
		Files.setAttribute(old.toPath(), "lastAccessTime", FileTime.fromMillis(System.currentTimeMillis() - 4 * 86400000L));

		final ApiStandIn server = AppHarness.server();
		// Counted rather than assumed zero, so only the /init.html requests made by this start are
		// measured.
		final int initsBefore = Collections.frequency(server.requests, "/init.html");
		AppHarness.start(null);
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each condition is the last sign of a different start-up step, and the steps run
				// in the background.
				return server.requests.contains("/tclient/checkappisgame.html") && !old.exists()
						&& Collections.frequency(server.requests, "/init.html") > initsBefore;
			}
		}, 20000);

		assertTrue(app.getDatabasePath("brivovia.db").exists());
		SharedPreferences prefs = app.getSharedPreferences("BrivoViaClient", 0);
		assertFalse(prefs.getString("pref_uuid", "").isEmpty());
		assertFalse(CommonUtil.getChannelId(app).isEmpty());
		assertTrue(new File(app.getFilesDir(), "html/game/detail.html").exists());
		assertTrue(prefs.getBoolean("pref_posted_device_specs", false));
		String posted = server.bodies.get("/init.html").get(0);
		// The body is "data=" followed by MIME base64, which tolerates line breaks, of a gzip
		// stream.
		GZIPInputStream specs = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(posted.substring("data=".length()))));
		assertTrue(new String(readAll(specs), "utf-8").contains("&model=" + Build.MODEL + "&mac="));
		assertTrue(prefs.getBoolean("pref_key_checked_root_state", false));
		assertTrue(fresh.exists());

		List<DownloadRecord> records = app.getDbManager().getAllDownloadRecords();
		assertEquals(1, records.size());
		assertEquals(400, records.get(0).downloadedBytes);
		assertEquals(1000, records.get(0).fileLength);

		// Once only: a second deferred init reports the device no more.
		app.startDeferredInit();
		// A request that should never happen cannot be polled for, so the background work gets a
		// fixed time to act.
		Thread.sleep(2000);
		MorePopupMenuTest.idle();
		// Exactly one more than before: the first start's report and no other.
		assertEquals(initsBefore + 1, Collections.frequency(server.requests, "/init.html"));
	}

	@Test
	public void templateUpdateZippedWithoutFolderEntriesIsInstalled() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The last run unpacked the built-in templates (version 1) and downloaded version 2, zipped
		// with file entries only.
		new TemplateHtmlInstaller(app).unpackTemplateIfNeeded();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(app.getFilesDir(), ".latest_template.zip")));
		// There is no "game/" folder entry, so the installer has to create parent folders from the
		// file paths.
		zip.putNextEntry(new ZipEntry("version"));
		zip.write("2\n".getBytes("utf-8"));
		zip.putNextEntry(new ZipEntry("game/detail.html"));
		zip.write("<html>detail 2</html>".getBytes("utf-8"));
		zip.close();

		new TemplateHtmlInstaller(app).unpackTemplateIfNeeded();
		File detail = new File(app.getFilesDir(), "html/game/detail.html");
		assertTrue("the update's game/detail.html is missing", detail.exists());
		assertEquals("<html>detail 2</html>", new String(Files.readAllBytes(detail.toPath()), "utf-8"));
	}

	private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Stops at -1 (end of stream). A 0 result only happens with an empty buffer.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}

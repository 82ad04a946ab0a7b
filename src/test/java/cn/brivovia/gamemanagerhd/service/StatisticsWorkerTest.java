package cn.brivovia.gamemanagerhd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.statistics.DemoStatistics;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.standin.ApiStandIn;

/**
 * Statistics. Records go into the stat files (.stat4, handed on as .stat4.sdi, and
 * .demostat4); BackgroundService's StatisticsWorker alarm uploads their summed counters to
 * /stat.html and then clears the files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class StatisticsWorkerTest {

	@Test
	public void theAlarmUploadsTheRecordsAndClearsTheFiles() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		AppHarness.start(null);
		final ApiStandIn server = AppHarness.server();
		// The handed-on file is what the worker uploads; .stat4 itself is not checked here.
		final File stat = new File(app.getFilesDir(), ".stat4.sdi");
		final File demo = new File(app.getFilesDir(), ".demostat4");

		// The start's records: the recorder saves and hands its file on within about ten seconds.
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both non-empty means the start's records are written and handed on.
				return stat.length() > 0 && demo.length() > 0;
			}
		}, 30000);
		fireWorkAlarm();
		// Keys are fields joined by backticks, matched exactly by the server's counter map.
		waitForUpload(server, "startup``````");

		// Later records, summed by key across both files, go with the next alarm.
		Statistics.record("probe`stat``");
		Statistics.record("probe`stat``");
		// A third count on the same key: two record() calls plus this increment make 3.
		Statistics.getInstance().increment("probe`stat``", true);
		DemoStatistics.record("probe`demo``");
		DemoStatistics.record("probe`demo``");
		// The handed-on file, deleted by the first upload, is back holding the new records.
		assertTrue(stat.length() > 0);
		fireWorkAlarm();
		waitForUpload(server, "probe`demo``");
		assertEquals(Integer.valueOf(3), server.stats.get("probe`stat``"));
		assertEquals(Integer.valueOf(2), server.stats.get("probe`demo``"));
		// startup still counts 1: the first upload cleared its files, so it is not sent twice.
		assertEquals(Integer.valueOf(1), server.stats.get("startup``````"));
		// The demo file is cleared too, not only its handed-on copy.
		assertFalse(demo.exists());
	}

	/** Fires StatisticsWorker's repeating alarm, as AlarmManager would each interval. */
	private static void fireWorkAlarm() {
		Application app = RuntimeEnvironment.getApplication();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm work = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			// Keeps the last matching alarm; if none matches, work stays null and the next line
			// throws.
			if ("cn.brivovia.gamemanagerhd.service.StatisWorkReceiver".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				work = alarm;
			}
		}
		// Plain ELAPSED_REALTIME: it does not wake the device.
		assertEquals(AlarmManager.ELAPSED_REALTIME, work.type);
		// The interval comes from the send_stat_interval resource, so changing it needs no change
		// here.
		assertEquals(app.getResources().getInteger(R.integer.send_stat_interval), work.interval);
		shadowOf(am).fireAlarm(work);
	}

	/** Waits until the server has counted the key and the uploaded files are gone. */
	private static void waitForUpload(final ApiStandIn server, final String key) {
		final File files = RuntimeEnvironment.getApplication().getFilesDir();
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Counted and both handed-on files deleted; a count alone could come before the
				// clearing.
				return server.stats.containsKey(key) && !new File(files, ".stat4.sdi").exists()
						&& !new File(files, ".demostat4.sdi").exists();
			}
		}, 20000);
	}
}

/*
 * Calls the app's default uncaught-exception handler by hand and follows its report from disk to
 * the server. A SecurityManager that refuses System.exit keeps the JVM alive through the handler.
 * ShadowProcess then confirms that the handler killed the process. A later start of the app must
 * post the report to /log.html and delete the file, and the posted body, decoded twice, must equal
 * the report.
 */
package cn.brivovia.gamemanagerhd.err;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.util.CommonUtil;
import cn.brivovia.standin.ApiStandIn;

/**
 * An uncaught exception is written to a report under files/crash and ends the process; the
 * next start's deferred init posts the report to /log.html and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class CrashReporterTest {

	@Test
	public void aCrashIsWrittenAndSentOnTheNextStart() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The application must already have installed CrashReporter as the default handler during
		// startup.
		assertTrue(handler instanceof CrashReporter);
		SecurityManager previous = System.getSecurityManager();
		// Without this, the handler's System.exit would end the test JVM.
		System.setSecurityManager(new NoExit());
		try {
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("the reactor melted"));
		} catch (SecurityException exited) {
			// the handler's System.exit, after it has killed the process
		} finally {
			// Restored in finally, so that later code runs without the exit block.
			System.setSecurityManager(previous);
		}
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		final File[] reports = CommonUtil.getCrashDir(app).listFiles();
		// Exactly one report file is expected in the crash directory.
		assertEquals(1, reports.length);
		String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(reports[0].getName().endsWith(".stacktrace"));
		assertTrue(report, report.contains("java.lang.IllegalStateException: the reactor melted"));
		assertTrue(report, report.contains("Pkg Name: cn.brivovia.gamemanagerhd"));

		AppHarness.start(null);
		final ApiStandIn server = AppHarness.server();
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both must hold: the post has reached the server and the file has been removed.
				return server.bodies.containsKey("/log.html") && !reports[0].exists();
			}
		}, 20000);
		List<String> posts = server.bodies.get("/log.html");
		// The last post is checked, in case /log.html was hit more than once.
		String body = posts.get(posts.size() - 1);
		assertTrue(body.startsWith("msg="));
		// encoded twice by the client
		String sent = URLDecoder.decode(URLDecoder.decode(body.substring(4), "utf-8"), "utf-8");
		// The decoded text must match the file's content read as UTF-8.
		assertEquals(report, sent);
	}

	/** Lets everything but System.exit through. */
	private static class NoExit extends SecurityManager {
		@Override
		public void checkExit(int status) {
			// Any exit, whatever its status, becomes a SecurityException that the test catches.
			throw new SecurityException("exit " + status);
		}

		@Override
		public void checkPermission(Permission perm) {
		}
	}
}

/*
 * Collects crash reports as timestamped ".stacktrace" files and uploads them as form posts to the
 * "/log.html" endpoint. Constructing an instance installs it as the process-wide default
 * uncaught-exception handler. On a crash it records a statistic, writes a report with package,
 * device, stack and heap details into CommonUtil.getCrashDir, then kills the process. On a later
 * run, sendPendingReports uploads only the newest report from the crash directory and from the
 * native crash directory, and deletes every report it found in each. reportError and reportAsync
 * post or save errors that did not end the process, on background threads.
 */
package cn.brivovia.gamemanagerhd.err;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.statistics.DemoStatistics;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.network.HttpClientHolder;
import cn.brivovia.gamemanagerhd.network.BrivoViaApi;
import cn.brivovia.gamemanagerhd.util.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class CrashReporter implements java.lang.Thread.UncaughtExceptionHandler {
	/**
	 * Needed by every report builder and directory lookup, so it must stay valid whenever a crash
	 * can occur.
	 */
	Context context;

	private String baseDir;
	public CrashReporter(Context context) {
		baseDir = Environment.getExternalStorageDirectory().getPath() + "/Apad9game";
		this.context = context;

		// Replaces any default handler installed before, for all threads, so if a second instance
		// is created the newest one becomes the handler.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * 发送未提交上去的Crash报告<br>
	 * 启动一个新线程去发送，不影响UI主线程运行
	 */
	public void sendPendingReports() {

		// Reading, uploading and deleting run on a new thread because the upload is a blocking
		// network call.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The Java crash directory is processed before the native one, and only the native
				// pass records its extra statistic.
				processFiles(listReports(CommonUtil.getCrashDir(context)), false);
				processFiles(listReports(CommonUtil.getJniCrashDir(context)), true);
			}

			private void processFiles(File[] reportFiles, boolean statBreakdown) {
				File[] reports = reportFiles;

				// listFiles yields null when the directory is missing or unreadable, and an empty
				// array when it holds no reports; both cases skip all work.
				if (reports != null && reports.length > 0) {

					// Only the newest report is posted, but every listed report is deleted next,
					// so older pending reports are discarded without upload. Deletion also happens
					// when the post failed, since postLog swallows its failures.
					uploadLatest(reports);
					deleteFiles(reports);
					// 发统计日志
					if (statBreakdown) {
						Statistics.recordWithArgs("jnibreakdown```");
					}
				}
			}
		}).start();
	}

	
	
	/**
	 * Posts the given text on a new thread; the caller never learns whether the post succeeded.
	 */
	public void reportError(final String log) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				postLog(log);
			}
		}).start();
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Which statistics channel gets the crash count depends on whether asynchronous app
		// initialization had finished when the crash happened.
		if (BrivoViaClientApplication.getInstance().isAsyncInitDone()) {
			Statistics.getInstance().increment("breakdown```", true);
		} else {
			DemoStatistics.recordWithArgs("demobreakdown```");
		}
		// The trace goes to stderr, then the report is saved on this thread before the process is
		// killed, so the file is written before the process ends.
		ex.printStackTrace(System.err);
		// 保存log
		saveCrashReport(ex);
		  // 结束运行
        android.os.Process.killProcess(android.os.Process.myPid());
        
        System.exit(0);
	}

	/**
	 * Free bytes on the data partition are available blocks times block size, both held as long so
	 * the product cannot overflow int; for example, 1,000 blocks of 4,096 bytes give 4,096,000.
	 */
	private long getAvailableRom() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * Same computation over the total block count, giving the partition's full size in bytes.
	 */
	private long getTotalRom() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}
	
	/**
	 * Builds the device section: build identifiers, ROM of the data partition in bytes, available
	 * RAM in bytes from ActivityManager, and the default display's width and height in pixels, for
	 * example "Screen Resolution: 1280x800".
	 */
	private String buildDeviceInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("==== Device Info ====\n");
		sb.append("Model: ").append(Build.MODEL).append('\n');
		sb.append("OS Version: ").append(Build.VERSION.RELEASE).append('\n');
		sb.append("SDK Version: ").append(Build.VERSION.SDK).append('\n');
		sb.append("Device Name: ").append(Build.DEVICE).append('\n');
		sb.append("Product Name: ").append(Build.PRODUCT).append('\n');
		sb.append("Display: ").append(Build.DISPLAY).append('\n');
		sb.append("Brand: ").append(Build.BRAND).append('\n');
		
		sb.append("-------------------------------\n");
		// ROM
		sb.append("Available ROM: ").append(getAvailableRom()).append('\n');
		sb.append("Total ROM: ").append(getTotalRom()).append('\n');
		// RAM
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		sb.append("Available RAM: ").append(memoryInfo.availMem).append('\n');
		// resolution
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		sb.append("Screen Resolution: ").append(display.getWidth()).append('x').append(display.getHeight()).append('\n');
		
		return sb.toString();
	}
	
	/**
	 * When the package lookup fails, the exception is dropped and a fixed one-line message
	 * replaces the whole section, so the report is still written.
	 */
	private String buildPackageInfo() {
		PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		
		if (pi == null) {
			return "FATEL: PackageInfo is null, can't collect package info.";
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("==== Package Info ====\n");
		sb.append("Time: ").append(new java.util.Date()); //时间
		sb.append("Pkg Name: ").append(pi.packageName).append('\n');		// apk包名
		sb.append("Version Name: ").append(pi.versionName).append('\n');	// 版本名
		sb.append("Version Code: ").append(pi.versionCode).append('\n');	// 版本代码
		sb.append("Build: ").append(context.getString(R.string.build)).append('\n');		// build标识
		sb.append("Channel ID: ").append(CommonUtil.getChannelId(context)).append('\n');	// 渠道ID
		// SDK 9 and later expose install and update times directly. Older platforms fall back to
		// the APK file's modification time, so only an update time is reported there.
		if (Build.VERSION.SDK_INT >= 9) {
			// 安装时间
			sb.append("First Install Time: ").append(new Date(pi.firstInstallTime)).append('\n');
			// 更新时间
			sb.append("Last Update Time: ").append(new Date(pi.lastUpdateTime)).append('\n');
		} else {
			File srcPkg = new File(pi.applicationInfo.sourceDir);
			// 用apk包文件的修改时间做为更新时间
			sb.append("Last Update Time: ").append(new Date(srcPkg.lastModified())).append('\n');
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns the stack-trace section plus heap figures. Only the trace part is logged under the
	 * "ErrorReporter" tag, because the heap lines are appended after the log call.
	 */
	private String buildStackTrace(Throwable ex) {
		StringBuilder sb = new StringBuilder();
		sb.append("==== Stack Trace ====\n");
		StringWriter stringWriterLog = new StringWriter();
		PrintWriter writerLog = new PrintWriter(stringWriterLog, false);
		ex.printStackTrace(writerLog);
		sb.append(stringWriterLog.toString()).append('\n');
		
		Throwable cause = ex.getCause();
		if (cause != null) {
			cause.printStackTrace(writerLog);
			sb.append("==== Root Cause ====\n");
			sb.append(stringWriterLog.toString()).append('\n');
		}
		writerLog.close();
		
		Log.e("ErrorReporter", sb.toString());
		
		// Heap sizes are whole megabytes by integer division, for example 268,435,456 bytes / 1024
		// / 1024 = 256; any fraction is dropped.
		long maxHeap = Runtime.getRuntime().maxMemory() / 1024 /1024;
		long freeHeap = Runtime.getRuntime().freeMemory() /1024 /1024;
		long totalHeap = Runtime.getRuntime().totalMemory() /1024 /1024;
		sb.append("\n\n==== Runtime Info ====\n");
		sb.append("runtime maxMemory is "+  maxHeap +" MB\n");
		sb.append("runtime freeMemory is "+ freeHeap +" MB\n");
		sb.append("runtime totalMemory is "+totalHeap +" MB\n");
		return sb.toString();
	}
	
	/**
	 * The report is laid out as a header, then the package, device and stack sections, each
	 * followed by a blank line.
	 */
	private void saveCrashReport(Throwable e) {
		FileOutputStream outputStream = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("Crash Report (").append(new java.util.Date()).append(")\n\n");

			sb.append(buildPackageInfo()).append('\n');
			sb.append(buildDeviceInfo()).append('\n');
			sb.append(buildStackTrace(e)).append('\n');
			
			// The millisecond timestamp in the name is what uploadLatest sorts on to find the
			// newest report.
			String fileName = System.currentTimeMillis() + ".stacktrace";
			File dstFile = new File(CommonUtil.getCrashDir(context), fileName);
			outputStream = new FileOutputStream(dstFile);
			// Written as UTF-8. Any exception while building or writing leaves a partial or
			// missing file and goes no further.
			outputStream.write(sb.toString().getBytes("utf-8"));

		} catch (Exception ex) {
			// 保存失败就没办法了, 吞掉异常
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception ex2) {
				}
			}
		}
		
		
	}
	
	/**
	 * Saves a report for a non-fatal throwable on a new thread; it is uploaded only by a later
	 * sendPendingReports.
	 */
	public void reportAsync(final Throwable exception) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				saveCrashReport(exception);
			}
		}).start();
	}
	
	/**
	 * Matches on the suffix alone, so any file ending in ".stacktrace" in the directory counts as
	 * a report.
	 */
	private File[] listReports(File dir) {
		return dir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".stacktrace");
			}
		});
	}

	private void postLog(String postContent) {

		// The target URL comes from BrivoViaApi.buildUrl and is built outside the try, so a
		// failure there propagates to the caller.
		HttpPost request = new HttpPost(BrivoViaApi.buildUrl(context, "/log.html").toString());

		try {

			// The body is a single form field "msg". The text is URL-encoded as UTF-8 here and
			// passed through CommonUtil.urlEncode again before it is sent.
			String content = URLEncoder.encode(postContent, "utf-8");
			StringEntity entity = new StringEntity("msg=" + CommonUtil.urlEncode(content));
			entity.setContentType("application/x-www-form-urlencoded");
			request.setEntity(entity);
			// The status is ignored and the reply released. Failures only get printed.
			CommonUtil.consumeQuietly(HttpClientHolder.getClient().execute(request).getEntity());
		} catch (Exception e) {
			e.printStackTrace();
			
		}
	}
	
	

	private void uploadLatest(File[] files) {
		
		// Sorts in place by file name, descending, so files[0] is the newest. For example,
		// "200.stacktrace" comes before "100.stacktrace", which matches time order as long as the
		// timestamps have the same number of digits.
		Arrays.sort(files, new Comparator() {
			@Override
			public int compare(Object o, Object o1) {
				return compareFiles((File) o, (File) o1);
			}

			public int compareFiles(File file, File file1) {
				return - file.getName().compareTo(file1.getName());
			}
		});
		
		// The caller passes only non-empty arrays, so index 0 exists.
		String content = readFile(files[0]);
		postLog(content);
	}
	
	private void deleteFiles(File[] files) {
		for (File file : files) {
			file.delete();
		}
	}

	/**
	 * Reads the file line by line and ends each line with '\n'. On a read error it returns
	 * whatever was read so far, possibly an empty string.
	 */
	private String readFile(File file) {
		BufferedReader reader = null;
		StringBuilder sb = new StringBuilder();
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} catch (Exception e) {
			// ignore
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		
		return sb.toString();
	}
}

/*
 * One test first installs one game, then under WiFi starts a download of another, with the test
 * server's package gate set to a latch that is released only in the finally block. In the My Games
 * tab, it deletes the running download through its item menu and confirmation prompt. Five
 * blocking tasks fill the task pool meanwhile, so the message that reports the end of the deletion
 * can be checked against the record and the files. It then uninstalls the installed game through
 * the same menu and checks the system delete intent, and that the item and the game are gone once
 * the package is removed.
 */
package cn.brivovia.gamemanagerhd.fragment.MyGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.service.DownloadDevice;
import cn.brivovia.gamemanagerhd.util.TaskExecutor;
import cn.brivovia.standin.ApiStandIn;

/**
 * In My Games, "删除" on a running download asks first, then cancels it and removes its
 * record, files and notification; "卸载" on an installed game opens the system's uninstall,
 * and the package removed takes it off the list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class UninstallAndDeleteTest {

	@Test
	public void deletesADownloadAndUninstallsAGame() throws Exception {
		// The package is on the device before MainActivity starts.
		AppHarness.installGame("com.example.game01", "skyracer", 1);
		DownloadDevice.device(ConnectivityManager.TYPE_WIFI);
		final MainActivity main = AppHarness.start(null);
		ApiStandIn server = AppHarness.server();
		// gate goes to the server, and hold blocks the pool tasks below; the finally block counts
		// both down.
		CountDownLatch gate = new CountDownLatch(1);
		final CountDownLatch hold = new CountDownLatch(1);
		server.packageGate = gate;
		try {
			DownloadDevice.gameButton(main, "Block Builder", "下载").performClick();
			final DownloadRecord[] running = new DownloadRecord[1];
			AppHarness.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// Pending service starts are delivered on each poll, before the record and the
					// notification are read.
					AppHarness.deliverServiceStarts();
					running[0] = BrivoViaClientApplication.getInstance().getDbManager().findDownloadRecord(1003, "com.example.game03");
					return running[0] != null && running[0].state == 1 && DownloadDevice.notification("Block Builder 等待下载") != null;
				}
			}, 20000);

			final View root = main.getWindow().getDecorView();
			AppHarness.findText(root, "我的").performClick();
			AppHarness.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return itemView(root, "Block Builder") != null && itemView(root, "Sky Racer") != null;
				}
			}, 20000);

			// openMenu taps the item and returns the content of the popup it opens.
			TextView delete = (TextView) openMenu(root, "Block Builder").findViewById(R.id.textView_delete);
			assertEquals("删除", delete.getText().toString());
			delete.performClick();
			Fragment confirm = DownloadDevice.prompt(main);
			assertEquals("确定删除该下载任务?", ((TextView) confirm.getView().findViewById(R.id.tv_content)).getText().toString());
			// "complete" is told once the record and its files are gone
			final Boolean[] leftAtComplete = new Boolean[1];
			MessageReceiver complete = new MessageReceiver() {
				@Override
				public void onReceiveMessage(Message msg) {
					leftAtComplete[0] = DownloadDevice.recordState(1003, "com.example.game03") != -1
							|| new File(running[0].appDestPath + ".cfg").exists();
				}
			};
			MessagePump.getInstance().addListener(Message.Type.DELETE_DOWNLOAD_RECORD_COMPLETE, complete);
			// the pool's five threads wait a second, so the deletion can't outrun the message
			for (int i = 0; i < 5; i++) {
				TaskExecutor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							hold.await();
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
				});
			}
			// The confirmation is given while every pool thread is held.
			confirm.getView().findViewById(R.id.btn_confirm).performClick();
			// Each round advances the main looper by 100 ms and also sleeps 100 ms of real time,
			// so other threads run too; about one second in all.
			for (int i = 0; i < 10; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
			}
			// Freeing the pool lets the deletion run.
			hold.countDown();
			AppHarness.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// All four must hold together: item gone, notification gone, no record (state
					// -1) and the message received.
					return itemView(root, "Block Builder") == null && DownloadDevice.notification("Block Builder 等待下载") == null
							&& DownloadDevice.recordState(1003, "com.example.game03") == -1 && leftAtComplete[0] != null;
				}
			}, 20000);
			MessagePump.getInstance().removeListener(Message.Type.DELETE_DOWNLOAD_RECORD_COMPLETE, complete);
			assertFalse(leftAtComplete[0]);
			assertFalse(new File(running[0].appDestPath).exists());
			assertFalse(new File(running[0].appDestPath + ".cfg").exists());
			AppHarness.screenshot(main, "c7-deleted");

			// On the installed game, the same menu entry reads "卸载".
			TextView uninstall = (TextView) openMenu(root, "Sky Racer").findViewById(R.id.textView_delete);
			assertEquals("卸载", uninstall.getText().toString());
			uninstall.performClick();
			// the message pump's thread hands the uninstall to MainActivity
			Intent intent = AppHarness.waitForStartedActivity(main);
			assertEquals(Intent.ACTION_DELETE, intent.getAction());
			// The delete intent names the package through a package URI.
			assertEquals("package:com.example.game01", intent.getDataString());
			// Removing the package here should take the game off the list without any further step
			// by the test.
			DownloadDevice.uninstall("com.example.game01");
			AppHarness.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return itemView(root, "Sky Racer") == null;
				}
			}, 20000);
			assertNull(BrivoViaClientApplication.getInstance().getGameByPackage("com.example.game01"));
		} finally {
			// Releasing both latches and clearing the gate means no thread is left waiting after a
			// failed assertion; counting down an already released latch has no effect.
			server.packageGate = null;
			gate.countDown();
			hold.countDown();
		}
	}

	/** The item of the shown grid titled so, or null. */
	private static View itemView(View v, String title) {
		// Searches depth first. Only a shown AbsListView is matched, against its direct children,
		// so items of a hidden grid are never returned.
		if (v instanceof AbsListView && v.isShown()) {
			AbsListView grid = (AbsListView) v;
			for (int i = 0; i < grid.getChildCount(); i++) {
				if (AppHarness.findText(grid.getChildAt(i), title) != null) {
					return grid.getChildAt(i);
				}
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = itemView(((ViewGroup) v).getChildAt(i), title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the item, as a person opens its menu, and returns the menu. */
	private static View openMenu(View root, String title) {
		View item = itemView(root, title);
		AbsListView grid = (AbsListView) item.getParent();
		// The item id is passed as 0, and the position comes from the grid itself.
		grid.performItemClick(item, grid.getPositionForView(item), 0);
		// Idling the main looper lets the popup open before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}
}

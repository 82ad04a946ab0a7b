package cn.brivovia.gamemanagerhd.fragment.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.business.gift.GiftLocalDataHelper;
import cn.brivovia.gamemanagerhd.fragment.gift.SyncRecordPrefs;
import cn.brivovia.gamemanagerhd.pojo.MyGiftInfo;

/**
 * When the network returns, BackgroundService re-syncs the stored gifts with the server if the
 * last sync failed or is an hour old, and not otherwise.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class GiftDataSyncTest {

	/**
	 * This counts calls to the gift sync endpoint. It is compared with a count taken before the
	 * broadcast, because the request log may already hold earlier calls.
	 */
	private static int syncRequests() throws Exception {
		return Collections.frequency(AppHarness.server().requests, "/api/op.ka.basic.listByKaIds");
	}

	@Test
	public void theNetworkReturningResyncsStoredGiftsOnlyWhenDue() throws Exception {
		// This is called only for its side effect, before the service starts.
		AppHarness.server();
		AppHarness.startBackgroundService();
		MyGiftInfo stale = new MyGiftInfo();
		stale.giftId = 501;
		stale.gameId = 1001;
		stale.title = "Sky Racer starter pack";
		stale.property = "code";
		stale.code = "SKY-OLD";
		// The gift is stored as not expired. The sync is expected to turn this into 1, with an end
		// time in the future.
		stale.expired = 0;
		GiftLocalDataHelper.getInstance().addNewGiftInfo(stale);
		// A failed last sync makes the next network change due, whatever the time.
		SyncRecordPrefs.setSyncSucceed(false);
		int before = syncRequests();

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Nothing but the pending request may hold the sync task while it waits.
				System.gc();
				return SyncRecordPrefs.isSyncSucceed();
			}
		}, 30000);
		List<MyGiftInfo> gifts = GiftLocalDataHelper.getInstance().getAllMyGiftInfoList();
		assertEquals(1, gifts.get(0).expired);
		assertTrue(gifts.get(0).validTimeEnd > System.currentTimeMillis());
		assertEquals(before + 1, syncRequests());

		// Synced a moment ago: the next network change leaves the gifts alone.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// When nothing should happen there is no condition to wait for, so the test lets two
		// seconds pass, within the 5000 ms limit, and then checks the count.
		final long end = System.currentTimeMillis() + 2000;
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return System.currentTimeMillis() > end;
			}
		}, 5000);
		assertEquals(before + 1, syncRequests());
	}
}

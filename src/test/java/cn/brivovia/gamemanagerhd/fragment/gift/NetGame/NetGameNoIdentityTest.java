/*
 * Covers a device with no identity: no IMEI is set and the Wi-Fi MAC is made empty. The test
 * starts the app on an alink asking for the net-game zone's all-gifts target. It then checks that
 * the expected-games tab is chosen instead, and that the gift tab and type menu stay hidden.
 */
package cn.brivovia.gamemanagerhd.fragment.gift.NetGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;

/**
 * On a device with neither IMEI nor MAC the gift tab and its menu stay hidden, and a gift
 * zone asked for opens on the expected-games tab instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class NetGameNoIdentityTest {

	/**
	 * The Wi-Fi connection info reports an empty MAC address. Since this test sets no device id
	 * either, the device has no identity at all.
	 */
	@Before
	public void takeTheMacAway() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("");
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setConnectionInfo(info);
	}

	@Test
	public void withoutADeviceIdentityTheGiftZoneOpensOnExpectedGames() throws Exception {
		// The alink asks for the zone's all-gifts target, which the missing identity overrides.
		final MainActivity main = AppHarness.start("module=apppage&src=fragment&name=netgame&target=all_gift");
		final View root = main.getWindow().getDecorView();
		// Waits for the tabs to show along with an expected game's name, so the checks below read
		// a settled state.
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View tabs = main.findViewById(R.id.radio_group);
				return tabs != null && tabs.isShown() && AppHarness.findText(root, "Mystic Cards") != null;
			}
		}, 30000);
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.radio_group);
		// The expected-games tab is the one checked, while the gift tab and the type menu are both
		// hidden.
		assertEquals(R.id.checkBox00, tabs.getCheckedRadioButtonId());
		assertFalse(main.findViewById(R.id.checkBox01).isShown());
		assertFalse(main.findViewById(R.id.checkBox_chose_type).isShown());
	}
}

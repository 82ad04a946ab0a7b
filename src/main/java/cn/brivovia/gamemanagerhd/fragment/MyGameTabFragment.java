/*
 * Hosts four tab fragments behind a radio group and swaps them in one container, creating each on
 * first use from a tag-to-class map and hiding the one shown before. Views are bound in
 * onCreateView, but the map is filled in onActivityCreated, so showTab only works from then on. A
 * shared manage button changes text, tag and state with each tab. Message pump events leave gift
 * manage mode and update the upgrade count label, and back presses and pauses leave manage mode
 * first.
 */
package cn.brivovia.gamemanagerhd.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.fragment.MyGame.MyGameFragment;
import cn.brivovia.gamemanagerhd.fragment.MyGame.upgrade.UpgradeFragment;
import cn.brivovia.gamemanagerhd.fragment.gift.GiftManageButton;
import cn.brivovia.gamemanagerhd.fragment.gift.MyFollowFragment;
import cn.brivovia.gamemanagerhd.fragment.gift.MyGiftFragment;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;
import cn.brivovia.gamemanagerhd.util.CommonUtil;

import java.util.HashMap;
import java.util.Map;

public class MyGameTabFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, BackPressHandler, MessageReceiver {
	private RadioButton downloadTab, followedTab, giftTab, upgradeTab;
	/**
	 * Parallel to tabIds: index i in both arrays must name the same button, which
	 * updateTabTextSizes relies on.
	 */
	private RadioButton[] tabButtons;
	private int[] tabIds;
	private View rootView;
	private Fragment currentFragment;
	/**
	 * Keys are tag strings from resources; onCheckedChanged passes the RadioButton view tags to
	 * showTab, so those tags must equal these keys.
	 */
	private Map<String, Class<? extends Fragment>> tabClasses;
	private GiftManageButton manageButton;
	private MessagePump messageCenter;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.my_fragment, null);
		bindViews(rootView);
		messageCenter = MessagePump.getInstance();
		// Both listeners are removed in onDestroyView, so neither stays registered after the
		// view is gone.
		messageCenter.addListener(Message.Type.GIFT_CANCEL_MANAGER, this);
		messageCenter.addListener(Message.Type.UPDATE_UPGRADE_APP_COUNT, this);
		return rootView;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateTabPadding();
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tabClasses = new HashMap<String, Class<? extends Fragment>>();
		tabClasses.put(getActivity().getString(R.string.mine_tab_download_tag), MyGameFragment.class);
		tabClasses.put(getActivity().getString(R.string.mine_tab_like_tag), MyFollowFragment.class);
		tabClasses.put(getActivity().getString(R.string.mine_tab_gift_tag), MyGiftFragment.class);
		tabClasses.put(getActivity().getString(R.string.upgrade), UpgradeFragment.class);
		// The download tab is shown first, and only after the map above is filled, since
		// createTabFragment reads it.
		showTab(getActivity().getString(R.string.mine_tab_download_tag));
		manageButton.setVisibility(View.INVISIBLE);
	}

	public void onPause() {
		super.onPause();
		// Manage mode ends whenever the screen pauses, and the shown tab fragment is paused here
		// directly as well.
		exitManageMode();
		if (currentFragment != null) {
			currentFragment.onPause();
		}
	}

	private void bindViews(View rootView) {
		downloadTab = (RadioButton) rootView.findViewById(R.id.tab_my_download);
		followedTab = (RadioButton) rootView.findViewById(R.id.tab_my_followed);
		giftTab = (RadioButton) rootView.findViewById(R.id.tab_my_gift);
		upgradeTab = (RadioButton) rootView.findViewById(R.id.tab_my_upgrade);
		tabIds = new int[] { R.id.tab_my_download, R.id.tab_my_followed, R.id.tab_my_gift, R.id.tab_my_upgrade };
		tabButtons = new RadioButton[] { downloadTab, followedTab, giftTab, upgradeTab };

		// The gift tab is removed from the layout when CommonUtil reports no device identity; it
		// still stays in tabButtons.
		if (!CommonUtil.hasDeviceIdentity(getActivity())) {
			giftTab.setVisibility(View.GONE);
		}
		manageButton = (GiftManageButton) rootView.findViewById(R.id.btn_gift_manager);

		RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.radio_group);

		radioGroup.setOnCheckedChangeListener(this);
	}

	/**
	 * Re-reads the padding resource so it follows the current configuration; runs on configuration
	 * change and when the upgrade label gains a count.
	 */
	private void updateTabPadding() {
		for (RadioButton tabButton : tabButtons) {
			int padding = getResources().getDimensionPixelOffset(R.dimen.my_tab_padding);
			tabButton.setPadding(padding, 0, 0, 0);
		}
	}

	/**
	 * Reuses a fragment the manager already holds under the tag, otherwise creates and adds one;
	 * hiding does not pause a fragment, so the previous tab's onPause is called here by hand.
	 */
	public void showTab(String tag) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment tabFragment = fm.findFragmentByTag(tag);
		if (tabFragment == null) {
			tabFragment = createTabFragment(tag, null);
			if (tabFragment != null) {
				transaction.add(R.id.fragment_container, tabFragment, tag);
			}
		}

		if (currentFragment != null && currentFragment != tabFragment) {
			transaction.hide(currentFragment);
			currentFragment.onPause();
		}
		if (tabFragment != null) {
			transaction.show(tabFragment);
			currentFragment = tabFragment;
		}
		transaction.commit();
	}

	/**
	 * Returns null for a tag absent from the map; args become the new fragment's arguments.
	 */
	private Fragment createTabFragment(String tag, Bundle args) {
		Class<? extends Fragment> tabClass = tabClasses.get(tag);
		if (tabClass != null) {
			return Fragment.instantiate(getActivity(), tabClass.getName(), args);
		}
		return null;
	}

	/**
	 * Manage mode is detected by the button showing the complete text; leaving it restores the
	 * original text and broadcasts GIFT_CANCEL_MANAGER. Otherwise the current tab's own back
	 * handling decides. True means the press was consumed.
	 */
	private boolean exitManageMode() {
		if (manageButton != null) {
			if (manageButton.getText().equals(getResources().getString(R.string.mine_toggle_complete_text))) {
				// exit gift manage mode.
				manageButton.setText(manageButton.originalText);
				MessagePump.getInstance().post(Message.Type.GIFT_CANCEL_MANAGER, null);
				return true;
			} else if (currentFragment instanceof BackPressHandler) {
				return ((BackPressHandler) currentFragment).handleBackPress();
			}
		}
		return false;
	}

	public void onDestroyView() {
		MessagePump.getInstance().removeListener(Message.Type.GIFT_CANCEL_MANAGER, this);
		MessagePump.getInstance().removeListener(Message.Type.UPDATE_UPGRADE_APP_COUNT, this);
		super.onDestroyView();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * showTab gets each button's view tag, and the manage button takes the same tag; the download
	 * tab hides the button, the others set its text and state. Afterwards texts are resized and
	 * GIFT_CANCEL_MANAGER is posted, which reaches this fragment's own onReceiveMessage too, so
	 * switching tabs leaves manage mode.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.tab_my_download) {
			showTab((String) downloadTab.getTag());
			manageButton.setVisibility(View.INVISIBLE);
			manageButton.setTag(downloadTab.getTag());
		} else if (checkedId == R.id.tab_my_followed) {
			showTab((String) followedTab.getTag());
			manageButton.setTag(followedTab.getTag());
			manageButton.setText(manageButton.defaultText);
			manageButton.setTabFollowedCurrentState();
		} else if (checkedId == R.id.tab_my_gift) {
			showTab((String) giftTab.getTag());
			manageButton.setText(manageButton.originalText);
			manageButton.setTabGiftCurrentState();
			manageButton.setTag(giftTab.getTag());
		} else if (checkedId == R.id.tab_my_upgrade) {
			showTab((String) upgradeTab.getTag());
			manageButton.setTabUpgradeCurrentState();
			manageButton.setTag(upgradeTab.getTag());
			manageButton.setText(getString(R.string.games_upgrade_label_upgrade_all));
		}
		updateTabTextSizes(checkedId);
		MessagePump.getInstance().post(Message.Type.GIFT_CANCEL_MANAGER, null);
	}

	/**
	 * Set text sizes of tab buttons according to which one is checked.
	 */
	private void updateTabTextSizes(int checkedId) {
		Resources resources = getResources();
		// The checked tab gets title_text_size and the rest content_title_size; getDimension
		// already yields pixels, hence COMPLEX_UNIT_PX.
		for (int i = 0; i < tabIds.length; i++) {
			if (checkedId == tabIds[i]) {
				tabButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.title_text_size));
			} else {
				tabButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.content_title_size));
			}
		}
	}

	@Override
	public boolean handleBackPress() {
		return exitManageMode();
	}

	/**
	 * GIFT_CANCEL_MANAGER only restores the original button text when the complete text is
	 * showing. For UPDATE_UPGRADE_APP_COUNT a count of 3 shows the upgrade string followed by
	 * "(3)" and makes the upgrade button visible; 0 shows the bare string and hides it; a negative
	 * count changes neither, though the button state is still reapplied.
	 */
	@Override
	public void onReceiveMessage(Message message) {
		switch (message.type) {
		case GIFT_CANCEL_MANAGER:
			if (manageButton.getText().equals(getResources().getString(R.string.mine_toggle_complete_text))) {
				manageButton.setText(manageButton.originalText);
			}
			break;
		case UPDATE_UPGRADE_APP_COUNT:
			// The message data must be a non-null Integer, or unboxing throws.
			int count = (Integer) message.data;
			if (count == 0) {
				manageButton.upgradeVisibility = View.INVISIBLE;
				upgradeTab.setText(getString(R.string.upgrade));
			} else if (count > 0) {
				manageButton.upgradeVisibility = View.VISIBLE;
				upgradeTab.setText(getString(R.string.upgrade) + String.format("(%d)", (Integer) message.data));
				updateTabPadding();
			}
			manageButton.setTabUpgradeCurrentState();
			break;
		default:
			break;
		}
	}
}

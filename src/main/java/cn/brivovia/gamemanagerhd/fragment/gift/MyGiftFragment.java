/*
 * Shows the "my gifts" grid and keeps it in step with locally stored gift data. onCreate
 * subscribes to the sync-succeeded message and the gift data observers. onCreateView builds the
 * grid and its GiftAdapter and finds the manage button in the hosting activity. onActivityCreated
 * wires the adapter, loads gifts from local storage and starts a server sync. Every sync message
 * and every data change, add or remove reloads the full list through LoadGiftGamesTask, whose
 * callback also toggles the empty view and the manage button.
 */
package cn.brivovia.gamemanagerhd.fragment.gift;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.gift.GiftDataObserver;
import cn.brivovia.gamemanagerhd.business.gift.GiftLocalDataHelper;
import cn.brivovia.gamemanagerhd.fragment.util.GiftDataSyncTask;
import cn.brivovia.gamemanagerhd.fragment.util.LoadGiftGamesTask;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;
import cn.brivovia.gamemanagerhd.pojo.MyGiftInfo;
import cn.brivovia.gamemanagerhd.ui.RotatableGridView;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;

import java.util.List;

/**
 * 
 * 我的礼包列表.
 */
public class MyGiftFragment extends NoResultFragment implements GiftDataObserver, MessageReceiver {
	private String TAG = "MyGiftFragment";
	
	private MessagePump messageCenter;
	private GiftAdapter adapter;
	private RotatableGridView gridView;
	private GiftManageButton manageButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 监听消息
		messageCenter = MessagePump.getInstance();
		// 礼包数据同步成功
		messageCenter.addListener(Message.Type.SYNC_GAME_GIFT_DATA_SUCCEED, this);
		// 监听礼包数据的变化
		GiftLocalDataHelper.getInstance().setBookGiftDataObserver(this);
		GiftLocalDataHelper.getInstance().setGiftDataObserver(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.container = (ViewGroup) inflater.inflate(R.layout.my_gift_fragment, null);
		gridView = (RotatableGridView) this.container.findViewById(R.id.gift_grid_view);

		// The button is looked up in the activity, not in this fragment's layout, so the hosting
		// activity must contain it.
		manageButton = (GiftManageButton) getActivity().findViewById(R.id.btn_gift_manager);

		adapter = new GiftAdapter(getActivity());
		gridView.setAdapter(adapter);
		return this.container;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must run after onCreateView, because that is where the adapter is created.
		bindAdapter(adapter);
		loadGifts();
		syncGifts();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void updateManageButton() {
		if (adapter.getCount() > 0) {
			manageButton.setVisibility(View.VISIBLE);
		} else {
			manageButton.setVisibility(View.GONE);
		}
		// Also records the chosen visibility in the button's giftVisibility field.
		manageButton.giftVisibility = manageButton.getVisibility();
	}

	@Override
	public void onDestroy() {
		// Unregisters from the pump before destruction so that later sync messages do not reach
		// this fragment.
		messageCenter.removeListener(Message.Type.SYNC_GAME_GIFT_DATA_SUCCEED, this);
		super.onDestroy();
	}

	private void bindAdapter(GiftAdapter aAdapter) {
		aAdapter.setImageLoader(new ImageAsyncLoader(getActivity()));
		aAdapter.setFragmentManager(getFragmentManager());
	}

	private void loadGifts() {
		new LoadGiftGamesTask() {
			@Override
			public void onGiftsLoaded(List<MyGiftInfo> gifts) {
				// The load can finish after the fragment has left its activity; the callback then
				// returns early, because getString and the views below need an attached fragment.
				if (isAdded() == false) {
					return;
				}
				// A null or empty result shows the empty view, and setGifts still runs, so the
				// adapter count drops to 0 and the manage button is hidden.
				if (gifts != null && gifts.size() > 0) {
					removeEmptyView(container);
				} else {
					emptyView = showEmptyView(container, R.drawable.no_gift, getString(R.string.my_gift_no_data_title),
							getString(R.string.my_gift_no_data_summary));
				}
				adapter.setGifts(gifts);
				updateManageButton();
			}
		}.execute();
	}

	/**
	 * 同步游戏礼包数据
	 */
	private void syncGifts() {
		// Runs independently of loadGifts; its success message arrives through onReceiveMessage
		// and triggers another reload.
		new GiftDataSyncTask().execute();
	}

	@Override
	public void onReceiveMessage(Message msg) {
		// Reloads for any message received, although only the sync-succeeded type is registered
		// here.
		loadGifts();
	}

	@Override
	public void onDataChange(long... currGiftIds) {
		loadGifts();
	}

	@Override
	public void onDataAdd(long... currGiftIds) {
		loadGifts();
	}

	@Override
	public void onDataRemove(long... currGiftIds) {
		loadGifts();
	}
}

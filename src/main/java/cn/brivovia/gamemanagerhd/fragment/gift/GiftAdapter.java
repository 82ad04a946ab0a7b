/*
 * Fills a grid with the user's gifts and switches every cell between a normal mode and a managing
 * mode. setGifts replaces the list and refreshes the grid. getView reuses cells through a
 * ViewHolder stored in the view tag and binds one MyGiftInfo per cell. The isManaging flag is
 * driven by three MessagePump messages registered in the constructor: one turns managing on, while
 * completion and cancel turn it off. Each of these messages forces a full rebind. In managing
 * mode, cells show a delete button that removes the gift through GiftLocalDataHelper and refreshes
 * the grid if the removal reports success.
 */
package cn.brivovia.gamemanagerhd.fragment.gift;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.gift.GiftLocalDataHelper;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;
import cn.brivovia.gamemanagerhd.pojo.MyGiftInfo;
import cn.brivovia.gamemanagerhd.util.CommonUtil;

import java.util.List;

/**
 * 我的礼包列表的adapter
 *
 */

public class GiftAdapter extends GiftBaseAdapter implements MessageReceiver {
	/**
	 * Null until setGifts is called; getCount reports 0 in that case.
	 */
	private List<MyGiftInfo> gifts;
	private LayoutInflater inflater;
	private Resources resources;
	/**
	 * Read only in bindView and changed only by onReceiveMessage, which rebinds every visible cell
	 * after each change.
	 */
	private boolean isManaging = false;
	
	public GiftAdapter(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
		resources = context.getResources();
		//注册消息
		MessagePump message = MessagePump.getInstance();
		// The adapter registers itself with the shared pump for exactly the three types handled in
		// onReceiveMessage.
		message.addListener(Message.Type.GIFT_LOCAL_COMPLETE, this);
		message.addListener(Message.Type.GIFT_LOCAL_MANAGER, this);
		message.addListener(Message.Type.GIFT_CANCEL_MANAGER, this);
	}
	
	public void setGifts(List<MyGiftInfo> gifts) {
		this.gifts = gifts;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return gifts == null ? 0 : gifts.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		// Child lookups happen once per newly inflated cell; recycled cells get their holder back
		// from the tag instead.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.my_gift_game_item, null);
			viewHolder = new ViewHolder();
			viewHolder.headLayout = (RelativeLayout) convertView.findViewById(R.id.head);
			viewHolder.logoView = (ImageView) convertView.findViewById(R.id.iv_game_logo);
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_gift_title);
			viewHolder.typeView = (TextView) convertView.findViewById(R.id.tv_gift_type);
			viewHolder.validityView = (TextView) convertView.findViewById(R.id.tv_validate);
			viewHolder.codeLayout = (LinearLayout) convertView.findViewById(R.id.layout_activation_code);
			viewHolder.bookButton = (BookGiftButton) convertView.findViewById(R.id.btn_gift_business);
			viewHolder.codeView = (TextView) convertView.findViewById(R.id.tv_code);
			viewHolder.copyButton = (Button) convertView.findViewById(R.id.btn_copy);
			viewHolder.deleteButton = (ImageButton) convertView.findViewById(R.id.delete_gift);
			viewHolder.gridLine = convertView.findViewById(R.id.grid_line_right);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		//grid的列数
		numColumns = ((GridView) parent).getNumColumns();
		if (gifts != null) {
			final MyGiftInfo gift = gifts.get(position);
			bindView(viewHolder, gift, position);
		}
		return convertView;
	}

	private void bindView(final ViewHolder viewHolder, final MyGiftInfo info, final int position) {
		// 设置图标
		loadImage(info.iconUrl, viewHolder.logoView);
		// 设置标题
		viewHolder.titleView.setText(info.title);
		// 设置礼包状态提示
		bindStatus(viewHolder.typeView, info);
		// 设置礼包内容
		if (info.bookType == 1) {
			bindBookStatus(info, viewHolder);
		} else {
			bindValidity(info, viewHolder);
		}

		// The listener is replaced on every bind so that a recycled cell opens the detail of the
		// gift it currently shows, not of an earlier one.
		viewHolder.headLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GiftDetailFragment.newBuilder().setGiftInfo(info).buildAndShow(fragmentManager);
			}
		});
		// 管理状态或者非管理状态下的禁用属性
		if (isManaging) {
			// In managing mode, taps on the header, copy and book controls are disabled, leaving
			// only delete active.
			viewHolder.headLayout.setEnabled(false);
			viewHolder.copyButton.setEnabled(false);
			viewHolder.bookButton.setEnabled(false);

			viewHolder.deleteButton.setVisibility(View.VISIBLE);
			viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean ret = GiftLocalDataHelper.getInstance().deleteMyGiftInfoById(info);
					// The grid is refreshed only when the helper reports that the deletion
					// succeeded.
					if (ret == true) {
						notifyDataSetChanged();
					}

				}
			});

		} else {
			viewHolder.headLayout.setEnabled(true);
			viewHolder.copyButton.setEnabled(true);

			viewHolder.deleteButton.setVisibility(View.GONE);
		}
		// grid右侧的分割线
		if ((position + 1) % numColumns == 0) {
			viewHolder.gridLine.setVisibility(View.GONE);
		} else {
			viewHolder.gridLine.setVisibility(View.VISIBLE);
		}
	}
	
	private void bindValidity(MyGiftInfo gift, ViewHolder viewHolder) {
		// An expired value of 0 shows the invalid text; any other value shows the exchange period
		// from validTimeBegin to validTimeEnd.
		if (gift.expired == 0) {
			viewHolder.validityView.setText(resources.getString(R.string.gift_status_invalid));
		} else {
			String formatBegin = CommonUtil.formatDateTime(gift.validTimeBegin);
			String formatTimeEnd = CommonUtil.formatDateTime(gift.validTimeEnd);
			viewHolder.validityView.setText("兑换期：" + formatBegin + "至 " + formatTimeEnd);
		}
		bindStatus(viewHolder.typeView, gift);
		bindCodeState(gift, viewHolder);
	}
	
	private void bindStatus(TextView status, MyGiftInfo gift) {
		// bookType is checked first, so a booking gift is labelled as bookable even if its
		// pickupType is 1.
		if (gift.bookType == 1) {
			status.setText(resources.getString(R.string.gift_status_book_available));
			status.setBackgroundResource(R.drawable.blue_shape);
		} else if (gift.pickupType == 1) {
			status.setText(resources.getString(R.string.gift_status_dredge_available));
			status.setBackgroundResource(R.drawable.orange_shape);
		} else {
			status.setText(resources.getString(R.string.gift_status_get_available));
			status.setBackgroundResource(R.drawable.green_shape);
		}
	}
	
	private void bindBookStatus(MyGiftInfo gift, ViewHolder viewHolder) {
		viewHolder.codeLayout.setVisibility(View.GONE);
		viewHolder.bookButton.setVisibility(View.VISIBLE);
		// Sets the button text first, because the prompt choice below compares against that text.
		viewHolder.bookButton.setTextByState(gift);

		if (gift.expired == 0) {
			viewHolder.validityView.setText(resources.getString(R.string.gift_status_invalid));
		} else if (viewHolder.bookButton.getText().equals(resources.getString(R.string.gift_status_get_available))) {
			viewHolder.validityView.setText(resources.getString(R.string.gift_status_book_prompt_sending));
		} else {
			viewHolder.validityView.setText(resources.getString(R.string.gift_status_book_prompt_text));
		}
	}
	
	private void bindCodeState(final MyGiftInfo gift, ViewHolder viewHolder) {
		final int codeSize = gift.codePairs == null ? 0 : gift.codePairs.size();
		// With null or one code pair, codeSize is 0 or 1 and the cell shows a single
		// "property:code" row with a copy button; with two or more pairs, the book button is shown
		// instead.
		if (codeSize < 2) {
			viewHolder.bookButton.setVisibility(View.GONE);
			viewHolder.codeLayout.setVisibility(View.VISIBLE);
			String codeStr = gift.property + ":" + gift.code;
			viewHolder.codeView.setText(codeStr);
			viewHolder.copyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Copies only the code, not the property prefix shown in the row.
					GiftDialogHelper.copyToClipboard(gift.code);
				}
			});
		} else {
			viewHolder.bookButton.setVisibility(View.VISIBLE);
			viewHolder.codeLayout.setVisibility(View.GONE);
			viewHolder.bookButton.setTextByState(gift);
		}
	}

	final class ViewHolder {
		ImageView logoView;
		TextView titleView;
		TextView typeView;
		TextView validityView;
		LinearLayout codeLayout;
		BookGiftButton bookButton;
		TextView codeView;
		Button copyButton;
		ImageButton deleteButton;
		RelativeLayout headLayout;
		View gridLine;
	}

	@Override
	public void onReceiveMessage(Message message) {
		// Each handled type sets the flag and refreshes, so every visible cell switches mode at
		// once.
		switch (message.type) {
		case GIFT_LOCAL_MANAGER:
			isManaging = true;
			notifyDataSetChanged();
			break;
		case GIFT_LOCAL_COMPLETE:
			isManaging = false;
			notifyDataSetChanged();
			break;
		case GIFT_CANCEL_MANAGER:
			isManaging = false;
			notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
}

/*
 * Renders one gift list row: logo, name, summary taken from the gift's HTML body, a status line
 * with an optional percent bar, and an action button. Two values drive the row: status, read from
 * the item's status field, and state, a client-side value that GiftStatusManager delivers through
 * onStatusChanged for the row's sceneId. updateStatusText and updateActionButton both let some
 * positive states take precedence and otherwise fall back to status. Tapping the button disables
 * it before the listener's onItemClick runs, and it stays so until a bind or setState redraws it.
 */
package cn.brivovia.gamemanagerhd.fragment.gift;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.util.TextFormatter;
import cn.brivovia.gamemanagerhd.fragment.widget.GameItemListener;

/**
 * 礼包列表项
 */
public class GiftPromptItemView extends RelativeLayout implements View.OnClickListener, GiftStatusManager.StatusListener {
	private ImageView logoImage;
	private TextView titleView;
	private TextView statusView;
	private TextView summaryView;
	private Button actionButton;
	private ProgressBar progressBar;
	private GameItem gameItem;

	/**
	 * 0 after each bind, meaning no client-side state; setState replaces it.
	 */
	private int state;
	/**
	 * Usually the item's status field, but setState may set it to 32.
	 */
	private int status;

	/**
	 * Key used to register with the manager and to filter its notifications.
	 */
	private long sceneId;

	private GiftStatusManager stateManager;

	private GameItemListener actionListener;

	public void setGiftViewStateManager(GiftStatusManager stateManager) {
		this.stateManager = stateManager;
	}

	public ImageView getLogoImageView() {
		return logoImage;
	}

	public GiftPromptItemView(Context context) {
		super(context);
		initViews();
	}

	public GiftPromptItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public GiftPromptItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	private void initViews() {
		inflate(getContext(), R.layout.gift_prompt_item, this);
		setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);

		Resources res = getResources();
		int padH = res.getDimensionPixelOffset(R.dimen.item_padding_horizontal);
		int padV = res.getDimensionPixelOffset(R.dimen.item_padding_vertical);
		setPadding(padH, padV, padH, padV);
		setMinimumHeight(res.getDimensionPixelSize(R.dimen.item_min_height));
		setMinimumWidth(res.getDimensionPixelSize(R.dimen.item_min_width));

		logoImage = (ImageView) findViewById(R.id.logoImage);
		titleView = (TextView) findViewById(R.id.title);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// A max of 100 lets updateStatusText set the remaining percentage directly.
		progressBar.setMax(100);
		progressBar.setProgress(0);
		statusView = (TextView) findViewById(R.id.status);
		summaryView = (TextView) findViewById(R.id.summary);

		actionButton = (Button) findViewById(R.id.button);
		actionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling on tap blocks repeat taps while the listener handles the action; the
				// current status is passed along.
				actionButton.setBackgroundResource(R.drawable.btn_bg_default_selector);
				actionButton.setTextColor(getResources().getColor(R.color.btn_text_color_inverse));
				actionButton.setEnabled(false);

				if (actionListener != null) {
					actionListener.onItemClick(GiftPromptItemView.this, v, gameItem, status, null);
				}
			}
		});
	}

	public void setOnActionClickListener(GameItemListener listener) {
		actionListener = listener;
		if (listener != null) {
			setOnClickListener(this);
		}
	}

	/**
	 * Rebinding unregisters the previous sceneId first, so a reused row stops following the old
	 * gift.
	 */
	public void bindItem(GameItem item) {
		if (gameItem != null) {
			unbindItem();
		}

		gameItem = item;
		if (item != null) {
			sceneId = gameItem.getLongValue("sceneId");

			String name = item.getStringValue("name");
			titleView.setText(name);

			CharSequence summary = buildSummary(item);
			// A missing body gives a null summary, which clears the text.
			summaryView.setText(summary);
			summaryView.setVisibility(View.VISIBLE);
			status = item.getIntValue("status");
			// State is reset so a reused row does not carry the previous gift's client-side state.
			state = 0;

			// The manager tells the new state at once, and with it the button and status text;
			// without one they are shown for the reset state here.
			if (stateManager != null) {
				stateManager.registerListener(sceneId, this);
			} else {
				updateActionButton();
				updateStatusText();
			}
		}
	}

	public void setState(int giftFollowState) {
		if (gameItem != null) {
			// The test reads the state from before this call, since the new one is stored only
			// afterwards. If the previous state was 512 and the item's sole field is 1, status
			// becomes 32 and is written back into the item, so later reads of that item see 32
			// too; otherwise status is reloaded from the item.
			if (state == 512 && gameItem.getIntValue("sole") == 1) {
				gameItem.getValueMap().put("status", 32);
				status = 32;
			} else {
				status = gameItem.getIntValue("status");
			}

			state = giftFollowState;
			updateActionButton();
			updateStatusText();
		}
	}

	private void updateStatusText() {
		CharSequence statusText = null;
		// Only 256, 512 and 768 are handled here; other positive states fall through to the status
		// switch.
		if (state > 0) {
			// 客户端特殊处理
			switch (state) {
				// 预约成功
				case 256:
					progressBar.setVisibility(View.GONE);
					statusText = getContext().getText(
							R.string.gift_msg_tip_book_success);
					break;
				// 领号成功
				case 512:
					progressBar.setVisibility(View.GONE);
					statusText = getContext().getText(
							R.string.gift_msg_tip_get_success);
					break;
				// 已点兑
				case 768:
					progressBar.setVisibility(View.GONE);
					// Each pass through this branch adds one to the item's taoCount and writes it
					// back, so the status 40 text later shows the raised count.
					int taoCount = gameItem.getIntValue("taoCount") + 1;
					gameItem.getValueMap().put("taoCount", taoCount);
					statusText = getContext().getString(
							R.string.gift_pattern_tip_dredge_count, taoCount);
					break;
			}
		}

		// Status values not listed leave the text null, which clears it, and keep the bar's
		// previous visibility.
		if (statusText == null) {
			switch (status) {
				// 可预约
				case 1:
					progressBar.setVisibility(View.GONE);
					statusText = getContext().getText(
							R.string.gift_msg_tip_book_prepare);
					break;
				// 预约人数
				case 10:
				case 21:
					progressBar.setVisibility(View.GONE);
					int bookCount = gameItem.getIntValue("bookCount");
					statusText = getContext().getString(
							R.string.gift_pattern_tip_book_count, bookCount);
					break;
				// 暂停预约
				case 11:
					progressBar.setVisibility(View.GONE);
					statusText = getContext().getText(
							R.string.gift_msg_tip_book_stop);
					break;
				// 结束预约
				case 20:
					progressBar.setVisibility(View.GONE);
					statusText = getContext().getString(
							R.string.gift_msg_tip_book_end);
					break;
				// 预约成功
				case 25:
					progressBar.setVisibility(View.GONE);
					statusText = getContext().getText(
							R.string.gift_msg_tip_book_success);
					break;
				// 可以领号
				case 30:
				case 32:
					progressBar.setVisibility(View.VISIBLE);
					int assignedCount = gameItem.getIntValue("assignedCount");
					int totalCount = gameItem.getIntValue("totalCount");
					// Remaining share in whole percent, truncated: 200 total with 50 assigned
					// gives 150 * 100 / 200 = 75; a zero total gives 0 instead of dividing by
					// zero.
					int remain = totalCount > 0 ? (totalCount - assignedCount) * 100 / totalCount : 0;
					progressBar.setProgress(remain);
					statusText = getContext().getString(
							R.string.gift_pattern_tip_left_percent, remain);
					break;
				case 31:
					progressBar.setVisibility(View.GONE);
					statusText = getContext().getString(
							R.string.gift_msg_tip_book_end);
					break;
				// 可以点兑
				case 40:
					progressBar.setVisibility(View.GONE);
					int dredgeCount = gameItem.getIntValue("taoCount");
					statusText = getContext().getString(
							R.string.gift_pattern_tip_dredge_count, dredgeCount);
					break;
				// 点兑准备
				case 35:
					progressBar.setVisibility(View.GONE);
					statusText = getContext().getString(
							R.string.gift_msg_tip_dredge_prepare);
					break;
				// 结束点兑
				case 41:
					progressBar.setVisibility(View.GONE);
					statusText = getContext().getString(
							R.string.gift_msg_tip_dredge_end);
					break;
				// 已失效
				case 50:
					progressBar.setVisibility(View.GONE);
					statusText = getContext().getString(
							R.string.gift_msg_tip_gift_expired);
					break;
			}
		}

		statusView.setText(statusText);
	}

	private void updateActionButton() {
		// A positive state disables the button with the state's label. The exceptions are 768,
		// 1792, and 512 on an item whose sole field is 0, where the status decides as it does for
		// state 0. For example, state 512 with sole 1 shows a disabled state label, while with
		// sole 0 it shows the status-based button.
		if (state > 0 && state != 768 && state != 1792 &&
                !(state == 512 && gameItem.getIntValue("sole") == 0)) {
			String tagText = TextFormatter.getGiftStatusText(getContext(), state);
			actionButton.setBackgroundResource(R.drawable.btn_bg_default_selector);
			actionButton.setTextColor(getResources().getColor(R.color.btn_text_color_inverse));
			actionButton.setEnabled(false);
			actionButton.setText(tagText);
		} else {
			String tagText = TextFormatter.getGiftStatusText(getContext(), status);

			// Only these four statuses give an enabled primary button; every other status disables
			// it.
			switch (status) {
				case 10:
				case 21:
				case 30:
				case 40:
					actionButton.setBackgroundResource(R.drawable.btn_bg_primary_selector);
					actionButton.setTextColor(getResources().getColor(R.color.btn_text_color));
					actionButton.setEnabled(true);
					break;
				default:
					actionButton.setBackgroundResource(R.drawable.btn_bg_default_selector);
					actionButton.setTextColor(getResources().getColor(R.color.btn_text_color_inverse));
					actionButton.setEnabled(false);
					break;
			}
			actionButton.setText(tagText);
		}
	}

	private String buildSummary(GameItem item) {
		String body = item.getStringValue("body");
		// The HTML is reduced to plain text, newlines become spaces and the ends are trimmed.
		return body == null ? null : Html.fromHtml(body).toString().replace('\n', ' ').trim();
	}

	/**
	 * Called only from bindItem, so the last bound gift stays registered with the manager.
	 */
	private void unbindItem() {
		if (stateManager != null) {
			stateManager.unregisterListener(sceneId, this);
		}
	}

	@Override
	public void onClick(View v) {
		if (actionListener != null) {
			actionListener.onItemAction(v, gameItem);
		}
	}

	@Override
	public void onStatusChanged(long sceneId, int status) {
		// Notifications for other gifts are ignored.
		if (sceneId == this.sceneId) {
			setState(status);
		}
	}

}

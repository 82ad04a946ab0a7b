/*
 * Lets the user add a comment before a share is posted, showing the game name, its picture and a
 * counter of characters left. Confirm appends the formatted game link to the typed text, sets it
 * on ShareParams and calls postShare on the channel; cancel or back recycles the picture instead.
 * Each button and back close through dismiss, which also finishes the owning Activity when it is a
 * CropperActivity.
 */
package cn.brivovia.gamemanagerhd.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.fragment.OrientationLockDialog;
import cn.brivovia.gamemanagerhd.share.core.ShareChannel;
import cn.brivovia.gamemanagerhd.share.core.ShareParams;
import cn.brivovia.gamemanagerhd.share.screenshot.view.CropperActivity;
import cn.brivovia.gamemanagerhd.util.MediaUtils;

public class ShareEditDialog extends OrientationLockDialog implements TextWatcher, View.OnClickListener
{
	private EditText contentInput;
	private TextView countView;
	private int gameId;
	private String gameName;
	private ShareChannel shareHandler;
	private ShareParams shareContent;

	public ShareEditDialog(Context context, ShareParams shareContent, ShareChannel shareHandler)
	{
		super(context);

		// The game id must be a decimal integer string; ShareDialog fills it with String.valueOf,
		// so it parses back.
		this.gameId = Integer.parseInt(shareContent.getGameId());
		this.gameName = shareContent.getGameName();
		this.shareHandler = shareHandler;
		this.shareContent = shareContent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// 去掉窗口标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_edit_dialog);
		// Not cancelable, so Dialog's own back handling does nothing and onBackPressed closes the
		// dialog itself.
		setCancelable(false);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		initViews();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		if (shareContent != null)
		{
			shareContent.recyclePicture();
		}
		this.dismiss();
	}

	@Override
	public void dismiss()
	{
		super.dismiss();

		// The owner is the Activity given as context when the dialog was built from one.
		Activity owner = getOwnerActivity();
		if (owner instanceof CropperActivity)
		{
			owner.finish();
		}
	}

	private void initViews()
	{
		ImageView iconView = (ImageView) findViewById(R.id.icon);
		TextView nameView = (TextView) findViewById(R.id.name);
		TextView contentView = (TextView) findViewById(R.id.content);

		nameView.setText(gameName);
		contentView.setText(getContext().getString(R.string.share_tip_summery));

		BitmapDrawable bd = new BitmapDrawable(getContext().getResources(), shareContent.getPicture());
		iconView.setBackgroundDrawable(bd);

		contentInput = (EditText) findViewById(R.id.editText);
		contentInput.addTextChangedListener(this);

		countView = (TextView) findViewById(R.id.count);

		findViewById(R.id.btn_confirm).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{

		switch (v.getId())
		{

		case R.id.btn_confirm:
			// The picture is not recycled on confirm; it stays in shareContent for postShare.
			submitShare();
			dismiss();
			break;

		case R.id.btn_cancel:
			if (shareContent != null)
			{
				shareContent.recyclePicture();
			}
			this.dismiss();
			break;

		default:
			break;
		}
	}

	private void submitShare()
	{
		shareContent.setText(buildShareText());

		shareHandler.postShare(shareContent, null);
	}

	private String buildShareText()
	{
		String downloadUrl = MediaUtils.buildGameUrl(gameId);
		String shareUrl = String.format(getContext().getString(R.string.share_game_content), gameName,
				downloadUrl);

		// E.g. input "Fun" gives "Fun " followed by the formatted share string.
		String shareText = new StringBuffer(contentInput.getText()).append(" ").append(shareUrl).toString();
		return shareText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{

	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Typing 95 characters gives 80 - 95 = -15, clamped to 0, so the counter reads "0/80"; the
		// text itself is not cut.
		int totalCount = 140 - 60;
		int count = totalCount - s.length();
		if (count < 0)
		{
			count = 0;
		}

		countView.setText(count + "/" + totalCount);
	}

}

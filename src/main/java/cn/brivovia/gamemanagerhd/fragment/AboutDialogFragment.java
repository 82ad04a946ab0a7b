/*
 * Shows the About dialog as a frameless fragment with a fixed title and a version line such as
 * "v1.2 Build 34", built from the package version name and the build string resource. The dialog
 * has a close button and a button that opens the URL from the official_weibo_account string
 * resource. showAboutDialog is the entry point. It removes any fragment already registered under
 * the same tag, adds the transaction to the back stack and shows this fragment in that
 * transaction.
 */
package cn.brivovia.gamemanagerhd.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.util.PackageUtil;

public class AboutDialogFragment extends OrientationAwareFragment implements View.OnClickListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(STYLE_NO_FRAME, R.style.CustomDialog_NoFrame_NoInput);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.about_dialog_fragment, null);
		v.findViewById(R.id.btn_finish).setOnClickListener(this);
		v.findViewById(R.id.weibo).setOnClickListener(this);
		
		TextView tv = (TextView) v.findViewById(R.id.tv_title);
		tv.setText("关于");
		
		tv = (TextView) v.findViewById(R.id.tv_versionname);
		tv.setText("v" + PackageUtil.getVersionName(getActivity()) + " Build " + getString(R.string.build));
		return v;
	}
	
	@Override
	public void onClick(View view) {
		Intent intent = null;
		switch (view.getId()) {
		
		case R.id.btn_finish:
			dismiss();
			break;
		case R.id.weibo:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.official_weibo_account)));
			startActivity(intent);
			// The statistic is recorded only after startActivity returns; if no app can handle the
			// link, startActivity throws and nothing is recorded.
			Statistics.recordWithArgs("btn_sinaweibo", "gd_gy");
			break;
		default:
			break;
		}
	}
	
	public void showAboutDialog(FragmentManager fm) {
		if (fm == null) {
			return;
		}
		FragmentTransaction ft = fm.beginTransaction();

		Fragment prev = fm.findFragmentByTag("AboutDialogFragment");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		this.show(ft, "AboutDialogFragment");
	}
}

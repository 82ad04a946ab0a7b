/*
 * A frameless dialog that shows an update description and one of two buttons. The update-now
 * button notifies the registered listener, and the continue button only closes the dialog. The
 * caller creates it with newInstance, puts "desc" and "btn_style" into its arguments, optionally
 * sets a listener, then calls showUpdateDialog.
 */
package cn.brivovia.gamemanagerhd.fragment;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.brivovia.gamemanagerhd.R;

public class UpdateDialogFragment extends DialogFragment implements View.OnClickListener{
	
	private UpdateListener listener;
	
	public void setListener(UpdateListener listener) {
		this.listener = listener;
	}
	
	public static UpdateDialogFragment newInstance() {
		UpdateDialogFragment fragment = new UpdateDialogFragment();

		Bundle args = new Bundle();
		// The bundle starts empty, and the caller must fill it before the view is created, since
		// onCreateView reads both keys from it.
		fragment.setArguments(args);

		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(STYLE_NO_FRAME, R.style.CustomDialog_NoFrame_NoInput);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.update_dialog_fragment, null);
		
		EditText text = (EditText) v.findViewById(R.id.content);        //版本更新日志
		Button  updatebtn = (Button) v.findViewById(R.id.btn_update); //立即更新按钮
		Button  confirmbtn = (Button) v.findViewById(R.id.btn_confirm);//继续使用按钮
		
		
		
		Bundle bundle = this.getArguments();
		// A missing key reads as 0. The value 1 shows and wires the update button, 2 the continue
		// button, and any other value wires neither.
		int bottom_style = bundle.getInt("btn_style");
		
		text.setText(bundle.getString("desc"));
		
		if (bottom_style == 1) {
			updatebtn.setVisibility(View.VISIBLE);
			updatebtn.setOnClickListener(this);
		} else if (bottom_style == 2) {
			confirmbtn.setVisibility(View.VISIBLE);
			confirmbtn.setOnClickListener(this);
		}
		
		return v;
	}
	
	
	
	public void showUpdateDialog(FragmentManager fm) {
		if (fm == null) {
			return;
		}
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("UpdateDialogFragment");
		if (prev != null) {
			ft.remove(prev);
		}
		// Removing a previous instance and adding to the back stack happen in the same transaction
		// that show commits.
		ft.addToBackStack("dialog");
		show(ft, "UpdateDialogFragment");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		
		//使用原版本
		case R.id.btn_confirm:
			dismiss();
			break;
			
		//立即更新
		case R.id.btn_update:
			// The listener is optional; without one, the update button only closes the dialog.
			if (listener != null) {
				listener.onUpdate();
			}
			dismiss();
			break;

		default:
			break;
		}
	}
	
	public interface UpdateListener {
		void onUpdate();
	}
}

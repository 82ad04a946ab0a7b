/*
 * A fragment that shows a report form with ten reason checkboxes and two buttons. The view is
 * inflated in the constructor and returned unchanged from onCreateView. Both buttons go to the
 * caller's listener, which reads the checked reasons through getSelectedReasons and closes the
 * form with resetAndDismiss. The checkbox fields exist only on instances built with the
 * two-argument constructor.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.fragment.OrientationAwareFragment;

public class ReportDialog extends OrientationAwareFragment {

    private TextView titleView;

    private CheckBox checkReason1;
    private CheckBox checkReason2;
    private CheckBox checkReason3;
    private CheckBox checkReason4;
    private CheckBox checkReason5;
    private CheckBox checkReason6;
    private CheckBox checkReason7;
    private CheckBox checkReason8;
    private CheckBox checkReason9;
    private CheckBox checkReason10;

    private View contentView;

    public ReportDialog(Activity activity, View.OnClickListener l) {
        // Inflated at construction so the checkbox fields are set before the fragment is added.
        contentView = LayoutInflater.from(activity).inflate(R.layout.report_message_box, null);
        initViews(l);
    }

    /**
     * The copy the system makes when it restores a screen has no view or listener, so it shows no
     * dialog.
     */
    public ReportDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.CustomDialog_NoFrame_NoInput);
        // Without a view the fragment does not show as a dialog.
        setShowsDialog(contentView != null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the view built in the constructor as is; on the no-arg path this is null.
        return contentView;
    }

    /**
     * 显示举报对话框
     */
    public void showDialog() {
        // Always shows on MainActivity's fragment manager, not on the activity given to the
        // constructor.
        Activity activity = MainActivity.getInstance();
        show(activity.getFragmentManager(), "ReportMessageBox");
    }

    private void initViews(View.OnClickListener l) {
        titleView = (TextView) contentView.findViewById(R.id.tv_title);

        checkReason1 = (CheckBox) contentView.findViewById(R.id.checkbox01);
        checkReason2 = (CheckBox) contentView.findViewById(R.id.checkbox02);
        checkReason3 = (CheckBox) contentView.findViewById(R.id.checkbox03);
        checkReason4 = (CheckBox) contentView.findViewById(R.id.checkbox04);
        checkReason5 = (CheckBox) contentView.findViewById(R.id.checkbox05);
        checkReason6 = (CheckBox) contentView.findViewById(R.id.checkbox06);
        checkReason7 = (CheckBox) contentView.findViewById(R.id.checkbox07);
        checkReason8 = (CheckBox) contentView.findViewById(R.id.checkbox08);
        checkReason9 = (CheckBox) contentView.findViewById(R.id.checkbox09);
        checkReason10 = (CheckBox) contentView.findViewById(R.id.checkbox10);

        Button buttonReport = (Button) contentView.findViewById(R.id.reportButton01);
        // Both buttons share one listener, which tells them apart by their ids.
        buttonReport.setOnClickListener(l);

        buttonReport = (Button) contentView.findViewById(R.id.reportButton02);
        buttonReport.setOnClickListener(l);
    }

    /**
     * 获取选中的举报原因
     */
    public String getSelectedReasons() {
        // Checked boxes are joined in order from 1 to 10, each followed by ";": with boxes 2 and 5
        // checked the result is "<text of 2>;<text of 5>;", and with none checked it is "".
        StringBuilder sb = new StringBuilder();
        if (this.checkReason1.isChecked()) {
            sb.append(this.checkReason1.getText()).append(";");
        }
        if (this.checkReason2.isChecked()) {
            sb.append(this.checkReason2.getText()).append(";");
        }
        if (this.checkReason3.isChecked()) {
            sb.append(this.checkReason3.getText()).append(";");
        }
        if (this.checkReason4.isChecked()) {
            sb.append(this.checkReason4.getText()).append(";");
        }
        if (this.checkReason5.isChecked()) {
            sb.append(this.checkReason5.getText()).append(";");
        }
        if (this.checkReason6.isChecked()) {
            sb.append(this.checkReason6.getText()).append(";");
        }
        if (this.checkReason7.isChecked()) {
            sb.append(this.checkReason7.getText()).append(";");
        }
        if (this.checkReason8.isChecked()) {
            sb.append(this.checkReason8.getText()).append(";");
        }
        if (this.checkReason9.isChecked()) {
            sb.append(this.checkReason9.getText()).append(";");
        }
        if (this.checkReason10.isChecked()) {
            sb.append(this.checkReason10.getText()).append(";");
        }
        return sb.toString();
    }

    /**
     * 重置选项并关闭此框
     */
    public boolean resetAndDismiss() {
        // The boxes are cleared only when the form is visible; if it is not, earlier checks stay
        // for the next showing.
        boolean isShowing = isVisible();
        if (isShowing) {
            this.checkReason1.setChecked(false);
            this.checkReason2.setChecked(false);
            this.checkReason3.setChecked(false);
            this.checkReason4.setChecked(false);
            this.checkReason5.setChecked(false);
            this.checkReason6.setChecked(false);
            this.checkReason7.setChecked(false);
            this.checkReason8.setChecked(false);
            this.checkReason9.setChecked(false);
            this.checkReason10.setChecked(false);

            dismiss();
        }

        return isShowing;
    }
}

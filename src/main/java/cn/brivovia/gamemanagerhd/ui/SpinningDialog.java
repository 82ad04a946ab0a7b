/*
 * A full-screen wait dialog showing a message over a dimmed background. Its show and dismiss
 * helpers act only when needed and report whether anything changed.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.R;

/**
 * 自定义等待对话框
 *
 */
public class SpinningDialog extends Dialog {

    private TextView messageView;

    public SpinningDialog(Activity activity, String message) {
        super(activity, android.R.style.Theme_NoTitleBar);
        // The color is ARGB: 0x99 alpha, about 60% black, laid over the whole screen by the
        // no-title theme.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x99000000));

        this.setContentView(R.layout.spinning_dialog);

        messageView = (TextView) this.findViewById(R.id.tvMsg);
        messageView.setText(message);
    }

    public SpinningDialog(Activity activity) {
        // A null message leaves the text view empty.
        this(activity, null);
    }

    /**
     * 修改提示文本
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * 如果对话框未显示，则显示它
     *
     * @return 返回是否显示
     */
    public boolean showProgress() {
        // Returns true only when this call showed the dialog.
        boolean isHidden = !isShowing();
        if (isHidden) {
            show();
        }
        return isHidden;
    }

    /**
     * 如果对话框在显示，则关闭它 返回是否已显示
     */
    public boolean dismissIfShowing() {
        boolean isShowing = isShowing();
        if (isShowing) {
            // Any error from dismiss is ignored, and the method still reports that the dialog was
            // showing.
            try {
                dismiss();
            } catch (Exception e) {
            }
        }
        return isShowing;
    }

    public boolean dismissProgress() {
        return dismissIfShowing();
    }

}

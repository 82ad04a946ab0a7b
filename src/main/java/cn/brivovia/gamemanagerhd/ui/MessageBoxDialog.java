/*
 * A dialog fragment with a title, scrolling text or a custom view, and cancel and confirm buttons.
 * The constructors that take a context inflate and wire the views at once, so the chained setters
 * can be called before the dialog is shown. The no-arg constructor, used when the system
 * re-creates the fragment, leaves that to onCreateView. Button clicks go either to a listener
 * passed in or to this object, which forwards them to a MessageBoxCallback. showDialog finds a
 * host activity, sets the confirm button's visibility and shows the fragment through that
 * activity's fragment manager.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.WebBrowserActivity;
import cn.brivovia.gamemanagerhd.fragment.OrientationAwareFragment;

public class MessageBoxDialog extends OrientationAwareFragment implements View.OnClickListener {

    private Context context;

    TextView titleView;
    Button cancelButton;
    Button confirmButton;
    View customView;

    private TextView contentView;

    /**
     * Kept in a field because the Dialog may not exist yet when it is set; it is applied again in
     * onActivityCreated.
     */
    private boolean cancelOnTouchOutside = true;
    private MessageBoxCallback callback;

    private View rootView;

    /**
     * Leaves every view null; onCreateView builds them, so setters called before that throw.
     */
    public MessageBoxDialog() {
    }

    public MessageBoxDialog(Context context, View.OnClickListener listener, CharSequence title, CharSequence cancelButtonText, CharSequence confirmButtonText) {
        this.context = context;
        // Inflated with no parent, so the root view gets no layout params from a parent.
        rootView = LayoutInflater.from(context).inflate(R.layout.messagebox_dialog_fragment, null);
        this.initViews(rootView, listener, title, cancelButtonText, confirmButtonText);
    }

    public MessageBoxDialog(Context context, View customView) {
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.messagebox_dialog_fragment, null);
        // Null texts keep the layout's defaults, and the null listener makes this object's onClick
        // handle the buttons.
        this.initViews(rootView, null, null, null, null);

        ScrollView sc = (ScrollView) rootView.findViewById(R.id.scroll);
        // A ScrollView holds only one child, so whatever it already contains is removed before the
        // custom view goes in.
        sc.removeAllViews();
        sc.addView(customView);
        sc.setVisibility(View.VISIBLE);

        contentView.setVisibility(View.GONE);
        this.customView = customView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.CustomDialog_NoFrame_NoInput);
        // The retained instance keeps rootView across configuration changes, so onCreateView hands
        // back the same already-built views.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is null only on the no-arg path; otherwise the view built in the constructor is
        // reused.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.messagebox_dialog_fragment, null);
            context = inflater.getContext();
            this.initViews(rootView, null, null, null, null);
        }

        return rootView;
    }

    private void initViews(View root, View.OnClickListener listener, CharSequence title, CharSequence cancelButtonText, CharSequence confirmButtonText) {
        titleView = (TextView) root.findViewById(R.id.tv_title);
        if (title != null) {
            titleView.setText(title);
        }

        // When a listener is given, clicks go only to it and the MessageBoxCallback is never
        // called.
        if (listener == null) {
            listener = this;
        }

        cancelButton = (Button) root.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(listener);
        if (cancelButtonText != null) {
            cancelButton.setText(cancelButtonText);
        }

        confirmButton = (Button) root.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(listener);
        if (confirmButtonText != null) {
            confirmButton.setText(confirmButtonText);
        }

        contentView = (TextView) root.findViewById(R.id.tv_content);
        // Lets text longer than the view scroll inside the TextView itself.
        contentView.setMovementMethod(new ScrollingMovementMethod());
    }

    public MessageBoxDialog(Context context) {
        this(context, null, null, null, null);
    }

    /**
     * Like the setters below, this needs the views from initViews; on a no-arg instance it works
     * only after onCreateView.
     */
    public MessageBoxDialog setCancelText(CharSequence cancelText) {
        cancelButton.setText(cancelText);
        return this;
    }

    public MessageBoxDialog setConfirmText(CharSequence confirmText) {
        confirmButton.setText(confirmText);
        return this;
    }

    public MessageBoxDialog setConfirmBackground(int resId) {
        confirmButton.setBackgroundResource(resId);
        return this;
    }

    public MessageBoxDialog setConfirmTextColor(int color) {
        confirmButton.setTextColor(color);
        return this;
    }

    public MessageBoxDialog setTitleText(CharSequence titleText) {
        titleView.setText(titleText);
        return this;
    }

    public MessageBoxDialog setContentText(CharSequence contentText) {
        contentView.setText(contentText);
        return this;
    }

    public MessageBoxDialog setContentLineSpacing(float add, float mult) {
        contentView.setLineSpacing(add, mult);
        return this;
    }

    public MessageBoxDialog setCancelOnTouchOutside(boolean cancelOnTouchOutside) {
        this.cancelOnTouchOutside = cancelOnTouchOutside;

        // getDialog() is null before the fragment is shown; in that case only the stored value
        // changes.
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        }

        return this;
    }

    public MessageBoxDialog setContainerSize(int width, int height) {
        View container = this.rootView.findViewById(R.id.container);
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        // When the container has no layout params yet, new LinearLayout params are made with the
        // given size.
        if (lp == null) {
            lp = new LinearLayout.LayoutParams(width, height);
        } else {
            lp.width = width;
            lp.height = height;
        }

        container.setLayoutParams(lp);
        return this;
    }

    /**
     * 如果对话框在显示，关闭它
     */
    public boolean dismissIfShowing() {
        // Uses the fragment's visibility as the is-showing test and returns that state from before
        // any dismiss.
        boolean isShowing = isVisible();
        if (isShowing) {
            dismiss();
        }
        return isShowing;
    }

    /**
     * 如果对话框未显示，则显示它 返回是否已显示
     */
    public boolean showDialog(boolean showOKButton) {
        boolean retVal = false;
        Activity activity = findHostActivity();

        // Returns false, and changes nothing, when no host activity is found or the dialog is
        // already visible.
        if (activity != null && !isVisible()) {
            if (showOKButton) {
                confirmButton.setVisibility(View.VISIBLE);
            } else {
                confirmButton.setVisibility(View.GONE);
            }

            show(activity.getFragmentManager(), "MessageBox");
            retVal = true;
        }

        return retVal;
    }

    /**
     * Tries in order: the stored context if it is an Activity, then MainActivity if resumed, then
     * WebBrowserActivity if resumed; otherwise null.
     */
    private Activity findHostActivity() {
        Activity activity = null;
        if (this.context != null && this.context instanceof Activity) {
            activity = (Activity) this.context;
        } else if (MainActivity.isActivityResumed()) {
            activity = MainActivity.getInstance();
        } else if (WebBrowserActivity.isActivityResumed()) {
            activity = WebBrowserActivity.getInstance();
        }

        return activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        }
    }

    public interface MessageBoxCallback {
        void onCancel(MessageBoxDialog messageBox);

        void onConfirm(MessageBoxDialog messageBox);
    }

    /**
     * 设定回调监听器
     */
    public MessageBoxDialog setCallback(MessageBoxCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Reached only when no external listener was given. The dialog is not dismissed here, so the
     * callback must dismiss it if needed.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            if (this.callback != null) {
                this.callback.onCancel(this);
            }
        } else if (id == R.id.btn_confirm) {
            if (this.callback != null) {
                this.callback.onConfirm(this);
            }
        }
    }
}

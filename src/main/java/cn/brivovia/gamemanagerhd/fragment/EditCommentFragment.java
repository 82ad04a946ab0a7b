/*
 * Runs a dialog for rating a game and writing a comment of 3 to 200 characters. The game comes
 * from the arguments or from saved state in onCreate, and onActivityCreated loads its logo and any
 * rating already stored by CommentSubmitManager, then restores unsaved input. Every rating or text
 * change recomputes the remaining-character tip and whether submit is enabled. On submit, a
 * non-zero rating is sent first and the comment is chained after it succeeds; each success is
 * reported to the optional listener, and the dialog closes only when the whole chain succeeds.
 */
package cn.brivovia.gamemanagerhd.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.CommentSubmitManager;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.ui.SpinningDialog;
import cn.brivovia.gamemanagerhd.util.ViewUtil;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;

public class EditCommentFragment extends DialogFragment {
    /**
     * Fetched in onCreate; used to toggle the soft keyboard on cancel and when the view is
     * destroyed.
     */
    private InputMethodManager inputMethod;
    /**
     * Created on first use and reused for both the rating and the comment submission.
     */
    private SpinningDialog loadingDialog;
    private GameItem gameItem;
    private ImageAsyncLoader logoLoader;
    private Button submitButton;
    private TextView rateTip;
    private RatingBar ratingBar;
    private EditText commentInput;
    private TextView editTip;
    private ImageView logoImage;
    /**
     * Set when CommentSubmitManager already holds a rating for this game; then a rating alone no
     * longer enables submit.
     */
    private boolean alreadyRated = false;
    /**
     * Set only through setListener and not saved in the instance state, so a re-created fragment
     * has none until it is set again.
     */
    private OnCommentSubmitListener listener;

    /**
     * Each callback gets the game id, version name, submitted value and System.currentTimeMillis
     * taken at success.
     */
    public interface OnCommentSubmitListener {
        void onRatingSubmitted(EditCommentFragment fragment, int gameId, String version, float rating, long timestamp);

        void onCommentSubmitted(EditCommentFragment fragment, int gameId, String version, String comment, long timestamp);
    }

    public static EditCommentFragment newInstance(GameItem game) {
        EditCommentFragment fragment = new EditCommentFragment();
        Bundle args = new Bundle();
        args.putSerializable("game_item", game);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnCommentSubmitListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore from saved state
        if (savedInstanceState != null && savedInstanceState.containsKey("game_item")) {
            gameItem = (GameItem) savedInstanceState.getSerializable("game_item");
        }

        // Get from arguments if not restored
        if (gameItem == null) {
            Bundle args = getArguments();
            if (args != null) {
                gameItem = (GameItem) args.getSerializable("game_item");
            }
        }

        if (gameItem == null) {
        }

        // Called in onCreate, before the dialog is built.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog_NoFrame);
        inputMethod = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logoLoader = new ImageAsyncLoader(getActivity());

        View rootView;
        // The phone portrait layout is used only on a portrait screen that is not a tablet.
        if (ViewUtil.isPortraitScreen2(getActivity()) && !ViewUtil.isTablet2(getActivity())) {
            rootView = inflater.inflate(R.layout.edit_comment_fragment_phone_port, container, false);
        } else {
            rootView = inflater.inflate(R.layout.edit_comment_fragment, container, false);
        }

        rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputMethod.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
                dismiss();
            }
        });

        submitButton = (Button) rootView.findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitComment();
            }
        });

        logoImage = (ImageView) rootView.findViewById(R.id.logoImage);
        rateTip = (TextView) rootView.findViewById(R.id.tip_rate);
        ratingBar = (RatingBar) rootView.findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The statistic records whole stars, because the cast truncates 3.5 to 3; a rating
                // of 0 puts back the prompt text.
                if (rating > 0) {
                    if (gameItem != null) {
                        Statistics.recordWithArgs("btn_star", "xqy_pl", gameItem.getIntValue("game:id"), (int) rating);
                    }
                    rateTip.setText("感谢您的评分");
                } else {
                    rateTip.setText("点击或者拖动评分");
                }
                updateSubmitButton();
            }
        });

        commentInput = (EditText) rootView.findViewById(R.id.editText);
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCharCount(s.length());
            }
        });

        editTip = (TextView) rootView.findViewById(R.id.tip_edit);

        updateCharCount(0);
        updateSubmitButton();
        return rootView;
    }

    /**
     * Remaining = 200 - length; e.g. 150 chars shows "50" in the weak color, and 205 shows the
     * warning text with -5 in the warning color.
     */
    private void updateCharCount(int length) {
        int remaining = 200 - length;

        if (remaining < 0) {
            editTip.setText("请清除超出文字  " + String.valueOf(remaining));
            editTip.setTextColor(getResources().getColor(R.color.warning_text_color));
        } else {
            editTip.setText(String.valueOf(remaining));
            editTip.setTextColor(getResources().getColor(R.color.weak_text_color));
        }

        updateSubmitButton();
    }

    /**
     * Disabled when there is no text and no rating to send (already rated, or zero stars), and
     * when the text exceeds 200; e.g. four new stars with no text enables it, and an earlier
     * rating with no text disables it.
     */
    private void updateSubmitButton() {
        CharSequence text = commentInput.getText();
        int length = 0;

        if (text != null) {
            length = text.length();
        }

        if ((alreadyRated || ratingBar.getRating() == 0.0F) && length == 0) {
            submitButton.setEnabled(false);
        } else if (length > 200) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs before the saved rating is restored, so a rating left unsent in saved state
        // replaces the stored one.
        loadGameInfo();

        if (savedInstanceState != null) {
            float rating = savedInstanceState.getFloat("rate", 0.0F);
            if (rating > 0.0F) {
                ratingBar.setRating(rating);
            }

            CharSequence comment = savedInstanceState.getCharSequence("comment");
            if (!TextUtils.isEmpty(comment)) {
                commentInput.setText(comment);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gameItem != null) {
            outState.putSerializable("game_item", gameItem);
        }

        // Only a non-zero rating and non-empty text are saved, matching the checks in
        // onActivityCreated.
        if (ratingBar.getRating() > 0.0F) {
            outState.putFloat("rate", ratingBar.getRating());
        }

        if (!TextUtils.isEmpty(commentInput.getText())) {
            outState.putCharSequence("comment", commentInput.getText());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (inputMethod.isActive()) {
            inputMethod.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        // loadGameInfo checks for a null loader, so the nulled loader is not used after release.
        logoLoader.release();
        logoLoader = null;
    }

    /**
     * Any earlier dialog under the same tag is removed in the same transaction that shows this
     * one, so two do not stack.
     */
    public void showDialog(FragmentManager fragmentManager) {
        if (fragmentManager != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment existingFragment = fragmentManager.findFragmentByTag("EditCommentFragment");

            if (existingFragment != null) {
                ft.remove(existingFragment);
            }

            ft.addToBackStack(null);
            show(ft, "EditCommentFragment");
        }
    }

    private void loadGameInfo() {
        if (gameItem != null) {
            String logoUrl = gameItem.getStringValue("game:logourl");
            if (logoUrl != null && logoLoader != null) {
                logoLoader.loadImage(logoUrl, logoImage);
            }

            int gameId = gameItem.getIntValue("game:id");
            float savedRating = CommentSubmitManager.getInstance().queryUserSubmitRating(gameId);

            // A positive stored rating marks the game as rated and shows that rating.
            if (savedRating > 0.0F) {
                alreadyRated = true;
                ratingBar.setRating(savedRating);
            }
        }
    }

    /**
     * Any non-zero rating takes the rating path, which also sends the text after it; with zero
     * stars only the text is sent.
     */
    private void submitComment() {
        if (gameItem != null) {
            int gameId = gameItem.getIntValue("game:id");
            String version = gameItem.getStringValue("gpkg:versionName");

            if (validateComment(gameId)) {
                if (ratingBar.getRating() > 0.0F) {
                    submitRating2(gameId, version);
                } else if (!TextUtils.isEmpty(commentInput.getText())) {
                    submitCommentText(gameId, version);
                }
            }
        }
    }

    /**
     * Returns false with no message when there is nothing to send. Text must be 3 to 200
     * characters (e.g. "ab" or 201 chars is rejected) and pass the manager's frequency check; a
     * rating-only submission skips these checks.
     */
    private boolean validateComment(int gameId) {
        if (TextUtils.isEmpty(commentInput.getText()) && (alreadyRated || ratingBar.getRating() == 0)) {
            return false;
        }

        CharSequence text = commentInput.getText();

        if (!TextUtils.isEmpty(text)) {
            if (text.length() < 3) {
                Toast.makeText(getActivity(), "字数不给力，多加几个吧", Toast.LENGTH_SHORT).show();
                return false;
            }

            if (text.length() > 200) {
                Toast.makeText(getActivity(), "文字太多啦，精简一些吧", Toast.LENGTH_SHORT).show();
                return false;
            }

            if (!CommentSubmitManager.getInstance().checkSubmitComment(gameId)) {
                Toast.makeText(getActivity(), "发表评论太频繁，不要太贪心哦", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    // Submits the rating first; a non-empty comment is sent once the rating succeeded.
    private void submitRating2(final int gameId, final String version) {
        // If the rating fails the comment is not sent, and the dialog stays open.
        showLoading();
        CommentSubmitManager.getInstance().submitRating(gameId, ratingBar.getRating(), new CommentSubmitManager.SubmitCallback() {
            @Override
            public void onSubmitSuccess(int gameId) {
                if (listener != null) {
                    // The rating is read from the bar at success time, not at submission.
                    listener.onRatingSubmitted(EditCommentFragment.this, gameId, version,
                            ratingBar.getRating(), System.currentTimeMillis());
                }

                if (!TextUtils.isEmpty(commentInput.getText())) {
                    submitCommentText(gameId, version);
                } else {
                    onSubmitFinished(true);
                }
            }

            @Override
            public void onSubmitError(int errorCode) {
                onSubmitFinished(false);
            }
        });
    }

    private void submitCommentText(final int gameId, final String version) {
        Statistics.recordWithArgs("btn_comment", "xqy_pl", gameId);
        showLoading();

        Editable editable = commentInput.getText();
        // A null editable is sent as an empty string.
        String commentText = (editable != null) ? editable.toString() : "";

        CommentSubmitManager.getInstance().asyncSubmitComment(gameId, version, commentText, new CommentSubmitManager.SubmitCallback() {
            @Override
            public void onSubmitSuccess(int gameId) {
                if (listener != null) {
                    listener.onCommentSubmitted(EditCommentFragment.this, gameId, version,
                            commentInput.getText().toString(), System.currentTimeMillis());
                }

                onSubmitFinished(true);
            }

            @Override
            public void onSubmitError(int errorCode) {
                onSubmitFinished(false);
            }
        });
    }

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new SpinningDialog(getActivity(), "正在提交...");
        }

        loadingDialog.showProgress();
    }

    /**
     * Failure only shows a message and keeps the dialog and its input, so the user can submit
     * again.
     */
    private void onSubmitFinished(boolean success) {
        loadingDialog.dismissProgress();
        Activity activity = getActivity();

        if (success) {
            if (activity != null) {
                Toast.makeText(activity, "发表成功", Toast.LENGTH_SHORT).show();
            }

            dismiss();
        } else if (activity != null) {
            Toast.makeText(activity, "发表失败", Toast.LENGTH_SHORT).show();
        }
    }
}

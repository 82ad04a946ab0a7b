/*
 * Splash or first-run guide screen that leads into MainActivity once the application's async init
 * has finished. onCreate registers for APPLICATION_ASYNC_INIT_COMPLETE and decides between guide
 * and splash, and onResume starts async init and, for the splash, arms a 2000 ms fallback. On
 * completion the screen starts preloading and deferred init, then either runs the guide image
 * preloader or opens MainActivity after at least 800 ms of splash. Either path forwards the
 * "request" extras to MainActivity.
 */
package cn.brivovia.gamemanagerhd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;

import cn.brivovia.gamemanagerhd.fragment.util.PreLoadDataManager;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;

public class UserGuideActivity extends Activity implements MessageReceiver {

    private final String tag = UserGuideActivity.class.getSimpleName();

    private final boolean keepSplash = false;

    private final String prefsName = "UserGuide";
    private final String versionKey = "pref_user_guide_ver";

    private boolean showGuide;
    private UserGuideImagePreloader guideController;
    private MessagePump messageCenter;
    // splash起始时间
    private long startTime = 0;
    private BrivoViaClientApplication app;
    private final int guideVersion = 1;
    // splash等待时间
    private final long splashDelayMs = 2000;
    /**
     * Minimum time the splash stays on screen, counted from onCreate, when init finishes early.
     */
    private final long minSplashMs = 800;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();
        setContentView(R.layout.splash_view);
        app = (BrivoViaClientApplication) getApplication();

        messageCenter = app.getMessageCenter();
        messageCenter.addListener(cn.brivovia.gamemanagerhd.message.Message.Type.APPLICATION_ASYNC_INIT_COMPLETE, this);

        showGuide = checkAndShowGuide();
        if (!showGuide) {
            findViewById(R.id.splash).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.startAsyncInit();

        if (!showGuide) {
            // Message 1 is the fallback: if init has not completed within 2000 ms, delayHandler
            // opens MainActivity anyway.
            delayHandler.sendEmptyMessageDelayed(1, splashDelayMs);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes every key, including back, so the user cannot leave during splash or guide.
        return true; // 屏蔽按键....
    }

    @Override
    public void onReceiveMessage(cn.brivovia.gamemanagerhd.message.Message msg) {
        switch (msg.type) {
        case APPLICATION_ASYNC_INIT_COMPLETE:
            messageCenter.removeListener(msg.type, this);
            long currTime = System.currentTimeMillis();
            // This is the time elapsed since onCreate, not the time still to wait.
            long remainTime = currTime - startTime;
            PreLoadDataManager.getInstance().startPreLoad();
            app.startDeferredInit();

            if (showGuide) {
                guideController = new UserGuideImagePreloader(getApplicationContext(), getFragmentManager());
                guideController.onStart();
            } else if (!isFinishing()) {
                // After the 2000 ms fallback this screen has already started MainActivity and is
                // finishing, so it starts nothing more.
                delayHandler.removeMessages(1);
                // For example, init that completes 300 ms after onCreate waits 800 - 300 = 500 ms
                // more, while completion after 1200 ms opens MainActivity at once.
                if (remainTime < minSplashMs) {
                    delayHandler.sendEmptyMessageDelayed(1, minSplashMs - remainTime);// 不足800ms时补齐
                } else {
                    startMainActivity();
                }
            }
            break;
        }
    }

    public void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // The request parameters are forwarded only together with a request; without a "request"
        // extra they are dropped.
        String initRequest = getIntent().getStringExtra("request");
        if (initRequest != null) {
            intent.putExtra("request", initRequest);
            String[] params = getIntent().getStringArrayExtra("request_param");
            if (params != null) {
                intent.putExtra("request_param", params);
            }
        }
        startActivity(intent);
        finish();
    }

    private void startMainAfterGuide() {
        Intent intent = new Intent(this, MainActivity.class);
        String initRequest = getIntent().getStringExtra("request");
        if (initRequest != null) {
            intent.putExtra("request", initRequest);
            String[] params = getIntent().getStringArrayExtra("request_param");
            if (params != null) {
                intent.putExtra("request_param", params);
            }
        }
        startActivity(intent);
        finish();
    }

    /**
     * 比较当前的版本号并判断是否显示新手指引
     */
    private boolean checkAndShowGuide() {
        Resources res = getResources();
        int configVer = res.getInteger(R.integer.user_guide_version);
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        int lastVer = prefs.getInt(versionKey, 0);
        // The configured version is stored before the guide is shown, so the guide appears once
        // per version increase; a stored 1 against a configured 2 shows it and stores 2.
        if (lastVer == 0 || lastVer < configVer) {
            prefs.edit().putInt(versionKey, configVer).commit();
            showGuideView();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void finish() {
        // Stops the guide preloader on every exit path, including the ones through
        // startMainActivity.
        if (guideController != null) {
            guideController.onStop();
            guideController = null;
        }
        super.finish();
    }

    private void showGuideView() {
        ViewStub userGuideStub = (ViewStub) findViewById(R.id.user_guide_frame);
        UserGuideController controller = new UserGuideController(getApplicationContext());
        controller.inflateGuide(userGuideStub);
        controller.setGuideListener(new UserGuideController.GuideListener() {
            @Override
            public void onGuideFinished() {
                startMainAfterGuide();
            }
        });
    }

    /**
     * Created with the default constructor while the activity is being built, so it handles
     * messages on the main thread; message 1 opens MainActivity whether or not init is done.
     */
    private Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message theMessage) {
            if (theMessage.what == 1) { // 超时处理
                if (!app.isAsyncInitDone()) {
                }
                startMainActivity();
            }
        }
    };
}

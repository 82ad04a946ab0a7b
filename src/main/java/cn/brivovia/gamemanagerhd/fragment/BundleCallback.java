package cn.brivovia.gamemanagerhd.fragment;

import android.os.Bundle;

/**
 * 当获取到bundle时的回调.
 *
 */
public interface BundleCallback {

    /**
     * 在此方法中处理bundle.
     *
     * @param bundle
     */
    public void handleBundle(Bundle bundle);
}

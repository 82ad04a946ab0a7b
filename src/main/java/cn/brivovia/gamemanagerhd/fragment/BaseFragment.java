package cn.brivovia.gamemanagerhd.fragment;

import android.app.Fragment;

/**
 * Base of the content pages that MainActivity pushes over its tabs (the web pages); the activity's
 * addFragment takes it like any other page.
 */
public class BaseFragment extends Fragment {
}

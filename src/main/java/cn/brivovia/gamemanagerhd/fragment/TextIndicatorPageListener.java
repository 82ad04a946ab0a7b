/*
 * Keeps the net game text tabs in step with the net game grid's selected page, and inherits
 * headline auto-scroll pausing while that grid scrolls.
 */
package cn.brivovia.gamemanagerhd.fragment;

class TextIndicatorPageListener extends HomeFragment.HeadlinePageListener {
    private final HomeFragment homeFragment;

    TextIndicatorPageListener(HomeFragment homeFragment) {
        homeFragment.super();
        this.homeFragment = homeFragment;
    }

    @Override
    public void onPageSelected(int page) {
        homeFragment.netGameIndicator.setSelected(page);
    }
};

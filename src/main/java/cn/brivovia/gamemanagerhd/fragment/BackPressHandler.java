/*
 * One-method interface: implementers return a boolean from handleBackPress.
 */
package cn.brivovia.gamemanagerhd.fragment;

public interface BackPressHandler {
    public boolean handleBackPress();
}

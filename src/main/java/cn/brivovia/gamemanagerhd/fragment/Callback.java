/*
 * A single no-argument notification hook that callers implement to learn that an event happened.
 */
package cn.brivovia.gamemanagerhd.fragment;

public interface Callback {
	void onEvent();
}

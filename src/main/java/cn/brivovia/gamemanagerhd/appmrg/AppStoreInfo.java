/*
 * Lists install-location states as an enum, plus a label that toString returns for display.
 */
package cn.brivovia.gamemanagerhd.appmrg;

/**
 * 应用安装状态<br/>
 * 
 * 
 */
public class AppStoreInfo {

    public static enum AppStoreState {
        intonly, impossible, autoint, autoext, prefint, prefext
    };

    public String label;

    @Override
    public String toString() {
        return label;
    }

}

/*
 * Wraps a single lazily created PopupWindow around a layout inflated at construction, showing it
 * either below an anchor or at a computed screen position. The window is built on the first show
 * with the size given to the constructor, which defaults to wrap content, and is reused
 * afterwards. show re-reads the screen size and a large-screen flag on every call, then places the
 * menu beside the anchor on large screens and toward the bottom middle of the screen otherwise.
 */
package cn.brivovia.gamemanagerhd.fragment.MyGame;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import cn.brivovia.gamemanagerhd.util.ViewUtil;

public class PopupWindowHelper {
    private PopupWindow popupWindow;
    private Context context;
    private View contentView;
    private final int popupWidth;
    private final int popupHeight;
    private int screenWidth;
    private int screenHeight;
    private boolean isLargeScreen;
    private PopupWindow.OnDismissListener onDismissListener;
    
    public  PopupWindowHelper (Context context, int layoutId, int screenWidth,int screenHeight){
        this.context = context;
        contentView = LayoutInflater.from(this.context).inflate(layoutId, null);

        updateScreenMetrics(context);
        // These assignments take the constructor parameters, which shadow the screen fields, so
        // the popup size is what the caller passed.
        popupWidth  = screenWidth;
        popupHeight = screenHeight;
    }

    private void updateScreenMetrics(Context context) {
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        screenWidth  = metrics.widthPixels;
        // The height used for placement is the display height plus a fixed 44 pixels.
        screenHeight = metrics.heightPixels + 44;
        // Tablets and portrait screens count as large and get the anchor-relative placement.
        isLargeScreen = ViewUtil.isTablet2(context) || ViewUtil.isPortraitScreen2(context);
    }

    public PopupWindowHelper(Context context, int layoutId) {
        this(context, layoutId, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }
    public View getContentView(){
        return contentView;
    }
    
    public void showAsDropDown(View parentView){
        if(popupWindow==null){
            createPopupWindow();   
        }
        int xOff=0;
        // A popup wider than the anchor is shifted left by half the difference to centre it; for
        // example, 300 wide over a 100-wide anchor gives xOff 100. It drops 8 pixels below the
        // anchor.
        if(popupWindow.getWidth()>parentView.getWidth()){
            xOff=popupWindow.getWidth()/2 - parentView.getWidth()/2;
        }
        popupWindow.showAsDropDown(parentView, -xOff, 8);
    }


    /**
     * Show the popup menu.
     * @param anchor The view on which to pin the popup window.
     */
    public void show(View anchor, int x, int y) {
        updateScreenMetrics(context);
        if (popupWindow == null) {
            createPopupWindow();   
        }
        
        if (isLargeScreen) {
            showNearAnchor(anchor, x, y);
        }
        else {
            showAtPosition(anchor, x, y);
        }
    }

    /**
     * Show the menu at the bottom middle of the screen.
     */
    private void showAtPosition(View anchor, int x, int y) {
        // With x as the popup width this centres it: a 1080-wide screen and x of 400 give a left
        // edge of 340. y is then measured up from the screen bottom.
        x = (screenWidth - x) / 2;
        y = screenHeight - y;
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * Show the menu near the anchor view.
     */
    private void showNearAnchor(View anchor, int x, int y) {
        int anchorHeight = anchor.getHeight();
        int anchorWidth = anchor.getWidth();
        int[] pos = new int[] {0, 0};
        anchor.getLocationOnScreen(pos);
        int menuX = x + pos[0] + anchorWidth / 2;
        int menuY = y + pos[1] + anchorHeight / 2;

        int offsetX = 0;
        int offsetY = 0;
        // If the point fits on screen, the popup starts at the anchor's horizontal middle;
        // otherwise it shifts left by x less half the anchor width. Example: an anchor at 100, 200
        // wide, with x 300 on an 800-wide screen gives menuX 500 and offset 100.
        if (menuX < screenWidth) {
            offsetX = anchorWidth / 2;
        }
        else {
            offsetX = -(x - anchorWidth / 2);
        }

        if (menuY < screenHeight) {
            // showAsDropDown places the popup under the anchor, so -anchorHeight/2 lifts it to the
            // anchor's vertical middle; the overflow case lifts it a further y.
            offsetY = 0 - anchorHeight / 2;
        }
        else {
            offsetY = -y - anchorHeight / 2;
        }

        popupWindow.showAsDropDown(anchor, offsetX, offsetY);
    }

    private void createPopupWindow() {
        popupWindow = new PopupWindow(context);
        // A background drawable is set so that the outside-touchable, focusable window can be
        // dismissed by touches outside it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setWidth(popupWidth);
        popupWindow.setHeight(popupHeight); 
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setContentView(contentView);
        // The dismiss listener is applied only here, so setOnDismissListener must be called before
        // the first show.
        if(onDismissListener!=null){
            popupWindow.setOnDismissListener(onDismissListener);
        }
    }
    
    public void dismiss(){
        if(popupWindow!=null){
            popupWindow.dismiss();
        }
    }
    
    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener){
        this.onDismissListener=onDismissListener;
    }
}

/*
 * Holds a horizontally scrolling strip of image views and reports each click, with its position
 * and URL, to a ScrollItemClickListener. initLayout gives the scroll view its single child, a
 * horizontal LinearLayout kept in container, and onClick reads the clicked view's tags to build
 * the report.
 */
package cn.brivovia.gamemanagerhd.fragment.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;

/**
 * 横向滚动的相册集,可以滚动显示一个相册集里的多幅图片
 */
public class ScrollGalleryView extends HorizontalScrollView
        implements View.OnClickListener {

    private LinearLayout container;

    /** 加载器 **/
    private ImageAsyncLoader imageLoader;

    public void setImageLoader(ImageAsyncLoader imageLoader){
        this.imageLoader = imageLoader;
    }

    public void setOnItemClickListener(ScrollItemClickListener listener){
        itemClickListener = listener;
    }

    public ScrollGalleryView(Context context) {
        super(context);
        initLayout();
    }

    public ScrollGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public ScrollGalleryView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    /**
     * 加载布局
     */
    private void initLayout() {
        // A HorizontalScrollView takes only one direct child, so items go into this LinearLayout,
        // laid out left to right and centred vertically.
        LinearLayout container = new LinearLayout(
                getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.LEFT
                | Gravity.CENTER_VERTICAL);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(container, layoutParams);
        this.container = container;
    }

    public static interface ScrollItemClickListener{
        public void onItemClick(View v, int position, String imageUrl);
    }

    @Override
    public void onClick(View view) {
        if(itemClickListener != null) {
            // Each clicked view must carry an Integer under image_position and a String under
            // image_uri; a missing position tag fails the unboxing cast.
            int photoPos = (Integer)view.getTag(R.id.image_position);
            String imgUrl = (String)view.getTag(R.id.image_uri);
            itemClickListener.onItemClick(view, photoPos, imgUrl);
        }
    }

    private ScrollItemClickListener itemClickListener;

}

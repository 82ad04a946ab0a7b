/*
 * Adapter over a list of image URLs, each shown in a FitImageView whose maximum size is taken from
 * the parent's content area when the view is created. The first getView call registers the adapter
 * as load listener on that view and calls onAdapterReady; onImageLoaded then forwards to
 * onAdapterLoaded. setImageLoader must be called before the grid asks for views, because getView
 * uses the loader without a null check. FitImageView resizes its own layout params whenever a
 * drawable is set.
 */
package cn.brivovia.gamemanagerhd.fragment.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;
import cn.brivovia.gamemanagerhd.util.loader.image.ImageWorker;

import java.util.List;

/**
 * 显示一组图片URL的Adapter.
 */
public class ImageGridAdapter extends BaseAdapter implements ImageWorker.ImageLoadListener {
    private Context context;
    private List<String> items;
    private ImageAsyncLoader imageLoader;
    /**
     * Set once on the first getView and never reset, so onAdapterReady fires at most once per
     * adapter.
     */
    private boolean loaded = false;

    private ImageAdapterListener listener;

    public ImageGridAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(ImageAdapterListener listener) {
        this.listener = listener;
    }

    public void setImageLoader(ImageAsyncLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions or a null list give null rather than an exception.
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image = (ImageView) convertView;
        // A reused view keeps the maximum size it was created with, even if the parent has since
        // been resized.
        if (image == null) {
            // 注意Padding值
            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            int height = parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom();
            image = new FitImageView(context, width, height);
        }
        String url = items.get(position);
        imageLoader.loadImage(url, image);
        if (!loaded) {
            // The load listener is attached only to the first view filled, so onAdapterLoaded
            // reports loads for that view.
            imageLoader.setImageLoadListener(image, this);
            loaded = true;
            if (listener != null) {
                listener.onAdapterReady(this);
            }
        }
        return image;
    }

    public interface ImageAdapterListener {
        /** 当第一次创建View时，调用. */
        void onAdapterReady(ImageGridAdapter adapter);

        /** 当有图片加载完时，调用. */
        void onAdapterLoaded(ImageGridAdapter adapter);
    }

    @Override
    public void onImageLoaded(ImageView container, Drawable icon) {
        if (listener != null) {
            listener.onAdapterLoaded(this);
        }
    }

    /**
     * 该控件等比例显示图片.
     */
    private static class FitImageView extends ImageView {
        /**
         * A zero maximum turns resizing off.
         */
        private int maxWidth = 0;
        private int maxHeight = 0;

        public FitImageView(Context context, int maxWidth, int maxHeight) {
            super(context);
            this.setScaleType(ScaleType.FIT_CENTER);
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        @Override
        public void setImageDrawable(Drawable drawable) {
            super.setImageDrawable(drawable);
            if (drawable != null) {
                int height = drawable.getIntrinsicHeight();
                int width = drawable.getIntrinsicWidth();
                // Drawables without an intrinsic size report -1 and are left at their current
                // size.
                if (height > 0 && width > 0 && maxWidth > 0 && maxHeight > 0) {
                    float ratio = 0.85f;
                    // ImageView宽高比大于图片的宽高比，则按ImageView高充满来显示.
                    if ((float) maxWidth * ratio / maxHeight > (float) width / height) {
                        height = maxHeight;
                        width = (int) ((float) height / drawable.getIntrinsicHeight() * drawable.getIntrinsicWidth());
                    }
                    // 按ImageView的宽充满显示.
                    else {
                        // A 1000×500 image (ratio 2.0 is above 1.19) gets width 476 and height
                        // 476/1000×500 = 238.
                        width = (int) (maxWidth * ratio);
                        height = (int) ((float) width / drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight());
                    }

                    ViewGroup.LayoutParams params = getLayoutParams();
                    // A view not yet attached has no params, so new ones are created with the
                    // computed size.
                    if (params == null) {
                        params = new ViewGroup.LayoutParams(width, height);
                    } else {
                        params.width = width;
                        params.height = height;
                    }

                    setLayoutParams(params);
                }
            }
        }
    }
}

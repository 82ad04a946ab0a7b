/*
 * Shows a full-screen dialog of images from a list of URIs in a PageGalleryView, starting at a
 * given page, and closes it when an image is clicked. Full images load through a loader set to
 * original quality, and thumbnails through a second loader that the caller may supply. A loader
 * created here is released when the view is destroyed, while a supplied one is left to its owner.
 * A static flag shared by all instances blocks showGallery until the open gallery's view is
 * destroyed.
 */
package cn.brivovia.gamemanagerhd.fragment;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.brivovia.gamemanagerhd.fragment.widget.PageGalleryView;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;

import java.util.ArrayList;
import java.util.List;

public class GalleryDialogFragment extends DialogFragment {
    private List<String> imageUris;
    private int position = 0;
    private PageGalleryView galleryView;
    private ImageAsyncLoader imageLoader;
    private ImageAsyncLoader thumbLoader;
    /**
     * True only when the thumbnail loader was created in onCreateView; only then does
     * onDestroyView release it.
     */
    private boolean ownsThumbLoader = false;
    /**
     * Static, so it is shared by every instance; set by showGallery and cleared in onDestroyView.
     */
    private static boolean showing = false;

    public static GalleryDialogFragment newInstance(List<String> list, int position) {
        GalleryDialogFragment fragment = new GalleryDialogFragment();
        Bundle args = new Bundle();
        // putStringArrayList needs an ArrayList, so the list is copied into one.
        args.putStringArrayList("uri_list", new ArrayList<String>(list));
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    public static GalleryDialogFragment newInstanceWithThumbLoader(List<String> list, int position, ImageAsyncLoader thumbLoader) {
        GalleryDialogFragment fragment = newInstance(list, position);
        // Kept in a field, not the arguments, so a re-created fragment has no loader here and
        // creates its own.
        fragment.thumbLoader = thumbLoader;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null) {
            imageUris = args.getStringArrayList("uri_list");
            // Defaults to the first page when no position is stored.
            position = args.getInt("position", 0);
        }

        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageLoader = new ImageAsyncLoader(getActivity());
        imageLoader.setQuality(ImageAsyncLoader.IMG_QUALITY.ORIGIN);

        // Create a thumbnail loader only if none was handed in; it is released with this view.
        if (thumbLoader == null) {
            thumbLoader = new ImageAsyncLoader(getActivity());
            thumbLoader.setQuality(ImageAsyncLoader.IMG_QUALITY.THUMB);
            ownsThumbLoader = true;
        }

        galleryView = new PageGalleryView(getActivity());
        galleryView.setImageLoader(imageLoader);
        galleryView.setThumbImageLoader(thumbLoader);
        galleryView.setOnItemClickListener(new PageGalleryView.ItemClickListener() {
            @Override
            public void onItemClick(View v, int position, String uri) {
                // Dismisses only while the fragment is attached or resumed.
                if (isAdded() || isResumed()) {
                    dismiss();
                }
            }
        });

        return galleryView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The URLs and start page are applied once the view exists, after onCreateView has built
        // the gallery.
        galleryView.setImageUrls(imageUris);
        galleryView.setCurrentPage(position);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        imageLoader.release();
        imageLoader = null;

        // A caller-supplied loader is not released here.
        if (ownsThumbLoader) {
            thumbLoader.release();
            thumbLoader = null;
        }

        showing = false;
    }

    public void showGallery(FragmentManager fragmentManager) {
        // Ignored while a gallery is showing or without a manager; e.g. two quick taps open only
        // one gallery.
        if (!showing && fragmentManager != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment existingFragment = fragmentManager.findFragmentByTag("GalleryFragment");

            if (existingFragment != null) {
                ft.remove(existingFragment);
            }

            ft.addToBackStack("dialog");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            show(ft, "GalleryFragment");
            showing = true;
        }
    }
}

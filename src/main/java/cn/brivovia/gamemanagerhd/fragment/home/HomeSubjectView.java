/*
 * Shows a horizontal row of subject images followed by one footer entry, and opens the link of
 * whichever entry is tapped. updateSubjects adds the footer once, installs a fresh adapter over
 * the given list and selects the first entry. A tap reads the GameItem at that position: subjects
 * record their id in statistics, while an id of -1 (the footer's) records a separate statistic.
 * Both cases open alink through the host fragment's FragmentManager, and nothing opens when no
 * host fragment is set.
 */
package cn.brivovia.gamemanagerhd.fragment.home;

import android.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.action.ActionDispatcher;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.ui.FlexibleHorizontalListView;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;

import java.util.List;
import java.util.Map;

public class HomeSubjectView extends FlexibleHorizontalListView implements AdapterView.OnItemClickListener {

    /**
     * A single loader serves every subject image bound by the adapter.
     */
    private ImageAsyncLoader imageLoader;
    private Fragment hostFragment;

    public void setHostFragment(Fragment fragment) {
        hostFragment = fragment;
    }

    public HomeSubjectView(Context context) {
        super(context);
        init();
    }

    public HomeSubjectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HomeSubjectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        imageLoader = new ImageAsyncLoader(getContext());
        setOnItemClickListener(this);
    }

    public void updateSubjects(List<GameItem> data) {
        // Null is logged and ignored, which keeps the current adapter; an empty list still
        // installs the footer and an empty adapter.
        if (data == null) {
            Log.w("HomeFragment", "Argument 'data' is null at updateSubjectData()");
            return;
        }

        addFooterItem();
        setAdapter(new SubjectAdapter(data));
        setSelection(0);
    }

    private void addFooterItem() {
        // A repeated updateSubjects call finds the footer already present, so only one is ever
        // added.
        if (getFooterViewsCount() <= 0) {
            GameItem item = new GameItem();
            Map<String, Object> data = item.getValueMap();
            // The footer's id is -1, which onItemClick uses to tell it apart from a subject.
            data.put("id", -1);
            // This link is opened when the footer is tapped, with an empty title.
            data.put("alink", "module=apppage&src=fragment&name=subjects");
            data.put("title", "");
            View footer = View.inflate(getContext(), R.layout.subject_item_footer, null);
            addFooterView(footer, item, false);
        }
    }

    private class SubjectAdapter extends BaseAdapter {
        List<GameItem> items;

        private SubjectAdapter(List<GameItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null, and getView then leaves the image as it was.
            if (items != null && position >= 0 && position < getCount()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = View.inflate(getContext(), R.layout.subject_item, null);
            }

            ViewGroup container = (ViewGroup) view;
            // The cast requires the first child of the subject layout to be the ImageView.
            ImageView imageView = (ImageView) container.getChildAt(0);
            GameItem item = (GameItem) getItem(position);
            // With no item, a recycled view keeps the image it already showed.
            if (item != null) {
                String imageUrl = item.getStringValue("logo");
                imageLoader.loadImage(imageUrl, imageView);
            }

            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position counts the footer as well, whose GameItem carries the id -1.
        GameItem item = (GameItem) getAdapter().getItem(position);
        if (item != null) {
            int _id = item.getIntValue("id");
            String alink = item.getStringValue("alink");
            String title = item.getStringValue("title");
            if (hostFragment != null) {
                // A subject records its topic statistic and the "zt" tab statistic, while the
                // footer records only the more-subjects one; both then open the page with the "zt"
                // tag.
                if (_id >= 0) {
                    Statistics.recordWithArgs("detail_topic`" + _id + "``");
                    Statistics.recordWithArgs("tab_index", new Object[]{"zt"});
                } else {
                    Statistics.recordWithArgs("btn_moresubject```");
                }
                ActionDispatcher.getInstance().showPageWithTitleAndStat(hostFragment.getFragmentManager(), alink,
                        title, "zt");
            }
        }
    }
}

/*
 * Groups gift items into five time sections measured from local midnight, drops duplicates, and
 * rewrites the list in section order before handing it to the parent OpenBetaAdapter. updateItems
 * stores the resulting headerMap, whose keys 0..n-1 cover only the non-empty sections, each with
 * its label and item count. locateSection turns a flat grid position into a section and an offset
 * inside it. getItemViewType cycles types over that offset, two in portrait and three otherwise,
 * and always gives the final section type 1. getView sets divider visibility from those types, and
 * getHeaderView picks a timeline background from the header's position.
 */
package cn.brivovia.gamemanagerhd.fragment.gift.NetGame.adapter;

import android.content.Context;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.ui.stickygridheaders.StickyHeaderProvider;
import cn.brivovia.gamemanagerhd.util.ViewUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 礼包大全
 */
public class TimelineGridAdapter extends OpenBetaAdapter implements StickyHeaderProvider {

    /**
     * Maps a section position to its label and item count; rebuilt on every updateItems and null
     * for an empty or null list.
     */
    private Map<Integer, Pair<String, Integer>> headerMap;
    private Context context;

    /**
     * True when ViewUtil.isTablet2 reports false, and then every cell keeps its divider.
     */
    private final boolean hideBadges;

    public TimelineGridAdapter(Context context) {
        super(context, OpenBetaAdapter.pageSize, R.layout.game_open_or_beta_item_view_whit_header,
                R.drawable.grid_round_rect_selector);

        this.context = context;
        hideBadges = !ViewUtil.isTablet2(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        if (viewHolder != null) {

            // Type 0 falls on offsets 0, 2, 4… in portrait and 0, 3, 6… otherwise; those cells, or
            // every cell when hideBadges is set, show the divider.
            if (hideBadges || getItemViewType(position) == 0) {
                viewHolder.dividerView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.dividerView.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Has to cover every value getItemViewType can return: 0–1 in portrait and 0–2 otherwise.
        return ViewUtil.isPortraitScreen2(context) ? 2 : 3;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // With no sections, every cell uses type 1.
        if (headerMap == null || headerMap.size() == 0) {
            type = 1;
        } else {
            Pair<Integer, Integer> pair = locateSection(position);
            int headerCount = getHeaderCount();
            // The last section, and any position past the total count (reported as section
            // headerCount), always gets type 1.
            if (pair.second >= headerCount - 1) { // footer 横线类型
                type = 1;
            } else if (ViewUtil.isPortraitScreen2(context)) {
                // The offset restarts in each section, so offsets 0, 1, 2, 3 give types 0, 1, 0, 1
                // in portrait and 0, 1, 2, 0 otherwise.
                type = pair.first % 2; // 切对交替
            } else {
                type = pair.first % 3;
            }
        }
        return type;
    }

    /**
     * 定位position所在的section
     *
     * @return first = section position, second = section index
     */
    private Pair<Integer, Integer> locateSection(int position) {
        // Example: with section counts 3 and 5, position 4 skips the first section (offset becomes
        // 3) and returns (1, 1), while position 8 falls past both and returns (0, 2).
        int offset = 0;
        int sectionPosition = 0;

        int headerCount = getHeaderCount();
        int countForHeader;
        for (int section = 0; section < headerCount; section++) {
            countForHeader = getCountForHeader(section);
            if (position < offset + countForHeader) {
                sectionPosition = position - offset;
                return new Pair<Integer, Integer>(sectionPosition, section);
            } else {
                offset += countForHeader;
            }
        }
        return new Pair<Integer, Integer>(sectionPosition, headerCount);
    }

    @Override
    public void updateItems(List<GameItem> items) {
        // notifyDataLoaded reorders the given list in place and can shrink it, so the parent
        // receives the grouped, deduplicated list.
        if (items != null && items.size() > 0) {
            headerMap = notifyDataLoaded(items);
        } else {
            headerMap = null;
        }
        super.updateItems(items);
    }

    /**
     * 按时间排序生成分组信息
     */
    protected Map<Integer, Pair<String, Integer>> notifyDataLoaded(List<GameItem> items) {
        final int itemSize = items.size();
        Map<Integer, Pair<String, Integer>> map = new HashMap<Integer, Pair<String, Integer>>(itemSize);
        Calendar calendar = Calendar.getInstance(Locale.CHINA);

        // 将当前时间转换成一天凌晨
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        long hourMs = 3600000L;
        long day = 24 * hourMs;

        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Example: at 14:25 the hour is 14 and now is 14:00 today; tomorrow is now plus 10 h,
        // dayAfter is one day after that, todayStart is now minus 14 h, and yesterdayStart is one
        // day before that.
        long now = calendar.getTime().getTime();
        // Boundaries fall on midnight; minutes, seconds and milliseconds of now are cleared above.
        long tomorrow = now + (24 - currentHour) * hourMs;
        long dayAfter = tomorrow + day;
        long todayStart = now - currentHour * hourMs;
        long yesterdayStart = todayStart - day;

        // Begin times have to match this pattern, and the formatter parses them with this
        // calendar's time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setCalendar(calendar);

        // Labels run from the furthest future to the oldest, and the index is both the section
        // number below and the order the headers appear in.
        String[] timelineStrings = new String[]{"未来一个月", "明天", "今天", "昨天", "两天前"};
        final int sectionCount = timelineStrings.length;
        SparseArray<ArrayList<GameItem>> sectionArray = new SparseArray<ArrayList<GameItem>>(sectionCount);
        for (int i = 0; i < sectionCount; i++) {
            sectionArray.put(i, new ArrayList<GameItem>());
        }

        // UI层去重: 去掉重复礼包: 礼包相同-时间相同-游戏相同
        Set<String> idSet = new HashSet<String>(itemSize); // 去重

        // 获取数据
        for (int i = 0; i < itemSize; i++) {
            GameItem gameItem = items.get(i);
            String dateString = gameItem.getStringValue("eventinfo:beginTime");
            String giftName = gameItem.getStringValue("eventinfo:title");
            int giftId = gameItem.getIntValue("game:id");

            // 过滤重复ID
            String id = String.valueOf(giftId) + giftName + dateString;
            if (!idSet.add(id)) {
                continue;
            }

            // 无法解析的日期按0处理
            long date = 0;
            try {
                date = sdf.parse(dateString).getTime();
            } catch (ParseException e1) {
                e1.printStackTrace();
                date = 0;
            }

            // Bounds are exclusive, so an item that starts exactly at a midnight goes to the
            // earlier section: a begin time of tomorrow 00:00:00 counts as today, and an unparsed
            // date of 0 lands in the last section.
            if (date > dayAfter) {
                sectionArray.get(0).add(gameItem); // 明天以后
            } else if (date > tomorrow) {
                sectionArray.get(1).add(gameItem); // 明天
            } else if (date > todayStart) {
                sectionArray.get(2).add(gameItem); // 今天
            } else if (date > yesterdayStart) {
                sectionArray.get(3).add(gameItem); // 昨天
            } else {
                sectionArray.get(4).add(gameItem); // 两天前
            }
        }

        // The caller's list is cleared and refilled in section order, so its contents change in
        // place.
        items.clear();
        // 生成分组
        distributeItems(items, sectionArray, timelineStrings, map);

        return map;
    }

    /**
     * 重新排列顺序
     */
    private void distributeItems(List<GameItem> items, SparseArray<ArrayList<GameItem>> sectionArray,
                                 String[] timelineStrings, Map<Integer, Pair<String, Integer>> map) {
        int itemSize;
        int sectionPosition = 0;
        for (int section = 0, sectionCount = timelineStrings.length; section < sectionCount; section++) {
            List<GameItem> sectionItems = sectionArray.get(section);
            itemSize = sectionItems.size();
            // Empty sections get no header, so map keys stay contiguous while each keeps its own
            // label: items only for today and older give keys 0 and 1.
            if (itemSize == 0) {
                continue;
            }
            items.addAll(sectionItems);
            map.put(sectionPosition++, new Pair<String, Integer>(timelineStrings[section], itemSize));
        }
    }

    @Override
    public int getCountForHeader(int header) {
        // Valid keys run from 0 to getHeaderCount() − 1; with no map the count is zero.
        return headerMap == null ? 0 : headerMap.get(header).second;
    }

    @Override
    public int getHeaderCount() {
        return headerMap == null ? 0 : headerMap.size();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TimelineHolder holder;
        if (convertView == null) {
            holder = new TimelineHolder();
            convertView = getInflater().inflate(R.layout.net_game_gift_grid_header, parent, false);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_timeline);
            holder.dividerView = (View) convertView.findViewById(R.id.iv_timeline);
            convertView.setTag(holder);
        } else {
            holder = (TimelineHolder) convertView.getTag();
        }

        holder.titleView.setText(headerMap.get(position).first);

        // The first header gets the upper background and the last the lower one; a single header
        // counts as first.
        if (position == 0) {
            holder.dividerView.setBackgroundResource(R.drawable.bg_timeline_up);
        } else if (position == getHeaderCount() - 1) {
            holder.dividerView.setBackgroundResource(R.drawable.bg_timeline_down);
        } else {
            holder.dividerView.setBackgroundResource(R.drawable.bg_timeline_middle);
        }
        return convertView;
    }

    class TimelineHolder {
        TextView titleView;
        View dividerView;
    }
}

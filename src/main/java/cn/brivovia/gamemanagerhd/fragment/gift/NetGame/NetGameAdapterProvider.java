/*
 * Builds and caches the adapters for the network-game gift page in two maps: getCachedAdapter
 * fills the main grid, and getAdapter fills the installed-game list and grid beside it. It listens
 * on the MessagePump for gift, expect and beta data-loaded messages and pushes each result into
 * the matching installed adapter; expect and beta lists both go to the GIFT_BETA adapter. The
 * constructor needs a fragment that is already attached to an activity. Each adapter takes the
 * image loader it is built with, so setImageLoader must come before the first lookup.
 * unregisterListeners nulls both maps and the fragment, so it must be the last call made on an
 * instance.
 */
package cn.brivovia.gamemanagerhd.fragment.gift.NetGame;

import android.app.Fragment;
import android.content.Context;
import android.widget.BaseAdapter;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.gift.GiftActionHandler;
import cn.brivovia.gamemanagerhd.fragment.gift.NetGame.adapter.ExpertGridAdapter;
import cn.brivovia.gamemanagerhd.fragment.gift.NetGame.adapter.InstalledGameGiftAdapter;
import cn.brivovia.gamemanagerhd.fragment.gift.NetGame.adapter.InstalledOpenBetaAdapter;
import cn.brivovia.gamemanagerhd.fragment.gift.NetGame.adapter.KaLatestGridAdapter;
import cn.brivovia.gamemanagerhd.fragment.gift.NetGame.adapter.TimelineGridAdapter;
import cn.brivovia.gamemanagerhd.fragment.util.DownloadClickListener;
import cn.brivovia.gamemanagerhd.fragment.util.GiftItemClickListener;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 负责初始化加载{@link NetGameFragment}需要的Adapter
 *
 */
public class NetGameAdapterProvider implements MessageReceiver {

    /** Adapter的缓存 */
    private Map<ReqType, BaseAdapter> adapterCache;

    /** 正在显示的Adapter */
    private Map<ReqType, BaseAdapter> adapters;
    /**
     * Copied into each adapter when that adapter is created; an adapter built before
     * setImageLoader keeps a null loader.
     */
    private ImageAsyncLoader imageLoader;

    /**
     * Application context, used for the main-grid adapters so that they hold no reference to the
     * activity.
     */
    private Context context;
    private Fragment fragment;
    private BrivoViaClientApplication application;
    /** 表示“全部”对应的Adapter是否显示了空白页 */
    private boolean allGiftEmptyShown = false;

    NetGameAdapterProvider(Fragment fragment) {
        this.adapterCache = new HashMap<ReqType, BaseAdapter>();
        this.adapters = new HashMap<ReqType, BaseAdapter>();
        this.fragment = fragment;
        this.application = (BrivoViaClientApplication) fragment.getActivity().getApplication();
        this.context = application.getApplicationContext();

        // The provider starts listening at construction, so a data-loaded message can arrive
        // before any adapter has been requested; getAdapter then creates the adapter on demand.
        registerListeners();
    }

    public void setImageLoader(ImageAsyncLoader loader) {
        this.imageLoader = loader;
    }

    private void registerListeners() {
        MessagePump pump = MessagePump.getInstance();
        pump.addListener(Message.Type.GAME_GIFT_DATA_LOADED, this);
        pump.addListener(Message.Type.GAME_EXPECT_DATA_LOADED, this);
        pump.addListener(Message.Type.GAME_BETA_DATA_LOADED, this);
    }

    /**
     * After this, getAdapter and getCachedAdapter would dereference the nulled maps, so the owner
     * must drop the instance and build a new one.
     */
    protected void unregisterListeners() {
        MessagePump pump = MessagePump.getInstance();
        pump.removeListener(Message.Type.GAME_GIFT_DATA_LOADED, this);
        pump.removeListener(Message.Type.GAME_EXPECT_DATA_LOADED, this);
        pump.removeListener(Message.Type.GAME_BETA_DATA_LOADED, this);

        if (adapterCache != null) {
            adapterCache.clear();
            adapterCache = null;
        }
        if (adapters != null) {
            adapters.clear();
            adapters = null;
        }

        fragment = null;
    }

    /**
     * 与消息相关的，需要用Adapter的几个Type
     *
     */
    public enum ReqType {

        /**
         * NEW_USER_GIFT, ACTIVE_GIFT and PRIVILEGED_GIFT each get their own main-grid adapter, but
         * all three share the All_GIFT installed adapter.
         */
        EXPECT_GAME, All_GIFT, /** 新手礼包 */
        NEW_USER_GIFT,
        ACTIVE_GIFT, /** VIP专属礼包 */
        PRIVILEGED_GIFT,
        GIFT_BETA
    }

    @Override
    public void onReceiveMessage(Message msg) {
        switch (msg.type) {
        case GAME_GIFT_DATA_LOADED:
            // The cast holds because getAdapter always builds an InstalledGameGiftAdapter for
            // All_GIFT.
            InstalledGameGiftAdapter adapter = (InstalledGameGiftAdapter) getAdapter(ReqType.All_GIFT);
            adapter.loadIfEmpty();
            break;
        case GAME_EXPECT_DATA_LOADED:
        case GAME_BETA_DATA_LOADED:
            Object data = msg.data;
            // A payload that is not a List is dropped; the elements are assumed to be GameItem
            // without being checked.
            if (data != null && data instanceof List<?>) {
                dispatchBetaItems(ReqType.GIFT_BETA, (List<GameItem>) data);
            }
            break;
        default:
            break;
        }
    }

    private void dispatchBetaItems(ReqType type, List<GameItem> items) {
        InstalledOpenBetaAdapter adapter = (InstalledOpenBetaAdapter) getAdapter(type);
        adapter.setDataSource(items);
    }

    /**
     * Gift subtypes collapse to All_GIFT first. For example, NEW_USER_GIFT creates and stores the
     * All_GIFT adapter on its first call, and a later PRIVILEGED_GIFT call reuses it and runs the
     * empty check. EXPECT_GAME falls through the switch, so it returns null and nothing is stored.
     */
    public BaseAdapter getAdapter(ReqType pt) {
        // 新手、限时、VIP礼包共用“全部”的Adapter
        if (pt == ReqType.NEW_USER_GIFT || pt == ReqType.PRIVILEGED_GIFT
                || pt == ReqType.ACTIVE_GIFT) {
            pt = ReqType.All_GIFT;
        }

        BaseAdapter adapter = adapters.get(pt);
        if (adapter != null) {
            // The empty check runs only on reuse and never on the call that first creates the
            // adapter.
            checkEmptyAdapter(pt, adapter);
        } else {
            switch (pt) {
            case All_GIFT:
                InstalledGameGiftAdapter expAdapter = new InstalledGameGiftAdapter(application,
                        fragment.getFragmentManager());
                adapter = expAdapter;
                expAdapter.setImageLoader(imageLoader);
                break;
            case GIFT_BETA:
                adapter = createBetaAdapter(0);
                break;
            default:
                break;
            }

            if (adapter != null) {
                adapters.put(pt, adapter);
            }
        }
        return adapter;
    }

    /**
     * The first time the All_GIFT adapter is found empty, this only sets the flag. Every later
     * empty All_GIFT check posts NET_GAME_INSTALLED_DATA_EMPTY, and an empty GIFT_BETA adapter
     * posts it at once. The flag is never reset for the life of the provider.
     */
    private void checkEmptyAdapter(ReqType pt, BaseAdapter emptyAdapter) {
        if (emptyAdapter.isEmpty()) {
            if (pt == ReqType.All_GIFT && allGiftEmptyShown == false) {
                // 只有全部页面中Adapter为空的前提下，才会走到这里
                allGiftEmptyShown = true;
            } else {
                // 其他的直接显示空页面
                MessagePump.getInstance().post(Message.Type.NET_GAME_INSTALLED_DATA_EMPTY, (Object) null);
            }
        }
    }

    private InstalledOpenBetaAdapter createBetaAdapter(int mode) {
        InstalledOpenBetaAdapter adapter = new InstalledOpenBetaAdapter(application,
                fragment.getFragmentManager(), mode);
        adapter.setImageLoader(imageLoader);

        return adapter;
    }

    /**
     * 获取指定类型的缓存Adapter
     */
    public BaseAdapter getCachedAdapter(ReqType pt) {
        // The switch covers every ReqType, so this never returns null. Gift categories 0 to 3 and
        // expect category 4 are passed to the adapters as plain ints.
        BaseAdapter adapter = adapterCache.get(pt);
        if (adapter == null) {
            switch (pt) {
            case All_GIFT:
                adapter = createGiftAdapter(0);
                break;
            case GIFT_BETA:
                // GIFT_BETA uses a timeline adapter, not a category grid, and its clicks are
                // tagged with the given statistics source string.
                adapter = createGiftListAdapter(0, "wy_kc");
                break;
            case NEW_USER_GIFT:
                adapter = createGiftAdapter(1);
                break;
            case ACTIVE_GIFT:
                adapter = createGiftAdapter(2);
                break;
            case PRIVILEGED_GIFT:
                adapter = createGiftAdapter(3);
                break;
            case EXPECT_GAME:
                adapter = createExpectAdapter(4);
                break;

            default:
                break;
            }

            if (adapter != null) {
                adapterCache.put(pt, adapter);
            }
        }
        return adapter;
    }

    /**
     * Every gift adapter gets its own GiftActionHandler bound to the same fragment and tag.
     */
    private KaLatestGridAdapter createGiftAdapter(int category) {
        KaLatestGridAdapter adapter = new KaLatestGridAdapter(context, category);
        adapter.setImageLoader(imageLoader);

        GiftActionHandler dcl = new GiftActionHandler(fragment, "wy_lb");
        adapter.setDownloadClickListener(dcl);
        return adapter;
    }

    private TimelineGridAdapter createGiftListAdapter(int category, String statSource) {
        TimelineGridAdapter adapter = new TimelineGridAdapter(context);
        adapter.setImageLoader(imageLoader);

        DownloadClickListener dcl = new DownloadClickListener(fragment, null, null, statSource);
        adapter.setDownloadClickListener(dcl);
        return adapter;
    }

    private ExpertGridAdapter createExpectAdapter(int category) {
        ExpertGridAdapter adapter = new ExpertGridAdapter(context, category);
        adapter.setImageLoader(imageLoader);

        GiftItemClickListener dcl = new GiftItemClickListener(fragment, null, null, "wy_xyqd");
        adapter.setDownloadClickListener(dcl);
        return adapter;
    }
}

/*
 * Loads a reader module (a list of item infos with a page mark) for one channel into the list's
 * adapter. The module comes from a per-instance memory map, a file under reader_modules, or the
 * server. Callers pick the channel with execute(ReaderChannel) first, then page with
 * execute(LoadMode) or re-sort with execute(Order); every execute cancels the run before it.
 * onPreExecute, call and onSuccess share cachedModule: it is non-null only when the result came
 * from memory or file, which tells onSuccess to skip saving and preloading, and onFinally clears
 * it for the next run.
 */
package com.qualeto.android.activity.task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ChannelType;
import com.qualeto.android.activity.domain.LoadMode;
import com.qualeto.android.activity.domain.Order;
import com.qualeto.android.activity.domain.ReaderChannel;
import com.qualeto.android.adapter.ItemInfoListBaseAdapter;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ArticleBatchDownloadService;
import com.qualeto.android.util.AppConstants;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileArticle;
import com.qualeto.model.domain.mobile.MobileItemInfo;
import com.qualeto.model.domain.mobile.MobileReaderModule;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

/**
 * 负责对ReaderModule数据缓存（包括进程内存缓存和文件系统缓存）的加载、更新
 * 
 */
public class LoadReaderItemsTask extends QualetoAsyncTask<MobileReaderModule> {
    public static final String READER_MODULE_FOLDERNAME = "reader_modules";
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private FileHelper fileHelper;
    @Inject
    private JacksonMapper jacksonMapper;
    @Inject
    private PreferencesHelper prefHelper;
    @Inject
    protected NetworkHelper networkHelper;
    @Inject
    private ArticleBatchDownloadService articleBatchDownloadService;

    /**
     * qualetoId and type come from the manifest meta-data in the constructor; type decides which
     * request parameters and URL call uses.
     */
    private String qualetoId;
    private ChannelType type;
    private ItemInfoListBaseAdapter adapter;
    /**
     * Memory cache keyed by channel, kept for the life of this task object and filled in call;
     * onPreExecute reads it only on a RELOAD whose file copy would be accepted or when offline.
     */
    private Map<ReaderChannel, MobileReaderModule> moduleCache;

    private ReaderChannel channel;
    private LoadMode loadMode;
    private Order ord;

    private XListView listView;
    private TextView noLikeItemsHint;
    private MobileReaderModule cachedModule;
    /**
     * Set by newTask for each run and compared in that run's UI-thread wrapper; volatile so the
     * comparison sees the newest run.
     */
    private volatile Task<MobileReaderModule> latestRun;

    /**
     * The manifest meta-data must hold QUALETO_ID and a QUALETO_TYPE naming a ChannelType constant,
     * and the list must be wrapped in a HeaderViewListAdapter around an ItemInfoListBaseAdapter,
     * or construction fails.
     */
    public LoadReaderItemsTask(Context context, XListView adapterView, TextView noLikeItemsHint) {
        super(context);
        listView = adapterView;
        this.noLikeItemsHint = noLikeItemsHint;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            qualetoId = metaData.getString(AppConstants.META_QUALETO_ID);
            type = ChannelType.valueOf(metaData.getString(AppConstants.META_QUALETO_TYPE));
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        // Results go into the adapter wrapped inside the header adapter, whose reader module
        // onSuccess updates.
        adapter = (ItemInfoListBaseAdapter) ((HeaderViewListAdapter) adapterView.getAdapter()).getWrappedAdapter();
        moduleCache = new HashMap<ReaderChannel, MobileReaderModule>();
    }

    @Override
    protected void onPreExecute() throws Exception {
        // The thumbnail policy is recomputed on every run from the preferences and the current
        // network state.
        adapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(prefHelper, networkHelper));
        if (loadMode == LoadMode.RELOAD) {
            // The memory copy is taken only when the file copy is fresh (modified less than 12
            // hours ago) or there is no network; otherwise the list shows its loading state while
            // call goes to the server.
            if (isFileCacheValid() || !networkHelper.isConnected()) {
                if (supportCache()) {
                    cachedModule = moduleCache.get(channel);
                }
            } else {
                listView.showLoadingState();
            }
        }
    }

    /**
     * False only for the MAIN channel sorted by an order other than TIME_DESC; for example MAIN
     * with TIME_DESC, or any other channel, may use the memory cache.
     */
    private boolean supportCache() {
        return !(ReaderChannel.MAIN.equals(channel) && ord != Order.TIME_DESC);
    }

    @Override
    public MobileReaderModule call() throws Exception {
        // Set in onPreExecute from the memory cache; returning it skips both the file and the
        // network.
        if (cachedModule != null) {
            return cachedModule;
        }

        if (loadMode == LoadMode.RELOAD && (isFileCacheValid() || !networkHelper.isConnected())) {
            // Same condition as onPreExecute, so a RELOAD that missed memory tries the file before
            // the network.
            cachedModule = fileHelper.read(filename(), MobileReaderModule.class);
            if (!cachedModule.getItemInfos().isEmpty()) {
                if (supportCache()) {
                    moduleCache.put(channel, cachedModule);
                }
                return cachedModule;
            }
            // An empty file counts as no cache, so onSuccess saves and preloads what the network
            // brings.
            cachedModule = null;
        }

        MobileReaderModule module;
        Map<String, Object> params = new HashMap<String, Object>();
        // Taken from the adapter's current module but sent only when loading more, so a RELOAD
        // starts from the first page.
        long nextPageMark = adapter.getReaderModule().getNextPageMark();
        // Likes are fetched for the logged-in user's name and converted from articles into item
        // infos.
        if (ReaderChannel.MY_LIKES.equals(channel)) {
            //收藏夹
            if (loadMode == LoadMode.LOADMORE) {
                params.put("m", nextPageMark);
            }
            params.put("u", userService.getLoginUserInfo().getUser().getName());
            params.put("type", "LIKED_ITEM");
            JsonNode jsonNode = httpHelper.get("user/article/get", params);

            List<MobileArticle> articles = jacksonMapper.fromJson(jsonNode,
                    new TypeReference<ArrayList<MobileArticle>>() {
                    }, "articles");
            List<MobileItemInfo> itemInfos = new ArrayList<MobileItemInfo>();
            for (MobileArticle article : articles) {
                itemInfos.add(article.getItemInfo());
            }
            Long maxActionTimeInMs = jacksonMapper.fromJson(jsonNode, Long.class, "maxActionTimeInMs");
            // maxActionTimeInMs becomes the module's second constructor argument, or -1 when the
            // response has none.
            module = new MobileReaderModule(itemInfos, maxActionTimeInMs == null ? -1 : maxActionTimeInMs);
            moduleCache.put(channel, module);
        } else {
            //其他channel
            if (type == ChannelType.SITE) {
                // SITE channels send site id, category id and sort order; other channel types send
                // qualetoId and the channel id as sn and fn.
                params.put("obSiteId", qualetoId);
                params.put("obCateId", channel.getId());
                params.put("ord", ord);
            } else {
                params.put("sn", qualetoId);
                params.put("fn", channel.getId());
            }
            if (loadMode == LoadMode.LOADMORE) {
                params.put("pageMark", nextPageMark);
            }
            // The URL comes from the ChannelType constant read from the manifest.
            module = httpHelper.get(type.getReaderModuleUrl(), params, new TypeReference<MobileReaderModule>() {
            }, "readerModule");
            if (supportCache()) {
                moduleCache.put(channel, module);
            }
        }
        return module;
    }

    /**
     * Fresh means the file exists (non-null time) and was modified less than 12 hours ago; for
     * example, a file written 13 hours ago is stale, so an online RELOAD goes to the network. The
     * MY_LIKES flag matches the one onSuccess passes to write.
     */
    private boolean isFileCacheValid() {
        Date lastModifiedTime = fileHelper.getFileLastModifiedTime(filename(), ReaderChannel.MY_LIKES.equals(channel));
        return lastModifiedTime != null && System.currentTimeMillis() - lastModifiedTime.getTime() < 43200000L;//12 hours in milliseconds;
    }

    /**
     * MAIN is split into one subfolder per order, for example reader_modules/TIME_DESC; other
     * channels share reader_modules. Utils.filePath combines the folder with the channel name.
     */
    private String filename() {
        String folder = READER_MODULE_FOLDERNAME;
        if (ReaderChannel.MAIN.equals(channel)) {
            folder += "/" + ord.name();
        }
        return Utils.filePath(folder, channel.getName());
    }

    @Override
    protected void onInterrupted(Exception e) {
        logger.w("Interrupted while loading reader module for " + channel.getName());
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        ToastUtil.show(context, context.getString(R.string.load_item_infos_error, channel.getName()), Toast.LENGTH_SHORT);
    }

    /**
     * LOADMORE appends the new page to the adapter's module; a RELOAD replaces its contents and
     * toggles the empty-likes hint.
     */
    @Override
    protected void onSuccess(MobileReaderModule result) throws Exception {
        MobileReaderModule current = adapter.getReaderModule();
        if (loadMode == LoadMode.LOADMORE) {
            current.append(result);
        } else {
            current.update(result);
            //persistent to file
            if (cachedModule == null) {
                // Only network results are written; rewriting a module that came from memory or
                // file would refresh the modification time that isFileCacheValid checks.
                fileHelper.write(current, filename(), ReaderChannel.MY_LIKES.equals(channel));
            }
            noLikeItemsHint.setVisibility((ReaderChannel.MY_LIKES.equals(channel) && current.getItemInfos().isEmpty())
                    ? View.VISIBLE
                    : View.GONE);
        }
        adapter.notifyDataSetChanged();
        // Article bodies are preloaded only for network results, by the item id of every item in
        // the adapter's whole list.
        if (cachedModule == null) {
            articleBatchDownloadService.preload(Utils.transformList(current.getItemInfos(),
                    new Utils.Transformer<MobileItemInfo, String>() {
                        @Override
                        public String transform(MobileItemInfo itemInfo) {
                            return itemInfo.getItem().getId();
                        }
                    }));
        }
    }

    /**
     * Ends the matching pull gesture, scrolls to the top after a reload, and enables load-more
     * only while the module reports a next page.
     */
    @Override
    protected void onFinally() throws RuntimeException {
        if (loadMode == LoadMode.LOADMORE) {
            listView.onLoadMoreComplete();
        } else {
            listView.onRefreshComplete();
            listView.setSelection(0);
        }
        listView.enablePullLoad(adapter.getReaderModule().hasNext());
        cachedModule = null;
    }

    /**
     * A run that a later execute cancelled may still go on in the background; its callbacks are
     * dropped on the UI thread, so its result never reaches the list of the newer run's channel.
     */
    @Override
    protected Task<MobileReaderModule> newTask() {
        return latestRun = new Task<MobileReaderModule>(this) {
            @Override
            protected void postToUiThreadAndWait(final Callable c) throws Exception {
                final Task<MobileReaderModule> run = this;
                super.postToUiThreadAndWait(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        // Compares this run with the volatile latestRun; a superseded run returns
                        // null instead of calling the wrapped callback.
                        return run == latestRun ? c.call() : null;
                    }
                });
            }
        };
    }

    /**
     * Cancels any run in flight first; an UnsupportedOperationException from cancel is ignored so
     * the new run still starts.
     */
    @Override
    public void execute() {
        try {
            cancel(true);
        } catch (UnsupportedOperationException e) {
            //ignore
        }
        super.execute();
    }

    /**
     * Switching channel always restarts at the first page in TIME_DESC order.
     */
    public void execute(ReaderChannel channel) {
        this.channel = channel;
        this.loadMode = LoadMode.RELOAD;
        this.ord = Order.TIME_DESC;
        execute();
    }

    /**
     * Keeps the current channel and order and changes only the load mode; before any
     * execute(ReaderChannel) it only logs.
     */
    public void execute(LoadMode loadMode) {
        if (this.channel == null) {
            logger.w("LoadReaderItemsTask::execute(channel) needs to be call before this method.");
        } else {
            this.loadMode = loadMode;
            execute();
        }
    }

    /**
     * A re-sort is always a RELOAD of the current channel.
     */
    public void execute(Order ord) {
        if (this.channel == null) {
            logger.w("LoadReaderItemsTask::execute(channel) needs to be call before this method.");
        } else {
            this.loadMode = LoadMode.RELOAD;
            this.ord = ord;
            execute();
        }
    }
}

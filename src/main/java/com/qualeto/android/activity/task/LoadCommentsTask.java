/*
 * Loads comments from the given URL in pages of 20, sorted by an Order, into the
 * CommentListAdapter wrapped inside the XListView's header adapter. Page 0 replaces the list and
 * ends a pull-to-refresh; later pages append and end a load-more. After each response it stores
 * the total, enables loading more only while comments remain, shows the empty hint when the total
 * is zero, and advances the page. Every execute cancels the running request first.
 */
package com.qualeto.android.activity.task;

import android.content.Context;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.Order;
import com.qualeto.android.adapter.CommentListAdapter;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.XListView;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

/**
 * 加载用户评论异步类
 */
public class LoadCommentsTask<T extends CommentListAdapter<U>, U> extends
        QualetoAsyncTask<JsonNode> {
    private static final int PAGE_SIZE = 20;
    private XListView listView;
    private TextView noCommentHint;
    private TypeReference<List<U>> commentDetailsType;
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private JacksonMapper jacksonMapper;
    private String url;
    /**
     * Zero-based index of the next page to request. It is reset to 0 on a new order or a refresh.
     */
    private int page;
    /**
     * Comes from the server on each success, and updateTotalBy can adjust it in between.
     */
    private long total;
    private Order ord;

    public LoadCommentsTask(Context context, String url, XListView listView, TextView noCommentHint,
            TypeReference<List<U>> commentDetailsType) {
        super(context);
        this.url = url;
        this.listView = listView;
        this.noCommentHint = noCommentHint;
        this.commentDetailsType = commentDetailsType;
    }

    @Override
    public JsonNode call() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ord", ord);
        params.put("page", page);
        params.put("num", PAGE_SIZE);
        return httpHelper.get(url, params);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onSuccess(JsonNode t) throws Exception {
        List<U> result = jacksonMapper.fromJson(t,
                commentDetailsType, "comments");
        // The list adapter must be a HeaderViewListAdapter wrapping a T, or the cast throws. The
        // second argument to setCommentList is true when appending.
        boolean reinit = page == 0;
        ((T) ((HeaderViewListAdapter) listView
                .getAdapter()).getWrappedAdapter()).setCommentList(
                result, !reinit);
        if (reinit) {
            listView.onRefreshComplete();
            listView.setSelection(0);
        } else {
            listView.onLoadMoreComplete();
        }
        total = jacksonMapper.fromJson(t, Long.class, "total");
        // With a total of 45, page 1 returning 20 gives 45 > 20 + 20, so loading stays enabled.
        // Page 2 returning 5 gives 45 > 40 + 5, which is false, so it is disabled.
        listView.enablePullLoad(total > page * PAGE_SIZE + result.size());
        noCommentHint.setVisibility(total == 0 ? View.VISIBLE : View.GONE);
        // The page only advances on success, so a failed load retries the same page next time.
        page++;
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        ToastUtil.show(context, R.string.toast_load_error, Toast.LENGTH_SHORT);
    }

    @Override
    protected void onInterrupted(Exception e) {
        logger.w("Ignored Interrupted.");
    }

    public long getTotal() {
        return total;
    }

    /**
     * Changes the total without a request. The next successful load replaces it with the server's
     * value.
     */
    public void updateTotalBy(int diff) {
        total += diff;
    }

    public Order getOrd() {
        return ord;
    }

    @Override
    public void execute() {
        // Cancelling first lets only the newest request deliver results. An
        // UnsupportedOperationException from cancel is ignored so the new request still starts.
        try {
            cancel(true);
        } catch (UnsupportedOperationException e) {
        }
        super.execute();
    }
    
    public void execute(Order ord) {
        // The order is compared by reference. Asking again for the current order sends no request
        // and keeps the current page.
        if (this.ord != ord) {
            this.ord = ord;
            page = 0;
            execute();
        }
    }

    public void execute(boolean refresh) {
        // With false the page is kept, so the next page is loaded and appended.
        if (refresh) {
            page = 0;
        }
        execute();
    }
}

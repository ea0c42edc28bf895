/*
 * Shows one comment list, either site comments or weibo comments as chosen by CommentListType, and
 * owns the LoadCommentsTask that fills it. The task is built in onActivityCreated from the type's
 * URL plus the item id and first run with TIME_DESC; pull-to-refresh and load-more rerun the same
 * task with true and false. The activity reaches the list, its adapter, the empty hint and the
 * task through the getters to apply sorts, likes, deletes and new comments.
 */
package com.qualeto.android.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.CommentListType;
import com.qualeto.android.activity.domain.Order;
import com.qualeto.android.activity.task.LoadCommentsTask;
import com.qualeto.android.adapter.SiteCommentListAdapter;
import com.qualeto.android.adapter.WeiboCommentListAdapter;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileWeiboComment;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

@SuppressLint("ValidFragment")
public class CommentListFragment extends RoboFragment {
    @InjectView(R.id.list_view)
    private XListView listView;
    @InjectView(R.id.empty_comment)
    private TextView noCommentHint;
    
    private CommentListType commentListType;
    private String itemId;
    private LoadCommentsTask<?, ?> loadCommentsTask;
    
    /**
     * Arguments come in through the constructor rather than a Bundle, which is what the
     * ValidFragment lint suppression permits.
     */
    public CommentListFragment(CommentListType commentListType, String itemId) {
        this.commentListType = commentListType;
        this.itemId = itemId;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        // Setup waits for onActivityCreated because the injected views are not yet set when this
        // returns.
        return inflater.inflate(R.layout.comment_view, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the site list makes the empty hint clickable, opening the comment screen for this
        // item.
        if (commentListType == CommentListType.QUALETO) {
            noCommentHint.setText(getString(R.string.empty_comment_hint));
            noCommentHint.setOnClickListener(new View.OnClickListener() {
                @Override
            	public void onClick(View view) {
                    CommentActivity.startFrom(getActivity(), itemId);
                }
            });
            listView.setAdapter(new SiteCommentListAdapter(getActivity()));
            // The TypeReference tells the task which element type to parse, matching the adapter
            // set just before.
            loadCommentsTask = new LoadCommentsTask<>(
                    getActivity(), commentListType.getUrl() + itemId, listView, noCommentHint,
                    new TypeReference<List<MobileCommentDetail>>() {
                    });
        } else {
            noCommentHint.setText(getString(R.string.empty_weibo_comment_hint));   
            listView.setAdapter(new WeiboCommentListAdapter(getActivity()));
            loadCommentsTask = new LoadCommentsTask<>(
                    getActivity(), commentListType.getUrl() + itemId, listView, noCommentHint,
                    new TypeReference<List<MobileWeiboComment>>() {
                    });
        }
        // Refresh and load-more reuse the one task, passing true and false.
        listView.setOnRefreshListener(new XListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCommentsTask.execute(true);
            }
		});
		listView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadCommentsTask.execute(false);
            }
		});
		// Shows the loading state before the first fetch.
		listView.showLoadingState();
		loadCommentsTask.execute(Order.TIME_DESC);
    }
    
    /**
     * Null until onActivityCreated has run.
     */
    public LoadCommentsTask<?, ?> getLoadCommentsTask() {
        return loadCommentsTask;
    }
    
    /**
     * The XListView wraps the adapter with headers, so the cast fails on the weibo list; call this
     * only for the QUALETO fragment.
     */
    public SiteCommentListAdapter getSiteCommentListAdapter() {
        // XListView wraps the adapter with headers, so it is unwrapped here. The cast fails on the
        // weibo list, so call this only for the QUALETO fragment.
        return ((SiteCommentListAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter());
    }
    
    public XListView getListView() {
        return listView;
    }
    
    public TextView getNoCommentHint() {
        return noCommentHint;
    }
}

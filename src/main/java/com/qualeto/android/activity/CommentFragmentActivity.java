/*
 * Hosts a two-page comment screen for one item: page 0 lists site comments and page 1 lists weibo
 * comments, each a CommentListFragment from CommentFragmentAdapter, with tabs showing the two
 * counts passed in as extras. Tapping a comment goes through login, then either a repost menu for
 * weibo comments or a shared CommentHandler whose callbacks update the page-0 list, its task total
 * and the tab count. Sort choices from a popup rerun the current page's LoadCommentsTask with an
 * Order. Leaving by back key, back button or a right fling on page 0 returns refreshed counts to
 * the caller.
 */
package com.qualeto.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.OptionalPagingViewPager;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.google.inject.Inject;
import com.viewpagerindicator.TabPageIndicator;
import com.qualeto.android.R;
import com.qualeto.android.activity.adapter.CommentFragmentAdapter;
import com.qualeto.android.activity.detector.ActivitySwitchListener;
import com.qualeto.android.activity.domain.CommentListType;
import com.qualeto.android.activity.domain.Order;
import com.qualeto.android.activity.task.LoadCommentsTask;
import com.qualeto.android.activity.task.LoadUserDetailInfoTask;
import com.qualeto.android.adapter.CommentPopupMenuAdapter;
import com.qualeto.android.adapter.CommentTabAdapter;
import com.qualeto.android.adapter.PopupMenuAdapter;
import com.qualeto.android.adapter.SiteCommentListAdapter;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.PopupMenu;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileWeiboComment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_comment_fragment)
public class CommentFragmentActivity extends TrackedRoboFragmentActivity {
	/**
	 * Built in onCreate; its getItem index doubles as the page index throughout this class, 0 for
	 * site comments and 1 for weibo comments.
	 */
	private CommentFragmentAdapter commentFragmentAdapter;
	/**
	 * Created on the first clickOnSort and reused afterwards; the dismiss listener set there turns
	 * the triangle icon back down.
	 */
	private PopupWindow commentSortPopup;
	/**
	 * Created lazily on the first tap of a site comment and reused, so its like and delete
	 * callbacks act on the page-0 fragment.
	 */
	private CommentHandler commentHandler;
    private CommentTabAdapter commentTabAdapter;
    /**
     * Consulted only while page 0 is showing (see dispatchTouchEvent); a right fling leaves
     * through clickOnBack.
     */
    private GestureDetector activitySwitchDetector;

	@Inject
	private BaseUserService userService;
	
    @Inject
    private LoadUserDetailInfoTask loadUserDetailInfoTask;
	
	@InjectExtra("itemId")
	private String itemId;
	
    /**
     * Initial counts from the caller; they feed the tabs and serve as fallbacks in clickOnBack
     * when a page's task total is 0.
     */
    @InjectExtra("numUsersCommentIt")
    private long numUsersCommentIt;
    
    @InjectExtra("numWeiboCommentIt")
    private long numWeiboCommentIt;

	@InjectView(R.id.indicator)
	private TabPageIndicator indicator;
	
	@InjectView(R.id.triangle)
	private ImageView triangle;
	
	@InjectView(R.id.sort_by)
	private ImageView sortBy;

	@InjectView(R.id.viewpager)
	private OptionalPagingViewPager viewPager;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tab sizes come from dimension resources; the counts list is ordered site first, weibo
        // second, matching the page indexes.
        commentTabAdapter = new CommentTabAdapter(this, 
                new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.comment_tab_width),
                        getResources().getDimensionPixelSize(R.dimen.comment_tab_view_content_height)),
                        Arrays.asList(numUsersCommentIt, numWeiboCommentIt),
                        imageLoader);
        indicator.setTabAdapter(commentTabAdapter);
        
		commentFragmentAdapter = new CommentFragmentAdapter(getSupportFragmentManager(), itemId);
        viewPager.setAdapter(commentFragmentAdapter);
        viewPager.setDisabledBoundaryAnimation(true);
        indicator.setViewPager(viewPager);
        // Opens on the weibo page only when there are no site comments but some weibo ones: counts
        // 0 and 5 give page 1, while 0 and 0 or 3 and 5 give page 0.
        viewPager.setCurrentItem(numUsersCommentIt == 0 && numWeiboCommentIt != 0 ? 1 : 0);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
            	// Keeps the sort icon in step with the page shown, since each page's task keeps
            	// its own order; any order other than TIME_DESC shows the hot icon.
            	CommentListFragment frag = commentFragmentAdapter.getItem(index);
                LoadCommentsTask<?, ?> loadCommentsTask = frag.getLoadCommentsTask();
				sortBy.setImageResource(loadCommentsTask.getOrd() == Order.TIME_DESC ? 
						R.drawable.ic_sort_by_time : R.drawable.ic_sort_by_hot);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
        	
        });
        
        // The override handles only the right fling, which behaves like the back button.
        activitySwitchDetector = new GestureDetector(getApplicationContext(), new ActivitySwitchListener(getApplicationContext()) {
            @Override
            protected boolean onFlingRight() {
                clickOnBack(null);
                return true;
            }
        });
    }
    
	public void clickOnSort(View view) { 
		// 创建弹出式菜单对象
        if (commentSortPopup == null) {
        	View layout = getLayoutInflater().inflate(R.layout.sort_popup, null);
        	commentSortPopup = new PopupWindow(
        			layout, 
        			getResources().getDimensionPixelSize(R.dimen.sort_popup_width),  
        			getResources().getDimensionPixelSize(R.dimen.sort_popup_height));
        	commentSortPopup.setFocusable(true);
        	commentSortPopup.setOutsideTouchable(true);
        	// An empty BitmapDrawable is set as background so the focusable popup honours the
        	// outside-touch setting and closes on outside taps.
        	commentSortPopup.setBackgroundDrawable(new BitmapDrawable()); 
        	commentSortPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					triangle.setImageResource(R.drawable.triangle_down);
				}
        	});
        }
        // Anchors under the triangle with right edges nearly aligned: a 40px triangle and a 120px
        // popup give an x offset of 40 - 120 + 2 = -78; the y offset lifts it by a third of the
        // top bar, -16 for a 48px bar.
        commentSortPopup.showAsDropDown(
        		triangle, 
        		triangle.getWidth() - commentSortPopup.getWidth()+2, 
        		-this.getResources().getDimensionPixelSize(R.dimen.top_bar_height)/3);
        // Shows the open state until the dismiss listener switches it back.
        triangle.setImageResource(R.drawable.triangle_up); 
	}
	
	/**
	 * Called from a sort popup item whose tag holds an Order constant name; Order.valueOf throws
	 * if the tag is not one.
	 */
	public void selectSort(View view) {
		// The popup closes after a short delay, while the sort below starts at once.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				commentSortPopup.dismiss();
			}
		}, Constants.POPUP_WINDOW_DELAY_DISMISS_IN_MS);
		
		Order ord = Order.valueOf((String)view.getTag());
		sortBy.setImageResource(ord.getImageResId());
		
        // Applies the order only to the page currently shown; the other page keeps its own order.
        LoadCommentsTask<?, ?> loadCommentsTask = commentFragmentAdapter.getItem(viewPager.getCurrentItem()).getLoadCommentsTask();
        loadCommentsTask.execute(ord);
	}
	
	/**
	 * A logged-out user is only sent to login. Page 1 rows carry a MobileWeiboComment tag and page
	 * 0 rows a MobileCommentDetail tag, so each cast depends on the current page.
	 */
	public void clickOnComment(View view) {
		if (!userService.isLoggedIn()) {
            LoginActivity.startWithNext(this);
        } else if (viewPager.getCurrentItem() == 1) {
            final MobileWeiboComment detail = (MobileWeiboComment) view.getTag();
            final List<Integer> menuResIds = new ArrayList<Integer>();
            menuResIds.add(R.string.menu_item_name_repost);
            menuResIds.add(R.string.menu_item_name_cancel);
            // Only the repost entry acts; cancel matches no branch.
            PopupMenu<Integer> menuListDialog = new PopupMenu<Integer>(this) {
                @Override
                protected PopupMenuAdapter<Integer> createAdapter(Context context) {
                    return new CommentPopupMenuAdapter(context, menuResIds, null);
                }

                @Override
                protected void onMenuItemClicked(View view, int position) {
                    if (getTagContent(view).equals(R.string.menu_item_name_repost)) {
                        // Starts a comment on this item prefilled from the weibo comment's screen
                        // name, content and weibo name.
                        CommentActivity.startFrom(CommentFragmentActivity.this, itemId,
                                detail.getQualetoScreenName(), detail.getContent(), detail.getWeiboName());
                    }
                }
            };
            menuListDialog.show();
        } else {
    		// The last argument true makes the handler leave out the view-user entry.
    		if (commentHandler == null) {
    			commentHandler = new CommentHandler(this, userService, 
    			        loadUserDetailInfoTask, true) {
                    @Override
    				protected void onCommentLiked(MobileCommentDetail detail) {
    			        // Runs after the server call succeeds: the local like state flips and the
    			        // count moves by +1 when now liked and -1 when unliked, so 3 unliked
    			        // becomes 4 liked and 4 liked becomes 3.
    			        detail.setLikedByLogin(!detail.isLikedByLogin());
    			        long likeCount = detail.getLikeCount();
    			        detail.setLikeCount(likeCount + BooleanUtils.toInteger(
    			                detail.isLikedByLogin(), 1, -1));
    			        // Site comments live on page 0 only, so that list is refreshed.
    			        commentFragmentAdapter.getItem(0).getSiteCommentListAdapter().notifyDataSetChanged();
    				}

                    @Override
                    protected void onCommentDeleted(String commentId) {
                        CommentListFragment frag = commentFragmentAdapter.getItem(0);
                        frag.getSiteCommentListAdapter().removeComment(commentId);
                        // Total, tab count and empty hint stay in step: deleting the only comment
                        // takes the total from 1 to 0 and shows the hint.
                        frag.getLoadCommentsTask().updateTotalBy(-1);
                        commentTabAdapter.setCommentCount(CommentListType.QUALETO, frag.getLoadCommentsTask().getTotal());
                        indicator.notifyDataSetChanged();
                        
                        if (frag.getLoadCommentsTask().getTotal() == 0) {
                            frag.getNoCommentHint().setVisibility(View.VISIBLE);
                        }                        
                    }
    			};
    		}
    		
    		commentHandler.clickOnComment((MobileCommentDetail)view.getTag());
        }
	}
	
    public void clickOnUser(View view) {
        
    }
	
	public void comment(View view) {
		CommentActivity.startFrom(this, itemId);
	}
	
    public void clickOnBack(View view) {
        Intent intent = new Intent(this, ArticleActivity.class);
        // Each count sent back is the page task's current total; a total of 0 falls back to the
        // count passed in at start, so starting with 7 and a total of 0 returns 7.
        long newNumUsersCommentIt = commentFragmentAdapter.getItem(0).
                getLoadCommentsTask().getTotal();
        if (newNumUsersCommentIt == 0) {
            newNumUsersCommentIt = numUsersCommentIt;
        }
        intent.putExtra("numUsersCommentIt", newNumUsersCommentIt);
        long newNumWeiboCommentIt = commentFragmentAdapter.getItem(1).
                getLoadCommentsTask().getTotal();
        if (newNumWeiboCommentIt == 0) {
            newNumWeiboCommentIt = numWeiboCommentIt;
        }
        intent.putExtra("numWeiboCommentIt", newNumWeiboCommentIt);
        // The result goes to the activity that called startFrom; the ArticleActivity class on the
        // intent is not used to start anything here.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back release goes through clickOnBack so the counts are returned, and the event is still
        // passed on to the default handling afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            clickOnBack(null);
        }
        return super.dispatchKeyEvent(event);
    }

	/**
	 * Saves nothing and skips the superclass call, so no fragment or pager state goes into the
	 * bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // 9 is the request code CommentHandler uses when starting a reply; the result's commentId
	    // and comment extras are read below.
	    if (resultCode == Activity.RESULT_OK && requestCode == 9) {
            // switch to the site comments page and put the new comment on top
            viewPager.setCurrentItem(0);
            CommentListFragment frag = commentFragmentAdapter.getItem(0);
            SiteCommentListAdapter commentListAdapter = frag.getSiteCommentListAdapter();
            frag.getNoCommentHint().setVisibility(View.GONE);
            // Builds the new comment locally from the logged-in user and Utils.now(), with zero
            // likes and not liked, instead of reloading the list.
            commentListAdapter.addFirstComment(new MobileCommentDetail(
                    new MobileComment(data.getStringExtra("commentId"),
                            userService.getLoginUserInfo().getUser(), null,
                            data.getStringExtra("comment"), Utils.now(), null), 0L, false));
            frag.getListView().setSelection(0);
            // The total grows by one and the tab is refreshed so the counts match the inserted
            // row.
            frag.getLoadCommentsTask().updateTotalBy(1);
            commentTabAdapter.setCommentCount(CommentListType.QUALETO, frag.getLoadCommentsTask().getTotal());
            indicator.notifyDataSetChanged();
	    }
	}

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The right-fling gesture applies only on page 0; on page 1 touches go straight to normal
        // dispatch. When the detector reports the event handled, it is consumed and the views
        // never see it.
        if (viewPager.getCurrentItem() == 0) {
            if (activitySwitchDetector.onTouchEvent(ev)) {
                return true;
            }

            return super.dispatchTouchEvent(ev);
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the references to the handler, adapter and popup once the activity is destroyed.
        commentHandler = null;
        commentFragmentAdapter = null;
        commentSortPopup = null;
    }

	/**
	 * The context must be an Activity, since the cast below fails otherwise; the result comes back
	 * under request_code_comment_fragment_activity carrying the updated counts.
	 */
	public static final void startFrom(Context context, String itemId, 
	        long numUsersCommentIt, long numWeiboCommentIt) {
		Intent intent = new Intent(context, CommentFragmentActivity.class);
		intent.putExtra("itemId", itemId);
		intent.putExtra("numUsersCommentIt", numUsersCommentIt);
		intent.putExtra("numWeiboCommentIt", numWeiboCommentIt);
		((Activity)context).startActivityForResult(intent, R.id.request_code_comment_fragment_activity);
	}
}

/*
 * Shows the stored notifications in a pull-to-refresh list where a row can be swiped to reveal a
 * delete button. onCreate inflates the layout, injects the annotated views and calls initView,
 * which checks login, wires the adapter, refresh listener and swipe menu, then runs the first
 * load. getTransList rebuilds mlist from Notification.getNotificationList(), marks unread entries
 * read and persists them, then signals the refresh layout through finishRefresh. mlist is the
 * shared backing list: the adapter reads it, and a swipe delete removes from it by position before
 * deleting the stored record.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.model.Notification;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.adapter.NotificationAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.PullToRefreshLayout;
import com.zalraria.ui.view.pullview.PullableListView;
import com.zalraria.ui.view.swipemenulistview.SwipeMenu;
import com.zalraria.ui.view.swipemenulistview.SwipeMenuCreator;
import com.zalraria.ui.view.swipemenulistview.SwipeMenuItem;
import com.zalraria.ui.view.swipemenulistview.SwipeMenuListView;
import com.zalraria.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class NotificationActivity extends BaseActivity {
    /**
     * Backing list for the adapter; every change to it is followed by notifyDataSetChanged so the
     * rows match.
     */
    private ArrayList<Notification> mlist = new ArrayList<Notification>();
    NotificationAdapter adapter;
    int idx = 0;
    final int PAGE_SIZE = 20;
    boolean canDoMore = true;
    @ViewInject(R.id.listview)
    PullableListView listView;
    @ViewInject(R.id.refresh_layout)
    PullToRefreshLayout pullToRefreshLayout;
    @ViewInject(R.id.layout_load_info)
    RelativeLayout layoutLoadingInfo;
    @ViewInject(R.id.layout_no_data)
    RelativeLayout layoutNoData;
    @ViewInject(R.id.progress_loading)
    ImageView imageProgressLoading;

    /**
     * Converts dp to pixels with the screen density, e.g. 90 dp at density 2.0 gives 180 px; the
     * int cast drops any fraction.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    /**
     * Posts an error alert to the UI thread, so it can be called from any thread.
     */
    public void error(final String title, final String content) {
        NotificationActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                DialogUtils.alertDialog(title, content, R.drawable.icon_error, NotificationActivity.this, null);
            }
        });
    }

    /**
     * Flag "0" ends a pull-down refresh; any other value ends a load-more. status is SUCCEED or
     * FAIL, and the call is posted to the UI thread.
     */
    public void finishRefresh(final String flag, final int status) {
        NotificationActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                if (flag.equals("0")) {
                    pullToRefreshLayout.refreshFinish(status);
                } else {
                    pullToRefreshLayout.loadmoreFinish(status);
                }
            }
        });
    }

    /**
     * Flag "0" comes from pull-down and "1" from load-more. The read happens synchronously on the
     * calling thread.
     */
    public void getTransList(final String flag) {

        try {
            layoutLoadingInfo.setVisibility(View.VISIBLE);
            layoutNoData.setVisibility(View.GONE);

            if (flag.equals("0")) {
                mlist.clear();
                adapter.notifyDataSetChanged();
            }

            // mlist is cleared whatever the flag, so each call replaces the contents rather than
            // appending a page.
            mlist.clear();
            adapter.notifyDataSetChanged();


            // The panel is hidden before the read because the read blocks, so the panel would
            // never be drawn between these steps.
            layoutLoadingInfo.setVisibility(View.GONE);

            List<Notification> list = Notification.getNotificationList();

                if (list != null && list.size() > 0) {
                    // mark every loaded notification as read
                    for (Notification notification : list) {
                        if (!notification.isHaveRead()) {
                            notification.setHaveRead(true);
                            Notification.update(notification);
                        }
                    }
                    // addAll copies the references into mlist, so clearing list afterwards leaves
                    // the displayed items intact.
                    mlist.addAll(list);
                    adapter.notifyDataSetChanged();
                    list.clear();
                    // Tells the main activity after read flags may have changed in storage.
                    App.getInstance().getMainActivity().notificationUpdate();

                } else {
                    // A null or empty result shows the no-data panel and leaves mlist empty.
                    layoutNoData.setVisibility(View.VISIBLE);
                }

                // The list view's own pull-up is also turned off, matching the layout setting in
                // initView.
                listView.setCanPullUp(false);
                finishRefresh(flag, PullToRefreshLayout.SUCCEED);
        } catch (Exception ex) {
            // Any exception from storage or the views still ends the refresh with FAIL, so the
            // refresh indicator is not left running.
            finishRefresh(flag, PullToRefreshLayout.FAIL);
        }
    }

    @Override
    protected void initView() {
        super.initView();
        // Without login, a "please log in first" toast is shown and the screen closes before any
        // list wiring.
        if (!isLoginAndLoadConfig()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_LONG).show();
            finish();
        } else {
            adapter = new NotificationAdapter(this, mlist);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(itemClickListener);
            // Pull down reloads the list. Pulling up is disabled: every load reads the full list.
            pullToRefreshLayout.setCanPullDown(true);
            pullToRefreshLayout.setCanPullUp(false);
            pullToRefreshLayout.setCanLeftRight(true);
            pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

                @Override
                public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                    getTransList("1");
                }

                @Override
                public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                    getTransList("0");
                }
            });

            SwipeMenuCreator creator = new SwipeMenuCreator() {

                @Override
                public void create(SwipeMenu menu) {
                    // create "delete" item
                    SwipeMenuItem deleteItem = new SwipeMenuItem(
                            getApplicationContext());
                    // set item background
                    deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                            0x3F, 0x25)));
                    // set item width
                    deleteItem.setWidth(dp2px(90));
                    deleteItem.setIcon(R.drawable.ic_delete);

                    // add to menu
                    menu.addMenuItem(deleteItem);
                }
            };
            listView.setMenuCreator(creator);
            listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                    // The swipe position indexes mlist directly, which relies on adapter rows
                    // matching mlist one to one. The item is removed from memory and the view
                    // before the stored record is deleted.
                    final Notification notification = mlist.get(position);
                    switch (index) {
                        // Index 0 is the delete item, the only item the creator adds.
                        case 0:
                            mlist.remove(position);
                            adapter.notifyDataSetChanged();
                            Notification.delete(notification);
                            break;
                    }
                    return false;
                }
            });
            // Must run after the adapter is created, since getTransList calls
            // adapter.notifyDataSetChanged; without it the call would throw and end as FAIL.
            getTransList("0");
            Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_loading);
            LinearInterpolator lin = new LinearInterpolator();
            // A linear interpolator keeps the loading spinner rotating at a constant speed.
            operatingAnim.setInterpolator(lin);
            imageProgressLoading.setAnimation(operatingAnim);
        }
    }

    /**
     * Row taps are accepted but do nothing.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        // Injection fills the @ViewInject fields, which stay null until then, so it must precede
        // initView.
        ViewUtils.inject(this);
        this.initView();
    }

    @OnClick(R.id.back_button)
    public void onBackButtonClick(View v) {
        finish();
    }
}

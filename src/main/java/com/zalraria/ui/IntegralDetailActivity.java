/*
 * Shows a paged, pull-to-refresh list of the logged-in user's integral detail records.
 * getTransList posts getIntegralDetailList on a worker thread, using idx as the start offset and
 * PAGE_SIZE as the limit. Flag "0" resets idx to 0 and replaces the list, while flag "1" advances
 * idx by a page and appends. The start, limit and totalProperty in each response decide whether
 * pull-up stays enabled. finishRefresh then closes the header or footer and, on a failed
 * load-more, undoes the offset step. mlist is shared with the adapter and is changed only on the
 * UI thread.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.Constants;
import com.zalraria.model.IntegralDetail;
import com.zalraria.model.UserInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.adapter.IntegralDetailAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.PullToRefreshLayout;
import com.zalraria.ui.view.pullview.PullableListView;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.json.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegralDetailActivity extends BaseActivity {

    /**
     * Given to the adapter at setup. getTransList clears or extends it on the UI thread and then
     * notifies the adapter.
     */
    private ArrayList<IntegralDetail> mlist = new ArrayList<IntegralDetail>();
    @ViewInject(R.id.listview)
    PullableListView listView;
    @ViewInject(R.id.refresh_layout)
    PullToRefreshLayout pullToRefreshLayout;
    IntegralDetailAdapter adapter;
    @ViewInject(R.id.layout_load_info)
    RelativeLayout layoutLoadingInfo;
    @ViewInject(R.id.progress_loading)
    ImageView imageProgressLoading;
    @ViewInject(R.id.layout_no_data)
    RelativeLayout layoutNoData;
    /**
     * Offset sent as start. It changes on the worker thread before each request and is rolled back
     * by finishRefresh when a load-more fails. For example, two pull-ups from 0 give 20 and then
     * 40; if the second fails, idx returns to 20.
     */
    int idx = 0;
    final int PAGE_SIZE = 20;
    /**
     * Set after each successful page to the same value as the pull-up switch on listView.
     */
    boolean canDoMore = true;

    @OnClick(R.id.back_button)
    public void onBackButtonClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integral_detail);
        ViewUtils.inject(this);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        // Without a login the screen closes before the adapter or listeners are set, so no request
        // is sent.
        if (!isLoginAndLoadConfig()) {
            this.finish();
            return;
        }

        adapter = new IntegralDetailAdapter(this, mlist);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        // Pulling down reloads from offset 0 with flag "0". Pulling up asks for the next page with
        // flag "1".
        pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
                getTransList("1");
            }

            @Override
            public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
                getTransList("0");
            }
        });

        // First load: it shows the loading overlay and requests offset 0.
        getTransList("0");

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_loading);
        LinearInterpolator lir = new LinearInterpolator();
        // A linear interpolator keeps the loading image turning at a constant speed.
        anim.setInterpolator(lir);
        imageProgressLoading.setAnimation(anim);

    }

    /**
     * Tapping a row does nothing.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // flag "0" reloads from the first page, "1" loads the next page
    public void getTransList(final String flag) {

        try {
            // User info is read, and the overlays are switched, on the calling thread before the
            // worker starts. Each request shows the loading overlay and hides the no-data view.
            final UserInfo userInfo = App.getInstance().getUserInfo();
            layoutLoadingInfo.setVisibility(View.VISIBLE);
            layoutNoData.setVisibility(View.GONE);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Any flag other than "0" or "1" leaves idx unchanged.
                    if (flag.equals("0")) {
                        idx = 0;
                    } else if (flag.equals("1")) {
                        idx += PAGE_SIZE;
                    }

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("cmd", "getIntegralDetailList");
                    params.put("merchantId", userInfo.getMerchantNo());
                    params.put("tel", userInfo.getTel());
                    params.put("start", "" + idx);
                    params.put("limit", "" + PAGE_SIZE);

                    String response = HttpUtils.httpPost(Constants.EPAY_URL, params);

                    if (response != null) {
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object != null) {
                                // getJSONObject, getInt and getJSONArray throw on a missing key.
                                // That jumps to the catch below, which ends the pull with FAIL.
                                JSONObject data = object.getJSONObject("data");
                                final int start = data.getInt("start");
                                final int limit = data.getInt("limit");
                                final int totalProperty = data.getInt("totalProperty");

                                if (object != null) {
                                    final JSONArray root = data.getJSONArray("root");

                                    if (root != null) {
                                        // Rows are parsed on the UI thread. Entries for which
                                        // JsonUtil.fromJson returns null are skipped without
                                        // failing the page.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                try {
                                                    layoutLoadingInfo.setVisibility(View.GONE);
                                                    List<IntegralDetail> list = new ArrayList<IntegralDetail>();
                                                    for (int i = 0; i < root.length(); i++) {
                                                        JSONObject jsonObject = root.getJSONObject(i);
                                                        IntegralDetail detail = JsonUtil.fromJson(jsonObject, IntegralDetail.class);
                                                        if (detail != null) {
                                                            list.add(detail);
                                                        }
                                                    }
                                                    // The no-data view appears for any empty page,
                                                    // including an empty load-more, even when earlier
                                                    // rows stay listed.
                                                    if (root.length() == 0) {
                                                        layoutNoData.setVisibility(View.VISIBLE);
                                                    }

                                                    // On a refresh the old rows are dropped first, so
                                                    // the list holds only the first page afterwards.
                                                    if (flag.equals("0")) {
                                                        mlist.clear();
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                    mlist.addAll(list);
                                                    adapter.notifyDataSetChanged();
                                                    list.clear();
                                                    // This code already runs on the UI thread, so
                                                    // runOnUiThread executes the block straight away.
                                                    runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            // Example: start 20, limit 20 and totalProperty 45
                                                            // give 40 < 45, so pull-up stays on. With
                                                            // totalProperty 40 it is turned off.
                                                            if (start + limit < totalProperty) {
                                                                canDoMore = true;
                                                                listView.setCanPullUp(true);
                                                            } else {
                                                                canDoMore = false;
                                                                listView.setCanPullUp(false);
                                                            }
                                                            // SUCCEED is passed on success and FAIL on every failure
                                                            // path.
                                                            finishRefresh(flag, PullToRefreshLayout.SUCCEED);
                                                        }
                                                    });
                                                } catch (Exception ex) {

                                                    // A parse error inside the UI block also ends the
                                                    // pull with FAIL, which hides the overlay and rolls
                                                    // back a load-more offset.
                                                    finishRefresh(flag, PullToRefreshLayout.FAIL);
                                                }
                                            }
                                        });

                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            finishRefresh(flag, PullToRefreshLayout.FAIL);
                        }
                    } else {
                        // error posts itself to the UI thread, so it can be called here on the
                        // worker.
                        error("错误提示", "获取交易列表失败，请检测网络状态!");
                        finishRefresh(flag, PullToRefreshLayout.FAIL);
                    }
                }
            }).start();
        } catch (Exception ex) {
            // Catches failures while setting up the request on the calling thread, before the
            // worker starts.
            finishRefresh(flag, PullToRefreshLayout.FAIL);
        }

    }

    /**
     * Shows an alert with the error icon and no button listener. It posts to the UI thread, so it
     * can be called from any thread.
     */
    public void error(final String title, final String content) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.alertDialog(title, content, R.drawable.icon_error, IntegralDetailActivity.this, null);
            }
        });
    }

    /**
     * Ends the refresh header for flag "0" and the load-more footer otherwise. It posts to the UI
     * thread, so it can be called from the worker. A failure (code 1) also hides the loading
     * overlay and takes a load-more's page back off the offset, so the next pull-up asks for it
     * again.
     */
    public void finishRefresh(final String flag, final int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (code == PullToRefreshLayout.FAIL) {
                    layoutLoadingInfo.setVisibility(View.GONE);
                    if (flag.equals("1")) idx -= PAGE_SIZE;
                }
                if (flag.equals("0")) {
                    pullToRefreshLayout.refreshFinish(code);
                } else {
                    pullToRefreshLayout.loadmoreFinish(code);
                }
            }
        });
    }
}

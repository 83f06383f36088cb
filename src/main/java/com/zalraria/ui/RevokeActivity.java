/*
 * Lists the logged-in merchant's transactions that can be revoked. They are fetched a page at a
 * time from Constants.EPAY_URL and shown with pull-to-refresh and pull-up paging. getTransList
 * posts getRevoke on a worker thread with the offset idx. On the UI thread it then parses the
 * returned root array into TransDetail objects, adds them to mlist, which the adapter shares, and
 * reports the outcome through finishRefresh. Tapping a row stores that transaction in App and
 * opens TransInfoActivity for a result; on RESULT_OK, onActivityResult closes this screen and
 * starts RevokeTrans through the App transaction process.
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
import com.zalraria.model.TransDetail;
import com.zalraria.model.UserInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.pospay.RevokeTrans;
import com.zalraria.ui.adapter.RevokeAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.PullToRefreshLayout;
import com.zalraria.ui.view.pullview.PullableListView;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.json.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 交易撤销界面
 */
public class RevokeActivity extends BaseActivity {

    /**
     * Backing list handed to RevokeAdapter in initView. It is changed only on the UI thread, and
     * notifyDataSetChanged follows each change.
     */
    private ArrayList<TransDetail> mlist = new ArrayList<TransDetail>();

    @ViewInject(R.id.listview)
    PullableListView listView;
    @ViewInject(R.id.refresh_layout)
    PullToRefreshLayout pullToRefreshLayout;
    @ViewInject(R.id.layout_no_data)
    RelativeLayout layoutNoData;
    @ViewInject(R.id.layout_load_info)
    RelativeLayout layoutLoadingInfo;
    @ViewInject(R.id.progress_loading)
    ImageView imageProgressLoading;
    /**
     * Row offset of the last requested page. A refresh resets it to 0, each load-more adds
     * PAGE_SIZE, and a failed load-more subtracts it again. Example: two load-mores take it to 40,
     * and a failed third goes to 60 and back to 40.
     */
    int idx = 0;
    final int PAGE_SIZE = 20;
    RevokeAdapter adapter;

    /**
     * Set from the paging numbers of the last page received, kept in step with
     * listView.setCanPullUp.
     */
    boolean canDoMore = true;

    /**
     * Shows the loading overlay, which onActivityResult hides again. It then stores the tapped row
     * in App so onActivityResult can read it back, and opens the detail screen with revokeKey set
     * to true. Any exception here is swallowed.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                layoutLoadingInfo.setVisibility(View.VISIBLE);
                App.getInstance().setTransDetail(mlist.get(position));
                Intent intent = new Intent(RevokeActivity.this, TransInfoActivity.class);
                intent.putExtra("revokeKey",true);
                RevokeActivity.this.startActivityForResult(intent, TransInfoActivity.REVOKE_REQUEST_CODE);

            } catch (Exception ex) {

            }
        }
    };

    /**
     * Shows an error dialog with this title and content. This can be called from any thread.
     */
    public void error(final String title, final String content) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.alertDialog(title, content,
                        R.drawable.icon_error,  RevokeActivity.this, null);
            }
        });
    }

    /**
     * Flag "0" ends a pull-to-refresh and any other flag ends a load-more. Success paths pass 0
     * and failure paths pass 1; a failure also hides the loading overlay and takes a load-more's
     * page back off the offset, so the next pull-up asks for it again.
     */
    public void finishRefresh(final String flag, final int result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result == PullToRefreshLayout.FAIL) {
                    layoutLoadingInfo.setVisibility(View.GONE);
                    if (flag.equals("1")) idx -= PAGE_SIZE;
                }
                if (flag.equals("0")) {
                    pullToRefreshLayout.refreshFinish(result);
                } else {
                    pullToRefreshLayout.loadmoreFinish(result);
                }
            }
        });
    }

    /**
     * Fetches with no filters, so only the paging and user fields are sent.
     */
    public void getTransList(final String flag) {
        getTransList(flag, null, null, null, null, null);
    }

    /**
     * Flag "0" reloads from offset 0 and replaces the list, and "1" fetches the next page and
     * appends it. Any other flag keeps idx and appends. Filters left null or empty are not sent.
     */
    public void getTransList(final String flag,
                                    final String beginDate,
                                    final String endDate,
                                    final String amount,
                                    final String cardNo,
                                    final String refNo
    ) {

        try {
            final UserInfo userInfo = App.getInstance().getUserInfo();
            layoutLoadingInfo.setVisibility(View.VISIBLE);
            layoutNoData.setVisibility(View.GONE);
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // idx changes on the worker thread before the request is built, so the start
                    // value sent already includes the new page.
                    if (flag.equals("0")) {
                        idx = 0;
                    } else if (flag.equals("1")) {
                        idx += PAGE_SIZE;
                    }

                    Map<String,String> params = new HashMap<String,String>();
                    params.put("cmd","getRevoke");
                    params.put("sn",App.getInstance().getDeviceParams().getSN());
                    params.put("merchantNo",userInfo.getMerchantNo());
                    params.put("tel",userInfo.getTel());
                    //日期去掉"-"后再传给服务器
                    if (beginDate != null && !beginDate.isEmpty())
                        params.put("beginDate",beginDate.replace("-",""));
                    if (endDate != null && !endDate.isEmpty())
                        params.put("endDate",endDate.replace("-",""));
                    // The amount is multiplied by 100 and truncated to a long, so "12.5" is sent
                    // as 1250. An unparseable value falls back to 0 and is still sent as "0".
                    if (amount != null && !amount.isEmpty()) {
                        double transAmount = 0.00D;
                        try {
                            transAmount = Double.parseDouble(amount);
                        } catch (Exception ingore) {

                        }
                        params.put("amount",(long)(transAmount * 100) +"");
                    }
                    if (cardNo != null && !cardNo.isEmpty())
                        params.put("cardNo",cardNo);
                    if (refNo != null && !refNo.isEmpty())
                        params.put("refNo",refNo);
                    params.put("tel",userInfo.getTel());
                    params.put("start",idx + "");
                    // The page size sent is the literal 20, which matches the PAGE_SIZE used to
                    // move idx.
                    params.put("limit","20");
                    String result = HttpUtils.httpPost(Constants.EPAY_URL,params);
                    JSONObject jsonObject = null;
                    // A null result means the post failed. The else branch shows an error dialog
                    // and marks the refresh or load-more as failed.
                    if (result != null) {

                        try {
                            jsonObject = new JSONObject(result);

                            if (jsonObject != null) {
                                // The response must hold a data object with start, limit,
                                // totalProperty and root. A missing key throws into the catch
                                // below and fails the pull.
                                JSONObject responseData = jsonObject.getJSONObject("data");
                                final int start = responseData.getInt("start");
                                final int limit = responseData.getInt("limit");
                                final int totalProperty = responseData.getInt("totalProperty");
                                if (jsonObject != null) {
                                    final JSONArray root = responseData.getJSONArray("root");
                                    if (root != null) {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    layoutLoadingInfo.setVisibility(View.GONE);
                                                    List<TransDetail> list = new ArrayList<TransDetail>();
                                                    TransDetail td = null;
                                                    // Entries that JsonUtil cannot turn into a
                                                    // TransDetail are skipped rather than failing the
                                                    // page.
                                                    for (int i = 0; i < root.length(); i++)
                                                    {
                                                        td = JsonUtil.fromJson(root.getJSONObject(i),TransDetail.class);
                                                        if (td != null) {
                                                            list.add(td);
                                                        }
                                                    }
                                                    // The no-data layout shows whenever the page
                                                    // returned is empty, including an empty load-more
                                                    // page.
                                                    if (root.length() == 0) {
                                                        layoutNoData.setVisibility(View.VISIBLE);
                                                    }
                                                    // A refresh clears the old rows before the new page
                                                    // is added, so afterwards the list holds just this
                                                    // page.
                                                    if (flag.equals("0")) {
                                                        mlist.clear();
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                    mlist.addAll(list);
                                                    adapter.notifyDataSetChanged();
                                                    list.clear();
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // More pages exist while start plus limit is below
                                                            // the total. With start 20, limit 20 and total 45,
                                                            // 40 < 45, so pull-up stays on; with a total of 40
                                                            // it is turned off.
                                                            if ((start + limit) < totalProperty) {
                                                                canDoMore = true;
                                                                listView.setCanPullUp(true);
                                                            } else {
                                                                canDoMore = false;
                                                                listView.setCanPullUp(false);
                                                            }
                                                            // A successful pull ends with SUCCEED, which leaves
                                                            // idx unchanged.
                                                            finishRefresh(flag, PullToRefreshLayout.SUCCEED);
                                                        }
                                                    });

                                                } catch (Exception e) {
                                                    finishRefresh(flag, PullToRefreshLayout.FAIL);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            finishRefresh(flag, PullToRefreshLayout.FAIL);
                        }

                    } else {
                        // error and finishRefresh both post to the UI thread, so they can be
                        // called from this worker thread.
                        error("错误提示", "获取交易列表失败，请检测网络状态!");
                        finishRefresh(flag, PullToRefreshLayout.FAIL);
                    }
                }
            }).start();

        } catch (Exception ex) {
            // Catches failures in the setup done on the UI thread and ends the pull with FAIL, so
            // the refresh indicator stops.
            finishRefresh(flag, PullToRefreshLayout.FAIL);
        }
    }

    @Override
    protected void initView() {
        super.initView();

        // Without a login and loaded config, the screen closes before any adapter, listener or
        // request is set up.
        if (!isLoginAndLoadConfig()) {
            this.finish();
            return;
        }
        adapter = new RevokeAdapter(this, mlist);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onLoadMore(PullToRefreshLayout refreshLayout) {
                getTransList("1");
            }

            @Override
            public void onRefresh(PullToRefreshLayout refreshLayout) {
                getTransList("0");
            }
        });

        // The first page loads at once through the same refresh path as a pull-down.
        getTransList("0");
        // The rotate animation with a linear interpolator turns the loading icon at a constant
        // speed.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate_loading);
        LinearInterpolator lin = new LinearInterpolator();
        animation.setInterpolator(lin);
        imageProgressLoading.setAnimation(animation);
    }

    /**
     * The overlay shown on item click is hidden here. When the detail screen returns RESULT_OK for
     * REVOKE_REQUEST_CODE, this screen closes and RevokeTrans is started through the transaction
     * process, with the chosen transaction's amount in yuan under "amount".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        layoutLoadingInfo.setVisibility(View.GONE);
        if (requestCode != TransInfoActivity.REVOKE_REQUEST_CODE || resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            finish();
            Bundle bundle = new Bundle();
            bundle.putString("amount", PayUtils.formatAmountFTY(App.getInstance().getTransDetail().getTxAmt()));
            App.getInstance().getTransactionProcess().start(RevokeTrans.class, bundle);
        }
    }

    @OnClick(R.id.btn_back)
    public void onBackButtonClick(View view) {
        // Plain finish, with the default exit transition.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revoke);
        // Injection must follow setContentView and come before initView, which uses the injected
        // views.
        ViewUtils.inject(this);
        initView();
    }
}

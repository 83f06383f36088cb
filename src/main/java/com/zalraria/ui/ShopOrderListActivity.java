/*
 * Lists the merchant's shop orders in a pull-to-refresh view, PAGE_SIZE orders per request from
 * the shop server. getOrderList sends a getOrderList request on a new thread. On the UI thread it
 * parses the "root" array into ShopOrder objects, replaces (refresh) or extends (load more) mlist,
 * and enables pulling up when start + limit is below totalProperty. finishRefresh ends the gesture
 * and hides the loading layout. Tapping an order turns it into a ShopGoods, publishes it through
 * ShopMainActivity.selectShopGoods with pay-success and can-modify flags, and opens
 * ShopOrderInfoActivity; any result from that screen reloads the first page.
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
import com.zalraria.model.ShopGoods;
import com.zalraria.model.ShopOrder;
import com.zalraria.model.UserInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.adapter.ShopOrderListAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.PullToRefreshLayout;
import com.zalraria.ui.view.pullview.PullableListView;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.json.JsonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description: (商品交易列表显示页面 )
 */
public class ShopOrderListActivity extends BaseActivity {

    @ViewInject(R.id.listview)
    PullableListView listView;

    @ViewInject(R.id.refresh_layout)
    PullToRefreshLayout pullToRefreshLayout;

    /**
     * Shown while a request is in flight or a detail screen is opening, and hidden by
     * finishRefresh, the UI-thread response handler and onActivityResult.
     */
    @ViewInject(R.id.layout_load_info)
    RelativeLayout layoutLoadingInfo; // 正在加载的布局

    @ViewInject(R.id.progress_loading)
    ImageView imageProgressLoading; // 加载的进度条

    /**
     * Hidden when each request starts and shown when a response carries an empty "root" array.
     */
    @ViewInject(R.id.layout_no_data)
    RelativeLayout layoutNoData; // 无数据的布局

    /**
     * Adapter over mlist. mlist is changed only on the UI thread, and each change is followed by
     * notifyDataSetChanged.
     */
    ShopOrderListAdapter adapter;

    /**
     * Also read by the click listener, which indexes it by list position, so it must match what
     * the adapter shows.
     */
    private ArrayList<ShopOrder> mlist = new ArrayList<ShopOrder>();

    /**
     * Offset of the page to request. A refresh resets it to 0 and each load more adds PAGE_SIZE,
     * so the third page requests start 40, limit 20; a failed load more takes it back.
     */
    int idx = 0;
    /**
     * Used both as the "limit" sent to the server and as the step added to or taken from idx.
     */
    final int PAGE_SIZE = 20;
    /**
     * Set together with listView.setCanPullUp; the pull-up gesture itself is gated by
     * setCanPullUp.
     */
    boolean canDoMore = true;

    @Override
    protected void initView() {
        super.initView();
        if (!isLoginAndLoadConfig()) {
            this.finish();
        }

        // The adapter must exist before the first getOrderList, because the response handler
        // notifies it.
        adapter = new ShopOrderListAdapter(this, mlist);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(itemClickListener); // 注册列表项点击事件
        // Pulling down requests with flag "0" (restart from offset 0); pulling up uses "1" (next
        // page).
        pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                getOrderList("1");
            }

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                getOrderList("0");
            }
        });

        // The first load uses the refresh flag, so idx starts at 0.
        this.getOrderList("0");
        // The linear interpolator keeps the loading icon turning at a constant speed.
        Animation animation = AnimationUtils.loadAnimation(this,
                R.anim.rotate_loading);
        LinearInterpolator lin = new LinearInterpolator();
        animation.setInterpolator(lin);
        imageProgressLoading.setAnimation(animation);
    }

    /**
     * Result 0 reports success and 1 reports failure to the pull layout. Flag "0" ends a pull-down
     * refresh; any other flag ends a load-more. Either way the loading hint is hidden.
     */
    public void finishRefresh(final String flag, final int result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutLoadingInfo.setVisibility(View.GONE);
                if (flag.equals("0")) {
                    pullToRefreshLayout.refreshFinish(result);
                } else {
                    pullToRefreshLayout.loadmoreFinish(result);
                }
            }
        });
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // Starts from the catalogue goods in ShopMainActivity.mlist whose id matches the order's
        // goods id; if several match, the last one wins. With no match it starts from a new
        // ShopGoods. When matched, that same catalogue object is modified and returned.
        // Order-specific fields are then written over it.
        private ShopGoods transformGoods(ShopOrder shopOrder) {
            ShopGoods goods = new ShopGoods();
            if (ShopMainActivity.mlist != null) {
                for (ShopGoods gd : ShopMainActivity.mlist) {
                    if (gd.getId().equals(shopOrder.getGoodsId())) {
                        goods = gd;
                    }
                }
            }

            // 转换商品定单
            goods.setOrderId(shopOrder.getOrderId());
            // The detail screen reads the shipped state from the order (getSendStatus).
            goods.setOrderInfo(shopOrder);
            goods.setTotalPrice(PayUtils.formatAmount(
                    PayUtils.formatAmountFTY(shopOrder.getTotalPrice()), null));
            // The pay type is parsed with a default of 0, so a missing or non-numeric value is
            // treated as type 0 on the detail screen.
            goods.setPayType(NumericUtils.parseInt(shopOrder.getPayType(), 0));
            goods.setUserName(shopOrder.getLinkman());
            goods.setTel(shopOrder.getTel());
            goods.setAddress(shopOrder.getAddress());
            goods.setPostcode(shopOrder.getPostCode());
            goods.setIntegral(PayUtils
                    .formatAmountFTY(shopOrder.getIntegral()));
            goods.setAlsoNeedAmount(PayUtils.formatAmountFTY(shopOrder
                    .getAlsoNeedAmount()));
            // The 'T' is replaced so timestamps with a T separator fit the pattern. Both dates
            // share one try, so if the create date fails to parse, the pay date is left unset too.
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                goods.setCreateDate(df.parse(shopOrder.getCreateDate().replace(
                        "T", " ")));
                goods.setPayDate(df.parse(shopOrder.getPayDate().replace("T",
                        " ")));
            } catch (Exception e) {
            }

            return goods;
        }

        // Pay success is true for pay types 1 and 2. Otherwise it is true only when the pay status
        // is present and not "0". Repay and cancel are allowed unless the order status is exactly
        // "1", so a null status allows them.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            try {
                // Stays visible until onActivityResult hides it when the detail screen returns.
                layoutLoadingInfo.setVisibility(View.VISIBLE);
                ShopOrder shopOrder = mlist.get(position);
                ShopGoods goods = this.transformGoods(shopOrder);
                Intent intent = new Intent(ShopOrderListActivity.this,
                        ShopOrderInfoActivity.class);

                // 设置交易是否成功显示
                // 货到付款和e币包邮默认视为成交成功
                if (goods.getPayType() == 1 || goods.getPayType() == 2) {
                    intent.putExtra(ShopOrderInfoActivity.KEY_IS_PAY_SUCCESS,
                            true);
                } else {
                    if (shopOrder.getPayStatus() != null
                            && !shopOrder.getPayStatus().equals("0")) {
                        intent.putExtra(ShopOrderInfoActivity.KEY_IS_PAY_SUCCESS,
                                true);
                    } else {
                        intent.putExtra(ShopOrderInfoActivity.KEY_IS_PAY_SUCCESS,
                                false);
                    }
                }

                // 设置订单是否可以修改
                if (shopOrder.getOrderStatus() != null
                        && shopOrder.getOrderStatus().equals("1")) {
                    intent.putExtra(ShopOrderInfoActivity.KEY_CAN_REPAY_AND_CANCEL,
                            false);
                } else {
                    intent.putExtra(ShopOrderInfoActivity.KEY_CAN_REPAY_AND_CANCEL,
                            true);
                }

                // This must be set before the detail screen starts, because its onCreate reads it
                // and closes if it is null.
                ShopMainActivity.selectShopGoods = goods; // 设置跳转的商品
                // onActivityResult ignores this request code and reloads on any result.
                startActivityForResult(intent, 1);
            } catch (Exception e) {
            }
        }
    };

    // 获取交易列表
    public void getOrderList(final String flag) {
        try {
            // The user info is read on the calling thread and captured by the worker for the
            // merchant number.
            final UserInfo userInfo = App.getInstance().getUserInfo();

            layoutLoadingInfo.setVisibility(View.VISIBLE);
            this.layoutNoData.setVisibility(View.GONE);

            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The page offset is fixed here, when the request is built. A load-more that
                    // fails takes its PAGE_SIZE back, so the next one asks for the same page.
                    if (flag.equals("0")) {
                        idx = 0;
                    } else if (flag.equals("1")) {
                        idx += PAGE_SIZE;
                    }

                    Map<String, String> data = new HashMap<String, String>();
                    data.put("cmd", "getOrderList");
                    data.put("merchantId", userInfo.getMerchantNo());
                    data.put("start", idx + "");
                    data.put("limit", ShopOrderListActivity.this.PAGE_SIZE + "");
                    // A null response takes the failure path with an error dialog. Any other body
                    // goes to JSON parsing, where errors reach the catch below.
                    String result = HttpUtils.httpPost(Constants.SHOP_URL, data);
                    if (result != null) {
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            if (jsonObj != null) {
                                jsonObj = jsonObj.getJSONObject("data");
                                // The server echoes the page it served plus the total count; these
                                // three values decide whether more pages remain.
                                final int start = jsonObj.getInt("start");
                                final int limit = jsonObj.getInt("limit");
                                final int totalProperty = jsonObj
                                        .getInt("totalProperty");

                                if (jsonObj != null) {
                                    final JSONArray rootArr = jsonObj
                                            .getJSONArray("root");
                                    if (rootArr != null) {
                                        // Entries are parsed on the UI thread. Null results from
                                        // JsonUtil are skipped, so the list can be shorter than
                                        // the array.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    ShopOrderListActivity.this.layoutLoadingInfo
                                                            .setVisibility(View.GONE);
                                                    List<ShopOrder> list = new ArrayList<ShopOrder>();
                                                    for (int i = 0; i < rootArr
                                                            .length(); i++) {
                                                        ShopOrder shopOrder = JsonUtil
                                                                .fromJson(
                                                                        rootArr.getJSONObject(i),
                                                                        ShopOrder.class);
                                                        if (shopOrder != null) {
                                                            list.add(shopOrder);
                                                        }
                                                    }

                                                    // The no-data layout is shown for an empty page on
                                                    // load-more as well as on refresh.
                                                    if(rootArr.length() == 0){
                                                        ShopOrderListActivity.this.
                                                            layoutNoData.setVisibility(View.VISIBLE);
                                                    }
                                                    // A refresh clears the old rows before appending, so
                                                    // pages do not pile up.
                                                    if (flag.equals("0")) {
                                                        mlist.clear();
                                                        adapter.notifyDataSetChanged();
                                                    }

                                                    mlist.addAll(list);
                                                    adapter.notifyDataSetChanged();
                                                    list.clear();

                                                    // Already on the UI thread; this posts the pull-up
                                                    // check to run after the current list update.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // 判断是否可进行更多的操作
                                                            if (start + limit < totalProperty) {
                                                                // For example, start 40, limit 20 and totalProperty
                                                                // 55 give 60, which is not below 55, so pulling up
                                                                // is turned off. With totalProperty 70 it stays on.
                                                                ShopOrderListActivity.this.canDoMore = true;
                                                                ShopOrderListActivity.this.listView
                                                                        .setCanPullUp(true);
                                                            } else {
                                                                ShopOrderListActivity.this.canDoMore = false;
                                                                ShopOrderListActivity.this.listView
                                                                        .setCanPullUp(false);
                                                            }
                                                            finishRefresh(
                                                                    flag, 0);
                                                        }
                                                    });
                                                } catch (Exception ex) {
                                                    // A failure while building the rows takes back the
                                                    // page step added by a load-more, so the same page
                                                    // is asked for again.
                                                    if (flag.equals("1")) {
                                                        idx -= PAGE_SIZE;
                                                    }
                                                    finishRefresh(flag, PullToRefreshLayout.FAIL);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // A parse failure rolls back the load-more step in the same way. A
                            // refresh needs no rollback because it resets idx to 0.
                            if (flag.equals("1")) {
                                idx -= PAGE_SIZE;
                            }
                            finishRefresh(flag, PullToRefreshLayout.FAIL);
                        }
                    } else {
                        // Only the null-response failure also shows an error dialog; the other
                        // failures just end the gesture.
                        if (flag.equals("1")) {
                            idx -= PAGE_SIZE;
                        }
                        finishRefresh(flag, PullToRefreshLayout.FAIL);
                        error("错误提示", "获取交易列表失败，请检测网络状态!");
                    }
                }
            });
            th.start();
        } catch (Exception ex) {
            // Catches failures before the worker starts, such as reading the user info or changing
            // layout visibility.
            finishRefresh(flag, PullToRefreshLayout.FAIL);
        }
    }

    /**
     * The alert has no listener, so closing it leaves the list as it is.
     */
    public void error(final String title, final String content) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.alertDialog(title, content,
                        R.drawable.icon_error,
                        ShopOrderListActivity.this, null);
            }
        });
    }

    @OnClick(R.id.btn_back)
    public void onBackButtonClick(View v) {
        ShopOrderListActivity.this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hides the loading layout left on by the item click and reloads the first page, whatever
        // the request or result code.
        layoutLoadingInfo.setVisibility(View.GONE);
        this.getOrderList("0");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_order_list);
        // Injection must follow setContentView so the annotated fields bind before initView uses
        // them.
        ViewUtils.inject(this);
        this.initView();
    }
}

/*
 * Shop home screen: shows goods in a paged grid inside a pull-to-refresh layout, with a banner
 * slideshow above. The goods list and the selected item are static fields shared with
 * ShopGoodsDetailActivity, and tapping a cell stores that item before opening the detail screen.
 * initView wires up the views and listeners, then loadData requests the first page and the banner
 * list. getGoodsList runs each HTTP request on a new thread, moves the paging offset idx, and
 * posts list changes and the end of the refresh back to the UI thread through finishRefresh.
 */
package com.zalraria.ui;

import android.os.Bundle;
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
import com.zalraria.common.Constants;
import com.zalraria.model.ShopGoods;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.adapter.ShopGridViewAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.MyGridView;
import com.zalraria.ui.view.PullToRefreshLayout;
import com.zalraria.ui.view.SlideShowView;
import com.zalraria.ui.view.VerticalScrollView;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.json.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopMainActivity extends BaseActivity{
    @ViewInject(R.id.title_layout) RelativeLayout layoutTitle;
    @ViewInject(R.id.slide_banner) SlideShowView slideBanner;
    @ViewInject(R.id.refresh_layout) PullToRefreshLayout pullToRefreshLayout;
    @ViewInject(R.id.grid_goods) MyGridView gridGoods;
    @ViewInject(R.id.scroll_view_banner) VerticalScrollView scrollView;

    @ViewInject(R.id.progress_loading) ImageView imageProgressLoading;             //等待进度条
    @ViewInject(R.id.layout_no_data) RelativeLayout layoutNoData;              //没有数据
    @ViewInject(R.id.layout_load_info) RelativeLayout  layoutLoadingInfo;        //等待提示容器

    /**
     * Static, so the contents outlive this activity instance. The adapter is built on this same
     * list, so changing it and calling notifyDataSetChanged updates the grid.
     */
    public static ArrayList<ShopGoods> mlist = new ArrayList<>();
    /**
     * Set when a grid cell is tapped and read by ShopGoodsDetailActivity, which closes itself if
     * this is null.
     */
    public static ShopGoods selectShopGoods = null;

    ShopGridViewAdapter adapter;
    /**
     * Start offset for the next page request. Only worker threads change it: they advance it,
     * reset it, and roll it back on failure.
     */
    int idx = 0;
    /**
     * Sent as the request limit and used as the step when idx moves to the next page.
     */
    final int PAGE_SIZE = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_main);
        ViewUtils.inject(this);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        if(!this.isLoginAndLoadConfig())
            finish();

        //关联父级滚动视图
        slideBanner.setParentVerticalScrollView(scrollView);
        // Both the banner and the grid are given the outer scroll view.
        gridGoods.setParentVerticalScrollView(scrollView);

        adapter = new ShopGridViewAdapter(this,mlist);
        gridGoods.setAdapter(adapter);

        gridGoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position can index mlist directly because the adapter was built on mlist
                // itself.
                selectShopGoods = mlist.get(position);      //选择当前商品
                startActivity(ShopGoodsDetailActivity.class);
            }
        });

        // Pulling up loads the next page (flag "1") and pulling down refreshes from the start
        // (flag "0").
        pullToRefreshLayout.setCanLeftRight(true);  //允许左右拖拽
        pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                getGoodsList("1");
            }

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                getGoodsList("0");
            }
        });

        //设置进度条
        Animation pAnimation = AnimationUtils.loadAnimation(this,R.anim.rotate_loading);
        // A linear interpolator keeps the spinner turning at a constant speed.
        pAnimation.setInterpolator(new LinearInterpolator());
        imageProgressLoading.setAnimation(pAnimation);

        //加载数据
        loadData();
    }

    /**
     * 加载商品列表和banner
     * */
    private void loadData() {
        //加载商品列表
        getGoodsList("0");

        //加载banner列表
        Thread newth = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Banner type "0" with no goodsId requests the shop-wide banners. Any failure
                    // is swallowed and leaves the slideshow unchanged.
                    Map<String,String> map = new HashMap<>();
                    map.put("cmd","getBannerList");
                    map.put("bannerType","0");
                    String retString = HttpUtils.httpPost(Constants.SHOP_URL, map);
                    if(retString != null && !retString.equals("")) {
                        JSONObject object = new JSONObject(retString);
                        if(object.getBoolean("success")) {
                            JSONArray array = object.getJSONArray("data");
                            final String[] strUrls = new String[array.length()];
                            for(int i=0;i<array.length();i++)
                                strUrls[i] = (String) array.get(i);
                            // Posts to the slideshow only when the reply holds at least one URL.
                            if(strUrls.length > 0)
                            {
                                ShopMainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        slideBanner.setImageUrls(strUrls);
                                    }
                                });
                            }
                        }
                    }
                }
                catch (Exception ex) {

                }
            }
        });

        // The goods request and the banner request run on separate threads, in no guaranteed
        // order.
        newth.start();

    }


    @Override
    protected void onResume() {
        // Only delegates, so returning from the detail screen does not reload the list.
        super.onResume();
    }

    @OnClick(R.id.btn_left)
    public void onBackButtonClick(View v)
    {
        finish();
    }

    @OnClick(R.id.btn_right)
    public void onTitleRightButtonClick(View view) {
        startActivity(ShopOrderListActivity.class);
    }

    public void finishRefresh(final String flag,final int res)
    {
        // May be called from the worker thread, so the call is posted to the UI thread. Flag "0"
        // ends a refresh and any other flag ends a load-more. A result of 0 means success and 1
        // means failure. Either way the loading hint is hidden.
        ShopMainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutLoadingInfo.setVisibility(View.GONE);
                if (flag.equals("0"))
                    pullToRefreshLayout.refreshFinish(res);
                else
                    pullToRefreshLayout.loadmoreFinish(res);
            }
        });
    }

    /**
     * Flag "0" refreshes from offset 0 and replaces the list. Flag "1" appends the next page. Any
     * other flag keeps idx as it is, appends, and is finished as a load-more.
     */
    public void getGoodsList(final String flag) {
        try {
            App.getInstance().getUserInfo();

            // The loading hint is shown and the no-data panel hidden before the request.
            // finishRefresh hides the hint again.
            layoutLoadingInfo.setVisibility(View.VISIBLE);
            layoutNoData.setVisibility(View.GONE);


            //new一个线程导入网络数据
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The offset is moved before the request. A refresh resets it to 0, and each
                    // load-more adds PAGE_SIZE, so two load-mores request start=40. A load-more
                    // that fails takes its PAGE_SIZE back, so the next one asks for the same page.
                    if (flag.equals("0")) {
                        idx = 0;
                    } else if (flag.equals("1")) {
                        idx += PAGE_SIZE;
                    }


                    Map<String, String> map = new HashMap<String, String>();
                    map.put("cmd", "getGoodsList");
                    // Example: after one load-more the request sends start=20 and limit=20.
                    map.put("start", idx+"");
                    map.put("limit", PAGE_SIZE+"");
                    String retString = HttpUtils.httpPost(Constants.SHOP_URL, map);
                    // A null reply means the request failed: the user gets a toast, idx is rolled
                    // back and the refresh fails. A non-null reply is parsed.
                    if(retString != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(retString);
                            if (jsonObject != null) {
                                // Expects a data object with start, limit, totalProperty and root.
                                // A missing key throws and is handled by the catch below.
                                JSONObject jsonData = jsonObject.getJSONObject("data");
                                final int start = jsonData.getInt("start");
                                final int limit = jsonData.getInt("limit");
                                final int totalProperty = jsonData.getInt("totalProperty");
                                if (jsonObject != null) {
                                    final JSONArray root = jsonData.getJSONArray("root");
                                    if (root != null) {
                                        // mlist and the adapter are touched only on the UI thread,
                                        // which is why the parsed array is handed over here.
                                        ShopMainActivity.this.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                try {
                                                    layoutLoadingInfo.setVisibility(View.GONE);

                                                    List<ShopGoods> tlist = new ArrayList<ShopGoods>();
                                                    for (int i = 0; i < root.length(); i++) {
                                                        // Entries that convert to null are dropped from
                                                        // tlist, but the no-data check below counts the raw
                                                        // array.
                                                        ShopGoods goods = JsonUtil.fromJson(root.getJSONObject(i), ShopGoods.class);
                                                        if (goods != null) {
                                                            tlist.add(goods);
                                                        }

                                                    }

                                                    // An empty page shows the no-data panel, even on a
                                                    // load-more where earlier items are still in the
                                                    // grid.
                                                    if (root.length() == 0)
                                                        layoutNoData.setVisibility(View.VISIBLE);

                                                    // A refresh empties the shared list before the new
                                                    // page is appended. A load-more keeps what is
                                                    // already there.
                                                    if (flag.equals("0"))
                                                    {
                                                        mlist.clear();
                                                        adapter.notifyDataSetChanged();
                                                    }

                                                    mlist.addAll(tlist);
                                                    adapter.notifyDataSetChanged();
                                                    tlist.clear();

                                                    // This code already runs on the UI thread, and
                                                    // Activity.runOnUiThread then executes the task
                                                    // right away.
                                                    ShopMainActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Pull-up stays enabled while items remain. Example:
                                                            // start 20, limit 20, total 55 gives 40 < 55, so it
                                                            // is enabled. At start 40, 60 ≥ 55, so it is
                                                            // disabled.
                                                            if (start + limit < totalProperty) {
                                                                scrollView.setCanPullUp(true);
                                                            }
                                                            else {
                                                                scrollView.setCanPullUp(false);
                                                            }

                                                            finishRefresh(flag, PullToRefreshLayout.SUCCEED);
                                                        }
                                                    });

                                                } catch (Exception ex) {
                                                    // Undoes the PAGE_SIZE that the worker added, so the
                                                    // failed page is requested again next time.
                                                    if (flag.equals("1"))
                                                        idx -= PAGE_SIZE;
                                                    finishRefresh(flag, PullToRefreshLayout.FAIL);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }catch (Exception ex) {
                            // Handles JSON errors in the reply, such as a missing key, using the
                            // same rollback as the other failure paths.
                            ex.printStackTrace();
                            if (flag.equals("1"))
                                idx -= PAGE_SIZE;
                            finishRefresh(flag,PullToRefreshLayout.FAIL);
                        }
                    } else {
                        // A Toast has to be created on the UI thread, so it is posted there from
                        // the worker.
                        ShopMainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ShopMainActivity.this, "获取交易列表失败，请检测网络状态!", Toast.LENGTH_SHORT).show();
                            }
                        });

                        if (flag.equals("1"))
                            idx -= PAGE_SIZE;
                        finishRefresh(flag,PullToRefreshLayout.FAIL);
                    }
                }
            }).start();
        } catch (Exception e) {
            // Reached only if showing the hint or starting the thread throws. idx is untouched
            // because the worker never ran.
            finishRefresh(flag, PullToRefreshLayout.FAIL);
        }
    }
}

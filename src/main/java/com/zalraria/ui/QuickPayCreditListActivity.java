/*
 * Shows the merchant's authenticated credit cards in a pull-to-refresh list and lets the user add
 * a card, delete one by swiping, or pick one to pay with. getCreditCardList posts a
 * getCreditCardList request on a background thread and returns each outcome to the UI thread.
 * There, mlist, the adapter's backing list, is replaced and the adapter is told to redraw, so the
 * list is only changed on the main thread. Tapping a row stores the card in the static
 * selectAuthCreditCard before QuickPayInputAmtActivity starts, and that screen reads the card from
 * there. onActivityResult reloads the list or closes this screen, depending on what the child
 * screens return.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import com.zalraria.model.AuthCreditCard;
import com.zalraria.model.UserInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.adapter.QuickPayCreditListAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.PullToRefreshLayout;
import com.zalraria.ui.view.pullview.PullableListView;
import com.zalraria.ui.view.swipemenulistview.SwipeMenu;
import com.zalraria.ui.view.swipemenulistview.SwipeMenuCreator;
import com.zalraria.ui.view.swipemenulistview.SwipeMenuItem;
import com.zalraria.ui.view.swipemenulistview.SwipeMenuListView;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.DisplayUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.json.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickPayCreditListActivity extends BaseActivity {
    /**
     * Request code for the add-card screen; a RESULT_OK reply under this code reloads the list in
     * onActivityResult.
     */
    public static final int ADD_CREDIT_REQUEST_CODE = 1;// 新增信用卡activityResult

    /**
     * Request code for the amount screen; a RESULT_OK reply under this code closes this activity
     * too.
     */
    public static final int CREDIT_PAY_REQUEST_CODE = 2;// 信用卡刷卡activityResult

    /**
     * The adapter holds this same list, so each load clears and refills it in place and a reload
     * replaces the rows rather than appending to them.
     */
    private ArrayList<AuthCreditCard> mlist = new ArrayList<AuthCreditCard>();
    @ViewInject(R.id.listview)
    PullableListView listView;

    @ViewInject(R.id.layout_no_data)
    RelativeLayout layoutNoData;

    @ViewInject(R.id.refresh_layout)
    PullToRefreshLayout pullToRefreshLayout;

    @ViewInject(R.id.layout_load_info)
    RelativeLayout layoutLoadingInfo;

    @ViewInject(R.id.progress_loading)
    ImageView imageProgressLoading;
    QuickPayCreditListAdapter adapter;
    /**
     * Set true when the server reports rows beyond start + limit, and false otherwise; it is
     * written only on the UI thread after a successful load.
     */
    boolean canDoMore = false;// 是否加载更多

    /**
     * Static handoff to QuickPayInputAmtActivity, set by a row tap just before that screen starts;
     * nothing in this class clears it.
     */
    public static AuthCreditCard selectAuthCreditCard;// 当前选中的信用卡

    @OnClick(R.id.btn_back)
    public void onBackButtonClick(View v) {
        QuickPayCreditListActivity.this.finish();
    }

    @OnClick(R.id.btn_add)
    public void onAddButtonClick(View v) {
        // The add screen's reply arrives in onActivityResult under ADD_CREDIT_REQUEST_CODE.
        startActivityForResult(new Intent(this,QuickPayAddCreditActivity.class),ADD_CREDIT_REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_pay_credit_list);
        // Injection must run after setContentView so the annotated views exist, and before
        // initView, which uses them.
        ViewUtils.inject(this);
        initView();
    }

    /**
     * 请求错误提示
     * @param content
     */
    public void error(final String title ,final String content){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutLoadingInfo.setVisibility(View.GONE);
                DialogUtils.alertDialog(title, content, R.drawable.icon_error, QuickPayCreditListActivity.this, null);
            }
        });
    }

    /**
     * Reloads the whole list: it shows the overlay, runs a blocking POST on a new thread, and then
     * finishes the pull-to-refresh on the UI thread with SUCCEED or FAIL depending on the outcome.
     */
    public void getCreditCardList(){
        try {
            // The user is read on the calling thread and captured as a final for the worker.
            final UserInfo userInfo = App.getInstance().getUserInfo();

            // The empty-state view is hidden at the start of every load and shown again only if
            // the response has zero rows.
            layoutLoadingInfo.setVisibility(View.VISIBLE);
            layoutNoData.setVisibility(View.GONE);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    Map<String, String> map = new HashMap<String, String>();
                    map.put("cmd", "getCreditCardList");
                    map.put("merchantId", userInfo.getMerchantNo());
                    // The POST blocks, which is why it runs off the main thread; a null response
                    // is handled as a network failure in the else branch.
                    String response = HttpUtils.httpPost(Constants.QUICK_PAY_URL, map);

                    if (response != null){
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            if (jsonObject != null) {
                                // getBoolean, getString and the getInt calls throw JSONException
                                // when a key is missing, which ends in the catch below with
                                // refreshFinish(FAIL).
                                final boolean success = jsonObject.getBoolean("success");
                                final String message = jsonObject.getString("message");
                                // The server refused the request: its message is shown as a toast
                                // and the refresh ends without touching mlist.
                                if (!success) {
                                    QuickPayCreditListActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try{
                                                layoutLoadingInfo.setVisibility(View.GONE);
                                                Toast.makeText(QuickPayCreditListActivity.this,message,Toast.LENGTH_LONG).show();
                                                // Across this class, refreshFinish gets FAIL on every
                                                // failure path and SUCCEED only after a successful load.
                                                pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                                            }catch (Exception ex){

                                            }
                                        }
                                    });
                                    return;
                                }

                                // "data" holds the paging fields start, limit and totalProperty,
                                // and the rows sit under "root".
                                jsonObject = jsonObject.getJSONObject("data");
                                final int start = jsonObject.getInt("start");
                                final int limit = jsonObject.getInt("limit");
                                final int totalProperty = jsonObject.getInt("totalProperty");

                                if (jsonObject != null) {
                                    final JSONArray jsonArray = jsonObject.getJSONArray("root");
                                    if (jsonArray != null){
                                        QuickPayCreditListActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                try {
                                                    layoutLoadingInfo.setVisibility(View.GONE);

                                                    // Rows are parsed into a temporary list first; any
                                                    // row for which JsonUtil returns null is skipped, so
                                                    // mlist can end up shorter than root.
                                                    List<AuthCreditCard> list = new ArrayList<AuthCreditCard>();
                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        AuthCreditCard card = JsonUtil.fromJson(jsonArray.getJSONObject(i), AuthCreditCard.class);
                                                        if (card != null) {
                                                            list.add(card);
                                                        }
                                                    }

                                                    // The empty state follows the raw array length, not
                                                    // the parsed count, so a non-empty root whose rows
                                                    // all fail to parse shows an empty list without the
                                                    // no-data view.
                                                    if (jsonArray.length() == 0) {
                                                        layoutNoData.setVisibility(View.VISIBLE);
                                                    }

                                                    // Clearing and refilling on the UI thread means the
                                                    // adapter never sees a half-built list.
                                                    mlist.clear();
                                                    adapter.notifyDataSetChanged();

                                                    mlist.addAll(list);
                                                    adapter.notifyDataSetChanged();

                                                    list.clear();

                                                    // This code already runs on the UI thread, so
                                                    // runOnUiThread executes this block immediately
                                                    // rather than queueing it.
                                                    QuickPayCreditListActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Example: start 0, limit 10, totalProperty 25 gives
                                                            // 10 < 25, so pull-up is enabled; start 20, limit
                                                            // 10, totalProperty 25 gives 30 ≥ 25, so pull-up is
                                                            // disabled.
                                                            if(start + limit < totalProperty){
                                                                canDoMore = true;
                                                                listView.setCanPullUp(true);
                                                            }else{
                                                                canDoMore = false;
                                                                listView.setCanPullUp(false);
                                                            }
                                                            pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                                                        }
                                                    });

                                                }catch (Exception ex){
                                                    // A row that throws while parsing lands here, after
                                                    // the overlay has already been hidden, and the rows
                                                    // read so far are discarded.
                                                    pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            QuickPayCreditListActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    layoutLoadingInfo.setVisibility(View.GONE);
                                    pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                                }
                            });
                        }
                    }else {
                        QuickPayCreditListActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                            }
                        });
                        // error() posts its own UI-thread block, so it is called straight from the
                        // worker.
                        error("错误提示","获取信用卡列表失败，请检测网络状态!");
                    }
                }
            }).start();

        }catch (Exception ex){
            // Only failures raised before the thread starts are caught here; exceptions on the
            // worker thread are handled inside it.
            pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
        }
    }

    @Override
    protected void initView() {
        super.initView();

        // A user who is not logged in, or whose config fails to load, leaves before any view
        // wiring or network request happens.
        if(!isLoginAndLoadConfig()){
            finish();
            return;
        }

        // The adapter reads mlist directly, so notifyDataSetChanged after each change to mlist is
        // enough to redraw.
        adapter = new QuickPayCreditListAdapter(this,mlist);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        pullToRefreshLayout.setCanLeftRight(true);
        // Pull-down and pull-up both call the same full reload, and its request carries only cmd
        // and merchantId.
        pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // The loader only ends a pull-down, so the pull-up is ended here.
                pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                getCreditCardList();
            }

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                getCreditCardList();
            }
        });

        // Every row gets a single swipe action, a 90 dp red delete item at menu index 0, which is
        // why the click handler below acts only on case 0.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,0x3F, 0x25)));
                deleteItem.setWidth(DisplayUtils.dp2px(QuickPayCreditListActivity.this, 90));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };

        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, final int index) {
                // Nothing is deleted until the user confirms; position and index are captured as
                // finals for the dialog callback.
                DialogUtils.confirmDialog("确定删除", "确定删除认证的信用卡？", QuickPayCreditListActivity.this, new DialogUtils.DialogListener() {
                    @Override
                    public void onClick(int which) {
                        // which == 1 means the user confirmed, and any other value leaves the card
                        // alone.
                        if(which == 1){
                            final AuthCreditCard item = mlist.get(position);
                            switch (index) {
                                case 0:
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Map<String, String> params = new HashMap<String, String>();
                                            params.put("cmd", "delCreditCard");
                                            params.put("merchantId", getUserInfo().getMerchantNo());
                                            params.put("id", item.getId());
                                            // A null result, success false, or a JSON error all
                                            // leave the list unchanged and show no message; JSON
                                            // errors are silently swallowed.
                                            String result = HttpUtils.httpPost(Constants.QUICK_PAY_URL, params);
                                            if (result != null) {
                                                JSONObject responseObj = null;
                                                try {
                                                    responseObj = new JSONObject(result);
                                                    if (responseObj != null) {
                                                        if (responseObj.getBoolean("success")) {
                                                            // 列表数据只能在主线程修改
                                                            QuickPayCreditListActivity.this.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // The row is removed locally only after the server
                                                                    // reports success.
                                                                    mlist.remove(position);
                                                                    adapter.notifyDataSetChanged();
                                                                }
                                                            });
                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                }
                                            }
                                        }
                                    }).start();
                                    break;
                            }
                        }
                    }
                });
                return false;
            }
        });

        // The first load starts only after the adapter and both listeners are set, so its results
        // have somewhere to go.
        getCreditCardList();

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate_loading);
        LinearInterpolator interpolator = new LinearInterpolator();
        // A linear interpolator keeps the loading spinner turning at a constant speed instead of
        // easing in and out.
        animation.setInterpolator(interpolator);
        imageProgressLoading.setAnimation(animation);

    }

    /**
     * Row taps hand the chosen card to the amount screen through the static selectAuthCreditCard.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            try{
                // An out-of-range position throws here, and the empty catch turns the tap into a
                // no-op.
                selectAuthCreditCard = mlist.get(position);
                startActivityForResult(QuickPayInputAmtActivity.class,CREDIT_PAY_REQUEST_CODE);
            }catch (Exception ex){
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Card added, so the list is reloaded; payment done, so this screen closes as well.
        if(requestCode == ADD_CREDIT_REQUEST_CODE && resultCode == RESULT_OK){
            getCreditCardList();
        }else if(requestCode == CREDIT_PAY_REQUEST_CODE && resultCode == RESULT_OK){
            finish();
        }else{
            // Every other case, including a cancelled payment or a cancelled add, hides the
            // overlay and reloads; the reload shows the overlay again at once.
            layoutLoadingInfo.setVisibility(View.GONE);
            getCreditCardList();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Shows one shop item, taken from the static ShopMainActivity.selectShopGoods that is set before
 * this screen opens, and lets the user choose a quantity and start a purchase. onCreate closes the
 * screen with RESULT_CANCELED when no item is selected. Otherwise it inflates the layout, injects
 * the views and calls initView. initView fills in the price, discount and e-coin labels, loads the
 * detail page into the WebView, fetches this item's banner images on a background thread and
 * requests the wallet. The buy button shows only when the wallet request succeeds. Buying checks
 * the e-coin balance, writes quantity and total back into the shared item, then opens
 * ShopBuyerInfoActivity, whose RESULT_OK is passed on to this screen's caller.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.Constants;
import com.zalraria.model.Wallet;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.SlideShowView;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.UserUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopGoodsDetailActivity extends BaseActivity {
    @ViewInject(R.id.slide_banner) SlideShowView slideBanner;
    @ViewInject(R.id.text_goods_name) TextView goodsName;              //商品名称
    @ViewInject(R.id.text_actual_price) TextView textActualPrice;       //商品价格
    @ViewInject(R.id.text_market_price) TextView textMarketPrice;       //商品原价
    @ViewInject(R.id.text_discount)TextView textDiscount;             //商品折扣
    @ViewInject(R.id.text_bonus_tip) TextView textBonusTip;            //e币提示
    @ViewInject(R.id.webview_detail) WebView webViewDetail;            //详情
    @ViewInject(R.id.btn_buy) Button btnBuy;                         //购买按钮

    @ViewInject(R.id.text_goods_num) TextView textGoodsNum;                      //商品数量
    @ViewInject(R.id.img_goods_num_add) ImageView imgGoodsNumAdd;                    //数量增加按钮
    @ViewInject(R.id.img_goods_num_sub) ImageView imgGoodsNumSub;                    //数量减小按钮

    @ViewInject(R.id.layout_bonus_tip) LinearLayout layoutBonusTip;

    /**
     * Stays null until the wallet callback stores a result, and onBuyButtonClick ignores clicks
     * while it is null.
     */
    Wallet wallet = null;
    /**
     * Starts at 1. The minus handler never takes it below 1, and the plus handler has no upper
     * bound.
     */
    int goodsNum = 1;
    /**
     * Matched in onActivityResult to recognise the return from ShopBuyerInfoActivity.
     */
    static final int APPLY_ORDER_REQUEST_CODE = 0x1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The item lives in a static field of the list screen, so this check runs before
        // setContentView to keep initView from dereferencing null.
        if(ShopMainActivity.selectShopGoods == null)
        {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setContentView(R.layout.activity_shop_goods_detail);
        ViewUtils.inject(this);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        // finish() only schedules the close, so the statements below still run in this call.
        if(!this.isLoginAndLoadConfig())
            finish();

        goodsName.setText(ShopMainActivity.selectShopGoods.getName());
        textActualPrice.setText("￥"+ShopMainActivity.selectShopGoods.getActualPrice());
        textMarketPrice.setText("市价:￥"+ShopMainActivity.selectShopGoods.getMarketPrice());
        // Draws the market price with a line through it, next to the actual price.
        textMarketPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);   //中划线

        //计算折扣
        float discount = (ShopMainActivity.selectShopGoods.getActualPrice()/ShopMainActivity.selectShopGoods.getMarketPrice()*10);
        // The discount is actual / market × 10, in tenths. For example 80 / 100 × 10 = 8.0 shows
        // as "8.0折". The pattern keeps one to two decimals, so 7.456 shows as "7.46".
        DecimalFormat df = new DecimalFormat("#######0.0#");
        textDiscount.setText(df.format(discount)+"折");

        // A missing or non-numeric bonus parses to 0, which hides the whole e-coin tip row instead
        // of showing zero.
        int bonus = NumericUtils.parseInt(ShopMainActivity.selectShopGoods.getBonus(),0);

        if(bonus > 0) {
            String text = String.format("商品需要e币：%de币", bonus);
            textBonusTip.setText(text);
        }
        else {
            layoutBonusTip.setVisibility(View.GONE);
        }


        // The detail page is fetched by GET from the same shop endpoint used for POST calls, with
        // cmd and goodsId in the query string.
        String url = Constants.SHOP_URL+"?cmd=getGoodsDetail&goodsId="+ShopMainActivity.selectShopGoods.getId();
        webViewDetail.loadUrl(url);
        webViewDetail.getSettings().setBuiltInZoomControls(true);
        webViewDetail.getSettings().setSupportZoom(true);
        webViewDetail.setSaveEnabled(true);

        // Banner type "1" plus goodsId asks for this item's images, while the main screen sends
        // type "0" without an id. The request runs off the main thread.
        Thread newth = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String,String> map = new HashMap<>();
                    map.put("cmd","getBannerList");
                    map.put("bannerType","1");
                    map.put("goodsId",ShopMainActivity.selectShopGoods.getId());
                    String retString = HttpUtils.httpPost(Constants.SHOP_URL,map);
                    // A null or empty reply is skipped. Any exception below, such as bad JSON or a
                    // non-string element failing the cast, is swallowed, so the banner simply
                    // stays unchanged.
                    if(retString != null && !retString.equals("")) {
                        JSONObject object = new JSONObject(retString);
                        if(object.getBoolean("success")) {
                            JSONArray array = object.getJSONArray("data");
                            final String[] strUrls = new String[array.length()];
                            for(int i=0;i<array.length();i++)
                                strUrls[i] = (String) array.get(i);
                            // Posts to the slideshow only when at least one URL came back.
                            if(strUrls.length > 0)
                            {
                                // View updates must happen on the UI thread, so the array is
                                // handed over through runOnUiThread.
                                ShopGoodsDetailActivity.this.runOnUiThread(new Runnable() {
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
        newth.start();


        UserUtils.getWalletInfo(this, new UserUtils.GetWalletListener() {
            @Override
            public void finish(boolean success, Wallet w) {
                // The wallet is stored whatever the outcome, but the buy button becomes visible
                // only on success.
                wallet = w;
                if (success) {
                    btnBuy.setVisibility(View.VISIBLE);
                } else {
                    btnBuy.setVisibility(View.GONE);
                    Toast.makeText(ShopGoodsDetailActivity.this, "获取钱包失败，请检查网络", Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    @OnClick(R.id.btn_left)
    public void onBackButtonClick(View v)
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    @OnClick(R.id.btn_buy)
    public void onBuyButtonClick(View view) {
        // Clicks that arrive before the wallet callback has stored a result do nothing.
        if(wallet == null) return;
        int bonus = NumericUtils.parseInt(wallet.getBonus(),0);
        int goodsBonus = NumericUtils.parseInt(ShopMainActivity.selectShopGoods.getBonus(),0);

        // Example: an item needing 500 with a balance of 300 shows the shortfall dialog. Equal
        // amounts are allowed through.
        if(goodsBonus > bonus) {
            DialogUtils.alertDialog("e币不足", String.format("当前商品必须满足%de币才可兑换，您只有%de币，交易可以获取更多e币！",goodsBonus,bonus),-1,this,null);
        }
        else {
            // Quantity and total are stored on the shared selectShopGoods object instead of being
            // put into an intent.
            ShopMainActivity.selectShopGoods.setGoodsNum(goodsNum);
            // Example: 19.9 × 3 = 59.7, which the "0.00" pattern formats as "59.70".
            float totalPrice = ShopMainActivity.selectShopGoods.getActualPrice() * ShopMainActivity.selectShopGoods.getGoodsNum();
            DecimalFormat df = new DecimalFormat("#######0.00");
            ShopMainActivity.selectShopGoods.setTotalPrice(df.format(totalPrice));

            // This call takes a class and a request code, unlike the Intent-based framework
            // overload.
            startActivityForResult(ShopBuyerInfoActivity.class, APPLY_ORDER_REQUEST_CODE);
        }
    }

    @OnClick(R.id.img_goods_num_add)
    public void onGoodsNumAddButtonClick(View view) {
        // Pre-increment makes the label show the new count.
        textGoodsNum.setText(String.valueOf(++goodsNum));
    }

    @OnClick(R.id.img_goods_num_sub)
    public void onGoodsNumSubButtonClick(View view) {
        // Keeps the quantity at 1 or more, so the minus button does nothing at 1.
        if(goodsNum > 1)
            textGoodsNum.setText(String.valueOf(--goodsNum));
    }

    @OnClick(R.id.layout_bonus_tip)
    public void onBonusHelpButtonClick(View view) {
        Intent intent = new Intent(this, HelpActivity.class);
        // The help screen receives a question id and a title as extras.
        intent.putExtra("keyQuestionId","0013");
        intent.putExtra("keyTitle","什么是e币");
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only an order confirmed with RESULT_OK closes this screen as well. Any other result goes
        // to the base class.
        if (requestCode == APPLY_ORDER_REQUEST_CODE && resultCode==RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}

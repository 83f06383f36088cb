/*
 * Shows a fixed list of help questions built in code, and tapping one switches the same screen
 * from list mode to a detail mode that shows that question and its answer. showType records the
 * mode, 1 for the list and 2 for the detail. The on-screen back button and the hardware back key
 * both go through onBackButtonClick, which goes from detail back to the list or otherwise closes
 * the activity. When the launching intent carries a question id, the screen opens straight on that
 * answer, and back then closes it. A contact button opens the dialer with the number from the tel
 * string resource.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.AppConfig;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.adapter.HelpListAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.PayUtils;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends BaseActivity {
    public static final String KEY_QUESTION_ID = "keyQuestionId";
    public static final String KEY_TITLE = "keyTitle";
    /**
     * One help entry. The constructor stores question and answer as returned by
     * PayUtils.parseString for the given activity, while the setters store values exactly as
     * given, without that call.
     */
    public static class HelpContent {
        private String id;
        private String question;
        private String answer;
        public HelpContent( String id,String question,String answer, Activity activity) {
            this.id = id;
            this.question = PayUtils.parseString(activity,question);
            this.answer = PayUtils.parseString(activity,answer);
        }
        public String getAnswer() {
            return answer;
        }
        public String getId() {
            return id;
        }
        public String getQuestion() {
            return question;
        }
        public void setAnswer(String answer) {
            this.answer = answer;
        }
        public void setId(String id) {
            this.id = id;
        }
        public void setQuestion(String question) {
            this.question = question;
        }
    }

    @ViewInject(R.id.btn_back)
    ImageButton btnBack;
    @ViewInject(R.id.list_view)
    ListView listView;

    @ViewInject(R.id.text_title)
    TextView textTitle;
    @ViewInject(R.id.layout_list)
    LinearLayout layoutList;
    @ViewInject(R.id.layout_question)
    LinearLayout layoutQuestion;
    @ViewInject(R.id.text_question)
    TextView textQuestion;
    @ViewInject(R.id.text_content)
    TextView textContent;
    /**
     * Set to 2 by loadAnswer and to 1 by loadQuestionList; back reads it to choose between
     * returning to the list and finishing.
     */
    int showType = 1;
    int questionIdx = 0;
    HelpListAdapter adapter;
    private List<HelpContent> helpContent = null;

    /**
     * Set only when the intent's question id matched an entry; while true, back finishes even from
     * the detail view.
     */
    boolean isLoadSimpleQustionInfo = false;
    String answers [] = null;

    /**
     * Switches to detail mode by hiding the list layout and showing the question layout; the
     * adapter is left untouched, so the list is still filled when the view comes back.
     */
    private void loadAnswer(HelpContent content){
        showType = 2;
        textTitle.setText("问题详情");
        layoutList.setVisibility(View.GONE);
        layoutQuestion.setVisibility(View.VISIBLE);
        textQuestion.setText(content.getQuestion());
        textContent.setText(content.getAnswer());
    }

    /**
     * Builds a new ArrayList on every call, so coming back from the detail view repeatedly does
     * not add duplicate entries; the order of the adds is the order shown in the list.
     */
    private void loadQuestionList(){
        helpContent = new ArrayList<HelpActivity.HelpContent>();

        helpContent.add(new HelpContent("0000","音频刷卡器连接不上是什么原因？"
                ,"音频刷卡器是通过音频口进行通讯传输，并非100%兼容，若出现连接不上，可能存在两个问题：一是刷卡器插入音频口以后，音量没有调至最大；二是刷卡器电量不够充足，导致设备通讯不够通畅。"
                ,this));

        helpContent.add(new HelpContent("0001","[app_name]费率是多少？什么时间到账？"
                ,"1、手机支付：费率为0.78%，支持D+0到账服务，商户可在我的钱包里完成提现 动作，提现时间段不限；\n\n2、POS支付：费率为0.50%，商户在没有使用立即提现功能时，为D+1或T+1到账，次日到账时间一般在11:00至18:00之间；\n\n3、微信支付：费率为0.30%，T+1到账，次日到账时间一般在11:00至18:00之间；\n\n4、闪付功能：费率为0.78%，商户无需提现即可实时到账，交易时间段为9:00至21:00之间。"
                ,this));
        helpContent.add(new HelpContent("0002","[app_name]刷卡额度是怎么限制的？"
                ,"1、手机支付：单笔交易最高1万元，单卡单日限3万元，单日收款总额无限制；\n\n2、POS支付：单笔交易最高5万元，单卡单日限6万元，单日/月收款总额限300万元；\n\n3、微信支付：单笔交易最高3000元，单卡单日限1万元，单日收款总额限5万元；\n\n4、闪付功能：单笔交易最高2万元，单卡单日限6万元，单日收款总额限20万元。"
                ,this));
        helpContent.add(new HelpContent("0003","如果款项没有到账怎么办？"
                ,"如果商户应收款项没有及时到账，商户应先确认收款账户是否为有效账户，是否办理过挂失或换号等业务，其次确认是否为法定节假日后的第一天，若综上所述都不是，且在17:00还没有入账的话，可以直接联系当地代理商或拨打[tel]客服热线咨询具体情况。"
                ,this));
        helpContent.add(new HelpContent("0005","商户如何修改结算银行卡信息？"
                ,"商户可以通过个人信息栏提交新的银行卡信息，等待审核通过方可更改银行卡信息，若修改不成功，可以直接联系当地代理商或拨打[tel]客服热线进行修改。"
                ,this));
        helpContent.add(new HelpContent("0006","客户在刷卡后必须要电子签名吗？"
                ,"根据中国银联的要求，消费者刷卡后必须签名，商户需核对签名是否与银行卡上一致，如果签名不一致应取消交易，否则可能会影响到您的交易资金结算。"
                ,this));
        helpContent.add(new HelpContent("0007","为什么银行卡账单显示的不是商户名？"
                ,"我们使用的金融服务平台是按照银联和银行框架协议标准搭建的POSP平台，同时我们又与银联和银行是战略合作关系，所以会显示“POS消费”或“银联POS消费”，符合银联标准，属于一清产品。"
                ,this));
        helpContent.add(new HelpContent("0008","刷卡显示交易失败，但却被扣款了怎么办？"
                ,"由于通信不稳定或者服务器繁忙等情况会导致交易异常，异常交易会发起冲正，一般在十分钟之内该笔交易的金额会退款到原卡。"
                ,this));
        helpContent.add(new HelpContent("0009","一个手机号码可以绑定几个商户？"
                ,"为了保证商户的信息安全，一个手机号码只支持绑定一个商户。"
                ,this));
        helpContent.add(new HelpContent("0010","如何修改注册的手机号码？"
                ,"如果需要修改手机号码，可以直接联系当地代理商或拨打[tel]客服热线进行修改。"
                ,this));
        helpContent.add(new HelpContent("0011","客户使用信用卡消费时有积分吗？"
                ,"信用卡积分取决于发卡行，具体积分规则请致电发卡行咨询。"
                ,this));
        helpContent.add(new HelpContent("0012","POS支付D+0额度是多少？如何提额？"
                ,"商户注册成功后，每日有2万元的D+0额度，商户可以通过正常交易来增加信用度，达到条件后可以提升额度，最高可以提升至5万元。"
                ,this));
        // This entry is added only for the master app, so the list has 13 entries there and 12
        // otherwise.
        if (AppConfig.getInstance().isMasterApp()){
            helpContent.add(new HelpContent("0013","什么是e币？如何获取？"
                    ,"1、e币作用：e币可以在示例商城里免费兑换产品，也可以抵扣邮递费用；\n\n2、e币获取：商户可以通过手机支付或POS支付刷卡获取，每消费10元为1e币。"
                    ,this));
        }
        // The adapter must already exist here, which is why initView creates it before the first
        // call.
        adapter.setData(helpContent);

        textTitle.setText("用户帮助");
        layoutList.setVisibility(View.VISIBLE);
        layoutQuestion.setVisibility(View.GONE);
        showType = 1;
    }

    @OnClick(R.id.btn_back)
    public void onBackButtonClick(View view) {
        // The direct-open flag is checked first, so a screen opened on a single answer closes
        // instead of showing the list.
        if(showType == 1 || isLoadSimpleQustionInfo) {
            finish();
        }else if(showType == 2) {
            loadQuestionList();
        }
    }
    @Override
    protected void initView() {
        super.initView();
        String questionId = getIntent().getStringExtra(KEY_QUESTION_ID);
        String title = getIntent().getStringExtra(KEY_TITLE);
        // The adapter is created and attached before loadQuestionList, since that method hands the
        // data to it.
        adapter = new HelpListAdapter(this);
        listView.setAdapter(adapter);
        loadQuestionList();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The adapter holds the helpContent list, so the clicked position maps to the same
                // entry there.
                HelpContent item = (HelpContent) adapter.getItem(position);
                loadAnswer(item);
            }
        });

        // Each entry's id is compared with the intent value; for "0005" the fifth entry, index 4,
        // opens in the detail view. When nothing matches, the screen stays in list mode and the
        // flag stays false. The intent's title replaces the detail title only on a match.
        if (questionId!=null){
            for (int i=0;i<helpContent.size();i++){
                if (helpContent.get(i).getId().equals(questionId)){
                    loadAnswer(helpContent.get(i));
                    isLoadSimpleQustionInfo = true;
                    if (title != null) {
                        textTitle.setText(title);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before injection so the annotated views can be found, and
        // initView runs afterwards because it uses those fields.
        setContentView(R.layout.activity_help2);

        ViewUtils.inject(this);
        initView();
    }

    @OnClick(R.id.btn_contact_us)
    public void onContactButtonClick(View v) {
        // Hyphens are stripped from the resource value, so "12-34" becomes "tel:1234". ACTION_VIEW
        // with a tel URI opens the dialer with the number filled in and does not place the call.
        String tel = getResources().getString(R.string.tel).replace("-", "");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + tel));
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //监听到back键，按返回按钮处理
        if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)){
            onBackButtonClick(btnBack);
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }



}

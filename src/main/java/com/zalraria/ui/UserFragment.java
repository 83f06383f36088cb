/*
 * Builds the account page and routes its rows to other screens. onCreateView inflates the layout,
 * injects views through xUtils and runs initView. initView shows or hides rows based on the login
 * state, the merchant binding and approval state, and two app-wide config flags, and it sets the
 * name and phone text. handler re-runs initView on the UI thread whenever it is called. Click
 * handlers launch screens through the startActivity(Class) helpers, which do nothing once the
 * fragment has no activity. The user info and D+0 rows first ask UserUtils for fresh status, and
 * the answer decides which screen or message follows.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.AppConfig;
import com.zalraria.model.UserInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.ShareUtils;
import com.zalraria.utils.UserUtils;

public class UserFragment extends Fragment implements FragmentHandlerListener {
    @ViewInject(R.id.btn_back)
    ImageButton btnBack;

    @ViewInject(R.id.text_wallet)
    TextView textWallet;

    @ViewInject(R.id.layout_wallet)
    RelativeLayout layoutWallet;

    @ViewInject(R.id.view_wallet_line)
    View viewWalletLine;

    @ViewInject(R.id.layout_trans_detail)
    RelativeLayout layoutTransDetail;

    @ViewInject(R.id.view_trans_detail_line)
    View viewTransDetailLine;

    @ViewInject(R.id.text_user_name)
    TextView textUserName;

    @ViewInject(R.id.text_tel)
    TextView textTel;

    @ViewInject(R.id.layout_dev)
    LinearLayout layoutDevParent;

    @ViewInject(R.id.layout_open_t0)
    RelativeLayout layoutOpenT0;

    @ViewInject(R.id.layout_account_security)
    RelativeLayout layoutAccountSecurity;

    @ViewInject(R.id.layout_share_parent)
    LinearLayout layoutShareParent;

    @ViewInject(R.id.layout_share)
    RelativeLayout layoutShare;

    @ViewInject(R.id.layout_select_dev)
    RelativeLayout layoutSelectDev;

    @ViewInject(R.id.layout_dev_manage)
    RelativeLayout layoutDevManage;

    @ViewInject(R.id.layout_user_trade_info)
    LinearLayout layoutUserTradeInfo;

    @ViewInject(R.id.layout_user_info)
    RelativeLayout layoutUserInfo;

    /**
     * Rebuilt at the end of every complete initView for the current host activity. It stays null
     * until initView first gets that far, and the share row's click handler calls it.
     */
    ShareUtils shareUtils = null;

    ProgressDialog progressDialog;

    FragmentHandlerListener fragmentlistener;

    public UserFragment(FragmentHandlerListener fragmentlistener) {
        super();
        this.fragmentlistener = fragmentlistener;
    }

    @OnClick(R.id.layout_wallet)
    private void onWalletButtonClick(View v) {
        startActivity(WalletActivity.class);
    }

    @OnClick(R.id.layout_trans_detail)
    private void onTransDetailButtonClick(View v) {
        startActivity(TransDetailActivity.class);
    }

    @OnClick(R.id.layout_contact)
    private void onContactButtonClick(View v) {
        startActivity(ContactActivity.class);
    }

    @OnClick(R.id.layout_share)
    private void onShareButtonClick(View v) {
        shareUtils.share();
    }

    @OnClick(R.id.layout_dev_manage)
    private void onDevManageButtonClick(View v) {
        startActivity(DeviceListActivity.class);
    }

    @OnClick(R.id.layout_select_dev)
    private void onSelectDevButtonClick(View v) {
        startActivity(DeviceSelectActivity.class);
    }

    @OnClick(R.id.layout_account_security)
    private void onAccountSecurityButtonClick(View v) {
        startActivity(AccountSecurityActivity.class);
    }

    @OnClick(R.id.layout_other)
    private void onOtherButtonClick(View v) {
        startActivity(OtherActivity.class);
    }

    @OnClick(R.id.layout_user_info)
    private void onUserInfoButtonClick(View v) {
        // Assumes the host is a BaseActivity. The cached user info decides between the merchant
        // page, a fresh binding check and the login screen.
        BaseActivity baseActivity = ((BaseActivity) getActivity());
        UserInfo userInfo = baseActivity.getUserInfo();
        if (userInfo != null) {
            if (userInfo.getBindStatus()) {
                // 绑定成功
                startActivity(MerchantInfoActivity.class);
            } else {
                // 注册并绑定
                onRegMercButtonClick(v);
            }
        } else {
            // 未登录，跳转到登录页面
            startActivity(LoginActivity.class);
        }
    }

    @OnClick(R.id.layout_open_t0)
    public void onOpenT0ButtonClick(View v) {
        // Final so the callback can reach it. The refresh answers through a listener, and the
        // result is moved onto the UI thread before any toast or launch.
        final BaseActivity activity = ((BaseActivity) getActivity());
        UserUtils.refreshUserStatus(activity, new UserUtils.RefreshUserStatusListener() {
            @Override
            public void finish(final boolean isSuccess) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isSuccess) {
                            // T0 status codes work as follows: "0" means not yet eligible, "2"
                            // means under review, and "1" or "3" open the application screen. Any
                            // other value is reported as already approved.
                            if(activity.getUserInfo().getMerchantT0Status().equals("0")){
                                Toast toast = Toast.makeText(activity, "您尚未满足D+0提额条件", Toast.LENGTH_SHORT);
                                toast.show();
                            }else if(activity.getUserInfo().getMerchantT0Status().equals("2")){
                                Toast toast = Toast.makeText(activity, "您的D+0提额正在审核中", Toast.LENGTH_SHORT);
                                toast.show();
                            }else if(activity.getUserInfo().getMerchantT0Status().equals("1")||activity.getUserInfo().getMerchantT0Status().equals("3")) {
                                startActivity(OpenT0Activity.class);
                            }else{
                                Toast toast = Toast.makeText(activity, "您的D+0提额己审核通过", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } else {
                            // A failed refresh shows only a network message and launches nothing.
                            Toast toast = Toast.makeText(activity, "获取商户D+0提额状态失败，请检测网络", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                });
            }
        });
    }

    private void onRegMercButtonClick(View v) {
        // Asks for the binding state again instead of trusting the cached flag. status is not
        // used.
        UserUtils.checkUserStatus(((BaseActivity) getActivity()), new UserUtils.CheckUserStatusListener() {
            @Override
            public void finish(boolean isBind, String status) {
                // Unbound users start the binding flow at its first step. Bound users go to the
                // merchant page even though the cached flag said unbound.
                if (!isBind) {
                    startActivity(BindMerchantInfoStep1Activity.class);
                } else {
                    startActivity(MerchantInfoActivity.class);
                }
            }
        });
    }

    @Override
    public void handler(int what, Object data) {
        // The call is dropped when the fragment has no activity. what and data are ignored, so
        // every call simply redraws the whole page.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initView();
                }
            });
        }
    }

    protected void initView() {
        // Any exception stops the refresh where it happens and is discarded. Earlier visibility
        // changes stay in place and shareUtils is not rebuilt.
        try {
            BaseActivity baseActivity = ((BaseActivity) getActivity());
            btnBack.setVisibility(View.GONE);
            UserInfo userInfo = baseActivity.getUserInfo();
            if (userInfo != null) {
                // Logged in: every row is shown first and then hidden per state below, so rows
                // hidden by an earlier call come back when the state allows them.
                layoutOpenT0.setVisibility(View.VISIBLE);
                layoutDevParent.setVisibility(View.VISIBLE);
                layoutWallet.setVisibility(View.VISIBLE);
                viewWalletLine.setVisibility(View.VISIBLE);
                layoutTransDetail.setVisibility(View.VISIBLE);
                viewTransDetailLine.setVisibility(View.VISIBLE);
                layoutShareParent.setVisibility(View.VISIBLE);
                layoutAccountSecurity.setVisibility(View.VISIBLE);
                layoutUserTradeInfo.setVisibility(View.VISIBLE);
                // The name comes from the activity's user info, while the status comes from
                // UserUtils.getUserInfo(). Codes "1" and "2" add a rejected tag, "0" and "3" add
                // an under-review tag, and "5" adds a cancelled tag. Other codes add nothing.
                if (userInfo.getBindStatus()) {
                    String merchantName = userInfo.getMerchantName();
                    String status = UserUtils.getUserInfo().getMerchantStatus();
                    if (status.equals("1") || status.equals("2")) {
                        merchantName += "（审核拒绝）";
                    } else if (status.equals("0") || status.equals("3")) {
                        merchantName += "（审核中）";
                    } else if (status.equals("5")) {
                        merchantName += "（已注销）";
                    }
                    textUserName.setText(merchantName);
                    // Until approval, only account security and the trade info block stay visible.
                    // The device, wallet, transaction detail, sharing and D+0 rows are hidden.
                    if (!UserUtils.isApproval()) {
                        layoutDevParent.setVisibility(View.GONE);
                        layoutWallet.setVisibility(View.GONE);
                        viewWalletLine.setVisibility(View.GONE);
                        layoutTransDetail.setVisibility(View.GONE);
                        viewTransDetailLine.setVisibility(View.GONE);
                        layoutShareParent.setVisibility(View.GONE);
                        layoutOpenT0.setVisibility(View.GONE);
                    }
                    // The wallet row also needs the app to offer online payment, whether or not
                    // the merchant is approved.
                    if(!AppConfig.getInstance().isHavOnlinePay()){
                        layoutWallet.setVisibility(View.GONE);
                        viewWalletLine.setVisibility(View.GONE);
                    }
                } else {
                    // Logged in but not bound: the business rows are hidden and the name asks for
                    // real-name verification. Account security and trade info stay visible.
                    layoutOpenT0.setVisibility(View.GONE);
                    layoutDevParent.setVisibility(View.GONE);
                    layoutWallet.setVisibility(View.GONE);
                    viewWalletLine.setVisibility(View.GONE);
                    layoutTransDetail.setVisibility(View.GONE);
                    viewTransDetailLine.setVisibility(View.GONE);
                    layoutShareParent.setVisibility(View.GONE);
                    textUserName.setText("请实名认证");
                }
                // Sharing is offered only by the master app, in every logged-in state.
                if (!AppConfig.getInstance().isMasterApp()) {
                    layoutShareParent.setVisibility(View.GONE);
                }
                textTel.setText(userInfo.getTel());
            } else {
                // Logged out: every row handled above is hidden, including account security and
                // trade info. The name shows a placeholder and the phone shows a dash.
                layoutOpenT0.setVisibility(View.GONE);
                layoutDevParent.setVisibility(View.GONE);
                layoutWallet.setVisibility(View.GONE);
                viewWalletLine.setVisibility(View.GONE);
                layoutTransDetail.setVisibility(View.GONE);
                viewTransDetailLine.setVisibility(View.GONE);
                layoutShareParent.setVisibility(View.GONE);
                layoutAccountSecurity.setVisibility(View.GONE);
                layoutUserTradeInfo.setVisibility(View.GONE);
                textUserName.setText("未登录");
                textTel.setText("-");
            }
            shareUtils = new ShareUtils(baseActivity);
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is added to the container by the
        // fragment framework. Injection must come before initView so the fields are set.
        View view = inflater.inflate(R.layout.fragment_user, container, false);
        ViewUtils.inject(this, view);
        initView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Launches through the host activity. Once the fragment has left its activity (a status check
     * answering after the user left), nothing is started.
     */
    public void startActivity(Class<?> intentClass) {
        startActivity(intentClass, null);
    }

    /**
     * Builds an explicit intent for intentClass and copies the bundle into it only when b is
     * non-null. The launch goes through the host activity rather than the fragment.
     */
    public void startActivity(Class<?> intentClass, Bundle b) {
        Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(activity, intentClass);
        if (b != null) {
            intent.putExtras(b);
        }
        activity.startActivity(intent);
    }
}

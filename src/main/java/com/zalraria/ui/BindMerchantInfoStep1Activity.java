/*
 * First step of a merchant-binding form: it collects the merchant name, registration number, real
 * name, ID number, region and address, checks them, and writes them into the MerchantInfo held by
 * App before opening the second step. Province and city lists come from a JSON string resource
 * parsed into mCityList. The province picker sets mSelectedProvinceIndex, and the city picker
 * reads from that province, so a province must be chosen before a city. A registration number is
 * checked by a server POST on a background task, and step two opens only on a success response.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.common.AppConfig;
import com.zalraria.common.Constants;
import com.zalraria.model.AreaBean;
import com.zalraria.model.MerchantInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.watcher.SpecialCharactersFilterWatcher;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.json.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BindMerchantInfoStep1Activity extends BaseActivity {
  /**
   * The object App returns or a new one; onCreate puts it back on App, so the values set here stay
   * on App's instance.
   */
  private MerchantInfo merchantInfo;
  private EditText mMerNameEditText;
  private EditText mIdNoEditText;
  private EditText mAddressEditText;
  private EditText mUserNameEditText;

  private TextView mProvinceTextView;
  private TextView mCityTextView;
  private List<AreaBean.Province> mCityList;
  /**
   * -1 means no province is chosen yet; showCityDialog refuses to open while it holds -1.
   */
  private int mSelectedProvinceIndex = -1;
  private AdapterView.OnItemClickListener mProItemClickListener = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view,
        int position, long id) {
      mProvinceTextView.setText(mCityList.get(position).name);
      // Picking a different province clears the city and sets cityCode to -1, which toNext rejects
      // until a city is picked again. Picking the same index again keeps the chosen city.
      if (mSelectedProvinceIndex != position) {
        merchantInfo.cityCode = -1;
        mCityTextView.setText("");
        merchantInfo.province = mCityList.get(position).name;
      }
      mSelectedProvinceIndex = position;
    }

  };
  private EditText mOrganIdEditText;
  private AdapterView.OnItemClickListener mCityItemClickListener = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view,
        int position, long id) {
      // mSelectedProvinceIndex is a valid index here because the city dialog opens only after a
      // province has been picked.
      AreaBean.City city = mCityList.get(mSelectedProvinceIndex).citys.get(position);
      mCityTextView.setText(city.name);
      merchantInfo.city = city.name;
      merchantInfo.cityCode = city.code;
    }

  };
  /**
   * Request code for step two, matched in onActivityResult.
   */
  private static final int REQUEST_NEXT_STEP = 103;

  private View.OnClickListener mlistener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      switch (v.getId()) {
      case R.id.btn_next:
        toNext();
        break;
      case R.id.tv_province:
        showProvinceDialog();
        break;
      case R.id.tv_city:
        showCityDialog();
        break;
      case R.id.btn_back:
        finish();
        break;
      default:
        break;
      }
    }
  };
  
  ProgressDialog progressDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_bind_merchant_info_step1);
    // Reusing the held MerchantInfo means fields entered on an earlier visit are shown again in
    // the form.
    merchantInfo = App.getInstance().getMerchantInfo();
    if (merchantInfo == null) {
      merchantInfo = new MerchantInfo();
    }
    try {
      // If reading the user info throws, tel keeps whatever value the object already had.
      merchantInfo.tel = getUserInfo().getTel();
    } catch (Exception e) {

    }
    App.getInstance().setMerchantInfo(merchantInfo);
    // Must run before initView, because initView may call getMerchantCityInfo, which walks
    // mCityList.
    initCityData();
    initView();
  }

  /**
   * Shows a progress dialog and posts cmd=checkOrganId on a background task. Only a non-empty
   * response whose "success" is true opens step two, on the UI thread. An empty response, a false
   * flag or any exception shows the "not found" toast and focuses the field. The finally block
   * hides the dialog on every path.
   */
  private void checkOrganId(final String organId) {
    DialogUtils.showProgressDialog(this, "正在验证商户信息...");
    putAsyncTask(new AsyncTask<String, String, Boolean>() {

      @Override
      protected Boolean doInBackground(String... arg0) {
        String response = null;
        // 验证商户注册机构编号
        try {
          Map<String, String> params = new HashMap<String, String>();
          params.put("cmd", "checkOrganId");
          params.put("organId", organId);
          try {
            response = HttpUtils.httpPost(Constants.EPAY_URL, params);
            // A null or empty response skips parsing and falls through to the failure toast below.
            if (null != response && !response.equals("")) {
              JSONObject jo = new JSONObject(response);
              boolean result = jo.getBoolean("success");
              if (result) {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    Intent intent = new Intent(BindMerchantInfoStep1Activity.this,
                        BindMerchantInfoStep2Activity.class);
                    startActivityForResult(intent, REQUEST_NEXT_STEP);
                  }
                });
                // Returning inside the try still runs the finally block, so the progress dialog is
                // hidden on success too.
                return true;
              }
            }
          } catch (Exception e) {
          }
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(BindMerchantInfoStep1Activity.this, "注册编号不存在", Toast.LENGTH_SHORT)
                  .show();
              mOrganIdEditText.requestFocus();
            }
          });
        } finally {
          DialogUtils.hideProgressDialog(BindMerchantInfoStep1Activity.this);
        }
        return false;
      }
    });
  }

  /**
   * Finds the city whose code matches and fills in the province name, the province code as a
   * string, and the city name. The labelled break stops at the first match across all provinces.
   * With no match, the fields stay unchanged.
   */
  private void getMerchantCityInfo(int merchantCityCode) {
    outer:
    for (AreaBean.Province province : mCityList) {
      for (AreaBean.City city : province.citys) {
        if (city.code == merchantCityCode) {
          merchantInfo.province = province.name;
          merchantInfo.provinceCode = "" + province.code;
          merchantInfo.city = city.name;
          break outer;
        }
      }
    }
  }

  private void initCityData() {
    // Starts from an empty list, so the pickers show no items rather than failing when the
    // resource is missing or cannot be parsed.
    mCityList = new ArrayList<AreaBean.Province>();
    try {
      AreaBean areaBean =
          JsonUtil.fromJson(getString(R.string.citys), AreaBean.class);
      if (areaBean != null && areaBean.citylist != null) {
        mCityList = areaBean.citylist;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void showCityDialog() {
    // Without a chosen province, there is no city list to show.
    if (mSelectedProvinceIndex == -1) {
      Toast.makeText(this, "请先选择省份", Toast.LENGTH_SHORT).show();
    } else {
      List<AreaBean.City> citys = mCityList.get(mSelectedProvinceIndex).citys;
      String[] items = new String[citys.size()];
      for (int i = 0; i < citys.size(); i++) {
        items[i] = citys.get(i).name;
      }
      DialogUtils.showTextItemSelectDialog(this, "请选择城市", items,
          mCityItemClickListener);
    }
  }

  private void showProvinceDialog() {
    // Province names are listed in mCityList order, so the clicked position is also the index into
    // mCityList.
    String[] items = new String[mCityList.size()];
    for (int i = 0; i < mCityList.size(); i++) {
      items[i] = mCityList.get(i).name;
    }
    DialogUtils.showTextItemSelectDialog(this, "请选择省份", items,
        mProItemClickListener);
  }

  /**
   * Checks run in screen order, and the first failure shows a toast, usually focuses its field,
   * and returns. Nothing is written to merchantInfo unless every check passes.
   */
  private void toNext() {
    final String organId = mOrganIdEditText.getText().toString().trim();
    final String userName = mUserNameEditText.getText().toString().trim();
    final String merchantName = mMerNameEditText.getText().toString().trim();
    final String idNo = mIdNoEditText.getText().toString().trim();
    final String address = mAddressEditText.getText().toString().trim();

    if (TextUtils.isEmpty(merchantName)) {
      Toast.makeText(this, "请输入商户名称", Toast.LENGTH_SHORT).show();
      mMerNameEditText.requestFocus();
      return;
    }
    // The trimmed registration number must be exactly 8 characters long. For example, "1234567"
    // (7) is rejected.
    if (organId.length() != 8) {
      Toast.makeText(this, "请输入8位有效的注册编号", Toast.LENGTH_SHORT).show();
      mOrganIdEditText.requestFocus();
      return;
    }
    if (TextUtils.isEmpty(userName)) {
      Toast.makeText(this, "请输入真实姓名", Toast.LENGTH_SHORT).show();
      mUserNameEditText.requestFocus();
      return;
    }
    if (TextUtils.isEmpty(idNo)) {
      Toast.makeText(this, "请输入身份证号", Toast.LENGTH_SHORT).show();
      mIdNoEditText.requestFocus();
      return;
    }
    // PayUtils.idCardNumber decides whether the ID number's format is accepted.
    if (!PayUtils.idCardNumber(idNo)) {
      Toast.makeText(this, "请输入正确的身份证号", Toast.LENGTH_SHORT).show();
      mIdNoEditText.requestFocus();
      return;
    }
    // cityCode stays -1 until a city is picked, and changing the province resets it to -1.
    if (merchantInfo.cityCode == -1) {
      Toast.makeText(this, "请选择商户所属地区", Toast.LENGTH_SHORT).show();
      return;
    }
    // For example, a 4-character address such as "Road" is rejected.
    if (TextUtils.isEmpty(address) || address.length() < 5) {
      Toast.makeText(this, "请输入不能少于5位的有效使用地址",Toast.LENGTH_SHORT).show();
      mAddressEditText.requestFocus();
      return;
    }
    // Fields are copied only after every check has passed, so a rejected attempt leaves the stored
    // values unchanged.
    merchantInfo.merchantName = merchantName;
    merchantInfo.IdNo = idNo;
    merchantInfo.organId = organId;
    merchantInfo.address = address;
    merchantInfo.userName= userName;
    if (TextUtils.isEmpty(organId)) {
      merchantInfo.organId = AppConfig.getInstance().getDefaultOrganId();
      Intent intent = new Intent(this,
          BindMerchantInfoStep2Activity.class);
      startActivityForResult(intent, REQUEST_NEXT_STEP);
    } else {
      // 验证商户机构编号
      checkOrganId(organId);
    }
  }

  protected void initView() {
    super.initView();
    // finish only schedules the screen to close; the views below are still set up.
    if(!isLoginAndLoadConfig()){
       finish();
     }
    
    try{
      // When a city code is known but a name or province code is missing, those values are derived
      // from the city data.
      if ((merchantInfo.province == null
          || merchantInfo.provinceCode == null
          || merchantInfo.city == null
          )
          && merchantInfo.cityCode != -1) {
        getMerchantCityInfo(merchantInfo.cityCode);
      }
      mMerNameEditText = (EditText) findViewById(R.id.et_merchant_name);
      mMerNameEditText.setText(merchantInfo.merchantName);

      mOrganIdEditText = (EditText) findViewById(R.id.et_organ_id);
      // The registration number prefill prefers the saved merchantInfo value, then the user's
      // registration organ id, and otherwise leaves the field empty.
      if (TextUtils.isEmpty(merchantInfo.organId)) {
        if (!TextUtils.isEmpty(getUserInfo().getRegOrganId())) {
          mOrganIdEditText.setText(getUserInfo().getRegOrganId());
        }
      } else {
        mOrganIdEditText.setText(merchantInfo.organId);
      }

      mUserNameEditText = (EditText) findViewById(R.id.et_user_name);
      mUserNameEditText.setText(merchantInfo.userName);

      mIdNoEditText = (EditText) findViewById(R.id.et_id_no);
      mIdNoEditText.setText(merchantInfo.IdNo);

      mAddressEditText = (EditText) findViewById(R.id.et_address);
      mAddressEditText.setText(merchantInfo.address);
      // The watcher is attached after setText, so it acts only on later edits.
      mAddressEditText.addTextChangedListener(
          new SpecialCharactersFilterWatcher(mAddressEditText));
      
      mProvinceTextView = (TextView) findViewById(R.id.tv_province);
      mProvinceTextView.setText(merchantInfo.province);
      mCityTextView = (TextView) findViewById(R.id.tv_city);
      mCityTextView.setText(merchantInfo.city);

      // All four clickable views share mlistener, which dispatches on the view id.
      mProvinceTextView.setOnClickListener(mlistener);
      mCityTextView.setOnClickListener(mlistener);
      findViewById(R.id.btn_back).setOnClickListener(mlistener);
      findViewById(R.id.btn_next).setOnClickListener(mlistener);
    }catch(Exception e){
     
    }
  }

  /**
   * Only RESULT_OK from step two is passed up, and this screen then closes too. Any other result
   * leaves this form open for editing, and other request codes go to the superclass.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_NEXT_STEP:
        if (resultCode == Activity.RESULT_OK) {
          setResult(Activity.RESULT_OK);
          finish();
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }
}

/*
 * Collects the settlement account for the merchant rebinding flow: bank, bank province and city,
 * branch, the account number typed twice, and the holder name. Every value is read from and
 * written back into the shared MerchantInfo held by App. onCreate parses the bank and area lists
 * from JSON string resources before initView fills the fields; when the bank name or location is
 * missing, initView derives them from the stored codes. The province, city and branch pickers form
 * a chain, and a changed choice clears the selections below it. toNext validates the form and
 * opens step 3, and an OK result from step 3 closes this screen with OK as well.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.model.AreaBean;
import com.zalraria.model.BankBean;
import com.zalraria.model.BranchBean;
import com.zalraria.model.MerchantInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.watcher.CardNoTextWatcher;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.json.JsonUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 绑定换商户-填写结算账户及银行卡信息
 * 
 */
public class BindMerchantInfoStep2Activity extends BaseActivity {
	/**
	 * Request code for step 3; onActivityResult passes its OK result up and finishes this screen.
	 */
	private static final int REQUEST_NEXT_STEP = 103;
	/**
	 * Request code for the branch search in SelectBankActivity; its result fills bankBranch and
	 * bankBranchCode.
	 */
	private static final int REQUEST_BANK_BARNCH = 102;
	private TextView mBankTextView;
	private TextView mBankProvinceTextView;
	private TextView mBankCityTextView;
	private EditText mBranchEditText;
	private ImageButton mSearchBranchImageButton;
	private LinearLayout layoutSearch;
	private EditText mAccountNoEditText;
	private EditText mConfirmAccountNoEditText;
	private EditText mAccountNameEditText;
	/**
	 * Taken from App and edited in place, so the values chosen here are what later steps read.
	 */
	private MerchantInfo merchantInfo;
	private List<BankBean.Bank> mBankList;
	private List<AreaBean.Province> mCityList;
	/**
	 * Provinces with their cities, parsed from R.string.citys; used both by the pick dialogs and
	 * by getBankInfo to look up a stored city code.
	 */
	private List<AreaBean.Province> mBankCityList;
	/**
	 * Position in mBankCityList of the province picked on this screen; stays -1 until the user
	 * picks one, even when merchantInfo already holds a province, so the city dialog stays locked
	 * until then.
	 */
	private int mSelectedCityProvinceIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_merchant_info_step2);
		// With no merchant info the screen closes before any view is built, since every handler
		// reads merchantInfo.
		merchantInfo = App.getInstance().getMerchantInfo();
		if (merchantInfo == null) {
			finish();
		} else {
			// Must run before initView, because initView may call getBankInfo, which walks the
			// parsed lists.
			initCityData();
			initView();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from step 3 propagates; any other result leaves this screen open for
		// edits.
		if (requestCode == REQUEST_NEXT_STEP) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		} else if (resultCode == RESULT_OK
				&& requestCode == REQUEST_BANK_BARNCH) {
			if (data != null) {
				// The chosen branch comes back as the serializable "bank_bean" extra, and its name
				// and code are trimmed before they are stored.
				BranchBean.Branch bank = (BranchBean.Branch) data
				.getSerializableExtra("bank_bean");
				if (bank != null) {
					mBranchEditText.setText(bank.name.trim());
					merchantInfo.bankBranch = bank.name.trim();
					merchantInfo.bankBranchCode = bank.code.trim();
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void initView() {
		super.initView();
		if (!isLoginAndLoadConfig()) {
			finish();
		}
		//如果银行信息为空
		if(merchantInfo.bankName==null||merchantInfo.bankCity==null|merchantInfo.bankProvince==null){
			// Fills in missing display names from the stored bankCode and bankCityCode before the
			// text views below are set from merchantInfo.
			getBankInfo(merchantInfo.bankCode,merchantInfo.bankCityCode);
		}
		mBankTextView = (TextView) findViewById(R.id.tv_bank_name);
		mBankTextView.setText(merchantInfo.bankName);
		mBankProvinceTextView = (TextView) findViewById(R.id.tv_bank_province);
		mBankProvinceTextView.setText(merchantInfo.bankProvince);
		mBankCityTextView = (TextView) findViewById(R.id.tv_bank_city);
		mBankCityTextView.setText(merchantInfo.bankCity);
		mBranchEditText = (EditText) findViewById(R.id.et_branch);
		mBranchEditText.setText(merchantInfo.bankBranch);
		mSearchBranchImageButton = (ImageButton) findViewById(R.id.btn_search_branch);
		layoutSearch = (LinearLayout) findViewById(R.id.layout_search);
		mAccountNoEditText = (EditText) findViewById(R.id.et_card_no);
		mConfirmAccountNoEditText = (EditText) findViewById(R.id.et_commit_card_no);
		//显示原卡信息
		if (merchantInfo.accNo != null) {
			// The same formatted text goes into both fields, so an untouched pair still passes the
			// equality check in toNext, which strips spaces first.
			String accNo = PayUtils.formatCardNo(merchantInfo.accNo);
			mAccountNoEditText.setText(accNo);
			mConfirmAccountNoEditText.setText(accNo);
		}
		mAccountNameEditText = (EditText) findViewById(R.id.et_account_name);
		mAccountNameEditText.setText(merchantInfo.userName);
		mBankProvinceTextView.setOnClickListener(mlistener);
		mBankCityTextView.setOnClickListener(mlistener);
		mBankTextView.setOnClickListener(mlistener);
		mBranchEditText.setOnClickListener(mlistener);
		findViewById(R.id.btn_back).setOnClickListener(mlistener);
		findViewById(R.id.btn_next).setOnClickListener(mlistener);
		mSearchBranchImageButton.setOnClickListener(mlistener);
		layoutSearch.setOnClickListener(mlistener);
		mAccountNoEditText.addTextChangedListener(new CardNoTextWatcher(
				mAccountNoEditText));
		mConfirmAccountNoEditText.addTextChangedListener(new CardNoTextWatcher(
				mConfirmAccountNoEditText));
	}

	private View.OnClickListener mlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_next:
					toNext();
					break;
				case R.id.tv_bank_name:
					showBankDialog();
					break;
				case R.id.tv_bank_province:
					showBankProvinceDialog();
					break;
				case R.id.tv_bank_city:
					showBankCityDialog();
					break;
				// The search row and the search button both open the branch search.
				case R.id.layout_search:
				case R.id.btn_search_branch:
					startSelectBankActivity();
					break;
				case R.id.btn_back:
					finish();
					break;
				default:
					break;
			}
		}
	};

	private void startSelectBankActivity() {
		String branch = mBranchEditText.getText().toString().trim();
		// A value of -1 marks no bank or no bank city chosen; the search needs the bank code, the
		// city code and a non-empty keyword.
		if (merchantInfo.bankCode == -1) {
			Toast.makeText(BindMerchantInfoStep2Activity.this, "请选择开户银行", Toast.LENGTH_SHORT)
			.show();
		} else if (merchantInfo.bankCityCode == -1) {
			Toast.makeText(BindMerchantInfoStep2Activity.this, "请选择银行所属地区", Toast.LENGTH_SHORT)
			.show();
		} else if (TextUtils.isEmpty(mBranchEditText.getText().toString()
				.trim())) {
			Toast.makeText(BindMerchantInfoStep2Activity.this, "请输入支行名称关键字",
					Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(BindMerchantInfoStep2Activity.this,
					SelectBankActivity.class);
			intent.putExtra("bank_code", merchantInfo.bankCode);
			intent.putExtra("city_code", merchantInfo.bankCityCode);
			intent.putExtra("keyword", branch);
			startActivityForResult(intent, REQUEST_BANK_BARNCH);
		}
	}
	private void toNext() {
		// Spaces are stripped before the length and equality checks, so "6222 0000" and "62220000"
		// count as the same 8 characters.
		String accNo = mAccountNoEditText.getText().toString()
		.replace(" ", "").trim();
		String commitAccNo = mConfirmAccountNoEditText.getText().toString()
		.replace(" ", "").trim();
		String accName = mAccountNameEditText.getText().toString().trim();
		// Checks run in screen order and stop at the first failure; after stripping, the account
		// number needs at least 15 characters, so 16 digits pass and 14 fail.
		if (TextUtils.isEmpty(accNo) || accNo.length() < 15) {
			Toast.makeText(BindMerchantInfoStep2Activity.this, "请输入正确的收款账号",
					Toast.LENGTH_SHORT).show();
			mAccountNoEditText.requestFocus();
		} else if (TextUtils.isEmpty(commitAccNo)) {
			Toast
			.makeText(BindMerchantInfoStep2Activity.this, "请输入确认账号",
					Toast.LENGTH_SHORT).show();
			mConfirmAccountNoEditText.requestFocus();
		}
		else if (!commitAccNo.equals(accNo)) {
			Toast
			.makeText(BindMerchantInfoStep2Activity.this, "收款账号与确认账号不一致",
					Toast.LENGTH_SHORT).show();
			mConfirmAccountNoEditText.requestFocus();
		} else if (merchantInfo.bankCode == -1) {
			Toast.makeText(BindMerchantInfoStep2Activity.this, "请选择开户银行", Toast.LENGTH_SHORT)
			.show();
		} else if (TextUtils.isEmpty(merchantInfo.bankBranchCode)) {
			Toast.makeText(BindMerchantInfoStep2Activity.this, "请选择所属支行", Toast.LENGTH_SHORT)
			.show();
		} else if (TextUtils.isEmpty(accName)) {
			Toast.makeText(BindMerchantInfoStep2Activity.this, "请输入收款姓名", Toast.LENGTH_SHORT)
			.show();
			mAccountNameEditText.requestFocus();
		} else if (merchantInfo.cityCode == -1) {
			Toast
			.makeText(BindMerchantInfoStep2Activity.this, "请选择商户所属地区",
					Toast.LENGTH_SHORT).show();
		} else {
			// The name and account number are saved only after every check has passed.
			merchantInfo.accName = accName;
			merchantInfo.accNo = accNo;
			startActivityForResult(
					new Intent(BindMerchantInfoStep2Activity.this,
							BindMerchantInfoStep3Activity.class),
							REQUEST_NEXT_STEP);
		}
	}
	/** 获取银行名称及所属省市信息 */
	private void getBankInfo(int bankCode, int cityCode) {
		// The loop does not break, so if two banks share a code the last one wins.
		for (BankBean.Bank b : mBankList) {
			if (b.code == bankCode) {
				merchantInfo.bankName = b.name;
			}
		}
		// The labelled break ends both loops at the first matching city; if no city matches, the
		// province and city fields stay unchanged.
		a: for (AreaBean.Province p : mBankCityList) {
			for (AreaBean.City city : p.citys) {
				if (city.code == cityCode) {
					merchantInfo.bankProvince = p.name;
					merchantInfo.bankProvinceCode=p.code+"";
					merchantInfo.bankCity = city.name;
					break a;
				}
			}
		}
	}
	private boolean idCardNumber(String idCardNumber) {
		// Matches either 15 digits, or 17 digits followed by a digit, X or x; for example, 17
		// digits plus 'X' match and 16 digits do not.
		String isIDCardNumber = "^\\d{15}|^\\d{17}([0-9]|X|x)$";
		return isCorrect(isIDCardNumber, idCardNumber);
	}

	public static boolean isCorrect(String resgex,String param){

		// The pattern is compiled on every call, and matches() requires the whole input to fit.
		Pattern pattern = Pattern.compile(resgex);

		Matcher matcher = pattern.matcher(param);

		return matcher.matches();

	}
	/** 初始化银行及城市信息 */
	private void initCityData() {
		// A parse error is only logged, and the affected list keeps its previous value.
		try {
			BankBean model = JsonUtil.fromJson(getString(R.string.banks),BankBean.class);
			if (model != null && model.banklist != null) {
				mBankList = model.banklist;
			}
			AreaBean areaBean = JsonUtil.fromJson(getString(R.string.citys),
					AreaBean.class);
			if (areaBean != null && areaBean.citylist != null) {
				mBankCityList = areaBean.citylist;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 选择开户银行 */
	private void showBankDialog() {
		// Items keep list order, so the pos given to mBankItemClickListener indexes mBankList
		// directly.
		String[] items = new String[mBankList.size()];
		for (int i = 0; i < mBankList.size(); i++) {
			items[i] = mBankList.get(i).name;
		}
		DialogUtils.showTextItemSelectDialog(this, "请选择开户银行", items,
				mBankItemClickListener);
	}

	/** 选择省份 */
	private void showBankProvinceDialog() {
		String[] items = new String[mBankCityList.size()];
		for (int i = 0; i < mBankCityList.size(); i++) {
			items[i] = mBankCityList.get(i).name;
		}
		DialogUtils.showTextItemSelectDialog(this, "请选择省份", items,
				mBankProItemClickListener);
	}
	/** 选择城市 */
	private void showBankCityDialog() {
		// The city list comes from the province picked on this screen, so a province must be
		// picked first.
		if (mSelectedCityProvinceIndex == -1) {
			Toast.makeText(this, "请先选择省份", Toast.LENGTH_SHORT).show();
		} else {
			List<AreaBean.City> citylist = mBankCityList.get(mSelectedCityProvinceIndex).citys;
			String[] items = new String[citylist.size()];
			for (int i = 0; i < citylist.size(); i++) {
				items[i] = citylist.get(i).name;
			}
			DialogUtils.showTextItemSelectDialog(this, "请选择城市", items,
					mBankCityItemClickListener);
		}
	}
	private AdapterView.OnItemClickListener mBankItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
				long arg3) {
			BankBean.Bank bank = mBankList.get(pos);
			mBankTextView.setText(bank.name);
			// A branch belongs to one bank, so another bank clears the chosen branch.
			if (merchantInfo.bankCode != bank.code) {
				merchantInfo.bankBranchCode = "";
				mBranchEditText.setText("");
			}
			merchantInfo.bankName = bank.name;
			merchantInfo.bankCode = bank.code;
		}
	};
	private AdapterView.OnItemClickListener mBankProItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
				long arg3) {
			mBankProvinceTextView.setText(mBankCityList.get(pos).name);
			// Only a different province resets the city, branch and city code; picking the same
			// province again keeps them.
			if (mSelectedCityProvinceIndex != pos) {
				merchantInfo.bankCityCode = -1;
				merchantInfo.bankBranchCode = "";
				mBankCityTextView.setText("");
				mBranchEditText.setText("");
				merchantInfo.bankProvince = mBankCityList.get(pos).name;
				merchantInfo.bankProvinceCode = mBankCityList.get(pos).code + "";
				merchantInfo.bankCity = "";
			}
			mSelectedCityProvinceIndex = pos;
		}
	};
	private AdapterView.OnItemClickListener mBankCityItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
				long arg3) {
			// mSelectedCityProvinceIndex is always set here, because showBankCityDialog opens only
			// after a province has been picked.
			AreaBean.City city = mBankCityList.get(mSelectedCityProvinceIndex).citys
			.get(pos);
			mBankCityTextView.setText(city.name);
			merchantInfo.bankCityCode = city.code;
			merchantInfo.bankCity = city.name;
			// Any city pick clears the branch, even if the same city is picked again.
			merchantInfo.bankBranchCode = "";
			mBranchEditText.setText("");
		}
	};
}

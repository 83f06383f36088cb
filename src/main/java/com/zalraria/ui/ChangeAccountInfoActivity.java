/*
 * Lets a merchant change the account that receives payments: a card number typed twice, the
 * account name, a bank and a bank province and city chosen from lists parsed from string
 * resources, a branch picked in SelectBankActivity, and a front photo of an identity document.
 * Every choice is written into the MerchantInfo obtained from App; the list listeners and
 * onActivityResult clear dependent fields when a parent choice changes. Tapping next runs toNext,
 * which validates and calls upload; upload starts a thread running postChangeAccountInfo, which
 * waits for the photo bytes made by processPic, posts a multipart changeAccountInfo request and
 * reports the JSON reply on the UI thread. onCreate must parse the lists before initView, because
 * initView may look up names in them.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.common.Constants;
import com.zalraria.model.AreaBean;
import com.zalraria.model.BankBean;
import com.zalraria.model.BranchBean;
import com.zalraria.model.MerchantInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BasePhotoActivity;
import com.zalraria.ui.view.watcher.CardNoTextWatcher;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.PictureUtils;
import com.zalraria.utils.json.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 更改收款账户信息
 * cmd=changeAccountInfo
 */
public class ChangeAccountInfoActivity extends BasePhotoActivity {
	/**
	 * Request code for SelectBankActivity; onActivityResult reads the chosen branch back only for
	 * this code together with RESULT_OK.
	 */
	private static final int REQUEST_BANK_BARNCH = 102;
	/**
	 * Request code whose RESULT_OK onActivityResult passes on to the caller before finishing this
	 * screen.
	 */
	private static final int REQUEST_PHONE_SELECT = 103;
	/**
	 * Obtained from App in onCreate; every selection, the photo path and the photo bytes are
	 * written here and later read by postChangeAccountInfo.
	 */
	private MerchantInfo merchantInfo;
	private EditText mAccountNoEditText;
	private EditText mConfirmAccountNoEditText;
	private EditText mAccountNameEditText;
	private TextView mBankTextView;
	private TextView mBankProvinceTextView;
	private TextView mBankCityTextView;
	private EditText mBranchEditText;
	private List<BankBean.Bank> mBankList;
	private List<AreaBean.Province> mCityList;
	/**
	 * Provinces, each with its cities, parsed from R.string.citys; positions picked in the
	 * province dialog index straight into this list.
	 */
	private List<AreaBean.Province> mBankCityList;
	private ImageButton mSearchBranchImageButton;
	private LinearLayout layoutSearch;
	private ImageButton imgPicA;
	private RelativeLayout layoutPhotoTip;
	/**
	 * Index into mBankCityList of the province last picked in the dialog. It starts at -1 even
	 * when a province was filled in from saved data, so opening the city list needs a fresh
	 * province pick.
	 */
	private int mSelectedCityProvinceIndex = -1;

	private AdapterView.OnItemClickListener mBankItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i,
				long l) {
			// The dialog items are built in mBankList order by showBankDialog, so the clicked
			// position indexes mBankList directly.
			BankBean.Bank bank = mBankList.get(i);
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
		public void onItemClick(AdapterView<?> adapterView, View view, int i,
				long l) {
			mBankProvinceTextView.setText(mBankCityList.get(i).name);
			// Picking the same province again keeps the city and branch; a different one clears
			// them and sets bankCityCode to -1, which startSelectBankActivity rejects until a city
			// is picked.
			if (mSelectedCityProvinceIndex != i) {
				merchantInfo.bankCityCode = -1;
				merchantInfo.bankBranchCode = "";
				mBankCityTextView.setText("");
				mBranchEditText.setText("");
				merchantInfo.bankProvince = mBankCityList.get(i).name;
				merchantInfo.bankProvinceCode = mBankCityList.get(i).code + "";
				merchantInfo.bankCity = "";
			}
			mSelectedCityProvinceIndex = i;
		}
	};

	private AdapterView.OnItemClickListener mBankCityItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i,
								long l) {
			// The item list was built from the province at mSelectedCityProvinceIndex, so i
			// indexes that province's citys. A new city always clears the branch, because branches
			// are searched per bank and city.
			AreaBean.City city = mBankCityList.get(mSelectedCityProvinceIndex).citys.get(i);
			mBankCityTextView.setText(city.name);
			merchantInfo.bankCityCode = city.code;
			merchantInfo.bankCity = city.name;
			merchantInfo.bankBranchCode = "";
			mBranchEditText.setText("");
		}
	};

	/**
	 * Takes no action on click; it is passed to the error dialog in upload, so answering that
	 * dialog leaves this screen open.
	 */
	private DialogUtils.DialogListener dialogListener = new DialogUtils.DialogListener() {
		@Override
		public void onClick(int which) {
		}
	};
	/**
	 * One listener serves every registered view and dispatches by id. The photo button first shows
	 * a tip layer; tapping the layer hides it and calls getPhoto with 498 and 420.
	 */
	private View.OnClickListener mlistener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.imgPicA:
				layoutPhotoTip.setVisibility(View.VISIBLE);
				break;
				case R.id.layout_photo_tip:
					layoutPhotoTip.setVisibility(View.GONE);
					getPhoto(imgPicA, 498, 420);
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
			case R.id.btn_search_branch:
			case R.id.layout_search:
				startSelectBankActivity();
				break;
			case R.id.btn_next:
				toNext();
				break;
			case R.id.btn_back:
				finish();
				break;
			default:
				// The branch field is registered with this listener but has no case; as an
				// EditText it lands here and nothing happens.
				if (view instanceof ImageButton) {
					getPhoto((ImageButton)view);
				}
				break;

			}
		}
	};
	/**
	 * Used from both the UI thread and the upload thread: upload creates it, postChangeAccountInfo
	 * replaces it, and every dismiss runs through runOnUiThread.
	 */
	ProgressDialog progressDialog;

	/**
	 * Fills display names from saved codes: bankName from the bank whose code matches, then
	 * province name, province code and city name from the first city whose code equals
	 * bankCityCode. When no code matches, those fields keep their previous values.
	 */
	private void getBankInfo(int bankCode, int bankCityCode) {
		for (BankBean.Bank bank : mBankList) {
			if (bank.code==bankCode) {
				merchantInfo.bankName = bank.name;
			}
		}
		for (AreaBean.Province province : mBankCityList) {
			for (AreaBean.City city : province.citys) {
				if (city.code==bankCityCode) {
					merchantInfo.bankProvince = province.name;
					merchantInfo.bankProvinceCode = province.code + "";
					merchantInfo.bankCity = city.name;
					// The city scan stops at the first match, while the bank loop above has no
					// early exit, so with duplicate bank codes the last one wins.
					return;
				}
			}
		}
	}

	private boolean idCardNumber(String number) {
		// Accepts 15 digits, or 17 digits followed by a digit, X or x; because matches() needs the
		// whole input, a 16-digit string fails both alternatives.
		return isCorrect("^\\d{15}|^\\d{17}([0-9]|X|x)$", number);
	}

	/**
	 * Parses bank and area lists from JSON held in string resources; a null parse result or an
	 * exception leaves the matching list field unset.
	 */
	private void initCityData() {
		try {
			BankBean bankBean = JsonUtil.fromJson(getString(R.string.banks), BankBean.class);
			if (bankBean != null && bankBean.banklist != null) {
				mBankList = bankBean.banklist;
			}
			AreaBean bean = JsonUtil.fromJson(getString(R.string.citys), AreaBean.class);
			if (bean != null && bean.citylist != null) {
				mBankCityList =  bean.citylist;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compiles the pattern on every call; matches() succeeds only when the whole string matches,
	 * not a prefix.
	 */
	public static boolean isCorrect(String regularExpression, String args) {
		Pattern pattern = Pattern.compile(regularExpression);
		Matcher m = pattern.matcher(args);
		return m.matches();
	}

	/**
	 * Lists the cities of the province picked in this session, whose index is still -1 until the
	 * province dialog has been used.
	 */
	private void showBankCityDialog() {
		if (mSelectedCityProvinceIndex == -1) {
			Toast.makeText(this, "请先选择省份", Toast.LENGTH_SHORT).show();
		}else {
			List<AreaBean.City> citys = mBankCityList.get(mSelectedCityProvinceIndex).citys;
			String[] items = new String[citys.size()];
			for (int i = 0; i < citys.size(); i++) {
				items[i] = citys.get(i).name;
			}
			DialogUtils.showTextItemSelectDialog(ChangeAccountInfoActivity.this, "请选择城市", items, mBankCityItemClickListener);
		}
	}

	private void showBankDialog() {
		String[] items = new String[mBankList.size()];
		for (int i = 0; i < mBankList.size(); i++) {
			items[i] = mBankList.get(i).name;
		}
		DialogUtils.showTextItemSelectDialog(ChangeAccountInfoActivity.this, "请选择开户银行", items, mBankItemClickListener);
	}

	private void showBankProvinceDialog() {
		String[] items = new String[mBankCityList.size()];
		for (int i=0;i<mBankCityList.size();i++) {
			items[i] = mBankCityList.get(i).name;
		}
		DialogUtils.showTextItemSelectDialog(ChangeAccountInfoActivity.this, "请选择省份", items, mBankProItemClickListener);
	}

	/**
	 * Checks bank code, then city code, then keyword, and shows only the first missing one. The
	 * codes go as int extras and the trimmed keyword as a string; the picked branch returns
	 * through onActivityResult.
	 */
	private void startSelectBankActivity() {
		String keyword = mBranchEditText.getText().toString().trim();
		if (merchantInfo.bankCode == -1) {
			Toast.makeText(ChangeAccountInfoActivity.this, "请选择开户银行", Toast.LENGTH_SHORT).show();
		}else if (merchantInfo.bankCityCode == -1) {
			Toast.makeText(ChangeAccountInfoActivity.this, "请选择银行所属地区", Toast.LENGTH_SHORT).show();
		}else if (TextUtils.isEmpty(mBranchEditText.getText().toString().trim())) {
			Toast.makeText(ChangeAccountInfoActivity.this, "请输入支行名称关键字", Toast.LENGTH_SHORT).show();
		}else {
			Intent intent = new Intent(ChangeAccountInfoActivity.this, SelectBankActivity.class);
			intent.putExtra("bank_code", merchantInfo.bankCode);
			intent.putExtra("city_code", merchantInfo.bankCityCode);
			intent.putExtra("keyword", keyword);
			startActivityForResult(intent, REQUEST_BANK_BARNCH);
		}
	}

	/**
	 * Every space is removed before comparing, so "6222 0212" and "62220212" count as equal.
	 * Checks run in a fixed order and only the first failure is shown; numbers shorter than 15
	 * characters are rejected. The merchant's own cityCode must also be set, though no field here
	 * edits it. accName and accNo are stored only after all checks pass, so a failed attempt
	 * leaves them unchanged.
	 */
	private void toNext() {
		String accNo = mAccountNoEditText.getText().toString().replace(" ",
				"").trim();
		String confirmAccNo = mConfirmAccountNoEditText.getText().toString()
				.replace(" ", "").trim();
		String accName = mAccountNameEditText.getText().toString().trim();
		if (TextUtils.isEmpty(accNo) || accNo.length() < 15) {
			Toast.makeText(ChangeAccountInfoActivity.this, "请输入正确的收款账号",
					Toast.LENGTH_SHORT).show();
			mAccountNoEditText.requestFocus();
		} else if (TextUtils.isEmpty(confirmAccNo)) {
			Toast.makeText(ChangeAccountInfoActivity.this, "请输入确认账号",
					Toast.LENGTH_SHORT).show();
			mConfirmAccountNoEditText.requestFocus();
		} else if (!confirmAccNo.equals(accNo)) {
			Toast.makeText(ChangeAccountInfoActivity.this, "收款账号与确认账号不一致",
					Toast.LENGTH_SHORT).show();
			mConfirmAccountNoEditText.requestFocus();
		} else if (merchantInfo.bankCode == -1) {
			Toast.makeText(ChangeAccountInfoActivity.this, "请选择开户银行",
					Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(merchantInfo.bankBranchCode)) {
			Toast.makeText(ChangeAccountInfoActivity.this, "请选择所属支行",
					Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(accName)) {
			Toast.makeText(ChangeAccountInfoActivity.this, "请输入收款姓名",
					Toast.LENGTH_SHORT).show();
			mAccountNameEditText.requestFocus();
		} else if (merchantInfo.cityCode == -1) {
			Toast.makeText(ChangeAccountInfoActivity.this, "请选择商户所属地区",
					Toast.LENGTH_SHORT).show();
		} else {
			merchantInfo.accName = accName;
			merchantInfo.accNo = accNo;
			// 上传
			upload();
		}
	}

	@Override
	protected void initView() {
		super.initView();
		if (!isLoginAndLoadConfig()) {
			finish();
		}
		// Names are looked up only when one of them is missing; the saved bank and city codes
		// drive the lookup.
		if (merchantInfo.bankName == null || merchantInfo.bankCity == null
				|| merchantInfo.bankProvince == null) {
			getBankInfo(merchantInfo.bankCode, merchantInfo.bankCityCode);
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
		layoutPhotoTip = (RelativeLayout) findViewById(R.id.layout_photo_tip);
		// Both fields get the same formatted text, so resubmitting without edits passes the
		// confirmation check once spaces are stripped.
		if (merchantInfo.accNo != null) {
			mAccountNoEditText.setText(PayUtils.formatCardNo(merchantInfo.accNo));
			mConfirmAccountNoEditText.setText(PayUtils.formatCardNo(merchantInfo.accNo));
		}
		mAccountNameEditText = (EditText) findViewById(R.id.et_account_name);
		// Pre-filled from userName, while toNext saves whatever is entered as accName.
		mAccountNameEditText.setText(merchantInfo.userName);

		mBankProvinceTextView.setOnClickListener(mlistener);
		mBankCityTextView.setOnClickListener(mlistener);
		mBankTextView.setOnClickListener(mlistener);
		mBranchEditText.setOnClickListener(mlistener);
		layoutPhotoTip.setOnClickListener(mlistener);
		findViewById(R.id.btn_back).setOnClickListener(mlistener);
		findViewById(R.id.btn_next).setOnClickListener(mlistener);
		mSearchBranchImageButton.setOnClickListener(mlistener);
		layoutSearch.setOnClickListener(mlistener);

		mAccountNoEditText.addTextChangedListener(new CardNoTextWatcher(
				mAccountNoEditText));
		mConfirmAccountNoEditText
				.addTextChangedListener(new CardNoTextWatcher(
						mConfirmAccountNoEditText));
		imgPicA = (ImageButton) findViewById(R.id.imgPicA);
		imgPicA.setOnClickListener(mlistener);
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For this code the superclass is skipped whatever the result; only RESULT_OK closes the
		// screen.
		if (requestCode == REQUEST_PHONE_SELECT) {
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK);
				finish();
			}
			return;
		}
		// A branch result replaces both the shown name and bankBranchCode; a cancelled or empty
		// result keeps the previous branch. Other request codes go to the superclass.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == REQUEST_BANK_BARNCH) {
			if (data == null) {
				return;
			}
			BranchBean.Branch branchBean = (BranchBean.Branch) data
					.getSerializableExtra("bank_bean");
			if (branchBean != null) {
				mBranchEditText.setText(branchBean.name.trim());
				merchantInfo.bankBranch = branchBean.name.trim();
				merchantInfo.bankBranchCode = branchBean.code.trim();
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_account_info);

		// Without merchant info there is nothing to show, so the screen closes before any view
		// code reads it.
		merchantInfo = App.getInstance().getMerchantInfo();
		if (merchantInfo == null) {
			finish();
			return;
		}
		initCityData();
		initView();
	}

	/**
	 * 提交请求
	 */
	public void postChangeAccountInfo() {
		// Runs on the thread started by upload, so every UI change goes through runOnUiThread
		// while this thread blocks on the network call.
		String url = Constants.EPAY_URL;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Swaps the processing dialog shown by upload for the uploading one; any
					// exception is swallowed so the upload still proceeds.
					progressDialog.dismiss();
					progressDialog = ProgressDialog.show(
							ChangeAccountInfoActivity.this, "", "正在上传商户信息，请稍后...");
				} catch (Exception e) {
				}
			}
		});

		// Blocks this background thread in 300 ms steps until processPic has stored the photo
		// bytes, or has cleared the path because the photo could not be read; interrupts are
		// ignored and polling continues.
		while (merchantInfo.identityPicA == null ) {
			// An empty path is how processPic reports failure, so the wait ends here with a
			// message instead of polling forever.
			if (TextUtils.isEmpty(merchantInfo.identityPicAPath)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						Toast.makeText(ChangeAccountInfoActivity.this, "照片读取失败，请重新选择!", Toast.LENGTH_SHORT).show();
					}
				});
				return;
			}
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
		}

		String userName = merchantInfo.userName;
		String bankName = merchantInfo.bankName;
		// Numeric codes are sent as decimal strings, for example bankCode 3 becomes "3" and an
		// unset bankCityCode becomes "-1".
		String bankCode = merchantInfo.bankCode + "";
		String accNo = merchantInfo.accNo;
		String accName = merchantInfo.accName;
		String branchCode = merchantInfo.bankBranchCode;
		String bankBranchName = merchantInfo.bankBranch;
		String bankCityCode = merchantInfo.bankCityCode+"";
		Map<String, Object> files = new HashMap<String, Object>();
		// The photo bytes go as a file part named picA; the entries in params are sent as text
		// fields of the same POST.
		files.put("picA", merchantInfo.identityPicA);
		Map<String, String> params = new HashMap<String, String>();
		params.put("cmd", "changeAccountInfo");
		params.put("userName", userName);
		params.put("merchantId", getUserInfo().getMerchantNo());
		params.put("bankName", bankName);
		params.put("bankCode", bankCode);
		params.put("branchCode", branchCode);
		params.put("branchName", bankBranchName);
		params.put("accName", accName);
		params.put("accNo", accNo);
		params.put("bankCityCode", bankCityCode);

		// Blocks until the server answers; a null result is reported below as a network failure.
		String result = HttpUtils.post(url, params, files);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
				}
			}
		});
		// The reply must be JSON with a boolean success and a string message; bad JSON or a
		// missing key falls into the catch and shows the generic failure text.
		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				boolean success = json.getBoolean("success");
				final String message = json.getString("message");
				if (success) {
					// The result is set before the dialog, so it is already in place when
					// confirming the dialog finishes the activity.
					setResult(Activity.RESULT_OK);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DialogUtils.alertDialog("修改提示",
									"收款信息提交成功，请等待审核", R.drawable.icon_success,
									ChangeAccountInfoActivity.this,
									new DialogUtils.DialogListener() {

										@Override
										public void onClick(int which) {
											finish();
										}
									});
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ChangeAccountInfoActivity.this,
									message, Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (Exception e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ChangeAccountInfoActivity.this,
								"收款信息修改失败，请重新调用\"重置终端信息\"!", Toast.LENGTH_SHORT).show();
					}
				});
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ChangeAccountInfoActivity.this,
							"收款信息修改失败，请检测网络状态!", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * 处理照片
	 */
	public void processPic(final int index, final String picPath) {
		// Reads and converts the picked file on a new thread. Only index 1 stores anything, and
		// postChangeAccountInfo polls identityPicA for the bytes or for a cleared path.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] bytes = PictureUtils.bitmapToBytes(picPath);
					if (index == 1) {
						merchantInfo.identityPicA = bytes;
					}
				} catch (Exception e) {
					// The photo counts as not chosen, which ends the wait in postChangeAccountInfo.
					if (index == 1) {
						merchantInfo.identityPicAPath = null;
					}
				}
			}
		}).start();
	}

	@Override
	public void selectedPicPath(ImageButton button, String picPath) {
		// Called with the path of a picked photo; only imgPicA stores it, and picks for other
		// buttons are ignored.
		switch (button.getId()) {
		case R.id.imgPicA:
			merchantInfo.identityPicAPath = picPath;
			// The bytes of an earlier photo must not be sent in place of this one.
			merchantInfo.identityPicA = null;
			processPic(1, picPath);
			break;
		default:
			break;
		}
	}


	/**
	 * 上传图片等信息
	 */
	public void upload() {
		// Only the path is checked here; the bytes may still be converting, which
		// postChangeAccountInfo waits for.
		if (TextUtils.isEmpty(merchantInfo.identityPicAPath)) {
			Toast.makeText(this, "未选择身份证件正面照", Toast.LENGTH_LONG).show();
		} else {
			progressDialog = ProgressDialog.show(ChangeAccountInfoActivity.this, "",
					"正在处理图像，请稍后...");
			// Any exception escaping postChangeAccountInfo, including one from the HTTP call, is
			// shown in an error dialog after the progress dialog is dismissed.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						postChangeAccountInfo();
					} catch (Exception e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
								DialogUtils.alertDialog("错误提示", "商户开通时报错!",
										R.drawable.icon_error,
										ChangeAccountInfoActivity.this,
										dialogListener);
							}
						});
					}
				}

			}).start();
		}
	}
}

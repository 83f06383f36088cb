/*
 * Walks merchant jobs through the real screens against the stub server: binding merchant data in
 * four steps, showing it, changing the settlement card, applying for D+0, and cases refused on
 * screen or run across a recreated screen. Each test logs in, opens a screen, fills its views, and
 * drives choice dialogs and the photo picker chain with private helpers. Results are read back
 * from the server's store (merchant maps and uploaded files) and from the app's toasts and
 * dialogs. A photo step needs the photo button clicked just before it, since it opens the next
 * started screen as the picker.
 */
package com.zalraria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalraria.oem.yiqufu.R;
import com.zalraria.photoselector.ui.PhotoSelectorActivity;
import com.zalraria.ui.App;
import com.zalraria.ui.BindMerchantInfoStep1Activity;
import com.zalraria.ui.BindMerchantInfoStep2Activity;
import com.zalraria.ui.MerchantInfoActivity;
import com.zalraria.ui.OpenT0Activity;
import com.zalraria.ui.SelectPicPopupWindow;
import com.zalraria.ui.WebBrowserActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MerchantJobsTest extends JobTest {

	@Test
	public void bindsMerchantInFourSteps() throws Exception {
		// The test reads this same map again after the upload, to see what the server stored for
		// the merchant.
		Map<String, Object> m = server.store.merchants.get("M000000000001");
		// Status "1" is set before login, so the app loads it at login; the final asserts expect
		// the job to turn it into "0".
		m.put("merchantStatus", "1");
		loggedIn();
		Activity step1 = open(BindMerchantInfoStep1Activity.class, null);
		type(step1, R.id.et_merchant_name, "新街口小店");
		type(step1, R.id.et_organ_id, "20060001");
		type(step1, R.id.et_user_name, "张三");
		type(step1, R.id.et_id_no, "11010119800101123X");
		choose(step1, R.id.tv_province, 0);
		choose(step1, R.id.tv_city, 0);
		type(step1, R.id.et_address, "北京市东城区一号院");
		click(step1, R.id.btn_next);
		// openNext takes the next started intent, so it must come right after the click that
		// starts step 2.
		Activity step2 = openNext();
		choose(step2, R.id.tv_bank_name, 3);
		choose(step2, R.id.tv_bank_province, 0);
		choose(step2, R.id.tv_bank_city, 0);
		type(step2, R.id.et_branch, "城东");
		click(step2, R.id.btn_search_branch);
		// The branch search opens a list screen; picking row 0 sets its result, and back hands
		// that result to step 2, since nothing else delivers it here.
		Activity banks = openNext();
		pick((AdapterView<?>) banks.findViewById(R.id.lv_bank), 0);
		back(step2, banks);
		type(step2, R.id.et_card_no, "6217000010000000002");
		type(step2, R.id.et_commit_card_no, "6217000010000000002");
		click(step2, R.id.btn_next);
		Activity step3 = openNext();
		type(step3, R.id.et_credit_card_no, "6225880000000001");
		type(step3, R.id.et_tel, "13800000002");
		click(step3, R.id.btn_next);
		Activity step4 = openNext();
		click(step4, R.id.tv_photo_help);
		// nextStarted consumes the browser intent without opening it, so the photo calls below see
		// only the picker intents.
		assertEquals(WebBrowserActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The ID photos and the bank card photo each open the picker straight from their image
		// view.
		for (int id : new int[] { R.id.img_id_card_a, R.id.img_id_card_b, R.id.img_card_a }) {
			click(step4, id);
			photo(step4);
		}
		// The hand-held photo takes a further tap on the tip layout before photo() expects the
		// picker.
		click(step4, R.id.img_hand_held_id);
		click(step4, R.id.layout_photo_tip);
		photo(step4);
		click(step4, R.id.btn_upload);
		// Two more settle rounds after the upload, which click already settled once, before the
		// finishing state is read.
		settle();
		settle();

		assertTrue(step4.isFinishing());
		assertEquals("0", m.get("merchantStatus"));
		// The app's cached user info must follow the server, not only the store.
		assertEquals("0", App.getInstance().getUserInfo().getMerchantStatus());
		assertEquals("新街口小店", m.get("merchantName"));
		assertEquals("中国建设银行城东支行", m.get("branchName"));
		assertEquals("6225880000000001", m.get("creditCardNo"));
		assertNotNull(server.store.files.get("M000000000001/handheldIdPic"));
	}

	@Test
	public void showsMerchantData() throws Exception {
		loggedIn();
		Activity info = open(MerchantInfoActivity.class, null);
		String shown = texts(info);
		// Each assert carries the whole shown text as its message, so a failure prints what the
		// screen showed.
		assertTrue(shown, shown.contains("M000000000001"));
		assertTrue(shown, shown.contains("Test Merchant"));
		assertTrue(shown, shown.contains("中国工商银行营业部"));
		assertTrue(shown, shown.contains("审核已通过，可更换结算卡"));
	}

	@Test
	public void changesSettlementAccountWithIdPhoto() throws Exception {
		loggedIn();
		Activity info = open(MerchantInfoActivity.class, null);
		click(info, R.id.btn_change_acc_no);
		Activity change = openNext();
		type(change, R.id.et_card_no, "6222020000000000099");
		type(change, R.id.et_commit_card_no, "6222020000000000099");
		click(change, R.id.imgPicA);
		click(change, R.id.layout_photo_tip);
		photo(change);
		click(change, R.id.btn_next);
		settle();

		Map<String, Object> m = server.store.merchants.get("M000000000001");
		assertEquals("6222020000000000099", m.get("accNo"));
		assertEquals("1021101000001", m.get("branchCode"));
		assertNotNull(server.store.files.get("M000000000001/picA"));
		// The success text is read from the last alert dialog the app built.
		assertEquals("收款信息提交成功，请等待审核", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void appliesForT0WithHandheldIdPhoto() throws Exception {
		loggedIn();
		Activity t0 = open(OpenT0Activity.class, null);
		click(t0, R.id.btn_upload_photo);
		click(t0, R.id.btn_photo_tip);
		photo(t0);
		click(t0, R.id.btn_next);
		settle();

		// Status moves from "1", the value the refusal test sees untouched, to "2" once the
		// request with the photo is sent.
		assertEquals("2", server.store.merchants.get("M000000000001").get("merchantT0Status"));
		assertNotNull(server.store.files.get("M000000000001/t0HandheldIdPic"));
		assertEquals("申请开通商户D+0成功，请等待审核", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void t0WithoutPhotoIsRefusedOnScreen() throws Exception {
		loggedIn();
		Activity t0 = open(OpenT0Activity.class, null);
		click(t0, R.id.btn_next);

		// Next with no photo is refused on screen: the status stays "1" and no file reaches the
		// store.
		assertEquals("请选择一张照片", ShadowToast.getTextOfLatestToast());
		assertEquals("1", server.store.merchants.get("M000000000001").get("merchantT0Status"));
		assertTrue(server.store.files.isEmpty());
	}

	@Test
	public void anotherBankDropsTheChosenBranch() throws Exception {
		loggedIn();
		Activity info = open(MerchantInfoActivity.class, null);
		click(info, R.id.btn_change_acc_no);
		Activity change = openNext();
		// Choosing bank row 3 leaves no branch chosen, so next is refused with the branch prompt
		// even though both card numbers match.
		choose(change, R.id.tv_bank_name, 3);
		type(change, R.id.et_card_no, "6222020000000000099");
		type(change, R.id.et_commit_card_no, "6222020000000000099");
		click(change, R.id.btn_next);

		assertEquals("请选择所属支行", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anotherBankProvinceDropsTheCity() throws Exception {
		loggedIn();
		open(BindMerchantInfoStep1Activity.class, null);
		Activity step2 = open(BindMerchantInfoStep2Activity.class, null);
		choose(step2, R.id.tv_bank_province, 0);
		choose(step2, R.id.tv_bank_city, 0);
		// Province row 1 after a city was picked; reopening step 2 after back must show the city
		// empty, so the reset outlives the screen.
		choose(step2, R.id.tv_bank_province, 1);
		click(step2, R.id.btn_back);
		Activity again = open(BindMerchantInfoStep2Activity.class, null);

		assertEquals("", ((TextView) again.findViewById(R.id.tv_bank_city)).getText().toString());
	}

	@Test
	public void t0PhotoReachesTheScreenRotatedWhileThePickerWasOpen() throws Exception {
		loggedIn();
		// Built through a controller instead of open() so the test can recreate it; t0.get() then
		// returns the new instance, which photo() hands the picker result to.
		ActivityController<OpenT0Activity> t0 = Robolectric.buildActivity(OpenT0Activity.class).setup().visible();
		click(t0.get(), R.id.btn_upload_photo);
		click(t0.get(), R.id.btn_photo_tip);
		t0.recreate();
		photo(t0.get());
		click(t0.get(), R.id.btn_next);
		settle();

		assertEquals("2", server.store.merchants.get("M000000000001").get("merchantT0Status"));
	}

	@Test
	public void cameraPhotoReachesAPickerStartedAnew() throws Exception {
		loggedIn();
		ActivityController<SelectPicPopupWindow> popup = Robolectric.buildActivity(SelectPicPopupWindow.class).setup();
		click(popup.get(), R.id.btn_take_photo);
		Intent camera = nextStarted();
		Bundle saved = new Bundle();
		// The popup's state is saved while the camera intent is out, as the system would before
		// ending the process.
		popup.saveInstanceState(saved);
		// the system ends the process while the camera is in front: the new one starts with no file name
		Field name = SelectPicPopupWindow.class.getDeclaredField("TEMP_FILE");
		// TEMP_FILE is static, so nulling it leaves the new popup only the saved bundle to find
		// the photo's path.
		name.setAccessible(true);
		name.set(null, null);
		SelectPicPopupWindow again = Robolectric.buildActivity(SelectPicPopupWindow.class).setup(saved).get();
		// A real JPEG is written at the camera's output path, and the result below carries null
		// data, so the path must come from the popup itself.
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", shot);
		shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);

		assertEquals(shot.getPath(), shadowOf(again).getResultIntent().getStringExtra(SelectPicPopupWindow.PICTURE_PATH));
	}

	/** Logs in and forgets the screens the login started. */
	private void loggedIn() throws Exception {
		login();
		// Drains every intent the login started, so later openNext and nextStarted calls see only
		// intents the test's own steps start.
		while (nextStarted() != null) {
		}
	}

	/** Taps a row of the choice dialog the tapped field opens. */
	private void choose(Activity screen, int id, int position) throws InterruptedException {
		click(screen, id);
		// The tapped field's choice dialog is the latest dialog shown.
		Dialog dialog = ShadowDialog.getLatestDialog();
		pick(find(dialog.getWindow().getDecorView()), position);
	}

	/**
	 * Depth-first search that returns the first ListView in the tree, or null when there is none.
	 */
	private ListView find(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = find(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	private void pick(AdapterView<?> list, int position) throws InterruptedException {
		// A null view is passed, and the row position also serves as its id; settle lets the
		// selection's work run.
		list.performItemClick(null, position, position);
		settle();
	}

	/** Hands the screen that started callee for a result what callee set. */
	private void back(Activity caller, Activity callee) throws InterruptedException {
		// receiveResult matches the callee's own intent against what caller started for a result,
		// so callee must have been opened from that intent, as openNext does.
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		settle();
	}

	/**
	 * The photo button just tapped opened the app's picker window: it chooses the album, and the album (the
	 * pictures folder, holding one test picture) gives its first picture.
	 */
	private void photo(Activity screen) throws Exception {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		// Rewrites the 640x480 picture on each call, so the album always has it at row 0.
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "id.png"));
		// The picker must be the next started screen, so the screen's photo button click has to
		// come right before this call.
		Activity popup = openNext();
		assertTrue(popup instanceof SelectPicPopupWindow);
		click(popup, R.id.btn_pick_photo);
		Activity album = openNext();
		assertTrue(album instanceof PhotoSelectorActivity);
		pick((AdapterView<?>) album.findViewById(R.id.grid_photos), 0);
		// Results go album to popup first, then popup to screen, because the popup sets its own
		// result only after it receives the album's.
		back(popup, album);
		back(screen, popup);
	}
}

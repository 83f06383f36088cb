/*
 * Drives the shop screens end to end against a StubServer and checks what they sent by reading its
 * store back. The flows covered are goods browsing and paging, checkout with e币 and red-packet
 * payment, shipping-address management and the order list. JobTest helpers drive the UI: login,
 * open, click, type, settle, openNext, nextStarted and confirm. The local helpers end each click
 * with settle(). Several tests stop the server mid-flow and start a new one, and they refill that
 * server's store with goods, addresses or orders before the app pages on.
 */
package com.zalraria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.zalraria.common.Constants;
import com.zalraria.model.ShopReceivingAddress;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.OnlinePayStep1Activity;
import com.zalraria.ui.ShopAddAddressActivity;
import com.zalraria.ui.ShopAddressListActivity;
import com.zalraria.ui.ShopBuyerInfoActivity;
import com.zalraria.ui.ShopGoodsDetailActivity;
import com.zalraria.ui.ShopMainActivity;
import com.zalraria.ui.ShopOrderInfoActivity;
import com.zalraria.ui.ShopOrderListActivity;
import com.zalraria.utils.HttpUtils;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/**
 * Every test calls login() before opening a shop screen. Each one checks results through
 * server.store, which holds goods, addresses, orders and per-merchant balances.
 */
public class ShopJobsTest extends JobTest {

	@Test
	public void browsesGoodsAndBanners() throws Exception {
		login();
		ShopMainActivity shop = open(ShopMainActivity.class, null);
		String texts = texts(shop);
		assertTrue(texts, texts.contains("移动POS机") && texts.contains("收银打印纸") && texts.contains("刷卡器保护套"));
		ViewPager banner = (ViewPager) ((ViewGroup) shop.findViewById(R.id.slide_banner)).getChildAt(0);
		// The banner's first child is a ViewPager, and its adapter must hold exactly three slides.
		assertEquals(3, banner.getAdapter().getCount());

		// Position 1 in the grid is the second goods entry. Clicking it must start the detail
		// activity and leave 收银打印纸 in the static ShopMainActivity.selectShopGoods.
		itemClick(shop, R.id.grid_goods, 1);
		assertEquals(ShopGoodsDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("收银打印纸", ShopMainActivity.selectShopGoods.getName());
	}

	@Test
	public void showsGoodsDetail() throws Exception {
		login();
		ShopMainActivity shop = open(ShopMainActivity.class, null);
		itemClick(shop, R.id.grid_goods, 0);
		Activity detail = openNext();
		String texts = texts(detail);
		// The discount is price over market price: 199.0 / 299.0 × 10 ≈ 6.6555, shown as 6.66, so
		// the value is rounded rather than cut to 6.65.
		assertTrue(texts, texts.contains("移动POS机") && texts.contains("￥199.0") && texts.contains("市价:￥299.0")
				&& texts.contains("6.66折") && texts.contains("商品需要e币：20e币"));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_buy).getVisibility());
		// The detail WebView must load the goods-detail command for the id of the first goods in
		// the store.
		assertEquals(Constants.SHOP_URL + "?cmd=getGoodsDetail&goodsId=" + server.store.goods.get(0).get("id"),
				shadowOf((WebView) detail.findViewById(R.id.webview_detail)).getLastLoadedUrl());
	}

	@Test
	public void loadsTheNextGoodsPageAfterAFailedOne() throws Exception {
		login();
		// The store is filled before the screen opens, so the first request sees 25 goods and
		// returns a page of 20.
		moreGoods(server.store);
		ShopMainActivity shop = open(ShopMainActivity.class, null);
		assertEquals(20, ShopMainActivity.mlist.size());
		((ScrollView) shop.findViewById(R.id.scroll_view_banner)).scrollTo(0, 100000);
		server.stop();
		// With the server down the load fails, and the load-info footer must still be hidden
		// afterwards.
		pull(shop, -600);
		assertEquals(View.GONE, shop.findViewById(R.id.layout_load_info).getVisibility());

		// The new server's store is refilled. Reaching 25 shows that the second pull fetched the
		// second page, so the failed attempt did not skip it.
		StubServer again = StubServer.start();
		try {
			moreGoods(again.store);
			pull(shop, -600);
			assertEquals(25, ShopMainActivity.mlist.size());
		} finally {
			again.stop();
		}
	}

	@Test
	public void checksOutWithRedPacketAndEcoins() throws Exception {
		login();
		address("张三", "北京市东城区一号");
		ShopMainActivity shop = open(ShopMainActivity.class, null);
		itemClick(shop, R.id.grid_goods, 0);
		Activity detail = openNext();
		// Quantity trace: starting from 1, +1, +1, −1 leaves 2 items at 199.0 each, a total of
		// 398.
		click(detail, R.id.img_goods_num_add);
		click(detail, R.id.img_goods_num_add);
		click(detail, R.id.img_goods_num_sub);
		click(detail, R.id.btn_buy);
		Activity buyer = openNext();
		assertTrue(texts(buyer), texts(buyer).contains("张三    北京市东城区一号"));
		// Ticking e币 takes 10 yuan off: 398 − 10 = 388.00 still to pay.
		click(buyer, R.id.check_integral);
		assertTrue(texts(buyer), texts(buyer).contains("还需支付：388.00元"));
		click(buyer, R.id.btn_buy);
		confirm();
		Map<String, Object> order = server.store.orders.get(0);
		// The store keeps amounts in hundredths as strings: 39800 − 1000 e币 = 38800, which matches
		// AMOUNT 388.00 below.
		assertEquals("39800", order.get("totalPrice"));
		assertEquals("1000", order.get("integral"));
		assertEquals("38800", order.get("alsoNeedAmount"));
		// Spending 1000 drains the merchant's e币 balance to 0.
		assertEquals(0, server.store.balance("M000000000001", "integral"));
		assertEquals("388.00", nextStarted().getStringExtra("AMOUNT"));

		// This second purchase uses the same buyer screen. It selects red-packet payment and
		// clicks check_integral again, and the order lands at index 1 in the store.
		click(buyer, R.id.radio_pay_bonus);
		click(buyer, R.id.check_integral);
		click(buyer, R.id.btn_buy);
		confirm();
		order = server.store.orders.get(1);
		assertEquals("2", order.get("payType"));
		assertEquals("2", order.get("payStatus"));
		// After this order the red-packet balance reads 70.
		assertEquals(70, server.store.balance("M000000000001", "bonus"));
		String texts = texts(openNext());
		assertTrue(texts, texts.contains("下单成功") && texts.contains("e币包邮，扣除10e币") && texts.contains(Store.str(order, "orderId")));
	}

	@Test
	public void checkoutWithoutItsWalletAsksForTheWholeTotal() throws Exception {
		login();
		address("张三", "北京市东城区一号");
		ShopMainActivity shop = open(ShopMainActivity.class, null);
		itemClick(shop, R.id.grid_goods, 0);
		click(openNext(), R.id.btn_buy);
		// The server stops before the buyer screen opens, so whatever that screen requests on
		// opening fails. The new server has no address, so one is added and then picked through
		// the address list.
		server.stop();
		Activity buyer = openNext();
		StubServer again = StubServer.start();
		try {
			address("张三", "北京市东城区一号");
			click(buyer, R.id.layout_address);
			itemClick(openNext(), R.id.listview, 0);
			click(buyer, R.id.btn_buy);
			confirm();
			// One item with nothing deducted asks for the full 199.00.
			assertEquals("199.00", nextStarted().getStringExtra("AMOUNT"));
		} finally {
			again.stop();
		}
	}

	@Test
	public void managesShippingAddresses() throws Exception {
		login();
		ShopAddressListActivity list = open(ShopAddressListActivity.class, null);
		// The no-data layout shows while the store has no address.
		assertEquals(View.VISIBLE, list.findViewById(R.id.layout_no_data).getVisibility());
		addAddress(list, "张三", "北京市东城区一号");
		addAddress(list, "李四", "上海市黄浦区二号");
		// The first address added becomes the default.
		assertEquals("1", server.store.addresses.get(0).get("isDefault"));
		assertTrue(texts(list), texts(list).contains("李四") && texts(list).contains("设置默认地址"));

		// rowClick counts visible rows, so row 1 is the second address, 李四.
		rowClick(list, 1, R.id.layout_is_default);
		assertEquals("0", server.store.addresses.get(0).get("isDefault"));
		assertEquals("1", server.store.addresses.get(1).get("isDefault"));

		rowClick(list, 0, R.id.layout_edit);
		Activity edit = openNext();
		type(edit, R.id.edit_address, "北京市西城区三号");
		click(edit, R.id.btn_next);
		assertTrue(edit.isFinishing());
		// Robolectric does not hand a finished activity's result back by itself, so RESULT_OK is
		// delivered to the list by hand and then settled.
		shadowOf(list).receiveResult(new Intent(list, ShopAddAddressActivity.class), Activity.RESULT_OK, null);
		settle();
		assertEquals("北京市西城区三号", server.store.addresses.get(0).get("address"));

		// The delete happens only after confirm() accepts the dialog, which leaves one address.
		rowClick(list, 1, R.id.layout_delete);
		confirm();
		assertEquals(1, server.store.addresses.size());
		assertFalse(texts(list), texts(list).contains("李四"));

		// Picking a row finishes the list and stores the chosen address in the static
		// ShopBuyerInfoActivity.receivingAddress.
		itemClick(list, R.id.listview, 0);
		assertTrue(list.isFinishing());
		assertEquals("北京市西城区三号", ShopBuyerInfoActivity.receivingAddress.getAddress());
	}

	@Test
	public void defaultRowSetsNoOtherAddress() throws Exception {
		login();
		address("张三", "北京市东城区一号");
		address("李四", "上海市黄浦区二号");
		address("王五", "广州市越秀区三号");
		ShopAddressListActivity list = open(ShopAddressListActivity.class, null);
		// This makes the third address, 王五, the default, then deletes the first, 张三.
		rowClick(list, 2, R.id.layout_is_default);
		rowClick(list, 0, R.id.layout_delete);
		confirm();
		// the second row showed 李四, not the default, and now shows the default, 王五
		rowClick(list, 1, R.id.layout_is_default);
		// After the delete the store holds 李四 at index 0 and 王五 at index 1. Clicking the row that
		// is already the default must leave 李四 unset.
		assertEquals("0", server.store.addresses.get(0).get("isDefault"));
		assertEquals("1", server.store.addresses.get(1).get("isDefault"));
	}

	@Test
	public void loadsTheNextAddressPage() throws Exception {
		login();
		// 25 addresses are one more page than the first 20 rows.
		for (int i = 1; i <= 25; i++) {
			address("收货人" + i, "北京市东城区" + i + "号");
		}
		ShopAddressListActivity list = open(ShopAddressListActivity.class, null);
		ListView rows = (ListView) list.findViewById(R.id.listview);
		assertEquals(20, rows.getCount());
		pullUp(list, rows);
		assertEquals(25, rows.getCount());
		// Position 24 holds the last address added, so the second page is appended after the first
		// in insertion order.
		assertEquals("收货人25", ((ShopReceivingAddress) rows.getItemAtPosition(24)).getLinkman());
	}

	@Test
	public void endsAFailedAddressRefresh() throws Exception {
		login();
		address("张三", "北京市东城区一号");
		ShopAddressListActivity list = open(ShopAddressListActivity.class, null);
		server.stop();
		// A positive pull distance at the top refreshes the list, unlike the −600 pull used at the
		// bottom of the goods list.
		pull(list, 600);
		assertEquals(View.GONE, list.findViewById(R.id.layout_load_info).getVisibility());
		// The failure is reported in an alert dialog, and the footer is hidden as well.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void addAddressReportsALostServer() throws Exception {
		login();
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ShopAddAddressActivity.class);
		Activity add = open(ShopAddAddressActivity.class, intent);
		type(add, R.id.edit_linkman, "张三");
		type(add, R.id.edit_tel, "13800000001");
		type(add, R.id.edit_post_code, "100000");
		type(add, R.id.edit_address, "北京市东城区一号");
		// The server stops only after the form is filled, so only the submit fails.
		server.stop();
		click(add, R.id.btn_next);
		assertEquals("编辑失败，请检查网络", ShadowToast.getTextOfLatestToast());
		// The latest dialog is dismissed after the failure, and the activity stays open with its
		// input.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(add.isFinishing());
	}

	@Test
	public void refusesAnEmptyAddressField() throws Exception {
		login();
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ShopAddAddressActivity.class);
		Activity add = open(ShopAddAddressActivity.class, intent);
		type(add, R.id.edit_linkman, "张三");
		type(add, R.id.edit_tel, "13800000001");
		type(add, R.id.edit_post_code, "100000");
		// edit_address is left empty, so validation stops the submit.
		click(add, R.id.btn_next);
		assertEquals("请输入收货地址", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		// No address reaches the store, which shows validation runs before any request is sent.
		assertTrue(server.store.addresses.isEmpty());
	}

	@Test
	public void listsOrdersRepaysAndCancels() throws Exception {
		login();
		address("张三", "北京市东城区一号");
		Map<String, String> map = new HashMap<String, String>();
		map.put("cmd", "applyOrder");
		// The order is placed directly, so it exists before the list opens. Goods index 1 is
		// 收银打印纸, ordered at 25.00 with 5.0 e币 and payType 0.
		map.put("addressId", Store.str(server.store.addresses.get(0), "id"));
		map.put("goodsId", Store.str(server.store.goods.get(1), "id"));
		map.put("goodsNumber", "1");
		map.put("totalPrice", "25.00");
		map.put("integral", "5.0");
		map.put("payType", "0");
		map.put("merchantId", "M000000000001");
		map.put("merchantName", "Test Merchant");
		HttpUtils.httpPost(Constants.SHOP_URL, map);
		String orderId = Store.str(server.store.orders.get(0), "orderId");

		ShopMainActivity shop = open(ShopMainActivity.class, null);
		click(shop, R.id.btn_right);
		Activity orders = openNext();
		assertTrue(texts(orders), texts(orders).contains("收银打印纸") && texts(orders).contains(orderId) && texts(orders).contains("未支付"));
		itemClick(orders, R.id.listview, 0);
		ShopOrderInfoActivity info = (ShopOrderInfoActivity) openNext();
		String texts = texts(info);
		// The amount shown is what remains after e币: 25.00 − 5.0 = 20.00元.
		assertTrue(texts, texts.contains("下单失败") && texts.contains("手机支付") && texts.contains("张三") && texts.contains("20.00元"));

		click(info, R.id.btn_repay);
		Intent pay = nextStarted();
		assertEquals(OnlinePayStep1Activity.class.getName(), pay.getComponent().getClassName());
		assertEquals(orderId, pay.getStringExtra("ORDERID"));
		// Repay starts online payment with the order id and the remaining 20.00 as extras.
		assertEquals("20.00", pay.getStringExtra("AMOUNT"));

		click(info, R.id.btn_cancel);
		// These checks run before confirm(), so the cancel request and the e币 balance of 1000 are
		// already in the store at click time. Confirming then closes the info screen.
		assertEquals("1", server.store.orders.get(0).get("orderStatus"));
		assertEquals(1000, server.store.balance("M000000000001", "integral"));
		confirm();
		assertTrue(info.isFinishing());
	}

	@Test
	public void loadsTheNextOrderPageAfterAFailedOne() throws Exception {
		login();
		// 25 orders are five more than the first page.
		orders(server.store, 25);
		Activity orders = open(ShopOrderListActivity.class, null);
		ListView rows = (ListView) orders.findViewById(R.id.listview);
		assertEquals(20, rows.getCount());
		server.stop();
		pullUp(orders, rows);
		assertEquals(View.GONE, orders.findViewById(R.id.layout_load_info).getVisibility());

		StubServer again = StubServer.start();
		try {
			// The new server's store needs its own orders; orders() first adds an address to it.
			orders(again.store, 25);
			pullUp(orders, rows);
			assertEquals(25, rows.getCount());
		} finally {
			again.stop();
		}
	}

	/** Adds an address through the stand-in's own cmd, for the jobs that need one. */
	private void address(String linkman, String address) {
		// Posts addAddress straight through HttpUtils without the UI, always with the same
		// merchant, phone and post code.
		Map<String, String> map = new HashMap<String, String>();
		map.put("cmd", "addAddress");
		map.put("merchantId", "M000000000001");
		map.put("linkman", linkman);
		map.put("tel", "13800000001");
		map.put("postCode", "100000");
		map.put("address", address);
		HttpUtils.httpPost(Constants.SHOP_URL, map);
	}

	/** Places this many cash-on-delivery orders through the stand-in's own cmd, to an address it adds first. */
	private void orders(Store store, int count) {
		// The address is added first so that addresses.get(0) has an id. If the store already held
		// addresses, get(0) is the earliest one.
		address("张三", "北京市东城区一号");
		for (int i = 0; i < count; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("cmd", "applyOrder");
			// Every order uses the first address and goods index 2, one item at 15.00 with no e币.
			map.put("addressId", Store.str(store.addresses.get(0), "id"));
			map.put("goodsId", Store.str(store.goods.get(2), "id"));
			map.put("goodsNumber", "1");
			map.put("totalPrice", "15.00");
			map.put("integral", "0");
			map.put("payType", "1");
			map.put("merchantId", "M000000000001");
			map.put("merchantName", "Test Merchant");
			HttpUtils.httpPost(Constants.SHOP_URL, map);
		}
	}

	/** Fills the shop to 25 goods, more than a page. */
	private void moreGoods(Store store) {
		// With 3 goods already present, i runs from 3 to 24 and adds 22 entries, which brings the
		// count to 25.
		for (int i = store.goods.size(); i < 25; i++) {
			// Each entry copies goods i % 3 into a new map and then overwrites the id, for example
			// "G93" to "G924", so every id is distinct.
			Map<String, Object> goods = new HashMap<String, Object>(store.goods.get(i % 3));
			goods.put("id", "G9" + i);
			store.goods.add(goods);
		}
	}

	private void addAddress(ShopAddressListActivity list, String linkman, String address) throws Exception {
		click(list, R.id.layout_toolbar_action_other);
		Activity add = openNext();
		type(add, R.id.edit_linkman, linkman);
		type(add, R.id.edit_tel, "13800000001");
		type(add, R.id.edit_post_code, "100000");
		type(add, R.id.edit_address, address);
		click(add, R.id.btn_next);
		// A successful submit finishes the add activity.
		assertTrue(add.isFinishing());
		shadowOf(list).receiveResult(new Intent(list, ShopAddAddressActivity.class), Activity.RESULT_OK, null);
		settle();
	}

	private void itemClick(Activity activity, int listId, int position) throws InterruptedException {
		AdapterView<?> list = (AdapterView<?>) activity.findViewById(listId);
		// getChildAt takes a visible child index, so this only reaches positions that are on
		// screen. The item id comes from the adapter.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		settle();
	}

	private void rowClick(Activity activity, int row, int id) throws InterruptedException {
		AdapterView<?> list = (AdapterView<?>) activity.findViewById(R.id.listview);
		// row indexes a visible child, and the view with the given id inside that row gets
		// clicked.
		list.getChildAt(row).findViewById(id).performClick();
		settle();
	}
}

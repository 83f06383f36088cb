package stubserver;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in: the shop cmds on /posp/shop (banners, goods and their detail page, placeholder images,
 * orders paid online, on delivery or with e-coins, less a red-packet deduction; shipping addresses).
 */
public class Shop {

	static Object handle(Store s, Req r, String cmd) throws IOException {
		switch (cmd) {
		case "getBannerList": return getBannerList(s, r);
		case "getGoodsList": return getGoodsList(s, r);
		case "getGoodsDetail": return getGoodsDetail(s, r);
		case "getImage": return image(s, r.get("name"));
		case "applyOrder": return applyOrder(s, r);
		case "getOrderList": return getOrderList(s, r);
		case "cancelOrder": return cancelOrder(s, r);
		case "getAddressList": return getAddressList(s, r);
		case "getDefaultAddress": return getDefaultAddress(s, r);
		case "addAddress": return saveAddress(s, r, false);
		case "editAddress": return saveAddress(s, r, true);
		case "deleteAddress": return deleteAddress(s, r);
		case "setAddressDefault": return setAddressDefault(s, r);
		default: return null;
		}
	}

	static Map<String, Object> goods(Store s, String id) {
		for (Map<String, Object> g : s.goods) if (g.get("id").equals(id)) return g;
		return null;
	}

	static Map<String, Object> order(Store s, String orderId) {
		synchronized (s) {
			for (Map<String, Object> o : s.orders) if (o.get("orderId").equals(orderId)) return o;
		}
		return null;
	}

	/** Called when the online payment of a shop order is done. */
	static void paid(Store s, String orderId) {
		Map<String, Object> o = order(s, orderId);
		if (o == null) return;
		synchronized (s) {
			o.put("payStatus", "2");
			o.put("payDate", Store.isoDate(Store.today(), Store.now()));
		}
	}

	private static String imageUrl(Req r, String name) {
		return r.base + "/posp/shop?cmd=getImage&name=" + name;
	}

	/** A plain solid-colour PNG: "goods<id>", "banner<id>", "detail<id>" take the goods' colour. */
	private static Object image(Store s, String name) throws IOException {
		Color c = new Color(0x9E9E9E);
		for (Map<String, Object> g : s.goods) {
			if (name.endsWith(Store.str(g, "id"))) c = Color.decode(Store.str(g, "colour"));
		}
		if (name.startsWith("detail")) c = c.darker();
		BufferedImage img = new BufferedImage(name.startsWith("goods") ? 240 : 480, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new StubServer.Raw("image/png", out.toByteArray());
	}

	/** bannerType "0": one banner per goods; "1": the pictures of goodsId. */
	private static Object getBannerList(Store s, Req r) {
		List<Object> urls = new ArrayList<Object>();
		if (r.get("bannerType").equals("1")) {
			if (goods(s, r.get("goodsId")) == null) return Json.fail("商品不存在");
			urls.add(imageUrl(r, "banner" + r.get("goodsId")));
			urls.add(imageUrl(r, "detail" + r.get("goodsId")));
		} else {
			for (Map<String, Object> g : s.goods) urls.add(imageUrl(r, "banner" + g.get("id")));
		}
		return Json.ok("", urls);
	}

	private static Object getGoodsList(Store s, Req r) {
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> g : s.goods) {
			list.add(Json.map("id", g.get("id"), "name", g.get("name"), "actualPrice", (Long) g.get("price") / 100.0,
					"marketPrice", (Long) g.get("marketPrice") / 100.0, "imageUrl", imageUrl(r, "goods" + g.get("id")),
					"bonus", g.get("bonus"), "freightBonus", g.get("freightBonus")));
		}
		return Json.page(r.params, list);
	}

	private static Object getGoodsDetail(Store s, Req r) {
		Map<String, Object> g = goods(s, r.get("goodsId"));
		String html = g == null ? "<html><body><p>商品不存在</p></body></html>"
				: "<html><head><meta charset=\"utf-8\"></head><body><h3>" + g.get("name") + "</h3><p>价格：￥"
						+ Store.yuan((Long) g.get("price")) + "（市价￥" + Store.yuan((Long) g.get("marketPrice"))
						+ "）</p><p>购买需持有" + g.get("bonus") + " e币，e币包邮另扣" + g.get("freightBonus") + " e币。</p><img src=\""
						+ imageUrl(r, "detail" + g.get("id")) + "\" width=\"100%\"/></body></html>";
		return new StubServer.Raw("text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, Object> address(Store s, String id) {
		synchronized (s) {
			for (Map<String, Object> a : s.addresses) if (a.get("id").equals(id)) return a;
		}
		return null;
	}

	private static Object applyOrder(Store s, Req r) {
		String no = r.get("merchantId");
		Map<String, Object> g = goods(s, r.get("goodsId"));
		Map<String, Object> a = address(s, r.get("addressId"));
		if (!s.merchants.containsKey(no)) return Json.fail("商户不存在");
		if (g == null) return Json.fail("商品不存在");
		if (a == null || !a.get("merchantId").equals(no)) return Json.fail("请选择收货地址");
		int num = Json.num(r.get("goodsNumber"), 0);
		String payType = r.get("payType");
		if (num < 1) return Json.fail("购买数量有误");
		if (!payType.matches("[012]")) return Json.fail("付款方式有误");
		long total = (Long) g.get("price") * num;
		if (Store.cents(r.get("totalPrice")) != total) return Json.fail("订单金额有误");
		long integral = Store.cents(r.get("integral"));
		if (integral < 0 || integral > total) return Json.fail("红包抵扣金额有误");
		long bonus = payType.equals("2") ? Long.parseLong(Store.str(g, "bonus")) + Long.parseLong(Store.str(g, "freightBonus")) : 0;
		synchronized (s) {
			if (integral > s.balance(no, "integral")) return Json.fail("红包余额不足");
			if (bonus > s.balance(no, "bonus")) return Json.fail("e币不足");
			String orderId = "SO" + Store.today() + String.format("%06d", s.nextId());
			String now = Store.isoDate(Store.today(), Store.now());
			if (integral > 0) s.move(no, "integral", -integral, "商城红包抵扣", orderId);
			if (bonus > 0) s.move(no, "bonus", -bonus, "e币包邮兑换", orderId);
			s.orders.add(Store.rec("orderId", orderId, "merchantId", no, "merchantName", r.get("merchantName"),
					"goodsId", g.get("id"), "goodsName", g.get("name"), "goodsNumber", String.valueOf(num),
					"price", String.valueOf(g.get("price")), "totalPrice", String.valueOf(total),
					"integral", String.valueOf(integral), "alsoNeedAmount", String.valueOf(total - integral),
					"bonus", String.valueOf(bonus), "payType", payType, "payStatus", payType.equals("2") ? "2" : "0",
					"sendStatus", "0", "orderStatus", "0", "addressId", a.get("id"), "linkman", a.get("linkman"),
					"tel", a.get("tel"), "postCode", a.get("postCode"), "address", a.get("address"),
					"createDate", now, "payDate", payType.equals("2") ? now : ""));
			return Json.ok("下单成功", Json.map("orderId", orderId));
		}
	}

	private static Object getOrderList(Store s, Req r) {
		List<Object> list = new ArrayList<Object>();
		synchronized (s) {
			for (Map<String, Object> o : s.orders) {
				if (!o.get("merchantId").equals(r.get("merchantId"))) continue;
				Map<String, Object> item = Json.map();
				item.putAll(o);
				item.put("goodsImageUrl", imageUrl(r, "goods" + o.get("goodsId")));
				list.add(0, item);
			}
		}
		return Json.page(r.params, list);
	}

	/** An order not yet paid is cancelled and its red-packet deduction returned. */
	private static Object cancelOrder(Store s, Req r) {
		Map<String, Object> o = order(s, r.get("orderId"));
		if (o == null) return Json.fail("订单不存在");
		synchronized (s) {
			if (!"0".equals(o.get("orderStatus"))) return Json.fail("订单已取消");
			if (!"0".equals(o.get("payStatus"))) return Json.fail("订单已支付，不能取消");
			o.put("orderStatus", "1");
			long integral = Long.parseLong(Store.str(o, "integral"));
			if (integral > 0) s.move(Store.str(o, "merchantId"), "integral", integral, "商城订单取消退还红包", Store.str(o, "orderId"));
		}
		return Json.ok("订单取消成功", null);
	}

	private static List<Map<String, Object>> addresses(Store s, String merchantId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		synchronized (s) {
			for (Map<String, Object> a : s.addresses) if (a.get("merchantId").equals(merchantId)) list.add(a);
		}
		return list;
	}

	private static Object getAddressList(Store s, Req r) {
		return Json.page(r.params, addresses(s, r.get("merchantId")));
	}

	private static Object getDefaultAddress(Store s, Req r) {
		for (Map<String, Object> a : addresses(s, r.get("merchantId"))) {
			if ("1".equals(a.get("isDefault"))) return Json.ok("", a);
		}
		return Json.fail("请添加收货地址");
	}

	private static Object saveAddress(Store s, Req r, boolean edit) {
		String no = r.get("merchantId");
		if (!s.merchants.containsKey(no)) return Json.fail("商户不存在");
		for (String k : new String[] { "linkman", "tel", "postCode", "address" }) {
			if (r.get(k).trim().isEmpty()) return Json.fail("收货地址信息不完整");
		}
		synchronized (s) {
			Map<String, Object> a;
			if (edit) {
				a = address(s, r.get("id"));
				if (a == null || !a.get("merchantId").equals(no)) return Json.fail("地址不存在");
			} else {
				a = Store.rec("id", "A" + s.nextId(), "merchantId", no, "isDefault", addresses(s, no).isEmpty() ? "1" : "0");
				s.addresses.add(a);
			}
			for (String k : new String[] { "linkman", "tel", "postCode", "address" }) a.put(k, r.get(k).trim());
		}
		return Json.ok(edit ? "修改成功" : "添加成功", null);
	}

	private static Object deleteAddress(Store s, Req r) {
		synchronized (s) {
			Map<String, Object> a = address(s, r.get("id"));
			if (a == null) return Json.fail("地址不存在");
			s.addresses.remove(a);
			List<Map<String, Object>> rest = addresses(s, Store.str(a, "merchantId"));
			if ("1".equals(a.get("isDefault")) && !rest.isEmpty()) rest.get(0).put("isDefault", "1");
		}
		return Json.ok("删除成功", null);
	}

	private static Object setAddressDefault(Store s, Req r) {
		synchronized (s) {
			Map<String, Object> a = address(s, r.get("id"));
			if (a == null || !a.get("merchantId").equals(r.get("merchantId"))) return Json.fail("地址不存在");
			for (Map<String, Object> o : addresses(s, r.get("merchantId"))) o.put("isDefault", "0");
			a.put("isDefault", "1");
		}
		return Json.ok("设置成功", null);
	}
}

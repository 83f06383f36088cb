/*
 * Checks JsonUtil.fromJson on one order document and on text that is not JSON, reading the nested
 * classes' private fields directly from the test.
 */
package com.zalraria.utils.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.List;

/** JsonUtil fills @JsonColumn fields, plain fields by name, numbers into strings and a nested list of beans. */
public class JsonUtilTest {

	public static class Order {
		@JsonColumn(name = "orderNo")
		private String id;
		@JsonColumn(name = "txAmt")
		private String amount;
		private int count;
		private List<Item> items;
	}

	public static class Item {
		public String name;
		public int code;
	}

	@Test
	public void fillsAnnotatedFieldsAndNestedList() {
		// The "unused" key has no matching field and must not stop the fill; the first item's code
		// arrives as the string "7" and must still become the int 7.
		Order o = JsonUtil.fromJson("{\"orderNo\":\"A1\",\"txAmt\":1200,\"count\":2,\"unused\":true,"
				+ "\"items\":[{\"name\":\"x\",\"code\":\"7\"},{\"name\":\"y\",\"code\":8}]}", Order.class);
		assertEquals("A1", o.id);
		assertEquals("1200", o.amount);
		assertEquals(2, o.count);
		assertEquals(2, o.items.size());
		assertEquals("x", o.items.get(0).name);
		assertEquals(7, o.items.get(0).code);
		assertEquals(8, o.items.get(1).code);
		// Input that cannot be parsed yields null rather than an exception.
		assertNull(JsonUtil.fromJson("not json", Order.class));
	}
}

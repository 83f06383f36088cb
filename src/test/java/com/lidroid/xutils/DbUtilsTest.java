/*
 * Uses Robolectric and an in-memory application to check that DbUtils maps annotated fields to
 * columns, leaves transient fields unstored, queries by column name and deletes by id. Three rows
 * are saved, two of them for one user. The test reads them back and then deletes one.
 */
package com.lidroid.xutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** DbUtils saves rows, finds them with a WhereBuilder and deletes one by id. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DbUtilsTest {

	/**
	 * The table name and the column names are set by annotation, so queries must use "loginUser",
	 * not the field name user.
	 */
	@Table(name = "test_card")
	public static class Card {
		@Id
		private int id;
		@Column(column = "cardNo")
		private String cardNo;
		@Column(column = "loginUser")
		private String user;
		/**
		 * Transient, so card() sets this to "9.99" but the value is never written and comes back
		 * null.
		 */
		@Transient
		private String amount;
	}

	private static Card card(String no, String user) {
		Card c = new Card();
		c.cardNo = no;
		c.user = user;
		c.amount = "9.99";
		return c;
	}

	@Test
	public void saveFindAndDelete() throws Exception {
		DbUtils db = DbUtils.create(RuntimeEnvironment.getApplication());
		db.createTableIfNotExist(Card.class);
		// The first two cards share a user and the third belongs to someone else, which makes the
		// expected count 2.
		db.save(card("6222600110012345678", "13800000001"));
		db.save(card("6222600110087654321", "13800000001"));
		db.save(card("6222600110000000000", "13900000000"));

		// The where clause uses the column name given in @Column.
		List<Card> mine = db.findAll(Selector.from(Card.class).where(WhereBuilder.b("loginUser", "=", "13800000001")));
		assertEquals(2, mine.size());
		Card first = db.findFirst(Selector.from(Card.class).where(WhereBuilder.b("cardNo", "=", "6222600110087654321")));
		assertEquals("13800000001", first.user);
		// Proves that a @Transient field is not stored.
		assertNull(first.amount);

		// The id read back on the found row is what deleteById needs.
		db.deleteById(Card.class, first.id);
		assertNull(db.findFirst(Selector.from(Card.class).where(WhereBuilder.b("cardNo", "=", "6222600110087654321"))));
		// Uses the where(column, op, value) shortcut. After the delete, one row is left for this
		// user.
		assertEquals(1, db.<Card>findAll(Selector.from(Card.class).where("loginUser", "=", "13800000001")).size());
	}
}

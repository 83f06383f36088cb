// Stand-in for xUtils 2 (com.lidroid.xutils) Selector: a SELECT on an entity's table (where, order by).
package com.lidroid.xutils.db.sqlite;

/**
 * Keeps parts only; in xUtils, Selector.toString returns the full SELECT statement, here Object's
 * toString.
 */
public class Selector {
	final Class<?> entityType;
	WhereBuilder where;
	String orderBy;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(WhereBuilder whereBuilder) {
		this.where = whereBuilder;
		return this;
	}

	public Selector where(String columnName, String op, Object value) {
		return where(WhereBuilder.b(columnName, op, value));
	}

	public Selector orderBy(String columnName, boolean desc) {
		this.orderBy = columnName + (desc ? " DESC" : " ASC");
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	public String getWhere() {
		return where == null ? null : where.sql.toString();
	}

	public String[] getWhereArgs() {
		return where == null ? null : where.args.toArray(new String[0]);
	}

	public String getOrderBy() {
		return orderBy;
	}
}

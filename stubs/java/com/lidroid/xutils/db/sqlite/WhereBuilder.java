// Stand-in for xUtils 2 (com.lidroid.xutils) WhereBuilder: a where clause with its values kept as SQL parameters.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WhereBuilder {
	final StringBuilder sql = new StringBuilder();
	final List<String> args = new ArrayList<String>();

	public static WhereBuilder b(String columnName, String op, Object value) {
		WhereBuilder w = new WhereBuilder();
		if (value == null && "=".equals(op)) {
			w.sql.append(columnName).append(" IS NULL");
		} else if (value == null && ("!=".equals(op) || "<>".equals(op))) {
			w.sql.append(columnName).append(" IS NOT NULL");
		} else {
			// Every value becomes one ? argument; xUtils 2 inlines values and expands IN/BETWEEN
			// lists.
			w.sql.append(columnName).append(' ').append(op).append(" ?");
			w.args.add(toArg(value));
		}
		return w;
	}

	static String toArg(Object value) {
		if (value instanceof Boolean) return ((Boolean) value) ? "1" : "0";
		if (value instanceof Date) return String.valueOf(((Date) value).getTime());
		return String.valueOf(value);
	}
}

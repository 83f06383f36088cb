// Stand-in for xUtils 2 (com.lidroid.xutils) DbUtils: stores annotated entities (@Table, @Id, @Column, @Transient)
// in an SQLite database through android.database; values always go in as SQL parameters.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DbUtils {
	private static final String TAG = "DbUtils";
	private final SQLiteDatabase database;
	private boolean allowTransaction;
	private boolean debug;

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	public static DbUtils create(Context context) {
		// Each call opens the database and builds a new DbUtils here, while xUtils hands back one
		// shared instance per database configuration.
		return new DbUtils(context.openOrCreateDatabase("xUtils.db", Context.MODE_PRIVATE, null));
	}

	public DbUtils configAllowTransaction(boolean allowTransaction) {
		this.allowTransaction = allowTransaction;
		return this;
	}

	public DbUtils configDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	public void createTableIfNotExist(Class<?> entityType) throws DbException {
		TableInfo t = TableInfo.of(entityType);
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t.name).append(" (");
		// Only column types and the primary key are written; xUtils also turns @Unique, @NotNull
		// and @Check annotations into column constraints.
		sql.append(t.idColumn).append(t.autoId ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " " + sqlType(t.id.getType()) + " PRIMARY KEY");
		for (int i = 0; i < t.columns.size(); i++) {
			sql.append(", ").append(t.columnNames.get(i)).append(' ').append(sqlType(t.columns.get(i).getType()));
		}
		exec(sql.append(')').toString());
	}

	public void save(Object entity) throws DbException {
		createTableIfNotExist(entity.getClass());
		insert(entity, false);
	}

	public void saveOrUpdate(Object entity) throws DbException {
		createTableIfNotExist(entity.getClass());
		TableInfo t = TableInfo.of(entity.getClass());
		Object id = t.get(t.id, entity);
		boolean unsaved = id == null || (t.autoId && ((Number) id).longValue() == 0);
		insert(entity, !unsaved);
	}

	public void deleteById(Class<?> entityType, Object idValue) throws DbException {
		TableInfo t = TableInfo.of(entityType);
		if (!tableIsExist(t)) return;
		try {
			debugSql("DELETE FROM " + t.name + " WHERE " + t.idColumn + "=?");
			database.delete(t.name, t.idColumn + "=?", new String[]{String.valueOf(idValue)});
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T findFirst(Selector selector) throws DbException {
		List<T> list = query(selector, "1");
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> findAll(Selector selector) throws DbException {
		return query(selector, null);
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> query(Selector selector, String limit) throws DbException {
		TableInfo t = TableInfo.of(selector.getEntityType());
		if (!tableIsExist(t)) return null;
		List<T> result = new ArrayList<T>();
		Cursor c = null;
		try {
			debugSql("SELECT * FROM " + t.name + " WHERE " + selector.getWhere());
			c = database.query(t.name, null, selector.getWhere(), selector.getWhereArgs(), null, null, selector.getOrderBy(), limit);
			while (c.moveToNext()) {
				Object e = selector.getEntityType().getDeclaredConstructor().newInstance();
				t.read(c, t.id, t.idColumn, e);
				for (int i = 0; i < t.columns.size(); i++) {
					t.read(c, t.columns.get(i), t.columnNames.get(i), e);
				}
				result.add((T) e);
			}
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			if (c != null) c.close();
		}
		return result;
	}

	private void insert(Object entity, boolean replace) throws DbException {
		TableInfo t = TableInfo.of(entity.getClass());
		ContentValues cv = new ContentValues();
		if (replace || !t.autoId) put(cv, t.idColumn, t.get(t.id, entity));
		for (int i = 0; i < t.columns.size(); i++) {
			put(cv, t.columnNames.get(i), t.get(t.columns.get(i), entity));
		}
		if (allowTransaction) database.beginTransaction();
		try {
			debugSql((replace ? "REPLACE INTO " : "INSERT INTO ") + t.name + " " + cv.keySet());
			long rowId = replace ? database.replaceOrThrow(t.name, null, cv) : database.insertOrThrow(t.name, null, cv);
			if (t.autoId && !replace) {
				t.id.set(entity, t.id.getType() == long.class || t.id.getType() == Long.class ? (Object) rowId : (Object) (int) rowId);
			}
			if (allowTransaction) database.setTransactionSuccessful();
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			if (allowTransaction) database.endTransaction();
		}
	}

	private boolean tableIsExist(TableInfo t) throws DbException {
		Cursor c = null;
		try {
			c = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?", new String[]{t.name});
			return c.moveToFirst() && c.getInt(0) > 0;
		} catch (RuntimeException e) {
			throw new DbException(e);
		} finally {
			if (c != null) c.close();
		}
	}

	private void exec(String sql) throws DbException {
		try {
			debugSql(sql);
			database.execSQL(sql);
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	private void debugSql(String sql) {
		if (debug) Log.d(TAG, sql);
	}

	private static void put(ContentValues cv, String col, Object v) {
		if (v == null) cv.putNull(col);
		else if (v instanceof Boolean) cv.put(col, ((Boolean) v) ? 1 : 0);
		else if (v instanceof Date) cv.put(col, ((Date) v).getTime());
		else if (v instanceof Integer) cv.put(col, (Integer) v);
		else if (v instanceof Long) cv.put(col, (Long) v);
		else if (v instanceof Float) cv.put(col, (Float) v);
		else if (v instanceof Double) cv.put(col, (Double) v);
		else cv.put(col, v.toString());
	}

	private static String sqlType(Class<?> type) {
		if (type == String.class) return "TEXT";
		if (type == float.class || type == Float.class || type == double.class || type == Double.class) return "REAL";
		return "INTEGER";
	}

	/**
	 * Fields of any other type are skipped without error and never stored; xUtils also stores
	 * types such as short, char and byte[] through its column converters.
	 */
	private static boolean supported(Class<?> type) {
		return type == String.class || type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == boolean.class || type == Boolean.class || type == Date.class || type == float.class
				|| type == Float.class || type == double.class || type == Double.class;
	}

	/** Table layout of an entity class: the @Id field and every other stored field, with column names. */
	private static class TableInfo {
		String name;
		Field id;
		String idColumn;
		boolean autoId;
		final List<Field> columns = new ArrayList<Field>();
		final List<String> columnNames = new ArrayList<String>();

		static TableInfo of(Class<?> type) throws DbException {
			TableInfo t = new TableInfo();
			Table table = type.getAnnotation(Table.class);
			t.name = table != null && table.name().length() > 0 ? table.name() : type.getName().replace('.', '_');
			List<Field> stored = new ArrayList<Field>();
			for (Field f : type.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isAnnotationPresent(Transient.class) || !supported(f.getType())) continue;
				f.setAccessible(true);
				stored.add(f);
				if (f.isAnnotationPresent(Id.class)) t.id = f;
			}
			for (Field f : stored) {
				if (t.id == null && (f.getName().equals("id") || f.getName().equals("_id"))) t.id = f;
			}
			for (Field f : stored) {
				if (f == t.id) continue;
				Column col = f.getAnnotation(Column.class);
				t.columns.add(f);
				t.columnNames.add(col != null && col.column().length() > 0 ? col.column() : f.getName());
			}
			if (t.id == null) throw new DbException(new IllegalArgumentException("no id in " + type.getName()));
			Id idAnn = t.id.getAnnotation(Id.class);
			t.idColumn = idAnn != null && idAnn.column().length() > 0 ? idAnn.column() : t.id.getName();
			Class<?> it = t.id.getType();
			// int and long ids always auto-increment in this stub; xUtils lets @NoAutoIncrement
			// turn that off.
			t.autoId = it == int.class || it == Integer.class || it == long.class || it == Long.class;
			return t;
		}

		Object get(Field f, Object entity) throws DbException {
			try {
				return f.get(entity);
			} catch (IllegalAccessException e) {
				throw new DbException(e);
			}
		}

		void read(Cursor c, Field f, String col, Object entity) throws IllegalAccessException {
			int i = c.getColumnIndex(col);
			if (i < 0 || c.isNull(i)) return;
			Class<?> type = f.getType();
			if (type == String.class) f.set(entity, c.getString(i));
			else if (type == int.class || type == Integer.class) f.set(entity, c.getInt(i));
			else if (type == long.class || type == Long.class) f.set(entity, c.getLong(i));
			else if (type == boolean.class || type == Boolean.class) f.set(entity, c.getInt(i) == 1);
			else if (type == Date.class) f.set(entity, new Date(c.getLong(i)));
			else if (type == float.class || type == Float.class) f.set(entity, c.getFloat(i));
			else if (type == double.class || type == Double.class) f.set(entity, c.getDouble(i));
		}
	}
}

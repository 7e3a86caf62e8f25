/*
 * Persists plain objects in a private SQLite file by reflection. Every public call first runs
 * createTable, so no separate schema step is needed. save copies each instance field into
 * ContentValues. The find methods build raw SELECT text, and query builds one new object per row,
 * setting each field from the column of the same name. columns is the only source of the field
 * list, so table creation, inserts and reads always use the same fields.
 */
package com.jalnedex.nox.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据库(一个文件)。每个实体类一张表，表名为类的简单名，
 * 列为类自己声明的非static字段(TEXT，字段须为String)，首次用到时建表。
 */
public class FinalDb {

	private static final String DB_NAME = "finaldb.db";
	/**
	 * Opened once per FinalDb instance and never closed by this class.
	 */
	private SQLiteDatabase db;

	private FinalDb(Context context) {
		// MODE_PRIVATE keeps the file inside the app's own data directory, and the database is
		// created on first open.
		db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
	}

	public static FinalDb create(Context context) {
		return new FinalDb(context);
	}

	public void save(Object entity) {
		// Run before every insert so that saving a class for the first time needs no setup.
		createTable(entity.getClass());
		ContentValues values = new ContentValues();
		try {
			for (Field field : columns(entity.getClass())) {
				// Every column field must be a String. Any other field type makes this cast throw
				// ClassCastException.
				values.put(field.getName(), (String) field.get(entity));
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		db.insert(entity.getClass().getSimpleName(), null, values);
	}

	/** where按原样接在WHERE后，如 " parentid ='0'" */
	public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
		createTable(clazz);
		return query(clazz, "SELECT * FROM " + clazz.getSimpleName() + " WHERE " + where);
	}

	/** orderBy按原样接在表名后，如 " order by create_time" */
	public <T> List<T> findAll(Class<T> clazz, String orderBy) {
		createTable(clazz);
		return query(clazz, "SELECT * FROM " + clazz.getSimpleName() + " " + orderBy);
	}

	private <T> List<T> query(Class<T> clazz, String sql) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.rawQuery(sql, null);
		try {
			List<Field> fields = columns(clazz);
			while (cursor.moveToNext()) {
				// Needs an accessible no-argument constructor. If newInstance fails, the failure
				// is wrapped in the RuntimeException below.
				T entity = clazz.newInstance();
				for (Field field : fields) {
					// A column missing from the result gives index -1, so getString throws. That
					// stops the whole query.
					field.set(entity, cursor.getString(cursor.getColumnIndex(field.getName())));
				}
				list.add(entity);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// Closed in finally, so the cursor is released even when building an entity throws.
			cursor.close();
		}
		return list;
	}

	private void createTable(Class<?> clazz) {
		// IF NOT EXISTS never changes an existing table, so a table keeps the columns it was first
		// created with.
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + clazz.getSimpleName() + " (");
		List<Field> fields = columns(clazz);
		for (int i = 0; i < fields.size(); i++) {
			// Example: a class User with fields name and pwd gives "CREATE TABLE IF NOT EXISTS
			// User (name TEXT, pwd TEXT)".
			sql.append(i == 0 ? "" : ", ").append(fields.get(i).getName()).append(" TEXT");
		}
		db.execSQL(sql.append(")").toString());
	}

	private List<Field> columns(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		// getDeclaredFields leaves out inherited fields, so superclass fields are neither stored
		// nor read.
		for (Field field : clazz.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				// Lets private fields be read and written by field.get and field.set.
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}
}

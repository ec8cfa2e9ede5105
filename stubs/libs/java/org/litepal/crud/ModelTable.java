/*
 * Keeps each model class in one table of a fixed litepal.db, opened through the app's Application
 * instance, and runs CREATE TABLE IF NOT EXISTS from the class's own non-static, non-transient
 * fields on every open. Unlike LitePal, no litepal.xml or LitePal.initialize is read. Because the
 * version stays 1 and onUpgrade does nothing, a field added to a model later never becomes a
 * column of a table that already exists, whereas LitePal alters tables when the configured version
 * rises.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.caltadex.philips.vtr5103.MyApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the replacement for LitePal (not served): maps a model class to one SQLite table through
 * Android's SQLite in the app's Context. The table is named after the class, its columns are the
 * class's own non-static fields plus an id; conditions are "where" clauses whose values are passed
 * as parameters.
 */
public final class ModelTable {
    private static final String DB_NAME = "litepal.db";
    private static Helper helper;
    private static Context helperContext;

    private ModelTable() {
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Tables are created on first use of each model class.
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** The database of the running app, with the model's table made if missing. */
    private static synchronized SQLiteDatabase open(Class<?> modelClass) {
        Context context = MyApplication.getInstance();
        if (helper == null || helperContext != context) {
            helper = new Helper(context);
            helperContext = context;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(modelClass))
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields(modelClass)) {
            sql.append(", ").append(f.getName()).append(' ').append(sqlType(f.getType()));
        }
        db.execSQL(sql.append(')').toString());
        return db;
    }

    private static String table(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    private static List<Field> fields(Class<?> modelClass) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) {
                    continue;
                }
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    private static String sqlType(Class<?> t) {
        if (t == float.class || t == double.class || t == Float.class || t == Double.class) {
            return "REAL";
        }
        if (t == String.class) {
            return "TEXT";
        }
        return "INTEGER";
    }

    private static String[] args(String[] conditions) {
        return Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        List<T> list = new ArrayList<>();
        Cursor cursor = open(modelClass).query(table(modelClass), null, null, null, null, null, "id");
        try {
            List<Field> fields = fields(modelClass);
            while (cursor.moveToNext()) {
                T model = modelClass.newInstance();
                for (Field f : fields) {
                    int col = cursor.getColumnIndex(f.getName());
                    if (col < 0 || cursor.isNull(col)) {
                        continue;
                    }
                    Class<?> t = f.getType();
                    if (t == String.class) {
                        f.set(model, cursor.getString(col));
                    } else if (t == long.class || t == Long.class) {
                        f.set(model, cursor.getLong(col));
                    } else if (t == int.class || t == Integer.class) {
                        f.set(model, cursor.getInt(col));
                    } else if (t == short.class || t == Short.class) {
                        f.set(model, cursor.getShort(col));
                    } else if (t == boolean.class || t == Boolean.class) {
                        f.set(model, cursor.getInt(col) != 0);
                    } else if (t == float.class || t == Float.class) {
                        f.set(model, cursor.getFloat(col));
                    } else if (t == double.class || t == Double.class) {
                        f.set(model, cursor.getDouble(col));
                    }
                }
                list.add(model);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("LitePal: cannot load " + modelClass.getName(), e);
        } finally {
            cursor.close();
        }
        return list;
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        SQLiteDatabase db = open(modelClass);
        if (conditions == null || conditions.length == 0) {
            return db.delete(table(modelClass), null, null);
        }
        return db.delete(table(modelClass), conditions[0], args(conditions));
    }

    /** Updates the rows matching the conditions with the model's values, or inserts it if none match. */
    static boolean saveOrUpdate(Object model, String... conditions) {
        Class<?> modelClass = model.getClass();
        SQLiteDatabase db = open(modelClass);
        ContentValues values = new ContentValues();
        try {
            for (Field f : fields(modelClass)) {
                Object v = f.get(model);
                if (v == null) {
                    values.putNull(f.getName());
                } else if (v instanceof Boolean) {
                    values.put(f.getName(), (Boolean) v ? 1 : 0);
                } else if (v instanceof Number) {
                    if (v instanceof Float || v instanceof Double) {
                        values.put(f.getName(), ((Number) v).doubleValue());
                    } else {
                        values.put(f.getName(), ((Number) v).longValue());
                    }
                } else {
                    // Any other field type, such as Date or char, is stored here as its toString
                    // text and is never read back by findAll, whereas LitePal maps both of those
                    // types itself.
                    values.put(f.getName(), v.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("LitePal: cannot save " + modelClass.getName(), e);
        }
        if (conditions != null && conditions.length > 0
                && db.update(table(modelClass), values, conditions[0], args(conditions)) > 0) {
            return true;
        }
        // Unlike LitePal's save, the id of the new row is not written back into the model.
        return db.insert(table(modelClass), null, values) != -1;
    }
}

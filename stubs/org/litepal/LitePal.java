// Small working replacement for the LitePal library on Android's own SQLite: the tables come from
// the model classes that assets/litepal.xml maps, one column per field of a plain type (String,
// Integer, Long); other fields are not stored. Rows read back fill the fields directly.
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.annotation.Column;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

public class LitePal {
    private static SQLiteDatabase database;

    /** Opens the database that assets/litepal.xml names and creates the tables of its mapped classes. */
    public static void initialize(Context context) {
        // Opens the database and creates the tables right away, while LitePal's initialize only
        // keeps the context and sets up the database on first use.
        try (InputStream in = context.getAssets().open("litepal.xml")) {
            Document settings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            String name = ((Element) settings.getElementsByTagName("dbname").item(0)).getAttribute("value");
            database = context.openOrCreateDatabase(name + ".db", Context.MODE_PRIVATE, null);
            NodeList mappings = settings.getElementsByTagName("mapping");
            for (int i = 0; i < mappings.getLength(); i++) {
                // Only missing tables are created and the version in litepal.xml is ignored, so a
                // field added to a model gets no column in an existing table, whereas LitePal
                // upgrades tables when that version rises.
                createTable(Class.forName(((Element) mappings.item(i)).getAttribute("class")));
            }
        } catch (Exception e) {
            throw new IllegalStateException("LitePal: cannot set up the database of assets/litepal.xml", e);
        }
    }

    public static Cursor findBySQL(String... sql) {
        return database().rawQuery(sql[0], Arrays.copyOfRange(sql, 1, sql.length));
    }

    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    private static void createTable(Class<?> modelClass) {
        StringBuilder sql = new StringBuilder("create table if not exists " + tableName(modelClass)
                + " (id integer primary key autoincrement");
        for (Field field : columns(modelClass)) {
            if (field.getName().equals("id")) {
                continue;
            }
            sql.append(", ").append(columnName(field)).append(field.getType() == String.class ? " text" : " integer");
            Column column = field.getAnnotation(Column.class);
            if (column != null && !column.defaultValue().isEmpty()) {
                sql.append(" default ").append(DatabaseUtils.sqlEscapeString(column.defaultValue()));
            }
        }
        database.execSQL(sql.append(")").toString());
    }

    // The members below serve LitePalSupport and FluentQuery.

    public static SQLiteDatabase database() {
        if (database == null) {
            throw new IllegalStateException("LitePal.initialize was not called");
        }
        return database;
    }

    public static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase(Locale.ROOT);
    }

    /** The non-null stored fields of a model. */
    public static ContentValues values(Object model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(model.getClass())) {
                Object value = field.get(model);
                if (value instanceof String) {
                    values.put(columnName(field), (String) value);
                } else if (value != null) {
                    // Primitive int and long fields are never null, so even 0 is written, by
                    // updateAll too, while LitePal's update skips fields at their default value
                    // unless setToDefault names them.
                    values.put(columnName(field), ((Number) value).longValue());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    static <T> T read(Class<T> modelClass, Cursor cursor) {
        try {
            T model = modelClass.getDeclaredConstructor().newInstance();
            for (Field field : columns(modelClass)) {
                int index = cursor.getColumnIndex(columnName(field));
                if (index < 0 || cursor.isNull(index)) {
                    continue;
                }
                Class<?> type = field.getType();
                if (type == String.class) {
                    field.set(model, cursor.getString(index));
                } else if (type == Long.class || type == long.class) {
                    field.set(model, cursor.getLong(index));
                } else {
                    field.set(model, cursor.getInt(index));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> columns(Class<?> modelClass) {
        List<Class<?>> plain = Arrays.asList(String.class, Integer.class, int.class, Long.class, long.class);
        List<Field> fields = new ArrayList<>();
        for (Field field : modelClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && plain.contains(field.getType())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static String columnName(Field field) {
        return field.getName().toLowerCase(Locale.ROOT);
    }
}

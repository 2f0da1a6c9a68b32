// Small working replacement for the LitePal library: a query built by LitePal.where(...).
package org.litepal;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Offers only order and find, while LitePal's own query also has select, limit and offset.
 */
public class FluentQuery {
    private final String[] conditions;
    private String orderBy;

    FluentQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public FluentQuery order(String column) {
        this.orderBy = column;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        String[] args = Arrays.copyOfRange(conditions, 1, conditions.length);
        List<T> found = new ArrayList<>();
        try (Cursor cursor = LitePal.database().query(LitePal.tableName(modelClass), null, conditions[0], args,
                null, null, orderBy)) {
            while (cursor.moveToNext()) {
                found.add(LitePal.read(modelClass, cursor));
            }
        }
        return found;
    }
}

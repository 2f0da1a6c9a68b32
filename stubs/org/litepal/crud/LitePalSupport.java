// Small working replacement for the LitePal library: the base class of a stored model.
package org.litepal.crud;

import android.content.ContentValues;

import org.litepal.LitePal;

import java.util.Arrays;

public class LitePalSupport {
    /** Inserts this object as a new row; fields left null take their column's default. */
    public boolean save() {
        return LitePal.database().insert(LitePal.tableName(getClass()), null, LitePal.values(this)) != -1;
    }

    /** Writes this object's non-null fields, but its id, to every row the conditions select. */
    public int updateAll(String... conditions) {
        ContentValues values = LitePal.values(this);
        values.remove("id");
        // With no conditions this throws, unlike LitePal, which then updates every row.
        String[] args = Arrays.copyOfRange(conditions, 1, conditions.length);
        return LitePal.database().update(LitePal.tableName(getClass()), values, conditions[0], args);
    }
}

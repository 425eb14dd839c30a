/*
 * Wraps one SQLiteDatabase and a table name so subclasses can insert, update, delete and run raw
 * selects without building ContentValues or WHERE text themselves. Map-based writes go through
 * toContentValues for the values and buildWhereClause for the equality filter, which puts column
 * names into the SQL text and passes values as bind arguments. Reads go through rawQuery and hand
 * back an open Cursor for the caller to close.
 */
package com.cyrobex.tdlink.mp.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

public abstract class BaseTableDao {
    protected SQLiteDatabase database;

    protected final String tableName;

    public BaseTableDao(SQLiteDatabase database, String tableName) {
        this.database = database;
        this.tableName = tableName;
    }

    /**
     * Copies each entry by its runtime type: null becomes SQL NULL, and a value of an unlisted
     * type, such as a Character, is dropped without error, so that column is left out.
     */
    private ContentValues toContentValues(Map<String, Object> columnValues) {
        ContentValues values = new ContentValues();
        for (String column : columnValues.keySet()) {
            Object value = columnValues.get(column);
            if (value == null) {
                values.putNull(column);
            } else if (value instanceof Integer) {
                values.put(column, (Integer) value);
            } else if (value instanceof Long) {
                values.put(column, (Long) value);
            } else if (value instanceof String) {
                values.put(column, (String) value);
            } else if (value instanceof Float) {
                values.put(column, (Float) value);
            } else if (value instanceof byte[]) {
                values.put(column, (byte[]) value);
            } else if (value instanceof Short) {
                values.put(column, (Short) value);
            } else if (value instanceof Byte) {
                values.put(column, (Byte) value);
            } else if (value instanceof Boolean) {
                values.put(column, (Boolean) value);
            } else if (value instanceof Double) {
                values.put(column, (Double) value);
            }
        }
        return values;
    }

    // Appends one "AND column = ?" term per entry and returns the matching bind arguments.
    private String[] buildWhereClause(Map<String, String> where, StringBuilder builder) {
        String[] args = new String[where.size()];
        // The always-true seed lets every real term start with AND, and an empty map gives a
        // clause that matches every row. For {_id=7} the text becomes " 1 = 1  AND _id = ? " with
        // args ["7"].
        builder.append(" 1 = 1 ");
        int i = 0;
        for (String column : where.keySet()) {
            String value = where.get(column);
            builder.append(" AND " + column + " = ? ");
            args[i] = value;
            i++;
        }
        return args;
    }

    /**
     * Puts a comma and space between items but not after the last one: [a, b, c] gives "a, b, c",
     * and an empty list gives an empty string.
     */
    protected String joinColumns(List<String> columns) {
        String join = "";
        final int size = columns.size();
        int i = 0;
        for (String column : columns) {
            join += column;
            if (i < size - 1) {
                join += ", ";
            }
            i++;
        }
        return join;
    }

    protected int deleteWhere(Map<String, String> where) {
        StringBuilder builder = new StringBuilder();
        String[] args = buildWhereClause(where, builder);
        return database.delete(tableName, builder.toString(), args);
    }

    /**
     * Deletes all rows of the table named by the argument, which need not be this object's own
     * table; a null WHERE clause tells SQLiteDatabase.delete to match everything.
     */
    public void deleteTable(String tableName) {
        this.database.delete(tableName, null, null);
    }

    protected Cursor rawQuery(String sql, List<String> args) {
        // A null list means no bind arguments; otherwise its order must match the ? placeholders
        // in sql.
        return this.database.rawQuery(sql, args == null ? null : args.toArray(new String[0]));
    }

    protected long insertRow(Map<String, Object> columnValues) {
        ContentValues content = toContentValues(columnValues);
        // insertOrThrow raises SQLException instead of returning -1 when the row can't be
        // inserted.
        return this.database.insertOrThrow(tableName, null, content);
    }

    protected int updateRows(Map<String, Object> columnValues, Map<String, String> where) {
        ContentValues content = toContentValues(columnValues);
        StringBuilder builder = new StringBuilder();
        String[] args = buildWhereClause(where, builder);
        return this.database.update(tableName, content, builder.toString(), args);
    }

}

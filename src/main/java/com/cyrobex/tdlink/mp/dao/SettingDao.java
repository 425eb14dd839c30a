/*
 * Loads and saves rows of the setting table, where each row has a name, a value-type code and one
 * value column per type. getAllSettings copies every value column into ConfigInfo whatever the
 * type, while saveSettings writes back only the column that matches each setting's type code, all
 * inside one transaction.
 */
package com.cyrobex.tdlink.mp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.mp.entity.ConfigInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingDao extends BaseTableDao {

    public SettingDao(SQLiteDatabase database) {
        super(database, "setting");
    }

    public List<ConfigInfo> getAllSettings() {
        List<String> columns = new ArrayList<>();
        columns.add("conf_name");
        columns.add("conf_value_type");
        columns.add("conf_byte_value");
        columns.add("conf_ft_value");
        columns.add("conf_int_value");
        columns.add("conf_str_value");

        String selection = " SELECT " + joinColumns(columns);

        StringBuilder builder = new StringBuilder();
        builder.append(selection);
        builder.append(" FROM setting");
        builder.append(" WHERE 1 = 1 ");

        Cursor cursor = rawQuery(builder.toString(), null);
        List<ConfigInfo> settings = new ArrayList<>();
        while (cursor.moveToNext()) {
            ConfigInfo setting = new ConfigInfo();
            // Columns map as conf_name to model, conf_value_type to mode, conf_byte_value to data,
            // conf_int_value to interval, conf_ft_value to weight and conf_str_value to version.
            setting.setModel(cursor.getString(cursor.getColumnIndexOrThrow("conf_name")));
            setting.setMode(cursor.getInt(cursor.getColumnIndexOrThrow("conf_value_type")));
            setting.setData(cursor.getBlob(cursor.getColumnIndexOrThrow("conf_byte_value")));
            setting.setInterval(cursor.getInt(cursor.getColumnIndexOrThrow("conf_int_value")));
            setting.setWeight(cursor.getFloat(cursor.getColumnIndexOrThrow("conf_ft_value")));
            setting.setVersion(cursor.getString(cursor.getColumnIndexOrThrow("conf_str_value")));
            settings.add(setting);
        }
        cursor.close();

        return settings;
    }

    public void saveSettings(List<ConfigInfo> settings) {
        try {
            database.beginTransaction();
            for (ConfigInfo setting : settings) {
                Map<String, Object> columnValues = new HashMap<>();
                String columnName = null;
                Object columnValue = null;
                // The type code picks the one column to write: 0 int, 1 string, 2 float, 3 bytes,
                // the same fields the read side fills.
                switch (setting.getMode()) {
                    case 0:
                        columnName = "conf_int_value";
                        columnValue = setting.getInterval();
                        break;
                    case 1:
                        columnName = "conf_str_value";
                        columnValue = setting.getVersion();
                        break;
                    case 2:
                        columnName = "conf_ft_value";
                        columnValue = setting.getWeight();
                        break;
                    case 3:
                        columnName = "conf_byte_value";
                        columnValue = setting.getData();
                        break;
                    default:
                        break;
                }
                // Unknown value types leave the column map empty.
                if (columnName != null) {
                    columnValues.put(columnName, columnValue);
                }

                Map<String, String> where = new HashMap<>();
                where.put("conf_name", setting.getModel());
                // Matches on conf_name only, so a setting whose name has no row updates nothing
                // and isn't inserted; an empty column map makes SQLiteDatabase.update throw
                // IllegalArgumentException.
                updateRows(columnValues, where);
            }

            // Reached only if every update returned normally; any exception skips it, so
            // endTransaction rolls back all updates from this call.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

}

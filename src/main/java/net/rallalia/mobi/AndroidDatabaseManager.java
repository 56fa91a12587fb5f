/*
 * Developer screen that lists every table of the app database in a spinner and, when one is
 * picked, fills a text view with that table's row count, column names and rows. onCreate loads the
 * table names once through getTableNames, and each selection passes the chosen name to getRows.
 * Both helpers borrow the shared connection from DatabaseManager and hand it back before
 * returning, so every openDatabase call is matched by a closeDatabase call.
 */
package net.rallalia.mobi;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import net.rallalia.mobi.database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Developer screen: pick a table of the app database and see its columns and rows.
 */
public class AndroidDatabaseManager extends Activity {

    /**
     * Starts this screen from any activity; the intent carries no extras.
     */
    public static void showActivity(Activity activity) {
        activity.startActivity(new Intent(activity, AndroidDatabaseManager.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_android_database_manager);

        final TextView textRows = (TextView) findViewById(R.id.textView_rows);
        Spinner spinnerTables = (Spinner) findViewById(R.id.spinner_tables);

        // Final because the listener indexes it by spinner position; the adapter shows this same
        // list, so position i always names tables.get(i).
        final List<String> tables = getTableNames();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, tables);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTables.setAdapter(adapter);
        spinnerTables.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                textRows.setText(getRows(tables.get(position)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                textRows.setText("");
            }
        });
    }

    private List<String> getTableNames() {
        List<String> tables = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Every table in sqlite_master is listed, sorted by name; the type is bound as a parameter
        // rather than written into the SQL.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name",
                new String[]{"table"});
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        // The cursor is closed before the connection is released, because the release may close
        // the database when this was its only user.
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return tables;
    }

    /**
     * A header line of column names, then one line per row, fields separated by " | ".
     */
    private String getRows(String table) {
        StringBuilder text = new StringBuilder();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // A table name cannot be a parameter; it comes from sqlite_master and is quoted here.
        Cursor cursor = db.rawQuery("SELECT * FROM \"" + table.replace("\"", "\"\"") + "\"", null);
        // The first line is the count, for example "3 rows", and it comes before the column
        // header.
        text.append(cursor.getCount()).append(" rows\n");
        text.append(TextUtils.join(" | ", cursor.getColumnNames())).append('\n');
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                if (i > 0) {
                    text.append(" | ");
                }
                // Blob columns print a placeholder because their bytes are not readable text; a
                // row with three fields reads "a | b | c".
                text.append(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? "(blob)" : cursor.getString(i));
            }
            text.append('\n');
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return text.toString();
    }
}

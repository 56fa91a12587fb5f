/*
 * A lazily built singleton around AssetDatabaseHelper that hands every caller the same writable
 * SQLiteDatabase. It counts opens so the connection closes only when the last borrower returns it.
 * Construction opens the database once and creates the Installer table if sqlite_master does not
 * list it, then closes that handle.
 */
package net.rallalia.mobi.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.rallalia.mobi.TechLinkApplication;
import net.rallalia.mobi.database.entities.InstallerDAO;

/**
 * One shared connection to the app database, counted: the last closeDatabase matching an
 * openDatabase closes it. The first use makes sure the file exists and holds the Installer table.
 */
public class DatabaseManager {

    private static DatabaseManager instance;

    private final AssetDatabaseHelper helper;
    private SQLiteDatabase database;
    /**
     * Number of openDatabase calls not yet matched; each open must be paired with exactly one
     * closeDatabase.
     */
    private int openCounter;

    private DatabaseManager() {
        helper = new AssetDatabaseHelper(TechLinkApplication.getInstance());
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name = ?",
                new String[]{"table", InstallerDAO.TABLE_NAME});
        if (!cursor.moveToFirst()) {
            db.execSQL(InstallerDAO.CREATE_TABLE);
        }
        cursor.close();
        // The setup handle is closed here, and the first openDatabase call gets a fresh one from
        // the helper.
        db.close();
    }

    /**
     * Synchronized so that two threads cannot both build an instance and run the table check
     * twice.
     */
    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        openCounter++;
        if (openCounter == 1) {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    /**
     * Decrements before testing; for example, after two opens and two closes, only the second
     * close shuts the database.
     */
    public synchronized void closeDatabase() {
        openCounter--;
        if (openCounter == 0) {
            database.close();
        }
    }
}

/*
 * Opens the app's SQLite file, seeds it from the bundled asset on first use, and defines a set of
 * response-cache tables keyed by id. The constructor copies the asset if the file is absent, then
 * opens it writable. That open lets SQLiteOpenHelper compare the file's stored version with
 * DATABASE_VERSION and run onCreate or onUpgrade. Both paths go through createDB, whose plain
 * CREATE TABLE statements require the tables to be absent, which is why onUpgrade drops them
 * first.
 */
package net.rallalia.mobi.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Seeds the database from a bundled asset of the same name. Any version change drops the tables
 * created here and recreates them empty; the tables from the asset keep their rows.
 */
public class AssetDatabaseHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "techlink.sqlite";
    /**
     * Static and rewritten by every constructor call; it is null until the first instance is
     * built.
     */
    public static String DB_PATH;
    private Context mContext;
    private SQLiteDatabase mDatabase;
    /**
     * Raising this value makes the next open run onUpgrade on existing installs.
     */
    private static final int DATABASE_VERSION = 7;

    public AssetDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);

        this.mContext = context;
        // From JELLY_BEAN_MR1 on, the data directory comes from the application info; older
        // releases use a path built from the package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        } else {
            DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
        }

        // A failed copy leaves no partial file behind. The open below then creates the database
        // through onCreate.
        try {
            CopyDataBaseFromAsset();
        } catch (IOException e) {
            deleteBasicDataBase();
        }

        // Opening here, rather than on first use, runs onCreate or onUpgrade at construction time.
        SQLiteDatabase db = this.getWritableDatabase();
        db.getVersion();
    }

    /**
     * Copies only when no file exists, so an existing database is never overwritten. Callers
     * outside the constructor need DB_PATH to be set first.
     */
    public void CopyDataBaseFromAsset() throws IOException {

        File dbFile = new File(DB_PATH + DB_NAME);
        boolean isCopied = dbFile.exists();

        if (!isCopied) {

            InputStream myInput = mContext.getAssets().open(DB_NAME);
            String outputFileName = DB_PATH + DB_NAME;
            File databaseDir = new File(DB_PATH);

            if (!databaseDir.exists()) {
                // mkdir creates only the final directory, which is enough when the data directory
                // already exists.
                databaseDir.mkdir();
            }
            OutputStream myOutput = new FileOutputStream(outputFileName);

            // Copies in 1 KB chunks until read reports the end of the stream.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
            myOutput.close();
            myInput.close();
        }
    }

    /**
     * Creates all twelve tables in a fixed order. A SQL error on any of them is not caught here,
     * since the catch handles only the IOException from the copy.
     */
    private void createDB(SQLiteDatabase db) {
        try {
            createWODetailsDB(db);
            createWONotesDB(db);
            createWOTasksDB(db);
            createWOPicturesDB(db);
            createWODocsDB(db);
            createWOQuestionsDB(db);
            createWOSignatureDB(db);
            createWONotificationsDB(db);
            createEmployeesDB(db);
            createAplicationStatus(db);
            createDownloadDocuments(db);
            createUploadDocuments(db);
            // Last, so that a failed copy skips none of the tables above.
            CopyDataBaseFromAsset();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the file if it exists, so the open that follows starts from an empty database.
     */
    private void deleteBasicDataBase() {

        File dbFile = new File(DB_PATH + DB_NAME);
        boolean isCopied = dbFile.exists();

        if (isCopied) {
            dbFile.delete();
        }
    }

    /**
     * Drops the tables created here. The database file stays, as it is open while this runs.
     */
    private void destroyDB(SQLiteDatabase db) {
        // IF EXISTS lets this run on a file that lacks some of these tables.
        db.execSQL("DROP TABLE IF EXISTS workorder_details");
        db.execSQL("DROP TABLE IF EXISTS workorder_notes");
        db.execSQL("DROP TABLE IF EXISTS workorder_tasks");
        db.execSQL("DROP TABLE IF EXISTS workorder_pictures");
        db.execSQL("DROP TABLE IF EXISTS workorder_docs");
        db.execSQL("DROP TABLE IF EXISTS workorder_questions");
        db.execSQL("DROP TABLE IF EXISTS workorder_signature");
        db.execSQL("DROP TABLE IF EXISTS workorder_notifications");
        db.execSQL("DROP TABLE IF EXISTS emp_table");
        db.execSQL("DROP TABLE IF EXISTS app_stat");
        db.execSQL("DROP TABLE IF EXISTS download_table");
        db.execSQL("DROP TABLE IF EXISTS upload_table");

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createDB(db);
    }

    /**
     * No migration is done. For example, going from 6 to 7 discards all rows of the tables created
     * here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        destroyDB(db);
        createDB(db);
    }

    private void createWODetailsDB(SQLiteDatabase db) {

        // id is an INTEGER PRIMARY KEY, which SQLite uses as the rowid, so each id holds at most
        // one stored response with its last_mod value.
        String CREATE_TABLE = "CREATE TABLE workorder_details(" + "id" + " INTEGER PRIMARY KEY," + "resp" + " TEXT, " + "last_mod" + " VARCHAR)";
        db.execSQL(CREATE_TABLE);
    }

    private void createWONotesDB(SQLiteDatabase db) {

        // Uses the same id, resp and last_mod layout as workorder_details, and the work-order
        // tables below repeat it.
        String CREATE_TABLE = "CREATE TABLE workorder_notes(" + "id" + " INTEGER PRIMARY KEY," + "resp" + " TEXT, " + "last_mod" + " VARCHAR)";
        db.execSQL(CREATE_TABLE);
    }

    private void createWOTasksDB(SQLiteDatabase db) {

        String CREATE_TABLE = "CREATE TABLE workorder_tasks(" + "id" + " INTEGER PRIMARY KEY," + "resp" + " TEXT, " + "last_mod" + " VARCHAR)";
        db.execSQL(CREATE_TABLE);

    }

    private void createWOPicturesDB(SQLiteDatabase db) {

        String CREATE_TABLE = "CREATE TABLE workorder_pictures(" + "id" + " INTEGER PRIMARY KEY," + "resp" + " TEXT, " + "last_mod" + " VARCHAR)";
        db.execSQL(CREATE_TABLE);
    }

    private void createWODocsDB(SQLiteDatabase db) {

        String CREATE_TABLE = "CREATE TABLE workorder_docs(" + "id" + " INTEGER PRIMARY KEY," + "resp" + " TEXT, " + "last_mod" + " VARCHAR)";
        db.execSQL(CREATE_TABLE);
    }

    private void createWOQuestionsDB(SQLiteDatabase db) {

        String CREATE_TABLE = "CREATE TABLE workorder_questions(" + "id" + " INTEGER PRIMARY KEY," + "resp" + " TEXT, " + "last_mod" + " VARCHAR)";
        db.execSQL(CREATE_TABLE);
    }

    private void createWOSignatureDB(SQLiteDatabase db) {

        String CREATE_TABLE = "CREATE TABLE workorder_signature(" + "id" + " INTEGER PRIMARY KEY," + "resp" + " TEXT, " + "last_mod" + " VARCHAR)";
        db.execSQL(CREATE_TABLE);
    }

    private void createWONotificationsDB(SQLiteDatabase db) {

        // Each row stores the work order that was notified and a delay, both as text.
        String CREATE_TABLE = "CREATE TABLE workorder_notifications(" +
                "id" + " INTEGER PRIMARY KEY," +
                "wo_notified" + " TEXT," +
                "delay" + " TEXT)";

        db.execSQL(CREATE_TABLE);

    }

    private void createEmployeesDB(SQLiteDatabase db) {

        // There is no key column, so nothing stops duplicate rows.
        String CREATE_TABLE = "CREATE TABLE emp_table(" + "resp" + " TEXT, " + "last_mod" + " VARCHAR)";
        db.execSQL(CREATE_TABLE);

    }

    private void createAplicationStatus(SQLiteDatabase db) {

        // Keeps one text response per id.
        String CREATE_TABLE = "CREATE TABLE app_stat(" +
                "id" + " INTEGER PRIMARY KEY," +
                "resp" + " TEXT)";
        db.execSQL(CREATE_TABLE);
    }

    private void createDownloadDocuments(SQLiteDatabase db) {

        // The download and upload tables share one layout: an item id, its URL and its data, all
        // as text.
        String CREATE_TABLE = "CREATE TABLE download_table(" +
                "id" + " INTEGER PRIMARY KEY," +
                "item_id" + " TEXT," +
                "item_url" + " TEXT," +
                "item_data" + " TEXT)";
        db.execSQL(CREATE_TABLE);
    }

    private void createUploadDocuments(SQLiteDatabase db) {

        String CREATE_TABLE = "CREATE TABLE upload_table(" + "id" + " INTEGER PRIMARY KEY," +
                "item_id" + " TEXT," +
                "item_url" + " TEXT," +
                "item_data" + " TEXT)";

        db.execSQL(CREATE_TABLE);
    }
}

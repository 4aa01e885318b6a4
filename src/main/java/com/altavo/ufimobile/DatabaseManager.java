package com.altavo.ufimobile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide holder that shares one SQLiteDatabase among callers through a reference count.
 */
public class DatabaseManager {


    private AtomicInteger openCount = new AtomicInteger();



    private static DatabaseManager instance;
    private static SQLiteOpenHelper helper;
    private static Context context;

    private SQLiteDatabase database;

    /**
     * initialize must run first; otherwise this throws IllegalStateException.
     */
    public static synchronized DatabaseManager getInstance() {
        if (instance == null)
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        return instance;
    }



    /**
     * Only the first call takes effect, and later helpers are ignored. The application context is
     * kept, not the caller's context.
     */
    public static synchronized void initialize(final SQLiteOpenHelper helper, final Context context) {
        if (instance == null) {
            instance = new DatabaseManager();
            DatabaseManager.helper = helper;
            DatabaseManager.context = context.getApplicationContext();
        }
    }

    public synchronized SQLiteDatabase openDatabase() {
        // The first opener opens the database and later ones share it. Each open needs exactly one
        // closeDatabase, which closes the database when the count returns to 0.
        // The count is raised only once the open has succeeded, so a failed open is tried again.
        if(openCount.get() == 0) {
            // Opening new database
            database = helper.getWritableDatabase();
        }
        openCount.incrementAndGet();
        return database;
    }

    public synchronized void closeDatabase() {
        if(openCount.decrementAndGet() == 0) {
            // Closing database
            database.close();

        }
    }

}

/*
 * Stores queued event records in the SQLite table queueship and reads them back. Every method
 * borrows the shared database through DatabaseManager, runs one statement and then gives the
 * database back. Because these calls are counted, each openDatabase is matched by one
 * closeDatabase, and DatabaseManager must be initialized before any method here runs, or
 * getInstance throws. Records move as EventRecord objects, but several queries fill only some of
 * their fields, as noted at each method.
 */
package com.altavo.ufimobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ShipDbHelper extends SQLiteOpenHelper {
    private Context context;
    private String logTag = "uFollowit-main";



    public ShipDbHelper(Context context) {
        // The database is named shipManager and is at schema version 8; raising the number makes
        // onUpgrade run on existing installs.
        super(context, "shipManager", null, 8);
        this.context=context;
    }

    /**
     * Replaces docimage for one row and returns the number of rows changed: 1 when the id exists,
     * 0 when it does not, since id is the primary key.
     */
    public int updateDocImage(int id,String docImage) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put("docimage", docImage );
        int i = db.update("queueship",
                values,
                "id = ?",
                new String[] { String.valueOf(id)});

        DatabaseManager.getInstance().closeDatabase();
        return i;
    }


    /**
     * Copies the record's fields into one new row. id is not set, so AUTOINCREMENT assigns it; the
     * id the record object may hold is ignored.
     */
    long insertRecord(EventRecord shipData) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ContentValues values = new ContentValues();
        values.put("clientid", shipData.getClientId());
        values.put("orderid", shipData.getOrderId());
        values.put("timestamp", shipData.getTimestamp());
        values.put("lat", shipData.getLat());
        values.put("long", shipData.getLong());
        values.put("event",shipData.getEvent());
        values.put("deviceimagetype",shipData.getDeviceImageType());
        values.put("docimage",shipData.getDocImage());
        values.put("signimage",shipData.getSignImage());
        values.put("name",shipData.getName());
        values.put("docdata",shipData.getDocData());
        values.put("docrating",shipData.getDocRating());
        values.put("comments",shipData.getComments());
        values.put("barcode",shipData.getBarcode());
        values.put("obd2",shipData.getObd2());
        values.put("appfield1data",shipData.getAppField1Data());
        values.put("appfield2data",shipData.getAppField2Data());
        values.put("appfield3data",shipData.getAppField3Data());
        values.put("appfield4data",shipData.getAppField4Data());
        values.put("appfield5data",shipData.getAppField5Data());
        values.put("appfield6data",shipData.getAppField6Data());
        values.put("appfield7data",shipData.getAppField7Data());
        values.put("appfield8data",shipData.getAppField8Data());
        values.put("doctype",shipData.getDocType());





        // insert returns the new row's id, or -1 when the insert fails.
        long rowId = db.insert("queueship", null, values);
        DatabaseManager.getInstance().closeDatabase();
        return rowId;
    }

    /**
     * Reads one full row, including both image columns. When no row has this id, moveToFirst
     * leaves the cursor before the first row and the getString calls below throw.
     */
    EventRecord loadRecord(int id) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = db.query("queueship",
                new String[] { "id","clientid","orderid","timestamp","lat","long", "event","deviceimagetype","docimage","signimage","name","docdata","docrating","comments","barcode","obd2","appfield1data","appfield2data","appfield3data","appfield4data","appfield5data","appfield6data","appfield7data","appfield8data","doctype" },
                "id=?", new String[] { String.valueOf(id) }, null, null, null, null);

        if (cursor != null)
            cursor.moveToFirst();

        // The constructor takes values by position, so the projection above and this argument list
        // must stay in the same 25-column order; column 0 is id, parsed to int.
        EventRecord record = new EventRecord(Integer.parseInt(cursor.getString(0)),cursor.getString(1),
                cursor.getString(2),cursor.getString(3),cursor.getString(4),cursor.getString(5),
                cursor.getString(6),cursor.getString(7),cursor.getString(8),cursor.getString(9),
                cursor.getString(10),cursor.getString(11),cursor.getString(12),
                cursor.getString(13),cursor.getString(14),cursor.getString(15),cursor.getString(16),
                cursor.getString(17),cursor.getString(18),cursor.getString(19),cursor.getString(20),
                cursor.getString(21),cursor.getString(22),cursor.getString(23),cursor.getString(24));
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return  record;
    }

    /**
     * Returns every row except the docimage and signimage columns, which are not selected, so
     * those fields stay unset on each record. Columns are looked up by name, so the SELECT order
     * does not matter here.
     */
    public List<EventRecord> getAllRecords() {
        List<EventRecord> shipList = new ArrayList<EventRecord>();
        // Select All Query
        String selectQuery = "SELECT  id,clientid,orderid,timestamp,lat,long,event,deviceimagetype,name,docdata,docrating,comments,barcode,obd2,appfield1data,appfield2data,appfield3data,appfield4data,appfield5data,appfield6data,appfield7data,appfield8data,doctype FROM queueship";

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        Log.d(logTag, "cursor "+cursor.getCount()+"  "+cursor.isLast()+" "+cursor.isClosed());
        // looping through all rows and adding to list
        while (cursor.moveToNext()) {
            // A row whose first column, id, is null is skipped.
            if (!cursor.isNull(0)) {
                EventRecord record = new EventRecord();
                record.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
                record.setClientId(cursor.getString(cursor.getColumnIndex("clientid")));
                record.setOrderId(cursor.getString(cursor.getColumnIndex("orderid")));
                record.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
                record.setLat(cursor.getString(cursor.getColumnIndex("lat")));
                record.setLong(cursor.getString(cursor.getColumnIndex("long")));
                record.setEvent(cursor.getString(cursor.getColumnIndex("event")));
                record.setDeviceImageType(cursor.getString(cursor.getColumnIndex("deviceimagetype")));
                record.setName(cursor.getString(cursor.getColumnIndex("name")));
                record.setDocData(cursor.getString(cursor.getColumnIndex("docdata")));
                record.setDocRating(cursor.getString(cursor.getColumnIndex("docrating")));
                record.setComments(cursor.getString(cursor.getColumnIndex("comments")));
                record.setBarcode(cursor.getString(cursor.getColumnIndex("barcode")));
                record.setObd2(cursor.getString(cursor.getColumnIndex("obd2")));
                record.setAppField1Data(cursor.getString(cursor.getColumnIndex("appfield1data")));
                record.setAppField2Data(cursor.getString(cursor.getColumnIndex("appfield2data")));
                record.setAppField3Data(cursor.getString(cursor.getColumnIndex("appfield3data")));
                record.setAppField4Data(cursor.getString(cursor.getColumnIndex("appfield4data")));
                record.setAppField5Data(cursor.getString(cursor.getColumnIndex("appfield5data")));
                record.setAppField6Data(cursor.getString(cursor.getColumnIndex("appfield6data")));
                record.setAppField7Data(cursor.getString(cursor.getColumnIndex("appfield7data")));
                record.setAppField8Data(cursor.getString(cursor.getColumnIndex("appfield8data")));
                record.setDocType(cursor.getString(cursor.getColumnIndex("doctype")));
                shipList.add(record);
            }
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return shipList;
    }


    /**
     * Like getAllRecords but selects every column, so image fields are filled too. The id is bound
     * as text, and the column's INTEGER affinity makes a value such as "5" match row 5. The result
     * has at most one element, since id is unique, and is empty when no row matches.
     */
    public List<EventRecord> findRecordsById(String id) {
        List<EventRecord> shipList = new ArrayList<EventRecord>();
        String selectQuery = "SELECT  * FROM queueship where id = ?";

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { id });

        Log.d(logTag, "cursor "+cursor.getCount()+"  "+cursor.isLast()+" "+cursor.isClosed());

        while (cursor.moveToNext()) {
            if (!cursor.isNull(0)) {
                EventRecord record = new EventRecord();
                record.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
                record.setClientId(cursor.getString(cursor.getColumnIndex("clientid")));
                record.setOrderId(cursor.getString(cursor.getColumnIndex("orderid")));
                record.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
                record.setLat(cursor.getString(cursor.getColumnIndex("lat")));
                record.setLong(cursor.getString(cursor.getColumnIndex("long")));
                record.setEvent(cursor.getString(cursor.getColumnIndex("event")));
                record.setDeviceImageType(cursor.getString(cursor.getColumnIndex("deviceimagetype")));
                record.setDocImage(cursor.getString(cursor.getColumnIndex("docimage")));
                record.setSignImage(cursor.getString(cursor.getColumnIndex("signimage")));
                record.setName(cursor.getString(cursor.getColumnIndex("name")));
                record.setDocData(cursor.getString(cursor.getColumnIndex("docdata")));
                record.setDocRating(cursor.getString(cursor.getColumnIndex("docrating")));
                record.setComments(cursor.getString(cursor.getColumnIndex("comments")));
                record.setBarcode(cursor.getString(cursor.getColumnIndex("barcode")));
                record.setObd2(cursor.getString(cursor.getColumnIndex("obd2")));
                record.setAppField1Data(cursor.getString(cursor.getColumnIndex("appfield1data")));
                record.setAppField2Data(cursor.getString(cursor.getColumnIndex("appfield2data")));
                record.setAppField3Data(cursor.getString(cursor.getColumnIndex("appfield3data")));
                record.setAppField4Data(cursor.getString(cursor.getColumnIndex("appfield4data")));
                record.setAppField5Data(cursor.getString(cursor.getColumnIndex("appfield5data")));
                record.setAppField6Data(cursor.getString(cursor.getColumnIndex("appfield6data")));
                record.setAppField7Data(cursor.getString(cursor.getColumnIndex("appfield7data")));
                record.setAppField8Data(cursor.getString(cursor.getColumnIndex("appfield8data")));
                record.setDocType(cursor.getString(cursor.getColumnIndex("doctype")));
                shipList.add(record);
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return shipList;
    }


    /**
     * Replaces docdata for one row and returns 1 if the id exists and 0 if it does not.
     */
    public int updateDocData(int id,String docData) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ContentValues values = new ContentValues();
        values.put("docdata", docData );
        int i = db.update("queueship",
                values,
                "id = ?",
                new String[] { String.valueOf(id)});

        DatabaseManager.getInstance().closeDatabase();

        return i;
    }

    /**
     * Returns the record at a zero-based offset among rows whose docimage is neither empty nor
     * NULL, because NULL <> '' is not true in SQL. No ORDER BY is given, so the offset follows
     * SQLite's scan order. getImageRecordCount counts the same rows, so valid offsets run from 0
     * to that count minus 1.
     */
    public EventRecord getImageRecordAt(int offset) {
        List<EventRecord> shipList = new ArrayList<EventRecord>();
        // offset is an int, so only a number can be appended to the query.
        String selectQuery = "SELECT  * FROM queueship Where docimage <> '' LIMIT 1 OFFSET " + offset;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                if (!cursor.isNull(0)) {
                    // Only id, clientid, event, deviceimagetype, docimage, signimage, docdata,
                    // appfield1data and doctype are copied.
                    EventRecord record = new EventRecord();
                    record.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
                    record.setClientId(cursor.getString(cursor.getColumnIndex("clientid")));
                    record.setEvent(cursor.getString(cursor.getColumnIndex("event")));
                    record.setDocData(cursor.getString(cursor.getColumnIndex("docdata")));
                    record.setDeviceImageType(cursor.getString(cursor.getColumnIndex("deviceimagetype")));
                    record.setDocImage(cursor.getString(cursor.getColumnIndex("docimage")));
                    record.setSignImage(cursor.getString(cursor.getColumnIndex("signimage")));
                    record.setAppField1Data(cursor.getString(cursor.getColumnIndex("appfield1data")));
                    record.setDocType(cursor.getString(cursor.getColumnIndex("doctype")));
                    shipList.add(record);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        // When the offset is at or past the count, no row is read, the list is empty and get(0)
        // throws IndexOutOfBoundsException.
        return shipList.get(0);
    }


    /**
     * Groups rows by orderid and returns one record per order. The order's row count is carried in
     * the docType field. For example, three rows with orderid A and one with B give two records,
     * whose docType values are "3" and "1". The client and appfield values come from one row of
     * each group, chosen by SQLite.
     */
    public List<EventRecord> getOrderSummaries() {
        List<EventRecord> shipList = new ArrayList<EventRecord>();
        String selectQuery = "SELECT orderid,clientid,orderid,appfield1data,appfield2data,appfield3data,appfield4data,appfield5data,appfield6data,appfield7data,appfield8data,Count(*) As Count FROM queueship GROUP BY orderid ";


        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                // Rows with a NULL orderid form their own group; this check on column 0, the
                // orderid, drops that group.
                if (!cursor.isNull(0)) {
                    EventRecord record = new EventRecord();
                    record.setClientId(cursor.getString(cursor.getColumnIndex("clientid")));
                    record.setOrderId(cursor.getString(cursor.getColumnIndex("orderid")));
                    record.setAppField1Data(cursor.getString(cursor.getColumnIndex("appfield1data")));
                    record.setAppField2Data(cursor.getString(cursor.getColumnIndex("appfield2data")));
                    record.setAppField3Data(cursor.getString(cursor.getColumnIndex("appfield3data")));
                    record.setAppField4Data(cursor.getString(cursor.getColumnIndex("appfield4data")));
                    record.setAppField5Data(cursor.getString(cursor.getColumnIndex("appfield5data")));
                    record.setAppField6Data(cursor.getString(cursor.getColumnIndex("appfield6data")));
                    record.setAppField7Data(cursor.getString(cursor.getColumnIndex("appfield7data")));
                    record.setAppField8Data(cursor.getString(cursor.getColumnIndex("appfield8data")));
                    // No doctype column is selected; the aggregate aliased Count is stored in
                    // docType instead.
                    record.setDocType(cursor.getString(cursor.getColumnIndex("Count")));
                    shipList.add(record);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return shipList;
    }

    /**
     * Deletes by the record's id alone; the other fields are not compared.
     */
    public void deleteRecord(EventRecord shipData) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.delete("queueship", "id = ?",
                new String[] { String.valueOf(shipData.getId()) });
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Counts the rows getImageRecordAt can reach: those with a non-empty docimage.
     */
    public long getImageRecordCount() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // NULL docimage rows are left out as well, matching the WHERE clause in getImageRecordAt.
        long cnt = DatabaseUtils.queryNumEntries(db, "queueship", "docimage <> ''");
        DatabaseManager.getInstance().closeDatabase();
        return cnt;
    }

    public long getRecordCount() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Counts every row, with or without images.
        long cnt  = DatabaseUtils.queryNumEntries(db, "queueship");
        DatabaseManager.getInstance().closeDatabase();
        return cnt;
    }

    /**
     * Deleting an id that does not exist changes nothing and raises no error.
     */
    public void deleteRecordById(int id) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.delete("queueship", "id = ?", new String[] { String.valueOf(id) });
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns the highest id present as a string, or "0" when the table is empty. Because
     * AUTOINCREMENT never reuses ids, this is the id of the most recently inserted row still in
     * the table.
     */
    public String getLastId() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("SELECT * from queueship order by id DESC limit 1", null);
        cursor.moveToNext();
        String id;
        // On an empty table moveToNext returns false, so the row count decides whether a value can
        // be read.
        if (cursor.getCount() > 0) {
            id = cursor.getString(cursor.getColumnIndex("id"));
        }    else {
            id = "0";
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except id is TEXT, so coordinates, timestamps and ratings are stored and
        // returned as strings.
        db.execSQL("CREATE TABLE queueship(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "clientid TEXT," +
                "orderid TEXT," +
                "timestamp TEXT," +
                "lat TEXT," +
                "long TEXT," +
                "event TEXT," +
                "deviceimagetype TEXT," +
                "docimage TEXT," +
                "signimage TEXT," +
                "name TEXT," +
                "docdata TEXT," +
                "docrating TEXT," +
                "comments TEXT," +
                "barcode TEXT," +
                "obd2 TEXT," +
                "appfield1data TEXT," +
                "appfield2data TEXT," +
                "appfield3data TEXT," +
                "appfield4data TEXT," +
                "appfield5data TEXT," +
                "appfield6data TEXT," +
                "appfield7data TEXT," +
                "appfield8data TEXT," +
                "doctype TEXT)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it, so every queued row is lost on
        // upgrade.
        db.execSQL("DROP TABLE IF EXISTS queueship");
        onCreate(db);
    }

}

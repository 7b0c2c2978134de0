/*
 * Keeps a local SQLite cache of response strings and a per-song list of durations. The all,
 * subjects and category tables each hold a single response row. The sub-category table holds one
 * response per forWhat and fromId pair. The song table holds capped, de-duplicated duration
 * entries per song name. Every public method opens the writable database into the shared field
 * mSqLiteDatabase, does its work, and closes that connection in its finally block, so no
 * connection stays open between calls.
 */
package com.zalrivik.cherisedprayers.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DatabaseHandler extends SQLiteOpenHelper {

  // table name
  public static final String TABLE_REVISE_FOR_SONG = "tableRevise";
  /**
   * TABLE_ALL, TABLE_SUBJECTS and TABLE_CATEGORY are used as single-row stores: their insert
   * methods overwrite the existing row rather than adding another.
   */
  public static final String TABLE_ALL = "tableAll";
  public static final String TABLE_SUBJECTS = "tableSubjects";
  public static final String TABLE_CATEGORY = "tableCat";
  /**
   * Unlike the three single-row tables, this one keeps one row for each distinct FORWHAT and
   * FROMID pair.
   */
  public static final String TABLE_SUB_CAT_LIST = "tableSubjectsAndCatagoryList";
  // column Name
  public static final String KEY_ID = "id";
  public static final String SONGNAME = "song_name";
  public static final String SONG_FORMATTED_DURATION = "song_formatted_duration";
  public static final String SONG_DURATION = "song_duration";
  /**
   * RESPONSE is the payload column in four tables, every one except the song table.
   */
  public static final String RESPONSE = "response";
  public static final String FORWHAT = "forWhat";
  public static final String FROMID = "fromId";

  /**
   * Every CREATE statement uses IF NOT EXISTS, so running onCreate against a database that already
   * has these tables leaves them and their rows untouched.
   */
  private static final String CREATE_TABLE_SONG_REVISE = "CREATE TABLE IF NOT EXISTS " + TABLE_REVISE_FOR_SONG + "(" + KEY_ID + " INTEGER PRIMARY KEY," +
    SONGNAME + " TEXT," + SONG_FORMATTED_DURATION + " TEXT," + SONG_DURATION + " REAL" + ")";
  private static final String CREATE_TABLE_ALL = "CREATE TABLE IF NOT EXISTS " + TABLE_ALL + "(" + KEY_ID + " INTEGER PRIMARY KEY," +
    RESPONSE + " TEXT" + ")";
  private static final String CREATE_TABLE_SUB_CAT_LIST = "CREATE TABLE IF NOT EXISTS " + TABLE_SUB_CAT_LIST + "(" + KEY_ID + " INTEGER PRIMARY KEY," +
    FORWHAT + " TEXT," + FROMID + " TEXT," + RESPONSE + " TEXT" + ")";
  private static final String CREATE_TABLE_SUBJECTS = "CREATE TABLE IF NOT EXISTS " + TABLE_SUBJECTS + "(" + KEY_ID + " INTEGER PRIMARY KEY," +
    RESPONSE + " TEXT" + ")";
  private static final String CREATE_TABLE_CATEGORY = "CREATE TABLE IF NOT EXISTS " + TABLE_CATEGORY + "(" + KEY_ID + " INTEGER PRIMARY KEY," +
    RESPONSE + " TEXT" + ")";

  /**
   * Raising this number makes onUpgrade run on existing installs, which drops every table and with
   * it all cached data.
   */
  private static final int DATABASE_VERSION = 1;
  private static final String DATABASE_NAME = "CherishedPrayerTable";
  /**
   * Overwritten by each public method and closed before that method returns, so it never holds an
   * open connection between calls.
   */
  SQLiteDatabase mSqLiteDatabase;

  public DatabaseHandler(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    Log.v("rev","onCreate DB ");
    // Creates all five tables in one pass; every method below assumes all of them exist.
    db.execSQL(CREATE_TABLE_SONG_REVISE);
    db.execSQL(CREATE_TABLE_ALL);
    db.execSQL(CREATE_TABLE_SUBJECTS);
    db.execSQL(CREATE_TABLE_CATEGORY);
    db.execSQL(CREATE_TABLE_SUB_CAT_LIST);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.d("DB ---->","onUpgrade");
    // No migration is attempted: all five tables are dropped and rebuilt empty through onCreate.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_REVISE_FOR_SONG);
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALL);
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORY);
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUBJECTS);
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUB_CAT_LIST);
    onCreate(db);
  }

  /**
   * Empties the song table inside a transaction. On SQLiteException the transaction ends without
   * being marked successful, so the delete is rolled back and 0 is returned.
   */
  public long cleanUpadteDB() {
    int rowcnt = 0;
    mSqLiteDatabase = this.getWritableDatabase();
    mSqLiteDatabase.beginTransaction();
    try {
      rowcnt = mSqLiteDatabase.delete(TABLE_REVISE_FOR_SONG, null, null);
      mSqLiteDatabase.setTransactionSuccessful();
    } catch (SQLiteException exp) {

    } finally {
      if (mSqLiteDatabase != null) {
        mSqLiteDatabase.endTransaction();
        mSqLiteDatabase.close();
      }
    }
    return rowcnt;
  }

  /**
   * Formats the current time with the pattern yyyy-MM-dd HH:mm:ss in the device's default locale.
   */
  private String getDateTime() {
    SimpleDateFormat dateFormat = new SimpleDateFormat(
      "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    Date date = new Date();
    return dateFormat.format(date);
  }

  /**
   * Upsert keyed on forWhat plus fromId. It inserts when no row matches; otherwise it rewrites the
   * first matching row by id. Returns the new row id after an insert, the updated-row count after
   * an update, or 0 on SQLiteException.
   */
  public long insertSub_Cat_List(String newRespone, String forWhat, String fromId) {
    long row = 0;
    mSqLiteDatabase = this.getWritableDatabase();
    mSqLiteDatabase.beginTransaction();
    Cursor cursor = null;
    try {
      int res = 0;
      // The lookup and the following write run inside the same transaction, so the existence check
      // and the insert or update commit together.
      String query = "Select * from " + TABLE_SUB_CAT_LIST + " where " + FORWHAT + " = ? AND " + FROMID + " = ?";
      cursor = mSqLiteDatabase.rawQuery(query, new String[]{String.valueOf(forWhat), String.valueOf(fromId)});
      if (cursor.getCount() == 0) {
        ContentValues values = new ContentValues();
        values.put(RESPONSE, newRespone);
        values.put(FORWHAT, forWhat);
        values.put(FROMID, fromId);
        // insert row
        row = mSqLiteDatabase.insert(TABLE_SUB_CAT_LIST, null, values);
      } else {
        cursor.moveToFirst();
        // Only the first matching row's id is used, so any further rows with the same pair are
        // left unchanged.
        res = cursor.getInt(cursor.getColumnIndex(KEY_ID));
        NativeUtils.printLog("ddd", "updated records");
        ContentValues values = new ContentValues();
        values.put(RESPONSE, newRespone);
        values.put(FORWHAT, forWhat);
        values.put(FROMID, fromId);
        row = mSqLiteDatabase.update(TABLE_SUB_CAT_LIST, values, KEY_ID + " = ?", new String[]{String.valueOf(res)});
        NativeUtils.printLog("ddd", "row count " + row);
      }
      mSqLiteDatabase.setTransactionSuccessful();
    } catch (SQLiteException exp) {
      exp.printStackTrace();
      NativeUtils.printLog("rev", "error insert at DB " + exp.getMessage());
    } finally {
      NativeUtils.printLog("rev", " DB FINALLY ");
      if (cursor != null) {
        cursor.close();
      }
      // endTransaction without a prior setTransactionSuccessful, as after a caught exception,
      // rolls back the write.
      mSqLiteDatabase.endTransaction();
      mSqLiteDatabase.close();
    }
    return row;
  }

  /**
   * Returns the RESPONSE stored for the given pair. It returns null when no row matches or a
   * SQLiteException occurs. A writable handle is opened even though only a read is done.
   */
  public String getSub_Cat_List(String forWhat, String fromId) {
    String response = null;
    Cursor cursor = null;
    mSqLiteDatabase = this.getWritableDatabase();
    try {
      String query = "Select * from " + TABLE_SUB_CAT_LIST + " where " + FORWHAT + " = ? AND " + FROMID + " = ?";
      cursor = mSqLiteDatabase.rawQuery(query, new String[]{String.valueOf(forWhat), String.valueOf(fromId)});
      if (cursor != null && cursor.moveToFirst()) {
        response = cursor.getString(cursor.getColumnIndex(RESPONSE));
      }
    } catch (SQLiteException exp) {
      exp.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (mSqLiteDatabase != null) {
        mSqLiteDatabase.close();
      }
    }
    return response;
  }

  /**
   * Keeps at most one row: insert when the table is empty, otherwise overwrite. Returns the new
   * row id, the update count, or 0 on SQLiteException.
   */
  public long insertAll(String newRespone) {
    long row = 0;
    mSqLiteDatabase = this.getWritableDatabase();
    mSqLiteDatabase.beginTransaction();
    Cursor cursor = null;
    try {
      String query = "Select * from " + TABLE_ALL;
      cursor = mSqLiteDatabase.rawQuery(query, null);
      if (cursor.getCount() == 0) {
        ContentValues values = new ContentValues();
        values.put(RESPONSE, newRespone);
        // insert row
        row = mSqLiteDatabase.insert(TABLE_ALL, null, values);
      } else {
        NativeUtils.printLog("ddd", "updated records");
        ContentValues values = new ContentValues();
        values.put(RESPONSE, newRespone);
        // The update targets id 1 because the only insert happens into an empty table, where
        // SQLite gives an INTEGER PRIMARY KEY row the id 1.
        row = mSqLiteDatabase.update(TABLE_ALL, values, KEY_ID + " = ?", new String[]{"1"});
        NativeUtils.printLog("ddd", "row count " + row);
      }
      mSqLiteDatabase.setTransactionSuccessful();
    } catch (SQLiteException exp) {
      exp.printStackTrace();
      NativeUtils.printLog("rev", "error insert at DB " + exp.getMessage());
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      NativeUtils.printLog("rev", " DB FINALLY ");
      mSqLiteDatabase.endTransaction();
      mSqLiteDatabase.close();
    }
    return row;
  }

  /**
   * Returns the single stored response, or null when nothing has been saved yet or the query
   * fails.
   */
  public String getAll() {
    String response = null;
    Cursor cursor = null;
    mSqLiteDatabase = this.getWritableDatabase();
    try {
      String query = "Select * from " + TABLE_ALL;
      cursor = mSqLiteDatabase.rawQuery(query, null);
      if (cursor != null && cursor.moveToFirst()) {
        response = cursor.getString(cursor.getColumnIndex(RESPONSE));
      }
    } catch (SQLiteException exp) {
      exp.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (mSqLiteDatabase != null) {
        mSqLiteDatabase.close();
      }
    }
    return response;
  }

  /**
   * Same single-row insert-or-overwrite pattern as insertAll, applied to the subjects table.
   */
  public long insertSubjects(String newRespone) {
    long row = 0;
    mSqLiteDatabase = this.getWritableDatabase();
    mSqLiteDatabase.beginTransaction();
    Cursor cursor = null;
    try {
      String query = "Select * from " + TABLE_SUBJECTS;
      cursor = mSqLiteDatabase.rawQuery(query, null);
      if (cursor.getCount() == 0) {
        ContentValues values = new ContentValues();
        values.put(RESPONSE, newRespone);
        // insert row
        row = mSqLiteDatabase.insert(TABLE_SUBJECTS, null, values);
      } else {
        NativeUtils.printLog("ddd", "updated records");
        ContentValues values = new ContentValues();
        values.put(RESPONSE, newRespone);
        // Like insertAll, this relies on the sole row having id 1.
        row = mSqLiteDatabase.update(TABLE_SUBJECTS, values, KEY_ID + " = ?", new String[]{"1"});
        NativeUtils.printLog("ddd", "row count " + row);
      }
      mSqLiteDatabase.setTransactionSuccessful();
    } catch (SQLiteException exp) {
      exp.printStackTrace();
      NativeUtils.printLog("rev", "error insert at DB " + exp.getMessage());
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      NativeUtils.printLog("rev", " DB FINALLY ");
      mSqLiteDatabase.endTransaction();
      mSqLiteDatabase.close();
    }
    return row;
  }

  /**
   * Returns the stored subjects response, or null if the table is empty or the query throws
   * SQLiteException.
   */
  public String getSubjects() {
    String response = null;
    Cursor cursor = null;
    mSqLiteDatabase = this.getWritableDatabase();
    try {
      String query = "Select * from " + TABLE_SUBJECTS;
      cursor = mSqLiteDatabase.rawQuery(query, null);
      if (cursor != null && cursor.moveToFirst()) {
        response = cursor.getString(cursor.getColumnIndex(RESPONSE));
      }
    } catch (SQLiteException exp) {
      exp.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (mSqLiteDatabase != null) {
        mSqLiteDatabase.close();
      }
    }
    return response;
  }

  /**
   * Same single-row insert-or-overwrite pattern as insertAll, applied to the category table.
   */
  public long insertCatagory(String newRespone) {
    long row = 0;
    mSqLiteDatabase = this.getWritableDatabase();
    mSqLiteDatabase.beginTransaction();
    Cursor cursor = null;
    try {
      String query = "Select * from " + TABLE_CATEGORY;
      cursor = mSqLiteDatabase.rawQuery(query, null);
      if (cursor.getCount() == 0) {
        ContentValues values = new ContentValues();
        values.put(RESPONSE, newRespone);
        // insert row
        row = mSqLiteDatabase.insert(TABLE_CATEGORY, null, values);
      } else {
        NativeUtils.printLog("ddd", "updated records");
        ContentValues values = new ContentValues();
        values.put(RESPONSE, newRespone);
        // Like insertAll, this relies on the sole row having id 1.
        row = mSqLiteDatabase.update(TABLE_CATEGORY, values, KEY_ID + " = ?", new String[]{"1"});
        NativeUtils.printLog("ddd", "row count " + row);
      }
      mSqLiteDatabase.setTransactionSuccessful();
    } catch (SQLiteException exp) {
      exp.printStackTrace();
      NativeUtils.printLog("rev", "error insert at DB " + exp.getMessage());
    } finally {
      NativeUtils.printLog("rev", " DB FINALLY ");
      if (cursor != null) {
        cursor.close();
      }
      mSqLiteDatabase.endTransaction();
      mSqLiteDatabase.close();
    }
    return row;
  }

  /**
   * Returns the stored category response, or null if the table is empty or the query throws
   * SQLiteException.
   */
  public String getCatagory() {
    String response = null;
    Cursor cursor = null;
    mSqLiteDatabase = this.getWritableDatabase();
    try {
      String query = "Select * from " + TABLE_CATEGORY;
      cursor = mSqLiteDatabase.rawQuery(query, null);
      if (cursor != null && cursor.moveToFirst()) {
        response = cursor.getString(cursor.getColumnIndex(RESPONSE));
      }
    } catch (SQLiteException exp) {
      exp.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (mSqLiteDatabase != null) {
        mSqLiteDatabase.close();
      }
    }
    return response;
  }

  /**
   * Adds one duration entry for a song. It returns -1 when the song already has exactly maxStore
   * entries, and 0 when the same formatted duration is already stored. Otherwise it returns the
   * new row id, or 0 on SQLiteException. maxStore must parse as an int; a non-numeric value throws
   * NumberFormatException, which the SQLiteException handler does not catch.
   */
  public long insertRecords(double duration, String songFormatedDuration, String songname, String maxStore) {
    long row = 0;
    mSqLiteDatabase = this.getWritableDatabase();
    mSqLiteDatabase.beginTransaction();
    try {
      String query1 = "Select * from " + TABLE_REVISE_FOR_SONG + " where " + SONGNAME + " = ?";
      Cursor cursor1 = mSqLiteDatabase.rawQuery(query1, new String[]{String.valueOf(songname)});
      NativeUtils.printLog("rev", "get No of records for this store " + cursor1.getCount());
      // Example: with maxStore "5" and five stored rows for this song, the count equals 5 and -1
      // is returned before the duplicate check.
      int max_Store = Integer.valueOf(maxStore);
      // -1 signals that the per-song limit has been reached
      if (cursor1.getCount() == max_Store) {
        // Marking success before the early return lets the finally block commit cleanly; nothing
        // has been written at this point.
        mSqLiteDatabase.setTransactionSuccessful();
        cursor1.close();
        return -1;
      }
      String query = "Select * from " + TABLE_REVISE_FOR_SONG + " where " + SONGNAME + " = ? AND " + SONG_FORMATTED_DURATION + " = ?";
      Cursor cursor = mSqLiteDatabase.rawQuery(query, new String[]{String.valueOf(songname), String.valueOf(songFormatedDuration)});
      NativeUtils.printLog("rev", "get DB count " + cursor.getCount());
      // The duplicate check uses the formatted text, not the numeric duration, so two entries with
      // equal text count as duplicates even if their REAL values differ.
      if (cursor.getCount() == 0) {
        ContentValues values = new ContentValues();
        values.put(SONGNAME, songname);
        values.put(SONG_DURATION, duration);
        values.put(SONG_FORMATTED_DURATION, songFormatedDuration);
        // insert row
        row = mSqLiteDatabase.insert(TABLE_REVISE_FOR_SONG, null, values);
      } else {
        cursor.close();
        cursor1.close();
        // This return skips setTransactionSuccessful, so the finally block rolls back the
        // transaction; nothing was written on this path.
        return 0;
      }
      mSqLiteDatabase.setTransactionSuccessful();
      if (cursor != null) {
        cursor.close();
      }
      if (cursor1 != null) {
        cursor1.close();
      }
    } catch (SQLiteException exp) {
      exp.printStackTrace();
      NativeUtils.printLog("rev", "error insert at DB " + exp.getMessage());
    } finally {
      NativeUtils.printLog("rev", " DB FINALLY ");
      // The finally block also runs on both early returns, so the transaction is always ended and
      // the connection closed.
      mSqLiteDatabase.endTransaction();
      mSqLiteDatabase.close();
    }
    return row;
  }

  /**
   * Returns the numeric SONG_DURATION values for a song as strings, sorted ascending by the REAL
   * column. It returns an empty list when the song has no rows and null only after a
   * SQLiteException.
   */
  public ArrayList<String> getDurations(String song_name) {
    Cursor cursor = null;
    mSqLiteDatabase = this.getWritableDatabase();
    try {
      ArrayList<String> durations = new ArrayList<>();
      String query = "Select * from " + TABLE_REVISE_FOR_SONG + " where " + SONGNAME + " = ? ORDER BY "+SONG_DURATION;
      cursor = mSqLiteDatabase.rawQuery(query, new String[]{String.valueOf(song_name)});
      if (cursor != null && cursor.moveToFirst()) {
        do {
          durations.add(cursor.getString(cursor.getColumnIndex(SONG_DURATION)));
        } while (cursor.moveToNext());
      }
      // Returning inside try still runs the finally block, so the cursor and connection are closed
      // before the list reaches the caller.
      return durations;
    } catch (SQLiteException exp) {
      exp.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (mSqLiteDatabase != null) {
        mSqLiteDatabase.close();
      }
    }
    return null;
  }

  /**
   * Deletes one entry matching the song name and formatted duration, and returns the deleted-row
   * count. The result is 0 when nothing matches or a SQLiteException occurs. Unlike the insert
   * methods, this runs without an explicit transaction.
   */
  public long delteDurations(String song_name, String song_duration) {
    long rowId = 0;
    Cursor cursor = null;
    mSqLiteDatabase = this.getWritableDatabase();
    try {
      int res = 0;
      String query = "Select * from " + TABLE_REVISE_FOR_SONG + " where " + SONGNAME + " = ? AND " + SONG_FORMATTED_DURATION + " = ?";
      cursor = mSqLiteDatabase.rawQuery(query, new String[]{String.valueOf(song_name), String.valueOf(song_duration)});
      if (cursor != null && cursor.moveToFirst()) {
        // The loop keeps overwriting res, so if several rows match, only the id of the last row
        // the cursor visits is deleted.
        do {
          res = cursor.getInt(cursor.getColumnIndex(KEY_ID));
        } while (cursor.moveToNext());
      }
      NativeUtils.printLog("rev", "delete " + res);
      // res stays 0 when no row matched; row ids start at 1, so 0 safely means there is nothing to
      // delete.
      if (res != 0) {
        //delete the row
        rowId = mSqLiteDatabase.delete(TABLE_REVISE_FOR_SONG, KEY_ID + " = ?", new String[]{String.valueOf(res)});
      }
    } catch (SQLiteException exp) {
      exp.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (mSqLiteDatabase != null) {
        mSqLiteDatabase.close();
      }
    }
    return rowId;
  }
}

/*
 * Keeps at most one user record in a local SQLite database. insertUser empties the table before
 * inserting. getUser reads only the first row, so it returns the last saved user, or null when
 * none is stored.
 */
package com.lorlatia.yathegame.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorlatia.yathegame.Classes;

import java.io.IOException;

public class DataBaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "yathegame.db";
    private Classes classes = new Classes();

    public DataBaseHelper(Context context) throws IOException {
        // The schema is at version 1 and onUpgrade is empty. onCreate runs only when the database
        // file is first created, so a schema change needs a higher version and real upgrade steps.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user (userfullname TEXT, usermail TEXT, usertoken TEXT, useravatar TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void opendatabase() {
        getWritableDatabase();
    }

    public void closeDatabase() {
        close();
    }

    public Classes.User getUser() {
        // Passing null for the columns selects all of them. Indexes 0 to 3 therefore follow the
        // CREATE TABLE order: fullname, mail, token, avatar.
        Cursor cursor = getReadableDatabase().query("user", null, null, null, null, null, null);
        Classes.User user = null;
        if (cursor.moveToFirst()) {
            user = classes.new User(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
        }
        cursor.close();
        return user;
    }

    public void insertUser(Classes.User user) {
        // Clearing the table first keeps a single row, so getUser's first-row read always finds
        // the user saved most recently.
        deleteUser();
        ContentValues values = new ContentValues();
        values.put("userfullname", user.getUserfullname());
        values.put("usermail", user.getUsermail());
        values.put("usertoken", user.getUsertoken());
        values.put("useravatar", user.getUseravatar());
        getWritableDatabase().insert("user", null, values);
    }

    public void deleteUser() {
        getWritableDatabase().delete("user", null, null);
    }
}

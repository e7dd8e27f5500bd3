/*
 * Opens AWSLanguageString.db at version 2 through SQLiteAssetHelper, the same file name and
 * version that AppDatabase gives Room.
 */
package com.welletix.provider.database_handler;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DatabaseOpenHelper extends SQLiteAssetHelper {

private static final String DATABASE_NAME = "AWSLanguageString.db";
private static final int DATABASE_VERSION = 2;

    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
}

package com.welletix.provider.database_handler;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

/**
 * Reads the same database file as AppDatabase through SQLiteAssetHelper, outside Room.
 */
public class DatabaseAccess {
    private SQLiteAssetHelper openHelper;
    private SQLiteDatabase db;
    private static DatabaseAccess instance;

    Cursor cursor = null;


    /**
     * Private constructor to avoid object creation from outside classes.
     *
     * @param context
     */
    private DatabaseAccess(Context context) {
        this.openHelper = new DatabaseOpenHelper(context);
    }

    /**
     * Return a singleton instance of DatabaseAccess.
     *
     * @param context the Context
     * @return the instance of DatabaseAccess
     */
    public static DatabaseAccess getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseAccess(context);
        }
        return instance;
    }

    /**
     * open() must be called before getWord, otherwise db is null there.
     */
    public void open() {
        this.db = openHelper.getWritableDatabase();
    }

    public void close() {
        if (db != null) {
            this.db.close();
        }
    }

    /**
     * Looks up the translation of an English word.
     *
     * @param languageWord   the English word
     * @param languageFormat "es" for Spanish or "sv" for Swedish
     * @return the first non-empty translation, or an empty string
     */

    public String getWord(String languageWord, String languageFormat) {

        // Any code other than "es" or "sv" leaves cursor unset, or on the last, closed one, and a
        // first such call throws on null.
        StringBuffer buffer = new StringBuffer();
        if (languageFormat.equals("es")) {
            cursor = db.rawQuery("SELECT spanish FROM LanguageEntity where english = ?", new String[]{languageWord});
        } else if (languageFormat.equals("sv")) {
            cursor = db.rawQuery("SELECT swedish FROM LanguageEntity where english = ?", new String[]{languageWord});
        }


        // Rows are scanned until the first non-null, non-empty translation; with none the result
        // is an empty string.
        while (cursor.moveToNext()) {
            String word = cursor.getString(0);


            if (word != null && !word.isEmpty()) {
                buffer.append(word);
                break;
            }

        }
        cursor.close();

        return buffer.toString();

    }
}

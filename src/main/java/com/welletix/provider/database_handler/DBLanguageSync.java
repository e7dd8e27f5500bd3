/*
 * Static pass-throughs that take an AppDatabase and forward each call to its languageDAO, so every
 * query runs on the caller's thread.
 */
package com.welletix.provider.database_handler;

import android.util.Log;

import java.util.List;

public class DBLanguageSync {

    public static void insertData(AppDatabase appDatabase,LanguageEntity language) {

        appDatabase.languageDAO().insert(language);

    }

    public static void updateData(AppDatabase appDatabase,LanguageEntity language) {
        appDatabase.languageDAO().update(language);
    }

    public static List<LanguageEntity> fetchData(AppDatabase appDatabase) {
        List<LanguageEntity> allData = appDatabase.languageDAO().fetchAllData();
        // fetchAllData returns a list even for an empty table, so an empty table logs a count of
        // 0.
        Log.d("DatabaseData", "Rows Count: " + allData.size());
        return allData;
    }

    public static LanguageEntity fetchDataAt(AppDatabase appDatabase,String word){
        return appDatabase.languageDAO().fetchWordAt(word);
    }
}

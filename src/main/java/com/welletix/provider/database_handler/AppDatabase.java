package com.welletix.provider.database_handler;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Version 2 matches the migration target below and the asset helper's version, so a schema change
 * must bump both together with a new migration.
 */
@Database(entities = {LanguageEntity.class}, version = 2, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    abstract DAOLanguage languageDAO();

    private static final String DATABASE_NAME = "AWSLanguageString.db";

    private static AppDatabase INSTANCE;



    // Lazily creates one shared Room instance; the null check is not synchronized, so two threads
    // racing here can each build one.
    public static AppDatabase getAppDatabase(Context context) {

        Log.e("AppDatabase Instance ","called");

        if (INSTANCE == null) {


            //building the instance of the database and allowing queries on main thread acc. to the name,
            INSTANCE = Room.databaseBuilder(context, AppDatabase.class, DATABASE_NAME)
                    .addMigrations(MIGRATION_1_2)
                    .allowMainThreadQueries()
                    .build();



        }

        return INSTANCE;
    }

    //this is used for destroying the database instance for re-creation if needed.
    public static void destroyInstance() {
        Log.e("Destroy Instance", "called");
        // The open database is closed; the next getAppDatabase call builds a new one.
        if (INSTANCE != null) INSTANCE.close();
        INSTANCE = null;
    }


    private static final Migration MIGRATION_1_2 = new Migration(1,2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            // adds the swedish column to the LanguageEntity table.


            try {
                // A SQLiteException here, such as when the column already exists, is printed and
                // swallowed so the migration still completes.
                database.execSQL("ALTER TABLE 'LanguageEntity' ADD COLUMN 'swedish' TEXT DEFAULT null");
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    };

}

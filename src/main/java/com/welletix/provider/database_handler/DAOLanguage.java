/*
 * Declares the Room queries for the LanguageEntity table, which DAOLanguage_Impl implements with
 * matching SQL.
 */
package com.welletix.provider.database_handler;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface DAOLanguage {

    /**
     * ABORT makes a constraint clash throw and undoes that statement.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insert(LanguageEntity language);

    @Update(onConflict = OnConflictStrategy.ABORT)
    void update(LanguageEntity language);

    @Query("Select * from LanguageEntity")
    List<LanguageEntity> fetchAllData();

    /**
     * Returns the first matching row, or null when there is none.
     */
    @Query("select * from LanguageEntity where english =:mEnglishWord")
    LanguageEntity fetchWordAt(String mEnglishWord);
}

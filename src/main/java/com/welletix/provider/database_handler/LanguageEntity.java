package com.welletix.provider.database_handler;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class LanguageEntity {

    /**
     * Left at 0 for new rows; the insert maps 0 to NULL so SQLite picks the id.
     */
    @PrimaryKey(autoGenerate = true)
    private int row_id;

    public int getRow_id() {
        return row_id;
    }

    public void setRow_id(int row_id) {
        this.row_id = row_id;
    }

    /**
     * The "" defaults last only until the constructor, which stores whatever it is passed,
     * including null.
     */
    private String english = "";
    private String spanish = "";
    private String swedish = "";

    public LanguageEntity(String english, String spanish,String swedish) {

        setSpanish(spanish);
        setEnglish(english);
        setSwedish(swedish);
    }

    public String getEnglish() {
        return english;
    }

    public void setEnglish(String english) {
        this.english = english;
    }

    public String getSpanish() {
        return spanish;
    }

    public void setSpanish(String spanish) {
        this.spanish = spanish;

    }

    public String getSwedish() {
        return swedish;
    }

    public void setSwedish(String swedish) {
        this.swedish = swedish;
    }

}

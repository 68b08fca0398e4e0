/*
 * Singleton holding SQL text: getInstance lazily creates the single instance, and QueryGetEmail
 * returns a parameterized lookup of Email_Model rows by email.
 */
package com.dd.catablackcardriver.database;

public class SqlQueries {

    private static SqlQueries mInstance;

    public static SqlQueries getInstance() {
        if (mInstance == null)
            mInstance = new SqlQueries();
        return mInstance;
    }

    private SqlQueries() {

    }
    public String QueryGetEmail() {
        return "Select * from Email_Model where email = ?";
    }

}

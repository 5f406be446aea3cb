/*
 * Opens gfpb.db at version 1; onCreate runs once, when the database does not exist yet, and
 * creates the three tables.
 */
package com.telvinex.gfpb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own database: licence acceptances, stored logins and the auto-login switch.
 */
public class SQLObj extends SQLiteOpenHelper {
    private static final String DB_NAME = "gfpb.db";
    private static final int DB_VERSION = 1;

    public SQLObj(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table licenseread (_ID integer primary key autoincrement, _G_Game text, _Logtime text)");
        db.execSQL("create table game_login (G_SID integer, G_ACC text, G_AcceptToken text, G_GameId text, G_AccWay integer, "
                + "G_Game text, G_PWD text, UserPic text, G_ThirdPartyId text, Logtime text)");
        // The game name is the key, so each game has at most one auto-login row; game_login has no
        // key and can hold several rows for one account.
        db.execSQL("create table auto_login (_G_Game text primary key, _AutoLogin integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

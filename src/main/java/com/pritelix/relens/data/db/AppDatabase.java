package com.pritelix.relens.data.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.pritelix.relens.data.model.User;

/**
 * 应用数据库单例
 */
@Database(entities = {User.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "relens.db";

    private static volatile AppDatabase instance;

    public abstract UserDao userDao();

    /**
     * 获取数据库实例
     * Built with the application context, so an Activity passed in is not retained. Queries must
     * run off the main thread.
     */
    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return instance;
    }
}

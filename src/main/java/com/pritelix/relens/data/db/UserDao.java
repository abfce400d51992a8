package com.pritelix.relens.data.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.pritelix.relens.data.model.User;

/**
 * 用户数据访问接口
 */
@Dao
public interface UserDao {
    /**
     * 同步获取当前用户，必须在后台线程调用
     * @return 当前用户，未登录时为null
     */
    @Query("SELECT * FROM users LIMIT 1")
    User getCurrentUser();

    /**
     * The LiveData has no value until its first query has run, and then emits the user or null
     * after every change to the table.
     */
    @Query("SELECT * FROM users LIMIT 1")
    LiveData<User> getLoggedInUser();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(User user);

    /**
     * 删除已保存的用户（表中最多只有一个）
     */
    @Query("DELETE FROM users")
    void deleteAll();
}

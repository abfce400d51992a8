package com.pritelix.relens.data.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * 当前登录用户（Room实体）
 * The table holds at most one row: the repository replaces it on login and clears it on logout.
 */
@Entity(tableName = "users")
public class User {
    /**
     * The server's numeric id kept as decimal text; callers parse it back with Integer.parseInt.
     */
    @PrimaryKey
    @NonNull
    private final String userId;
    private final String email;
    private final String username;
    /**
     * Null for a user built from a register answer, which carries no token.
     */
    private final String token;

    public User(@NonNull String userId, String email, String username, String token) {
        this.userId = userId;
        this.email = email;
        this.username = username;
        this.token = token;
    }

    @NonNull
    public String getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }
}

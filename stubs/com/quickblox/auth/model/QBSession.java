// Stand-in for QuickBlox's QBSession: the user id of a session (null for an application session).
package com.quickblox.auth.model;

public class QBSession {
    private final Integer userId;

    public QBSession(Integer userId) { this.userId = userId; }

    public Integer getUserId() { return userId; }
}

// Stand-in for QuickBlox's QBCustomObject: a record of a class, with its fields, owner and dates.
package com.quickblox.customobjects.model;

import java.util.Date;
import java.util.HashMap;

public class QBCustomObject {
    private String className;
    private String customObjectId;
    private HashMap<String, Object> fields = new HashMap<>();
    private Integer userId;
    private String parentId;
    private Date createdAt;
    private Date updatedAt;

    public QBCustomObject() {}

    public QBCustomObject(String className) { this.className = className; }

    public QBCustomObject(String className, String customObjectId) {
        this.className = className;
        this.customObjectId = customObjectId;
    }

    public HashMap<String, Object> getFields() { return fields; }

    public void setFields(HashMap<String, Object> fields) { this.fields = fields; }

    public void putString(String field, String value) { fields.put(field, value); }

    public String getClassName() { return className; }

    public void setClassName(String className) { this.className = className; }

    public String getCustomObjectId() { return customObjectId; }

    public void setCustomObjectId(String customObjectId) { this.customObjectId = customObjectId; }

    public Integer getUserId() { return userId; }

    public void setUserId(Integer userId) { this.userId = userId; }

    /**
     * Nothing in this stub sets parentId, so this always gives null here, while QuickBlox gives
     * the parent id held by the server.
     */
    public String getParentId() { return parentId; }

    public Date getCreatedAt() { return createdAt; }

    public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }

    public Date getUpdatedAt() { return updatedAt; }

    public void setUpdatedAt(Date updatedAt) { this.updatedAt = updatedAt; }

    @Override
    public String toString() {
        return "QBCustomObject{className=" + className + ", id=" + customObjectId + ", userId=" + userId + ", fields=" + fields + "}";
    }
}

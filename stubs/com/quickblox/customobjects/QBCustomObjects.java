// Stand-in for QuickBlox's QBCustomObjects: custom object calls on the in-memory server
// (com.quickblox.QBServer), answering on the main looper.
package com.quickblox.customobjects;

import com.quickblox.QBServer;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.request.QBRequestUpdateBuilder;
import com.quickblox.customobjects.model.QBCustomObject;

import java.util.ArrayList;

public class QBCustomObjects {
    public static void getObjects(String className, QBRequestGetBuilder builder, QBEntityCallback<ArrayList<QBCustomObject>> callback) {
        ArrayList<QBCustomObject> found = QBServer.query(className, builder != null ? builder : new QBRequestGetBuilder());
        if (found == null) QBServer.fail(callback, "Connection failed");
        else QBServer.answer(callback, found);
    }

    public static void getObject(QBCustomObject object, QBEntityCallback<QBCustomObject> callback) {
        reply(QBServer.fetch(object.getClassName(), object.getCustomObjectId()), callback);
    }

    public static void createObject(QBCustomObject object, QBEntityCallback<QBCustomObject> callback) {
        if (object.getClassName() == null) QBServer.fail(callback, "Class name is required");
        else QBServer.answer(callback, QBServer.create(object));
    }

    public static void updateObject(QBCustomObject object, QBEntityCallback<QBCustomObject> callback) {
        updateObject(object, new QBRequestUpdateBuilder(), callback);
    }

    public static void updateObject(QBCustomObject object, QBRequestUpdateBuilder builder, QBEntityCallback<QBCustomObject> callback) {
        reply(QBServer.update(object, builder.pushes), callback);
    }

    private static void reply(QBCustomObject found, QBEntityCallback<QBCustomObject> callback) {
        if (found == null) QBServer.fail(callback, "Entity you are looking for was not found.");
        else QBServer.answer(callback, found);
    }
}

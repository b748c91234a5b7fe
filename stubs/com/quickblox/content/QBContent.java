// Stand-in for QuickBlox's QBContent: downloads stored content from the in-memory server
// (com.quickblox.QBServer.putContent) as a ByteArrayInputStream, on the main looper.
package com.quickblox.content;

import com.quickblox.QBServer;
import com.quickblox.core.QBEntityCallback;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class QBContent {
    public static void downloadFile(String uid, QBEntityCallback<InputStream> callback) {
        byte[] data = uid == null ? null : QBServer.content(uid);
        if (data == null) QBServer.fail(callback, "File not found");
        else QBServer.answer(callback, new ByteArrayInputStream(data));
    }
}

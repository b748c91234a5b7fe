// Stand-in for QuickBlox's QBEntityCallback: the answer of an asynchronous call.
package com.quickblox.core;

import android.os.Bundle;

import java.util.List;

public interface QBEntityCallback<T> {
    void onSuccess(T result, Bundle params);

    void onSuccess();

    void onError(List<String> errors);
}

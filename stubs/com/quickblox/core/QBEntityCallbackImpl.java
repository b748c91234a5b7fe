// Stand-in for QuickBlox's QBEntityCallbackImpl: a callback whose methods do nothing.
package com.quickblox.core;

import android.os.Bundle;

import java.util.List;

public class QBEntityCallbackImpl<T> implements QBEntityCallback<T> {
    @Override
    public void onSuccess(T result, Bundle params) {}

    @Override
    public void onSuccess() {}

    @Override
    public void onError(List<String> errors) {}
}

/*
 * Callback receiving driver state once it has been retrieved.
 */
package com.galnenix.ttappdriver.operations;

import com.galnenix.ttappdriver.objects.DriverInfo;

public interface StateInfoListener {
    public void onStateRetrieved (DriverInfo driveInfo);
}

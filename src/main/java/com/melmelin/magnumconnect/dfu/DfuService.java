/*
 * Runs the library DFU upload and makes its notification target the base Activity class.
 */
package com.melmelin.magnumconnect.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return Activity.class;
    }
}

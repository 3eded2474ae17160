/*
 * Subclass that only overrides binding. Returning null from onBind refuses every bind request, so
 * the service can be used only by starting it.
 */
package com.calviria.sociomall.services;

import android.content.Intent;
import android.os.IBinder;

/**
 * Started (not bound) download service, kept running by SocioMallHome; the downloading itself is
 * inherited from {@link ApplicationDownloadService}.
 */
public class UpdateDownloadService extends ApplicationDownloadService {

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}

/*
 * Exposes the download service to bound clients: onBind returns one binder whose getService hands
 * back this service instance, so callers can invoke add directly.
 */
package com.calviria.sociomall.services;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bindable download service; clients get the service instance through {@link MyBinder}.
 */
public class ReportingDownloadService extends ApplicationDownloadService {

    private final transient IBinder binder = new MyBinder();

    @Override
    public IBinder onBind(final Intent intent) {
       return binder;
    }

	public class MyBinder extends Binder {
		public ReportingDownloadService getService(){
			return ReportingDownloadService.this;
		}
	}

}

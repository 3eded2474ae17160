/*
 * Offers the user an update of the app's own package: onCreate looks up the Application record for
 * that package, and the positive button either installs an already downloaded APK or starts its
 * download through ReportingDownloadService. The button label follows the download state, read at
 * creation from the APK file on disk and from DownloadPrefUtil, and later from DOWNLOAD_ENDED and
 * DOWNLOAD_ERROR broadcasts caught by two receivers registered on the calling activity. Dismissing
 * the dialog unregisters both receivers and unbinds the service connection if a click created one.
 * socioMallApp must be set by onCreate before onClick or either receiver runs, since all of them
 * read its id.
 */
package com.calviria.sociomall.ui.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.services.ApplicationDownloadService;
import com.calviria.sociomall.services.ReportingDownloadService;
import com.calviria.sociomall.utils.data.DownloadPrefUtil;
import com.calviria.sociomall.utils.parsers.DataFetcher;

import java.io.File;

public class UpdateSocioMallDialog extends Dialog implements View.OnClickListener {

    private TextView       popupText;
    private Button         positiveButton;
    private Button         negativeButton;
    private Activity       callingActivity;
    private String         installUri;
    private DownloadPrefUtil downloadPrefs;
    /**
     * Stays null when the lookup in onCreate fails; that path dismisses the dialog before any
     * listener or receiver is attached.
     */
    private Application    socioMallApp         =null;

    public UpdateSocioMallDialog(final Activity context) {
        super(context);
        callingActivity=context;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView; the platform rejects a
        // feature request once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_layout);

         // Any failure, including an empty result list, dismisses before the receivers are
         // registered. The dismiss listener is not set yet at that point, so nothing is
         // unregistered. show() is still running onCreate here and would ignore a dismiss, so it
         // is posted to run once the dialog shows.
         try{
             socioMallApp=DataFetcher.getInstance().getAppForPackage(getContext(), getContext().getString(R.string.package_socio_mall)).get(0);
         }catch(final Exception e){
             e.printStackTrace();
             new Handler().post(new Runnable() {
                 @Override
                 public void run() {
                     dismiss();
                 }
             });
             return;
        }

        callingActivity.registerReceiver(downloadEndedReceiver, new IntentFilter("com.calviria.sociomall.DOWNLOAD_ENDED"));
        callingActivity.registerReceiver(downloadErrorReceiver, new IntentFilter("com.calviria.sociomall.DOWNLOAD_ERROR"));

        // Both receiver fields are final and initialized, so their null checks always pass and
        // both are unregistered; downloadConnector is non-null only after a positive click, so a
        // dialog dismissed without a download unbinds nothing.
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                if(downloadEndedReceiver!=null)
                    callingActivity.unregisterReceiver(downloadEndedReceiver);

                if(downloadErrorReceiver!=null)
                    callingActivity.unregisterReceiver(downloadErrorReceiver);

                if(downloadConnector!=null)
                    callingActivity.unbindService(downloadConnector);
            }
        });

        popupText = (TextView) findViewById(R.id.popup_text);
        popupText.setText(R.string.sociomall_commercial);
        positiveButton = (Button) findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(this);

        // The downloaded APK is looked up in the app's private files directory under its id, for
        // example id 42 gives 42.apk; onClick builds the same name.
        final File file = callingActivity.getFileStreamPath(String.valueOf(socioMallApp.getId())+".apk");

        if(file.exists()){
            positiveButton.setText(R.string.download_ready_install);
            positiveButton.setEnabled(true);
        }else{
              //check if this app is downloading
              downloadPrefs=new DownloadPrefUtil(callingActivity);
              final int isDownloading=downloadPrefs.getDownloadingApp(String.valueOf(socioMallApp.getId()));

              // Only the value 1 counts as a running download; any other value offers the update
              // again.
              if(isDownloading==1){
                  positiveButton.setText(R.string.downloading);
                  positiveButton.setEnabled(false);
              }else{
                  positiveButton.setText(R.string.update);
                  positiveButton.setEnabled(true);
              }
        }

        negativeButton = (Button) findViewById(R.id.negative_button);
        negativeButton.setText(R.string.dismiss);
        negativeButton.setOnClickListener(this);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Consuming every key-up without calling super keeps Dialog's own key handling, such as
        // cancelling on Back, from running.
        return true;
    }

    @Override
    public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
        return true;
    }

    @Override
    public void onClick(final View v) {

        switch (v.getId()) {
            case R.id.positive_button:
                final File apkFile=callingActivity.getFileStreamPath(String.valueOf(socioMallApp.getId())+".apk");

                if(apkFile.exists()){
                    // The file Uri goes to the package installer through an ACTION_VIEW intent
                    // with the APK MIME type; the early return leaves the button label as it is.
                    installUri=Uri.fromFile(apkFile).toString();
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(installUri), "application/vnd.android.package-archive");
                    callingActivity.startActivity(intent);
                    return;
                }

                // Three cases: with nothing bound yet, the service is bound and the connector
                // queues the download; a connected service queues it directly; a bind still
                // waiting for its connection queues nothing more, since the pending
                // onServiceConnected will add it.
                if(downloadService==null&&downloadConnector==null){
                    //first bind
                    final Intent downloadIntent=new Intent(getContext(), ReportingDownloadService.class);
                    // The app id is passed as both the app id and the version id.
                    downloadConnector=new MyDownloadConnector(socioMallApp.getId(),socioMallApp.getId(),socioMallApp.getName(),socioMallApp.isPaid());
                    getContext().bindService(downloadIntent, downloadConnector, Context.BIND_AUTO_CREATE);

                }else if(downloadService != null){
                    downloadService.add(socioMallApp.getId(),socioMallApp.getId(),socioMallApp.getName(),socioMallApp.isPaid(),ApplicationDownloadService.DownloadingItem.APP);
                }

                // The button is disabled after either path so repeated taps do not queue the
                // download again; the receivers re-enable it.
                positiveButton.setText(R.string.downloading);
                positiveButton.setEnabled(false);
                break;
            case R.id.negative_button:
                // Declining finishes the calling activity, not just the dialog.
                callingActivity.finish();
                break;
            default:
                break;
        }

    }

    private transient ReportingDownloadService downloadService;
    private MyDownloadConnector                downloadConnector;

    public  class MyDownloadConnector implements ServiceConnection{

			private final long appId;
			private final String appName;
			private final boolean isPaid;
			private final long versionId;
			
			/**
			 * Holds the download arguments from bind time, since the service can only be reached
			 * once the binder arrives.
			 */
			MyDownloadConnector(final long appId, final long versionId, final String appName, final boolean isPaid){
				super();
				this.appId=appId;
				this.versionId=versionId;
				this.appName=appName;
				this.isPaid=isPaid;
			}
			
			@Override
			public void onServiceConnected(final ComponentName className, final IBinder service) {
				// The bound service must return a ReportingDownloadService.MyBinder, or this cast
				// fails.
				downloadService =((ReportingDownloadService.MyBinder)service).getService();
				downloadService.add(appId,versionId,appName,isPaid,ApplicationDownloadService.DownloadingItem.APP);
			}

			@Override
			public void onServiceDisconnected(final ComponentName className) {
				
			}
    }

    private final BroadcastReceiver downloadEndedReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

        	ApplicationDownloadService.DownloadingItem item=null;
        	final Bundle extras=intent.getExtras();
        	
        	if(extras!=null)
        		item=(ApplicationDownloadService.DownloadingItem)extras.get("item");
        	
        	final long appId=intent.getLongExtra("appId", -1L);
        
        	// The end broadcast can come from any download, so the button changes only when the
        	// item type is APP and the id matches; missing extras leave item null, so such an
        	// intent never matches.
        	if(item==ApplicationDownloadService.DownloadingItem.APP&&appId==socioMallApp.getId()){
	            positiveButton.setText(R.string.download_ready_install);
	            positiveButton.setEnabled(true);
        	}
        }
    };
    
    private final BroadcastReceiver downloadErrorReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // No item or id check is made here, so an error broadcast from any download resets the
            // button to offer the update again.
            positiveButton.setText(R.string.update);
            positiveButton.setEnabled(true);
        }
    };

}

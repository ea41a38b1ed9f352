package org.zaldetia.alertclient.android.activity.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.zaldetia.alertclient.R;
import org.zaldetia.alertclient.android.AlertClientService;
import org.zaldetia.alertclient.android.screen.support.ISubmitLogFiles;
import org.zaldetia.alertclient.android.screen.support.ISubmitLogFilesUi;

/**
 * Lets the user add a message and then submit or cancel the log upload. Both actions go through
 * the client helper obtained from the bound service.
 */
public class SubmitLogFilesActivity extends AppCompatActivity implements ISubmitLogFilesUi {

    private TextView textMessage;
    private Button btnSubmit;
    private Button btnCancel;

    private AlertClientService serviceRef;
    private ISubmitLogFiles submitLogFiles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submit_log_files_screen);

        textMessage = (TextView) findViewById(R.id.viewSubmitLogFilesMessage);
        btnSubmit = (Button) findViewById(R.id.buttonSubmit);
        btnCancel = (Button) findViewById(R.id.buttonCancel);

        // Clicks do nothing until the service connection has supplied submitLogFiles, so the
        // screen stays open if the service is not bound yet.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (submitLogFiles != null) {
                    submitLogFiles.submitLogFiles(textMessage.getText().toString());
                    // getActivity() returns this activity. The screen closes only after the text
                    // has been handed to the helper.
                    getActivity().finish();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (submitLogFiles != null) {
                    submitLogFiles.cancelled();
                    getActivity().finish();
                }
            }
        });

        // Now bind to the service
        bindToService();
    }

    private SubmitLogFilesActivity getActivity() {
        return this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbind from the background service
        unbindService(mConnection);
    }

    @Override
    protected void onStop() {
        // Whenever the screen stops while a helper is known, cancelled() is reported, regardless
        // of how the user left.
        if (submitLogFiles != null) {
            submitLogFiles.cancelled();
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            serviceRef = ((AlertClientService.AlertClientBinder) service).getService();

            // If the service has no client helper yet, submitLogFiles stays null and both buttons
            // remain inert.
            if ((serviceRef != null) && (serviceRef.getAndroidClientHelper() != null)) {
                submitLogFiles = serviceRef.getAndroidClientHelper();
            }
        }

        // Only serviceRef is cleared here; submitLogFiles keeps the helper from the lost
        // connection.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            serviceRef = null;
        }
    };

    private void bindToService() {
        // Bind to the background service, creating it if it is not running yet
        Intent serviceIntent = new Intent(this, AlertClientService.class);

        // BIND_AUTO_CREATE starts the service if it is not running. The matching unbind is in
        // onDestroy.
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

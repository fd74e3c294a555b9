/*
 * Edits one stored server entry. It loads the row whose _id matches the "id" intent extra from
 * DBManager into the form. It saves the entry with update or insert, or deletes it, then restarts
 * the app. An entry marked active is saved only after a background HTTP request finds a marker
 * line in the server's page. A QR scan can fill the form: the scan button builds cameraSource and
 * installs a barcode processor, then startCamera shows the overlay and starts the camera once
 * permission and the preview surface exist. The listeners share id, isNew, db, cameraSource and
 * barcodeDetector, all set up in onCreate.
 */
package com.dorbevan.go1984mobileclient;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Each button gets its own anonymous listener in onCreate, so the activity-level onClick below is
 * not what the update, delete, scan or cancel buttons call.
 */
public class ServerEdit extends AppCompatActivity implements View.OnClickListener {
    private final static String TAG = "ServerEdit";

    private EditText commentText;
    private EditText hostText;
    private EditText portText;
    private EditText usernameText;
    private EditText passwordText;
    private ToggleButton sslValue;
    private ToggleButton isActiveValue;
    private Button updateBtn;
    private Button deleteBtn;
    private Button scanQRBtn;
    private Button cancelBtn;
    /**
     * Row key of the entry being edited. It comes from the intent extra "id", or is a fresh random
     * UUID string when no extra was passed.
     */
    private String id;
    private SimpleCursorAdapter adapter;
    private BarcodeDetector barcodeDetector;
    private SurfaceView cameraView;
    private CameraSource cameraSource;
    private RelativeLayout QRLayout;
    private LinearLayout MainLayout;
    private TextView versionText;

    /**
     * Set only when no id was passed in. Both save paths use it to choose db.insert over
     * db.update, so a new entry is inserted once and later edits update it.
     */
    boolean isNew=false;

    final String[] from = new String[] {
            "comment",
            "host",
            "port",
            "username",
            "password",
            "isActive",
            "ssl",
            "row" };
    final int[] to = new int[] {
            R.id.comment,            R.id.host,            R.id.port,            R.id.username,            R.id.username,            R.id.password,            R.id.ssl,            R.id.isActive };

    /**
     * True when the device reports either the leanback or the television feature. onCreate uses it
     * to strip camera and delete controls and to label the version text.
     */
    private boolean isDirectToTV()
    {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK) || getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setTitle("Server Edit");

        setContentView(R.layout.server_edit);
        // Runs before any request is made, so HTTPS connections the check task opens later use the
        // socket factory installed here.
        useDefaultTrustManagers();
        commentText =  findViewById(R.id.comment);
        hostText =  findViewById(R.id.host);
        portText =  findViewById(R.id.port);
        usernameText =  findViewById(R.id.username);
        passwordText =  findViewById(R.id.password);
        sslValue =  findViewById(R.id.ssl);
        isActiveValue =  findViewById(R.id.isActive);
        updateBtn = findViewById(R.id.btn_update);
        deleteBtn = findViewById(R.id.btn_delete);
        scanQRBtn = findViewById(R.id.btn_scanQR);
        cancelBtn = findViewById(R.id.btn_cancel);
        cameraView = findViewById(R.id.camera_view);
        QRLayout = findViewById(R.id.QRLayout);
        MainLayout = findViewById(R.id.mainLayout);
        versionText = findViewById(R.id.versionText);


        // The QR overlay starts hidden. Only the scan button and startCamera make it visible.
        QRLayout.setVisibility(View.INVISIBLE);

        id = getIntent().getStringExtra("id");
// Daten aus der Datenbank holen und füllen
        if ((id ==null)) {
            // A missing id means a new entry, and a new entry has no stored row, so delete is
            // disabled.
            id = UUID.randomUUID().toString();
            isNew = true;
            deleteBtn.setEnabled(false);
        }
        else
        {
            deleteBtn.setEnabled(true);
        }
        // Funktionen des TV anpassen, QR Code unnütz
        if (isDirectToTV())
        {
            // Remove QR SCAN Button, no Camera
            ViewGroup parent=(ViewGroup)scanQRBtn.getParent();
            if(parent != null)
            {
                parent.removeView(scanQRBtn);
            }
            // Remove DeleteButton
            parent=(ViewGroup)deleteBtn.getParent();
            if(parent != null)
            {
                parent.removeView(deleteBtn);
            }
            // Make Restart invisible
            isActiveValue.setAlpha(0);
            isActiveValue.setFocusable(false);
        }

        // The label is built as "Version " plus the package versionName plus " (TV)" or "
        // (Mobile)". The app's own package should always be found, so that checked exception is
        // turned into an unchecked one.
        try {
            PackageManager manager = getApplicationContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getApplicationContext().getPackageName(), 0);
            String version=info.versionName;
            versionText.setText("Version "+version+(isDirectToTV()?" (TV)":" (Mobile)"));
        }
        catch(PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException(e);
        }

// Datenbank öffnen
        DBManager db = new DBManager(this);
        // This one open db handle is captured by the delete dialog, the update listener and the
        // check task. All of them write through it.
        db.open();
// BarcodeDetector for QR Scan
        barcodeDetector=new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        Log.e("go1984 Mobile", "BarCode detector="+String.valueOf(barcodeDetector.isOperational()));

        // Walks the cursor one row at a time and compares _id without regard to case. Rows that do
        // not match just advance. The first match fills the form and ends the loop, and a new id
        // matches nothing, so the form keeps its layout defaults. The loop reads the current row
        // before moving, so it needs fetch to return a cursor already placed on its first row.
        Cursor c = db.fetch();
        for (int i = 0; i < c.getCount(); i++){
            if (!id.equalsIgnoreCase(c.getString(c.getColumnIndex("_id")))){
                c.moveToNext();
                continue;
            }
            commentText.setText(c.getString(c.getColumnIndex("comment")));
            hostText.setText(c.getString(c.getColumnIndex("host")));
            portText.setText(c.getString(c.getColumnIndex("port")));
            usernameText.setText(c.getString(c.getColumnIndex("username")));
            passwordText.setText(c.getString(c.getColumnIndex("password")));
            // ssl and isActive are stored as integers, and any value above zero counts as on.
            sslValue.setChecked( c.getInt(c.getColumnIndex("ssl")) > 0);
            isActiveValue.setChecked( c.getInt(c.getColumnIndex("isActive")) > 0);
            break;
        }
        c.close();
        // CANCEL QR Code Scan
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QRLayout.setVisibility(View.INVISIBLE);
                // a device without a back camera has no camera source
                if (cameraSource != null) cameraSource.stop();
                MainLayout.setAlpha(1f);
                MainLayout.setEnabled(true);
            }
        });

        // Asks for confirmation first. Yes deletes the row by id and restarts the app; no just
        // dismisses the dialog.
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
// Löschbutton abfragen und Löschen des aktuellen Satzes
                new AlertDialog.Builder(ServerEdit.this)
                    .setTitle(R.string.Delete)
                    .setMessage(R.string.Sure)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        db.delete(id);
                        triggerRebirth(getApplicationContext());
                        }

                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();


            }
        });

        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
// Update in die Datenbank
                String host=":";
                host+="//"+hostText.getText().toString();
                host+=":";
                host+=portText.getText().toString();
                host+="/vue/index.html";
                if (sslValue.isChecked()==true) {
                    host = "https" + host;
                } else {
                    host = "http" + host;
                }
                try {
                    // An inactive entry is saved at once without contacting the server. An active
                    // entry is saved only from the check task, after the page shows the marker.
                    if (isActiveValue.isChecked()==false)
                    {// If not active make not check, must be go1984 server
                        if (!isNew) {
                            db.update(id, commentText.getText().toString(), hostText.getText().toString(), portText.getText().toString(), usernameText.getText().toString(), passwordText.getText().toString(), sslValue.isChecked(), isActiveValue.isChecked());
                        } else {
                            db.insert(id, commentText.getText().toString(), hostText.getText().toString(), portText.getText().toString(), usernameText.getText().toString(), passwordText.getText().toString(), sslValue.isChecked(), isActiveValue.isChecked());
                        }
                        triggerRebirth(getApplicationContext());

                    }
                    else {
                    // Check if active then if server is valid go1984 server

                    URL serverurl = new URL(host);
                    // If the assembled text cannot be parsed as a URL, the catch below shows a
                    // toast instead, and nothing is saved.
                    CheckServerAsync task = new CheckServerAsync();
                    task.execute(serverurl);
                    }
                }
                catch (MalformedURLException e) {
                    e.printStackTrace();
                    Toast.makeText(ServerEdit.this, "No valid go1984 Server!", Toast.LENGTH_SHORT).show();
                }
            }
            private boolean checkIsgo1984Server(String host, String port, boolean ssl) {
                return true;
            }
        // CHECK IF IN NETWORK THE go1984 VUE PROJECT
        class CheckServerAsync extends AsyncTask<URL, Integer, Boolean> {
            /**
             * Becomes true only when a line of the response contains the exact marker text. It is
             * read in the finally block to decide between saving and showing the error toast.
             */
            private Boolean isgo1984Server=false;
            private Exception exception;

            protected Boolean doInBackground(URL... urls) {
                try
                {//Try the connection
                    HttpURLConnection urlConnection = (HttpURLConnection) urls[0].openConnection();
                    // Five-second connect and read limits, so an unreachable host ends the check
                    // with an exception instead of waiting indefinitely.
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(5000);
                    // Only an HTTP 200 body is read. Any other status leaves the flag false, so
                    // the finally block shows the error toast.
                    if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                    {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String inputLine;
                        while ((inputLine = reader.readLine()) != null)
                        {
                           // This is a plain substring match, so the meta tag must appear on one
                           // line with exactly this attribute order, quoting and spacing.
                           if (inputLine.contains("<meta name=\"mobile-api\" content=\"2\">")) {
                               Log.e("go1984 Mobile", inputLine);
                               isgo1984Server = true;
                               break;
                           }
                        }
                        reader.close();
                    }
                    urlConnection.disconnect();
                }
                catch(Exception e)
                {//Dies if we can't connect
                    // On any failure the flag stays false, so the finally block shows the error
                    // toast and saves nothing. The value handed back from this branch is true.
                    exception = e;
                    Log.e("go1984 Mobile", String.valueOf(e.getLocalizedMessage()));
                    return true;
                }
                finally
                {
                    // The finally block runs on every path. The toast goes through runOnUiThread
                    // because this code runs on the worker thread. On a match, the entry is saved,
                    // demo entries are removed, and triggerRebirth ends the process, so the return
                    // below is not reached in that case.
                    Log.e("go1984 Mobile","End");
                    if (!isgo1984Server )
                    {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(ServerEdit.this, "No valid go1984 Server!", Toast.LENGTH_SHORT).show();

                            }
                        });
                    }
                    else {
                        if (!isNew) {
                            db.update(id, commentText.getText().toString(), hostText.getText().toString(), portText.getText().toString(), usernameText.getText().toString(), passwordText.getText().toString(), sslValue.isChecked(), isActiveValue.isChecked());
                        } else {
                            db.insert(id, commentText.getText().toString(), hostText.getText().toString(), portText.getText().toString(), usernameText.getText().toString(), passwordText.getText().toString(), sslValue.isChecked(), isActiveValue.isChecked());
                        }
// Demo Einträge löschen
                        db.deleteDemo();
                        triggerRebirth(getApplicationContext());
                    }
                }
                return isgo1984Server;
            }

            protected void onPostExecute(String value) {
                Log.e("go1984 Mobile","POST");

                // Restart Program
                triggerRebirth(getApplicationContext());

            }



    }});

        // SCAN QR Code
        scanQRBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posting the work lets the current click finish before the overlay appears and
                // the camera is set up.
                view.post(new Runnable()
                {
                    public void run()
                    {
// view is seen by user. let's do something
                        cameraView.setVisibility(View.VISIBLE);

                        QRLayout.setVisibility(View.VISIBLE);

                        // Search for camera, use facing back camera
                        android.hardware.Camera.CameraInfo cameraInfo=new android.hardware.Camera.CameraInfo();
                        for (int i=0;i<android.hardware.Camera.getNumberOfCameras();i++)
                        {
                            android.hardware.Camera.getCameraInfo(i,cameraInfo);
                            if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK)
                            {
                                cameraSource = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                                        .setFacing(android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK)
                                        .setRequestedFps(15.0f)
                                        .setAutoFocusEnabled(true)
                                        .build();
                            }
                        }

                        // The processor is replaced on every press of the scan button. Detections
                        // reach it on the detector's own thread, not the UI thread.
                        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
                            @Override
                            public void release() {

                            }

                            @Override
                            public void receiveDetections(Detector.Detections<Barcode> detections) {
                                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
// Hard Coded Take Index 0
                                if (barcodes.size()!=0)
                                {
// QR Code found
                                    String barcode=barcodes.valueAt(0).displayValue;
                                    // Only text containing "qr=" after its first character counts
                                    // as a scan for this app. The rest after "qr=" is decoded and
                                    // split into lines: name, port, username, password and an SSL
                                    // number. Example: an SSL line "1" turns SSL on, "0" turns it
                                    // off. The name fills both the comment and the host field.
                                    int pos=barcode.indexOf("qr=");
                                    if (pos>0)
                                    {
                                        MainLayout.setAlpha(1f);
                                        QRLayout.setVisibility(View.INVISIBLE);
// Mobile Client valid QR Code found
                                        String encodedData = barcode.substring(pos + 3);
                                        try {
                                            String decodedData = decodeQrPayload(encodedData);
                                            String lines[] = decodedData.split("\\r\\n|\\n|\\r");

                                            final String Name=lines[0];
                                            final String Port=lines[1];
                                            final String Username=lines[2];
                                            final String Password=lines[3];
                                            final boolean isSSL=Integer.parseInt(lines[4])>0;

                                            // Field updates and stopping the camera are posted to
                                            // the UI thread, because this callback runs on the
                                            // detector thread.
                                            commentText.post(new Runnable() {
                                                public void run() {

                                                    commentText.setText(Name);
                                                    hostText.setText(Name);
                                                    portText.setText(Port);
                                                    usernameText.setText(Username);
                                                    passwordText.setText(Password);
                                                    sslValue.setChecked(isSSL);
                                                    isActiveValue.setChecked(true);
                                                    cameraSource.stop();
                                                    cameraView.setVisibility(View.INVISIBLE);

                                                }
                                            });
                                        } catch (UnsupportedEncodingException | IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                                            // a code cut short, without a number for SSL or without
                                            // Base64 is passed over
                                            e.printStackTrace();
                                        }
                                    }
                                    Log.e("go1984HD",barcodes.valueAt(0).displayValue);
                                }
                            }
                        });
// Ask persmission for camera
                        startCamera(true);
                    }

                });
            }
        });
    }

    /**
     * Restarts the application with its launch activity and exits the current process.
     * @param context
     */
    public static void triggerRebirth(Context context) {
        // makeRestartActivityTask starts the launch activity in a fresh task. exit(0) then ends
        // this process, so nothing after the call site runs and all in-memory state is rebuilt on
        // the next start.
        Intent intent = Intent.makeRestartActivityTask(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent());
        context.startActivity(intent);
        Runtime.getRuntime().exit(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 50 matches both permission requests in startCamera. On a grant the camera setup is
        // retried; on a denial or an empty result the overlay stays shown until cancel is pressed.
        switch (requestCode){
            case 50:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startCamera(true);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * Dims the form and shows the overlay. With isSur set and permission held, the camera starts
     * on the current surface right away. A surface callback is also registered, so the camera
     * starts when the preview surface is created. Without permission it requests code 50 and
     * returns early, and onRequestPermissionsResult calls this method again. Each call registers
     * another callback.
     */
    private void startCamera(boolean isSur){
        MainLayout.setAlpha(0.05f);
        QRLayout.setVisibility(View.VISIBLE);
        cameraView.invalidate();
        if (isSur) {
            try {
                //start camera sourc only when the view is visible
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Check Permissions Now
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},50);
                    return;
                }
                else if (cameraSource != null)
                {
                    cameraSource.start(cameraView.getHolder());
                }
            } catch (IOException e) {
                Log.v("go1984HD", "Camera error 1");
            }
        }
        try {

            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            {
                cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder surfaceHolder) {
//start camera sourc only when the view is visible
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                        {
                            try {
                                // cameraSource is null when no back-facing camera was found, which
                                // is the case the NullPointerException catch covers.
                                cameraSource.start(cameraView.getHolder());
                            } catch (IOException e) {
                                Log.v("go1984HD", "Camera error 2");
                            }
                            catch(NullPointerException e)
                            {
                                Log.v("go1984HD", "Camera error 3");
                            }
                        }

                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
                        Log.v("go1984HD", String.valueOf(i));

                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                        // Stops the camera when the preview surface goes away, such as when the
                        // activity leaves the screen.
                        if (cameraSource != null) cameraSource.stop();
                    }
                });
            }

            else {
                // Check Permissions Now
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},50);
            }

        } catch (Exception e) {
            Log.v("go1984HD", "Camera error 2");
        }
    }

    /**
     * Picks a camera preview size. The first pass keeps only sizes whose height/width ratio is
     * within 0.1 of h/w and takes the one with the closest height. If none pass, a second pass
     * ignores the ratio. Example: w=1280, h=720 gives target 0.5625; from 1920x1080 (height off by
     * 360), 640x480 (ratio 0.75, rejected) and 1280x720 (off by 0), it returns 1280x720. A null or
     * empty list gives null.
     */
    private android.hardware.Camera.Size getOptimalPreviewSize(List<android.hardware.Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) h / w;

        if (sizes == null) return null;

        android.hardware.Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

// Try to find an size match aspect ratio and size
        for (android.hardware.Camera.Size size : sizes) {
            double ratio = (double) size.height / size.width;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

// Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (android.hardware.Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Swaps letter case and reverses digits of the Base64 alphabet, then Base64-decodes the result.
     *
     * @param payload
     * @return decoded UTF-8 string
     * @throws UnsupportedEncodingException
     */
    private String decodeQrPayload(String payload) throws UnsupportedEncodingException {
        int i;

        String decoded = "";
        for (i = 0; i < payload.length(); i++) {
            char c = payload.charAt(i);
            // Each character is mapped by its position in the first alphabet to the same position
            // in the second. For example, 'A' becomes 'a', 'z' becomes 'Z', '0' becomes '9' and
            // '5' becomes '4', while '+', '/' and '=' stay the same. Characters outside the
            // alphabet, such as line breaks, are copied unchanged.
            int alphabetIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".indexOf(c);
            if (alphabetIndex == -1) {
                // Clean String
                decoded += c;
            } else {
                decoded += "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ9876543210+/=".charAt(alphabetIndex);
            }
        }
        // Invalid Base64 makes Android's decoder throw IllegalArgumentException, which the scan
        // processor catches along with a payload that has too few lines.
        byte[] data = Base64.decode(decoded, Base64.DEFAULT);
        return new String(data, "UTF-8");
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_update) {
            String comment=commentText.getText().toString();
            String host=hostText.getText().toString();

        }

    }


    /**
     * Builds a TLS context from the platform's default trust managers; initialising with a null
     * KeyStore selects the system certificate store. It then makes that context the default socket
     * factory for every HttpsURLConnection created later in the process. If anything fails, the
     * trace is printed and the previous default stays in place.
     */
    public  void useDefaultTrustManagers (){
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null,trustManagers, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        } catch (Exception exception){
            exception.printStackTrace();
        }
    }
}

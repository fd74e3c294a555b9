package com.dorbevan.go1984mobileclient;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ServerEditTest {

    /**
     * The page a check is expected to accept; it differs from the refused page in
     * serverWithoutTagOrAnswerIsRefused only by the mobile-api meta tag.
     */
    private static final String VALID_PAGE = "<html><head>\n<meta name=\"mobile-api\" content=\"2\">\n</head></html>";

    private ExitTrap exitTrap;
    private DBManager db;
    private HttpServer server;
    /**
     * Counts requests to the check path, so a test can prove whether a save contacted the server.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the HttpServer's handler thread reads it while the test thread may change
     * it.
     */
    private volatile String page = VALID_PAGE;

    @Before
    public void setUp() throws Exception {
        db = new DBManager(RuntimeEnvironment.getApplication()).open();
        // Port 0 lets the system pick a free port, which the tests read back with
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/vue/index.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = page.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Installed last here and removed first in tearDown, which runs even after a failing test,
        // so the earlier security manager is always restored.
        exitTrap = ExitTrap.install();
    }

    @After
    public void tearDown() {
        exitTrap.remove();
        server.stop(0);
    }

    /**
     * Without an id the screen opens for a new server; with an id it loads that stored row.
     */
    private ServerEdit open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServerEdit.class);
        if (id != null) intent.putExtra("id", id);
        return Robolectric.buildActivity(ServerEdit.class, intent).setup().get();
    }

    private static String text(ServerEdit edit, int id) {
        return ((EditText) edit.findViewById(id)).getText().toString();
    }

    private static void fill(ServerEdit edit, String name, String host, int port, boolean active) {
        ((EditText) edit.findViewById(R.id.comment)).setText(name);
        ((EditText) edit.findViewById(R.id.host)).setText(host);
        ((EditText) edit.findViewById(R.id.port)).setText(String.valueOf(port));
        ((ToggleButton) edit.findViewById(R.id.isActive)).setChecked(active);
    }

    /**
     * Walks the cursor from fetch until its _id equals id and returns it positioned there, or null
     * when no row matches. It reads the first row without calling moveToFirst, so it relies on
     * fetch returning a cursor already on its first row.
     */
    private Cursor row(String id) {
        Cursor c = db.fetch();
        while (!c.isAfterLast() && !id.equals(c.getString(c.getColumnIndex("_id")))) c.moveToNext();
        return c.isAfterLast() ? null : c;
    }

    // Waits for the server check that runs on a background thread to end in a restart or a toast
    private void awaitCheck() throws InterruptedException {
        // Polls at most 200 times with 50 ms sleeps, about 10 seconds, and stops once an exit is
        // trapped or a toast appears; the idle lets results posted from the background thread run.
        for (int i = 0; i < 200 && exitTrap.exits.get() == 0 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void openShowsStoredServerOrEmptyForm() {
        // The server is stored with SSL on and inactive, so both toggles below are checked against
        // differing states.
        db.insert("s1", "Office", "office.example", "8080", "bob", "pw", true, false);
        ServerEdit edit = open("s1");
        assertEquals("Office", text(edit, R.id.comment));
        assertEquals("office.example", text(edit, R.id.host));
        assertEquals("8080", text(edit, R.id.port));
        assertEquals("bob", text(edit, R.id.username));
        assertEquals("pw", text(edit, R.id.password));
        assertTrue(((ToggleButton) edit.findViewById(R.id.ssl)).isChecked());
        assertFalse(((ToggleButton) edit.findViewById(R.id.isActive)).isChecked());
        // Delete is enabled only when an existing server is opened.
        assertTrue(edit.findViewById(R.id.btn_delete).isEnabled());
        assertEquals("Version 1.21 (Mobile)", ((android.widget.TextView) edit.findViewById(R.id.versionText)).getText().toString());

        ServerEdit fresh = open(null);
        assertEquals("", text(fresh, R.id.comment));
        assertEquals("", text(fresh, R.id.host));
        assertFalse(fresh.findViewById(R.id.btn_delete).isEnabled());
    }

    @Test
    public void savingInactiveServerStoresItInactiveWithoutCheck() {
        ServerEdit fresh = open(null);
        // The local server's port is used, yet the save must send no request because the server is
        // inactive.
        fill(fresh, "Garage", "127.0.0.1", server.getAddress().getPort(), false);
        // The click runs the save and its exit is caught; expectRebirth then checks for one exit
        // and a cleared-task restart of MainActivity.
        exitTrap.expectRebirth(() -> fresh.findViewById(R.id.btn_update).performClick());
        Cursor c = db.fetch();
        assertEquals(1, c.getCount());
        // UUID.fromString throws if the id given to a new server is not a UUID string.
        UUID.fromString(c.getString(c.getColumnIndex("_id")));
        assertEquals("Garage", c.getString(c.getColumnIndex("comment")));
        assertEquals(0, c.getInt(c.getColumnIndex("isActive")));

        // assertRebirth demands exactly one exit, so the count is reset before the second save.
        exitTrap.exits.set(0);
        db.insert("s1", "Office", "office.example", "8080", "bob", "pw", false, true);
        ServerEdit edit = open("s1");
        fill(edit, "Office 2", "127.0.0.1", server.getAddress().getPort(), false);
        exitTrap.expectRebirth(() -> edit.findViewById(R.id.btn_update).performClick());
        Cursor updated = row("s1");
        assertEquals("Office 2", updated.getString(updated.getColumnIndex("comment")));
        assertEquals(0, updated.getInt(updated.getColumnIndex("isActive")));
        // Editing s1 updated it in place, so there are two rows and not three.
        assertEquals(2, db.fetch().getCount());
        assertEquals(0, requests.get());
    }

    @Test
    public void savingActiveServerChecksItFirst() throws Exception {
        // A row with id 999 exists before an active server is saved; afterwards only the new
        // server remains.
        db.insert("999", "Demo go1984", "demo.server.example", "1983", "u", "p", true, true);
        ServerEdit edit = open(null);
        fill(edit, "Yard", "127.0.0.1", server.getAddress().getPort(), true);
        // An active save checks the server on a background thread, so the restart is awaited
        // instead of being taken straight from performClick.
        edit.findViewById(R.id.btn_update).performClick();
        awaitCheck();
        exitTrap.assertRebirth();
        // Exactly one check request must reach the local server.
        assertEquals(1, requests.get());
        Cursor c = db.fetch();
        assertEquals(1, c.getCount());
        assertEquals("Yard", c.getString(c.getColumnIndex("comment")));
        assertEquals(1, c.getInt(c.getColumnIndex("isActive")));
    }

    @Test
    public void serverWithoutTagOrAnswerIsRefused() throws Exception {
        // A page without the mobile-api meta tag must be refused with a toast.
        page = "<html><head><title>Some other server</title></head></html>";
        ServerEdit edit = open(null);
        fill(edit, "Other", "127.0.0.1", server.getAddress().getPort(), true);
        edit.findViewById(R.id.btn_update).performClick();
        awaitCheck();
        assertEquals("No valid go1984 Server!", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // The port is bound and released at once, so no server should be listening on it and the
        // check gets no answer.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        fill(edit, "Nobody", "127.0.0.1", closedPort, true);
        edit.findViewById(R.id.btn_update).performClick();
        awaitCheck();
        assertEquals("No valid go1984 Server!", ShadowToast.getTextOfLatestToast());
        // Neither refusal may restart the app or store a row.
        assertEquals(0, exitTrap.exits.get());
        assertEquals(0, db.fetch().getCount());
    }

    @Test
    public void deleteAsksFirst() {
        db.insert("s1", "Office", "office.example", "8080", "bob", "pw", true, true);
        ServerEdit edit = open("s1");
        edit.findViewById(R.id.btn_delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(edit.getString(R.string.Sure), shadowOf(dialog).getMessage().toString());
        // Declining the prompt keeps the row and does not restart.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, db.fetch().getCount());
        assertEquals(0, exitTrap.exits.get());

        edit.findViewById(R.id.btn_delete).performClick();
        // Accepting the prompt deletes s1 and restarts.
        exitTrap.expectRebirth(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertNull(row("s1"));
    }

    // The app's QR payload: Base64 with letter case swapped and digits reversed
    private static String qrPayload(String text) {
        // Worked example for a digit: '3' becomes '9' - '3' + '0', which is '6', so 0 and 9 swap,
        // as do 1 and 8 and so on; '+', '/' and '=' pass through unchanged.
        StringBuilder out = new StringBuilder();
        for (char c : Base64.getEncoder().encodeToString(text.getBytes(UTF_8)).toCharArray()) {
            if (Character.isUpperCase(c)) out.append(Character.toLowerCase(c));
            else if (Character.isLowerCase(c)) out.append(Character.toUpperCase(c));
            else if (Character.isDigit(c)) out.append((char) ('9' - c + '0'));
            else out.append(c);
        }
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private static void detect(ServerEdit edit, String code) throws Exception {
        // Reads ServerEdit's private barcodeDetector field.
        Object detector = ReflectionHelpers.getField(edit, "barcodeDetector");
        Detector.Processor<Barcode> processor = null;
        // Finds the detector's processor by scanning Detector's declared fields for the Processor
        // type; if several fields match, the last one is kept.
        for (Field field : Detector.class.getDeclaredFields()) {
            if (field.getType() == Detector.Processor.class) {
                field.setAccessible(true);
                processor = (Detector.Processor<Barcode>) field.get(detector);
            }
        }
        Barcode barcode = new Barcode();
        barcode.displayValue = code;
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, barcode);
        // Hands one barcode to the processor as if the camera had found it, then idles so the UI
        // updates posted from it run.
        processor.receiveDetections(new Detector.Detections<>(items, null, true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanningQrCodeFillsForm() throws Exception {
        // Registering a back-facing camera at id 0 lets the scan open it once permission is
        // granted.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ServerEdit edit = open(null);
        View qrLayout = edit.findViewById(R.id.QRLayout);
        View mainLayout = edit.findViewById(R.id.mainLayout);

        edit.findViewById(R.id.btn_scanQR).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, qrLayout.getVisibility());
        // While a scan runs, the form is dimmed to alpha 0.05 behind the QR layout.
        assertEquals(0.05f, mainLayout.getAlpha(), 0.001f);
        assertEquals(Manifest.permission.CAMERA, shadowOf(edit).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Permission is granted on the shadow application and the result is delivered by hand,
        // because no system dialog runs here.
        edit.onRequestPermissionsResult(50, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // A code lacking the prefix used below is ignored: the host stays empty and scanning goes
        // on.
        detect(edit, "qr=" + qrPayload("ignored.example\n1\nx\ny\n0"));
        assertEquals("", text(edit, R.id.host));
        assertEquals(View.VISIBLE, qrLayout.getVisibility());
        // codes that are cut short, hold no number for SSL or no Base64 are passed over
        for (String bad : new String[] {qrPayload("cam.example\n8443"), qrPayload("cam.example\n8443\nann\nsecret\nyes"), "#no-base64#"}) {
            // Each of these codes must be passed over: the first has only two lines, the second
            // has a non-numeric SSL field, and the third is not Base64.
            detect(edit, "go1984://server?qr=" + bad);
        }
        assertEquals("", text(edit, R.id.host));

        // The payload has five lines: host, port, user name, password and SSL flag.
        detect(edit, "go1984://server?qr=" + qrPayload("cam.example\n8443\nann\nsecret\n1"));
        // The host also becomes the name, and the server is switched to active.
        assertEquals("cam.example", text(edit, R.id.comment));
        assertEquals("cam.example", text(edit, R.id.host));
        assertEquals("8443", text(edit, R.id.port));
        assertEquals("ann", text(edit, R.id.username));
        assertEquals("secret", text(edit, R.id.password));
        assertTrue(((ToggleButton) edit.findViewById(R.id.ssl)).isChecked());
        assertTrue(((ToggleButton) edit.findViewById(R.id.isActive)).isChecked());
        // A good code ends the scan: the QR and camera views are hidden and the form is back at
        // full opacity.
        assertEquals(View.INVISIBLE, qrLayout.getVisibility());
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.camera_view).getVisibility());
        assertEquals(1f, mainLayout.getAlpha(), 0.001f);

        edit.findViewById(R.id.btn_scanQR).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel ends a scan the same way.
        edit.findViewById(R.id.btn_cancel).performClick();
        assertEquals(View.INVISIBLE, qrLayout.getVisibility());
        assertEquals(1f, mainLayout.getAlpha(), 0.001f);
    }

    @Test
    public void scanWithoutBackCameraCanBeCancelled() {
        // No camera info is added here, so there is no back camera; the QR layout still shows, and
        // cancel still closes it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ServerEdit edit = open(null);
        edit.findViewById(R.id.btn_scanQR).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.QRLayout).getVisibility());
        edit.findViewById(R.id.btn_cancel).performClick();
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.QRLayout).getVisibility());
        assertEquals(1f, edit.findViewById(R.id.mainLayout).getAlpha(), 0.001f);
    }
}

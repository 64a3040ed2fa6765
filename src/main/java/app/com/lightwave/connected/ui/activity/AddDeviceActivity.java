/*
 * Reads a QR code with the camera, extracts a Bluetooth address from it and adds a BleSystem with
 * that address to the stored list. The reader view exists only once camera permission is held,
 * either at creation or in the permission callback. The lifecycle methods start and stop the
 * camera only when that view exists. Each read turns decoding off until a dialog turns it back on,
 * and a successful add leaves this screen and opens the systems list with the new system.
 */
package app.com.lightwave.connected.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

public class AddDeviceActivity extends Activity implements QRCodeReaderView.OnQRCodeReadListener {
    /**
     * Null until camera permission is granted and setupReader runs, which is why onResume, onPause
     * and the torch listener test it.
     */
    private QRCodeReaderView readerView;
    /**
     * Set as a side effect of isValidQrCode and read by onQRCodeRead straight after a true result,
     * so those two steps must stay in that order.
     */
    private String scannedAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before API 23 permissions are granted at install, so only newer versions request at
        // runtime; the check below then builds the reader now or leaves it to
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) requestCameraPermission();
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {
            setContentView(R.layout.activity_qr_code_reader);
            setupReader();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (readerView != null) {
            readerView.startCamera();
        }
    }

    @Override protected void onPause() {
        super.onPause();
        if (readerView != null) {
            readerView.stopCamera();
        }
    }

    private void setupReader() {
        readerView = (QRCodeReaderView) findViewById(R.id.qr_code_reader_view);
        readerView.setOnQRCodeReadListener(this);
        readerView.setQRDecodingEnabled(true);
        readerView.setAutofocusInterval(2000L);
        readerView.setBackCamera();
        CheckBox checkBoxFlash = (CheckBox) findViewById(R.id.flashlight_checkbox);
        checkBoxFlash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (readerView != null) readerView.setTorchEnabled(isChecked);
            }
        });
    }

    @Override public void onQRCodeRead(String text, PointF[] points) {
        // Turning decoding off first stops further frames from firing reads while a dialog is open
        // or the add runs.
        readerView.setQRDecodingEnabled(false);
        if (!isValidQrCode(text))
            showInvalidQrDialog();
        else {
            BleSystem newSystem = new BleSystem(scannedAddress);
            // Going by the dialogs chosen, 0 means already stored, -1 means the add failed, and
            // any other value means it was added.
            int result = SystemsListManager.getInstance().addSystem(this, newSystem);
            if (result == 0)
                showAlreadyStoredDialog();
            else if (result == -1)
                showAddFailedDialog();
            else {
                // The back press finishes this screen before the list starts, so back from the
                // list does not return to the scanner.
                onBackPressed();
                Intent intent = new Intent(this, SystemsListActivity.class);
                intent.putExtra("system", newSystem);
                intent.putExtra("openSystem", true);
                startActivity(intent);
            }
        }
    }

    /**
     * Example: "blx2200-ivu-aa-bb-cc-dd-ee-ff" upper-cases to BLX2200-IVU-AA-BB-CC-DD-EE-FF,
     * splitting on the prefix leaves AA-BB-CC-DD-EE-FF, that has six dash parts and becomes
     * AA:BB:CC:DD:EE:FF. Text before the prefix is ignored, and a bare "BLX2200-IVU" splits into
     * one part and fails.
     */
    private boolean isValidQrCode(String code) {
        String toCheck = code.toUpperCase();
        if (!toCheck.contains("BLX2200-IVU")) return false;
        else {
            String[] temp = toCheck.split("BLX2200-IVU-");
            if (temp.length < 2) return false;
            String macAddress = temp[1];
            temp = macAddress.split("-");
            if (temp.length != 6) return false;
            scannedAddress = macAddress.replace("-", ":");
            scannedAddress = scannedAddress.toUpperCase();
            // checkBluetoothAddress accepts only upper-case hex in the XX:XX:XX:XX:XX:XX form,
            // which the earlier upper-casing provides.
            return BluetoothAdapter.checkBluetoothAddress(scannedAddress);
        }
    }

    private void requestCameraPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            // Camera permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Code 1 is the code requestCameraPermission uses; on refusal nothing is set up and
        // readerView stays null.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setContentView(R.layout.activity_qr_code_reader);
                setupReader();
            }
        }
    }

    /**
     * All three dialogs behave the same way: OK re-enables decoding to scan again, and Cancel
     * leaves through onBackPressed.
     */
    private void showAlreadyStoredDialog() {
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert)
                .setTitle(R.string.error_add_system_already_stored_title)
                .setMessage(R.string.error_add_system_already_stored_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        readerView.setQRDecodingEnabled(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                })
                .create()
                .show();
    }

    private void showAddFailedDialog() {
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert)
                .setTitle(R.string.error_add_system_fail_title)
                .setMessage(R.string.error_add_device_fail_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        readerView.setQRDecodingEnabled(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                })
                .create()
                .show();
    }

    private void showInvalidQrDialog() {
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert)
                .setTitle(R.string.error_add_device_qr_code_invalid_title)
                .setMessage(R.string.error_add_device_qr_code_invalid_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        readerView.setQRDecodingEnabled(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                })
                .create()
                .show();
    }
}

/*
 * Stand-in for the com.dlazaro66.qrcodereaderview library (not served by any registry). The camera
 * is a device and is not rebuilt: this view shows a plain frame, and the text of a code held
 * before the camera reaches it through onCodeSeen, which hands it to the listener while decoding
 * is on and the camera runs.
 */
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class QRCodeReaderView extends View {

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);
    }

    private OnQRCodeReadListener listener;
    private boolean decodingEnabled;
    private boolean cameraRunning;

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        this.listener = listener;
    }

    public void setQRDecodingEnabled(boolean enabled) {
        decodingEnabled = enabled;
    }

    public void setAutofocusInterval(long intervalMs) {
    }

    public void setBackCamera() {
    }

    public void setTorchEnabled(boolean enabled) {
    }

    public void startCamera() {
        cameraRunning = true;
    }

    public void stopCamera() {
        cameraRunning = false;
    }

    public void onCodeSeen(String text) {
        if (listener != null && decodingEnabled && cameraRunning) {
            listener.onQRCodeRead(text, new PointF[0]);
        }
    }
}

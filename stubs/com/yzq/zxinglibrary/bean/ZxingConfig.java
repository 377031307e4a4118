/*
 * Stand-in for the yzq zxinglibrary (com.yzq.zxinglibrary), not served by any registry; written from
 * the app's calls. The scanner settings the app passes to CaptureActivity as the extra "zxingConfig".
 */
package com.yzq.zxinglibrary.bean;

import java.io.Serializable;

public class ZxingConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Beep when a code is accepted. */
    private boolean playBeep = true;
    /** Vibrate when a code is accepted. */
    private boolean shake = true;
    /** Scan bar codes as well as QR codes (camera scanning; the camera is a device). */
    private boolean decodeBarCode = true;
    /** Scan the whole preview rather than the frame only (camera scanning). */
    private boolean fullScreenScan = true;

    public ZxingConfig() {
    }

    public boolean isPlayBeep() {
        return playBeep;
    }

    public void setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
    }

    public boolean isShake() {
        return shake;
    }

    public void setShake(boolean shake) {
        this.shake = shake;
    }

    public void setDecodeBarCode(boolean decodeBarCode) {
        this.decodeBarCode = decodeBarCode;
    }

    public void setFullScreenScan(boolean fullScreenScan) {
        this.fullScreenScan = fullScreenScan;
    }
}

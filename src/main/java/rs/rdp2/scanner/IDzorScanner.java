/*
 * Drives a BarcodeManager scan engine from the device trigger keys and passes decoded barcodes to
 * the listener. onKey starts a scan on key-down and exits it on key-up, while scanResult receives
 * the engine's outcome. _startScan, shared by both, suppresses repeated starts. open and close do
 * nothing.
 */
package rs.rdp2.scanner;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import com.imscs.barcodemanager.BarcodeManager;

public class IDzorScanner implements AbstractScanner, BarcodeManager.OnEngineStatus {

    private BarcodeManager _manager;
    private OnBarcodeRead _listener;
    /**
     * Time in ms of the last scan start, or 0 when no scan is pending.
     */
    private long _startScan;

    public IDzorScanner(Context context, OnBarcodeRead listener) {
        _manager = new BarcodeManager(context, this);
        _listener = listener;
    }

    @Override
    public void open() {

    }

    @Override
    public boolean onKey(KeyEvent event) {
        switch (event.getKeyCode()) {
            // device scan trigger keys
            case 300:
            case 301:
            case 302:
                try {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // A key-down within 500 ms of the last start is consumed without starting
                        // another scan.
                        if (System.currentTimeMillis() - _startScan < 500) {
                            return true;
                        }

                        _manager.executeScan(500);
                        _startScan = System.currentTimeMillis();
                    } else {
                        Log.d("RDP", "Stop scan");
                        _manager.exitScan();
                        _startScan = 0;
                    }
                } catch (Exception e) {
                }
                return true;
        }
        return false;
    }

    @Override
    public int scanResult(boolean is_ok, BarcodeManager.ScanResult det_barcode) {
        // Clearing the start time lets the next key-down start a scan at once.
        _startScan = 0;

        // On failure the scan is exited instead of beeping, and nothing is reported.
        if (is_ok) {
            _manager.beepScanSuccess();
            if (_listener != null) {
                _listener.onBarcode(det_barcode.result);
            }
        } else {
            try {
                _manager.exitScan();
            } catch (Exception e) {
            }
        }
        return 0;
    }

    @Override
    public void onEngineReady() {

    }

    @Override
    public void close() {

    }
}

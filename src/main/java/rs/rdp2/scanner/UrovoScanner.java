/*
 * Receives barcodes from the device's ScanManager as decode broadcasts and forwards them to the
 * listener. The constructor opens the scanner and saves its output mode. open switches the mode to
 * 0 and registers for the decode intent. close restores the saved mode and unregisters, so it must
 * follow a matching open.
 */
package rs.rdp2.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;
import android.view.KeyEvent;

public class UrovoScanner extends BroadcastReceiver implements AbstractScanner {

    private ScanManager _scanner;
    private Context _context;
    private OnBarcodeRead _listener;
    private int _mode;

    public UrovoScanner(Context context, OnBarcodeRead listener) {
        _context = context;
        _listener = listener;
        _scanner = new ScanManager();
        _scanner.openScanner();
        _mode = _scanner.getOutputMode();
    }

    @Override
    public void open() {
        _scanner.openScanner();
        _scanner.switchOutputMode(0);
        _context.registerReceiver(this, new IntentFilter("android.intent.ACTION_DECODE_DATA"));
    }

    @Override
    public void close() {
        _scanner.switchOutputMode(_mode);
        _context.unregisterReceiver(this);
    }

    @Override
    public boolean onKey(KeyEvent event) {
        //we are using broadcast
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        byte[] barcode = intent.getByteArrayExtra("barcode");
        int barcodelen = intent.getIntExtra("length", 0);
        if (_listener != null) {
            // Only the first length bytes of the barcode extra form the string.
            _listener.onBarcode(new String(barcode, 0, barcodelen));
        }
    }
}

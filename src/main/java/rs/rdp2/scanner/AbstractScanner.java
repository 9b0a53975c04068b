/*
 * Barcode source contract: open, close, offer key events, and report reads via OnBarcodeRead.
 */
package rs.rdp2.scanner;

import android.view.KeyEvent;

public interface AbstractScanner {

    public interface OnBarcodeRead {
        public void onBarcode(String barcode);
    }

    public void open();

    public void close();

    public boolean onKey(KeyEvent event);

}

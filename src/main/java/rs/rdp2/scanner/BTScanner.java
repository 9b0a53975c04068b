/*
 * Reads barcodes from a Bluetooth serial-port scanner on a background thread and passes each one
 * to the listener. open starts the thread and close interrupts it. A Thread can only be started
 * once, so an instance can be opened only once. run connects over RFCOMM, polls the stream every
 * 20 ms and splits the bytes into barcodes. After any disconnect or failure it waits 100 ms and
 * reconnects, until interrupted. Input comes only from the socket, so onKey never consumes keys.
 */
package rs.rdp2.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.KeyEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import rs.rdp2.data.SessionSettings;

public class BTScanner extends Thread implements AbstractScanner {

    /**
     * Standard Serial Port Profile service UUID used for the RFCOMM connection.
     */
    private static final UUID SPP_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    private SessionSettings.ScannerSettings _settings;
    private OnBarcodeRead _listener;

    public BTScanner(SessionSettings.ScannerSettings settings, OnBarcodeRead listener) {
        _listener = listener;
        _settings = settings;
    }

    @Override
    public void open() {
        start();
    }

    @Override
    public void run() {
        // With no configured address the thread ends at once and never reports anything.
        if ((_settings.ADDRESS == null) || (_settings.ADDRESS.isEmpty())) {
            return;
        }

        // The device address is the second newline-separated line of ADDRESS.
        String addr = _settings.ADDRESS.split("\n")[1];

        // Each pass looks up the device and connects, then reads until an IOException or
        // interrupt, closes the socket and retries.
        while (!isInterrupted()) {

            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
                    .getRemoteDevice(addr);

            if (device != null) {
                try {
                    BluetoothSocket socket = device
                            .createRfcommSocketToServiceRecord(SPP_UUID);
                    if (socket != null) {
                        try {
                            socket.connect();
                            InputStream is = socket.getInputStream();

                            byte[] data = new byte[4096];
                            int offset = 0;

                            while (!Thread.currentThread().isInterrupted()) {
                                try {
                                    // Polling available() keeps the loop out of a blocking read,
                                    // so interrupts are noticed between polls.
                                    if (is.available() > 0) {
                                        // Bytes are appended after any unterminated tail kept from
                                        // earlier reads.
                                        offset += is.read(data, offset, data.length - offset);

                                        if (_settings.USE_CR) {
                                            int start = 0;
                                            // Example: bytes 1 2 3 CR LF 4 5 with offset 7 report
                                            // 123 at index 3 and skip the empty code at index 4;
                                            // then 45 moves to the front and offset becomes 2.
                                            for (int t = 0;t < offset;t++) {
                                                if ((data[t] == '\n')||(data[t] == '\r')) {
                                                    // Each code ends at its CR or LF; the empty one
                                                    // between CR and LF is skipped.
                                                    String code = new String(data, start, t - start);
                                                    if (_listener != null && t > start) {
                                                        _listener.onBarcode(code);
                                                    }
                                                    start = t + 1;
                                                }
                                            }

                                            // keep collecting until a line terminator arrives; a
                                            // full buffer without one is dropped
                                            System.arraycopy(data, start, data, 0, offset - start);
                                            offset -= start;
                                            if (offset == data.length) {
                                                offset = 0;
                                            }

                                        } else {
                                            // Without USE_CR, whatever one read returned is a
                                            // single barcode with all CR and LF characters
                                            // removed.
                                            String code = new String(data, 0, offset)
                                                    .replace("\n", "")
                                                    .replace("\r", "");
                                            if (_listener != null) {
                                                _listener.onBarcode(code);
                                            }
                                            offset = 0;
                                        }
                                    }
                                    try {
                                        Thread.sleep(20);
                                    } catch (InterruptedException e) {
                                        // An interrupt during the pause ends the thread, and the
                                        // finally block still closes the socket.
                                        return;
                                    }
                                } catch (IOException e) {
                                    // A read failure leaves the read loop, so the socket is closed
                                    // and a new connection is tried.
                                    break;
                                }
                            }
                        } finally {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                // ignore
                            }
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }

            // Lookup and connection failures are swallowed above, so they also end up here and
            // retry after 100 ms.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    @Override
    public void close() {
        interrupt();
    }

    @Override
    public boolean onKey(KeyEvent event) {
        return false;
    }
}

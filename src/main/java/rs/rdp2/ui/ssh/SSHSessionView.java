/*
 * Shows an SSH shell as a scrolling text terminal and sends the user's typed lines to it. setup
 * requests a PTY, starts the shell, sizes a back-buffer bitmap from the display and starts run on
 * a reader thread. That thread writes queued lines to stdin and hands stdout bytes to putBytes.
 * putBytes stores them as cells in a line buffer and redraws everything into the bitmap through
 * invalidateMe. TerminalView copies that bitmap to the screen and scrolls its container to the
 * last line. Key events edit an input line drawn after the output, and Enter queues that line for
 * sending.
 */
package rs.rdp2.ui.ssh;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.trilead.ssh2.Session;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.list.array.TLongArrayList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import rs.rdp2.data.SSHSettings;
import rs.rdp2.ui.SessionView;

public class SSHSessionView extends SessionView implements Runnable {
    private TerminalView _view;

    /**
     * width is the screen width in pixels; swidth is the number of columns a line holds before it
     * wraps.
     */
    private int width;
    private int swidth;

    /**
     * Font metrics set in setup and used for layout, wrapping and scrolling.
     */
    float lineheight;
    float charwidth;

    /**
     * Off-screen bitmap that all text is drawn into; putBytes replaces it with a taller one as
     * output grows.
     */
    private Bitmap BACK_BUFFER;
    private Canvas c;

    private Paint P = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint P1 = new Paint(Paint.FILTER_BITMAP_FLAG);

    private RectF cursor = new RectF();
    /**
     * pos is the output write position (column, line) in buffer; cpos.x is the cursor column
     * inside inLine.
     */
    private Point pos = new Point(0, 0);
    private Point cpos = new Point(0, 0);
    /**
     * One list per output line. Each long packs a character in its low 16 bits and a colour in
     * bits 16 to 47.
     */
    private ArrayList<TLongArrayList> buffer = new ArrayList<TLongArrayList>();
    /**
     * Text typed since the last Enter; it is drawn after the output and has not been sent yet.
     */
    private String inLine = "";

    /**
     * Named from the shell's side: _out is the shell's stdout read here, and _in is its stdin
     * written to.
     */
    private InputStream _out;
    private InputStream _err;
    private OutputStream _in;
    private Thread _reader;
    /**
     * Number of output lines kept; older lines are dropped.
     */
    private int nlines;

    /**
     * Lines waiting to be written to stdin. The UI thread and the reader thread share it under its
     * own lock.
     */
    private Queue<String> SEND_BUFFER = new LinkedList<String>();
    private SSHSettings.SSHScreenSettings SCREEN;

    @Override
    public View getView()
    {
        return _view;
    }

    private class TerminalView extends View
    {
        public TerminalView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Scrolling container two levels up
            View p = (View) getParent().getParent();
            Log.d("RSRDP ", p.getClass().getName());
            // Locked together with putBytes, so the bitmap is not swapped or redrawn mid-copy. The
            // minimum height follows the bitmap so the container can scroll over all output.
            synchronized (SSHSessionView.this) {
                if(getMinimumHeight() < BACK_BUFFER.getHeight())
                    setMinimumHeight(BACK_BUFFER.getHeight());
                canvas.drawBitmap(BACK_BUFFER, 0, 0, P1);
            }

            // Bottom of the line after the write line. For example, lineheight 40 and pos.y 30
            // give 1280, so a 1000-pixel container at scroll 0 scrolls to 280.
            int ley = (int)(lineheight * (pos.y+2));
            Log.d("RSRDP", "Last y is "+ley+" cur scroll "+p.getScrollY()+" last "+(p.getScrollY()+p.getHeight()));
            if((p.getScrollY()+p.getHeight()) < ley) {
                Log.d("RSRDP", "Scroll to "+(ley - p.getHeight()));
                p.scrollTo(0,(ley - p.getHeight()));
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Before setup there is no bitmap, so the height is 0.
            int h = BACK_BUFFER == null ? 0 : BACK_BUFFER.getHeight();
            setMeasuredDimension(width, h);
        }

    }

    public SSHSessionView(Context context) {
        super(context);
    }

    public void setup(SSHSettings.SSHScreenSettings screen, Session S)
    {
        SCREEN = screen;

        // Initialize screen helper stuff
        P.setTextSize(screen.FONT_SIZE);
        P.setTypeface(Typeface.MONOSPACE);
        P.setColor(Color.WHITE);

        // Calculate screen attribs
        charwidth = P.measureText(" ");

        // Ascent is negative, so negating it and adding descent gives the full line height.
        lineheight = (-P.ascent() + P.descent());

        try {
            // Request PTY
            switch (screen.TERMINAL_TYPE) {
                // Terminal type 2 requests vt320 and type 1 requests vt100; any other value
                // requests linux.
                case 2:
                    S.requestPTY("vt320");
                    break;
                case 1:
                    S.requestPTY("vt100");
                    break;
                default:
                    S.requestPTY("linux");
            }

            S.startShell();

            _out = S.getStdout();
            _err = S.getStderr();
            _in = S.getStdin();

            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            width = dm.widthPixels;
            // One column is held back. For example, a 1080-pixel screen with 20-pixel characters
            // gives 54 - 1 = 53 columns.
            swidth = (int) (width / charwidth) - 1;

            // Keeps three screens of lines. For example, 1920 pixels of 40-pixel lines gives 48
            // lines per screen, so 144 are kept.
            nlines = (int)(dm.heightPixels / lineheight)*3;

            // Starts one screen high; putBytes grows it as needed.
            BACK_BUFFER = Bitmap.createBitmap(width, dm.heightPixels, Bitmap.Config.ARGB_8888);
            c = new Canvas(BACK_BUFFER);
            _view.requestLayout();

            _reader = new Thread(this);
            _reader.start();
        } catch (IOException e) {
            // Any failure to start the shell closes the hosting activity.
            e.printStackTrace();
            ((Activity) getContext()).finish();
        }
    }

    /**
     * Sends queued input to the shell and feeds received
     * output into the buffer until interrupted.
     */
    @Override
    public void run() {
        final byte buf[] = new byte[8192];

        // Each pass sends at most one queued line, reads whatever stdout has ready, then sleeps 20
        // ms. Interruption from close or a stream error ends the loop.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                String key = null;

                synchronized (SEND_BUFFER) {
                    if (!SEND_BUFFER.isEmpty()) {
                        key = SEND_BUFFER.poll();
                    }
                }

                if(key != null) {
                    // String.getBytes encodes with the platform default charset.
                    _in.write(key.getBytes());
                }

                if(_out.available() > 0) {
                    // available is checked first so read does not block, and the loop keeps
                    // serving the send queue.
                    putBytes(buf, _out.read(buf));
                }

                Thread.sleep(20);
            } catch (IOException e) {
                break;

            } catch (InterruptedException e) {
                break;
            }
        }

        // Clearing the field makes a later close a no-op.
        _reader = null;
    }

    public void close() {
        if (_reader != null) {
            _reader.interrupt();
        }
    }

    private void invalidateMe() {
        // The whole buffer is redrawn from scratch on every change.
        c.drawColor(Color.BLACK);
        P.setStyle(Paint.Style.FILL);

        int prevColor = 0x0fffffff;
        int color;

        float startx = 0;
        float starty = 0;

        for (int i = 0; i < buffer.size(); i++) {
            TLongArrayList cl = buffer.get(i);
            String currentLine = "";

            TLongIterator it = cl.iterator();

            startx = 0;
            starty += lineheight;

            while (it.hasNext()) {
                long cell = it.next();

                // Consecutive cells with the same colour bits are drawn as one string. A change
                // flushes the current run and advances x by its measured width.
                color = (int) ((cell >> 16) & 0xffffffffL);

                if (color != prevColor) {
                    if (!currentLine.isEmpty()) {
                        c.drawText(currentLine, startx, starty, P);
                        startx += P.measureText(currentLine);
                        currentLine = "";
                    }

                    prevColor = color;
                }

                currentLine += (char) (cell & 0xffffL);
            }

            if (!currentLine.isEmpty()) {
                c.drawText(currentLine, startx, starty, P);
                startx += P.measureText(currentLine);
            }
        }

        // The input line continues from where the last output line ended, on the same baseline.
        if (!inLine.isEmpty()) {
            c.drawText(inLine, startx, starty, P);
            startx += P.measureText(inLine);
        }

        // Draw cursor (at last x)
        cursor.set(startx, starty - (SCREEN.FONT_SIZE / 2), startx + (SCREEN.FONT_SIZE / 2), starty);
        P.setStyle(Paint.Style.FILL);
        c.drawRect(cursor, P);

        // postInvalidate is used because this often runs on the reader thread.
        _view.postInvalidate();
    }

    /**
     * Synchronized with putBytes and onDraw, since both threads redraw the same bitmap.
     */
    public synchronized void processKeyEvent(KeyEvent event) {
        if(event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            // With the cursor at the end of the line, Delete removes the last character. Otherwise
            // it drops the character at cpos.x, which does nothing on empty input.
            if (cpos.x == inLine.length() && cpos.x > 0) {
                inLine = inLine.substring(0, inLine.length() - 1);
                cpos.x--;
            } else {
                String ninput = "";
                for (int i = 0; i < inLine.length(); i++) {
                    if (i != cpos.x)
                        ninput += inLine.charAt(i);
                }
                inLine = ninput;
            }
            invalidateMe();
        } else {
            char ch = (char) event.getUnicodeChar();
            // Enter queues the line plus a newline for the reader thread, then resets the cursor
            // and input without redrawing.
            if (ch == '\n') {
                synchronized (SEND_BUFFER) {
                    SEND_BUFFER.add(inLine + '\n');
                }
                cpos.set(0, 0);
                inLine = "";
            } else if (ch != 0) {
                cpos.x++;
                inLine += ch;
                invalidateMe();
            }
        }
    }

    public void processKey(int key) {
        // Builds a key-down event from the code alone, so virtual keys follow the same path as
        // real ones.
        processKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    public synchronized void putBytes(byte[] buf, int size) {
        // Each dropped oldest line moves the write line up by one, so it keeps pointing at the
        // same text.
        while (buffer.size() > nlines) {
            buffer.remove(0);
            pos.y--;
        }

        for (int i = 0; i < size; i++) {
            // Adds empty lines up to the write line.
            while (buffer.size() <= pos.y)
                buffer.add(new TLongArrayList());

            TLongArrayList curBuf = buffer.get(pos.y);

            // Only '\n' starts a new line; every other byte, carriage return included, is stored
            // as one character cell.
            if (buf[i] == '\n') {
                pos.y++;
                pos.x = 0;
            } else {
                // A short line is padded with spaces up to the write column.
                while (curBuf.size() <= pos.x) {
                    curBuf.add(' ');
                }

                long curVal = curBuf.get(pos.x);
                // Keeps the colour bits and replaces only the character; the byte is masked to the
                // range 0 to 255.
                curVal &= ~0xffffL;
                curVal |= buf[i] & 0xff;

                curBuf.set(pos.x++, curVal);
            }

            // Wraps at swidth columns. With 53 columns, writing column 52 moves pos to column 0 of
            // the next line.
            if (pos.x >= swidth) {
                pos.x = 0;
                pos.y++;
            }
        }

        // The bitmap only grows, to cover the write line plus one. For example, pos.y 60 with
        // 40-pixel lines needs 2480 pixels.
        int h = (int) ((pos.y + 2) * lineheight);
        if (h > BACK_BUFFER.getHeight()) {
            BACK_BUFFER.recycle();
            BACK_BUFFER = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888);
            c = new Canvas(BACK_BUFFER);
        }

        invalidateMe();
    }

    @Override
    protected void initSessionView(Context context) {
        _view = new TerminalView(context);
        super.initSessionView(context);
    }

    @Override
    public void onKeyboardShown(boolean shown) {

    }
}

package rs.rdp2.ui.ssh;

import android.graphics.Paint;
import android.text.AndroidCharacter;

public abstract class EastAsianWidth {

    /**
     * Returns the EastAsianWidth Manager for the Current Device
     * @return an EastAsianWidth Manager
     */

    public static EastAsianWidth getInstance() {
        return FroyoAndBeyond.Holder.sInstance;
    }

    /**
     * Measure the number of 'columns' normal monospace character must occupy to be rendered correctly.
     * For 'normal' Latin-style alphabet, all characters require only 1 column. Some far-east Asian
     * characters (Chinese, Japanese) require 2 columns.
     * 
     * @param buffer char buffer to measure
     * @param start start index to measure
     * @param len end index of the range to measure
     * @param widths result array will be stored there
     * @param p paint, not used
     * @param hintCount not used
     */
    public abstract void measure(char[] buffer, int start, int len, byte[] widths, Paint p, int hintCount);


    private static class FroyoAndBeyond extends EastAsianWidth {
        @Override
        public void measure(char[] buffer, int start, int len, byte[] widths, Paint p, int hintCount) {
            AndroidCharacter.getEastAsianWidths(buffer, start, len-start, widths);
        }

        private static class Holder {
            private static final FroyoAndBeyond sInstance = new FroyoAndBeyond();
        }
    }
}

package rs.rdp2.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Root of the layout main_menu: the menu button and the block of menu keys that it shows.
 */
public class MainMenuView extends KeyboardView {

    public MainMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

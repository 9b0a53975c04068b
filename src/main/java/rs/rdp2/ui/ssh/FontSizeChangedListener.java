package rs.rdp2.ui.ssh;

public interface FontSizeChangedListener
{

	/**
	 * Called when the size of the font is changed
	 * 
	 * @param size the new size of the font
	 */
	void onFontSizeChanged(float size);
}

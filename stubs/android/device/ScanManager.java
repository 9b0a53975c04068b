/*
 * STAND-IN for Urovo's device SDK (android.device.ScanManager), firmware that no package registry
 * serves. It keeps the scanner's state; a decoded code comes as the device's broadcast
 * android.intent.ACTION_DECODE_DATA with the extras "barcode" (bytes) and "length".
 */
package android.device;

public class ScanManager
{
	/** Device-wide output mode: 0 broadcasts each code, 1 types it into the focused field. */
	private static int outputMode = 1;
	private boolean opened;

	public boolean openScanner()
	{
		opened = true;
		return true;
	}

	public int getOutputMode()
	{
		return outputMode;
	}

	public boolean switchOutputMode(int mode)
	{
		outputMode = mode;
		return opened;
	}
}

/*
 * STAND-IN for IDzor's scanner SDK (com.imscs.barcodemanager.BarcodeManager), firmware that no
 * package registry serves. It keeps whether a scan runs; the scan engine reports a decoded code to
 * the OnEngineStatus given to the constructor.
 */
package com.imscs.barcodemanager;

import android.content.Context;

public class BarcodeManager
{
	public interface OnEngineStatus
	{
		int scanResult(boolean is_ok, ScanResult det_barcode);

		void onEngineReady();
	}

	public static class ScanResult
	{
		public String result;
	}

	private OnEngineStatus status;
	private boolean scanning;

	public BarcodeManager(Context context, OnEngineStatus status)
	{
		this.status = status;
	}

	public void executeScan(int timeout)
	{
		scanning = true;
	}

	public void exitScan()
	{
		scanning = false;
	}

	public void beepScanSuccess()
	{
	}
}

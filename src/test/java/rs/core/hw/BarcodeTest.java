/*
 * Builds a Barcode from a scanner intent's extras, from a type code with bytes, and from a type
 * code with a string, then sends one through a Parcel and reads it back. Values are cut to the
 * given length, and each type code maps to a BarcodeTypes entry.
 */
package rs.core.hw;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcel;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 14: a barcode from a scanner's intent, from bytes, and through a parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTest
{
	@Test
	public void barcodeComesFromIntentsAndBytesAndGoesThroughAParcel()
	{
		// Length 13 keeps the first 13 of the 15 bytes, so the trailing "xx" is dropped; type byte
		// 11 is expected as ean13.
		Barcode scanned = new Barcode(new Intent().putExtra("barocode", "4601234567893xx".getBytes(StandardCharsets.US_ASCII)).putExtra("length", 13)
				.putExtra("barcodeType", (byte) 11));
		assertEquals("4601234567893", scanned.value);
		assertEquals(Barcode.BarcodeTypes.ean13, scanned.type);

		Barcode se4500 = new Barcode(new Intent().putExtra("se4500", "ABC-1"));
		assertEquals("ABC-1", se4500.value);
		assertEquals(Barcode.BarcodeTypes.code128, se4500.type);

		Barcode bytes = new Barcode(0x0031, 4, "0123xx".getBytes(StandardCharsets.US_ASCII));
		assertEquals("0123", bytes.value);
		assertEquals(Barcode.BarcodeTypes.upca, bytes.type);
		// A type code outside the known ones is expected to fall back to unknown.
		assertEquals(Barcode.BarcodeTypes.unknown, new Barcode(999, "x").type);

		Parcel parcel = Parcel.obtain();
		bytes.writeToParcel(parcel, 0);
		// The parcel must be rewound before reading, or createFromParcel starts at the end of what
		// was written.
		parcel.setDataPosition(0);
		Barcode back = Barcode.CREATOR.createFromParcel(parcel);
		assertEquals("0123", back.value);
		assertEquals(Barcode.BarcodeTypes.upca, back.type);
	}
}

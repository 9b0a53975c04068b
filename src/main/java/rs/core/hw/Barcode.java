/*
 * Carries one scanned barcode as a symbology type and a text value, built from a scanner broadcast
 * Intent, a numeric type code or raw bytes, and passed between components as a Parcelable.
 * BarcodeTypes maps one or more numeric codes to each symbology; decodeType searches them.
 */
package rs.core.hw;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class Barcode implements Parcelable, DeviceData
{
	public static final Creator<Barcode> CREATOR = new Creator<Barcode>()
	{
		@Override
		public Barcode createFromParcel(Parcel source)
		{
			return new Barcode(source);
		}

		@Override
		public Barcode[] newArray(int size)
		{
			return new Barcode[size];
		}
	};

	public BarcodeTypes type;
	public String value;

	public Barcode(Parcel source)
	{
		// The type travels as its ordinal, so reordering the enum constants changes how parcels
		// written earlier are read back.
		type = BarcodeTypes.values()[source.readInt()];
		value = source.readString();
	}

	public Barcode(Intent data)
	{
		if (data.hasExtra("barocode"))
		{
			// Only the first "length" bytes are decoded, using the platform default charset.
			value = new String(data.getByteArrayExtra("barocode"), 0, data.getIntExtra("length", 0));
			type = BarcodeTypes.decodeType(data.getByteExtra("barcodeType", (byte) 0));
		}
		else
		{
			// Without the byte-array extra, the value comes from the "se4500" extra and the type
			// is fixed to code128.
			value = data.getExtras().get("se4500").toString();
			type = BarcodeTypes.code128;
		}
		Log.d("RSCore", "Got " + type + "  for " + data.getByteExtra("barcodeType", (byte) 0));
	}

	public Barcode(int code, String value)
	{
		this.value = value;
		type = BarcodeTypes.decodeType(code);
	}

	public Barcode(final BarcodeTypes type, final String value)
	{
		this.value = value;
		this.type = type;
	}

	public Barcode(int type, int len, byte[] bytes)
	{
		this.type = BarcodeTypes.decodeType(type);
		value = new String(bytes, 0, len);
	}

	@Override
	public String toString()
	{
		return value + " (" + type + ")";
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(type.ordinal());
		dest.writeString(value);
	}

	public enum BarcodeTypes
	{
		unknown(0),
		all(-1),
		ean13(11, 0x0037),
		ean8(10, 0x0036),
		code39(1, 0x0043),
		code93(7),
		code128(3, 0x006F),
		qr(28),
		pdf417(17),
		interleaved2of5(6, 0x0032),
		upca(-117, 0x0031, 0x08, 0x0030),
		upce(9),
		datamatrix(119, 0x001B),
		maxicode(120, 0x0025),
		msi(14),
		gs128,
		gs1Expanded,
		gs1Limited,
		gs1Stacked,
		ean13_2of5,
		micropdf417,
		azcode,
		ean13Sum;

		private final int[] code;

		BarcodeTypes(int... codes)
		{
			code = codes;
		}

		/**
		 * Returns the first constant, in declaration order, that lists the code, or unknown.
		 * Example: 0x0036 fails unknown (0), all (-1) and ean13 (11, 0x0037), then matches ean8.
		 * Constants declared without codes are never returned.
		 */
		public static BarcodeTypes decodeType(final int code)
		{
			for (BarcodeTypes bt : BarcodeTypes.values())
				for (int i = 0; i < bt.code.length; i++)
					if (bt.code[i] == code)
						return bt;
			return unknown;
		}

		public int code()
		{
			return code[0];
		}
	}
}

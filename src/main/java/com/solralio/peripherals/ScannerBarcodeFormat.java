package com.solralio.peripherals;

import com.google.zxing.BarcodeFormat;

/**
 * Names of the barcode formats the scanner reports by number. The numbers are the positions of
 * the 17 ZXing formats (0 AZTEC ... 16 UPC_EAN_EXTENSION).
 */
public final class ScannerBarcodeFormat
{
	public static final String UNKNOWN = "UNKNOWN";
	
	/**
	 * @return The format's name, or UNKNOWN for a number outside 0..16 (a scan that came without
	 *         a format reports -1).
	 */
	public static String barcodeToString( int format )
	{
		BarcodeFormat[] formats = BarcodeFormat.values();
		if( format < 0 || format >= formats.length )
		{
			return UNKNOWN;
		}
		return formats[ format ].name();
	}
}

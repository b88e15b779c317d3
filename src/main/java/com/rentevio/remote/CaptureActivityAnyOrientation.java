package com.rentevio.remote;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The QR code scanner, in whatever orientation the device is held.
 */
public class CaptureActivityAnyOrientation extends CaptureActivity {
}

/*
 * Reuses the ZXing CaptureActivity scanner screen as is, adding nothing.
 */
package com.elveto.SermonsNLIM.activities;

import com.google.zxing.client.android.CaptureActivity;

public class BarcodeScannerActivity extends CaptureActivity {
}

/*
 * Concrete BarCodeScannerFragment subclass that ScanActivity finds in its layout.
 */
package com.garrovik.mobileapp.gui;

import com.dalleren.android.zxingfragmentlib.BarCodeScannerFragment;

public class ScanFragment extends BarCodeScannerFragment {}

package com.prinerel.lanmesh.ui;

import com.journeyapps.barcodescanner.CaptureActivity;

/** 扫码页：直接沿用 zxing 的捕获页。 */
public class QrScanActivity extends CaptureActivity {
}

// Stand-in for Google Play services vision: finds the QR codes in a camera frame with ZXing
// (formats other than QR_CODE are not read; no formats set means all).
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.awt.image.BufferedImage;

public class BarcodeDetector extends Detector<Barcode> {

    public static class Builder {
        private int formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }

    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    @Override
    protected SparseArray<Barcode> detect(BufferedImage frame) {
        SparseArray<Barcode> barcodes = new SparseArray<Barcode>();
        if (formats != 0 && (formats & Barcode.QR_CODE) == 0)
            return barcodes;
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(frame)));
            Result[] results = new QRCodeMultiReader().decodeMultiple(bitmap);
            for (int i = 0; i < results.length; i++)
                barcodes.put(i, new Barcode(results[i].getText()));
        }
        catch (NotFoundException e) {
            // no QR code in this frame
        }
        return barcodes;
    }
}

/*
 * Builder settings are read only in encode, which asks zxing for a matrix sized to width and
 * height less twice the padding, copies its set modules as black pixels onto a white bitmap offset
 * by that padding, and scales any centre image into a square one fifth of the bitmap's shorter
 * side.
 */
package com.github.yoojia.qrcode.qrcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the QR code library's encoder (com.github.yoojia), which no registry here serves.
 * It hands the encoding to zxing core and draws the code, with an optional image in its centre.
 */
public class QRCodeEncoder {

    private final Builder builder;

    private QRCodeEncoder(Builder builder) {
        this.builder = builder;
    }

    public Bitmap encode(String content) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, builder.marginPt);
        // The high level restores the modules that a centre image covers.
        hints.put(EncodeHintType.ERROR_CORRECTION,
                builder.centerImage == null ? ErrorCorrectionLevel.M : ErrorCorrectionLevel.H);
        int padding = builder.paddingPx;
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE,
                    builder.width - 2 * padding, builder.height - 2 * padding, hints);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = matrix.get(i % matrix.getWidth(), i / matrix.getWidth()) ? Color.BLACK : Color.WHITE;
        }
        int width = matrix.getWidth() + 2 * padding;
        int height = matrix.getHeight() + 2 * padding;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixels(pixels, 0, matrix.getWidth(), padding, padding, matrix.getWidth(), matrix.getHeight());
        if (builder.centerImage != null) {
            int side = Math.min(width, height) / 5;
            new Canvas(bitmap).drawBitmap(builder.centerImage, null, new Rect((width - side) / 2,
                    (height - side) / 2, (width + side) / 2, (height + side) / 2), null);
        }
        return bitmap;
    }

    public static class Builder {
        private int width;
        private int height;
        private int paddingPx;
        private int marginPt;
        private Bitmap centerImage;

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder paddingPx(int paddingPx) {
            this.paddingPx = paddingPx;
            return this;
        }

        public Builder marginPt(int marginPt) {
            this.marginPt = marginPt;
            return this;
        }

        public Builder centerImage(Bitmap centerImage) {
            this.centerImage = centerImage;
            return this;
        }

        public QRCodeEncoder build() {
            return new QRCodeEncoder(this);
        }
    }
}

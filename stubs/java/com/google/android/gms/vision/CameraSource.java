// Stand-in for Google Play services vision (a camera device): there is no camera here. When
// started, it takes one frame from the image file named by the system property
// stub.camera.image and hands it to its detector; without the property it gives no frames.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CameraSource {

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }

    private final Detector<?> detector;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        String imagePath = System.getProperty("stub.camera.image");
        if (imagePath != null) {
            BufferedImage frame = ImageIO.read(new File(imagePath));
            if (frame == null)
                throw new IOException("Not an image: " + imagePath);
            detector.receiveFrame(frame);
        }
        return this;
    }

    public void stop() {
    }

    /** Stops the camera and releases its detector. */
    public void release() {
        stop();
        detector.release();
    }
}

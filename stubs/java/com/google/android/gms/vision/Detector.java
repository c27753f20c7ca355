// Stand-in for Google Play services vision: a detector takes camera frames, finds items in each
// and hands them to the app's processor on the main thread.
package com.google.android.gms.vision;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.awt.image.BufferedImage;

public abstract class Detector<T> {

    public interface Processor<T> {
        void release();
        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public boolean isOperational() {
        return true;
    }

    /** Releases the processor; no detections reach it afterwards. */
    public void release() {
        Processor<T> released = processor;
        processor = null;
        if (released != null)
            released.release();
    }

    /** The items found in one frame. */
    protected abstract SparseArray<T> detect(BufferedImage frame);

    /** Detects in the frame and hands the result to the processor on the main thread. */
    void receiveFrame(BufferedImage frame) {
        final Detections<T> detections = new Detections<T>(detect(frame));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Processor<T> current = processor;
                if (current != null)
                    current.receiveDetections(detections);
            }
        });
    }
}

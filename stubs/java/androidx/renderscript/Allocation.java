// Stand-in for androidx RenderScript (a renderer): a copy of a bitmap's pixels.
package androidx.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Allocation {

    ByteBuffer pixels;

    private Allocation(ByteBuffer pixels) {
        this.pixels = pixels;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        ByteBuffer pixels = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(pixels);
        return new Allocation(pixels);
    }

    /** Writes the pixels into the bitmap, which may be immutable, as with the real renderer. */
    public void copyTo(Bitmap bitmap) {
        pixels.rewind();
        bitmap.copyPixelsFromBuffer(pixels);
    }
}

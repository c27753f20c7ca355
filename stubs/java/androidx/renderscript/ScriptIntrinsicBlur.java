// Stand-in for androidx RenderScript (a renderer): copies the input pixels to the output
// unchanged; there is no blur.
package androidx.renderscript;

import java.nio.ByteBuffer;

public class ScriptIntrinsicBlur {

    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        ByteBuffer copy = ByteBuffer.allocate(input.pixels.capacity());
        input.pixels.rewind();
        copy.put(input.pixels);
        output.pixels = copy;
    }
}

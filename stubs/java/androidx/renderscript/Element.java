// Stand-in for androidx RenderScript (a renderer): a pixel layout; only four 8-bit channels.
package androidx.renderscript;

public class Element {

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}

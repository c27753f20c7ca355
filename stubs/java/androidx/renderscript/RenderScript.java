// Stand-in for androidx RenderScript (a renderer): a context for the stand-in scripts, which run
// as plain Java and draw nothing of their own.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}

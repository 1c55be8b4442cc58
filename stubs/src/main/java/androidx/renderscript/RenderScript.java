/*
 * Stand-in for androidx.renderscript.RenderScript, which the registry does not serve (and which has no JVM runtime).
 * Own code written from the app's calls: the context that Allocation, Element and ScriptIntrinsicBlur are made with;
 * here the work is done in plain Java, so it holds nothing (and destroy frees nothing).
 */
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}

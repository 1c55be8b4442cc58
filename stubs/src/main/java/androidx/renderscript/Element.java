/*
 * Stand-in for androidx.renderscript.Element, which the registry does not serve. Own code written from the app's
 * calls: the kind of one pixel; only U8_4 (four 8-bit channels), the kind of an ARGB_8888 bitmap, is used.
 */
package androidx.renderscript;

public class Element {
    private static final Element U8_4 = new Element();

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return U8_4;
    }
}

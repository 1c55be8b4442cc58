/*
 * Stand-in for androidx.renderscript.Type, which the registry does not serve. Own code written from the app's calls:
 * the shape of an Allocation (width, height and bytes per row of four-channel pixels).
 */
package androidx.renderscript;

public class Type {
    final int width;
    final int height;
    final int rowBytes;

    Type(int width, int height, int rowBytes) {
        this.width = width;
        this.height = height;
        this.rowBytes = rowBytes;
    }
}

/*
 * Stand-in for androidx.renderscript.Allocation, which the registry does not serve. Own code written from the app's
 * calls: a copy of a bitmap's pixels (four bytes each, in the bitmap's own byte order) that a script reads or
 * writes, and that copyTo puts back into a bitmap.
 */
package androidx.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Allocation {
    final Type type;
    final byte[] data;

    private Allocation(Type type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
        bitmap.copyPixelsToBuffer(buffer);
        return new Allocation(new Type(bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes()), buffer.array());
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type, new byte[type.rowBytes * type.height]);
    }

    public Type getType() {
        return type;
    }

    /** Writes the pixels into the bitmap (of the same size); the bitmap need not be mutable. */
    public void copyTo(Bitmap bitmap) {
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
    }

    /** Here the pixels are plain Java arrays, so there is nothing to free. */
    public void destroy() {
    }
}

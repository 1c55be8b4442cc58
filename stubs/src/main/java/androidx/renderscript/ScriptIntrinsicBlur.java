/*
 * Stand-in for androidx.renderscript.ScriptIntrinsicBlur, which the registry does not serve (and which has no JVM
 * runtime). Own code written from the app's calls: a Gaussian blur of the given radius (1 to 25 pixels, sigma
 * 0.4 * radius + 0.6), done in plain Java in two passes (rows, then columns) on each of the four channels, with the
 * edge pixels repeated beyond the border.
 */
package androidx.renderscript;

public class ScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    /**
     * e is ignored here; the library accepts only U8 or U8_4 elements and throws for others.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        // Clamps to 1..25, unlike RenderScript, which throws for a radius not in (0, 25].
        this.radius = Math.max(1f, Math.min(25f, radius));
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        Type t = input.type;
        int r = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) kernel[i] /= sum;

        float[] rows = new float[t.width * t.height * 4];
        for (int y = 0; y < t.height; y++) {
            for (int x = 0; x < t.width; x++) {
                for (int c = 0; c < 4; c++) {
                    float v = 0;
                    for (int k = -r; k <= r; k++) {
                        int xx = Math.max(0, Math.min(t.width - 1, x + k));
                        v += kernel[k + r] * (input.data[y * t.rowBytes + xx * 4 + c] & 0xFF);
                    }
                    rows[(y * t.width + x) * 4 + c] = v;
                }
            }
        }
        for (int y = 0; y < t.height; y++) {
            for (int x = 0; x < t.width; x++) {
                for (int c = 0; c < 4; c++) {
                    float v = 0;
                    for (int k = -r; k <= r; k++) {
                        int yy = Math.max(0, Math.min(t.height - 1, y + k));
                        v += kernel[k + r] * rows[(yy * t.width + x) * 4 + c];
                    }
                    output.data[y * t.rowBytes + x * 4 + c] = (byte) Math.min(255, Math.round(v));
                }
            }
        }
    }

    /** Here the blur runs in plain Java, so there is nothing to free. */
    public void destroy() {
    }
}

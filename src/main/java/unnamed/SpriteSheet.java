package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Roadside objects (trees) as the renderer reads them: the file's bytes, a palette (null keeps
 * the file's own) and their size in world units.
 */
public class SpriteSheet {
    public byte[] data;
    public int[] palette;
    public int size;

    public SpriteSheet(String file, int[] palette, int size) throws Exception {
        InputStream stream = getClass().getResourceAsStream(file);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        // The resource size is not known in advance, so it is read a byte at a time to the end.
        while ((b = stream.read()) >= 0) {
            bytes.write(b);
        }

        stream.close();
        data = bytes.toByteArray();
        this.palette = palette;
        this.size = size;
    }
}

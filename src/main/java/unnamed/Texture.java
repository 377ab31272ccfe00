package unnamed;

import java.io.DataInputStream;

/**
 * A ground texture: size x size texel bytes; applyPalette turns them into colours, a texel's
 * top bit picking the second palette.
 */
public class Texture {
    public int size;
    public byte[] texels;
    public int[] pixels;

    public Texture(String file, int size) throws Exception {
        this.size = size;
        texels = new byte[size * size];
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(file));
        stream.readFully(texels);
        stream.close();
    }

    public void applyPalette(int[] palette1, int[] palette2, int count) {
        pixels = new int[texels.length];
        for (int i = 0; i < texels.length; ++i) {
            // A negative byte has its top bit set and so picks palette2. The low seven bits modulo
            // count give the entry, for example 0x85 with count 4 gives palette2[1].
            pixels[i] = (texels[i] < 0 ? palette2 : palette1)[(texels[i] & 127) % count];
        }
    }
}

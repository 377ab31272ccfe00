package unnamed;

import java.io.DataInputStream;

/**
 * A track's height map. The file holds the cell shift (a cell is 1 << cellShift world units), the
 * cells a row, the rows, then one signed height a cell; road cells have height 0.
 */
public class Terrain {
    public int cellShift;
    public int stride;
    public int height;
    public byte[] heights;
    public int heightScale;
    public SpriteSheet[] sprites;
    public Texture[] textures;

    // size is the texture tile size the renderer lays on the cells
    public Terrain(String file, int heightScale, int size, SpriteSheet[] sprites) throws Exception {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(file));
        // These header bytes are read signed, so each value must be 0 to 127.
        cellShift = stream.readByte();
        stride = stream.readByte();
        height = stream.readByte();
        // One height for each cell, row by row, in the order Car.place indexes it.
        heights = new byte[stride * height];
        stream.readFully(heights);
        stream.close();
        this.heightScale = heightScale;
        this.sprites = sprites;
    }

    public void setTextures(Texture a, Texture b) {
        textures = new Texture[]{a, b};
    }
}

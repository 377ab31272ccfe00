package unnamed;

/**
 * STAND-IN for the race view's 3D renderer, which is not rebuilt here. It paints each slice of the
 * view as sky above a horizon and ground below it, from the camera and the palettes it is handed:
 * the horizon tilts with the roll (steering), moves with the pitch and the camera's height (hills),
 * and the ground bands run past with the car's position. Roads, textures and trees are not drawn.
 */
public class Renderer {
    // the real renderer's work buffer; the map screen borrows it
    public int[] pixels = new int[32 * 32];
    public Terrain terrain;
    public SkyBox sky;
    public RoadSprite sprite;
    public int eyeHeight;
    public int paletteSize;
    public int[] skyPalette;
    public int[] groundPalette;
    public int originX;
    public int originY;
    public short[] cockpitRows;
    public int cockpitFrame;
    public int cameraX;
    public int cameraY;
    public int cameraZ;
    public int cameraAngle;
    public int roll;
    public int pitch;

    public Renderer(Terrain terrain, SkyBox sky) {
        this.terrain = terrain;
        this.sky = sky;
    }

    public void init(RoadSprite sprite, int near, int far, int eyeHeight, int detail, int[] target, int speedFactor, int paletteSize, int[] palette1, int[] palette2, int nightLevel, int minValue) {
        this.sprite = sprite;
        this.eyeHeight = eyeHeight;
        this.paletteSize = paletteSize;
        this.skyPalette = palette1;
        this.groundPalette = palette2;
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public void setCockpitFrame(short[] rows, int frame) {
        cockpitRows = rows;
        cockpitFrame = frame;
    }

    public void setCamera(int x, int y, int z, int angle, int roll, int pitch) {
        cameraX = x;
        cameraY = y;
        cameraZ = z;
        cameraAngle = angle;
        this.roll = roll;
        this.pitch = pitch;
    }

    // fills sprite.pixels for screen columns slice*width .. slice*width+width-1
    public void renderSlice(int slice) {
        int travelled = (cameraX + cameraY) >> 6;
        for (int column = 0; column < sprite.width; ++column) {
            int x = slice * sprite.width + column;
            int horizon = (originY >> 1) + pitch * 4 + (cameraZ - eyeHeight >> 1) + ((x - 88) * roll >> 8);
            for (int row = sprite.top; row < sprite.bottom; ++row) {
                int d = row - horizon;
                int color;
                if (d < 0) {
                    color = skyPalette[Math.min(-d >> 2, paletteSize - 1)];
                } else {
                    color = groundPalette[Math.min(d >> 2, paletteSize - 1)];
                    if ((4096 / (d + 1) + travelled >> 5 & 1) == 0) {
                        color = color >> 1 & 8355711;
                    }
                }

                sprite.pixels[row * sprite.width + column] = color;
            }
        }
    }
}

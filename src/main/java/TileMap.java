/**
 * Holds a tile grid of nTilesX times nTilesY short cells and the tile sets that draw them. bounds
 * packs the layout: 0-1 the tile counts, 2-3 the tile size, 4-5 start at 0, 6-7 start at 1, 8-9
 * the map size in pixels (20 tiles of 16 give 320), and 10-11 Integer.MAX_VALUE.
 */
public class TileMap {
    public int originX;
    public int originY;
    public int scrollX;
    public int scrollY;
    public int viewWidth;
    public int viewHeight;
    public int tileX;
    public int tileY;
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;
    public Sprite[] tileSets;
    public int firstTileSet;
    public short[] tiles;
    public int[] bounds;

    public TileMap(int nTilesX, int nTilesY, Sprite[] tileSets, int firstTileSet, int tileWidth, int tileHeight) {
        this.tileSets = tileSets;
        this.firstTileSet = firstTileSet;
        tiles = new short[nTilesX * nTilesY];
        bounds = new int[12];
        bounds[0] = nTilesX;
        bounds[1] = nTilesY;
        bounds[2] = tileWidth;
        bounds[3] = tileHeight;
        bounds[4] = 0;
        bounds[5] = 0;
        bounds[6] = 1;
        bounds[7] = 1;
        bounds[8] = nTilesX * tileWidth;
        bounds[9] = nTilesY * tileHeight;
        bounds[10] = Integer.MAX_VALUE;
        bounds[11] = Integer.MAX_VALUE;
    }
}

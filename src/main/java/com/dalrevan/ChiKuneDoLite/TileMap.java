/*
 * Loads one map from map.bin: a header, one or two LZSS-compressed layers, and a tile-index block
 * repacked so that two 4-bit entries share a byte. It then derives pixel sizes, per-row offsets
 * and per-layer tile source coordinates, and computes a camera origin clamped to the map.
 * setLoader must be called first, because loadMap and loadLayerImage read through the static
 * loader; loadMap runs only once until reset clears loadState. setView fixes a 480 x 320 viewport
 * whose half sizes centerCamera uses.
 */
package com.dalrevan.ChiKuneDoLite;

import com.dalravik.BitmapWrapper;
import com.dalravik.Engine;

import java.io.InputStream;

// Tile-based map renderer: loads map data, two image layers, and camera scrolling.
public final class TileMap {

    /**
     * Static, so every TileMap shares it; loadMap and loadLayerImage read their assets through it.
     */
    private static Engine  loader;

    // Viewport bounds
    private int viewX, viewY;
    private int viewWidth, viewHeight;
    private int savedViewX, savedViewY;
    private int viewRight, viewBottom;
    private int halfViewWidth, halfViewHeight;

    // Map dimensions (in tiles)
    public int mapWidth;
    public int mapHeight;
    public int pixelWidth, pixelHeight;
    public int tileSize;
    /**
     * rowStride is twice mapWidth, the input bytes per packed row, and nibbleRows is twice
     * mapHeight, the number of packed rows.
     */
    public int rowStride, nibbleRows;
    public int halfTileSize;

    // Scroll origin and camera clamp bounds
    public int scrollX, scrollY;
    public int clampWidth, clampHeight;

    // Camera
    public int cameraX, cameraY;

    // Internal load state
    private int  loadState;
    private byte headerFlag;
    private byte layer1Id;
    private byte layer2Id;

    // Last loaded layer IDs (for change detection)
    private byte lastLayer1Id;
    private byte lastLayer2Id;
    private byte layerCount;

    // Layer data (decompressed)
    private byte[] layer1Data;
    private byte[] layer2Data;
    private byte[] tileIndexData;

    // Per-row index cache
    private int[] rowOffsets;

    // Layer images [0=layer1, 1=layer2]
    private BitmapWrapper[] layerImages = new BitmapWrapper[2];
    // Per-layer tile source X/Y arrays
    private int[][] layerTileX = new int[2][];
    private int[][] layerTileY = new int[2][];

    /** Sets the asset loader and resets all state. */
    public final void setLoader(Engine engine) { loader = engine; reset(); }

    /** Frees tile data and resets dimensions. */
    public final void reset() {
        // Drops data and image references and zeroes the sizes, view and camera; clearing
        // loadState lets loadMap run again. clampWidth, the pixel sizes and the scroll values keep
        // their old values.
        loadState   = 0;
        mapHeight   = 0;
        mapWidth    = 0;
        tileSize    = 0;
        lastLayer1Id = 0; lastLayer2Id = 0;
        layer1Id    = 0;  layer2Id    = 0;
        layer1Data  = null;
        layer2Data  = null;
        tileIndexData = null;
        rowOffsets = null;
        layerImages[0] = null; layerImages[1] = null;
        layerTileX[0]  = null; layerTileX[1]  = null;
        layerTileY[0]  = null; layerTileY[1]  = null;
        viewWidth = 0; viewHeight = 0;
        cameraY = 0; halfViewWidth = 0; halfViewHeight = 0;
        cameraX = 0; viewY = 0; viewX = 0;
    }

    /** Loads map data and layers from assets. */
    public final void loadMap() {
        // 11 is set before the try, so after one attempt, whether it succeeds or not, loadMap does
        // nothing until reset.
        if (loadState == 11) return;

        byte[] hdrBuf  = new byte[16];
        byte[] sizeBuf = new byte[4];
        layer1Data    = null;
        layer2Data    = null;
        tileIndexData = null;
        System.gc();
        loadState = 11;
        try {
            byte[] allData = loader.loadAsset("/map.bin");
            // A table of n shorts follows the first short n, so data starts at byte 2 + 2n; the
            // short at byte 24 gives the map's offset from there. Example: n 20 and a value of 100
            // put the map header at byte 142.
            int offset = Engine.readShort(allData, 0) * 2 + 2;
            int mapOffset = offset + Engine.readShort(allData, 24);
            System.arraycopy(allData, mapOffset, hdrBuf, 0, 16);
            offset = mapOffset + 16;
            // Header bytes used: 0 is the flag, 1 and 2 the layer ids, 4 and 5 the unsigned width
            // and height in tiles, 6 the tile size and 7 the layer count.
            headerFlag = hdrBuf[0];
            layer1Id   = hdrBuf[1]; layer2Id = hdrBuf[2];
            mapWidth   = Engine.unsignedByte(hdrBuf[4]);
            mapHeight   = Engine.unsignedByte(hdrBuf[5]);
            tileSize    = hdrBuf[6];
            layerCount  = hdrBuf[7];
            scrollX = 0; scrollY = 0;
            // Example: 40 tiles of 16 px make clampWidth and pixelWidth 640.
            clampWidth   = mapWidth * tileSize;  clampHeight   = mapHeight * tileSize;
            pixelWidth  = mapWidth * tileSize; pixelHeight  = mapHeight * tileSize;
            rowStride = mapWidth * 2; nibbleRows  = mapHeight * 2;
            halfTileSize  = tileSize / 2;

            // Layer 1 data
            System.arraycopy(allData, offset, sizeBuf, 0, 4);
            offset += 4;
            // Each block has a 4-byte prefix holding two low-byte-first 16-bit lengths,
            // decompressed then compressed: bytes 00 04 80 01 mean 1024 and 384.
            int layer1ResultLen = (Engine.unsignedByte(sizeBuf[1]) << 8) + Engine.unsignedByte(sizeBuf[0]);
            int l1Len   = (Engine.unsignedByte(sizeBuf[3]) << 8) + Engine.unsignedByte(sizeBuf[2]);
            byte[] comp1 = new byte[l1Len];
            System.arraycopy(allData, offset, comp1, 0, l1Len);
            offset += l1Len;
            // The output buffer is sized from the header, and decompressLzss fills this array that
            // the caller passes in.
            layer1Data = new byte[layer1ResultLen];
            Engine.decompressLzss(comp1, l1Len, layer1Data);

            // Layer 2 data
            if (layerCount >= 2) {
                System.arraycopy(allData, offset, sizeBuf, 0, 4);
                offset += 4;
                int layer2ResultLen = (Engine.unsignedByte(sizeBuf[1]) << 8) + Engine.unsignedByte(sizeBuf[0]);
                int l2Len   = (Engine.unsignedByte(sizeBuf[3]) << 8) + Engine.unsignedByte(sizeBuf[2]);
                byte[] comp2 = new byte[l2Len];
                System.arraycopy(allData, offset, comp2, 0, l2Len);
                offset += l2Len;
                layer2Data = new byte[layer2ResultLen];
                Engine.decompressLzss(comp2, l2Len, layer2Data);
            }

            // Tile index data, packed two entries per byte below
            System.arraycopy(allData, offset, sizeBuf, 0, 4);
            offset += 4;
            int indexResultLen = (Engine.unsignedByte(sizeBuf[1]) << 8) + Engine.unsignedByte(sizeBuf[0]);
            int indexLen   = (Engine.unsignedByte(sizeBuf[3]) << 8) + Engine.unsignedByte(sizeBuf[2]);
            byte[] indexComp = new byte[indexLen];
            // The index block comes last, so offset is not advanced past it.
            System.arraycopy(allData, offset, indexComp, 0, indexLen);
            tileIndexData = new byte[indexResultLen];
            Engine.decompressLzss(indexComp, indexLen, tileIndexData);
            byte[] semitilesData = new byte[mapWidth * mapHeight * 2];
            // Two input bytes become one: the low four bits of the even column go into the high
            // half and those of the odd column into the low half, so 0x03 then 0x0A give 0x3A.
            // Each of the nibbleRows rows of rowStride bytes yields mapWidth bytes, so the input
            // must hold at least 4 * mapWidth * mapHeight bytes.
            for (int row = 0; row < nibbleRows; row++) {
                for (int column = 0; column < rowStride; column++) {
                    if ((column & 1) == 0) {
                        semitilesData[mapWidth * row + column / 2] =
                            (byte) (tileIndexData[rowStride * row + column] << 4 & 0xFF0);
                    } else {
                        semitilesData[mapWidth * row + column / 2] |=
                            (byte) (tileIndexData[rowStride * row + column] & 0xF);
                    }
                }
            }
            tileIndexData = null;
            tileIndexData = semitilesData;

            // Load layer images whose id changed since the last load
            if (layer1Id > 0 && layer1Id != lastLayer1Id) {
                layerImages[0] = loadLayerImage(layer1Id);
            }
            if (layer2Id > 0 && layer2Id != lastLayer2Id) {
                layerImages[1] = loadLayerImage(layer2Id);
            }

            // Build per-tile X/Y arrays for each layer image
            setTileSize(tileSize);

            // Reached only when the whole load succeeds; an exception leaves the previous ids in
            // place.
            lastLayer1Id = layer1Id; lastLayer2Id = layer2Id;
        } catch (Exception e) { }
    }

    /**
     * Reads the header of a layer's .pak resource and, when it is stored
     * uncompressed, its block data. No image is built, so this returns null.
     */
    private static BitmapWrapper loadLayerImage(int id) {
        if (id == 0) {
            return null;
        }
        byte[] hdr = new byte[4];
        try {
            // The resource is looked up at the root path through the loader's class, so id 3 reads
            // /3.pak.
            java.io.InputStream is = loader.getClass().getResourceAsStream("/" + id + ".pak");
            Engine.readFully(is, hdr);
            // This is the same low-byte-first length pair as in the map blocks; a compressed size
            // of 0 means a raw block of uDecompSize bytes follows the header.
            int uDecompSize = (Engine.unsignedByte(hdr[1]) << 8) + Engine.unsignedByte(hdr[0]);
            int uCompSize   = (Engine.unsignedByte(hdr[3]) << 8) + Engine.unsignedByte(hdr[2]);
            if (uCompSize == 0) {
                // uncompressed block follows the header
                byte[] blockData = new byte[uDecompSize];
                Engine.readFully(is, blockData);
            }
            is.close();
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Computes tile scale/rows/columns and builds source X/Y arrays. */
    public final void setTileSize(int size) {
        // Recomputes from the given size the same dimensions loadMap sets, and resets the scroll
        // origin to 0.
        tileSize = size;
        scrollX = 0; scrollY = 0;
        clampWidth   = mapWidth * tileSize; clampHeight  = mapHeight * tileSize;
        pixelWidth  = mapWidth * tileSize; pixelHeight = mapHeight * tileSize;
        rowStride = mapWidth * 2;
        nibbleRows  = mapHeight * 2;
        halfTileSize  = tileSize / 2;
        rowOffsets = null;
        rowOffsets = new int[nibbleRows];
        // rowOffsets[i] = mapWidth * i is where packed row i starts in tileIndexData, for each of
        // the 2 * mapHeight rows.
        for (int i = 0; i < nibbleRows; i++) rowOffsets[i] = mapWidth * i;

        // Per-tile source X/Y for each layer
        for (int layer = 0; layer < 2; layer++) {
            // A layer gets tile positions only when both its data and its image are present.
            if (layer == 0 && layer1Data == null) continue;
            if (layer == 1 && layer2Data == null) continue;
            if (layerImages[layer] == null)       continue;

            // Tiles are numbered row by row across the image: a 64 x 32 image with 16 px tiles has
            // 4 columns and 2 rows, and tile 5 sits at (16, 16).
            int tileCols = layerImages[layer].getWidth()  / tileSize;
            int tileRows = layerImages[layer].getHeight() / tileSize;
            int numTiles = tileCols * tileRows;
            layerTileX[layer] = null;
            layerTileY[layer] = null;
            layerTileX[layer] = new int[numTiles];
            layerTileY[layer] = new int[numTiles];
            int idx = 0;
            for (int ty = 0; ty < tileRows; ty++) {
                for (int tx = 0; tx < tileCols; tx++) {
                    layerTileX[layer][idx] = tileSize * tx;
                    layerTileY[layer][idx++] = tileSize * ty;
                }
            }
        }
    }

    /** Sets the viewport origin. */
    public final void setView(int x, int y) {
        // The viewport is 480 x 320 whatever the origin, and centerCamera uses its half sizes 240
        // and 160.
        viewX = x; viewY = y;
        viewWidth = 480; viewHeight = 320;
        halfViewWidth  = 240;
        halfViewHeight = 160;
        savedViewX = x; savedViewY = y;
        viewRight  = x + 480;
        viewBottom = y + 320;
    }

    /** Centers the camera on the target world coordinates. */
    public final void centerCamera(int targetX, int targetY) {
        // Keeps the view inside the map: with clampWidth 640 and halfViewWidth 240, target 500
        // gives 740 >= 640, so cameraX = 500 - 100 - 240 = 160, the map width minus the view
        // width. Target 100 gives -140, which is raised to 0. Before setView the half sizes are 0,
        // so the camera takes the target value, capped at the clamp size and raised to 0 if
        // negative.
        if (halfViewWidth  + targetX >= clampWidth)  cameraX = targetX - (halfViewWidth  + targetX - clampWidth) - halfViewWidth;
        else                                    cameraX = targetX - halfViewWidth;
        if (cameraX < 0)                               cameraX = 0;
        if (halfViewHeight + targetY >= clampHeight) cameraY = targetY - (halfViewHeight + targetY - clampHeight) - halfViewHeight;
        else                                    cameraY = targetY - halfViewHeight;
        if (cameraY < 0)                               cameraY = 0;
    }

}

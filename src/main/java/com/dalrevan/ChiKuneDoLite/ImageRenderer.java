/*
 * Loads images by numeric id from packed asset bundles, caches them, and draws single images and
 * multi-part sprites through the shared drawer. The id range picks the source. Ids from
 * bigImageThreshold up come from one big file. Ids from pakImageThreshold up come from pak bundles
 * of 128. Lower ids come from per-language bundles of 128, with a per-id PNG as the last fallback.
 * Recoloured variants go through decodeImage, which rewrites a PNG's palette chunk in place using
 * static tint, flag and remap state, so setTint and remapTable must be set before a variant is
 * first built. Built images stay cached until releaseImage or clearSpriteCache drops them.
 */
package com.dalrevan.ChiKuneDoLite;

import com.dalravik.BitmapWrapper;
import com.dalravik.Engine;
import com.dalravik.LocaleManager;
import com.dalravik.Screen;

public final class ImageRenderer {
	static Engine fileLoader;
	static LocaleManager localeManager;
	static Screen drawer;
	/**
	 * Ids at or above this are read from big_image.bin at index id - 2048, so id 2050 is entry 2.
	 */
	public static int bigImageThreshold = 2048;
	/**
	 * Ids from this up to bigImageThreshold are looked up in pak bundles first. Id 400 gives
	 * bundle ((400 - 384) >> 7) + 1 = 1, entry 16.
	 */
	public static int pakImageThreshold = 384;
	public static long lastAccess;
	public static long cacheStamp;
	/**
	 * Indexed directly by id and holds each id's plain image.
	 */
	static BitmapWrapper[] imageCache = new BitmapWrapper[4096];
	/**
	 * Per id, up to two recoloured variants built by loadVariant.
	 */
	static ImageVariants[] variantCache = new ImageVariants[4096];
	/**
	 * The whole big_image.bin, loaded once; its images are wrapped in place rather than copied.
	 */
	static byte[] bigImageData;
	/**
	 * Language bundles by bundle number (id >> 7) + 1, so slot 0 stays empty.
	 */
	static byte[][] imageBundles = new byte[6][];
	/**
	 * Pak bundles by ((id - pakImageThreshold) >> 7) + 1; slot 0 stays empty.
	 */
	static byte[][] pakBundles = new byte[8][];
	/**
	 * Per-channel tint: added after graying for flag bit 1, used as a percentage for bit 4.
	 */
	static int redTint;
	static int greenTint;
	static int blueTint;
	/**
	 * Rows are [palette index, r, g, b] for flag bit 2 and [from colour, to colour] for bit 8.
	 */
	static int[][] remapTable;
	/**
	 * Flags of the variant being built. decodeImage reads them, so they must be set before it
	 * runs.
	 */
	static int renderFlags;
	static int reserved;
	/**
	 * Three lookup tables, indexed by blue, green and red, whose sum gives a gray level; required
	 * whenever bit 1 is used.
	 */
	static int[][] grayWeights;
	/**
	 * Plain sprites by sprite id, so sprite ids must stay below 128.
	 */
	static StageData[] spriteCache = new StageData[128];
	/**
	 * Indexed [slot][sprite id], holding up to three variants per sprite; variantCounts says how
	 * many slots are live.
	 */
	static StageData[][] spriteVariantCache = new StageData[3][128];
	static byte[] variantCounts = new byte[128];
	/**
	 * Built on the first decodeImage call.
	 */
	static long[] crcTable;
	/**
	 * Reused to build .chr paths without allocating a new buffer each time.
	 */
	static StringBuffer pathBuilder = new StringBuffer(16);

	/**
	 * Returns the cached plain image for id, loading it on first use. Gives null for ids of 0 or
	 * less, for empty entries, and for any failure while reading; a failure also leaves the cache
	 * slot empty.
	 */
	public static BitmapWrapper getImage(int id) {
		if (id <= 0) {
			return null;
		}
		if (imageCache[id] != null) {
			return imageCache[id];
		}
		try {
			if (id >= bigImageThreshold) {
				int index = id - bigImageThreshold;
				if (bigImageData == null) {
					bigImageData = fileLoader.loadAsset("big_image.bin");
				}
				// The int at offset 0, times 4, is the size of the offset table that follows,
				// while its first byte alone is taken as the image count. Offsets at 4 + 4 * index
				// are relative to the data after that table. An image's size is the next offset
				// minus its own, so offsets 0 and 900 give entry 0 a size of 900 bytes.
				int imageCount = Engine.unsignedByte(bigImageData[0]);
				int headerSize = Engine.readInt(bigImageData, 0) * 4;
				int dataOffset = Engine.readInt(bigImageData, index * 4 + 4);
				int imageSize = Engine.readInt(bigImageData, (index + 1) * 4 + 4) - dataOffset;
				int startPos = 4 + headerSize + dataOffset;
				if (imageSize > 0 && index < imageCount) {
					// No copy is made: the wrapper points into the shared bigImageData array.
					imageCache[id] = new BitmapWrapper(bigImageData, startPos, imageSize);
					return imageCache[id];
				}
				// Big ids have no fallback file.
				return null;
			}
			if (id >= pakImageThreshold) {
				int bundleIndex = ((id - pakImageThreshold) >> 7) + 1;
				if (pakBundles[bundleIndex] == null) {
					pakBundles[bundleIndex] = fileLoader.loadAsset("pak/img" + bundleIndex + ".bin");
				}
				byte[] bundleData = pakBundles[bundleIndex];
				int imageIndex = (id - pakImageThreshold) & 127;
				int imageCount = Engine.unsignedByte(bundleData[0]);
				int headerSize = Engine.readInt(bundleData, 0) * 4;
				int dataOffset = Engine.readInt(bundleData, imageIndex * 4 + 4);
				int imageSize = Engine.readInt(bundleData, (imageIndex + 1) * 4 + 4) - dataOffset;
				int startPos = 4 + headerSize + dataOffset;
				if (imageSize > 0 && imageIndex < imageCount) {
					// Copied so the image gets a buffer of its own, apart from the shared bundle
					// array.
					byte[] tempBuffer = new byte[imageSize];
					System.arraycopy(pakBundles[bundleIndex], startPos, tempBuffer, 0, imageSize);
					imageCache[id] = new BitmapWrapper(tempBuffer, 0, imageSize);
					return imageCache[id];
				}
			}
			// Pak ids not found in their bundle fall through to here and use the full id.
			int bundleIndex = (id >> 7) + 1;
			if (imageBundles[bundleIndex] == null) {
				// The path starts with the current language code, so these bundles differ per
				// language.
				imageBundles[bundleIndex] = fileLoader.loadAsset(localeManager.getLanguageCode() + "/image" + bundleIndex + ".bin");
			}
			byte[] bundleData = imageBundles[bundleIndex];
			int imageIndex = id & 127;
			int imageCount = Engine.unsignedByte(bundleData[0]);
			int headerSize = Engine.readInt(bundleData, 0) * 4;
			int dataOffset = Engine.readInt(bundleData, imageIndex * 4 + 4);
			int imageSize = Engine.readInt(bundleData, (imageIndex + 1) * 4 + 4) - dataOffset;
			int startPos = 4 + headerSize + dataOffset;
			if (imageSize > 0 && imageIndex < imageCount) {
				byte[] tempBuffer = new byte[imageSize];
				System.arraycopy(bundleData, startPos, tempBuffer, 0, imageSize);
				imageCache[id] = new BitmapWrapper(tempBuffer, 0, imageSize);
			} else {
				// An empty or out-of-range entry falls back to a standalone PNG named by the full
				// id.
				byte[] standaloneImage = fileLoader.loadAsset("image/" + id + ".png");
				if (standaloneImage == null) {
					return null;
				}
				imageSize = standaloneImage.length;
				imageCache[id] = new BitmapWrapper(standaloneImage, 0, imageSize);
			}
			return imageCache[id];
		} catch (Exception e) {
			imageCache[id] = null;
			return null;
		}
	}

	/**
	 * Later variant builds read this tint. Variants already cached keep the tint they were built
	 * with.
	 */
	public static void setTint(int red, int green, int blue) {
		redTint = red;
		greenTint = green;
		blueTint = blue;
	}

	/**
	 * Like getImage, but for a tinted or recoloured variant chosen by flags and the current tints.
	 * With flags of 0 or less it uses imageCache. Otherwise it uses variantCache, matched by the
	 * flags each variant was made with and, when bit 1 or 4 is set, by tint.
	 */
	private static BitmapWrapper loadVariant(int id, int flags) {
		if (id <= 0) {
			return null;
		}
		renderFlags = flags;
		if (renderFlags > 0) {
			if (variantCache[id] != null) {
				// Slots are searched newest first.
				for (int i = variantCache[id].count - 1; i >= 0; i--) {
					if (variantCache[id].images[i] != null) {
						// Bits 1 and 4 depend on tint, so the tint must match as well; bits 2, 8
						// and 16 compare flags only. Flags with none of these bits never match and
						// are rebuilt on every call.
						if ((renderFlags & 5) != 0) {
							if (variantCache[id].flags[i] == renderFlags && variantCache[id].redTints[i] == redTint && variantCache[id].greenTints[i] == greenTint && variantCache[id].blueTints[i] == blueTint) {
								return variantCache[id].images[i];
							}
						} else if ((renderFlags & 26) != 0 && variantCache[id].flags[i] == renderFlags) {
							return variantCache[id].images[i];
						}
					}
				}
			}
		} else if (imageCache[id] != null) {
			return imageCache[id];
		}
		renderFlags = flags;
		if (variantCache[id] == null) {
			variantCache[id] = new ImageVariants();
			variantCache[id].count = 0;
		}
		// reserve a variant slot for the current tint (at most two are kept; a third replaces the
		// second)
		byte variantSlot = variantCache[id].count >= 2 ? 1 : variantCache[id].count;
		variantCache[id].redTints[variantSlot] = redTint;
		variantCache[id].greenTints[variantSlot] = greenTint;
		variantCache[id].blueTints[variantSlot] = blueTint;
		variantCache[id].flags[variantSlot] = renderFlags;
		variantCache[id].count++;
		if (variantCache[id].count >= 2) {
			variantCache[id].count = 2;
		}
		ImageVariants entry = variantCache[id];
		try {
			// Big images ignore flags: they are always stored and returned as the plain imageCache
			// entry.
			if (id >= bigImageThreshold) {
				int index = id - bigImageThreshold;
				if (bigImageData == null) {
					bigImageData = fileLoader.loadAsset("big_image.bin");
				}
				int imageCount = Engine.unsignedByte(bigImageData[0]);
				int headerSize = Engine.readInt(bigImageData, 0) * 4;
				int dataOffset = Engine.readInt(bigImageData, index * 4 + 4);
				int imageSize = Engine.readInt(bigImageData, (index + 1) * 4 + 4) - dataOffset;
				int startPos = 4 + headerSize + dataOffset;
				if (imageSize > 0 && index < imageCount) {
					imageCache[id] = new BitmapWrapper(bigImageData, startPos, imageSize);
					return imageCache[id];
				}
				return null;
			}
			if (id >= pakImageThreshold) {
				int bundleIndex = ((id - pakImageThreshold) >> 7) + 1;
				if (pakBundles[bundleIndex] == null) {
					pakBundles[bundleIndex] = fileLoader.loadAsset("pak/img" + bundleIndex + ".bin");
				}
				byte[] bundleData = pakBundles[bundleIndex];
				int imageIndex = (id - pakImageThreshold) & 127;
				int imageCount = Engine.unsignedByte(bundleData[0]);
				int headerSize = Engine.readInt(bundleData, 0) * 4;
				int dataOffset = Engine.readInt(bundleData, imageIndex * 4 + 4);
				int imageSize = Engine.readInt(bundleData, (imageIndex + 1) * 4 + 4) - dataOffset;
				int startPos = 4 + headerSize + dataOffset;
				if (imageSize > 0 && imageIndex < imageCount) {
					// The copy matters here because decodeImage rewrites its buffer in place and
					// must not alter the shared bundle.
					byte[] tempBuffer = new byte[imageSize];
					System.arraycopy(pakBundles[bundleIndex], startPos, tempBuffer, 0, imageSize);
					if (renderFlags > 0) {
						BitmapWrapper decoded;
						// Bit 16 keeps the bytes unchanged instead of recolouring them.
						if ((renderFlags & 16) != 0) {
							entry.images[variantSlot] = (decoded = new BitmapWrapper(tempBuffer, 0, imageSize));
						} else {
							entry.images[variantSlot] = (decoded = decodeImage(tempBuffer, imageSize));
						}
						return decoded;
					}
					// With flags of 0 or less the image is the plain one and goes to imageCache.
					imageCache[id] = new BitmapWrapper(tempBuffer, 0, imageSize);
					return imageCache[id];
				}
			}
			int bundleIndex = (id >> 7) + 1;
			if (imageBundles[bundleIndex] == null) {
				imageBundles[bundleIndex] = fileLoader.loadAsset(localeManager.getLanguageCode() + "/image" + bundleIndex + ".bin");
			}
			byte[] bundleData = imageBundles[bundleIndex];
			int imageIndex = id & 127;
			int imageCount = Engine.unsignedByte(bundleData[0]);
			int headerSize = Engine.readInt(bundleData, 0) * 4;
			int dataOffset = Engine.readInt(bundleData, imageIndex * 4 + 4);
			int imageSize = Engine.readInt(bundleData, (imageIndex + 1) * 4 + 4) - dataOffset;
			int startPos = 4 + headerSize + dataOffset;
			BitmapWrapper decoded;
			if (imageSize > 0 && imageIndex < imageCount) {
				byte[] tempBuffer = new byte[imageSize];
				System.arraycopy(bundleData, startPos, tempBuffer, 0, imageSize);
				if (renderFlags > 0) {
					if ((renderFlags & 16) != 0) {
						entry.images[variantSlot] = (decoded = new BitmapWrapper(tempBuffer, 0, imageSize));
					} else {
						entry.images[variantSlot] = (decoded = decodeImage(tempBuffer, imageSize));
					}
				} else {
					imageCache[id] = (decoded = new BitmapWrapper(tempBuffer, 0, imageSize));
				}
			} else {
				// This fallback is named by the full id, as in getImage, and it is always stored as
				// a variant.
				byte[] standaloneImage = fileLoader.loadAsset("/image/" + id + ".png");
				// A missing file leaves standaloneImage null, and the resulting exception lands in
				// the catch, which returns null.
				imageSize = standaloneImage.length;
				if ((renderFlags & 16) != 0) {
					entry.images[variantSlot] = (decoded = new BitmapWrapper(standaloneImage, 0, imageSize));
				} else {
					entry.images[variantSlot] = (decoded = decodeImage(standaloneImage, imageSize));
				}
			}
			renderFlags = 0;
			return decoded;
		} catch (Exception e) {
			imageCache[id] = null;
			return null;
		}
	}

	/**
	 * Recycles and forgets the plain image and every variant of id, so the next request reloads
	 * them. Ids outside the cache range are ignored, and loaded bundles stay in memory.
	 */
	public static void releaseImage(int id) {
		if (id < 0 || id >= imageCache.length) {
			return;
		}
		if (imageCache[id] != null) {
			imageCache[id].recycle();
		}
		imageCache[id] = null;
		if (variantCache[id] != null) {
			for (int i = 0; i < variantCache[id].count; i++) {
				if (variantCache[id].images[i] != null) {
					variantCache[id].images[i].recycle();
				}
				variantCache[id].images[i] = null;
			}
			variantCache[id] = null;
		}
	}

	/**
	 * Draws the plain image for id at x, y; a failed load passes null to the drawer.
	 */
	final void drawImage(int id, int x, int y) {
		drawer.drawSprite(getImage(id), x, y);
	}

	/**
	 * Draws a region of the variant chosen by flags. A depth of 1 routes to the rotated draw,
	 * which also receives effect and depth.
	 */
	final void drawImageVariant(int id, int x, int y, int width, int height, int effect, int depth, int flags) {
		BitmapWrapper image = loadVariant(id, flags);
		if (depth == 1) {
			drawer.drawSpriteFrameRotated(image, x, y, width, height, effect, depth);
		} else {
			drawer.drawSpriteFrame(image, x, y, width, height, effect);
		}
	}

	/**
	 * Unlike drawImageVariant, the variant here is chosen by depth. A flags value of 1 picks the
	 * transformed draw, which receives flags as its transform; any other value gives a plain
	 * region draw.
	 */
	final void drawImageFlipped(int id, int x, int y, int width, int height, int offsetX, int offsetY, int flags, int depth) {
		BitmapWrapper image = loadVariant(id, depth);
		if (flags == 1) {
			drawer.drawSpriteTransformed(image, x, y, width, height, offsetX, offsetY, flags);
		} else {
			drawer.drawSpriteRegion(image, x, y, width, height, offsetX, offsetY);
		}
	}

	/**
	 * Empties every sprite slot and variant, clearing their fields so the arrays can be collected.
	 * Variant objects stay in spriteVariantCache, but once variantCounts is reset to 0 the lookup
	 * in drawSpriteFrame no longer reaches them, and new variants overwrite them from slot 0.
	 * Bitmaps are dropped, not recycled.
	 */
	static void clearSpriteCache() {
		for (int i = 0; i < spriteCache.length; i++) {
			if (i >= 0) {
				if (spriteCache[i] != null) {
					spriteCache[i].tileCount = 0;
					spriteCache[i].tiles = null;
					for (int j = 0; j < spriteCache[i].frameCount; j++) {
						spriteCache[i].partIds[j] = null;
						spriteCache[i].partDx[j] = null;
						spriteCache[i].partDy[j] = null;
					}
					spriteCache[i].frameCount = 0;
					spriteCache[i].partIds = null;
					spriteCache[i].partDx = null;
					spriteCache[i].partDy = null;
					spriteCache[i].sprites = null;
					spriteCache[i].imageWidth = 0;
					spriteCache[i].imageHeight = 0;
					spriteCache[i] = null;
				}
				for (int j = 0; j < variantCounts[i]; j++) {
					StageData entry = spriteVariantCache[j][i];
					if (entry != null) {
						entry.tileCount = 0;
						entry.tiles = null;
						for (int k = 0; k < entry.frameCount; k++) {
							entry.partIds[k] = null;
							entry.partDx[k] = null;
							entry.partDy[k] = null;
						}
						entry.frameCount = 0;
						entry.partIds = null;
						entry.partDx = null;
						entry.partDy = null;
						entry.sprites = null;
						entry.imageWidth = 0;
						entry.imageHeight = 0;
					}
				}
				variantCounts[i] = 0;
			}
		}
	}

	/**
	 * Draws one frame of a .chr sprite, loading and caching it on first use. Variants are matched
	 * by tint, stored in redTint/greenTint/blueTint, or by palette, stored in paletteIndex.
	 */
	final void drawSpriteFrame(int spriteId, int frame, int x, int y, int direction, int flags, int palette) {
		if (palette == 0) {
			// -11 is ~10, which clears bits 2 and 8, so without a palette the remap bits are
			// dropped. Flags 10 become 0 and use the plain sprite; flags 11 become 1.
			flags &= -11;
		}
		StageData entry = null;
		if (spriteId > 0) {
			renderFlags = flags;
			if (renderFlags > 0) {
				for (int i = 0; i < variantCounts[spriteId]; i++) {
					if (spriteVariantCache[i][spriteId] != null) {
						// Variants store tint and palette but not flags. A tint flag therefore
						// matches any variant with the same tint, and a remap flag matches any
						// with the same palette.
						if ((renderFlags & 5) != 0) {
							if (spriteVariantCache[i][spriteId].redTint == redTint && spriteVariantCache[i][spriteId].greenTint == greenTint && spriteVariantCache[i][spriteId].blueTint == blueTint) {
								entry = spriteVariantCache[i][spriteId];
								break;
							}
						} else if ((renderFlags & 10) != 0 && spriteVariantCache[i][spriteId].paletteIndex == palette) {
							entry = spriteVariantCache[i][spriteId];
							break;
						}
					}
				}
			} else if (spriteCache[spriteId] != null) {
				entry = spriteCache[spriteId];
			}
			if (entry == null) {
				// Sprite ids are below 128, so "pak/" + id + ".chr" is at most 11 characters and
				// delete(0, 16) clears the whole previous path.
				byte[] spriteData = fileLoader.loadAsset(pathBuilder.delete(0, 16).append("pak/").append(spriteId).append(".chr").toString());
				if (spriteData != null) {
					if (renderFlags > 0) {
						entry = new StageData();
						// Three variants are kept; a fourth replaces the third.
						if (variantCounts[spriteId] == spriteVariantCache.length) {
							variantCounts[spriteId]--;
						}
						spriteVariantCache[variantCounts[spriteId]][spriteId] = entry;
						entry.redTint = redTint;
						entry.greenTint = greenTint;
						entry.blueTint = blueTint;
						entry.paletteIndex = palette;
						variantCounts[spriteId]++;
					} else {
						entry = new StageData();
						spriteCache[spriteId] = entry;
					}
					// Byte 10 is the tile count. Then come 8 bytes per tile, read as four shorts:
					// source x, y, width and height.
					entry.tileCount = Engine.unsignedByte(spriteData[10]);
					entry.tiles = new short[entry.tileCount * 4];
					for (int i = 0; i < entry.tileCount; i++) {
						entry.tiles[i * 4] = Engine.readShort(spriteData, 11 + i * 8);
						entry.tiles[i * 4 + 1] = Engine.readShort(spriteData, 11 + i * 8 + 2);
						entry.tiles[i * 4 + 2] = Engine.readShort(spriteData, 11 + i * 8 + 4);
						entry.tiles[i * 4 + 3] = Engine.readShort(spriteData, 11 + i * 8 + 6);
					}
					// With 3 tiles, bytes 11..34 hold the tiles and byte 35 is the frame count.
					int pos = 11 + entry.tileCount * 8;
					entry.frameCount = Engine.unsignedByte(spriteData[pos]);
					entry.partIds = new short[entry.frameCount][];
					entry.partDx = new short[entry.frameCount][];
					entry.partDy = new short[entry.frameCount][];
					entry.ids = new short[entry.frameCount];
					entry.flags = new short[entry.frameCount];
					int offset = pos + 1;
					// Each frame is a part-count byte followed, for each part, by three shorts:
					// part id, x offset and y offset.
					for (int i = 0; i < entry.frameCount; i++) {
						int layerSize = Engine.unsignedByte(spriteData[offset]);
						short[] layer0 = entry.partIds[i] = new short[layerSize];
						short[] layer1 = entry.partDx[i] = new short[layerSize];
						short[] layer2 = entry.partDy[i] = new short[layerSize];
						offset++;
						for (int j = 0; j < layerSize; j++) {
							layer0[j] = Engine.readShort(spriteData, offset);
							offset += 2;
							layer1[j] = Engine.readShort(spriteData, offset);
							offset += 2;
							layer2[j] = Engine.readShort(spriteData, offset);
							offset += 2;
						}
					}
					// After the frames come an unsigned short length and the embedded image bytes,
					// which are copied out so decodeImage can rewrite them.
					int imageSize = Engine.unsignedShort(Engine.readShort(spriteData, offset));
					offset += 2;
					byte[] imageData = new byte[imageSize];
					System.arraycopy(spriteData, offset, imageData, 0, imageSize);
					// Recoloured sprites decode with the flags set above. paletteIndex is only a
					// lookup key, so remapTable must already hold that palette's rows.
					if (renderFlags > 0) {
						entry.sprites = decodeImage(imageData, imageSize);
					} else {
						entry.sprites = new BitmapWrapper(imageData, 0, imageSize);
					}
					if (entry.sprites != null) {
						entry.imageWidth = entry.sprites.getWidth();
						entry.imageHeight = entry.sprites.getHeight();
					}
				}
			}
		}
		if (entry == null) {
			return;
		}
		short[] tiles = entry.tiles;
		// frame must be below the sprite's frameCount.
		short[] layer0 = entry.partIds[frame];
		short[] layer1 = entry.partDx[frame];
		short[] layer2 = entry.partDy[frame];
		for (int i = 0; i < layer0.length; i++) {
			int tileId = Engine.unsignedShort(layer0[i]);
			if (tileId > 0) {
				// Part id 130 loads image 130 - 128 + 384 = 386, which is entry 2 of pak bundle 1,
				// as a variant with the same masked flags.
				if (tileId >= 128) {
					// ids from 128 up refer to separate pak images
					BitmapWrapper image = loadVariant(Engine.unsignedShort(layer0[i]) - 128 + pakImageThreshold, flags);
					if (image != null) {
						int offsetX = layer1[i];
						short offsetY = layer2[i];
						int width = image.getWidth();
						// Direction 1 mirrors horizontally: an offset of 5 with width 20 becomes
						// -25, so the part ends 5 pixels left of x instead of starting 5 to the
						// right.
						if (direction == 1) {
							offsetX = -(offsetX + width);
						}
						drawer.drawSpriteTransformed(image, 0, 0, width, image.getHeight(), x + offsetX, y + offsetY, direction);
					}
				} else {
					// Part id n uses tile record n, entries 4n..4n+3, so record 0 is never drawn.
					int tileIndex = tileId << 2;
					if (tileIndex > 0) {
						short srcX = tiles[tileIndex];
						short srcY = tiles[tileIndex + 1];
						int srcWidth = Engine.unsignedShort(tiles[tileIndex + 2]);
						int srcHeight = Engine.unsignedShort(tiles[tileIndex + 3]);
						int offsetX = layer1[i];
						short offsetY = layer2[i];
						if (direction == 1) {
							offsetX = -(offsetX + srcWidth);
						}
						if (entry.sprites != null) {
							drawer.drawSpriteTransformed(entry.sprites, srcX, srcY, srcWidth, srcHeight, x + offsetX, y + offsetY, direction);
						}
					}
				}
			}
		}
	}

	/**
	 * Recolours a PNG by rewriting its palette chunk in rawData in place, fixes that chunk's CRC,
	 * then wraps the whole array. Returns null when no palette chunk is found or on any failure.
	 * Reads renderFlags, the tints, grayWeights and remapTable.
	 */
	private static BitmapWrapper decodeImage(byte[] rawData, int inputSize) {
		int pixel;
		if (rawData == null || rawData.length <= 1) {
			return null;
		}
		// Builds, once, the reflected CRC-32 table that PNG chunks use.
		if (crcTable == null) {
			crcTable = new long[256];
			for (int i = 0; i < 256; i++) {
				long value = i;
				for (int j = 0; j < 8; j++) {
					if ((value & 1L) == 1L) {
						value = 0xEDB88320L ^ (value >> 1);
					} else {
						value >>= 1;
					}
				}
				crcTable[i] = value;
			}
		}
		try {
			// Hex bytes of the PNG palette chunk type PLTE. toHexString of a negative byte gives
			// eight digits, so such bytes never match.
			String[] pngChunks = { "50", "4c", "54", "45" };
			int position = 0;
			while (true) {
				if (position >= inputSize) {
					// When nothing is found, position 0 signals failure below, just as a match at
					// offset 0 would; the PNG signature occupies offset 0.
					position = 0;
					break;
				}
				if (Integer.toHexString(rawData[position]).equals(pngChunks[0]) && Integer.toHexString(rawData[position + 1]).equals(pngChunks[1]) && Integer.toHexString(rawData[position + 2]).equals(pngChunks[2]) && Integer.toHexString(rawData[position + 3]).equals(pngChunks[3])) {
					break;
				}
				position++;
			}
			if (position == 0) {
				return null;
			}
			// The chunk's four-byte big-endian length sits just before its type.
			position -= 4;
			int chunkLength = ((rawData[position] << 24) & 0xff000000)
				| ((rawData[position + 1] << 16) & 0xff0000)
				| ((rawData[position + 2] << 8) & 0xff00)
				| (rawData[position + 3] & 255);
			// Each palette entry is three bytes, so a length of 48 gives 16 colours; the data
			// starts after the length and type fields.
			int pixelCount = chunkLength / 3;
			int[] pixels = new int[pixelCount];
			int dataStart = position + 8;
			int readPos = dataStart;
			for (int i = 0; i < pixelCount; i++) {
				pixel = ((rawData[readPos + 0] & 255) << 16) | ((rawData[readPos + 1] & 255) << 8) | (rawData[readPos + 2] & 255);
				readPos += 3;
				if ((renderFlags & 1) != 0) {
					// The gray level comes from the tables and is copied to all three channels.
					// The tint is then added and each channel clamped to 0..255.
					pixel = grayWeights[0][pixel & 255] + grayWeights[1][(pixel & 65280) >> 8] + grayWeights[2][(pixel & 16711680) >> 16];
					pixel = pixel << 16 | pixel << 8 | pixel;
					int green = (pixel & 65280) >> 8;
					int blue = pixel & 255;
					int red = ((pixel & 16711680) >> 16) + redTint;
					red = red >= 255 ? 255 : red;
					red = red <= 0 ? 0 : red;
					green += greenTint;
					green = green >= 255 ? 255 : green;
					green = green <= 0 ? 0 : green;
					blue += blueTint;
					blue = blue >= 255 ? 255 : blue;
					blue = blue <= 0 ? 0 : blue;
					pixel = (red << 16) | (green << 8) | blue;
				}
				pixels[i] = pixel;
			}
			// Bit 4 scales each channel by its tint as a percentage, capped at 250: red 200 with
			// redTint 150 gives 300, then 250. It runs after any bit 1 graying, and when it is set
			// bits 2 and 8 are skipped.
			if ((renderFlags & 4) != 0) {
				for (int i = 0; i < pixelCount; i++) {
					pixel = pixels[i];
					int red = ((pixel & 16711680) >> 16) * redTint / 100;
					int green = ((pixel & 65280) >> 8) * greenTint / 100;
					int blue = (pixel & 255) * blueTint / 100;
					red = red > 250 ? 250 : red;
					green = green > 250 ? 250 : green;
					blue = blue > 250 ? 250 : blue;
					pixels[i] = (red << 16) | (green << 8) | blue;
				}
			} else if ((renderFlags & 2) != 0) {
				// Sets the listed palette entries directly. A negative index in the first row
				// turns this step off.
				if (remapTable != null && remapTable[0][0] >= 0) {
					for (int i = 0; i < remapTable.length; i++) {
						pixels[remapTable[i][0]] = Screen.makeColor(remapTable[i][1], remapTable[i][2], remapTable[i][3]);
					}
				}
			} else if ((renderFlags & 8) != 0 && remapTable != null) {
				int remapCount = remapTable.length;
				int matchCount = 0;
				for (int i = 0; i < pixelCount; i++) {
					for (int j = 0; j < remapCount; j++) {
						if (pixels[i] == remapTable[j][0]) {
							pixels[i] = remapTable[j][1];
							matchCount++;
							break;
						}
					}
					if (matchCount > remapCount) {
						break;
					}
				}
			}
			// Writes the colours back over the original palette bytes. dataStart ends just past
			// them, which is where the CRC goes.
			for (int i = 0; i < pixelCount; i++) {
				rawData[dataStart] = (byte) (pixels[i] >> 16);
				rawData[dataStart + 1] = (byte) (pixels[i] >> 8);
				rawData[dataStart + 2] = (byte) pixels[i];
				dataStart += 3;
			}
			// recompute the chunk CRC over type and data
			int crcStart = position + 4;
			int crcEnd = crcStart + 4 + pixelCount * 3;
			long crcValue;
			crcValue = 4294967295L;
			// The long keeps the 32-bit value non-negative so >> 8 shifts in zeros, and & 255
			// drops the byte's sign extension.
			for (int i = crcStart; i < crcEnd; i++) {
				crcValue = crcTable[(int) ((crcValue ^ rawData[i]) & 255L)] ^ (crcValue >> 8);
			}
			int crc = (int) (crcValue ^ 4294967295L);
			// The CRC is stored big-endian right after the palette data.
			rawData[dataStart + 0] = (byte) ((crc >> 24) & 255);
			rawData[dataStart + 1] = (byte) ((crc >> 16) & 255);
			rawData[dataStart + 2] = (byte) ((crc >> 8) & 255);
			rawData[dataStart + 3] = (byte) (crc & 255);
			return new BitmapWrapper(rawData, 0, inputSize);
		} catch (Exception e) {
		}
		return null;
	}
}

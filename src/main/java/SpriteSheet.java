import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {

	/**
	 * Shared scratch buffer for decoded pixels; load grows it to the largest block area, so it is
	 * reused by every sheet and is not safe across threads.
	 */
	private static int[] _temp = new int[4096];
	private byte[] widths;    				// 不规则地图每个Block的宽度        widths
	private byte[] heights;				// 不规则地图每个Block的高度        heights
	
	int frameCount;                        	// 不规则地图Block的总数量(一组)    widths_length
	
	private byte[] subPartCounts;                // 不规则地图每个子Block总数量      part_num
	private short[] dataOffsets;       		    // 不规则地图每个数据起始地址       part_offset
	private byte[] partExtras;            		// 不规则地图关键帧数据组 （4的倍数）
	private byte[] partData;              		    // 不规则地图关键帧
	
	private int entryCount;               					// 总帧数
	private byte[] frameSizes;              				// 每帧所包含的子帧数量        fem_num
	private short[] frameRefs;                 				// 每个子帧数组索引            fem_offset
	private byte[] entryData;              					// 子帧数组                    fem_format
	
	private int[][] palettes;               				// 颜色数组
	private int paletteCount;			      				// 颜色组数量
	Image[][] frames;
	private int currentPalette;
	private byte[] pixelStream;                				// 像素数组
	private int[] pixelOffsets;		  						// 每个Block的起始地址         offset_array
	private int indexMask;									// 颜色索引掩码
	private boolean ignoreOffsets = false;        // when true, the per-entry offsets are not applied
        
	private int transparentIndex;        // index to use as transparency index
	boolean hasAlpha = false;                // true if any pixel in any frame is known to have any transparency
                                     
	/**Method 功能：从ByteReader中读入一个动画。*/
	void load(byte[] data, int p) {
		try {
			System.gc();

			ByteReader rmd = new ByteReader();
			rmd.setPosition(p);

			// 文件头（未使用）
			int header = rmd.readInt(data) & 0xFFFFFFFF;

			// 不规则地图Block的总数量(一组)
			frameCount = (rmd.readShort(data) & 0xFFFF);

			if (frameCount > 0) {
				widths = new byte[frameCount];
				heights = new byte[frameCount];

				for (int i = 0; i < frameCount; i++) {
					widths[i] = rmd.readByte(data);
					heights[i] = rmd.readByte(data);
				}
			}

			// 不规则地图每个子Block总数量
			int partCount = (rmd.readShort(data) & 0xFFFF);

			// 不规则地图关键帧总数量
			int keyCount = (rmd.readShort(data) & 0xFFFF);

			// 初始化partData数组
			if (keyCount > 0)
				partData = new byte[keyCount << 2];

			if (partCount > 0) {
				// 不规则地图每个数据起始地址
				dataOffsets = new short[partCount];

				// 不规则地图每个子Block总数量
				subPartCounts = new byte[partCount];                    

				// 初始化不规则地图关键帧数据组（4的倍数）
				partExtras = new byte[partCount << 2];

				for (int i = 0; i < partCount; i++) {
					// 不规则地图每个数据起始地址
					dataOffsets[i] = rmd.readShort(data);
					// 不规则地图每个子Block总数量
					subPartCounts[i] = rmd.readByte(data);
					// 是否包含关键帧数据组
					if (((rmd.readByte(data) & 0xFF) & 2) != 0)
						for (int j = 0; j < 4; j++)
							// 读入关键帧数据组
							partExtras[(i << 2) + j] = rmd.readByte(data);
					// 读入关键帧数据
					for (int j = 0; j < (4 * subPartCounts[i]); j++)
						partData[(dataOffsets[i] << 2) + j] = rmd.readByte(data);

				}

			}

			// 总帧数
			entryCount = (rmd.readShort(data) & 0xFFFF);
			
			// 子帧数组总大小
			int entSize = (rmd.readShort(data) & 0xFFFF);

			// 初始化子帧数组
			if (entSize > 0) {
				// Each frame entry is five bytes: part index, duration, x offset, y offset and
				// transform bits.
				entryData = new byte[entSize * 5];
			}

			if (entryCount > 0) {
				// 初始化子帧索引数组
				frameRefs = new short[entryCount];
				// 初始化子帧尺寸数组 
				frameSizes = new byte[entryCount];

				for (int i = 0; i < entryCount; i++) {
					// 读入每个子帧索引         
					frameRefs[i] = rmd.readShort(data);
					// 读入每个子帧尺寸         
					frameSizes[i] = rmd.readByte(data);
					// 读入子帧数组
					for (int j = 0; j < (5 * frameSizes[i]); j++)
						entryData[(5 * frameRefs[i]) + j] = rmd.readByte(data);

				}
			}
			
			int numColors = rmd.readShort(data) & 0xFFFF;
			transparentIndex = rmd.readShort(data);

			paletteCount = rmd.readByte(data) & 0xFF;
			frames = new Image[paletteCount][];

			// 颜色数组
			palettes = new int[paletteCount][];
			// 色添值
			for (int pal = 0; pal < paletteCount; pal++) {
				// 为每个颜色数组分配空间         
				palettes[pal] = new int[numColors];

				for (int clrIndex = 0; clrIndex < numColors; clrIndex++) {
					int red = (rmd.readByte(data) & 0xFF);
					int green = (rmd.readByte(data) & 0xFF);
					int blue = (rmd.readByte(data) & 0xFF);
					// Only the colour at transparentIndex gets alpha 0; every other colour is
					// fully opaque.
					int alpha = (clrIndex != transparentIndex) ? 0xff : 0x00;
					palettes[pal][clrIndex] = ((alpha & 0xFF) << 24) | ((red & 0xFF) << 16) | ((green & 0xFF) << 8)	| ((blue & 0xFF));
				}                        
			}

			// A sheet without blocks keeps its palettes and entries but has no pixels or frame
			// images.
			if (frameCount <= 0) {

				System.gc();
				return;
			}
			// 初始化像素集合
			if (frameCount > 0) {
				for (int i = 0; i < paletteCount; i++)
					frames[i] = new Image[frameCount];

				// 每个Block的起始地址
				pixelOffsets = new int[frameCount + 1];
				for (int i = 0; i < (frameCount + 1); i++)
					pixelOffsets[i] = (rmd.readInt(data)) & 0xFFFFFFFF;

				int pixelSize = pixelOffsets[frameCount];
				// 分配像素空间
				pixelStream = new byte[pixelSize];
				System.arraycopy(data, rmd.getPosition(), pixelStream, 0, pixelSize);
				rmd.setPosition(rmd.getPosition() + pixelSize);
			}

			// 临时数组长度置0
			int maxSize = 0;
			for (int i = 0; i < frameCount; i++) {
				int w = widths[i] & 0xff;
				int h = heights[i] & 0xff;

				if (w > 0 && h > 0 && w * h > maxSize) {
					maxSize = w * h;
				}
			}
			// 临时数组长度
			if (maxSize > _temp.length) {
				// 重新初始化临时数组
				_temp = new int[maxSize];
				System.out.println(" size of _temp array has changed to max ");
			}

			// 计算颜色索引掩码
			int bits = numColors - 1;
			for (indexMask = 1; bits != 0; indexMask <<= 1) {
				bits >>= 1;
			}
			indexMask--;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	int getDuration(int block, int frame) {
		// 当前帧的延迟时间 
		int duration;
		duration = entryData[((frameRefs[block] + frame) * 5) + 1] & 0xff;
		// A zero duration is raised to 1 so every frame lasts at least one tick.
		return duration < 1 ? 1 : duration;
	}

	// # of parts in this sprite
	int getSubCount(int block) {
		return frameSizes[block] & 0xff;
	}

	void computePartBounds(int[] bounds, int block, int frame, int x, int y, int transform, int transformXOff) {
		int offX = 0;
		int offY = 0;
		int base = (frameRefs[block] + frame) * 5;
		int partIndex = entryData[base] & 0xff;
		// Entry offsets are added when the matching flip bit is set and subtracted otherwise,
		// mirroring the anchor with the image.
		if (!ignoreOffsets) {
			if ((transform & 1) != 0) {
				offX += entryData[base + 2];
			} else {
				offX -= entryData[base + 2];
			}
			if ((transform & 2) != 0) {
				offY += entryData[base + 3];
			} else {
				offY -= entryData[base + 3];
			}
		}
		// The entry's own flip bits are XORed in, so a flipped entry inside a flipped frame draws
		// unflipped.
		transform ^= entryData[base + 4] & 0xf;
		computeRect(bounds, partIndex, x, y, transform, offX, offY, transformXOff);
	}

	void computeRect(int[] absolute, int partIndex, int xx, int yy, int transform, int relativeX, int relativeY, int transformXOff){

		// Location of part in spritesheet
		// Start at where we are and add the part's position
		byte[] myPartAttrib = partExtras;
		int i = partIndex << 2;
		int partx = myPartAttrib[i++];
		int party = myPartAttrib[i++];
		int partW = myPartAttrib[i++] & 0xff;
		int partH = myPartAttrib[i++] & 0xff;
		int offx;
		int offy;

		if ((transform & 1) != 0) // Flip in X direction
		{
			offx = relativeX + (partx + partW);
		} else{
			offx = relativeX - partx;
		}

		if ((transform & 2) != 0) // Flip in Y direction
		{
			offy = relativeY + (party + partH);
		} else{
			offy = relativeY - party;
		}

		// return values
		absolute[0] = xx - offx;                                // left
		absolute[1] = yy - offy;                                // top
		absolute[2] = absolute[0] + partW;        // right
		absolute[3] = absolute[1] + partH;        // bottom
	}

	void drawFrame(Graphics graphics, int block, int frame, int x, int y, int transform) {
		int offX = 0;
		int offY = 0;
	    int base = (frameRefs[block] +  frame) * 5;
	    int partIndex = entryData[base] & 0xff;
	    if (!ignoreOffsets) {
	        if ((transform & 1) != 0) {
	            offX += entryData[base + 2];
	        } else {
	            offX -= entryData[base + 2];
	        }
	        if ((transform & 2) != 0) {
	            offY += entryData[base + 3];
	        } else {
	            offY -= entryData[base + 3];
	        }
	    }
	    transform ^= entryData[base + 4] & 0xf;
	    drawAllParts(graphics, partIndex,  x - offX, y - offY, transform);
	}

	void drawAllParts(Graphics g, int block, int x, int y, int transform) {
		int i = subPartCounts[block] & 0xFF;
		for (int j = 0; j < i; j++) {
			drawPart(g, block, j, x, y, transform);
		}
	}

	void drawPart(Graphics g, int block, int subblock, int x, int y, int transform) {
		// Shift binds looser than add, so this is (dataOffsets plus subblock) times 4, one
		// four-byte record per sub part.
		int base = dataOffsets[block] + subblock << 2;
		int partFlags = partData[base + 3] & 0xff;
		int tileId = partData[base + 0] & 0xff; // 源图素单元ID
		int px;
		int py;

		if ((transform & 1) != 0) {
			px = x - partData[base + 1];
		} else {
			px = x + partData[base + 1];
		}
		if ((transform & 2) != 0) {
			py = y - partData[base + 2];
		} else {
			py = y + partData[base + 2];
		}
		// When flipped, the tile's width or height is subtracted so the mirrored tile stays on the
		// same side of the anchor.
		if ((transform & 1) != 0) {
			px -= widths[tileId] & 0xff;
		}
		if ((transform & 2) != 0) {
			py -= heights[tileId] & 0xff;
		}
		drawTile(g, tileId, px,	py, transform ^ (partFlags & 0xf));
	}

	void drawTile(Graphics graphics, int block, int x, int y, int transform) {
		drawTileImage(graphics, block, x, y, transform, true);
	}

	/**
     * draws the tile, optionally skipping tiles that start
     * past the right or bottom edge of the view.
     */
    void drawTileImage(Graphics graphics, int block, int x, int y, int transform, boolean cull) {
        if (block >= frameCount)
            return;

        int w = widths[block] & 0xff;
        int h = heights[block] & 0xff;
        if (w <= 0 || h <= 0)
            return;
        
        // Early rejection if off any side of screen
        if (x+w <= 0 || y+h <= 0) {
            return;
        }
        
        // Culling rejects tiles starting past the right or bottom view edge; tiles partly off the
        // left or top are still drawn.
        if (cull && (x >= GameCanvas.viewWidth || y >= GameCanvas.viewHeight)) {
            return;
        }

        Image tile = frames[currentPalette][block];

        // Uncached tiles are decoded into _temp each draw, flipped in place, then clipped by
        // shifting the start offset: x of -3 skips 3 columns and draws width w-3.
        if (tile == null) {
            createImage(block, currentPalette, false);
            flipPixels(_temp, transform, w, h);
            
            // negative x/y: skip the off-screen pixels and draw from the top-left edge
            try{
                if (x >= 0) {
                    if (y >= 0)
                        graphics.drawRGB(_temp, 0, w, x, y, w, h, hasAlpha);
                    else
                        graphics.drawRGB(_temp, -y * w, w, x, 0, w, h + y, hasAlpha);
                } else {            
                    if (y >= 0) 
                        graphics.drawRGB(_temp, -x, w, 0, y, w + x, h, hasAlpha);
                    else
                        graphics.drawRGB(_temp, -x + (-y * w), w, 0, 0, w + x, h + y, hasAlpha);
                    
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

        } else {
            // Bit 1 maps to horizontal mirror, bit 2 to vertical flip, both together to a 180
            // degree turn in the drawRegion transform.
            int transformInt = 0;
            if ((transform & 1) != 0) {
                if ((transform & 2) != 0)
                    transformInt = 3;
                else
                    transformInt = 2;
            } else {
                if ((transform & 2) != 0)
                    transformInt = 1;
            }
            graphics.drawRegion(tile, 0, 0, w, h, transformInt, x, y, 0);
        
        }
    }

	void flipPixels(int[] pixels, int transform, int w, int h) {
		int arrLength = w * h;
		// mirror frame
		if ((transform & 1) != 0) {
			int ql = 0;
			int qr = w - 1;
			int base = 0;

			// Swaps from both ends of each row; when the indices meet, both jump to the next row.
			while (ql < arrLength) {
				int temp = pixels[ql];
				pixels[ql] = pixels[qr];
				pixels[qr] = temp;
				ql++;
				if (ql >= --qr) {
					ql = base + w;
					base = ql;
					qr = ql + w - 1;
				}
			}
		}
		// flip vertically
		if ((transform & 2) != 0) {
			int tl = 0;
			int bl = arrLength - w;
			int base = 0;

			while (tl < bl) {
				int temp = pixels[tl];
				pixels[tl] = pixels[bl];
				pixels[bl] = temp;
				tl++;
				bl++;

				if (tl >= base + w) {
					base += w;
					bl = arrLength - w - tl;
				}
			}
		}
	}

	/**
	 * Create an RGB image from the pixel data. If the parameter "create" is
	 * true then the created image is returned so the calling method may cache
	 * it.
	 */
	Image createImage(int frame, int paletteIdx, boolean create) {

		int width = widths[frame] & 0xFF;
		int height = heights[frame] & 0xFF;

		// Skip empty blocks
		if (width <= 0 || height <= 0)
			return null;

		int[] rgb       = _temp;
		int[] colors    = palettes[paletteIdx];

		if (colors == null) {
			return null;
		}

		byte data[]     = pixelStream;
		int offset      = pixelOffsets[frame]; // 每个Block的起始地址
		int count       = 0;

		int len = width * height;
		int rshift = 0; // compression

		// rshift becomes the index bit count; the bits above it in each byte are a run length, and
		// run+1 pixels get the colour, e.g. with mask 15, byte 0x23 writes colour 3 three times.
		while ((indexMask & (1 << rshift)) != 0)
			++rshift;

		while (count < len) {
			int val = data[offset++] & 0xFF;
			int id  = val & indexMask;
			int rgbVal = colors[id];
			int run = (val >> rshift);

			while (run-- >= 0) {
				rgb[count++] = rgbVal;
			}
			// hasAlpha stays true once any transparent colour is decoded, even for later opaque
			// blocks.
			if ((rgbVal & 0xFF000000) != 0xFF000000)
				hasAlpha = true;
		}

		if (create)
			return Image.createRGBImage(_temp, width, height, hasAlpha);
		else
			return null;
	}

	/**
	 * Selects the palette used when drawing.
	 */
	void setPalette(int palette) {
		currentPalette = palette;

	}

	int getEntryCount() {
		return entryCount;
	}

	/**
	 * Cache the blocks in the specified palette.  Won't kill the original pixel array if the range is not for the whole image set.
	 * @param palette        : palette to build the images from
	 * @param blockId		 : first block index. Inclusive
	 * @param numIds		 : end block index, exclusive; negative means all blocks
	 */
	void cacheFrames(int palette, int blockId, int numIds) {
		if (blockId < 0)
			blockId = 0;
		if (numIds < 0)
			numIds = frameCount;
		for (int i = blockId; i < numIds; i++){
			frames[palette][i] = createImage(i, palette, true);
		}

		// Pixel data is dropped only when the whole block range was cached and the sheet has no
		// other palette, since uncached blocks and other palettes still decode from it.
		if (blockId == 0 && numIds == frameCount && paletteCount == 1)
			pixelStream = null;
	}

	/**
	 * Removes the cached blocks in the specified palette.
	 * @param palette        : palette whose images are removed, -1 for all palettes
	 * @param blockId		 : first block index. Inclusive
	 * @param numIds		 : end block index, exclusive; negative means all blocks
	 */
	void releaseFrames(int palette, int blockId, int numIds) {
		if (frames == null)
			return;

		if (blockId < 0)
			blockId = 0;
		if (numIds < 0)
			numIds = frameCount;

		if (palette == -1) {
			for (int i = 0; i < paletteCount; i++)
				for (int j = blockId; j < numIds; j++)
					frames[i][j] = null;
		} else {
			for (int i = blockId; i < numIds; i++)
				frames[palette][i] = null;
		}

		// Clears pixels and all frame arrays whatever range was given, so the sheet cannot draw
		// again until reloaded.
		pixelStream = null;
		frames = null;
		System.gc();
	}
	
	/*
				格式为
				长度 (1字节)
				数组(源索引，目标索引)
	*/

	// 从另一个sprite批量复制已缓存的图像
	// importFrames 参数 （目标调色板索引，源sprite，源sprite的调色板索引，批处理次序文件名称）
	public void importFrames(int order, SpriteSheet src, int srcIndex, String filePath){
		int i = 0;

		try{
			InputStream is = "".getClass().getResourceAsStream("/" + filePath);
			byte[] b = new byte[1024];
			is.read(b); 
	
			is.close();
			
			ByteReader rm = new ByteReader();
			int len = rm.readByte(b);
			// Each record is a source block index followed by a target block index, sharing the
			// cached image rather than decoding again.
			for(; i<len;i++){
				short sourceBlock = rm.readShort(b);
				short targetBlock = rm.readShort(b);
				frames[order][targetBlock] = src.frames[srcIndex][sourceBlock];	
			}

			// clear array
			b=null;
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}

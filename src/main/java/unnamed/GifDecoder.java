/*
 * Decodes a GIF stream into a list of full-canvas frame images. read resets all state, then parses
 * the header and the global color table, then loops over blocks. Graphic control extensions set
 * disposal, transparency and delay for the next image, and other extensions are read and dropped.
 * Each image descriptor is LZW-decoded into palette indexes, drawn over a base built from earlier
 * frames according to the last disposal method, and stored as an RGB Image. status is 0 for
 * success, 1 for a format or read error and 2 for a null stream; any nonzero value stops every
 * parsing loop.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GifDecoder
{

	/***
	 * 获取指定索引序号的帧动画
	 * @param n 非负,递增的动画序号
	 */
    public final Image getFrame(int n)
    {
        Image im = null;
        // Returns null for an index outside 0..frameCount-1, including before any read.
        if(n >= 0 && n < frameCount)
        {
            Frame f = (Frame)frames.elementAt(n);
            im = f.image;
        }
        return im;
    }

    /**
     * 读取实现了InputStream入流实例进行解析工作
     */
    public final int read(InputStream is)
    {
        // Each call discards the frames and color tables of an earlier call, so one decoder can be
        // reused for several streams.
        status = 0;
        frameCount = 0;
        frames = new Vector();
        globalColorTable = null;
        localColorTable = null;
        if(is != null)
        {
            input = is;
            readHeader();
            if(!hasError())
            {
                readContents();
                if(frameCount < 0)
                    status = 1;
            }
        } else
        {
            status = 2;
        }
        try
        {
            is.close();
        }
        catch(Exception e) { }
        return status;
    }

    private boolean hasError()
    {
        return status != 0;
    }

    /**
     * Returns 0 and sets status 1 when the stream throws. At end of stream it returns -1, as
     * InputStream.read does, which readContents treats as an unknown code.
     */
    private int readByte()
    {
        int curByte = 0;
        try
        {
            curByte = input.read();
        }
        catch(Exception e)
        {
            status = 1;
        }
        return curByte;
    }

    /**
     * Reads one sub-block: a length byte, then up to that many bytes into block. It loops because
     * InputStream.read may return fewer bytes than asked. A length of 0 ends a block chain, and a
     * stream that ends early sets status 1.
     */
    private int readBlock()
    {
        blockSize = readByte();
        int n = 0;
        if(blockSize > 0)
            try
            {
                for(; n < blockSize;)
                {
                    int count = input.read(block, n, blockSize - n);
                    if(count == -1)
                        break;
                    n += count;
                }

            }
            catch(Exception e) { }
        if(n < blockSize)
            status = 1;
        return n;
    }

    /**
     * Packs each RGB triple into an opaque ARGB int, so the bytes 0x12 0x34 0x56 become
     * 0xFF123456. The table always has 256 slots, so any 8-bit index stays in bounds, and unused
     * slots are 0. If fewer than 3 * ncolors bytes arrive, it returns null and sets status 1.
     */
    private int[] readColorTable(int ncolors)
    {
        int nbytes = 3 * ncolors;
        int tab[] = null;
        byte c[] = new byte[nbytes];
        int n = 0;
        try
        {
            n = input.read(c);
        }
        catch(Exception e) { }
        if(n < nbytes)
        {
            status = 1;
        } else
        {
            tab = new int[256];
            int i = 0;
            int j = 0;
            for(; i < ncolors; i++)
            {
                int r = c[j++] & 0xff;
                int g = c[j++] & 0xff;
                int b = c[j++] & 0xff;
                tab[i] = 0xff000000 | r << 16 | g << 8 | b;
            }

        }
        return tab;
    }

    private void readContents()
    {
        boolean done = false;
        while(!done && !hasError())
        {
            int code = readByte();
            switch(code)
            {
            case 59: // ';'
                done = true;
                break;

            case 0: // '\0'
                break;

            case 44: // ','
                readImage();
                break;

            case 33: // '!'
                code = readByte();
                switch(code)
                {
                case 249: // graphic control extension
                    // Skips the sub-block size byte; the last readByte below skips the zero
                    // terminator.
                    readByte();
                    int packed = readByte();
                    // The disposal method is bits 2..4 of the packed byte, and 0 is mapped to 1.
                    // For example, packed 0x09 gives disposal 2 with transparency on.
                    disposalMethod = (packed & 0x1c) >> 2;
                    if(disposalMethod == 0)
                        disposalMethod = 1;
                    hasTransparency = (packed & 1) != 0;
                    // The delay arrives in hundredths of a second, so 10 becomes 100 ms.
                    delayMillis = readShort() * 10;
                    transparentIndex = readByte();
                    readByte();
                    break;

                case 255: // application extension
                    readBlock();
                    String app = "";
                    // The first 11 bytes of the block form the application identifier.
                    for(int i = 0; i < 11; i++)
                        app = (new StringBuffer()).append(app).append((char)block[i]).toString();

                    // Either branch reads the remaining sub-blocks up to the zero terminator, and
                    // their contents are not stored.
                    if(app.equals("NETSCAPE2.0"))
                        readNetscapeExt();
                    else
                        skipBlocks();
                    break;

                default:
                    skipBlocks();
                    break;
                }
                break;

            default:
                // Any other byte, including -1 at end of stream, stops decoding with status 1.
                status = 1;
                break;
            }
        }
    }

    private void readHeader()
    {
        String id = "";
        for(int i = 0; i < 6; i++)
            id = (new StringBuffer()).append(id).append((char)readByte()).toString();

        if(!id.startsWith("GIF"))
        {
            status = 1;
            return;
        }
        width = readShort();
        height = readShort();
        // The long product keeps the later width * height arrays from overflowing int: 65535 *
        // 65535 is above Integer.MAX_VALUE and is rejected.
        if(width <= 0 || height <= 0 || (long)width * height > Integer.MAX_VALUE)
        {
            status = 1;
            return;
        }
        int packed = readByte();
        hasGlobalColorTable = (packed & 0x80) != 0;
        // The low three bits n give a table size of 2 << n, so n = 0 means 2 colors and n = 7
        // means 256.
        globalColorTableSize = 2 << (packed & 7);
        backgroundColorIndex = readByte();
        // The pixel aspect byte is read and ignored.
        readByte();
        if(hasGlobalColorTable && !hasError())
        {
            globalColorTable = readColorTable(globalColorTableSize);
            if(globalColorTable != null && backgroundColorIndex >= 0 && backgroundColorIndex < globalColorTable.length)
                backgroundColor = globalColorTable[backgroundColorIndex];
        }
    }

    private void readNetscapeExt()
    {
        do
        {
            readBlock();
        } while(blockSize > 0 && !hasError());
    }

    /**
     * Reads one image descriptor and its data, then builds a full-canvas frame. The base comes
     * from the last disposal method, disposal 2 clears the previous frame's area, and this frame's
     * non-transparent pixels are painted at its offset before the frame is stored. The graphic
     * control settings are reset afterwards, so each one applies to a single image.
     */
    private void readImage()
    {
        frameX = readShort();
        frameY = readShort();
        frameWidth = readShort();
        frameHeight = readShort();
        if(frameX < 0 || frameY < 0 || frameWidth < 0 || frameHeight < 0 || (long)frameWidth * frameHeight > Integer.MAX_VALUE)
        {
            status = 1;
            return;
        }
        int packed = readByte();
        hasLocalColorTable = (packed & 0x80) != 0;
        interlaced = (packed & 0x40) != 0;
        localColorTableSize = 2 << (packed & 7);
        // A local table applies to this image only. Otherwise the global table is used, and the
        // background counts as transparent when its index equals the transparent index.
        if(hasLocalColorTable)
        {
            localColorTable = readColorTable(localColorTableSize);
            activeColorTable = localColorTable;
        } else
        {
            activeColorTable = globalColorTable;
            if(backgroundColorIndex == transparentIndex)
                backgroundColor = 0;
        }
        if(activeColorTable == null)
            status = 1;
        if(hasError())
            return;
        int save = 0;
        // Table entries always carry alpha 0xFF, so zeroing the transparent entry makes 0 mean
        // "skip this pixel" in the paint loop. The original color is put back after the frame is
        // built, because the global table is shared with later images.
        boolean maskTransparent = hasTransparency && transparentIndex >= 0 && transparentIndex < activeColorTable.length;
        if(maskTransparent)
        {
            save = activeColorTable[transparentIndex];
            activeColorTable[transparentIndex] = 0;
        }
        decodeImageData();
        // Skips whatever data sub-blocks the LZW decoding left unread, up to the terminator.
        skipBlocks();
        if(hasError())
            return;
        frameCount++;
        frameImage = Image.createImage(width, height);
        int dest[] = new int[width * height];
        // Disposal 1 keeps the previous frame as the base, and 2 also uses it but clears its
        // rectangle. Disposal 3 uses the frame before the previous one.
        if(lastDisposal > 0)
        {
            if(lastDisposal == 3)
            {
                // frameCount is already incremented here. For the third image n is 1, so the base
                // is frame 0. For the second image no frame qualifies, and dest stays 0, which is
                // fully transparent.
                int n = frameCount - 2;
                if(n > 0)
                    previousImage = getFrame(n - 1);
                else
                    previousImage = null;
            }
            if(previousImage != null)
            {
                previousImage.getRGB(dest, 0, width, 0, 0, width, height);
                if(lastDisposal == 2)
                {
                    int c = 0;
                    // The cleared area becomes transparent 0 when this frame has transparency;
                    // otherwise it gets the background color saved with the previous frame.
                    if(!hasTransparency)
                        c = savedBackgroundColor;
                    for(int i = 0; i < prevHeight; i++)
                    {
                        int row = prevY + i;
                        // Rows and columns beyond the canvas are clipped, so the fill stays inside
                        // dest.
                        if(row >= height || prevX >= width)
                            break;
                        int n1 = row * width + prevX;
                        int n2 = n1 + prevWidth;
                        if(n2 > row * width + width)
                            n2 = row * width + width;
                        for(int k = n1; k < n2; k++)
                            dest[k] = c;

                    }

                }
            }
        }
        // Interlaced rows arrive in four passes: every 8th row from 0, every 8th from 4, every 4th
        // from 2, then every 2nd from 1. For a frame height of 8 this gives rows 0, 4, 2, 6, 1, 3,
        // 5, 7.
        int pass = 1;
        int inc = 8;
        int iline = 0;
        for(int i = 0; i < frameHeight; i++)
        {
            int line = i;
            if(interlaced)
            {
                if(iline >= frameHeight)
                {
                    pass++;
                    switch(pass)
                    {
                    case 2:
                        iline = 4;
                        break;

                    case 3:
                        iline = 2;
                        inc = 4;
                        break;

                    case 4:
                        iline = 1;
                        inc = 2;
                        break;

                    default:
                        break;
                    }
                }
                line = iline;
                iline += inc;
            }
            line += frameY;
            if(line < height)
            {
                int k = line * width;
                int dx = k + frameX;
                int dlim = dx + frameWidth;
                // The destination row is clipped at the canvas edge, while sx still starts at i *
                // frameWidth, so each source row is read from its own start.
                if(k + width < dlim)
                    dlim = k + width;
                int sx = i * frameWidth;
                for(; dx < dlim; dx++)
                {
                    int color = activeColorTable[indexData[sx++] & 0xff];
                    // Zero, the masked transparent entry, leaves the base pixel showing through.
                    if(color != 0)
                        dest[dx] = color;
                }

            }
        }

        // Passing true keeps the alpha channel, so pixels nothing was drawn on stay transparent.
        frameImage = Image.createRGBImage(dest, width, height, true);
        frames.addElement(new Frame(frameImage, delayMillis));
        if(maskTransparent)
            activeColorTable[transparentIndex] = save;
        // Geometry, image and background are kept for composing the next frame.
        lastDisposal = disposalMethod;
        prevX = frameX;
        prevY = frameY;
        prevWidth = frameWidth;
        prevHeight = frameHeight;
        previousImage = frameImage;
        savedBackgroundColor = backgroundColor;
        // The control settings are cleared, so an image without its own graphic control block gets
        // the defaults.
        disposalMethod = 0;
        hasTransparency = false;
        delayMillis = 0;
        localColorTable = null;
    }

    private void skipBlocks()
    {
        do
            readBlock();
        while(blockSize > 0 && !hasError());
    }

    /**
     * Reads two bytes little-endian, low byte first: 0x0A 0x01 gives 266.
     */
    private int readShort()
    {
        return readByte() | readByte() << 8;
    }

    /**
     * Variable-width LZW decoder that fills indexData with frameWidth * frameHeight palette
     * indexes. Codes are taken least-significant bit first across sub-blocks. Each decoded string
     * is pushed onto pixelStack in reverse order and then popped out one pixel at a time.
     */
    private void decodeImageData()
    {
        int NullCode = -1;
        int npix = frameWidth * frameHeight;
        // The buffers are reused between frames and only ever grown, so indexData may be longer
        // than npix.
        if(indexData == null || indexData.length < npix)
            indexData = new byte[npix];
        if(prefixData == null)
            prefixData = new short[4096];
        if(suffixData == null)
            suffixData = new byte[4096];
        if(pixelStack == null)
            pixelStack = new byte[4097];
        int dataSize = readByte();
        // The minimum code size must be 0..11, so the first code width stays at most 12 bits.
        if(dataSize < 0 || dataSize > 11)
        {
            status = 1;
            return;
        }
        // For example, dataSize 8 gives ClearCode 256, EOFCode 257, first free slot 258, and 9-bit
        // codes.
        int ClearCode = 1 << dataSize;
        int EOFCode = ClearCode + 1;
        int available = ClearCode + 2;
        int old_code = NullCode;
        int code_size = dataSize + 1;
        int code_mask = (1 << code_size) - 1;
        for(int code = 0; code < ClearCode; code++)
        {
            prefixData[code] = 0;
            suffixData[code] = (byte)code;
        }

        int datum = 0;
        int first = 0;
        int bits = 0;
        int count = 0;
        int bi = 0;
        int pi = 0;
        int top = 0;
        for(int i = 0; i < npix;)
            if(top == 0)
            {
                // While fewer bits are buffered than the code width, one more byte is added above
                // them. A new sub-block is fetched when the current one is used up, and an empty
                // or missing sub-block ends decoding.
                if(bits < code_size)
                {
                    if(count == 0)
                    {
                        count = readBlock();
                        if(count <= 0)
                            break;
                        bi = 0;
                    }
                    datum += (block[bi] & 0xff) << bits;
                    bits += 8;
                    bi++;
                    count--;
                } else
                {
                    int code = datum & code_mask;
                    datum >>= code_size;
                    bits -= code_size;
                    // A code above the next free slot can't be valid, so it stops decoding, and so
                    // does the end code.
                    if(code > available || code == EOFCode)
                        break;
                    if(code == ClearCode)
                    {
                        code_size = dataSize + 1;
                        code_mask = (1 << code_size) - 1;
                        available = ClearCode + 2;
                        old_code = NullCode;
                    } else
                    if(old_code == NullCode)
                    {
                        pixelStack[top++] = suffixData[code];
                        old_code = code;
                        first = code;
                    } else
                    {
                        int in_code = code;
                        // A code equal to the slot being defined decodes as the previous string
                        // plus that string's first byte, so first is pushed and the previous code
                        // is expanded.
                        if(code == available)
                        {
                            pixelStack[top++] = (byte)first;
                            code = old_code;
                        }
                        // Walks the prefix chain and pushes each suffix until a root code remains;
                        // the stack pop later restores the order.
                        for(; code > ClearCode; code = prefixData[code])
                            pixelStack[top++] = suffixData[code];

                        first = suffixData[code] & 0xff;
                        // A full 4096-entry table stops decoding here.
                        if(available >= 4096)
                            break;
                        pixelStack[top++] = (byte)first;
                        prefixData[available] = (short)old_code;
                        suffixData[available] = (byte)first;
                        available++;
                        // When the next free slot reaches the width limit, codes get one bit
                        // wider. For example, with available 512 and mask 511 the mask becomes
                        // 1023, and codes become 10 bits.
                        if((available & code_mask) == 0 && available < 4096)
                        {
                            code_size++;
                            code_mask += available;
                        }
                        old_code = in_code;
                    }
                }
            } else
            {
                // Pops one index per output pixel; no more codes are read until the stack is
                // empty.
                top--;
                indexData[pi++] = pixelStack[top];
                i++;
            }

        // Pixels the data didn't cover are set to index 0.
        for(int i = pi; i < npix; i++)
            indexData[i] = 0;

    }

    /**
     * Together with suffixData this forms the LZW table: for code c, prefixData[c] is the code of
     * the string without its last byte, and suffixData[c] is that last byte.
     */
    private short prefixData[];
    private byte suffixData[];
    private byte indexData[];
    private int width;
    private int height;
    private boolean hasGlobalColorTable;
    private int globalColorTableSize;
    private int globalColorTable[];
    private int localColorTable[];
    private int activeColorTable[];
    private int backgroundColorIndex;
    private int backgroundColor;
    /**
     * The background color as it was when the previous frame was stored; disposal 2 uses it.
     */
    private int savedBackgroundColor;
    private boolean hasLocalColorTable;
    private boolean interlaced;
    private int localColorTableSize;
    private int frameX;
    private int frameY;
    private int frameWidth;
    private int frameHeight;
    private int prevX;
    private int prevY;
    private int prevWidth;
    private int prevHeight;
    private Image previousImage;
    /**
     * Sized 256 because a sub-block length byte is at most 255.
     */
    private byte block[] = new byte[256];
    private int blockSize = 0;
    private int disposalMethod = 0;
    private int lastDisposal = 0;
    private boolean hasTransparency = false;
    private int delayMillis = 0;
    private int transparentIndex;
    /**
     * One slot more than the 4096 table codes.
     */
    private byte pixelStack[];
    private Vector frames;
    private int frameCount;
    private InputStream input;
    private int status;
    private Image frameImage;
}

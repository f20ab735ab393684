/*
 * Loads and caches packed resources from five bundled resource files, each picked by a section
 * index 0 to 4 that the stream, offset, chunk and counter arrays all share. Each file starts with
 * a chunk offset header; getChunk loads one chunk on demand, while loadSection reads a section in
 * batches from an already open stream and returns its progress. Section 0 builds the composition
 * table that createSprite walks to produce panels. Section 1 builds the bitmask rows from which
 * buildQueue and mergeQueue fill a sorted queue of image ids. Images are decoded from section 3
 * chunks as they arrive or through loadNextImage, and prepareImages, releaseUnused and
 * releaseImages drop decoded images.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageStore
{
    /**
     * Bundled resource names; the array position is the section index used by every per-section
     * array below and by the type or idx parameters.
     */
    private static final String[]  resourcePaths = { "/ani.res", "/need.res", "/snd.res", "/gfx.res", "/txt.res" };

    /**
     * Per section, the stream offset of the next unread byte, so loadChunk can skip forward and
     * knows when it must reopen the stream to go back.
     */
    private static int    [] streamPos;
    /**
     * Per section, cached chunk bytes indexed by chunk number, filled lazily by loadChunk.
     */
    private static byte   [][][] chunkData;
    /**
     * Per section, absolute stream offsets of chunk boundaries read by readHeader; chunk i spans
     * entries i to i+1, so n entries describe n-1 chunks. Null means the header is not read yet,
     * or was dropped after a full load.
     */
    private static int    [][] chunkOffsets;
    /**
     * Open stream per section, or null; loadSection expects the section's stream to be open
     * already, while getChunk opens and closes it by itself.
     */
    public static InputStream[] streams    = new InputStream[      5];
    /**
     * Per-section load progress: the next chunk to load for sections 2 to 4, and set to the limit
     * once sections 0 and 1 are parsed.
     */
    public static int[] counters = new int[5];
    /**
     * Per-section totals that counters must reach; for section 3 this is the image count, matching
     * the 111-slot image arrays.
     */
    public static int[] limits   = new int[] { 60, 1, 5, 111, 697 };
    /**
     * How many chunks one loadSection call loads at most for each section.
     */
    public static int[] batchSizes = new int[] { 60, 1, 1, 10, 50 };
    /**
     * Row 0 and rows given inline are flagWidth bytes of bitmap, bit b of byte k marking image id
     * 8*k+b; other rows hold one value whose low byte names the row to use instead.
     */
    public static short[][] flagTable;
    /**
     * Bytes per bitmap row: 14 bytes give 112 bits, enough for ids 0 to 111.
     */
    public static short flagWidth = 14;
    /**
     * Slot 0 holds the entry count, slots from 1 hold image ids in ascending order; 112 slots fit
     * the count plus 111 ids.
     */
    public static final short[] loadQueue;

    /**
     * Next queue slot that loadNextImage will handle; buildQueue resets it to 1.
     */
    public static int queueIndex;
    /**
     * Decoded images by resource id; null means not decoded yet or released.
     */
    public static Image[] images;
    /**
     * Extra decoder data, kept only for images loaded with keepPixels.
     */
    public static int[][] imageAux;
    /**
     * Per image, one byte record per frame as cut by splitChunks; read by getFrameWidth and
     * getFrameHeight.
     */
    public static byte[][][] imageFrameInfo;
    /**
     * Per composition, either one row holding a control count followed by controls, or a reference
     * row followed by one row per sequence, as built in loadSection case 0.
     */
    public static short[][][] spriteTable;
    /**
     * Length in shorts of each control type, indexed by the high nibble of a control's first
     * short.
     */
    public static short[] ctrlSizes;
    /**
     * 128-bit set of image ids whose decoder aux data must be kept; 4 ints of 32 bits.
     */
    public static int[] flagBits;

    static
    {
        streamPos    = new int[5];
        chunkData    = new byte[5][][];
        chunkOffsets = new int[5][];

        loadQueue = new short[112];

        images      = new Image[111];
        imageAux    = new int[111][];
        imageFrameInfo  = new byte[111][][];
        flagBits    = new int[4];
    }

    /**
     * Opens the bundled resource for a section through the String class with an absolute path, and
     * rewinds streamPos to 0 since a fresh stream starts at its first byte. A missing resource
     * leaves streams[idx] null and is only logged.
     */
    public static final void openStream(int idx)
    {
        try
        {
            streams[idx] = ("".getClass().getResourceAsStream(resourcePaths[idx]));
        }
        catch(Throwable e)
        {
            Engine.logError(e.toString());
            e.printStackTrace();
        }
        if(streams[idx]==null)
        {
            Engine.log("Eroare la deschiderea streamului!");
        }
        // Reset even when opening failed, so a later loadChunk computes its skips from the start.
        streamPos[idx] = 0;
    }

    /**
     * Closes and clears the section's stream if open; streamPos is not reset here, openStream does
     * that. When close throws, the error is logged and the reference is kept.
     */
    public static final void closeStream(int idx)
    {
        try
        {
            if(streams[idx]!=null)
            {
                streams[idx].close();
                streams[idx] = null;
            }
        }
        catch(Throwable e)
        {  Engine.logError(e.toString());  }
    }

    /**
     * Returns a chunk from the cache, loading it on first use. If the stream was closed it is
     * opened just for this load and closed again, so a stream a caller already opened stays open.
     */
    public static final byte[] getChunk(byte type, int index)
    {
        if((chunkData[type]==null||chunkData[type][index]==null))
        {
            boolean flag = false;//utilizat ca sa vedem dc inchidem stream
            if(streams[type]==null)//streamul nu e deschis...
            {
                openStream(type);//... deschid streamul
                flag = true;
            }
            if(chunkOffsets[type]==null)
                readHeader(type);//incarc headerul
            loadChunk(type, index);//incarc in memorie chunkul cu indexul cerut
            if(flag)//daca eram nevoit sa deschid stream-ul pt loadare...
                closeStream(type);//...il voi inchide
        }
        return chunkData[type][index];
    }

    /**
     * Parses or loads one step of a section from its already open stream and returns the section's
     * counter after the step. Errors are logged and the counter is still returned.
     */
    public static final int loadSection(byte section)
    {
        try
        {
            switch(section)
            {
            case 0: //controliere
            {
                int compCount = streams[0].read();//primul byte reprezinta numarul de compozitii
                int tot = streams[0].read();//al doilea byte reprezinta numarul de tipuri de controliere
                Engine.log("No ctrl types: "+tot);
                // j starts as the type count and is reused later as a write index; sa keeps the
                // byte holding the current pair of nibbles.
                int j = tot;
                ctrlSizes = new short[tot];
                int sa = tot;
                for(int i=0; i<j; i++)
                {
                    // doua marimi pe byte, intai nibble-ul superior
                    if(i%2==0)
                        sa = streams[0].read();
                    // For a byte 0x57, entry i=0 gets 5 and entry i=1 gets 7.
                    ctrlSizes[i] = (short) ((sa>>(i%2==0?4:0))&0x0F);
                }
                spriteTable = new short[compCount][][];//cunoast numarul de comp
                // Scratch buffer reused for every sequence row; each row is copied out at its
                // exact length.
                short[] sBuff = new short[6000];
                short[] ctrl = null;
                // Each composition begins with its reference controls, stored whole one after
                // another.
                for(int i=0; i<compCount; i++)
                {
                    int count = streams[0].read()&255;//numarul de controliere pe care o compozitie le include in intregime
                    int off = 0;
                    if(count>0)
                    {
                        int nB = 0;
                        int pp = 0;
                        short[][] ctrlUni = new short[count][];
                        for(int c =0; c<count; c++)
                        {
                            short bb;
                            // The high nibble of a control's first byte is its type, which picks
                            // its length from ctrlSizes; that first byte itself stays as the
                            // control's first short.
                            int sz = (((bb = (short)streams[0].read())>>4)&0x0F);
                            ctrlUni[c] = new short[ctrlSizes[sz]];
                            nB += ctrlUni[c].length;
                            ctrlUni[c][0] = bb;
                            for(int ci =1; ci<ctrlUni[c].length; ci++)
                                ctrlUni[c][ci] = (short)streams[0].read();
                            // A type 1 control carries an image id in the 10 bits at bit 24, which
                            // is marked in flagBits so loadNextImage later decodes that image with
                            // keepPixels.
                            switch(sz)
                            {
                            case 1:
                            {
                                setFlag((byte)BitReader.readBits(10, ctrlUni[c], 24));
                                break;
                            }
                            }
                        }
                        // Joins the reference controls into one row, the target of 0x80 reference
                        // entries in createSprite.
                        ctrl = new short[nB];
                        for(int c =0; c<count; c++)
                        {
                            System.arraycopy(ctrlUni[c], 0, ctrl, pp, ctrlUni[c].length);
                            pp += ctrlUni[c].length;
                        }
                    }

                    streams[0].read();//byte ignorat
                    int seqCount = streams[0].read();
                    count = seqCount;
                    off = seqCount;
                    // A single sequence gets the single-row layout: the control count, then the
                    // controls; only the third header byte is kept, and the reference controls
                    // read above are not stored in this layout.
                    if(count==1)
                    {
                        spriteTable[i] = new short[1][];
                        short[] header = new short[3];
                        for(int h=0; h<header.length; h++)
                        {
                            header[h] = (short)streams[0].read();
                        }
                        short s = (header[2]);
                        int nB = 0;
                        short[][] ctrlUni = new short[s][];
                        for(int c =0; c<s; c++)
                        {
                            short bb;
                            int sz = (((bb = (short)streams[0].read())>>4)&0x0F);
                            ctrlUni[c] = new short[ctrlSizes[sz]];
                            nB += ctrlUni[c].length;
                            ctrlUni[c][0] = bb;
                            for(int ci =1; ci<ctrlUni[c].length; ci++)
                                ctrlUni[c][ci] = (short)streams[0].read();
                            switch(sz)
                            {
                            case 1:
                            {
                                setFlag((byte)BitReader.readBits(10, ctrlUni[c], 24));
                                break;
                            }
                            }
                        }
                        // One slot more than the control shorts, for the count at slot 0.
                        spriteTable[i][0] = new short[nB+1];
                        spriteTable[i][0][0] = (s);
                        j = 1;
                        for(int c =0; c<s; c++)
                        {
                            System.arraycopy(ctrlUni[c], 0, spriteTable[i][0], j, ctrlUni[c].length);
                            j += ctrlUni[c].length;
                        }
                    }
                    else
                    {
                        // Several sequences: row 0 is the reference row, null when no reference
                        // controls were read, then one row per sequence.
                        spriteTable[i] = new short[off+1][];
                        spriteTable[i][0] = ctrl;
                        for(int c=0; c<off; c++)
                        {
                            short[] header = new short[3];
                            for(int h=0; h<header.length; h++)
                            {
                                header[h] = (short)streams[0].read();
                            }
                            // The third header byte gives the number of entries in the sequence.
                            short s = (header[header.length-1]);
                            int p = 0;
                            for (j = 0; j < s; j++)
                            {
                                sBuff[p++] = (short)streams[0].read();
                                // An entry with bit 0x80 set is a reference of two shorts, the
                                // reference index and then a layer; otherwise it is a full inline
                                // control.
                                if((sBuff[p-1]&0x80)!=0)
                                    sBuff[p++] = (short)streams[0].read();
                                else
                                {
                                    int sz = ((sBuff[p-1]>>4)&0x0F);
                                    int ctrlStart = p-1;
                                    int end = (ctrlSizes[sz]-1);
                                    for (int k = 0; k < end; k++)
                                    {
                                        sBuff[p++] = (short)streams[0].read();
                                    }
                                    switch(sz)
                                    {
                                    case 1:
                                    {
                                        // Same image flag as above, with the bit offset moved to
                                        // the control's start in sBuff, 8 bits per short slot.
                                        setFlag((byte)BitReader.readBits(10, sBuff, 8*ctrlStart+24));
                                        break;
                                    }
                                    }
                                }
                            }
                            // The stored row is the 3 header bytes followed by the p entry shorts.
                            spriteTable[i][c+1] = new short[p+header.length];
                            System.arraycopy(header, 0, spriteTable[i][c+1], 0, header.length);
                            System.arraycopy(sBuff, 0, spriteTable[i][c+1], header.length, p);
                        }
                    }
                }
                // Section 0 is parsed in one call, so progress jumps to the limit; with the
                // increment at return the result is 61.
                counters[0] = limits[0];
                break;
            }
            case 1://flaguri
            {
                // One row per queue set; row 0 is always a full bitmap and is read first.
                flagTable = new short[111][];
                flagTable[0] = new short[flagWidth];
                for (int i = 0; i < flagWidth; i++) {
                    flagTable[0][i] = (short)streams[1].read();
                }

                for (int counter = 0; counter < (111-1); counter++) {
                    int b0, b1;
                    // A zero 16-bit value, low byte first, means a full bitmap follows; any other
                    // value is kept as the row and later read as a row index through its low byte,
                    // so bytes 0x03 0x00 point at row 3.
                    if (( (b0 = (streams[1].read())) | (b1 = (streams[1].read()) << 8) ) == 0) {
                        flagTable[counter+1] = new short[flagWidth];
                        for (int i = 0; i < flagWidth; i++) {
                            flagTable[counter+1][i] = (short)streams[1].read();
                        }
                    }
                    else
                    {
                        flagTable[counter+1] = new short[1];
                        flagTable[counter+1][0] = (short) (b0|b1);
                    }
                }

                // Starts the queue from row 0 and merges row 2 into it, since both methods use the
                // row one above their argument.
                buildQueue(-1);
                mergeQueue(1);

                // The counter becomes 1 here and 2 after the final increment.
                counters[1] = limits[1];
                break;
            }
            case 2: //sunete
            {
                // Sections 2 to 4 load up to batchSizes chunks per call, starting at the counter,
                // until the limit is reached.
                if(chunkOffsets[2]==null)
                    readHeader(2);//incarc headerul
                for(int i=0; i<batchSizes[2]; i++)
                {
                    if(!hasMore(2))
                        break;
                    loadChunk((byte)2, counters[2]);
                    counters[2]++;
                }
                // Undo one step so the increment at return leaves the counter equal to the chunks
                // loaded. For section 2 with batch 1: 0 becomes 1 after the load, 0 here, and 1 is
                // returned; once at the limit 5 the loop breaks, 5 drops to 4 and 5 is returned
                // again.
                counters[2]--;
                break;
            }
            case 3: //imagini
            {
                if(chunkOffsets[3]==null)
                    readHeader(3);
                for(int i=0; i<batchSizes[3]; i++)
                {
                    if(!hasMore(3))
                        break;
                    loadChunk((byte)3, counters[3]);
                    // The queue is ascending, so each queued image is decoded as soon as its chunk
                    // is in memory and the queue moves on to the next id.
                    if(loadQueue[queueIndex]==counters[3])
                    {
                        loadNextImage();
                    }
                    counters[3]++;
                }
                counters[3]--;
                break;
            }
            case 4: //texte
            {
                if(chunkOffsets[4]==null)
                    readHeader(4);
                for(int i=0; i<batchSizes[4]; i++)
                {
                    if(!hasMore(4))
                        break;
                    loadChunk((byte)4, counters[4]);
                    counters[4]++;
                }
                counters[4]--;
                break;
            }
            }
        }
        catch(Throwable e)
        {
            Engine.logError(e.toString());
            e.printStackTrace();
        }
        return (++counters[section]);
    }

    /**
     * True while the section's counter is below its limit.
     */
    public static final boolean hasMore(int idx)
    {
        if(counters[idx]<limits[idx])
            return true;
        return false;
    }

    public static final int getLimit(int idx)
    {
        return limits[idx];
    }

    /**
     * When keepPixels is true, the decoder gets 8 and true and its aux data is kept.
     */
    public static final void loadImage(int resourceId, boolean keepPixels)
    {
        if(keepPixels)
        {
            images[resourceId] = ImageDecoder.decode(getChunk((byte)3, resourceId), 0, 8, true);
            // Decoder results are read here and below, before ImageDecoder.release is called at
            // the end.
            imageAux[resourceId] = ImageDecoder.getAuxData();
        }
        else
            images[resourceId] = ImageDecoder.decode(getChunk((byte)3, resourceId), 0, 0, false);
        byte[] img;
        if((img = ImageDecoder.getFrameInfo())!=null)
        {
            // Per-frame records, cut apart by splitChunks.
            imageFrameInfo[resourceId] = splitChunks(img);
        }
        byte[] rgbAux;
        if((rgbAux = ImageDecoder.getRgbData())!=null)
        {
            // Finds which of the five Engine.hugeImageIds slots matches this id; with no match
            // dest ends at 5 and that value is passed on.
            int dest=0;
            while(dest<5)
            {
                if(resourceId==Engine.hugeImageIds[dest])
                    break;
                dest++;
            }
            Engine.storeImageData(rgbAux, dest, 0);
        }
        ImageDecoder.release();
    }

    /**
     * Splits a frame info blob: its first byte is the record count, and each record is 4 bytes
     * plus 8 more per unit of its own first byte. Example: a count of 2, then a record starting
     * with 0 (4 bytes), then one starting with 1 (12 bytes).
     */
    public static final byte[][] splitChunks(byte[] toSplit)
    {
        int offs = 0;
        int b = toSplit[offs++];
        byte[][] chunks = new byte[b][];
        int c;
        for(int i=0; i<b; i++)
        {
            chunks[i] = new byte[c = (4+(8*toSplit[offs]))];
            for(int cc=offs; cc<(offs+c); cc++)
            {
                chunks[i][cc-offs] = toSplit[cc];
            }
            offs += c;
        }
        return chunks;
    }

    /**
     * Width is 12 bits: byte 1 as the high 8 and the high nibble of byte 2 as the low 4; bytes
     * 0x01 and 0x23 give 0x012 = 18.
     */
    public static final int getFrameWidth(int image, int frame)
    {
        return ((imageFrameInfo[image][frame][1]&255)<<4)|((imageFrameInfo[image][frame][2]&0xF0)>>4);
    }

    /**
     * Height is 12 bits: the low nibble of byte 2 above byte 3; bytes 0x23 and 0x45 give 0x345 =
     * 837.
     */
    public static final int getFrameHeight(int image, int frame)
    {
        return ((imageFrameInfo[image][frame][2]&0x0F)<<8)|(imageFrameInfo[image][frame][3]&255);

    }

    public static final int getLowWord(int a)
    {
        return a&0xFFFF;
    }

    public static final int getHighWord(int a)
    {
        return (a>>16)&0xFFFF;
    }

    /**
     * Maps a fixed set of codes onto 0 to 7; code 3 and any code not listed both give 0.
     */
    public static final int mapType(int type)
    {
        switch(type)
        {
        case 1:
            return 1;
        case 3:
            return 0;
        case 4:
            return 6;
        case 6:
            return 7;
        case 9:
            return 3;
        case 11:
            return 2;
        case 12:
            return 4;
        case 14:
            return 5;
        }
        return 0;
    }

    /**
     * A packed id has the image index in the low 16 bits and the frame number plus one in the high
     * 16 bits, high 0 meaning the decoded image itself; (3<<16)|7 reads frame 2 of image 7. A
     * missing image is logged and gives 0.
     */
    public static final int getImageWidth(int imgId)
    {
        if(getHighWord(imgId)==0)
        {
            try
            {
                return images[imgId].getWidth();
            }
            catch(Throwable e)
            {
                Engine.log("Imagine lipsa: "+imgId+"\n"+e);
                Engine.logError("Imagine lipsa: "+imgId+"\n"+e.toString());
            }
            return 0;
        }
        return getFrameWidth(getLowWord(imgId), getHighWord(imgId)-1);
    }

    /**
     * Same packed id rules as getImageWidth, reading heights.
     */
    public static final int getImageHeight(int imgId)
    {
        if(getHighWord(imgId)==0)
        {
            try
            {
                return images[imgId].getHeight();
            }
            catch(Throwable e)
            {
                Engine.log("Imagine lipsa: "+imgId+"\n"+e);
                Engine.logError("Imagine lipsa: "+imgId+"\n"+e.toString());
            }
            return 0;
        }
        return getFrameHeight(getLowWord(imgId), getHighWord(imgId)-1);
    }

    /**
     * Sets the bit for an id in flagBits: id 40 sets bit 8 of word 1.
     */
    public static final void setFlag(int imageId)
    {
        flagBits[imageId/32] |= (1 << (imageId%32));
    }

    /**
     * Reads the bit that setFlag sets.
     */
    public static final boolean isFlagSet(int imageId)
    {
        if((flagBits[imageId/32]&(1 << (imageId%32)))!=0)
            return true;
        return false;
    }

    /**
     * Text chunks come from section 4 and are converted with the platform default charset.
     */
    public static final String getString(int id)
    {
        return new String(getChunk((byte)4, id));
    }

    public static final byte[] getBytes(int id)
    {
        return getChunk((byte)4, id);
    }

    public static final byte getFirstByte(int id)
    {
        return getChunk((byte)4, id)[0];
    }

    /**
     * For the single-row layout, 1; otherwise the number of sequence rows after the reference row.
     */
    public static final int getCtrlCount(int composition)
    {
        switch(spriteTable[composition].length)
        {
        case 1:
            return 1;
        default:
            return spriteTable[composition].length-1;
        }
    }

    /**
     * Both layouts return an entry count: [0][0] for a single row, otherwise the third header byte
     * of the sequence. For a single row, a sequence above 1 gives -1.
     */
    public static final int getCtrlValue(int composition, int sequence)
    {
        if(spriteTable[composition].length==1)
        {
            if(sequence>1)
                return -1;
            return spriteTable[composition][0][0];
        }
        if (spriteTable[composition][sequence+1] == null) {
            return 0;
        }
        return spriteTable[composition][sequence+1][2];
    }

    /**
     * Builds the panel for control number cmpId of sequence id in a composition. The row is walked
     * entry by entry to the start of that control, decodeFields unpacks it, and its type picks the
     * panel class; x, y and layer come from fields 1, 2 and the last field.
     */
    public static final Panel createSprite(int composition, int id, int cmpId)
    {
        short layerOverride = -1;
        short[] control;
        int ctrlType;
        if(spriteTable[composition].length==1)
        {
            // Single-row layout: slot 0 is the count, so controls start at 1 and each takes
            // ctrlSizes of its type.
            int idx1 = 1;
            for(int c=0; c<cmpId; c++)
            {
                int sz = (spriteTable[composition][id][idx1]>>4)&0x0F;
                idx1 += ctrlSizes[sz];
            }
            ctrlType = (spriteTable[composition][id][idx1]>>4)&0x0F;
            control = new short[ctrlSizes[ctrlType]];
            System.arraycopy(spriteTable[composition][id], idx1, control, 0, control.length);
        }
        else
        {
            // Sequence rows start after their 3 header shorts; a reference takes 2 slots, an
            // inline control its full size, so skipping a reference and then a control of size 7
            // lands at 3+2+7 = 12.
            int b1 = 3;
            for(int c=0; c<cmpId; c++)
            {
                if((spriteTable[composition][id+1][b1]&0x80)!=0)
                    b1 += 2;
                else
                {
                    int sz = spriteTable[composition][id+1][b1]>>4;
                    b1 += ctrlSizes[sz];
                }
            }
            if((spriteTable[composition][id+1][b1]&0x80)!=0)
            {
                // The low 7 bits index a control in the reference row, found by walking that row;
                // the short after the reference replaces the decoded layer.
                int ref = (spriteTable[composition][id+1][b1] &~ 0x80);
                // utilizez controlierele din reference string-ul compozitiei
                int idx1 = 0;
                for(int c=0; c<ref; c++)
                {
                    int sz = spriteTable[composition][0][idx1]>>4;
                    idx1 += ctrlSizes[sz];
                }
                ctrlType = spriteTable[composition][0][idx1]>>4;
                control = new short[ctrlSizes[ctrlType]];
                System.arraycopy(spriteTable[composition][0], idx1, control, 0, control.length);
                layerOverride = spriteTable[composition][id+1][b1+1];
            }
            else
            {
                ctrlType = spriteTable[composition][id+1][b1]>>4;
                control = new short[ctrlSizes[ctrlType]];
                System.arraycopy(spriteTable[composition][id+1], b1, control, 0, control.length);
            }
        }
        int[] ctrlAux = decodeFields(control, ctrlType);
        // The type is taken again from decoded field 0.
        ctrlType = ctrlAux[0];
        int x = ctrlAux[1];
        int y = ctrlAux[2];
        int layer = ctrlAux[ctrlAux.length-1];
        if(layerOverride!=-1)
            layer = layerOverride;
        Panel p = null;
        switch(ctrlType)
        {
        // Field 3 is the image index and field 4 the frame; a frame byte that reads negative, such
        // as 255, leaves a whole-image id, otherwise frame+1 goes to the high word as
        // getImageWidth expects, so 7 and 2 give (3<<16)|7.
        case 0:
        {
            int val = ctrlAux[3];
            byte hi;
            if((hi=(byte)ctrlAux[4])>=0)
                val |= (hi+1)<<16;
            p = new SpriteFrame((short)x, (short)y, val, (byte)layer);
            break;
        }
        case 1:
        {
            int val = ctrlAux[3];
            byte hi;
            if((hi=(byte)ctrlAux[4])>=0)
                val |= (hi+1)<<16;
            byte aux = (byte)ctrlAux[5];
            p = new SpriteFrame((short)x, (short)y, val, aux, (byte)layer);
            break;
        }
        case 2:
        {
            int w = ctrlAux[3];
            int h = ctrlAux[4];
            p = new RectPanel((short)x, (short)y, (short)w, (short)h, 0xFF00FF);
            break;
        }
        case 3:
        {
            int dx = ctrlAux[3];
            int dy = ctrlAux[4];
            byte ref = (byte)ctrlAux[5];
            byte align = (byte)ctrlAux[6];
            p = new TextLabel((short)x, (short)y, (short)dx, (short)dy, -1, ref, align, (byte)layer);
            break;
        }
        case 4:
        {
            int val = ctrlAux[3];
            byte hi;
            if((hi=(byte)ctrlAux[4])>=0)
                val |= (hi+1)<<16;
            p = new FocusableItem((short)x, (short)y, val, (byte)layer);
            break;
        }
        case 5:
        {
            int w = ctrlAux[3];
            int h = ctrlAux[4];
            byte refId = (byte)ctrlAux[5];
            // Values 5 and above mean no reference and become -1.
            if(refId>=5)
                refId = -1;
            byte refCmp = (byte)ctrlAux[6];
            if(refCmp>=5)
                refCmp = -1;
            p = new FocusableItem((short)x, (short)y, (short)w, (short)h, -1, refCmp, refId, (byte)layer, false);
            break;
        }
        }
        // The layer, including any override, is set on the panel again, and the panel is marked to
        // be drawn.
        p.layer = (byte)layer;
        p.needsRedraw = true;
        return p;
    }

    /**
     * Reads until the array is full, since one read call may return fewer bytes; errors are logged
     * and leave the array partly filled.
     */
    public static final void readFully(InputStream s, byte b[])
    {
        try
        {
            int pos = 0;
            while(pos<b.length)
                pos += s.read(b, pos, b.length-pos);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            Engine.logError(e.toString());
        }
    }

    /**
     * The header is a 16-bit entry count, low byte first, then 4 bytes per entry; entries are
     * offsets counted from the header's end, so 2+4n is added to each. With 3 entries the header
     * is 14 bytes and an entry of 0 becomes 14.
     */
    private static final void readHeader(int idx)
    {
        try
        {
            int s;
            int chunkCount = (s = (streams[idx].read()&255))+((streams[idx].read()&255)<<8);
            chunkOffsets[idx] = new int[chunkCount];
            byte[] buff = new byte[4*chunkCount];
            readFully(streams[idx], buff);
            s = 2+(4*chunkCount);
            for(int j=0; j<chunkCount; j++)
                chunkOffsets[idx][j] = (s+BitReader.readInt(buff, j*4, false));
            // The stream now sits right after the header.
            streamPos[idx] = (s);
        }
        catch(Throwable e)
        {
            Engine.log("ERROR: cache header");
            Engine.logError("ERROR: cache header"+e.toString());
        }
    }

    /**
     * Reads one chunk of a section into the cache, skipping forward from streamPos or reopening
     * the stream when the chunk lies behind it; needs the header read first. An index of -1 reads
     * every chunk in order and then drops the offset table.
     */
    public static final void loadChunk(byte type, int index)
    {
        if(chunkData[type] == null)
        {
            // One chunk fewer than offsets, as each chunk ends where the next starts.
            chunkData[type] = new byte[chunkOffsets[type].length-1][];
        }
        boolean starting = false;
        if(index==(-1))
        {
            starting = true;
            index = 0;
        }
        do
        {
            chunkData[type][index] = new byte[chunkOffsets[type][index+1]-chunkOffsets[type][index]];
            // Streams only move forward, so going back means reopening at byte 0.
            if(streamPos[type]>chunkOffsets[type][index])
            {
                closeStream(type);
                openStream(type);
            }
            try
            {
                streams[type].skip((chunkOffsets[type][index]-streamPos[type]));
                readFully(streams[type], chunkData[type][index]);
            }
            catch(Throwable e)
            {
                Engine.logError(e.toString());
            }
            // The position moves to this chunk's end, where the next chunk begins.
            streamPos[type] = chunkOffsets[type][index+1];
            index++;
        }
        while(index<chunkData[type].length&&starting);
        // After a full load the offsets are dropped; getChunk reads the header again only if some
        // chunk is still missing.
        if(starting)
            chunkOffsets[type] = null;
    }

    /**
     * Unpacks a control into ints, fields packed back to back from bit 0: a 4-bit type, 10-bit x
     * and y, type-specific fields, and a 6-bit layer last. Returns null for a type outside 0 to 5.
     */
    public static final int[] decodeFields(short[] data, int type)
    {
        int[] ctrl = null;
        switch (type) {
        case 0:

            ctrl = new int[6];
            ctrl[0] = BitReader.readBits(4, data, 0);
            ctrl[1] = BitReader.readBits(10, data, 4);
            ctrl[2] = BitReader.readBits(10, data, 14);
            // Types 0 and 4 share this layout: a 10-bit image index, then an 8-bit frame.
            ctrl[3] = BitReader.readBits(10, data, 24);
            ctrl[4] = BitReader.readBits(8, data, 34);
            ctrl[5] = BitReader.readBits(6, data, 42);
            break;
        case 1:
            ctrl = new int[7];
            ctrl[0] = BitReader.readBits(4, data, 0);
            ctrl[1] = BitReader.readBits(10, data, 4);
            ctrl[2] = BitReader.readBits(10, data, 14);
            ctrl[3] = BitReader.readBits(10, data, 24);
            ctrl[4] = BitReader.readBits(8, data, 34);
            ctrl[5] = BitReader.readBits(8, data, 42);
            ctrl[6] = BitReader.readBits(6, data, 50);
            break;
        case 2:
            ctrl = new int[6];
            ctrl[0] = BitReader.readBits(4, data, 0);
            ctrl[1] = BitReader.readBits(10, data, 4);
            ctrl[2] = BitReader.readBits(10, data, 14);
            // 9-bit width and height.
            ctrl[3] = BitReader.readBits(9, data, 24);
            ctrl[4] = BitReader.readBits(9, data, 33);
            ctrl[5] = BitReader.readBits(6, data, 42);
            break;
        case 3:
            ctrl = new int[8];
            ctrl[0] = BitReader.readBits(4, data, 0);
            ctrl[1] = BitReader.readBits(10, data, 4);
            ctrl[2] = BitReader.readBits(10, data, 14);
            ctrl[3] = BitReader.readBits(9, data, 24);
            ctrl[4] = BitReader.readBits(9, data, 33);
            ctrl[5] = BitReader.readBits(5, data, 42);
            ctrl[6] = BitReader.readBits(3, data, 47);
            ctrl[7] = BitReader.readBits(6, data, 50);
            break;
        case 4:
        {
            ctrl = new int[6];
            ctrl[0] = BitReader.readBits(4, data, 0);
            ctrl[1] = BitReader.readBits(10, data, 4);
            ctrl[2] = BitReader.readBits(10, data, 14);
            ctrl[3] = BitReader.readBits(10, data, 24);
            ctrl[4] = BitReader.readBits(8, data, 34);
            ctrl[5] = BitReader.readBits(6, data, 42);
            break;
        }
        case 5:
        {
            ctrl = new int[9];
            ctrl[0] = BitReader.readBits(4, data, 0);
            ctrl[1] = BitReader.readBits(10, data, 4);
            ctrl[2] = BitReader.readBits(10, data, 14);
            ctrl[3] = BitReader.readBits(9, data, 24);
            ctrl[4] = BitReader.readBits(9, data, 33);
            ctrl[5] = BitReader.readBits(4, data, 42);
            ctrl[6] = BitReader.readBits(4, data, 46);
            ctrl[7] = BitReader.readBits(4, data, 50);
            ctrl[8] = BitReader.readBits(6, data, 54);
        }
        }
        return ctrl;
    }

    /**
     * Handles the queue slot at queueIndex: decodes that image unless it is already present,
     * keeping aux data when its flag was set while parsing section 0, then advances. Returns false
     * once past the queue count.
     */
    public static final boolean loadNextImage()
    {
        if(queueIndex>loadQueue[0])
            return false;
        if(images[loadQueue[queueIndex]]==null)
        {
            if(isFlagSet(loadQueue[queueIndex]))
                loadImage(loadQueue[queueIndex], true);
            else
                loadImage(loadQueue[queueIndex], false);
        }
        queueIndex++;
        return true;
    }

    /**
     * Handles at most n queue slots, yielding after each; true if at least one slot was handled,
     * false when n is 0 or the queue was already done.
     */
    public static final boolean loadNextN(int n)
    {
        boolean didit = false;
        while(--n>=0)
        {
            if(!loadNextImage())
            {
                return didit;
            }
            didit = true;
            Thread.yield();
        }
        return didit;
    }


    /**
     * Adds the ids marked in row offset+1 to the sorted queue without duplicates and returns how
     * many were added; queueIndex is left as it is.
     */
    public static final int mergeQueue(int offset)
    {
        // index is first the row and then reused as the byte loop counter; offset keeps the row.
        int index = (offset+=1);
        short totalLoaded, oldTotal;
        short carried;
        short bit;
        if(flagTable[index].length>1)
        {
            totalLoaded = loadQueue[0];
            for(index=0; index<flagWidth; index++)
                for(bit=0; bit<8; bit++)
                    if((flagTable[offset][index] &(1 << bit))!=
                            0)
                    {
                        short imgId = (short) ((8*index)+bit);
                        int insertAfter = 0;
                        carried = -1;
                        int pos;
                        // The queue stays sorted. Smaller entries are passed, larger ones are
                        // carried up one slot, and the id is written after the last smaller entry.
                        // An id already present ends the scan before any shift, since no larger
                        // entry can come before it.
                        for(pos=1; pos<=totalLoaded && loadQueue[pos]!=imgId; pos++)
                        {
                            if(loadQueue[pos]<imgId)
                                insertAfter = pos;
                            else
                                if(carried==-1)
                                {
                                    carried = loadQueue[pos+1];
                                    loadQueue[pos+1] = loadQueue[pos];
                                }
                                else
                                {
                                    short tmp = loadQueue[pos+1];
                                    loadQueue[pos+1] = carried;
                                    carried = tmp;
                                }
                        }
                        // Only a scan that ran off the end adds the id. Example: queue 2, 5, 9 and
                        // id 4: 2 sets insertAfter to 1, 5 and 9 each move up one slot, the scan
                        // ends at 4, and 4 goes to slot 2, giving 2, 4, 5, 9.
                        if(pos==totalLoaded+1)
                        {
                            loadQueue[insertAfter+1] = imgId;
                            totalLoaded += 1;
                        }
                    }
        }
        else
        {
            totalLoaded = loadQueue[0];
            // o singura valoare indica un alt rand din tabela de flaguri
            int subIndex = flagTable[offset][0]&255;
            for(index=0; index<flagWidth; index++)
            {
                for(bit=0; bit<8; bit++)
                {
                    if((flagTable[subIndex][index] &(1 << bit))!=
                            0)
                    {
                        short imgId = (short) ((8*index)+bit);
                        int insertAfter = 0;
                        carried = -1;
                        int pos;
                        // Same sorted insert as the branch above, reading the bitmap of the named
                        // row.
                        for(pos=1; pos<=totalLoaded && loadQueue[pos]!=imgId; pos++)
                        {
                            if(loadQueue[pos]<imgId)
                                insertAfter = pos;
                            else
                                if(carried==-1)
                                {
                                    carried = loadQueue[pos+1];
                                    loadQueue[pos+1] = loadQueue[pos];
                                }
                                else
                                {
                                    short tmp = loadQueue[pos+1];
                                    loadQueue[pos+1] = carried;
                                    carried = tmp;
                                }
                        }
                        if(pos==totalLoaded+1)
                        {
                            loadQueue[insertAfter+1] = imgId;
                            totalLoaded += 1;
                        }
                    }
                }
            }
        }
        // The return value counts new ids; 0 means the row added nothing.
        oldTotal = loadQueue[0];
        loadQueue[0] = totalLoaded;
        return totalLoaded-oldTotal;
    }

    /**
     * Replaces the queue with the ids marked in row offset+1, in ascending order, and resets
     * queueIndex to 1. First bytes 0x05 and 0x01 give ids 0, 2 and 8.
     */
    public static final int buildQueue(int offset)
    {
        int index = (offset+=1);
        short count, byteIndex, bit;
        if(flagTable[index].length>1)
        {
            count = 0;
            for(byteIndex=0; byteIndex<flagWidth; byteIndex++)
                for(bit=0; bit<8; bit++)
                    if((flagTable[offset][byteIndex] &(1 << bit))!=0)
                    {
                        // Ids past slot 111 are counted but not written.
                        if((++count)<=111)
                            loadQueue[count] = (short) ((byteIndex*8)+bit);
                    }
        }
        else
        {
            count = 0;
            // o singura valoare indica un alt rand din tabela de flaguri
            int subIndex = flagTable[offset][0]&255;
            for(byteIndex=0; byteIndex<flagWidth; byteIndex++)
                for(bit=0; bit<8; bit++)
                    if((flagTable[subIndex][byteIndex] &(1 << bit))!=0)
                        loadQueue[++count] = (short) ((byteIndex*8)+bit);
        }
        loadQueue[0] = count;
        queueIndex = 1;
        return count;
    }

    /**
     * Builds the queue for row s+1 and returns true when any queued image is still missing,
     * leaving that queue for loadNextImage. When all are decoded it frees images outside row 0 and
     * row s+1 instead, which rebuilds the queue.
     */
    public static final boolean prepareImages(int s)
    {
        boolean clear = false;
        buildQueue(s);
        for(int l=1; l<=loadQueue[0]; l++)
        {
            if(images[loadQueue[l]]==null)
            {
                clear = true;
                break;
            }
        }
        if(!clear)
            releaseUnused(s);
        return clear;
    }

    /**
     * The queue becomes row 0 merged with row s+1; every decoded image outside it is dropped with
     * its aux data, then a collection is requested.
     */
    public static final void releaseUnused(int s)
    {
        buildQueue(-1);
        mergeQueue(s);
        boolean[] inQueue = new boolean[111];
        for(int l=1; l<=loadQueue[0]; l++)
        {
            inQueue[loadQueue[l]] = true;
        }
        for(int i=0; i<111; i++)
        {
            if(inQueue[i])
                continue;
            if(images[i]!=null)
            {
                images[i] = null;
                if(imageAux[i]!=null)
                    imageAux[i] = null;
            }
        }
        System.gc();
    }

    /**
     * Drops the given decoded images and their aux data, then requests a collection; loadNextImage
     * decodes them again if they are queued.
     */
    public static final void releaseImages(int[] ids)
    {
        for(int i=0; i<ids.length; i++)
        {
            images[ids[i]] = null;
            if(imageAux[ids[i]]!=null)
                imageAux[ids[i]] = null;
        }
        System.gc();
    }
}

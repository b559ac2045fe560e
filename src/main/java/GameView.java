/*
 * Runs the game as a full-screen GameCanvas. The constructor builds a CRC-32 table, creates a
 * splash screen and a menu screen, and starts a thread. That thread's run loop updates, renders
 * and flushes the current screen about every 40 ms until update returns false, then destroys the
 * MIDlet. Key events from the system thread set bits in heldKeys, and wasPressed turns them into
 * one-shot presses with latchedKeys under the class lock. buildImage gets a frame's pixel indices
 * and palette from readFrame, writes a complete indexed PNG into pngBuffer with writeBigEndian and
 * crc32, and decodes it with Image.createImage.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas
  implements Runnable
{
    /**
     * While true, run keeps ticking and sleeping but skips update, render and flush.
     */
    private boolean paused;
    /**
     * Index 0 holds the SplashScreen and index 1 the MenuScreen; loadScreen takes an index into
     * this array.
     */
    public Screen[] screens = new Screen[2];
    public Screen currentScreen;
    /**
     * Suffix of the resource that readFrame opens, so callers must set it before calling
     * buildImage.
     */
    public static int resourceSet;
    public Thread thread;
    /**
     * Bit mask of keys currently down: keyPressed ORs bits in, and keyReleased and resume clear
     * them.
     */
    public static int heldKeys;
    /**
     * Bits of held keys that wasPressed has already reported for the current press.
     */
    public static int latchedKeys;
    private int[] crcTable;
    /**
     * Next write index into pngBuffer; buildImage resets it to the header length and every writer
     * advances it.
     */
    private int writePos;
    /**
     * Exists only while buildImage runs and is set to null once the image is decoded.
     */
    private byte[] pngBuffer;
    // PNG signature followed by the start of the IHDR chunk (8-bit indexed colour)
    private static final byte[] pngHeader = {
        -119, 80, 78, 71, 13, 10, 26, 10,  0,  0,  0, 13, 73, 72, 68, 82,
          0,  0,  0,  0,  0,  0,  0,  0,  8,  3,  0,  0,  0
    };
    // Empty IEND chunk
    private static final byte[] pngTrailer = {
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
    };
    /**
     * Frame size read by readFrame; buildImage swaps the two for transforms above 3 and writes
     * only their low bytes into IHDR, so both must stay below 256.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Palette index made fully transparent, or negative for none; readFrame casts the stored byte,
     * so stored values 128 to 255 also mean none.
     */
    private int transparentIndex;
    /**
     * Number of palette entries, one per three RGB bytes of the palette block.
     */
    private int pixelCount;
    /**
     * Offset in readFrame's buffer where the palette starts, just past the pixel indices.
     */
    private int dataOffset;
    /**
     * Static so screens can reach the MIDlet for app properties and platform requests, and run can
     * destroy it.
     */
    public static Warsheep app;

    public final void showNotify()
    {
        // Both visibility notifications go straight to the MIDlet's interrupt handler.
        app.iInterruptHandler.resumeFromHide();
    }

    public final void hideNotify()
    {
        app.iInterruptHandler.pauseForHide();
    }

    public final void pause()
    {
        // Sound is stopped and released; the run loop keeps its thread and only skips frames.
        paused = true;
        SoundManager.stop();
        SoundManager.release();
    }

    /**
     * Both key masks are reset so a key held across the pause does not stay stuck.
     */
    public final void resume()
    {
        paused = false;
        synchronized(GameView.class)
        {
            latchedKeys = 0;
            heldKeys = 0;
        }
        // Music is restarted through the screen, and only when a screen is loaded.
        if(currentScreen != null)
            currentScreen.restartMusicLater();
    }

    public GameView(Warsheep warsheep)
    {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which feed
        // heldKeys.
        super(false);
        setFullScreenMode(true);
        app = warsheep;
        // CRC-32 lookup table used for the PNG chunk checksums
        crcTable = new int[256];
        // Each entry is the byte i run through eight rounds of the reflected CRC-32 shift, so
        // crc32 can then handle a whole byte per lookup; entry 0 stays 0.
        for(int i = 0; i < 256; i++)
        {
            int k = i;
            for(int l = 8; --l >= 0;)
                if((k & 1) != 0)
                    k = 0xedb88320 ^ k >>> 1;
                else
                    k >>>= 1;

            crcTable[i] = k;
        }

        // Screens must exist before the thread starts, because run loads screens[1] at once.
        screens[0] = new SplashScreen(this);
        screens[1] = new MenuScreen(this);
        thread = new Thread(this);
        thread.start();
    }

    public final void run()
    {
        paused = false;
        try
        {
            // Starts on the menu screen at state 15, the first logo state of MenuScreen.
            loadScreen(1, 15);
            while(true) 
            {
                long l = System.currentTimeMillis();
                
                if (!paused) 
                {
                    Screen.frameCounter++;
                    // A false return from update is the only normal way out of the loop and leads
                    // to destroyApp.
                    if(!currentScreen.update())
                        break;
                    currentScreen.render(getGraphics());
                    flushGraphics();   
                }
                // Sleeps for what remains of a 40 ms frame: 15 ms of work gives a 25 ms sleep, and
                // after an overrun 2 ms is slept so other threads still run.
                if((l = 40L - (System.currentTimeMillis() - l)) < 0L)
                    l = 2L;
                try
                {
                    Thread.sleep(l);
                }
                catch(InterruptedException interruptedexception)
                {
                }
            }
        }
        catch(Exception exception)
        {
            // Any exception from loading, update or render ends the loop and still reaches
            // destroyApp.
            exception.printStackTrace();
        }
        app.destroyApp(true);
    }

    public final boolean loadScreen(int s, int i)
        throws IOException
    {
        // The previous screen is told to reload, which for MenuScreen frees its scene, and the
        // reference is dropped before gc so its memory can be reclaimed before the next screen
        // builds its state.
        if(currentScreen != null)
        {
            currentScreen.reload();
            currentScreen = null;
            System.gc();
        }
        // The state is queued on the new screen before it becomes current; the method always
        // returns true.
        screens[s].gotoState(i);
        currentScreen = screens[s];
        return true;
    }

    public final void keyPressed(int i)
    {
        // Each key sets one bit, and the digit key codes 50, 52, 53, 54 and 56 share bits with
        // negative device codes, while -6 and -7 get their own high bits. Unlisted keys change
        // nothing, and a repeated press of a held key is harmless.
        switch(i)
        {
        case -2:
        case 56:
            heldKeys |= 1;
            break;

        case -3:
        case 52:
            heldKeys |= 4;
            break;

        case -5:
        case 53:
            heldKeys |= 16;
            break;

        case -1:
        case 50:
            heldKeys |= 2;
            break;

        case -4:
        case 54:
            heldKeys |= 8;
            break;

        case -6:
            heldKeys |= 32768;
            break;

        case -7:
            heldKeys |= 16384;
            break;
        }
    }

    public final void keyReleased(int i)
    {
        // j stays 0 for unlisted keys, so their release clears nothing.
        int j = 0;
        switch(i)
        {
        default:
            break;

        case -2:
        case 56:
            j = 1;
            break;

        case -3:
        case 52:
            j = 4;
            break;

        case -5:
        case 53:
            j = 16;
            break;

        case -1:
        case 50:
            j = 2;
            break;

        case -4:
        case 54:
            j = 8;
            break;

        case -6:
            j = 32768;
            break;

        case -7:
            j = 16384;
            break;
        }
        // Clearing the latched bit on release is what lets wasPressed report the next press of the
        // same key. The lock keeps wasPressed on the game thread from writing the bit back.
        synchronized(GameView.class)
        {
            latchedKeys &= ~j;
            heldKeys &= ~j;
        }
    }

    /**
     * Locked on the class, the same lock keyReleased and resume use. With heldKeys 16 and
     * latchedKeys 0, wasPressed(16) returns true and latches 16; later calls return false until
     * keyReleased clears both bits. For a mask of several keys it fires only if none of them is
     * latched, then latches every one of them that is held.
     */
    public static synchronized boolean wasPressed(int i)
    {
        if((heldKeys & i) != 0 && (latchedKeys & i) == 0)
        {
            latchedKeys |= heldKeys & i;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Reads frame number frame from resource "/res/rd" + resourceSet; the file starts with a
     * table of int offsets, and total sets how many entries it has.
     */
    private byte[] readFrame(int frame, int total)
        throws IOException
    {
        // The stream starts with big-endian ints: the entry at frame and the next one bound the
        // frame's bytes, and the entry at total and the one after it bound the palette block.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/rd" + resourceSet));
        int skip, start, off, rel, next, len, towrite;
        
        if (frame == 0)
        {
            // For frame 0 the start offset is computed from the first int as (value + 1) * 4;
            // other frames read it from entry frame.
            skip = (in.readInt() + 1) * 4;
        } 
        else 
        {
            in.skipBytes(frame * 4);
            skip = in.readInt();
        }
        
        start = in.readInt();
        
        // When frame is total - 1, the entry at total was just read as start, so it is reused as
        // next instead of being read again.
        if ((rel = (total - (frame + 2))) < 0)
        {
            next = start;
        } 
        else 
        {
            // Skips the rest of the table so the stream sits at entry total.
            if (rel != 0) in.skipBytes(rel * 4);
            next = in.readInt();
        }
        
        towrite = in.readInt() - next;
        
        // Example: skip 100, start 140, next 300 and a following entry of 306 give len 40, off 160
        // and towrite 6, so after the 5 header bytes 35 pixel bytes and 2 palette entries are
        // read.
        len = start - skip;
        
        off = next - (skip + len);
        
        // The 5 bytes are the two shorts and the transparency byte read below.
        len -= 5;
        
        // move on to the frame header (size and transparency count)
        in.skipBytes(skip - (total + 2) * 4);
        
        imageWidth = in.readShort();
        imageHeight = in.readShort();

        transparentIndex = (byte)in.read();
        
        pixelCount = towrite / 3;
        dataOffset = len;
        
        // Pixel indices fill the first len bytes and the palette the rest.
        byte[] buffer = new byte[len + towrite];
        int n;
        int dx = n = 0;
        do 
        {
            // read may return fewer bytes than asked, so each copy loops until its part is full or
            // the stream ends.
            n = in.read(buffer, dx, len - dx);
            dx += n;
        } 
        while (n != -1 && dx < len);
        
        // Jumps from the end of the frame data to the palette block.
        in.skipBytes(off);
        
        dx = n = 0;
        do 
        {
            n = in.read(buffer, len + dx, towrite - dx);
            dx += n;
        } 
        while (n != -1 && dx < towrite);
        
        in.close();
        return buffer;
    }

    // Assembles an indexed-colour PNG in memory from the stored frame data
    public final Image buildImage(int frame, int total, int transform)
        throws IOException
    {
        // Besides the bytes, readFrame sets the size, transparency, palette count and palette
        // offset used below.
        byte[] buffer = readFrame(frame, total);
        int chunkStart, i, j, k, dataLength, paletteLength;
        // transform above 3 swaps width and height, but no case of the switch below writes rows
        // for such a value, so the image data keeps its initial zeros.
        if (transform > 3)
        {
                int width = imageWidth;
                imageWidth = imageHeight;
                imageHeight = width;
        }
        
        // Every row gets a leading filter byte 0, so a 10 by 4 image needs (10 + 1) * 4 = 44
        // bytes.
        dataLength = (imageWidth + 1) * imageHeight;
        paletteLength = pixelCount * 3;
        // 80 is the header, the IHDR CRC, the PLTE and IDAT framing, the zlib framing and the
        // trailer; tRNS adds 12 framing bytes plus one alpha byte per entry up to
        // transparentIndex.
        int newLength = paletteLength + dataLength + 80;
        if (transparentIndex > -1)
        {
                newLength += 13 + transparentIndex;
        }
        pngBuffer = new byte[newLength];
        for (i = 0; i < pngHeader.length; i++)
        {
                pngBuffer[i] = pngHeader[i];
        }
        // Only the low byte of each dimension is written, into the last byte of the IHDR width and
        // height fields.
        pngBuffer[19] = (byte)imageWidth;
        pngBuffer[23] = (byte)imageHeight;
        writePos = 29;
        // The CRC covers the IHDR type and its 13 data bytes, starting just after the length
        // field.
        writeBigEndian(crc32(pngBuffer, 12, 17));
        writeBigEndian(pixelCount * 3);
        // chunkStart marks the chunk type, because a PNG CRC covers type and data but not the
        // length.
        chunkStart = writePos;
        // PLTE chunk
        writeBigEndian(1347179589L);
        for (i = 0; i < paletteLength; i++)
        {
                // The palette is copied from dataOffset, where readFrame placed it after the pixel
                // indices.
                pngBuffer[writePos++] = buffer[i + dataOffset];
        }
        writeBigEndian(crc32(pngBuffer, chunkStart, writePos - chunkStart));
        if (transparentIndex > -1)
        {
                // Entries below transparentIndex get alpha 255 and entry transparentIndex gets
                // alpha 0; later entries are left out and stay opaque under PNG rules.
                writeBigEndian(1 + transparentIndex);
                chunkStart = writePos;
                // tRNS chunk
                writeBigEndian(1951551059L);
                for (i = 0; i < transparentIndex; i++)
                {
                        pngBuffer[writePos++] = -1;
                }
                pngBuffer[writePos++] = 0;
                writeBigEndian(crc32(pngBuffer, chunkStart, writePos - chunkStart));
        }
        // 11 counts 2 zlib header bytes, 5 stored-block header bytes and 4 Adler-32 bytes around
        // the row data.
        writeBigEndian(11 + dataLength);
        chunkStart = writePos;
        // IDAT chunk holding a single uncompressed zlib block
        writeBigEndian(1229209940L);
        pngBuffer[writePos++] = 120;
        pngBuffer[writePos++] = -38;
        // 1 marks a final block stored without compression; LEN follows low byte first and holds
        // only 16 bits, so dataLength must stay below 65536.
        pngBuffer[writePos++] = 1;
        pngBuffer[writePos++] = (byte)(dataLength & 0xff);
        pngBuffer[writePos++] = (byte)((dataLength >>> 8) & 0xff);
        // NLEN is the one's complement of LEN, each byte taken from two positions back.
        pngBuffer[writePos] = (byte)~pngBuffer[writePos - 2];
        writePos++;
        pngBuffer[writePos] = (byte)~pngBuffer[writePos - 2];
        writePos++;
        int dataStart = writePos;
        switch(transform)
        {
                case 0:
                        j = 0;
                        // Rows are copied in stored order, each after its filter byte.
                        for (i = 0; i < imageHeight; i++)
                        {
                                pngBuffer[writePos++] = 0;
                                for (k = 0; k < imageWidth; k++)
                                {
                                		pngBuffer[writePos++] = buffer[j++];
                                }
                        }

                        break;

                case 1:
                        // horizontally mirrored rows
                        for (i = 0; i < imageHeight; i++)
                        {
                                // j starts at the row's last pixel and counts down: with width 4,
                                // row 1 reads indices 7, 6, 5, 4.
                                j = (i + 1) * imageWidth - 1;
                                pngBuffer[writePos++] = 0;
                                for (k = 0; k < imageWidth; k++)
                                {
                                		pngBuffer[writePos++] = buffer[j--];
                                }
                        }
                        break;

                default:
                        break;
        }
        
        {
                // Adler-32 checksum of the zlib data
                j = 1;
                k = 0;
                for (i = 0; i < dataLength; i++)
                {
                        // j and k are the two Adler-32 sums; reducing them modulo 65521 after each
                        // byte keeps both within int range.
                        j += pngBuffer[dataStart + i] & 0xff;
                        k += j;
                        j %= 0xfff1;
                        k %= 0xfff1;
                }

                // The checksum ends the zlib stream, and the IDAT CRC then covers its type and
                // data.
                writeBigEndian(k << 16 | j);
                writeBigEndian(crc32(pngBuffer, chunkStart, writePos - chunkStart));
                for (i = 0; i < pngTrailer.length; i++)
                {
                        pngBuffer[writePos++] = pngTrailer[i];
                }
                // Only writePos bytes are decoded, and pngBuffer is dropped so the array can be
                // collected.
                Image image = Image.createImage(pngBuffer, 0, writePos);
                pngBuffer = null;
                return image;
        }
    }

    private void writeBigEndian(long l)
    {
        // Writes the low 32 bits most significant byte first, as PNG lengths, types and checksums
        // require.
        pngBuffer[writePos++] = (byte)((l >>> 24) & 0xff);
        pngBuffer[writePos++] = (byte)((l >>> 16) & 0xff);
        pngBuffer[writePos++] = (byte)((l >>> 8) & 0xff);
        pngBuffer[writePos++] = (byte)(l & 0xff);
    }

    private long crc32(byte[] buffer, int off, int length)
    {
            // Table-driven CRC-32 with an all-ones start and a final complement; the result is
            // masked into a long so it stays unsigned.
            int crc = -1;

            while (--length >= 0)
            {
                    crc = crcTable[(crc ^ buffer[off++]) & 0xff] ^ crc >>> 8;
            }

            crc = ~crc;
            return crc & 0xffffffffL;
    }
}

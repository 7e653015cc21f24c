/*
 * Turns pointer touches over on-screen rectangles ("bodies") into per-key press, hold and release
 * states for 128 key codes, and supplies static helpers for asset loading, app-file access,
 * little-endian reads, LZSS decompression and UTF decoding. init must run first: it creates the
 * TouchPoint slots and sets the static context that the file helpers use. Each frame, setPointer
 * fills points, update hit-tests every active body against the first pointerCount points and
 * records requests in pendingFlags, then folds them into pressCounts and repeatCounts.
 * justPressed, isDown and justReleased read those counts. Bodies come from addBody and are dropped
 * by reset.
 */
package com.dalravik;

import android.content.Context;

import com.dalravik.download.Downloader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

/*
 *	the Engine class.
 *		operating the inputs, using decompression algorithm, accessing files and loading assets 
 */

public final class Engine {
	/**
	 * Zeros the five per-key arrays for all 128 codes; dirFlags, bodies and points are left as
	 * they are.
	 */
	public final void clearState(){ //to initialise key/touch states
		for (int i = 127; i >= 0;--i){
				pressCounts[i]=0;
				timestamps[i]=0;
				holdTimes[i]=0;
				repeatCounts[i]=0;
				pendingFlags[i]=0;}
	}
	/**
	 * Scans all 128 codes, so it is true in the frame after any key's first counted press.
	 */
	public final boolean anyJustPressed(){ //if any key has been newly pressed
		for (int i = 127; i >= 0; --i){
			if(justPressed(i))return true;}
		return false;	
	}	
	public final boolean justPressed(int k){
		// The low byte counts updates during which the key was held, so it equals 1 only after the
		// first update that saw the press; a release sets 256, whose low byte is 0.
		return (pressCounts[k]&255) == 1; //if key has been newly pressed
	}
	public final boolean isDown(int k){
		return (pressCounts[k]&255) > 0;	//if key is pressed
	}
	public final boolean justReleased(int k){
		// Bits 8 to 15 are non-zero only while a release is aged: update sets 256, the next update
		// raises it to 512 and then clears it, so this holds for one frame.
		return (pressCounts[k]&65280) > 0;	//if key has just been released
	}


	/**
	 * n must index a TouchPoint created by init (0 to 127). groupId records pointerCount at call
	 * time; the count itself is not changed here, and update reads only points below it.
	 */
	public final void setPointer(int n, float x, float y, long eventTime,int action){ //to handle pointer data
		touchX = (int)x;
		touchY = (int)y;
		points[n].groupId = pointerCount;
		points[n].posX = x;
		points[n].posY = y;
		points[n].state = 0;
		points[n].timestamp = eventTime;
		points[n].flags = action;
	}
	/**
	 * Returns true on every call.
	 */
	public final boolean reset() { //reset the movement and state of all bodies managed by the engine
		moveCount = 0;
		for (int i = 0; i < 128; i++)
			bodies[i] = null;
		bodyCount = 0;
		clearState();
		for(int i=0;i<128;i++)
			slotAngles[i] = 0;
		return true;
	}
	/**
	 * Copies the given body's fields into a new Body in the next free slot and returns that index,
	 * or -1 once all 128 slots are used.
	 */
	public final int addBody(Body body) { //called to add a body to engine body list
		if(bodyCount >= 128)
			return -1;
		bodies[bodyCount] = null;
		bodies[bodyCount] = new Body();
		bodies[bodyCount].flags = body.flags;
        // With flag 0x1000000 the rectangle doubles around the given corner: x 100, width 20
        // becomes x 80, width 40, covering 80 to 120. The caller's body is changed too, and update
        // treats this flag as a direction pad.
        if((body.flags & 0x1000000) != 0) {
            body.x -= body.width;
            body.y -= body.height;
            body.width *= 2;
            body.height *= 2;
        }
		bodies[bodyCount].x = body.x;
		bodies[bodyCount].y = body.y;
		bodies[bodyCount].originX = body.originX;
		bodies[bodyCount].originY = body.originY;
		bodies[bodyCount].width = body.width;
		bodies[bodyCount].height = body.height;
		bodies[bodyCount].flags = body.flags;
		bodies[bodyCount].keyCode = body.keyCode;
		bodies[bodyCount].x = body.x;
		bodies[bodyCount].y = body.y;
		bodies[bodyCount].originX = body.originX;
		bodies[bodyCount].originY = body.originY;
		bodies[bodyCount].width = body.width;
		bodies[bodyCount].height = body.height;
		bodies[bodyCount].imageId = body.imageId;
		bodies[bodyCount].frameIndex = body.frameIndex;
		bodies[bodyCount].layer = body.layer;
		bodies[bodyCount].state = body.state;
		bodies[bodyCount].tag = body.tag;
		bodies[bodyCount].direction = body.direction;
		bodies[bodyCount].angle = body.angle;
		bodies[bodyCount].touchX = body.touchX;
		bodies[bodyCount].touchY = body.touchY;
		bodyCount++;
		return bodyCount-1;	
	}
	/**
	 * Fills data until it is full or read returns -1; an exception ends the loop silently and
	 * leaves later bytes untouched.
	 */
	public static void readFully(InputStream in, byte[] data) {
            int offset = 0;
            try {
                    int bytesRead;
                    do {
                            bytesRead = in.read(data, offset, data.length - offset);
                            offset+=bytesRead;
                    }while (bytesRead != -1 && offset < data.length);
            } catch(Exception ignore) { }
    }

    /**
     * skip() may skip fewer bytes than asked, so this loops until n bytes are skipped, skip()
     * skips nothing (the end of the stream) or an exception stops it.
     */
    public static void skipFully(InputStream in, long n)
    {
            try {
                    do {
                            long skipped = in.skip(n);
                            if(skipped >= n || skipped <= 0)
                                break;
                            n -= skipped;
                    } while (n > 0);
            } catch(Exception ignore) { }
    }
    /**
     * Strips one leading slash, then tries the Downloader asset store, then its file store under
     * the slashed name, then the Android assets. The result is also kept in the data field and
     * stays null if the Android asset cannot be opened. The name must not be empty, since its
     * first character is taken.
     */
    public final byte[] loadAsset(String filename){	
		InputStream in = null;
		data = null;
		if(filename.substring(0,1).equals("/"))
			filename = filename.substring(1);
		if(archive != null)	{
			if(Downloader.assetExists(filename)) 
			{
				int len = Downloader.assetSize(filename);
				data = new byte[len];
				data = archive.loadAsset(filename, len);
				return data;
			}
			if(Downloader.fileExists("/" + filename)) 
			{
				int len = Downloader.fileSize("/" + filename);
				data = new byte[len];
				data = Downloader.loadFile("/" + filename, len);
				return data;
			}
		}
		try{
			in = context.getAssets().open(filename);
			// The buffer size comes from available().
			data = new byte[in.available()];
			in.read(data);
			in.close();	
       	} catch(Exception e) { }
		return data;
	}
		
	/**
	 * Start edges are inside and end edges outside, so with startx 80 and endx 120, x 120 misses.
	 */
	private static boolean pointInRect(float x, float y, float startx, float starty, float endx, float endy) {
        return 
		((x >= startx) && (y >= starty)) &&
		(x < endx) && (y < endy);
    }
	/**
	 * frame goes back to 0 and indexMap to the identity 0 to 127.
	 */
	public static void setViewport(int x, int y, int width, int height){ //sets the viewport and resets the index map
		frame = 0;
    	for(int i = 0; i < 128; i++)
    		indexMap[i] = i;
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
	}	
	private void addFlag(int n, byte flag)	{
		// Codes outside 0 to 127, such as a keyCode of 200, are dropped without error.
		if(n < 128 && n >= 0) 
			pendingFlags[n] |= flag;
	}
	private static float vectorLength(float x, float y) {
		return (float)Math.sqrt(x * x + y * y);
	}
	/**
	 * True only when bit 1 of checkFileAccess is set, meaning the file in the app's files
	 * directory opened for reading. For a missing file, the check itself creates it.
	 */
	public static boolean fileExists(String filename) { 
		if(context == null)
			return false;
		else
			return (checkFileAccess(context.getFilesDir() + "/" + filename) & 1) != 0;
	}
	// returns 3 if the file can be read, 2 if it could be created, 0 otherwise
	private static int checkFileAccess(String filename) {
        // Bit 1 marks a successful read open and bit 4 a successful write of 1024 zero bytes. Only
        // the readable case returns early, so the write runs only for a file that could not be
        // read.
        int flags = 0;
        BufferedInputStream instream = null;
        try {
            instream = new BufferedInputStream(new FileInputStream(filename));
            instream.close();
            flags |= 1;
        } catch(IOException ioe) { }

        if(instream != null && instream != null & ((flags & 1) != 0)) {
            // Both bits are set here, so the result is 3.
            flags |= 2;
            return flags;
        }

        BufferedOutputStream outstream = null;
        try {
            outstream = new BufferedOutputStream(new FileOutputStream(filename));
            byte data[] = new byte[1024];

            outstream.write(data, 0, 1024);
            outstream.close();
            flags |= 4;
        }
        catch (IOException ioe) { }

        // A successful write yields 2, so fileExists still reports false for a file it has just
        // created.
        if(outstream != null &&
            outstream != null & ((flags & 4) != 0))
            return 2;
        return 0;
    }

    /**
     * Writes the first length bytes to the named file in the app's files directory, replacing it;
     * IOExceptions are dropped.
     */
    public static void writeFile(String filename, byte[] data, int length) {
        try {
            String savePath = context.getFilesDir() + "/" + filename;
            FileOutputStream fos = new FileOutputStream(savePath);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            bos.write(data, 0, length);
            bos.close();
            fos.close();
        } catch (IOException e) {
        }
    }

    /**
     * One read call fills at most length bytes from the start of data; IOExceptions are dropped.
     */
    public static void readFile(String filename, byte[] data, int length) {
        try {
            String readPath = context.getFilesDir() + "/" + filename;
            FileInputStream fin = new FileInputStream(readPath);
            BufferedInputStream bis = new BufferedInputStream(fin);
            bis.read(data, 0, length);
            bis.close();
            fin.close();
        }
        catch (IOException ioe) {
        }
    }

    /**
     * Little-endian: bytes 78 56 34 12 (hex) give 0x12345678; four bytes from offset must exist.
     */
    public static int readInt(byte[] data, int offset) {
        int value = data[offset + 3] & 255;
        value <<= 8;
        value += data[offset + 2] & 255;
        value <<= 8;
        value += data[offset + 1] & 255;
        value <<= 8;
        value += data[offset] & 255;
        return value;
    }

    /**
     * Little-endian and signed: bytes 00 80 give -32768, while null data gives 0.
     */
    public static short readShort(byte[] data, int offset) {
        if(data == null) 
            return 0;
        else 
        {
            short value = (short)(data[offset + 1] & 255);
            value <<= 8;
            value += data[offset] & 255;
            return value;
        }
    }

    /**
     * For b = -1 this gives 255; non-negative bytes are unchanged.
     */
    public static int unsignedByte(byte b) {
        return 255 & (256 + b);
    }

    /**
     * For s = -1 this gives 65535.
     */
    public static int unsignedShort(short s) {
        return 0xffff & (0x10000 + s);
    }

    /**
     * These are static, so every decompressLzss call shares them and two decompressions must not
     * overlap. Only the first 4096 dictionary entries are used, because every index is masked with
     * 4095.
     */
    static int bitBuf;
    static byte dictionary[] = new byte[4113];
    static int dictPos;

    /**
     * Each flag byte announces 8 items. A 1 bit means one literal byte; a 0 bit means a two-byte
     * back-reference into the 4096-byte ring. Returns the number of bytes written once the
     * inputLength input bytes are used up. outputData must be large enough, because nothing checks
     * its length.
     */
    public static int decompressLzss(byte inputData[], int inputLength, byte outputData[]) {
        bitBuf = 0;
        // The ring starts filled with -1 bytes and writing starts at 4078, so early
        // back-references read those bytes.
        for(int i = 4095; i >= 0; i--)
            dictionary[i] = -1;

        dictPos = 4078;
        int outputPos = 0;
        int nInputs = 0;
        byte b;
        while(true) {
            // the high byte counts the flag bits still left in bitBuf
            if(((bitBuf >>= 1) & 256) == 0)
            {
                // Input may end mid-item: every read checks nInputs first and returns the bytes
                // written so far.
                if(nInputs == inputLength) return outputPos;
                // OR-ing 0xff00 puts eight 1 bits above the flag byte; after eight shifts bit 8
                // becomes 0 and the next flag byte loads.
                bitBuf = unsignedByte(inputData[nInputs++]) | 0xff00;
            }
            if((bitBuf & 1) == 1) {
                if(nInputs == inputLength) return outputPos;
                b = (byte)(unsignedByte(inputData[nInputs++]) & 255);
                outputData[outputPos++] = b;
                dictionary[dictPos++] = b;
                dictPos &= 0xfff;
            } else {
                if(nInputs == inputLength) return outputPos;
                int offset = unsignedByte(inputData[nInputs++]);
                if(nInputs == inputLength) return outputPos;
                // The first byte gives the low 8 offset bits and the second byte's high nibble
                // bits 8 to 11; bytes 34 52 (hex) give offset 0x534.
                offset = offset | ( unsignedByte(inputData[nInputs++]) & 240) << 4;
                // The low nibble plus 2 is count, and the loop runs count + 1 times, so a
                // reference copies 3 to 18 bytes; bytes 34 52 copy 5.
                int count = (unsignedByte(inputData[nInputs - 1]) & 15) + 2;
                for(int l = 0; count >= l; l++)
                {
                    // The + binds before the &, so the index wraps around the ring. Each copied
                    // byte is also written back, so a reference may repeat bytes it has just
                    // produced.
                    b = (byte)(unsignedByte(dictionary[offset + l & 4095]) & 255);
                    outputData[outputPos++] = b;
                    dictionary[dictPos++] = b;
                    dictPos &= 0xfff;
                }
            }
        }
    }

    /**
     * Handles one-, two- and three-byte sequences only. A lead byte of F0 (hex) or above, or a
     * stray continuation byte, raises format error. E2 82 AC decodes to U+20AC.
     */
    public static String decodeUtf(byte buffer[]) throws UTFDataFormatException
    {
        StringBuffer s = new StringBuffer();
        int end = buffer.length;
        int i = 0;
        while(i < end)
        {
            int c = unsignedByte(buffer[i++]);
            int c2, c3;
            char ch;
            if((c & 240) == 224)
            {
                // Both continuation bytes must lie before end.
                if((i + 2) > end)
                    throw new UTFDataFormatException("truncated 3");
                c2 = unsignedByte(buffer[i++]);
                c3 = unsignedByte(buffer[i++]);
                if((c2 & 192) != 128 || (c3 & 192) != 128)
                    throw new UTFDataFormatException("invalid format");
                ch = (char)(((c & 15) << 12) + ((c2 & 63) << 6) + ((c3 & 63) << 0));
                // the byte order mark is skipped
                if(ch != '\uFEFF')
                    s.append(ch);
            } else
            if((c & 224) == 192)
            {
                if((i + 1) > end)
                    throw new UTFDataFormatException("truncated 2");
                c2 = unsignedByte(buffer[i++]);
                if((c2 & 192) != 128)
                    throw new UTFDataFormatException("invalid format");
                ch = (char)(((c & 31) << 6) + ((c2 & 63) << 0));
                s.append(ch);
            } else
            {
                if((c & 128) != 0)
                    throw new UTFDataFormatException("format error");
                ch = (char)c;
                // Newline, carriage return, tab and backspace are dropped; other single bytes,
                // including 0, are kept.
                switch(c)
                {
                case 10: // '\n'
                case 13: // '\r'
                case 9: // '\t'
                case 8: // '\b'
                    break;

                default:
                    s.append(ch);
                    break;
                }
            }
        }
        return s.toString();
    }

    /**
     * Bitwise complement, so 5 gives -6.
     */
    public static int invert(int j)
    {
        return ~j;
    }

    public static int frame;
    /**
     * Index of the last direction-pad body tested in update.
     */
    public static int hitIndex;
    public static int indexMap[] = new int[128];
    public static int viewX;
    public static int viewY;
    /**
     * init sets the same 240 by 320 through setViewport.
     */
    public static int viewWidth = 240;
    public static int viewHeight = 320;
    /**
     * Set by init. Until then fileExists returns false.
     */
    static Context context;
    static Downloader archive;
    /**
     * Holds the last loadAsset result.
     */
    public byte[] data;
	/**
	 * False from construction until init finishes.
	 */
	public static boolean ready;

	public long[] timestamps = new long[128];
	/**
	 * Low byte counts held updates (capped at 250); bits 8 to 15 age a release.
	 */
	public int[] pressCounts = new int[128];
	public int[] holdTimes = new int[128];
	public int[] repeatCounts = new int[128];
	/**
	 * Bit 1 requests a press and bit 2 a release; update consumes and clears both.
	 */
	public int[] pendingFlags = new int[128];

    public int[] slotWidths = { 1, 2, 2,2 };
	public int[] slotAngles = new int[128];
	/**
	 * Set on direction-pad hits: 0 toward smaller y, 1 larger y, 2 smaller x, 3 larger x.
	 */
	public int[] dirFlags = new int[4];

	/**
	 * Number of points entries update reads. It drops to 0 once all of them carry the release bit.
	 */
	public int pointerCount = 0;
	public TouchPoint[] points = new TouchPoint[128];
	public int bodyCount = 0;
	public int moveCount = 0;
	public int touchX = 0;
	public int touchY = 0;
	/**
	 * addBody fills slots 0 to bodyCount-1 in order, and reset clears them.
	 */
	public Body[] bodies = new Body[128];
	public boolean dirty = false;
	public int firstTouch = 0;
	public int lastTouch = 0;
	public int keyCount = 0;
	public int lastSlot = 0;
	public Body[] previousBodies = new Body[128];

	public Engine()
	{
		ready = false;
	}

	/**
	 * Must precede update and the static file helpers. context is static, so the latest Engine
	 * initialised supplies it for all.
	 */
	public final void init(Context context)
	{
		ready = false;
		this.context = context;
		archive = new Downloader();

		for(int i = 0; i < 128; i++) {
      	pressCounts[i] = 0;
      	timestamps[i] = 0;
      	holdTimes[i] = 0;
      	repeatCounts[i] = 0;
      	pendingFlags[i] = 0;
   	}
		for(int i = 0; i < 4; i++)
			dirFlags[i] = 0;
		for(int i = 0; i < 128; i++) 
		{
			points[i] = null;
			points[i] = new TouchPoint();
		}
		pointerCount = 0;
		setViewport(0, 0, 240, 320);
		ready = true;
	}
	
	/**
	 * Call once per frame after the pointers are set: it ages releases, turns pointer hits into
	 * pendingFlags, clears everything when all pointers release, then folds pendingFlags into the
	 * counts.
	 */
	public final void update() {
	int activeFlag = 0x80000000;
	Body body = null;
	// The first pass raises a non-zero release byte by 256, and the second clears counts past 256,
	// so 256 becomes 512 and then 0.
	for(int i = 127; i >= 0; i--)
		if((pressCounts[i] & 65280) > 0)
			pressCounts[i] += 256;
	for(int i = 0; i < 128; i++)	{
		if((pressCounts[i] & 65280) > 256)
		{
			pressCounts[i] = 0;
			repeatCounts[i] = 0;	
		}
	}
	for(int idx = 0;idx < bodyCount;idx++){
		body = bodies[idx];
		// Only bodies with the top bit (0x80000000) set take part.
		if(body == null || (body.flags & activeFlag) == 0)
			continue;
		float sx;
        float sy;
        // Clearing bit 8 before the pointer loop makes it mean this body was hit by some pointer
        // this frame.
        body.flags &= 0xfffffff7;
		for(int touchIdx = 0;touchIdx < pointerCount;touchIdx++)	{
			float tx = points[touchIdx].posX;
			float ty = points[touchIdx].posY;
			int action = points[touchIdx].flags;
            // Flag 1048576 (0x100000) extends the hit area by one width to the left and one height
            // up.
            if((body.flags & 1048576) != 0)
            {
                sx = body.x - body.width;
                sy = body.y - body.height;
            } else
            {
                sx = body.x;
                sy = body.y;
            }
            float ex = body.x + body.width;
            float ey = body.y + body.height;
            // Pointers with none of the low three action bits are skipped; the else branches below
            // belong to the 16777216 test.
            if((action & 7) != 0)
                if((body.flags & 16777216) != 0)
                {
                    // Flag 16777216 (0x1000000) makes a direction pad: the touch angle around the
                    // centre picks one or two of keys 19 to 22.
                    hitIndex = idx;
                    if(pointInRect(tx, ty, sx, sy, ex, ey))
                    {
                        body.touchX = tx;
                        body.touchY = ty;
                        body.flags |= 8;
                        body.flags &= 0xfffffff8;
                        float cx = body.x + body.width / 2;
                        float cy = body.y + body.height / 2;
                        float vlx = tx - cx;
                        float vly = ty - cy;
                        float vt = vectorLength(vlx, vly);
                        float df = 1.0F / (float)Math.sqrt(vlx * vlx + vly * vly);
                        int keyFlag = 0;
                        float vlx2 = vlx * df;
                        float vly2 = vly * df;
                        body.angle = 0.0F;
                        // Because these keys are zeroed on every hit, a held direction ends each
                        // update with count 1, so justPressed stays true while held.
                        pendingFlags[19] = 0;
                        pendingFlags[20] = 0;
                        pendingFlags[21] = 0;
                        pendingFlags[22] = 0;
                        pressCounts[19] = 0;
                        pressCounts[20] = 0;
                        pressCounts[21] = 0;
                        pressCounts[22] = 0;
                        dirFlags[0] = 0;
                        dirFlags[1] = 0;
                        dirFlags[2] = 0;
                        dirFlags[3] = 0;
                        // Action bit 1 or 4 counts as a press and bit 2 as a release; when both
                        // are present, the press wins.
                        if((action & 1) != 0 || (action & 4) != 0)
                        {
                            body.flags |= 1;
                            keyFlag = 1;
                        } else
                        if((action & 2) != 0)
                        {
                            body.flags |= 2;
                            keyFlag = 2;
                        }
                        // Touches within 8 units of the centre register the press but choose no
                        // direction.
                        if(vt < 8F)
                            break;
                        // Angle in degrees between the unit touch vector and (0, -1); the divisor
                        // and factor are both lengths of 1.
                        body.angle = (float)((float)Math.acos((double)(vlx2 * 0.0F + vly2 * -1F) / vectorLength(0.0F, -1F) * vectorLength(vlx2, vly2)) * 57.295799999999997D);
                        // Mirroring for negative x makes the angle run clockwise from 0 to 360. A
                        // touch 10 left and 10 up gives 45, then 315, which is direction 8 with
                        // keys 21 and 19.
                        if(vlx2 - 0.0F < 0.0F)
                            body.angle = 360F - body.angle;
                        body.direction = 0;
                        if(body.angle >= 247.5F && body.angle < 292.5F)
                        {
                            body.direction = 7;
                            addFlag(21, (byte)keyFlag);
                            dirFlags[2] = 1;
                        } else
                        if(body.angle >= 67.5F && body.angle < 112.5F)
                        {
                            body.direction = 3;
                            addFlag(22, (byte)keyFlag);
                            dirFlags[3] = 1;
                        } else
                        if(body.angle >= 202.5F && body.angle < 247.5F)
                        {
                            body.direction = 6;
                            addFlag(21, (byte)keyFlag);
                            addFlag(20, (byte)keyFlag);
                            dirFlags[2] = 1;
                            dirFlags[1] = 1;
                        } else
                        if(body.angle >= 112.5F && body.angle < 157.5F)
                        {
                            body.direction = 4;
                            addFlag(22, (byte)keyFlag);
                            addFlag(20, (byte)keyFlag);
                            dirFlags[3] = 1;
                            dirFlags[1] = 1;
                        } else
                        if(body.angle >= 157.5F && body.angle < 202.5F)
                        {
                            body.direction = 5;
                            addFlag(20, (byte)keyFlag);
                            dirFlags[1] = 1;
                        } else
                        if(body.angle >= 292.5F && body.angle < 337.5F)
                        {
                            body.direction = 8;
                            addFlag(21, (byte)keyFlag);
                            addFlag(19, (byte)keyFlag);
                            dirFlags[2] = 1;
                            dirFlags[0] = 1;
                        } else
                        if(body.angle >= 22.5F && body.angle < 67.5F)
                        {
                            body.direction = 2;
                            addFlag(22, (byte)keyFlag);
                            addFlag(19, (byte)keyFlag);
                            dirFlags[3] = 1;
                            dirFlags[0] = 1;
                        } else
                        {
                            // This branch covers 337.5 to 22.5 degrees, straight toward smaller y.
                            body.direction = 1;
                            addFlag(19, (byte)keyFlag);
                            dirFlags[0] = 1;
                        }
                        // On release the key still gets bit 2, but dirFlags is cleared.
                        if(keyFlag == 2)
                        {
                            dirFlags[0] = 0;
                            dirFlags[1] = 0;
                            dirFlags[2] = 0;
                            dirFlags[3] = 0;
                        }
                        // The first pointer that hits the pad ends the pointer loop for this body.
                        break;
                    }
                    // A missing pointer clears direction state only if no pointer has hit this
                    // body this frame.
                    if((body.flags & 8) == 0)
                    {
                        body.flags &= 0xfffffff7;
                        pendingFlags[19] = 0;
                        pendingFlags[20] = 0;
                        pendingFlags[21] = 0;
                        pendingFlags[22] = 0;
                        pressCounts[19] = 0;
                        pressCounts[20] = 0;
                        pressCounts[21] = 0;
                        pressCounts[22] = 0;
                        repeatCounts[19] = 0;
                        repeatCounts[20] = 0;
                        repeatCounts[21] = 0;
                        repeatCounts[22] = 0;
                        dirFlags[0] = 0;
                        dirFlags[1] = 0;
                        dirFlags[2] = 0;
                        dirFlags[3] = 0;
                    }
                } else
                if(pointInRect(tx, ty, sx, sy, ex, ey)){
                    body.touchX = tx;
                	body.touchY = ty;
                    body.flags &= 0xfffffff8;
                    if((action & 1) != 0 || (action & 4) != 0){
                        body.flags |= 1;
                        addFlag(body.keyCode, (byte)1);
                    } else
                    if((action & 2) != 0)
                    {
                        body.flags |= 2;
                        addFlag(body.keyCode, (byte)2);
                    }
                    body.flags |= 8;
                } else
                if(touchIdx == pointerCount - 1 && (body.flags & 8) == 0)
                {
                    body.flags &= 0xfffffff7;
                    pendingFlags[body.keyCode] = 0;
                    pressCounts[body.keyCode] = 0;
                    repeatCounts[body.keyCode] = 0;
                }
        
	}
	}
	// When every pointer carries the release bit, keys not being released are cleared; released
	// keys keep bit 2 for the loop below.
	if(pointerCount != 0)
    {
        int releasedCount = 0;
        for(int touchIdx = 0; touchIdx < pointerCount; touchIdx++)
            if((points[touchIdx].flags & 2) != 0)
                releasedCount++;

        if(releasedCount == pointerCount)
        {
            for(int key = 0; key < 128; key++)
                if((pendingFlags[key] & 2) == 0)
                {
                    pendingFlags[key] = 0;
                    pressCounts[key] = 0;
                    repeatCounts[key] = 0;
                }

            dirFlags[0] = 0;
            dirFlags[1] = 0;
            dirFlags[2] = 0;
            dirFlags[3] = 0;
            pointerCount = 0;
        }
    }
    for(int key = 127; key >= 0; key--)
    {
        // pendingFlags 3 counts only as a press, because this branch clears the flags before the
        // release test.
        if((pendingFlags[key] & 1) != 0)
        {
            pendingFlags[key] = 0;
            pressCounts[key]++;
            // The cap of 250 keeps the count inside the low byte.
            if(pressCounts[key] > 250)
                pressCounts[key] = 250;
            repeatCounts[key]++;
        }
        if((pendingFlags[key] & 2) != 0)
        {
            pendingFlags[key] = 0;
            // 256 leaves the low byte at 0 and opens the one-frame release window.
            pressCounts[key] = 256;
            repeatCounts[key] = 0;
        }
    }
}

}

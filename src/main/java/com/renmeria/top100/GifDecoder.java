/*
 * Decodes every frame of a GIF stream up front into bitmaps that stay readable after the decoder
 * moves on, using Glide's StandardGifDecoder. read fills the frame list; getFrameCount and
 * getFrame answer from that list, while getLoopCount and getDelay ask the decoder.
 */
package com.renmeria.top100;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes all frames of a GIF on read, handing the decoding on to Glide's gifdecoder. A loop count
 * of 0 repeats forever.
 */
public class GifDecoder
{
    /**
     * Each request gets a newly allocated bitmap or array, and the release calls do nothing, so
     * used buffers are left to the garbage collector.
     */
    private final StandardGifDecoder decoder = new StandardGifDecoder(new BitmapProvider()
    {
        public Bitmap obtain(int width, int height, Bitmap.Config config)
        {
            return Bitmap.createBitmap(width, height, config);
        }

        public void release(Bitmap bitmap) {}

        public byte[] obtainByteArray(int size)
        {
            return new byte[size];
        }

        public void release(byte[] bytes) {}

        public int[] obtainIntArray(int size)
        {
            return new int[size];
        }

        public void release(int[] array) {}
    });
    private final ArrayList<Bitmap> frames = new ArrayList<>();

    public int read(InputStream inputStream)
    {
        // The status is kept and returned after the frames are copied.
        int status = decoder.read(inputStream, 0);
        // The decoder stands before its first frame, so advance must come before each
        // getNextFrame.
        for (int i = 0; i < decoder.getFrameCount(); i++)
        {
            decoder.advance();
            // Bitmap.copy stores an immutable ARGB_8888 copy, separate from the bitmap the decoder
            // returned.
            frames.add(decoder.getNextFrame().copy(Bitmap.Config.ARGB_8888, false));
        }
        return status;
    }

    public int getFrameCount()
    {
        return frames.size();
    }

    public int getLoopCount()
    {
        return decoder.getLoopCount();
    }

    public Bitmap getFrame(int index)
    {
        return frames.get(index);
    }

    public int getDelay(int index)
    {
        // The delay comes from the decoder's own frame data, not from the copied list.
        return decoder.getDelay(index);
    }
}

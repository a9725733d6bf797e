/*
 * Plays an animated GIF from the raw resource named by the gif attribute. A background thread
 * walks the decoded frames and sleeps each frame's delay. It posts updateResults through a
 * Handler, so setImageBitmap runs on the thread that built the view. The bitmap field carries each
 * frame from the worker thread to that runnable.
 */
package com.renmeria.top100;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

public class GifView extends ImageView
{
    private GifDecoder decoder;
    private Bitmap bitmap;
    private volatile boolean playing = false;

    /**
     * Created on the constructor's thread, so posted runnables run on that thread's looper.
     */
    final Handler handler = new Handler();
    final Runnable updateResults = new Runnable()
    {
        @Override
        public void run()
        {
            // A frame whose bitmap has been recycled is skipped.
            if (bitmap != null && !bitmap.isRecycled())
                setImageBitmap(bitmap);
        }
    };

    public GifView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.GifView, 0, 0);
        int resourceId = attributes.getResourceId(R.styleable.GifView_gif, 0);
        attributes.recycle();

        // Playback starts as soon as the view is constructed.
        play(context.getResources().openRawResource(resourceId));
    }

    private void play(final InputStream inputStream)
    {
        decoder = new GifDecoder();

        decoder.read(inputStream);

        playing = true;

        new Thread(new Runnable()
        {
            public void run()
            {
                int n = decoder.getFrameCount();
                int ntimes = decoder.getLoopCount();
                int repetitionCounter = 0;
                do
                {
                    for (int i = 0; i < n; i++)
                    {
                        bitmap = decoder.getFrame(i);
                        int t = decoder.getDelay(i);
                        handler.post(updateResults);
                        try
                        {
                            Thread.sleep(t);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // With a loop count of 0 the counter never grows, so the GIF repeats until
                    // stopped. A count of 2 plays three passes, because the counter reaches 3
                    // before the check fails.
                    if (ntimes != 0)
                        repetitionCounter++;
                } while (playing && (repetitionCounter <= ntimes));
            }
        }).start();
    }

    public void stop()
    {
        // The thread checks this only after a full pass of frames, so it ends at the end of the
        // current pass.
        playing = false;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Its screen or row is gone, so its thread ends too.
        stop();
    }
}

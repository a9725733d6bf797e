/*
 * Shows one mix as a play button over a waveform image, and mirrors the shared AudioPlayerService2
 * while attached to a window. setMix starts loading two waveform images and copies the play state
 * from the service. Once both bitmaps exist and the view has a size, buildWaveform combines them
 * into one image. Service callbacks, clicks and touches update fraction, bufferFraction, playing
 * and current, and each change invalidates the view. draw then paints the buffered span behind the
 * children, and dispatchDraw paints the cursor line over them.
 */
package com.renmeria.top100;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

public class AudioPlayerView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, AudioPlayerService2.Listener
{
    /**
     * Shared by every instance. Each setWaveform call adds an AudioPlayerViewListener to its list,
     * and that listener removes itself once both bitmaps of its view have arrived, or one failed.
     */
    private static CustomSimpleImageLoadingListener listener = new CustomSimpleImageLoadingListener();

    private ImageView play;
    private ImageView waveform;

    private Bitmap waveformBitmap;
    private Bitmap waveformBackBitmap;

    /**
     * Playback position from 0 to 1 across the waveform width. It is drawn only while current is
     * true.
     */
    private float fraction;
    private float bufferFraction;

    private boolean playing;
    /**
     * True when the service's mix is this view's mix; it controls both the buffer bar and the
     * cursor, and stays true while that mix is paused.
     */
    private boolean current;

    private Mix mix;
    private Playlist playlist;
    private Controller state;

    private Paint cursorPaint;
    private Paint bufferPaint;

    public AudioPlayerView(Context context)
    {
        this(context, null);
    }

    public AudioPlayerView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AudioPlayerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        ((Activity)getContext()).getLayoutInflater().inflate(R.layout.audio_player_view, this, true);

        // A ViewGroup skips its own draw by default; clearing that flag lets the overridden draw
        // run, so the buffer bar is painted.
        setWillNotDraw(false);

        play = findViewById(R.id.audio_player_play_button);
        waveform = findViewById(R.id.audio_player_waveform);

        play.setOnClickListener(this);
        waveform.setOnTouchListener(this);

        this.cursorPaint = new Paint();
        cursorPaint.setColor(Color.BLACK);

        this.bufferPaint = new Paint();
        bufferPaint.setColor(Color.parseColor("#f5f5f5"));
    }

    private void setWaveform(String waveformURL, String waveformBackURL)
    {
        // Old bitmaps are cleared first, so a reused view shows nothing, and builds nothing, until
        // both images for the new mix arrive.
        waveform.setImageBitmap(null);
        waveformBitmap = null;
        waveformBackBitmap = null;
        listener.listeners.add(new AudioPlayerViewListener());

        if (!waveformBackURL.isEmpty())
            ImageLoader.getInstance().loadImage(waveformBackURL, listener);
        else
        {
            // With no back image, a 1x1 grey bitmap is used; buildWaveform scales it to the view
            // width, so it covers the whole view. For example, width 300 and height 60 give scale
            // 300 and a vertical span from -120 to 180.
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.parseColor("#c3c3c3"));
            waveformBackBitmap = bitmap;
        }

        ImageLoader.getInstance().loadImage(waveformURL, listener);
    }

    public Mix getMix()
    {
        return mix;
    }

    public void setMix(Mix mix)
    {
        // The mix must not be null. Setting an equal mix again returns early and keeps the loaded
        // waveform.
        if (mix.equals(this.mix))
            return;

        this.mix = mix;
        setWaveform(mix.waveformURL, mix.waveformBackURL);

        Mix currentMix = AudioPlayerService2.getInstance().getMix();
        // Only a mix the service is playing right now makes this view current; a mix paused in the
        // service is shown as not current.
        if (AudioPlayerService2.getInstance().isPlaying() && currentMix != null && currentMix.equals(mix))
        {
            setFraction(AudioPlayerService2.getInstance().getFraction());
            setBufferFraction(AudioPlayerService2.getInstance().getBufferFraction());
            setPlaying(true);
            this.current = true;
        }
        else
        {
            setPlaying(false);
            setBufferFraction(0);
            this.current = false;
        }
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public Controller getState()
    {
        return state;
    }

    public void setState(Controller state)
    {
        this.state = state;
    }

    public void setFraction(float fraction)
    {
        this.fraction = fraction;
        invalidate();
    }

    public void setBufferFraction(float fraction)
    {
        this.bufferFraction = fraction;
        invalidate();
    }

    public void setPlaying(boolean playing)
    {
        this.playing = playing;

        if (playing)
            play.setImageResource(R.drawable.pause);
        else
            play.setImageResource(R.drawable.play);

        invalidate();
    }

    private void buildWaveform()
    {
        // Returns until both bitmaps are present and the image view has a size; onLayout calls
        // again when the layout changes, so images that arrive before layout are still used.
        if (waveformBitmap == null|| waveformBackBitmap == null || waveform.getWidth() == 0 || waveform.getHeight() == 0)
            return;

        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(waveform.getWidth(), waveform.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);

        Paint paint = new Paint();
        paint.setFilterBitmap(true);

        // The back image is scaled to the full width, keeping its aspect, and centred vertically.
        // For example, a 600x100 back image in a 300x60 view gives scale 0.5, a drawn height of
        // 50, top 5 and bottom 55.
        float scale = waveform.getWidth() / (float) waveformBackBitmap.getWidth();
        canvas.drawBitmap(waveformBackBitmap, null, new RectF(0, waveform.getHeight() / 2f - waveformBackBitmap.getHeight() / 2f * scale, waveform.getWidth(), waveform.getHeight() / 2f + waveformBackBitmap.getHeight() / 2f * scale), paint);
        // DST_IN keeps the back image only where the stretched waveform image is opaque, weighted
        // by its alpha, so the waveform shape cuts the back image's colours out.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(waveformBitmap, null, new Rect(0, 0, waveform.getWidth(), waveform.getHeight()), paint);
        paint.setXfermode(null);

        waveform.setImageBitmap(bitmap);

        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(Helper.IMAGE_FADE_DURATION);
        animation.setInterpolator(new DecelerateInterpolator());
        waveform.startAnimation(animation);

        // The sources are dropped after one build, so a later layout change returns early instead
        // of rebuilding.
        waveformBitmap = null;
        waveformBackBitmap = null;
    }

    @Override
    public void draw(Canvas canvas)
    {
        // Painted before super.draw, so the light span lies under the waveform image. For example,
        // bufferFraction 0.4 on a waveform 300 wide at left 20 fills from 20 to 140.
        if (this.current)
        {
            Rect rect = new Rect();
            rect.top = waveform.getTop();
            rect.bottom = waveform.getBottom();
            rect.left = waveform.getLeft();
            rect.right = Math.round(waveform.getLeft() + this.bufferFraction * waveform.getWidth());
            canvas.drawRect(rect, this.bufferPaint);
        }

        super.draw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // The cursor is drawn after the children, so it sits on top of the waveform.
        super.dispatchDraw(canvas);

        if (this.current)
        {
            float x = waveform.getLeft() + fraction * waveform.getWidth();
            canvas.drawLine(x, waveform.getTop(), x, waveform.getBottom(), this.cursorPaint);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.audio_player_play_button)
        {
            try
            {
                // The action follows the local playing flag; the icon is not changed here.
                if (playing)
                    AudioPlayerService2.getInstance().pause();
                else
                    AudioPlayerService2.getInstance().play(mix, playlist, state);
            }
            catch (Exception e)
            {
                Log.d("TOP100", e.toString());
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        // Touches are ignored unless this view holds the very Mix object the service holds; this
        // compares references, not equals.
        if (this.mix != AudioPlayerService2.getInstance().getMix())
            return false;

        switch (motionEvent.getAction())
        {
            // Consuming ACTION_DOWN makes the later events of the gesture, including ACTION_UP,
            // come to this listener.
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                // The seek target is the tap's x over the view width, clamped to 0..1; for
                // example, x 450 on a width of 300 gives 1.5, clamped to 1.
                float fraction = motionEvent.getX() / view.getWidth();
                this.fraction = Math.max(0, Math.min(1, fraction));
                AudioPlayerService2.getInstance().seek(this.fraction);
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Rebuilds only when the layout changes, since the composite is made at the image view's
        // pixel size.
        if (changed)
            buildWaveform();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Registered on attach and removed on detach, so service callbacks reach this view only
        // while it is attached.
        AudioPlayerService2.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        AudioPlayerService2.removeListener(this);
    }

    @Override
    public void onAudioPlayerPlay(Mix mix)
    {
        // Every attached view gets this call; only the one showing the started mix becomes current
        // and shows pause, and all the others switch to play.
        current = mix.equals(this.mix);
        setPlaying(current);
    }

    @Override
    public void onAudioPlayerPause(Mix mix)
    {
        // current is kept for the paused mix, so its cursor and buffer bar stay drawn; every view
        // shows the play icon.
        current = mix.equals(this.mix);
        setPlaying(false);
    }

    @Override
    public void onAudioPlayerPositionChanged(Mix mix, float fraction)
    {
        if (mix == null || !mix.equals(this.mix))
            return;

        setFraction(fraction);
    }

    @Override
    public void onAudioPlayerBufferUpdated(Mix mix, float bufferFraction)
    {
        if (mix == null || !mix.equals(this.mix))
            return;

        setBufferFraction(bufferFraction);
    }

    /**
     * URIs are compared with the enclosing view's mix at the time the load ends, so images for a
     * mix the view no longer shows are not stored. If both URLs are equal, the one bitmap fills
     * both fields.
     */
    public class AudioPlayerViewListener
    {
        public void loadingComplete(String imageUri, Bitmap loadedImage)
        {
            if (imageUri.equals(mix.waveformURL))
                waveformBitmap = loadedImage;
            if (imageUri.equals(mix.waveformBackURL))
                waveformBackBitmap = loadedImage;

            if (waveformBitmap == null || waveformBackBitmap == null)
                return;

            // Removed before building, so later loads no longer reach this view through it.
            listener.listeners.remove(this);
            buildWaveform();
        }

        public void loadingFailed(String imageUri)
        {
            // Without one of its images the waveform can't be built, so the view waits no longer.
            if (imageUri.equals(mix.waveformURL) || imageUri.equals(mix.waveformBackURL))
                listener.listeners.remove(this);
        }
    }
}

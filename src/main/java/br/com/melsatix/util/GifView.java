package br.com.melsatix.util;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Plays a GIF drawable resource, such as the "processando" and "load" animations shown while a
 * screen waits. From Android 9 the GIF is decoded as an AnimatedImageDrawable and started; before
 * that, or where it cannot be decoded that way, the platform shows the GIF's first frame.
 */
public class GifView extends ImageView {

    /**
     * How the GIF is fitted into the view.
     */
    public enum TYPE {
        /** At the GIF's own size, centred in the view. */
        AS_IS(ScaleType.CENTER);

        private final ScaleType scaleType;

        TYPE(ScaleType scaleType) {
            this.scaleType = scaleType;
        }
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimatedGif(int resId, TYPE type) {
        setScaleType(type.scaleType);

        Drawable gif = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                gif = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), resId));
            } catch (Exception e) {
                // left to the still image below
            }
        }

        if (gif == null) {
            setImageResource(resId);
        } else {
            setImageDrawable(gif);
            if (gif instanceof AnimatedImageDrawable) {
                ((AnimatedImageDrawable) gif).start();
            }
        }
    }
}

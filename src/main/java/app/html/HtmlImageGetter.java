/*
 * Supplies images for Html parsing: getDrawable returns an empty ImageDrawable at once and lets
 * Picasso fill it later. ImageDrawable is both the drawable placed in the text and the Picasso
 * target. Placeholder, error and loaded images become its inner drawable, which is scaled to the
 * TextView width and centred. The text is then set again so the view lays out the new size.
 */
package app.html;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Get images from href.
 */
public class HtmlImageGetter implements Html.ImageGetter {

    private Picasso requestBuilder;
    private TextView textView;

    public HtmlImageGetter(@NonNull Picasso requestBuilder, @NonNull TextView textView) {
        this.requestBuilder = requestBuilder;
        this.textView = textView;
    }

    @Override
    public Drawable getDrawable(String source) {
        // The drawable starts with no bitmap, so draw shows nothing until a Picasso callback
        // supplies an inner drawable.
        ImageDrawable imageDrawable = new ImageDrawable(textView.getContext(), null);
        requestBuilder.load(source).into(imageDrawable);
        return imageDrawable;
    }

    public class ImageDrawable extends BitmapDrawable implements Target {
        public Drawable drawable;

        private ImageDrawable(Context context, Bitmap bitmap) {
            super(context.getResources(), bitmap);
        }

        @Override
        public void draw(final Canvas canvas) {
            if (drawable != null) {
                this.resize();
                drawable.draw(canvas);
            }
        }

        public void setDrawable(@Nullable Drawable drawable) {
            // A null drawable leaves the current inner drawable in place.
            if (drawable != null) {
                this.drawable = drawable;
                this.resize();
            }
        }

        private void resize() {
            float aspectRatio = (float) drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();
            // Images narrower than the view keep their width and wider ones shrink to it. Example:
            // a view 1000 wide and an image 400 by 200 give ratio 2, height 200, outer bounds
            // 0,0,1000,200 and inner bounds 300,0,700,200.
            float width = Math.min(textView.getWidth(), drawable.getIntrinsicWidth());
            int height = (int) (width / aspectRatio);

            // Only changed bounds trigger setText, so the redraw it causes finds matching bounds
            // and does not loop.
            if (getBounds().right != textView.getWidth() || getBounds().bottom != height) {
                this.setBounds(0, 0, textView.getWidth(), height);
                int center = (int) ((float) getBounds().right / 2);
                int offset = (int) (width / 2);
                drawable.setBounds(center - offset, 0, center + offset, height);
                // Setting the text again makes the view lay out the resized image.
                textView.setText(textView.getText());
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            setDrawable(errorDrawable);
        }

        @Override
        public void onPrepareLoad(Drawable placeholderDrawable) {
            setDrawable(placeholderDrawable);
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            setDrawable(new BitmapDrawable(textView.getResources(), bitmap));
        }
    }
}

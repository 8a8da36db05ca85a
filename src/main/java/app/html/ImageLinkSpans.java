/*
 * Makes each image in a Spannable clickable by laying a URLSpan over the same range with the same
 * flags; a click opens ImageViewerActivity with the image source in the "URL" extra. The given
 * Spannable is changed in place and then returned.
 */
package app.html;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;

import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.vista.ImageViewerActivity;

import java.util.Objects;

public class ImageLinkSpans {

    private final Context context;
    private final Spannable spannable;

    public ImageLinkSpans(Context context, Spannable spannable) {
        this.context = context;
        this.spannable = spannable;
    }

    public Spannable applyLinks(ConfigGapp gapp) {

        Spannable spans = spannable;

        ImageSpan[] imageSpans = spans.getSpans(0, spans.length(), ImageSpan.class);
        for (final ImageSpan span : imageSpans) {

            int flags = spans.getSpanFlags(span);
            int start = spans.getSpanStart(span);
            int end = spans.getSpanEnd(span);

            URLSpan urlSpan = new URLSpan(span.getSource()) {
                @Override
                public void onClick(View widget) {

                    Intent intent = new Intent(context, ImageViewerActivity.class);

                    // Sources starting with "/front/", in any letter case, lose the leading slash
                    // and get gapp.getBaseUrl() in front, so "/front/a.png" becomes the base URL
                    // plus "front/a.png"; a null source throws on click.
                    if (Objects.requireNonNull(span.getSource()).regionMatches(true, 0, "/front/", 0, 7)) {
                        intent.putExtra("URL", gapp.getBaseUrl() + span.getSource().substring(1));
                    } else {
                        intent.putExtra("URL", span.getSource());
                    }

                    context.startActivity(intent);
                }
            };

            spans.setSpan(urlSpan, start, end, flags);
        }

        return spans;
    }
}

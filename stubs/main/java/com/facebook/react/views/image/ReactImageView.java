// Stand-in for React Native's host (not runnable on this JVM): only the members the app calls.
package com.facebook.react.views.image;

import android.content.Context;
import android.widget.ImageView;

/** React Native's image view: an ImageView whose drawable may be a layered (Fresco) drawable. */
public class ReactImageView extends ImageView {
    public ReactImageView(Context context) {
        super(context);
    }
}

// Stand-in for PhotoView 2's view (served by no registry here): hands on to the served PhotoView 1.2.4.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Only the inflation constructor is here; the library's PhotoView also has one-argument and
 * three-argument constructors.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

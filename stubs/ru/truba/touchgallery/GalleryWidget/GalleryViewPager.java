/*
 * Stand-in for TouchGallery's GalleryViewPager (ru.truba.touchgallery.GalleryWidget), which is not
 * served: a plain AndroidX ViewPager with the constructor layouts need.
 */
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class GalleryViewPager extends ViewPager {
    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

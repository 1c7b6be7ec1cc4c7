/*
 * Shows the image URLs from the IMAGE_LIST extra in a swipeable pager, opening at
 * SELECTED_IMAGE_INDEX.
 */
package com.cyvibex.core.activity;

import android.app.Activity;
import android.os.Bundle;

import ru.truba.touchgallery.GalleryWidget.UrlPagerAdapter;

import java.util.ArrayList;

import com.cyvibex.adhoc.enfermeriablog.R;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;

public class ImageGalleryActivity extends Activity {
	private GalleryViewPager galleryPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_gallery_activity);

		// Imatges:
		ArrayList<String> imageUrlList = getIntent().getStringArrayListExtra(
				"IMAGE_LIST");
		UrlPagerAdapter imageAdapter = new UrlPagerAdapter(this, imageUrlList);
		galleryPager = (GalleryViewPager) findViewById(R.id.galleryViewPager);
		// Keeps up to three pages on each side of the current one loaded, so nearby images are
		// ready while swiping.
		galleryPager.setOffscreenPageLimit(3);
		galleryPager.setAdapter(imageAdapter);

		// Without the extra the gallery opens at the first image.
		int selectedImageIndex = getIntent().getIntExtra(
				"SELECTED_IMAGE_INDEX", 0);
		galleryPager.setCurrentItem(selectedImageIndex);
	}
}

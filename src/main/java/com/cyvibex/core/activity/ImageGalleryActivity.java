/*
 * Shows the image URLs from the IMAGE_LIST extra in a swipeable pager, opening at
 * SELECTED_IMAGE_INDEX.
 */
package com.cyvibex.core.activity;

import android.app.Activity;
import android.os.Bundle;

import gallery.ImageAdapter;

import java.util.ArrayList;

import resources.Ids;
import resources.Layouts;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;

public class ImageGalleryActivity extends Activity {
	private GalleryViewPager galleryPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Layouts.imageGalleryActivity);

		// Imatges:
		ArrayList<String> imageUrlList = getIntent().getStringArrayListExtra(
				"IMAGE_LIST");
		ImageAdapter imageAdapter = new ImageAdapter(this, imageUrlList);
		galleryPager = (GalleryViewPager) findViewById(Ids.galleryViewPager);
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

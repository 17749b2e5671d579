package com.daldelix.easylib.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.daldelix.easylib.R;
import com.daldelix.easylib.misc.TypefaceCache;

/**
 * A TextView that allows a {@link #setTypeface(Typeface)} to be defined via xml
 * from an asset directory path reference. Typefaces are loaded through {@link TypefaceCache}.
 * 
 * For example:
 *  <com.daldelix.easylib.ui.FontTextView
 *      xmlns:app="http://schemas.android.com/apk/res-auto"
 *      android:layout_width="match_parent"
 *      android:layout_height="wrap_content"
 *      app:fontPath="assets/Roboto-Light.ttf"
 *      android:gravity="center_vertical" />
 */
public class FontTextView extends TextView {
	
	/**
	 * A fontPath attribute is required. Construction throws without one.
	 */
	public FontTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		construct(context, attrs);
	}

	public FontTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		construct(context, attrs);
	}
	
	private void construct(final Context context, final AttributeSet attrs) {
		// In the layout editor, a monospace placeholder is used and no asset is loaded.
		if (isInEditMode()) {
			setTypeface(Typeface.create("monospace", Typeface.NORMAL));
			return;
		}
		final TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);
		final String fontPath = values.getString(R.styleable.FontTextView_fontPath);
		// Recycled before any throw, so the TypedArray is always returned.
		values.recycle();
		
		if (fontPath == null) {
			throw new IllegalArgumentException("Please specify a fontPath");
		}
		
		Typeface typeface = TypefaceCache.getTypeface(context, fontPath);
		// A null result from TypefaceCache is reported as a path that does not exist.
		if (typeface != null) {
			setTypeface(typeface);
		} else {
			throw new IllegalArgumentException("Nonexistant typeface path ("+fontPath+")");
		}
	}
	
}

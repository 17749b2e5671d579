/*
 * Checks that FontTextView and FontCheckedTextView take their typeface from the fontPath XML
 * attribute through TypefaceCache, and that each rejects a missing attribute or an unknown asset
 * with IllegalArgumentException.
 */
package com.daldelix.easylib.ui;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.daldelix.easylib.R;
import com.daldelix.easylib.misc.TypefaceCache;

import java.util.List;
import java.util.function.BiFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;

@RunWith(RobolectricTestRunner.class)
public class FontTextViewTest {

	private static final String FONT = "fonts/DejaVuSansMono-Oblique.ttf";

	private static AttributeSet fontPath(String path) {
		return Robolectric.buildAttributeSet().addAttribute(R.attr.fontPath, path).build();
	}

	@Test
	public void bothViewsTakeTheirFontFromXml() {
		Context context = RuntimeEnvironment.getApplication();
		Typeface first = null;
		// Both views go through the same checks via their (Context, AttributeSet) constructors.
		for (BiFunction<Context, AttributeSet, TextView> view : List.<BiFunction<Context, AttributeSet, TextView>>of(FontTextView::new, FontCheckedTextView::new)) {
			Typeface typeface = view.apply(context, fontPath(FONT)).getTypeface();
			// Robolectric's legacy typeface shadow records the asset path as the family name,
			// which shows the font came from FONT.
			assertEquals(FONT, ((ShadowLegacyTypeface) Shadow.extract(typeface)).getFontDescription().getFamilyName());
			assertSame(TypefaceCache.getTypeface(context, FONT), typeface);
			// The second view gets the very instance the first one did, so the typeface is loaded
			// once and shared.
			if (first != null) assertSame(first, typeface);
			first = typeface;

			try {
				view.apply(context, Robolectric.buildAttributeSet().build());
				fail();
			} catch (IllegalArgumentException e) {
				assertEquals("Please specify a fontPath", e.getMessage());
			}
			try {
				// A path with no matching asset makes construction fail, and the path appears in
				// the message.
				view.apply(context, fontPath("fonts/none.ttf"));
				fail();
			} catch (IllegalArgumentException e) {
				assertEquals("Nonexistant typeface path (fonts/none.ttf)", e.getMessage());
			}
		}
	}
}

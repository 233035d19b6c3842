package com.valtavik.library.common.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import com.valtavik.library.common.AppUtils;

/**
 * Preferences exported as XML by PrefsXmlExporter and read back by PreferenceFileXMLHandler with
 * the default SAX parser, as the options import builds it.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefsXmlRoundTripTest {

	@Test
	public void exportedPreferencesImportBack() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		prefs.edit().putBoolean("fullscreen", true).putInt("cardNumPref_", 3).putLong("installValue", 1234567890123L)
				.putFloat("volume", 0.5f).putString("locale", "fr & <en>").putString("version", "0.1")
				.putString("DBaccessToken_secret", "hidden")
				.putStringSet("tags", new HashSet<String>(Arrays.asList("a", "b"))).commit();

		CharSequence xml = PrefsXmlExporter.exportToXml(prefs, new String[] {"_secret"});
		assertFalse(xml.toString().contains("hidden"));

		prefs.edit().clear().commit();
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(new PreferenceFileXMLHandler(activity, prefs));
		reader.parse(new InputSource(new StringReader(xml.toString())));

		assertTrue(prefs.getBoolean("fullscreen", false));
		assertEquals(3, prefs.getInt("cardNumPref_", 0));
		assertEquals(1234567890123L, prefs.getLong("installValue", 0));
		assertEquals(0.5f, prefs.getFloat("volume", 0), 0f);
		assertEquals("fr & <en>", prefs.getString("locale", null));
		// the installed version replaces the exported one; filtered keys and string sets stay out
		assertEquals(AppUtils.getVersionName(activity), prefs.getString("version", null));
		assertFalse(prefs.contains("DBaccessToken_secret"));
		assertFalse(prefs.contains("tags"));
	}
}

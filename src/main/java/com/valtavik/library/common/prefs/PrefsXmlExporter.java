/*
 * Serializes every SharedPreferences entry into an XML string. Each non-null value becomes one
 * element named after its lower-case class name, inside a map root. Strings are written as element
 * text and other values in a value attribute.
 */
package com.valtavik.library.common.prefs;

import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;

import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public final class PrefsXmlExporter {

	
	public static CharSequence exportToXml(SharedPreferences prefs, String[] suffixFilter) {
		try {
			final XmlSerializer serializer = Xml.newSerializer();
			final StringWriter writer = new StringWriter();

			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);

			String namespace = "";

			Map<String, ?> map = prefs.getAll();

			serializer.startTag(namespace, "map");

			for (Map.Entry<String, ?> prefEntry : map.entrySet()) {
				String prefName = prefEntry.getKey();
				Object prefValue = prefEntry.getValue();

				// Keys ending with any entry of suffixFilter are skipped. A null suffixFilter
				// makes the export fail and return null.
				if (!endsWithAny(prefName, suffixFilter) && prefValue != null) {
					// Integer gives "integer", which is renamed to "int", while Boolean, Long,
					// Float and String keep their own lower-case names.
					String prefType = prefValue.getClass().getSimpleName().toLowerCase(Locale.ROOT);
					if("integer".equals(prefType)) {
						prefType = "int";
					}

					serializer.startTag(namespace, prefType);
					serializer.attribute(namespace, "name", prefName);

					if (!"string".equals(prefType)) {
						serializer.attribute(namespace, "value", String.valueOf(prefValue));
					} else {
						serializer.text(String.valueOf(prefValue));
					}

					serializer.endTag(namespace, prefType);
				}
			}

			serializer.endTag(namespace, "map");

			serializer.endDocument();
			// Returns the writer's buffer directly; any serializer error is logged and yields
			// null.
			return writer.getBuffer();

		} catch (Exception e) {
			Log.e("OptionExport", "Cannot create pref xml file : ", e);
		}

		return null;
	}

	
	/**
	 * Linear scan over the suffixes; for example, key "scoreTmp" with {"Tmp"} returns true.
	 */
	private static boolean endsWithAny(String key, String[] values) {
		for(String value : values) {
			if(key != null && key.endsWith(value)) {
				return true;
			}
		}
		
		return false;
	}
}

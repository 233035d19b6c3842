/*
 * SAX handler that imports preferences from the typed map XML that PrefsXmlExporter writes.
 * Boolean, int, long and float elements carry name and value attributes, and string elements hold
 * their value as text. startDocument opens one editor and each closing typed element puts its key.
 * endDocument adds the app version, applies everything at once and drops its references, so an
 * instance serves a single parse.
 */
package com.valtavik.library.common.prefs;

import android.app.Activity;
import android.content.SharedPreferences;

import com.valtavik.library.common.AppUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PreferenceFileXMLHandler extends DefaultHandler {
	private String currentKey;
	private String currentValue;
	/**
	 * Non-null only inside a string element, so text elsewhere is ignored; text arriving in
	 * several chunks is all appended.
	 */
	StringBuilder buff = null;
	private SharedPreferences defaultPreferences;
	private SharedPreferences.Editor prefEditor;
	private Activity activity;
	
	public PreferenceFileXMLHandler(Activity context, SharedPreferences defaultPreferences) {
		this.defaultPreferences = defaultPreferences;
		this.activity = context;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		prefEditor = defaultPreferences.edit();
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		// Matching is case-insensitive on the element name: localName from a namespace-aware
		// parser, the qualified name otherwise. Other elements, such as the root, are ignored.
		final String tag = localName.length() > 0 ? localName : name;
		if ("boolean".equalsIgnoreCase(tag) || "int".equalsIgnoreCase(tag) || "long".equalsIgnoreCase(tag) || "float".equalsIgnoreCase(tag) || "string".equalsIgnoreCase(tag)) {
			currentKey = attributes.getValue("name");
			
			if("string".equalsIgnoreCase(tag)) {
				buff = new StringBuilder();
				
			} else {
				// A missing name or value attribute leaves that field null, and the element is
				// skipped when it closes.
				currentValue = attributes.getValue("value");
			}
		} 
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		final String tag = localName.length() > 0 ? localName : name;
		if ("string".equalsIgnoreCase(tag)) {
			// The collected text becomes the value, so a string element with no text is still
			// stored.
			currentValue = buff.toString();
			buff = null;
		}

		// Both fields are cleared after each stored element so a value never carries over into the
		// next one.
		if (currentValue != null && currentKey != null) {
			if ("boolean".equalsIgnoreCase(tag)) {
				putBooleanValue(currentKey, currentValue);

			} else if ("int".equalsIgnoreCase(tag)) {
				putIntValue(currentKey, currentValue);

			} else if ("long".equalsIgnoreCase(tag)) {
				putLongValue(currentKey, currentValue);

			} else if ("float".equalsIgnoreCase(tag)) {
				putFloatValue(currentKey, currentValue);

			} else if ("string".equalsIgnoreCase(tag)) {
				putStringValue(currentKey, currentValue);
			}
			
			currentValue = null;
			currentKey = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		
		if(buff != null) {
			for (int i = start; i < start + length; i++) {
				buff.append(ch[i]);
			}
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		// The version is written last, so it overrides any "version" entry from the file; apply
		// then saves all puts asynchronously in one batch.
		prefEditor.putString("version", AppUtils.getVersionName(activity));
		prefEditor.apply();
		
		prefEditor = null;
		defaultPreferences = null;
		activity = null;
	}

	public void putStringValue(String key, String value) {
		if (key != null) {
			prefEditor.putString(key, value);
		}
	}

	public void putBooleanValue(String key, String value) {
		if (key != null) {
			// parseBoolean gives true only for "true" in any letter case; any other text, such as
			// "yes", stores false.
			prefEditor.putBoolean(key, Boolean.parseBoolean(value));
		}
	}

	public void putFloatValue(String key, String value) {
		if (key != null) {
			// An unparseable number is dropped silently; for example, value="abc" leaves any
			// existing value under that key untouched.
			try {
				prefEditor.putFloat(key, Float.parseFloat(value));
			} catch (Exception e) { }
		}
	}

	public void putIntValue(String key, String value) {
		if (key != null) {
			try {
				prefEditor.putInt(key, Integer.parseInt(value));
			} catch (Exception e) { }
		}
	}

	public void putLongValue(String key, String value) {
		if (key != null) {
			try {
				prefEditor.putLong(key, Long.parseLong(value));
			} catch (Exception e) { }
		}
	}
}

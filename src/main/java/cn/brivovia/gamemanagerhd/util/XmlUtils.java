/*
 * XmlUtils.MapXmlCodec writes a map as one flat <map> element and reads that form back. writeMap
 * gives each entry a <string> or a <null> element, keyed by a name attribute. readMap checks that
 * the root is <map> and collects the entries into a HashMap of strings, so every non-null value
 * comes back as text.
 */
package cn.brivovia.gamemanagerhd.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * XML helpers.
 */
public class XmlUtils {

	/**
	 * A map of string keys to string values as XML:
	 * &lt;map&gt;&lt;string name="key"&gt;value&lt;/string&gt;…&lt;/map&gt;; a null value is
	 * &lt;null name="key"/&gt;, any other value is written as its toString().
	 */
	public static class MapXmlCodec {

		public static void writeMap(Map map, OutputStream out) throws IOException {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(out, "utf-8");
			serializer.startDocument("utf-8", true);
			serializer.startTag(null, "map");
			for (Object o : map.entrySet()) {
				Map.Entry entry = (Map.Entry) o;
				// Keys pass through String.valueOf, so a null key is written as "null"; on
				// reading, keys with the same text keep the last value.
				String name = String.valueOf(entry.getKey());
				if (entry.getValue() == null) {
					serializer.startTag(null, "null").attribute(null, "name", name).endTag(null, "null");
				} else {
					serializer.startTag(null, "string").attribute(null, "name", name);
					// Only the text survives, so an Integer 5 reads back as the string "5".
					serializer.text(entry.getValue().toString());
					serializer.endTag(null, "string");
				}
			}
			serializer.endTag(null, "map");
			serializer.endDocument();
			// The stream is flushed but left open; the caller closes it.
			out.flush();
		}

		/**
		 * Reads what writeMap wrote; an empty or malformed stream throws XmlPullParserException.
		 */
		public static HashMap readMap(InputStream in) throws XmlPullParserException, IOException {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			// This skips the start of the document and any whitespace or comments before the root.
			int event = parser.next();
			while (event != XmlPullParser.START_TAG) {
				if (event == XmlPullParser.END_DOCUMENT) {
					throw new XmlPullParserException("no <map> element");
				}
				event = parser.next();
			}
			if (!"map".equals(parser.getName())) {
				throw new XmlPullParserException("expected <map>, found <" + parser.getName() + ">");
			}
			HashMap<String, String> map = new HashMap<String, String>();
			// Reading stops at </map>, so anything after it is never parsed.
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.END_TAG && "map".equals(parser.getName())) {
					return map;
				}
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String tag = parser.getName();
				String name = parser.getAttributeValue(null, "name");
				if (name == null) {
					throw new XmlPullParserException("<" + tag + "> without name");
				}
				if ("string".equals(tag)) {
					// nextText leaves the parser on </string>, which the loop then skips; an empty
					// element gives "".
					map.put(name, parser.nextText());
				} else if ("null".equals(tag)) {
					map.put(name, null);
					// This moves onto </null>; text inside <null> makes nextTag throw.
					parser.nextTag();
				} else {
					throw new XmlPullParserException("unknown element <" + tag + ">");
				}
			}
			// Reached when the document ends before </map>.
			throw new XmlPullParserException("unterminated <map>");
		}
	}
}

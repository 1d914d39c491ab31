package com.garsavio.rpc;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A message on the wire: its id and its list of values. The encoding is XML-RPC with the
 * message id as an attribute of the root element (see README, "UI-automation agent").
 */
public abstract class RpcMessage {

	/** Copied from a call to its response so the client can match them; 0 when not given. */
	public int messageId;

	/** The call's parameters, or the response's single result. */
	public ArrayList<Object> parameters = new ArrayList<Object>();

	public abstract String serialize() throws IOException;

	/** Writes the params block: one param per value. */
	static void writeParams(StringBuilder out, List<Object> values) {
		out.append("<params>");
		for (Object value : values) {
			out.append("<param>");
			writeValue(out, value);
			out.append("</param>");
		}
		out.append("</params>");
	}

	static void writeValue(StringBuilder out, Object value) {
		out.append("<value>");
		if (value == null) {
			out.append("<nil/>");
		} else if (value instanceof Boolean) {
			out.append("<boolean>").append(((Boolean) value) ? 1 : 0).append("</boolean>");
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			out.append("<int>").append(value).append("</int>");
		} else if (value instanceof Long) {
			out.append("<i8>").append(value).append("</i8>");
		} else if (value instanceof Number) {
			out.append("<double>").append(((Number) value).doubleValue()).append("</double>");
		} else if (value instanceof byte[]) {
			out.append("<base64>").append(Base64.getEncoder().encodeToString((byte[]) value)).append("</base64>");
		} else if (value instanceof Map) {
			out.append("<struct>");
			for (Object o : ((Map) value).entrySet()) {
				Map.Entry entry = (Map.Entry) o;
				out.append("<member><name>").append(escape(String.valueOf(entry.getKey()))).append("</name>");
				writeValue(out, entry.getValue());
				out.append("</member>");
			}
			out.append("</struct>");
		} else if (value instanceof Collection || value.getClass().isArray()) {
			out.append("<array><data>");
			if (value instanceof Collection) {
				for (Object item : (Collection) value)
					writeValue(out, item);
			} else {
				for (int i = 0; i < Array.getLength(value); i++)
					writeValue(out, Array.get(value, i));
			}
			out.append("</data></array>");
		} else {
			out.append("<string>").append(escape(String.valueOf(value))).append("</string>");
		}
		out.append("</value>");
	}

	static String escape(String text) {
		StringBuilder out = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\r': out.append("&#13;"); break;
			default:
				// XML 1.0 cannot carry other control characters, so they are left out.
				if (c >= 0x20 || c == '\t' || c == '\n')
					out.append(c);
			}
		}
		return out.toString();
	}

	static Element readDocument(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception notSupported) {
				// parsers without this feature read no DTD either
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(null);
			Document document = builder.parse(in);
			return document.getDocumentElement();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Malformed message: " + e.getMessage(), e);
		}
	}

	static int readId(Element root) throws IOException {
		String id = root.getAttribute("id");
		if (id == null || id.length() == 0)
			return 0;
		try {
			return Integer.parseInt(id.trim());
		} catch (NumberFormatException e) {
			throw new IOException("Malformed message id: " + id);
		}
	}

	static ArrayList<Object> readParams(Element params) throws IOException {
		ArrayList<Object> values = new ArrayList<Object>();
		if (params == null)
			return values;
		for (Element param : children(params, "param"))
			values.add(readValue(child(param, "value")));
		return values;
	}

	static Object readValue(Element value) throws IOException {
		if (value == null)
			throw new IOException("Malformed message: missing value");
		List<Element> typed = children(value, null);
		if (typed.isEmpty())
			return value.getTextContent();
		Element typeElement = typed.get(0);
		String type = typeElement.getTagName();
		String text = typeElement.getTextContent();
		try {
			if (type.equals("int") || type.equals("i4"))
				return Integer.valueOf(text.trim());
			if (type.equals("i8"))
				return Long.valueOf(text.trim());
			if (type.equals("double"))
				return Double.valueOf(text.trim());
			if (type.equals("boolean"))
				return Boolean.valueOf(text.trim().equals("1") || text.trim().equalsIgnoreCase("true"));
			if (type.equals("string"))
				return text;
			if (type.equals("nil"))
				return null;
			if (type.equals("base64"))
				return Base64.getMimeDecoder().decode(text.trim());
			if (type.equals("array")) {
				ArrayList<Object> list = new ArrayList<Object>();
				Element data = child(typeElement, "data");
				if (data != null)
					for (Element item : children(data, "value"))
						list.add(readValue(item));
				return list;
			}
			if (type.equals("struct")) {
				Properties properties = new Properties();
				for (Element member : children(typeElement, "member")) {
					Element name = child(member, "name");
					Object memberValue = readValue(child(member, "value"));
					// Properties holds no nulls, so a nil member is left out.
					if (name != null && memberValue != null)
						properties.put(name.getTextContent(), memberValue);
				}
				return properties;
			}
		} catch (IllegalArgumentException e) {
			throw new IOException("Malformed " + type + " value: " + text);
		}
		throw new IOException("Unknown value type: " + type);
	}

	static Element child(Element parent, String name) {
		List<Element> found = children(parent, name);
		return found.isEmpty() ? null : found.get(0);
	}

	static List<Element> children(Element parent, String name) {
		List<Element> found = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE
					&& (name == null || name.equals(((Element) node).getTagName())))
				found.add((Element) node);
		}
		return found;
	}
}

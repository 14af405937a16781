package com.pelvara.instaframe4u.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers. A path is a list of element names joined by "/": from a Document its first name is
 * the root element's, from an Element it starts at that element's children. Each step takes the
 * first child element of that name; a missing step gives null.
 */
public class SHXmlUtility {

	public static Document parstXml(InputStream is) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		} catch (Exception e) {
			return null;
		}
	}

	public static Element getXmlNode(Document doc, String path) {
		Element root = doc.getDocumentElement();
		int slash = path.indexOf('/');
		String first = slash < 0 ? path : path.substring(0, slash);
		if (!root.getTagName().equals(first)) {
			return null;
		}
		return slash < 0 ? root : getChildByPath(root, path.substring(slash + 1));
	}

	public static String getXmlValue(Document doc, String path) {
		return getText(getXmlNode(doc, path));
	}

	public static String getXmlValue(Element element, String path) {
		return getText(getChildByPath(element, path));
	}

	private static Element getChildByPath(Element element, String path) {
		for (String name : path.split("/")) {
			Element found = null;
			for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE && ((Element) n).getTagName().equals(name)) {
					found = (Element) n;
					break;
				}
			}
			if (found == null) {
				return null;
			}
			element = found;
		}
		return element;
	}

	private static String getText(Element element) {
		return element == null ? null : element.getTextContent().trim();
	}
}

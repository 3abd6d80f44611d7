/*
 * Turns an RSS-style video feed into rows of six strings, one per item element: title,
 * description, bc:titleid, thumbnail URL, large image URL and pubDate, in that index order. Any
 * parse error is logged and the rows built so far are returned, so an unreadable feed gives an
 * empty list.
 */
package com.quaranix.pma.parser;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLParser {

	public List<List<String>> getVideoDetails(String xmltext) {

		 
		List<List<String>> ll = new ArrayList<List<String>>();

		try {

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();

			// Keep external entities out of the parsed feed
			try {
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features
			}

			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(xmltext.getBytes("UTF-8"));

			Document doc = dBuilder.parse(is);

			doc.getDocumentElement().normalize();

			// The factory is not namespace-aware, so tag names such as media:thumbnail and
			// bc:titleid match by their full prefixed name.
			NodeList nList = doc.getElementsByTagName("item");

			if (nList.getLength() > 0) {

				for (int i = 0; i < nList.getLength(); i++) {

					Node nNode = nList.item(i);

					System.out.println("\nCurrent Element :" + nNode.getNodeName());

					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;

						// The thumbnail defaults to an empty string when the item has no
						// media:thumbnail.
						String thumbnailimage = "";
						String largeimage;

						NamedNodeMap attributes;

						if (eElement.getElementsByTagName("media:thumbnail")
								.item(0) != null) {

							attributes = eElement
									.getElementsByTagName("media:thumbnail")
									.item(0).getAttributes();
							// Takes the value of the thumbnail's second attribute, as ordered by
							// the node map.
							Attr attr = (Attr) attributes.item(1);
							thumbnailimage = attr.getNodeValue();
						}

						if (eElement.getElementsByTagName("media:thumbnail")
								.item(1) != null) {

							attributes = eElement
									.getElementsByTagName("media:thumbnail")
									.item(1).getAttributes();
							Attr attr = (Attr) attributes.item(1);
							largeimage = attr.getNodeValue();

						} else {
							// With only one media:thumbnail, the large image reuses the thumbnail
							// URL, or "" if there is none.
							largeimage = thumbnailimage;
						}

						List<String> llChild = new ArrayList<String>();

						// A missing title, description, bc:titleid or pubDate makes item(0) null
						// and throws, ending the loop at that item.
						llChild.add(0, eElement.getElementsByTagName("title")
								.item(0).getTextContent());
						llChild.add(1, eElement.getElementsByTagName(
								"description").item(0).getTextContent());
						llChild.add(2, eElement.getElementsByTagName(
								"bc:titleid").item(0).getTextContent());
						llChild.add(3, thumbnailimage);
						llChild.add(4, largeimage);
						llChild.add(5, eElement.getElementsByTagName("pubDate")
								.item(0).getTextContent());
						ll.add(llChild);
					}
				}
			}
		} catch (Exception e) {
			
			Log.e("Video Xml Error", e.toString());
		}

		return ll;

	}

}

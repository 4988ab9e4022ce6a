/*
 * Reads a marker XML file and turns its marker elements into two parallel lists: one of name
 * attributes and one of time attributes. readContent picks the input. It uses the AudioSettings
 * soundError stream when useAltSource is set and the soundEnd stream otherwise, and falls back to
 * the given path only when that stream is null. parseMarkers runs the text through a DOM parser
 * and returns the lists under "markers" and "time", so setUseAltSource must be called before
 * parseMarkers.
 */
package com.zenlator.audio;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class MarkerParser {
	/**
	 * When the reciter argument equals this code, parseMarkers drops the marker at index 7, the
	 * eighth one.
	 */
	String skipCode = "001";
	Context context;
	boolean needsRefresh = false;
	boolean useAltSource = false;

	public MarkerParser(Context c) {
		context = c;
		// Copied from AudioSettings at construction and cleared by readContent once a stream has
		// opened.
		needsRefresh = AudioSettings.getInstance().finished;

	}

	private String readContent(String reciter) {

		// Stays null when opening fails, and the method then returns an empty string.
		StringBuilder stringBuilder = null;
		try {
			InputStreamReader is=null;
			if (useAltSource) {
					
					if (AudioSettings.getInstance().soundError!=null) {
						FileInputStream in=AudioSettings.getInstance().soundError.createInputStream();
						is=new InputStreamReader(in);
					} else {
						File f = new File(reciter);
						 is = new InputStreamReader(new FileInputStream(f));
					}
					

			} else {
					if (AudioSettings.getInstance().soundEnd!=null) {
						FileInputStream in=AudioSettings.getInstance().soundEnd.createInputStream();
						is=new InputStreamReader(in);
					} else {
						File f = new File(reciter);
						is = new InputStreamReader(new FileInputStream(f));
					}
			}

			needsRefresh = false;

			BufferedReader reader = new BufferedReader(is);
			stringBuilder = new StringBuilder();

			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are joined with no separator, so line breaks inside text content are lost.
				stringBuilder.append(line);
			}
			reader.close();
			is.close();

		} catch (FileNotFoundException ex) {

		} catch (IOException ex) {
			ex.printStackTrace();

		} catch (Exception ex) {
		}
		if (stringBuilder != null) {
			return stringBuilder.toString();
		} else {
			return "";
		}
	}

	public HashMap<String, ArrayList<String>> parseMarkers(String path, String rstart, String rend, String reciter) {
		HashMap<String, ArrayList<String>> M = new HashMap<String, ArrayList<String>>();

		try {

			ArrayList<String> markers = new ArrayList<String>();
			ArrayList<String> time = new ArrayList<String>();
			String xml = null;

			xml = readContent(path);
			// Parsing still goes on; the parser throws on empty input, so the map then holds only
			// an empty "time" list and no "markers" key.
			if (xml.equals(""))
				M.put("time", time); // empty list

			Log.i("xml", xml);
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));

			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = db.parse(is);

			doc.getDocumentElement().normalize();
			NodeList nl = doc.getElementsByTagName("marker");
			for (int i = 0; i < nl.getLength(); i++) {
				Element element = (Element) nl.item(i);
				// The skipped marker's name and time are both left out, so the two lists keep the
				// same length and stay aligned by index.
				if (reciter.equals(skipCode) && i == 7) {

				} else {

					markers.add(element.getAttribute("name"));
					time.add(element.getAttribute("time"));
				}
			}
			M.put("markers", markers);
			M.put("time", time);

		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (ParserConfigurationException ex) {
			ex.printStackTrace();
		} catch (SAXException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return M;
	}

	public void setUseAltSource(boolean temp) {
		useAltSource = temp;
	}

}

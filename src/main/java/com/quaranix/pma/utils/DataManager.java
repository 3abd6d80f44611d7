/*
 * Helpers for sorting lists of maps by one string key and for reading a whole input stream into a
 * string. The sort methods reorder the given list in place and return that same list.
 */
package com.quaranix.pma.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class DataManager {

	public List<HashMap<?, ?>> sortObject(List<HashMap<?, ?>> list, String value) {
		
		Collections.sort(list, new MapComparator(value));
		
		return list;
	}
	
	public List<HashMap<String, String>> sortObjectHashmap(List<HashMap<String, String>> list, String value) {
		
		Collections.sort(list, new MapComparator(value));
		
		return list;
	}

	
	/**
	 * Orders maps by the string under key, trimmed and compared ignoring case, so " apple" sorts
	 * before "Banana"; a missing or null value throws when trimmed.
	 */
	class MapComparator implements Comparator<HashMap<?, ?>> {
		private final String key;

		public MapComparator(String key) {
			this.key = key;
		}

		public int compare(HashMap<?, ?> first, HashMap<?, ?> second) {
			String firstValue = (String) first.get(key);
			String secondValue = (String) second.get(key);

			return String.CASE_INSENSITIVE_ORDER.compare(firstValue.trim(),
					secondValue.trim());

		}
	}
	
	
	/**
	 * Line breaks are dropped, so the lines "a" and "b" become "ab". On an IOException the text
	 * read so far is returned.
	 */
	public static String getStringFromInputStream(InputStream is) {

		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();


		try {
			br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = br.readLine()) != null) {

				sb.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return sb.toString();
	}
	
	
	
	/**
	 * Unlike getStringFromInputStream, this ends every line with "\n", blank ones too, so "a", "",
	 * "b" becomes "a\n\nb\n"; NotificationParser parses this text.
	 */
	public static String getStringFromNotificationInputStream(InputStream is) {
		
		
		
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();


		try {
			br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = br.readLine()) != null) {
				
				
				if(line.equals("")){
					sb.append("\n");
				}else{
					sb.append(line + "\n");
				}
				
				
				
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return sb.toString();
	}

}

/*
 * Static lookups over the posts CSV and the light status CSV, whose rows begin with a post id;
 * callers get back either a post id or a whole raw row.
 */
package com.raldevio.http.farsyn.entities;

import com.raldevio.faraUtil.FaraFiles;

import java.util.List;

public class FarsynUtil {
	
	public static final String StaurarFile = "./farsyn/Staurar.csv";
	public static final String StaraStatusFile = "./farsyn/StauraStatus.csv";
	public static final String StaraStatusHistoryFile = "./farsyn/StauraStatusHistory.csv";


	/**
	 * Scans every post row and returns the first column of the first row whose fourth column
	 * equals ip exactly, or null when no row matches.
	 */
	public static String idOfIP(String ip) {
		List<String> rows = FaraFiles.loadRows(StaurarFile);
		for (String row : rows) {
			String[] cols = row.split(",");
			if (cols[3].equals(ip)) {
				return cols[0];
			}
		}
		return null;
	}

	public static String postRowOfId(String id) {
		return FaraFiles.getRow(StaurarFile, id + ", ", true);
	}

	public static String lightStatusRowOfId(String id) {
		return FaraFiles.getRow(StaraStatusFile, id + ", ", true);
	}

}

/*
 * Backs the light control table, with brightness kept as an integer from 0 to 10. dataSource joins
 * each post row with its current brightness from the status file. update applies one light command
 * to one post, appends the new level to the history file and writes that post's status row. Status
 * rows use the layout id, lamp, location, level, so update writes them in the same shape
 * dataSource produces.
 */
package com.raldevio.http.farsyn.entities;

import com.raldevio.faraUtil.FaraDates;
import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.http.entities.RowEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LEDPostStatusEntity extends RowEntity { // NO_UCD

	public static final String StaurarFile = "./farsyn/Staurar.csv";
	public static final String StaraStatusFile = "./farsyn/StauraStatus.csv";
	public static final String StaraStatusHistoryFile = "./farsyn/StauraStatusHistory.csv";

	
	public static final String[] ljosastyringCols = { "Númer", "Lampi", "Staðsetning", "Ljósmagn" };

	public LEDPostStatusEntity() {
		super(null, "/ljosastyring", "LJÓSASTÝRING", "Lampi", Arrays.asList(ljosastyringCols), 0);
	}

	@Override
	public List<String> dataSource() {

		List<String> statusRows = FaraFiles.loadRows(StaraStatusFile);
		List<String> postRows = FaraFiles.loadRows(StaurarFile);
		
		// Builds one output row per post row, in post file order; each post row needs at least
		// five comma-separated columns.
		ArrayList<String> list = new ArrayList<>();
		for (String row: postRows) {
			String[] cols = row.split(",");
			String id = cols[0];
			StringBuilder sb = new StringBuilder();
			sb.append(id + ", ");
			sb.append(cols[1].trim() + ", ");
			sb.append(cols[4].trim() + ", ");
			sb.append(getLightStatus(statusRows, id));
			list.add(sb.toString());
		}
		

		return list;
	}

	@Override
	public void update(String path, String cmd) {
		
		List<String> statusRows = FaraFiles.loadRows(StaraStatusFile);
		String[] parts = cmd.split(";");  // action in second part, row in third
		String commandStr = parts[1];
		String[] data = parts[2].split(",");
		String id = data[0];
		String date = FaraDates.getDateNow();
		String time = FaraDates.getTimeNow();

		// find current light state and modify
		int curLight = getLightStatus(statusRows, id);
		// An unrecognised command keeps the current level, but a history row is still appended
		// below.
		int newLight = curLight;
		if (commandStr.equals("TurnOn")) {
			newLight = 10;
		}
		else if (commandStr.equals("TurnOff")) {
			newLight = 0;
		}
		else if (commandStr.equals("Dimmer")) {
			// Example: at level 0, Dimmer gives max(0, -1) = 0, so the level stays at zero;
			// Brighter at 10 likewise stays at 10.
			newLight = Math.max(0, curLight - 1);
		}
		else if (commandStr.equals("Brighter")) {
			newLight = Math.min(10, curLight + 1);
		}
		StringBuilder history = new StringBuilder();
		history.append(id + ", ");
		history.append(newLight + ", ");
		history.append(date + ", ");
		history.append(time);
		FaraFiles.appendToFile(StaraStatusHistoryFile, history.toString());
		String postRow = FarsynUtil.postRowOfId(id);   // Lampi;Staðsetning
		String[] cols = postRow.split(",");
		String newStatusRow = id + ", " +  cols[1] + ", " + cols[4] + ", "  + newLight;
		// The id plus separator is the key used to find the post's existing status row.
		FaraFiles.addOrReplaceRowContaining(StaraStatusFile, newStatusRow, id + ", ", true);
	}

	private int getLightStatus(List<String> statusRows, String id) {
	
		// Matching the id plus ", " as a prefix keeps id 1 from matching a row for post 12, since
		// "12, ..." does not start with "1, ".
		String lookup = id + ", ";
		for (String statusRow: statusRows) {
			if (statusRow.startsWith(lookup)) {
				String[] cols = statusRow.split(",");
				// The level is the fourth column, trimmed before parsing; a non-numeric value
				// throws NumberFormatException.
				return Integer.parseInt(cols[3].trim());
			}
		}
		// A post with no status row counts as level 0.
		return 0;
	}

	public static void main(String[] args) {
		new LEDPostStatusEntity();
	}
	
}

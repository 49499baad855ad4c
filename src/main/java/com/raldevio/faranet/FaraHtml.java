/*
 * Builds HTML fragments as strings for form inputs, buttons, tables and links, which callers
 * concatenate into a page. Most builders end their fragment with lcr, which appends a newline.
 * Initial values and textarea text go through escapeHtml, and table text goes through nbs. The
 * remaining static methods pass SMS sending, posting and a configuration test on to FaraHttp, some
 * with fixed endpoint addresses, and main sends one router SMS and prints the returned code.
 */
package com.raldevio.faranet;

public class FaraHtml {

	/**
	 * The label is the raw field name followed by a colon and two spaces, on the same line as the
	 * input; only the input carries the trailing newline.
	 */
	public static String createField(String fieldName, String width) {
		String command = "";
		command = fieldName + ":  ";
		command += lcr("<input type='text' name='" + fieldName + "' style='width: " + width + "px;'><br>");
		return command;
	}

	public static String createField(String fieldName, String width, String initValue) {
		String command = "";
		// The upper-cased label is set in a small font and followed by a line break, so the input
		// sits below it; the value is escaped because it goes inside a single-quoted attribute.
		command += "<font size = '1'>";
		command += fieldName.toUpperCase() + ":";
		command += lcr("</font><br />");
		command += lcr("<input value='" + escapeHtml(initValue) + "' type='text' name='" + fieldName + "' style='width: " + width + "px;'><br>");
		return command;
	}

	public static String createFocusField(String fieldName, String width, String initValue) {
		String command = fieldName + ":  ";
		command += "<input value='" + escapeHtml(initValue) + "' type='text' name='" + fieldName + "' style='width: " + width + "px;' autofocus" + "><br>";
		return lcr(command);
	}

	public static String createFocusField(String fieldName, String width) {
		String command = fieldName + ":  ";
		command += "<input type='text' name='" + fieldName + "' style='width: " + width + "px;' autofocus" + "><br>";
		return lcr(command);
	}

	public String createTextArea(String fieldName, int rows, int cols, String text) {
		String command = "";
		// The text is escaped, so markup in it shows as text inside the area instead of closing
		// it.
		command += "<textarea class='form-control' name='" + fieldName + "' rows='" + rows + "' cols='" + cols + "'>";
		command += escapeHtml(text);
		command += "</textarea>";
		return lcr(command);
	}

	public static String createHiddenField(String fieldName, String value) {
		String command = "<input type='hidden' value='" + escapeHtml(value) + "' name='" + fieldName + "'><br>";
		return lcr(command);
	}

	public static String createPasswordField(String fieldName, String width) {
		String command = fieldName + ":  ";
		command += "<input type='password' name='" + fieldName + "' style='width: " + width + "px;' autofocus" + "><br>";
		return lcr(command);
	}

	public static String createCheckbox(String id, String name, String initValue) {
		String command = "";
		// initValue is inserted bare into the tag, so passing checked ticks the box and an empty
		// string leaves it clear; the label's for attribute ties the name to this id.
		command += "<input value='" + name + "' id='" + id + "' type='checkbox' name='" + name + "' " + initValue + ">";
		command += "<label for='" + id + "'" + ">" + name + "</label><br>";
		return lcr(command);
	}

	public static String createButton(String btnText, String name) {
		String btn = "<input type='submit' name='" + name + "' value='" + btnText + "'>";
		return lcr(btn);
	}

	public String passwordField(String fieldName, String width) {
		String command = "";
		command += "<div class='form-group'>";
		// The submitted parameter is always named password and the id is pwd, whatever fieldName
		// is; fieldName only sets the label text.
		command += "<label for='pwd' style='color:#FFFAFA'>" + fieldName + "</label>";
		command += "<input name='password' type='password' class='form-control' style='width: " + width + "px;' autofocus id='pwd'>";
		command += "</div>";
		return lcr(command);
	}

	public String primaryButton(String btnText, String name) {
		String btn = "<button type='submit' name= '" + name + "' class='btn btn-primary'>" + btnText + "</button>";
		return lcr(btn);
	}

	public static String startTable() {
		String res = "";
		res += lcr("<table id='dataTable' class='display  nowrap'>");
		return res;
	}

	public static String endTable() {
		return lcr("</table>");
	}

	public static String startTableRow() {
		return lcr("<tr>");
	}

	public static String seperator() {
		return "<hr><p>";
	}

	public static String endTableRow() {
		return lcr("</tr>");
	}

	public static String tableHeader(String h) {
		h = nbs(h);
		return lcr("<th>" + h + "</th>");
	}

	public static String cell(String cell) {
		cell = nbs(cell);
		return lcr("<td>" + cell + "</td>");
	}

	public static String blueCell(String cell) {
		cell = nbs(cell);
		return lcr("<td style='background:#4863A0;color:white;'>" + cell + "</td>");
	}

	public static String redCell(String cell) {
		cell = nbs(cell);
		return lcr("<td style='background:#C24641;color:white;'>" + cell + "</td>");
	}

	public static String linkNoPrefix(String name, String url) {
		return "<a href='" + url + "'>" + name + "</a>";
	}

	/**
	 * Builds one row of placeholder cells: numCols 3 gives cells Cell 0, Cell 1 and Cell 2, each
	 * on its own line between tr tags.
	 */
	public static String addDummyRow(int id, int numCols) {
		String res = "";

		res += startTableRow();
		for (int c = 0; c < numCols; c++)
			res += cell("Cell " + c);
		res += endTableRow();
		return res;
	}

	public static String lcr(String html) {
		return html + "\n";
	}

	/**
	 * For rows of files shown as text in a page: '<' and '>' become entities, so no tag can be
	 * formed, and the rest stays as it is.
	 */
	public static String escapeTags(String s) {
		// Example: a<b> becomes a&lt;b&gt;; every other character, including &, is copied
		// unchanged.
		return s.replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String escapeHtml(String s) {
		// String.valueOf turns a null argument into the text null, so a missing value is written
		// as that word instead of failing.
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length());
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			// Both quote kinds are escaped, so the value cannot end the single-quoted attribute it
			// sits in; a&b becomes a&amp;b.
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String booleanToOn(boolean bool) {
		return bool ? "on" : "Off";
	}

	public static String booleanToYes(boolean bool) {
		return bool ? "yes" : "no";
	}

	// A none breakable space
	public static String nbs(String s) {
		// Null is shown as NULL; each space becomes &nbsp;, e.g. a b c gives a&nbsp;b&nbsp;c, so
		// cell text stays on one line.
		if (s == null)
			s = "NULL";
		s = s.replace(" ", "&nbsp;");
		return s;
	}

	public static int sendSMSToPublicIP(String gsmNumber, String text) throws Exception {
		String urlStr = "http://203.0.113.10/sms/";
		return sendFaraSMS(urlStr, gsmNumber, text);

	}

	public static int sendSMSToLocalHost(String gsmNumber, String text) throws Exception {
		String urlStr = "http://localhost:8080/sms/";
		return sendFaraSMS(urlStr, gsmNumber, text);

	}

	public static int sendSMSUsingRouterLocalIP(String gsmNumber, String text) throws Exception {
		return sendSMSUsingRouter("192.168.1.1", gsmNumber, text);
	}

	public static int sendSMSUsingRouter(String routerIP, String gsmNumber, String text) throws Exception {
		return FaraHttp.sendSMSUsingRouter(routerIP, gsmNumber, text);
	}

	public static int post(String urlStr, String message) throws Exception {
		return FaraHttp.post(urlStr, message);
	}

	public static int sendSMSUsingNexmo(String phone, String msg) throws Exception {
		return FaraHttp.sendSMSUsingNexmo(phone, msg);
	}

	public static int sendFaraSMS(String urlStr, String gsmNumber, String text) throws Exception {
		return FaraHttp.sendFaraSMS(urlStr, gsmNumber, text);
	}

	public static void testDaliConfigWeb(String ipAddress) {
		FaraHttp.testDaliConfigWeb(ipAddress);

	}

	public static void main(String[] args) throws Exception {
		int res = sendSMSUsingRouter("203.0.113.20", "5550100", "Sample test");
		System.out.println(res);
	}

}

/*
 * Serves the charger control page and applies what is posted back from it. get reloads the
 * configuration into the result array, then writes a settings form, the status buttons and short
 * previews of the log, completed, event and error rows. post reads one line of form data and runs
 * the action of the first button label it finds; if none matches, it saves the form's settings
 * into FaraConfig. Each post path that finishes normally loads /control again, so the browser sees
 * the updated page. fields, size and result are parallel arrays indexed the same way.
 */
package com.raldevio.http.handlers;

import com.raldevio.faraUtil.FaraConfig;
import com.raldevio.faraUtil.FaraUtil;
import com.raldevio.faraUtil.Log;
import com.raldevio.faranet.FaraHtml;
import com.raldevio.faranet.FaraHttp;
import com.raldevio.faranet.FaraWebApi;
import com.raldevio.firmware.rfid.Authentication;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class FaraControlHandler extends FaraAccessHandler {
    static public final String name = "/control";
    /**
     * Index 0 is rendered as the focused input, indexes 1 and 5 as checkboxes and the rest as text
     * fields, so reordering these arrays changes which control each setting gets.
     */
    private String[] fields = {"Imax","Use OCPP","OCPP Endpoint","OCPP Service Name","OCPP Port","Current Sharing"};
    /**
     * Widths passed to the field builders. The "0" entries sit at the two checkbox positions,
     * where the width is not passed on.
     */
    private String[] size   = {"80",  "0",    "400",            "200",                "200",       "0"};
    /**
     * Values shown in the form. initFields overwrites all six before each page is rendered, so
     * these start values are replaced before they are displayed.
     */
    private String[] result = {"Unknown",        "",       "Unknown",        "Unknown",           "",          ""};
        
    public FaraControlHandler() { 
        super(name);
    }


    @Override
    public void get() {
        // Must run first, because the Imax heading and every form control read from result.
        initFields();
        ho("<html>");
        ho("<head>");
        ho("</head>");
        ho("<body>");
        ho("&nbsp<br>");
        ho(FaraHtml.linkNoPrefix("Refresh", "../control"));
        ho("<br>");
        ho(FaraHtml.seperator() + "<p>");
        ho("Raldevio 3.7.7<p>");
        if (Authentication.authenticationRequired()) {
            ho("Authentication is ON<p>");
        } else {
            ho("Authentication is OFF<p>");
        }
        ho("<b>Update settings of charger " + FaraHttp.hostName() + " &nbsp Imax is now " + result[0]+  "</b><p>");
        ho("<form method=\"post\">");
        for (int i=0; i<fields.length;i++) {
            if (i==0) {
                ho(FaraHtml.createFocusField(fields[i], size[i], result[i]));
            } else if (i==1 || i == 5) {
                ho("<br>");
                String cbf = FaraHtml.createCheckbox("useocpp",fields[i],result[i]);
                ho(cbf);
            } else {
                ho("<br>");
                ho(FaraHtml.createField(fields[i], size[i], result[i]));
            }
        }
        ho("<p>");
        ho(FaraHtml.createButton("OK", "send"));
        ho("<p>");
        ho(FaraHtml.seperator() + "<p>");
        ho("<b>Change charger status</b>");
        ho("<p>");
        ho(FaraHtml.createButton("Scan", "scan"));
        ho(FaraHtml.createButton("Stop", "stop"));
        ho(FaraHtml.createButton("Enable", "enable"));
        ho(FaraHtml.createButton("Disable", "disable"));
        ho(FaraHtml.createButton("Restart", "restart"));
        ho(FaraHtml.createButton("Pilot Restart", "pilot"));
        ho(FaraHtml.createButton("Authentication", "authenticate"));
        ho(FaraHtml.createButton("No Authentication", "open"));
        ho(FaraHtml.createButton("End", "end"));
        ho(FaraHtml.createButton("Start", "start"));
        ho("<p>");
        ho(FaraHtml.createField("RFID", "200"));
        ho("</form>");
        ho(FaraHtml.seperator());
        ho("<p>");

        ho(FaraHtml.linkNoPrefix("Log", "../log"));
        ho("<p>");
        // Each preview asks FaraWebApi for 5 rows and escapes them before printing, so row text
        // appears literally instead of as markup.
        List<String> logRows = FaraWebApi.logRows(5);
        for (String row : logRows) {
            output.print(FaraHtml.escapeTags(row));
            output.print("<br>");
        }
        ho("<p>");

        ho(FaraHtml.linkNoPrefix("Completed", "../completed"));
        ho("<p>");
        List<String> completedRows = FaraWebApi.completedRows(5);
        for (String row : completedRows) {
            output.print(FaraHtml.escapeTags(row));
            output.print("<br>");
        }
        ho("<p>");

        ho(FaraHtml.linkNoPrefix("Events", "../event"));
        ho("<p>");
        List<String> eventRows = FaraWebApi.eventRows(5);
        for (String row : eventRows) {
            output.print(FaraHtml.escapeTags(row));
            output.print("<br>");
        }
        ho("<p>");

        ho(FaraHtml.linkNoPrefix("Errors", "../error"));
        ho("<p>");
        List<String> errorRows = FaraWebApi.errorRows(5);
        for (String row : errorRows) {
            output.print(FaraHtml.escapeTags(row));
            output.print("<br>");
        }
        ho("<p>");

        ho(FaraHtml.linkNoPrefix("Startup info", "../status"));
        ho("<p>");
        
        ho("<p>");
        ho(FaraHtml.linkNoPrefix("RFID scans", "../rfid"));
        ho("<p>");
        ho("</body>");
        ho("</html>");
        
        response.setStatus(HttpServletResponse.SC_OK);
        baseRequest.setHandled(true);
    }

    @Override
    public void post() throws IOException, ServletException {
        // Button checks run in this order, and the first match returns. "=No Authentication" does
        // not contain "=Authentication" because a space follows the '=', so the two stay distinct.
        String line = readInputLine();
        // Scan also needs the RFID text field from the same body, which valueOf extracts.
        if (line.contains("=Scan")) {
            String rfid = valueOf("RFID",line); 
            startTransaction(rfid);
            return;
        }

        if (line.contains("=Stop")) {
            stopTransaction();
            return;
        }

        if (line.contains("=Disable")) {
            disableCharger();
            return;
        }

        if (line.contains("=Enable")) {
            enableCharger();
            return;
        }

        if (line.contains("=Restart")) {
            restartCharger();
            return;
        }

        if (line.contains("=End")) {
            stopFirmware();
            return;
        }

        if (line.contains("=Start")) {
            startFirmware();
            return;
        }

        if (line.contains("=Pilot")) {
            restartPilot();
            return;
        }

        if (line.contains("=Authentication")) {
            setAuthenticate(true);
            return;
        }

        if (line.contains("=No Authentication")) {
            setAuthenticate(false);
            return;
        }

        // A line that names no button is treated as the settings form.
        setValuesFromForm(line);
    }


    private void startTransaction(String rfid) throws IOException {
        FaraWebApi.scan(rfid);
        loadSubPage("/control");
    }

    private void stopTransaction() throws IOException {
        FaraWebApi.stopTransaction();
        loadSubPage("/control");
    }

    private void disableCharger() throws IOException {
        FaraWebApi.disableCharger();
        loadSubPage("/control");
    }

    private void enableCharger() throws IOException {
        FaraWebApi.enableCharger();
        loadSubPage("/control");
    }

    private void restartCharger() throws IOException {
        FaraWebApi.restartCharger();
        loadSubPage("/control");
    }

    private void stopFirmware() throws IOException {
        FaraWebApi.stopCharger();
        loadSubPage("/control");
    }

    /**
     * Stops the charger through FaraWebApi before FaraUtil starts the firmware, then reloads the
     * page.
     */
    private void startFirmware() throws IOException {
        FaraWebApi.stopCharger();
        FaraUtil.startFirmware();
        loadSubPage("/control");
    }

    private void restartPilot() throws IOException {
        FaraWebApi.restartPilot();
        loadSubPage("/control");
    }

    private void setAuthenticate(boolean on) throws IOException {
        FaraWebApi.setAuthenticate(on);
        loadSubPage("/control");
    }
    
    /**
     * Reloads the configuration so the page shows current values. OCPP is shown checked unless
     * UseOCPP is explicitly false, but current sharing is shown checked only when
     * UseCurrentController is explicitly true, so a missing key gives opposite defaults.
     */
    private void initFields() {
        FaraConfig.reloadConfig();
        String maxAmpNow = String.valueOf(FaraConfig.maxI());
        String endpointNow = FaraConfig.valueFromConfig("EndPoint");
        String serviceNameNow = FaraConfig.valueFromConfig("ServiceName");
        String ocppPortNow = FaraConfig.valueFromConfig("Port");
        String useOCPP = "checked";
        if (FaraConfig.falseInConfig("UseOCPP")) {
            useOCPP = "";
        }
        String useISharing="";
        if (FaraConfig.trueInConfig("UseCurrentController")) {
            useISharing = "checked";
        }
        result[0]=maxAmpNow;
        result[1]=useOCPP;
        result[2]=endpointNow;
        result[3]=serviceNameNow;
        result[4]=ocppPortNow;
        result[5]=useISharing;
    }


    /**
     * Splits the body on '&' and sends each pair to the first setter whose lowercase marker it
     * contains. "imax" is matched without '=', so it wins over the later markers for any pair
     * containing that text.
     */
    private void setValuesFromForm(String line) {
        String[] cols = line.split("&");
        for (String s : cols) {
            if (s.toLowerCase().contains("imax")) {
                setIMax(s);
                continue;
            } else if (s.toLowerCase().contains("endpoint=")) {
                setEndPoint(s);
                continue;
            } else if (s.toLowerCase().contains("service name=")) {
                setServiceName(s);
                continue;
            } else if (s.toLowerCase().contains("port=")) {
                setOCPPPort(s);
                continue;
            } else if (s.toLowerCase().contains("use ocpp=")) {
                setOCPPEnabled(s);
                continue;
            } else if (s.toLowerCase().contains("current sharing=")) {
                setISharing(s);
                continue;
            }
        }
        // Browsers leave unchecked checkboxes out of a form post, so a missing pair counts as
        // unchecked and is stored as false through the "NO" value.
        if (!line.toLowerCase().contains("use ocpp=")) {
            setOCPPEnabled("NO");
        }
        if (!line.toLowerCase().contains("current sharing")) {
            setISharing("NO");
        }

        // Reached only when no setter threw. A matched pair without '=' raises RuntimeException
        // out of post before this reload happens.
        refresh();
    }

    /**
     * Takes the trimmed text after the last '=', so "Imax=16 " passes 16 to FaraWebApi.setMaxAmps.
     * A pair with no '=' throws.
     */
    private void setIMax(String newValue) {
        if (!newValue.contains("=")) {
            throw new RuntimeException("Invalid configuration value");
        }
        int startOfValue = newValue.lastIndexOf("=") + 1;
        String value = newValue.substring(startOfValue).trim();
        try {
            Integer newAmper = Integer.parseInt(value);
            FaraWebApi.setMaxAmps(newAmper);
        } catch (NumberFormatException e) {
            // An empty or non-numeric Imax is left as it is, and the other settings are saved
            Log.error("Could not parse Imax:" + value, e);
        }
    }

    private void setEndPoint(String newValue) {
        setConfigValue("EndPoint", newValue);
    }

    /**
     * True only when the lowercased pair contains "=use ocpp". The "NO" fallback never does, so it
     * always stores false.
     */
    private void setOCPPEnabled(String newValue) {
        boolean doUse = false;
        if (newValue.toLowerCase().contains("=use ocpp")) {
            doUse = true;
        } else {
            doUse = false;
        }
        FaraConfig.setConfigValue("UseOCPP", doUse);
    }

    /**
     * Follows the same rule as setOCPPEnabled, keyed on "=current sharing" and stored as
     * UseCurrentController.
     */
    private void setISharing(String newValue) {
        boolean doUse = false;
        if (newValue.toLowerCase().contains("=current sharing")) {
            doUse = true;
        } else {
            doUse = false;
        }
        FaraConfig.setConfigValue("UseCurrentController",doUse);
    }

    
    private void setServiceName(String newValue) {
        setConfigValue("ServiceName", newValue);
    }

    private void setOCPPPort(String newValue) {
        setConfigValue("Port", newValue);
    }

    /**
     * Stores the untrimmed text after the last '=', so "OCPP+Port=9000" stores "9000". A pair
     * without '=' throws RuntimeException before anything is saved.
     */
    private void setConfigValue(String key,String newValue) {
        if (!newValue.contains("=")) {
            throw new RuntimeException("Invalid configuration value");
        }
        int startOfValue = newValue.lastIndexOf("=") + 1;
        String value = newValue.substring(startOfValue);
        FaraConfig.setConfigValue(key, value);
    }
    

    /**
     * Errors from the reload are logged, not thrown, since the settings were already written by
     * the time it runs.
     */
    private void refresh() { 
        try { 
            loadSubPage("/control");
        } catch (Exception e) {
            Log.error(e);
        }
    }
    
    

}

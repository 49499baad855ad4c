/*
 * Serves a JSON read and update API over a fixed set of table data sources, and builds HTML
 * fragments for them from classpath templates. A static map, filled once in the static block, ties
 * each lowercase path to a RowEntity (or LEDPostStatusEntity) that owns one data set. GET looks
 * the request path up and writes that entity's JSON, and POST hands the first line of the body to
 * the entity's update. The static create* helpers read the same map, so any data source they are
 * given must be one of its keys.
 */
package com.raldevio.http.farsyn.servlets;

import com.raldevio.faraframe.html.FaraWeb;
import com.raldevio.http.entities.RowEntity;
import com.raldevio.http.farsyn.entities.LEDPostStatusEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class FarsynApiServlet extends HttpServlet {
    /**
     * Shared by every request thread and by the static page helpers. Keys are matched against the
     * lowercased path info, so they must stay lowercase with a leading slash.
     */
    static final Map<String,RowEntity> EntityMap = new HashMap<>();
    static final String[] postsCols   = {"Númer","Heiti","Lýsing","IP tala","Staðsetning","Tegund"};
    static final String[] UsersCols   = {"Nafn","GSM","Email","Aðgangskort","Staða"};
    static final String[] MaelarCols  = {"Númer","Heiti","IP tala","Staðsetning","Tegund","Mælieining"};
    static final String[] ljosastyringCols  = {"Lampi","Staðsetning","Staða"};
    static final String[] maelingarCols   = {"Mælir","staða","Eining","Dagsetning","Tími"};
    static final String[] LedHistoryCols = {"Númer","Staða","Dagsetning","Tími"};
    
    static {
        // Each entry is built from a CSV path under ./farsyn, the same path as its map key, an
        // upper-case label, one of its own column headings and the full heading list.
        EntityMap.put("/staurar",     new RowEntity("./farsyn/Staurar.csv","/staurar","STAURAR","Númer",Arrays.asList(postsCols),1));
        EntityMap.put("/notendur",    new RowEntity("./farsyn/Notendur.csv","/notendur","NOTENDUR","Nafn",Arrays.asList(UsersCols),1));
        EntityMap.put("/maelar",      new RowEntity("./farsyn/Maelar.csv","/maelar","MÆLAR","Númer",Arrays.asList(MaelarCols),0));
        EntityMap.put("/ljosastyring",new LEDPostStatusEntity());
        EntityMap.put("/maelingar",   new RowEntity("./farsyn/Maelingar.csv","/maelingar","MÆLINGAR","Mælir",Arrays.asList(maelingarCols),0));
        EntityMap.put("/ljosabreyting",new RowEntity("./farsyn/StauraStatusHistory.csv","/ljosabreyting","BREYTINGAR Á LÝSINGU","Númer",Arrays.asList(LedHistoryCols),0));

   }


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // getPathInfo is null when the servlet root itself is requested; the exception lands
            // in the catch and gives 500. Lowercasing lets "/Staurar" match "/staurar".
            String path = request.getPathInfo().toLowerCase();
            System.out.println("GET path:" + path);
            response.setCharacterEncoding("UTF-8");
            PrintWriter output = response.getWriter();
            // An unknown path is not an error here: getData returns a plain message and the status
            // stays 200.
            String data = getData(path);
            output.write(data);
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception ex) {
            // Any failure, such as a null path or an entity that throws, is reported only through
            // the 500 status and is not logged.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            response.getWriter().close();
        }
    }


    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            String path = request.getPathInfo().toLowerCase();
            System.out.println("POST path:" + path);
            // Only the first line of the body is used as the command. An empty body makes readLine
            // return null, which is passed to update as it is.
            BufferedReader input = new BufferedReader(new InputStreamReader(request.getInputStream(),"UTF-8"));
            String command = input.readLine();
            // An unknown path only prints a message in updateEntity, so the reply is still 200.
            updateEntity(path, command);
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception ex) {
            ex.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            response.getWriter().close();
        }
    }


    /**
     * Loads TableControl.html from the classpath and lets the entity for dataSource fill its tags.
     * dataSource must be a key of EntityMap, or the lookup gives null and replaceTags throws
     * NullPointerException.
     */
    public static String createTableControl(String dataSource) {
        RowEntity ce       = EntityMap.get(dataSource);
        String tableControl = FaraWeb.loadFromCP("farsyn/TableControl.html");
        return ce.replaceTags(tableControl);
    }


    public static String createTableInfo(String dataSource) {
        RowEntity ce       = EntityMap.get(dataSource);
        String tableInfo = FaraWeb.loadFromCP("farsyn/TableInfo.html");
        return ce.replaceTags(tableInfo);
    }

    public static String createLedControlTable(String dataSource) {
        RowEntity ce       = EntityMap.get(dataSource);
        String tableInfo = FaraWeb.loadFromCP("farsyn/LedControlTable.html");
        return ce.replaceTags(tableInfo);
    }
    

    /**
     * Follows the same lookup-and-fill steps as createTableControl, using the TableView.html
     * template.
     */
    public static String createTableView(String dataSource) {
        RowEntity ce       = EntityMap.get(dataSource);
        String tableControl = FaraWeb.loadFromCP("farsyn/TableView.html");
        return ce.replaceTags(tableControl);
    }


    /**
     * Inserts Header.html at every "$(Header)" marker, since String.replace changes all
     * occurrences. html without the marker comes back unchanged.
     */
    public static String applyHeader(String html) {
        String header = FaraWeb.loadFromCP("farsyn/Header.html");
        return html.replace("$(Header)", header);
    }


    private String getData(String source) {
        String result      = "Could not load. Undefind datasource: " + source;
        RowEntity      entity = EntityMap.get(source);
        if (entity != null) {
            result = entity.dataToJson();
        }
        return result;
    }


    private void updateEntity(String source, String command) {
        RowEntity entity = EntityMap.get(source);
        if (entity != null) {
            entity.update(source, command);
        } else {
            System.out.println("Could not update. Datasource not found: " + source);
        }
    }
}

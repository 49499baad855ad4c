/*
 * Exposes each registry or view data source at a URL path. doGet lowercases the path info, looks
 * it up in EntityMap and writes that entity's dataToJson; doPost passes the first line of the body
 * to the entity's update. The static create methods let page handlers load an HTML template from
 * the classpath and have the same entity replace its tags, and applyHeader then splices in
 * Header.Html. EntityMap is filled once in the static block and shared with the page handlers, so
 * each handler's name must be a key there.
 */
package com.raldevio.http.servlets;

import com.raldevio.faraframe.html.FaraWeb;
import com.raldevio.http.entities.ChargerStatusEntity;
import com.raldevio.http.entities.RowEntity;
import com.raldevio.http.entities.TransactionEntity;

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

public class FaraApiServlet extends HttpServlet {
	
	/**
	 * Keys are lowercase paths because doGet and doPost lowercase the request path before the
	 * lookup; a key with capitals would never match.
	 */
	static final Map<String, RowEntity> EntityMap = new HashMap<>();

	static final String[] chargerCols  = {"Stöð", "Lýsing", "IP tala", "GSM", "Númer kapals", "Tegund kapals" };
	static final String[] UsersCols    = {"Aðgangskort", "Skráning", "Nafn", "Athugasemd", "GSM", "Email"};
	static final String[] ScanCols     = {"RFID", "Tími"};

	static {
		EntityMap.put("/registry/chargers" , new RowEntity("./charger/registry/Chargers.csv",    "/registry/chargers", "HLEÐSLUR", "Lýsing", Arrays.asList(chargerCols) , 2));
		EntityMap.put("/registry/users"    , new RowEntity("./charger/registry/Users.csv",       "/registry/users"   , "NOTENDUR", "Nafn", Arrays.asList(UsersCols)   , 1));
		
		// The view and registry status paths each get their own ChargerStatusEntity instance.
		EntityMap.put("/views/stodvastada" , new ChargerStatusEntity());
		EntityMap.put("/registry/stodvastada" , new ChargerStatusEntity());
		EntityMap.put("/views/notkun"      , new TransactionEntity());
		
		EntityMap.put("/views/kortanotkun", new RowEntity("./charger/registry/CardUsage.csv", "/views/kortanotkun", "KORTANOTKUN", "RFID", Arrays.asList(ScanCols), 0));
	}
	
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException { 
	    try   {
			// A request without path info makes getPathInfo return null. The NullPointerException
			// that follows is caught below and answered with status 500.
			String path = request.getPathInfo().toLowerCase();
			System.out.println("GET path:" + path);
			response.setCharacterEncoding("UTF-8");
	        PrintWriter output;
	        output = response.getWriter();
	        output.write(getData(path));
			response.setStatus(HttpServletResponse.SC_OK);
	    }
	    catch (Exception ex) {
	   		ex.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
	    }
	    finally {
	        // Runs on both success and failure, so the writer is closed even after status 500 is
	        // set.
	        response.getWriter().close();
	    }
	}
	
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
	    try   {
			String path = request.getPathInfo().toLowerCase();
			System.out.println("POST path:" + path);
			BufferedReader input = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));
			// Only the first line of the body is read, so a body with several lines is cut at its
			// first line break; an empty body passes null.
			updateEntity(path, input.readLine());
			response.setStatus(HttpServletResponse.SC_OK);
	    }
	    catch (Exception ex) {
			ex.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
	    }
	    finally {
			response.getWriter().close();
	    }
	}
	
	//===========================
	//Create Views
	//===========================
	public static String createTableControl(String dataSource) {
		// A dataSource that is not a key leaves ce null, and replaceTags then throws
		// NullPointerException. Handlers pass their own registered name.
		RowEntity ce = EntityMap.get(dataSource);
		String tableControl = FaraWeb.loadFromCP("TableControl.Html");		
		return ce.replaceTags(tableControl);
	}

	public static String createTableView(String dataSource) {
		RowEntity ce = EntityMap.get(dataSource);
		String tableControl = FaraWeb.loadFromCP("TableView.Html");
		return ce.replaceTags(tableControl);
	}

	public static String createChargerUsageControl(String dataSource) {
		RowEntity ce = EntityMap.get(dataSource);
		String tableControl = FaraWeb.loadFromCP("ChargerTransactions.Html");
		return ce.replaceTags(tableControl);
	}

	public static String applyHeader(String html) {
		String header = FaraWeb.loadFromCP("Header.Html");
		
		// Every "$(Header)" placeholder is replaced; a template without one comes back unchanged.
		return html.replace("$(Header)" , header);
	}

	private String getData(String source) {
		String result = "Could not load. Undefind datasource: " + source;
		RowEntity entity = EntityMap.get(source);
		if(entity != null ) { 
			result = entity.dataToJson();
			return result;
		}
		
		// Reached only for unknown paths. doGet catches this exception and answers 500.
		throw new RuntimeException(result);
	}
	
	private void updateEntity(String source, String command) {
		RowEntity entity = EntityMap.get(source);
		if(entity != null ) { 
			entity.update(source, command);
		}
		else {
			System.out.println("Could not update. Datasource not found: " + source);
			throw new RuntimeException("Could not update. Datasource not found: " + source);
		}
	}




}

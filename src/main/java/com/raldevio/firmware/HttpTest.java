package com.raldevio.firmware;

import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faraUtil.FaraUtil;
import com.raldevio.faranet.FaraJettyServer;
import com.raldevio.faranet.FaraWebApi;

/**
 * Test the Web Api.
 */
public class HttpTest {
    /**
     * Print the ip address and host name as seen by the web api.
     */
    public static void testAddress() {
        // Prints the address and host name as the web API and Jetty server report them.
        System.out.println("IPAddress:" + FaraWebApi.ipAddress());
        System.out.println("Hostname:" + FaraJettyServer.hostName());
    }

    public static void testAccessFile() {
        // The path is relative to the working directory the program is started from.
        System.out.println(FaraUtil
                .listToString(FaraFiles.loadRows("./charger/AuthenticationIP.txt")));
    }

    public static void testChargersFile() {
        System.out.println("Chargers in use:");
        System.out.println(FaraUtil
                .listToString(FaraWebApi.chargersIPInUse()));
    }

    public static void testConnection(String ipaddress, String port)
            throws Exception {
        String url = "http://" + ipaddress + ":" + port + "/";
        System.out.println("get from: " + url);
        String result = FaraWebApi.get(url);
        System.out.println("Result:" + result);
    }

    /**
     * Uses a fixed address and port; main does not call this check.
     */
    public static void testConnection() throws Exception {
        String ipaddress = "203.0.113.5";
        String port = "8081";
        testConnection(ipaddress, port);
    }

    /**
     * Run the address, access file and chargers file checks.
     * 
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        // Only the address, access file and chargers checks run here; testConnection must be
        // called by hand.
        testAddress();
        testAccessFile();
        testChargersFile();
    }
}

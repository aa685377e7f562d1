// Stand-in for the taxi backend, which can't be had here: a small HTTP server on 127.0.0.1 that
// answers the two form POSTs HomeFragment makes, from the drivers and appointments of a data file
// (see stubs/taxi-backend.txt), read again on every request.
// Run: java stubs/java/com/sylarel/snappy/backend/TaxiBackend.java <port> <data file>
package com.sylarel.snappy.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaxiBackend {
    /** A driver within this distance of the pickup is near. */
    static final double RADIUS_KM = 5;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Taxi backend stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port, Path dataFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/getAvailableDrivers", exchange -> answer(exchange, availableDrivers(form(exchange), records(dataFile, "driver"))));
        server.createContext("/getLastAppointment", exchange -> answer(exchange, lastAppointment(form(exchange), records(dataFile, "appointment"))));
        server.start();
        return server;
    }

    static String availableDrivers(Map<String, String> form, List<String[]> drivers) {
        double latitude, longitude;
        try {
            latitude = Double.parseDouble(form.get("ent_latitude"));
            longitude = Double.parseDouble(form.get("ent_longitude"));
        } catch (NullPointerException | NumberFormatException e) {
            return "{\"errNum\":\"100\",\"errMsg\":\"ent_latitude and ent_longitude are needed\"}";
        }
        List<String> near = new ArrayList<>();
        for (String[] driver : drivers) {
            if (distanceKm(latitude, longitude, Double.parseDouble(driver[1]), Double.parseDouble(driver[2])) <= RADIUS_KM) {
                near.add("{\"lt\":\"" + driver[1] + "\",\"lg\":\"" + driver[2] + "\"}");
            }
        }
        if (near.isEmpty()) {
            return "{\"errNum\":\"102\",\"errMsg\":\"No drivers near\"}";
        }
        return "{\"errNum\":\"101\",\"errMsg\":\"Drivers found\",\"drivers\":[" + String.join(",", near) + "]}";
    }

    static String lastAppointment(Map<String, String> form, List<String[]> appointments) {
        String[] last = null;
        for (String[] appointment : appointments) {
            if (appointment[1].equals(form.get("ent_sess_token"))) {
                last = appointment;
            }
        }
        if (last == null) {
            return "{\"errNum\":\"30\",\"errMsg\":\"No appointment for this session\"}";
        }
        return "{\"errNum\":\"31\",\"payStatus\":" + quote(last[2]) + ",\"payType\":" + quote(last[3])
                + ",\"email\":" + quote(last[4]) + ",\"apptDt\":" + quote(last[5]) + "}";
    }

    /** Great-circle distance (haversine) on a 6371 km Earth. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    /** The data file's lines of one kind, split on blanks; an appointment's date keeps its blanks. */
    static List<String[]> records(Path dataFile, String kind) throws IOException {
        List<String[]> records = new ArrayList<>();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+", 6);
            if (fields[0].equals(kind)) {
                records.add(fields);
            }
        }
        return records;
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
            }
        }
        return form;
    }

    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

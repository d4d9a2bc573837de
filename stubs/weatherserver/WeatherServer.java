/*
 * Stand-in for the retired public Yahoo weather service (YQL weather.forecast, JSON format): it
 * answers the app's query for "(lat,lon)" in that JSON shape, for the place of a data file
 * (places.txt) nearest to the position. Units: °F, mph, miles, mbar. JDK only.
 * Run: java stubs/weatherserver/WeatherServer.java PORT stubs/weatherserver/places.txt
 */
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherServer {
    private static final Pattern POSITION = Pattern.compile("\\(\\s*(-?[0-9.]+)\\s*,\\s*(-?[0-9.]+)\\s*\\)");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy hh:mm a 'GMT'xxx", Locale.US);
    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Weather server on port " + port);
    }

    /** Serves the places of dataFile on port (0: any free port) and returns the bound port. */
    public static synchronized int start(int port, String dataFile) throws IOException {
        List<String[]> places = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                places.add(line.split("\\|"));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, places));
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void answer(HttpExchange exchange, List<String[]> places) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        // Only the first "(lat,lon)" found in the decoded query is used, and every other clause is
        // ignored. A clause such as u='c', which made the YQL service answer in metric units,
        // therefore changes nothing here, and the units in the reply stay the same.
        Matcher m = POSITION.matcher(query == null ? "" : URLDecoder.decode(query, "UTF-8"));
        String results = "null";
        int count = 0;
        if (m.find()) {
            results = "{\"channel\":" + channel(nearest(places, Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)))) + "}";
            count = 1;
        }
        byte[] body = String.format(Locale.US, "{\"query\":{\"count\":%d,\"created\":\"%s\",\"lang\":\"en-US\",\"results\":%s}}",
                count, Instant.now().truncatedTo(ChronoUnit.SECONDS), results).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String[] nearest(List<String[]> places, double lat, double lon) {
        String[] best = null;
        double bestAngle = Double.MAX_VALUE;
        for (String[] p : places) {
            double lat1 = Math.toRadians(lat), lat2 = Math.toRadians(Double.parseDouble(p[3]));
            double dLon = Math.toRadians(Double.parseDouble(p[4]) - lon);
            double angle = Math.acos(Math.max(-1, Math.min(1,
                    Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLon))));
            if (angle < bestAngle) {
                bestAngle = angle;
                best = p;
            }
        }
        return best;
    }

    /** Fields: name, region, country, lat, lon, zone, code, text, temp, humidity, pressure, visibility, wind speed, wind dir, forecast. */
    private static String channel(String[] p) {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(p[5]));
        String stamp = now.format(STAMP);
        String where = p[0] + ", " + p[1] + ", " + p[2];
        StringBuilder forecast = new StringBuilder();
        String[] days = p[14].split(";");
        for (int i = 0; i < days.length; i++) {
            String[] d = days[i].split(",");
            ZonedDateTime day = now.plusDays(i);
            forecast.append(i > 0 ? "," : "").append(String.format(Locale.US,
                    "{\"code\":%s,\"date\":%s,\"day\":%s,\"high\":%s,\"low\":%s,\"text\":%s}",
                    q(d[0]), q(day.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US))),
                    q(day.format(DateTimeFormatter.ofPattern("EEE", Locale.US))), q(d[2]), q(d[3]), q(d[1])));
        }
        // Here "rising" is always "0" and "ttl" is always "60". Yahoo's feed reported in "rising"
        // whether pressure was steady, rising or falling.
        return String.format(Locale.US, "{\"units\":{\"distance\":\"mi\",\"pressure\":\"mb\",\"speed\":\"mph\",\"temperature\":\"F\"},"
                        + "\"title\":%s,\"language\":\"en-us\",\"lastBuildDate\":%s,\"ttl\":\"60\","
                        + "\"location\":{\"city\":%s,\"country\":%s,\"region\":%s},"
                        + "\"wind\":{\"direction\":%s,\"speed\":%s},"
                        + "\"atmosphere\":{\"humidity\":%s,\"pressure\":%s,\"rising\":\"0\",\"visibility\":%s},"
                        + "\"item\":{\"title\":%s,\"lat\":%s,\"long\":%s,\"pubDate\":%s,"
                        + "\"condition\":{\"code\":%s,\"date\":%s,\"temp\":%s,\"text\":%s},\"forecast\":[%s]}}",
                q("Yahoo! Weather - " + where), q(stamp), q(p[0]), q(p[2]), q(p[1]), q(p[13]), q(p[12]),
                q(p[9]), q(p[10]), q(p[11]), q("Conditions for " + where + " at " + stamp), q(p[3]), q(p[4]), q(stamp),
                q(p[6]), q(stamp), q(p[8]), q(p[7]), forecast);
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

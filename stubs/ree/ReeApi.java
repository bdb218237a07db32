// Stand-in for Red Eléctrica's price service (apidatos.ree.es), which can't be reached from here.
// It answers the one request ElectriEuro sends,
//   GET /es/datos/mercados/precios-mercados-tiempo-real?start_date=yyyy-MM-ddTHH:mm&end_date=yyyy-MM-ddTHH:mm&time_trunc=hour
// with {"included":[{"attributes":{"values":[{"value":V,"datetime":"yyyy-MM-ddTHH:00:00"}, ...]}}]},
// one value (€/MWh) for every hour from start_date to end_date, oldest first, computed from the
// date and hour. Missing or unreadable dates, or an end before the start, get 400.
// Run alone: java stubs/ree/ReeApi.java PORT
package ree;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ReeApi {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("ReeApi: http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the service on 127.0.0.1:port (0 takes a free port). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/es/datos/mercados/precios-mercados-tiempo-real", ReeApi::answer);
        server.start();
        return server;
    }

    /** The price of an hour in €/MWh: cheaper at night and at weekends, dearer at the morning and evening peaks. */
    public static double price(LocalDateTime hour) {
        // Prices are a formula of date and hour, so any date, even a future one, gets values; the
        // real service has only published prices.
        double day = 95 + 30 * Math.sin(hour.toLocalDate().toEpochDay() * 0.9);
        DayOfWeek weekday = hour.getDayOfWeek();
        if (weekday == DayOfWeek.SATURDAY || weekday == DayOfWeek.SUNDAY)
            day *= 0.75;
        int h = hour.getHour();
        double shape = 0.55 + 0.45 * peak(h, 9, 2) + 0.8 * peak(h, 20.5, 2) + 0.1 * Math.sin(h + hour.getDayOfMonth());
        return Math.round(day * shape * 100) / 100.0;
    }

    private static double peak(int hour, double centre, double width) {
        double d = (hour - centre) / width;
        return Math.exp(-d * d);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        URI uri = exchange.getRequestURI();
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        LocalDateTime start, end;
        try {
            start = LocalDateTime.parse(query.get("start_date")).truncatedTo(ChronoUnit.HOURS);
            end = LocalDateTime.parse(query.get("end_date"));
        } catch (DateTimeParseException | NullPointerException e) {
            send(exchange, 400, "{\"errors\":[{\"detail\":\"start_date and end_date are required, as yyyy-MM-ddTHH:mm\"}]}");
            return;
        }
        if (end.isBefore(start)) {
            send(exchange, 400, "{\"errors\":[{\"detail\":\"end_date is before start_date\"}]}");
            return;
        }
        StringBuilder values = new StringBuilder();
        for (LocalDateTime hour = start; !hour.isAfter(end); hour = hour.plusHours(1)) {
            if (values.length() > 0)
                values.append(',');
            // Datetimes carry no zone offset here, while the real service's include one.
            values.append(String.format(Locale.ROOT, "{\"value\":%.2f,\"datetime\":\"%s:00\"}", price(hour), hour));
        }
        send(exchange, 200, "{\"included\":[{\"attributes\":{\"values\":[" + values + "]}}]}");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

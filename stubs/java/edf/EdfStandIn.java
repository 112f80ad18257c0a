/*
 * Stand-in for EDF's site (https://particulier.edf.fr), which can't be had here. It answers the
 * requests that the app's TempoRequest and EJPRequest make, computed from a calendar file with one
 * line a day: "yyyy-MM-dd TEMPO OUEST NORD SUD PACA", the Tempo colour as BLEU, BLANC or ROUGE and
 * each EJP area's state as EST_EJP or NON_EJP. A day the calendar lacks is not published yet.
 * The app's host name reaches it through the hosts file and trust store that the build writes.
 */
package edf;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EdfStandIn {
    public static final String HOST = "particulier.edf.fr";
    /** The stand-in's own settings: the days of each colour in a Tempo period. */
    private static final String[][] COLOURS = {{"BLEU", "300"}, {"BLANC", "43"}, {"ROUGE", "22"}};
    private static final String[] AREAS = {"Ouest", "Nord", "Sud", "Paca"};

    private final HttpsServer server;
    private final Path calendar;
    private final AtomicInteger requests = new AtomicInteger();

    private EdfStandIn(Path calendar) throws Exception {
        this.calendar = calendar;
        char[] password = System.getProperty("edf.stub.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("edf.stub.keystore")))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves from the calendar file, read again at each request. */
    public static EdfStandIn start(Path calendar) throws Exception {
        return new EdfStandIn(calendar);
    }

    public void stop() {
        server.stop(0);
    }

    /** How many requests were answered. */
    public int requests() {
        return requests.get();
    }

    /** One calendar line. */
    public static String day(LocalDate date, String tempo, String ouest, String nord, String sud, String paca) {
        return String.join(" ", date.toString(), tempo, ouest, nord, sud, paca) + "\n";
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        Map<LocalDate, String[]> days = readCalendar();
        LocalDate today = LocalDate.now();
        StringBuilder body = new StringBuilder("{");
        switch (exchange.getRequestURI().getPath()) {
            case "/bin/edf_rc/servlets/ejptemponew":
                LocalDate date = LocalDate.parse(query.get("Date_a_remonter"));
                body.append("\"JourJ\":").append(dayJson(days.get(date)))
                        .append(",\"JourJ1\":").append(dayJson(days.get(date.plusDays(1))));
                break;
            case "/bin/edf_rc/servlets/ejptempodaysnew":
                for (String[] colour : COLOURS) {
                    int used = count(days, seasonStart(today, 9), today, 1, colour[0]);
                    append(body, "\"PARAM_NB_J_" + colour[0] + "\":\"" + (Integer.parseInt(colour[1]) - used) + "\"");
                }
                break;
            case "/services/rest/referentiel/getConfigProperty":
                String property = query.get("PARAM_CONFIG_PROPERTY");
                for (String[] colour : COLOURS) {
                    if (("param.nb." + colour[0].toLowerCase() + ".periode").equals(property)) {
                        append(body, "\"" + property + "\":\"" + colour[1] + "\"");
                    }
                }
                break;
            case "/services/rest/referentiel/historicEJPStore":
                for (int area = 0; area < AREAS.length; area++) {
                    int ejpDays = count(days, seasonStart(today, 11), today, area + 2, "EST_EJP");
                    append(body, "\"" + AREAS[area].toUpperCase() + "\":{\"TotalCurrentPeriod\":" + ejpDays + "}");
                }
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] bytes = body.append("}").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Map<LocalDate, String[]> readCalendar() throws IOException {
        Map<LocalDate, String[]> days = new HashMap<>();
        for (String line : Files.readAllLines(calendar)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 6) {
                days.put(LocalDate.parse(fields[0]), fields);
            }
        }
        return days;
    }

    /** A day not yet published has values the app does not know. */
    private static String dayJson(String[] fields) {
        StringBuilder json = new StringBuilder("{\"Tempo\":\"" + (fields == null ? "NON_DEFINI" : fields[1]) + "\"");
        for (int area = 0; area < AREAS.length; area++) {
            json.append(",\"Ejp").append(AREAS[area]).append("\":\"").append(fields == null ? "ND" : fields[area + 2]).append("\"");
        }
        return json.append("}").toString();
    }

    /** The last 1 September (month 9) or 1 November (month 11) up to today. */
    public static LocalDate seasonStart(LocalDate today, int month) {
        LocalDate start = LocalDate.of(today.getYear(), month, 1);
        return start.isAfter(today) ? start.minusYears(1) : start;
    }

    private static int count(Map<LocalDate, String[]> days, LocalDate from, LocalDate to, int field, String value) {
        int count = 0;
        for (Map.Entry<LocalDate, String[]> day : days.entrySet()) {
            if (!day.getKey().isBefore(from) && !day.getKey().isAfter(to) && day.getValue()[field].equals(value)) {
                count++;
            }
        }
        return count;
    }

    private static void append(StringBuilder body, String member) {
        body.append(body.length() > 1 ? "," : "").append(member);
    }
}

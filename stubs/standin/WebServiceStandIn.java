/*
 * Stand-in for the app's PHP web service, which can't be had here: a small working replacement
 * on a loopback port, with the endpoints that WebService calls. Its state lives in memory and is
 * loaded at start from stubs/seed.json; every answer is worked out from that state. Mail that the
 * service would send (new passwords) is printed to the stand-in's log.
 *
 * Start it alone with: java stubs/standin/WebServiceStandIn.java [port]   (default 8765)
 * and point the app at it with -Dmaydayhealthcare.baseUrl=http://127.0.0.1:PORT/
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

public class WebServiceStandIn {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final List<Map<String, Object>> employees = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final PrintStream log;
    private HttpServer server;

    private static class Account {
        String id;
        String employeeNumber;
        String firstName;
        String surname;
        String email;
        String password;
        boolean active;
        String sessionId;
        final List<Map<String, Object>> messages = new ArrayList<>();
        final Map<String, String> availability = new TreeMap<>();
    }

    public WebServiceStandIn(Path seedFile, PrintStream log) throws IOException {
        this.log = log;
        Map<String, Object> seed = Json.object(Json.parse(Files.readString(seedFile)));
        for (Object employee : Json.list(seed.get("employees"))) {
            employees.add(Json.object(employee));
        }
        Calendar month = Calendar.getInstance(Locale.UK);
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        for (Object item : Json.list(seed.get("accounts"))) {
            Map<String, Object> fields = Json.object(item);
            Account account = newAccount((String) fields.get("employeeNumber"), (String) fields.get("email"));
            account.password = (String) fields.get("password");
            account.active = Boolean.TRUE.equals(fields.get("active"));
            for (Object message : Json.list(fields.get("messages"))) {
                Map<String, Object> seeded = Json.object(message);
                long minutesAgo = ((Number) seeded.get("minutesAgo")).longValue();
                addMessage(account, (String) seeded.get("content"), (String) seeded.get("status"), System.currentTimeMillis() - minutesAgo * 60000);
            }
            // Seeded days are days of the current month, so that the calendar opens on them.
            for (Map.Entry<String, Object> day : Json.object(fields.get("availabilityThisMonth")).entrySet()) {
                month.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day.getKey()));
                account.availability.put(dayFormat.format(month.getTime()), (String) day.getValue());
            }
        }
    }

    /** Starts serving on 127.0.0.1 at the given port (0: any free one) and gives the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        WebServiceStandIn standIn = new WebServiceStandIn(Path.of("stubs/seed.json"), System.out);
        System.out.println("Web service stand-in at " + standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 8765));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object answer;
        synchronized (this) {
            answer = answer(path.substring(path.lastIndexOf('/') + 1), body.isEmpty() ? new LinkedHashMap<>() : Json.object(Json.parse(body)), exchange);
        }
        byte[] bytes = (answer == null ? "" : Json.write(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String endpoint, Map<String, Object> request, HttpExchange exchange) {
        switch (endpoint) {
            case "sy_app_login.php":
                return login(request, exchange);
            case "sy_app_signup.php":
                return signUp(request);
            case "app_forgot_password.php":
                return forgottenPassword(request);
            case "app_refer_a_friend.php":
            case "app_get_messages.php":
            case "pr_app_event.php":
            case "app_event_edit.php":
                break;
            default:
                return null;
        }
        Account account = findAccount(a -> a.id.equals(String.valueOf(request.get("pre_id"))));
        if (account == null || account.sessionId == null || !account.sessionId.equals(request.get("session_id"))) {
            return Map.of("loggedIn", false);
        }
        switch (endpoint) {
            case "app_refer_a_friend.php":
                log.println("Referral from " + account.email + ": " + request.get("first_name") + " " + request.get("last_name")
                        + ", location " + request.get("location") + ", " + request.get("speciality") + ", " + request.get("contact_number"));
                return Map.of("responseCode", "1");
            case "app_get_messages.php":
                if ("send".equals(request.get("mode"))) {
                    addMessage(account, (String) request.get("content"), "sent", System.currentTimeMillis());
                }
                return Map.of("responseCode", "1", "messageArray", thread(account));
            case "pr_app_event.php":
                List<Object> events = new ArrayList<>();
                for (Map.Entry<String, String> day : account.availability.entrySet()) {
                    events.add(Map.of("title", day.getValue(), "start", day.getKey()));
                }
                return events;
            default:
                for (Object added : Json.list(request.get("addArray"))) {
                    account.availability.put((String) Json.object(added).get("date"), (String) Json.object(added).get("title"));
                }
                for (Object deleted : Json.list(request.get("deleteArray"))) {
                    account.availability.remove((String) Json.object(deleted).get("date"));
                }
                return Map.of("responseCode", "1");
        }
    }

    private Object login(Map<String, Object> request, HttpExchange exchange) {
        Account account = findAccount(a -> a.email.equalsIgnoreCase(String.valueOf(request.get("pre_email"))));
        if (account == null) {
            return Map.of("responseCode", "3");
        }
        if (!account.active) {
            return Map.of("responseCode", "4");
        }
        if (!account.password.equals(request.get("pre_passwd"))) {
            return Map.of("responseCode", "2");
        }
        account.sessionId = randomText(16);
        exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + randomText(16) + "; path=/");
        Map<String, Object> loginData = new LinkedHashMap<>();
        loginData.put("id", account.id);
        loginData.put("firstname", account.firstName);
        loginData.put("surname", account.surname);
        loginData.put("email", account.email);
        loginData.put("session_id", account.sessionId);
        return Map.of("responseCode", "1", "loginData", loginData);
    }

    private Object signUp(Map<String, Object> request) {
        String employeeNumber = String.valueOf(request.get("pre_empno"));
        Map<String, Object> employee = null;
        for (Map<String, Object> candidate : employees) {
            if (candidate.get("employeeNumber").equals(employeeNumber)) {
                employee = candidate;
            }
        }
        if (employee == null) {
            return Map.of("responseCode", "3");
        }
        if (!employee.get("dateOfBirth").equals(request.get("pre_dob"))) {
            return Map.of("responseCode", "2");
        }
        Account existing = findAccount(a -> a.employeeNumber.equals(employeeNumber));
        if (existing != null) {
            return Map.of("responseCode", existing.active ? "5" : "4");
        }
        Account account = newAccount(employeeNumber, String.valueOf(request.get("pre_email")));
        account.active = true;
        newPassword(account);
        return Map.of("responseCode", "1");
    }

    private Object forgottenPassword(Map<String, Object> request) {
        Account account = findAccount(a -> a.email.equalsIgnoreCase(String.valueOf(request.get("emailAddress"))));
        if (account == null) {
            return Map.of("responseCode", "2");
        }
        newPassword(account);
        // A new password ends the session that the old one opened.
        account.sessionId = null;
        return Map.of("responseCode", "1");
    }

    private Account newAccount(String employeeNumber, String email) {
        Account account = new Account();
        account.id = String.valueOf(accounts.size() + 1);
        account.employeeNumber = employeeNumber;
        account.email = email;
        for (Map<String, Object> employee : employees) {
            if (employee.get("employeeNumber").equals(employeeNumber)) {
                account.firstName = (String) employee.get("firstName");
                account.surname = (String) employee.get("surname");
            }
        }
        accounts.add(account);
        return account;
    }

    private void newPassword(Account account) {
        account.password = randomText(8);
        log.println("Mail to " + account.email + ": your new password is " + account.password);
    }

    private Account findAccount(Predicate<Account> test) {
        for (Account account : accounts) {
            if (test.test(account)) {
                return account;
            }
        }
        return null;
    }

    private void addMessage(Account account, String content, String status, long time) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", String.valueOf(account.messages.size() + 1));
        message.put("content", content);
        message.put("status", status);
        message.put("time", time);
        account.messages.add(message);
    }

    /** The account's messages, oldest first, with the fields that the app reads. */
    private List<Object> thread(Account account) {
        List<Object> thread = new ArrayList<>();
        for (Map<String, Object> message : account.messages) {
            String content = (String) message.get("content");
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", message.get("id"));
            item.put("excerpt", content.length() > 40 ? content.substring(0, 40) + "..." : content);
            item.put("status", message.get("status"));
            item.put("ago", ago(System.currentTimeMillis() - (Long) message.get("time")));
            item.put("content", content);
            thread.add(item);
        }
        return thread;
    }

    static String ago(long millis) {
        long minutes = millis / 60000;
        if (minutes < 1) {
            return "just now";
        }
        if (minutes < 60) {
            return minutes + (minutes == 1 ? " minute ago" : " minutes ago");
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return hours + (hours == 1 ? " hour ago" : " hours ago");
        }
        long days = hours / 24;
        return days + (days == 1 ? " day ago" : " days ago");
    }

    private static String randomText(int length) {
        String letters = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(letters.charAt(RANDOM.nextInt(letters.length())));
        }
        return text.toString();
    }

    /** Just enough JSON for the app's requests and the stand-in's answers. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skipSpace();
            if (json.at != text.length()) {
                throw new IllegalArgumentException("JSON ends at " + json.at);
            }
            return value;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(Object value) {
            return value == null ? new LinkedHashMap<>() : (Map<String, Object>) value;
        }

        @SuppressWarnings("unchecked")
        static List<Object> list(Object value) {
            return value == null ? new ArrayList<>() : (List<Object>) value;
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        private Object value() {
            skipSpace();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                skipSpace();
                if (text.charAt(at) == '}') {
                    at++;
                    return map;
                }
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    map.put(key, value());
                    skipSpace();
                } while (text.charAt(at++) == ',');
                expectLast('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                skipSpace();
                if (text.charAt(at) == ']') {
                    at++;
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (text.charAt(at++) == ',');
                expectLast(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            return new BigDecimal(text.substring(start, at));
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            char c;
            while ((c = text.charAt(at++)) != '"') {
                if (c == '\\') {
                    c = text.charAt(at++);
                    switch (c) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                        default: out.append(c);
                    }
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }

        private void expect(char c) {
            if (text.charAt(at++) != c) {
                throw new IllegalArgumentException("JSON wants " + c + " at " + (at - 1));
            }
        }

        private void expectLast(char c) {
            if (text.charAt(at - 1) != c) {
                throw new IllegalArgumentException("JSON wants " + c + " at " + (at - 1));
            }
        }

        static String write(Object value) {
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(out.length() > 1 ? "," : "").append(write(entry.getKey())).append(':').append(write(entry.getValue()));
                }
                return out.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    out.append(out.length() > 1 ? "," : "").append(write(item));
                }
                return out.append(']').toString();
            }
            if (value instanceof String) {
                StringBuilder out = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        out.append('\\').append(c);
                    } else if (c < ' ') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
                return out.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}

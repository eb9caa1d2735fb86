/*
 * Stand-in for the app's PHP web service, which can't be had here: a small working replacement
 * on a loopback port, with the endpoints that WebService calls. Its state lives in memory and is
 * loaded at start from stubs/seed.json; every answer is worked out from that state. Mail that the
 * service would send (new passwords) is printed to the stand-in's log.
 *
 * Start it alone with org.json on the class path (the android-all jar that the build uses):
 *   java -cp ANDROID_ALL_JAR stubs/standin/WebServiceStandIn.java [port]   (default 8765)
 * and point the app at it with -Dmaydayhealthcare.baseUrl=http://127.0.0.1:PORT/
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceStandIn {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final List<JSONObject> employees = new ArrayList<>();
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

    public WebServiceStandIn(Path seedFile, PrintStream log) throws IOException, JSONException {
        this.log = log;
        JSONObject seed = new JSONObject(Files.readString(seedFile));
        JSONArray employeeList = seed.getJSONArray("employees");
        for (int i = 0; i < employeeList.length(); i++) {
            employees.add(employeeList.getJSONObject(i));
        }
        Calendar month = Calendar.getInstance(Locale.UK);
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        JSONArray accountList = seed.getJSONArray("accounts");
        for (int i = 0; i < accountList.length(); i++) {
            JSONObject fields = accountList.getJSONObject(i);
            Account account = newAccount(fields.getString("employeeNumber"), fields.getString("email"));
            account.password = fields.getString("password");
            account.active = fields.optBoolean("active");
            JSONArray messages = fields.optJSONArray("messages");
            for (int m = 0; messages != null && m < messages.length(); m++) {
                JSONObject seeded = messages.getJSONObject(m);
                addMessage(account, seeded.getString("content"), seeded.getString("status"), System.currentTimeMillis() - seeded.getLong("minutesAgo") * 60000);
            }
            // Seeded days are days of the current month, so that the calendar opens on them.
            JSONObject days = fields.optJSONObject("availabilityThisMonth");
            for (Iterator<String> day = days == null ? Collections.emptyIterator() : days.keys(); day.hasNext(); ) {
                String dayOfMonth = day.next();
                month.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayOfMonth));
                account.availability.put(dayFormat.format(month.getTime()), days.getString(dayOfMonth));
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

    public static void main(String[] args) throws IOException, JSONException {
        WebServiceStandIn standIn = new WebServiceStandIn(Path.of("stubs/seed.json"), System.out);
        System.out.println("Web service stand-in at " + standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 8765));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object answer;
        try {
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            synchronized (this) {
                answer = answer(path.substring(path.lastIndexOf('/') + 1), request, exchange);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = (answer == null ? "" : JSONObject.wrap(answer).toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String endpoint, JSONObject request, HttpExchange exchange) {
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
        Account account = findAccount(a -> a.id.equals(request.optString("pre_id")));
        if (account == null || account.sessionId == null || !account.sessionId.equals(request.opt("session_id"))) {
            return Map.of("loggedIn", false);
        }
        switch (endpoint) {
            case "app_refer_a_friend.php":
                log.println("Referral from " + account.email + ": " + request.opt("first_name") + " " + request.opt("last_name")
                        + ", location " + request.opt("location") + ", " + request.opt("speciality") + ", " + request.opt("contact_number"));
                return Map.of("responseCode", "1");
            case "app_get_messages.php":
                if ("send".equals(request.opt("mode"))) {
                    addMessage(account, request.optString("content"), "sent", System.currentTimeMillis());
                }
                return Map.of("responseCode", "1", "messageArray", thread(account));
            case "pr_app_event.php":
                List<Object> events = new ArrayList<>();
                for (Map.Entry<String, String> day : account.availability.entrySet()) {
                    events.add(Map.of("title", day.getValue(), "start", day.getKey()));
                }
                return events;
            default:
                JSONArray added = request.optJSONArray("addArray");
                for (int i = 0; added != null && i < added.length(); i++) {
                    account.availability.put(added.optJSONObject(i).optString("date"), added.optJSONObject(i).optString("title"));
                }
                JSONArray deleted = request.optJSONArray("deleteArray");
                for (int i = 0; deleted != null && i < deleted.length(); i++) {
                    account.availability.remove(deleted.optJSONObject(i).optString("date"));
                }
                return Map.of("responseCode", "1");
        }
    }

    private Object login(JSONObject request, HttpExchange exchange) {
        Account account = findAccount(a -> a.email.equalsIgnoreCase(request.optString("pre_email")));
        if (account == null) {
            return Map.of("responseCode", "3");
        }
        if (!account.active) {
            return Map.of("responseCode", "4");
        }
        if (!account.password.equals(request.opt("pre_passwd"))) {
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

    private Object signUp(JSONObject request) {
        String employeeNumber = request.optString("pre_empno");
        JSONObject employee = null;
        for (JSONObject candidate : employees) {
            if (candidate.optString("employeeNumber").equals(employeeNumber)) {
                employee = candidate;
            }
        }
        if (employee == null) {
            return Map.of("responseCode", "3");
        }
        if (!employee.optString("dateOfBirth").equals(request.opt("pre_dob"))) {
            return Map.of("responseCode", "2");
        }
        Account existing = findAccount(a -> a.employeeNumber.equals(employeeNumber));
        if (existing != null) {
            return Map.of("responseCode", existing.active ? "5" : "4");
        }
        Account account = newAccount(employeeNumber, request.optString("pre_email"));
        account.active = true;
        newPassword(account);
        return Map.of("responseCode", "1");
    }

    private Object forgottenPassword(JSONObject request) {
        Account account = findAccount(a -> a.email.equalsIgnoreCase(request.optString("emailAddress")));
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
        for (JSONObject employee : employees) {
            if (employee.optString("employeeNumber").equals(employeeNumber)) {
                account.firstName = employee.optString("firstName");
                account.surname = employee.optString("surname");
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
}

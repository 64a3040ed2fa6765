/*
 * Stand-in for the servers the app talks to, which cannot be reached from here: the account
 * service (ws.remote-service.example), the vehicle list service and its pictures
 * (vehicle-list.example) and the weather service (api.openweathermap.org). It listens on
 * 127.0.0.1 at the port of the JVM's http.proxyPort setting, so the app's own URLs reach it as
 * their HTTP proxy, and it routes each request by its host. The account service answers over
 * HTTPS only, through a tunnel at the port of the https.proxyPort setting, with a certificate
 * made for its host at start that the JVM's HTTPS connections trust. Accounts live in memory; the
 * vehicle list and the weather come from stubs/data.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares one HTTP server and one HTTPS server across sandboxes through the system properties,
 * while accounts and lastAccountId stay static in each loaded copy. handle reads the whole request
 * body before it dispatches by host and then by path, and send ends every exchange, sending no
 * body for a 204 or an empty reply.
 */
public class WebServicesStandIn {

    /** An account of the account service. */
    public static class Account {
        public String accountId, email, password, temporaryPassword, firstName, lastName, phone;
    }

    public static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private static int lastAccountId = 0xA10000;

    /**
     * Starts the stand-in once for the JVM, kept in the system properties, and routes it to this
     * class: each Robolectric sandbox (one per graphics mode) loads its own copy with its own
     * accounts.
     */
    public static synchronized void start() throws IOException {
        HttpServer server = (HttpServer) System.getProperties().get(HttpServer.class.getName());
        HttpsServer secure = (HttpsServer) System.getProperties().get(HttpsServer.class.getName());
        if (server == null) {
            int port = Integer.parseInt(System.getProperty("http.proxyPort", "18080"));
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.start();
            System.getProperties().put(HttpServer.class.getName(), server);
            secure = startSecure();
            System.getProperties().put(HttpsServer.class.getName(), secure);
        } else {
            server.removeContext("/");
            secure.removeContext("/");
        }
        server.createContext("/", WebServicesStandIn::handle);
        secure.createContext("/", WebServicesStandIn::handle);
    }

    /** The HTTPS server, its certificate, the JVM's trust in it, and the tunnel that leads to it. */
    private static HttpsServer startSecure() throws IOException {
        try {
            File store = File.createTempFile("standin", ".p12");
            store.delete();
            store.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=ws.remote-service.example", "-ext", "SAN=dns:ws.remote-service.example",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make the certificate");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, "standin".toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keys, "standin".toCharArray());
            SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
            serverContext.init(keyManagers.getKeyManagers(), null, null);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trustManagers.init(keys);
            SSLContext clientContext = SSLContext.getInstance("TLS", "SunJSSE");
            clientContext.init(null, trustManagers.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

            HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(serverContext));
            secure.start();
            int target = secure.getAddress().getPort();
            ServerSocket tunnel = new ServerSocket(Integer.parseInt(System.getProperty("https.proxyPort", "18443")), 50, InetAddress.getByName("127.0.0.1"));
            Thread accepting = new Thread(() -> {
                while (true) {
                    try {
                        Socket client = tunnel.accept();
                        new Thread(() -> connect(client, target)).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            accepting.setDaemon(true);
            accepting.start();
            return secure;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Answers a CONNECT request, then carries the bytes both ways between the app and the HTTPS server. */
    private static void connect(Socket client, int target) {
        try (Socket server = new Socket("127.0.0.1", target)) {
            InputStream fromClient = client.getInputStream();
            // The request head ends with an empty line.
            int last = 0;
            while (last != 0x0D0A0D0A) {
                int next = fromClient.read();
                if (next < 0) {
                    return;
                }
                last = (last << 8) | next;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread upstream = new Thread(() -> {
                try {
                    fromClient.transferTo(server.getOutputStream());
                    server.shutdownOutput();
                } catch (IOException e) {
                    // The other direction ends the tunnel.
                }
            });
            upstream.setDaemon(true);
            upstream.start();
            server.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException e) {
            // A connection the app dropped.
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    public static synchronized Account addAccount(String email, String password, String firstName, String lastName, String phone) {
        Account account = new Account();
        account.accountId = String.format("%06x", ++lastAccountId);
        account.email = email;
        account.password = password;
        account.firstName = firstName;
        account.lastName = lastName;
        account.phone = phone;
        accounts.put(email, account);
        return account;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("ws.remote-service.example".equals(host)) {
                if (exchange instanceof HttpsExchange) {
                    account(exchange, uri.getPath(), body);
                } else {
                    send(exchange, 403, "");
                }
            } else if ("vehicle-list.example".equals(host)) {
                vehicleList(exchange, uri.getPath(), body);
            } else if ("api.openweathermap.org".equals(host)) {
                weather(exchange, uri.getQuery());
            } else {
                send(exchange, 502, "");
            }
        } catch (JSONException e) {
            send(exchange, 400, "");
        }
    }

    private static Account authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getMimeDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        Account account = accounts.get(credentials[0]);
        boolean valid = account != null && credentials.length == 2
                && (credentials[1].equals(account.password) || credentials[1].equals(account.temporaryPassword));
        return valid ? account : null;
    }

    private static String decode(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static void account(HttpExchange exchange, String path, String body) throws IOException, JSONException {
        switch (path) {
            case "/account/create": {
                JSONObject json = new JSONObject(body);
                String email = json.optString("Email");
                if (email.isEmpty() || json.optString("Password").isEmpty()) {
                    send(exchange, 400, "");
                } else if (accounts.containsKey(email)) {
                    send(exchange, 409, "");
                } else {
                    addAccount(email, json.getString("Password"), json.optString("FirstName"), json.optString("LastName"), json.optString("Phone"));
                    send(exchange, 201, "{}");
                }
                return;
            }
            case "/account/temporary-password": {
                Account account = accounts.get(new JSONObject(body).optString("Email"));
                if (account == null) {
                    send(exchange, 404, "");
                } else {
                    account.temporaryPassword = Long.toHexString(Double.doubleToLongBits(Math.random()));
                    send(exchange, 200, "{}");
                }
                return;
            }
            default:
                break;
        }
        Account account = authorized(exchange);
        if (account == null) {
            send(exchange, 401, "");
            return;
        }
        switch (path) {
            case "/account/login":
                send(exchange, 200, "true");
                break;
            case "/account/user":
                send(exchange, 200, new JSONObject().put("AccountId", account.accountId).put("Email", account.email)
                        .put("FirstName", account.firstName).put("LastName", account.lastName).put("Phone", account.phone).toString());
                break;
            case "/account/password": {
                JSONObject json = new JSONObject(body);
                if (!decode(json.getString("OldPassword")).equals(account.password) && !decode(json.getString("OldPassword")).equals(account.temporaryPassword)) {
                    send(exchange, 401, "");
                } else {
                    account.password = decode(json.getString("NewPassword"));
                    account.temporaryPassword = null;
                    send(exchange, 204, "");
                }
                break;
            }
            case "/account/update": {
                JSONObject json = new JSONObject(body);
                account.firstName = json.optString("FirstName");
                account.lastName = json.optString("LastName");
                account.phone = json.optString("Phone");
                send(exchange, 204, "");
                break;
            }
            default:
                send(exchange, 404, "");
        }
    }

    private static JSONObject data(String name) throws IOException, JSONException {
        try (InputStream in = WebServicesStandIn.class.getClassLoader().getResourceAsStream("stubs/" + name)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void vehicleList(HttpExchange exchange, String path, String body) throws IOException, JSONException {
        String base = "/VehicleListService.svc/";
        JSONArray makes = data("vehicles.json").getJSONArray("makes");
        JSONArray answer = new JSONArray();
        if (path.startsWith("/images/")) {
            image(exchange, makes, path.substring("/images/".length()));
            return;
        }
        if (!path.startsWith(base)) {
            send(exchange, 404, "");
            return;
        }
        String query = path.substring(base.length());
        JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        String year = query.startsWith("makes/") ? query.substring("makes/".length()) : request.optString("Year");
        for (int m = 0; m < makes.length(); m++) {
            JSONObject make = makes.getJSONObject(m);
            if (!make.getJSONArray("Years").toString().contains("\"" + year + "\"")) {
                continue;
            }
            if (query.startsWith("makes/")) {
                answer.put(new JSONObject().put("Make", make.getString("Make")).put("Year", year));
                continue;
            }
            if (!make.getString("Make").equals(request.optString("Make"))) {
                continue;
            }
            JSONArray models = make.getJSONArray("Models");
            for (int n = 0; n < models.length(); n++) {
                JSONObject model = models.getJSONObject(n);
                JSONObject entry = new JSONObject().put("Make", make.getString("Make")).put("Year", year).put("Model", model.getString("Model"));
                if (query.equals("models")) {
                    answer.put(entry);
                } else if (model.getString("Model").equals(request.optString("Model"))) {
                    JSONArray trims = model.getJSONArray("Trims");
                    for (int t = 0; t < trims.length(); t++) {
                        JSONObject trim = trims.getJSONObject(t);
                        if (query.equals("trims")) {
                            answer.put(new JSONObject(entry.toString()).put("Trim", trim.getString("Trim")).put("VehicleId", trim.getString("VehicleId")));
                        } else if (trim.getString("VehicleId").equals(request.optString("VehicleId"))) {
                            JSONArray colors = trim.getJSONArray("Colors");
                            for (int c = 0; c < colors.length(); c++) {
                                JSONObject color = colors.getJSONObject(c);
                                answer.put(new JSONObject().put("Color", color.getString("Color")).put("ImageName", color.getString("ImageName"))
                                        .put("ImageUrl", "http://vehicle-list.example/images/" + color.getString("Image")));
                            }
                        }
                    }
                }
            }
        }
        send(exchange, 200, answer.toString());
    }

    /** A picture of the vehicle in its colour: 640x480, as large as the app's crop needs. */
    private static void image(HttpExchange exchange, JSONArray makes, String file) throws IOException, JSONException {
        String json = makes.toString();
        int at = json.indexOf("\"" + file + "\"");
        if (at < 0) {
            send(exchange, 404, "");
            return;
        }
        int colorAt = json.lastIndexOf("\"Color\":\"", at) + "\"Color\":\"".length();
        BufferedImage picture = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = picture.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 640, 480);
        graphics.setColor(Color.decode(json.substring(colorAt, colorAt + 7)));
        graphics.fillRoundRect(60, 160, 520, 180, 60, 60);
        graphics.fillOval(150, 90, 340, 160);
        graphics.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(picture, file.endsWith(".png") ? "png" : "jpg", bytes);
        exchange.getResponseHeaders().set("Content-Type", file.endsWith(".png") ? "image/png" : "image/jpeg");
        exchange.sendResponseHeaders(200, bytes.size());
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes.toByteArray());
        }
    }

    /** The temperature, in kelvin, of the place of the data file nearest to lat and lon. */
    private static void weather(HttpExchange exchange, String query) throws IOException, JSONException {
        double lat = 0, lon = 0;
        for (String parameter : query.split("&")) {
            String[] pair = parameter.split("=", 2);
            if (pair[0].equals("lat")) {
                lat = Double.parseDouble(pair[1]);
            } else if (pair[0].equals("lon")) {
                lon = Double.parseDouble(pair[1]);
            }
        }
        JSONArray places = data("weather.json").getJSONArray("places");
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            double distance = Math.pow(place.getDouble("lat") - lat, 2) + Math.pow(place.getDouble("lon") - lon, 2);
            if (distance < best) {
                best = distance;
                nearest = place;
            }
        }
        send(exchange, 200, new JSONObject().put("main", new JSONObject().put("temp", nearest.getDouble("temp"))).toString());
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, code == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

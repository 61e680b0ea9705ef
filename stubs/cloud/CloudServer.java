package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud server that the app uploads eGO packets and log files to; the real one
 * can't be had here. It serves, over HTTPS on the loopback only, the two production endpoints the
 * app calls, under "/papi/cloudlink/": data/upload takes a JSON body (user, pass,
 * filename, packet, ...) and file/upload_data a multipart form (user, pass, ..., filedata). What
 * it receives is stored under storeDir/user/filename. It answers {"success": true} only when user
 * and pass match one of the accounts it was given and something was stored, else
 * {"success": false}.
 *
 * Run, with org.json (from android-all) on the class path:
 * java -cp ANDROID_ALL.jar stubs/cloud/CloudServer.java STORE_DIR KEYSTORE.p12 STOREPASS USER=PASS [USER=PASS ...]
 */
public class CloudServer {
    private final File storeDir;
    private final Map<String, String> accounts;
    private HttpsServer server;

    public CloudServer(File storeDir, Map<String, String> accounts) {
        this.storeDir = storeDir;
        this.accounts = accounts;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> accounts = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            String[] account = args[i].split("=", 2);
            accounts.put(account[0], account[1]);
        }
        new CloudServer(new File(args[0]), accounts).start(443, new File(args[1]), args[2]);
    }

    /** Starts HTTPS, with the key in keyStore (PKCS12), on httpsPort. */
    public void start(int httpsPort, File keyStore, String storePass) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, storePass.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, storePass.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> fields;
        Map<String, byte[]> files = new HashMap<>();
        if (path.equals("/papi/cloudlink/data/upload")) {
            fields = parseJsonObject(new String(body, StandardCharsets.UTF_8));
            if (fields.get("filename") != null && fields.get("packet") != null) {
                files.put(fields.get("filename"), fields.get("packet").getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.equals("/papi/cloudlink/file/upload_data")) {
            fields = parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body, files);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        String user = fields.get("user");
        boolean success = user != null && fields.get("pass") != null
                && fields.get("pass").equals(accounts.get(user)) && !files.isEmpty();
        if (success) {
            File folder = new File(storeDir, new File(user).getName());
            folder.mkdirs();
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                Files.write(new File(folder, new File(file.getKey()).getName()).toPath(), file.getValue());
            }
        }
        byte[] answer = ("{\"success\": " + success + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Reads a flat JSON object into its fields, each value as text, or null for a JSON null. */
    static Map<String, String> parseJsonObject(String text) throws IOException {
        Map<String, String> fields = new HashMap<>();
        try {
            JSONObject json = new JSONObject(text);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fields.put(key, json.isNull(key) ? null : json.get(key).toString());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return fields;
    }

    /** Reads a multipart/form-data body: plain parts into the result, file parts into files. */
    static Map<String, String> parseMultipart(String contentType, byte[] body, Map<String, byte[]> files) {
        Map<String, String> fields = new HashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) {
            return fields;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 keeps one char a byte, so a part's bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headersEnd);
            String content = part.substring(headersEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = headerParameter(headers, "name");
            String filename = headerParameter(headers, "filename");
            if (filename != null) {
                files.put(filename, content.getBytes(StandardCharsets.ISO_8859_1));
            } else if (name != null) {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String headerParameter(String headers, String parameter) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("[; ]" + parameter + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }
}

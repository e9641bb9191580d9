// Stand-in for the studio's servers (every *.example host the code names, and the fixed LAN address that
// AppInitializeConfig.getAnalyticsURL falls back to). A game's server is not rebuilt here: each request that the
// code opens with URL.openConnection() (http or https; libGDX's Gdx.net as well) to one of those hosts is answered
// inside the JVM, no socket, from a folder of reply files: the body of the reply is the file <folder>/<host>/<path>
// (the query is ignored, a path ending in "/" reads <path>index), whatever the method and fields; no file: 404.
// Every request is kept (method, URL, fields, multipart files, bytes) and printed as one line
// "server: METHOD url [field names] -> status (n bytes)". Other hosts go to the network as before.
package servers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;

public final class StudioServer {
    /**
     * URL's handler factory can be set once per JVM, while Robolectric loads this class again in each sandbox: the
     * factory set first asks the server installed last, which it finds under this key of the system properties.
     */
    private static final String KEY = "servers.StudioServer";
    private static final String FIXED_ADDRESS = "192.168.1.251";

    private static volatile File replies;
    private static final List<Request> requests = new ArrayList<>();

    private StudioServer() {
    }

    /** From now on the studio's hosts are answered from that folder (null: every request 404); the kept requests are cleared. */
    public static void install(File repliesFolder) {
        replies = repliesFolder;
        synchronized (requests) {
            requests.clear();
        }
        Properties properties = System.getProperties();
        synchronized (properties) {
            boolean factorySet = properties.containsKey(KEY);
            properties.put(KEY, (Function<URL, URLConnection>) StudioServer::open);
            if (!factorySet) URL.setURLStreamHandlerFactory(new Handlers());
        }
    }

    /** install() with the folder that -Dserver.replies names (absent: every request 404). */
    public static void installFromProperty() {
        String folder = System.getProperty("server.replies");
        install(folder == null ? null : new File(folder));
    }

    /** The requests answered since install, oldest first. */
    public static List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** A connection answered here, or null for a host that is not the studio's. */
    private static URLConnection open(URL url) {
        String host = url.getHost();
        if (!host.endsWith(".example") && !host.equals(FIXED_ADDRESS)) return null;
        return new Connection(url, replies);
    }

    /** One request as the server saw it. */
    public static final class Request {
        public final String method;
        public final String url;
        /** Query, form fields and multipart text parts; a multipart file part gives its file name. */
        public final Map<String, String> fields;
        /** Multipart file parts by part name. */
        public final Map<String, byte[]> files;
        public final byte[] body;
        public final int status;

        Request(String method, String url, Map<String, String> fields, Map<String, byte[]> files, byte[] body, int status) {
            this.method = method;
            this.url = url;
            this.fields = fields;
            this.files = files;
            this.body = body;
            this.status = status;
        }
    }

    /** The JVM's handlers for http and https: the studio's hosts here, others through the JDK's own handlers. */
    private static final class Handlers implements URLStreamHandlerFactory {
        // Made before the factory is set, so they keep the JDK's handlers; a URL made in their context shares them.
        private final URL http;
        private final URL https;

        Handlers() {
            try {
                http = new URL("http://localhost/");
                https = new URL("https://localhost/");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public URLStreamHandler createURLStreamHandler(final String protocol) {
            if (!protocol.equals("http") && !protocol.equals("https")) return null;
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return openConnection(url, null);
                }

                @Override
                @SuppressWarnings("unchecked")
                protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                    URLConnection studio = ((Function<URL, URLConnection>) System.getProperties().get(KEY)).apply(url);
                    if (studio != null) return studio;
                    URL jdk = new URL(protocol.equals("https") ? https : http, url.toString());
                    return proxy == null ? jdk.openConnection() : jdk.openConnection(proxy);
                }

                @Override
                protected int getDefaultPort() {
                    return protocol.equals("https") ? 443 : 80;
                }
            };
        }
    }

    /** A connection answered from the replies folder when its reply is first asked for. */
    private static final class Connection extends HttpsURLConnection {
        private final File folder;
        private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        private byte[] reply;

        Connection(URL url, File folder) {
            super(url);
            this.folder = folder;
        }

        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public OutputStream getOutputStream() {
            // As the JDK's connection does, a GET with a body is sent as a POST.
            if (method.equals("GET")) method = "POST";
            return sent;
        }

        @Override
        public int getResponseCode() throws IOException {
            answer();
            return responseCode;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            answer();
            if (responseCode >= 400) throw new FileNotFoundException(url.toString());
            return new ByteArrayInputStream(reply);
        }

        @Override
        public InputStream getErrorStream() {
            try {
                answer();
            } catch (IOException e) {
                return null;
            }
            return responseCode >= 400 ? new ByteArrayInputStream(reply) : null;
        }

        @Override
        public String getHeaderField(String name) {
            try {
                answer();
            } catch (IOException e) {
                return null;
            }
            return "content-length".equalsIgnoreCase(name) ? String.valueOf(reply.length) : null;
        }

        private synchronized void answer() throws IOException {
            if (reply != null) return;
            String path = url.getPath().isEmpty() ? "/" : url.getPath();
            if (path.endsWith("/")) path += "index";
            File file = folder == null ? null : new File(folder, url.getHost() + path);
            if (file != null && file.isFile()) {
                responseCode = HTTP_OK;
                reply = Files.readAllBytes(file.toPath());
            } else {
                responseCode = HTTP_NOT_FOUND;
                reply = "Not Found".getBytes(StandardCharsets.UTF_8);
            }
            byte[] body = sent.toByteArray();
            Map<String, String> fields = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            if (url.getQuery() != null) readForm(url.getQuery(), fields);
            String type = getRequestProperty("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                readMultipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()), fields, files);
            } else {
                readForm(new String(body, StandardCharsets.UTF_8), fields);
            }
            synchronized (requests) {
                requests.add(new Request(method, url.toString(), fields, files, body, responseCode));
            }
            System.out.println("server: " + method + " " + url + " " + fields.keySet() + " -> " + responseCode + " (" + reply.length + " bytes)");
        }

        /** "a=1&b=x+y" (URL-encoded pairs; empty pieces skipped). */
        private static void readForm(String form, Map<String, String> fields) {
            for (String pair : form.split("&")) {
                if (pair.isEmpty()) continue;
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        /** Parts between "--boundary" lines, each with its headers, a blank line and its content. */
        private static void readMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
            // ISO-8859-1 keeps one char a byte, so positions in the text are positions in the body.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary;
            int start = text.indexOf(delimiter);
            while (start >= 0) {
                int headersStart = start + delimiter.length() + 2;
                int next = text.indexOf("\r\n" + delimiter, headersStart);
                int headersEnd = text.indexOf("\r\n\r\n", headersStart);
                if (next < 0 || headersEnd < 0 || headersEnd > next) break;
                String headers = text.substring(headersStart, headersEnd);
                String name = attribute(headers, "name");
                String fileName = attribute(headers, "filename");
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
                if (fileName != null) {
                    files.put(name, content);
                    fields.put(name, fileName);
                } else {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
                start = next + 2;
            }
        }

        private static String attribute(String headers, String name) {
            String marker = " " + name + "=\"";
            int at = headers.indexOf(marker);
            if (at < 0) return null;
            int from = at + marker.length();
            return headers.substring(from, headers.indexOf('"', from));
        }

        @Override
        public String getCipherSuite() {
            return null;
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return null;
        }

        @Override
        public Certificate[] getServerCertificates() {
            return null;
        }
    }
}

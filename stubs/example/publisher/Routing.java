// Part of the publisher-server stand-in: sends the code's http and https URLs on .example hosts to
// the local PublisherServer (same path and query), and every other URL on as Java would. A
// URLStreamHandlerFactory can be set once per JVM, while Robolectric loads each test class's code
// in its own class loader, so the factory finds the current server's port in a system property.
package example.publisher;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Routing {
    private static final String PORT_PROPERTY = "example.publisher.port";

    static synchronized void install(int port) {
        boolean installed = System.getProperty(PORT_PROPERTY) != null;
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        if (installed) {
            return;
        }
        try {
            // Java's own handlers, taken before the factory replaces them
            final URL http = new URL("http://127.0.0.1/");
            final URL https = new URL("https://127.0.0.1/");
            URL.setURLStreamHandlerFactory(protocol -> {
                if (!protocol.equals("http") && !protocol.equals("https")) {
                    return null;
                }
                final URL base = protocol.equals("http") ? http : https;
                return new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        if (u.getHost().endsWith(".example")) {
                            return new URL(http, "http://127.0.0.1:" + System.getProperty(PORT_PROPERTY)
                                    + u.getFile()).openConnection();
                        }
                        return new URL(base, u.toString()).openConnection();
                    }
                };
            });
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }
}

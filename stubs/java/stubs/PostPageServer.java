/*
 * Stand-in for Instagram's post pages, which can't be reached from here. It serves HTTPS on the
 * loopback address only (the app turns http into https), on the port in the system property
 * standin.port (0, the default, takes a free one). Each folder under the posts folder is one post:
 * for https://<loopback>:<port>/instagram/p/<folder>/ it builds a page whose og:image, og:video
 * and og:description come from the folder's picture (.jpg, .png), video (.mp4) and text (.txt),
 * and it serves those files under /files/<folder>/. An unknown post or file gets a 404.
 */
package stubs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * Answers each request from the posts folder as it is at that moment, so posts added after start
 * are served too. It signs with a certificate it makes itself, which HTTPS clients reject until
 * trustOnThisDevice installs it as this JVM's default, so call that before the app's first HTTPS
 * connection. Meta tags follow the order listFiles returns, which is not guaranteed. Call close to
 * stop the server.
 */
public class PostPageServer implements Closeable {
    private final MockWebServer server = new MockWebServer();
    private final HeldCertificate certificate;
    private final File posts;
    private final String base;

    public PostPageServer(File posts) throws IOException {
        this.posts = posts;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        certificate = new HeldCertificate.Builder().addSubjectAlternativeName(loopback.getHostAddress()).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return respond(request.getUrl().encodedPath());
            }
        });
        server.start(loopback, Integer.getInteger("standin.port", 0));
        base = "https://" + loopback.getHostAddress() + ":" + server.getPort();
    }

    /** Makes this JVM's HTTPS trust this server's certificate, as a device trusts a CA's. */
    public void trustOnThisDevice() {
        SSLContext context = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build().sslContext();
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    public String postLink(String post) {
        return base + "/instagram/p/" + post + "/";
    }

    private MockResponse respond(String path) {
        String[] parts = path.split("/");
        try {
            if (parts.length == 4 && path.startsWith("/instagram/p/") && new File(posts, parts[3]).isDirectory()) {
                return new MockResponse.Builder().setHeader("Content-Type", "text/html; charset=utf-8").body(page(parts[3])).build();
            }
            File file = parts.length == 4 && parts[1].equals("files") ? new File(new File(posts, parts[2]), parts[3]) : null;
            if (file != null && file.isFile()) {
                return new MockResponse.Builder().body(new Buffer().write(Files.readAllBytes(file.toPath()))).build();
            }
        } catch (IOException e) {
            return new MockResponse.Builder().code(500).body(e.toString()).build();
        }
        return new MockResponse.Builder().code(404).body("no such post").build();
    }

    private String page(String post) throws IOException {
        StringBuilder meta = new StringBuilder();
        for (File file : new File(posts, post).listFiles()) {
            String name = file.getName();
            String url = base + "/files/" + post + "/" + name;
            if (name.endsWith(".jpg") || name.endsWith(".png")) {
                meta.append(tag("og:image", url));
            } else if (name.endsWith(".mp4")) {
                meta.append(tag("og:video", url));
            } else if (name.endsWith(".txt")) {
                meta.append(tag("og:description", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim()));
            }
        }
        return "<!DOCTYPE html><html><head><title>" + post + "</title>" + meta + "</head><body></body></html>";
    }

    private static String tag(String property, String content) {
        content = content.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        return "<meta property=\"" + property + "\" content=\"" + content + "\">";
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}

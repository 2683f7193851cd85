package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's update server: answers checkversion.aspx?id=... with the version and the
 * size of the release file it is started with (the version from the file's name, the size from
 * its length).
 * Run: java -cp target/test-classes stubs.UpdateServer PORT RELEASE_FILE
 */
public class UpdateServer {

    public static HttpServer start(int port, File release) throws IOException {
        Matcher version = Pattern.compile("(\\d+(?:\\.\\d+)+)").matcher(release.getName());
        if (!version.find()) throw new IllegalArgumentException("no version in " + release.getName());
        String answer = "<version>" + version.group(1) + "</version><size>" + release.length() + "</size>";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/checkversion.aspx", exchange -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("update server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}

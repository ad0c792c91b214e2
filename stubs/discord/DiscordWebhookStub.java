// Stand-in for Discord's webhook endpoint: answers every POST with 204 and prints its body on one line.
// Run as: java stubs/discord/DiscordWebhookStub.java PORT
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class DiscordWebhookStub {
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            boolean post = exchange.getRequestMethod().equals("POST");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (post) System.out.println(body.replace("\r", "").replace("\n", " "));
            exchange.sendResponseHeaders(post ? 204 : 405, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Discord stand-in listening on http://localhost:" + args[0] + "/");
    }
}

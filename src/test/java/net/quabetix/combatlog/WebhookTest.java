/*
 * Uses a local JDK HttpServer as the webhook receiver and checks the Content-Type and JSON body of
 * each post, in the order sent. Only events named in discord.send-events may arrive. A final short
 * poll that must come back empty shows that no further post was made.
 */
package net.quabetix.combatlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

/** Listed events are posted to the Discord webhook, others are not. */
class WebhookTest extends PluginTest {

    @Test
    void listedEventIsPostedAndUnlistedIsNot() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back below for the URL.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        receiver.createContext("/", exchange -> {
            received.add(exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // 204 with length -1 answers without a body, so the client logs no warning.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
        try {
            plugin.getConfig().set("discord.enabled", true);
            plugin.getConfig().set("discord.send-events", List.of("tag-start", "command-blocked", "reload"));
            // configure reloads after setting the URL, so the first post is the reload event
            // itself, sent by CONSOLE.
            configure("discord.webhook-url", "http://localhost:" + receiver.getAddress().getPort() + "/hook");
            assertEquals("application/json {\"content\": \"[reload] Config reloaded by CONSOLE\"}", received.poll(5, TimeUnit.SECONDS));
            aliceHitsBob();
            assertEquals("application/json {\"content\": \"[tag-start] Combat gestartet: Alice, Bob\"}", received.poll(5, TimeUnit.SECONDS));
            // Hits between players already in combat, or from a bypassing player, start nothing.
            server.join("Carol");
            server.console("perm Carol combatlog.bypass");
            server.hit("Alice", "Bob");
            server.hit("Carol", "Bob");
            // Bob is tagged, so /spawn is blocked; this is the last expected post.
            server.playerCommand("Bob", "/spawn");
            assertEquals("application/json {\"content\": \"[command-blocked] Bob blockiert: /spawn\"}", received.poll(5, TimeUnit.SECONDS));
            assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            receiver.stop(0);
        }
    }
}

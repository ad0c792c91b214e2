/*
 * Posts one-line event messages as JSON to a Discord webhook whose URL comes from the plugin
 * config. The constructor calls reload, so url is read before the first send, and a later reload
 * call picks up a changed URL. sendSimple builds the body by hand with escape and posts it through
 * one shared HttpClient without waiting for the answer. Every failure ends as a log warning.
 */
package net.quabetix.combatlog.webhook;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import net.quabetix.combatlog.CombatLog;

/**
 * Posts events to the Discord webhook in discord.webhook-url. Callers check discord.enabled and
 * discord.send-events; an empty URL sends nothing.
 */
public class WebhookClient {
    private final CombatLog plugin;
    private final HttpClient http = HttpClient.newHttpClient();
    private String url;

    public WebhookClient(CombatLog plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // The empty-string default keeps url non-null when the key is absent, so the isBlank check
        // in sendSimple never meets null.
        url = plugin.getConfig().getString("discord.webhook-url", "");
    }

    /**
     * Sent off the server thread; a failure is only logged and never reaches the caller.
     */
    public void sendSimple(String event, String message) {
        if (url.isBlank()) return;
        // For event reload and message say "hi" the body is {"content": "[reload] say \"hi\""}.
        String body = "{\"content\": \"" + escape("[" + event + "] " + message) + "\"}";
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
            http.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, error) -> {
                if (error != null) {
                    plugin.getLogger().warning("Discord-Webhook fehlgeschlagen: " + error);
                } else if (response.statusCode() / 100 != 2) {
                    // Integer division keeps only the status class. So 204 gives 2 and stays
                    // silent, while 404 gives 4 and is logged here.
                    plugin.getLogger().warning("Discord-Webhook antwortete mit HTTP " + response.statusCode());
                }
            });
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().warning("Discord-Webhook-URL ungültig: " + ex.getMessage());
        }
    }

    // JSON string escaping: quotes, backslashes and control characters
    private static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }
}

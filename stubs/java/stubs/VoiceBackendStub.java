/*
 * Stand-in for the voice assistant backend that FloatingVoiceService posts to
 * (https://campus-app.example/api/voice-assistant/parse-intent). It answers each parse-intent
 * request from what it is sent: the transcript is the speech_text received, the reply is made from
 * that text, and "open <name>" asks the app to navigate to /<name>. Recorded audio can't be
 * transcribed here, so its reply says how many bytes of which type arrived. No audio_base64 is sent
 * back, so the app speaks the reply with its own text-to-speech.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VoiceBackendStub {

    public static final String HOST = "campus-app.example";
    private static final Pattern OPEN_PAGE = Pattern.compile("(?i)\\bopen\\s+([a-z0-9-]+)");
    private static HttpsServer sServer;
    private static volatile JSONObject sLastRequest;

    private VoiceBackendStub() {
    }

    public static synchronized void start() throws Exception {
        if (sServer == null) {
            sServer = StubServer.start(HOST, "/api/voice-assistant/parse-intent", VoiceBackendStub::handle);
        }
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    /** The last request body received, as a mock server keeps it for the tests to read. */
    public static JSONObject lastRequest() {
        return sLastRequest;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            JSONObject reply = new JSONObject();
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            sLastRequest = request;
            String text = request.optString("speech_text", "").trim();
            String audio = request.optString("audio_base64", "");
            if (!text.isEmpty()) {
                reply.put("transcript", text);
                Matcher open = OPEN_PAGE.matcher(text);
                if (open.find()) {
                    String page = open.group(1).toLowerCase(Locale.ROOT);
                    reply.put("action", "NAVIGATE_PAGE");
                    reply.put("page_url", "/" + page);
                    reply.put("speech_reply", "Opening " + page + ".");
                } else {
                    reply.put("action", "NONE");
                    reply.put("speech_reply", "You asked: " + text);
                }
            } else if (!audio.isEmpty()) {
                int bytes = Base64.getDecoder().decode(audio.substring(audio.indexOf(',') + 1)).length;
                reply.put("action", "NONE");
                reply.put("speech_reply", "Received " + bytes + " bytes of " + request.optString("audio_mime", "unknown") + " audio.");
            } else {
                status = 400;
                reply.put("reply", "The request has neither speech_text nor audio_base64.");
            }
            body = reply.toString();
        } catch (Exception e) {
            status = 400;
            body = "{\"reply\":\"The request is not JSON.\"}";
        }
        StubServer.send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}

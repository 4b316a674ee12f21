// A stand-in for the three AI provider APIs the app calls (Gemini generateContent and its model
// list, OpenAI chat completions, Anthropic messages), written from the app's callers:
// GeminiClient, CellAnalysis2.requestGemini, GeminiRequest (model list GET on a 404),
// OpenAiClient and ClaudeClient. One local server answers all three; point
// GeminiClient.baseUrl, OpenAiClient.baseUrl and ClaudeClient.baseUrl at baseUrl().
// Every answer is built from the request: the model it named and a digest of the prompt
// (word and line count, first line). No key gives 401; an unknown Gemini model gives 404.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class AiStandIn extends StandIn {
    /** The Gemini models this stand-in knows, as its model list gives them. */
    private static final String[][] GEMINI_MODELS = {
        {"gemini-flash-latest", "generateContent"},
        {"gemini-2.5-flash", "generateContent"},
        {"gemini-2.5-flash-lite", "generateContent"},
        {"gemini-2.5-pro", "generateContent"},
        {"text-embedding-004", "embedContent"},
    };

    private final List<String> prompts = Collections.synchronizedList(new ArrayList<>());

    private AiStandIn() {
    }

    public static AiStandIn start() {
        AiStandIn s = new AiStandIn();
        s.listen();
        return s;
    }

    /** The prompts received so far, in order (the text of the request's messages or parts). */
    public List<String> prompts() {
        synchronized (prompts) {
            return new ArrayList<>(prompts);
        }
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/v1beta/models")) {
            gemini(exchange, method, path);
        } else if (path.equals("/v1/chat/completions") && method.equals("POST")) {
            openAi(exchange);
        } else if (path.equals("/v1/messages") && method.equals("POST")) {
            anthropic(exchange);
        } else {
            send(exchange, 404, obj("error", obj("code", 404, "message", "no such endpoint: " + method + " " + path)));
        }
    }

    // ------------------------------------------------------------- Gemini

    private void gemini(HttpExchange exchange, String method, String path) throws Exception {
        String key = exchange.getRequestHeaders().getFirst("x-goog-api-key");
        if (key == null || key.isBlank()) {
            send(exchange, 401, obj("error", obj("code", 401, "message", "API key missing: send it in x-goog-api-key", "status", "UNAUTHENTICATED")));
            return;
        }
        if (method.equals("GET") && (path.equals("/v1beta/models") || path.equals("/v1beta/models/"))) {
            List<Object> models = new ArrayList<>();
            for (String[] m : GEMINI_MODELS) {
                models.add(obj("name", "models/" + m[0], "displayName", m[0], "supportedGenerationMethods", List.of(m[1])));
            }
            send(exchange, 200, obj("models", models));
            return;
        }
        String suffix = ":generateContent";
        if (!method.equals("POST") || !path.endsWith(suffix)) {
            send(exchange, 404, obj("error", obj("code", 404, "message", "no such endpoint: " + method + " " + path, "status", "NOT_FOUND")));
            return;
        }
        String model = path.substring("/v1beta/models/".length(), path.length() - suffix.length());
        boolean known = false;
        for (String[] m : GEMINI_MODELS) known |= m[0].equals(model) && m[1].equals("generateContent");
        Map<String, Object> body = asObject(readJson(exchange));
        if (!known) {
            send(exchange, 404, obj("error", obj("code", 404,
                "message", "models/" + model + " is not found or does not support generateContent; list the models to see which do",
                "status", "NOT_FOUND")));
            return;
        }
        StringBuilder prompt = new StringBuilder();
        for (Object content : asList(body.get("contents"))) {
            for (Object part : asList(asObject(content).get("parts"))) {
                if (prompt.length() > 0) prompt.append('\n');
                prompt.append(string(asObject(part), "text"));
            }
        }
        String text = reply("Gemini", model, prompt.toString());
        send(exchange, 200, obj(
            "candidates", List.of(obj("content", obj("role", "model", "parts", List.of(obj("text", text))), "finishReason", "STOP", "index", 0)),
            "modelVersion", model));
    }

    // ------------------------------------------------------------- OpenAI

    private void openAi(HttpExchange exchange) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, Object> body = asObject(readJson(exchange));
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            send(exchange, 401, obj("error", obj("message", "No API key provided: send it as Authorization: Bearer <key>", "type", "invalid_request_error")));
            return;
        }
        String model = string(body, "model");
        if (model.isBlank()) {
            send(exchange, 400, obj("error", obj("message", "you must provide a model parameter", "type", "invalid_request_error")));
            return;
        }
        String text = reply("OpenAI", model, messagesText(body));
        send(exchange, 200, obj(
            "id", "chatcmpl-standin-" + prompts.size(),
            "object", "chat.completion",
            "model", model,
            "choices", List.of(obj("index", 0, "message", obj("role", "assistant", "content", text), "finish_reason", "stop"))));
    }

    // ------------------------------------------------------------- Anthropic

    private void anthropic(HttpExchange exchange) throws Exception {
        String key = exchange.getRequestHeaders().getFirst("x-api-key");
        Map<String, Object> body = asObject(readJson(exchange));
        if (key == null || key.isBlank()) {
            send(exchange, 401, obj("type", "error", "error", obj("type", "authentication_error", "message", "x-api-key header is required")));
            return;
        }
        String model = string(body, "model");
        if (model.isBlank()) {
            send(exchange, 400, obj("type", "error", "error", obj("type", "invalid_request_error", "message", "model: Field required")));
            return;
        }
        String text = reply("Anthropic", model, messagesText(body));
        send(exchange, 200, obj(
            "id", "msg_standin_" + prompts.size(),
            "type", "message",
            "role", "assistant",
            "model", model,
            "content", List.of(obj("type", "text", "text", text)),
            "stop_reason", "end_turn"));
    }

    /** The text of a messages array; a content is a string or a list of text blocks. */
    private static String messagesText(Map<String, Object> body) {
        StringBuilder sb = new StringBuilder();
        for (Object message : asList(body.get("messages"))) {
            Object content = asObject(message).get("content");
            if (content instanceof List) {
                for (Object block : asList(content)) {
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(string(asObject(block), "text"));
                }
            } else if (content != null) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(content);
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------- the answer

    /** The answer text: the provider and model asked, and a digest of the prompt. */
    private String reply(String provider, String model, String prompt) {
        prompts.add(prompt);
        String trimmed = prompt.trim();
        int words = trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
        int lines = trimmed.isEmpty() ? 0 : trimmed.split("\\R").length;
        String firstLine = "";
        for (String line : trimmed.split("\\R")) {
            if (!line.isBlank()) { firstLine = line.trim(); break; }
        }
        if (firstLine.length() > 120) firstLine = firstLine.substring(0, 120) + "...";
        return "Stand-in " + provider + " answer from model " + model + ". "
            + "The prompt had " + words + " words in " + lines + " lines (" + prompt.length() + " characters). "
            + "First line: \"" + firstLine + "\"";
    }
}

// STAND-IN, not the program's code: local replacement for the LLM backend; no model behind it, plain answers in the parsed forms.
package ai.ixnevio.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN, not part of the program: a local replacement for the LLM backend (core.llm, URLs in
 * core-urls/dev/config.properties). There is no model behind it; it answers in the forms the program
 * parses so the code runs:
 * <ul>
 * <li>GET /llm/allowed (LLM_ALLOWED_URL, LLMApiService.checkLLMCallsLimitReachedForUser): body "true"
 * (calls allowed); a test can answer "false" ({@link #setAllowed}) or the error code SU0033
 * ({@link #setCallsDisabled}).</li>
 * <li>POST /llm/solve (LLM_SOLVE_URL): an LLMRequest (value solving) gets {"values": {name: {"value": v}}}
 * with one plain value per variable asked for (1 for numbers, "value" for strings, true, 'a', an empty list),
 * or the value a test set with {@link #answer}; a request with promptType FULL_TEST_CODE_GENERATION_VERTEX_AI
 * (LLMBackendService) gets {"fullTestCode": a small JUnit 5 test class}.</li>
 * <li>POST /llm/openai/chat/completions and /llm/claude/messages (model endpoints of the plug-in path): a
 * chat completions / messages answer whose text is that test class in a ```java fence.</li>
 * </ul>
 * A test can make every POST fail with a status ({@link #failWith}) or return a body that is not JSON
 * ({@link #answerGarbage}). Requests received are kept ({@link #solveRequests}).
 *
 * Start: java -cp target/ixnevio-cli-0.1-SNAPSHOT.jar stubs/java/ai/ixnevio/stubs/LlmBackendStub.java [port]
 */
public final class LlmBackendStub implements AutoCloseable {

    public static final int DEFAULT_PORT = 18082;
    public static final String ALLOWED_PATH = "/llm/allowed";
    public static final String SOLVE_PATH = "/llm/solve";
    public static final String OPENAI_PATH = "/llm/openai/chat/completions";
    public static final String CLAUDE_PATH = "/llm/claude/messages";

    private static final Pattern SOURCE_FILE_NAME = Pattern.compile("(?:Source Code file|File Name): *([A-Za-z_$][\\w$]*)");

    private final HttpServer server;
    private final Map<String, JsonElement> answers = new ConcurrentHashMap<>();
    private final List<JsonObject> solveRequests = new CopyOnWriteArrayList<>();
    private volatile String allowedBody = "true";
    private volatile int allowedStatus = 200;
    private volatile int failStatus;
    private volatile boolean garbage;

    private LlmBackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(ALLOWED_PATH, this::allowed);
        server.createContext(SOLVE_PATH, this::solve);
        server.createContext(OPENAI_PATH, exchange -> model(exchange, false));
        server.createContext(CLAUDE_PATH, exchange -> model(exchange, true));
        server.start();
    }

    public static LlmBackendStub start(int port) throws IOException {
        return new LlmBackendStub(port);
    }

    /** The value given for a variable (or called method) of this name instead of the plain one. */
    public void answer(String name, Object value) {
        JsonObject wrapped = new JsonObject();
        wrapped.addProperty("value", String.valueOf(value));
        answers.put(name, wrapped);
    }

    /** Body of the calls check: "true" or "false". */
    public void setAllowed(boolean allowed) {
        allowedStatus = 200;
        allowedBody = String.valueOf(allowed);
    }

    /** The calls check answers 400 with error code SU0033 (LLM calls disabled for the user). */
    public void setCallsDisabled() {
        allowedStatus = 400;
        allowedBody = "{\"code\":\"SU0033\",\"message\":\"LLM calls are disabled for this user\"}";
    }

    /** Every POST answers this status with an error body (0: answer normally). */
    public void failWith(int status) {
        failStatus = status;
    }

    /** Every POST answers 200 with a body that is not JSON. */
    public void answerGarbage(boolean on) {
        garbage = on;
    }

    public List<JsonObject> solveRequests() {
        return List.copyOf(solveRequests);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void allowed(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{}");
            return;
        }
        send(exchange, allowedStatus, allowedBody);
    }

    private void solve(HttpExchange exchange) throws IOException {
        JsonObject request = readPost(exchange);
        if (request == null) {
            return;
        }
        solveRequests.add(request);
        JsonObject body = new JsonObject();
        if (request.has("promptType") && "FULL_TEST_CODE_GENERATION_VERTEX_AI".equals(request.get("promptType").getAsString())) {
            String className = request.has("sourceFileName") && !request.get("sourceFileName").isJsonNull()
                    ? request.get("sourceFileName").getAsString() : "Generated";
            body.addProperty("fullTestCode", testClass(className));
        } else {
            JsonObject values = new JsonObject();
            for (String list : List.of("methodInputVariables", "constructorInputVariables", "methodPromptVariables")) {
                if (request.has(list) && request.get(list).isJsonArray()) {
                    for (JsonElement variable : request.getAsJsonArray(list)) {
                        JsonObject promptVariable = variable.getAsJsonObject();
                        String name = promptVariable.get("name").getAsString();
                        JsonElement value = answers.containsKey(name) ? answers.get(name) : plainValue(promptVariable);
                        if (value != null) {
                            values.add(name, value);
                        }
                    }
                }
            }
            body.add("values", values);
        }
        send(exchange, 200, body.toString());
    }

    private void model(HttpExchange exchange, boolean claude) throws IOException {
        JsonObject request = readPost(exchange);
        if (request == null) {
            return;
        }
        Matcher matcher = SOURCE_FILE_NAME.matcher(request.toString());
        String text = "```java\n" + testClass(matcher.find() ? matcher.group(1) : "Generated") + "\n```";
        JsonObject body = new JsonObject();
        if (claude) {
            JsonObject block = new JsonObject();
            block.addProperty("type", "text");
            block.addProperty("text", text);
            JsonArray content = new JsonArray();
            content.add(block);
            body.add("content", content);
        } else {
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", text);
            JsonObject choice = new JsonObject();
            choice.add("message", message);
            JsonArray choices = new JsonArray();
            choices.add(choice);
            body.add("choices", choices);
        }
        send(exchange, 200, body.toString());
    }

    /** Null (after answering) when the request is refused. */
    private JsonObject readPost(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{}");
            return null;
        }
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (failStatus != 0) {
            send(exchange, failStatus, "{\"code\":\"STUB\",\"message\":\"failure set by the test\"}");
            return null;
        }
        if (garbage) {
            send(exchange, 200, "this is not json");
            return null;
        }
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"code\":\"BAD_REQUEST\"}");
            return null;
        }
    }

    /** A plain value for the type named in a PromptVariable, or null when the stand-in has none. */
    private static JsonElement plainValue(JsonObject promptVariable) {
        String ixnevioType = promptVariable.has("ixnevioType") ? promptVariable.get("ixnevioType").getAsString() : "";
        String valueType = promptVariable.has("valueType") ? promptVariable.get("valueType").getAsString() : "";
        if ("COLLECTION".equals(ixnevioType) || "ARRAY".equals(ixnevioType)) {
            JsonObject list = new JsonObject();
            list.add("resultList", new JsonArray());
            return list;
        }
        String value = switch (valueType.replace("java.lang.", "")) {
            case "int", "Integer", "long", "Long", "short", "Short", "byte", "Byte" -> "1";
            case "double", "Double", "float", "Float" -> "1.0";
            case "boolean", "Boolean" -> "true";
            case "char", "Character" -> "a";
            case "String", "CharSequence" -> "value";
            default -> null;
        };
        if (value == null) {
            return null;
        }
        JsonObject wrapped = new JsonObject();
        wrapped.addProperty("value", value);
        return wrapped;
    }

    private static String testClass(String className) {
        return "import org.junit.jupiter.api.Test;\n\n"
                + "import static org.junit.jupiter.api.Assertions.assertNotNull;\n\n"
                + "class " + className + "Test {\n\n"
                + "    @Test\n"
                + "    void classIsLoaded() {\n"
                + "        assertNotNull(" + className + ".class);\n"
                + "    }\n"
                + "}";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("LLM backend stand-in on http://localhost:" + port + " (" + SOLVE_PATH + ", "
                + ALLOWED_PATH + ", " + OPENAI_PATH + ", " + CLAUDE_PATH + "); no model behind it");
    }
}

// Stand-in for the eight translation services that the mod's providers call: one HTTPS server on this machine
// that answers each service's requests in that service's own shape. It translates word by word from a small
// table of English, German, French and Spanish (unknown words pass unchanged), detects the source language from
// the words, and checks the keys, region and signature it is given. The JVM reaches it through stubs/hosts
// (-Djdk.net.hosts.file) and trusts it through stubs/standin.p12, which is also its key (-Djavax.net.ssl.*).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;

public final class TranslationServices {
    public static final String GOOGLE_CLOUD_KEY = "standin-google-cloud-key";
    public static final String DEEPL_KEY = "standin-deepl-key:fx";
    public static final String AZURE_KEY = "standin-azure-key";
    public static final String AZURE_REGION = "westeurope";
    public static final String LIBRETRANSLATE_KEY = "standin-libretranslate-key";
    public static final String BAIDU_APP_ID = "20260001";
    public static final String BAIDU_SECRET_KEY = "standin-baidu-secret";

    private static final List<String> LANGUAGES = List.of("en", "de", "fr", "es");
    private static final String[][] WORDS = {
        {"hello", "hallo", "bonjour", "hola"},
        {"world", "Welt", "monde", "mundo"},
        {"good", "gut", "bon", "bueno"},
        {"morning", "Morgen", "matin", "mañana"},
        {"friend", "Freund", "ami", "amigo"},
        {"thanks", "danke", "merci", "gracias"},
        {"yes", "ja", "oui", "sí"},
        {"cat", "Katze", "chat", "gato"},
        {"dog", "Hund", "chien", "perro"},
        {"house", "Haus", "maison", "casa"},
        {"and", "und", "et", "y"},
    };
    private static final Pattern WORD = Pattern.compile("\\p{L}+");
    private static final Gson GSON = new Gson();

    private TranslationServices() {
    }

    public static void main(String[] args) throws Exception {
        start(443);
    }

    /** Starts the services on 127.0.0.1 at this port (443, where the providers call them). */
    public static HttpsServer start(int port) throws IOException, GeneralSecurityException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", TranslationServices::handle);
        server.start();
        return server;
    }

    private record Reply(int status, Object json) {
        static Reply ok(Object json) {
            return new Reply(200, json);
        }
    }

    private record Translation(String text, String source) {
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Headers headers = exchange.getRequestHeaders();
        Reply reply;
        try {
            reply = switch (host) {
                case "translate.googleapis.com" -> googleUnofficial(query);
                case "translation.googleapis.com" -> googleCloud(query, form(body));
                case "api.deepl.com", "api-free.deepl.com" -> deepl(host, headers, form(body));
                case "api.cognitive.microsofttranslator.com" -> azure(headers, query, body);
                case "api.mymemory.translated.net" -> myMemory(query);
                case "fanyi-api.baidu.com" -> baidu(query);
                default -> path.equals("/translate") ? libreTranslate(host, body) : lingva(path, body);
            };
        } catch (RuntimeException e) {
            // A missing or malformed field gives the same 400 body for every host, whereas each
            // real service answers such a request in its own error format.
            reply = new Reply(400, Map.of("error", String.valueOf(e.getMessage())));
        }
        byte[] bytes = GSON.toJson(reply.json()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Reply googleUnofficial(Map<String, String> query) {
        Translation t = translate(required(query, "q"), query.get("sl"), required(query, "tl"));
        JsonArray segment = new JsonArray();
        segment.add(t.text());
        segment.add(query.get("q"));
        JsonArray segments = new JsonArray();
        segments.add(segment);
        JsonArray reply = new JsonArray();
        reply.add(segments);
        reply.add((String) null);
        reply.add(t.source());
        return Reply.ok(reply);
    }

    private static Reply googleCloud(Map<String, String> query, Map<String, String> form) {
        if (!GOOGLE_CLOUD_KEY.equals(query.get("key"))) {
            return new Reply(400, Map.of("error", Map.of("code", 400, "status", "INVALID_ARGUMENT",
                "message", "API key not valid. Please pass a valid API key.", "details", List.of(Map.of("reason", "API_KEY_INVALID")))));
        }
        Translation t = translate(required(form, "q"), form.get("source"), required(form, "target"));
        Map<String, String> translation = new HashMap<>(Map.of("translatedText", t.text()));
        if (form.get("source") == null) {
            translation.put("detectedSourceLanguage", t.source());
        }
        return Reply.ok(Map.of("data", Map.of("translations", List.of(translation))));
    }

    private static Reply deepl(String host, Headers headers, Map<String, String> form) {
        String key = String.valueOf(headers.getFirst("Authorization")).replaceFirst("^DeepL-Auth-Key ", "");
        if (!key.equals(DEEPL_KEY)) {
            return new Reply(403, Map.of("message", "Authorization failure, check auth_key"));
        }
        if (key.endsWith(":fx") != host.startsWith("api-free.")) {
            return new Reply(403, Map.of("message", "Wrong endpoint. Use https://" + (key.endsWith(":fx") ? "api-free" : "api") + ".deepl.com"));
        }
        Translation t = translate(required(form, "text"), form.get("source_lang"), required(form, "target_lang"));
        return Reply.ok(Map.of("translations", List.of(Map.of("detected_source_language", t.source().toUpperCase(), "text", t.text()))));
    }

    private static Reply azure(Headers headers, Map<String, String> query, String body) {
        String region = headers.getFirst("Ocp-Apim-Subscription-Region");
        if (!AZURE_KEY.equals(headers.getFirst("Ocp-Apim-Subscription-Key")) || (region != null && !region.equals(AZURE_REGION))) {
            return new Reply(401, Map.of("error", Map.of("code", 401000,
                "message", "The request is not authorized because credentials are missing or invalid.")));
        }
        String text = JsonParser.parseString(body).getAsJsonArray().get(0).getAsJsonObject().get("Text").getAsString();
        Translation t = translate(text, query.get("from"), required(query, "to"));
        Map<String, Object> result = new HashMap<>(Map.of("translations", List.of(Map.of("text", t.text(), "to", query.get("to")))));
        if (query.get("from") == null) {
            // The score is always 1.0, where Azure reports a confidence that varies with the text.
            result.put("detectedLanguage", Map.of("language", t.source(), "score", 1.0));
        }
        return Reply.ok(List.of(result));
    }

    private static Reply libreTranslate(String host, String body) {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        String key = request.has("api_key") ? request.get("api_key").getAsString() : null;
        if (host.equals("libretranslate.com") && !LIBRETRANSLATE_KEY.equals(key)) {
            return new Reply(403, Map.of("error", "Invalid API key"));
        }
        String source = request.get("source").getAsString();
        Translation t = translate(request.get("q").getAsString(), source, request.get("target").getAsString());
        Map<String, Object> reply = new HashMap<>(Map.of("translatedText", t.text()));
        if (source.equals("auto")) {
            // The confidence is always 90.0, where LibreTranslate reports one that varies with the
            // text.
            reply.put("detectedLanguage", Map.of("language", t.source(), "confidence", 90.0));
        }
        return Reply.ok(reply);
    }

    private static Reply lingva(String path, String body) {
        if (path.equals("/api/graphql")) {
            JsonObject variables = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("variables");
            Translation t = translate(variables.get("query").getAsString(), variables.get("source").getAsString(),
                variables.get("target").getAsString());
            return Reply.ok(Map.of("data", Map.of("translation",
                Map.of("source", Map.of("detected", Map.of("code", t.source())), "target", Map.of("text", t.text())))));
        }
        String[] parts = path.split("/");
        if (parts.length != 6 || !path.startsWith("/api/v1/")) {
            return new Reply(404, Map.of("error", "Not found"));
        }
        Translation t = translate(URLDecoder.decode(parts[5], StandardCharsets.UTF_8), parts[3], parts[4]);
        return Reply.ok(Map.of("translation", t.text(), "info", Map.of("detectedSource", t.source())));
    }

    private static Reply myMemory(Map<String, String> query) {
        String[] pair = required(query, "langpair").split("\\|");
        Translation t = translate(required(query, "q"), pair[0], pair[1]);
        Map<String, String> region = Map.of("en", "en-GB", "de", "de-DE", "fr", "fr-FR", "es", "es-ES");
        Map<String, Object> match = Map.of("segment", query.get("q"), "translation", t.text(),
            "source", region.get(t.source()), "target", region.getOrDefault(language(pair[1]), pair[1]), "match", 1);
        // The match is always 1 and quotaFinished always false, where MyMemory reports how close
        // its match is and when the quota is used up.
        return Reply.ok(Map.of("responseData", Map.of("translatedText", t.text(), "match", 1),
            "quotaFinished", false, "responseStatus", 200, "matches", List.of(match)));
    }

    private static Reply baidu(Map<String, String> query) {
        if (!BAIDU_APP_ID.equals(query.get("appid"))) {
            return Reply.ok(Map.of("error_code", "52003", "error_msg", "UNAUTHORIZED USER"));
        }
        String q = required(query, "q");
        if (!md5(BAIDU_APP_ID + q + query.get("salt") + BAIDU_SECRET_KEY).equals(query.get("sign"))) {
            return Reply.ok(Map.of("error_code", "54001", "error_msg", "Invalid Sign"));
        }
        Translation t = translate(q, query.get("from"), required(query, "to"));
        Map<String, String> baiduCodes = Map.of("fr", "fra", "es", "spa");
        return Reply.ok(Map.of("from", baiduCodes.getOrDefault(t.source(), t.source()), "to", query.get("to"),
            "trans_result", List.of(Map.of("src", q, "dst", t.text()))));
    }

    /** Word by word from the table; a source of null, "auto" or "autodetect" is detected from the words. */
    static Translation translate(String text, String sourceCode, String targetCode) {
        int source = LANGUAGES.indexOf(language(sourceCode));
        // Any source code outside the table, not only the auto values, falls back to detection,
        // where a real service refuses a source it does not support.
        if (source < 0) {
            source = detect(text);
        }
        int target = LANGUAGES.indexOf(language(targetCode));
        Matcher words = WORD.matcher(text);
        StringBuilder out = new StringBuilder();
        while (words.find()) {
            String word = words.group();
            String translated = word;
            for (String[] row : WORDS) {
                // A target outside the table gives index -1, so every word passes unchanged in a
                // success reply, where the real services refuse an unsupported target.
                if (target >= 0 && row[source].equalsIgnoreCase(word)) {
                    translated = row[target];
                }
            }
            if (Character.isUpperCase(word.charAt(0))) {
                translated = Character.toUpperCase(translated.charAt(0)) + translated.substring(1);
            }
            words.appendReplacement(out, Matcher.quoteReplacement(translated));
        }
        words.appendTail(out);
        return new Translation(out.toString(), LANGUAGES.get(source));
    }

    /** The language with the most words of the text in the table; English when none has any. */
    private static int detect(String text) {
        int best = 0;
        int bestCount = 0;
        for (int language = 0; language < LANGUAGES.size(); language++) {
            int count = 0;
            for (Matcher words = WORD.matcher(text); words.find(); ) {
                for (String[] row : WORDS) {
                    count += row[language].equalsIgnoreCase(words.group()) ? 1 : 0;
                }
            }
            if (count > bestCount) {
                best = language;
                bestCount = count;
            }
        }
        return best;
    }

    /** A service's language code as a table language: "EN-GB", "en_US" and Baidu's "fra" and "spa" included. */
    private static String language(String code) {
        String base = code == null ? "" : code.toLowerCase().split("[-_]")[0];
        return Map.of("fra", "fr", "spa", "es").getOrDefault(base, base);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String field : encoded.split("&")) {
                String[] pair = field.split("=", 2);
                fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    private static String required(Map<String, String> fields, String name) {
        String value = fields.get(name);
        if (value == null) {
            throw new IllegalArgumentException("Missing field " + name);
        }
        return value;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

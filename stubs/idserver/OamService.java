// Stand-in for the identity service's OAM side (see the class comment).
package idserver;

import static idserver.MfaService.option;
import static idserver.MfaService.parse;
import static idserver.MfaService.string;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import idserver.IdentityServer.Reply;

/**
 * Stand-in for the identity service's OAM side (the real one can't be had here), under
 * {@code <server>/oam/}: users with a password and a TOTP shared secret, the OAuth 2.0 token
 * endpoint (password grant), the resource URL that gives the user's secret_key to a valid bearer
 * token or over HTTP Basic, the push preferences endpoint (records the device's push token and AES
 * key and IV) and the challenge answer endpoint (decrypts the app's encResp with them and records
 * allow or deny). Admin calls under {@code /admin/oam/} make the enrollment link and login requests.
 */
public class OamService {
    public static final String API = "oam/";
    private static final String CLIENT_ID = "oma-client";
    private static final List<String> SCOPES = Arrays.asList("secret.read", "profile");
    private static final long TOKEN_SECONDS = 3600;
    private static final long EXPIRY_MILLIS = 60000L;

    private final IdentityServer server;
    private final MfaService mfa;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final Map<String, JsonObject> requests = new HashMap<>();

    OamService(IdentityServer server, MfaService mfa) {
        this.server = server;
        this.mfa = mfa;
        server.addContext("/" + API, this::api);
        server.addContext("/admin/oam/", this::admin);
    }

    private Reply api(HttpExchange exchange, String[] path, String body) {
        String method = exchange.getRequestMethod();
        String route = String.join("/", path);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (method.equals("POST") && route.equals("oauth2/token")) {
            return token(form(body));
        } else if ((method.equals("GET") || method.equals("POST")) && route.equals("secret")) {
            JsonObject user = authorized(authorization);
            return user == null ? oauthError(401, "invalid_token", "No valid bearer token or user credentials")
                    : Reply.json(200, property("secret_key", string(user, "secret")));
        } else if (method.equals("POST") && route.equals("pushPreferences")) {
            return pushPreferences(basicUser(authorization), parse(body));
        } else if (method.equals("POST") && route.equals("challengeAnswer")) {
            return challengeAnswer(parse(body));
        }
        return Reply.error(404, "NOT-FOUND", method + " " + route);
    }

    /** RFC 6749, 4.3: the password grant, for the stand-in's client and the scopes it knows. */
    private Reply token(Map<String, String> form) {
        String scope = form.containsKey("scope") ? form.get("scope") : "";
        if (!"password".equals(form.get("grant_type"))) {
            return oauthError(400, "unsupported_grant_type", "Only the password grant is served");
        } else if (!CLIENT_ID.equals(form.get("client_id"))) {
            return oauthError(401, "invalid_client", "Unknown client");
        } else if (!scope.isEmpty() && !SCOPES.containsAll(Arrays.asList(scope.split(" ")))) {
            return oauthError(400, "invalid_scope", "Unknown scope");
        }
        JsonObject user = users.get(form.get("username"));
        if (user == null || !string(user, "password").equals(form.get("password"))) {
            return oauthError(400, "invalid_grant", "The user name or password is not valid");
        }
        JsonObject token = new JsonObject();
        token.addProperty("user", string(user, "user"));
        token.addProperty("scope", scope);
        token.addProperty("expires", System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        String value = hex(32);
        tokens.put(value, token);
        JsonObject answer = property("access_token", value);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", TOKEN_SECONDS);
        answer.addProperty("scope", scope);
        return Reply.json(200, answer);
    }

    /** The user of an unexpired bearer token with the secret.read scope, or of valid Basic credentials. */
    private JsonObject authorized(String authorization) {
        if (authorization != null && authorization.startsWith("Bearer ")) {
            JsonObject token = tokens.get(authorization.substring(7).trim());
            boolean valid = token != null && token.get("expires").getAsLong() > System.currentTimeMillis()
                    && Arrays.asList(string(token, "scope").split(" ")).contains("secret.read");
            return valid ? users.get(string(token, "user")) : null;
        }
        return basicUser(authorization);
    }

    private JsonObject basicUser(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2);
        JsonObject user = users.get(credentials[0]);
        return user != null && credentials.length == 2 && credentials[1].equals(string(user, "password")) ? user : null;
    }

    /** Records the device: its push token (omaRegistrationToken) and the AES key and IV (encKey, iv). */
    private Reply pushPreferences(JsonObject user, JsonObject preferences) {
        if (user == null) {
            return Reply.error(401, "OAM-401", "The user name or password is not valid");
        } else if (!string(user, "user").equals(string(preferences, "userInfo")) || string(preferences, "encKey") == null
                || string(preferences, "iv") == null || string(preferences, "omaRegistrationToken") == null) {
            return Reply.error(400, "OAM-400", "userInfo, omaRegistrationToken, encKey and iv are needed");
        }
        user.add("device", preferences);
        return Reply.json(200, property("status", "SUCCESS"));
    }

    /** Decrypts encResp (":<request id>,:<allow or deny>") with the device's key and IV and records it. */
    private Reply challengeAnswer(JsonObject answer) {
        JsonObject user = users.get(string(answer, "userInfo"));
        JsonObject device = user == null ? null : user.getAsJsonObject("device");
        if (device == null) {
            return Reply.error(404, "OAM-404", "No push registration for this user");
        }
        String[] fields;
        try {
            fields = new String(cipher(Cipher.DECRYPT_MODE, device).doFinal(Base64.getMimeDecoder()
                    .decode(string(answer, "encResp"))), StandardCharsets.UTF_8).split(",");
        } catch (GeneralSecurityException | RuntimeException e) {
            return Reply.error(400, "OAM-400", "encResp does not decrypt with the device's key and IV");
        }
        JsonObject request = requests.get(fields[0].substring(fields[0].indexOf(':') + 1));
        String decision = fields.length > 1 ? fields[1].substring(fields[1].indexOf(':') + 1) : "";
        if (request == null || !string(request, "user").equals(string(user, "user"))) {
            return Reply.error(404, "OAM-404", "Unknown login request");
        } else if (request.has("answer") || System.currentTimeMillis() - request.get("created").getAsLong() > EXPIRY_MILLIS) {
            return Reply.error(422, "OAM-422", "The login request is answered or expired");
        } else if (!decision.equals("allow") && !decision.equals("deny")) {
            return Reply.error(400, "OAM-400", "The answer is neither allow nor deny");
        }
        request.addProperty("answer", decision);
        request.addProperty("result", decision.equals("allow") ? "ALLOWED" : "DENIED");
        return Reply.json(200, property("status", string(request, "result")));
    }

    private Reply admin(HttpExchange exchange, String[] path, String body) throws GeneralSecurityException {
        String method = exchange.getRequestMethod();
        String route = path.length > 0 ? path[0] : "";
        String id = path.length > 1 ? path[1] : "";
        if (method.equals("POST") && route.equals("enrollments")) {
            return Reply.json(201, enroll(body.isEmpty() ? new JsonObject() : parse(body)));
        } else if (method.equals("POST") && route.equals("loginRequests")) {
            return loginRequest(parse(body));
        } else if (method.equals("GET") && route.equals("loginRequests") && requests.containsKey(id)) {
            return Reply.json(200, requests.get(id));
        } else if (method.equals("GET") && route.equals("users") && users.containsKey(id)) {
            return Reply.json(200, users.get(id));
        }
        return Reply.error(404, "NOT-FOUND", method + " /admin/oam/" + String.join("/", path));
    }

    /** A user (made on first use, with the password given or a new one) and its enrollment link. */
    private JsonObject enroll(JsonObject input) {
        String name = option(input, "user", "user1");
        JsonObject user = users.get(name);
        if (user == null) {
            byte[] secret = new byte[20];
            random.nextBytes(secret);
            user = property("user", name);
            user.addProperty("password", option(input, "password", hex(6)));
            user.addProperty("secret", MfaService.base32(secret));
            users.put(name, user);
        }
        String type = option(input, "serviceType", "SharedSecret");
        String auth = option(input, "auth", type.equals("SharedSecret") ? "OAuth20" : "HTTPBasicAuth");
        boolean https = input.has("https") && input.get("https").getAsBoolean();
        String base = (https ? server.httpsUrl() : server.httpUrl()) + API;
        Map<String, String> link = new LinkedHashMap<>();
        link.put("ServiceType", type);
        link.put("ServiceName", MfaService.COMPANY);
        link.put("AccountName", name);
        link.put("LoginURL", base + "secret");
        link.put("algorithm", "SHA1");
        link.put("digits", "6");
        link.put("period", "30");
        link.put("SSE", "BASE32");
        if (!type.equals("Notification")) {
            link.put("SharedSecretAuthServerType", auth);
        }
        if (auth.equals("OAuth20")) {
            link.put("OAMOAuthServiceEndpoint", base + "oauth2/token");
            link.put("OAuthClientID", CLIENT_ID);
            link.put("OAuthScope", String.join(",", SCOPES));
        }
        if (!type.equals("SharedSecret")) {
            link.put("NotificationAuthServerType", "HTTPBasicAuth");
            link.put("PushPreferencesEndpoint", base + "pushPreferences");
            link.put("ChallengeAnswerEndpoint", base + "challengeAnswer");
            link.put("SenderId", mfa.senderId);
        }
        StringBuilder uri = new StringBuilder("oraclemobileauthenticator://").append(URI.create(base).getAuthority());
        JsonObject parameters = new JsonObject();
        for (Map.Entry<String, String> parameter : link.entrySet()) {
            uri.append(parameters.size() == 0 ? '?' : '&').append(parameter.getKey()).append("::=")
                    .append(MfaService.encode(parameter.getValue()));
            parameters.addProperty(parameter.getKey(), parameter.getValue());
        }
        JsonObject enrollment = user.deepCopy();
        enrollment.add("parameters", parameters);
        enrollment.addProperty("uri", uri.toString());
        return enrollment;
    }

    /** A login request pushed to the user's device, its eP payload encrypted with the device's key and IV. */
    private Reply loginRequest(JsonObject input) throws GeneralSecurityException {
        JsonObject user = users.get(string(input, "user"));
        JsonObject device = user == null ? null : user.getAsJsonObject("device");
        if (device == null) {
            return Reply.error(404, "OAM-404", "No push registration for this user");
        }
        JsonObject request = property("requestId", hex(8));
        request.addProperty("user", string(user, "user"));
        request.addProperty("resource", option(input, "resource", "resource1"));
        request.addProperty("ipAddress", option(input, "ipAddress", "127.0.0.1"));
        request.addProperty("created", System.currentTimeMillis());
        String payload = "u:" + string(request, "user") + ",rId:" + string(request, "requestId")
                + ",pR:" + string(request, "resource") + ",iP:" + string(request, "ipAddress");
        JsonObject data = property("aD", string(request, "created"));
        data.addProperty("tT", option(input, "title", "Login request"));
        data.addProperty("eP", Base64.getEncoder().encodeToString(
                cipher(Cipher.ENCRYPT_MODE, device).doFinal(payload.getBytes(StandardCharsets.UTF_8))));
        mfa.send(string(device, "omaRegistrationToken"), data);
        requests.put(string(request, "requestId"), request);
        return Reply.json(201, request);
    }

    /** AES/CBC/PKCS5Padding with the Base64 key and IV the device registered. */
    private static Cipher cipher(int mode, JsonObject device) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Base64.getMimeDecoder().decode(string(device, "encKey")), "AES"),
                new IvParameterSpec(Base64.getMimeDecoder().decode(string(device, "iv"))));
        return cipher;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static Reply oauthError(int status, String error, String description) {
        JsonObject answer = property("error", error);
        answer.addProperty("error_description", description);
        return Reply.json(status, answer);
    }

    private static JsonObject property(String name, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(name, value);
        return object;
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return String.format("%0" + bytes * 2 + "x", new BigInteger(1, value));
    }
}

// Stand-in for the tenant identity service's MFA API (see the class comment).
package idserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import idserver.IdentityServer.Reply;

/**
 * Stand-in for the tenant identity service's MFA side: the API the app calls under the base URL
 * {@code <server>/mfa/v1/} (Authenticators, AppAuthRequests, Settings/app, PendingNotifications,
 * and the logo), and the admin calls under {@code /admin/} that issue enrollments, make login
 * requests, set the policy and read back what the app sent.
 */
public class MfaService {
    public static final String API = "mfa/v1/";
    private static final String ISSUER = "tenant1";
    static final String COMPANY = "Example Company";
    private static final String DOMAIN_HEADER = "X-RESOURCE-IDENTITY-DOMAIN-NAME";
    private static final long EXPIRY_MILLIS = 300000L;
    private static final String DEFAULT_POLICY = "{"
            + "\"totpSettings\":{\"passcodeLength\":6,\"hashingAlgorithm\":\"SHA1\",\"keyRefreshIntervalInDays\":60,\"totpTimeStep\":30},"
            + "\"compliancePolicy\":[{\"name\":\"minAndroidVersion\",\"value\":\"5.0\",\"action\":\"BLOCK\"},"
            + "{\"name\":\"jailBrokenDevice\",\"value\":\"true\",\"action\":\"ALLOW\"}],"
            + "\"clientAppSettings\":{\"maxFailuresBeforeWarning\":5,\"maxFailuresBeforeLockout\":10,\"initialLockoutPeriodInSecs\":30,"
            + "\"maxLockoutIntervalInSecs\":86400,\"minPinLength\":4,\"lockoutEscalationPattern\":\"LINEAR\","
            + "\"requestSigningAlgo\":\"SHA256withRSA\",\"keyPairLength\":2048,\"policyUpdateFreqInDays\":1,"
            + "\"unlockOnAppStartEnabled\":false,\"unlockAppForEachRequestEnabled\":false,\"unlockOnAppForegroundEnabled\":false,"
            + "\"unlockAppIntervalInSecs\":300,\"deviceProtectionPolicy\":\"NONE\"},"
            + "\"notificationSettings\":{\"pullEnabled\":true}}";

    private final IdentityServer server;
    private final SecureRandom random = new SecureRandom();
    final String senderId = String.valueOf(100000000000L + (random.nextLong() & 0xffffffffL));
    private final byte[] logo;
    private final Map<String, JsonObject> enrollments = new HashMap<>();
    private final Map<String, JsonObject> devices = new HashMap<>();
    private final Map<String, JsonObject> requests = new HashMap<>();
    private final Map<String, JsonArray> outbox = new HashMap<>();
    private JsonObject policy = JsonParser.parseString(DEFAULT_POLICY).getAsJsonObject();

    MfaService(IdentityServer server) throws IOException {
        this.server = server;
        logo = makeLogo();
        server.addContext("/" + API, this::api);
        server.addContext("/admin/", this::admin);
    }

    private Reply api(HttpExchange exchange, String[] path, String body) throws GeneralSecurityException {
        String method = exchange.getRequestMethod();
        String route = String.join("/", path);
        if (method.equals("GET") && route.equals("logo")) {
            return new Reply(200, "image/png", logo);
        }
        if (method.equals("POST") && route.equals("Authenticators")) {
            return register(exchange.getRequestHeaders(), body);
        }
        JsonObject device = signer(exchange.getRequestHeaders(), body);
        if (device == null) {
            return Reply.error(401, "AUTH-1010", "The request signature is not valid");
        }
        String deviceId = device.get("deviceId").getAsString();
        String own = "Authenticators/" + deviceId;
        if (method.equals("GET") && route.equals("Settings/app")) {
            return Reply.json(200, settings(device));
        } else if (method.equals("GET") && route.equals("PendingNotifications/" + deviceId)) {
            return pendingNotifications(deviceId);
        } else if (method.equals("GET") && route.equals(own)) {
            return attributes(device, exchange.getRequestURI().getQuery());
        } else if (method.equals("PUT") && route.equals(own)) {
            JsonObject details = parse(body);
            device.add("details", details);
            setPushToken(device, string(details, "pushToken"));
            return Reply.json(200, status("SUCCESS"));
        } else if (method.equals("DELETE") && route.equals(own)) {
            devices.remove(deviceId);
            return Reply.json(200, status("DELETED"));
        } else if (method.equals("POST") && route.equals(own + "/Channels")) {
            JsonObject channel = parse(body);
            device.addProperty("pushKey", channel.getAsJsonObject("publicKeys").get("PUSH").getAsString());
            device.remove("pushToken");
            setPushToken(device, string(channel, "pushToken"));
            return Reply.json(200, status("SUCCESS"));
        } else if (method.equals("DELETE") && route.equals(own + "/Channels/PUSH")) {
            device.remove("pushKey");
            device.addProperty("pushStatus", "DISABLED");
            return Reply.json(200, status("DELETED"));
        } else if (method.equals("POST") && route.equals("AppAuthRequests")) {
            return checkPasscode(device, parse(body));
        } else if ((method.equals("POST") || method.equals("PUT")) && path.length == 2 && path[0].equals("AppAuthRequests")) {
            return answer(device, requests.get(path[1]), parse(body));
        }
        return Reply.error(404, "NOT-FOUND", method + " " + route);
    }

    /** POST Authenticators: registers the device of an issued enrollment and its public keys. */
    private Reply register(Headers headers, String body) {
        JsonObject request = parse(body);
        String deviceId = string(request, "deviceId");
        JsonObject enrollment = enrollments.get(deviceId);
        String authorization = " " + headers.getFirst("Authorization");
        if (enrollment == null || enrollment.has("used") || !string(enrollment, "requestId").equals(string(request, "requestId"))
                || !authorization.endsWith(" " + string(enrollment, "otp"))) {
            return Reply.error(401, "AUTH-1001", "The enrollment is not valid");
        }
        JsonObject keys = request.getAsJsonObject("publicKeys");
        String baseKey = keys.get("BASE").getAsString();
        if (!verify(headers, body, baseKey, deviceId)) {
            return Reply.error(401, "AUTH-1010", "The request signature is not valid");
        }
        byte[] key = new byte[20];
        random.nextBytes(key);
        JsonObject device = enrollment.deepCopy();
        device.addProperty("baseKey", baseKey);
        if (keys.has("PUSH")) {
            device.addProperty("pushKey", keys.get("PUSH").getAsString());
        }
        device.addProperty("key", Base64.getEncoder().encodeToString(key));
        device.addProperty("otpSecret", "BASE64".equalsIgnoreCase(string(enrollment, "encoding"))
                ? Base64.getEncoder().encodeToString(key) : base32(key));
        device.add("registration", request);
        enrollment.addProperty("used", true);
        devices.put(deviceId, device);
        JsonObject response = settings(device);
        response.addProperty("otpSecret", string(device, "otpSecret"));
        response.addProperty("senderId", senderId);
        response.addProperty("companyName", string(device, "companyName"));
        return Reply.json(201, response);
    }

    /** The device that signed the request with its BASE key, under its identity domain; else null. */
    private JsonObject signer(Headers headers, String body) {
        JsonObject device = devices.get(signatureFields(headers.getFirst("Content-Signature")).get("deviceId"));
        if (device == null || !verify(headers, body, string(device, "baseKey"), string(device, "deviceId"))) {
            return null;
        }
        return device;
    }

    /**
     * Checks "Content-Signature: data:<b64>;algo:<alg>;time:<ms>;deviceId:<id>": the signature over
     * body + time + deviceId made with the key, and the identity-domain header.
     */
    private static boolean verify(Headers headers, String body, String publicKey, String deviceId) {
        Map<String, String> signature = signatureFields(headers.getFirst("Content-Signature"));
        try {
            Signature verifier = Signature.getInstance(signature.get("algo"));
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            verifier.update((body + signature.get("time") + deviceId).getBytes(StandardCharsets.UTF_8));
            return deviceId.equals(signature.get("deviceId")) && ISSUER.equals(headers.getFirst(DOMAIN_HEADER))
                    && verifier.verify(Base64.getDecoder().decode(signature.get("data")));
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    private static Map<String, String> signatureFields(String header) {
        Map<String, String> fields = new HashMap<>();
        for (String field : header == null ? new String[0] : header.split(";")) {
            int colon = field.indexOf(':');
            if (colon > 0) {
                fields.put(field.substring(0, colon), field.substring(colon + 1));
            }
        }
        return fields;
    }

    /** The policy the app parses, under "settings", with the logo URL. */
    private JsonObject settings(JsonObject device) {
        JsonObject settings = new JsonObject();
        settings.add("settings", policy.deepCopy());
        settings.addProperty("logoUrl", string(device, "loginUrl") + "logo");
        return settings;
    }

    /** GET Authenticators/<id>?attributes=a,b: the named attributes of the device. */
    private Reply attributes(JsonObject device, String query) {
        JsonObject answer = new JsonObject();
        answer.addProperty("deviceId", string(device, "deviceId"));
        if (query != null && query.startsWith("attributes=")) {
            for (String name : query.substring("attributes=".length()).split(",")) {
                answer.addProperty(name, name.equals("senderId") ? senderId : string(device, name));
            }
        }
        return Reply.json(200, answer);
    }

    /** POST AppAuthRequests, scenario ENROLLMENT: the TOTP (RFC 6238) made with the issued secret. */
    private Reply checkPasscode(JsonObject device, JsonObject request) throws GeneralSecurityException {
        if (!"ENROLLMENT".equals(string(request, "scenario")) || !"TOTP".equals(string(request, "authType"))
                || !string(device, "requestId").equals(string(request, "requestId"))) {
            return Reply.error(400, "AUTH-1002", "Not an enrollment request of this device");
        }
        byte[] key = Base64.getDecoder().decode(string(device, "key"));
        int digits = device.get("digits").getAsInt();
        long step = System.currentTimeMillis() / 1000 / device.get("period").getAsLong();
        for (long counter = step - 1; counter <= step + 1; counter++) {
            if (totp(key, string(device, "algorithm"), counter, digits).equals(string(request, "authCode"))) {
                device.addProperty("otpVerified", true);
                return Reply.json(201, status("SUCCESS"));
            }
        }
        return Reply.error(401, "AUTH-1007", "The passcode is not valid");
    }

    static String totp(byte[] key, String algorithm, long counter, int digits) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("Hmac" + algorithm.replace("-", "").toUpperCase());
        mac.init(new SecretKeySpec(key, "RAW"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
        return String.format("%0" + digits + "d", binary % (int) Math.pow(10, digits));
    }

    /** A new push token on a device with a push key opens its channel: a validation push goes out, until one is allowed. */
    private void setPushToken(JsonObject device, String token) {
        if (token == null || token.isEmpty() || token.equals(string(device, "pushToken"))) {
            return;
        }
        device.addProperty("pushToken", token);
        if (device.has("pushKey") && !"ENROLLED".equals(string(device, "pushStatus"))) {
            device.addProperty("pushStatus", "INITIATED");
            JsonObject request = newRequest(device, "ENROLLMENT", "Push channel validation");
            request.getAsJsonObject("data").addProperty("body", "Validates the push channel of this device");
            push(device, request);
        }
    }

    private JsonObject newRequest(JsonObject device, String scenario, String title) {
        String txnId = randomHex(16);
        JsonObject data = new JsonObject();
        data.addProperty("deviceId", string(device, "deviceId"));
        data.addProperty("requestScenario", scenario);
        data.addProperty("txnId", txnId);
        data.addProperty("expiryTime", EXPIRY_MILLIS);
        data.addProperty("title", title);
        JsonObject request = new JsonObject();
        request.addProperty("txnId", txnId);
        request.addProperty("deviceId", string(device, "deviceId"));
        request.addProperty("created", System.currentTimeMillis());
        request.add("data", data);
        requests.put(txnId, request);
        return request;
    }

    /** Puts the request's data map in the outbox of the device's push token, when it has a channel. */
    private void push(JsonObject device, JsonObject request) {
        boolean channel = device.has("pushKey") && device.has("pushToken");
        if (channel) {
            JsonObject message = new JsonObject();
            message.addProperty("data", request.getAsJsonObject("data").toString());
            send(string(device, "pushToken"), message);
        }
        request.addProperty("pushed", channel);
    }

    /** Puts a push message (its data map) in the outbox of a push token. */
    void send(String pushToken, JsonObject data) {
        outbox.computeIfAbsent(pushToken, token -> new JsonArray()).add(data);
    }

    private boolean open(JsonObject request) {
        long expiry = request.getAsJsonObject("data").get("expiryTime").getAsLong();
        return !request.has("answer") && System.currentTimeMillis() - request.get("created").getAsLong() < expiry;
    }

    /** GET PendingNotifications/<id>: the open login requests, as the app's pull reads them. */
    private Reply pendingNotifications(String deviceId) {
        JsonObject notificationSettings = policy.getAsJsonObject("notificationSettings");
        if (notificationSettings == null || !notificationSettings.get("pullEnabled").getAsBoolean()) {
            return Reply.error(404, "AUTH-1014", "Pull notifications are disabled");
        }
        JsonArray pending = new JsonArray();
        for (JsonObject request : requests.values()) {
            JsonObject data = request.getAsJsonObject("data");
            if (deviceId.equals(string(request, "deviceId")) && "LOGIN".equals(string(data, "requestScenario")) && open(request)) {
                JsonObject wrapped = new JsonObject();
                wrapped.add("data", data);
                JsonObject notification = new JsonObject();
                notification.addProperty("data", wrapped.toString());
                pending.add(notification);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("pendingNotifications", pending);
        return Reply.json(200, answer);
    }

    /** POST or PUT AppAuthRequests/<txnId>: records the device's allow or deny. */
    private Reply answer(JsonObject device, JsonObject request, JsonObject answer) {
        if (request == null || !string(device, "deviceId").equals(string(request, "deviceId")) || !open(request)) {
            return Reply.error(404, "AUTH-1006", "The request is unknown, answered or expired");
        }
        request.add("answer", answer);
        boolean accepted = "ACCEPTED".equals(string(answer, "status"));
        boolean numberMatches = !request.has("number") || string(request, "number").equals(string(answer, "numberMatchingCode"));
        String result = !accepted ? "DENIED" : numberMatches ? "ALLOWED" : "DENIED_NUMBER_MISMATCH";
        request.addProperty("result", result);
        if (result.equals("ALLOWED") && "ENROLLMENT".equals(string(request.getAsJsonObject("data"), "requestScenario"))) {
            device.addProperty("pushStatus", "ENROLLED");
        }
        return numberMatches ? Reply.json(200, status(result)) : Reply.error(400, "AUTH-1008", "The number does not match");
    }

    private Reply admin(HttpExchange exchange, String[] path, String body) {
        String method = exchange.getRequestMethod();
        String route = path.length > 0 ? path[0] : "";
        String id = path.length > 1 ? path[1] : "";
        if (method.equals("POST") && route.equals("enrollments")) {
            return Reply.json(201, enroll(body.isEmpty() ? new JsonObject() : parse(body)));
        } else if (method.equals("PUT") && route.equals("policy")) {
            policy = parse(body);
            return Reply.json(200, policy);
        } else if (method.equals("GET") && route.equals("policy")) {
            return Reply.json(200, policy);
        } else if (method.equals("POST") && route.equals("loginRequests")) {
            return loginRequest(parse(body));
        } else if (method.equals("GET") && route.equals("loginRequests") && requests.containsKey(id)) {
            return Reply.json(200, requests.get(id));
        } else if (method.equals("GET") && route.equals("devices") && devices.containsKey(id)) {
            return Reply.json(200, devices.get(id));
        } else if (method.equals("GET") && route.equals("outbox")) {
            JsonArray messages = outbox.remove(id);
            JsonObject answer = new JsonObject();
            answer.add("messages", messages == null ? new JsonArray() : messages);
            return Reply.json(200, answer);
        }
        return Reply.error(404, "NOT-FOUND", method + " /admin/" + String.join("/", path));
    }

    /** Issues an enrollment: the URI a QR code would hold. The TOTP and key settings follow the policy. */
    private JsonObject enroll(JsonObject input) {
        JsonObject totp = policy.getAsJsonObject("totpSettings");
        JsonObject app = policy.getAsJsonObject("clientAppSettings");
        JsonObject enrollment = new JsonObject();
        enrollment.addProperty("deviceId", randomHex(16));
        enrollment.addProperty("requestId", randomHex(16));
        enrollment.addProperty("otp", randomHex(10));
        enrollment.addProperty("user", option(input, "user", "user1"));
        enrollment.addProperty("issuer", ISSUER);
        enrollment.addProperty("companyName", COMPANY);
        enrollment.addProperty("serviceType", option(input, "serviceType", "TOTP"));
        enrollment.addProperty("algorithm", option(input, "algorithm", string(totp, "hashingAlgorithm")));
        enrollment.addProperty("digits", Integer.parseInt(option(input, "digits", string(totp, "passcodeLength"))));
        enrollment.addProperty("period", Long.parseLong(option(input, "period", string(totp, "totpTimeStep"))));
        enrollment.addProperty("encoding", option(input, "encoding", "BASE32"));
        enrollment.addProperty("signingAlgorithm", string(app, "requestSigningAlgo"));
        enrollment.addProperty("keyPairLength", string(app, "keyPairLength"));
        boolean https = input.has("https") && input.get("https").getAsBoolean();
        enrollment.addProperty("loginUrl", (https ? server.httpsUrl() : server.httpUrl()) + API);
        String[][] parameters = {{"Issuer", "issuer"}, {"ServiceName", "companyName"}, {"LoginURL", "loginUrl"},
                {"otp", "otp"}, {"deviceId", "deviceId"}, {"RequestId", "requestId"}, {"RSA", "signingAlgorithm"},
                {"KeyPairLength", "keyPairLength"}, {"ServiceType", "serviceType"}, {"algorithm", "algorithm"},
                {"digits", "digits"}, {"period", "period"}, {"SSE", "encoding"}};
        StringBuilder uri = new StringBuilder(option(input, "scheme", "otpauth")).append("://totp/")
                .append(encode(ISSUER)).append(':').append(encode(string(enrollment, "user")));
        for (String[] parameter : parameters) {
            uri.append(parameter == parameters[0] ? '?' : '&').append(parameter[0]).append('=')
                    .append(encode(string(enrollment, parameter[1])));
        }
        enrollment.addProperty("uri", uri.toString());
        enrollments.put(string(enrollment, "deviceId"), enrollment);
        return enrollment;
    }

    /** Admin: a login request for an enrolled device, pulled and, over its push channel, pushed. */
    private Reply loginRequest(JsonObject input) {
        JsonObject device = devices.get(string(input, "deviceId"));
        if (device == null) {
            return Reply.error(404, "AUTH-1003", "No such device");
        }
        boolean numberMatching = input.has("numberMatching") && input.get("numberMatching").getAsBoolean();
        JsonObject request = newRequest(device, "LOGIN", "Login request");
        request.getAsJsonObject("data").addProperty("expiryTime", Long.parseLong(option(input, "expiryTime", "" + EXPIRY_MILLIS)));
        JsonObject attributes = new JsonObject();
        attributes.addProperty("userName", option(input, "userName", string(device, "user")));
        attributes.addProperty("resourceName", option(input, "resourceName", ""));
        attributes.addProperty("ipAddress", option(input, "ipAddress", "127.0.0.1"));
        attributes.addProperty("location", option(input, "location", ""));
        attributes.addProperty("browser", option(input, "browser", ""));
        attributes.addProperty("tenantName", ISSUER);
        attributes.addProperty("domainName", ISSUER);
        attributes.addProperty("isNumberMatchingEnabled", String.valueOf(numberMatching));
        attributes.addProperty("time", System.currentTimeMillis());
        attributes.addProperty("loginURL", string(device, "loginUrl"));
        if (numberMatching) {
            List<Integer> choices = new ArrayList<>();
            while (choices.size() < 3) {
                int number = 10 + random.nextInt(90);
                if (!choices.contains(number)) {
                    choices.add(number);
                }
            }
            request.addProperty("number", choices.get(0));
            Collections.shuffle(choices, random);
            JsonArray numberMatch = new JsonArray();
            choices.forEach(numberMatch::add);
            attributes.add("numberMatch", numberMatch);
        }
        request.getAsJsonObject("data").add("additionalAttributes", attributes);
        push(device, request);
        return Reply.json(201, request);
    }

    static JsonObject parse(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static String option(JsonObject input, String name, String fallback) {
        String value = string(input, name);
        return value == null ? fallback : value;
    }

    private static JsonObject status(String status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        return answer;
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static String base32(byte[] data) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder out = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                out.append(alphabet.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) {
            out.append(alphabet.charAt((buffer << (5 - bits)) & 31));
        }
        return out.toString();
    }

    private static byte[] makeLogo() throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, (x / 12 + y / 12) % 2 == 0 ? 0x1565c0 : 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}

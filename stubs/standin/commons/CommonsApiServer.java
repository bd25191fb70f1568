// Stand-in for the maker's commons REST API server, for local runs and tests. It is not the real
// service: users, tokens, payments, push registrations, acks and stored objects live in memory for
// as long as one instance runs, and the application config comes from the data file beside this
// class (standin/commons/{appname}.json on the class path).
package standin.commons;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves the paths of MDRSCommonsApi under /v1/ on 127.0.0.1. Every reply is the MDRSApiResponse
 * envelope (resultType, result, error). Auth tokens are HS256 JWTs whose "d.uid" is the user's id,
 * so the Firebase stand-in accepts them as custom tokens.
 */
public class CommonsApiServer implements HttpHandler {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String API_PREFIX = "/v1/";
    private static final String SUCCESS = "success";
    private static final String VALIDATION_ERROR = "validation_error";
    private static final String ERROR = "error";
    private static final String AUTH_ERROR = "auth_error";
    private static final String TOKEN_EXPIRED_ERROR = "token_expired_error";

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;

    private volatile long tokenLifetimeSeconds = Long.getLong("commons.tokenLifetimeSeconds", 3600L);
    private final byte[] jwtSecret;

    private final Map<String, JsonObject> appData = new HashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    /** refresh token -> account id */
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** presigned URL ticket -> what it allows */
    private final Map<String, Presign> presigns = new HashMap<>();
    /** account id -> blob key -> content */
    private final Map<String, Map<String, byte[]>> objects = new HashMap<>();
    private final JsonArray acks = new JsonArray();
    private final JsonArray pushMessages = new JsonArray();
    private final JsonArray resetPasswordRequests = new JsonArray();

    public CommonsApiServer(int port) {
        this.requestedPort = port;
        String secret = System.getProperty("commons.jwtSecret");
        if (secret != null) {
            jwtSecret = secret.getBytes(UTF8);
        } else {
            jwtSecret = new byte[32];
            random.nextBytes(jwtSecret);
        }
    }

    public static void main(String[] args) throws Exception {
        CommonsApiServer server = new CommonsApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        server.start();
        System.out.println("Commons API stand-in listening at " + server.getBaseUrl());
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        server.createContext("/", this);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + API_PREFIX;
    }

    /** Applies to the tokens issued from then on; 0 issues tokens that are stale at once. */
    public void setTokenLifetimeSeconds(long seconds) {
        tokenLifetimeSeconds = seconds;
    }

    /* ---------- read accessors for tests ---------- */

    /** The user as user/self/ shows it (payments and push registrations included), or null. */
    public synchronized JsonObject getUser(String usernameOrEmail) {
        for (Account account : accounts) {
            if (account.matches(usernameOrEmail)) {
                return gson.toJsonTree(account).getAsJsonObject();
            }
        }
        return null;
    }

    /** The user's stored objects by blob key; empty when none or no such user. */
    public synchronized Map<String, byte[]> getStoredObjects(String username) {
        Map<String, byte[]> copy = new LinkedHashMap<>();
        for (Account account : accounts) {
            if (account.matches(username) && objects.containsKey(account.id)) {
                copy.putAll(objects.get(account.id));
            }
        }
        return copy;
    }

    /** Each ack as {messageId, username, status}. */
    public synchronized JsonArray getAcks() {
        return acks.deepCopy();
    }

    /** Each reset-password request as {username, email, token, utcCreateDate}. */
    public synchronized JsonArray getResetPasswordRequests() {
        return resetPasswordRequests.deepCopy();
    }

    /* ---------- HTTP ---------- */

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String[] p = path.startsWith(API_PREFIX) ? path.substring(API_PREFIX.length()).split("/") : new String[]{""};
            if (p.length == 2 && p[0].equals("s3")) {
                handleObject(exchange, p[1]);
                return;
            }
            JsonElement result = route(exchange, exchange.getRequestMethod(), p);
            sendEnvelope(exchange, 200, SUCCESS, result, null);
        } catch (ApiError e) {
            sendEnvelope(exchange, e.status, e.resultType, null, e.error);
        } catch (RuntimeException e) {
            sendEnvelope(exchange, 500, ERROR, null, errorObject("Internal server error.", e.toString()));
        } finally {
            exchange.close();
        }
    }

    private JsonElement route(HttpExchange ex, String method, String[] p) {
        boolean get = method.equals("GET"), post = method.equals("POST"), put = method.equals("PUT"), delete = method.equals("DELETE");
        int n = p.length;
        switch (p[0]) {
            case "application":
                if (n == 2 && get) return application(p[1]);
                break;
            case "auth":
                if (n == 1 && post) return login(ex);
                if (n == 2 && post && p[1].equals("generate_access_token")) return refresh(ex);
                break;
            case "user":
                if (n == 1 && post) return saveUser(ex);
                if (n == 1 && put) return updateUser(ex);
                if (n == 2 && get && p[1].equals("self")) return gson.toJsonTree(authenticate(ex));
                if (n == 2 && post && p[1].equals("create_reset_password")) return createResetPassword(ex);
                if (n == 2 && (post || put) && p[1].equals("push_registrations")) return savePushRegistration(ex);
                if (n == 4 && delete && p[1].equals("push_notifications") && p[2].equals("providers")) return deletePushRegistrations(ex, p[3]);
                if (n == 3 && post && p[1].equals("push_notifications")) return sendPushMessage(ex, p[2]);
                if (n == 3 && post && p[1].equals("s3") && p[2].equals("presigned_url")) return presign(ex);
                if (n == 2 && delete && p[1].equals("s3")) return deleteObjects(ex);
                if (n == 2 && get) return userExists(ex, p[1]);
                break;
            case "payment":
                if (n == 1 && post) return savePayment(ex);
                if (n == 2 && delete) return deletePayment(ex, p[1]);
                if (n == 3 && get && p[1].equals("promo_code")) return verifyPromoCode(ex, p[2]);
                break;
            case "ack_queue":
                if (n == 2 && post) return ack(ex, p[1]);
                break;
            default:
                break;
        }
        throw new ApiError(404, ERROR, "Not found.");
    }

    /* ---------- application ---------- */

    private JsonObject appData(String appName) {
        if (appName == null || !appName.matches("[A-Za-z0-9_]+")) {
            return null;
        }
        JsonObject data = appData.get(appName);
        if (data == null) {
            InputStream in = CommonsApiServer.class.getResourceAsStream(appName + ".json");
            if (in == null) {
                return null;
            }
            try {
                data = gson.fromJson(new InputStreamReader(in, UTF8), JsonObject.class);
            } finally {
                closeQuietly(in);
            }
            appData.put(appName, data);
        }
        return data;
    }

    private JsonObject application(String appName) {
        JsonObject data = appData(appName);
        if (data == null) {
            throw new ApiError(404, ERROR, "Unknown application " + appName + ".");
        }
        return data.getAsJsonObject("application");
    }

    /** The app named by the appname header of unauthenticated calls. */
    private String requireApp(HttpExchange ex) {
        String appName = ex.getRequestHeaders().getFirst("appname");
        if (appData(appName) == null) {
            throw new ApiError(400, ERROR, "Unknown application.");
        }
        return appName;
    }

    private static JsonObject billingSku(JsonObject application, String sku) {
        for (JsonElement element : application.getAsJsonArray("billingSkus")) {
            if (element.getAsJsonObject().get("sku").getAsString().equalsIgnoreCase(sku)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /* ---------- users and tokens ---------- */

    private JsonElement saveUser(HttpExchange ex) {
        String app = requireApp(ex);
        JsonObject body = body(ex);
        String username = lower(str(body, "username"));
        String email = lower(str(body, "email"));
        String password = str(body, "password");
        Errors errors = new Errors();
        if (isBlank(username)) {
            errors.add("username", "Please enter a username.");
        } else if (!username.matches("[a-z0-9_-]{3,30}")) {
            errors.add("username", "A username has 3 to 30 letters, digits, '_' or '-'.");
        } else if (find(app, username) != null) {
            errors.add("username", "The username " + username + " is already taken.");
        }
        checkEmail(app, email, null, errors);
        if (password == null || password.isEmpty()) {
            errors.add("password", "Please enter a password.");
        } else if (body.has("confirmPassword") && !password.equals(str(body, "confirmPassword"))) {
            errors.add("confirmPassword", "The passwords do not match.");
        }
        errors.throwIfAny();

        Account account = new Account();
        account.id = UUID.randomUUID().toString();
        account.username = username;
        account.email = email;
        account.password = password;
        account.applicationName = app;
        account.deviceId = str(body, "deviceId");
        account.metadata = body.has("metadata") && body.get("metadata").isJsonObject() ? body.getAsJsonObject("metadata") : null;
        accounts.add(account);
        return gson.toJsonTree(account);
    }

    private void checkEmail(String app, String email, Account self, Errors errors) {
        Account other = isBlank(email) ? null : find(app, email);
        if (isBlank(email)) {
            errors.add("email", "Please enter your email address.");
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.add("email", email + " is not a valid email address.");
        } else if (other != null && other != self) {
            errors.add("email", "An account with the email address " + email + " already exists.");
        }
    }

    private JsonElement updateUser(HttpExchange ex) {
        Account account = authenticate(ex);
        JsonObject body = body(ex);
        String email = lower(str(body, "email"));
        if (email != null && !email.equals(account.email)) {
            Errors errors = new Errors();
            checkEmail(account.applicationName, email, account, errors);
            errors.throwIfAny();
            account.email = email;
        }
        if (body.has("metadata") && body.get("metadata").isJsonObject()) {
            account.metadata = body.getAsJsonObject("metadata");
        }
        return gson.toJsonTree(account);
    }

    private JsonElement userExists(HttpExchange ex, String usernameOrEmail) {
        Account account = find(requireApp(ex), lower(usernameOrEmail));
        if (account == null) {
            throw new ApiError(404, ERROR, "No account found for " + usernameOrEmail + ".");
        }
        JsonObject result = new JsonObject();
        result.addProperty("exists", true);
        result.addProperty("username", account.username);
        return result;
    }

    private JsonElement createResetPassword(HttpExchange ex) {
        String app = requireApp(ex);
        String usernameOrEmail = lower(str(body(ex), "usernameOrEmail"));
        if (isBlank(usernameOrEmail)) {
            new Errors().add("usernameOrEmail", "Please enter your username or email address.").throwIfAny();
        }
        Account account = find(app, usernameOrEmail);
        if (account == null) {
            throw new ApiError(404, ERROR, "We could not find an account for " + usernameOrEmail + ".");
        }
        JsonObject request = new JsonObject();
        request.addProperty("username", account.username);
        request.addProperty("email", account.email);
        request.addProperty("token", randomToken());
        request.addProperty("utcCreateDate", System.currentTimeMillis());
        resetPasswordRequests.add(request);
        return null;
    }

    private JsonElement login(HttpExchange ex) {
        String app = requireApp(ex);
        JsonObject body = body(ex);
        String usernameOrEmail = lower(str(body, "usernameOrEmail"));
        String password = str(body, "password");
        Errors errors = new Errors();
        if (isBlank(usernameOrEmail)) {
            errors.add("usernameOrEmail", "Please enter your username or email address.");
        }
        if (password == null || password.isEmpty()) {
            errors.add("password", "Please enter your password.");
        }
        errors.throwIfAny();
        Account account = find(app, usernameOrEmail);
        if (account == null || !password.equals(account.password)) {
            // 400, not 401: a failed sign-in is no stale token for MDRSTokenAuthenticator to refresh.
            throw new ApiError(400, AUTH_ERROR, "The username/email or password is incorrect.");
        }
        String refreshToken = randomToken();
        refreshTokens.put(refreshToken, account.id);
        return loginToken(account, refreshToken);
    }

    private JsonElement refresh(HttpExchange ex) {
        String refreshToken = ex.getRequestHeaders().getFirst("refreshtoken");
        Account account = refreshToken == null ? null : byId(refreshTokens.get(refreshToken));
        if (account == null) {
            throw new ApiError(401, AUTH_ERROR, "Your session has ended. Please sign in again.");
        }
        return loginToken(account, refreshToken);
    }

    private JsonObject loginToken(Account account, String refreshToken) {
        long now = System.currentTimeMillis();
        long expSeconds = (now + tokenLifetimeSeconds * 1000L) / 1000L;
        JsonObject header = new JsonObject();
        header.addProperty("alg", "HS256");
        header.addProperty("typ", "JWT");
        JsonObject d = new JsonObject();
        d.addProperty("uid", account.id);
        JsonObject payload = new JsonObject();
        payload.addProperty("v", 0);
        payload.addProperty("iat", now / 1000L);
        payload.addProperty("exp", expSeconds);
        payload.add("d", d);
        String signingInput = base64(header.toString().getBytes(UTF8)) + "." + base64(payload.toString().getBytes(UTF8));

        JsonObject token = new JsonObject();
        token.addProperty("token", signingInput + "." + base64(hmac(signingInput)));
        token.addProperty("refreshToken", refreshToken);
        token.addProperty("expires", expSeconds * 1000L);
        return token;
    }

    /** The account of the authtoken header; 401 when it is missing, forged, unknown or stale. */
    private Account authenticate(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("authtoken");
        String[] parts = token == null ? new String[0] : token.split("\\.");
        Account account = null;
        long exp = 0;
        if (parts.length == 3 && MessageDigest.isEqual(base64(hmac(parts[0] + "." + parts[1])).getBytes(UTF8), parts[2].getBytes(UTF8))) {
            JsonObject payload = gson.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]), UTF8), JsonObject.class);
            account = byId(payload.getAsJsonObject("d").get("uid").getAsString());
            exp = payload.get("exp").getAsLong();
        }
        if (account == null) {
            throw new ApiError(401, AUTH_ERROR, "You are not signed in.");
        }
        if (System.currentTimeMillis() >= exp * 1000L) {
            throw new ApiError(401, TOKEN_EXPIRED_ERROR, "Your session has expired. Please sign in again.");
        }
        return account;
    }

    private Account find(String app, String usernameOrEmail) {
        for (Account account : accounts) {
            if (account.applicationName.equals(app) && account.matches(usernameOrEmail)) {
                return account;
            }
        }
        return null;
    }

    private Account byId(String id) {
        for (Account account : accounts) {
            if (account.id.equals(id)) {
                return account;
            }
        }
        return null;
    }

    /* ---------- push ---------- */

    private JsonElement savePushRegistration(HttpExchange ex) {
        Account account = authenticate(ex);
        JsonObject registration = body(ex);
        String provider = str(registration, "provider");
        String token = str(registration, "token");
        Errors errors = new Errors();
        if (isBlank(provider)) {
            errors.add("provider", "A push provider is required.");
        }
        if (isBlank(token)) {
            errors.add("token", "A push token is required.");
        }
        errors.throwIfAny();
        if (isBlank(str(registration, "id"))) {
            registration.addProperty("id", UUID.randomUUID().toString());
        }
        // Saving again with the same id, or the same provider and token, replaces the earlier one.
        for (Iterator<JsonObject> it = account.pushRegistrations.iterator(); it.hasNext(); ) {
            JsonObject existing = it.next();
            if (str(existing, "id").equals(str(registration, "id"))
                    || (provider.equals(str(existing, "provider")) && token.equals(str(existing, "token")))) {
                it.remove();
            }
        }
        account.pushRegistrations.add(registration);
        return gson.toJsonTree(account.pushRegistrations);
    }

    private JsonElement deletePushRegistrations(HttpExchange ex, String provider) {
        Account account = authenticate(ex);
        for (Iterator<JsonObject> it = account.pushRegistrations.iterator(); it.hasNext(); ) {
            if (provider.equalsIgnoreCase(str(it.next(), "provider"))) {
                it.remove();
            }
        }
        return gson.toJsonTree(account.pushRegistrations);
    }

    /** Delivers to the user's registrations of that provider, i.e. records it with their tokens. */
    private JsonElement sendPushMessage(HttpExchange ex, String provider) {
        Account account = authenticate(ex);
        JsonObject message = body(ex);
        JsonArray recipients = new JsonArray();
        for (JsonObject registration : account.pushRegistrations) {
            if (provider.equalsIgnoreCase(str(registration, "provider"))) {
                recipients.add(registration.get("token"));
            }
        }
        JsonObject record = new JsonObject();
        record.addProperty("username", account.username);
        record.addProperty("provider", provider);
        record.add("message", message);
        record.add("recipients", recipients);
        pushMessages.add(record);
        return null;
    }

    private JsonElement ack(HttpExchange ex, String messageId) {
        Account account = authenticate(ex);
        JsonObject record = new JsonObject();
        record.addProperty("messageId", messageId);
        record.addProperty("username", account.username);
        record.add("status", body(ex));
        acks.add(record);
        return null;
    }

    /* ---------- payments ---------- */

    private JsonElement savePayment(HttpExchange ex) {
        Account account = authenticate(ex);
        JsonObject payment = body(ex);
        String sku = str(payment, "billingSku");
        Errors errors = new Errors();
        if (isBlank(sku)) {
            errors.add("billingSku", "A billing SKU is required.");
        } else if (billingSku(application(account.applicationName), sku) == null) {
            errors.add("billingSku", sku + " is not a billing SKU of this application.");
        }
        if (isBlank(str(payment, "paymentProvider"))) {
            errors.add("paymentProvider", "A payment provider is required.");
        }
        errors.throwIfAny();
        if (isBlank(str(payment, "id"))) {
            payment.addProperty("id", UUID.randomUUID().toString());
        }
        payment.addProperty("username", account.username);
        payment.addProperty("appname", account.applicationName);
        if (!payment.has("utcCreateDate") || payment.get("utcCreateDate").getAsLong() == 0) {
            payment.addProperty("utcCreateDate", System.currentTimeMillis());
        }
        removePayment(account, str(payment, "id"));
        account.payments.add(payment);
        return payment;
    }

    private JsonElement deletePayment(HttpExchange ex, String paymentId) {
        if (!removePayment(authenticate(ex), paymentId)) {
            throw new ApiError(404, ERROR, "Payment " + paymentId + " not found.");
        }
        return null;
    }

    private static boolean removePayment(Account account, String paymentId) {
        for (Iterator<JsonObject> it = account.payments.iterator(); it.hasNext(); ) {
            if (str(it.next(), "id").equals(paymentId)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    private JsonElement verifyPromoCode(HttpExchange ex, String promoCode) {
        Account account = authenticate(ex);
        JsonObject data = appData(account.applicationName);
        JsonObject sku = null;
        if (data.has("promoCodes")) {
            for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("promoCodes").entrySet()) {
                if (entry.getKey().equalsIgnoreCase(promoCode.trim())) {
                    sku = billingSku(data.getAsJsonObject("application"), entry.getValue().getAsString());
                }
            }
        }
        if (sku == null) {
            throw new ApiError(404, ERROR, "The promo code " + promoCode + " is not valid.");
        }
        return sku;
    }

    /* ---------- stored objects ---------- */

    private JsonElement presign(HttpExchange ex) {
        Account account = authenticate(ex);
        JsonObject body = body(ex);
        Presign presign = new Presign();
        presign.accountId = account.id;
        presign.blobKey = str(body, "blobKey");
        presign.operation = str(body, "operation");
        presign.contentType = str(body, "contentType");
        long expiresSeconds = body.has("expiresSeconds") ? body.get("expiresSeconds").getAsLong() : 0;
        Errors errors = new Errors();
        if (isBlank(presign.blobKey)) {
            errors.add("blobKey", "A blob key is required.");
        }
        if (!"putObject".equals(presign.operation) && !"getObject".equals(presign.operation) && !"deleteObject".equals(presign.operation)) {
            errors.add("operation", "The operation must be getObject, putObject or deleteObject.");
        } else if ("putObject".equals(presign.operation) && isBlank(presign.contentType)) {
            errors.add("contentType", "A content type is required to put an object.");
        }
        // There is only a lower bound: S3 caps a presigned URL's lifetime at seven days, while
        // here any positive number of seconds is accepted.
        if (expiresSeconds <= 0) {
            errors.add("expiresSeconds", "The expiry must be a positive number of seconds.");
        }
        errors.throwIfAny();
        presign.expiresAt = System.currentTimeMillis() + expiresSeconds * 1000L;
        String ticket = randomToken();
        presigns.put(ticket, presign);
        // Points back at this server under the host the client used to reach it.
        String host = ex.getRequestHeaders().getFirst("Host");
        return new JsonPrimitive("http://" + (host != null ? host : "127.0.0.1:" + getPort()) + API_PREFIX + "s3/" + ticket);
    }

    private JsonElement deleteObjects(HttpExchange ex) {
        objects.remove(authenticate(ex).id);
        return null;
    }

    /** A presigned URL: the verb must be the operation it was issued for, and a PUT its content type. */
    private void handleObject(HttpExchange ex, String ticket) throws IOException {
        String method = ex.getRequestMethod();
        Presign presign = presigns.get(ticket);
        String operation = method.equals("PUT") ? "putObject" : method.equals("GET") ? "getObject" : method.equals("DELETE") ? "deleteObject" : "";
        if (presign == null || !presign.operation.equals(operation)) {
            // Errors here are plain text, whereas S3 answers with an XML error document carrying a
            // code such as SignatureDoesNotMatch or AccessDenied.
            sendRaw(ex, 403, "The request signature does not match.".getBytes(UTF8));
            return;
        }
        if (System.currentTimeMillis() > presign.expiresAt) {
            sendRaw(ex, 403, "The request has expired.".getBytes(UTF8));
            return;
        }
        Map<String, byte[]> userObjects = objects.get(presign.accountId);
        if (operation.equals("putObject")) {
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            // Only the media type is compared, so parameters such as charset may differ; S3 signs
            // the Content-Type value itself, so any difference there fails the signature.
            if (contentType == null || !mediaType(contentType).equals(mediaType(presign.contentType))) {
                sendRaw(ex, 403, "The content type does not match the signed request.".getBytes(UTF8));
                return;
            }
            if (userObjects == null) {
                userObjects = new LinkedHashMap<>();
                objects.put(presign.accountId, userObjects);
            }
            // Only the bytes are kept, not the content type, so a later GET sends no Content-Type
            // header, whereas S3 returns the one given at upload.
            userObjects.put(presign.blobKey, readAll(ex.getRequestBody()));
            // S3 also returns an ETag header for the stored object; none is sent here.
            sendRaw(ex, 200, new byte[0]);
        } else if (userObjects == null || !userObjects.containsKey(presign.blobKey)) {
            sendRaw(ex, 404, "The specified key does not exist.".getBytes(UTF8));
        } else if (operation.equals("getObject")) {
            sendRaw(ex, 200, userObjects.get(presign.blobKey));
        } else {
            userObjects.remove(presign.blobKey);
            sendRaw(ex, 204, null);
        }
    }

    /* ---------- helpers ---------- */

    private JsonObject body(HttpExchange ex) {
        try {
            JsonElement body = gson.fromJson(new String(readAll(ex.getRequestBody()), UTF8), JsonElement.class);
            return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        } catch (IOException | RuntimeException e) {
            throw new ApiError(400, ERROR, "The request could not be read.");
        }
    }

    private void sendEnvelope(HttpExchange ex, int status, String resultType, JsonElement result, JsonElement error) throws IOException {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("resultType", resultType);
        if (result != null) {
            envelope.add("result", result);
        }
        if (error != null) {
            envelope.add("error", error);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        sendRaw(ex, status, envelope.toString().getBytes(UTF8));
    }

    private static void sendRaw(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes == null ? -1 : bytes.length == 0 ? -1 : bytes.length);
        if (bytes != null && bytes.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }

    private static JsonObject errorObject(String displayMessage, String errorMessage) {
        JsonObject error = new JsonObject();
        error.addProperty("displayMessage", displayMessage);
        error.addProperty("errorMessage", errorMessage);
        return error;
    }

    private static String str(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String lower(String value) {
        return value == null ? null : value.trim().toLowerCase();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String mediaType(String contentType) {
        return contentType.split(";")[0].trim().toLowerCase();
    }

    private String randomToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return base64(bytes);
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private byte[] hmac(String input) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(jwtSecret, "HmacSHA256"));
            return mac.doFinal(input.getBytes(UTF8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user as the API shows it; the password is transient, so Gson never writes it out. */
    private static final class Account {
        String id;
        String username;
        String email;
        transient String password;
        String applicationName;
        String deviceId;
        JsonObject metadata;
        List<JsonObject> pushRegistrations = new ArrayList<>();
        List<JsonObject> payments = new ArrayList<>();

        boolean matches(String usernameOrEmail) {
            return usernameOrEmail != null
                    && (usernameOrEmail.equalsIgnoreCase(username) || usernameOrEmail.equalsIgnoreCase(email));
        }
    }

    private static final class Presign {
        String accountId;
        String blobKey;
        String operation;
        String contentType;
        long expiresAt;
    }

    /** Collects ValidationErrors entries: {length, errors: [{propertyName, errorMessage, displayMessage}]}. */
    private static final class Errors {
        private final JsonArray errors = new JsonArray();

        Errors add(String propertyName, String displayMessage) {
            JsonObject error = errorObject(displayMessage, propertyName + " is invalid");
            error.addProperty("propertyName", propertyName);
            errors.add(error);
            return this;
        }

        void throwIfAny() {
            if (errors.size() > 0) {
                JsonObject error = new JsonObject();
                error.addProperty("length", errors.size());
                error.add("errors", errors);
                throw new ApiError(400, VALIDATION_ERROR, error);
            }
        }
    }

    private static final class ApiError extends RuntimeException {
        final int status;
        final String resultType;
        final JsonElement error;

        ApiError(int status, String resultType, String displayMessage) {
            this(status, resultType, errorObject(displayMessage, displayMessage));
        }

        ApiError(int status, String resultType, JsonElement error) {
            super(resultType);
            this.status = status;
            this.resultType = resultType;
            this.error = error;
        }
    }
}

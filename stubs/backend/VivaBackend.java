// Stand-in for the app's backend server, which cannot be had here: it runs on this machine over
// OkHttp's MockWebServer and answers the endpoints the app calls from what it was sent and what it
// holds (tokens it issued, the gateway's devices and their states, and what the app reported).
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class VivaBackend extends Dispatcher {
    /** A device of the gateway, with the state that the app switches. */
    public static final class Device {
        public final String id;
        public final String label;
        /** What the device is, which gives the commands a rule may send it: PLUG, LIGHT, COLORED_LIGHT, SHUTTER or THERMOSTAT. */
        public String kind;
        public boolean on;
        /** The events that the device raises, which can trigger a rule (a button's press, say). */
        public final List<String> events = new ArrayList<>();

        public Device(String id, String label, boolean light) {
            this.id = id;
            this.label = label;
            this.kind = light ? "LIGHT" : "PLUG";
        }

        /** A light of either kind, which all-lights switches. */
        public boolean isLight() {
            return kind.endsWith("LIGHT");
        }
    }

    /** A gateway that the signed-in user may use, with the role the user holds on it. */
    public static final class Gateway {
        public final String id, label, role;
        public final boolean installed;

        public Gateway(String id, String label, boolean installed, String role) {
            this.id = id;
            this.label = label;
            this.installed = installed;
            this.role = role;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    private final List<String> tokens = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Device> devices = Collections.synchronizedMap(new LinkedHashMap<>());
    /** What the app reported, by path: the headers and form fields of each request that carried a report. */
    public final Map<String, List<Map<String, String>>> reports = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The rules-engine's rules by id, as they were created or edited, and how many a gateway may hold. */
    public final Map<String, JsonObject> rules = Collections.synchronizedMap(new LinkedHashMap<>());
    public int ruleLimit = 10;
    private int rulesCreated;
    /** The accounts (by e-mail) that asked for their phone's verification link again. */
    public final List<String> verificationLinksSent = Collections.synchronizedList(new ArrayList<>());
    /** The gateway's event log (gateway/log), newest last: each device switched through actions/on|off is logged. */
    public final List<JsonObject> gatewayLog = Collections.synchronizedList(new ArrayList<>());
    /** The devices that app/v1/DisableDevices took off the gateway, by id. */
    public final List<String> disabledDevices = Collections.synchronizedList(new ArrayList<>());
    /**
     * The gateway's climate zones by id, each with the settings last sent for it (actions/set_thermostat_zone_settings
     * as query values, or core/V2017_02_24/Execute's body); settings for a zone that the gateway lacks are refused.
     */
    public final Map<String, Map<String, String>> zoneSettings = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * The insurance: whether the gateway is insured (app/v1/SwitchInsurance sets it; customer/info tells it with the
     * signed-in customer's admin user and address), and each insured customer's wallet balance in seconds by e-mail
     * (neosurance/v1/GetWallet; a customer without one has no wallet). The insurance portal's pages are under portal/.
     */
    /**
     * The energy-data provider: its accounts (e-mail to password), whether the customer gave consent (power/v1/Authenticate
     * with a provider account), and each meter's hourly readings in kWh by node address and UTC hour, which
     * power/v1/GetAggregatedData hands out by hour, day and month once consent was given.
     */
    public final Map<String, String> energyAccounts = Collections.synchronizedMap(new LinkedHashMap<>());
    public volatile boolean energyConsent;
    public final Map<String, java.util.SortedMap<java.time.LocalDateTime, Double>> energyReadings = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Subscriptions as the backend keeps them with its billing service (stripe/v1/*): the plans it sells
     * (`addPlan`), each customer's billing record by customer id (made with a Stripe id the first time it is
     * asked for; plan, subscription, card, address), and the invoices that paid subscriptions left. The billing
     * service answers unpaid, so a new paid subscription is declined, unless a test sets `billingPays`.
     */
    public final List<JsonObject> plans = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, JsonObject> billingCustomers = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<JsonObject> invoices = Collections.synchronizedList(new ArrayList<>());
    public volatile boolean billingPays;

    /** A plan for sale: its amount in cents a month (0 is free) and the string resource that names it. */
    public void addPlan(String id, int amount, String name) {
        JsonObject plan = new JsonObject();
        plan.addProperty("id", id);
        plan.addProperty("active", true);
        plan.addProperty("amount", amount);
        plan.addProperty("amountDecimal", amount);
        plan.addProperty("currency", "eur");
        plan.addProperty("interval", "month");
        plan.addProperty("intervalCount", 1);
        plan.addProperty("nickname", name);
        JsonObject metadata = new JsonObject();
        metadata.addProperty("title", name);
        plan.add("metadata", metadata);
        plans.add(plan);
    }

    private MockResponse billing(String call, JsonObject body) {
        JsonObject customer = billingCustomers.computeIfAbsent(body.get("customerId").getAsString(), id -> {
            JsonObject created = new JsonObject();
            created.addProperty("stripeId", "cus_" + id);
            return created;
        });
        JsonObject answer = new JsonObject();
        switch (call) {
            case "GetCustomer":
                return json(customer);
            case "GetPlans":
                answer.add("plans", gson.toJsonTree(plans));
                return json(answer);
            case "CreateEphemeralKeys":
                JsonObject key = new JsonObject();
                key.addProperty("id", "ephkey_" + customer.get("stripeId").getAsString());
                key.addProperty("secret", "ek_" + UUID.randomUUID());
                key.addProperty("apiVersion", body.get("apiVersion").getAsString());
                answer.addProperty("rawKey", key.toString());
                return json(answer);
            case "AttachPayment":
                customer.addProperty("card", body.get("paymentMethodId").getAsString());
                answer.add("error", null);
                return json(answer);
            case "UpdateCustomer": {
                customer.add("email", body.get("email"));
                JsonObject address = new JsonObject();
                address.add("address", body.get("address"));
                address.add("postCode", body.get("postalCode"));
                address.add("city", body.get("city"));
                address.add("country", body.get("country"));
                customer.add("address", address);
                return json(customer);
            }
            case "CreateSubscription":
            case "UpdateSubscription": {
                String planId = body.has("planId") && !body.get("planId").isJsonNull() ? body.get("planId").getAsString()
                        : customer.has("pendingPlanId") ? customer.get("pendingPlanId").getAsString() : null;
                JsonObject plan = plans.stream().filter(p -> p.get("id").getAsString().equals(planId)).findFirst().orElse(null);
                if (plan == null) return error(400, "invalid-plan");
                boolean free = plan.get("amount").getAsInt() == 0;
                answer.addProperty("actionRequired", false);
                if (!free && (!billingPays || !customer.has("card"))) {
                    customer.addProperty("pendingPlanId", planId);
                    answer.addProperty("paymentFailed", true);
                    answer.addProperty("invoiceId", "in_" + customer.get("stripeId").getAsString());
                    answer.addProperty("errorMessage", "Your card was declined.");
                    return json(answer);
                }
                customer.addProperty("planId", planId);
                customer.addProperty("planName", plan.get("nickname").getAsString());
                customer.addProperty("subscriptionId", "sub_" + UUID.randomUUID());
                customer.remove("endsAt");
                if (!free) {
                    JsonObject invoice = new JsonObject();
                    invoice.addProperty("customerId", body.get("customerId").getAsString());
                    invoice.addProperty("plan", plan.get("nickname").getAsString());
                    invoice.add("amount", plan.get("amount"));
                    invoice.add("currency", plan.get("currency"));
                    invoice.addProperty("created", System.currentTimeMillis());
                    invoice.add("subscriptionId", customer.get("subscriptionId"));
                    invoices.add(invoice);
                }
                answer.addProperty("paymentFailed", false);
                return json(answer);
            }
            case "CancelSubscription": {
                if (!customer.has("subscriptionId") || !customer.get("subscriptionId").getAsString().equals(body.get("subscriptionId").getAsString())) {
                    return error(400, "invalid-subscription");
                }
                // the subscription runs to the end of the period that its latest payment paid for; one never paid (a free plan) ends at once
                JsonObject paidPlan = plans.stream().filter(p -> p.get("id").equals(customer.get("planId"))).findFirst().orElseThrow();
                java.util.OptionalLong paid;
                synchronized (invoices) {
                    paid = invoices.stream().filter(i -> customer.get("subscriptionId").equals(i.get("subscriptionId")))
                            .mapToLong(i -> i.get("created").getAsLong()).max();
                }
                long endsAt = System.currentTimeMillis();
                if (paid.isPresent()) {
                    java.time.ZonedDateTime from = java.time.Instant.ofEpochMilli(paid.getAsLong()).atZone(java.time.ZoneOffset.UTC);
                    int periods = paidPlan.get("intervalCount").getAsInt();
                    endsAt = (paidPlan.get("interval").getAsString().equals("year") ? from.plusYears(periods) : from.plusMonths(periods)).toInstant().toEpochMilli();
                }
                customer.addProperty("endsAt", endsAt);
                answer.addProperty("endsAt", endsAt);
                return json(answer);
            }
            case "BillingHistory": {
                JsonArray list = new JsonArray();
                String id = body.get("customerId").getAsString();
                synchronized (invoices) {
                    invoices.stream().filter(i -> i.get("customerId").getAsString().equals(id)).forEach(list::add);
                }
                answer.add("invoices", list);
                return json(answer);
            }
            default:
                return new MockResponse().setResponseCode(404);
        }
    }
    /**
     * The A218 cameras' cloud (ipc/*, which the camera SDK's stand-in calls without the app's token): the SDK
     * sessions that ipc/login opened for an accepted token, by session; the cameras bound through one (a camera
     * registers at ipc/bind with the session that the wizard gave it; ipc/unbind removes it), which customer/info
     * lists, with the firmware that each reported at ipc/firmware; each camera's P2P password by the encrypted form that the camera object carries
     * (garnorex-ipc/V1/DecryptP2pPwd); and the snapshots uploaded (garnorex-ipc/V1/UploadSnapshot), by camera id.
     */
    public final Map<String, String> ipcSessions = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, JsonObject> cameras = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, String> p2pPasswords = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, String> snapshots = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The cameras' latest firmware (garnorex-ipc/V1/GetFWVersion and GetFWFile; the file is under ipc/files/). */
    public volatile String firmwareVersion = "1.0.0";
    /**
     * The customer's LG air conditioners as the LG cloud reports them (lg-ac/v1/GetDeviceProfile), by device id:
     * alias, currentTemperature, targetTemperature, power, mode, fanSpeed, swing and the supported lists. A command
     * (lg-ac/v1/SendCommand) changes the profile as the appliance would.
     */
    public final Map<String, JsonObject> lgAppliances = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * The LG account service (a sign-in service, on this machine: the `lg.account.url` setting points the app at
     * `lg/`): its accounts by e-mail (password), whose sign-in page sends the browser on to the app's redirect with a
     * one-time code; the backend's lg-ac/v1/Authenticate takes that code, after which LoggedIn says so.
     */
    public final Map<String, String> lgAccounts = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, String> lgCodes = Collections.synchronizedMap(new LinkedHashMap<>());
    public volatile boolean lgLoggedIn;
    /** The LG account signed in (lg-ac/v1/Authenticate), whose profile the ThinQ server's account gateway tells. */
    public volatile String lgEmail;
    /** The ThinQ server's certificates' one-time passwords, and the appliances that went online with one. */
    private final java.util.Set<String> thinqOtps = Collections.synchronizedSet(new java.util.HashSet<>());
    private final java.util.Set<String> thinqOnline = Collections.synchronizedSet(new java.util.HashSet<>());
    public volatile boolean insuranceEnabled;
    /** Each wallet's token (GetWallet), which the portal's pages for the wallet take, by e-mail. */
    public final Map<String, String> walletTokens = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, Integer> walletBalances = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Each insured customer's past activations of the insurance by e-mail: uid, activationTime and deactivationTime (ms). */
    public final Map<String, List<JsonObject>> walletActivations = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<String> appliedPresets = Collections.synchronizedList(new ArrayList<>());
    /** Push-to-talk audio that reached the intercom address, one body per talk, with its content type. */
    public final List<byte[]> intercomAudio = Collections.synchronizedList(new ArrayList<>());
    public final List<String> intercomContentTypes = Collections.synchronizedList(new ArrayList<>());
    public final String gatewayId = "gw-1";
    /** The user's gateways by id (the first is the one signed in to), how many a subscription allows, and the gateway each switched token is for. */
    public final Map<String, Gateway> gateways = Collections.synchronizedMap(new LinkedHashMap<>(Map.of(gatewayId, new Gateway(gatewayId, "Home", true, "ADMIN"))));
    public int gatewayLimit = 2;
    private final Map<String, String> tokenGateways = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The numbers that the alarm centre calls from, which customer/info lists. */
    public final List<String> callerNumbers = Collections.synchronizedList(new ArrayList<>(List.of("+390212345678")));
    /** Accounts by e-mail: their password. */
    public final Map<String, String> passwords = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Each sign-in code sent by SMS, as the phone would receive it; the code awaited per token. */
    public final List<String> sentCodes = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> pendingCodes = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, String> tokenEmails = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The MQTT broker and the authority behind its certificates, once startMqtt has run. */
    public MqttBroker mqtt;
    public CertificateAuthority certificates;
    /** The gateway's serial, which names its MQTT topics. */
    public final String gatewaySerial = "serial-1";
    /** A partner's account (by e-mail) bound to a customer when it signed in for one. */
    public final Map<String, String> partnerCustomers = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The temporary password that each forgot-password request set, by e-mail, as the message carries it. */
    public final Map<String, String> temporaryPasswords = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Customer accounts by e-mail: what sign-up sent (country, phone, time zone, …) with their id and role. The other accounts in passwords are partners'. */
    public final Map<String, JsonObject> customers = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Each gateway's position (latitude, longitude), which app/info answers. */
    public final Map<String, double[]> gatewayLocations = Collections.synchronizedMap(new LinkedHashMap<>(Map.of(gatewayId, new double[]{45.4642, 9.19})));
    private final java.security.SecureRandom random = new java.security.SecureRandom();
    /** The live-update sockets that are open now, and how many the app has opened in all. */
    public final List<okhttp3.WebSocket> sockets = Collections.synchronizedList(new ArrayList<>());
    public final java.util.concurrent.atomic.AtomicInteger socketsOpened = new java.util.concurrent.atomic.AtomicInteger();

    public VivaBackend() {
        server.setDispatcher(this);
    }

    public VivaBackend start() throws IOException {
        server.start();
        return this;
    }

    public void stop() throws IOException {
        server.shutdown();
        if (mqtt != null) mqtt.stop();
    }

    /** Starts the MQTT broker, whose clients hold certificates from client/mqttKeyPair. */
    public MqttBroker startMqtt() throws IOException {
        certificates = new CertificateAuthority();
        mqtt = new MqttBroker(certificates);
        return mqtt;
    }

    /** The base URL, ending in "/", as the page hands it to setEndpoints. */
    public String url() {
        return server.url("/").toString();
    }

    /** The live-update address, as the app's websocket setting takes it. */
    public String socketUrl() {
        return server.url("/socket").toString().replaceFirst("^http", "ws");
    }

    /** Sends a live update down every open socket; closing drops them all, as a server restart would. */
    public void liveUpdate(String text) {
        synchronized (sockets) {
            for (okhttp3.WebSocket socket : sockets) socket.send(text);
        }
    }

    public void closeSockets() {
        synchronized (sockets) {
            for (okhttp3.WebSocket socket : new ArrayList<>(sockets)) socket.close(1001, "going away");
        }
    }

    /** Whether the backend still accepts the token. */
    public boolean accepts(String token) {
        return tokens.contains(token);
    }

    /** A token that the backend accepts, as a login would give one. */
    public String issueToken() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    /** A token of the account, as its login would give one. */
    public String issueToken(String email) {
        String token = issueToken();
        tokenEmails.put(token, email);
        return token;
    }

    private boolean authorised(RecordedRequest request) {
        String header = request.getHeader("Authorization");
        return header != null && header.startsWith("Bearer ") && tokens.contains(header.substring(7));
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath().substring(1);
        String route = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
        String bearer = request.getHeader("Authorization") == null ? "" : request.getHeader("Authorization").replaceFirst("^Bearer ", "");
        // The intercom is reached directly by its address, without the app's token.
        if (route.equals("intercom/audio")) {
            intercomContentTypes.add(request.getHeader("Content-Type"));
            intercomAudio.add(request.getBody().readByteArray());
            return new MockResponse();
        }
        // The LG account's pages, the app's redirect after them and the insurance portal are other hosts: no token.
        if (route.equals("lg/emp/v2/authorize") || route.equals("lg/spx/login/signIn") && request.getMethod().equals("GET")) {
            okhttp3.HttpUrl url = request.getRequestUrl();
            return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body><form method=\"post\" action=\"signIn\">"
                    + "<input name=\"email\"><input name=\"password\" type=\"password\">"
                    + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + url.queryParameter("redirect_uri") + "\">"
                    + "<input type=\"hidden\" name=\"state\" value=\"" + url.queryParameter("state") + "\"><button>Sign in</button></form></body></html>");
        }
        if (route.equals("lg/spx/login/signIn")) {
            Map<String, String> form = fields(request);
            String email = form.get("email");
            if (email == null || !lgAccounts.containsKey(email) || !lgAccounts.get(email).equals(form.get("password"))) {
                return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body>Wrong e-mail or password</body></html>");
            }
            String code = UUID.randomUUID().toString();
            lgCodes.put(code, email);
            return new MockResponse().setResponseCode(302).setHeader("Location", form.get("redirect_uri") + "?code=" + code
                    + "&state=" + form.get("state") + "&user_number=user-" + email.hashCode() + "&oauth2_backend_url=" + url() + "lg/");
        }
        if (route.startsWith("thinq/")) return thinq(route.substring("thinq/".length()), request);
        if (route.startsWith("lg-ac/oauth")) return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html></html>");
        if (route.startsWith("portal/")) {
            // the insurance portal's pages (claim, charge, onboarding): each ends with the portal's ok and close marks
            String page = route.substring("portal/".length()).replace(".html", "");
            // a wallet's pages (charge, claim) open only with that wallet's token: a claim's wallet is the one holding its activation
            String token = request.getRequestUrl().queryParameter("ns_token");
            String activation = request.getRequestUrl().queryParameter("activationUid");
            if (!page.equals("onboarding") && walletTokens.entrySet().stream().noneMatch(wallet -> wallet.getValue().equals(token) && (activation == null
                    || walletActivations.getOrDefault(wallet.getKey(), List.of()).stream().anyMatch(a -> a.get("uid").getAsString().equals(activation))))) {
                return new MockResponse().setResponseCode(403);
            }
            return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body><h1>" + page + "</h1>"
                    + "<a href=\"" + page + ".html?nsr_action:ok\">OK</a> <a href=\"" + page + ".html?nsr_action:close\">Close</a></body></html>");
        }
        if (route.startsWith("ipc/files/")) return new MockResponse().setBody(new okio.Buffer().write(firmware()));
        if (route.startsWith("ipc/")) return cameraCloud(route.substring("ipc/".length()), gson.fromJson(request.getBody().readUtf8(), JsonObject.class));
        if (route.equals("auth/v1/Login")) return login(gson.fromJson(request.getBody().readUtf8(), JsonObject.class), bearer);
        if (route.equals("auth/v1/Forgot")) {
            String email = gson.fromJson(request.getBody().readUtf8(), JsonObject.class).get("email").getAsString();
            if (!passwords.containsKey(email)) return error(400, "invalid-email");
            String temporary = String.format("Tmp-%06d!", random.nextInt(1000000));
            passwords.put(email, temporary);
            temporaryPasswords.put(email, temporary);
            JsonObject answer = new JsonObject();
            answer.addProperty("email", codeByEmail(email));
            return json(answer);
        }
        if (route.equals("v1/customers")) {
            JsonObject customer = gson.fromJson(request.getBody().readUtf8(), JsonObject.class);
            String email = customer.get("email").getAsString();
            if (customers.containsKey(email)) return error(400, "email-taken");
            // a partner signing up for a customer keeps the password of the partner's account
            passwords.putIfAbsent(email, customer.get("password").getAsString());
            customer.remove("password");
            customer.remove("passwordConfirm");
            customer.addProperty("customerId", "customer-" + (customers.size() + 1));
            customer.addProperty("role", "ADMIN");
            customers.put(email, customer);
            JsonObject answer = new JsonObject();
            answer.addProperty("customerId", customer.get("customerId").getAsString());
            answer.addProperty("token", issueToken(email));
            return json(answer);
        }
        // a signed-in token awaiting its texted code may only confirm it or ask for another
        if (route.equals("auth/v1/Authenticate") && pendingCodes.containsKey(bearer)) {
            JsonObject body = gson.fromJson(request.getBody().readUtf8(), JsonObject.class);
            if (!pendingCodes.get(bearer).equals(body.get("code").getAsString())) return error(400, "invalid-code");
            String email = tokenEmails.get(bearer);
            if (body.has("password")) {
                if (!body.get("password").equals(body.get("confirm"))) return error(400, "passwords-differ");
                passwords.put(email, body.get("password").getAsString());
                temporaryPasswords.remove(email);
            }
            pendingCodes.remove(bearer);
            tokens.add(bearer);
            JsonObject answer = new JsonObject();
            answer.add("user", user(email));
            return json(answer);
        }
        if (route.equals("auth/v1/Resend") && pendingCodes.containsKey(bearer)) {
            boolean call = gson.fromJson(request.getBody().readUtf8(), JsonObject.class).get("call").getAsBoolean();
            sendCode(bearer);
            JsonObject answer = new JsonObject();
            answer.addProperty("email", !call && codeByEmail(tokenEmails.get(bearer)));
            return json(answer);
        }
        if (!authorised(request)) {
            return new MockResponse().setResponseCode(401).setBody("{\"message\":\"Unauthorized\"}");
        }
        if (route.equals("socket")) {
            return new MockResponse().withWebSocketUpgrade(new okhttp3.WebSocketListener() {
                @Override
                public void onOpen(okhttp3.WebSocket webSocket, okhttp3.Response response) {
                    sockets.add(webSocket);
                    socketsOpened.incrementAndGet();
                }

                @Override
                public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
                    sockets.remove(webSocket);
                    webSocket.close(code, reason);
                }
            });
        }
        if (route.equals("auth/v1/Validate")) {
            String old = request.getHeader("Authorization").substring(7);
            String token = issueToken();
            // a token without an account (issued directly) is its own account
            String account = tokenEmails.getOrDefault(old, old);
            tokenEmails.put(old, account);
            tokenEmails.put(token, account);
            // the refreshed token keeps the gateway that the old one was switched to
            if (tokenGateways.containsKey(old)) tokenGateways.put(token, tokenGateways.get(old));
            JsonObject answer = new JsonObject();
            answer.addProperty("clientId", "client-" + tokens.size());
            answer.addProperty("token", token);
            answer.add("user", user(tokenEmails.get(token)));
            return json(answer);
        }
        if (route.equals("auth/v1/Purge")) {
            // every other token of the account is dropped; the one that asked stays
            String current = request.getHeader("Authorization").substring(7);
            String email = tokenEmails.get(current);
            synchronized (tokens) {
                tokens.removeIf(t -> !t.equals(current) && (email == null || email.equals(tokenEmails.get(t))));
            }
            return json(new JsonObject());
        }
        if (route.equals("auth/v1/Resend")) {
            // a signed-in account asks for its phone's verification link again
            verificationLinksSent.add(String.valueOf(tokenEmails.get(bearer)));
            return json(new JsonObject());
        }
        if (route.equals("auth/v1/Reauth")) {
            String email = tokenEmails.get(request.getHeader("Authorization").substring(7));
            String password = gson.fromJson(request.getBody().readUtf8(), JsonObject.class).get("password").getAsString();
            return email != null && password.equals(passwords.get(email)) ? json(new JsonObject()) : error(400, "wrong-password");
        }
        if (route.startsWith("actions/LIGHTS_")) {
            boolean on = route.endsWith("ON");
            synchronized (devices) {
                devices.values().stream().filter(Device::isLight).forEach(d -> {
                    d.on = on;
                    logEvent(d.id, on ? "log.event.DeviceOn" : "log.event.DeviceOff", d.label);
                });
            }
            return new MockResponse();
        }
        if (route.matches("actions/(on|off|lock|unlock)")) {
            Device device = devices.get(fields(request).get("device"));
            if (device == null) return new MockResponse().setResponseCode(404);
            device.on = route.endsWith("/on") || route.endsWith("/lock");
            logEvent(device.id, device.on ? "log.event.DeviceOn" : "log.event.DeviceOff", device.label);
            return new MockResponse();
        }
        if (route.startsWith("presets/") && path.endsWith("do=apply")) {
            appliedPresets.add(route.substring("presets/".length()));
            return new MockResponse();
        }
        if (route.equals("client/mqttKeyPair") && certificates != null) {
            java.security.KeyPair keys = certificates.newKeyPair();
            JsonObject answer = new JsonObject();
            answer.addProperty("certificate", CertificateAuthority.pem(certificates.issue("app-" + tokens.size(), keys.getPublic(), false)));
            answer.addProperty("privateKey", CertificateAuthority.pem(keys.getPrivate()));
            String keyGateway = tokenGateways.getOrDefault(bearer, gatewayId);
            // each gateway has its own serial: the primary's, or one from the gateway's number
            answer.addProperty("gatewaySerial", keyGateway.equals(gatewayId) ? gatewaySerial : "serial-" + keyGateway.substring("gw-".length()));
            return json(answer);
        }
        if (route.equals("gateways")) {
            if (request.getMethod().equals("POST")) {
                if (gateways.size() >= gatewayLimit) return error(422, "gateway-limit");
                String id = "gw-" + (gateways.size() + 1);
                gateways.put(id, new Gateway(id, "Gateway " + (gateways.size() + 1), false, "ADMIN"));
            }
            JsonArray list = new JsonArray();
            synchronized (gateways) {
                for (Gateway gateway : gateways.values()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", gateway.id);
                    item.addProperty("installed", gateway.installed);
                    list.add(item);
                }
            }
            // an added gateway is answered alone
            return request.getMethod().equals("POST") ? json(list.get(list.size() - 1).getAsJsonObject()) : new MockResponse().setBody(gson.toJson(list));
        }
        if (route.equals("auth/v1/ListGatewayAccess")) {
            String active = tokenGateways.getOrDefault(bearer, gatewayId);
            JsonArray list = new JsonArray();
            synchronized (gateways) {
                for (Gateway gateway : gateways.values()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("gatewayId", gateway.id);
                    item.addProperty("label", gateway.label);
                    item.addProperty("role", gateway.role);
                    item.addProperty("isAdmin", gateway.role.equals("ADMIN"));
                    item.addProperty("active", gateway.id.equals(active));
                    item.addProperty("primary", gateway.id.equals(gatewayId));
                    item.addProperty("installed", gateway.installed);
                    list.add(item);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("gateways", list);
            return json(answer);
        }
        if (route.equals("auth/v1/RequestGatewayAccess") || route.equals("auth/v1/RevokeGatewayAccess")) {
            String id = gson.fromJson(request.getBody().readUtf8(), JsonObject.class).get("gatewayId").getAsString();
            if (!gateways.containsKey(id)) return error(404, "invalid-gateway");
            JsonObject answer = new JsonObject();
            if (route.endsWith("RevokeGatewayAccess")) {
                gateways.remove(id);
                answer.addProperty("token", "");
            } else {
                String token = issueToken(tokenEmails.get(bearer));
                tokenGateways.put(token, id);
                answer.addProperty("token", token);
            }
            return json(answer);
        }
        if (route.startsWith("rules-engine/V1/")) return rulesEngine(route.substring("rules-engine/V1/".length()), gson.fromJson(request.getBody().readUtf8(), JsonObject.class));
        if (route.equals("app/v1/DisableDevices")) {
            JsonArray ids = gson.fromJson(request.getBody().readUtf8(), JsonObject.class).getAsJsonArray("ids");
            for (com.google.gson.JsonElement id : ids) if (!devices.containsKey(id.getAsString())) return error(400, "invalid-device");
            for (com.google.gson.JsonElement id : ids) disabledDevices.add(devices.remove(id.getAsString()).id);
            JsonObject answer = new JsonObject();
            answer.addProperty("response", "disabled");
            return json(answer);
        }
        if (route.equals("actions/set_thermostat_zone_settings") || route.equals("core/V2017_02_24/Execute")) {
            Map<String, String> sent = new LinkedHashMap<>();
            okhttp3.HttpUrl url = request.getRequestUrl();
            for (String name : url.queryParameterNames()) sent.put(name, url.queryParameter(name));
            if (route.startsWith("core/")) {
                gson.fromJson(request.getBody().readUtf8(), JsonObject.class).entrySet()
                        .forEach(entry -> sent.put(entry.getKey(), entry.getValue().isJsonNull() ? null : entry.getValue().getAsString()));
                sent.put("zoneId", sent.get("deviceId"));
            }
            if (!zoneSettings.containsKey(sent.get("zoneId"))) return error(404, "invalid-zone");
            zoneSettings.put(sent.get("zoneId"), sent);
            return json(new JsonObject());
        }
        if (route.equals("gateway/log")) {
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(gatewayLog));
        }
        if (route.equals("customer/info")) {
            return json(customerInfo(tokenEmails.get(bearer)));
        }
        if (route.equals("garnorex-ipc/V1/DecryptP2pPwd")) {
            String password = p2pPasswords.get(gson.fromJson(request.getBody().readUtf8(), JsonObject.class).get("encryptedP2pPwd").getAsString());
            if (password == null) return error(400, "invalid-password");
            JsonObject answer = new JsonObject();
            answer.addProperty("decryptedP2pPwd", password);
            return json(answer);
        }
        if (route.equals("garnorex-ipc/V1/GetFWVersion")) {
            JsonObject answer = new JsonObject();
            answer.addProperty("fwName", "A218");
            answer.addProperty("fwNumber", firmwareVersion);
            return json(answer);
        }
        if (route.equals("garnorex-ipc/V1/GetFWFile")) {
            JsonObject file = new JsonObject();
            file.addProperty("fileName", "a218-" + firmwareVersion + ".bin");
            file.addProperty("size", firmware().length);
            file.addProperty("versionName", firmwareVersion);
            file.addProperty("version", Integer.parseInt(firmwareVersion.replace(".", "")));
            file.addProperty("url", url() + "ipc/files/a218-" + firmwareVersion + ".bin");
            file.addProperty("md5", okio.ByteString.of(firmware()).md5().hex());
            JsonObject answer = new JsonObject();
            answer.add("fileInfo", file);
            return json(answer);
        }
        if (route.equals("garnorex-ipc/V1/HasDeviceReceivedNewFwFile")) {
            String deviceId = gson.fromJson(request.getBody().readUtf8(), JsonObject.class).get("deviceId").getAsString();
            JsonObject camera = cameras.get("camera-" + deviceId);
            if (camera == null) return error(404, "invalid-camera");
            String version = camera.getAsJsonObject("extraProperties").get("fwVersion").getAsString();
            JsonObject answer = new JsonObject();
            answer.addProperty("hasDeviceReceivedNewFwFile", version.equals(firmwareVersion));
            answer.addProperty("oldFirmwareVersion", version);
            answer.addProperty("newFirmwareVersion", firmwareVersion);
            return json(answer);
        }
        if (route.equals("garnorex-ipc/V1/UploadSnapshot")) {
            JsonObject body = gson.fromJson(request.getBody().readUtf8(), JsonObject.class);
            String id = body.get("cameraId").getAsString();
            if (!cameras.containsKey(id)) return error(404, "invalid-camera");
            snapshots.put(id, body.get("base64String").getAsString());
            return json(new JsonObject());
        }
        if (route.equals("app/v1/SwitchInsurance")) {
            insuranceEnabled = gson.fromJson(request.getBody().readUtf8(), JsonObject.class).get("enabled").getAsBoolean();
            return json(new JsonObject());
        }
        if (route.equals("power/v1/Authenticate")) {
            JsonObject body = gson.fromJson(request.getBody().readUtf8(), JsonObject.class);
            String email = body.get("email").getAsString();
            if (!body.get("password").getAsString().equals(energyAccounts.get(email))) return error(400, "invalid-login");
            energyConsent = true;
            JsonObject answer = new JsonObject();
            answer.addProperty("authenticated", true);
            return json(answer);
        }
        if (route.equals("power/v1/GetEnergyData")) {
            JsonObject answer = new JsonObject();
            answer.addProperty("consent", energyConsent);
            answer.addProperty("delayed", false);
            return json(answer);
        }
        if (route.equals("power/v1/GetAggregatedData")) {
            if (!energyConsent) return error(403, "no-consent");
            String node = gson.fromJson(request.getBody().readUtf8(), JsonObject.class).get("nodeAddress").getAsString();
            Map<String, Map<String, Double>> periods = new LinkedHashMap<>();
            for (String period : new String[] {"hourly", "daily", "monthly"}) periods.put(period, new java.util.TreeMap<>());
            // a day's and a month's totals are stamped when the period ends; the running day and month are "now"
            java.time.LocalDate today = java.time.LocalDate.now(java.time.ZoneOffset.UTC);
            energyReadings.getOrDefault(node, new java.util.TreeMap<>()).forEach((hour, kwh) -> {
                java.time.LocalDate day = hour.toLocalDate();
                java.time.LocalDate month = day.withDayOfMonth(1);
                periods.get("hourly").merge(hour + ":00Z", kwh, Double::sum);
                periods.get("daily").merge(day.equals(today) ? "now" : day.plusDays(1) + "T00:00:00Z", kwh, Double::sum);
                periods.get("monthly").merge(month.equals(today.withDayOfMonth(1)) ? "now" : month.plusMonths(1) + "T00:00:00Z", kwh, Double::sum);
            });
            JsonObject answer = new JsonObject();
            periods.forEach((period, sums) -> {
                JsonArray list = new JsonArray();
                sums.forEach((date, kwh) -> {
                    JsonObject point = new JsonObject();
                    point.addProperty("date", date);
                    point.addProperty("value", kwh);
                    list.add(point);
                });
                answer.add(period, list);
            });
            answer.addProperty("delayed", false);
            return json(answer);
        }
        if (route.startsWith("stripe/v1/")) return billing(route.substring("stripe/v1/".length()), gson.fromJson(request.getBody().readUtf8(), JsonObject.class));
        if (route.equals("lg-ac/v1/Authenticate")) {
            JsonObject body = gson.fromJson(request.getBody().readUtf8(), JsonObject.class);
            String email = lgCodes.remove(body.get("code").getAsString());
            lgLoggedIn = email != null && body.get("userNo").getAsString().equals("user-" + email.hashCode());
            if (lgLoggedIn) lgEmail = email;
            JsonObject answer = new JsonObject();
            answer.addProperty("authenticated", lgLoggedIn);
            return json(answer);
        }
        if (route.equals("lg-ac/v1/GetDeviceIds")) {
            JsonObject answer = new JsonObject();
            answer.add("deviceIds", gson.toJsonTree(new ArrayList<>(lgAppliances.keySet())));
            return json(answer);
        }
        if (route.equals("lg-ac/v1/GetParams")) {
            // the ThinQ server that the LG account was signed in to, on this machine
            JsonObject answer = new JsonObject();
            answer.addProperty("accessToken", lgLoggedIn ? "lg-token" : "");
            answer.addProperty("backendUrl", url() + "thinq/");
            return json(answer);
        }
        if (route.equals("lg-ac/v1/LoggedIn")) {
            JsonObject answer = new JsonObject();
            answer.addProperty("loggedIn", lgLoggedIn);
            return json(answer);
        }
        if (route.equals("lg-ac/v1/GetDeviceProfile") || route.equals("lg-ac/v1/SendCommand")) {
            JsonObject body = gson.fromJson(request.getBody().readUtf8(), JsonObject.class);
            JsonObject appliance = lgAppliances.get(body.get("deviceId").getAsString());
            if (appliance == null) return error(404, "invalid-device");
            if (route.endsWith("GetDeviceProfile")) return json(appliance);
            String value = body.get("value").getAsString();
            switch (body.get("command").getAsString()) {
                case "airConOperationMode": appliance.addProperty("power", value.equals("POWER_ON")); break;
                case "targetTemperature": appliance.addProperty("targetTemperature", Double.parseDouble(value)); break;
                case "currentJobMode": appliance.addProperty("mode", value); break;
                case "windStrength": appliance.addProperty("fanSpeed", value); break;
                default: return error(400, "invalid-command");
            }
            return json(new JsonObject());
        }
        if (route.equals("neosurance/v1/GetWallet")) {
            String walletEmail = gson.fromJson(request.getBody().readUtf8(), JsonObject.class).get("email").getAsString();
            Integer balance = walletBalances.get(walletEmail);
            if (balance == null) return error(404, "no-wallet");
            JsonObject wallet = new JsonObject();
            wallet.addProperty("uid", "wallet-1");
            wallet.addProperty("balance", String.valueOf(balance));
            wallet.addProperty("balanceHours", balance / 3600);
            wallet.addProperty("balanceMinutes", balance / 60 % 60);
            wallet.add("charges", new JsonArray());
            wallet.add("activations", gson.toJsonTree(walletActivations.getOrDefault(walletEmail, List.of())));
            JsonObject wrapper = new JsonObject();
            wrapper.add("wallet", wallet);
            JsonObject answer = new JsonObject();
            answer.add("wallet", wrapper);
            answer.addProperty("token", walletTokens.computeIfAbsent(walletEmail, email -> "wallet-" + UUID.randomUUID()));
            return json(answer);
        }
        if (route.equals("app/log") || route.equals("app/push/update_token") || route.equals("app/receipt")
                || route.equals("app/gps/location") || route.equals("app/info")) {
            Map<String, String> fields = fields(request);
            reports.compute(route, (k, list) -> {
                List<Map<String, String>> all = list == null ? Collections.synchronizedList(new ArrayList<>()) : list;
                all.add(fields);
                return all;
            });
            return route.equals("app/info") ? json(appInfo()) : new MockResponse();
        }
        return new MockResponse().setResponseCode(404);
    }

    /**
     * The rules engine: the gateway's devices with what they can do, and the rules kept. A rule whose trigger or
     * action names a device that the gateway no longer has is listed with a warning; one that triggers itself (an
     * action on the device whose event triggers it) is refused as circular.
     */
    private MockResponse rulesEngine(String call, JsonObject body) {
        JsonObject answer = new JsonObject();
        switch (call) {
            case "GetProductRulesInfo": {
                JsonArray products = new JsonArray();
                synchronized (devices) {
                    for (Device device : devices.values()) {
                        JsonObject product = new JsonObject();
                        product.addProperty("id", device.id);
                        product.addProperty("label", device.label);
                        product.add("events", gson.toJsonTree(device.events));
                        product.add("commands", gson.toJsonTree(switch (device.kind) {
                            case "LIGHT": yield List.of("device_on", "device_off", "set_brightness");
                            case "COLORED_LIGHT": yield List.of("device_on", "device_off", "set_brightness", "set_color", "set_color_temperature");
                            case "SHUTTER": yield List.of("set_shutter_position", "set_tilt");
                            case "THERMOSTAT": yield List.of("set_device_temperature");
                            default: yield List.of("device_on", "device_off");
                        }));
                        products.add(product);
                    }
                }
                answer.add("products", products);
                return json(answer);
            }
            case "ListRules": {
                JsonArray list = new JsonArray();
                synchronized (rules) {
                    for (JsonObject rule : rules.values()) {
                        JsonObject listed = rule.deepCopy();
                        String missing = missingDevice(rule);
                        if (missing != null) listed.addProperty("warningMessage", missing);
                        list.add(listed);
                    }
                }
                answer.add("rules", list);
                return json(answer);
            }
            case "CreateRule":
            case "EditRule": {
                boolean create = call.equals("CreateRule");
                if (create && rules.size() >= ruleLimit) return serverError("rules.limit.exceeded");
                if (!create && !rules.containsKey(body.get("id").getAsString())) return serverError("rule.not-found");
                String missing = missingDevice(body);
                if (missing != null) return serverError(missing.equals("address.not-found") ? "device.not-found" : missing);
                JsonObject trigger = body.getAsJsonArray("triggers").get(0).getAsJsonObject();
                if (trigger.get("type").getAsString().equals("EVENTS_TRIGGER")) {
                    String source = trigger.getAsJsonObject("event").get("source").getAsString();
                    for (com.google.gson.JsonElement action : body.getAsJsonArray("actions")) {
                        if (action.getAsJsonObject().getAsJsonObject("command").get("target").getAsString().equals(source)) {
                            return serverError("Invalid rules: No circular rules allowed");
                        }
                    }
                }
                if (create) body.addProperty("id", "rule-" + (++rulesCreated));
                body.remove("warningMessage");
                rules.put(body.get("id").getAsString(), body);
                answer.addProperty("ruleId", body.get("id").getAsString());
                return json(answer);
            }
            case "ToggleRule":
            case "DeleteRule": {
                String id = body.get("ruleId").getAsString();
                JsonObject rule = rules.get(id);
                if (rule == null) return serverError("rule.not-found");
                if (call.equals("DeleteRule")) rules.remove(id);
                else rule.addProperty("active", body.get("active").getAsBoolean());
                answer.addProperty("ruleId", id);
                return json(answer);
            }
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    /** The warning for a rule that names a device the gateway does not have: its trigger's, or an action's. */
    private String missingDevice(JsonObject rule) {
        JsonObject trigger = rule.getAsJsonArray("triggers").get(0).getAsJsonObject();
        if (trigger.get("type").getAsString().equals("EVENTS_TRIGGER")
                && !devices.containsKey(trigger.getAsJsonObject("event").get("source").getAsString())) {
            return "event.address.not-found";
        }
        for (com.google.gson.JsonElement action : rule.getAsJsonArray("actions")) {
            if (!devices.containsKey(action.getAsJsonObject().getAsJsonObject("command").get("target").getAsString())) return "address.not-found";
        }
        return null;
    }

    /** An entry of the gateway's log: its source, now, and the text key with its argument (the entry, to which a reason may be added). */
    public JsonObject logEvent(String sourceId, String key, String arg) {
        JsonObject langKey = new JsonObject();
        langKey.addProperty("key", key);
        JsonArray args = new JsonArray();
        args.add(arg);
        langKey.add("args", args);
        JsonArray langKeys = new JsonArray();
        langKeys.add(langKey);
        JsonObject entry = new JsonObject();
        entry.addProperty("sourceId", sourceId);
        entry.addProperty("date", String.valueOf(System.currentTimeMillis()));
        entry.add("langKeys", langKeys);
        gatewayLog.add(entry);
        return entry;
    }

    /** An error as the rules engine gives it: a message that the app matches. */
    private MockResponse serverError(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("errorMessage", message);
        body.addProperty("errorType", "ValidationError");
        body.addProperty("errorCode", 400);
        return new MockResponse().setResponseCode(400).setHeader("Content-Type", "application/json").setBody(gson.toJson(body));
    }

    /** The request's headers and its form fields, which the app's Volley commands send. */
    private static Map<String, String> fields(RecordedRequest request) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String name : request.getHeaders().names()) fields.put(name, request.getHeader(name));
        String body = request.getBody().readUtf8();
        for (String pair : body.isEmpty() ? new String[0] : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
        }
        return fields;
    }

    /**
     * A known e-mail and password get a token. A customer's token counts only once the code sent to it (by SMS, or by
     * e-mail when the customer gave no phone) is confirmed, with a new password when a temporary one signed in;
     * a partner's account, or a login under a signed-in token of the same account, is signed in at once.
     * Anything else is refused.
     */
    private MockResponse login(JsonObject body, String bearer) {
        String email = body.get("email").getAsString();
        String password = body.has("password") ? body.get("password").getAsString() : null;
        if (password == null || !password.equals(passwords.get(email))) return error(400, "invalid-login");
        if (body.has("customerId")) partnerCustomers.put(email, body.get("customerId").getAsString());
        boolean customer = customers.containsKey(email) && !(tokens.contains(bearer) && email.equals(tokenEmails.get(bearer)));
        String token = UUID.randomUUID().toString();
        tokenEmails.put(token, email);
        if (customer) {
            sendCode(token);
        } else {
            tokens.add(token);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("authenticated", !customer);
        answer.addProperty("clientId", "client-" + tokenEmails.size());
        answer.add("user", user(email));
        answer.addProperty("token", token);
        answer.addProperty("changePassword", password.equals(temporaryPasswords.get(email)));
        answer.addProperty("email", codeByEmail(email));
        answer.addProperty("smsReceipt", customer && !codeByEmail(email) ? "sent" : "");
        return json(answer);
    }

    /** A new code for the token to confirm, as the phone (or the mailbox) receives it. */
    private void sendCode(String token) {
        String code = String.format("%06d", random.nextInt(1000000));
        pendingCodes.put(token, code);
        sentCodes.add(code);
    }

    /** A customer account, as sign-up makes it: the role of its owner, and its phone (null: codes go by e-mail). */
    public void addCustomer(String email, String password, String phone) {
        JsonObject customer = new JsonObject();
        customer.addProperty("email", email);
        customer.addProperty("phone", phone);
        customer.addProperty("customerId", "customer-" + (customers.size() + 1));
        customer.addProperty("role", "ADMIN");
        customers.put(email, customer);
        passwords.put(email, password);
    }

    /** Whether the account's codes and temporary passwords go by e-mail: a partner's, or a customer's without a phone. */
    private boolean codeByEmail(String email) {
        JsonObject customer = customers.get(email);
        return customer == null || !customer.has("phone") || customer.get("phone").isJsonNull() || customer.get("phone").getAsString().isEmpty();
    }

    private JsonObject user(String email) {
        JsonObject customer = email == null ? null : customers.get(email);
        String role = customer != null && customer.has("role") ? customer.get("role").getAsString() : "NORMAL";
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        user.addProperty("id", "user-" + Math.abs(String.valueOf(email).hashCode()));
        user.addProperty("role", role);
        user.addProperty("admin", role.equals("ADMIN"));
        return user;
    }

    private MockResponse error(int code, String key) {
        JsonObject body = new JsonObject();
        body.addProperty("error", key);
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(body));
    }

    /**
     * The LG ThinQ server (a server that commands appliances, on this machine): its route gateway (route/, which the
     * "thinq.route.url" setting points the module at), the LG account gateway (datetime, the signed profile of the
     * account signed in) and the ThinQ service (v2/service/*: a client registered, a certificate's one-time
     * password, the phone's network check, an appliance registered once it went online (device/online) with that
     * password, after which `lgAppliances` holds it, and removal of one, for the account's token).
     */
    private MockResponse thinq(String call, RecordedRequest request) {
        boolean account = lgLoggedIn && ("Bearer lg-token".equals(request.getHeader("Authorization")) || "lg-token".equals(request.getHeader("x-emp-token")));
        JsonObject answer = new JsonObject();
        answer.addProperty("resultCode", "0000");
        if (call.startsWith("route/")) {
            JsonObject result = new JsonObject();
            result.addProperty("languageCode", "it-IT");
            result.addProperty("thinq2Uri", url() + "thinq/v2");
            answer.add("result", result);
            return json(answer);
        }
        if (call.equals("datetime")) {
            answer.addProperty("date", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)));
            answer.addProperty("timestamp", System.currentTimeMillis());
            return json(answer);
        }
        if (call.equals("device/online")) {
            // an appliance on its home network, with the one-time password of a certificate that ThinQ issued (a
            // first-generation appliance has none)
            JsonObject device = gson.fromJson(request.getBody().readUtf8(), JsonObject.class);
            if (device.has("otp") && !thinqOtps.contains(device.get("otp").getAsString())) return error(403, "invalid-otp");
            thinqOnline.add(device.get("uuid").getAsString());
            return json(answer);
        }
        if (!account) return new MockResponse().setResponseCode(400).setBody("{\"resultCode\":\"0102\"}");
        switch (call) {
            case "oauth/1.0/users/profile": {
                if (request.getHeader("x-lge-oauth-signature") == null || request.getHeader("x-lge-oauth-date") == null) return error(400, "invalid-signature");
                JsonObject profile = new JsonObject();
                profile.addProperty("userID", lgEmail);
                profile.addProperty("displayUserID", lgEmail);
                profile.addProperty("userNo", "user-" + lgEmail.hashCode());
                profile.addProperty("country", "IT");
                JsonObject body = new JsonObject();
                body.add("account", profile);
                return json(body);
            }
            case "v2/service/users/client":
                return json(answer);
            case "v2/service/users/client/certificate": {
                JsonObject result = new JsonObject();
                String otp = UUID.randomUUID().toString().substring(0, 8);
                thinqOtps.add(otp);
                result.addProperty("otp", otp);
                result.addProperty("publicKey", "thinq-public-key");
                result.add("item", new JsonArray());
                answer.add("result", result);
                return json(answer);
            }
            case "v2/service/application/network":
                return json(answer);
            case "v2/service/devices": {
                // an appliance that went online is the account's from now on, as the LG cloud then reports it
                JsonObject item = gson.fromJson(request.getBody().readUtf8(), JsonObject.class);
                String id = item.get("deviceId").getAsString();
                if (!thinqOnline.contains(id)) {
                    answer.addProperty("resultCode", "0106");
                    return json(answer);
                }
                JsonObject profile = new JsonObject();
                profile.addProperty("alias", item.get("aliasPrefix").getAsString() + " " + item.get("modelName").getAsString());
                profile.addProperty("currentTemperature", 24.0);
                profile.addProperty("targetTemperature", 24.0);
                profile.addProperty("power", false);
                profile.addProperty("mode", "COOL");
                lgAppliances.put(id, profile);
                return json(answer);
            }
            default:
                if (call.matches("v2/service/devices/[^/]+/users") && request.getMethod().equals("DELETE")) {
                    String id = call.split("/")[3];
                    if (lgAppliances.remove(id) == null) answer.addProperty("resultCode", "0106");
                    return json(answer);
                }
                return new MockResponse().setResponseCode(404);
        }
    }

    /** The latest firmware file: its name and version, as a camera would take it. */
    private byte[] firmware() {
        return ("A218 firmware " + firmwareVersion).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The cameras' cloud: SDK sessions for the app's accepted tokens, and the cameras bound and unbound through them. */
    private MockResponse cameraCloud(String call, JsonObject body) {
        switch (call) {
            case "login": {
                if (!tokens.contains(body.get("token").getAsString())) return error(401, "invalid-token");
                String session = UUID.randomUUID().toString();
                ipcSessions.put(session, body.get("customerId").getAsString());
                JsonObject answer = new JsonObject();
                answer.addProperty("session", session);
                return json(answer);
            }
            case "bind": {
                String customerId = ipcSessions.get(body.get("session").getAsString());
                if (customerId == null) return error(401, "invalid-session");
                String encrypted = UUID.randomUUID().toString();
                p2pPasswords.put(encrypted, body.get("p2pPwd").getAsString());
                JsonObject extra = new JsonObject();
                extra.addProperty("devId", body.get("deviceId").getAsString());
                extra.addProperty("mac", body.get("mac").getAsString());
                extra.addProperty("p2pId", body.get("p2pId").getAsString());
                extra.addProperty("p2pPwd", encrypted);
                extra.addProperty("userId", body.get("session").getAsString());
                extra.addProperty("model", "A218");
                extra.addProperty("fwVersion", body.get("fwVersion").getAsString());
                JsonObject camera = new JsonObject();
                String id = "camera-" + body.get("deviceId").getAsString();
                camera.addProperty("id", id);
                camera.addProperty("customerId", customerId);
                camera.addProperty("gatewayId", gatewayId);
                camera.addProperty("serial", body.get("deviceId").getAsString());
                camera.addProperty("label", "A218");
                camera.addProperty("product", "A218");
                camera.add("extraProperties", extra);
                cameras.put(id, camera);
                return json(new JsonObject());
            }
            case "firmware": {
                JsonObject camera = cameras.get("camera-" + body.get("deviceId").getAsString());
                if (camera == null) return error(404, "invalid-camera");
                camera.getAsJsonObject("extraProperties").add("fwVersion", body.get("version"));
                return json(new JsonObject());
            }
            case "unbind": {
                if (!ipcSessions.containsKey(body.get("session").getAsString())) return error(401, "invalid-session");
                String serial = body.get("serial").getAsString();
                if (!cameras.values().removeIf(camera -> camera.get("serial").getAsString().equals(serial))) return error(404, "invalid-camera");
                return json(new JsonObject());
            }
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    private MockResponse json(JsonObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body));
    }

    private JsonObject customerInfo(String email) {
        JsonObject gateway = new JsonObject();
        gateway.addProperty("id", gatewayId);
        gateway.addProperty("serial", gatewaySerial);
        gateway.addProperty("insuranceEnabled", insuranceEnabled);
        JsonArray deviceList = new JsonArray();
        JsonArray states = new JsonArray();
        synchronized (devices) {
            for (Device device : devices.values()) {
                JsonObject d = new JsonObject();
                d.addProperty("id", device.id);
                d.addProperty("label", device.label);
                d.addProperty("functionType", device.isLight() ? "SMART_LIGHT" : "ON_OFF");
                JsonObject product = new JsonObject();
                product.addProperty("control", "ON_OFF");
                JsonArray types = new JsonArray();
                types.add(device.isLight() ? "LIGHT" : "PLUG");
                product.add("types", types);
                d.add("product", product);
                deviceList.add(d);
                JsonObject state = new JsonObject();
                state.addProperty("deviceId", device.id);
                state.addProperty("key", "ON_OFF");
                state.addProperty("value", device.on ? "1" : "0");
                state.addProperty("gatewayId", gatewayId);
                states.add(state);
            }
        }
        JsonObject info = new JsonObject();
        info.add("gateway", gateway);
        info.add("devices", deviceList);
        info.add("states", states);
        info.add("callerNumbers", gson.toJsonTree(callerNumbers));
        // the signed-in customer's cameras
        JsonElement customerId = customers.containsKey(email) ? customers.get(email).get("customerId") : null;
        info.add("cameras", gson.toJsonTree(cameras.values().stream().filter(c -> c.get("customerId").equals(customerId)).collect(java.util.stream.Collectors.toList())));
        JsonObject account = email == null ? null : customers.get(email);
        if (account != null) {
            JsonObject user = new JsonObject();
            user.addProperty("admin", "ADMIN".equals(account.get("role").getAsString()));
            user.addProperty("email", email);
            for (String key : new String[] {"firstname", "lastname"}) user.add(key, account.get(key));
            JsonArray users = new JsonArray();
            users.add(user);
            info.add("users", users);
            JsonObject customer = new JsonObject();
            for (String key : new String[] {"country", "address1", "postcode", "city"}) customer.add(key, account.get(key));
            info.add("customer", customer);
        }
        return info;
    }

    private JsonObject appInfo() {
        JsonArray gateways = new JsonArray();
        synchronized (gatewayLocations) {
            gatewayLocations.forEach((id, position) -> {
                JsonObject gateway = new JsonObject();
                gateway.addProperty("id", id);
                gateway.addProperty("locationLat", String.valueOf(position[0]));
                gateway.addProperty("locationLng", String.valueOf(position[1]));
                gateway.addProperty("homeRadius", 100);
                gateways.add(gateway);
            });
        }
        JsonObject info = new JsonObject();
        info.add("gateways", gateways);
        return info;
    }

    /** Starts the backend on its own and prints its address, for trying the app by hand. */
    public static void main(String[] args) throws IOException {
        VivaBackend backend = new VivaBackend().start();
        backend.devices.put("lamp-1", new Device("lamp-1", "Lamp", true));
        System.out.println("backend " + backend.url() + " token " + backend.issueToken());
    }
}

/*
 * Stand-in for the app's backend server: a small working replacement written for this project
 * (a test stand-in, not a product). One HTTP endpoint on 127.0.0.1:8085 dispatches on the
 * "action" parameter (GET query or form POST body) and keeps users, tokens, plates, wallets,
 * parking sessions, passes and transactions in memory, seeded from /stubserver/seed.json.
 * Requests for /maps/api/geocode/json (the geocoder library's calls, routed here as an HTTP
 * proxy) are answered from the merchants' coordinates in the seed.
 */
package stubserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

public class StubServer implements HttpHandler {

    public static final int PORT = 8085;
    private static final String MD5_SALT = "-garrovik-md5";
    private static final String ALREADY_STOPPED = "-88";
    private static final String GENERAL_ERROR = "-1";
    private static boolean started;

    private final JsonObject seed;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<Integer, Parking> sessions = new LinkedHashMap<>();
    private int nextId = 1000;      // sessions, plates, owned passes, transactions
    private int nextUserId = 1;

    /** A registered user with profile, plates, wallet, owned passes and history. */
    static class User {
        int id;
        String email, password, firstname, lastname, phoneNumber, organization = "";
        boolean walletsDisabled, billingZipCodeIsRequired;
        List<JsonObject> licenses = new ArrayList<>();
        List<JsonObject> passes = new ArrayList<>();
        Wallet wallet = new Wallet();
        transient List<JsonObject> transactions = new ArrayList<>();
        transient String deviceId, device, version;
    }

    /** Wallet and card on file; the full card number is kept, only the last 4 digits go out. */
    static class Wallet {
        int walletId, balance, rechargeAmount;
        String cardNumber = "", expiration = "", firstname = "", lastname = "", zip = "";
    }

    /** A parking session; times are epoch seconds, money is cents. */
    static class Parking {
        int id, userId, zoneId, cycles, parkingFee, transactionFee, discount;
        String zoneNumber, space, plate, state, payType;
        long start, end;
        boolean stopped;
        List<String> coupons = new ArrayList<>();

        int total() {
            return parkingFee + transactionFee - discount;
        }
    }

    /** A refused request: becomes {"result":"0","error":message,"error_no":code}. */
    static class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        Refusal(String message, String code) {
            super(message);
            this.code = code;
        }
    }

    public StubServer() {
        InputStream in = StubServer.class.getResourceAsStream("/stubserver/seed.json");
        if (in == null) {
            throw new IllegalStateException("/stubserver/seed.json not found on the classpath");
        }
        seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            User u = gson.fromJson(e, User.class);
            for (JsonObject plate : u.licenses) {
                plate.addProperty("id", nextId++);
            }
            users.put(u.id, u);
            nextUserId = Math.max(nextUserId, u.id + 1);
        }
    }

    /** Starts the server once per class loader; a port already bound counts as started. */
    public static synchronized void startOnce() {
        if (started) {
            return;
        }
        final Exception[] failure = new Exception[1];
        // Started from a daemon thread, so the server's dispatcher thread is a daemon as well.
        Thread starter = new Thread(() -> {
            try {
                start();
            } catch (BindException e) {
                // another instance (e.g. from another class loader) already serves the port
            } catch (Exception e) {
                failure[0] = e;
            }
        }, "stubserver-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            throw new IllegalStateException("stub server failed to start", failure[0]);
        }
        started = true;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server listening on http://127.0.0.1:" + PORT + "/api");
        Thread.currentThread().join();
    }

    private static void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", new StubServer());
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject reply;
        try {
            Map<String, String> p = form(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            boolean post = "POST".equalsIgnoreCase(exchange.getRequestMethod());
            if (post) {
                // the app's form bodies are ISO-8859-1 (UrlEncodedFormEntity's default)
                p.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1),
                        StandardCharsets.ISO_8859_1));
            }
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                if (path != null && path.endsWith("/maps/api/geocode/json")) {
                    reply = geocode(p.get("address"));
                } else {
                    reply = dispatch(p, post);
                }
            }
        } catch (Refusal r) {
            reply = error(r.getMessage(), r.code);
        } catch (RuntimeException e) {
            reply = error("Server error: " + e, GENERAL_ERROR);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject dispatch(Map<String, String> p, boolean post) {
        String action = s(p, "action");
        switch (action) {
            case "login": return login(p);
            case "newuser": return newUser(p);
            case "resetpass": return resetPassword(p);
            case "splash_text": return text("splash_text");
            default: break;
        }
        User u = tokens.get(s(p, "token"));
        refuseIf(u == null, action.isEmpty() ? "No action given" : "Your session has expired, please log in again");
        switch (action) {
            case "terms_and_conditions": return text("terms_text");
            case "passwd": return changePassword(u, p);
            case "myinfo": return post ? updateProfile(u, p) : profile(u);
            case "addplate": return addPlate(u, p);
            case "delplate": return deletePlate(u, p);
            case "set_default_plate": return setDefaultPlate(u, p);
            case "update_license_state": return updatePlateState(u, p);
            case "wallet": return post ? setupWallet(u, p) : wallet(u);
            case "wallet_zip_update": return updateZip(u, p);
            case "clear_card": return clearCard(u);
            case "set_recharge": return setRecharge(u, p);
            case "parking_zones_info": return list("parking_zones_info", seed.getAsJsonArray("zones"));
            case "rates": return list("rates", seed.getAsJsonArray("rates"));
            case "organizations": return list("organizations", merchants(s(p, "filter_by_type")));
            case "validations": return list("validations", seed.getAsJsonArray("validations"));
            case "parkingcost": return parkingCost(p);
            case "startparking": return startParking(u, p);
            case "addtime": return addTime(u, p);
            case "stopparking": return stopParking(u, p);
            case "parking_session_info": return keyed("parking_session_info", sessionJson(ownSession(u, p)));
            case "current_parking": return currentParking(u);
            case "transactions": return transactions(u, p);
            case "current_permits_and_passes": return keyed("info", toArray(u.passes));
            case "passes_for_buy": return passesForBuy(p);
            case "buy_pass": return buyPass(u, p);
            case "shop": return shop(u, p);
            case "redeem": return redeem(u, p);
            default: throw refuse("Unknown action: " + action);
        }
    }

    // ---------------------------------------------------------------- account

    private JsonObject login(Map<String, String> p) {
        User u = userByEmail(s(p, "login"));
        refuseIf(u == null || !u.password.equals(p.getOrDefault("password", "")), "Invalid email or password");
        u.deviceId = s(p, "device_id");
        u.device = s(p, "device");
        u.version = s(p, "version");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        JsonObject r = profile(u);
        r.addProperty("token", token);
        return r;
    }

    private JsonObject newUser(Map<String, String> p) {
        String email = s(p, "email");
        String password = p.getOrDefault("password", "");
        refuseIf(!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "Please enter a valid email address");
        refuseIf(password.length() < 4, "The password must have at least 4 characters");
        refuseIf(userByEmail(email) != null, "An account with this email already exists");
        User u = new User();
        u.id = nextUserId++;
        u.email = email;
        u.password = password;
        u.firstname = s(p, "firstname");
        u.lastname = s(p, "lastname");
        u.phoneNumber = s(p, "phone_number");
        u.wallet.walletId = u.id;
        u.wallet.firstname = u.firstname;
        u.wallet.lastname = u.lastname;
        String plate = upper(s(p, "license_plate"));
        if (!plate.isEmpty()) {
            u.licenses.add(plate(plate, upper(s(p, "license_state")), s(p, "license_nickname"), true));
        }
        users.put(u.id, u);
        return ok();
    }

    /** Checks the account and the request token; no mail is sent and the password stays. */
    private JsonObject resetPassword(Map<String, String> p) {
        refuseIf(userByEmail(s(p, "email")) == null, "No account found for this email");
        String datetime = s(p, "datetime");
        refuseIf(datetime.isEmpty() || !md5(datetime + MD5_SALT).equalsIgnoreCase(s(p, "pwtoken")),
                "Invalid password reset request");
        return ok();
    }

    private JsonObject changePassword(User u, Map<String, String> p) {
        refuseIf(!u.password.equals(p.getOrDefault("current_password", "")), "The current password is incorrect");
        String password = p.getOrDefault("password", "");
        refuseIf(password.length() < 4, "The password must have at least 4 characters");
        u.password = password;
        return ok();
    }

    /** The login/myinfo shape: profile, balance, flags, plates and active parkings. */
    private JsonObject profile(User u) {
        JsonObject r = ok();
        r.addProperty("email", u.email);
        r.addProperty("firstname", u.firstname);
        r.addProperty("lastname", u.lastname);
        r.addProperty("organization", u.organization);
        r.addProperty("phone_number", u.phoneNumber);
        r.addProperty("balance", u.wallet.balance);
        r.addProperty("wallets_disabled", u.walletsDisabled);
        r.addProperty("billing_zip_code_is_required", u.billingZipCodeIsRequired);
        r.add("licenses", toArray(u.licenses));
        r.add("current_parking", activeSessions(u));
        return r;
    }

    private JsonObject updateProfile(User u, Map<String, String> p) {
        String email = p.containsKey("email") ? s(p, "email") : u.email;
        refuseIf(!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "Please enter a valid email address");
        User other = userByEmail(email);
        refuseIf(other != null && other != u, "An account with this email already exists");
        u.email = email;
        u.firstname = p.containsKey("firstname") ? s(p, "firstname") : u.firstname;
        u.lastname = p.containsKey("lastname") ? s(p, "lastname") : u.lastname;
        u.phoneNumber = p.containsKey("phone_number") ? s(p, "phone_number") : u.phoneNumber;
        return profile(u);
    }

    // ---------------------------------------------------------------- plates

    private JsonObject addPlate(User u, Map<String, String> p) {
        String plate = upper(s(p, "license_plate"));
        String state = upper(s(p, "license_state"));
        refuseIf(plate.isEmpty(), "Please enter a license plate");
        refuseIf(findPlate(u, plate, state) != null, "This license plate is already on your account");
        JsonObject added = plate(plate, state, s(p, "nickname"), u.licenses.isEmpty());
        u.licenses.add(added);
        return withId(added);
    }

    private JsonObject deletePlate(User u, Map<String, String> p) {
        JsonObject plate = requirePlate(u, s(p, "license_plate"), s(p, "license_state"));
        u.licenses.remove(plate);
        if (plate.get("is_default").getAsBoolean() && !u.licenses.isEmpty()) {
            u.licenses.get(0).addProperty("is_default", true);
        }
        return withId(plate);
    }

    private JsonObject setDefaultPlate(User u, Map<String, String> p) {
        JsonObject plate = requirePlate(u, s(p, "license_plate"), s(p, "license_state"));
        for (JsonObject each : u.licenses) {
            each.addProperty("is_default", each == plate);
        }
        return withId(plate);
    }

    private JsonObject updatePlateState(User u, Map<String, String> p) {
        String newState = upper(s(p, "new_state"));
        refuseIf(!newState.matches("[A-Z]{2}"), "Please choose a state");
        JsonObject plate = requirePlate(u, s(p, "license_plate"), s(p, "old_state"));
        plate.addProperty("state", newState);
        JsonObject r = withId(plate);
        r.addProperty("modified", 1);
        return r;
    }

    private JsonObject plate(String plate, String state, String nickname, boolean isDefault) {
        JsonObject o = new JsonObject();
        o.addProperty("id", nextId++);
        o.addProperty("plate", plate);
        o.addProperty("state", state);
        o.addProperty("nickname", nickname);
        o.addProperty("is_default", isDefault);
        return o;
    }

    private JsonObject findPlate(User u, String plate, String state) {
        for (JsonObject each : u.licenses) {
            if (each.get("plate").getAsString().equalsIgnoreCase(plate.trim())
                    && each.get("state").getAsString().equalsIgnoreCase(state.trim())) {
                return each;
            }
        }
        return null;
    }

    private JsonObject requirePlate(User u, String plate, String state) {
        JsonObject found = findPlate(u, plate, state);
        refuseIf(found == null, "License plate " + upper(plate) + " " + upper(state) + " is not on your account");
        return found;
    }

    private JsonObject withId(JsonObject plate) {
        JsonObject r = ok();
        r.addProperty("id", plate.get("id").getAsInt());
        return r;
    }

    // ---------------------------------------------------------------- wallet

    private JsonObject wallet(User u) {
        Wallet w = u.wallet;
        JsonObject r = ok();
        r.addProperty("wallet_id", w.walletId);
        r.addProperty("balance", w.balance);
        r.addProperty("recharge_amount", w.rechargeAmount);
        r.addProperty("card_number", w.cardNumber.length() > 4
                ? w.cardNumber.substring(w.cardNumber.length() - 4) : w.cardNumber);
        r.addProperty("expiration", w.expiration);
        r.addProperty("firstname", w.firstname);
        r.addProperty("lastname", w.lastname);
        r.addProperty("zip", w.zip);
        return r;
    }

    private JsonObject setupWallet(User u, Map<String, String> p) {
        String card = s(p, "card_number").replaceAll("[\\s-]", "");
        refuseIf(!card.matches("\\d{12,19}"), "Invalid card number");
        String expiration = s(p, "expiration");
        refuseIf(!expiration.matches("(0[1-9]|1[0-2])/\\d{4}"), "Invalid expiration date, use MM/YYYY");
        refuseIf(cardExpired(expiration), "This card has expired");
        String zip = s(p, "zip");
        refuseIf(u.billingZipCodeIsRequired && zip.isEmpty(), "The billing zip code is required");
        int recharge = i(p, "recharge_amount", 0);
        refuseIf(recharge < 0, "Invalid recharge amount");
        Wallet w = u.wallet;
        w.cardNumber = card;
        w.expiration = expiration;
        w.firstname = s(p, "firstname");
        w.lastname = s(p, "lastname");
        w.zip = zip;
        w.rechargeAmount = recharge;
        return ok();
    }

    private JsonObject updateZip(User u, Map<String, String> p) {
        String zip = s(p, "zip");
        refuseIf(zip.isEmpty(), "Please enter the billing zip code");
        u.wallet.zip = zip;
        return ok();
    }

    private JsonObject clearCard(User u) {
        u.wallet.cardNumber = "";
        u.wallet.expiration = "";
        return ok();
    }

    private JsonObject setRecharge(User u, Map<String, String> p) {
        refuseIf(i(p, "wallet_id", -1) != u.wallet.walletId, "Wallet not found");
        int amount = i(p, "amount", -1);
        refuseIf(amount < 0, "Invalid recharge amount");
        u.wallet.rechargeAmount = amount;
        return ok();
    }

    /**
     * Takes cents from the wallet (recharging it from the card by recharge_amount as often as
     * needed) or charges the card directly ("direct").
     */
    private void pay(User u, String how, int cents) {
        Wallet w = u.wallet;
        if ("wallet".equals(how)) {
            refuseIf(u.walletsDisabled, "Wallet payments are disabled for your account");
            if (w.balance < cents) {
                refuseIf(w.rechargeAmount <= 0 || w.cardNumber.isEmpty(), "Insufficient wallet balance");
                requireValidCard(w);
                while (w.balance < cents) {
                    w.balance += w.rechargeAmount;
                }
            }
            w.balance -= cents;
        } else {
            requireValidCard(w);
        }
    }

    private void requireValidCard(Wallet w) {
        refuseIf(w.cardNumber.isEmpty(), "Please add a credit card first");
        refuseIf(cardExpired(w.expiration), "Your credit card has expired, please update it");
    }

    private static boolean cardExpired(String expiration) {
        try {
            return YearMonth.now().isAfter(YearMonth.of(Integer.parseInt(expiration.substring(3)),
                    Integer.parseInt(expiration.substring(0, 2))));
        } catch (RuntimeException e) {
            return true;
        }
    }

    // ---------------------------------------------------------------- zones and prices

    private JsonObject zone(int id) {
        for (JsonElement e : seed.getAsJsonArray("zones")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        throw refuse("Parking zone not found");
    }

    private JsonObject rate(JsonObject zone) {
        for (JsonElement id : zone.getAsJsonArray("rates")) {
            for (JsonElement e : seed.getAsJsonArray("rates")) {
                if (e.getAsJsonObject().get("id").getAsInt() == id.getAsInt()) {
                    return e.getAsJsonObject();
                }
            }
        }
        throw refuse("No rate is set for zone " + zone.get("number").getAsString());
    }

    /**
     * Minutes to cents for stays up to max_hours, fee included: the rate's "variety" entries
     * (time, total) if given, otherwise price per calc_interval; capped by daily_price.
     */
    private TreeMap<Integer, Integer> hourTable(JsonObject zone) {
        JsonObject rate = rate(zone);
        int fee = zone.get("fee_cents").getAsInt();
        int daily = rate.get("daily_price").getAsInt();
        TreeMap<Integer, Integer> table = new TreeMap<>();
        JsonArray variety = rate.getAsJsonArray("variety");
        if (variety.size() > 0) {
            for (JsonElement e : variety) {
                int cents = e.getAsJsonObject().get("rate").getAsInt();
                table.put(e.getAsJsonObject().get("time").getAsInt(),
                        (daily > 0 ? Math.min(cents, daily) : cents) + fee);
            }
        } else {
            int step = rate.get("calc_interval").getAsInt();
            for (int m = step; m <= rate.get("max_hours").getAsInt() * 60; m += step) {
                int cents = m / step * rate.get("price").getAsInt();
                table.put(m, (daily > 0 ? Math.min(cents, daily) : cents) + fee);
            }
        }
        return table;
    }

    /** Cents for 1, 2, ... max_days days, fee included. */
    private List<Integer> dayCosts(JsonObject zone) {
        JsonObject rate = rate(zone);
        List<Integer> costs = new ArrayList<>();
        int daily = rate.get("daily_price").getAsInt();
        for (int d = 1; daily > 0 && d <= rate.get("max_days").getAsInt(); d++) {
            costs.add(d * daily + zone.get("fee_cents").getAsInt());
        }
        return costs;
    }

    /** The prices_list model: the hour table plus whole days. */
    private TreeMap<Integer, Integer> pricesList(JsonObject zone) {
        TreeMap<Integer, Integer> table = hourTable(zone);
        List<Integer> days = dayCosts(zone);
        for (int d = 1; d <= days.size(); d++) {
            table.merge(d * 1440, days.get(d - 1), Math::min);
        }
        return table;
    }

    private int cycleDuration(JsonObject zone) {
        int step = rate(zone).get("calc_interval").getAsInt();
        return step > 0 ? step : hourTable(zone).firstKey();
    }

    private JsonObject parkingCost(Map<String, String> p) {
        JsonObject zone = zone(i(p, "zone_id", -1));
        if (zone.get("space_number_optional").getAsInt() == 0 && zone.get("enable_space_based_rates").getAsBoolean()
                && s(p, "space_number").isEmpty()) {
            throw refuse("Space Number needed to get Rates");
        }
        JsonObject item = new JsonObject();
        item.addProperty("rate_description", zone.get("rate_description").getAsString());
        item.addProperty("smooth_wheels_requested", zone.get("smooth_wheels").getAsBoolean());
        if ("costs".equals(zone.get("cost_format").getAsString())) {
            item.addProperty("cycle_duration", cycleDuration(zone));
            JsonArray costs = new JsonArray();
            for (Map.Entry<Integer, Integer> e : hourTable(zone).entrySet()) {
                JsonObject cost = new JsonObject();
                cost.addProperty("time", e.getKey());
                cost.addProperty("cost", e.getValue());
                costs.add(cost);
            }
            item.add("costs", costs);
            JsonArray days = new JsonArray();
            dayCosts(zone).forEach(days::add);
            item.add("days_costs", days);
        } else {
            JsonObject prices = new JsonObject();
            pricesList(zone).forEach((minutes, cents) -> prices.addProperty(Integer.toString(minutes), cents));
            item.add("prices_list", prices);
        }
        JsonArray list = new JsonArray();
        list.add(item);
        return keyed("parkingcost", list);
    }

    /**
     * Price and length of a purchase: duration_in_minutes > 0 is priced by the first listed
     * duration at or above it (prices_list model); otherwise cycles * cycle_duration is priced
     * from the costs table and days from days_costs (legacy model). Returns {cents, minutes}.
     */
    private int[] quote(JsonObject zone, Map<String, String> p) {
        int minutes = i(p, "duration_in_minutes", 0);
        int cycles = i(p, "cycles", 0);
        int days = i(p, "days", 0);
        int cents = 0;
        if (minutes > 0) {
            Map.Entry<Integer, Integer> e = pricesList(zone).ceilingEntry(minutes);
            refuseIf(e == null, "This duration is longer than the zone allows");
            cents = e.getValue();
        } else {
            int step = cycleDuration(zone);
            minutes = cycles * step + days * 1440;
            if (cycles > 0) {
                Map.Entry<Integer, Integer> e = hourTable(zone).ceilingEntry(cycles * step);
                refuseIf(e == null, "This duration is longer than the zone allows");
                cents += e.getValue();
            }
            if (days > 0) {
                List<Integer> dayCosts = dayCosts(zone);
                refuseIf(dayCosts.isEmpty(), "This zone does not sell whole days");
                cents += dayCosts.get(Math.min(days, dayCosts.size()) - 1);
            }
        }
        refuseIf(minutes <= 0, "Please choose how long you want to park");
        if (p.containsKey("confirmed_payment_in_cents")
                && Math.abs(i(p, "confirmed_payment_in_cents", 0) - cents) > 1) {
            throw refuse(String.format(Locale.US, "The price for this time is $%.2f, please review it and try again",
                    cents / 100.0));
        }
        return new int[] {cents, minutes};
    }

    // ---------------------------------------------------------------- parking sessions

    private JsonObject startParking(User u, Map<String, String> p) {
        JsonObject zone = zone(i(p, "parking_zone", -1));
        String type = s(p, "type");
        Parking s = new Parking();
        s.userId = u.id;
        s.zoneId = zone.get("id").getAsInt();
        s.zoneNumber = zone.get("number").getAsString();
        s.space = s(p, "space_number");
        if (zone.get("space_number_optional").getAsInt() != 0) {
            s.space = "";
        } else if (s.space.isEmpty()) {
            throw refuse("Please enter a space number");
        }
        s.plate = upper(s(p, "license_plate"));
        s.state = upper(s(p, "license_state"));
        refuseIf(s.plate.isEmpty(), "Please choose a license plate");
        s.start = now();
        String txType;
        if ("permit".equals(type)) {
            JsonObject permit = ownedPass(u, i(p, "permit_id", -1));
            refuseIf(!permit.get("is_contract_pass").getAsBoolean() || permit.get("zone_id").getAsInt() != s.zoneId,
                    "This permit is not valid in zone " + s.zoneNumber);
            int to = permit.get("to").getAsInt();
            refuseIf(!validNow(permit.getAsJsonArray("days"), permit.get("from").getAsInt(), to),
                    "This permit is not valid at this time");
            s.end = LocalDate.now().atTime(to >= 2359 ? LocalTime.MAX : LocalTime.of(to / 100, to % 100))
                    .atZone(ZoneId.systemDefault()).toEpochSecond();
            txType = "permit_parking";
        } else {
            boolean walletZone = zone.get("wallet").getAsInt() > 0;
            boolean directZone = zone.get("direct").getAsInt() > 0 || !walletZone;
            if ("wallet".equals(type) && !walletZone) {
                throw refuse("This zone does not accept wallet payments");
            } else if ("direct".equals(type) && !directZone) {
                throw refuse("This zone does not accept card payments");
            } else if (!"wallet".equals(type) && !"direct".equals(type)) {
                throw refuse("Unknown payment type");
            }
            int[] quote = quote(zone, p);
            pay(u, type, quote[0]);
            s.transactionFee = Math.min(zone.get("fee_cents").getAsInt(), quote[0]);
            s.parkingFee = quote[0] - s.transactionFee;
            s.cycles = i(p, "cycles", 0);
            s.end = s.start + quote[1] * 60L;
            txType = type + "_parking";
        }
        s.payType = type;
        s.id = nextId++;
        sessions.put(s.id, s);
        addTransaction(u, txType, s, s.parkingFee + s.transactionFee, s.transactionFee,
                zone.get("name").getAsString(), "");
        return keyed("startparking", sessionJson(s));
    }

    private JsonObject addTime(User u, Map<String, String> p) {
        Parking s = ownSession(u, p);
        refuseIf(s.stopped || s.end <= now(), "This parking session has already ended");
        refuseIf("permit".equals(s.payType), "Time cannot be added to a permit parking");
        JsonObject zone = zone(s.zoneId);
        int[] quote = quote(zone, p);
        pay(u, s.payType, quote[0]);
        int fee = Math.min(zone.get("fee_cents").getAsInt(), quote[0]);
        s.transactionFee += fee;
        s.parkingFee += quote[0] - fee;
        s.cycles += i(p, "cycles", 0);
        s.end += quote[1] * 60L;
        addTransaction(u, s.payType + "_parking", s, quote[0], fee, zone.get("name").getAsString(), "");
        return keyed("addtime", sessionJson(s));
    }

    private JsonObject stopParking(User u, Map<String, String> p) {
        Parking s = ownSession(u, p);
        if (s.stopped || s.end <= now()) {
            throw new Refusal("This parking session is already stopped", ALREADY_STOPPED);
        }
        s.stopped = true;
        s.end = now();
        return keyed("stopparking", sessionJson(s));
    }

    private JsonObject currentParking(User u) {
        JsonObject r = ok();
        r.add("current_parking", activeSessions(u));
        return r;
    }

    private Parking ownSession(User u, Map<String, String> p) {
        Parking s = sessions.get(i(p, "parking_session", -1));
        refuseIf(s == null || s.userId != u.id, "Parking session not found");
        return s;
    }

    private JsonArray activeSessions(User u) {
        JsonArray list = new JsonArray();
        for (Parking s : sessions.values()) {
            if (s.userId == u.id && !s.stopped && s.end > now()) {
                list.add(sessionJson(s));
            }
        }
        return list;
    }

    /** Serves both ActiveParking and ParkingSessionInfo (the app ignores the keys it lacks). */
    private JsonObject sessionJson(Parking s) {
        JsonObject o = new JsonObject();
        o.addProperty("parking_session", s.id);
        o.addProperty("user_id", s.userId);
        o.addProperty("type", "wallet".equals(s.payType) ? "PrePayUsage"
                : "direct".equals(s.payType) ? "DirectUsage" : "ContractPassUsage");
        o.addProperty("zone_number", s.zoneNumber);
        o.addProperty("space_number", s.space);
        o.addProperty("license_plate", s.plate);
        o.addProperty("license_state", s.state);
        o.addProperty("started_at_utc", s.start);
        o.addProperty("ended_at_utc", s.end);
        o.addProperty("cycles", s.cycles);
        o.addProperty("parking_fee", s.parkingFee);
        o.addProperty("transaction_fee", s.transactionFee);
        o.addProperty("parking_tax", 0);
        o.addProperty("discount", s.discount);
        o.addProperty("total", s.total());
        o.addProperty("barcode", String.format(Locale.US, "%010d", s.id));
        o.addProperty("barcode_image_url", "");
        return o;
    }

    // ---------------------------------------------------------------- history

    private void addTransaction(User u, String type, Parking s, int total, int fee, String vendor, String passName) {
        JsonObject t = new JsonObject();
        long now = now();
        t.addProperty("id", nextId++);
        t.addProperty("uid", s == null ? 0 : s.id);
        t.addProperty("type", type);
        t.addProperty("datetime_utc", now);
        t.addProperty("started_at_utc", s == null ? 0 : s.start);
        t.addProperty("ended_at_utc", s == null ? now : s.end);
        t.addProperty("zone_number", s == null ? "" : s.zoneNumber);
        t.addProperty("space_number", s == null ? "" : s.space);
        t.addProperty("license_plate", s == null ? "" : s.plate);
        t.addProperty("license_state", s == null ? "" : s.state);
        t.addProperty("parking_fee", total - fee);
        t.addProperty("transaction_fee", fee);
        t.addProperty("parking_tax", 0);
        t.addProperty("total", total);
        t.addProperty("vendor", vendor);
        t.addProperty("pass_type_name", passName);
        u.transactions.add(t);
    }

    private JsonObject transactions(User u, Map<String, String> p) {
        long since = now() - i(p, "days", 30) * 86400L;
        JsonArray list = new JsonArray();
        for (JsonObject t : u.transactions) {
            if (t.get("datetime_utc").getAsLong() >= since) {
                list.add(t);
            }
        }
        return keyed("transactions", list);
    }

    // ---------------------------------------------------------------- passes

    private JsonObject ownedPass(User u, int id) {
        for (JsonObject pass : u.passes) {
            if (pass.get("id").getAsInt() == id) {
                return pass;
            }
        }
        throw refuse("Permit not found");
    }

    /** near_me: pass types whose zone lies within 50 km of latitude/longitude; all: by client. */
    private JsonObject passesForBuy(Map<String, String> p) {
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(s(p, "latitude"));
            lng = Double.parseDouble(s(p, "longitude"));
        } catch (NumberFormatException e) {
            throw refuse("Your location is needed to find passes");
        }
        JsonArray nearMe = new JsonArray();
        for (JsonElement client : seed.getAsJsonArray("pass_clients")) {
            for (JsonElement type : client.getAsJsonObject().getAsJsonArray("types")) {
                JsonObject zone = zone(type.getAsJsonObject().get("zone_id").getAsInt());
                if (distanceKm(lat, lng, zone.get("latitude").getAsDouble(),
                        zone.get("longitude").getAsDouble()) <= 50) {
                    nearMe.add(type);
                }
            }
        }
        JsonObject r = ok();
        r.add("near_me", nearMe);
        r.add("all", seed.getAsJsonArray("pass_clients"));
        return r;
    }

    private JsonObject buyPass(User u, Map<String, String> p) {
        int id = i(p, "id", -1);
        for (JsonElement client : seed.getAsJsonArray("pass_clients")) {
            for (JsonElement e : client.getAsJsonObject().getAsJsonArray("types")) {
                JsonObject type = e.getAsJsonObject();
                if (type.get("id").getAsInt() != id) {
                    continue;
                }
                int fee = Math.round(type.get("transaction_fee").getAsFloat() * 100);
                int total = Math.round(type.get("cost").getAsFloat() * 100) + fee;
                pay(u, "direct", total);
                JsonObject pass = new JsonObject();
                pass.addProperty("id", nextId++);
                for (String key : new String[] {"name", "zone_id", "address", "is_contract_pass", "days", "from",
                        "to"}) {
                    pass.add(key, type.get(key).deepCopy());
                }
                u.passes.add(pass);
                addTransaction(u, "pass", null, total, fee, client.getAsJsonObject().get("name").getAsString(),
                        type.get("name").getAsString());
                return ok();
            }
        }
        throw refuse("Pass not found");
    }

    private static boolean validNow(JsonArray days, int from, int to) {
        LocalTime time = LocalTime.now();
        int hhmm = time.getHour() * 100 + time.getMinute();
        return days.contains(new JsonPrimitive(LocalDate.now().getDayOfWeek().getValue()))
                && hhmm >= from && hhmm <= to;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- merchants, shop, coupons

    private JsonArray merchants(String type) {
        JsonArray list = new JsonArray();
        for (JsonElement m : seed.getAsJsonArray("merchants")) {
            if (type.isEmpty() || type.equalsIgnoreCase(m.getAsJsonObject().get("type").getAsString())) {
                list.add(m);
            }
        }
        return list;
    }

    private JsonObject byId(String listKey, String idKey, int id, String missing) {
        for (JsonElement e : seed.getAsJsonArray(listKey)) {
            if (e.getAsJsonObject().get(idKey).getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        throw refuse(missing);
    }

    private JsonObject byCode(String listKey, String code, String missing) {
        for (JsonElement e : seed.getAsJsonArray(listKey)) {
            if (e.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code)) {
                return e.getAsJsonObject();
            }
        }
        throw refuse(missing);
    }

    /** Pays a merchant's shop code from the wallet. */
    private JsonObject shop(User u, Map<String, String> p) {
        JsonObject code = byCode("shop_codes", s(p, "code"), "Unknown shop code");
        JsonObject merchant = byId("merchants", "id", code.get("merchant_id").getAsInt(), "Merchant not found");
        int amount = code.get("amount").getAsInt();
        pay(u, "wallet", amount);
        addTransaction(u, "shop", null, amount, 0, merchant.get("name").getAsString(), "");
        JsonObject r = ok();
        r.addProperty("balance", u.wallet.balance);
        r.addProperty("name", merchant.get("name").getAsString());
        r.addProperty("amount", amount);
        r.addProperty("code", code.get("code").getAsString());
        return r;
    }

    /**
     * Applies a coupon's validation to a paid, active session (the given one, or the latest when
     * it is -1): discount up to the face value, refunded to the wallet for wallet sessions.
     */
    private JsonObject redeem(User u, Map<String, String> p) {
        JsonObject coupon = byCode("coupons", s(p, "code"), "Unknown coupon code");
        JsonObject validation = byId("validations", "validation_id", coupon.get("validation_id").getAsInt(),
                "Validation not found");
        Parking s = null;
        if (i(p, "parking_session", -1) >= 0) {
            s = ownSession(u, p);
        } else {
            for (Parking each : sessions.values()) {
                if (each.userId == u.id && !each.stopped && each.end > now() && !"permit".equals(each.payType)) {
                    s = each;
                }
            }
        }
        refuseIf(s == null || s.stopped || s.end <= now() || "permit".equals(s.payType),
                "Start a paid parking session before using a coupon");
        JsonArray zones = validation.getAsJsonArray("valid_zones");
        refuseIf(zones.size() > 0 && !zones.contains(new JsonPrimitive(s.zoneId)),
                "This coupon is not valid in zone " + s.zoneNumber);
        String today = LocalDate.now().toString();
        if (today.compareTo(validation.get("start_date").getAsString()) < 0
                || today.compareTo(validation.get("end_date").getAsString()) > 0
                || !validNow(dayList(), Integer.parseInt(validation.get("from").getAsString()),
                        Integer.parseInt(validation.get("to").getAsString()))) {
            throw refuse("This coupon is not valid at this time");
        }
        String code = coupon.get("code").getAsString();
        refuseIf(s.coupons.contains(code), "This coupon was already used for this parking session");
        int discount = Math.min(validation.get("face_value_in_cents").getAsInt(), s.total());
        refuseIf(discount <= 0, "Nothing left to validate on this parking session");
        s.coupons.add(code);
        s.discount += discount;
        if ("wallet".equals(s.payType)) {
            u.wallet.balance += discount;
        }
        String merchant = byId("merchants", "id", validation.get("merchant_id").getAsInt(), "Merchant not found")
                .get("name").getAsString();
        addTransaction(u, "validation", s, discount, 0, merchant, "");
        JsonObject redeem = sessionJson(s);
        redeem.addProperty("id", s.id);
        redeem.addProperty("validation", validation.get("name").getAsString());
        return keyed("redeem", redeem);
    }

    private static JsonArray dayList() {
        JsonArray days = new JsonArray();
        for (int d = 1; d <= 7; d++) {
            days.add(d);
        }
        return days;
    }

    // ---------------------------------------------------------------- geocoder

    /** The geocoding web service's JSON for a merchant address (street alone or full). */
    private JsonObject geocode(String address) {
        String wanted = normalize(address);
        JsonArray results = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("merchants")) {
            JsonObject m = e.getAsJsonObject();
            String full = m.get("address").getAsString() + ", " + m.get("city").getAsString() + ", "
                    + m.get("state").getAsString() + " " + m.get("zipcode").getAsString();
            if (!wanted.isEmpty() && (wanted.equals(normalize(m.get("address").getAsString()))
                    || wanted.equals(normalize(full)))) {
                JsonObject location = new JsonObject();
                location.add("lat", m.get("latitude"));
                location.add("lng", m.get("longitude"));
                JsonObject geometry = new JsonObject();
                geometry.add("location", location);
                geometry.addProperty("location_type", "ROOFTOP");
                JsonObject result = new JsonObject();
                JsonArray types = new JsonArray();
                types.add("street_address");
                result.add("types", types);
                result.addProperty("formatted_address", full + ", USA");
                result.add("address_components", new JsonArray());
                result.add("geometry", geometry);
                result.addProperty("partial_match", false);
                results.add(result);
                break;
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        r.add("results", results);
        return r;
    }

    private static String normalize(String address) {
        return address == null ? "" : address.toLowerCase(Locale.US).replace(',', ' ').replaceAll("\\s+", " ").trim();
    }

    // ---------------------------------------------------------------- helpers

    private User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    private JsonObject text(String key) {
        JsonObject r = ok();
        r.addProperty("text", seed.get(key).getAsString());
        return r;
    }

    private JsonObject list(String key, JsonArray items) {
        JsonObject r = keyed(key, items);
        r.add("deleted", new JsonArray());
        return r;
    }

    private JsonObject keyed(String key, JsonElement value) {
        JsonObject r = ok();
        r.add(key, value);
        return r;
    }

    private static JsonArray toArray(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    private static JsonObject ok() {
        JsonObject r = new JsonObject();
        r.addProperty("result", "1");
        r.addProperty("server_timestamp", now());
        return r;
    }

    private static JsonObject error(String message, String code) {
        JsonObject r = new JsonObject();
        r.addProperty("result", "0");
        r.addProperty("error", message);
        r.addProperty("error_no", code);
        return r;
    }

    private static void refuseIf(boolean condition, String message) {
        if (condition) {
            throw refuse(message);
        }
    }

    private static Refusal refuse(String message) {
        return new Refusal(message, GENERAL_ERROR);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A trimmed parameter; missing and the literal text "null" both give "". */
    private static String s(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null || v.trim().equalsIgnoreCase("null") ? "" : v.trim();
    }

    private static int i(Map<String, String> p, String key, int fallback) {
        String v = s(p, key);
        if (v.isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw refuse("Invalid value for " + key);
        }
    }

    private static String upper(String v) {
        return v.trim().toUpperCase(Locale.US);
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String encoded, Charset charset) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
            }
        }
        return params;
    }
}

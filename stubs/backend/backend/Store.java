// Stand-in for the backend's database and business rules: the in-memory store of the backend stand-in and
// every endpoint that reads or changes it. Answers use the app's shapes: {"status", "message", "data"}, where
// status 200 is success and the app shows message otherwise.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;

final class Store {
    record Req(String path, Map<String, String> params, String token, String ip) {
        String p(String key) {
            return params.getOrDefault(key, "");
        }

        int n(String key) {
            return (int) num(p(key));
        }
    }

    record Reply(int code, JsonObject body) {}

    private interface Endpoint {
        JsonObject call(Req r, JsonObject me);
    }

    private record Route(boolean open, Endpoint fn) {}

    /** Plain text fields of SignUpModelData, copied from the provider record. */
    private static final String[] USER_TEXT = {"first_name", "last_name", "email", "profile_image", "is_available",
            "about_me", "country_code", "phone", "ssn", "dob", "access_token", "is_verified", "latitude", "longitude",
            "stripe_bank_flag", "stripe_bank_approved", "address", "stripe_cust_id", "location_type", "background_check",
            "stripe_bank_reason", "currency_code", "currency_symbol", "paypal_email", "spoken_language", "id_document",
            "id_document_reason", "id_document_status"};
    /** Profile fields editspprofile may change. */
    private static final String[] PROFILE_EDIT = {"first_name", "last_name", "email", "country_code", "phone",
            "latitude", "longitude", "spoken_language", "profile_image", "address", "city", "state", "postcode"};
    private static final String[] BANK_FIELDS = {"bank_country", "currency", "bank_name", "last4", "routing_number",
            "account_holder_name", "country", "city", "line1", "postal_code", "state", "first_name", "last_name",
            "day", "month", "year"};

    private final JsonObject db;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final Set<String> verified = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private final int pageSize;
    private int nextId = 10000;

    Store(String seedJson) {
        db = JsonParser.parseString(seedJson).getAsJsonObject();
        pageSize = i(db.getAsJsonObject("settings"), "page_size");
        // account and codes
        on("splogin", true, this::login);
        on("spsignup", true, this::signup);
        on("isuserexistforsp", true, this::userExists);
        on("getotp", true, this::getOtp);
        on("forgotpasswordforsp", true, this::forgotPassword);
        on("verifyotp", true, this::verifyOtp);
        on("changefpPasswordforsp", true, this::resetPassword);
        on("changepassword", false, this::changePassword);
        on("verifypassword", false, (r, me) -> s(me, "password").equals(r.p("password"))
                ? msg(200, "Password verified.") : msg(400, "The password you entered is incorrect."));
        on("logout", false, (r, me) -> {
            me.addProperty("access_token", "");
            return msg(200, "You have been signed out.");
        });
        on("update-language", false, (r, me) -> {
            me.addProperty("language", r.p("language"));
            return msg(200, "Your language has been updated.");
        });
        on("getprofileforsp", false, (r, me) -> ok("", user(me)));
        on("editspprofile", false, this::editProfile);
        on("setspavailability", false, this::setAvailability);
        on("spusers/check_location_details", false, (r, me) -> ok("", obj("flag",
                !s(me, "country").isEmpty() && !s(me, "currency_code").isEmpty())));
        on("spusers/update_location_details", false, (r, me) -> copy(r, me, "Your location has been saved.",
                "currency_code", "currency_symbol", "state", "country", "u_country_code"));
        on("updatesplocationtype", false, (r, me) -> copy(r, me, "Your location type has been saved.", "location_type"));
        on("spusers/get_paypal_information", false, (r, me) -> ok("", obj("paypal_email", s(me, "paypal_email"))));
        on("spusers/update_paypal_information", false, this::updatePaypal);
        // categories and services
        on("category", true, (r, me) -> ok("", categories(c -> i(c, "parent_id") == 0, me)));
        on("getsubcategorylist", true, (r, me) -> ok("", categories(c -> i(c, "parent_id") == r.n("category_id"), me)));
        on("getallcategories", false, this::allCategories);
        on("addcategory", false, this::addCategory);
        on("editspcategory", false, this::editCategory);
        // service requests
        on("getservicerequest", false, this::serviceRequests);
        on("acceptuserrequest", false, this::acceptRequest);
        on("getrequeststatus", false, this::requestStatus);
        on("updatetaskstatusforsp", false, this::updateTask);
        on("endservice", false, this::endService);
        on("updaterecurringtaskstatus", false, this::updateRecurring);
        on("getcompletedservicedetail", false, (r, me) -> detail(mine(me, r.n("request_id")), null));
        on("getcompletedrecurringdetail", false, (r, me) -> detail(mine(me, r.n("request_id")), r.n("history_id")));
        on("getrecurringrequesthistory", false, this::workHistory);
        on("touchback", false, this::touchBack);
        on("adduserreview", false, this::addReview);
        on("refundpayment", false, this::refund);
        on("gettransactionhistory", false, this::transactions);
        on("getmyreviewlist", false, this::reviews);
        // payouts and promo codes
        on("addbankaccount", false, (r, me) -> saveBank(r, me, "Your bank account has been added and is under review."));
        on("updatebankdetail", false, (r, me) -> saveBank(r, me, "Your bank details have been updated and are under review."));
        on("getbankdetail", false, this::bankDetails);
        on("getccdetail", false, (r, me) -> me.has("card") ? msg(200, "Card details found.") : msg(404, "No card has been added yet."));
        on("addccdetail", false, (r, me) -> saveCard(r, me, "Your card has been added."));
        on("updateccdetail", false, (r, me) -> saveCard(r, me, "Your card has been updated."));
        on("getpromocodedetail", false, this::promoDetail);
        on("addpromocodeforuser", false, this::addPromo);
        on("removepromocode", false, (r, me) -> {
            me.addProperty("promocode_id", 0);
            return msg(200, "The promo code has been removed.");
        });
        // notifications and support
        on("getnotificationlistforsp", false, (r, me) -> ok("", page(mineOf("notifications", me).stream()
                .map(this::notification).toList(), "id", r.n("last_id"), false)));
        on("setnotificationasreadforsp", false, this::readNotification);
        on("inquiry/listing", false, this::threads);
        on("inquiry/listing_all_threads", false, this::threadMessages);
        on("inquiry/reply_to_topic", false, this::reply);
        on("inquiry/contactus_new", false, this::newThread);
        on("contactus", false, this::newThread);
        // reference data and outside services
        on("getversion", true, (r, me) -> ok("", db.get("versions")));
        on("getpage", true, this::page);
        on("getcompanies", true, (r, me) -> ok("", db.get("companies")));
        on("countries", true, (r, me) -> ok("", db.get("countries")));
        on("states", true, (r, me) -> ok("", filter(db.getAsJsonArray("states"), st -> i(st, "parent_id") == r.n("country_id"))));
        on("getCurrency", true, this::currency);
        on("maps/api/place/details/json", true, this::placeDetails);
        on("json", true, this::ipLookup);
    }

    private void on(String path, boolean open, Endpoint fn) {
        routes.put(path, new Route(open, fn));
    }

    /** Routes by path, dropping leading segments (a base URL path) until an endpoint matches. */
    synchronized Reply handle(Req r) {
        String key = r.path().replaceAll("^/+|/+$", "");
        while (!routes.containsKey(key) && key.contains("/")) key = key.substring(key.indexOf('/') + 1);
        Route route = routes.get(key);
        if (route == null) return new Reply(404, msg(404, "Unknown endpoint."));
        JsonObject me = r.token().isEmpty() ? null : first(rows("providers"), sp -> s(sp, "access_token").equals(r.token()));
        if (!route.open() && me == null) return new Reply(401, msg(401, "Your session has expired. Please sign in again."));
        return new Reply(200, route.fn().call(r, me));
    }

    synchronized String otp(String recipient) {
        return otps.get(recipient.contains("@") ? recipient.toLowerCase() : mobile(recipient));
    }

    // ---------------------------------------------------------------- account

    private JsonObject login(Req r, JsonObject me) {
        JsonObject sp = first(rows("providers"), p -> s(p, "email").equalsIgnoreCase(r.p("email").trim()));
        if (sp == null) return msg(404, "No account is registered with this e-mail address.");
        if (!s(sp, "password").equals(r.p("password"))) return msg(400, "The password you entered is incorrect.");
        sp.addProperty("access_token", UUID.randomUUID().toString());
        sp.addProperty("device_token", r.p("device_token"));
        return ok("You are signed in.", user(sp));
    }

    private JsonObject signup(Req r, JsonObject me) {
        String email = r.p("email").trim().toLowerCase();
        String phone = mobile(r.p("country_code") + "-" + r.p("phone"));
        if (owner(email) != null || owner(phone) != null) return msg(101, "This e-mail address or mobile number is already registered.");
        if (!verified.contains(email) && !verified.contains(phone)) return msg(400, "Please verify your e-mail address or mobile number first.");
        verified.remove(email);
        verified.remove(phone);
        JsonObject sp = obj("id", nextId++, "is_available", "1", "stripe_bank_flag", "0", "stripe_bank_approved", "0",
                "id_document_status", "pending", "promocode_id", 0, "categories", new JsonArray());
        r.params().forEach(sp::addProperty);
        sp.addProperty("email", email);
        sp.addProperty("company_id", r.n("company_id"));
        sp.addProperty("access_token", UUID.randomUUID().toString());
        db.getAsJsonArray("providers").add(sp);
        return ok("Your account has been created.", user(sp));
    }

    private JsonObject userExists(Req r, JsonObject me) {
        String phone = r.p("mobile_number").isEmpty() ? r.p("country_code") + "-" + r.p("phone") : r.p("mobile_number");
        boolean exists = owner(r.p("email").trim().toLowerCase()) != null || owner(mobile(phone)) != null;
        return ok("", obj("isuserexist", exists));
    }

    private JsonObject getOtp(Req r, JsonObject me) {
        String to = recipient(r);
        if (to.isEmpty()) return msg(400, "Please enter your e-mail address or mobile number.");
        boolean signup = r.p("otptype").equals("signup");
        if (signup && owner(to) != null) return msg(101, "This e-mail address or mobile number is already registered.");
        if (!signup && owner(to) == null) return msg(404, "No account is registered with this e-mail address or mobile number.");
        return sendCode(to);
    }

    private JsonObject forgotPassword(Req r, JsonObject me) {
        String to = recipient(r);
        return owner(to) == null ? msg(404, "No account is registered with this e-mail address or mobile number.") : sendCode(to);
    }

    private JsonObject sendCode(String to) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        otps.put(to, code);
        System.out.println("[backend] one-time code for " + to + ": " + code);
        return msg(200, "A verification code has been sent to " + to + ".");
    }

    private boolean codeMatches(Req r, String to) {
        return !r.p("otp").isBlank() && r.p("otp").trim().equals(otps.get(to));
    }

    private JsonObject verifyOtp(Req r, JsonObject me) {
        String to = recipient(r);
        if (!codeMatches(r, to)) return msg(400, "The verification code is not valid.");
        if (r.p("signupotp").equals("1")) {
            otps.remove(to);
            verified.add(to);
        }
        return msg(200, "Your code has been verified.");
    }

    private JsonObject resetPassword(Req r, JsonObject me) {
        String to = recipient(r);
        JsonObject sp = owner(to);
        if (sp == null) return msg(404, "No account is registered with this e-mail address or mobile number.");
        if (!codeMatches(r, to)) return msg(400, "The verification code is not valid.");
        if (r.p("password").isEmpty()) return msg(400, "Please enter a new password.");
        otps.remove(to);
        sp.addProperty("password", r.p("password"));
        return msg(200, "Your password has been reset. Please sign in with your new password.");
    }

    private JsonObject changePassword(Req r, JsonObject me) {
        String to = recipient(r);
        if (owner(to) != me) return msg(400, "This e-mail address or mobile number does not belong to your account.");
        if (!codeMatches(r, to)) return msg(400, "The verification code is not valid.");
        if (r.p("new_password").isEmpty()) return msg(400, "Please enter a new password.");
        otps.remove(to);
        me.addProperty("password", r.p("new_password"));
        return msg(200, "Your password has been changed.");
    }

    /** The e-mail address (lower case) or the mobile number ("countrycode-phone") a code goes to. */
    private static String recipient(Req r) {
        return r.p("otp_via").equals("sms") || r.p("email").isBlank() ? mobile(r.p("mobile_number")) : r.p("email").trim().toLowerCase();
    }

    private static String mobile(String number) {
        return number.replaceAll("[+\\s]", "");
    }

    private JsonObject owner(String recipient) {
        if (recipient.isEmpty() || recipient.equals("-")) return null;
        return first(rows("providers"), sp -> s(sp, "email").equalsIgnoreCase(recipient)
                || mobile(s(sp, "country_code") + "-" + s(sp, "phone")).equals(recipient));
    }

    private JsonObject editProfile(Req r, JsonObject me) {
        String email = r.p("email").trim();
        if (!email.isEmpty() && first(rows("providers"), sp -> sp != me && s(sp, "email").equalsIgnoreCase(email)) != null) {
            return msg(101, "This e-mail address is already registered.");
        }
        if (!r.p("id_document").isEmpty() && !r.p("id_document").equals(s(me, "id_document"))) {
            me.addProperty("id_document_status", "pending");
            me.addProperty("id_document_reason", "");
        }
        for (String k : PROFILE_EDIT) if (r.params().containsKey(k)) me.addProperty(k, r.p(k).trim());
        JsonObject place = first(rows("places"), p -> num(r.p("latitude")) == d(p, "lat") && num(r.p("longitude")) == d(p, "lon"));
        if (place != null) {
            me.addProperty("address", s(place, "formatted_address").split(",")[0]);
            String[][] fields = {{"city", "city"}, {"state", "regionName"}, {"state_code", "region"}, {"postcode", "zip"},
                    {"country", "country"}, {"u_country_code", "countryCode"}};
            for (String[] f : fields) me.addProperty(f[0], s(place, f[1]));
        }
        for (String k : new String[]{"id_document", "company_id"}) if (r.params().containsKey(k)) me.addProperty(k, r.p(k));
        return ok("Your profile has been updated.", user(me));
    }

    private JsonObject setAvailability(Req r, JsonObject me) {
        if (!r.p("status").equals("0") && !r.p("status").equals("1")) return msg(400, "Unknown availability.");
        me.addProperty("is_available", r.p("status"));
        return msg(200, r.p("status").equals("1") ? "You are now available." : "You are now unavailable.");
    }

    private JsonObject copy(Req r, JsonObject me, String message, String... keys) {
        for (String k : keys) if (r.params().containsKey(k)) me.addProperty(k, r.p(k));
        return msg(200, message);
    }

    private JsonObject updatePaypal(Req r, JsonObject me) {
        String email = r.p("paypal_email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return msg(400, "Please enter a valid PayPal e-mail address.");
        me.addProperty("paypal_email", email);
        return ok("Your PayPal e-mail address has been saved.", obj("paypal_email", email));
    }

    /** SignUpModelData of a provider. */
    private JsonObject user(JsonObject sp) {
        JsonObject u = new JsonObject();
        int id = i(sp, "id");
        u.addProperty("id", id);
        for (String k : USER_TEXT) u.addProperty(k, s(sp, k));
        List<JsonObject> rated = filter(reviewed(), q -> i(q, "sp_user_id") == id);
        u.addProperty("average_rating", round(rated.stream().mapToDouble(q -> d(q, "customer_rating")).average().orElse(0)));
        u.addProperty("total_reviews", rated.size());
        u.addProperty("unread_notification_cnt", filter(mineOf("notifications", sp), n -> s(n, "read").equals("unread")).size());
        u.addProperty("unread_message_cnt", i(sp, "unread_message_cnt"));
        JsonArray cats = new JsonArray();
        for (JsonObject c : objects(sp.getAsJsonArray("categories"))) {
            JsonObject cat = byId("categories", i(c, "category_id"));
            cats.add(obj("rate", d(c, "rate"), "id", i(cat, "id"), "category_name", s(cat, "category_name"),
                    "category_name_sp", s(cat, "category_name_sp"), "category_image", s(cat, "category_image"),
                    "parent_id", i(cat, "parent_id"), "desc", s(c, "desc"), "images", c.get("images").deepCopy(),
                    "subcategory", new JsonArray()));
        }
        u.add("spcategories", cats);
        u.add("spaddress", obj("sp_user_id", id, "address", s(sp, "address"), "latitude", s(sp, "latitude"),
                "longitude", s(sp, "longitude"), "postcode", s(sp, "postcode"), "city", s(sp, "city"), "state", s(sp, "state"),
                "state_code", s(sp, "state_code"), "country", s(sp, "country"), "u_country_code", s(sp, "u_country_code"),
                "is_active", "1", "type", s(sp, "location_type")));
        JsonObject promo = byId("promocodes", i(sp, "promocode_id"));
        u.addProperty("promocode_id", i(promo, "id"));
        u.addProperty("promocode", s(promo, "promocode"));
        u.addProperty("promocode_type", s(promo, "promocode_type"));
        u.addProperty("promocode_value", d(promo, "promocode_value"));
        JsonObject company = byId("companies", i(sp, "company_id"));
        u.addProperty("company_id", i(company, "id"));
        u.addProperty("company_name", s(company, "name"));
        return u;
    }

    // ---------------------------------------------------------------- categories

    /** GetCategoryData rows; rate, description and images are the signed-in provider's own, where set. */
    private JsonArray categories(Predicate<JsonObject> which, JsonObject me) {
        JsonArray out = new JsonArray();
        for (JsonObject c : filter(rows("categories"), which)) {
            JsonObject own = me == null ? new JsonObject() : service(me, i(c, "id"));
            JsonArray images = new JsonArray();
            if (own != null && own.has("images")) objects(own.getAsJsonArray("images")).forEach(im -> images.add(s(im, "image_url")));
            out.add(obj("id", i(c, "id"), "category_name", s(c, "category_name"), "parent_id", i(c, "parent_id"),
                    "category_name_sp", s(c, "category_name_sp"), "category_image", s(c, "category_image"),
                    "category_type", s(c, "category_type"), "desc", s(own, "desc"), "rate", d(own, "rate"),
                    "localCurrencyRate", "", "images", images,
                    "subcategorycount", filter(rows("categories"), x -> i(x, "parent_id") == i(c, "id")).size()));
        }
        return out;
    }

    private JsonObject allCategories(Req r, JsonObject me) {
        JsonArray out = new JsonArray();
        for (JsonObject c : rows("categories")) {
            out.add(obj("id", i(c, "id"), "category_name", s(c, "category_name"), "category_name_sp", s(c, "category_name_sp"),
                    "category_type", s(c, "category_type"), "parent_id", s(c, "parent_id")));
        }
        return ok("", out);
    }

    private JsonObject service(JsonObject me, int categoryId) {
        return first(objects(me.getAsJsonArray("categories")), c -> i(c, "category_id") == categoryId);
    }

    /** Adds or updates the provider's services from [{category_id, rate, desc, images: [url]}]. */
    private String saveServices(JsonObject me, String json) {
        if (json.isBlank()) return null;
        for (JsonObject item : objects(JsonParser.parseString(json).getAsJsonArray())) {
            int id = i(item, "category_id");
            if (byId("categories", id) == null) return "Unknown category " + id + ".";
            JsonObject own = service(me, id);
            if (own == null) {
                own = obj("category_id", id, "images", new JsonArray());
                me.getAsJsonArray("categories").add(own);
            }
            own.addProperty("rate", Math.max(0, d(item, "rate")));
            own.addProperty("desc", s(item, "desc"));
            JsonArray images = own.getAsJsonArray("images");
            if (item.get("images") instanceof JsonArray urls) {
                for (JsonElement url : urls) {
                    if (first(objects(images), im -> s(im, "image_url").equals(url.getAsString())) == null) {
                        images.add(obj("image_id", nextId++, "image_url", url.getAsString()));
                    }
                }
            }
        }
        return null;
    }

    private JsonObject addCategory(Req r, JsonObject me) {
        String error = saveServices(me, r.p("cat_details"));
        return error != null ? msg(400, error) : ok("Your services have been saved.", user(me));
    }

    private JsonObject editCategory(Req r, JsonObject me) {
        String error = Objects.requireNonNullElse(saveServices(me, r.p("added_categories")), "");
        if (error.isEmpty()) error = Objects.requireNonNullElse(saveServices(me, r.p("updated_categories")), "");
        if (!error.isEmpty()) return msg(400, error);
        Set<String> removed = new HashSet<>(Arrays.asList(r.p("removed_categories").split(",")));
        Set<String> removedImages = new HashSet<>(Arrays.asList(r.p("removed_images").split(",")));
        JsonArray kept = new JsonArray();
        for (JsonObject c : objects(me.getAsJsonArray("categories"))) {
            if (removed.contains(s(c, "category_id"))) continue;
            JsonArray images = new JsonArray();
            objects(c.getAsJsonArray("images")).stream().filter(im -> !removedImages.contains(s(im, "image_id"))).forEach(images::add);
            c.add("images", images);
            kept.add(c);
        }
        me.add("categories", kept);
        return ok("Your services have been updated.", user(me));
    }

    // ---------------------------------------------------------------- service requests

    private JsonObject mine(JsonObject me, int requestId) {
        return first(mineOf("requests", me), q -> i(q, "id") == requestId);
    }

    private static boolean recurring(JsonObject q) {
        return s(q, "recurring_type").equals("recurring");
    }

    private static List<JsonObject> sessions(JsonObject q) {
        return q.has("history") ? objects(q.getAsJsonArray("history")) : new ArrayList<>();
    }

    /** The finished session an invoice, detail or refund refers to: the request itself, or an occurrence. */
    private static JsonObject finished(JsonObject q, Integer historyId) {
        if (!recurring(q)) return s(q, "endtime").isEmpty() ? null : q;
        List<JsonObject> done = filter(sessions(q), h -> !s(h, "endtime").isEmpty() && (historyId == null || i(h, "id") == historyId));
        return done.isEmpty() ? null : done.get(done.size() - 1);
    }

    private JsonObject serviceRequests(Req r, JsonObject me) {
        String status = r.p("status");
        List<JsonObject> list = filter(mineOf("requests", me), q -> {
            String st = s(q, "status");
            boolean match = switch (status) {
                case "accepted" -> st.equals("accepted") || st.equals("in_progress");
                case "completed" -> st.equals("completed") || st.equals("refunded");
                default -> st.equals(status);
            };
            return match && (r.p("recurring_type").isEmpty() || s(q, "recurring_type").equals(r.p("recurring_type")));
        });
        return ok("", page(list.stream().map(this::pending).toList(), "request_id", r.n("last_id"), false));
    }

    /** PendingList row of a request. */
    private JsonObject pending(JsonObject q) {
        JsonObject c = byId("customers", i(q, "user_id"));
        JsonObject cat = byId("categories", i(q, "category_id"));
        List<JsonObject> history = sessions(q);
        JsonObject last = recurring(q) ? (history.isEmpty() ? new JsonObject() : history.get(history.size() - 1)) : q;
        JsonObject done = finished(q, null);
        return obj("request_id", i(q, "id"), "recurring_type", s(q, "recurring_type"), "datetime", s(q, "datetime"),
                "user_id", i(c, "id"), "first_name", s(c, "first_name"), "last_name", s(c, "last_name"),
                "country_code", s(c, "country_code"), "phone", s(c, "phone"), "email", s(c, "email"), "rate", d(q, "rate"),
                "profile_image", s(c, "profile_image"), "category_name", s(cat, "category_name"),
                "category_name_sp", s(cat, "category_name_sp"), "status", s(q, "status"), "task_status", s(q, "task_status"),
                "amount", money(done == null ? 0 : paid(done)), "category_id", i(cat, "id"),
                "starttime", s(last, "starttime"), "payment_status", s(last, "payment_status"));
    }

    private JsonObject acceptRequest(Req r, JsonObject me) {
        JsonObject q = mine(me, r.n("request_id"));
        if (q == null) return msg(404, "This request has been cancelled by the customer.");
        String status = s(q, "status");
        switch (r.p("action")) {
            case "accepted" -> {
                if (!status.equals("pending")) return msg(400, "This request has already been answered.");
                q.addProperty("status", "accepted");
                q.addProperty("task_status", "not_started");
                return msg(200, "You accepted the request.");
            }
            case "rejected" -> {
                if (!status.equals("pending") && !status.equals("accepted")) return msg(400, "This request can no longer be rejected.");
                q.addProperty("status", "rejected");
                return msg(200, "You rejected the request.");
            }
            default -> {
                return msg(400, "Unknown action.");
            }
        }
    }

    private JsonObject requestStatus(Req r, JsonObject me) {
        JsonObject q = mine(me, r.n("request_id"));
        if (q == null) return msg(404, "This request has been cancelled by the customer.");
        String status = switch (s(q, "status")) {
            case "in_progress" -> "accepted";
            case "refunded" -> "completed";
            default -> s(q, "status");
        };
        return ok("", obj("status", status, "recurring_type", s(q, "recurring_type")));
    }

    /** True when another of the provider's services is running or paused. */
    private boolean busy(JsonObject me, JsonObject q) {
        return first(mineOf("requests", me), o -> o != q && s(o, "status").equals("in_progress")
                && (s(o, "task_status").equals("in_progress") || s(o, "task_status").equals("pause"))) != null;
    }

    private static JsonObject task(int status, String message, String taskStatus) {
        JsonObject out = msg(status, message);
        out.add("data", obj("task_status", taskStatus));
        return out;
    }

    private static final String BUSY = "Please end the service that is in progress before starting another one.";

    private JsonObject updateTask(Req r, JsonObject me) {
        JsonObject q = mine(me, r.n("request_id"));
        if (q == null) return task(404, "This request has been cancelled by the customer.", "");
        String task = s(q, "task_status");
        boolean started = task.equals("started_not_accepted") || task.equals("in_progress") || task.equals("pause");
        switch (r.p("status")) {
            case "started_not_accepted" -> {
                if (!s(q, "status").equals("accepted") || started) return task(400, "This service cannot be started now.", task);
                if (busy(me, q)) return task(101, BUSY, task);
                q.addProperty("starttime", r.p("starttime"));
                return setTask(q, "accepted", "started_not_accepted", "The customer has been asked to confirm the start.");
            }
            case "pause" -> {
                if (!started) return task(400, "The service is not running.", task);
                return setTask(q, "in_progress", "pause", "The service has been paused.");
            }
            case "in_progress" -> {
                if (!started) return task(400, "The service is not running.", task);
                return setTask(q, "in_progress", "in_progress", "The service has resumed.");
            }
            default -> {
                return task(400, "Unknown status.", task);
            }
        }
    }

    private static JsonObject setTask(JsonObject q, String status, String task, String message) {
        q.addProperty("status", status);
        q.addProperty("task_status", task);
        return task(200, message, task);
    }

    /** Records the invoice of a session from the end form; the customer then accepts and pays it. */
    private static void invoice(JsonObject session, Req r) {
        session.addProperty("endtime", r.p("endtime"));
        session.addProperty("duration", String.valueOf(Math.round(num(r.p("duration")))));
        session.addProperty("labour_amount", money(num(r.p("labour_amount"))));
        session.addProperty("other_amount", money(num(r.p("other_amount"))));
        session.addProperty("description", r.p("description"));
        session.addProperty("promocode_id", r.n("promocode_id"));
        session.addProperty("tip", 0.0);
        session.addProperty("payment_status", "unpaid");
    }

    private JsonObject endService(Req r, JsonObject me) {
        JsonObject q = mine(me, r.n("request_id"));
        if (q == null) return task(404, "This request has been cancelled by the customer.", "");
        String task = s(q, "task_status");
        if (recurring(q) || !(task.equals("started_not_accepted") || task.equals("in_progress") || task.equals("pause"))) {
            return task(400, "This service is not running.", task);
        }
        invoice(q, r);
        return setTask(q, "in_progress", "end_not_accepted", "The final invoice has been sent to the customer.");
    }

    private JsonObject updateRecurring(Req r, JsonObject me) {
        JsonObject q = mine(me, r.n("request_id"));
        if (q == null) return task(404, "This request has been cancelled by the customer.", "");
        String task = s(q, "task_status");
        if (!recurring(q) || !(s(q, "status").equals("accepted") || s(q, "status").equals("in_progress"))) {
            return task(400, "This request is not an active recurring service.", task);
        }
        JsonObject open = first(sessions(q), h -> s(h, "endtime").isEmpty());
        if (r.p("action").equals("start")) {
            if (open != null) return task(400, "This service is already running.", task);
            if (busy(me, q)) return task(101, BUSY, task);
            if (!q.has("history")) q.add("history", new JsonArray());
            q.getAsJsonArray("history").add(obj("id", nextId++, "starttime", r.p("starttime"), "endtime", "",
                    "duration", "0", "labour_amount", "0.0", "other_amount", "0.0", "tip", 0.0, "description", "", "payment_status", ""));
            q.addProperty("starttime", r.p("starttime"));
            return setTask(q, "in_progress", "in_progress", "The service has started.");
        }
        if (r.p("action").equals("end")) {
            if (open == null) return task(400, "This service is not running.", task);
            invoice(open, r);
            return setTask(q, "in_progress", "end_not_accepted", "The invoice has been sent to the customer.");
        }
        return task(400, "Unknown action.", task);
    }

    /** GetCompleteListModel of a finished service or of one occurrence of a recurring one. */
    private JsonObject detail(JsonObject q, Integer historyId) {
        JsonObject ses = q == null ? null : finished(q, historyId);
        if (ses == null) return msg(404, "No finished service was found.");
        JsonObject c = byId("customers", i(q, "user_id"));
        JsonObject cat = byId("categories", i(q, "category_id"));
        JsonObject promo = byId("promocodes", i(ses, "promocode_id"));
        List<JsonObject> rated = filter(rows("requests"), o -> i(o, "user_id") == i(c, "id") && o.has("sp_rating"));
        return ok("", obj("id", i(ses, "id"), "request_id", i(q, "id"), "user_id", i(c, "id"), "category_id", i(cat, "id"),
                "datetime", s(q, "datetime"), "starttime", s(ses, "starttime"), "endtime", s(ses, "endtime"),
                "duration", s(ses, "duration"), "labour_amount", money(d(ses, "labour_amount")),
                "other_amount", money(d(ses, "other_amount")), "app_fee", money(fee(ses)), "paid_amount", money(paid(ses)),
                "payment_status", s(ses, "payment_status"), "promocode_id_for_user", 0, "promocode_amount_for_user", 0.0,
                "refund_percentage", ses.has("refund_percentage") ? s(ses, "refund_percentage") : "0",
                "promocode", s(promo, "promocode"), "promocode_type", s(promo, "promocode_type"),
                "promocode_value", d(promo, "promocode_value"), "users", person(c, true),
                "rating", i(q, "sp_rating"), "review", s(q, "sp_review"), "review_submitted", q.has("sp_rating") ? "yes" : "no",
                "tip", d(ses, "tip"), "refund_status", s(ses, "refund_status"),
                "average_rating", String.valueOf(round(rated.stream().mapToDouble(o -> d(o, "sp_rating")).average().orElse(0))),
                "total_reviews", rated.size(), "refund_amount", d(ses, "refund_amount"), "my_earning", earning(ses),
                "recurring_type", s(q, "recurring_type"), "categories", obj("id", i(cat, "id"),
                        "category_name", s(cat, "category_name"), "category_name_sp", s(cat, "category_name_sp"),
                        "category_type", s(cat, "category_type")), "description", s(ses, "description")));
    }

    private JsonObject workHistory(Req r, JsonObject me) {
        JsonObject q = mine(me, r.n("request_id"));
        if (q == null) return msg(404, "This request has been cancelled by the customer.");
        Map<String, JsonArray> days = new LinkedHashMap<>();
        SimpleDateFormat day = utc("MMM dd, yyyy");
        for (JsonObject h : filter(sessions(q), h -> !s(h, "endtime").isEmpty())) {
            days.computeIfAbsent(day.format(new Date((long) d(h, "starttime"))), k -> new JsonArray())
                    .add(obj("history_id", i(h, "id"), "starttime", s(h, "starttime"), "endtime", s(h, "endtime")));
        }
        JsonArray list = new JsonArray();
        days.forEach((date, slots) -> list.add(obj("workingDate", date, "timeSlot", slots)));
        return ok("", obj("list", list));
    }

    private JsonObject touchBack(Req r, JsonObject me) {
        JsonObject q = mine(me, r.n("request_id"));
        if (q == null) return msg(404, "This request has been cancelled by the customer.");
        if (!s(q, "status").equals("pending")) return msg(101, "This request has already been answered.");
        if (q.has("touched_back")) return msg(102, "You have already answered this customer.");
        q.addProperty("touched_back", true);
        return msg(200, "The customer has been told that you will answer soon.");
    }

    private JsonObject addReview(Req r, JsonObject me) {
        JsonObject q = mine(me, r.n("request_id"));
        if (q == null || finished(q, null) == null) return msg(404, "No finished service was found.");
        if (q.has("sp_rating")) return msg(400, "You have already rated this customer.");
        int rating = (int) Math.round(num(r.p("rating")));
        if (rating < 1 || rating > 5) return msg(400, "Please choose a rating from 1 to 5.");
        q.addProperty("sp_rating", rating);
        q.addProperty("sp_review", r.p("review"));
        List<JsonObject> rated = filter(rows("requests"), o -> i(o, "user_id") == i(q, "user_id") && o.has("sp_rating"));
        return ok("Thank you for rating the customer.", obj("average_rating",
                String.valueOf(round(rated.stream().mapToDouble(o -> d(o, "sp_rating")).average().orElse(0))),
                "total_reviews", rated.size()));
    }

    private JsonObject refund(Req r, JsonObject me) {
        JsonObject q = mine(me, r.n("request_id"));
        JsonObject ses = q == null ? null : finished(q, null);
        if (ses == null) return msg(404, "No finished service was found.");
        if (!s(ses, "payment_status").equals("paid")) return msg(400, "Only paid services can be refunded.");
        if (s(ses, "refund_status").equals("paid")) return msg(400, "This service has already been refunded.");
        double percent = num(r.p("refund_percentage"));
        if (percent <= 0 || percent > 100) return msg(400, "Please choose a refund between 1 and 100 percent.");
        ses.addProperty("refund_percentage", r.p("refund_percentage"));
        ses.addProperty("refund_amount", round(paid(ses) * percent / 100));
        ses.addProperty("refund_status", "paid");
        if (!recurring(q)) q.addProperty("status", "refunded");
        return msg(200, "The refund has been sent to the customer.");
    }

    // ---------------------------------------------------------------- money

    private double fee(JsonObject ses) {
        double fee = (d(ses, "labour_amount") + d(ses, "other_amount")) * d(db.getAsJsonObject("settings"), "app_fee_percent") / 100;
        JsonObject promo = byId("promocodes", i(ses, "promocode_id"));
        if (promo != null) fee -= s(promo, "promocode_type").equals("flat") ? d(promo, "promocode_value") : fee * d(promo, "promocode_value") / 100;
        return round(Math.max(0, fee));
    }

    private static double paid(JsonObject ses) {
        return round(d(ses, "labour_amount") + d(ses, "other_amount") + d(ses, "tip"));
    }

    private double earning(JsonObject ses) {
        return round(paid(ses) - fee(ses) - d(ses, "refund_amount"));
    }

    /** Paid sessions as TransList rows: id is the request id, or the occurrence id for recurring services. */
    private List<JsonObject> paidSessions(JsonObject me) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject q : mineOf("requests", me)) {
            for (JsonObject ses : recurring(q) ? sessions(q) : List.of(q)) {
                if (!s(ses, "payment_status").equals("paid")) continue;
                JsonObject cat = byId("categories", i(q, "category_id"));
                out.add(obj("id", i(ses, "id"), "user_id", i(q, "user_id"), "sp_user_id", i(me, "id"),
                        "datetime", String.valueOf((long) d(ses, "endtime") / 1000), "paid_amount", money(paid(ses)),
                        "category_id", i(cat, "id"), "users", person(byId("customers", i(q, "user_id")), false),
                        "categories", obj("id", i(cat, "id"), "category_name", s(cat, "category_name"),
                                "category_name_sp", s(cat, "category_name_sp")), "earning", earning(ses)));
            }
        }
        out.sort(Comparator.comparingInt((JsonObject t) -> i(t, "id")).reversed());
        return out;
    }

    private JsonObject transactions(Req r, JsonObject me) {
        List<JsonObject> paid = paidSessions(me);
        if (r.p("type").equals("sum")) {
            Map<Integer, Double> sums = new LinkedHashMap<>();
            paid.forEach(t -> sums.merge(i(t, "category_id"), d(t, "earning"), Double::sum));
            JsonArray list = new JsonArray();
            sums.forEach((cat, sum) -> {
                JsonObject c = byId("categories", cat);
                list.add(obj("sum", money(sum), "category_id", cat, "categories", obj("id", cat,
                        "category_name", s(c, "category_name"), "category_name_sp", s(c, "category_name_sp"))));
            });
            return ok("", obj("list", list, "total_earning", money(sums.values().stream().mapToDouble(x -> x).sum())));
        }
        int category = r.n("category_id");
        double min = r.p("start_price").isEmpty() ? 0 : num(r.p("start_price"));
        double max = r.p("end_price").isEmpty() ? Double.MAX_VALUE : num(r.p("end_price"));
        long from = day(r.p("start_date"), 0);
        long to = day(r.p("end_date"), Long.MAX_VALUE - 86_400_000L) + 86_400_000L;
        List<JsonObject> list = filter(paid, t -> {
            JsonObject cat = byId("categories", i(t, "category_id"));
            long when = (long) d(t, "datetime") * 1000;
            return (category == 0 || i(cat, "id") == category || i(cat, "parent_id") == category)
                    && d(t, "paid_amount") >= min && d(t, "paid_amount") <= max && when >= from && when < to;
        });
        list.forEach(t -> t.remove("earning"));
        return ok("", page(list, "id", r.n("last_id"), false));
    }

    /** Start of a day given as yyyy-MM-dd or dd/MM/yyyy, in UTC milliseconds. */
    private static long day(String text, long none) {
        for (String pattern : new String[]{"yyyy-MM-dd", "dd/MM/yyyy"}) {
            try {
                SimpleDateFormat f = utc(pattern);
                f.setLenient(false);
                return f.parse(text).getTime();
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return none;
    }

    private List<JsonObject> reviewed() {
        return filter(rows("requests"), q -> q.has("customer_rating"));
    }

    private JsonObject reviews(Req r, JsonObject me) {
        int company = r.n("company_id");
        List<JsonObject> list = filter(reviewed(), q -> i(q, "sp_user_id") == i(me, "id")
                || company > 0 && i(byId("providers", i(q, "sp_user_id")), "company_id") == company);
        return ok("", page(list.stream().map(q -> obj("id", i(q, "id"), "rating", i(q, "customer_rating"),
                "review", s(q, "customer_review"), "sp_user_id", i(q, "sp_user_id"), "user_id", i(q, "user_id"),
                "created_at", s(q, "customer_review_at"), "users", person(byId("customers", i(q, "user_id")), false)))
                .toList(), "id", r.n("last_id"), false));
    }

    private static JsonObject person(JsonObject c, boolean contact) {
        JsonObject p = obj("id", i(c, "id"), "first_name", s(c, "first_name"), "last_name", s(c, "last_name"),
                "profile_image", s(c, "profile_image"));
        if (contact) {
            p.addProperty("country_code", s(c, "country_code"));
            p.addProperty("phone", s(c, "phone"));
            p.addProperty("email", s(c, "email"));
        }
        return p;
    }

    // ---------------------------------------------------------------- payouts and promo codes

    /** Stores bank details. A bank token "btok_<country>_<currency>_<routing number>_<last 4 digits>" names the account. */
    private JsonObject saveBank(Req r, JsonObject me, String message) {
        if (r.p("bank_token").isBlank()) return msg(400, "The bank account could not be verified.");
        JsonObject bank = me.has("bank") ? me.getAsJsonObject("bank") : new JsonObject();
        String[] token = r.p("bank_token").split("_");
        if (token.length == 5 && token[0].equals("btok")) {
            bank.addProperty("bank_country", token[1]);
            bank.addProperty("country", token[1]);
            bank.addProperty("currency", token[2]);
            bank.addProperty("routing_number", token[3]);
            bank.addProperty("last4", token[4]);
            bank.addProperty("bank_name", s(db.getAsJsonObject("banks"), token[3]));
        }
        String[] dob = r.p("dob").split("-");
        if (dob.length == 3) {
            bank.addProperty("year", dob[0]);
            bank.addProperty("month", dob[1]);
            bank.addProperty("day", dob[2]);
        }
        bank.addProperty("first_name", r.p("first_name"));
        bank.addProperty("last_name", r.p("last_name"));
        bank.addProperty("account_holder_name", (r.p("first_name") + " " + r.p("last_name")).trim());
        bank.addProperty("line1", r.p("address"));
        bank.addProperty("city", r.p("city"));
        bank.addProperty("state", r.p("state"));
        bank.addProperty("postal_code", r.p("postcode"));
        for (String k : new String[]{"bank_token", "ssn_last_4", "document", "ip"}) bank.addProperty(k, r.p(k));
        me.add("bank", bank);
        me.addProperty("stripe_bank_flag", "1");
        me.addProperty("stripe_bank_approved", "0");
        me.addProperty("stripe_bank_reason", "");
        return msg(200, message);
    }

    private JsonObject bankDetails(Req r, JsonObject me) {
        if (!me.has("bank")) return msg(404, "No bank account has been added yet.");
        JsonObject out = new JsonObject();
        for (String k : BANK_FIELDS) out.addProperty(k, s(me.getAsJsonObject("bank"), k));
        return ok("", out);
    }

    private JsonObject saveCard(Req r, JsonObject me, String message) {
        JsonObject card = new JsonObject();
        r.params().forEach(card::addProperty);
        me.add("card", card);
        if (s(me, "stripe_cust_id").isEmpty()) me.addProperty("stripe_cust_id", "cus_" + i(me, "id"));
        return ok(message, obj("stripe_cust_id", s(me, "stripe_cust_id")));
    }

    private JsonObject promo(Req r) {
        return first(rows("promocodes"), p -> s(p, "promocode").equalsIgnoreCase(r.p("promocode").trim())
                && s(p, "promocode_for").equals(r.p("promocode_for")));
    }

    private JsonObject promoDetail(Req r, JsonObject me) {
        JsonObject promo = promo(r);
        if (promo == null) return msg(404, "This promo code does not exist.");
        return expired(promo) ? msg(101, "This promo code has expired.") : ok("", promo);
    }

    private boolean expired(JsonObject promo) {
        String today = utc("yyyy-MM-dd").format(new Date());
        return !s(promo, "status").equals("active") || today.compareTo(s(promo, "start_date")) < 0 || today.compareTo(s(promo, "end_date")) > 0;
    }

    private JsonObject addPromo(Req r, JsonObject me) {
        JsonObject promo = promo(r);
        if (promo == null) return msg(404, "This promo code does not exist.");
        if (expired(promo)) return msg(400, "This promo code has expired.");
        me.addProperty("promocode_id", i(promo, "id"));
        return ok("The promo code has been applied.", promo);
    }

    // ---------------------------------------------------------------- notifications and support

    /** NotiList row; the customer and request details come from the request it is about. */
    private JsonObject notification(JsonObject n) {
        JsonObject q = byId("requests", i(n, "request_id"));
        JsonObject c = q == null ? new JsonObject() : byId("customers", i(q, "user_id"));
        JsonObject cat = q == null ? new JsonObject() : byId("categories", i(q, "category_id"));
        return obj("id", i(n, "id"), "user_id", i(c, "id"), "sp_user_id", i(n, "sp_user_id"),
                "first_name", s(c, "first_name"), "last_name", s(c, "last_name"), "profile_image", s(c, "profile_image"),
                "msg", s(n, "msg"), "msg_sp", s(n, "msg_sp"), "read", s(n, "read"),
                "extra_params", obj("first_name", s(c, "first_name"), "last_name", s(c, "last_name"),
                        "profile_image", s(c, "profile_image"), "email", s(c, "email"), "phone", s(c, "phone"),
                        "country_code", s(c, "country_code"), "category_name", s(cat, "category_name"),
                        "datetime", s(q, "datetime"), "notification_for", s(n, "notification_for"),
                        "request_id", String.valueOf(i(n, "request_id")), "contact_id", String.valueOf(i(n, "contact_id"))),
                "created_at", s(n, "created_at"));
    }

    private JsonObject readNotification(Req r, JsonObject me) {
        JsonObject n = first(mineOf("notifications", me), x -> i(x, "id") == r.n("notification_id"));
        if (n == null) return msg(404, "This notification no longer exists.");
        n.addProperty("read", "read");
        return msg(200, "The notification has been marked as read.");
    }

    private JsonObject threads(Req r, JsonObject me) {
        JsonArray out = new JsonArray();
        List<JsonObject> newestFirst = new ArrayList<>(mineOf("threads", me));
        newestFirst.sort(Comparator.comparingInt((JsonObject t) -> i(t, "id")).reversed());
        for (JsonObject t : newestFirst) {
            List<JsonObject> messages = objects(t.getAsJsonArray("messages"));
            out.add(obj("id", i(t, "id"), "subject", s(t, "subject"),
                    "message", messages.isEmpty() ? "" : s(messages.get(0), "message"), "created_at", s(t, "created_at")));
        }
        return ok("", out);
    }

    /** Pages go back in time from the newest message; each page is oldest first. */
    private JsonObject threadMessages(Req r, JsonObject me) {
        JsonObject t = first(mineOf("threads", me), x -> i(x, "id") == r.n("id"));
        if (t == null) return msg(404, "This ticket does not exist.");
        return ok("", page(objects(t.getAsJsonArray("messages")), "id", r.n("last_id"), true));
    }

    private JsonObject reply(Req r, JsonObject me) {
        JsonObject t = first(mineOf("threads", me), x -> i(x, "id") == r.n("id"));
        if (t == null) return msg(404, "This ticket does not exist.");
        if (r.p("message").isBlank()) return msg(400, "Please enter a message.");
        t.getAsJsonArray("messages").add(obj("id", nextId++, "message", r.p("message"),
                "reply_by", r.p("reply_by").isEmpty() ? "sp" : r.p("reply_by"), "created_at", now()));
        return msg(200, "Your reply has been sent.");
    }

    private JsonObject newThread(Req r, JsonObject me) {
        if (r.p("subject").isBlank() || r.p("message").isBlank()) return msg(400, "Please enter a subject and a message.");
        String now = now();
        JsonArray messages = new JsonArray();
        messages.add(obj("id", nextId++, "message", r.p("message"), "reply_by", "sp", "created_at", now));
        db.getAsJsonArray("threads").add(obj("id", nextId++, "sp_user_id", i(me, "id"), "subject", r.p("subject"),
                "created_at", now, "messages", messages));
        return msg(200, "Your message has been sent. Our team will reply soon.");
    }

    // ---------------------------------------------------------------- reference data and outside services

    private JsonObject page(Req r, JsonObject me) {
        JsonObject page = db.getAsJsonObject("pages").getAsJsonObject(r.p("name"));
        return page == null ? msg(404, "This page does not exist.") : ok("", page);
    }

    private JsonObject currency(Req r, JsonObject me) {
        JsonObject rates = db.getAsJsonObject("currency_rates");
        String base = r.p("base_currency").toUpperCase();
        String target = r.p("target_currency").toUpperCase();
        if (!rates.has(base) || !rates.has(target)) return msg(404, "This currency is not supported.");
        double rate = Math.round(d(rates, target) / d(rates, base) * 1_000_000) / 1_000_000.0;
        return ok("", obj("base_currency", base, "target_currency", target, "rate", String.valueOf(rate)));
    }

    private JsonObject placeDetails(Req r, JsonObject me) {
        JsonObject place = first(rows("places"), p -> s(p, "place_id").equals(r.p("placeid")));
        // The place ID is the only parameter read here, so a missing or wrong API key still gets
        // an answer, where the public Place Details service refuses such a request with
        // REQUEST_DENIED. The attributions key is also spelled htmlAttributions here, where the
        // public response uses html_attributions.
        if (place == null) return obj("htmlAttributions", new JsonArray(), "status", "NOT_FOUND");
        return obj("htmlAttributions", new JsonArray(), "result", obj("address_components",
                place.get("address_components").deepCopy(), "formatted_address", s(place, "formatted_address"),
                "geometry", obj("location", obj("lat", d(place, "lat"), "lng", d(place, "lon")))), "status", "OK");
    }

    private JsonObject ipLookup(Req r, JsonObject me) {
        JsonObject place = first(rows("places"), p -> s(p, "ip").equals(r.ip()));
        // Any caller address not listed in the seeded places gets this fail reply, even a public
        // one. The public IP lookup service it imitates locates public addresses and gives
        // "private range" only for private addresses.
        if (place == null) return obj("status", "fail", "message", "private range", "query", r.ip());
        JsonObject out = obj("status", "success", "query", r.ip(), "lat", d(place, "lat"), "lon", d(place, "lon"));
        for (String k : new String[]{"as", "city", "country", "countryCode", "isp", "org", "region", "regionName", "timezone", "zip"}) {
            out.addProperty(k, s(place, k));
        }
        return out;
    }

    // ---------------------------------------------------------------- helpers

    /** One page of rows sorted newest first: the rows after last_id (id below it), and the new last_id. */
    private JsonObject page(List<JsonObject> rows, String idKey, int lastId, boolean oldestFirst) {
        List<JsonObject> sorted = new ArrayList<>(filter(rows, x -> lastId <= 0 || i(x, idKey) < lastId));
        sorted.sort(Comparator.comparingInt((JsonObject x) -> i(x, idKey)).reversed());
        List<JsonObject> page = new ArrayList<>(sorted.subList(0, Math.min(pageSize, sorted.size())));
        int last = page.isEmpty() ? lastId : i(page.get(page.size() - 1), idKey);
        if (oldestFirst) Collections.reverse(page);
        JsonArray list = new JsonArray();
        page.forEach(list::add);
        return obj("list", list, "last_id", last);
    }

    private List<JsonObject> rows(String table) {
        return objects(db.getAsJsonArray(table));
    }

    private List<JsonObject> mineOf(String table, JsonObject me) {
        return filter(rows(table), x -> i(x, "sp_user_id") == i(me, "id"));
    }

    private JsonObject byId(String table, int id) {
        return first(rows(table), x -> i(x, "id") == id);
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> out = new ArrayList<>();
        if (array != null) array.forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    private static List<JsonObject> filter(List<JsonObject> list, Predicate<JsonObject> keep) {
        return list.stream().filter(keep).toList();
    }

    private static JsonArray filter(JsonArray array, Predicate<JsonObject> keep) {
        JsonArray out = new JsonArray();
        objects(array).stream().filter(keep).forEach(out::add);
        return out;
    }

    private static JsonObject first(List<JsonObject> list, Predicate<JsonObject> which) {
        return list.stream().filter(which).findFirst().orElse(null);
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    static double d(JsonObject o, String key) {
        return num(s(o, key));
    }

    static int i(JsonObject o, String key) {
        return (int) d(o, key);
    }

    static double num(String text) {
        try {
            return text.isBlank() ? 0 : Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String money(double value) {
        return String.valueOf(round(value));
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, java.util.Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String now() {
        return utc("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Builds an object from key, value pairs. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) {
            Object v = kv[k + 1];
            o.add((String) kv[k], v == null ? JsonNull.INSTANCE : v instanceof JsonElement e ? e
                    : v instanceof Number n ? new JsonPrimitive(n) : v instanceof Boolean b ? new JsonPrimitive(b)
                    : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    static JsonObject msg(int status, String message) {
        return obj("status", status, "message", message);
    }

    static JsonObject ok(String message, JsonElement data) {
        JsonObject out = msg(200, message);
        out.add("data", data);
        return out;
    }
}

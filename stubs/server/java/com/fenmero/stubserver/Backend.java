/*
 * Both the app's own backend paths and two Google web-service paths are answered from the same
 * in-memory JSON tables, so map distances and place searches come from the seed data rather than
 * from Google.
 */
package com.fenmero.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the Fenmero backend: the in-memory data (loaded from seed.json) and one handler per
 * path the app calls. Every answer is computed from the request and the stored data; the reply
 * shapes follow shared/notes/api.md. Callers hold the server's lock, so nothing here synchronizes.
 */
final class Backend {

    final JSONObject data;
    /** Uploaded files by "folder/name" (folder is bill_photo or profile_photo). */
    final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private int uploadCount;

    Backend(JSONObject data) {
        this.data = data;
    }

    /** Answers one request: a JSONObject or JSONArray, or null for an unknown path. */
    Object handle(Request r) throws JSONException {
        switch (r.path) {
            case "auth/login": return login(r);
            case "auth/register": return register(r);
            case "auth/facebook_auth": return socialAuth(r, "facebook");
            case "auth/google_auth": return socialAuth(r, "google");
            case "auth/DestroyfcmTokenByUserId": return destroyToken(r);
            case "users/getUserInfoByUserId": return userInfo(r);
            case "users/updateUserInfo": return updateUserInfo(r);
            case "users/updateUserContactNumberByUserId": return updateContactNumber(r, "user_id");
            case "riders/updateRiderInfo": return updateContactNumber(r, "rider_id");
            case "riders/getRiderInfoByRiderId": return riderInfo(r);
            case "riders/toggleDeliverable": return toggleDeliverable(r);
            case "banners/getAllBanners": return ok("banners").put("banners", copyAll(table("banners")));
            case "locations/getLocationMarkers": return markers(r);
            case "locations/getLocationList": return locationList(r);
            case "locations/getLocationItem2": return locationItem(r);
            case "favorites/getFavoriteListByUserId": return favoriteList(r);
            case "favorites/toggleFavoriteState": return toggleFavorite(r);
            case "orders/getDeliveryCharge2": return deliveryCharge(r);
            case "orders/setOrder": return setOrder(r);
            case "orders/getOrderListByUserId": return orderList(r, "user_id", "orderer_id");
            case "orders/getOrderListByRiderId": return orderList(r, "rider_id", "rider_id");
            case "orders/getOrderItemByOrderId2": return orderItem(r);
            case "Push_ver2/startDelivering": return startDelivering(r);
            case "push/setOrderComplete": return setOrderComplete(r);
            case "reviews/addReview": return addReview(r);
            case "images/upload_bill": return uploadBill(r);
            case "images/updateUserProfilePhoto": return uploadProfilePhoto(r);
            case "images/delUserProfilePhoto": return deleteProfilePhoto(r);
            case "app/vcheck.php": return new JSONArray().put(new JSONObject().put("app_version", data.getString("app_version")));
            case "maps/api/distancematrix/json": return distanceMatrix(r);
            case "maps/api/place/textsearch/json": return placeSearch(r);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- users and auth

    private JSONObject login(Request r) throws JSONException {
        JSONObject u = findUser(r.get("email").trim());
        if (u == null) return fail("No account with this e-mail.");
        if (str(u, "password").isEmpty() || !str(u, "password").equals(r.get("password")))
            return fail("Wrong password.");
        u.put("cur_token", r.get("cur_token"));
        return merge(ok("Login success."), userJson(u));
    }

    private JSONObject register(Request r) throws JSONException {
        String email = r.get("email").trim(), pw = r.get("password"), name = r.get("name").trim();
        if (email.isEmpty() || pw.isEmpty() || name.isEmpty()) return fail("E-mail, password and name are required.");
        if (findUser(email) != null) return fail("This e-mail is already registered.");
        JSONObject u = newUser("email", email, name, r.get("profile_photo_url"));
        u.put("password", pw).put("cur_token", r.get("cur_token"));
        return merge(ok("Sign-up success."), userJson(u));
    }

    /** Facebook and Google sign-in: find the account by facebook_id / google_id, or create it (exist_code 0). */
    private JSONObject socialAuth(Request r, String kind) throws JSONException {
        String idKey = kind + "_id", id = r.get(idKey);
        if (id.isEmpty()) return fail(idKey + " is required.");
        JSONObject u = find("users", idKey, id);
        int existCode = u == null ? 0 : 1;
        if (u == null) u = newUser(kind, r.get("email").trim(), r.get("name").trim(), r.get("profile_photo_url")).put(idKey, id);
        u.put("cur_token", r.get("cur_token"));
        return merge(ok("Login success."), userJson(u)).put("exist_code", existCode);
    }

    private JSONObject destroyToken(Request r) throws JSONException {
        JSONObject u = user(r.get("user_id"));
        if (u == null) return fail("No such user.");
        u.put("cur_token", "");
        return ok("Token removed.");
    }

    private JSONObject userInfo(Request r) throws JSONException {
        JSONObject u = user(r.get("user_id"));
        return u == null ? fail("No such user.") : merge(ok("User info."), userJson(u));
    }

    private JSONObject updateUserInfo(Request r) throws JSONException {
        JSONObject u = user(r.get("user_id"));
        if (u == null) return fail("No such user.");
        String bDay = r.get("b_day");
        if (!bDay.isEmpty() && !bDay.matches("\\d{8}")) return fail("b_day must be YYYYMMDD.");
        u.put("profile_name", r.get("profile_name")).put("gender", r.get("gender")).put("town", r.get("town"))
                .put("contact_number", r.get("contact_number"))
                .put("b_day", bDay.isEmpty() ? JSONObject.NULL
                        : bDay.substring(0, 4) + "-" + bDay.substring(4, 6) + "-" + bDay.substring(6));
        return ok("Update success.");
    }

    /** users/updateUserContactNumberByUserId (user_id) and riders/updateRiderInfo (rider_id, any user). */
    private JSONObject updateContactNumber(Request r, String idField) throws JSONException {
        JSONObject u = user(r.get(idField));
        if (u == null) return fail("No such user.");
        if (r.get("contact_number").trim().isEmpty()) return fail("contact_number is required.");
        u.put("contact_number", r.get("contact_number").trim());
        return ok("Contact number updated.");
    }

    private JSONObject riderInfo(Request r) throws JSONException {
        JSONObject u = rider(r.get("rider_id"));
        if (u == null) return fail("No such rider.");
        JSONObject info = userJson(u).put("rider_id", u.getInt("user_id")).put("deliverable", deliverable(u));
        return ok("Rider info.").put("rider_info", info);
    }

    /** result carries the new deliverable state ("true"/"false"); "error" leaves the app's toggle as it is. */
    private JSONObject toggleDeliverable(Request r) throws JSONException {
        JSONObject u = rider(r.get("rider_id"));
        if (u == null) return new JSONObject().put("result", "error").put("msg", "No such rider.");
        String now = deliverable(u).equals("true") ? "false" : "true";
        u.put("deliverable", now);
        return new JSONObject().put("result", now).put("msg", "Deliverable is " + now + ".");
    }

    private JSONObject newUser(String type, String email, String name, String photoUrl) throws JSONException {
        JSONObject u = new JSONObject()
                .put("user_id", nextId(table("users"), "user_id")).put("email", email).put("password", "")
                .put("register_type", type).put("facebook_id", JSONObject.NULL).put("google_id", JSONObject.NULL)
                .put("profile_name", name).put("main_photo", "").put("profile_photo_url", photoUrl)
                .put("user_grade", "consumer").put("contact_number", "").put("b_day", JSONObject.NULL)
                .put("gender", "").put("town", "none").put("created", now()).put("cur_token", "").put("device_id", "")
                .put("membership", new JSONObject().put("membership_state", false).put("membership_active_id", 0)
                        .put("membership_log", new JSONArray()));
        table("users").put(u);
        return u;
    }

    /** A user as the app reads it: every stored field except the secrets. */
    private static JSONObject userJson(JSONObject u) throws JSONException {
        JSONObject j = copy(u);
        j.remove("password");
        j.remove("cur_token");
        j.remove("device_id");
        return j;
    }

    private JSONObject rider(String id) {
        JSONObject u = user(id);
        return u != null && str(u, "user_grade").equals("rider") ? u : null;
    }

    private static String deliverable(JSONObject rider) {
        return str(rider, "deliverable").equals("true") ? "true" : "false";
    }

    // ---------------------------------------------------------------- locations and favorites

    private JSONObject markers(Request r) throws JSONException {
        double swLat = num(r.get("swLat")), swLng = num(r.get("swLng")), neLat = num(r.get("neLat")), neLng = num(r.get("neLng"));
        if (Double.isNaN(swLat + swLng + neLat + neLng)) return fail("swLat, swLng, neLat and neLng are required.");
        JSONArray markers = new JSONArray();
        for (JSONObject loc : rows("locations")) {
            double lat = loc.getDouble("lat"), lng = loc.getDouble("lng");
            if (lat >= swLat && lat <= neLat && lng >= swLng && lng <= neLng)
                markers.put(new JSONObject().put("location_id", loc.getInt("location_id")).put("subject", str(loc, "subject"))
                        .put("main_photo", str(loc, "main_photo")).put("lat", lat).put("lng", lng));
        }
        return ok("Markers.").put("markers", markers);
    }

    /** Filters by location_type_id, town, product_category_id, free_delivery and active_state; nearest first. No match fails. */
    private JSONObject locationList(Request r) throws JSONException {
        double lat = num(r.get("cur_lat")), lng = num(r.get("cur_lng"));
        String type = r.get("location_type_id"), town = r.get("town").trim(), category = r.get("product_category_id");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject loc : rows("locations")) {
            if (!type.isEmpty() && !type.equals(str(loc, "location_type_id"))) continue;
            if (!town.isEmpty() && !town.equalsIgnoreCase(str(loc, "town"))) continue;
            if (!category.isEmpty() && !hasCategory(loc, category)) continue;
            if (!boolMatches(r.get("free_delivery"), loc.optBoolean("free_delivery"))) continue;
            if (!boolMatches(r.get("active_state"), loc.optBoolean("active_state"))) continue;
            list.add(locationJson(loc, lat, lng));
        }
        if (list.isEmpty()) return fail("No location found.");
        sortBy(list, "distance");
        List<JSONObject> popular = new ArrayList<>();
        for (JSONObject loc : list) if (loc.optBoolean("popular_state")) popular.add(loc);
        sortBy(popular, "popular_number");
        return ok("Location list.").put("location_list", new JSONArray(list)).put("popular_location_list", new JSONArray(popular));
    }

    private JSONObject locationItem(Request r) throws JSONException {
        JSONObject loc = find("locations", "location_id", r.get("location_id"));
        if (loc == null) return fail("No such location.").put("favorite_state", false);
        String id = str(loc, "location_id");
        JSONArray photos = new JSONArray(), products = new JSONArray(), reviews = new JSONArray();
        for (JSONObject p : rows("sub_photos")) if (str(p, "location_id").equals(id)) photos.put(copy(p));
        for (JSONObject p : rows("products")) {
            if (!str(p, "location_id").equals(id)) continue;
            products.put(copy(p)
                    .put("product_category_name", name("product_categories", "product_category_id", str(p, "product_category_id")))
                    .put("product_type_name", name("product_types", "product_type_id", str(p, "product_type_id"))));
        }
        for (JSONObject v : reviewsOf(id)) {
            JSONObject u = user(str(v, "user_id"));
            reviews.put(copy(v).put("rating", (int) Math.round(v.getDouble("rating")))
                    .put("profile_name", u == null ? "" : str(u, "profile_name")));
        }
        return ok("Location item.").put("favorite_state", favorite(r.get("user_id"), id) >= 0)
                .put("location_item", locationJson(loc, num(r.get("cur_lat")), num(r.get("cur_lng"))))
                .put("sub_photo_list", photos).put("product_list", products).put("review_list", reviews);
    }

    private JSONObject favoriteList(Request r) throws JSONException {
        String userId = r.get("user_id");
        if (user(userId) == null) return fail("No such user.");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject f : rows("favorites")) {
            JSONObject loc = str(f, "user_id").equals(userId) ? find("locations", "location_id", str(f, "location_id")) : null;
            if (loc != null) list.add(locationJson(loc, num(r.get("cur_lat")), num(r.get("cur_lng"))));
        }
        sortBy(list, "distance");
        return ok("Favorite list.").put("location_list", new JSONArray(list));
    }

    /** result carries the new favourite state. */
    private JSONObject toggleFavorite(Request r) throws JSONException {
        JSONObject u = user(r.get("user_id")), loc = find("locations", "location_id", r.get("location_id"));
        if (u == null || loc == null) return fail("No such user or location.");
        int i = favorite(str(u, "user_id"), str(loc, "location_id"));
        if (i >= 0) table("favorites").remove(i);
        else table("favorites").put(new JSONObject().put("user_id", u.getInt("user_id")).put("location_id", loc.getInt("location_id")));
        return new JSONObject().put("result", i < 0 ? "true" : "false").put("msg", i < 0 ? "Added to favorites." : "Removed from favorites.");
    }

    /** A location as lists and items show it: stored fields plus category name, distance (km) and avg_rating. */
    private JSONObject locationJson(JSONObject loc, double curLat, double curLng) throws JSONException {
        double sum = 0;
        List<JSONObject> reviews = reviewsOf(str(loc, "location_id"));
        for (JSONObject v : reviews) sum += v.getDouble("rating");
        double km = Double.isNaN(curLat + curLng) ? 0 : km(curLat, curLng, loc.getDouble("lat"), loc.getDouble("lng"));
        return copy(loc)
                .put("product_category_name", name("product_categories", "product_category_id", str(loc, "product_category_id")))
                .put("distance", round(km, 2))
                .put("avg_rating", reviews.isEmpty() ? JSONObject.NULL : round(sum / reviews.size(), 1));
    }

    /** The shop's own category, or the category of any of its products. */
    private boolean hasCategory(JSONObject loc, String categoryId) {
        if (str(loc, "product_category_id").equals(categoryId)) return true;
        for (JSONObject p : rows("products"))
            if (str(p, "location_id").equals(str(loc, "location_id")) && str(p, "product_category_id").equals(categoryId)) return true;
        return false;
    }

    /** Index of the user's favourite row for the location, or -1. */
    private int favorite(String userId, String locationId) {
        JSONArray favs = table("favorites");
        for (int i = 0; i < favs.length(); i++) {
            JSONObject f = favs.optJSONObject(i);
            if (str(f, "user_id").equals(userId) && str(f, "location_id").equals(locationId)) return i;
        }
        return -1;
    }

    private List<JSONObject> reviewsOf(String locationId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject v : rows("reviews")) if (str(v, "location_id").equals(locationId)) list.add(v);
        Collections.reverse(list); // newest first
        return list;
    }

    // ---------------------------------------------------------------- delivery charge and orders

    /** Tariff charge for a distance in km, or null past the tariff's range ("too far"). */
    Integer charge(double km) throws JSONException {
        if (Double.isNaN(km) || km < 0) return null;
        for (JSONObject step : rows(data.getJSONObject("tariff").getJSONArray("steps")))
            if (km <= step.getDouble("max_km")) return step.getInt("charge");
        return null;
    }

    private int freeDeliveryCharge() throws JSONException {
        return data.getJSONObject("tariff").getInt("free_delivery_charge");
    }

    private JSONObject deliveryCharge(Request r) throws JSONException {
        double km = num(r.get("distance"));
        if (Double.isNaN(km)) return fail("distance is required.");
        Integer charge = charge(km);
        if (charge == null) return fail("It's too far. Delivery is impossible.");
        return ok("Delivery charge.").put("charge_info", new JSONObject().put("distance", km).put("charge", charge))
                .put("free_delivery_charge", freeDeliveryCharge());
    }

    private JSONObject setOrder(Request r) throws JSONException {
        JSONObject loc = find("locations", "location_id", r.get("location_id")), orderer = user(r.get("orderer_id"));
        if (loc == null || orderer == null) return fail("No such location or orderer.");
        if (r.all("products[]").isEmpty()) return fail("No products.");
        int orderId = nextId(table("orders"), "order_id"), productRowId = 1;
        for (JSONObject o : rows("orders")) productRowId = Math.max(productRowId, nextId(o.getJSONArray("products"), "order_product_id"));
        JSONArray products = new JSONArray();
        List<String> names = new ArrayList<>();
        for (String item : r.all("products[]")) {
            JSONObject sent;
            try {
                sent = new JSONObject(item);
            } catch (JSONException e) {
                return fail("Bad product: " + item);
            }
            JSONObject p = find("products", "product_id", str(sent, "product_id"));
            if (p == null || !str(p, "location_id").equals(str(loc, "location_id"))) return fail("Product not sold here: " + item);
            int amount = toInt(str(sent, "amount"), 0);
            if (amount <= 0) return fail("Bad amount: " + item);
            String name = sent.has("product_name") ? str(sent, "product_name") : str(p, "name");
            names.add(name);
            products.put(new JSONObject().put("order_product_id", productRowId++).put("product_id", p.getInt("product_id"))
                    .put("product_name", name).put("price", toInt(str(sent, "price"), p.getInt("price")))
                    .put("amount", amount).put("created", now()));
        }
        String productList = r.get("order_product_list").isEmpty() ? join(names) : r.get("order_product_list");
        JSONObject order = new JSONObject()
                .put("order_id", orderId).put("cur_state", "OrderRequest").put("location_id", loc.getInt("location_id"))
                .put("orderer_id", orderer.getInt("user_id")).put("orderer_contact_number", r.get("orderer_contact_number"))
                .put("payment_method", r.get("payment_method")).put("request", r.get("request"))
                .put("description", r.get("description")).put("lat", orZero(num(r.get("lat")))).put("lng", orZero(num(r.get("lng"))))
                .put("order_product_list", productList)
                .put("delivery_price", toInt(r.get("delivery_price"), 0)).put("pickup_price", toInt(r.get("pickup_price"), 0))
                .put("walking_distance", r.get("walking_distance"))
                .put("cur_free_delivery_state", String.valueOf("true".equals(r.get("cur_free_delivery_state"))))
                .put("cur_free_delivery_price", toInt(r.get("cur_free_delivery_price"), 0))
                .put("cur_delivery_price", toInt(r.get("cur_delivery_price"), 0))
                .put("cur_cooperation_state", String.valueOf("true".equals(r.get("cur_cooperation_state"))))
                .put("rider_id", JSONObject.NULL).put("bill_img", "").put("final_payment_method", "").put("remarks", "")
                .put("review_state", "false").put("created", now()).put("products", products).put("states", new JSONArray());
        addState(order, "OrderRequest", orderer.getInt("user_id"));
        table("orders").put(order);
        return ok("Order saved.").put("order_id", orderId);
    }

    /** orders/getOrderListByUserId (user_id -> orderer_id) and orders/getOrderListByRiderId (rider_id). */
    private JSONObject orderList(Request r, String field, String orderKey) throws JSONException {
        String id = r.get(field);
        if (user(id) == null) return fail("No such user.");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : rows("orders")) if (str(o, orderKey).equals(id)) list.add(orderJson(o));
        sortBy(list, "order_id");
        Collections.reverse(list); // newest first
        return ok("Order list.").put("order_list", new JSONArray(list));
    }

    private JSONObject orderItem(Request r) throws JSONException {
        JSONObject o = order(r.get("order_id"));
        if (o == null) return fail("No such order.");
        Integer charge = charge(num(str(o, "walking_distance")));
        JSONArray states = new JSONArray(), products = new JSONArray();
        for (JSONObject s : rows(o.getJSONArray("states"))) {
            JSONObject u = user(str(s, "request_user_id"));
            states.put(copy(s).put("order_id", o.getInt("order_id")).put("request_user_name", u == null ? "" : str(u, "profile_name")));
        }
        for (JSONObject op : rows(o.getJSONArray("products"))) {
            JSONObject p = find("products", "product_id", str(op, "product_id"));
            products.put(copy(op).put("order_id", o.getInt("order_id"))
                    .put("description", p == null ? "" : str(p, "description")).put("product_photo", p == null ? "" : str(p, "img")));
        }
        return ok("Order item.").put("order_list", orderJson(o)).put("free_delivery_charge", freeDeliveryCharge())
                .put("delivery_charge_by_distance", charge == null ? 0 : charge)
                .put("order_state_info_list", states).put("order_product_list", products);
    }

    /** An order with the shop's and the people's fields joined in (the union of keys all order screens read). */
    private JSONObject orderJson(JSONObject o) throws JSONException {
        JSONObject j = copy(o), loc = find("locations", "location_id", str(o, "location_id"));
        JSONObject rider = user(str(o, "rider_id")), orderer = user(str(o, "orderer_id"));
        j.remove("products");
        j.remove("states");
        Integer charge = charge(num(str(o, "walking_distance")));
        double km = loc == null ? 0 : km(o.optDouble("lat", 0), o.optDouble("lng", 0), loc.getDouble("lat"), loc.getDouble("lng"));
        return j.put("location_name", loc == null ? "" : str(loc, "subject")).put("shop_name", loc == null ? "" : str(loc, "subject"))
                .put("location_address", loc == null ? "" : str(loc, "full_address"))
                .put("shop_lat", loc == null ? JSONObject.NULL : loc.get("lat")).put("shop_lng", loc == null ? JSONObject.NULL : loc.get("lng"))
                .put("shop_main_photo", loc == null ? "" : str(loc, "main_photo"))
                .put("free_delivery", loc != null && loc.optBoolean("free_delivery"))
                .put("distance", round(km, 2)).put("address_description", str(o, "description"))
                .put("rider_main_photo", rider == null ? "" : str(rider, "main_photo"))
                .put("rider_profile_name", rider == null ? "" : str(rider, "profile_name"))
                .put("orderer_profile_name", orderer == null ? "" : str(orderer, "profile_name"))
                .put("delivery_charge", charge == null ? "false" : String.valueOf(charge));
    }

    private JSONObject startDelivering(Request r) throws JSONException {
        JSONObject o = order(r.get("order_id"));
        if (o == null) return fail("No such order.");
        if (rider(r.get("rider_id")) == null || !str(o, "rider_id").equals(r.get("rider_id")))
            return fail("This order is not assigned to this rider.");
        String state = str(o, "cur_state");
        if (state.equals("Delivering") || state.equals("OrderComplete") || state.equals("OrderCancel"))
            return fail("The order is already " + state + ".");
        addState(o, "Delivering", o.getInt("rider_id"));
        return ok("Start delivering.");
    }

    private JSONObject setOrderComplete(Request r) throws JSONException {
        JSONObject o = order(r.get("order_id"));
        if (o == null) return fail("No such order.");
        if (rider(r.get("rider_id")) == null || !str(o, "rider_id").equals(r.get("rider_id")))
            return fail("This order is not assigned to this rider.");
        if (!str(o, "cur_state").equals("Delivering")) return fail("The order is not being delivered.");
        o.put("final_payment_method", r.get("final_payment_method")).put("remarks", r.get("remarks"));
        addState(o, "OrderComplete", o.getInt("rider_id"));
        return ok("Order complete.");
    }

    /** Sets the order's state and appends an order_state_info row. */
    private void addState(JSONObject order, String state, int userId) throws JSONException {
        int id = 1;
        for (JSONObject o : rows("orders")) id = Math.max(id, nextId(o.getJSONArray("states"), "order_state_id"));
        id = Math.max(id, nextId(order.getJSONArray("states"), "order_state_id"));
        order.put("cur_state", state);
        order.getJSONArray("states").put(new JSONObject().put("order_state_id", id).put("cur_state", state)
                .put("request_user_id", userId).put("created", now()));
    }

    private JSONObject addReview(Request r) throws JSONException {
        JSONObject o = order(r.get("order_id"));
        if (o == null) return fail("No such order.");
        if (!str(o, "orderer_id").equals(r.get("user_id"))) return fail("Only the orderer can review this order.");
        if (!str(o, "cur_state").equals("OrderComplete")) return fail("The order is not complete.");
        if (str(o, "review_state").equals("true")) return fail("The order is already reviewed.");
        double rating = num(r.get("rating"));
        if (Double.isNaN(rating) || rating <= 0 || rating > 5) return fail("rating must be between 0 and 5.");
        if (r.get("comment").trim().isEmpty()) return fail("comment is required.");
        table("reviews").put(new JSONObject().put("review_id", nextId(table("reviews"), "review_id")).put("rating", rating)
                .put("user_id", o.getInt("orderer_id")).put("order_id", o.getInt("order_id")).put("location_id", o.getInt("location_id"))
                .put("comment", r.get("comment")).put("order_product_list", r.get("order_product_list")).put("reported", 0)
                .put("created", now()));
        o.put("review_state", "true");
        return ok("Review saved.");
    }

    // ---------------------------------------------------------------- uploads

    private JSONObject uploadBill(Request r) throws JSONException {
        JSONObject o = order(r.get("order_id"));
        if (o == null) return fail("No such order.").put("name", "");
        String name = store("bill_photo", r);
        if (name == null) return fail("No file.").put("name", "");
        o.put("bill_img", name);
        return ok("Bill uploaded.").put("name", name);
    }

    private JSONObject uploadProfilePhoto(Request r) throws JSONException {
        JSONObject u = user(r.get("user_id"));
        if (u == null) return fail("No such user.").put("main_photo", "");
        String name = store("profile_photo", r);
        if (name == null) return fail("No file.").put("main_photo", "");
        u.put("main_photo", name);
        return ok("Profile photo updated.").put("main_photo", name);
    }

    private JSONObject deleteProfilePhoto(Request r) throws JSONException {
        JSONObject u = user(r.get("user_id"));
        if (u == null) return fail("No such user.");
        u.put("main_photo", "");
        return ok("Profile photo deleted.");
    }

    /** Keeps the "file" part under a new unique name in the folder; null when there is no file part. */
    private String store(String folder, Request r) {
        Request.Upload f = r.files.get("file");
        if (f == null || f.bytes.length == 0) return null;
        String original = f.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        String name = (++uploadCount) + "_" + (original.isEmpty() ? "upload.png" : original);
        uploads.put(folder + "/" + name, f.bytes);
        return name;
    }

    /** True when the data names this image (so a placeholder may be served for it). */
    boolean knownImage(String folder, String name) {
        String[] source;
        switch (folder) {
            case "profile_photo": source = new String[]{"users", "main_photo"}; break;
            case "main_photo": source = new String[]{"locations", "main_photo"}; break;
            case "sub_photo": source = new String[]{"sub_photos", "name"}; break;
            case "product_main_photo": source = new String[]{"products", "img"}; break;
            case "banners": source = new String[]{"banners", "img"}; break;
            case "bill_photo": source = new String[]{"orders", "bill_img"}; break;
            default: return false;
        }
        return !name.isEmpty() && find(source[0], source[1], name) != null;
    }

    // ---------------------------------------------------------------- Google web APIs

    /** Distance Matrix: haversine distance times the tariff's road factor, as Google's "x.y km" / "n m" text. */
    private JSONObject distanceMatrix(Request r) throws JSONException {
        // The key parameter is never read, so a request without a valid key still succeeds,
        // whereas Google answers it with REQUEST_DENIED.
        if (r.get("origins").isEmpty() || r.get("destinations").isEmpty())
            return new JSONObject().put("status", "INVALID_REQUEST").put("rows", new JSONArray());
        double factor = data.getJSONObject("tariff").getDouble("road_factor");
        JSONArray rows = new JSONArray();
        for (String origin : r.get("origins").split("\\|")) {
            JSONArray elements = new JSONArray();
            for (String dest : r.get("destinations").split("\\|")) {
                // Only "lat,lng" pairs are understood; an address or place name gives NOT_FOUND
                // here, whereas Google geocodes it.
                double[] a = latLng(origin), b = latLng(dest);
                if (a == null || b == null) {
                    elements.put(new JSONObject().put("status", "NOT_FOUND"));
                    continue;
                }
                // A great-circle distance scaled by one fixed factor replaces Google's routed road
                // distance, and the mode, avoid and units parameters are never read, so the text
                // is always metric.
                long metres = Math.round(km(a[0], a[1], b[0], b[1]) * factor * 1000);
                String text = metres < 1000 ? metres + " m" : String.format(Locale.US, "%.1f km", metres / 1000.0);
                // Each element carries only a distance; Google's also carries a duration, and its
                // reply adds origin_addresses and destination_addresses.
                elements.put(new JSONObject().put("status", "OK")
                        .put("distance", new JSONObject().put("text", text).put("value", metres)));
            }
            rows.put(new JSONObject().put("elements", elements));
        }
        return new JSONObject().put("status", "OK").put("rows", rows);
    }

    /** Places Text Search over the locations' names and addresses (" in Myanmar" is dropped from the query). */
    private JSONObject placeSearch(Request r) throws JSONException {
        // The key parameter is never read here either, and only a trailing "in Myanmar" is treated
        // as a region; Google interprets place and region words itself.
        String query = r.get("query").trim().replaceFirst("(?i)\\s*\\bin myanmar$", "").trim().toLowerCase(Locale.US);
        if (query.isEmpty()) return new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray());
        JSONArray results = new JSONArray();
        for (JSONObject loc : rows("locations")) {
            String text = (str(loc, "subject") + " " + str(loc, "full_address")).toLowerCase(Locale.US);
            boolean all = true;
            // A seed location matches only when every query word is a substring of its name plus
            // address, and matches keep seed order; Google searches its own place data and ranks
            // by relevance.
            for (String word : query.split("\\s+")) all &= text.contains(word);
            // Results hold only name, formatted_address and geometry.location; Google's also carry
            // fields such as place_id, and long result lists are paged with next_page_token.
            if (all) results.put(new JSONObject().put("name", str(loc, "subject")).put("formatted_address", str(loc, "full_address"))
                    .put("geometry", new JSONObject().put("location",
                            new JSONObject().put("lat", loc.getDouble("lat")).put("lng", loc.getDouble("lng")))));
        }
        return new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", results);
    }

    // ---------------------------------------------------------------- lookups and helpers

    JSONArray table(String name) {
        return data.optJSONArray(name);
    }

    JSONObject user(String id) {
        return id.trim().isEmpty() ? null : find("users", "user_id", id);
    }

    JSONObject order(String id) {
        return id.trim().isEmpty() ? null : find("orders", "order_id", id);
    }

    JSONObject findUser(String email) {
        for (JSONObject u : rows("users")) if (!email.isEmpty() && str(u, "email").equalsIgnoreCase(email)) return u;
        return null;
    }

    /** First row of a table whose key, as text, equals value. */
    JSONObject find(String table, String key, String value) {
        for (JSONObject row : rows(table)) if (str(row, key).equals(value.trim())) return row;
        return null;
    }

    private String name(String table, String key, String id) {
        JSONObject row = find(table, key, id);
        return row == null ? "" : str(row, key.replace("_id", "_name"));
    }

    private List<JSONObject> rows(String table) {
        return rows(table(table));
    }

    private static List<JSONObject> rows(JSONArray arr) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) if (arr.optJSONObject(i) != null) list.add(arr.optJSONObject(i));
        return list;
    }

    private static JSONArray copyAll(JSONArray arr) throws JSONException {
        return new JSONArray(arr.toString());
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static JSONObject merge(JSONObject into, JSONObject from) throws JSONException {
        for (java.util.Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            into.put(k, from.get(k));
        }
        return into;
    }

    static JSONObject ok(String msg) throws JSONException {
        return new JSONObject().put("result", "true").put("msg", msg);
    }

    static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("result", "false").put("msg", msg);
    }

    /** A field as text; absent or JSON null gives "". */
    static String str(JSONObject o, String key) {
        return o == null || o.isNull(key) ? "" : o.optString(key);
    }

    private static int nextId(JSONArray arr, String key) {
        int max = 0;
        for (JSONObject row : rows(arr)) max = Math.max(max, row.optInt(key));
        return max + 1;
    }

    private static void sortBy(List<JSONObject> list, final String key) {
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(a.optDouble(key, 0), b.optDouble(key, 0));
            }
        });
    }

    /** "true"/"false" filters; "" matches everything. */
    private static boolean boolMatches(String param, boolean value) {
        return param.isEmpty() || Boolean.parseBoolean(param) == value;
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static double orZero(double d) {
        return Double.isNaN(d) ? 0 : d;
    }

    private static int toInt(String s, int fallback) {
        double d = num(s);
        return Double.isNaN(d) ? fallback : (int) Math.round(d);
    }

    private static double[] latLng(String s) {
        String[] p = s.split(",");
        if (p.length != 2) return null;
        double lat = num(p[0]), lng = num(p[1]);
        return Double.isNaN(lat + lng) ? null : new double[]{lat, lng};
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    private static double round(double d, int places) {
        double f = Math.pow(10, places);
        return Math.round(d * f) / f;
    }

    private static String join(List<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) sb.append(sb.length() == 0 ? "" : ", ").append(n);
        return sb.toString();
    }

    /** Now in Myanmar time, as "yyyy-MM-dd HH:mm:ss" (the app cuts dates at 10 and 16 chars). */
    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Yangon"));
        return f.format(new Date());
    }
}

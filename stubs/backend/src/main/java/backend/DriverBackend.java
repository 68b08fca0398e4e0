/*
 * Stands in for the driver backend (servicehandler.ashx) that the driver app talks to.
 * JDK 17 only (com.sun.net.httpserver). State is seeded from seed.json and kept in memory.
 *
 *   java -cp <classes> backend.DriverBackend <port> [path/to/seed.json]
 *
 * Binds 127.0.0.1. GET (query) and form-encoded POST on /servicehandler.ashx; `action` comes from
 * the form or the query. Every request is logged on one line; SMS and mail go to an "[outbox]"
 * line on standard output. Uploaded pictures are served back under /uploads/.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class DriverBackend {

    /** Status texts as the driver sees them (a ride row shows its "Status" as "Status : ..."). */
    static final String[] STATUS = {"", "Pending", "Accepted", "On The Way", "On Location",
            "On Board", "Completed", "Cancelled", "Rejected"};
    static final int PENDING = 1, ACCEPTED = 2, ON_THE_WAY = 3, ON_LOCATION = 4, ON_BOARD = 5, COMPLETED = 6,
            CANCELLED = 7, REJECTED = 8, UN_PAID = 1, PAID = 2, HOURLY = 2;
    static final Set<String> SECRET = Set.of("password", "oldPassword", "newPassword", "cardNumber", "cvv");

    final Map<String, Object> driver, rates;
    final List<Object> passengers, vehicles, vehicleTypes, bookings, features;
    final List<Object> driverTrack = new ArrayList<>(), charges = new ArrayList<>();
    final Map<Integer, List<Object>> gpsByBooking = new LinkedHashMap<>();
    final Map<String, byte[]> uploads = new LinkedHashMap<>();
    int nextCardId = 100, nextProfileId = 6000, nextChargeId = 2, nextUpload = 1;

    DriverBackend(Map<String, Object> seed) {
        driver = (Map<String, Object>) seed.get("driver");
        rates = (Map<String, Object>) seed.get("rates");
        passengers = (List<Object>) seed.get("passengers");
        vehicles = (List<Object>) seed.get("vehicles");
        vehicleTypes = (List<Object>) seed.get("vehicleTypes");
        bookings = (List<Object>) seed.get("bookings");
        features = (List<Object>) seed.get("additionalFeatures");
        for (Object p : passengers)
            for (Object c : (List<Object>) m(p).get("Cards")) nextCardId = Math.max(nextCardId, i(m(c), "Id") + 1);
        // Seeded pictures (Base64), e.g. the driver's photo: MyProfile refuses to save without one.
        ((Map<String, Object>) seed.getOrDefault("uploads", Map.of()))
                .forEach((name, b64) -> uploads.put(name, Base64.getDecoder().decode((String) b64)));
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java backend.DriverBackend <port> [seed.json]");
            System.exit(2);
        }
        Path seed = Path.of(args.length > 1 ? args[1] : "seed.json");
        if (args.length < 2 && !Files.exists(seed)) seed = Path.of("stubs/backend/seed.json");
        DriverBackend app = new DriverBackend((Map<String, Object>) Json.parse(Files.readString(seed)));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/servicehandler.ashx", app::handle);
        server.createContext("/uploads/", app::serveUpload);
        server.start();
        System.out.println("driver backend stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + "/servicehandler.ashx (seed " + seed.toAbsolutePath() + ")");
    }

    // ---------------------------------------------------------------- HTTP

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> f = new LinkedHashMap<>();
        form(ex.getRequestURI().getRawQuery(), f);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
            form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), f);
        String action = f.getOrDefault("action", "");
        int code = 200;
        Object reply;
        try {
            synchronized (this) {
                reply = dispatch(action, f);
            }
            if (reply == null) {
                code = 400;
                reply = fail("Unknown action '" + action + "'");
            }
        } catch (IllegalArgumentException e) {
            code = 400;
            reply = fail(e.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            reply = fail("Server error: " + e);
        }
        StringBuilder line = new StringBuilder("[req] " + ex.getRequestMethod() + " " + action);
        f.forEach((k, v) -> {
            if (k.equals("action")) return;
            String shown = SECRET.contains(k) ? "***" : v.length() > 60 ? v.substring(0, 24) + "...(" + v.length() + " chars)" : v;
            line.append(' ').append(k).append('=').append(shown);
        });
        Object st = reply instanceof Map ? ((Map<?, ?>) reply).get("Status") : null;
        System.out.println(line + " -> " + code + (st != null ? " " + st : reply instanceof List ? " [" + ((List<?>) reply).size() + "]" : " ok"));
        send(ex, code, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
    }

    void serveUpload(HttpExchange ex) throws IOException {
        byte[] b = uploads.get(ex.getRequestURI().getPath().substring("/uploads/".length()));
        if (b == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, ex.getRequestURI().getPath().endsWith(".png") ? "image/png" : "image/jpeg", b);
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static void form(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (!k.equals("action") || !v.isEmpty() || !into.containsKey(k)) into.put(k, v);
        }
    }

    // ---------------------------------------------------------------- actions

    Object dispatch(String action, Map<String, String> f) {
        switch (action.toLowerCase()) {
            case "logindriver": return login(f);
            case "logoffdriver": return logoff(f);
            case "sendpasswordtodriveremail": return forgotPassword(f);
            case "changepassworddriver": return changePassword(f);
            case "getdriverinfo": return driverInfo(f);
            case "editdriverprofile": return editProfile(f);
            case "switchridenow": return switchRideNow(f);
            case "changecar": return changeCarData(f);
            case "savechangecar": return saveChangeCar(f);
            case "getridenowpendingbookings": return pendingBookings(f);
            case "getacceptedbookings": return acceptedBookings(f);
            case "getbookingdetails": return bookingDetails(f);
            case "markbookingaccepted": return step(f, PENDING, ACCEPTED, "MarkBookingAccepted");
            case "markbookingontheway": return step(f, ACCEPTED, ON_THE_WAY, "MarkBookingOnTheWay");
            case "markbookingarrived": return step(f, ON_THE_WAY, ON_LOCATION, "MarkBookingArrived");
            case "markbookingonboard2": return step(f, ON_LOCATION, ON_BOARD, "MarkBookingOnBoard2");
            case "markbookingdone2": return step(f, ON_BOARD, COMPLETED, "MarkBookingDone2");
            case "proceedtoadditionalchargesscreen": return step(f, COMPLETED, COMPLETED, "ProceedToAdditionalChargesScreen");
            case "markbookingnoshow": return step(f, ON_LOCATION, ON_BOARD, "MarkBookingNoShow");
            case "cancelridenowbookingbydriver": return refuseRideNow(f);
            case "deletecompeletedbookingbydriver":
            case "deletecompletedbookingbydriver": return deleteFinished(f);
            case "getextramiletraveledcharges": return extraMiles(f);
            case "updateextrahours": return extraMinutes(f);
            case "getbookingdetailsfordriverpreview": return preview(f);
            case "getadditionalfeatures": return features;
            case "getcreditcardinfobypassengerid": return cards(f);
            case "addnewcreditcard": return saveCard(f, false);
            case "updateexistingcreditcardinfoofpassenger": return saveCard(f, true);
            case "chargebooking": return charge(f);
            case "sendsmstopassenger": return sms(f);
            case "savedrivergps": return saveGps(f);
            case "updatedrivercurrentlocation": return currentLocation(f);
            default: return null;
        }
    }

    Object login(Map<String, String> f) {
        if (!str(driver, "Email").equalsIgnoreCase(f.getOrDefault("email", "").trim())
                || !str(driver, "Password").equals(f.getOrDefault("password", "")))
            return fail("Invalid email or password");
        driver.put("LoggedIn", true);
        driver.put("DeviceToken", f.get("deviceToken"));
        driver.put("DeviceType", f.get("deviceTokenIphone"));
        return obj("Status", "Success", "DriverId", driver.get("DriverId"), "FirstName", driver.get("FirstName"),
                "LastName", driver.get("LastName"), "Email", driver.get("Email"),
                "Phone", "+" + str(driver, "CountryCode") + "-" + str(driver, "Phone"),
                "Photo", str(driver, "Photo"), "IsRideNow", driver.get("IsRideNow"));
    }

    Object logoff(Map<String, String> f) {
        if (driver(f) == null) return fail("Unknown driver");
        driver.put("LoggedIn", false);
        driver.remove("DeviceToken");
        return ok("Logged off");
    }

    Object forgotPassword(Map<String, String> f) {
        String email = f.getOrDefault("email", "").trim();
        if (email.isEmpty() || !email.equalsIgnoreCase(str(driver, "Email")))
            return fail("No driver account uses this email");
        outbox("mail to " + driver.get("Email") + ": Your password is " + driver.get("Password"));
        return ok("Password sent to " + driver.get("Email"));
    }

    Object changePassword(Map<String, String> f) {
        if (driver(f) == null) return fail("Unknown driver");
        if (!str(driver, "Password").equals(f.getOrDefault("oldPassword", ""))) return fail("Old password is incorrect");
        String np = f.getOrDefault("newPassword", "");
        if (np.trim().length() < 6) return fail("New password must have at least 6 characters");
        driver.put("Password", np);
        return ok("Password changed");
    }

    Object driverInfo(Map<String, String> f) {
        if (driver(f) == null) return fail("Unknown driver");
        Map<String, Object> r = obj("Status", "Success");
        for (String k : List.of("DriverId", "FirstName", "LastName", "Email", "Phone", "CountryCode", "CompanyName",
                "Photo", "IsRideNow", "VehicleId", "VehicleTypeId")) r.put(k, driver.get(k));
        return r;
    }

    Object editProfile(Map<String, String> f) {
        if (driver(f) == null) return fail("Unknown driver");
        String first = f.getOrDefault("firstName", "").trim(), last = f.getOrDefault("lastName", "").trim();
        String email = f.getOrDefault("email", "").trim();
        if (first.isEmpty() || last.isEmpty()) return fail("First and last name are required");
        if (!email.contains("@")) return fail("A valid email is required");
        String photo = f.get("picture") == null || f.get("picture").isBlank() ? null : upload("driver", f.get("picture"));
        driver.put("FirstName", first);
        driver.put("LastName", last);
        driver.put("Email", email);
        if (f.containsKey("phoneNumber")) driver.put("Phone", f.get("phoneNumber").replaceAll("\\D", ""));
        if (f.containsKey("countryCode")) driver.put("CountryCode", f.get("countryCode").replaceAll("\\D", ""));
        if (f.containsKey("companyName")) driver.put("CompanyName", f.get("companyName").trim());
        if (photo != null) driver.put("Photo", photo);
        return ok("Profile updated");
    }

    Object switchRideNow(Map<String, String> f) {
        if (driver(f) == null) return fail("Unknown driver");
        String v = f.getOrDefault("isRideNow", "");
        if (!v.equals("true") && !v.equals("false")) return fail("isRideNow must be true or false");
        driver.put("IsRideNow", Boolean.parseBoolean(v));
        return put(obj(), "IsRideNow", Boolean.parseBoolean(v), ok("Ride now switched " + (v.equals("true") ? "on" : "off")));
    }

    Object changeCarData(Map<String, String> f) {
        if (driver(f) == null) return fail("Unknown driver");
        Map<String, Object> cur = find(vehicles, "vehicleId", i(driver, "VehicleId"));
        Map<String, Object> type = find(vehicleTypes, "VehicleTypeId", i(driver, "VehicleTypeId"));
        List<Object> list = new ArrayList<>(), types = new ArrayList<>();
        for (Object v : vehicles) list.add(vehicleRow(m(v)));
        for (Object t : vehicleTypes) types.add(obj("VehicleTypeId", m(t).get("VehicleTypeId"), "Name", m(t).get("Name")));
        Map<String, Object> current = null;
        if (cur != null) {
            current = vehicleRow(cur);
            current.put("vehicleTypeId", driver.get("VehicleTypeId"));
            current.put("Name", type == null ? "" : type.get("Name"));
        }
        return obj("Status", "Success", "currentVehicle", current, "vehicleList", list, "vehicleTypeData", types);
    }

    static Map<String, Object> vehicleRow(Map<String, Object> v) {
        return obj("vehicleId", v.get("vehicleId"), "vehicleName", v.get("vehicleName"), "vehicleLicenseNo",
                v.get("vehicleLicenseNo"), "vehiclePhoto", v.get("vehiclePhoto"), "additionalInfo", v.get("additionalInfo"));
    }

    Object saveChangeCar(Map<String, String> f) {
        if (driver(f) == null) return fail("Unknown driver");
        String tag = f.getOrDefault("VehicleLicenseNo", "").trim();
        Map<String, Object> v = find(vehicles, "vehicleId", num(f, "vehicleId", 0));
        if (v == null) v = find(vehicles, "vehicleLicenseNo", tag);
        if (v == null) return fail("No vehicle with tag number '" + tag + "'");
        Map<String, Object> type = find(vehicleTypes, "VehicleTypeId", num(f, "vehicleTypeId", 0));
        if (type == null) return fail("Choose a vehicle type");
        String photo = f.get("vehiclePhoto") == null || f.get("vehiclePhoto").isBlank() ? null : upload("vehicle", f.get("vehiclePhoto"));
        if (photo != null) v.put("vehiclePhoto", photo);
        v.put("additionalInfo", f.getOrDefault("addtionalInfo", "").trim());
        driver.put("VehicleId", v.get("vehicleId"));
        driver.put("VehicleTypeId", type.get("VehicleTypeId"));
        return ok("Car changed to " + v.get("vehicleName") + " (" + v.get("vehicleLicenseNo") + "), " + type.get("Name"));
    }

    Object pendingBookings(Map<String, String> f) {
        if (driver(f) == null) return put(fail("Unknown driver"), "Response", new ArrayList<>(), obj());
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> b : sorted())
            if (i(b, "BookingStatusId") == PENDING && !bool(b, "DeletedByDriver")
                    && (i(b, "DriverId") == 0 || i(b, "DriverId") == i(driver, "DriverId"))
                    && (!bool(b, "IsRideNow") || bool(driver, "IsRideNow"))) rows.add(row(b));
        return obj("Status", "Success", "ErrorMessage", "", "Message", rows.size() + " pending booking(s)", "Response", rows);
    }

    Object acceptedBookings(Map<String, String> f) {
        List<Object> rows = new ArrayList<>();
        if (driver(f) == null) return rows;
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> b : sorted())
            if (i(b, "DriverId") == i(driver, "DriverId") && i(b, "BookingStatusId") >= ACCEPTED && !bool(b, "DeletedByDriver")) mine.add(b);
        mine.sort(Comparator.comparingInt(DriverBackend::sortOrder));
        for (Map<String, Object> b : mine) rows.add(row(b));
        return rows;
    }

    List<Map<String, Object>> sorted() {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object b : bookings) l.add(m(b));
        l.sort(Comparator.comparing(b -> str(b, "PickupDateTimeString")));
        return l;
    }

    static int sortOrder(Map<String, Object> b) {
        int s = i(b, "BookingStatusId");
        return s == PENDING ? 0 : s <= ON_BOARD ? 1 : s == COMPLETED && i(b, "PaymentStatusId") == UN_PAID ? 2 : s == COMPLETED ? 3 : 4;
    }

    static String statusText(Map<String, Object> b) {
        int s = i(b, "BookingStatusId");
        String t = bool(b, "NoShow") && (s == ON_BOARD || s == COMPLETED) ? "No Show" : STATUS[s];
        return s == COMPLETED ? t + (i(b, "PaymentStatusId") == PAID ? " - Paid" : " - Unpaid") : t;
    }

    Map<String, Object> row(Map<String, Object> b) {
        Map<String, Object> p = passenger(i(b, "PassengerId"));
        Map<String, Object> r = obj("SortOrder", sortOrder(b), "Status", statusText(b),
                "PickupDateString", str(b, "PickupDateTimeString").substring(0, 10),
                "PickupTimeString", str(b, "PickupDateTimeString").substring(11, 16),
                "PickupDate", b.get("PickupDateTimeString"),
                "PassengerFirstName", p == null ? "" : p.get("FirstName"), "PassengerLastName", p == null ? "" : p.get("LastName"),
                "PassengerEmail", p == null ? "" : p.get("Email"), "PassengerContactNumber", p == null ? "" : p.get("Phone"));
        for (String k : List.of("Id", "BookingStatusId", "BookingTypeId", "PaymentStatusId", "PassengerId", "IsRideNow",
                "PickupDateTimeString", "FromLocationName", "FromLocationAddress", "FromLatitude", "FromLongtitude",
                "ToLocationName", "ToLocationAddress", "ToLatitude", "ToLongitude", "Stops", "TotalAmount")) r.put(k, b.get(k));
        return r;
    }

    Object bookingDetails(Map<String, String> f) {
        Map<String, Object> b = booking(f);
        if (b == null) return fail("Booking not found");
        Map<String, Object> p = passenger(i(b, "PassengerId"));
        Map<String, Object> type = find(vehicleTypes, "VehicleTypeId", i(b, "VehicleTypeId"));
        Map<String, Object> r = obj("Id", b.get("Id"), "BookingStatusId", b.get("BookingStatusId"),
                "BookingTypeId", b.get("BookingTypeId"), "PaymentStatusId", b.get("PaymentStatusId"),
                "VehicleType", type == null ? "" : type.get("Name"),
                "PassengerName", p == null ? "" : p.get("FirstName") + " " + p.get("LastName"),
                "PassengerPhone", p == null ? "" : p.get("Phone"), "PassengerId", b.get("PassengerId"),
                "PickupDateString", str(b, "PickupDateTimeString").substring(0, 10),
                "PickupTimeString", str(b, "PickupDateTimeString").substring(11, 16),
                "BodyGuardCharges", bodyguard(b), "TotalAmount", b.get("TotalAmount"), "IsNoShow", bool(b, "NoShow"));
        for (String k : List.of("PickupDateTimeString", "NumberOfPassenger", "AirlineName", "FlightName", "Comments",
                "PickupSign", "ContactPassengerPhone", "ContactPassengerFirstName", "ContactPassengerLastName",
                "ContactPassengerEmail", "CarSeats", "CarSeatType1", "CarSeatType2", "IsAirportSelectedLocation",
                "IsMeetAndGreet", "GateNo", "IsArrival", "NoOfHours", "IsRideNow", "IsBodyGuardRequired",
                "FromLocationName", "FromLocationAddress", "FromLatitude", "FromLongtitude", "ToLocationName",
                "ToLocationAddress", "ToLatitude", "ToLongitude", "Stops")) r.put(k, b.get(k));
        return r;
    }

    /** One step of Pending → Accepted → on the way → on location → on board → Completed (→ charges). */
    Object step(Map<String, String> f, int from, int to, String action) {
        Map<String, Object> b = booking(f);
        if (b == null) return fail("Booking not found");
        int id = i(b, "Id"), st = i(b, "BookingStatusId"), driverId = num(f, "driverId", i(driver, "DriverId"));
        if (driverId != i(driver, "DriverId")) return fail("Unknown driver");
        if (i(b, "PaymentStatusId") == PAID) return fail("Booking " + id + " is already paid");
        if (st != from)
            return fail("Booking " + id + " is " + STATUS[st] + "; " + action + " needs it to be " + STATUS[from]);
        if (from != PENDING && i(b, "DriverId") != driverId) return fail("Booking " + id + " is not assigned to you");
        b.put("BookingStatusId", to);
        if (from == PENDING) b.put("DriverId", driverId);
        if (action.equals("MarkBookingNoShow")) b.put("NoShow", true);
        if (action.startsWith("Proceed")) b.put("ChargesScreenOpened", true);
        if (f.containsKey("latitude")) b.put("DriverLocation", List.of(dbl(f, "latitude"), dbl(f, "longitude")));
        String at = f.getOrDefault("DateTime", f.getOrDefault("dropOffDateTime", now()));
        b.put(action.replace("MarkBooking", "").replace("2", "") + "At", at);
        return put(obj(), "BookingStatusId", to, ok("Booking " + id + " is " + (bool(b, "NoShow") && to == ON_BOARD ? "marked No Show" : STATUS[to])));
    }

    Object refuseRideNow(Map<String, String> f) {
        Map<String, Object> b = booking(f);
        String why = b == null ? "Booking not found" : !bool(b, "IsRideNow") ? "Only ride-now bookings can be refused"
                : i(b, "DriverId") != num(f, "driverId", 0) ? "Booking is not assigned to you"
                : i(b, "BookingStatusId") != ACCEPTED ? "Booking is " + STATUS[i(b, "BookingStatusId")] + ", not Accepted" : null;
        if (why != null) return obj("Status", "False", "Message", why, "ErrorMessage", why);
        b.put("BookingStatusId", PENDING);
        b.put("DriverId", 0);
        b.put("RefusedAt", now());
        return obj("Status", "True", "Message", "Ride refused; booking " + b.get("Id") + " is pending again");
    }

    Object deleteFinished(Map<String, String> f) {
        Map<String, Object> b = booking(f);
        if (b == null) return fail("Booking not found");
        int st = i(b, "BookingStatusId");
        if (!(st == COMPLETED && i(b, "PaymentStatusId") == PAID) && st != CANCELLED && st != REJECTED)
            return fail("Only paid, cancelled or rejected bookings can be deleted");
        b.put("DeletedByDriver", true);
        return obj("Status", "Success", "ErrorMessage", "Booking " + b.get("Id") + " deleted from your rides", "Message", "Deleted");
    }

    Object extraMiles(Map<String, String> f) {
        Map<String, Object> b = booking(f);
        if (b == null) return fail("Booking not found");
        if (i(b, "PaymentStatusId") == PAID) return fail("Booking is already paid");
        double miles = dbl(f, "totalMilesTraveled");
        if (miles < 0) return fail("Miles cannot be negative");
        double charge = round(miles * d(rates, "ExtraMilePrice"));
        b.put("ExtraMiles", miles);
        b.put("ExtraMileCharges", charge);
        return obj("Status", "Success", "ExtraMiles", miles, "TotalExtraMileTraveledCharges", charge);
    }

    Object extraMinutes(Map<String, String> f) {
        Map<String, Object> b = booking(f);
        if (b == null) return fail("Booking not found");
        if (i(b, "PaymentStatusId") == PAID) return fail("Booking is already paid");
        double minutes = dbl(f, "extraHours");
        if (minutes < 0) return fail("Extra time cannot be negative");
        double charge = round(minutes * d(rates, "ExtraMinutePrice"));
        b.put("ExtraMinutes", minutes);
        b.put("ExtraMinuteCharges", charge);
        return obj("Status", "Success", "ExtraMinutes", minutes, "ExtraMinutesTravelledCharges", charge, "VechilehourlyFee", hourlyFee(b));
    }

    double hourlyFee(Map<String, Object> b) {
        Map<String, Object> t = find(vehicleTypes, "VehicleTypeId", i(b, "VehicleTypeId"));
        return t == null ? 0 : d(t, "HourlyFee");
    }

    double bodyguard(Map<String, Object> b) {
        if (!bool(b, "IsBodyGuardRequired")) return 0;
        return round(d(rates, "BodyguardPrice") * (i(b, "BookingTypeId") == HOURLY ? Math.max(1, i(b, "NoOfHours")) : 1));
    }

    /** The fare before additional charges, as the driver preview shows it. */
    Map<String, Object> fare(Map<String, Object> b) {
        double base = i(b, "BookingTypeId") == HOURLY ? hourlyFee(b) * i(b, "NoOfHours") : d(b, "BasePrice");
        double seats = i(b, "CarSeats") * d(rates, "ChildSeatPrice");
        double mng = bool(b, "IsMeetAndGreet") ? d(rates, "MeetAndGreetPrice") : 0;
        double total = round(base + seats + mng), fee = round(total * d(rates, "ProcessingFeePercent") / 100);
        Map<String, Object> p = passenger(i(b, "PassengerId"));
        Double promo = b.get("PromoCodePercentage") == null ? null : d(b, "PromoCodePercentage");
        Double gold = p != null && bool(p, "IsGoldMember") ? d(rates, "GoldMemberDiscountPercent") : null;
        double grand = round(total + fee + bodyguard(b) - total * ((promo == null ? 0 : promo) + (gold == null ? 0 : gold)) / 100);
        return obj("BasePrice", round(base), "ChildSeatPrice", round(seats), "MeetNGreetPrice", round(mng),
                "TotalBasePrice", total, "ProcessingFee", fee, "ExtraHourCharges", b.getOrDefault("ExtraMinuteCharges", 0.0),
                "PromoCodePercentage", promo, "goldenMemberShipDiscount", gold,
                "IsBodyGuardRequired", bool(b, "IsBodyGuardRequired"), "BodyGuardCharges", bodyguard(b),
                "ExtraMileCharges", b.getOrDefault("ExtraMileCharges", 0.0), "FareTotal", grand);
    }

    Object preview(Map<String, String> f) {
        Map<String, Object> b = booking(f);
        return b == null ? fail("Booking not found") : put(fare(b), "BookingId", b.get("Id"), obj());
    }

    Object cards(Map<String, String> f) {
        Map<String, Object> p = passenger(num(f, "passengerId", 0));
        List<Object> out = new ArrayList<>();
        if (p != null)
            for (Object c : (List<Object>) p.get("Cards"))
                out.add(obj("Id", m(c).get("Id"), "CardType", m(c).get("CardType"), "CreditCardMasked", m(c).get("CreditCardMasked"),
                        "ExpirationDateTimeString", m(c).get("ExpirationDateTimeString"),
                        "ANetPaymentProfileId", m(c).get("ANetPaymentProfileId"), "StripeCustomerProfileId", m(c).get("StripeCustomerProfileId")));
        return out;
    }

    Object saveCard(Map<String, String> f, boolean replace) {
        Map<String, Object> p = passenger(num(f, "passengerId", 0));
        if (p == null) return fail("Passenger not found");
        String number = f.getOrDefault("cardNumber", "").replaceAll("[\\s-]", "");
        if (!number.matches("\\d{12,19}")) return fail("Invalid card number");
        if (!f.getOrDefault("cvv", "").matches("\\d{3,4}")) return fail("Invalid security code");
        String exp = f.getOrDefault("expirationDate", "").trim();
        if (exp.isEmpty()) return fail("Expiration date is required");
        List<Object> list = (List<Object>) p.get("Cards");
        Map<String, Object> card;
        if (replace) {
            card = find(list, "Id", num(f, "passengerCreditCardId", 0));
            if (card == null) return fail("Card not found for this passenger");
            list.remove(card);
        } else {
            card = obj("Id", nextCardId++, "ANetPaymentProfileId", nextProfileId++, "StripeCustomerProfileId", p.get("StripeCustomerProfileId"));
        }
        card.put("CardType", f.getOrDefault("cardType", ""));
        card.put("CreditCardMasked", "XXXX-XXXX-XXXX-" + number.substring(number.length() - 4));
        card.put("ExpirationDateTimeString", exp.matches("\\d{2}/\\d{2}/\\d{4}") ? exp.substring(0, 3) + exp.substring(6) : exp);
        card.put("CardHolder", (f.getOrDefault("firstName", "") + " " + f.getOrDefault("lastName", "")).trim());
        card.put("ZipCode", f.getOrDefault("zipCode", ""));
        list.add(0, card); // the app uses the first card
        return obj("CustomerProfileId", String.valueOf(p.get("CustomerProfileId")),
                "PaymentProfileId", String.valueOf(card.get("ANetPaymentProfileId")), "CreditCardId", card.get("Id"));
    }

    Object charge(Map<String, String> f) {
        Map<String, Object> b = booking(f);
        if (b == null) return fail("Booking not found");
        if (i(b, "PaymentStatusId") == PAID) return fail("Booking " + b.get("Id") + " is already paid");
        if (i(b, "BookingStatusId") != COMPLETED) return fail("Booking " + b.get("Id") + " is " + STATUS[i(b, "BookingStatusId")] + "; only a Completed booking can be charged");
        Map<String, Object> p = passenger(i(b, "PassengerId"));
        int profile = num(f, "paymentProfileId", 0);
        String stripe = f.getOrDefault("stripeCustomerProfileId", "");
        Map<String, Object> card = null;
        for (Object c : p == null ? List.of() : (List<Object>) p.get("Cards"))
            if ((profile > 0 && i(m(c), "ANetPaymentProfileId") == profile) || (!stripe.isEmpty() && stripe.equals(m(c).get("StripeCustomerProfileId")))) {
                card = m(c);
                break;
            }
        if (card == null) return fail("No saved card of the passenger matches this payment profile");
        double extras = 0;
        Map<String, Object> parts = obj();
        for (String k : List.of("amountForToll", "parking", "extraStop", "waiting", "additionalExecutiveProtectionCharges", "misc2", "gratuity", "discount")) {
            double v = f.containsKey(k) ? dbl(f, k) : 0;
            if (v < 0) return fail(k + " cannot be negative");
            parts.put(k, v);
            extras += k.equals("discount") ? -v : v;
        }
        Map<String, Object> fare = fare(b);
        double total = round(d(fare, "FareTotal") + d(fare, "ExtraMileCharges") + extras);
        if (total < 0) return fail("The discount is larger than the amount due");
        Map<String, Object> rec = obj("ChargeId", nextChargeId++, "BookingId", b.get("Id"), "TotalAmount", total, "Fare", fare.get("FareTotal"),
                "ExtraMileCharges", fare.get("ExtraMileCharges"), "Additional", round(extras), "Parts", parts,
                "CardId", card.get("Id"), "ANetPaymentProfileId", card.get("ANetPaymentProfileId"), "ChargedAt", now());
        charges.add(rec);
        b.put("Charge", rec);
        b.put("TotalAmount", total);
        b.put("PaymentStatusId", PAID);
        System.out.println("[charge] " + Json.write(rec));
        return obj("Status", "Success", "Message", "Charged", "TotalAmount", total, "ChargeId", rec.get("ChargeId"));
    }

    Object sms(Map<String, String> f) {
        Map<String, Object> p = passenger(num(f, "passengerId", 0));
        String msg = f.getOrDefault("message", "").trim(), err = p == null ? "Passenger not found"
                : str(p, "Phone").isBlank() ? "Passenger has no phone number" : msg.isEmpty() ? "Message is empty" : null;
        if (err != null)
            return obj("Status", "Failure", "ErrorCode", 400, "ErrorMessage", err, "Message", err, "ErrorDetails", "", "Response", obj());
        outbox("SMS to " + p.get("Phone") + " (passenger " + p.get("Id") + "): " + msg);
        return obj("Status", "Success", "ErrorCode", null, "ErrorMessage", "", "Message", "Message sent to the passenger",
                "ErrorDetails", "", "Response", obj("PassengerId", p.get("Id"), "Phone", p.get("Phone")));
    }

    Object saveGps(Map<String, String> f) {
        int id = num(f, "bookingId", 0);
        Object pts;
        try {
            pts = Json.parse(f.getOrDefault("driverPositions", "[]"));
        } catch (RuntimeException e) {
            return fail("driverPositions is not a JSON array");
        }
        if (!(pts instanceof List) || !((List<Object>) pts).stream().allMatch(o -> o instanceof Map))
            return fail("driverPositions is not a JSON array of points");
        List<Object> l = gpsByBooking.computeIfAbsent(id, k -> new ArrayList<>());
        for (Object o : (List<Object>) pts) l.add(put(obj(), "deviceToken", f.get("deviceToken"), m(o)));
        return obj("Status", "Success", "Message", ((List<?>) pts).size() + " point(s) saved", "Total", l.size());
    }

    Object currentLocation(Map<String, String> f) {
        if (driver(f) == null) return fail("Unknown driver");
        Map<String, Object> pt = obj("latitude", dbl(f, "latitude"), "longitude", dbl(f, "longitude"), "at", now());
        driverTrack.add(pt);
        driver.put("CurrentLocation", pt);
        return obj("Status", "Success", "Message", "Location updated", "Total", driverTrack.size());
    }

    // ---------------------------------------------------------------- helpers

    Map<String, Object> driver(Map<String, String> f) {
        return num(f, "driverId", -1) == i(driver, "DriverId") ? driver : null;
    }

    Map<String, Object> booking(Map<String, String> f) {
        return find(bookings, "Id", num(f, f.containsKey("bookingid") ? "bookingid" : "bookingId", 0));
    }

    Map<String, Object> passenger(int id) {
        return find(passengers, "Id", id);
    }

    static Map<String, Object> find(List<Object> list, String key, Object value) {
        for (Object o : list) {
            Object v = m(o).get(key);
            if (v != null && (v.equals(value) || (v instanceof Number && value instanceof Number
                    && ((Number) v).doubleValue() == ((Number) value).doubleValue()))) return m(o);
        }
        return null;
    }

    String upload(String kind, String base64) {
        try {
            byte[] b = Base64.getMimeDecoder().decode(base64.replace(' ', '+'));
            // The app sends PNG (Bitmap.compress PNG); name and serve it as what it is.
            String name = kind + "-" + (nextUpload++) + (b.length > 3 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G' ? ".png" : ".jpg");
            uploads.put(name, b);
            return "uploads/" + name;
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Picture is not valid Base64");
        }
    }

    static void outbox(String what) {
        System.out.println("[outbox] " + what);
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss"));
    }

    static Map<String, Object> ok(String message) {
        return obj("Status", "Success", "Message", message, "ErrorMessage", "");
    }

    static Map<String, Object> fail(String message) {
        return obj("Status", "Failure", "ErrorMessage", message, "Message", message);
    }

    /** Puts key=value into target, then copies every entry of more into it; returns target. */
    static Map<String, Object> put(Map<String, Object> target, String key, Object value, Map<String, Object> more) {
        target.put(key, value);
        target.putAll(more);
        return target;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) r.put((String) kv[k], kv[k + 1]);
        return r;
    }

    static Map<String, Object> m(Object o) {
        return (Map<String, Object>) o;
    }

    static int i(Map<String, Object> o, String k) {
        Object v = o.get(k);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    static double d(Map<String, Object> o, String k) {
        Object v = o.get(k);
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    static boolean bool(Map<String, Object> o, String k) {
        return Boolean.TRUE.equals(o.get(k));
    }

    static String str(Map<String, Object> o, String k) {
        Object v = o.get(k);
        return v == null ? "" : v.toString();
    }

    static int num(Map<String, String> f, String k, int dflt) {
        String v = f.get(k);
        if (v == null || v.isBlank()) return dflt;
        try {
            return (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(k + " is not a number: " + v);
        }
    }

    static double dbl(Map<String, String> f, String k) {
        String v = f.get(k);
        try {
            return Double.parseDouble(v == null ? "" : v.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(k + " is missing or not a number");
        }
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }
}

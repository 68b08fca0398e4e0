/*
 * Checks three parsers. ResponseHelper reads the server's reply envelope, whose Response part may
 * be an object or an array. Helpers.checkAcceptedRideCancelled compares the driver's current
 * booking against a fresh ride list. DirectionJsonParser turns a route's encoded step polylines
 * into lat/lng point maps. This is a plain Robolectric test with no mock server.
 */
package com.dd.catablackcardriver.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dd.catablackcardriver.model.BookingModel;
import com.dd.catablackcardriver.model.RideModel;
import com.dd.catablackcardriver.network.ResponseHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParsingRulesTest {

    /**
     * The response text is inserted as it is, so it must already be valid JSON. All other envelope
     * keys are fixed, with ErrorCode null.
     */
    private static String envelope(String status, String response) {
        return "{\"Status\":\"" + status + "\",\"ErrorCode\":null,\"ErrorMessage\":\"e\",\"Message\":\"m\","
                + "\"ErrorDetails\":\"\",\"Response\":" + response + "}";
    }

    @Test
    public void responseHelperReadsTheEnvelope() {
        // A Success status with an object response fills responseJsonObject and leaves the array
        // field null. Below, a Failure status with an array fills the array field and exposes
        // ErrorMessage instead of Message.
        ResponseHelper.ResponceBody object = new ResponseHelper(envelope("Success", "{\"Id\":3}")).getResponseObject();
        assertTrue(object.isSuccess);
        assertEquals("m", object.message);
        assertEquals(3, object.responseJsonObject.optInt("Id"));
        assertNull(object.responcseJsonArr);

        ResponseHelper.ResponceBody array = new ResponseHelper(envelope("Failure", "[1,2]")).getResponseObject();
        assertFalse(array.isSuccess);
        assertEquals("e", array.errorMessage);
        assertEquals(2, array.responcseJsonArr.length());

        // A body without the envelope's keys reads as the connection-error default.
        ResponseHelper.ResponceBody malformed = new ResponseHelper("{\"Status\":\"Success\"}").getResponseObject();
        assertFalse(malformed.isSuccess);
        assertNull(malformed.responseJsonObject);
    }

    private static RideModel ride(int id, int status) {
        // Only the id and the status vary between the rides built here.
        return new RideModel(id, null, null, status, 1, 1, 0, 1, "", "", "", "", null);
    }

    @Test
    public void acceptedRideCancelledWhenMissingOrCancelledInTheFreshList() {
        BookingModel current = new BookingModel();
        current.bookingId = 5;
        ArrayList<RideModel> rides = new ArrayList<>();
        rides.add(ride(5, Common.BookingStateType.Accepted.getValue()));
        // Booking 5 still listed as Accepted is not cancelled, and a null current booking is never
        // reported as cancelled. The same id listed as CancelledByPassenger or Rejected counts as
        // cancelled. So does booking 5 being absent when only id 6 is in the list.
        assertFalse(Helpers.checkAcceptedRideCancelled(current, rides));
        assertFalse(Helpers.checkAcceptedRideCancelled(null, rides));

        rides.set(0, ride(5, Common.BookingStateType.CancelledByPassenger.getValue()));
        assertTrue(Helpers.checkAcceptedRideCancelled(current, rides));
        rides.set(0, ride(5, Common.BookingStateType.Rejected.getValue()));
        assertTrue(Helpers.checkAcceptedRideCancelled(current, rides));
        rides.set(0, ride(6, Common.BookingStateType.Accepted.getValue()));
        assertTrue(Helpers.checkAcceptedRideCancelled(current, rides));
    }

    @Test
    public void directionsPolylineDecodesIntoPoints() throws Exception {
        JSONObject reply = new JSONObject("{\"routes\":[{\"legs\":[{\"steps\":["
                + "{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}}]}]}]}");
        // The result holds one list per route, and each list holds point maps with "lat" and "lng"
        // as strings. The asserts parse those strings back to doubles and compare with a 1e-9
        // tolerance.
        List<List<HashMap<String, String>>> routes = new DirectionJsonParser().parse(reply);
        assertEquals(1, routes.size());
        List<HashMap<String, String>> points = routes.get(0);
        assertEquals(3, points.size());
        assertEquals(38.5, Double.parseDouble(points.get(0).get("lat")), 1e-9);
        assertEquals(-120.2, Double.parseDouble(points.get(0).get("lng")), 1e-9);
        assertEquals(40.7, Double.parseDouble(points.get(1).get("lat")), 1e-9);
        assertEquals(-120.95, Double.parseDouble(points.get(1).get("lng")), 1e-9);
        assertEquals(43.252, Double.parseDouble(points.get(2).get("lat")), 1e-9);
        assertEquals(-126.453, Double.parseDouble(points.get(2).get("lng")), 1e-9);
    }
}

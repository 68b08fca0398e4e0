/*
 * Turns a Directions JSON reply into drawable paths. parse walks routes, then legs, then steps,
 * and passes each step's encoded polyline to decodePoly. It appends the decoded points in order,
 * so each route becomes one flat list. A missing routes, legs, steps or polyline key makes the
 * JSON getters throw JSONException.
 */
package com.dd.catablackcardriver.utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a Directions API reply into routes, each a list of points with "lat" and "lng" strings
 * taken from the encoded polylines of its legs' steps.
 */
public class DirectionJsonParser {

    public List<List<HashMap<String, String>>> parse(JSONObject jsonObject) throws JSONException {
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        JSONArray jRoutes = jsonObject.getJSONArray("routes");
        for (int i = 0; i < jRoutes.length(); i++) {
            // One path per route, so the outer list has as many entries as the routes array.
            List<HashMap<String, String>> path = new ArrayList<>();
            JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
            for (int j = 0; j < jLegs.length(); j++) {
                JSONArray jSteps = jLegs.getJSONObject(j).getJSONArray("steps");
                for (int k = 0; k < jSteps.length(); k++) {
                    String polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
                    for (double[] point : decodePoly(polyline)) {
                        HashMap<String, String> hm = new HashMap<>();
                        hm.put("lat", Double.toString(point[0]));
                        hm.put("lng", Double.toString(point[1]));
                        path.add(hm);
                    }
                }
            }
            routes.add(path);
        }
        return routes;
    }

    /**
     * Decodes Google's encoded polyline format into latitude/longitude pairs.
     */
    private List<double[]> decodePoly(String encoded) {
        List<double[]> poly = new ArrayList<>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;
        while (index < len) {
            int[] result = new int[2];
            for (int n = 0; n < 2 && index < len; n++) {
                int b, shift = 0, value = 0;
                do {
                    // Each character carries 5 data bits after subtracting 63, and the 0x20 bit
                    // means more chunks follow.
                    b = encoded.charAt(index++) - 63;
                    value |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20 && index < len);
                // Zigzag sign: an odd value v gives ~(v >> 1), e.g. 3 gives -2; an even value
                // gives v >> 1, e.g. 4 gives 2.
                result[n] = (value & 1) != 0 ? ~(value >> 1) : (value >> 1);
            }
            // The values are deltas from the previous point, so they accumulate. If the text ends
            // before the longitude is read, it stays 0 and the point repeats the previous
            // longitude.
            lat += result[0];
            lng += result[1];
            // The integers are in units of 1e-5 degrees, e.g. 3850000 becomes 38.5.
            poly.add(new double[]{lat / 1E5, lng / 1E5});
        }
        return poly;
    }
}

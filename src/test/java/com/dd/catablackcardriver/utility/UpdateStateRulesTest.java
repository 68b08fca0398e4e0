/*
 * Checks that UpdateStateCallHelper builds, for each booking status from 1 to 8, the request that
 * moves the booking on, and that a no-show overrides the status. It also checks that
 * Common.getNextBookingStatus gives the status that follows each one. The requests go to AppTest's
 * mock server, whose record supplies the fields that are checked.
 */
package com.dd.catablackcardriver.utility;

import static org.junit.Assert.*;

import com.dd.catablackcardriver.model.BookingModel;
import com.dd.catablackcardriver.network.ApiClient;
import com.dd.catablackcardriver.network.IApiInterface;
import com.dd.catablackcardriver.support.AppTest;

import org.junit.Test;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;

public class UpdateStateRulesTest extends AppTest {

    @Test
    public void eachStatusSendsTheActionThatAdvancesIt() throws Exception {
        signedInDriver();
        // The array is indexed by status, and index 0 is unused. Status 6 expects
        // ProceedToAdditionalChargesScreen, while statuses 7 and 8 expect no call at all.
        String[] actions = {null, "MarkBookingAccepted", "MarkBookingOnTheWay", "MarkBookingArrived",
                "MarkBookingOnBoard2", "MarkBookingDone2", "ProceedToAdditionalChargesScreen", null, null};
        BookingModel booking = new BookingModel();
        booking.bookingId = 41;
        UpdateStateCallHelper helper = new UpdateStateCallHelper(ApiClient.getClient().create(IApiInterface.class), booking);
        for (int status = 1; status <= 8; status++) {
            booking.bookingStatusId = status;
            Call<ResponseBody> call = helper.getCallForUpdate(false);
            if (actions[status] == null) {
                assertNull(call);
                continue;
            }
            // The call runs synchronously. No reply is registered, so the server answers 404, but
            // it still records the request, and the recorded request is all the test reads.
            call.execute();
            Map<String, String> fields = lastSent(actions[status]);
            assertEquals(actions[status], "41", fields.get("bookingId"));
            assertEquals("7", fields.get("driverId"));
        }
        // A no-show wins over the state.
        helper.getCallForUpdate(true).execute();
        assertEquals("41", lastSent("MarkBookingNoShow").get("bookingId"));
    }

    @Test
    public void nextStatusFollowsTheChainAndCompletedEndsIt() {
        // Each status from 1 to 5 leads to the one after it. Status 6 gives 0, which ends the
        // chain, while 7 and 8 each give themselves.
        int[] next = {0, 2, 3, 4, 5, 6, 0, 7, 8};
        for (int status = 1; status <= 8; status++)
            assertEquals(next[status], Common.getNextBookingStatus(status));
    }
}

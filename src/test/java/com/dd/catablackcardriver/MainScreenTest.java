/*
 * Robolectric tests of MainActivity against stubbed server replies, using helpers from AppTest.
 * Each test registers replies with on before the screen asks for them. It then checks the form
 * fields that sent returns and the screen state it polls for with waitFor. Drawer rows are reached
 * by position through drawerRow, and the tests check which fragment is current after each tap.
 * They also read the shadow application for started services and activities.
 */
package com.dd.catablackcardriver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.common.SharedPrefManager;
import com.dd.catablackcardriver.fragment.*;
import com.dd.catablackcardriver.model.BookingModel;
import com.dd.catablackcardriver.model.UserModel;
import com.dd.catablackcardriver.support.AppTest;
import com.dd.catablackcardriver.utility.LocationProvider;
import com.dd.catablackcardriver.utility.PostService;
import com.dd.catablackcardriver.utility.UiHelpers;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTest {

    /**
     * Shared by the assertions that read SharedPrefManager and the shadow's record of started
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stubs the three requests MainActivity makes at start before launching it. The accepted
     * bookings reply is a bare array, while the other two are objects carrying Status.
     */
    private MainActivity main() {
        on("GetDriverInfo", "{\"Status\":\"Success\",\"FirstName\":\"Lee\",\"LastName\":\"Park\",\"Photo\":\"\",\"Email\":\"l@x.com\",\"Phone\":\"5551234567\",\"CompanyName\":\"\",\"CountryCode\":\"1\"}");
        on("GetRideNowPendingBookings", "{\"Status\":\"Success\",\"Response\":[]}");
        on("GetAcceptedBookings", "[]");
        return startMain();
    }

    private UserModel storedDriver() {
        // Reads the driver stored under "getDriverForSp"; the log-off test expects null here once
        // the driver has logged off.
        return new SharedPrefManager(app).getObjectFromSharedPref("getDriverForSp", UserModel.class);
    }

    @Test
    public void mainShowsDriverRidesAndStartsTracking() {
        MainActivity a = main();
        // Form fields arrive as strings, so the driver id is compared as text.
        assertEquals("7", sent("GetDriverInfo").get("driverId"));
        TextView name = a.findViewById(R.id.tv_driver_name);
        // The name is filled in after the reply arrives, so the test polls until the first and
        // last names appear joined by a space.
        waitFor(() -> "Lee Park".contentEquals(name.getText()));
        assertTrue(a.getCurrentFragment() instanceof MyRidesFragment);
        // Called only to confirm the accepted bookings were requested; the returned fields are not
        // used.
        sent("GetAcceptedBookings");
        // Location is on: regular tracking starts.
        Intent service = shadowOf(app).getNextStartedService();
        // The first started service must be PostService, and the mode flag true, matching
        // GpsServiceHelper.startService, which stores the mode before starting the service.
        assertEquals(PostService.class.getName(), service.getComponent().getClassName());
        assertTrue(new SharedPrefManager(app).getBooleanByKey("isRegularUpdate"));
    }

    @Test
    public void gpsOffShowsSettingsAlert() {
        grantLocation();
        // Hiding needs a LocationProvider, so a throwaway one is built on the application context.
        UiHelpers.hideGpsDialog(new LocationProvider(app)); // close any alert left by an earlier test
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        signedInDriver();
        // Built directly rather than through main, so none of the start-up replies are stubbed
        // here.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.message_no_gps), alert.getMessage().toString());
        // No service starts, consistent with startService returning false when canGetLocation is
        // false.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void callIconDialsHelpline() {
        MainActivity a = main();
        a.findViewById(R.id.callicon).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // phoneIntent trims the number before building "tel:", so this equality holds only while
        // the helpline string has no surrounding spaces.
        assertEquals("tel:" + a.getString(R.string.phone_number_helpline), dial.getDataString());
    }

    @Test
    public void drawerRowsOpenScreens() {
        MainActivity a = main();
        // Rows are addressed by position: 0 is the ride-now switch, 1 My Rides, 2 profile, 3
        // change car, 4 change password, 5 sharing, 6 log off. Reordering the drawer breaks these
        // indexes.
        drawerRow(a, 2, R.id.parent).performClick();
        idle();
        assertTrue(a.getCurrentFragment() instanceof MyProfile);
        // The profile's own reply is handled before Cancel goes back to the rides.
        waitFor(() -> a.findViewById(R.id.mainview).getVisibility() == View.VISIBLE);
        a.getCurrentFragment().getView().findViewById(R.id.cancel).performClick();
        idle();
        assertTrue(a.getCurrentFragment() instanceof MyRidesFragment);
        drawerRow(a, 3, R.id.parent).performClick();
        idle();
        assertTrue(a.getCurrentFragment() instanceof ChangeCar);
        // Confirms the change-car screen sent its request before Cancel leaves it.
        sent("ChangeCar");
        a.getCurrentFragment().getView().findViewById(R.id.cancel).performClick();
        idle();
        assertTrue(a.getCurrentFragment() instanceof MyRidesFragment);
        drawerRow(a, 4, R.id.parent).performClick();
        idle();
        assertTrue(a.getCurrentFragment() instanceof ChangePasswordFragment);
        drawerRow(a, 5, R.id.parent).performClick();
        idle();
        assertTrue(a.getCurrentFragment() instanceof SocialSharing);
        // The action bar title must be the string named by the fragment's getNameID.
        assertEquals(a.getString(new SocialSharing().getNameID()), a.getCurrentActionBarTitle());
        // My Rides goes back to the root, with nothing left to pop.
        drawerRow(a, 1, R.id.parent).performClick();
        idle();
        assertTrue(a.getCurrentFragment() instanceof MyRidesFragment);
        // Returning through My Rides must leave an empty back stack, not a stack of the screens
        // visited before.
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void rideNowSwitchIsSentAndStored() {
        MainActivity a = main();
        // An error status stores nothing and the switch is drawn off again.
        drawerRow(a, 0, R.id.mswitch).performClick();
        sent("SwitchRideNow");
        waitFor(() -> !((ToggleButton) drawerRow(a, 0, R.id.mswitch)).isChecked());
        assertFalse(AppController.getmLoginDriver().isRideNow());

        // With a success reply stubbed, the same tap now goes through.
        on("SwitchRideNow", "{\"Status\":\"Success\"}");
        drawerRow(a, 0, R.id.mswitch).performClick();
        assertEquals("7", sent("SwitchRideNow").get("driverId"));
        assertEquals("true", lastSent("SwitchRideNow").get("isRideNow"));
        waitFor(() -> "Ride now option switched on".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppController.getmLoginDriver().isRideNow());
        // Both the in-memory driver and the stored copy must reflect the switch.
        assertTrue(storedDriver().isRideNow());
    }

    @Test
    public void logOutClearsDriverAndOpensSignIn() {
        on("LogoffDriver", "{\"Status\":\"Success\"}");
        MainActivity a = main();
        sent("GetAcceptedBookings"); // the rides are fetched before the driver logs out
        // A current booking is set so the test can see log off clearing it.
        AppController.getmCurrentSession().setCurrentBooking(new BookingModel());
        drawerRow(a, 6, R.id.parent).performClick();
        assertEquals("7", sent("LogoffDriver").get("driverId"));
        // Log off finishes the activity asynchronously, so the test polls before checking the
        // started activity.
        waitFor(a::isFinishing);
        assertEquals(SignIn.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(AppController.getmLoginDriver());
        assertNull(storedDriver());
        assertNull(AppController.getmCurrentSession().getCurrentBooking());
    }
}

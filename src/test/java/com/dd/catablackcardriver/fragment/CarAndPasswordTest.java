/*
 * Tests the change-car, change-password and social-link screens of MainActivity, each opened from
 * a drawer row. Server replies are stubbed per action with on(...), and sent or press return the
 * form fields of the request a tap caused. Results are checked through toasts that arrive
 * asynchronously. An action with no stubbed reply gets an error status, and the screens toast that
 * as "No internet connection". Each test first lets a request fail this way and then stubs a reply
 * and repeats it.
 */
package com.dd.catablackcardriver.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.support.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class CarAndPasswordTest extends AppTest {

    /** The driver opens the screen from the drawer row at this position. */
    private void fromDrawer(int position) {
        activity = startMain();
        drawerRow(activity, position, R.id.parent).performClick();
        idle();
    }

    private void type(int id, String value) {
        ((EditText) view(id)).setText(value);
    }

    /**
     * The click comes before the lookup, so the returned map holds the fields of the request this
     * click caused.
     */
    private Map<String, String> press(int id, String action) {
        click(id);
        return sent(action);
    }

    /**
     * Polls instead of asserting once, because the toast only appears after the server reply has
     * been handled.
     */
    private void toast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The stub makes vehicle 11 (ABC123, type 2) current and lists vehicles 11 and 12. Waiting for
     * ABC123 in the tag field proves the reply has been applied before any test goes on.
     */
    private void openChangeCar() {
        on("ChangeCar", "{\"currentVehicle\":{\"vehicleId\":11,\"vehicleName\":\"Town Car\",\"vehicleLicenseNo\":\"ABC123\",\"vehiclePhoto\":null,"
                + "\"additionalInfo\":\"Black\",\"vehicleTypeId\":2},\"vehicleList\":[{\"vehicleId\":11,\"vehicleName\":\"Town Car\",\"vehicleLicenseNo\":\"ABC123\","
                + "\"vehiclePhoto\":null},{\"vehicleId\":12,\"vehicleName\":\"Escalade\",\"vehicleLicenseNo\":\"XYZ789\",\"vehiclePhoto\":null}],"
                + "\"vehicleTypeData\":[{\"VehicleTypeId\":1,\"Name\":\"Sedan\"},{\"VehicleTypeId\":2,\"Name\":\"SUV\"}]}");
        fromDrawer(3);
        waitFor(() -> text(R.id.tagnumber).equals("ABC123"));
    }

    @Test
    public void carIsChanged() {
        openChangeCar();
        assertEquals("Black", text(R.id.additonal_info));
        Spinner types = (Spinner) view(R.id.vehiclename);
        // The current vehicle's vehicleTypeId 2 picks the "SUV" entry from vehicleTypeData.
        assertEquals("SUV", types.getSelectedItem());
        AutoCompleteTextView tag = (AutoCompleteTextView) view(R.id.tagnumber);
        // Typing "xy" narrows the suggestions to the single listed plate containing those letters,
        // matched regardless of case.
        tag.setText("xy");
        ListAdapter tags = tag.getAdapter();
        waitFor(() -> tags.getCount() == 1 && "XYZ789".equals(tags.getItem(0)));

        // Passing false sets the plate without filtering the dropdown again. Selection 0 is
        // "Sedan", whose id 1 is what the request must send.
        tag.setText("XYZ789", false);
        types.setSelection(0);
        idle();
        // The surrounding spaces show that the value is trimmed to "Tinted" before sending.
        type(R.id.additonal_info, " Tinted ");
        // An error status is reported as a failure.
        press(R.id.change, "SaveChangeCar");
        toast("No internet connection");
        on("SaveChangeCar", "{\"Message\":\"Car changed\"}");
        Map<String, String> fields = press(R.id.change, "SaveChangeCar");
        assertEquals("7", fields.get("driverId"));
        // vehicleId 12 is taken from the vehicleList entry whose plate matches the typed XYZ789.
        assertEquals("12", fields.get("vehicleId"));
        assertEquals("XYZ789", fields.get("VehicleLicenseNo"));
        assertEquals("1", fields.get("vehicleTypeId"));
        assertEquals("Tinted", fields.get("addtionalInfo"));
        toast("Car changed");
    }

    /** No vehicles on file gives an empty form; a reply after the driver left is dropped. */
    @Test
    public void carScreenWithoutVehiclesOrAfterLeaving() throws Exception {
        // A null current vehicle and an empty list must still produce the form, with an empty tag
        // field.
        on("ChangeCar", "{\"currentVehicle\":null,\"vehicleList\":[],\"vehicleTypeData\":[{\"VehicleTypeId\":0,\"Name\":\"Any\"}]}");
        fromDrawer(3);
        waitFor(() -> view(R.id.mview).getVisibility() == View.VISIBLE);
        assertEquals("", text(R.id.tagnumber));

        int before = server.getRequestCount();
        openThenCancel(new ChangeCar());
        // Two more requests are expected: one from the screen opened and left, and one from
        // ChangeCar shown again.
        waitFor(() -> server.getRequestCount() == before + 2); // and the screen shown again
        // The pause gives a late reply time to arrive, and idle runs its callbacks. The assertion
        // then shows that the dropped reply left ChangeCar in place.
        Thread.sleep(200);
        idle();
        assertTrue(activity.getCurrentFragment() instanceof ChangeCar);
    }

    @Test
    public void emptyTagIsRefused() {
        openChangeCar();
        ((AutoCompleteTextView) view(R.id.tagnumber)).setText("", false);
        click(R.id.change);
        toast("Please Enter Tag Number");
        // No SaveChangeCar request may be recorded, because validation stops the tap before any
        // call.
        assertNull(lastSent("SaveChangeCar"));
    }

    @Test
    public void passwordIsChanged() {
        fromDrawer(4);
        TextView old = (TextView) view(R.id.et_old_password), fresh = (TextView) view(R.id.et_new_password),
                confirm = (TextView) view(R.id.et_confirm_password);
        type(R.id.et_old_password, "old1");
        type(R.id.et_new_password, "new2");
        // The confirmation differs from the new password, so the match error must block the
        // request.
        type(R.id.et_confirm_password, "new3");
        click(R.id.changePassword);
        toast(activity.getString(R.string.match_error));
        assertNull(lastSent("ChangePasswordDriver"));

        type(R.id.et_confirm_password, "new2");
        on("ChangePasswordDriver", "{\"Status\":\"Success\"}");
        Map<String, String> fields = press(R.id.changePassword, "ChangePasswordDriver");
        assertEquals("old1", fields.get("oldPassword"));
        assertEquals("new2", fields.get("newPassword"));
        assertEquals("7", fields.get("driverId"));
        toast(activity.getString(R.string.success_change_password));
        // The concatenation is empty only if all three password fields were cleared after success.
        assertEquals("", old.getText().toString() + fresh.getText() + confirm.getText());
        waitFor(() -> activity.getCurrentFragment() instanceof MyRidesFragment);
    }

    @Test
    public void refusedPasswordKeepsOldField() {
        fromDrawer(4);
        type(R.id.et_old_password, "wrong");
        type(R.id.et_new_password, "new2");
        type(R.id.et_confirm_password, "new2");
        // An error status is reported as a failure.
        press(R.id.changePassword, "ChangePasswordDriver");
        toast("No internet connection");
        // A Failed status shows the server's Message, and the typed old password stays so it can
        // be corrected.
        on("ChangePasswordDriver", "{\"Status\":\"Failed\",\"Message\":\"Old password is incorrect\"}");
        press(R.id.changePassword, "ChangePasswordDriver");
        toast("Old password is incorrect");
        assertEquals("wrong", text(R.id.et_old_password));
        assertTrue(activity.getCurrentFragment() instanceof ChangePasswordFragment);
    }

    @Test
    public void socialButtonsOpenTheirLinks() {
        fromDrawer(5);
        // The two arrays are parallel: tapping buttons[i] must open urls[i].
        int[] buttons = {R.id.facebook, R.id.twitter, R.id.linkedin, R.id.yelp};
        String[] urls = {"https://www.facebook.com", "https://twitter.com", "https://www.linkedin.com", "https://www.yelp.com"};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            // getNextStartedActivity removes the intent it returns, so each pass reads the intent
            // of its own click.
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }
    }
}

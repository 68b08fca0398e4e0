/*
 * Robolectric tests of the sign-in and forgot-password screens against stubbed server replies. The
 * tests fill fields directly and tap buttons. They check the form fields that sent reported, the
 * toasts shown and which activity was started. They also check whether the screen stayed open. A
 * last test calls the API interface directly to check where a registration's password travels.
 */
package com.dd.catablackcardriver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.network.ApiClient;
import com.dd.catablackcardriver.network.IApiInterface;
import com.dd.catablackcardriver.support.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class SignInTest extends AppTest {

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Returns as soon as the button is tapped, without waiting for any request or reply.
     */
    private SignIn signIn(String email, String password) {
        SignIn a = Robolectric.buildActivity(SignIn.class).setup().get();
        type(a, R.id.et_email, email);
        type(a, R.id.et_password, password);
        a.findViewById(R.id.btn_sign_in).performClick();
        return a;
    }

    /**
     * Polls until the activity has started another one. The one-element array lets the lambda hand
     * back the Intent it found, since a lambda cannot assign a local variable.
     */
    private static Intent started(Activity a) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void signInOpensMainAndIsRemembered() {
        // The device id is fixed so that the deviceToken field can be checked against a known
        // value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-42");
        on("LoginDriver", "{\"Status\":\"Success\",\"DriverId\":1,\"FirstName\":\"Ann\",\"LastName\":\"Lee\",\"Email\":\"ann@x.com\",\"Phone\":\"\",\"Photo\":\"\",\"IsRideNow\":false}");
        // The email has surrounding spaces, and the sent value is expected trimmed; the password
        // is sent exactly as typed.
        SignIn a = signIn(" ann@x.com ", "secret1");
        Map<String, String> f = sent("LoginDriver");
        assertEquals("ann@x.com", f.get("email"));
        assertEquals("secret1", f.get("password"));
        assertEquals("dev-42", f.get("deviceToken"));
        assertEquals("android", f.get("deviceTokenIphone"));
        assertEquals(MainActivity.class.getName(), started(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
        // The logged-in driver's id comes from DriverId in the reply.
        assertEquals(1, AppController.getmLoginDriver().getDriverId());

        // Next launch: the stored driver skips the form.
        SignIn again = Robolectric.buildActivity(SignIn.class).setup().get();
        assertEquals(MainActivity.class.getName(), started(again).getComponent().getClassName());
        assertNull(again.findViewById(R.id.btn_sign_in));
    }

    @Test
    public void forgotPasswordLinkSendsEmail() {
        on("sendPasswordToDriverEmail", "{\"Status\":\"Success\"}");
        SignIn a = Robolectric.buildActivity(SignIn.class).setup().get();
        a.findViewById(R.id.tv_forgot_password).performClick();
        // The Intent that SignIn started is used to build ForgotPassword, so the screen gets
        // whatever extras SignIn passed.
        ForgotPassword fp = Robolectric.buildActivity(ForgotPassword.class, started(a)).setup().get();
        type(fp, R.id.et_email, "ann@x.com");
        fp.findViewById(R.id.save).performClick();
        assertEquals("ann@x.com", sent("sendPasswordToDriverEmail").get("email"));
        waitFor(fp::isFinishing);
        assertEquals(fp.getString(R.string.success_forgot_password), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInRefusesBadEmailAndShowsServerError() {
        // "ann@x" fails client-side validation, so a toast appears and no LoginDriver request is
        // made.
        SignIn a = signIn("ann@x", "secret1");
        idle();
        assertEquals("Please Enter Correct Email Address", ShadowToast.getTextOfLatestToast());
        assertNull(lastSent("LoginDriver"));

        // A Failure status with a 200 reply puts ErrorMessage in the toast.
        on("LoginDriver", "{\"Status\":\"Failure\",\"ErrorMessage\":\"Invalid email or password\"}");
        type(a, R.id.et_email, "ann@x.com");
        a.findViewById(R.id.btn_sign_in).performClick();
        sent("LoginDriver");
        waitFor(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
        // A failed sign-in must leave no logged-in driver behind.
        assertNull(AppController.getmLoginDriver());
    }

    @Test
    public void forgotPasswordFailureStays() {
        // No reply is stubbed for the first tap, so the request gets an error status rather than a
        // Failure body.
        ForgotPassword fp = Robolectric.buildActivity(ForgotPassword.class).setup().get();
        type(fp, R.id.et_email, "no@x.com");
        fp.findViewById(R.id.save).performClick();
        sent("sendPasswordToDriverEmail");
        // An error status is reported as a failure.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("HTTP 404"));

        on("sendPasswordToDriverEmail", "{\"Status\":\"Failure\",\"ErrorMessage\":\"Email not found\"}");
        fp.findViewById(R.id.save).performClick();
        waitFor(() -> "Email not found".equals(ShadowToast.getTextOfLatestToast()));
        // The screen stays open after a Failure reply, so the driver can correct the email.
        assertFalse(fp.isFinishing());
    }

    /** A registration sends the password in the form body, not in the URL. */
    @Test
    public void registrationKeepsThePasswordOutOfTheUrl() throws Exception {
        // execute runs the request synchronously, so the request has been recorded by the time the
        // assertions run.
        ApiClient.getClient().create(IApiInterface.class).registerDriver("RegisterDriver", "Ann", "Lee",
                "ann@x.com", "secret1", "5551234567", "1", "TAG1", "", 3, 2).execute();
        // The recorded path is checked for the password text itself.
        assertFalse(server.takeRequest().getPath().contains("secret1"));
        // The password must still reach the server, in the form fields.
        assertEquals("secret1", lastSent("RegisterDriver").get("password"));
    }
}

/*
 * Drives the app's account screens under Robolectric against a CloudServer started fresh for each
 * test, and checks what the screens show, what the server records and what Utility keeps in the
 * preferences. Every test begins signed out, because the saved client token is cleared before the
 * server starts, and the server is stopped afterwards. Tests move between screens by clicking
 * their buttons and then taking the activity that the click started with AppDriver.next. They poll
 * with waitFor wherever the app answers off the main thread. The signIn helper only fills in and
 * submits the login form, and each caller waits for the outcome it expects.
 */
package com.eltera.ice;

import static com.eltera.ice.AppDriver.next;
import static com.eltera.ice.AppDriver.start;
import static com.eltera.ice.AppDriver.text;
import static com.eltera.ice.AppDriver.type;
import static com.eltera.ice.AppDriver.waitForDialog;
import static com.eltera.ice.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.eltera.ice.util.ApiMessage;
import com.eltera.ice.util.GlobalValue;
import com.eltera.ice.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.CloudServer;

/** The account jobs, run from the app's own screens against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private CloudServer cloud;

    @Before
    public void startCloud() throws Exception {
        // Clearing the token means Welcome shows its login panel, and any later null check of
        // getClientToken proves that the flow under test saved nothing.
        Utility.clearClientToken(context);
        // A new server per test starts with no users and empty lists of password resets and email
        // validations, so addUser seeds only what each test needs.
        cloud = new CloudServer();
        cloud.start();
    }

    @After
    public void stopCloud() {
        // Being in @After, this runs even when a test fails, so the next test can start its own
        // server.
        cloud.stop();
    }

    @Test
    public void newAccountIsCreatedThenSignsInAndReachesMainList() throws Exception {
        Activity welcome = AppDriver.launch();
        // The pause gives Welcome time before waitFor begins polling for the login panel to be
        // shown.
        Thread.sleep(2500);
        waitFor("login panel", () -> welcome.findViewById(R.id.login_layout).isShown());

        welcome.findViewById(R.id.iconbtn_add_account).performClick();
        // next returns the activity that the click on welcome started, here the registration
        // screen.
        Activity registration = next(welcome);
        type(registration, R.id.edit_name, "alice");
        type(registration, R.id.edit_mail, "alice@example.com");
        type(registration, R.id.edit_pwd, "secret123");
        type(registration, R.id.edit_confirm_pwd, "secret123");
        registration.findViewById(R.id.btn_register).performClick();
        // Registration finishes only after the account is accepted; the screen it then starts
        // carries the success message checked below.
        waitFor("registration", registration::isFinishing);
        Activity information = next(registration);
        assertEquals(context.getString(R.string.registeredSuccessfully), text(information, R.id.msg));

        welcome.findViewById(R.id.iconbtn_signin).performClick();
        // Signs in by username from Welcome's own sign-in button; Login finishing marks success,
        // and the activity it starts must be MainList.
        Activity login = signIn(next(welcome), "alice", "secret123");
        waitFor("sign-in", login::isFinishing);
        Activity mainList = next(login);
        assertEquals(MainList.class, mainList.getClass());
        assertEquals(context.getString(R.string.myCameras), text(mainList, R.id.txt_title));
        // A new account has no cameras, so once the list has loaded, the empty-list layout shows
        // with the noCameras message.
        waitFor("camera list", () -> mainList.findViewById(R.id.main_list_no_item_layout).isShown());
        assertEquals(context.getString(R.string.noCameras), text(mainList, R.id.main_error_msg));
        assertNotNull(Utility.getClientToken(context));
        assertEquals("alice@example.com", Utility.getUserEmail(context));
    }

    @Test
    public void wrongPasswordIsRefusedWithTheLoginFailedMessage() throws Exception {
        cloud.addUser("bob", "bob@example.com", "right1234");
        // Login is started directly with an empty Intent, since only the refused sign-in is under
        // test here.
        Activity login = signIn(start(Login.class, new Intent()), "bob", "wrong1234");

        AlertDialog dialog = waitForDialog();
        // A refusal from the cloud shows its code in brackets before the text, the same form
        // ApiMessage.getMessage builds. Login stays open and no token is saved.
        assertEquals("[1411] " + context.getString(R.string.loginFailed), shadowOf(dialog).getMessage().toString());
        assertFalse(login.isFinishing());
        assertNull(Utility.getClientToken(context));
    }

    @Test
    public void forgotPasswordResetsKnownEmailAndSaysUnknownOneDoesNotExist() throws Exception {
        cloud.addUser("carol", "carol@example.com", "secret123");

        ForgotPassword known = start(ForgotPassword.class, new Intent());
        // The address is typed in mixed case. The screen echoes it as typed, but the reset is
        // recorded under the lower-case address the user was added with, so the lookup has to
        // ignore case.
        type(known, R.id.edit_mail, "Carol@Example.com");
        known.findViewById(R.id.forgot_btn_submit).performClick();
        waitFor("recovery panel", () -> known.findViewById(R.id.layout_pwd_recovery).isShown());
        assertEquals("Carol@Example.com", text(known, R.id.txt_given_email));
        assertEquals("carol@example.com", cloud.getPasswordResets().get(0));

        // An address that no user has: the alert and emailNotExist show, the recovery panel stays
        // hidden, and the reset list keeps only the first request.
        ForgotPassword unknown = start(ForgotPassword.class, new Intent());
        type(unknown, R.id.edit_mail, "nobody@example.com");
        unknown.findViewById(R.id.forgot_btn_submit).performClick();
        waitFor("not-found message", () -> unknown.findViewById(R.id.img_alert).isShown());
        assertEquals(context.getString(R.string.emailNotExist), text(unknown, R.id.forgot_pwd_msg));
        assertFalse(unknown.findViewById(R.id.layout_pwd_recovery).isShown());
        assertEquals(1, cloud.getPasswordResets().size());
    }

    @Test
    public void signInWithUnverifiedEmailOffersToResendTheVerificationMail() throws Exception {
        cloud.addUser("dave", "dave@example.com", "secret123");
        // Here the identifier is the email address. The cloud's answer is a dialog whose positive
        // button asks for the verification mail again.
        Activity login = signIn(start(Login.class, new Intent()), "dave@example.com", "secret123");

        AlertDialog dialog = waitForDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // VerifyEmail is started only after the dialog click has been handled, so the test polls
        // for the started activity.
        waitFor("resend", () -> shadowOf(login).peekNextStartedActivity() != null);
        Activity verify = next(login);
        assertEquals(VerifyEmail.class, verify.getClass());
        waitFor("mail sent", () -> context.getString(R.string.email_sent).equals(text(verify, R.id.tv_resend_message)));
        assertEquals("dave@example.com", cloud.getEmailValidations().get(0));
        assertTrue(verify.findViewById(R.id.btn_ok).isShown());
        assertNull(Utility.getClientToken(context));
    }

    @Test
    public void signOutFromTheSideDrawerReturnsToTheLoginPanel() throws Exception {
        cloud.addUser("erin", "erin@example.com", "secret123");
        Activity login = signIn(start(Login.class, new Intent()), "erin", "secret123");
        waitFor("sign-in", login::isFinishing);
        Activity mainList = next(login);

        // btn_title_left opens the side drawer that holds the sign-out button. Sign-out finishes
        // MainList at once, starts Welcome with its login panel shown, and clears the token.
        mainList.findViewById(R.id.btn_title_left).performClick();
        mainList.findViewById(R.id.iconbtn_signout).performClick();
        assertTrue(mainList.isFinishing());
        Activity welcome = next(mainList);
        assertEquals(Welcome.class, welcome.getClass());
        assertTrue(welcome.findViewById(R.id.login_layout).isShown());
        assertNull(Utility.getClientToken(context));
    }

    @Test
    public void registrationChecksEachFieldBeforeCallingTheCloud() throws Exception {
        // Columns are username, email, password, confirmation and the name of the string resource
        // the dialog must show. Each row breaks one rule and keeps the other fields valid, for
        // example "ab" for a name that is too short or "f@example" for an email with no suffix.
        String[][] cases = {
                {"bad name", "f@example.com", "secret123", "secret123", "notValidUsername"},
                {"ab", "f@example.com", "secret123", "secret123", "notValidUsernameLength"},
                {"frank", "f@example", "secret123", "secret123", "notValidEmail"},
                {"frank", "f@example.com", "secret#12", "secret#12", "notValidPw"},
                {"frank", "f@example.com", "short1", "short1", "notValidPwLength"},
                {"frank", "f@example.com", "secret123", "secret124", "confirmPwNotMatch"},
        };
        for (String[] fields : cases) {
            // Resetting the recorded dialogs makes waitForDialog return this row's dialog and not
            // the one left from the previous row.
            ShadowDialog.reset();
            Activity registration = start(Registration.class, new Intent());
            type(registration, R.id.edit_name, fields[0]);
            type(registration, R.id.edit_mail, fields[1]);
            type(registration, R.id.edit_pwd, fields[2]);
            type(registration, R.id.edit_confirm_pwd, fields[3]);
            registration.findViewById(R.id.btn_register).performClick();
            // getIdentifier turns the resource name into its id; the name is also the assertion
            // message, so a failure names the broken row.
            int message = context.getResources().getIdentifier(fields[4], "string", context.getPackageName());
            // These messages have no bracketed code because the checks fail on the phone before
            // any request is sent.
            assertEquals(fields[4], context.getString(message), shadowOf(waitForDialog()).getMessage().toString());
            assertFalse(registration.isFinishing());
        }
        // With frank taken under another email, a form that passes every local check reaches the
        // cloud and is refused with a bracketed code.
        cloud.addUser("frank", "other@example.com", "secret123");
        ShadowDialog.reset();
        Activity registration = start(Registration.class, new Intent());
        type(registration, R.id.edit_name, "frank");
        type(registration, R.id.edit_mail, "frank@example.com");
        type(registration, R.id.edit_pwd, "secret123");
        type(registration, R.id.edit_confirm_pwd, "secret123");
        registration.findViewById(R.id.btn_register).performClick();
        assertEquals("[1218] " + context.getString(R.string.usernameExisted),
                shadowOf(waitForDialog()).getMessage().toString());
    }

    @Test
    public void apiMessageTurnsCodesIntoTheirTexts() {
        // For 401 the third argument picks the text: true gives loginFailed and false gives
        // userAuthFail. ERROR_CONNECTION_TIME_OUT shows as -998, and 1500 falls back to the
        // generic error text.
        assertEquals("[1217] " + context.getString(R.string.emailExisted), ApiMessage.getMessage(context, 1217, false));
        assertEquals("[401] " + context.getString(R.string.loginFailed), ApiMessage.getMessage(context, 401, true));
        assertEquals("[401] " + context.getString(R.string.userAuthFail), ApiMessage.getMessage(context, 401, false));
        assertEquals("[1416] " + context.getString(R.string.emailNotExist), ApiMessage.getMessage(context, 1416, false));
        assertEquals("[-998] " + context.getString(R.string.networkConnectionTimeout),
                ApiMessage.getMessage(context, ApiMessage.ERROR_CONNECTION_TIME_OUT, false));
        assertEquals("[1500] " + context.getString(R.string.error), ApiMessage.getMessage(context, 1500, false));
    }

    @Test
    public void savedLoginIsStoredEncryptedAndReadBack() throws Exception {
        // Utility writes the token to the "ice" preferences under clientToken through AES.encrypt,
        // so the stored value is IV-plus-cipher hex and never holds the plain token.
        Utility.setClientToken(context, "token-123");
        String stored = context.getSharedPreferences("ice", Context.MODE_PRIVATE)
                .getString("clientToken", null);
        assertNotNull(stored);
        assertFalse(stored.contains("token-123"));

        ((GlobalValue) context.getApplicationContext()).setToken(null);
        // With GlobalValue's token cleared, getClientToken has to read and decrypt the stored
        // value.
        assertEquals("token-123", Utility.getClientToken(context));
        // Reading back saves the same token again, and it must not give the same text.
        assertNotEquals(stored, context.getSharedPreferences("ice", Context.MODE_PRIVATE)
                .getString("clientToken", null));
        // A new token replaces the stored text as well.
        Utility.setClientToken(context, "token-456");
        assertNotEquals(stored, context.getSharedPreferences("ice", Context.MODE_PRIVATE)
                .getString("clientToken", null));
    }

    /**
     * Types an identifier, either a username or an email address, and the password, clicks sign
     * in, and returns the same Login so the caller can wait for it to finish or for a dialog.
     */
    private static Activity signIn(Activity login, String id, String password) {
        type(login, R.id.id_text, id);
        type(login, R.id.pwd_text, password);
        login.findViewById(R.id.iconbtn_signin).performClick();
        return login;
    }
}

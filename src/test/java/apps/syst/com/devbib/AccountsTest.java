/*
 * Drives the home screen under Robolectric through each sign-in route and checks what each leaves
 * behind. That covers the sign-in label and drawer header, the user id kept in preferences, and
 * the user's records in the cloud database. Sign-in screens are not run for real: the test takes
 * the intent that home started and feeds back the result that screen would return. It then waits
 * until the user id appears in preferences. Before each test, setUp resets the shared singletons
 * and installs the database.
 */
package apps.syst.com.devbib;

import static apps.syst.com.devbib.PurchaseTest.cloud;
import static apps.syst.com.devbib.PurchaseTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/** J21 sign in and out (e-mail, Facebook, Google) and J22 account deletion, from the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.Jobs.class)
public class AccountsTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        Screens.installDatabase();
    }

    private MainActivity home() {
        // Builds and resumes a fresh home screen and keeps it in main, which the other helpers
        // read.
        return main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /** The home's sign-in label, then the drawer header's name and e-mail. */
    private String header() {
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        // The three texts are joined with | so that one assertion covers all of them.
        return text(main, R.id.loglabel) + "|" + ((TextView) header.findViewById(R.id.uname)).getText() + "|"
                + ((TextView) header.findViewById(R.id.uemail)).getText();
    }

    /** Hands home the sign-in screen's answer, as the system does, and waits for the signed-in user. */
    private String answer(Intent request, int code, Intent data) throws Exception {
        shadowOf(main).receiveResult(request, code, data);
        // An empty _log_userid_ means no one is signed in yet, so the id is only returned once it
        // has been set.
        Screens.settle(() -> !prefs().getString("_log_userid_", "").isEmpty());
        return prefs().getString("_log_userid_", "");
    }

    private static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    private static String send(EmailPasswordLoginActivity login) {
        login.findViewById(R.id.sendBut).performClick();
        // Running the main looper lets the click's posted work finish before the notice text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return text(login, R.id.notfTv);
    }

    /** Home's e-mail button, then a new account for Ann on the login screen's register side. */
    private EmailPasswordLoginActivity registerAnn() throws Exception {
        home().findViewById(R.id.emailButton).performClick();
        EmailPasswordLoginActivity login = Screens.follow(main, EmailPasswordLoginActivity.class);
        login.findViewById(R.id.createTv).performClick();
        type(login, R.id.name, "Ann");
        type(login, R.id.username, "ann@example.com");
        type(login, R.id.password, "secret1");
        // The result of registering is not checked here; tests that need it read the screen
        // themselves.
        send(login);
        return login;
    }

    @Test
    public void emailRegistrationThenSignInShowsTheUser() throws Exception {
        EmailPasswordLoginActivity login = registerAnn();
        // A second click turns the form back from registering to signing in.
        login.findViewById(R.id.createTv).performClick();
        type(login, R.id.password, "wrong12");
        // A wrong password goes first to capture the refusal text, then the right one, after which
        // the login screen finishes with its result.
        String refused = send(login);
        type(login, R.id.password, "secret1");
        send(login);
        Screens.settle(login::isFinishing);

        // The login screen's own request, result code and data are handed back to home as if the
        // system delivered them.
        String uid = answer(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

        assertEquals("Authentication failed: The password is invalid or the user does not have a password.", refused);
        assertEquals("SIGNED-IN AS: Ann|Ann|ann@example.com", header());
        assertEquals("Ann", cloud("devba-users/" + uid + "/udn"));
        assertEquals("ann@example.com", cloud("devba-users/" + uid + "/ue"));
        // A new account starts unpaid.
        assertEquals(false, cloud("devba-users/" + uid + "/uIsPaid"));
    }

    /** Until the address is verified, a new account is not signed in: the login screen asks again. */
    @Test
    public void anUnverifiedNewAccountIsAskedToSignInAgain() throws Exception {
        EmailPasswordLoginActivity login = registerAnn();
        // The first login screen is closed without a result, so home has nothing to sign in with.
        login.finish();

        main.findViewById(R.id.emailButton).performClick();
        EmailPasswordLoginActivity again = Screens.follow(main, EmailPasswordLoginActivity.class);

        assertFalse(again.isFinishing());
        assertEquals("Sign-in or Register", text(again, R.id.notfTv));
    }

    @Test
    public void facebookSignInThroughTheSdkThenSignOut() throws Exception {
        home().findViewById(R.id.loginButton).performClick();
        // The button starts the SDK's own activity for a result, and its request is needed to
        // build a matching reply.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());
        LoginClient.Request request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // A token as the SDK would hand it back, with the email and public_profile permissions
        // granted.
        AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "fb-1", List.of("email", "public_profile"),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);

        String uid = answer(started.intent, Activity.RESULT_OK, new Intent()
                .putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token)));

        // Once signed in, home hides the Facebook button.
        assertEquals(View.GONE, main.findViewById(R.id.loginButton).getVisibility());
        main.findViewById(R.id.logOutBut).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Signing out empties the stored user id but keeps it as the previous id. Reading with the
        // default x shows that the key is set to empty, not removed.
        assertEquals("", prefs().getString("_log_userid_", "x"));
        assertEquals(uid, prefs().getString("_prev_usrid", ""));
        assertEquals(main.getString(R.string.sgin), text(main, R.id.loglabel));
        assertEquals(View.VISIBLE, main.findViewById(R.id.loginButton).getVisibility());
    }

    @Test
    public void googleSignInUsesTheAccountsIdToken() throws Exception {
        home().findViewById(R.id.gBut).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", started.intent.getComponent().getClassName());
        String claims = "{\"sub\":\"g-1\",\"email\":\"ben@example.com\",\"name\":\"Ben\"}";
        // The id token is three dot-separated parts, and the middle part is the claims encoded in
        // URL-safe Base64 without padding.
        String idToken = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".sig";
        // The account is built from its JSON form, with the same id, e-mail and name as the
        // token's claims.
        GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject().put("id", "g-1").put("tokenId", idToken)
                .put("email", "ben@example.com").put("displayName", "Ben").put("expirationTime", "4102444800")
                .put("grantedScopes", new JSONArray()).put("obfuscatedIdentifier", "g-1").toString());

        String uid = answer(started.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));

        assertEquals("SIGNED-IN AS: Ben|Ben|ben@example.com", header());
        assertEquals("ben@example.com", cloud("devba-users/" + uid + "/ue"));
    }

    @Test
    public void deletingTheAccountRemovesItsCloudDataAndSignsOut() throws Exception {
        // Starts from a home already signed in with this e-mail, through PurchaseTest's helper.
        main = PurchaseTest.signedInHome("ann@example.com");
        String uid = prefs().getString("_log_userid_", "");
        // A value under the user in each per-user node gives the deletion something to remove.
        for (String node : new String[]{"devba-notes", "devba-hgh", "devba-bkms", "devba-favs", "devba-devs"}) {
            FirebaseDatabase.getInstance().getReference(node + "/" + uid + "/k").setValue("v");
        }

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_del_acct, 0);
        Screens.settle(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the del marker on the user record and for the signed-out state before the
        // nodes are checked.
        Screens.settle(() -> cloud("devba-users/" + uid + "/del") != null && FirebaseAuth.getInstance().getCurrentUser() == null);

        for (String node : new String[]{"devba-notes", "devba-hgh", "devba-bkms", "devba-favs", "devba-devs"}) {
            assertNull(cloud(node + "/" + uid));
        }
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("", prefs().getString("_log_userid_", "x"));
        assertEquals(main.getString(R.string.sgin), text(main, R.id.loglabel));
    }
}

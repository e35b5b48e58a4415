/*
 * Signs a user in or registers them with Firebase email/password authentication, reporting each
 * step in a notification card that shakes. The mode string, switched by registerClick, decides
 * whether loginClick runs login or register, and both first read and check the input fields
 * through checkUserData. A sign-in only finishes with RESULT_OK once the account's email is
 * verified; otherwise a verification mail is sent and the user is signed out again. Registration
 * sets the display name and sends the verification mail, and the user then signs in as a separate
 * step.
 */
package apps.syst.com.devbib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

public class EmailPasswordLoginActivity extends AppCompatActivity {


    private FirebaseAuth mAuth;
    public TextInputEditText usernameInput,passwordInput,nameInput;
    /**
     * mode holds either "login" or "register". The other strings keep the last values read from
     * the inputs, and the auth calls that follow use them.
     */
    public  String email="",password="",displayName ="",mode="login";
    public TextView notificationText,createText;
    public CardView cardView;
    public Button sendButton;

    /**
     * Returns true when the input is invalid, so callers stop on true. It also copies the field
     * texts into email, password and displayName, which login and register pass on to Firebase.
     */
    private boolean checkUserData(){
        email = usernameInput.getText().toString();
        password = passwordInput.getText().toString();
        displayName = nameInput.getText().toString();
        boolean error = false;

        // The name is only required while registering. This check returns before the
        // email/password check, so only one message shows at a time.
        if(mode.equals("register") && displayName.isEmpty()){
            showMessage("Name required!!");
            return true;
        }
       if(email.isEmpty() || password.isEmpty()){
           showMessage("Email/Password required!!");
           error = true;
       }

       return error;
    }

    private void loginSuccessful() {
        showMessage("Authentication successful...  ");
        // Waits two seconds so the success message can be read before the activity closes and the
        // caller receives RESULT_OK with an empty intent.
        new Handler().postDelayed(() -> {
            //pass data back to caller...
            Intent intent = new Intent();
            setResult(RESULT_OK,intent);
            finish();
        },2000);
    }

    private void login(){
        showMessage("sign-in please wait ...");
        if(checkUserData()) return;
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        // Sign in success, update UI with the signed-in user's information
                        FirebaseUser user = mAuth.getCurrentUser();
                        // A successful sign-in with an unverified email does not count as logged
                        // in. A new verification mail is sent instead, and sendEmailVerification
                        // then signs the user out.
                        if(user !=null && user.isEmailVerified()) {
                            loginSuccessful();
                        } else {
                            sendEmailVerification(user);
                        }
                    } else {
                        showMessage("Authentication failed: "+ task.getException().getMessage());
                        Toast.makeText(EmailPasswordLoginActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void register(){
        showMessage("registering please wait ...");
        if(checkUserData()) return;
        // Creating the account also signs it in, which is why getCurrentUser returns the new user
        // below.
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        FirebaseUser user = mAuth.getCurrentUser();
                        //set display name
                        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                .setDisplayName(displayName)
                                .build();
                        user.updateProfile(profileUpdates)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            showMessage("Registration Successful. Login to continue");
                                        }
                                    }
                                });

                        // For a new account this sends the verification mail, and
                        // sendEmailVerification then signs the user out. The next step is a normal
                        // login once the address is verified.
                        if(!user.isEmailVerified()){
                            sendEmailVerification(user);
                        }
                    } else {
                        showMessage("Authentication failed: "+ task.getException().getMessage());
                        Toast.makeText(EmailPasswordLoginActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                    }
                });
    }
    private void sendEmailVerification(FirebaseUser user) {
        // Send verification email
        user.sendEmailVerification()
                .addOnCompleteListener(task -> {
                    // If the mail fails, no message is shown, but the user is still signed out
                    // below.
                    if (task.isSuccessful()) {
                        showMessage("Please check email for verification to proceed. You may check your spam folder.");
                    }
                    // An unverified user is not kept signed in; the next login checks again.
                    mAuth.signOut();
                });
    }

    /**
     * Every status update goes through here: the text replaces the previous message and the card
     * plays the shake animation, progress messages included.
     */
    private void showMessage(String message){
        notificationText.setText(message);
        cardView.startAnimation(AnimationUtils.loadAnimation(this,R.anim.shake));
    }

    /**
     * Only the email field is needed. Every kind of failure shows the same not-registered hint.
     */
    public void forgotPwdClick(View view){
        email = usernameInput.getText().toString();
        if (email.isEmpty()){
            showMessage("Email address required");
            return;
        }
        mAuth.sendPasswordResetEmail(email).addOnCompleteListener(task -> {
            if (task.isSuccessful()){
                showMessage("Email sent. Check your email address(Inbox/Junk folder) for password reset instructions.");
            } else {
                showMessage("Ooops... email not sent. Are you a registered user?");
            }
        });
    }

    public void loginClick(View view){

        if(mode.equals("login")) {
            login();
        } else if(mode.equals("register")) {
            register();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_password_login);
        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();
        // An existing session ends the activity at once, without RESULT_OK. finish only schedules
        // the close, so the view lookups below still run.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if(currentUser != null){
            //message user already logged in....
            Toast.makeText(this,"Already logged-in",Toast.LENGTH_LONG).show();
            finish();
        }

        usernameInput = findViewById(R.id.username);
        passwordInput = findViewById(R.id.password);
        nameInput = findViewById(R.id.name);//name if in register mode
        cardView = findViewById(R.id.cardView);//show validation message
        notificationText = findViewById(R.id.notfTv);//show notification message
        createText = findViewById(R.id.createTv);//clickable text
        sendButton = findViewById(R.id.sendBut);
        showMessage("Sign-in or Register");
    }

    /**
     * Toggles between the two modes. Register mode shows the name field and relabels the button
     * and the link; login mode hides the field again with GONE so it takes no space. Text already
     * typed into the fields stays across toggles.
     */
    public void registerClick(View view) {

        if(mode.equals("login")) {
            mode="register";
            View edt_account = findViewById(R.id.txtLayoutName);
            edt_account.setVisibility(View.VISIBLE);
            sendButton.setText("REGISTER");
            createText.setText("SIGN IN");
        } else if(mode.equals("register")) {
            mode = "login";
            //hide name
            sendButton.setText("LOGIN");
            View edt_account = findViewById(R.id.txtLayoutName);
            edt_account.setVisibility(View.GONE);
            createText.setText("REGISTER");
        }

    }
}

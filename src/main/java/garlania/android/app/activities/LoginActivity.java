/*
 * Signs a customer in with e-mail and password. Input is checked on the main thread,
 * CustomerFetcher.logIn runs on an io thread, and the outcome comes back on the main thread.
 * Success finishes the screen with a result, and failure shows the message and lets the user try
 * again. The register link starts LoginRegisterActivity for a result, and a register = 10 result
 * finishes this screen in the same way as a login.
 */
package garlania.android.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ecommerce.plobalapps.shopify.cart2.CustomerFetcher;
import garlania.android.app.R;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Log in with e-mail and password (the shop's customer account); "Create an account" opens
 * LoginRegisterActivity. On success the customer is kept as the signed-in one and the result
 * carries login = 10.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * The request code that onActivityResult compares against to pick out the register screen's
     * result.
     */
    private static final int REGISTER = 202;
    /**
     * Holds the login subscription so onDestroy can dispose it, and no callback then touches the
     * views of a finished screen.
     */
    private final CompositeDisposable work = new CompositeDisposable();
    private EditText email, password;
    private TextView error;
    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        email = findViewById(R.id.login_email);
        password = findViewById(R.id.login_password);
        error = findViewById(R.id.login_error);
        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(v -> logIn());
        findViewById(R.id.login_register).setOnClickListener(v ->
                startActivityForResult(new Intent(this, LoginRegisterActivity.class), REGISTER));
    }

    private void logIn() {
        // The e-mail is trimmed but the password is not, so leading or trailing spaces in a
        // password are sent as typed.
        String mail = email.getText().toString().trim(), secret = password.getText().toString();
        // Either field empty stops here without a network call.
        if (TextUtils.isEmpty(mail) || TextUtils.isEmpty(secret)) {
            showError(getString(R.string.enter_email_password));
            return;
        }
        // The button stays disabled while a login runs, so a second tap cannot start a parallel
        // call. Only showError enables it again, because success finishes the screen.
        loginButton.setEnabled(false);
        error.setVisibility(View.GONE);
        // The returned customer is not used here. In RxJava 2, a callable that returns null fails
        // with a NullPointerException, which then shows up as an error message.
        work.add(Observable.fromCallable(() -> new CustomerFetcher(this).logIn(mail, secret))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(customer -> loggedIn(), failure -> showError(failure.getMessage())));
    }

    /**
     * A failure without a message passes null, which the TextView shows as empty text.
     */
    private void showError(String message) {
        loginButton.setEnabled(true);
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    private void loggedIn() {
        // The caller tells a login apart by the value 10 under "login".
        setResult(RESULT_OK, new Intent().putExtra("login", 10));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // a new account is signed in already
        if (requestCode == REGISTER && data != null && data.getIntExtra("register", 0) == 10) {
            // resultCode is not checked, so only the extra decides. A register screen that is
            // backed out of leaves no data and keeps this screen open.
            loggedIn();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing cancels an unfinished login, so its callback never reaches this screen.
        work.dispose();
        super.onDestroy();
    }
}

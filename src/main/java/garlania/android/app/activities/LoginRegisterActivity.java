/*
 * Creates a customer account from first name, last name, e-mail and password. Input is checked on
 * the main thread, CustomerFetcher.register runs on an io thread, and the outcome is handled on
 * the main thread. Success finishes with register = 10, which LoginActivity reads. Failure shows
 * the message and enables the button again.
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
 * Creates a customer account (name, e-mail, password) in the shop and signs it in; the result
 * carries register = 10.
 */
public class LoginRegisterActivity extends AppCompatActivity {
    private final CompositeDisposable work = new CompositeDisposable();
    private EditText firstName, lastName, email, password;
    private TextView error;
    private Button registerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);
        firstName = findViewById(R.id.register_first_name);
        lastName = findViewById(R.id.register_last_name);
        email = findViewById(R.id.register_email);
        password = findViewById(R.id.register_password);
        error = findViewById(R.id.register_error);
        registerButton = findViewById(R.id.register_button);
        registerButton.setOnClickListener(v -> register());
    }

    private void register() {
        // The names are trimmed and may be empty, because only the e-mail and the password are
        // required below.
        String first = firstName.getText().toString().trim(), last = lastName.getText().toString().trim();
        String mail = email.getText().toString().trim(), secret = password.getText().toString();
        if (TextUtils.isEmpty(mail) || TextUtils.isEmpty(secret)) {
            showError(getString(R.string.enter_email_password));
            return;
        }
        // Disabled until showError runs, so one tap sends a single registration.
        registerButton.setEnabled(false);
        error.setVisibility(View.GONE);
        // register takes its arguments in the order first name, last name, e-mail, password; the
        // customer it returns is not used. A null return fails in RxJava 2 and shows as an error.
        work.add(Observable.fromCallable(() -> new CustomerFetcher(this).register(first, last, mail, secret))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(customer -> {
                    // The value 10 under "register" is what LoginActivity.onActivityResult checks
                    // before treating the account as signed in.
                    setResult(RESULT_OK, new Intent().putExtra("register", 10));
                    finish();
                }, failure -> showError(failure.getMessage())));
    }

    /**
     * A null failure message leaves the error text empty.
     */
    private void showError(String message) {
        registerButton.setEnabled(true);
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished registration, so its callback never touches a destroyed screen.
        work.dispose();
        super.onDestroy();
    }
}

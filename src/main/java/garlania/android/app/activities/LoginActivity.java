package garlania.android.app.activities;

/** The login screen (the account issue writes it); here only the target of the web pages' login redirect. */
public class LoginActivity extends BaseActivity {
}

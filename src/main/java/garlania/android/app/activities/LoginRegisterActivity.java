package garlania.android.app.activities;

/** The sign-up screen (the account issue writes it); here only the target of the web pages' register redirect. */
public class LoginRegisterActivity extends BaseActivity {
}

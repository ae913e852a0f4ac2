/*
 * Shows a web page configured by a feature_details JSON string inside a fragment, with links and
 * page script wired back into native screens. onCreateView parses the arguments, applies the
 * optional settings, sets up the web view and picks the URL. If the splash screen already fetched
 * HTML, that HTML is loaded there; otherwise onResume loads the URL by GET, or sends elementsJson
 * by POST and loads the returned HTML or redirect URL. The web view client sends phone, mail,
 * other-site, collection and product links elsewhere, runs the configured script after each page
 * and clears history after a main load. The AndroidBridge object lets page script end a checkout,
 * open login or register screens whose results merge customer data and re-post, share text or open
 * further URLs; onCreateView must run first, since every later callback reads the fields it sets.
 */
package garlania.android.app.webpage;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ecommerce.plobalapps.shopify.network.requests.JsonRequest;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import privaza.android.baselib.customView.DotProgressBar;
import privaza.android.baselib.model.CategoryModel;
import privaza.android.baselib.model.PaymentOptionsModel;
import privaza.android.baselib.model.ProductModel;
import privaza.android.baselib.utils.ApiKeys;
import privaza.android.baselib.utils.AppConfig;
import privaza.android.baselib.utils.ErrorReportTask;

import garlania.android.app.MainMenuContainerActivity;
import garlania.android.app.MyApplication;
import garlania.android.app.R;
import garlania.android.app.activities.BaseActivity;
import garlania.android.app.activities.LoginActivity;
import garlania.android.app.activities.LoginRegisterActivity;
import garlania.android.app.activities.ProductActivity;
import garlania.android.app.activities.ProductDetailsActivity;
import garlania.android.app.orders.BaseFragment;
import garlania.android.app.utils.AppHelper;
import garlania.android.app.utils.AppLogger;
import garlania.android.app.utils.BaseJsBridge;
import garlania.android.app.utils.CheckoutCallback;

/**
 * Holds the state that the lifecycle callbacks, the web view client, postRequest and the bridge
 * all read and change.
 */
public class WebPageFragment extends BaseFragment {

    private View rootView;
    private WebView webView;
    private DotProgressBar progressBar;
    /**
     * Set just before a main load so that the next onPageFinished wipes history and cache, making
     * that page the root of back navigation; it is reset there, so later in-page navigation keeps
     * its history.
     */
    boolean clearHistoryOnFinish = false;
    private String url = "";
    private JSONObject featureDetails;
    private JSONObject elementsJson;
    private boolean showTitle = true;
    private String sourcePage = "";
    /**
     * HTML passed in from the splash screen; while it is non-empty, onResume never loads the URL
     * itself.
     */
    private String responseData = "";
    /**
     * Holds the whole tel: URL, so that onRequestPermissionsResult can retry the same call after
     * permission is granted.
     */
    private String phoneNumber;
    /**
     * The settings "js" string, evaluated after every finished page; empty means nothing is run.
     */
    private String pageScript = "";
    /**
     * False unless a settings object exists; inside one, a missing "reload" key counts as true, so
     * every onResume loads the page again.
     */
    private boolean reloadAllowed = false;
    /**
     * True until the first onResume load, which then clears it.
     */
    private boolean loadPending = true;
    CheckoutCallback checkoutCallback;
    /**
     * Appended on every requested or finished URL; duplicates are kept and nothing here removes
     * entries.
     */
    private List<String> loadedUrls = new ArrayList<>();
    /**
     * Only the latest POST subscription is kept; a second postRequest replaces the reference
     * before the first one is disposed.
     */
    private Disposable postRequestDisposable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.webview_1_layout, container, false);
        setHasOptionsMenu(true);

        // A fragment built without these arguments makes the reads below throw, and the catch
        // returns the bare layout with no web view set up.
        final Bundle bundle = getArguments();
        try {
            String featureDetailsString = bundle.getString("feature_details");
            if (bundle.containsKey("is_title"))
                showTitle = bundle.getBoolean("is_title");
            if (bundle.containsKey("SOURCE PAGE"))
                sourcePage = bundle.getString("SOURCE PAGE");
            if (bundle.containsKey("response_data"))
                responseData = bundle.getString("response_data");

            // The activity field must implement CheckoutCallback, or the cast throws and all
            // remaining setup is skipped.
            checkoutCallback = (CheckoutCallback) activity;

            // A missing or malformed feature_details string throws here, which skips every step
            // below.
            featureDetails = new JSONObject(featureDetailsString);
            elementsJson = featureDetails.getJSONObject("elements_json");

            // Runs before any load, so pageScript is set for the first onPageFinished and
            // reloadAllowed is set for onResume.
            applySettings();

            // Must come before the splash branch and the key listener, because it assigns webView
            // and progressBar.
            setupWebView();
            // When both keys are present, webview_url wins over url.
            if (elementsJson.has("webview_url")) {
                url = elementsJson.getString("webview_url");
            } else if (elementsJson.has("url")) {
                url = elementsJson.getString("url");
            }

            // The prefetched HTML is loaded with url as its base so that relative links resolve
            // against it; because responseData is now non-empty, onResume will not request the
            // page again.
            if (!TextUtils.isEmpty(sourcePage) && sourcePage.equalsIgnoreCase("Splash Screen") && !TextUtils.isEmpty(responseData)) {
                // response already fetched by the splash screen
                loadedUrls.add(url);
                webView.loadDataWithBaseURL(url, responseData, "text/html; charset=UTF-8", null, null);
            }

            if (!TextUtils.isEmpty(url)) {

                // Back first steps back through the page history; returning false once no history
                // is left lets the activity handle the key.
                webView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_BACK:
                                    if (webView.canGoBack()) {
                                        webView.goBack();
                                        return true;
                                    }
                            }

                        }
                        return false;
                    }
                });

                trackScreen(getString(R.string.tag_analytics_webview));
                // get returns an Object, so equals matches only a string value of exactly "full".
                if (elementsJson.has("screen_type") && elementsJson.get("screen_type").equals("full")) {
                    hideActionBar();
                }
            }
        } catch (Exception e) {
        }
        return rootView;
    }

    /**
     * Builds an analytics event naming the screen; any failure is reported rather than thrown to
     * the caller.
     */
    private void trackScreen(String screenName) {
        try {
            JSONObject customData = new JSONObject();
            customData.put(getString(R.string.tag_analytics_feature_name), screenName);
            customData.put(getString(R.string.tag_analytics_action), getString(R.string.tag_analytics_screens));
            HashMap<String, Object> macro = new HashMap<>();
            macro.put(getString(R.string.tag_analytics_macro_platform), getString(R.string.tag_analytics_macro_value_platform));
            baseUtility.logEvent(macro, customData);
        } catch (Exception e) {
            new ErrorReportTask(getActivity(), e, AppConfig.clientBasicInfo.getApp_id(),
                    "", getClass().getSimpleName()).execute();
        }
    }

    /**
     * Works only when the host is a BaseActivity with a support action bar; any other case throws
     * and is ignored.
     */
    private void hideActionBar() {
        try {
            ((BaseActivity) getActivity()).getSupportActionBar().hide();
        } catch (Exception e) {

        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Loads only when there is a URL and no prefetched HTML. The first resume loads because
        // loadPending is true; after that, loads happen only if reloadAllowed, so coming back from
        // another screen reloads the page and resets its history.
        if (!TextUtils.isEmpty(url) && TextUtils.isEmpty(responseData)) {
            if (loadPending || reloadAllowed) {
                try {
                    // GET is the default; any method other than GET or POST loads nothing but
                    // still clears loadPending.
                    String requestMethod = "GET";
                    if (elementsJson.has("request_method")) {
                        requestMethod = elementsJson.getString("request_method");
                    }
                    // Set before the load so the first page that finishes becomes the root of back
                    // navigation.
                    clearHistoryOnFinish = true;
                    if (requestMethod.equals("GET")) {
                        if (!url.contains("http")) {
                            url = "http://" + url;
                        }
                        loadedUrls.add(url);
                        webView.loadUrl(url);
                    } else if (requestMethod.equals("POST")) {
                        // The whole elementsJson is sent, and its "url" key is the endpoint.
                        postRequest(elementsJson);
                    }
                    loadPending = false;
                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Disposing stops a POST that finishes after destroy from touching the views.
        if (postRequestDisposable != null) {
            postRequestDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanesState) {
        super.onViewCreated(view, savedInstanesState);

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears the items other menu sources added, so this page shows no options menu items.
        menu.clear();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    /**
     * Needs rootView to be inflated already, since both views are looked up from it.
     */
    private void setupWebView() {
        webView = rootView.findViewById(R.id.webview_1_webview);

        progressBar = rootView.findViewById(R.id.webview_1_progressBar);
        // Enable Javascript
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(true);
        }

        JsBridge jsBridge = new JsBridge(getContext());
        // Page script reaches the bridge as window.AndroidBridge, and only its
        // @JavascriptInterface methods can be called.
        webView.addJavascriptInterface(jsBridge, "AndroidBridge");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only API 21 and up have this per-view cookie setting.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        webView.getSettings().setDomStorageEnabled(true);

        WebChromeClient client = new WebChromeClient();
        webView.setWebChromeClient(client);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                privaza.android.baselib.utils.AppLogger.d("WebPg-", "shouldOverrideUrlLoading: url >>> " + url);
                Uri uri = Uri.parse(url);
                String path = getBasePath(uri);

                // The whole tel: URL is passed on, because dialPhone builds the call intent from
                // it with Uri.parse.
                if (url.startsWith("tel:")) {
                    phoneNumber = url;
                    dialPhone(phoneNumber);
                    return true;
                } else if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("http") && !isOwnHost(uri.getHost())) {
                    // other sites open outside the web view, away from the bridge
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    return true;
                } else if (path.endsWith("/collections/")) {
                    webView.stopLoading();
                    openCategoryProductActivity(uri.getLastPathSegment());
                    return true;
                } else if (path.endsWith("/products/")) {
                    webView.stopLoading();
                    openProductDetailsActivity(uri.getLastPathSegment());
                    return true;
                }

                // Any other URL, such as a page path on the shop's own host, loads in this web
                // view.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadedUrls.add(url);
                if (!TextUtils.isEmpty(pageScript)) {
                    // The configured script runs again on each page, and its result is ignored.
                    webView.evaluateJavascript(pageScript, null);
                }

                // A one-shot flag, so only the page that follows a main load resets history and
                // cache.
                if (clearHistoryOnFinish) {
                    clearHistoryOnFinish = false;
                    webView.clearHistory();
                    webView.clearCache(true);
                }
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                // When the fragment's own title is off, each page's title is passed to the
                // activity through the callback.
                if (!showTitle) {
                    checkoutCallback.updateTitle("", view.getTitle());
                }
            }
        });
    }

    /**
     * Missing "js" gives an empty script and missing "reload" gives true; on a parse error, both
     * fields keep their earlier values.
     */
    private void applySettings() {
        if (elementsJson.has("settings")) {
            try {
                JSONObject settingsObject = elementsJson.getJSONObject("settings");
                pageScript = settingsObject.optString("js", "");
                reloadAllowed = settingsObject.optBoolean("reload", true);

                privaza.android.baselib.utils.AppLogger.log("WebPg-", "getCSSInfo: " + pageScript);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** The shop's and the app back end's hosts: the pages this page's bridge is kept for, and where the account page's bridge posts the app's data. */
    public static boolean isOwnHost(String host) {
        return host != null && (host.equalsIgnoreCase(AppConfig.clientBasicInfo.getMyshopify_domain())
                || host.equalsIgnoreCase(Uri.parse(AppConfig.clientBasicInfo.getBase_url()).getHost()));
    }

    /**
     * Removes the last path segment so that callers can match the link's type by suffix. For
     * example, "/products/red-shirt" gives "/products/", and "/collections/summer?page=2" gives
     * "/collections/", because the query is not part of the path.
     */
    private String getBasePath(Uri uri) {
        if (uri != null) {
            String path = uri.getPath();
            String lastPath = uri.getLastPathSegment();
            String fullUrl = uri.toString();
            // Text after the last slash of the full URL, so it keeps any query string, for example
            // "search?q=hat".
            String lastIndexPath = fullUrl.substring(fullUrl.lastIndexOf("/") + 1);
            privaza.android.baselib.utils.AppLogger.d("WebPg-", "shouldOverrideUrlLoading: path >> " + path + " lastpath >> " + lastPath + " lastIndexPath >> " + lastIndexPath);

            // opaque links (tel:, mailto:) and root paths have no path segment to strip
            if (path == null || lastPath == null) {
                return path == null ? "" : path;
            }

            // The segment is stripped unless the tail is a search query: for ".../search?q=hat",
            // the tail "search?q=hat" differs from "search" and starts with "search?", so
            // "/search" is returned whole. String.replace removes every occurrence of the segment,
            // not only the last.
            if (lastIndexPath.equalsIgnoreCase(lastPath) || !lastIndexPath.toLowerCase().startsWith("search?")) {
                return path.replace(lastPath, "");
            } else
                return path;
        }
        return "";
    }

    /**
     * Without CALL_PHONE, this asks for it with request code 1 and returns;
     * onRequestPermissionsResult then calls back in with the stored phoneNumber.
     */
    private void dialPhone(String phoneNumber) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.CALL_PHONE};
            requestPermissions(permissions, 1);
        } else {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber)));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches dialPhone's request; a denied or empty result dials nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dialPhone(phoneNumber);
                }
                break;
            default:
                break;


        }
    }


    /**
     * The handle is the link's last path segment, as taken in shouldOverrideUrlLoading.
     */
    private void openCategoryProductActivity(String pageHandle) {
        Intent intent = new Intent(getActivity(), ProductActivity.class);
        CategoryModel model = new CategoryModel();
        model.setHandle(pageHandle);
        intent.putExtra(getString(R.string.categorymodel), model);
        startActivity(intent);
    }


    /**
     * The product screen receives only the handle, set on an otherwise empty ProductModel.
     */
    private void openProductDetailsActivity(String pageHandle) {
        Intent intent = new Intent(getActivity(), ProductDetailsActivity.class);
        ProductModel productModel = new ProductModel();
        productModel.setProductHandle(pageHandle);
        intent.putExtra("TAG", productModel);
        startActivity(intent);
    }


    /**
     * Sends params, wrapped under "json_data", to params.url. With response_type "json", the reply
     * must be an object whose "url" is then loaded. Any other type, or none, loads the reply as
     * HTML with the request URL as its base.
     */
    public void postRequest(final JSONObject params) {
        try {
            // This local url shadows the field, so the fragment's url is left unchanged.
            final String url = params.getString("url");
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("json_data", params);
            JSONObject headerParams = new JSONObject();
            try {
                headerParams.put("Version-No", String.valueOf(44L));
            } catch (Exception e) {
            }
            JsonRequest jsonRequest = new JsonRequest(url, jsonParams, headerParams);
            // subscribeOn runs the request on the io scheduler, and observeOn delivers the reply
            // on the main thread, where the views may be touched.
            postRequestDisposable = jsonRequest.getObservable().observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribeWith(new DisposableObserver<Object>() {
                        @Override
                        public void onNext(Object o) {
                            // The emitted item is cast to String; an empty reply is ignored and
                            // the progress state is left as it is.
                            String response = ((String) o);
                            if (!TextUtils.isEmpty(response)) {

                                String responseType = "html";
                                // isNull is true both for a missing key and for JSON null, so
                                // either one keeps "html".
                                if (!params.isNull("response_type"))
                                    try {
                                        responseType = params.getString("response_type");
                                    } catch (Exception ex) {
                                        responseType = "html";
                                    }

                                // A JSON reply with no "url" key, or one that cannot be parsed,
                                // changes nothing.
                                if (responseType.equals("json")) {
                                    JSONObject object = null;
                                    try {
                                        object = new JSONObject(response);
                                        if (object.has("url")) {
                                            String pageUrl = object.getString("url");
                                            loadedUrls.add(pageUrl);
                                            webView.loadUrl(pageUrl);
                                            progressBar.bringToFront();
                                            webView.setVisibility(View.VISIBLE);
                                        }
                                    } catch (Exception e) {
                                    }
                                } else
                                    webView.loadDataWithBaseURL(url, response, "text/html; charset=UTF-8", null, null);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Shows the web view again, so that an error does not leave it hidden
                            // behind the progress bar.
                            progressBar.setVisibility(View.GONE);
                            webView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always reports no pending request, whatever postRequest is doing.
     */
    public boolean hasPendingRequest() {
        return false;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            AppLogger.log("WebPg-onActivityResult-requestCode-" + requestCode);
            switch (requestCode) {
                case 201:
                    if (data != null) {
                        int loginStatus = data.getIntExtra("login", 0);
                        if (loginStatus == 10) {
                            // Customer fields overwrite keys of the same name in elementsJson, and
                            // they stay there for later posts, including reloads from onResume.
                            JSONObject postData = AppHelper.getInstance().getCustomerJson(activity, null);
                            for (Iterator<String> iter = postData.keys(); iter.hasNext(); ) {
                                try {
                                    String key = iter.next();
                                    Object value = postData.get(key);
                                    elementsJson.put(key, value);
                                } catch (Exception e) {
                                }
                            }
                            // The web view stays hidden until onPageFinished or onError shows it
                            // again.
                            progressBar.setVisibility(View.VISIBLE);
                            webView.setVisibility(View.GONE);
                            clearHistoryOnFinish = true;
                            postRequest(elementsJson);
                        }
                    }
                    break;
                case 202:
                    if (data != null) {
                        int loginStatus = data.getIntExtra("register", 0);
                        if (loginStatus == 10) {
                            JSONObject postData = AppHelper.getInstance().getCustomerJson(activity, null);

                            for (Iterator<String> iter = postData.keys(); iter.hasNext(); ) {
                                try {
                                    String key = iter.next();
                                    Object value = postData.get(key);
                                    elementsJson.put(key, value);
                                } catch (Exception e) {
                                }
                            }
                            // Same steps as the login case: hide the page, reset history on the
                            // next finish and post the merged data.
                            progressBar.setVisibility(View.VISIBLE);
                            webView.setVisibility(View.GONE);
                            clearHistoryOnFinish = true;
                            postRequest(elementsJson);
                        }
                    }
                    break;
            }
        } catch (Exception ex) {
            // Errors from the merge or the post are reported instead of thrown.
            new ErrorReportTask(activity, ex, ApiKeys.ERROR_REPORT_KEY,
                    ApiKeys.ERROR_REPORT_TOKEN, getClass().getSimpleName()).execute();
        }
    }

    /**
     * An inner class, so that its methods can use the fragment's activity, resources and
     * startActivity.
     */
    public class JsBridge extends BaseJsBridge {
        private Context context;

        public JsBridge(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * Waits 1000 ms, then reads order_name or else order_id. For {"order_id":"1001"}, the
         * result carries orderId "1001" and payment mode "Other", and the activity finishes with
         * RESULT_OK. JSON with no order id does nothing.
         */
        @JavascriptInterface
        public void success(String jsonString) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
            final String data = jsonString;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(data);

                        String orderId = "";
                        if (!jsonObject.isNull("order_name")) {
                            orderId = jsonObject.getString("order_name");
                        } else if (!jsonObject.isNull("order_id")) {
                            orderId = jsonObject.getString("order_id");
                        }
                        if (!TextUtils.isEmpty(orderId)) {
                            Intent intent = new Intent();
                            String selectedPaymentMode = "Other";
                            if (!jsonObject.isNull("payment_mode")) {
                                selectedPaymentMode = jsonObject.getString("payment_mode");
                            }
                            PaymentOptionsModel paymentOptionsModel = new PaymentOptionsModel();
                            paymentOptionsModel.setId(selectedPaymentMode);
                            paymentOptionsModel.setLabel(selectedPaymentMode);
                            paymentOptionsModel.setName(selectedPaymentMode);
                            intent.putExtra(getString(R.string.tag_payment_model), paymentOptionsModel);
                            intent.putExtra("orderId", orderId);
                            activity.setResult(Activity.RESULT_OK, intent);
                            activity.finish();
                            activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                        }
                    } catch (Exception e) {

                    }
                }
            }, 1000);
        }

        @JavascriptInterface
        public void redirectTo(String jsonString) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
            try {
                String action = "";
                JSONObject jsonObject = new JSONObject(jsonString);
                if (jsonObject.has("app_feature_id")) {
                    action = jsonObject.getString("app_feature_id");
                }
                switch (action) {
                    case "loginscreen":
                        if (!MyApplication.getInstance().checkOtpLogin(requireActivity())) {
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.putExtra("is_guest_login", false);
                            intent.putExtra("isFromPlaceOrder", true);
                            intent.putExtra(getString(R.string.tag_analytics_macro_source_screen), getString(R.string.tag_source_screen_my_profile));
                            startActivityForResult(intent, 201);
                            activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                        }
                        break;
                    case "registerscreen":
                        Intent intent = new Intent(activity, LoginRegisterActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, 202);
                        activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                        break;
                    case "previousmenu":
                        activity.finish();
                        break;
                }
            } catch (Exception e) {

            }
        }

        @Override
        @JavascriptInterface
        public void shareData(String shareText) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(shareIntent, "Sharing via " + getString(R.string.app_name)));
            } catch (Exception ex) {
            }
        }

        @JavascriptInterface
        public void openURLNew(String jsonString) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);

                String type = "";
                if (jsonObject.has("type")) {
                    type = jsonObject.getString("type");
                }

                String url = "";
                if (jsonObject.has("url")) {
                    url = jsonObject.getString("url");
                }
                if (!TextUtils.isEmpty(url)) {
                    switch (type) {
                        case "in_app":
                            AppHelper appHelper = new AppHelper();
                            JSONObject featureJson = new JSONObject();
                            try {
                                String title = "";
                                if (!jsonObject.isNull("title")) {
                                    title = jsonObject.getString("title");
                                }
                                if (!TextUtils.isEmpty(title)) {
                                    featureJson.put("feature_name", title);
                                } else {
                                    featureJson.put("feature_name", "");
                                }
                                featureJson.put("container_id", "4");
                                featureJson.put("app_details", appHelper.getAppDetails(activity));
                                JSONObject subObj = new JSONObject();
                                subObj.put("webview_url", url);

                                featureJson.put("elements_json", subObj);

                                Intent intent = new Intent(activity, MainMenuContainerActivity.class);
                                intent.putExtra("feature_details", featureJson.toString());
                                startActivity(intent);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "browser":
                            Uri uri = Uri.parse(url);

                            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                            // The toolbar takes the app's theme colour, and the close button uses
                            // the back-arrow drawable.
                            builder.setToolbarColor(baseUtility.getThemeColor());
                            builder.setShowTitle(true);
                            builder.setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.back_arrow));
                            builder.addDefaultShareMenuItem();
                            CustomTabsIntent customTabsIntent = builder.build();
                            customTabsIntent.launchUrl(activity, uri);
                            activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                            break;
                        case "dialog":
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

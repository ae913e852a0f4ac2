/*
 * Bottom sheet that lists a product's reviews page by page, with an average rating summary and a
 * dialog for writing a new review. onCreateView binds the views, reads the Product_id, type and
 * product arguments, and starts the first loadReviews. The scroll listener calls loadReviews again
 * near the end of the list, but only while the loading and endReached flags allow it. Each result
 * updates page, endReached, the shared reviews list and a single adapter, whose footer view shows
 * either paging progress or the end text. A successful review write resets page, list and adapter,
 * then reloads from page one.
 */
package garlania.android.app.orders;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;

import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.common.Utility;
import ecommerce.plobalapps.shopify.tasks.reviews.ReviewListTask;
import ecommerce.plobalapps.shopify.tasks.reviews.ReviewWriteTask;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import privaza.android.baselib.callbacks.LogoutCallback;
import privaza.android.baselib.customView.DotProgressBar;
import privaza.android.baselib.customView.PALinearLayoutManager;
import privaza.android.baselib.model.ProductModel;
import privaza.android.baselib.model.integrations.DataPassingModel;
import privaza.android.baselib.model.integrations.ReviewWriteModel;
import privaza.android.baselib.model.integrations.ReviewlistModel;
import privaza.android.baselib.utils.AnalyticsTracker;

import garlania.android.app.R;
import garlania.android.app.adapters.ProductReviewAdapter;

/**
 * Bottom sheet that presents product reviews
 *
 */
public class ReviewFragment extends BaseBottomSheetFragment {
    protected AnalyticsTracker utility;
    private RecyclerView reviewList;
    LayoutInflater inflater;
    private ProductModel product;
    private View rootView;
    private TextView errorTitle;
    private TextView errorDescription;
    private Button errorRetryButton;
    private View noMoreDivider;
    private RatingBar ratingBar;
    private ProductReviewAdapter reviewAdapter;
    private TextView reviewCountText;
    private String productId;
    private RelativeLayout errorScreenLayout;
    /**
     * Set in onCreateView and used for every view, dialog and task in this class; the base class's
     * onCreate fills its own field of the same name separately.
     */
    private FragmentActivity activity;
    /**
     * loading is set before each request and cleared on a result or an error, so scroll events
     * cannot start a second request at the same time; endReached comes from the server result and
     * stops further page loads.
     */
    private boolean loading, endReached;
    /**
     * Page sent with the next request. It starts at 1 and is then replaced by the page number each
     * result carries, so the result decides which page is fetched next.
     */
    private int page = 1;
    private String type;
    private DotProgressBar progressBar;
    private ConstraintLayout innerLayout;
    private DotProgressBar footerProgressBar;
    private TextView footerEndsText;
    private PALinearLayoutManager layoutManager;
    /**
     * Backing list handed to the adapter. After the first result it is that result's own list
     * object, and the scroll listener compares its size with the last visible position.
     */
    private List<ReviewlistModel> reviews = new ArrayList<>();
    /**
     * Footer row given to the adapter; it holds the paging progress bar, the end-of-list text and
     * the divider.
     */
    private View footerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_review, container, false);
        activity = getActivity();
        utility = AnalyticsTracker.getInstance(activity);

        getDialog().getWindow().setWindowAnimations(R.style.bottom_dialog_animation);
        // Opens the sheet half expanded. The sheet view is looked up by the Material
        // design_bottom_sheet id once the dialog is shown.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                View bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
            }
        });

        ratingBar = (RatingBar) rootView.findViewById(R.id.product_review_rt_review);
        TextView writeReviewButton = (TextView) rootView.findViewById(R.id.product_review_tv_write_review);
        reviewCountText = (TextView) rootView.findViewById(R.id.product_review_textView_reviewcount);
        reviewList = (RecyclerView) rootView.findViewById(R.id.vertical_scroll_review_recyclerView);
        progressBar = (DotProgressBar) rootView.findViewById(R.id.review_progressBar);
        innerLayout = (ConstraintLayout) rootView.findViewById(R.id.review_inner_layout);

        // Writing a review needs a connection; when offline, only a toast is shown and no dialog
        // opens.
        writeReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (connectionHelper.isConnected()) {
                    showWriteReviewDialog(type);
                } else {
                    showToast(activity.getResources().getString(R.string.check_internet));
                }
            }
        });


        reviewList = (RecyclerView) rootView.findViewById(R.id.vertical_scroll_review_recyclerView);
        progressBar = (DotProgressBar) rootView.findViewById(R.id.review_progressBar);
        errorScreenLayout = (RelativeLayout) rootView.findViewById(R.id.error_screen_view);
        errorScreenLayout = (RelativeLayout) rootView.findViewById(R.id.error_screen_view);
        errorTitle = (TextView) rootView.findViewById(R.id.error_screen_title);
        errorDescription = (TextView) rootView.findViewById(R.id.error_screen_description);
        errorRetryButton = (Button) rootView.findViewById(R.id.error_screen_retry_btn);
        reviewList.setHasFixedSize(true);
        layoutManager = new PALinearLayoutManager(activity);
        reviewList.setLayoutManager(layoutManager);
        // Inflated against the list so it gets matching layout params, but not attached to it; the
        // adapter places it as the footer.
        footerView = this.inflater.inflate(R.layout.home_page_footer, reviewList, false);
        footerProgressBar = footerView.findViewById(R.id.home_screen_collections_popular_product_progress);
        footerEndsText = footerView.findViewById(R.id.home_screen_collections_popular_product_ends_textview);
        noMoreDivider = footerView.findViewById(R.id.no_more_product_divider);
        noMoreDivider.setVisibility(View.GONE);

        // Without arguments, productId, type and product all stay null, and the retry button gets
        // no click listener.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("Product_id")) {
                productId = bundle.getString("Product_id");
            }

            if (bundle.containsKey("type")) {
                type = bundle.getString("type");
            }
            if (bundle.containsKey("product")) {
                product = bundle.getParcelable("product");
            }

            // Retry hides the error screen and reloads with the current type; when still offline
            // it shows the error screen again straight away.
            errorRetryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    errorScreenLayout.setVisibility(View.GONE);
                    if (connectionHelper.isConnected()) {
                        loadReviews(type);
                    } else {
                        errorScreenLayout.setVisibility(View.VISIBLE);
                    }
                    view.startAnimation(fadeAnimation);
                }
            });
        }

        // Infinite scroll driven by the number of loaded reviews; the footer row is not counted in
        // that total.
        reviewList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = reviews.size();
                // Loads the next page once the last visible row is within three of the end. For
                // example, with 10 reviews, reaching row index 7 triggers a load because 7 + 3 >=
                // 10. When offline, a toast is shown on each scroll event inside that range.
                if ((lastVisiblePosition + 3) >= totalItemCount) {

                    if (connectionHelper.isConnected()) {
                        if (!loading && !endReached) {
                            loadReviews(type);
                        }
                    } else {
                        showToast(getString(R.string.check_internet));
                    }

                }
            }
        });

        // First page load, made as soon as the view is built, using the type read from the
        // arguments.
        loadReviews(type);
        utility.trackScreen(getString(R.string.reviews), getActivity());
        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    /**
     * Function for loading the next page of product reviews.
     *
     * @param type review type passed to the review request
     */
    public void loadReviews(String type) {

        // Shows the footer spinner and sets loading before the request, so the scroll listener
        // waits until this page's result or error arrives.
        footerProgressBar.setVisibility(View.VISIBLE);
        loading = true;
        // Requests 10 reviews of the current page. The work runs on an io thread and the result is
        // delivered on the main thread, where the views are changed.
        new ReviewListTask(productId, page, 10, activity, type)
                .getObservable().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {
                        onReviewsLoaded((DataPassingModel) o);
                    }

                    public void onReviewsLoaded(DataPassingModel dataPassingModel) {
                        try {
                            // A result can arrive after the sheet has closed; views and getString
                            // cannot be used then, so the result is dropped and loading stays set.
                            if (!isAdded()) {
                                return;
                            }

                            loading = false;
                            footerProgressBar.setVisibility(View.GONE);
                            reviewList.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            // The next request uses the page number returned here rather than a
                            // local increment.
                            page = dataPassingModel.getPagebumber();
                            endReached = dataPassingModel.getIs_end();
                            // A result flagged as the end adds none of its reviews to the list;
                            // only the footer's end text is shown.
                            if (!endReached) {
                                if (reviewAdapter != null) {
                                    reviews.addAll(dataPassingModel.getReviewlistModels());
                                } else {
                                    // The first page's list itself becomes the backing list, and
                                    // later pages are appended to it (even when it came empty).
                                    reviews = dataPassingModel.getReviewlistModels();
                                }
                                // The adapter is created once, around the reviews list and the
                                // footer; later pages only notify it because they are appended to
                                // that same list.
                                if (reviewAdapter == null) {
                                    reviewAdapter = new ProductReviewAdapter(footerView, activity, reviews, 1, false);
                                    reviewList.setAdapter(reviewAdapter);
                                } else {
                                    reviewAdapter.notifyDataSetChanged();
                                }

                            } else {
                                footerEndsText.setVisibility(View.VISIBLE);
                                footerEndsText.setText(getString(R.string.no_more_review));
                            }
                            // The summary is refreshed from every result, including the end
                            // result.
                            showReviewSummary(dataPassingModel);
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (!isAdded()) {
                            return;
                        }
                        // Clearing loading lets a later scroll try again. The error screen
                        // replaces the list only when the device is offline; for other errors the
                        // list stays as it was.
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                        if (!connectionHelper.isConnected()) {
                            reviewList.setVisibility(View.GONE);
                            errorScreenLayout.setVisibility(View.VISIBLE);
                            errorDescription.setText(getString(R.string.check_internet));

                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Fills the rating bar and review count only when the result has at least one review. An empty
     * result leaves both as they were.
     */
    private void showReviewSummary(DataPassingModel dataPassingModel) {
        try {
            if (dataPassingModel.getReviewlistModels().size() > 0) {
                ratingBar.setVisibility(View.VISIBLE);
                ratingBar.setRating((dataPassingModel.getAvgreview()));
                int reviewscore = dataPassingModel.getAvgreview();
                // The bar's progress drawable is layered: layers 0 and 1 are tinted grey, and
                // layer 2 holds the filled stars, which are coloured by the average below.
                LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
                stars.getDrawable(1).setColorFilter(getResources().getColor(
                        R.color.text_light_gray_color), PorterDuff.Mode.SRC_ATOP);
                stars.getDrawable(0).setColorFilter(getResources().getColor(
                        R.color.text_light_gray_color), PorterDuff.Mode.SRC_ATOP);
                tintDrawable(stars.getDrawable(0), ContextCompat.getColor(activity, R.color.text_light_gray_color));
                // The filled-star colour follows the integer average: below 2 red, 2 and 3 yellow, 4
                // or more green (the bands of the review rows).
                if (reviewscore < 2) {
                    stars.getDrawable(2).setColorFilter(getResources().getColor(
                            R.color.red_circle), PorterDuff.Mode.SRC_ATOP);
                } else if (reviewscore >= 2 && reviewscore <= 3) {
                    stars.getDrawable(2).setColorFilter(getResources().getColor(
                            R.color.yellow), PorterDuff.Mode.SRC_ATOP);
                } else if (reviewscore >= 4) {
                    stars.getDrawable(2).setColorFilter(getResources().getColor(
                            R.color.green_dark_color), PorterDuff.Mode.SRC_ATOP);
                }
                // Picks the singular word for exactly one review: 1 gives "1 review" and 5 gives
                // "5 reviews".
                if (dataPassingModel.getTotalreview() == 1) {
                    reviewCountText.setText(dataPassingModel.getTotalreview() + " review");
                } else {
                    reviewCountText.setText(dataPassingModel.getTotalreview() + " reviews");
                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * On Lollipop and later the tint goes through DrawableCompat; on older versions a colour
     * filter in SRC_IN mode gives the same solid colour.
     */
    private void tintDrawable(Drawable wrappedDrawable, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DrawableCompat.setTint(wrappedDrawable, color);
        } else {
            wrappedDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Function to show the write Review Dialog
     */
    private void showWriteReviewDialog(final String reviewType) {

        // Builds the write-review dialog. Its submit button checks the fields, sends a
        // ReviewWriteTask, and on success reloads the review list.
        final Dialog dialog = new Dialog(activity);
        final Utility utilityHelper = Utility.getInstance(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rating);
        dialog.setTitle(getString(R.string.writeareview));
        dialog.setCancelable(true);
        final RatingBar dialog_ratingbar = (RatingBar) dialog.findViewById(R.id.dialog_ratingbar);
        final EditText titleEditText = (EditText) dialog.findViewById(R.id.editText_title);
        final EditText emailEditText = (EditText) dialog.findViewById(R.id.product_editText_email);
        final EditText displayNameEditText = (EditText) dialog.findViewById(R.id.editText_display_name);
        final DotProgressBar progressBar = (DotProgressBar) dialog.findViewById(R.id.review_progressBar);
        final EditText reviewEditText = (EditText) dialog.findViewById(R.id.editText_review);
        TextInputLayout emailInputLayout = (TextInputLayout) dialog.findViewById(R.id.inputLayout_email);
        TextInputLayout nameInputLayout = (TextInputLayout) dialog.findViewById(R.id.inputLayout_display_name);
        dialog_ratingbar.setRating(0);


        final TextView rating_dialog_button = (TextView) dialog.findViewById(R.id.rating_dialog_button);
        // A logged-in customer does not type an email or name; both are taken from the customer
        // record when the review is submitted.
        if (utilityHelper.IsUserLoggedIn() == true && SDKUtility.getCustomer() != null) {
            emailInputLayout.setVisibility(View.GONE);
            nameInputLayout.setVisibility(View.GONE);
        }
        rating_dialog_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: name, email, rating, title, review text. Only the
                // first failing check's message is shown, as a toast.
                boolean proceed = true;
                String msg = "";
                final ReviewWriteModel reviewWriteModel = new ReviewWriteModel();
                if (utilityHelper.IsUserLoggedIn() == true && SDKUtility.getCustomer() != null) {
                    reviewWriteModel.setEmail(SDKUtility.getCustomer().email);
                    final String displayName = SDKUtility.getCustomer().firstName + " " + SDKUtility.getCustomer().lastName;
                    reviewWriteModel.setDisplay_name(displayName);
                } else {
                    String reviewer_email = emailEditText.getText().toString();
                    String reviewer_name = displayNameEditText.getText().toString();

                    if (TextUtils.isEmpty(reviewer_name)) {
                        proceed = false;
                        msg = getString(R.string.please_enter_valid_name);
                    } else if (!TextUtils.isEmpty(reviewer_name) && !utility.isValidEmail(reviewer_email)) {
                        proceed = false;
                        msg = getString(R.string.please_enter_valid_email);
                    }
                    reviewWriteModel.setEmail(emailEditText.getText().toString());
                    reviewWriteModel.setDisplay_name(displayNameEditText.getText().toString());
                }

                if (proceed) {
                    // The rating must be above zero; the dialog opens with it set to 0, so the
                    // user has to choose one.
                    if (dialog_ratingbar.getProgress() > 0) {
                        if (!TextUtils.isEmpty(titleEditText.getText().toString())) {
                            if (!TextUtils.isEmpty(reviewEditText.getText().toString())) {

                            } else {
                                proceed = false;
                                msg = getString(R.string.enter_review);
                            }
                        } else {
                            proceed = false;
                            msg = getString(R.string.enter_title);
                        }
                    } else {
                        proceed = false;
                        msg = getString(R.string.rate_product);
                    }
                }

                if (proceed) {
                    // Disabling the button while the request runs prevents the same review from
                    // being sent twice.
                    rating_dialog_button.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    reviewWriteModel.setAppkey("");
                    reviewWriteModel.setDomain("");
                    reviewWriteModel.setSku(product.getProduct_id());
                    reviewWriteModel.setProduct_title(product.getTitle());
                    reviewWriteModel.setProduct_description(product.getDescription());
                    reviewWriteModel.setProduct_url(product.getProductURL());
                    // Only the first product image is sent, and only when the product has images.
                    if (product.getImageInfoList() != null && product.getImageInfoList().size() > 0) {
                        reviewWriteModel.setProduct_image_url(product.getImageInfoList().get(0).getOriginalSrc());
                    }
                    reviewWriteModel.setReview_content(reviewEditText.getText().toString());
                    reviewWriteModel.setReview_title(titleEditText.getText().toString());
                    // The score sent is the rating bar's integer progress; the same value is later
                    // reported to analytics.
                    reviewWriteModel.setReview_score(dialog_ratingbar.getProgress());

                    // The write task runs on an io thread and reports back on the main thread,
                    // where the dialog and list are changed.
                    new ReviewWriteTask(reviewWriteModel, activity, reviewType).getObservable()
                            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                            .subscribe(new Observer<Object>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                }

                                @Override
                                public void onNext(Object o) {
                                    // A false result changes nothing here; onComplete still closes
                                    // the dialog if the observable completes.
                                    onReviewResult((Boolean) o);
                                }

                                public void onReviewResult(Boolean addReviewSuccess) {
                                    // the sheet may be closed before the answer comes; its views and getString are gone then
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (addReviewSuccess) {
                                        // Reloads from page one, so the new review shows at the top (the first page
                                        // brings a new list, so a new adapter; the list lets go of the old one
                                        // first, so the footer view is free for the new one).
                                        page = 1;
                                        endReached = false;
                                        reviews.clear();
                                        reviewAdapter = null;
                                        reviewList.setAdapter(null);
                                        loadReviews(reviewType);
                                        // The success alert has no Cancel button and no callback;
                                        // it is shown while the list reloads.
                                        showAlertDialog(getString(R.string.review_success_message), false, null);
                                        progressBar.setVisibility(View.GONE);
                                        dialog.dismiss();
                                        // analytics: called when review is submitted successfully
                                        LinkedHashMap<String, Object> valueMap = new LinkedHashMap<>();
                                        valueMap.put("Type", reviewType);
                                        valueMap.put("Product Id", product.getProduct_id());
                                        valueMap.put("Product Title", product.getTitle());
                                        valueMap.put("Rating", reviewWriteModel.getReview_score());
                                        // The analytics event records the review type, the product
                                        // id and title, and the score that was sent.
                                        utility.trackEvent("Review Added", valueMap);
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // On error the dialog closes with no message, and the typed
                                    // review is lost.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    dialog.dismiss();
                                }

                                @Override
                                public void onComplete() {
                                    // Closes the dialog and hides its spinner after the task
                                    // finishes, but only while the sheet is still added.
                                    if (isAdded()) {
                                        dialog.dismiss();
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            });
                } else {
                    showToast(msg);
                }
            }
        });
        dialog.show();
    }

    /**
     * Alert with an HTML message. It can be dismissed by back or outside touch only when
     * showCancel adds a Cancel button; OK runs the callback's onConfirm, if a callback was given,
     * before dismissing.
     */
    protected void showAlertDialog(String message, boolean showCancel, final LogoutCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(Html.fromHtml(message));
        builder.setCancelable(false);
        builder.setPositiveButton(this.getString(R.string.Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) callback.onConfirm();
                dialog.dismiss();
            }
        });
        if (showCancel) {
            builder.setCancelable(true);
            builder.setNegativeButton(getResources().getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}

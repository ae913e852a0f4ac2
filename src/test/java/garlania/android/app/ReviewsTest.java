/*
 * Drives the review bottom sheet, ReviewFragment, inside a MainMenuContainerActivity that is built
 * from the intent the splash screen starts, and checks the review count, paging, the star colour,
 * the write-a-review dialog and what happens when the sheet is torn down. showReviews builds the
 * arguments the sheet reads and shows it on the container's fragment manager, and text, firstTitle
 * and write read or fill its views. Each action that sets off work is followed by Host.idle()
 * before any result is read. Teardown resets RxJava's global plugins, so an error handler
 * installed by one test does not carry over into the next.
 */
package garlania.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import garlania.android.app.activities.ProductDetailsActivity;
import garlania.android.app.activities.SplashActivity;
import garlania.android.app.adapters.ProductReviewAdapter;
import garlania.android.app.orders.ReviewFragment;
import io.reactivex.plugins.RxJavaPlugins;
import privaza.android.baselib.model.ProductModel;
import privaza.android.baselib.model.integrations.ReviewlistModel;
import privaza.android.baselib.utils.AppConfig;

/** J13: a product's reviews in the bottom sheet the product page opens, against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsTest {
    /**
     * Used only to resolve string and colour resources in assertions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that teardown can take the same container through its lifecycle.
     */
    private ActivityController<MainMenuContainerActivity> controller;

    @Before
    public void start() {
        // Runs before any activity is built, so the splash and container activities created next
        // start after it.
        Host.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Built from the intent the splash started, so the container opens the way it does at app
        // start rather than on a hand-made intent.
        controller = Robolectric.buildActivity(MainMenuContainerActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    @After
    public void stop() {
        // Pause, stop and destroy in that order, the order the real lifecycle uses, so the
        // container's and the sheet's teardown callbacks run as on a device.
        controller.pause().stop().destroy();
        // Removes any handler installed with RxJavaPlugins.setErrorHandler, as the teardown-crash
        // test does, so it never outlives its own test.
        RxJavaPlugins.reset();
    }

    /** The sheet as the product page shows it: the product, its id and the review provider. */
    private ReviewFragment showReviews(String productId, String title) {
        ProductModel product = new ProductModel();
        product.setProduct_id(productId);
        product.setTitle(title);
        Bundle args = new Bundle();
        // The id is passed twice, once as a string under "Product_id" and once inside the
        // parcelable product; the keys are case-sensitive.
        args.putString("Product_id", productId);
        args.putString("type", "reviews");
        args.putParcelable("product", product);
        ReviewFragment sheet = new ReviewFragment();
        sheet.setArguments(args);
        // Shown under the tag "reviews", the same tag the product-page test uses to find the sheet
        // the product page opens, so both paths reach the sheet the same way.
        sheet.show(controller.get().getSupportFragmentManager(), "reviews");
        // Idling here means the sheet's view exists and its first page of reviews is bound before
        // any caller reads from it.
        Host.idle();
        return sheet;
    }

    private static String text(ReviewFragment sheet, int id) {
        // Works for any TextView in the sheet, and returns its text as a plain String so it can be
        // compared with equals.
        return ((TextView) sheet.getView().findViewById(id)).getText().toString();
    }

    private static String firstTitle(RecyclerView list) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
        // position 0 is scrolled into view and laid out by idling before its holder is read.
        list.scrollToPosition(0);
        Host.idle();
        return ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.review_title)).getText().toString();
    }

    private static Dialog write(ReviewFragment sheet, String title) {
        sheet.getView().findViewById(R.id.product_review_tv_write_review).performClick();
        // The latest dialog is the one this click just opened; every field except the title gets
        // the same values on each call, so tests vary only the title.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.dialog_ratingbar)).setRating(4);
        ((EditText) dialog.findViewById(R.id.editText_display_name)).setText("Ada");
        ((EditText) dialog.findViewById(R.id.product_editText_email)).setText("ada@example.com");
        ((EditText) dialog.findViewById(R.id.editText_title)).setText(title);
        ((EditText) dialog.findViewById(R.id.editText_review)).setText("Soft, and it keeps its shape.");
        // The dialog is returned so that a caller can check it is still showing after a refused
        // submit and then correct it and submit again.
        dialog.findViewById(R.id.rating_dialog_button).performClick();
        Host.idle();
        return dialog;
    }

    @Test
    public void listsPagesAndAGoodReviewComesOutOnTop() {
        ReviewFragment sheet = showReviews("7001", "Linen Shirt");
        RecyclerView list = sheet.getView().findViewById(R.id.vertical_scroll_review_recyclerView);
        // The back end has 12 reviews averaging 4 stars, and the first page shows 10 rows, so the
        // adapter counts 10 + 1 for the footer.
        assertEquals("12 reviews", text(sheet, R.id.product_review_textView_reviewcount));
        assertEquals(4f, ((RatingBar) sheet.getView().findViewById(R.id.product_review_rt_review)).getRating(), 0);
        assertEquals(10 + 1, list.getAdapter().getItemCount()); // and the footer

        // Position 10 is the footer, just past the ten rows; bringing it into view loads the next
        // page, which gives 12 rows plus the footer, or 13.
        list.scrollToPosition(10);
        Host.idle();
        assertEquals(12 + 1, list.getAdapter().getItemCount());

        // An empty title is refused with the enter_title toast, and the dialog stays open with the
        // entered values still in it.
        Dialog refused = write(sheet, "");
        assertEquals(app.getString(R.string.enter_title), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isShowing());

        ((EditText) refused.findViewById(R.id.editText_title)).setText("Keeps its shape");
        refused.findViewById(R.id.rating_dialog_button).performClick();
        Host.idle();
        // Posting the corrected review raises the count from 12 to 13 and reloads the list from
        // its first page, so it holds 10 + 1 items again with the new review first.
        assertEquals("13 reviews", text(sheet, R.id.product_review_textView_reviewcount));
        // The list is looked up again rather than reused, so the check reads whatever RecyclerView
        // the sheet shows after the reload.
        list = sheet.getView().findViewById(R.id.vertical_scroll_review_recyclerView);
        assertEquals(10 + 1, list.getAdapter().getItemCount());
        assertEquals("Keeps its shape", firstTitle(list));
    }

    @Test
    public void theProductPageOpensItsReviewsAndTakesReviewAfterReview() {
        ProductModel mug = new ProductModel();
        mug.setProduct_id("7003");
        // The product page gets the product under the extra "TAG", with only its id set.
        ProductDetailsActivity page = Robolectric.buildActivity(ProductDetailsActivity.class,
                new Intent(app, ProductDetailsActivity.class).putExtra("TAG", mug)).setup().get();
        Host.idle();
        page.findViewById(R.id.product_reviews).performClick();
        Host.idle();
        ReviewFragment sheet = (ReviewFragment) page.getSupportFragmentManager().findFragmentByTag("reviews");
        // Two reviews in a row through the same sheet; each write opens a fresh dialog from the
        // sheet's button.
        write(sheet, "Holds a lot");
        write(sheet, "Keeps tea hot");
        assertEquals("2 reviews", text(sheet, R.id.product_review_textView_reviewcount));
        // Both reviews are listed at once: 2 rows plus the footer.
        assertEquals(2 + 1, ((RecyclerView) sheet.getView().findViewById(R.id.vertical_scroll_review_recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void anAverageOfTwoIsShownInTheMiddleBand() {
        ReviewFragment sheet = showReviews("7002", "Wool Scarf");
        RatingBar stars = sheet.getView().findViewById(R.id.product_review_rt_review);
        assertEquals("2 reviews", text(sheet, R.id.product_review_textView_reviewcount));
        // The product with 2 reviews has an average of 2.
        int yellow = app.getColor(R.color.yellow);
        // PorterDuffColorFilter is compared with equals, so both the colour and the SRC_ATOP mode
        // must match the filter set on layer 2 of the bar's progress drawable.
        assertEquals(new PorterDuffColorFilter(yellow, PorterDuff.Mode.SRC_ATOP),
                ((LayerDrawable) stars.getProgressDrawable()).getDrawable(2).getColorFilter());
    }

    @Test
    public void aReviewAnsweredAfterTheSheetIsClosedCrashesNothing() {
        List<Throwable> unhandled = new ArrayList<>(); // what would crash the app
        // Errors that RxJava cannot deliver anywhere go into this list instead of being thrown, so
        // the empty list asserted at the end means none happened.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        ReviewFragment sheet = showReviews("7004", "Canvas Tote");
        sheet.getView().findViewById(R.id.product_review_tv_write_review).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.dialog_ratingbar)).setRating(5);
        ((EditText) dialog.findViewById(R.id.editText_display_name)).setText("Ada");
        ((EditText) dialog.findViewById(R.id.product_editText_email)).setText("ada@example.com");
        ((EditText) dialog.findViewById(R.id.editText_title)).setText("Roomy");
        ((EditText) dialog.findViewById(R.id.editText_review)).setText("Takes a laptop and lunch.");
        dialog.findViewById(R.id.rating_dialog_button).performClick(); // posted; the answer waits on the main thread
        sheet.dismiss(); // the sheet is closed before the answer
        // Completes the dismissal before idling, so the pending answer arrives only after the
        // sheet and its view are gone.
        controller.get().getSupportFragmentManager().executePendingTransactions();
        Host.idle();
        // List.of() equals any empty list, so this holds exactly when no error was reported.
        assertEquals(List.of(), unhandled);
    }

    @Test
    public void aReviewWithoutADisplayNameIsListedWithoutAnInitial() {
        ReviewlistModel review = new ReviewlistModel();
        // An empty display name is the case under test; the other fields are filled so the row can
        // still bind.
        review.display_name = "";
        review.created_at = "2026-01-02T10:00:00";
        review.score = 5;
        review.title = "Fine";
        review.content = "Fits well.";
        RecyclerView list = new RecyclerView(controller.get());
        list.setLayoutManager(new LinearLayoutManager(controller.get()));
        View footer = LayoutInflater.from(controller.get()).inflate(R.layout.home_page_footer, list, false);
        // The adapter is built on its own, with a footer view inflated against the list but not
        // attached to it, so neither the sheet nor the back end is involved.
        ProductReviewAdapter adapter = new ProductReviewAdapter(footer, controller.get(), List.of(review), 1, false);
        // Creates and binds the holder for position 0 by hand, the way RecyclerView would, without
        // needing a layout pass.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        // The initial is left empty while the title is still bound, so a nameless review binds the
        // rest of its row as usual.
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.review_initial)).getText().toString());
        assertEquals("Fine", ((TextView) row.itemView.findViewById(R.id.review_title)).getText().toString());
    }
}

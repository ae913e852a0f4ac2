/*
 * Shows product reviews in a RecyclerView, followed by footer rows built from a supplied view.
 * getItemCount and isFooterPosition together decide the layout: review rows fill positions 0 to
 * reviews.size - 1 and the footer sits right after them, so three reviews and footerCount 1 give a
 * count of 4 with position 3 as the footer. onCreateViewHolder picks a holder from
 * getItemViewType, and onBindViewHolder attaches vote click listeners before handing the matching
 * review to ReviewViewHolder.bindReview. bindReview fills the texts, reformats the date and
 * colours the stars by score. The transparent-background choice is passed from the adapter into
 * each review holder when it is created.
 */
package garlania.android.app.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import privaza.android.baselib.model.integrations.ReviewlistModel
import garlania.android.app.AppIds.LoadingIds
import garlania.android.app.R

/**
 * footerCount is added on top of the review count, and footerView is the one view handed to every
 * footer holder.
 */
class ProductReviewAdapter(
    private val footerView: View,
    private val context: Context,
    private val reviews: List<ReviewlistModel>,
    private val footerCount: Int,
    private val transparentBackground: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val ITEM = 1
    private val FOOTER = 2
    /**
     * Copied from the constructor argument and passed into every ReviewViewHolder made in
     * onCreateViewHolder.
     */
    private var transparentBackgroundFlag = transparentBackground

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // The footer holder wraps the supplied footerView as it is, so nothing is inflated for
            // it.
            FOOTER -> FooterViewHolder(this.footerView)
            // Inflated without attaching to parent, since RecyclerView attaches the row itself;
            // any view type other than FOOTER also gets a review row.
            ITEM -> ReviewViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.product_review_item, parent, false), transparentBackgroundFlag)
            else ->  ReviewViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.product_review_item, parent, false), transparentBackgroundFlag)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            FOOTER -> {}// footer needs no binding
            ITEM -> {
                (holder as ReviewViewHolder).voteUpImage.setOnClickListener(){
                    onVoteUpClick(it)
                }
                holder.voteDownImage.setOnClickListener(){
                    onVoteDownClick(it)
                }
                // position indexes reviews directly, which works because review rows come before
                // the footer position.
                holder.bindReview(reviews[position], position,context)
            }
        }

    }

    private fun onVoteUpClick(v: View){

    }
    private fun onVoteDownClick(v: View){

    }
    override fun getItemCount(): Int {
        // With an empty list only the footer rows are counted, so no reviews and footerCount 1
        // gives a count of 1.
        return if (reviews.size > 0) {
            reviews.size + footerCount
        } else {
            footerCount
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (isFooterPosition(position)) {
            FOOTER
        } else {
            ITEM
        }
    }

    /**
     * The footer index is reviews.size, or 0 when there are no reviews; with two reviews, position
     * 2 is the footer.
     */
    fun isFooterPosition(position: Int): Boolean {
        return if (reviews.size > 0) {
            position == reviews.size
        } else {
            position == 0
        }
    }
    class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The vote images and the container are looked up once per holder, while the other views are
     * found again on every bind.
     */
    class ReviewViewHolder(itemView: View,private val transparentBackground: Boolean) : RecyclerView.ViewHolder(itemView) {
        val voteUpImage = itemView.findViewById<ImageView>(LoadingIds.voteUpImage)
        val voteDownImage = itemView.findViewById<ImageView>(LoadingIds.voteDownImage)
        private val container = itemView.findViewById<ConstraintLayout>(LoadingIds.reviewContainer)

        fun bindReview(reviewinfo: ReviewlistModel, i: Int, context: Context) {
            // Takes the first character of display_name; an empty name gives an empty initial.
            val firstChar = reviewinfo.display_name.take(1).capitalize()
            itemView.findViewById<TextView>(LoadingIds.initialText).text = firstChar.capitalize()
            itemView.findViewById<TextView>(LoadingIds.nameText).text = reviewinfo.display_name
            val dateString = reviewinfo.created_at
            // The input pattern has no time zone, so the timestamp is read in the device's default
            // zone, and parse throws ParseException if created_at does not begin with this
            // pattern.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            // Keeps the day, month and two-digit year and drops the time.
            val outputFormat = SimpleDateFormat("dd/MM/yy")
            val date = inputFormat.parse(dateString)
            val outputDateString = outputFormat.format(date)
            itemView.findViewById<TextView>(LoadingIds.dateText).text =outputDateString
            // score must be non-null at this point, because !! throws NullPointerException
            // otherwise.
            val rating = reviewinfo.score!!.toFloat()
            itemView.findViewById<RatingBar>(LoadingIds.ratingBar).rating = rating
            // Html.fromHtml turns markup in the title and content into styled text instead of
            // showing the tags literally.
            itemView.findViewById<TextView>(LoadingIds.titleText).text = Html.fromHtml(reviewinfo.title)
            itemView.findViewById<TextView>(LoadingIds.contentText).text = Html.fromHtml(reviewinfo.content)
            itemView.findViewById<TextView>(LoadingIds.votesDownText).text = (reviewinfo.votes_down.toString())
            itemView.findViewById<TextView>(LoadingIds.votesUpText).text =reviewinfo.votes_up.toString()
            // Picks the filled-star colour from the score: below 2 is red, 2 to 3 is yellow and 4
            // to 5 is green, with layers 0 and 1 tinted light gray in each case. Any other score
            // applies no tint on this bind.
            reviewinfo.score?.let {
                if (it < 2) {
                    val stars = itemView.findViewById<RatingBar>(LoadingIds.ratingBar).progressDrawable
                    // The cast requires the RatingBar's progress drawable to be a LayerDrawable
                    // with at least three layers, otherwise it throws.
                    val reviewStars = stars as LayerDrawable
                    tintDrawable(
                        reviewStars.getDrawable(2),
                        ContextCompat.getColor(context, R.color.red_circle)
                    ) // Filled stars
                    tintDrawable(
                        reviewStars.getDrawable(1),
                        ContextCompat.getColor(context, R.color.text_light_gray_color)
                    )
                    tintDrawable(
                        reviewStars.getDrawable(0),
                        ContextCompat.getColor(context, R.color.text_light_gray_color)
                    )
                } else if (it in 2..3) {
                    val stars = itemView.findViewById<RatingBar>(LoadingIds.ratingBar).progressDrawable
                    val reviewStars = stars as LayerDrawable
                    tintDrawable(
                        reviewStars.getDrawable(2),
                        ContextCompat.getColor(context, R.color.yellow)
                    ) // Filled stars
                    tintDrawable(
                        reviewStars.getDrawable(1),
                        ContextCompat.getColor(context, R.color.text_light_gray_color)
                    )
                    tintDrawable(
                        reviewStars.getDrawable(0),
                        ContextCompat.getColor(context, R.color.text_light_gray_color)
                    )
                } else if (it in 4..5) {
                    val stars = itemView.findViewById<RatingBar>(LoadingIds.ratingBar).progressDrawable
                    val reviewStars = stars as LayerDrawable
                    tintDrawable(
                        reviewStars.getDrawable(2),
                        ContextCompat.getColor(context, R.color.green_dark_color)
                    ) // Filled stars
                    tintDrawable(
                        reviewStars.getDrawable(1),
                        ContextCompat.getColor(context, R.color.text_light_gray_color)
                    )
                    tintDrawable(
                        reviewStars.getDrawable(0),
                        ContextCompat.getColor(context, R.color.text_light_gray_color)
                    )
                }
            }
            // The background is only set when the flag is true; otherwise the container keeps
            // whatever background the layout gives it.
            if (transparentBackground) {
                container.setBackgroundColor(context.resources.getColor(R.color.pdp_background_color_transparent))
            }
        }

        /**
         * From Lollipop on, DrawableCompat.setTint applies the colour. Older versions use an
         * SRC_IN colour filter, which replaces the drawable's colour while keeping its alpha.
         */
        fun tintDrawable(drawable: Drawable, color: Int) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DrawableCompat.setTint(drawable, color)
            } else {
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            }
        }
    }
}

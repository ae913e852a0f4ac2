/*
 * puts the first fetched product's title into the given text view and makes it visible, the view
 * having been hidden while the title loaded.
 */
package garlania.android.app.activities

import android.view.View
import android.widget.TextView
import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.model.ProductModel

class ProductTitleCallback : TaskCallback {

    private var textView:TextView? = null

    constructor(textView:TextView){
        this.textView = textView
    }
    override fun onTaskCompleted(response: Any) {
        val productList = response as ArrayList<ProductModel>
        // an empty result or a failed task leaves the view as it was.
        if (productList.size > 0) {
            textView!!.setText(productList.get(0).getTitle())
            textView!!.visibility = View.VISIBLE
        }
    }

    override fun onTaskFailed(response: Any) {

    }

}

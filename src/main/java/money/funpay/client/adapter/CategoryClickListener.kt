/*
 * Opens DetailsCategoryActivity with the bound Category passed under the "category" extra, which
 * putExtra accepts only because Category is Serializable or Parcelable.
 */
package money.funpay.client.adapter

import android.content.Context
import android.content.Intent
import android.view.View
import money.funpay.client.model.Category
import money.funpay.client.ui.activity.DetailsCategoryActivity

internal class CategoryClickListener(private val context: Context, private val category: Category) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        val intent = Intent(context, DetailsCategoryActivity::class.java)
        intent.putExtra("category", category)
        context.startActivity(intent)
    }

}

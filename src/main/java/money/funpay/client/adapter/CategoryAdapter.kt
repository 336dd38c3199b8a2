/*
 * A RecyclerView adapter that shows categories as rounded images with titles and opens a detail
 * screen on tap. updateCategories replaces the whole list and redraws every row. onBindViewHolder
 * hands each Category to the holder, which loads the image with Glide and attaches a
 * CategoryClickListener. Glide and the click listener both use the context passed to the
 * constructor.
 */
package money.funpay.client.adapter

import android.content.Context
import android.content.res.Resources
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import money.funpay.client.R
import money.funpay.client.model.Category

class CategoryAdapter(activity: Context) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {
    /**
     * Holds its own copy of the list, so later changes to the caller's list do not show until
     * updateCategories is called again.
     */
    private val categories = ArrayList<Category>()
    private val context = activity

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CategoryViewHolder {
        val view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_category, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]
        holder.bind(context, category)
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    fun updateCategories(viewModels: ArrayList<Category>) {
        categories.clear()
        categories.addAll(viewModels)
        notifyDataSetChanged()
    }

    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.imageCategory)
        private val titleView: TextView = itemView.findViewById(R.id.tvTitleCategory)
        private val containerView: RelativeLayout = itemView.findViewById(R.id.rlCategory)

        fun bind(context: Context, category: Category) {
            // The corner radius is 6 dp in pixels: at density 2.0 that is 12 px. CenterCrop runs
            // first, so the corners are cut from the cropped image.
            Glide.with(context).load(category.imageDrawable).apply(RequestOptions()
                .transforms(
                    CenterCrop(),
                    RoundedCorners((6 * Resources.getSystem().getDisplayMetrics().density).toInt())
                )
            ).into(imageView)
            titleView.setText(category.name)
            // A new listener is attached on each bind, so a recycled row opens the category it now
            // shows.
            containerView.setOnClickListener(CategoryClickListener(context, category))
        }
    }

}

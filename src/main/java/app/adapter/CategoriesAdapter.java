/*
 * Shows categories in a RecyclerView where getItemViewType sends each non-null entry to a round
 * tile and each null entry to a progress row. Every tile is a square sized once in the constructor
 * from PlaybackHelper.getColumnWidth(3, 20). The name filter builds its results from allCategories
 * and swaps the shown list in publishResults, so the constructor's list stays the search source
 * and an empty query brings it back. The progress row's bar sits in a static field so that
 * hideProgressBar can reach it without a holder.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.obmetra.santali.R;
import com.obmetra.utils.PlaybackHelper;

import app.model.Category;

import java.util.ArrayList;

/**
 * The category grid: CategoryAdapter's round tiles over Category instead of Artist. A null entry
 * is a loading row. categories is the list currently shown; allCategories is the list the filter
 * searches.
 */
public class CategoriesAdapter extends RecyclerView.Adapter {
    private ArrayList<Category> categories;
    private ArrayList<Category> allCategories;
    /**
     * Tile side in pixels, shared by the card, image and overlay of every tile.
     */
    private int itemWidth = 0;
    private CategoryFilter filter;

    public CategoriesAdapter(Context context, ArrayList<Category> categories) {
        this.categories = categories;
        // Both fields start as the same list object, so changes the caller makes to it show in
        // both until the filter publishes a separate list.
        this.allCategories = categories;
        PlaybackHelper helper = new PlaybackHelper(context);
        this.itemWidth = helper.getColumnWidth(3, 20);
    }

    public Category getCategory(int i) {
        return this.categories.get(i);
    }

    /**
     * True for a loading row.
     */
    public boolean isNullAt(int i) {
        return this.categories.get(i) == null;
    }

    /**
     * Hides the bar of the most recent loading row. CategoriesFragment calls this on every
     * scroll to the end after the last page, also when no loading row was ever made.
     */
    public void hideProgressBar() {
        if (CategoryLoadingHolder.progressBar != null) {
            CategoryLoadingHolder.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public long getItemId(int i) {
        // Positions serve as ids, so an id follows the position and not the category when the
        // filter changes the list.
        return i;
    }

    @Override
    public int getItemCount() {
        return this.categories.size();
    }

    @Override
    public int getItemViewType(int i) {
        // 1 means a tile and 0 a loading row; onCreateViewHolder relies on these two values.
        return this.categories.get(i) != null ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_cat, viewGroup, false);
            return new CategoryHolder(view);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_progressbar, viewGroup, false);
            return new CategoryLoadingHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (holder instanceof CategoryHolder) {
            CategoryHolder catholder = (CategoryHolder) holder;

            // The icon view is hidden on every bind.
            catholder.icon.setVisibility(View.GONE);
            catholder.overlay.setLayoutParams(new FrameLayout.LayoutParams(itemWidth, itemWidth));
            catholder.image.setLayoutParams(new FrameLayout.LayoutParams(itemWidth, itemWidth));
            catholder.card.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemWidth));
            // A radius of half the side turns the square card and image into a circle, e.g.
            // itemWidth 300 gives radius 150; integer division makes 301 also give 150.
            catholder.card.setRadius(itemWidth / 2);
            catholder.image.setCornerRadius(itemWidth / 2);
            catholder.name.setText(this.categories.get(i).getCategoryName());
            catholder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            RequestCreator request = Picasso.get().load(this.categories.get(i).getCategoryImageThumb());
            // Shown while Picasso loads the thumbnail.
            request.placeholder(R.drawable.placeholder_song);
            request.into(catholder.image);
        }
    }

    public Filter getCategoryFilter() {
        // Created once and then reused, so every caller shares the same filter.
        if (this.filter == null) {
            filter = new CategoryFilter();
        }
        return filter;
    }

    class CategoryHolder extends RecyclerView.ViewHolder {
        TextView name;
        RoundedImageView image;
        ImageView icon;
        CardView card;
        View overlay;

        CategoryHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_cat);
            image = view.findViewById(R.id.iv_cat);
            icon = view.findViewById(R.id.iv);
            card = view.findViewById(R.id.cv_cat);
            overlay = view.findViewById(R.id.view_cat);
        }
    }

    /**
     * As in AlbumAdapter the bar is static, so each new loading row overwrites it.
     */
    private static class CategoryLoadingHolder extends RecyclerView.ViewHolder {
        private static ProgressBar progressBar;

        private CategoryLoadingHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    private class CategoryFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Lower-case substring match on the category name; an empty query restores the full
            // list.
            String filterString = charSequence.toString().toLowerCase();
            FilterResults results = new FilterResults();
            if (filterString.length() > 0) {
                ArrayList<Category> filterList = new ArrayList<>();
                // Always scans allCategories, not the list currently shown, so narrowing "ro" to
                // "rock" searches the full list again.
                for (int i = 0, l = allCategories.size(); i < l; i++) {
                    if (allCategories.get(i).getCategoryName().toLowerCase().contains(filterString)) {
                        filterList.add(allCategories.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                synchronized (this) {
                    // An empty query returns the allCategories object itself, so after publishing,
                    // categories and allCategories are once again the same list.
                    results.values = allCategories;
                    results.count = allCategories.size();
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the UI thread and replaces the shown list reference, then redraws every row.
            categories = (ArrayList<Category>) filterResults.values;
            notifyDataSetChanged();
        }
    }
}

package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.obmetra.santali.R;
import com.obmetra.utils.PlaybackHelper;

import app.model.Artist;

import java.util.ArrayList;

/**
 * Backs a grid of artists in which a null entry is a loading row. categories is the list currently
 * shown; allCategories is the list the filter searches.
 */
public class CategoryAdapter extends RecyclerView.Adapter {
    private ArrayList<Artist> categories;
    private ArrayList<Artist> allCategories;
    private int itemWidth = 0;
    private CategoryFilter filter;

    public CategoryAdapter(Context context, ArrayList<Artist> categories) {
        this.categories = categories;
        this.allCategories = categories;
        PlaybackHelper helper = new PlaybackHelper(context);
        // The tile size is worked out once. Each tile is a square of this width, made round below.
        this.itemWidth = helper.getColumnWidth(3,20);
    }
    public Artist getCategory(int i) {
        return this.categories.get(i);
    }

    public boolean isNullAt(int i) {
        return this.categories.get(i) == null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemCount() {
        return this.categories.size();
    }

    @Override
    public int getItemViewType(int i) {
        return this.categories.get(i) != null ? 1 : 0;
    }

    /**
     * Type 1 gets a category tile; any other type gets a progress row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if(viewType == 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_cat, viewGroup, false);
            return new CategoryHolder(view);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_progressbar, viewGroup, false);
            return new CategoryLoadingHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if(holder instanceof CategoryHolder) {
            CategoryHolder catholder = (CategoryHolder) holder;

            catholder.icon.setVisibility(View.GONE);
            // Overlay, image and card all share the same square size so they line up.
            catholder.overlay.setLayoutParams(new FrameLayout.LayoutParams(itemWidth, itemWidth));
            catholder.image.setLayoutParams(new FrameLayout.LayoutParams(itemWidth,itemWidth));
            catholder.card.setLayoutParams(new LinearLayout.LayoutParams(itemWidth,itemWidth));
            // A radius of half the width turns the square into a circle; for example, a width of
            // 200 gives a radius of 100.
            catholder.card.setRadius(itemWidth/2);
            catholder.image.setCornerRadius(itemWidth/2);
            catholder.name.setText(this.categories.get(i).getArtistName());
            catholder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            RequestCreator request = Picasso.get().load(this.categories.get(i).getArtistImage());
            request.placeholder(R.drawable.placeholder_artist);

            request.into(catholder.image);
        }
    }

    public Filter getCategoryFilter() {
        if(this.filter == null) {
            filter = new CategoryFilter();
        }
        return filter;
    }

    /**
     * Same filter as getCategoryFilter, under the name the artist tab calls.
     */
    public Filter getFilter() {
        return getCategoryFilter();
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

    private static class CategoryLoadingHolder extends RecyclerView.ViewHolder {

        private CategoryLoadingHolder(View itemView) {
            super(itemView);
        }
    }

    private class CategoryFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Matching is a lower-case substring test on the artist name. An empty query restores
            // the full list.
            String filterString = charSequence.toString().toLowerCase();
            FilterResults results = new FilterResults();
            if(filterString.length() > 0) {
                ArrayList<Artist> filterList = new ArrayList<>();
                for (int i = 0, l=allCategories.size(); i < l; i++) {
                    // A null entry in allCategories, such as a loading row, is passed over.
                    if (allCategories.get(i) != null && allCategories.get(i).getArtistName().toLowerCase().contains(filterString)) {
                        filterList.add(allCategories.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                synchronized (this) {
                    results.values = allCategories;
                    results.count = allCategories.size();
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // This can set categories to the same list object as allCategories or to a new list.
            categories = (ArrayList<Artist>) filterResults.values;
            notifyDataSetChanged();
        }
    }
}

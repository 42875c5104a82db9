/*
 * Binds a list of Banner objects to a RecyclerView, one inflated banner layout per item, loading
 * each banner's image with Picasso into a rounded image view.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Banner;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.obmetra.santali.R;

import java.util.ArrayList;

public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerViewHolder> {
    private ArrayList<Banner> banners;

    public BannerAdapter(ArrayList<Banner> banners) {
        this.banners = banners;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so a row keeps no id of its own once the list changes.
        return position;
    }

    @Override
    public int getItemCount() {
        return banners.size();
    }

    @Override
    public BannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_home_banner, parent, false);
        return new BannerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BannerViewHolder holder, int position) {
        // Picasso loads asynchronously; the placeholder is set on the request before into() starts
        // it, so a recycled holder shows the placeholder rather than the previous banner.
        RequestCreator creator = Picasso.get().load(banners.get(position).getBannerImage());
        creator.placeholder(R.drawable.placeholder_artist);
        creator.into(holder.bannerImage);
    }

    class BannerViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView bannerImage;

        BannerViewHolder(View view) {
            super(view);
            bannerImage = view.findViewById(R.id.iv_play_banner);
        }
    }
}

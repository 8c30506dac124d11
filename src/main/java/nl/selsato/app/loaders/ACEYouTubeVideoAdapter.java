/*
 * Shows one card per YouTube video ID in a RecyclerView and loads each thumbnail through Picasso
 * from an address built from the video's ID. One position is marked as selected, starting at 0.
 * setSelectedPosition changes it and rebinds every card, so both the old and the new selection
 * repaint.
 */
package nl.selsato.app.loaders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import nl.selsato.app.R;
import nl.selsato.app.display.ViewHolderYoutubeCardViewItem;

public class ACEYouTubeVideoAdapter extends RecyclerView.Adapter<ViewHolderYoutubeCardViewItem> {

    // Variables local to class
    private Context context;
    private ArrayList<String> videoIDs;
    private int selectedPosition = 0;

    // Constants
    private static final String LOG_TAG = ACEYouTubeVideoAdapter.class.getSimpleName();

    public ACEYouTubeVideoAdapter(Context context, ArrayList<String> videoIDs) {
        this.context = context;
        this.videoIDs = videoIDs;
    }

    @NonNull
    @Override
    public ViewHolderYoutubeCardViewItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.youtube_cardview_item, parent, false);
        return new ViewHolderYoutubeCardViewItem(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderYoutubeCardViewItem vh, int position) {
        // Change background color of selected card
        int backgroundColor = (selectedPosition == position) ? android.R.color.white : R.color.colorPrimary;
        // The selected card gets a white background and every other card the primary color. Both
        // cases are set on each bind because holders are reused.
        vh.youtubeCardView.setCardBackgroundColor(ContextCompat.getColor(context, backgroundColor));

        // Set thumbnail image url
        String imageUrl = "https://img.youtube.com/vi/" + videoIDs.get(position) + "/mqdefault.jpg";
        // Picasso fetches the image asynchronously and places it into the thumbnail view once it
        // has loaded.
        Picasso.get().load(imageUrl).into(vh.videoThumbnailImageView);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so the view shows no cards instead of failing.
        return (videoIDs != null) ? videoIDs.size() : 0;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }
}

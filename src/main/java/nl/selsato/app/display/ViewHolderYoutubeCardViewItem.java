package nl.selsato.app.display;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import nl.selsato.app.R;

/**
 * Views of one video card (layout youtube_cardview_item): the card, whose background marks the
 * selected video, and the video's thumbnail.
 */
public class ViewHolderYoutubeCardViewItem extends RecyclerView.ViewHolder {
    public final CardView youtubeCardView;
    public final ImageView videoThumbnailImageView;

    public ViewHolderYoutubeCardViewItem(@NonNull View itemView) {
        super(itemView);
        youtubeCardView = (CardView) itemView.findViewById(R.id.youtube_cardview_item_card);
        videoThumbnailImageView = (ImageView) itemView.findViewById(R.id.youtube_cardview_item_thumbnail);
    }
}

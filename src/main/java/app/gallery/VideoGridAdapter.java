package app.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.beltavan.boomerangmaker.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

import app.model.VideoItem;

/** Grid of video thumbnails; a tap reports the video to the listener. */
public class VideoGridAdapter extends RecyclerView.Adapter<VideoGridAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position, VideoItem item);
    }

    private final Context context;
    private List<VideoItem> items;
    private OnItemClickListener listener;

    public VideoGridAdapter(Context context, List<VideoItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(List<VideoItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_video, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        VideoItem item = items.get(position);
        Glide.with(context).load(new File(item.getPath())).centerCrop().into(holder.thumbnail);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(holder.getBindingAdapterPosition(), item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
        }
    }
}

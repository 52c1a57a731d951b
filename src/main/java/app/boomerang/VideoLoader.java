package app.boomerang;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import app.model.VideoItem;

/** Lists the device's videos from MediaStore, newest first. */
public class VideoLoader {

    public static List<VideoItem> loadVideos(Context context) {
        List<VideoItem> items = new ArrayList<>();
        String[] projection = {MediaStore.Video.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC")) {
            if (cursor == null) return items;
            int column = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            while (cursor.moveToNext()) {
                items.add(new VideoItem(cursor.getString(column)));
            }
        }
        return items;
    }
}

/*
 * Lists the device's videos in a four-column grid, and when one is tapped it copies that video
 * into the video cache directory on a worker thread. The copy is named after the current time to
 * the second and keeps the source's extension. The host activity must implement
 * OnFileSavedListener and gets the copy's path on the main looper. The list is loaded in
 * onViewCreated and loaded again on each onResume.
 */
package app.cutter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltavan.boomerangmaker.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.boomerang.AnalyticsHelper;
import app.boomerang.CacheFileUtils;
import app.boomerang.VideoLoader;
import app.files.FileNameUtils;
import app.gallery.GridItemDecoration;
import app.gallery.VideoGridAdapter;
import app.model.VideoItem;

@SuppressWarnings({"rawtypes", "deprecation"})
public class SaveVideoFragment extends Fragment implements VideoGridAdapter.OnItemClickListener {
    public interface OnFileSavedListener {
        void onFileSaved(String path);
    }

    // Set in onViewCreated and still null if that setup threw; notifySaved skips the call and the
    // analytics event when it is null.
    private OnFileSavedListener callback;

    RecyclerView recyclerView;
    private VideoGridAdapter adapter;

    // Runs on the main looper after a successful copy.
    private void notifySaved(File out) {
        if (callback != null) {
            AnalyticsHelper.logVideoSelected();
            callback.onFileSaved(out.getPath());
        }
    }

    // Runs on a worker thread, and the listener is called on the main looper. On IOException the
    // host gets no callback, and the user is told on the main looper.
    private void saveToFile(VideoItem item, File out) {
        try {
            copyFile(new File(item.getPath()), out);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> notifySaved(out));
        } catch (IOException e) {
            e.printStackTrace();
            new Handler(Looper.getMainLooper()).post(this::showCopyError);
        }
    }

    private void showCopyError() {
        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, R.string.video_process_error, Toast.LENGTH_SHORT).show();
        }
    }

    // Names the target with the yyyyMMddHHmmss pattern plus the source's extension, then copies it
    // on a new single-thread executor. shutdown lets the queued copy finish and then ends the
    // thread.
    @Override
    public void onItemClick(int position, VideoItem item) {

        File cacheDir = CacheFileUtils.getVideoCacheDir(getContext());
        if (!cacheDir.exists()) cacheDir.mkdirs();

        String timeString = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        File out = new File(cacheDir, timeString + '.' + FileNameUtils.getExtension(item.getPath()));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> saveToFile(item, out));
        executor.shutdown();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_save_gif, container, false);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter exists only if onViewCreated succeeded, and reloading here picks up videos
        // added while the screen was away.
        if (getContext() != null) {
            if (adapter != null) {
                try {
                    adapter.setItems(VideoLoader.loadVideos(getContext()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any failure during setup is only logged, and the steps after it are left undone.
        if (getContext() != null) {
            try {
                recyclerView = view.findViewById(R.id.rv_video);
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
                recyclerView.setHasFixedSize(true);
                recyclerView.addItemDecoration(new GridItemDecoration(getContext()));

                adapter = new VideoGridAdapter(getContext(), VideoLoader.loadVideos(getContext()));
                recyclerView.setAdapter(adapter);
                adapter.setOnItemClickListener(this);

                // Casting the context means the host activity must implement OnFileSavedListener.
                // Otherwise the cast throws and is caught below, and taps still copy files but
                // notify no one.
                callback = (OnFileSavedListener) requireContext();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Copies the whole source in a single channel transfer, and opening dst truncates any file
    // already there. The nested try-with-resources closes the output channel and then the input
    // one, even when the transfer throws.
    void copyFile(File src, File dst) throws IOException {

        try (FileChannel inChannel = new FileInputStream(src).getChannel()) {
            try (FileChannel outChannel = new FileOutputStream(dst).getChannel()) {
                inChannel.transferTo(0, inChannel.size(), outChannel);
            }
        }
    }
}

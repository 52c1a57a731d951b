/*
 * Shows a strip of thumbnails from a video file and lets the user pick a range of it with two
 * draggable handles, kept as fractions of the video length. loadVideo queues metadata reading on a
 * single-thread executor, and the result returns to the main thread, which sets the span limits
 * and calls the caller's callback. The next draw with no frames starts a chain: loadFrames sizes
 * the thumbnails, extractFrame decodes and crops one on a second executor, and onFrameLoaded adds
 * it on the main thread and asks for the next index. The retriever is used from both executors
 * under LOCK, while the volatile cancelled flag, set by releaseFrames, stops the chain. Touch
 * moves update the fractions within the span limits and report times in milliseconds to the
 * listener.
 */
package com.beltavan.boomerangmaker.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.beltavan.boomerangmaker.R;

import app.boomerang.DensityUtils;
import app.boomerang.Preferences;

/**
 * Has only the Context plus AttributeSet constructor, which runs init, so it is built by layout
 * inflation.
 */
public class VideoTimelineView extends View {
    /**
     * Static, so every instance of this view shares one lock; it serializes use of the retriever
     * between the metadata and frame threads.
     */
    private static final Object LOCK = new Object();
    /**
     * Pixel x of the left handle's right edge and of the right handle's left edge, updated on each
     * onDraw; 0 before the first draw.
     */
    private int positionRightProgress;
    private int positionLeftProgress;
    private Context context;
    /**
     * Vertical band of the thumbnail track: trackTop is the 10 dp padding and trackBottom adds the
     * track-height dimension, both fixed in init.
     */
    private int trackBottom;
    private int trackTop;
    private ExecutorService frameExecutor;
    private ExecutorService metadataExecutor;
    Drawable leftHandle;
    Drawable rightHandle;
    Rect rect = new Rect();
    /**
     * Duration from the file's metadata; 0 until loaded or when it could not be read, and each
     * progress-to-ms conversion multiplies by it.
     */
    private long videoLengthMs = 0;
    private int padding;

    /**
     * Handle positions as fractions of the video, 0 to 1; onDraw and onTouchEvent map them to
     * pixels across the track width.
     */
    private float leftProgress = 0;
    private float rightProgress = 1;
    private boolean draggingLeft = false;
    private boolean draggingRight = false;
    /**
     * Distance from the finger to the handle at touch down, subtracted on each move so the handle
     * keeps that offset instead of jumping under the finger.
     */
    private float touchOffset = 0;
    private Paint backgroundPaint;
    private Paint whitePaint;
    private MediaMetadataRetriever retriever = null;
    private ProgressChangeListener progressListener = null;


    /**
     * Filled only on the main thread by onFrameLoaded, in index order; it may hold nulls for
     * failed frames, which still take up a slot when drawn.
     */
    private ArrayList<Bitmap> frames = new ArrayList<>();
    /**
     * Volatile because the frame thread reads it while the main thread sets it.
     */
    private volatile boolean cancelled = false;
    private Handler mainHandler;
    /**
     * Milliseconds between sampled frames, then the pixel size and count of the thumbnails; all
     * set by loadFrames(0).
     */
    private long frameInterval = 0;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int frameCount = 0;

    public interface LoadCallback {
        void onLoaded();
    }

    /**
     * Rounds up: at density 2.75, 2 dp gives ceil(5.5) = 6 px. Zero dp returns 0 without reading
     * the resources.
     */
    private int dpToPx(final Context context, final float dp) {
        if (dp == 0) {
            return 0;
        }
        return (int) Math.ceil(context.getResources().getDisplayMetrics().density * dp);
    }

    private Paint textPaint;
    private Paint boldTextPaint;

    public VideoTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        boldTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        init(context);
    }

    /**
     * Limits in milliseconds that onMetadataLoaded turns into span fractions: a 60 000 ms cap and
     * a 1000 ms minimum.
     */
    private int maxDurationMs = 60 * 1000;
    private int minSegmentMs = 1000;
    /**
     * -1 means no size cap; onTouchEvent checks for it before comparing the span.
     */
    private float maxSizeRatio = -1;

    /**
     * Span bounds as fractions of the video; a minimum of 0 turns the minimum check off in
     * onTouchEvent.
     */
    private float maxProgressDiff = 1f;

    private float minProgressDiff = 0;

    /**
     * Creates the main-thread handler and both executors, so it must run before any load; the
     * track bounds set here are also used by onMeasure.
     */
    private void init(Context context) {
        mainHandler = new Handler(Looper.getMainLooper());
        metadataExecutor = Executors.newSingleThreadExecutor();
        frameExecutor = Executors.newSingleThreadExecutor();
        this.context = context;
        leftHandle = getResources().getDrawable(R.drawable.handle_left);
        rightHandle = getResources().getDrawable(R.drawable.handle_right);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(getResources().getColor(R.color.timeline_background));

        whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setColor(Color.WHITE);
        boldTextPaint.setColor(context.getResources().getColor(R.color.advanced_video_controller_seekbar_circle_bg));
        boldTextPaint.setAntiAlias(true);
        boldTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        boldTextPaint.setTextAlign(Paint.Align.CENTER);
        boldTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.time_text_size));

        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(0);

        padding = DensityUtils.dpToPx(getContext(), 10);
        trackTop = padding;
        trackBottom = trackTop + getResources().getDimensionPixelOffset(R.dimen.timeline_track_height);
    }

    /**
     * Runs on the main thread. Chains to the next index while index is below frameCount, so
     * extraction runs one frame at a time; a null frame is added too, keeping later frames in
     * their slots. Once cancelled, the frame is dropped and the chain stops.
     */
    private void onFrameLoaded(Bitmap frame, int index) {
        if (!cancelled) {
            frames.add(frame);
            postInvalidate();
            if (index < frameCount) {
                loadFrames(index + 1);
            }
        }
    }


    /**
     * Runs on frameExecutor. The time is frameInterval ms times the index, converted to
     * microseconds: frameInterval 500 and index 3 ask for 1 500 000 µs, and OPTION_CLOSEST_SYNC
     * returns the nearest sync frame rather than an exact one.
     */
    private void extractFrame(int index) {
        if (cancelled) return;
        // 在后台线程提取视频帧
        Bitmap frame = null;
        try {
            long timeUs = frameInterval * index * 1000;
            // LOCK keeps loadMetadata from releasing or replacing the retriever meanwhile.
            synchronized (LOCK) {
                frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            }
            // Checked again because releaseFrames may have run during the slow decode; the bitmap
            // is recycled and nothing is posted, which ends the chain.
            if (cancelled) {
                if (frame != null) {
                    frame.recycle();
                }
                return;

            }
            if (frame != null) {
                // 缩放并裁剪以保持比例
                Bitmap croppedFrame = Bitmap.createBitmap(frameWidth, frameHeight, frame.getConfig());
                Canvas canvas = new Canvas(croppedFrame);

                // 计算比例以保持原始宽高比并填充帧区域
                float scaleX = (float) frameWidth / frame.getWidth();
                float scaleY = (float) frameHeight / frame.getHeight();
                float scale = Math.max(scaleX, scaleY); // 使用 Math.max 保证宽高填满

                // For a 1920 x 1080 frame into a 172 x 150 slot, scaleX is about 0.090 and scaleY
                // about 0.139, so the larger gives 266 x 150 and left = (172 - 266) / 2 = -47;
                // whatever lies outside the slot falls off the bitmap.
                int scaledWidth = (int) (frame.getWidth() * scale);
                int scaledHeight = (int) (frame.getHeight() * scale);

                // 居中裁剪
                int left = (frameWidth - scaledWidth) / 2;
                int top = (frameHeight - scaledHeight) / 2;
                Rect srcRect = new Rect(0, 0, frame.getWidth(), frame.getHeight()); // 原始帧区域
                Rect destRect = new Rect(left, top, left + scaledWidth, top + scaledHeight);    // 缩放和裁剪后的目标区域

                canvas.drawBitmap(frame, srcRect, destRect, null);

                // 使用裁剪后的帧替换原始帧
                frame.recycle();
                frame = croppedFrame;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 在主线程中添加帧并更新视图
        Bitmap finalFrame = frame;
        mainHandler.post(() -> onFrameLoaded(finalFrame, index));
    }


    /**
     * Runs on the main thread. The minimum span becomes minSegmentMs as a fraction of the video;
     * for example, 1000 / 4000 = 0.25. It is set only when the video is at least that long, so the
     * fraction stays at or below 1. The maximum span is maxDurationMs as a fraction the same way.
     * Clearing cancelled lets the next draw load the new video's frames after releaseFrames.
     */
    private void onMetadataLoaded(LoadCallback callback) {
        cancelled = false;
        postInvalidate();
        if (videoLengthMs >= minSegmentMs) {
            setMinProgressDiff(minSegmentMs / (float) videoLengthMs);
        }

        // The cap is set only for videos at least a second longer than maxDurationMs: 61 000 ms
        // gives 60 000 / 61 000 ≈ 0.98, while 60 500 ms keeps the earlier value. Both limits keep
        // their previous values when their test fails.
        if (videoLengthMs >= maxDurationMs + 1000) {
            setMaxProgressDiff(maxDurationMs / (float) videoLengthMs);
        }
        // A size of 0 makes 10485760 / 0f positive infinity, so the size cap does not trim any
        // span.
        setMaxVideoSize(0L);
        if (callback != null) {
            callback.onLoaded();
        }
    }

    /**
     * Runs on metadataExecutor, under LOCK so no frame is extracted meanwhile. Any previous
     * retriever is released first. If the source or the duration cannot be read, videoLengthMs is
     * 0, and the callback is still posted.
     */
    private void loadMetadata(String path, LoadCallback callback) {
        synchronized (LOCK) {
            // A release failure escapes the task as an unchecked exception, so no callback is
            // posted for that load.
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                retriever = null;
            }
            retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                videoLengthMs = Long.parseLong(dur);
            } catch (Exception ignored) {
                videoLengthMs = 0;
            }
        }
        // Posted after LOCK is left, so the main thread does not wait on the retriever here.
        new Handler(Looper.getMainLooper()).post(() -> this.onMetadataLoaded(callback));
    }

    private void loadFrames(int i) {
        // Does nothing until a loadMetadata has created a retriever.
        if (retriever == null) return;
        if (i == 0) {
            // Thumbnails are as tall as the track and fill the width less 16 dp: at density 3, a
            // 1080 px view and a 150 px track give (1080 - 48) / 150 = 6 frames, each ceil(1032 /
            // 6) = 172 px wide, with frameInterval the length divided by 6.
            frameHeight = getResources().getDimensionPixelOffset(R.dimen.timeline_track_height);
            frameCount = (getMeasuredWidth() - dpToPx(getContext(), 16)) / frameHeight;
            frameWidth = (int) Math.ceil((float) (getMeasuredWidth() - dpToPx(getContext(), 16)) / frameCount);
            frameInterval = videoLengthMs / frameCount;
            cancelled = false;
        }
        frameExecutor.execute(() -> extractFrame(i));
    }

    /**
     * Sets cancelled first so any in-flight extraction discards its result. cancelled is cleared
     * when the next video's metadata has loaded, and onDraw calls loadFrames(0) only when it is
     * false, so frames are not reloaded by drawing before that.
     */
    public void releaseFrames() {
        cancelled = true;
        // A zero count stops onFrameLoaded's chain and lets onDraw's frameCount check start
        // loading again. It uses invalidate and touches frames, so call it on the main thread.
        frameCount = 0;
        for (Bitmap frame : frames) {
            if (frame != null) {
                frame.recycle();
            }
        }
        frames.clear();
        invalidate();
    }

    /**
     * onProgressChanged gets isLeft for the moved handle and its position in milliseconds,
     * truncated: 0.35 of 4000 ms reports 1400. onDragEnd fires on each lift or cancel that reaches
     * the view.
     */
    public interface ProgressChangeListener {
        void onDragEnd();

        void onProgressChanged(boolean isLeft, long ms);
    }

    public float getLeftProgress() {
        return leftProgress;
    }

    public int getPositionLeftProgress() {
        return positionLeftProgress;
    }

    public int getPositionRightProgress() {
        return positionRightProgress;
    }

    public float getRightProgress() {
        return rightProgress;
    }

    public long getVideoLength() {
        return videoLengthMs;
    }

    /**
     * With a known length and trimming off, the arguments are ignored and a 3-second window is
     * centered: 10 000 ms gives mid 5000, so 3500 / 10 000 = 0.35 and 6500 / 10 000 = 0.65.
     * Shorter videos get the whole range; otherwise l and r are taken as given.
     */
    public void setProgress(float l, float r) {
        if (videoLengthMs != 0 && !Preferences.isTrimEnabled()) {
            // 根据视频时长自动设置左右拖动条
            if (videoLengthMs >= 3000) {
                long mid = videoLengthMs / 2;
                long leftMs = mid - 1500;
                long rightMs = mid + 1500;
                leftProgress = (float) leftMs / videoLengthMs;
                rightProgress = (float) rightMs / videoLengthMs;
            } else {
                // 视频时长不足3秒，设置为默认值
                leftProgress = 0;
                rightProgress = 1;
            }
        } else {
            leftProgress = l;
            rightProgress = r;
        }
        // Both handles are reported, left first, and the redraw is requested only inside this
        // branch.
        if (progressListener != null) {
            progressListener.onProgressChanged(true, (long) (leftProgress * videoLengthMs));
            progressListener.onProgressChanged(false, (long) (rightProgress * videoLengthMs));
            invalidate();
        }
    }

    /**
     * Returns at once; the callback runs later on the main thread, after the duration and span
     * limits are set.
     */
    public void loadVideo(
            String path,
            LoadCallback callback
    ) {
        metadataExecutor.execute(() -> this.loadMetadata(path, callback));
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas c) {
        // Track width leaves 16 dp on the left and 30 dp more on the right: at density 3 a 1080 px
        // view gives 942 px, and leftProgress 0.35 puts lx at 329 + 48 = 377.
        int width = getMeasuredWidth() - DensityUtils.dpToPx(getContext(), 46);

        int lx = (int) (width * leftProgress) + DensityUtils.dpToPx(getContext(), 16);
        // rx carries 16 raw pixels, not dp, beyond the left-handle formula.
        int rx = (int) (width * rightProgress) + DensityUtils.dpToPx(getContext(), 16) + 16;
        c.save();

        // The clip keeps thumbnails and the selection overlay inside the track band, reaching 2 dp
        // below trackBottom.
        c.clipRect(DensityUtils.dpToPx(getContext(), 16), trackTop, DensityUtils.dpToPx(getContext(), 20) + width, trackBottom + DensityUtils.dpToPx(getContext(), 2));

        // The first draw starts frame loading (frameCount is 0 until it has). Later draws lay the
        // frames out left to right in frameWidth steps.
        if (frames.isEmpty() && !cancelled) {
            if (frameCount == 0) loadFrames(0);
        } else {
            int x = 0;
            for (Bitmap frame : frames) {
                if (frame != null) {
                    c.drawBitmap(frame, DensityUtils.dpToPx(getContext(), 16) + frameWidth * x, trackTop, null);
                }
                x++;
            }
        }

        float lxFloat = dpToPx(context, 2f) + (float) lx;
        float rxFloat = dpToPx(context, 4f) + (float) rx;


        int rectHeight = dpToPx(context, 80);

        // Shades the chosen range from 2 dp past lx to 4 dp past rx; the 80 dp height is cut to
        // the track by the clip.
        ShapeDrawable rectangle = new ShapeDrawable(new RectShape());
        rectangle.setBounds((int) lxFloat, 0, (int) rxFloat, rectHeight);
        rectangle.getPaint().setColor(Color.parseColor("#80252533")); // 选中区域颜色
        rectangle.draw(c);

        // Restored before the border and handles so they can extend past the track clip.
        c.restore();

        Paint tempPaint = new Paint();
        tempPaint.setColor(Color.BLACK);
        tempPaint.setStrokeWidth(30);
        tempPaint.setStyle(Paint.Style.STROKE);
        c.drawRoundRect(DensityUtils.dpToPx(getContext(), 16), trackTop, width + DensityUtils.dpToPx(getContext(), 20), trackBottom + DensityUtils.dpToPx(getContext(), 2), 30, 30, tempPaint);

        // 绘制左侧拖动条
        positionLeftProgress = DensityUtils.dpToPx(getContext(), 21) + lx;
        leftHandle.setBounds(lx - DensityUtils.dpToPx(getContext(), 9), trackTop + DensityUtils.dpToPx(getContext(), 6), lx + DensityUtils.dpToPx(getContext(), 21), trackBottom - DensityUtils.dpToPx(getContext(), 4));
        leftHandle.draw(c);

        positionRightProgress = rx - DensityUtils.dpToPx(getContext(), 16);
        // 绘制右侧拖动条
        rightHandle.setBounds(
                (rx - DensityUtils.dpToPx(getContext(), 16)),
                trackTop + DensityUtils.dpToPx(getContext(), 6),
                (rx + DensityUtils.dpToPx(getContext(), 14)),
                trackBottom - DensityUtils.dpToPx(getContext(), 4));
        rightHandle.draw(c);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height is the track plus room for the time text size; width is what super.onMeasure
        // chose. EXACTLY and AT_MOST both cap it at the given size.
        int desiredHeight = trackBottom + getResources().getDimensionPixelSize(R.dimen.time_text_size);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int finalHeight;
        if (heightMode != MeasureSpec.UNSPECIFIED) {
            finalHeight = Math.min(desiredHeight, heightSize);
        } else {
            finalHeight = desiredHeight;
        }

        setMeasuredDimension(getMeasuredWidth(), finalHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled()) return false;
        if (e == null) return false;

        float x = e.getX();
        float y = e.getY();
        int width = getMeasuredWidth() - DensityUtils.dpToPx(getContext(), 46);
        int lx = (int) (width * leftProgress) + DensityUtils.dpToPx(getContext(), 16);
        int rx = (int) (width * rightProgress) + DensityUtils.dpToPx(getContext(), 16);

        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            int handleWidth = DensityUtils.dpToPx(getContext(), 100); // 调整热点区域宽度
            // Hit zones lean outward: from 100 dp left of lx to 25 dp right of it, mirrored for
            // rx. The left handle is tested first, so it wins where the zones overlap.
            if (lx - handleWidth <= x && x <= lx + handleWidth / 4 && y >= 0 && y <= getMeasuredHeight()) {
                draggingLeft = true;
                touchOffset = (int) (x - lx);
                // Keeps a scrolling parent from taking over the gesture during the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            } else if (rx - handleWidth / 4 <= x && x <= rx + handleWidth && y >= 0 && y <= getMeasuredHeight()) {
                draggingRight = true;
                touchOffset = (int) (x - rx);
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            }
        } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            // The listener hears each lift or cancel that reaches here, before the drag flags are
            // cleared.
            if (progressListener != null) {
                progressListener.onDragEnd();
            }
            if (draggingLeft) {
                draggingLeft = false;
                return true;
            }
            if (draggingRight) {
                draggingRight = false;
                return true;
            }
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            if (draggingLeft) {
                lx = (int) (x - touchOffset);

                // The left handle stays between the track start and the right handle.
                if (lx < DensityUtils.dpToPx(getContext(), 16)) {
                    lx = DensityUtils.dpToPx(getContext(), 16);
                } else if (lx > rx) {
                    lx = rx;
                }
                leftProgress = (float) (lx - DensityUtils.dpToPx(getContext(), 16)) / (float) width;
                // Caps move the other handle, while the minimum moves this one back. With
                // minProgressDiff 0.25, right at 0.6 and left dragged to 0.5, the span 0.1 is too
                // small, so left returns to 0.35.
                if (maxSizeRatio != -1 && rightProgress - leftProgress > maxSizeRatio) {
                    rightProgress = leftProgress + maxSizeRatio;
                } else if (rightProgress - leftProgress > maxProgressDiff) {
                    rightProgress = leftProgress + maxProgressDiff;
                } else if (minProgressDiff != 0 && rightProgress - leftProgress < minProgressDiff) {
                    leftProgress = rightProgress - minProgressDiff;
                    if (leftProgress < 0) {
                        leftProgress = 0;
                    }
                }

                if (progressListener != null) {
                    progressListener.onProgressChanged(true, (long) (leftProgress * videoLengthMs));
                }

                invalidate();
                return true;
            } else if (draggingRight) {
                rx = (int) (x - touchOffset);

                // Mirror of the left case: clamped between lx and the track end, caps pull the
                // left handle along, and the minimum pushes this handle right, at most to 1.
                if (rx < lx) {
                    rx = lx;
                } else if (rx > DensityUtils.dpToPx(getContext(), 16) + width) {
                    rx = width + DensityUtils.dpToPx(getContext(), 16);
                }

                rightProgress = (float) (rx - DensityUtils.dpToPx(getContext(), 16)) / (float) width;
                if (maxSizeRatio != -1 && rightProgress - leftProgress > maxSizeRatio) {
                    leftProgress = rightProgress - maxSizeRatio;
                } else if (rightProgress - leftProgress > maxProgressDiff) {
                    leftProgress = rightProgress - maxProgressDiff;
                } else if (minProgressDiff != 0 && rightProgress - leftProgress < minProgressDiff) {
                    rightProgress = leftProgress + minProgressDiff;
                    if (rightProgress > 1) {
                        rightProgress = 1;
                    }
                }

                if (progressListener != null) {
                    progressListener.onProgressChanged(false, (long) (rightProgress * videoLengthMs));
                }

                invalidate();
                return true;
            }
        }
        // A down outside both zones returns false, so the view gets no further events of that
        // gesture.
        return false;
    }

    public void setMaxProgressDiff(float value) {
        // Shrinks a span that is now too wide by moving the right handle; postInvalidate schedules
        // the redraw on the UI thread.
        maxProgressDiff = value;
        if (rightProgress - leftProgress > maxProgressDiff) {
            rightProgress = leftProgress + maxProgressDiff;
            this.postInvalidate();
        }
    }

    public void setMaxVideoSize(Long videoSize) {
        // 10485760 divided by videoSize becomes the largest span fraction: a size of 20971520
        // gives 0.5.
        this.maxSizeRatio = 10485760L / (float) videoSize;
    }

    public void setMinProgressDiff(float value) {
        // Applied only on later touch moves; the current span is left as it is.
        this.minProgressDiff = value;
    }

    public void setOnProgressChangeListener(ProgressChangeListener progressChangeListener) {
        this.progressListener = progressChangeListener;
    }

    /**
     * Leaving the screen ends the view: extraction stops, the retriever is released after any
     * queued load, and both executor threads end.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseFrames();
        // Queued on metadataExecutor so it runs after any load already queued there, and under
        // LOCK so it waits for an extraction in progress.
        metadataExecutor.execute(() -> {
            synchronized (LOCK) {
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (IOException ignored) {
                    }
                    retriever = null;
                }
            }
        });
        // shutdown lets queued tasks finish but rejects new ones, so loadVideo after detach throws
        // RejectedExecutionException.
        metadataExecutor.shutdown();
        frameExecutor.shutdown();
    }

}

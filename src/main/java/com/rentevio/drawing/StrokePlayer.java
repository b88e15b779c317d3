/*
 * Replays a recorded drawing from a JSON file onto a DrawingView in real time, on a worker thread.
 * run reads the whole file, takes its duration, background and steps, and walks the steps from the
 * last Clear at or before the start position. Before each step and point it sleeps until a clock,
 * made of the uptime since start plus startPts, reaches that timestamp. View changes and the
 * start, finish and error callbacks are posted to the view's Handler, so timing runs on the worker
 * while drawing runs on the handler's thread. setView must come before startPlayback, and seek and
 * stopPlayback end the worker by interrupting it and joining it.
 */
package com.rentevio.drawing;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

import com.rentevio.drawing.shape.BaseShape;
import com.rentevio.drawing.util.ColorUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class StrokePlayer implements Runnable {
    private final File file; // 笔画文件
    private PlaybackListener listener;
    /**
     * Held softly, and every posted task reads it again when it runs, doing nothing if the view
     * has been cleared by then.
     */
    private SoftReference<DrawingView> viewRef;
    /**
     * Taken from the view in startPlayback; every post helper needs it to be non-null.
     */
    private Handler handler;
    /**
     * Non-null exactly while a replay is running. stopPlayback clears it, and so does the finish
     * task when it belongs to this thread.
     */
    private Thread thread;
    /**
     * Stroke coordinates and widths are stored as fractions, and these sizes, captured at start,
     * scale them into pixels.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Read from the file by run. It is 0 before that and after stopPlayback, and getPosition
     * reports 0 while it is 0.
     */
    private long duration;
    /**
     * The position replay starts from. seek sets it, run replaces it with the file's startPTS when
     * it is 0, and stopPlayback resets it.
     */
    private long startPts;
    private long startUptime; // 开始播放的时间戳

    StrokePlayer(File file) {
        this.file = file;
    }

    /**
     * 从后往前查找请求位置之前最后一个Clear类型的历史记录
     *
     * @param array 步骤列表
     * @param reqPts 请求位置
     */
    private int findLastClearBefore(JSONArray array, long reqPts) {
        // Scans from the newest step backwards for a Clear whose pts is not after reqPts, so
        // replay can start there. With no such step, or on any parse failure, the result is 0 and
        // replay starts at the first step. Example: steps at pts 0 Draw, 400 Clear, 900 Draw, 1500
        // Clear with reqPts 1000 give index 1.
        try {
            // 从后往前查找
            for (int i = array.length() - 1; i >= 0; i--) {
                JSONObject step = array.getJSONObject(i);
                long pts = step.getLong("pts");
                if (pts <= reqPts) { // 只往前面找
                    HistoryEntry.ActionType action = HistoryEntry.ActionType.valueOf(step.getString("action"));
                    if (action == HistoryEntry.ActionType.Clear) {
                        return i; // 找到了一个并且返回
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Each post helper copies its arguments into finals and runs on the handler's thread, looking
     * the view up again at that moment.
     */
    private void postStrokeStart(final float x, final float y) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DrawingView view = viewRef.get();
                if (view != null) {
                    view.onDrawStart(x, y);
                }
            }
        });
    }

    private void postBrush(final float width, final int color, final boolean erase) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DrawingView view = viewRef.get();
                if (view != null) {
                    // The view's current brush is changed in place to the step's width, colour and
                    // erase flag, then handed back through setBrushIfIdle.
                    BaseShape brush = view.getBrush();
                    brush.setStrokeWidth(width);
                    brush.setColor(color);
                    brush.setErase(erase);
                    view.setBrushIfIdle(brush);
                }
            }
        });
    }

    private void postBackground(final int color) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DrawingView view = viewRef.get();
                if (view != null) {
                    view.setBackgroundColor(color);
                }
            }
        });
    }

    private void postStrokeMove(final float x, final float y) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DrawingView view = viewRef.get();
                if (view != null) {
                    view.onDrawMove(x, y);
                }
            }
        });
    }

    private void postStrokeEnd(final float x, final float y) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DrawingView view = viewRef.get();
                if (view != null) {
                    // A stroke ends as a Draw touch action at its last point, the same call
                    // ZoomPanLayout makes when a finger lifts from a live stroke.
                    view.onTouchAction(x, y, ZoomPanLayout.TouchAction.Draw);
                }
            }
        });
    }

    private void postPlaybackStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPlaybackStart(StrokePlayer.this);
                }
            }
        });
    }

    private void postPlaybackFinish() {
        // Captured on the worker so the posted task can tell whether a seek has since started a
        // newer thread. Only the matching thread is cleared, so a newer replay still counts as
        // playing.
        final Thread ended = Thread.currentThread();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The replay ended on its own, so it is no longer playing and can start again.
                if (thread == ended) {
                    thread = null;
                }
                if (listener != null) {
                    listener.onPlaybackFinish(StrokePlayer.this);
                }
            }
        });
    }

    private void postPlaybackError() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPlaybackError(StrokePlayer.this);
                }
            }
        });
    }

    private void postUndo() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DrawingView view = viewRef.get();
                if (view != null) {
                    view.undo();
                }
            }
        });
    }

    private void postRedo() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DrawingView view = viewRef.get();
                if (view != null) {
                    view.redo();
                }
            }
        });
    }

    private void postClear() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DrawingView view = viewRef.get();
                if (view != null) {
                    view.clear();
                }
            }
        });
    }

    StrokePlayer setView(DrawingView view) {
        viewRef = new SoftReference<>(view);
        return this;
    }

    StrokePlayer setListener(PlaybackListener listener) {
        this.listener = listener;
        return this;
    }

    void startPlayback() {
        // Handler and size are refreshed from the view, and the view is reset, on every start. If
        // the view is gone, the values from the previous start are used again.
        DrawingView view = viewRef.get();
        if (view != null) {
            this.handler = view.getHandler();
            this.viewWidth = view.getWidth();
            this.viewHeight = view.getHeight();
            view.reset();
        }
        // With no usable size or handler, the error goes straight to the listener on the caller's
        // thread. A call made while a worker already exists starts nothing.
        if (viewWidth <= 0 || viewHeight <= 0 || handler == null) {
            Log.e(getClass().getSimpleName(), "画板参数无效");
            if (listener != null) {
                listener.onPlaybackError(this);
            }
            return;
        }
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
            Log.i(getClass().getSimpleName(), "start");
        }
    }

    void seek(long pts) {
        // Acts only while playing and for a position before the duration. stopPlayback zeroes
        // startPts and fires onPlaybackStop, so the new position is set after it and before the
        // worker that reads it is started.
        if (isPlaying() && pts < duration) {
            stopPlayback();
            startPts = pts;
            startPlayback();
        }
    }

    boolean isPlaying() {
        return thread != null;
    }

    void stopPlayback() {
        // The interrupt makes the worker's sleep throw into run's catch. Joining waits for the
        // worker to exit before state is cleared, so a restarted worker never runs beside it.
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
            duration = startPts = 0;
            Log.i(getClass().getSimpleName(), "stopPlayback");
            if (listener != null) {
                listener.onPlaybackStop(this);
            }
        }
    }

    long getPosition() {
        if (duration > 0) {
            // Example: with startPts 2000, 1500 ms after run started and a duration of 10000, the
            // position is 3500; it never goes past the duration.
            return Math.min(SystemClock.uptimeMillis() - startUptime + startPts, duration);
        }
        return 0;
    }

    long getDuration() {
        return duration;
    }

    int getViewWidth() {
        return viewWidth;
    }

    int getViewHeight() {
        return viewHeight;
    }

    /**
     * Worker body. A missing file is reported as an error. Otherwise playback goes on only when a
     * single read fills a buffer the size of the file. Any exception, including the interrupt from
     * stopPlayback, ends the method in the catch without posting finish.
     */
    @SuppressWarnings("Duplicates")
    @Override
    public void run() {
        if (!file.exists() || !file.isFile()) {
            postPlaybackError();
            return;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            int read = fis.read(bytes);
            if (bytes.length == read) {
                JSONObject root = new JSONObject(new String(bytes));
                JSONArray steps = root.getJSONArray("steps");
                duration = root.getLong("duration");
                // The clock starts only after the file has been parsed, so the parsing time does
                // not count towards the position.
                startUptime = SystemClock.uptimeMillis();
                postPlaybackStart();
                postBackground(ColorUtils.parseColor(root.getString("background")));
                if (steps != null) {
                    // The Clear index is looked up with the startPts from seek, before a zero
                    // startPts is replaced by the file's own startPTS.
                    int lastClearIndex = findLastClearBefore(steps, startPts);
                    if (startPts == 0) {
                        startPts = root.getLong("startPTS");
                    }
                    for (int i = lastClearIndex; i < steps.length(); i++) {
                        JSONObject step = steps.getJSONObject(i);
                        HistoryEntry.ActionType action = HistoryEntry.ActionType.valueOf(step.getString("action"));
                        long stepPts = step.getLong("pts");
                        // Steps before startPts are posted at once with no wait, which
                        // fast-forwards the drawing up to the seek point. Later steps wait until
                        // the clock reaches their pts, and the loop checks again in case the sleep
                        // wakes early.
                        if (stepPts >= startPts) {
                            while (getPosition() < stepPts) {
                                Thread.sleep(Math.max(stepPts - getPosition(), 0));
                            }
                        }
                        if (action == HistoryEntry.ActionType.Undo) {
                            postUndo();
                        } else if (action == HistoryEntry.ActionType.Redo) {
                            postRedo();
                        } else if (action == HistoryEntry.ActionType.Clear) {
                            postClear();
                        } else {
                            float size = (float) step.getDouble("size");
                            // Size is a fraction of the view height: 0.01 on a view 1200 px tall
                            // gives a 12 px stroke.
                            float width = size * viewHeight;
                            int color = ColorUtils.parseColor(step.getString("color"));
                            postBrush(width, color, action == HistoryEntry.ActionType.Erase);
                            JSONArray points = step.getJSONArray("points");
                            if (points.length() > 0) {
                                for (int j = 0; j < points.length(); j++) {
                                    JSONObject point = points.getJSONObject(j);
                                    long pointPts = point.getLong("pts");
                                    if (pointPts >= startPts) {
                                        while (getPosition() < pointPts) {
                                            Thread.sleep(Math.max(pointPts - getPosition(), 0));
                                        }
                                    }
                                    // The first point starts the stroke and the last ends it.
                                    // The points between are posted as moves, and a single point
                                    // gets both start and end.
                                    if (j == 0) { // 第一个
                                        // Point coordinates are fractions of the view: x 0.5 on a
                                        // 1000 px wide view becomes 500 px.
                                        postStrokeStart((float) point.getDouble("x") * viewWidth, (float) point.getDouble("y") * viewHeight);
                                    }
                                    if (j == points.length() - 1) { // 最后一个
                                        postStrokeEnd((float) point.getDouble("x") * viewWidth, (float) point.getDouble("y") * viewHeight);
                                    } else if (j >= 1) { // 中间
                                        postStrokeMove((float) point.getDouble("x") * viewWidth, (float) point.getDouble("y") * viewHeight);
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached only after every step has been posted, so the finish task runs after all
                // of them on the handler's thread.
                postPlaybackFinish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Start, finish and error from the worker arrive on the handler's thread. Stop, and the size
     * error from startPlayback, arrive on the thread that made the call.
     */
    interface PlaybackListener {
        public void onPlaybackStart(StrokePlayer player);

        public void onPlaybackFinish(StrokePlayer player);

        public void onPlaybackStop(StrokePlayer player);

        public void onPlaybackError(StrokePlayer player);
    }
}

/*
 * Replays a recorded drawing file, named by the Intent's data URI, onto a disabled DrawingView
 * through a StrokePlayer, with a seek bar and two time labels. Playback starts from onStart or
 * onLayoutChange once the view has a non-zero size. A later size change stops the current player
 * and starts a new one, so the strokes fit the new width and height. Player callbacks set the seek
 * bar range, then a Runnable posted on the view's handler refreshes the position every 300 ms
 * until playback ends. onStop releases the player, and seeking happens only when the user lets go
 * of the bar while playing.
 */
package com.rentevio.drawing;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

/**
 * 播放画板数据的Activity
 * 需要使用Intent的Data提供数据文件地址
 */
public class DrawingPlayerActivity extends AppCompatActivity implements View
    .OnLayoutChangeListener, SeekBar.OnSeekBarChangeListener, StrokePlayer.PlaybackListener {

    /**
     * minTimeText shows the current position and maxTimeText the total duration, both formatted by
     * formatTime.
     */
    private TextView minTimeText, maxTimeText;
    private SeekBar seekBar;
    private DrawingView drawingView;
    /**
     * Null when no player exists; startPlayer creates it and stopPlayer clears it, so a finished
     * playback still keeps a non-null player until a size change or onStop.
     */
    private StrokePlayer player;
    /**
     * Only getPath() of this URI is used, so it must point to a local file; onNewIntent replaces
     * it, but it takes effect only when the next player is created.
     */
    private Uri dataUri;

    /**
     * Taken from drawingView in onPlaybackStart, so it stays null until the first playback starts.
     */
    private Handler handler;
    /**
     * 播放进度更新
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // While playing, it mirrors the player's position in milliseconds onto the bar and
            // label; once stopped, it pins both to the bar's maximum.
            if (isPlaying()) {
                seekBar.setProgress((int) player.getPosition());
                minTimeText.setText(formatTime(player.getPosition()));
                // Re-posts itself every 300 ms while playing.
                handler.postDelayed(this, 300);
            } else {
                seekBar.setProgress(seekBar.getMax());
                minTimeText.setText(formatTime(seekBar.getMax()));
            }
        }
    };

    /**
     * 格式化时间
     *
     * @param time 毫秒
     */
    private String formatTime(long time) {
        // Splits milliseconds into h, m and s; for example, 3725000 ms gives 3725 s, which is 5 s,
        // 2 min and 1 h, shown as "01:02:05", while 125000 ms gives "02:05". Locale.US keeps the
        // digits ASCII on any device locale.
        time /= 1000;
        int second = (int) (time % 60);
        time /= 60;
        int minute = (int) (time % 60);
        time /= 60;
        int hour = (int) time;

        if (hour > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
        } else {
            return String.format(Locale.US, "%02d:%02d", minute, second);
        }
    }

    private boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Does nothing while a player exists, so restarting for a new size needs stopPlayer first.
     */
    private void startPlayer() {
        if (player == null) {
            player = new StrokePlayer(new File(dataUri.getPath()));
            // The view already has a non-zero size here; onLayoutChange later compares it with
            // player.getViewWidth() and getViewHeight().
            player.setView(drawingView).setListener(this).startPlayback();
        }
    }

    private void stopPlayer() {
        if (player != null) {
            player.stopPlayback();
            player = null;
        }
    }

    // region 播放过程回调
    @Override
    public void onPlaybackStart(StrokePlayer player) {
        // The duration is cast to int, so the seek bar range is in milliseconds.
        seekBar.setMax((int) player.getDuration());
        maxTimeText.setText(formatTime(player.getDuration()));
        // 开始更新进度
        handler = drawingView.getHandler();
        // run() below updates the bar and label at once instead of waiting for the first delayed
        // tick.
        handler.postDelayed(progressUpdater, 300);
        progressUpdater.run();
    }

    @Override
    public void onPlaybackFinish(StrokePlayer player) {
        // Stops the refresh chain, then one last run pins the bar to its end, because the player
        // no longer reports playing.
        handler.removeCallbacks(progressUpdater);
        progressUpdater.run();
    }

    @Override
    public void onPlaybackStop(StrokePlayer player) {
        // A stop, too, can come before onPlaybackStart sets handler.
        drawingView.removeCallbacks(progressUpdater);
        progressUpdater.run();
    }

    @Override
    public void onPlaybackError(StrokePlayer player) {
        // An error can come before onPlaybackStart sets handler; the view's handler is the same.
        drawingView.removeCallbacks(progressUpdater);
        // Tells the user the file could not be played; the bar keeps its last value.
        Toast.makeText(this, R.string.drawing_player_error, Toast.LENGTH_SHORT).show();
    }
    // endregion

    // region onXXX
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置全屏并保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_drawing_player);
        drawingView = findViewById(R.id.drawingView);
        // Disabled so touches cannot draw over the replay.
        drawingView.setEnabled(false);
        // 监听布局变化
        drawingView.addOnLayoutChangeListener(this);

        seekBar = findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        minTimeText = findViewById(R.id.min);
        maxTimeText = findViewById(R.id.max);
        // The data URI must be set by the caller; a null URI would fail once startPlayer reads its
        // path.
        dataUri = getIntent().getData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 删除布局变化监听
        drawingView.removeOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int
        oldRight, int oldBottom) {
        // 布局变化了
        int w = drawingView.getWidth();
        int h = drawingView.getHeight();
        // Before the first layout the size is zero, so playback waits until the view has real
        // dimensions.
        if (w > 0 && h > 0) {
            if (player != null) {
                // 正在播放或已播完，并且视图的宽高发生了变化，需要终止当前播放
                if (player.getViewWidth() != w || player.getViewHeight() != h) {
                    // Drops the old player so that startPlayer below builds one for the new size.
                    stopPlayer();
                } else {
                    // 宽高没有变化，则不处理
                    return;
                }
            }
            // 重新开启播放，以便适应新的宽高
            startPlayer();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // setIntent keeps getIntent() consistent with the new data for later reads.
        dataUri = intent.getData();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarts playback when returning to the activity, but only if the view has already been
        // laid out; otherwise onLayoutChange starts it.
        if (!isPlaying() && drawingView.getWidth() > 0 && drawingView.getHeight() > 0) {
            // 开启播放
            startPlayer();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping here means a return to the activity replays from the beginning.
        stopPlayer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (isPlaying()) {
            // Progress is in milliseconds, matching the maximum set from getDuration.
            player.seek(seekBar.getProgress());
        }
    }
    // endregion
}

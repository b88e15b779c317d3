package com.rentevio.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerImpl;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.rentevio.Loopback;
import com.rentevio.drawing.DrawingPlayerActivity;
import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.path.Step;
import com.rentevio.drawing.path.Stroke;
import com.rentevio.drawing.shape.PathShape;
import com.rentevio.drawing.view.BaseDrawingLayer;
import com.rentevio.ik.filemanager.FileViewer;
import com.rentevio.ik.filemanager.FtpTransferTest;
import com.rentevio.smartclass.teacher.MainActivity;
import com.rentevio.smartclass.teacher.helper.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The annotation window over the mirrored screen, its global tools, and the replay of a drawing.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingToolbarTest {
    /**
     * The device's shared storage, mounted and holding its public folders as on a device; one for
     * all the tests, as the app fixes its folders once.
     */
    private static final Path sharedStorage = createSharedStorage();
    private Application app;
    private RemoteController controller;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(sharedStorage);
        ShadowEnvironment.setExternalStoragePublicDirectory(sharedStorage);
        app = RuntimeEnvironment.getApplication();
        controller = (RemoteController) Loopback.bindableRemoteService();
        AppState.requestConnection(c -> { });
        idle(0);
        File[] old = FileUtils.drawingsDir.listFiles();
        if (old != null) for (File file : old) file.delete();
    }

    @Test
    public void mirroringShowsTheToolsWhoseBrushOpensTheDrawingWindowAndWhoseMiracastStops() throws Exception {
        controller.setProjection(Loopback.projection());
        controller.startMirroring();
        idle(0);
        final View brush = find(R.id.brush);
        assertEquals(View.VISIBLE, brush.getVisibility());

        brush.performClick();
        idle(0);
        assertNotNull(find(R.id.drawingView));
        assertEquals(View.INVISIBLE, brush.getVisibility());

        // The palette's preset colour and size reach the controller's brush and the drawing's.
        find(R.id.palette).performClick();
        idle(0);
        final ViewGroup presets = (ViewGroup) find(R.id.presetColors);
        assertEquals(8, presets.getChildCount());
        final int color = app.getResources().getIntArray(R.array.brush_preset)[4];
        presets.getChildAt(4).performClick();
        idle(0);
        assertNull(find(R.id.presetColors));
        assertEquals(color, controller.getBrushColor());
        assertEquals(color, ((DrawingView) find(R.id.drawingView)).getBrush().getColor());

        find(R.id.close).performClick();
        idle(0);
        assertNull(find(R.id.drawingView));
        assertEquals(View.VISIBLE, brush.getVisibility());

        find(R.id.miracast).performClick();
        idle(0);
        assertFalse(controller.isMirroring());
        assertNull(find(R.id.brush));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void strokesDrawnCanBeUndoneRedoneAndClearedAndTheUndoButtonFollows() {
        final DrawingToolbar toolbar = new DrawingToolbar(app);
        toolbar.show(null);
        idle(0);
        final DrawingView view = (DrawingView) find(R.id.drawingView);
        final BaseDrawingLayer base = baseLayer(view);
        final View undo = find(R.id.undo);
        assertFalse(undo.isEnabled());

        stroke(view, 20, 20);
        stroke(view, 40, 200);
        assertEquals(2, base.getDrawnSteps().size());
        assertTrue(undo.isEnabled());

        undo.performClick();
        assertEquals(1, base.getDrawnSteps().size());
        view.redo();
        assertEquals(2, base.getDrawnSteps().size());

        find(R.id.clear).performClick();
        assertEquals(0, base.getDrawnSteps().size());
        undo.performClick();
        assertEquals(2, base.getDrawnSteps().size());
        undo.performClick();
        undo.performClick();
        assertEquals(0, base.getDrawnSteps().size());
        assertFalse(undo.isEnabled());

        // Nothing left to undo: closing keeps no track.
        toolbar.hide();
        final File[] saved = FileUtils.drawingsDir.listFiles();
        assertTrue(saved == null || saved.length == 0);
    }

    @Test
    public void strokesKeptBeforeLayoutAndAcrossASavedStateAreDrawnAtTheViewsSize() {
        // Before layout the steps are only kept: an undo there rebuilds without a canvas.
        final DrawingView view = new DrawingView(app);
        view.setId(R.id.drawingView);
        stroke(view, 20, 20);
        stroke(view, 40, 200);
        view.undo();
        final ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screen.get().setContentView(view);
        idle(200);
        assertTrue(shown(view).contains("Path [Point(20.0,20.0,MOVE_TO)"));

        // Saved on the way to the background, then back without being recreated and resized.
        screen.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
        view.setLayoutParams(new FrameLayout.LayoutParams(view.getWidth() - 20, view.getHeight() - 20));
        idle(200);
        assertTrue(shown(view).contains("Bitmap (300 x 450)\nBitmap (300 x 450)\nBitmap (300 x 450)\nPath [Point(20.0,20.0,MOVE_TO)"));
    }

    @Test
    public void aShapeSetBackFromErasingDrawsInItsColourAgain() {
        final Canvas canvas = new Canvas();
        final Stroke line = new Stroke();
        line.addPoint(10, 50);
        line.addPoint(90, 50);
        new PathShape(10, Color.RED).setErase(true).setErase(false).draw(canvas, line, false);
        assertNull(((ShadowLegacyCanvas) Shadow.extract(canvas)).getDrawnPathPaint(0).getXfermode());
    }

    @Test
    public void anEdgePullDraggedBackToNothingEndsWithItsTouch() {
        final List<Integer> slides = new ArrayList<>();
        final DrawingView view = new DrawingView(app) {
            @Override
            protected void onLeftSlide(int position) {
                slides.add(position);
            }
        };
        view.setDrawingEnabled(false);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        idle(0);
        drag(view, 100, 130, 100);
        assertEquals("[10, 0]", slides.toString());
        // A short drag after it starts no pull.
        drag(view, 100, 103);
        assertEquals("[10, 0]", slides.toString());
    }

    @Test
    public void aClosedDrawingIsSavedAndFromInternalStorageItsTrackReplaysToTheSameSteps() throws Exception {
        final DrawingToolbar toolbar = new DrawingToolbar(app);
        toolbar.show(null);
        idle(0);
        final DrawingView view = (DrawingView) find(R.id.drawingView);
        stroke(view, 20, 20);
        idle(700);
        stroke(view, 40, 200);
        find(R.id.undo).performClick();
        idle(300);
        stroke(view, 60, 100);
        find(R.id.close).performClick();

        final File[] saved = FileUtils.drawingsDir.listFiles();
        assertEquals(1, saved.length);
        final JSONObject track = new JSONObject(new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8));
        assertEquals("[Draw, Draw, Undo, Draw]", actions(track.getJSONArray("steps")).toString());

        // Internal storage lists the shared storage, the track down in the app's folder; a tap on it
        // opens the player.
        Files.write(new File(Environment.getExternalStorageDirectory(), "notes.txt").toPath(), new byte[1]);
        final FileViewer viewer = Robolectric.buildActivity(FileViewer.class).setup().get();
        viewer.findViewById(R.id.internalSDCard).performClick();
        assertTrue(FtpTransferTest.names(FtpTransferTest.list(viewer)).contains("notes.txt"));
        for (Path name : Environment.getExternalStorageDirectory().toPath().relativize(saved[0].toPath())) {
            final RecyclerView list = FtpTransferTest.list(viewer);
            FtpTransferTest.names(list);
            FtpTransferTest.row(list, name.toString()).performClick();
        }
        final Intent opened = shadowOf(viewer).getNextStartedActivity();
        assertEquals(DrawingPlayerActivity.class.getName(), opened.getComponent().getClassName());
        final DrawingPlayerActivity player = Robolectric.buildActivity(DrawingPlayerActivity.class, opened).setup().get();
        final DrawingView replay = player.findViewById(R.id.drawingView);
        final long end = SystemClock.uptimeMillis() + 10000;
        while (baseLayer(replay).getDrawnSteps().size() != 2 || actionsOf(replay).size() < 4) {
            assertTrue(SystemClock.uptimeMillis() < end);
            idle(50);
            Thread.sleep(5);
        }
        assertEquals(actions(track.getJSONArray("steps")), actionsOf(replay));
        final SeekBar seekBar = player.findViewById(R.id.seekBar);
        assertTrue(track.getLong("duration") > 0);
        assertEquals(track.getLong("duration"), seekBar.getMax());
    }

    @Test
    public void aStoppedOrFinishedReplayNoLongerMovesTheBarAndANewSizeReplaysIt() throws Exception {
        final File track = new File(app.getCacheDir(), "track.json");
        Files.write(track.toPath(), ("{\"background\":\"#00000000\",\"startPTS\":0,\"duration\":600,\"steps\":["
            + "{\"action\":\"Draw\",\"pts\":0,\"size\":0.02,\"color\":\"#FFFF0000\",\"points\":[{\"x\":0.5,\"y\":0.2,"
            + "\"pts\":0},{\"x\":0.5,\"y\":0.5,\"pts\":300},{\"x\":0.5,\"y\":0.8,\"pts\":600}]}]}").getBytes(StandardCharsets.UTF_8));
        final ActivityController<DrawingPlayerActivity> screen = Robolectric.buildActivity(DrawingPlayerActivity.class,
            new Intent(app, DrawingPlayerActivity.class).setData(Uri.fromFile(track))).setup();
        final DrawingView view = screen.get().findViewById(R.id.drawingView);
        final SeekBar seekBar = screen.get().findViewById(R.id.seekBar);
        final List<Step> steps = baseLayer(view).getDrawnSteps();
        // Stopped halfway, nothing moves the bar any more.
        assertTrue(Loopback.waitFor(() -> seekBar.getMax() == 600, 5000));
        screen.pause().stop();
        seekBar.setProgress(0);
        idle(1000);
        assertEquals(0, seekBar.getProgress());

        // Back on screen the replay starts over and runs to its end.
        screen.restart().start().resume();
        final long end = SystemClock.uptimeMillis() + 10000;
        while (steps.size() != 1 || !steps.get(0).isCommitted()) {
            assertTrue(SystemClock.uptimeMillis() < end);
            idle(100);
            Thread.sleep(20);
        }
        // The finish is posted right after the stroke's end.
        Thread.sleep(100);
        idle(0);
        seekBar.setProgress(0);
        idle(1000);
        assertEquals(0, seekBar.getProgress());

        view.getLayoutParams().width = view.getWidth() / 2;
        view.requestLayout();
        assertTrue(Loopback.waitFor(() -> steps.size() == 1 && steps.get(0).getStroke().getPoints().get(0).x == view.getWidth() / 2f, 5000));
    }

    @Test
    public void aMissingTrackShowsThePlayersError() throws Exception {
        Robolectric.buildActivity(DrawingPlayerActivity.class, new Intent(app, DrawingPlayerActivity.class)
            .setData(Uri.fromFile(new File(FileUtils.drawingsDir, "missing.json")))).setup();
        final String error = app.getString(R.string.drawing_player_error);
        assertTrue(Loopback.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    private static Path createSharedStorage() {
        try {
            return Files.createTempDirectory("shared-storage");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> actions(JSONArray steps) throws Exception {
        final List<String> actions = new ArrayList<>();
        for (int i = 0; i < steps.length(); i++) actions.add(steps.getJSONObject(i).getString("action"));
        return actions;
    }

    private static List<String> actionsOf(DrawingView view) throws Exception {
        return actions(new JSONObject(new String(view.getCompactTrackData(), StandardCharsets.UTF_8)).getJSONArray("steps"));
    }

    private static BaseDrawingLayer baseLayer(DrawingView view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof BaseDrawingLayer) return (BaseDrawingLayer) view.getChildAt(i);
        }
        throw new AssertionError("no base layer");
    }

    /** What the base layer shows, as Robolectric's canvas describes its drawing. */
    private static String shown(DrawingView view) {
        final Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        baseLayer(view).draw(canvas);
        return ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDescription();
    }

    /** A one-finger stroke of five points, 40 ms apart, going right and down from (x, y). */
    private static void stroke(DrawingView view, float x, float y) {
        final long down = SystemClock.uptimeMillis();
        for (int i = 0; i < 5; i++) {
            final int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            final MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + i * 15, y + i * 10, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
            idle(40);
        }
    }

    /** A one-finger touch at y 100 through these x positions. */
    private static void drag(View view, float... xs) {
        final long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= xs.length; i++) {
            final int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            final MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs[Math.min(i, xs.length - 1)], 100, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The first view with this id among the windows the app has added. */
    private View find(int id) {
        final WindowManagerImpl windowManager = (WindowManagerImpl) app.getSystemService(Context.WINDOW_SERVICE);
        for (View root : Shadow.<ShadowWindowManagerImpl>extract(windowManager).getViews()) {
            final View view = root.findViewById(id);
            if (view != null) return view;
        }
        return null;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

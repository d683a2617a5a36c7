package org.me.droidcraft;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone around the game: a mounted card, playable sounds, a landscape 800x480 screen and the
 * surface that updateGame draws on. A player's taps, wiggles, menu choices and dialog buttons go
 * through the game's own handlers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameHost {
    MainActivity game;
    ActivityController<MainActivity> controller;
    Bitmap screen;

    @Before
    public void startGame() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        game = launch();
    }

    /** Starts the game as Android would, then takes over its 40 ms loop to run frames by hand. */
    MainActivity launch() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity started = controller.get();
        stopLoop(started);
        MainActivity.rand = new Random(7);
        screen = Bitmap.createBitmap(started.ScreenHeight, started.ScreenWidth, Bitmap.Config.ARGB_8888);
        started.dHolder = new ScreenHolder(screen);
        idle();
        return started;
    }

    static void stopLoop(MainActivity running) throws InterruptedException {
        running.stopThreads = true;
        for (Thread t : loops()) t.join();
    }

    /** The threads running the game's loop. */
    static List<Thread> loops() {
        List<Thread> loops = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().endsWith("$RunThread")) loops.add(t);
        return loops;
    }

    /**
     * Every roll comes up highest and every coin true (lucky: nothing breaks, every swing is
     * taken) or 0 and false (unlucky: everything breaks).
     */
    static void rig(boolean lucky) {
        MainActivity.rand = new Random() {
            @Override
            public int nextInt(int bound) {
                return lucky ? bound - 1 : 0;
            }

            @Override
            public boolean nextBoolean() {
                return lucky;
            }
        };
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) game.updateGame();
        idle();
    }

    /** Clears the blocks around (bx, by) to grass and stands the player still on its centre. */
    void standOn(int bx, int by) {
        for (int x = Math.max(bx - 2, 0); x <= Math.min(bx + 2, 47); x++)
            for (int y = Math.max(by - 2, 0); y <= Math.min(by + 2, 47); y++) game.loadedMap.Block[x][y] = FBMap.BLOCK_TYPE.GRASS;
        game.AllActors.retainAll(java.util.Collections.singleton(game.Player));
        moveTo(bx, by);
    }

    void moveTo(int bx, int by) {
        game.Player.X = game.Player.XTarget = (bx + 0.5f) * FBMap.BLOCK_SIZE;
        game.Player.Y = game.Player.YTarget = (by + 0.5f) * FBMap.BLOCK_SIZE;
        frames(1);
    }

    /** A touch ending at the centre of block (bx, by), held for the given time. */
    void touch(int action, int bx, int by, long held) {
        touchAt(action, (bx + 0.5f) * FBMap.BLOCK_SIZE, (by + 0.5f) * FBMap.BLOCK_SIZE, held);
    }

    /** A touch at map pixel (mapX, mapY): the screen's x runs along the map's Y. */
    void touchAt(int action, float mapX, float mapY, long held) {
        game.gameView.onTouchEvent(MotionEvent.obtain(0, held, action, mapY - game.ScreenOffsetY, mapX - game.ScreenOffsetX, 0));
        idle();
    }

    void tap(int bx, int by) {
        touch(MotionEvent.ACTION_UP, bx, by, 100);
    }

    /** Selects block (bx, by) with a tap, then wiggles a finger held on it. */
    void dig(int bx, int by) {
        tap(bx, by);
        touch(MotionEvent.ACTION_MOVE, bx, by, 500);
    }

    /** A tap on inventory slot i, laid out as DrawItems draws it. */
    void tapSlot(int i, boolean longTap) {
        int columns = (game.ScreenHeight - FBMap.BLOCK_SIZE) / (FBMap.BLOCK_SIZE * 2);
        float x = FBMap.BLOCK_SIZE * (2 * (i % columns) + 1.5f), y = FBMap.BLOCK_SIZE * (2 * (i / columns) + 1.5f);
        game.gameView.onTouchEvent(MotionEvent.obtain(0, longTap ? 500 : 100, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    RoboMenu openMenu() {
        RoboMenu menu = new RoboMenu(game);
        game.onPrepareOptionsMenu(menu);
        return menu;
    }

    List<String> menuTitles() {
        RoboMenu menu = openMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    void choose(String title) {
        RoboMenu menu = openMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                game.onOptionsItemSelected(menu.getItem(i));
                idle();
                return;
            }
        fail("menu has no " + title);
    }

    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    static void answerYes() {
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    static String dialogText() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    int held(int type) {
        return Helpers.GetItem(game.Player.HeldItems, (byte) type).itemCount;
    }

    void give(int type, int count) {
        Helpers.AddItem(game.Player.HeldItems, (byte) type, count);
    }

    void select(int type) {
        game.Player.SelectedItem = Helpers.GetItem(game.Player.HeldItems, (byte) type);
    }

    int blockX() {
        return (int) (game.Player.X / FBMap.BLOCK_SIZE);
    }

    int blockY() {
        return (int) (game.Player.Y / FBMap.BLOCK_SIZE);
    }

    File saved(String name) {
        return new File(game.storageDir, name);
    }

    /** The phone's screen: lockCanvas draws into a bitmap. */
    static class ScreenHolder implements SurfaceHolder {
        final Bitmap bitmap;

        ScreenHolder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Canvas lockCanvas() {
            return new Canvas(bitmap);
        }

        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        public void unlockCanvasAndPost(Canvas canvas) {}
        public void addCallback(Callback callback) {}
        public void removeCallback(Callback callback) {}
        public boolean isCreating() { return false; }
        public void setType(int type) {}
        public void setFixedSize(int width, int height) {}
        public void setSizeFromLayout() {}
        public void setFormat(int format) {}
        public void setKeepScreenOn(boolean screenOn) {}
        public Surface getSurface() { return null; }
        public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
    }
}

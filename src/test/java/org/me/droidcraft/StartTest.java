package org.me.droidcraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 1 and 2. The start leaves target/droidcraft-screen.png, the screen a player sees. */
public class StartTest extends GameHost {

    @Test
    public void startGeneratesTheWorldShowsTheWelcomeAndDrawsFrames() throws Exception {
        assertTrue(dialogText().startsWith("Welcome to DroidCraft"));
        assertEquals(40, FBMap.BLOCK_SIZE);
        assertTrue(saved("").isDirectory());
        int bx = (int) (game.Player.X / FBMap.BLOCK_SIZE), by = (int) (game.Player.Y / FBMap.BLOCK_SIZE);
        assertFalse(game.loadedMap.CheckSolid(bx, by, true));
        assertEquals(3, game.SavedRecipes.size());

        frames(25);
        File png = new File("target/droidcraft-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);
        // The hero, white in full daylight, around the screen's centre unless the view is held
        // at a map edge; tree crowns may hide part of it.
        int px = (int) game.Player.Y - game.ScreenOffsetY, py = (int) game.Player.X - game.ScreenOffsetX;
        boolean heroShown = false;
        for (int x = px - 20; x < px + 20; x++)
            for (int y = py - 36; y < py + 18; y++) heroShown |= screen.getPixel(x, y) == 0xFFFCFCFC;
        assertTrue(heroShown);
        assertNotEquals(screen.getPixel(0, game.ScreenWidth - 1), 0);
        boolean lifeShown = false; // "Life: 100%" in its red at the top left
        for (int x = 5; x < 120; x++)
            for (int y = 4; y < 24; y++) lifeShown |= screen.getPixel(x, y) == 0xFFFF6060;
        assertTrue(lifeShown);
    }

    @Test
    public void withoutStorageTheGameSaysSoAndCloses() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        MainActivity closed = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("Storage not mounted! DroidCraft closed.", toast());
        assertTrue(closed.isFinishing());
    }
}

/*
 * Each test writes blocks straight into the loaded map, places actors with spawnEnemy and drives
 * taps and frames from GameHost, then checks blocks, counts, light, health or sounds. rig(true) or
 * rig(false) removes chance from digging, breaking, fights and river shapes, and night() keeps the
 * sun off monsters. Sounds are checked on the SoundPool that SoundManager keeps in a static field,
 * and ambient tracks on the activity's media player. Map changes go through MoveToMap or walking
 * off an edge, so block() reads game.loadedMap afresh each time.
 */
package org.me.droidcraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.me.droidcraft.FBMap.BLOCK_TYPE.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

/** Jobs 3 to 6, 13, 14, 16 and 20: walking, tapped blocks, digging, placing, levels, map edges, time and sound. */
public class WorldTest extends GameHost {

    /**
     * Indexed [x][y] over the current 48 × 48 map. It is fetched on every call so it follows
     * whichever map is loaded after MoveToMap or an edge crossing.
     */
    byte[][] block() {
        return game.loadedMap.Block;
    }

    /**
     * mSoundPool is a private static field, so it is read by reflection with a null instance. The
     * Robolectric shadow records which raw resource ids were played.
     */
    static boolean played(int rawId) throws Exception {
        Field pool = SoundManager.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(rawId);
    }

    @Test
    public void walkGoesToTheTappedBlockAndSolidBlocksStopIt() {
        standOn(20, 20);
        tap(20, 22);
        frames(40);
        assertEquals(22, blockY());
        block()[20][20] = STONE;
        tap(20, 18);
        frames(40);
        assertEquals(21, blockY());
        assertEquals(20, blockX());
    }

    @Test
    public void aTapOpensAndClosesADoorButNeverClosesItOnThePlayer() {
        standOn(20, 20);
        block()[20][22] = DOORCLOSED;
        tap(20, 22);
        assertEquals(DOOROPEN, block()[20][22]);
        tap(20, 22);
        assertEquals(DOORCLOSED, block()[20][22]);
        tap(20, 22);
        frames(40);
        assertEquals(22, blockY());
        tap(20, 22);
        assertEquals(DOOROPEN, block()[20][22]);
    }

    @Test
    public void tappedTntDigsItsRangeForThePlayerChainsAndHurtsActors() {
        // The cleared strip leaves only the placed blocks in the blast area. The two dug stones,
        // at 2 blocks from the first TNT and 3 from the chained one, are the 2 stones the player
        // receives. Hard rock gives way 2 blocks from the blast but holds at 3. The enemy 1 block
        // from the TNT dies.
        standOn(20, 20);
        for (int x = 14; x < 27; x++)
            for (int y = 20; y < 36; y++) block()[x][y] = GRASS;
        block()[20][23] = STONE; // 2 from the tapped TNT
        block()[20][25] = TNT;
        block()[20][28] = TNT; // in range: it explodes too
        block()[20][31] = STONE; // only the second blast reaches it
        block()[20][33] = STONE; // beyond both
        block()[22][25] = HARD_ROCK; // hard rock gives way only within half the range
        block()[17][25] = HARD_ROCK;
        FBActor near = game.loadedMap.spawnEnemy(20.5f * FBMap.BLOCK_SIZE, 26.5f * FBMap.BLOCK_SIZE, 0);
        tap(20, 25);
        frames(1);
        assertEquals(DIRT_FLOOR, block()[20][25]);
        assertEquals(DIRT_FLOOR, block()[20][23]);
        assertEquals(DIRT_FLOOR, block()[20][28]);
        assertEquals(DIRT_FLOOR, block()[20][31]);
        assertEquals(STONE, block()[20][33]);
        assertEquals(DIRT_FLOOR, block()[22][25]);
        assertEquals(HARD_ROCK, block()[17][25]);
        assertEquals(2, held(STONE));
        assertTrue(near.Health <= 0);
        assertEquals(100, game.Player.Health); // 4.5 blocks away, out of range
    }

    @Test
    public void wigglingOnATreeInReachDigsTwoWoodWithTheShovelSound() throws Exception {
        standOn(20, 20);
        block()[20][21] = TREE;
        dig(20, 21);
        assertEquals(2, held(WOOD));
        assertEquals(DIRT_FLOOR, block()[20][21]);
        assertTrue(played(R.raw.shovel));
    }

    @Test
    public void diggingNeedsReachAndTheRightPick() {
        rig(true);
        standOn(20, 20);
        block()[20][22] = STONE;
        dig(20, 22);
        assertEquals(STONE, block()[20][22]);

        block()[20][21] = IRON;
        dig(20, 21);
        assertEquals("Need better digging tool!", toast());
        assertEquals(0, held(IRON));
        assertEquals(DIRT_FLOOR, block()[20][21]);

        give(STONE_PICK, 1);
        select(STONE_PICK);
        block()[20][21] = IRON;
        dig(20, 21);
        assertEquals(1, held(IRON));

        block()[21][20] = POWERSTONE;
        dig(21, 20);
        assertEquals(0, held(POWERSTONE));

        block()[19][20] = ENEMYSPAWNER;
        dig(19, 20);
        assertEquals("Iron/power pick required!", toast());
        assertEquals(ENEMYSPAWNER, block()[19][20]);

        give(IRON_PICK, 1);
        select(IRON_PICK);
        block()[21][20] = POWERSTONE;
        dig(21, 20);
        assertEquals(1, held(POWERSTONE));
        dig(19, 20);
        assertEquals(DIRT_FLOOR, block()[19][20]);
        assertEquals("Iron Pick broke!", toast());
        assertEquals(0, held(IRON_PICK));
    }

    @Test
    public void aDugRecipeHintTeachesARecipeAndAnEmptyBucketFillsOnLiquid() {
        standOn(20, 20);
        block()[20][21] = RECIPEHINT;
        dig(20, 21);
        assertTrue(dialogText().startsWith("Recipe hint!"));
        assertEquals(4, game.SavedRecipes.size());

        give(BUCKET, 2);
        select(BUCKET);
        block()[20][21] = WATER;
        dig(20, 21);
        block()[21][20] = LAVA;
        dig(21, 20);
        assertEquals(1, held(BUCKETWATER));
        assertEquals(1, held(BUCKETLAVA));
        assertEquals(0, held(BUCKET));
        assertEquals(WATER, block()[20][21]);
    }

    @Test
    public void theSelectedItemIsPlacedOnTheSelectedBlockWhenInReach() throws Exception {
        standOn(20, 20);
        give(WORKBENCH, 2);
        select(WORKBENCH);
        tap(20, 22);
        frames(10);
        assertEquals(WORKBENCH, block()[20][22]);
        assertEquals(21, blockY());
        assertEquals(1, held(WORKBENCH));
        assertTrue(played(R.raw.thud));
    }

    @Test
    public void placingSkipsThePlayerAndFarBlocksPoursBucketsLightsFireAndSetsTheSpawnPoint() {
        rig(true);
        standOn(20, 20);
        give(WORKBENCH, 1);
        select(WORKBENCH);
        tap(20, 20);
        frames(10);
        assertEquals(GRASS, block()[20][20]);
        block()[20][22] = TREE;
        tap(20, 22);
        frames(10);
        assertEquals(TREE, block()[20][22]);
        assertEquals(1, held(WORKBENCH));

        give(BUCKETWATER, 1);
        select(BUCKETWATER);
        moveTo(20, 20);
        tap(20, 18);
        frames(10);
        assertEquals(WATER, block()[20][18] == WATER2 ? WATER : block()[20][18]);
        assertEquals(1, held(BUCKETWATER));

        give(FIREPLACE, 1);
        select(FIREPLACE);
        moveTo(20, 20);
        tap(22, 20);
        frames(10);
        assertEquals(FIREPLACE, block()[22][20]);
        assertEquals(FBMap.MIN_LIGHT + 180 - FBMap.LIGHT_DROPOFF, game.loadedMap.BlockLight[21][20]);

        give(SPAWNPOOL, 1);
        select(SPAWNPOOL);
        moveTo(20, 20);
        tap(18, 20);
        frames(10);
        assertEquals(SPAWNPOOL, block()[18][20]);
        assertEquals("Spawn point set", toast());
        assertTrue(game.SpawnPointExists(game));
    }

    @Test
    public void lightFadesWithDistanceAndStopsAtWalls() {
        for (int x = 8; x < 33; x++)
            for (int y = 8; y < 33; y++) block()[x][y] = GRASS;
        block()[20][20] = POWER_LIGHT;
        block()[20][22] = STONE;
        game.loadedMap.ProcessAllLights();
        short[][] light = game.loadedMap.BlockLight;
        assertEquals(FBMap.MIN_LIGHT + 255 - 2 * FBMap.LIGHT_DROPOFF, light[22][20]);
        assertEquals(255, light[20][22]); // the wall's face takes its lit neighbour's light
        assertEquals(FBMap.MIN_LIGHT, light[20][23]); // behind the wall
        assertEquals(FBMap.MIN_LIGHT, light[20][31]); // out of reach
    }

    @Test
    public void digDownAndEnterTheHoleToArriveOnTheMatchingHoleBelowAndBackUp() {
        standOn(20, 20);
        give(STONE_SHOVEL, 1);
        select(STONE_SHOVEL);
        choose("Dig Down");
        assertEquals(HOLE_DOWN, block()[20][20]);
        assertEquals(0, held(STONE_SHOVEL));
        tap(20, 20);
        choose("Enter Hole");
        assertEquals(1, game.loadedMap.MyZ);
        assertEquals(HOLE_UP, block()[20][20]);
        assertEquals(20, blockX());
        assertEquals(20, blockY());
        assertEquals(R.raw.droidcave, shadowOf(game.ambientPlayer).getSourceResId());
        tap(20, 20);
        choose("Enter Hole");
        assertEquals(0, game.loadedMap.MyZ);
        assertEquals(HOLE_DOWN, block()[20][20]);
    }

    @Test
    public void shovelsDigByTierAndDepthAndNotOnAHole() {
        standOn(20, 20);
        give(STONE_SHOVEL, 2);
        select(STONE_SHOVEL);
        assertFalse(menuTitles().contains("Dig Up"));
        block()[20][20] = HOLE_DOWN;
        choose("Dig Down");
        assertEquals("Hole already here!", toast());
        assertEquals(2, held(STONE_SHOVEL));

        game.MoveToMap(0, 0, 1, false);
        standOn(20, 20);
        choose("Dig Down");
        assertEquals("Shovel inadequate...", toast());
        choose("Dig Up");
        assertEquals(HOLE_UP, block()[20][20]);
        standOn(20, 20);
        give(IRON_SHOVEL, 1);
        select(IRON_SHOVEL);
        choose("Dig Down");
        assertEquals(HOLE_DOWN, block()[20][20]);

        game.MoveToMap(0, 0, 3, false);
        give(POWER_SHOVEL, 1);
        select(POWER_SHOVEL);
        assertFalse(menuTitles().contains("Dig Down"));
        assertTrue(menuTitles().contains("Dig Up"));
    }

    @Test
    public void walkingOffAnEdgeSavesTheMapAndEntersTheNeighbourWithMatchingEdges() {
        standOn(20, 46);
        block()[10][10] = WORKBENCH;
        byte[] edge = new byte[48];
        for (int x = 0; x < 48; x++) edge[x] = block()[x][47] == WATER2 ? WATER : block()[x][47];
        tap(20, 47);
        for (int i = 0; i < 60 && game.loadedMap.MyY == 0; i++) frames(1);
        assertEquals(1, game.loadedMap.MyY);
        assertEquals(0, blockY());
        assertTrue(saved("0_0_0.dat").exists());
        assertTrue(saved("Enemies0_0_0.dat").exists());
        for (int x = 0; x < 48; x++)
            assertEquals(edge[x], block()[x][0] == WATER2 ? WATER : block()[x][0]);

        standOn(20, 1);
        tap(20, 0);
        for (int i = 0; i < 60 && game.loadedMap.MyY == 1; i++) frames(1);
        assertEquals(0, game.loadedMap.MyY);
        assertEquals(47, blockY());
        assertEquals(WORKBENCH, block()[10][10]);
    }

    @Test
    public void aRiverRunningOverAnyEdgeIsCarriedInward() {
        rig(true); // straight rivers at their full length
        for (int side = 0; side < 4; side++) {
            FBMap map = new FBMap(0, 0, 1, true);
            int edge = side % 2 == 0 ? 0 : 47, inland = side % 2 == 0 ? 15 : 32;
            for (int i = 20; i < 32; i++)
                if (side < 2) map.Block[i][edge] = WATER;
                else map.Block[edge][i] = WATER;
            map.ContinuePaths(WATER, 30, 16);
            boolean carried = false;
            for (int i = 0; i < 48; i++) carried |= (side < 2 ? map.Block[i][inland] : map.Block[inland][i]) == WATER;
            assertTrue("side " + side, carried);
        }
    }

    /** The player fights at night, so the sun does not hurt the monster. */
    void night() {
        game.isNight = true;
        game.loadedMap.SunLight = MainActivity.NIGHT_LIGHT;
    }

    @Test
    public void aTappedEnemyIsTargetedAndFoughtUntilItDropsItsItem() {
        standOn(20, 20);
        night();
        rig(true); // every swing is taken and the sword holds
        give(POWER_SWORD, 1);
        select(POWER_SWORD);
        // 1.5 blocks away: within the player's reach and out of the monster's
        FBActor enemy = game.loadedMap.spawnEnemy(20.5f * FBMap.BLOCK_SIZE, 22f * FBMap.BLOCK_SIZE, 0);
        touchAt(MotionEvent.ACTION_UP, enemy.X, enemy.Y, 100);
        assertSame(enemy, game.Player.Target);
        frames(1);
        assertTrue(enemy.Health <= 0);
        assertEquals(1, held(RAWMEAT));
        assertEquals(100, game.Player.Health);

        MainActivity.rand = new Random(7);
        FBActor chaser = game.loadedMap.spawnEnemy(22.5f * FBMap.BLOCK_SIZE, 22.5f * FBMap.BLOCK_SIZE, 0);
        for (int i = 0; i < 3000 && (game.Player.Health == 100 || near(chaser) > 1.33f); i++) frames(1);
        assertTrue(near(chaser) <= 1.33f);
        assertTrue(game.Player.Health < 100);
    }

    /**
     * Straight-line distance between the actor's and the player's pixel positions, in blocks.
     */
    float near(FBActor actor) {
        return Helpers.Distance(actor.X, actor.Y, game.Player.X, game.Player.Y) / FBMap.BLOCK_SIZE;
    }

    /**
     * Taps the NPC and runs up to 100 frames until the player's target is cleared, which is when
     * the test expects the NPC's dialog to be up.
     */
    void talk(FBActor npc) {
        touchAt(MotionEvent.ACTION_UP, npc.X, npc.Y, 100);
        for (int i = 0; i < 100 && game.Player.Target != null; i++) frames(1);
    }

    @Test
    public void tappingAnNpcShowsItsLineAndNpc28HandsOverAFoundItemOnce() {
        standOn(20, 20);
        FBActor npc = game.loadedMap.spawnEnemy(20.5f * FBMap.BLOCK_SIZE, 21.5f * FBMap.BLOCK_SIZE, 13);
        talk(npc);
        assertEquals("Light will keep monsters from spawning... I think...", dialogText());

        game.ActorsToRemove.add(npc);
        FBActor finder = game.loadedMap.spawnEnemy(21.5f * FBMap.BLOCK_SIZE, 20.5f * FBMap.BLOCK_SIZE, 28);
        talk(finder);
        assertEquals("Hey, look what I found! Take it, it's yours.", dialogText());
        assertEquals(1, game.Player.HeldItems.size());
        talk(finder);
        assertEquals("I just like finding stuff, I don't actually keep it.", dialogText());
    }

    @Test
    public void nightFallsSwitchesTheAmbientTrackAndFadesTheSun() {
        assertEquals(R.raw.droidfieldday, shadowOf(game.ambientPlayer).getSourceResId());
        game.dayTimer = 0;
        frames(11);
        assertTrue(game.isNight);
        assertEquals(R.raw.droidfieldnight, shadowOf(game.ambientPlayer).getSourceResId());
        assertEquals(255 - 11, game.loadedMap.SunLight);
    }

    /**
     * Runs up to 2000 frames until AllActors grows. It then reports the last actor's type, on the
     * expectation that new actors are appended at the end.
     */
    int spawnOne() {
        int before = game.AllActors.size();
        for (int i = 0; i < 2000 && game.AllActors.size() == before; i++) frames(1);
        return game.AllActors.get(game.AllActors.size() - 1).Type;
    }

    @Test
    public void npcsAppearByDayMonstersInTheDarkAndAtSpawners() {
        standOn(20, 20);
        assertTrue(spawnOne() >= MainActivity.ENEMY_TYPE.NPC1);
        night();
        game.AllActors.retainAll(java.util.Collections.singleton(game.Player));
        assertTrue(spawnOne() < MainActivity.ENEMY_TYPE.NPC1);

        game.MoveToMap(0, 0, 1, false);
        standOn(20, 20);
        block()[22][20] = ENEMYSPAWNER;
        FBActor spawned = null;
        for (int i = 0; i < 500 && spawned == null; i++) {
            frames(1);
            for (FBActor a : game.AllActors)
                if (a != game.Player && Helpers.Distance(a.X, a.Y, 22.5f * FBMap.BLOCK_SIZE, 20.5f * FBMap.BLOCK_SIZE) < 3 * FBMap.BLOCK_SIZE) spawned = a;
        }
        assertTrue(spawned.Type < MainActivity.ENEMY_TYPE.NPC1);
    }

    @Test
    public void sunlightLavaAndSpikesHurtMonsters() {
        standOn(20, 20);
        FBActor sunned = game.loadedMap.spawnEnemy(40.5f * FBMap.BLOCK_SIZE, 40.5f * FBMap.BLOCK_SIZE, 4);
        FBActor burned = game.loadedMap.spawnEnemy(20.5f * FBMap.BLOCK_SIZE, 22.5f * FBMap.BLOCK_SIZE, 4);
        FBActor trapped = game.loadedMap.spawnEnemy(22.5f * FBMap.BLOCK_SIZE, 20.5f * FBMap.BLOCK_SIZE, 4);
        block()[20][22] = LAVA;
        block()[22][20] = TRAP;
        frames(1);
        assertTrue(trapped.Health <= 35 - 3); // the sun may take one more
        assertTrue(burned.Health <= 34);
        frames(40);
        assertTrue(sunned.Health < 35);
        night();
        int health = sunned.Health;
        frames(40);
        assertEquals(health, sunned.Health);
    }

    @Test
    public void blowsFollowTheRulesOfReachSightSwordsArmourAndPoison() {
        standOn(20, 20);
        night();
        FBActor enemy = game.loadedMap.spawnEnemy(20.5f * FBMap.BLOCK_SIZE, 21.5f * FBMap.BLOCK_SIZE, 2);
        android.graphics.Canvas canvas = new android.graphics.Canvas(screen);
        assertTrue(game.Player.Attack(enemy, canvas));
        assertEquals(20 - FBActor.BASE_DAMAGE, enemy.Health);

        rig(false);
        give(IRON_SWORD, 1);
        select(IRON_SWORD);
        game.Player.attackRate = 0;
        enemy.Health = 20;
        game.Player.Attack(enemy, canvas);
        assertEquals(20 - FBActor.BASE_DAMAGE - 12, enemy.Health);
        assertEquals(0, held(IRON_SWORD));

        give(IRONARMOR, 2);
        enemy.attackRate = 0;
        assertTrue(enemy.Attack(game.Player, canvas));
        assertEquals(100 - Math.round((2 + 4) * 0.6f), game.Player.Health);
        assertEquals(FBActor.POISON_TIME, game.Player.PoisonCounter);
        assertEquals(1, held(IRONARMOR));

        block()[20][21] = STONE;
        enemy.Y = 22f * FBMap.BLOCK_SIZE; // within the player's reach, behind a wall
        game.Player.attackRate = 0;
        assertFalse(game.Player.Attack(enemy, canvas));
        block()[20][21] = GRASS;
        assertTrue(game.Player.Attack(enemy, canvas));
    }
}

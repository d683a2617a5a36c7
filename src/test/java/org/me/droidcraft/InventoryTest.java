/*
 * Each test builds a situation with the GameHost helpers (items given, blocks set, the player
 * stood on a cleared patch), then plays it as a player would: menu choices, slot and block taps,
 * dialog buttons. It then checks held counts, toasts and dialog text. Slot taps only make sense
 * once an inventory is drawn, so "Manage Inventory" or "View Storage" always comes first. The save
 * tests end the activity through the controller and call launch again, so the next start reads
 * whatever the last one left in storageDir.
 */
package org.me.droidcraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.me.droidcraft.FBMap.BLOCK_TYPE.*;

import android.app.AlertDialog;
import android.view.KeyEvent;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

/** Jobs 7 to 12 and 17 to 19: inventory, crafting, books, storage, consumables, respawn, saves and resets. */
public class InventoryTest extends GameHost {

    /**
     * Sends the back key straight to onKeyDown. The tests use it to leave an open inventory or
     * storage view, after which drawingInventory is expected to be null and block taps select
     * blocks again.
     */
    void back() {
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Looks up the slot index in the inventory currently drawn, so it depends on drawingInventory
     * being open. Positions follow the order items were given, e.g. WOOD then STONE puts STONE in
     * slot 1.
     */
    int slot(int type) {
        return game.drawingInventory.indexOf(Helpers.GetItem(game.drawingInventory, (byte) type));
    }

    /**
     * Chooses "Select Recipe" only when no combine list exists yet, so a follow-up craft keeps
     * adding to the same list. Each listed type is one short tap, so FIREPLACE, SAND, SAND, SAND,
     * SAND taps the sand slot four times before "Combine!".
     */
    void craft(int... typesToTap) {
        if (game.combineList == null) choose("Select Recipe");
        for (int type : typesToTap) tapSlot(slot(type), false);
        choose("Combine!");
    }

    /**
     * WOOD was given first and sits in slot 0, so tapping slot 1 selects STONE. The selection
     * outlives closing the inventory, and "Stop Item Use" clears it.
     */
    @Test
    public void theInventoryOpensSelectsATappedSlotAndBackClosesIt() {
        give(WOOD, 3);
        give(STONE, 1);
        choose("Manage Inventory");
        assertSame(game.Player.HeldItems, game.drawingInventory);
        assertEquals("Tap to select, menu for more", toast());
        tapSlot(1, false);
        frames(1);
        back();
        assertNull(game.drawingInventory);
        assertEquals(STONE, game.Player.SelectedItem.itemType);
        choose("Stop Item Use");
        assertNull(game.Player.SelectedItem);
    }

    /**
     * Each part is tapped once. Two wood are held but only one is tapped, so exactly one wood
     * remains after the workbench is made, while the single stone and stick are used up.
     */
    @Test
    public void combiningAKnownRecipeMakesItsOutputAndUsesUpEveryPart() {
        give(WOOD, 2);
        give(STONE, 1);
        give(STICK, 1);
        choose("Manage Inventory");
        craft(WOOD, STONE, STICK);
        frames(1);
        assertEquals(1, held(WORKBENCH));
        assertEquals("Workbench Constructed", toast());
        assertEquals(1, held(WOOD));
        assertEquals(0, held(STONE));
        assertEquals(0, held(STICK));
        choose("Cancel");
        assertNull(game.combineList);
    }

    @Test
    public void recipesCountTapsUpToWhatIsHeldAndNeedTheirStation() {
        // Standing at (20, 20) puts the stations placed later at (20, 21) and (21, 20) next to the
        // player.
        standOn(20, 20);
        give(WOOD, 2);
        give(SAND, 4);
        give(FIREPLACE, 1);
        give(POWERSTONE, 1);
        give(IRON, 2);
        choose("Manage Inventory");
        choose("Select Recipe");
        // Three taps with only 2 wood held leave a count of 2, and one long tap takes it back down
        // to 1.
        for (int i = 0; i < 3; i++) tapSlot(slot(WOOD), false);
        assertEquals(2, Helpers.GetItem(game.combineList, WOOD).itemCount);
        tapSlot(slot(WOOD), true);
        assertEquals(1, Helpers.GetItem(game.combineList, WOOD).itemCount);
        choose("Combine!");
        assertEquals(3, held(STICK)); // the starting recipe: 1 wood makes 3 sticks

        // Emptying the list by hand gives the empty-recipe toast. A lone stick matches no recipe,
        // and the list is cleared afterwards.
        game.combineList.clear();
        choose("Combine!");
        assertEquals("Empty recipe!", toast());
        craft(STICK);
        assertEquals("Unknown recipe...", toast());
        assertTrue(game.combineList.isEmpty());

        craft(FIREPLACE, SAND, SAND, SAND, SAND);
        assertEquals("Select a placed workbench first", toast());
        craft(POWERSTONE, IRON, IRON);
        assertEquals("Select a placed processor first", toast());

        // Closes the inventory so the next taps select the placed stations rather than slots. Each
        // station recipe works only after its station block is tapped.
        back();
        game.loadedMap.Block[20][21] = WORKBENCH;
        game.loadedMap.Block[21][20] = PROCESSOR;
        tap(20, 21);
        choose("Manage Inventory");
        craft(FIREPLACE, SAND, SAND, SAND, SAND);
        assertEquals(4, held(GLASS));
        back();
        tap(21, 20);
        choose("Manage Inventory");
        craft(POWERSTONE, IRON, IRON);
        assertEquals(2, held(POWER_LIGHT));

        give(STICK, 95); // 98: the 3 sticks from one wood would pass the stack's 99
        craft(WOOD);
        assertEquals("Max item count reached!", toast());
        assertEquals(98, held(STICK));
        assertEquals(1, held(WOOD));
    }

    @Test
    public void theRecipeBookAndHelpSpeakToWhereThePlayerIs() {
        // The Help text differs between the map and the open inventory, as the two startsWith
        // checks show. The recipe book ends by counting the 3 starting recipes against every
        // recipe in FBItem.recipes.
        choose("Help");
        assertTrue(dialogText().startsWith("Your ultimate goal"));
        choose("Manage Inventory");
        choose("Recipe Book");
        assertTrue(dialogText().startsWith("Recipe Book:\n\n1 Wood\n => Makes 3 Stick"));
        assertTrue(dialogText().endsWith("Recipes found: 3/" + FBItem.recipes.size()));
        choose("Help");
        assertTrue(dialogText().startsWith("Here you can select items"));
    }

    /**
     * The chest is expected at (20, 21), one block from a player stood on (20, 20). The tap
     * selects it, a slot picks the stack, and "Store Selected" moves the whole stack in.
     */
    void storeAtChest(int type) {
        tap(20, 21);
        choose("Manage Inventory");
        tapSlot(slot(type), false);
        choose("Store Selected");
        back();
    }

    /**
     * "View Storage" draws the chest's contents as drawingInventory, so slot() here indexes chest
     * items rather than the player's own.
     */
    void pickUpFromChest(int type) {
        tap(20, 21);
        choose("View Storage");
        tapSlot(slot(type), false);
        choose("Pick up");
        back();
    }

    /**
     * Storing 5 iron and picking up once yields 3, half rounded up, and leaves 2 in the chest.
     */
    @Test
    public void aChestStoresTheSelectedItemAndGivesBackHalfRoundedUp() {
        standOn(20, 20);
        game.loadedMap.Block[20][21] = STORAGE;
        give(IRON, 5);
        storeAtChest(IRON);
        assertEquals(0, held(IRON));
        pickUpFromChest(IRON);
        assertEquals(3, held(IRON));
        tap(20, 21);
        choose("View Storage");
        assertEquals(2, Helpers.GetItem(game.drawingInventory, IRON).itemCount);
    }

    @Test
    public void aChestOutOfReachIsTooFarAwayAndADugUpChestLosesItsContents() {
        standOn(20, 20);
        game.loadedMap.Block[20][21] = STORAGE;
        give(IRON, 4);
        storeAtChest(IRON);
        pickUpFromChest(IRON);
        dig(20, 21);
        assertEquals(1, held(STORAGE));
        game.loadedMap.Block[20][21] = STORAGE;
        tap(20, 21);
        choose("View Storage");
        assertTrue(game.drawingInventory.isEmpty());
        back();

        // From (20, 23) the chest is 2 blocks away, out of reach: a toast and no storage view.
        moveTo(20, 23);
        tap(20, 21);
        choose("View Storage");
        assertEquals("Too far away!", toast());
        assertNull(game.drawingInventory);
    }

    @Test
    public void eatingHerbsAndPillsAreUsedUpForTheirEffects() {
        give(COOKEDMEAT, 1);
        give(HEALTH_HERB, 1);
        give(POISON_HERB, 1);
        give(PILL, 1);
        game.Player.Health = 70;
        choose("Manage Inventory");
        tapSlot(slot(COOKEDMEAT), false);
        choose("Eat");
        assertEquals(100, game.Player.Health);
        tapSlot(slot(HEALTH_HERB), false);
        choose("Use Herb");
        assertEquals(125, game.Player.Health);
        game.Player.Health = 50;
        game.Player.PoisonCounter = FBActor.POISON_TIME;
        tapSlot(slot(POISON_HERB), false);
        choose("Use Herb");
        assertEquals(95, game.Player.Health);
        assertEquals(0, game.Player.PoisonCounter);
        tapSlot(slot(PILL), false);
        choose("Swallow");
        assertTrue(Arrays.asList("I feel good!", "Where am I?", "Nothing happened to you...", "I feel sick!").contains(toast()));
        assertTrue(game.Player.HeldItems.isEmpty());
    }

    @Test
    public void destroySelectedAsksFirstAndNoKeepsTheItem() {
        give(STONE, 5);
        choose("Manage Inventory");
        tapSlot(0, false);
        choose("Destroy Selected");
        assertEquals("Destroy selected item?", dialogText());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(5, held(STONE));
        choose("Destroy Selected");
        answerYes();
        assertEquals(0, held(STONE));
    }

    @Test
    public void respawnAsksWhileAliveAndActsAtOnceWhenDeadAtTheSpawningPool() throws Exception {
        give(STONE, 5);
        game.Player.Health = 40;
        choose("Respawn");
        assertEquals("Are you sure? You will lose all your items!", dialogText());
        answerYes();
        assertEquals(100, game.Player.Health);
        assertTrue(game.Player.HeldItems.isEmpty());

        standOn(20, 20);
        give(SPAWNPOOL, 1);
        select(SPAWNPOOL);
        tap(20, 22);
        frames(10);
        controller.pause().stop().destroy();
        game = launch(); // the spawn point outlasts a restart
        moveTo(5, 5);
        game.Player.Health = 0;
        assertEquals(Arrays.asList("Help", "Respawn", "Reset World"), menuTitles());
        choose("Respawn");
        assertEquals(100, game.Player.Health);
        assertEquals(20, blockX());
        assertEquals(22, blockY());
    }

    @Test
    public void pausingSavesTheWorldAndTheNextStartRestoresIt() throws Exception {
        standOn(20, 20);
        give(IRON, 7);
        game.AddRecipe(9);
        game.loadedMap.Block[10][10] = WORKBENCH;
        FBActor npc = game.loadedMap.spawnEnemy(30.5f * FBMap.BLOCK_SIZE, 30.5f * FBMap.BLOCK_SIZE, 15);
        npc.Health = 7;
        controller.pause().resume(); // the game loop runs again
        controller.pause();
        assertTrue(loops().isEmpty()); // the save waits for the loop, and a resume starts one anew
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.stop().destroy();
        assertTrue(saved("PlayerSave.dat").exists());

        game = launch();
        assertEquals(7, held(IRON));
        assertEquals(4, game.SavedRecipes.size());
        assertEquals(WORKBENCH, game.loadedMap.Block[10][10]);
        assertEquals(20, blockX());
        assertEquals(20, blockY());
        assertTrue(game.AllActors.stream().anyMatch(a -> a.Type == 15 && a.Health == 7));
    }

    @Test
    public void aSaveFromBeforeTheItemTimerStillLoads() throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(saved("PlayerSave.dat")))) {
            out.writeFloat(10.5f * FBMap.BLOCK_SIZE);
            out.writeFloat(12.5f * FBMap.BLOCK_SIZE);
            out.writeInt(77); // health
            out.writeInt(0); // poison
            out.writeBoolean(false);
            out.writeShort(MainActivity.DAY_LIGHT);
            out.writeInt(500); // day timer
            for (int i = 0; i < 3; i++) out.writeInt(0); // map X, Y, Z
        }
        game = launch();
        assertEquals(77, game.Player.Health);
        assertEquals(500, game.dayTimer);
        assertEquals(0, game.itemTimer);
        assertEquals(10, blockX());
        assertEquals(12, blockY());
    }

    @Test
    public void resetWorldDeletesTheSavesAndAFreshWorldStarts() throws Exception {
        give(IRON, 7);
        game.FullGameSave();
        controller.pause().resume(); // the game loop runs again
        FBActor before = game.Player;
        Object loop = game.runningThread;
        choose("Reset World");
        assertEquals("Are you sure? This will reset your player and world.", dialogText());
        answerYes();
        for (int i = 0; i < 200 && game.runningThread == loop; i++) Thread.sleep(10);
        stopLoop(game);
        idle();
        assertNotSame(before, game.Player);
        assertFalse(saved("PlayerSave.dat").exists());
        assertEquals(0, held(IRON));
        assertTrue(dialogText().startsWith("Welcome to DroidCraft"));
    }

    @Test
    public void getRescuedIsOfferedOnlyOnARadioTransceiver() {
        standOn(20, 20);
        tap(20, 21);
        assertFalse(menuTitles().contains("Get Rescued!"));
        game.loadedMap.Block[20][21] = RADIOTOWER;
        tap(20, 21);
        choose("Get Rescued!");
        assertEquals("Are you sure? This will reset your player and world.", dialogText());
    }

    @Test
    public void stacksStopAt99AndTheInventoryAt28Slots() {
        assertEquals(0, Helpers.AddItem(game.Player.HeldItems, STONE, 90));
        assertEquals(6, Helpers.AddItem(game.Player.HeldItems, STONE, 15));
        idle();
        assertEquals("Max item count reached!", toast());
        for (byte type = 21; game.Player.HeldItems.size() < FBActor.MAX_ITEM_SLOTS; type++)
            Helpers.AddItem(game.Player.HeldItems, type, 1);
        assertEquals(3, Helpers.AddItem(game.Player.HeldItems, SPAWNPOOL, 3));
        idle();
        assertEquals("No inventory room!", toast());
    }
}

/*
 * Runs a tile-based survival and crafting game inside one Android activity. onCreate prepares the
 * screen size, block size, paints, textures, sounds and the static back-references, then StartGame
 * loads the saved player and map and starts a RunThread that calls updateGame in a loop with a 40
 * ms pause until stopThreads is set. Each updateGame call advances the world (day and night,
 * spawning, actor updates, attacks, item placement, crossing map edges) and draws it on the
 * SurfaceView's canvas. Touches in DrawView and choices in onOptionsItemSelected change the same
 * shared fields the loop reads: Player, loadedMap, BlockSel, drawingInventory and combineList.
 * Player, item, recipe and enemy files under an external-storage directory are written as
 * ObjectOutputStream primitives and read back in the same order, and a storage failure ends the
 * activity through handleNoStorage.
 */
package org.me.droidcraft;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Random;

import org.me.droidcraft.FBMap.BLOCK_TYPE;

public class MainActivity extends Activity {

	// Game constants
	public static final boolean FREE_VERSION = false;
	/**
	 * Random spawning in updateGame is tried only while AllActors, which includes the player,
	 * holds fewer than 7 actors.
	 */
	public static final int MAX_ACTORS = 7;
	/**
	 * SunLight moves one step per world frame between NIGHT_LIGHT and DAY_LIGHT, so going from 255
	 * down to 48 takes 207 frames, at least about 8 seconds with the loop's 40 ms pause.
	 */
	public static final short DAY_LIGHT = 255;
	public static final short NIGHT_LIGHT = 48;
	/**
	 * dayTimer drops by one per world frame and flips isNight when it goes below zero, so each
	 * half of the cycle lasts 2251 frames, at least about 90 seconds with the 40 ms pause. It does
	 * not advance while an inventory is on screen.
	 */
	public static final int DAY_TIME = 2250; // number of updates until day/night switch		
	/**
	 * Damage handed to the radius-4 FBBoom that is queued when a TNT tile is tapped.
	 */
	public static final int BOOM_DAMAGE = 60;
	public static final int ENEMY_SOUND_DELAY = 120;
	/**
	 * Used as rand.nextInt(GENERATE_RATE) == 0, so each world frame has a 1 in 30 chance of a
	 * spawn attempt. Random.nextInt throws IllegalArgumentException for a bound of zero or less.
	 */
	public static final int GENERATE_RATE = 30; // lower is more frequent (must be > 0)
	public static final int ITEM_TIMER = 2300; 
	

	// Game Logic
	
	public static final class ENEMY_TYPE {
		/**
		 * Actor type ids index ActorTextures and are saved as ints in the enemy files. Non-player
		 * actors with ids below NPC1 attack the player at random every frame; ids from NPC1 up
		 * never attack and are handled separately by the day and night filter in LoadEnemies.
		 */
		public static final int ZOMBIE = 0;
		public static final int FAST_ZOMBIE = 1;
		public static final int POISON_ZOMBIE = 2;
		public static final int DETONATE_ZOMBIE = 3;
		public static final int INVIS_ZOMBIE = 4;
		public static final int DEATH = 9;
		
		/**
		 * The player's type ids lie between the enemy ids and DEATH. StartGame creates the player
		 * as PLAYER_NORMAL.
		 */
		public static final int PLAYER_NORMAL = 5;
		public static final int PLAYER_STONE = 6;
		public static final int PLAYER_IRON = 7;
		public static final int PLAYER_POWER = 8;

		/**
		 * NPC ids run from 10 to 28 and the code tests them only as ">= NPC1", so a new hostile
		 * type has to stay below 10 to keep attacking.
		 */
		public static final int NPC1 = 10;
		public static final int NPC2 = 11;
		public static final int NPC3 = 12;		
		public static final int NPC4 = 13;
		public static final int NPC5 = 14;
		public static final int NPC6 = 15;
		public static final int NPC7 = 16;
		public static final int NPC8 = 17;
		public static final int NPC9 = 18;
		public static final int NPC10 = 19;		
		public static final int NPC11 = 20;
		public static final int NPC12 = 21;
		public static final int NPC13 = 22;
		public static final int NPC14 = 23;
		public static final int NPC15 = 24;
		public static final int NPC16 = 25;
		public static final int NPC17 = 26;
		public static final int NPC18 = 27;
		public static final int NPC19 = 28;
		
		/**
		 * Sizes ActorTextures, so it must stay one above the largest id, NPC19 = 28.
		 */
		public static final int Count = 29; // enemy types total
	}
		
	
	/**
	 * Created in onCreate and shared by spawning, attack rolls, random respawn placement, bucket
	 * breakage and the Swallow outcomes.
	 */
	public static Random rand;
	/**
	 * Tile indices of the last short tap, clamped to 0..MAP_SIZE-1. Placement, digging and the
	 * block-specific menu entries read them only while BlockSel is true.
	 */
	public int BlockXSel, BlockYSel; // selected block
	/**
	 * Pixel offset of the map's top-left corner from the view. updateGame centres it on the player
	 * and clamps it so the view never reaches past the map's edges.
	 */
	public int ScreenOffsetX, ScreenOffsetY; // both offsets are based on player position
	/**
	 * ScreenWidth is the screen span of the map's X axis, and the touch handler reads that axis
	 * from the touch's Y coordinate. onCreate stores the smaller display dimension here, and
	 * surfaceChanged stores the surface height here and the surface width in ScreenHeight.
	 */
	public int ScreenWidth, ScreenHeight;
	public float ScreenScale;
	
	/**
	 * Door toggles and solid placements set this flag. The next world frame calls ProcessAllLights
	 * once and clears it, so several changes in one frame cost one full relight.
	 */
	public boolean needsLightsUpdate;
	/**
	 * True after a short tap picks a tile. It is cleared after a dig, a bucket fill, a TNT tap, a
	 * placement, a map move and when an inventory view is closed.
	 */
	public boolean BlockSel = false; // block is selected
	/**
	 * Non-null only in recipe-selection mode. Inventory taps then add units to this list (or long
	 * taps take them away) instead of selecting an item.
	 */
	public ArrayList<FBItem> combineList;
	/**
	 * When non-null, updateGame draws this list instead of the world and skips all world logic. It
	 * is either Player.HeldItems itself or a list loaded from a storage bin, and the code tells
	 * the two apart by reference.
	 */
	public ArrayList<FBItem> drawingInventory;
	public boolean isNight;
	public int dayTimer;
	public int itemTimer;
	/**
	 * Title written in the inventory header by DrawItems.
	 */
	public String drawingInvName;
	
	/**
	 * The RunThread loop ends when this is true, and each new RunThread sets it back to false.
	 * handleNoStorage also uses it so that its shutdown runs only once.
	 */
	public boolean stopThreads; // notify threads in the game to stop running (pause, etc.)
	public boolean wasStopped;
	
	public int PlayerImageIndex;
	/**
	 * The player is also an element of AllActors, so it is updated and drawn with the others.
	 * SaveEnemies takes it out while writing so it is not saved as an enemy.
	 */
	public FBActor Player;
	/**
	 * One FBMap object is reused for every map. MoveToMap rewrites its coordinates, clears it and
	 * loads or generates the new tiles. borderMap is a scratch map loaded with each neighbour in
	 * turn to copy edges and holes.
	 */
	public FBMap loadedMap;
	public FBMap borderMap;
	/**
	 * Iterated in order every frame. Removals go through ActorsToRemove after drawing so indices
	 * stay valid during the loop.
	 */
	public ArrayList<FBActor> AllActors;
	/**
	 * Holds 64 filters. Entry i multiplies every colour channel by i*4/255, so entry 0 gives black
	 * and entry 63 multiplies by 252/255.
	 */
	public ArrayList<LightingColorFilter> LightingFilters;
	private Paint strokePaint, textPaint, _greybg, _selbg, _blackboxes, _itemsbox;
    /**
     * TileTextures is indexed by block type id and ActorTextures by actor type id. Both are filled
     * once by LoadTextures.
     */
    public Bitmap[] TileTextures;
    public Bitmap[] ActorTextures;
    /**
     * Explosions wait here until the next drawn world frame, which passes each to
     * loadedMap.Explode with the canvas and then empties the list.
     */
    public ArrayList<FBBoom> Booms;
    private PowerManager.WakeLock wakeLock;
    public DrawView gameView;
    /**
     * Taken from DrawView's constructor. updateGame locks its canvas for each frame.
     */
    SurfaceHolder dHolder;    
    public File storageDir;
    /**
     * Set by the reset confirmation. When the loop ends, RunThread then calls StartGame instead of
     * releasing the ambient player.
     */
    public boolean wantsReset;
    public MediaPlayer ambientPlayer;
    public ArrayList<FBActor> ActorsToRemove;    
    /**
     * Indices into FBItem.recipes that the player knows. AddRecipe keeps the list free of
     * duplicates.
     */
    public ArrayList<Integer> SavedRecipes;
    
    /**
     * Puts back the starting recipe indices 0, 1 and 2. LoadPlayer calls it before reading the
     * saved recipes, which are then added on top, and the reset confirmation calls it after
     * deleting the files.
     */
    public void ResetRecipes() {
    	SavedRecipes.clear();
    	// Starting recipes
    	SavedRecipes.add(0);
    	SavedRecipes.add(1);
    	SavedRecipes.add(2);
    }
    
    /**
     * contains compares Integers by value, so recording the same recipe again has no effect and
     * the "found" count in the recipe book is not inflated.
     */
    public void AddRecipe(Integer rnum) {
    	if (!SavedRecipes.contains(rnum))
    		SavedRecipes.add(rnum);
    }
    
    String globalMessage = "";
    /**
     * Stores the text, then shows it through MessageWatcher on the view's Handler so the Toast is
     * made on the UI thread even when the game loop calls this. getHandler returns null while the
     * view is not attached, and then the watcher runs on the calling thread instead. Two calls
     * before the first post runs leave only the second text, which the first post shows; the
     * second post then finds an empty message and shows nothing.
     */
    public void MakeGlobalMessage(String msg) {   	
    	globalMessage = msg;
    	
    	// Show message based on UI thread
    	Handler h = gameView.getHandler();
    	if (h == null)
    		MessageWatcher.run();
    	else
    		h.post(MessageWatcher);
    }          
    
    public Runnable MessageWatcher = new Runnable() {
        public void run() {	        	
        	if (globalMessage != "") { 
        		// The message is cleared after it is shown, so a post that finds nothing new shows
        		// nothing.
        		MessageBox(globalMessage);
        		globalMessage = "";
        	}
        }
    };
    
    String globalHelp = "";
    /**
     * Uses the same hand-off to the UI thread as MakeGlobalMessage, but shows the text in the
     * shared dialog builder.
     */
    public void ShowGlobalHelp(String msg) {   	
    	globalHelp = msg;
    	
    	// In case we have the handle available (if we are calling from another thread)
    	Handler h = gameView.getHandler();
    	if (h == null)
    		ShowHelp.run();
    	else
    		h.post(ShowHelp);
    }    
    
    public Runnable ShowHelp = new Runnable() {
        public void run() {
            // The builder is shared with the Yes/No confirmations, so this resets the negative
            // button to null and the positive button to a plain "OK". A help box therefore never
            // keeps a "No" button or a "Yes" listener from an earlier confirmation.
            dialog.setMessage(globalHelp).setNegativeButton(null, null).setPositiveButton("OK", null).show();
        }
    };    
    
    /**
     * -1 means no enemy sound is playing. RunThread stops this stream when the loop ends.
     */
    public int Sound_Enemy = -1; // sound of enemy near (like tap sound)
    public int Sound_Enemy_Timer = 0; // sound timer
    
    /**
     * SurfaceView that supplies the loop's canvas through dHolder and turns touches into
     * selection, movement, digging and inventory actions.
     */
    public class DrawView extends SurfaceView {
            	
    	/**
    	 * The callback only records the new size. Creation and destruction need no handling here
    	 * because updateGame skips any frame in which lockCanvas returns null.
    	 */
    	SurfaceHolder.Callback surfaceHolderListener = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {}
            @Override
            public void surfaceDestroyed(SurfaceHolder arg0) {}
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            	// Stored crosswise: the surface height becomes ScreenWidth and its width becomes
            	// ScreenHeight, matching the axis swap used in the touch and camera code.
            	ScreenWidth = height;
            	ScreenHeight = width;
            } 
        };
        
        public DrawView(Context ctx) {
                super(ctx);
                
                // Prepare drawing canvas
                dHolder = getHolder();
                dHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
                dHolder.addCallback(surfaceHolderListener);
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
        	if (Player.Health > 0) { 
        		
		        // How long the finger has been down. A release under 400 ms counts as a tap, and
		        // MOVE events after 400 ms count as digging.
		        long presstime = event.getEventTime() - event.getDownTime();
		        if (drawingInventory == null) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						
						// Check if this is a short tap
						if (presstime < 400) {
							// Touch Y is mapped to map X and touch X to map Y, and the camera
							// offset turns screen pixels into map pixels. With BLOCK_SIZE 40,
							// ScreenOffsetX 200 and a touch at Y 130, xpos is 330 and BlockXSel is
							// 8.
							float xpos = event.getY() + ScreenOffsetX;
							float ypos = event.getX() + ScreenOffsetY;
							BlockXSel = (int)(xpos / FBMap.BLOCK_SIZE);
							BlockYSel = (int)(ypos / FBMap.BLOCK_SIZE);
							// Clamping keeps the Block lookup below in range even when the camera
							// is at an edge of the map.
							if (BlockXSel < 0) BlockXSel = 0;
							if (BlockYSel < 0) BlockYSel = 0;
							if (BlockXSel > FBMap.MAP_SIZE - 1) BlockXSel = FBMap.MAP_SIZE - 1;
							if (BlockYSel > FBMap.MAP_SIZE - 1) BlockYSel = FBMap.MAP_SIZE - 1;
							
							// Quickly detect if a button or door was pressed
							BlockSel = true;
							switch (loadedMap.Block[BlockXSel][BlockYSel]) {
								case BLOCK_TYPE.TNT:
									// TNT goes off as soon as it is tapped: a radius-4 boom is
									// queued, the tile becomes dirt floor and the selection is
									// cleared so the spot is neither dug nor built on.
									Booms.add(new FBBoom(BlockXSel, BlockYSel, 4, BOOM_DAMAGE, true));
									loadedMap.Block[BlockXSel][BlockYSel] = BLOCK_TYPE.DIRT_FLOOR;
									BlockSel = false;
									break;
								case BLOCK_TYPE.DOORCLOSED: // Door (closed to open)
									loadedMap.Block[BlockXSel][BlockYSel] = BLOCK_TYPE.DOOROPEN;
									// Opening a door marks the whole map for relighting on the
									// next frame, and the player then walks toward the door.
									needsLightsUpdate = true;
									Player.XTarget = xpos;
									Player.YTarget = ypos;
									break;
								case BLOCK_TYPE.DOOROPEN: // Door (open to closed)
									// The door is closed first and the player's collision is then
									// tested at the current position. If the closed door would
									// overlap the player, it is opened again and nothing else
									// happens.
									loadedMap.Block[BlockXSel][BlockYSel] = BLOCK_TYPE.DOORCLOSED;
									if (Player.checkCollision(Player.X, Player.Y)) { // Can't close door if something is over it
										loadedMap.Block[BlockXSel][BlockYSel] = BLOCK_TYPE.DOOROPEN;										
									} else {
										needsLightsUpdate = true;	
										Player.XTarget = xpos;
										Player.YTarget = ypos;								
									}
									break;
								default:
									// Any other tile becomes a walk target at the exact tapped
									// pixel, not at the tile's centre.
									Player.XTarget = xpos; // Move to item/block
									Player.YTarget = ypos;									
									break;
							}
						}
						
						
						// Check if we tapped a monster
						for (int i = 0; i < AllActors.size(); i++) {
							// Runs on every release, long or short. The distance is measured in
							// screen pixels with the same axis swap and must be at most one block.
							// The player and the current target are skipped, and the first match
							// becomes the new target.
							FBActor a = AllActors.get(i);
							if (a != Player && a != Player.Target) {
								if (Helpers.Distance(a.X-ScreenOffsetX, a.Y-ScreenOffsetY, event.getY(), event.getX()) <= FBMap.BLOCK_SIZE) {
									Player.Target = a; // Change target!									
									return true;
								}
							}
						}
						
						
					   	return true;
					} else {
						
						// Are we close enough to the selected block?
						if (Helpers.Distance(BlockXSel+0.5f, BlockYSel+0.5f, Player.X / FBMap.BLOCK_SIZE, Player.Y / FBMap.BLOCK_SIZE) < FBMap.INTERACT_DIST) {
				
							// Long press and hold - do some digging
							// (this will cause destruction event - take item and put in player's inv)
							if (event.getAction() == MotionEvent.ACTION_MOVE) {
								// Digging takes a MOVE event after 400 ms, with the player within
								// INTERACT_DIST tiles of the selected tile's centre. Positions are
								// compared in tile units, so the player's pixel position is
								// divided by BLOCK_SIZE.
								if (presstime > 400) {
									if (BlockSel) {
										
										// Special actions (use a bucket to fill with water/lava)
										if (Player.SelectedItem != null && Player.SelectedItem.itemType == BLOCK_TYPE.BUCKET && BlockSel) {
											// Only an empty bucket acts here. The tile itself
											// stays in place.
											switch(loadedMap.Block[BlockXSel][BlockYSel]) {
											// A held bucket on water or lava is swapped for a
											// filled bucket, the liquid tile stays, and the early
											// return skips the dig below.
											case BLOCK_TYPE.WATER:
											case BLOCK_TYPE.WATER2:
												Helpers.RemoveItem(Player.HeldItems, BLOCK_TYPE.BUCKET, 1);
												Helpers.AddItem(Player.HeldItems, BLOCK_TYPE.BUCKETWATER, 1);
												MakeGlobalMessage("Water bucket filled");
												BlockSel = false;
												return true;
											case BLOCK_TYPE.LAVA:
											case BLOCK_TYPE.LAVA2:
												Helpers.RemoveItem(Player.HeldItems, BLOCK_TYPE.BUCKET, 1);
												Helpers.AddItem(Player.HeldItems, BLOCK_TYPE.BUCKETLAVA, 1);
												MakeGlobalMessage("Lava bucket filled");
												BlockSel = false;
												return true;
											}
										}
										
										// Dig out the block if it's currently selected
										loadedMap.DigOut(BlockXSel, BlockYSel, true, true);
										// Clearing the selection means one gesture digs at most
										// one tile. Further MOVE events do nothing until a new tap
										// selects a tile again.
										BlockSel = false;
									}
								}
							}
						}
					}
        		} else { // Working with inventory
            		// Inventory cells are 2*BLOCK_SIZE apart, starting one block in from the edge.
            		// The row comes from touch Y and the column from touch X. With BLOCK_SIZE 40
            		// and ScreenHeight 800 there are 760/80 = 9 columns, so a touch at Y 210, X
            		// 130 gives row 2, column 1 and index 19. Casting to int rounds toward zero,
            		// so a touch in the margin above or left of the grid still maps to the first
            		// row or column.
            		if (event.getAction() == MotionEvent.ACTION_UP) {
            			int itemIndex = 0;
            			itemIndex += (int)((event.getY() - FBMap.BLOCK_SIZE) / (FBMap.BLOCK_SIZE*2));
            			itemIndex *= (ScreenHeight - FBMap.BLOCK_SIZE) / (FBMap.BLOCK_SIZE*2);
            			itemIndex += (int)((event.getX() - FBMap.BLOCK_SIZE) / (FBMap.BLOCK_SIZE*2));
            			if (itemIndex >= 0 && itemIndex < drawingInventory.size()) {            			
	            			FBItem itemSel = drawingInventory.get(itemIndex);
	            			if (combineList == null) {
	            				// In plain mode a tap selects the item. The item stays selected
	            				// when the view is closed if it came from the player's own
	            				// inventory.
	            				Player.SelectedItem = itemSel;
	            			} else {
	            				if (presstime < 400) { 
		            				// Add one of the selected item to the combination list
		            				int alreadyAdded = Helpers.GetItem(combineList, itemSel.itemType).itemCount;
		            				// A short tap adds one unit to the combine list, but only
		            				// while it holds fewer than the slot's full count. A long tap
		            				// takes one unit back off.
		            				if (alreadyAdded != itemSel.itemCount) 
		            					Helpers.AddItem(combineList, itemSel.itemType, 1);
	            				} else {
	            					// Remove from combination list
	            					Helpers.RemoveItem(combineList, itemSel.itemType, 1);
	            				}
	            			}
            			}
            		}
            	}
        	}
        	return true; // we handled the event            	
        }        	
    } 
    
    
    /**
     * Builds one "count name" line per ingredient and then the output. A recipe of 2 of A and 1 of
     * B that makes 2 of C gives "2 A\n1 B\n => Makes 2 C".
     */
    public String GetRecipeString(Integer rnum) {
    	String hint = "";
		ArrayList<FBItem> r = FBItem.recipes.get(rnum);						
		for (int i = 0; i < r.size(); i++) {
			FBItem itm = r.get(i);
			hint = hint + Integer.toString(itm.itemCount) + " " + FBMap.getBlockName(itm.itemType) + "\n";
		}
		FBItem out = FBItem.recipe_output.get(rnum);
		return hint + " => Makes " + Integer.toString(out.itemCount)+" "+FBMap.getBlockName(out.itemType);    	
    	
    }
    
    
    /**
     * Paints a black header strip and a grey body, then one box for each of MAX_ITEM_SLOTS slots
     * whether filled or not. The selected item gets a blue-tinted outline. In recipe mode every
     * item in combineList gets a green outline with its used count underneath. loadedMap._drawrect
     * is borrowed as the bitmap's target rectangle, placed 7 px right of the box's left edge.
     */
    public void DrawItems(Canvas canvas, ArrayList<FBItem> items, String sourceName) {
		// Draw black backround
		canvas.drawColor(Color.BLACK);
		// ScreenHeight serves as the canvas's horizontal extent here because it holds the surface
		// width.
		canvas.drawRect(0, 25, ScreenHeight, ScreenWidth, _greybg);
						
		// Write inventory status
		if (combineList != null)
			WriteText(sourceName+": Select Recipe", canvas, 5, 18, 22, 255, 192, 255, 192, Paint.Align.LEFT);					
		else
		if (Player.SelectedItem != null)
			WriteText(sourceName+" ("+FBMap.getBlockName(Player.SelectedItem.itemType)+")", canvas, 5, 18, 22, 255, 255, 192, 192, Paint.Align.LEFT);					
		else
			WriteText(sourceName, canvas, 5, 18, 22, 255, 255, 192, 192, Paint.Align.LEFT);
		
		// Draw boxes for items
		int dx = FBMap.BLOCK_SIZE;
		int dy = FBMap.BLOCK_SIZE;
		// The box layout matches the index maths in onTouchEvent: boxes step 2*BLOCK_SIZE across
		// and wrap once dx passes ScreenHeight minus two blocks. With BLOCK_SIZE 40 and
		// ScreenHeight 800, dx runs 40, 120, ... 680, 760 and then wraps, which gives 9 boxes to a
		// row.
		for (int i = 0; i < FBActor.MAX_ITEM_SLOTS; i++) {
			loadedMap._drawrect.left = dx + 7;
			loadedMap._drawrect.top = dy;
			loadedMap._drawrect.bottom = loadedMap._drawrect.top + FBMap.BLOCK_SIZE;
			loadedMap._drawrect.right = loadedMap._drawrect.left + FBMap.BLOCK_SIZE;
			// Each box starts 5 px above and to the left of the cell and is 1.5 blocks plus 5 px
			// on each side, so a gap of about half a block separates boxes.
			canvas.drawRect(dx-5, dy-5, dx+(float)(FBMap.BLOCK_SIZE*1.5), dy+(float)(FBMap.BLOCK_SIZE*1.5), _blackboxes);
					
			// Check if we have the item
			if (i < items.size()) {
				FBItem itm = items.get(i);
				
				// Is this item selected? (or is it being used in recipe?)
				if (combineList == null) {
					if (Player.SelectedItem != null)
						if (itm == Player.SelectedItem) {
							canvas.drawRect(dx-5, dy-5, dx+(float)(FBMap.BLOCK_SIZE*1.5), dy+(float)(FBMap.BLOCK_SIZE*1.5), _selbg);
							_itemsbox.setARGB(255, 192, 192, 255);
							canvas.drawRect(dx-5, dy-5, dx+(float)(FBMap.BLOCK_SIZE*1.5), dy+(float)(FBMap.BLOCK_SIZE*1.5), _itemsbox);
						}							
				} else {
					int countUsed = Helpers.GetItem(combineList, itm.itemType).itemCount;
					if (countUsed > 0) {
						canvas.drawRect(dx-5, dy-5, dx+(float)(FBMap.BLOCK_SIZE*1.5), dy+(float)(FBMap.BLOCK_SIZE*1.5), _selbg);
						_itemsbox.setARGB(255, 192, 255, 192);
						canvas.drawRect(dx-5, dy-5, dx+(float)(FBMap.BLOCK_SIZE*1.5), dy+(float)(FBMap.BLOCK_SIZE*1.5), _itemsbox);
						WriteText(Integer.toString(countUsed), canvas, dx+FBMap.BLOCK_SIZE/2+7, dy+15+FBMap.BLOCK_SIZE, 20, 255, 192, 255, 192, Paint.Align.CENTER);				
					}
				}
				
				// Draw item itself
				canvas.drawBitmap(TileTextures[itm.itemType], null, loadedMap._drawrect, null);
				
				// Count
				WriteText(Integer.toString(itm.itemCount), canvas, dx+FBMap.BLOCK_SIZE/2+7, dy-5+FBMap.BLOCK_SIZE, 20, 255, 255, 255, 255, Paint.Align.CENTER);
			}			
			// Wrapping moves down two blocks and back to the first column.
			dx += FBMap.BLOCK_SIZE*2; // jump boxes
			if (dx > (ScreenHeight-(FBMap.BLOCK_SIZE*2))) {
				dx = FBMap.BLOCK_SIZE; // reset over
				dy += FBMap.BLOCK_SIZE*2; // jump down
			}
		}    
		
    }
    
    /**
     * One builder serves the help text and every confirmation, so each use sets all of its buttons
     * again before show.
     */
    private AlertDialog.Builder dialog;
    /**
     * Writes an int item count, then a byte type and an int count for each item. A file that
     * cannot be opened is skipped silently and write errors are swallowed. Only verifyStorage's
     * IOException reaches the caller. Item types are written as bytes, so they must fit in one.
     */
    public void SaveItems(Context ctx, ArrayList<FBItem> items, String filename) throws IOException {
    	verifyStorage();
    	try {
    		FileOutputStream out;
			try {
				out = new FileOutputStream(storageDir.getAbsolutePath()+"/"+filename);			
			} catch (FileNotFoundException e) {
				return;
			}
			ObjectOutputStream oout = new ObjectOutputStream(out);
			
			oout.writeInt(items.size());
	    	for (int i = 0; i < items.size(); i++) {
	    		FBItem itm = items.get(i);
	    		oout.writeByte(itm.itemType);
	    		oout.writeInt(itm.itemCount);
	    	}	    		
			oout.close();
    	} catch (IOException e) {
    	}
    }
    
    /**
     * The list is cleared first, so a missing or unreadable file leaves it empty; a storage bin
     * with no file shows as empty. A file cut short keeps the items read before the break. The
     * try-with-resources closes both streams.
     */
    public void LoadItems(Context ctx, ArrayList<FBItem> intoList, String filename) throws IOException {
    	verifyStorage();
    	try {
    		intoList.clear();
        	
    		FileInputStream in;
			try {
				in = new FileInputStream(storageDir.getAbsolutePath()+"/"+filename);
			} catch (FileNotFoundException e) {
				return;
			}
        	try (in; ObjectInputStream oin = new ObjectInputStream(in)) {
				int totalItems = oin.readInt();
	        	for (int i = 0; i < totalItems; i++) {
	        		FBItem itm = new FBItem();
	        		itm.itemType = oin.readByte();
	        		itm.itemCount = oin.readInt();
	        		intoList.add(itm);
	        	}
        	}
    	} catch (IOException e) {
    	} 
    }
    
    
    /**
     * Every save and load goes through this check. If external storage is not mounted it throws,
     * which callers turn into handleNoStorage. Otherwise mkdirs creates the directory when it is
     * missing and does nothing when it already exists.
     */
    public void verifyStorage() throws IOException {
    	String state = Environment.getExternalStorageState();    	
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		// Create directory if needed
    		storageDir.mkdirs();
    	} else {
    		throw new IOException();
    	}
    	
    }
    /**
     * The fields are written in exactly the order LoadPlayer reads them: X and Y as floats, Health
     * and PoisonCounter, isNight, SunLight as a short, dayTimer, the map's MyX, MyY and MyZ, then
     * itemTimer. Items and known recipes follow in their own files. Nothing is saved when no map
     * is loaded.
     */
    public void SavePlayer(Context ctx) throws IOException {
    	if (loadedMap != null) {
    		verifyStorage();
	    	try {	    		
	    		FileOutputStream out;
				try {
					out = new FileOutputStream(storageDir.getAbsolutePath()+"/PlayerSave.dat", false);
				} catch (FileNotFoundException e) {
					return;
				}
		    	ObjectOutputStream oout = new ObjectOutputStream(out);
		    	
		    	oout.writeFloat(Player.X);
		    	oout.writeFloat(Player.Y);		    	
		    	
		    	oout.writeInt(Player.Health);		    	
		    	oout.writeInt(Player.PoisonCounter);
		    	oout.writeBoolean(isNight);
		    	oout.writeShort(loadedMap.SunLight);
		    	oout.writeInt(dayTimer);
		    	oout.writeInt(loadedMap.MyX);
		    	oout.writeInt(loadedMap.MyY);
		    	oout.writeInt(loadedMap.MyZ);
		    	oout.writeInt(itemTimer);
		    	oout.close();
		    	
		    	// Save player's items
		    	SaveItems(ctx, Player.HeldItems, "playerItems.dat"); 
		    	
		    	// Save known recipes
				try {
					out = new FileOutputStream(storageDir.getAbsolutePath()+"/PlayerRecipes.dat", false);
				} catch (FileNotFoundException e) {
					return;
				}
		    	ObjectOutputStream oos = new ObjectOutputStream(out);
		    	// PlayerRecipes.dat holds a count followed by that many recipe indices, which
		    	// LoadPlayer feeds back through AddRecipe.
		    	oos.writeInt(SavedRecipes.size());
		    	for (int i = 0; i < SavedRecipes.size(); i++) {
		    		oos.writeInt(SavedRecipes.get(i));
		    	}
		    	oos.close();
		    	
	    	} catch (IOException e) {
	    	}
    	}
    }
    
    /**
     * Enemies are saved per map, in a file named from the map's X, Y and Z, for example
     * Enemies2_-1_0.dat for map (2, -1, 0). Each record is X, Y, Health and Type. A failed open
     * returns before the player is taken out of the list.
     */
    public void SaveEnemies(Context ctx) throws IOException {
    	if (loadedMap != null) {
    		verifyStorage();
	    	try {	    		
	    		FileOutputStream out;
				try {
					out = new FileOutputStream(storageDir.getAbsolutePath() + "/Enemies" + Integer.toString(loadedMap.MyX) + "_" + Integer.toString(loadedMap.MyY) + "_" + Integer.toString(loadedMap.MyZ) + ".dat", false);
				} catch (FileNotFoundException e) {
					return;
				}
		    	ObjectOutputStream oout = new ObjectOutputStream(out);
		    	
		    	// The player is taken out so the written count and records cover only the other
		    	// actors. Adding it back at the end moves it to the end of AllActors.
		    	AllActors.remove(Player);
		    	
	    		oout.writeInt(AllActors.size());
	    		for (int i = 0; i < AllActors.size(); i++) {
	    			FBActor a = AllActors.get(i);
	    			oout.writeFloat(a.X);
	    			oout.writeFloat(a.Y);
	    			oout.writeInt(a.Health);
	    			oout.writeInt(a.Type);
	    		}
		    	oout.close();
		    	
		    	AllActors.add(Player);		    	
	    	} catch (IOException e) {
	    		// A failed write still puts the player back.
	    		if (!AllActors.contains(Player)) AllActors.add(Player);
	    	}	    	
    	}
    }
    
    
    /**
     * Reads records in the format SaveEnemies writes and keeps them by type and time of day. On
     * the surface at SunLight 255, a zombie (type 0) fails the first test and is dropped, while an
     * NPC (type 10) passes both tests while it is day. At night an NPC fails the second test at
     * any depth, and underground a zombie passes both tests. Health is restored only when
     * spawnEnemy returns an actor. A missing file loads no enemies.
     */
    public void LoadEnemies(Context ctx) throws IOException  {
    	verifyStorage();
    	try {
    		FileInputStream in = new FileInputStream(storageDir.getAbsolutePath() + "/Enemies" + Integer.toString(loadedMap.MyX) + "_" + Integer.toString(loadedMap.MyY) + "_" + Integer.toString(loadedMap.MyZ) + ".dat");
        	ObjectInputStream oin = new ObjectInputStream(in);
        	
        	// Enemies
        	int count = oin.readInt();
        	for (int i = 0; i < count; i++) {        		
        		float aX = oin.readFloat();
            	float aY = oin.readFloat();
            	int aH = oin.readInt();
            	int aT = oin.readInt();
            	
            	// Don't spawn enemies for the wrong time of day!
            	if (loadedMap.MyZ != 0 || loadedMap.SunLight <= NIGHT_LIGHT*2 || aT >= ENEMY_TYPE.NPC1) {
            		if (!isNight || aT < ENEMY_TYPE.NPC1) {
		            	FBActor enemy = loadedMap.spawnEnemy(aX, aY, aT);
		            	if (enemy != null)
		            		enemy.Health = aH;
            		}
            	}
        	}
        	
        	oin.close();        	
    	} catch (IOException e) {
    	}
    }
    
    
    /**
     * A missing PlayerSave.dat shows the starting help text and leaves the new player's health as
     * created. Either way, recipes are reset and reloaded, the player is placed through
     * RespawnPlayer with skipSave true so Health, poison and items are kept, and a saved position,
     * if any, then overrides that placement.
     */
    public void LoadPlayer(Context ctx) throws IOException {
    	verifyStorage();
    	int mapx = 0;
    	int mapy = 0;
    	int mapz = 0;
    	// -1 marks "no saved position". The restore at the end runs only when the save was read
    	// far enough to replace it.
    	float playerx = -1;
    	float playery = 0;
    	short sunlight = DAY_LIGHT;
    	try {    		
    		FileInputStream in = new FileInputStream(storageDir.getAbsolutePath()+"/PlayerSave.dat");
        	ObjectInputStream oin = new ObjectInputStream(in);
        	playerx = oin.readFloat();
        	playery = oin.readFloat();
        	Player.Health = oin.readInt();
        	Player.PoisonCounter = oin.readInt();
        	isNight = oin.readBoolean();
        	sunlight = oin.readShort();
        	dayTimer = oin.readInt();
        	mapx = oin.readInt();
        	mapy = oin.readInt();
        	mapz = oin.readInt();
        	// Reading itemTimer separately lets a file that ends before this field still load,
        	// with itemTimer set to 0.
        	try {
        		itemTimer = oin.readInt();
        	} catch (Exception e) {
        		itemTimer = 0;
        	}
        	oin.close();
        	
        	// Load player's items
        	LoadItems(ctx, Player.HeldItems, "playerItems.dat");
    	} catch (IOException e) {
    		// No save found, instruct player on what to do
    		Player.PoisonCounter = 0;
    		String welcomeText = "Welcome to DroidCraft v1.25";
    		welcomeText += "\n\nThank you for purchasing this game. If you pirated it instead, please purchase it. I'm not rich or using annoying copy protection, so please support me!";
    		ShowGlobalHelp(welcomeText+"\n\nYou wake up in a strange land... if you ever want to get out, you better build a radio transceiver to contact help.\n\nTap to move and select terrain. Wiggle finger on-screen to dig selection.\n\nMove to edges of map to travel to adjacent map.\n\nTap enemies to move and attack. Getting hit will daze you temporarily.\n\nMenu will populate with actions depending on item and terrain selection.\n\nA contextual 'Help' menu option will always be available for more.\n\nSome recipes to get you started:\n * 1 Wood = 3 Sticks\n * 2 Sticks + 1 Coal = 2 Fireplaces\n * 1 Wood + 1 Stick + 1 Stone = 1 Workbench\n\nDig recipe hints (paper sheets) for more recipes!");
    	}
    	
    	// Prepare recipes
    	ResetRecipes();
    	
    	// Load recipes
    	try {
    		// A missing recipe file leaves only the starting set, and AddRecipe ignores saved
    		// indices that repeat the starting ones.
    		FileInputStream in = new FileInputStream(storageDir.getAbsolutePath()+"/PlayerRecipes.dat");
        	ObjectInputStream oin = new ObjectInputStream(in);
        	int rcount = oin.readInt();
        	for (int i = 0; i < rcount; i++) {
        		AddRecipe(oin.readInt());
        	}
        	oin.close();
    	} catch (IOException e) {    		
    	}
    	
    	// At startup loadedMap is null, so this move creates the map and forces skipSave. A saved
    	// spawn point takes priority over the map coordinates read above.
    	RespawnPlayer(mapx, mapy, mapz, true);
    	// Set after the move, because StartGame leaves loadedMap null and MoveToMap is what
    	// creates it.
    	loadedMap.SunLight = sunlight;
    	    	
    	// Restore saved player position (if a save was available)
    	if (playerx >= 0) {
	    	Player.X = playerx;
	    	Player.Y = playery;
	    	Player.XTarget = Player.X;
	    	Player.YTarget = Player.Y;
    	}
    }
    
    /**
     * Draws the text twice at the same spot: first with a 2 px black stroke, then filled with the
     * given ARGB colour, which gives an outlined look. The two shared paints are changed on every
     * call, so the last call's size, colour and alignment stay until the next one. Null or empty
     * text draws nothing.
     */
    public void WriteText(String text, Canvas canvas, int xx, int yy, int size, int A, int R, int G, int B, Paint.Align align)
    {
    	if (text == null || text.equals("")) return;
    	
    	strokePaint.setTextSize(size);
    	textPaint.setTextSize(size);
    	textPaint.setARGB(A, R, G, B);
    	textPaint.setTextAlign(align);
    	strokePaint.setTextAlign(align);
    	
    	canvas.drawText(text, xx, yy, strokePaint);
    	canvas.drawText(text, xx, yy, textPaint);
    }    
    
    
    // Moves to a new map while saving current map's information (does enemy and player movement too)
    public synchronized void MoveToMap(int x, int y, int z, boolean skipSave) {    	
    	// Order matters here. Enemies are saved under the old coordinates before MyX/MyY/MyZ
    	// change, and the actor list is then cut down to the player alone. LoadEnemies runs last,
    	// once the new map's blocks and lights are ready. An IOException from any storage step
    	// closes the game through handleNoStorage. Menus call it on the UI thread, so it takes
    	// turns with updateGame.
    	try {
    		// Always save enemies
	    	SaveEnemies(this);
	    	
	    	// Temporary remove enemies
	    	AllActors.clear();
	    	// The list now holds only the player. LoadEnemies refills it for the new map at the
	    	// end of the move.
	    	AllActors.add(Player);
	    	
	    	// Reset movement of player
	    	Player.XSpeed = 0;
	    	Player.YSpeed = 0;
	    	
	    	BlockSel = false; // unselect block for new map
	    	Player.Target = null;
	    	
	    	// On the first call there is no map yet, so one is created, skipSave is forced because
	    	// there is nothing to save, and the ambient sound starts.
	    	if (loadedMap == null) {
	        	loadedMap = new FBMap(x, y, z, false);
	        	skipSave = true;
	        	PlayProperAmbient();
	    	}
	    	
	    	if (!skipSave) {    	
		    	// Save player stuff
		    	SavePlayer(this);
		    	
		    	// Save old map
		    	loadedMap.Save(this);
	    	}
	    	
	    	// PlayProperAmbient reads loadedMap.MyZ, so MyZ has to be updated before it is called.
	    	// Only a change in depth switches between the surface and cave loops.
	    	loadedMap.MyX = x;
	    	loadedMap.MyY = y;
	    	
	    	if (loadedMap.MyZ != z) {
	    		loadedMap.MyZ = z;
	    		PlayProperAmbient();
	    	} else {
	    		loadedMap.MyZ = z;
	    	}
	    	
	    	// Load or generate new map
	    	loadedMap.ClearAll();
	    	// When Load finds no saved map, Generate is held back until the neighbours' edge rows
	    	// have been copied in and edgesLoaded is set, so it runs with those rows and flags
	    	// already in place.
	    	boolean wasLoaded = loadedMap.Load(this);	    		    	
	    	    	
	    	if (borderMap == null)
	    		borderMap = new FBMap(0, 0, 0, false);
	    	
	    	// Copy over edges if available (to line up maps)
	    	borderMap.MyX = x;
	    	borderMap.MyY = y+1;
	    	borderMap.MyZ = z;
	    	if (borderMap.Load(this)) {
	    		loadedMap.edgesLoaded[0] = 1;
		    	for (int xx = 0; xx < FBMap.MAP_SIZE; xx++) {
		    		loadedMap.Block[xx][FBMap.MAP_SIZE - 1] = borderMap.Block[xx][0];
		    	}
	    	} else
	    		loadedMap.edgesLoaded[0] = 0;
	    	borderMap.MyY = y-1;	    	
	    	if (borderMap.Load(this)) {
	    		loadedMap.edgesLoaded[1] = 1;
		    	for (int xx = 0; xx < FBMap.MAP_SIZE; xx++) {
		    		loadedMap.Block[xx][0] = borderMap.Block[xx][FBMap.MAP_SIZE - 1];
		    	}
	    	} else
	    		loadedMap.edgesLoaded[1] = 0;
	    	// borderMap.MyZ stays z from the first neighbour load, so all four edge neighbours are
	    	// on the same depth.
	    	borderMap.MyX = x+1;
	    	borderMap.MyY = y;	    	
	    	if (borderMap.Load(this)) {
	    		loadedMap.edgesLoaded[2] = 1;
		    	for (int yy = 0; yy < FBMap.MAP_SIZE; yy++) {
		    		loadedMap.Block[FBMap.MAP_SIZE - 1][yy] = borderMap.Block[0][yy];
		    	}
	    	} else
	    		loadedMap.edgesLoaded[2] = 0;
	    	borderMap.MyX = x-1;
	    	borderMap.MyY = y;	    	
	    	if (borderMap.Load(this)) {
	    		loadedMap.edgesLoaded[3] = 1;
		    	for (int yy = 0; yy < FBMap.MAP_SIZE; yy++) {
		    		loadedMap.Block[0][yy] = borderMap.Block[FBMap.MAP_SIZE - 1][yy];
		    	}
	    	} else
	    		loadedMap.edgesLoaded[3] = 0;
	    	
	    	if (!wasLoaded) {
	    		loadedMap.Generate();
	    	}
	    	
	    	// Adjust holes (hole down above becomes hole up here, and the reverse)
	    	borderMap.MyX = x;
	    	borderMap.MyY = y;
	    	borderMap.MyZ = z-1;
	    	if (borderMap.Load(this)) {
	    		for (int xx = 0; xx < FBMap.MAP_SIZE; xx++)
	    	    	for (int yy = 0; yy < FBMap.MAP_SIZE; yy++) {
	    	    		if (borderMap.Block[xx][yy] == BLOCK_TYPE.HOLE_DOWN) {
	    	    			loadedMap.Block[xx][yy] = BLOCK_TYPE.HOLE_UP;
	    	    		}
	    		}
	    	}	    	
	    	borderMap.MyX = x;
	    	borderMap.MyY = y;
	    	borderMap.MyZ = z+1;	    	
	    	if (borderMap.Load(this)) {
	    		for (int xx = 0; xx < FBMap.MAP_SIZE; xx++)
	    	    	for (int yy = 0; yy < FBMap.MAP_SIZE; yy++) {
	    	    		if (borderMap.Block[xx][yy] == BLOCK_TYPE.HOLE_UP) {
	    	    			loadedMap.Block[xx][yy] = BLOCK_TYPE.HOLE_DOWN;
	    	    		}
	    		}
	    	}
	    	
	    	// Lighting is computed once after every tile change above. Enemies load last because
	    	// LoadEnemies reads SunLight and isNight and spawns onto the finished map.
	    	loadedMap.ProcessAllLights();
	    	
	    	LoadEnemies(this);
    	} catch (IOException e) {
    		handleNoStorage();
    	}
    	
    }
    
    /**
     * Guarded by stopThreads so repeated storage failures shut down only once. The message
     * contains "mounted", so MessageBox shows it as a long Toast. Errors from releasing the wake
     * lock are ignored, including the null wake lock when onCreate fails before creating it.
     */
    public void handleNoStorage() {
    	if (!stopThreads) {
	    	MakeGlobalMessage("Storage not mounted! DroidCraft closed.");
	    	try {
	    		wakeLock.release();
	    	} catch (Exception e) {
	    	}
	    	stopThreads = true;
	    	runningThread = null;
	    	this.finish();
    	}
    }
    
    /**
     * Reads PlayerSpawn.dat from app-private storage: map X, Y and Z, then tile X and Y. The map
     * move happens before the tile coordinates are read. Any IOException is swallowed, so a
     * missing or short file leaves the player where it was, or on the new map at its old position.
     */
    public void UseSpawnPoint(Context ctx, boolean skipSave) {
    	try {
	    	FileInputStream in =  ctx.openFileInput("PlayerSpawn.dat");
	    	ObjectInputStream oin = new ObjectInputStream(in);
	    	int zx = oin.readInt();
	    	int zy = oin.readInt();
	    	int zz = oin.readInt();
	    	
	    	// Put player there
	    	MoveToMap(zx, zy, zz, skipSave);
	    	// The player is centred in the tile: tile 10 with BLOCK_SIZE 40 gives (10 + 0.5) * 40
	    	// = 420.
	    	Player.X = (float)(oin.readInt() + 0.5) * FBMap.BLOCK_SIZE;
	    	Player.Y = (float)(oin.readInt() + 0.5) * FBMap.BLOCK_SIZE;
	    	Player.XTarget = Player.X;
	    	Player.YTarget = Player.Y;
	    	Player.XSpeed = 0;
	    	Player.YSpeed = 0;	    	
	    	oin.close();
    	} catch (IOException e) {
    	}
    }
    
    public void DeleteSpawnPoint(Context ctx) {
    	ctx.deleteFile("PlayerSpawn.dat");
    }
    
    /**
     * Scans the app-private file list for the exact name and returns false when it is absent.
     */
    public boolean SpawnPointExists(Context ctx) {
    	String[] list = ctx.fileList();
    	for (int i = 0; i < list.length; i++) {
    		if (list[i].equals("PlayerSpawn.dat")) return true;
    	}
    	return false;
    }
    
    /**
     * Writes the five ints in the order UseSpawnPoint reads them, replacing any earlier spawn
     * point. Open and write failures are ignored.
     */
    public void UpdateSpawnPoint(Context ctx, int zx, int zy, int zz, int xx, int yy) {
    	try {
	    	FileOutputStream out;
	    	try {
	    		out = ctx.openFileOutput("PlayerSpawn.dat", Context.MODE_PRIVATE);
	    	} catch (FileNotFoundException e) {
	    		return;
	    	}
	    	ObjectOutputStream oout = new ObjectOutputStream(out);
	    	oout.writeInt(zx);
	    	oout.writeInt(zy);
	    	oout.writeInt(zz);	    
	    	oout.writeInt(xx);
	    	oout.writeInt(yy);	    	
	    	oout.close();
    	} catch (IOException e) {	    		
    	}
    }
    
    /**
     * Stops and releases the previous player, ignoring errors such as a player that was never
     * prepared. It then loops the day or night surface track at depth 0 and the cave track at any
     * other depth, at 0.55 volume. It reads loadedMap, so it must not run before a map exists.
     */
    public void PlayProperAmbient() {
    	// Stop existing ambient sound
    	try {
	    	if (ambientPlayer != null) {	    		
		    	if (ambientPlayer.isPlaying())
		            ambientPlayer.stop();
		    	ambientPlayer.release();
	    	}
    	} catch (Exception e) {
    	}
    	
    	if (loadedMap.MyZ == 0) {
	    	if (isNight) {
	    		ambientPlayer = MediaPlayer.create(this, R.raw.droidfieldnight);
	    	} else
	    		ambientPlayer = MediaPlayer.create(this, R.raw.droidfieldday);    		
    	} else {
    		ambientPlayer = MediaPlayer.create(this, R.raw.droidcave);
    	}
    	
    	ambientPlayer.setLooping(true);
    	ambientPlayer.setVolume(0.55f, 0.55f);
    	ambientPlayer.start();
    }
    
       
    // Main game logic is here
    public synchronized void updateGame() {
    	// One frame: place the camera, lock the canvas, then either draw the open inventory or
    	// advance and draw the world, post the canvas, apply removals and check the map edges.
    	// When lockCanvas returns null the whole frame is skipped, world updates included.
    	int i, b;
    	    	
		// Update screen offsets based on player
		ScreenOffsetX = (int)Player.X - (ScreenWidth / 2); 
		ScreenOffsetY = (int)Player.Y - (ScreenHeight / 2); 		
		// Clamped so the view stays inside the map. With a 2000 px map span and ScreenWidth 480,
		// ScreenOffsetX stays between 0 and 1520 even when the player stands at an edge.
		if (ScreenOffsetX < 0) ScreenOffsetX = 0;
		if (ScreenOffsetX > FBMap.BLOCK_SIZE*FBMap.MAP_SIZE - ScreenWidth) ScreenOffsetX = FBMap.BLOCK_SIZE*FBMap.MAP_SIZE - ScreenWidth;
		if (ScreenOffsetY < 0) ScreenOffsetY = 0;
		if (ScreenOffsetY > FBMap.BLOCK_SIZE*FBMap.MAP_SIZE - ScreenHeight) ScreenOffsetY = FBMap.BLOCK_SIZE*FBMap.MAP_SIZE - ScreenHeight;
		
    	// Perform drawing
		Canvas canvas = dHolder.lockCanvas();
		if (canvas != null) {
			// An open inventory freezes the world: no timers, actors, attacks or edge checks run
			// until it is closed.
			if (drawingInventory != null) {
				DrawItems(canvas, drawingInventory, drawingInvName);
			} else {			
				dayTimer -= 1;
				if (dayTimer < 0) {
					dayTimer = DAY_TIME;							
					isNight = !isNight;
					
					// Setup proper ambient sound
					PlayProperAmbient();
				}
				
				// Item timer
				if (itemTimer > 0)
					itemTimer--;
				
				// Sound timer
				if (Sound_Enemy_Timer > 0)
					Sound_Enemy_Timer--;
				
				// Brightness moves one step per frame toward the target for the current half of
				// the cycle and stops at the limit.
				if (isNight && loadedMap.SunLight > NIGHT_LIGHT)
					loadedMap.SunLight--;
				else
				if (!isNight && loadedMap.SunLight < DAY_LIGHT)
					loadedMap.SunLight++;				
											
				if (loadedMap != null) {
					if (needsLightsUpdate) {
						loadedMap.ProcessAllLights();
						needsLightsUpdate = false;
					}					
					loadedMap.DrawMap(canvas);
					
					// Any TNT to draw?
					if (Booms.size() > 0) {
						for (b = 0; b < Booms.size(); b++) {
							FBBoom boom = Booms.get(b);
							loadedMap.Explode(boom.x, boom.y, boom.size, boom.damage, canvas, boom.playerplaced);							
						}
						Booms.clear();
					}
				}
										
				// Randomly spawn enemies
				if (AllActors.size() < MAX_ACTORS && rand.nextInt(GENERATE_RATE) == 0) {
					loadedMap.spawnEnemy(-1,-1,-1);
				}
								
				// Update everyone (and draw them)
				for (i = 0; i < AllActors.size(); i++) {
					FBActor a = AllActors.get(i);
					a.Update();					
					a.Draw(canvas);					
					
					// Enemies attack the player
					if (a != Player && rand.nextBoolean() && a.Type < ENEMY_TYPE.NPC1) {
						a.Attack(Player, canvas);
					}
				}
				
  			   	// Player fights back
				if (Player.Target != null && rand.nextBoolean())
					if (Player.Attack(Player.Target, canvas))
						Player.Target = null; // turn off target, dead!
				
	            // Draw top layer map (to hide entities below)
	            loadedMap.DrawTopLayer(canvas);	     
	            
	            // Main write messages
				WriteText("Life: " + Integer.toString(Player.Health)+"%", canvas, 5, 22, 22, 255, 255, 96,96, Paint.Align.LEFT);	  
	            if (Player.SelectedItem != null) {
	            	FBItem selItm = Player.SelectedItem;
	            	// The compass shows loadedMap.MyY under the label X and MyX under the label Y.
	            	if (selItm.itemType == BLOCK_TYPE.COMPASS) {
	            		WriteText("Item: Compass (X:"+ Integer.toString(loadedMap.MyY)+ " Y:" + Integer.toString(loadedMap.MyX) + " Z:" + Integer.toString(loadedMap.MyZ)+")", canvas, 5, 46, 22, 255, 192, 255, 96, Paint.Align.LEFT);	                                    
	            	} else
	            		WriteText("Item: " + FBMap.getBlockName(selItm.itemType), canvas, 5, 46, 22, 255, 192, 255, 96, Paint.Align.LEFT);	                                    
	            						            	
	            	// Is the block selected?
	            	if (BlockSel) {	            	               			
		     			
		            	// Are we trying to put something there?
	        			if (FBMap.Placeable(selItm.itemType) && loadedMap.Block[BlockXSel][BlockYSel] != selItm.itemType) {	        					        			        				        			
	        				// Placement needs a selected tile, a placeable item different from the
	        				// tile, a distance under INTERACT_DIST tiles, a non-solid tile and a
	        				// tile not in the protected list below.
	        				float dist = Helpers.Distance(Player.X / FBMap.BLOCK_SIZE, Player.Y / FBMap.BLOCK_SIZE,BlockXSel+0.5f,BlockYSel+0.5f);
		        			if (dist < FBMap.INTERACT_DIST) {	        								        		        			
		        				// The target must be non-solid and must not be one of the listed
		        				// tiles, so placing never overwrites them.
		        				if (!loadedMap.CheckSolid(BlockXSel, BlockYSel, true) && loadedMap.Block[BlockXSel][BlockYSel] != BLOCK_TYPE.DOOROPEN && loadedMap.Block[BlockXSel][BlockYSel] != BLOCK_TYPE.FIREPLACE &&
		        						loadedMap.Block[BlockXSel][BlockYSel] != BLOCK_TYPE.POWER_LIGHT && loadedMap.Block[BlockXSel][BlockYSel] != BLOCK_TYPE.HOLE_DOWN && loadedMap.Block[BlockXSel][BlockYSel] != BLOCK_TYPE.RECIPEHINT && loadedMap.Block[BlockXSel][BlockYSel] != BLOCK_TYPE.TRAP && loadedMap.Block[BlockXSel][BlockYSel] != BLOCK_TYPE.SPAWNPOOL && loadedMap.Block[BlockXSel][BlockYSel] != BLOCK_TYPE.HOLE_UP) {
		        					
		        					// Put item there
		        					byte oldblock = loadedMap.Block[BlockXSel][BlockYSel];
		        					
		        					// Buckets place their contents (water or lava), and a spawn pool
		        					// also records the spawn point. Any other item places its own type
		        					// as the tile.
		        					switch (selItm.itemType) {
		        					case BLOCK_TYPE.BUCKETWATER:
		        						loadedMap.Block[BlockXSel][BlockYSel] = BLOCK_TYPE.WATER;
		        						break;
		        					case BLOCK_TYPE.BUCKETLAVA:
		        						loadedMap.Block[BlockXSel][BlockYSel] = BLOCK_TYPE.LAVA;
		        						break;
		        					case BLOCK_TYPE.SPAWNPOOL:
		        						// The message is chosen before the file is written, so
		        						// "replaced" means an earlier spawn point existed.
		        						if (SpawnPointExists(this))
		        							MakeGlobalMessage("Spawn point replaced");
		        						else
		        							MakeGlobalMessage("Spawn point set");
		        						UpdateSpawnPoint(this, loadedMap.MyX, loadedMap.MyY, loadedMap.MyZ, BlockXSel, BlockYSel);
		        						loadedMap.Block[BlockXSel][BlockYSel] = BLOCK_TYPE.SPAWNPOOL;
			        					break;		
		        					default:
			        					loadedMap.Block[BlockXSel][BlockYSel] = selItm.itemType;
			        					break;
		        					}
				        			
				        			// Make sure it didn't get placed on the player
				        			if (!Player.checkCollision(Player.X, Player.Y)) {
				        				// A placement that does not overlap the player is kept.
				        				// The player is stopped on the spot so it does not keep
				        				// walking toward the new block.
				        				Player.XSpeed = 0;
				        				Player.YSpeed = 0;
				        				Player.XTarget = Player.X;
				        				Player.YTarget = Player.Y;
				        				
				        				// Bright lights!!!
				        				if (selItm.itemType == BLOCK_TYPE.FIREPLACE || selItm.itemType == BLOCK_TYPE.POWER_LIGHT || selItm.itemType == BLOCK_TYPE.BUCKETLAVA) {
				                			// Light sources update only the area around the new
				                			// tile. A solid block marks the whole map for
				                			// relighting on the next frame, and other non-solid
				                			// items cause no relighting.
				                			loadedMap.ProcessLight(BlockXSel, BlockYSel);
				        				} else {
					        				if (loadedMap.CheckSolid(BlockXSel, BlockYSel, false)) {
					        					needsLightsUpdate = true;
					        				}
				        				}

				        				// Ordinary items use up one unit. A full bucket stays in
				        				// the inventory after pouring unless a 1-in-15 roll breaks
				        				// it, which removes one.
				        				if (selItm.itemType != BLOCK_TYPE.BUCKETLAVA && selItm.itemType != BLOCK_TYPE.BUCKETWATER) {
				        					Helpers.RemoveItem(Player.HeldItems, selItm.itemType, 1);
				        					SoundManager.playSound(SoundManager.SOUNDS.THUD, 0.8f, 1, 0);
				        				} else {
				        					if (rand.nextInt(15) == 0) {
				        						SoundManager.playSound(SoundManager.SOUNDS.BREAKMETAL, 1, 1, 0);
				        						MakeGlobalMessage("Bucket broke!");
				        						Helpers.RemoveItem(Player.HeldItems, selItm.itemType, 1);
				        					}
				        					SoundManager.playSound(SoundManager.SOUNDS.SPLASH, 0.8f, 1, 0);
				        				}
				        				BlockSel = false;
				        			} else {
				        				// The placed tile overlapped the player, so the old tile
				        				// is put back and the selection stays.
				        				loadedMap.Block[BlockXSel][BlockYSel] = oldblock;
				        			}				        			
		        				}
		        			}
	        			}		            	
	            	}
	            }
				
			}
			dHolder.unlockCanvasAndPost(canvas);		
								
			// Cause a redraw
			gameView.postInvalidate();
			
			// Remove missiles (also enemies as they become defeated)
			for (i = 0; i < ActorsToRemove.size(); i++) {
				AllActors.remove(ActorsToRemove.get(i));
			}
			ActorsToRemove.clear();
		
			// Has player walked to the edge of the map? Time to move to another map and post current player location
			if (Player.X < FBMap.BLOCK_SIZE && Player.XSpeed < 0) {
				MoveToMap(loadedMap.MyX-1, loadedMap.MyY, loadedMap.MyZ, false);
				Player.X = FBMap.BLOCK_SIZE*(FBMap.MAP_SIZE - 0.5f);
				Player.XTarget = Player.X;
				Player.YTarget = Player.Y;
			}
			if (Player.X > FBMap.BLOCK_SIZE*(FBMap.MAP_SIZE - 1) && Player.XSpeed > 0) {
				MoveToMap(loadedMap.MyX+1, loadedMap.MyY, loadedMap.MyZ, false);
				Player.X = FBMap.BLOCK_SIZE*0.5f;
				Player.XTarget = Player.X;
				Player.YTarget = Player.Y;	
			}
			if (Player.Y < FBMap.BLOCK_SIZE && Player.YSpeed < 0) {
				MoveToMap(loadedMap.MyX, loadedMap.MyY-1, loadedMap.MyZ, false);
				Player.Y = FBMap.BLOCK_SIZE*(FBMap.MAP_SIZE - 0.5f);
				Player.XTarget = Player.X;
				Player.YTarget = Player.Y;
			}
			if (Player.Y > FBMap.BLOCK_SIZE*(FBMap.MAP_SIZE - 1) && Player.YSpeed > 0) {
				MoveToMap(loadedMap.MyX, loadedMap.MyY+1, loadedMap.MyZ, false);
				Player.Y = FBMap.BLOCK_SIZE*0.5f;
				Player.XTarget = Player.X;
				Player.YTarget = Player.Y;
			}
		}
			
    }
    
    
    public void LoadTextures() {
		// Textures are stored under their type ids. Any BLOCK_TYPE id not assigned below stays
		// null, and drawing an item of that type would have no bitmap.
		TileTextures = new Bitmap[BLOCK_TYPE.Count];
		
		// Load all map tiles (in order of type)
		TileTextures[BLOCK_TYPE.GRASS] = BitmapFactory.decodeResource(getResources(), R.drawable.grass);
		TileTextures[BLOCK_TYPE.DIRT] = BitmapFactory.decodeResource(getResources(), R.drawable.dirt);
		TileTextures[BLOCK_TYPE.LAVA] = BitmapFactory.decodeResource(getResources(), R.drawable.lava);
		TileTextures[BLOCK_TYPE.SAND] = BitmapFactory.decodeResource(getResources(), R.drawable.sand);
		TileTextures[BLOCK_TYPE.WATER] = BitmapFactory.decodeResource(getResources(), R.drawable.water);		
		TileTextures[BLOCK_TYPE.TREE] = BitmapFactory.decodeResource(getResources(), R.drawable.treetrunk);
		TileTextures[BLOCK_TYPE.DIRT_FLOOR] = BitmapFactory.decodeResource(getResources(), R.drawable.dirt_floor);
		TileTextures[BLOCK_TYPE.STONE_FLOOR] = BitmapFactory.decodeResource(getResources(), R.drawable.stone_floor);
		TileTextures[BLOCK_TYPE.STONE] = BitmapFactory.decodeResource(getResources(), R.drawable.stone);
		TileTextures[BLOCK_TYPE.WOOD] = BitmapFactory.decodeResource(getResources(), R.drawable.wood);
		TileTextures[BLOCK_TYPE.STICK] = BitmapFactory.decodeResource(getResources(), R.drawable.stick);
		TileTextures[BLOCK_TYPE.FIREPLACE] = BitmapFactory.decodeResource(getResources(), R.drawable.fire1);
		TileTextures[BLOCK_TYPE.FIREPLACE2] = BitmapFactory.decodeResource(getResources(), R.drawable.fire2);
		TileTextures[BLOCK_TYPE.COAL] = BitmapFactory.decodeResource(getResources(), R.drawable.coal);
		TileTextures[BLOCK_TYPE.IRON] = BitmapFactory.decodeResource(getResources(), R.drawable.iron);
		TileTextures[BLOCK_TYPE.WORKBENCH] = BitmapFactory.decodeResource(getResources(), R.drawable.workbench);
		TileTextures[BLOCK_TYPE.STONE_SHOVEL] = BitmapFactory.decodeResource(getResources(), R.drawable.stone_shovel);
		TileTextures[BLOCK_TYPE.HOLE_DOWN] = BitmapFactory.decodeResource(getResources(), R.drawable.hole_down);
		TileTextures[BLOCK_TYPE.HOLE_UP] = BitmapFactory.decodeResource(getResources(), R.drawable.hole_up);
		TileTextures[BLOCK_TYPE.HARD_ROCK] = BitmapFactory.decodeResource(getResources(), R.drawable.hardrock);
		TileTextures[BLOCK_TYPE.IRON_PICK] = BitmapFactory.decodeResource(getResources(), R.drawable.iron_pick);
		TileTextures[BLOCK_TYPE.STONE_PICK] = BitmapFactory.decodeResource(getResources(), R.drawable.stone_pick);
		TileTextures[BLOCK_TYPE.IRON_SHOVEL] = BitmapFactory.decodeResource(getResources(), R.drawable.iron_shovel);
		TileTextures[BLOCK_TYPE.IRON_SWORD] = BitmapFactory.decodeResource(getResources(), R.drawable.ironsword);
		TileTextures[BLOCK_TYPE.POWER_PICK] = BitmapFactory.decodeResource(getResources(), R.drawable.power_pick);
		TileTextures[BLOCK_TYPE.PROCESSOR] = BitmapFactory.decodeResource(getResources(), R.drawable.processor);
		TileTextures[BLOCK_TYPE.POWERSTONE] = BitmapFactory.decodeResource(getResources(), R.drawable.powerstone);
		TileTextures[BLOCK_TYPE.WOOD_SWORD] = BitmapFactory.decodeResource(getResources(), R.drawable.woodsword);
		TileTextures[BLOCK_TYPE.POWER_SHOVEL] = BitmapFactory.decodeResource(getResources(), R.drawable.power_shovel);
		TileTextures[BLOCK_TYPE.POWER_SWORD] = BitmapFactory.decodeResource(getResources(), R.drawable.powersword);
		TileTextures[BLOCK_TYPE.STONE_SWORD] = BitmapFactory.decodeResource(getResources(), R.drawable.stonesword);
		TileTextures[BLOCK_TYPE.POWER_LIGHT] = BitmapFactory.decodeResource(getResources(), R.drawable.power_light);
		TileTextures[BLOCK_TYPE.GREEN_HERB] = BitmapFactory.decodeResource(getResources(), R.drawable.greenherb);
		TileTextures[BLOCK_TYPE.YELLOW_HERB] = BitmapFactory.decodeResource(getResources(), R.drawable.yellowherb);
		TileTextures[BLOCK_TYPE.RED_HERB] = BitmapFactory.decodeResource(getResources(), R.drawable.redherb);
		TileTextures[BLOCK_TYPE.STORAGE] = BitmapFactory.decodeResource(getResources(), R.drawable.storage);
		TileTextures[BLOCK_TYPE.GLASS] = BitmapFactory.decodeResource(getResources(), R.drawable.glass);
		TileTextures[BLOCK_TYPE.HEALTH_HERB] = BitmapFactory.decodeResource(getResources(), R.drawable.healthherb);
		TileTextures[BLOCK_TYPE.POISON_HERB] = BitmapFactory.decodeResource(getResources(), R.drawable.poisonherb);
		TileTextures[BLOCK_TYPE.BLACKPOWDER] = BitmapFactory.decodeResource(getResources(), R.drawable.blackpowder);
		TileTextures[BLOCK_TYPE.TNT] = BitmapFactory.decodeResource(getResources(), R.drawable.tnt);
		TileTextures[BLOCK_TYPE.WATER2] = BitmapFactory.decodeResource(getResources(), R.drawable.water2);
		TileTextures[BLOCK_TYPE.LAVA2] = BitmapFactory.decodeResource(getResources(), R.drawable.lava2);
		TileTextures[BLOCK_TYPE.RECIPEHINT] = BitmapFactory.decodeResource(getResources(), R.drawable.recipehint);
		TileTextures[BLOCK_TYPE.DOORCLOSED] = BitmapFactory.decodeResource(getResources(), R.drawable.doorclosed);
		TileTextures[BLOCK_TYPE.DOOROPEN] = BitmapFactory.decodeResource(getResources(), R.drawable.dooropen);
		TileTextures[BLOCK_TYPE.RADIOPART] = BitmapFactory.decodeResource(getResources(), R.drawable.radiopart);
		TileTextures[BLOCK_TYPE.RADIOTOWER] = BitmapFactory.decodeResource(getResources(), R.drawable.radiotower);
		TileTextures[BLOCK_TYPE.RAWMEAT] = BitmapFactory.decodeResource(getResources(), R.drawable.fleshchunk);
		TileTextures[BLOCK_TYPE.COOKEDMEAT] = BitmapFactory.decodeResource(getResources(), R.drawable.cookedmeat);
		TileTextures[BLOCK_TYPE.COMPASS] = BitmapFactory.decodeResource(getResources(), R.drawable.compass);
		TileTextures[BLOCK_TYPE.RAFT] = BitmapFactory.decodeResource(getResources(), R.drawable.raft);
		TileTextures[BLOCK_TYPE.TRAP] = BitmapFactory.decodeResource(getResources(), R.drawable.spiketrap);
		TileTextures[BLOCK_TYPE.BUCKET] = BitmapFactory.decodeResource(getResources(), R.drawable.bucket);
		TileTextures[BLOCK_TYPE.BUCKETLAVA] = BitmapFactory.decodeResource(getResources(), R.drawable.bucketlava);
		TileTextures[BLOCK_TYPE.BUCKETWATER] = BitmapFactory.decodeResource(getResources(), R.drawable.bucketwater);
		TileTextures[BLOCK_TYPE.STONEARMOR] = BitmapFactory.decodeResource(getResources(), R.drawable.stonearmor);
		TileTextures[BLOCK_TYPE.IRONARMOR] = BitmapFactory.decodeResource(getResources(), R.drawable.ironarmor);
		TileTextures[BLOCK_TYPE.POWERARMOR] = BitmapFactory.decodeResource(getResources(), R.drawable.powerarmor);
		TileTextures[BLOCK_TYPE.PILL] = BitmapFactory.decodeResource(getResources(), R.drawable.pill);
		TileTextures[BLOCK_TYPE.ENEMYSPAWNER] = BitmapFactory.decodeResource(getResources(), R.drawable.spawner);
		TileTextures[BLOCK_TYPE.CLIFF_BACK] = BitmapFactory.decodeResource(getResources(), R.drawable.cliff_back);
		TileTextures[BLOCK_TYPE.CLIFF_BACKLEFT] = BitmapFactory.decodeResource(getResources(), R.drawable.cliff_backleft);
		TileTextures[BLOCK_TYPE.CLIFF_BACKRIGHT] = BitmapFactory.decodeResource(getResources(), R.drawable.cliff_backright);
		TileTextures[BLOCK_TYPE.CLIFF_FRONT] = BitmapFactory.decodeResource(getResources(), R.drawable.cliff_front);
		TileTextures[BLOCK_TYPE.CLIFF_FRONTLEFT] = BitmapFactory.decodeResource(getResources(), R.drawable.cliff_frontleft);
		TileTextures[BLOCK_TYPE.CLIFF_FRONTRIGHT] = BitmapFactory.decodeResource(getResources(), R.drawable.cliff_frontright);
		TileTextures[BLOCK_TYPE.CLIFF_LEFT] = BitmapFactory.decodeResource(getResources(), R.drawable.cliff_left);
		TileTextures[BLOCK_TYPE.CLIFF_RIGHT] = BitmapFactory.decodeResource(getResources(), R.drawable.cliff_right);
		TileTextures[BLOCK_TYPE.TREELEAVES] = BitmapFactory.decodeResource(getResources(), R.drawable.treeleaves);
		TileTextures[BLOCK_TYPE.GRASS2] = BitmapFactory.decodeResource(getResources(), R.drawable.grass2);
		TileTextures[BLOCK_TYPE.GRASS3] = BitmapFactory.decodeResource(getResources(), R.drawable.grass3);
		TileTextures[BLOCK_TYPE.STONE2] = BitmapFactory.decodeResource(getResources(), R.drawable.stone2);
		TileTextures[BLOCK_TYPE.DIRT_FLOOR2] = BitmapFactory.decodeResource(getResources(), R.drawable.dirt_floor2);
		TileTextures[BLOCK_TYPE.STONE_FLOOR2] = BitmapFactory.decodeResource(getResources(), R.drawable.stone_floor2);
		TileTextures[BLOCK_TYPE.HARDROCK2] = BitmapFactory.decodeResource(getResources(), R.drawable.hardrock2);
		TileTextures[BLOCK_TYPE.SPAWNPOOL] = BitmapFactory.decodeResource(getResources(), R.drawable.spawnpool);
		
		// Load all actor tiles (in order of type)
		ActorTextures = new Bitmap[ENEMY_TYPE.Count];
		// Every id from 0 to 28 is assigned, which fills ActorTextures to ENEMY_TYPE.Count.
		ActorTextures[ENEMY_TYPE.ZOMBIE] = BitmapFactory.decodeResource(getResources(), R.drawable.evilgoddess);
		ActorTextures[ENEMY_TYPE.FAST_ZOMBIE] = BitmapFactory.decodeResource(getResources(), R.drawable.groaner);
		ActorTextures[ENEMY_TYPE.POISON_ZOMBIE] = BitmapFactory.decodeResource(getResources(), R.drawable.crocbeast);
		ActorTextures[ENEMY_TYPE.DETONATE_ZOMBIE] = BitmapFactory.decodeResource(getResources(), R.drawable.powergoddess);
		ActorTextures[ENEMY_TYPE.INVIS_ZOMBIE] = BitmapFactory.decodeResource(getResources(), R.drawable.ghost);
		ActorTextures[ENEMY_TYPE.PLAYER_NORMAL] = BitmapFactory.decodeResource(getResources(), R.drawable.hero);
		ActorTextures[ENEMY_TYPE.PLAYER_STONE] = BitmapFactory.decodeResource(getResources(), R.drawable.stonehero);
		ActorTextures[ENEMY_TYPE.PLAYER_IRON] = BitmapFactory.decodeResource(getResources(), R.drawable.ironhero);
		ActorTextures[ENEMY_TYPE.PLAYER_POWER] = BitmapFactory.decodeResource(getResources(), R.drawable.powerhero);
		ActorTextures[ENEMY_TYPE.DEATH] = BitmapFactory.decodeResource(getResources(), R.drawable.death_fire);		
		ActorTextures[ENEMY_TYPE.NPC1] = BitmapFactory.decodeResource(getResources(), R.drawable.npcc1);
		ActorTextures[ENEMY_TYPE.NPC2] = BitmapFactory.decodeResource(getResources(), R.drawable.npcc2);
		ActorTextures[ENEMY_TYPE.NPC3] = BitmapFactory.decodeResource(getResources(), R.drawable.npcc3);
		ActorTextures[ENEMY_TYPE.NPC4] = BitmapFactory.decodeResource(getResources(), R.drawable.npcc4);		
		ActorTextures[ENEMY_TYPE.NPC5] = BitmapFactory.decodeResource(getResources(), R.drawable.npcc5);
		ActorTextures[ENEMY_TYPE.NPC6] = BitmapFactory.decodeResource(getResources(), R.drawable.npcc6);
		ActorTextures[ENEMY_TYPE.NPC7] = BitmapFactory.decodeResource(getResources(), R.drawable.npcc7);
		ActorTextures[ENEMY_TYPE.NPC8] = BitmapFactory.decodeResource(getResources(), R.drawable.npcc8);
		ActorTextures[ENEMY_TYPE.NPC9] = BitmapFactory.decodeResource(getResources(), R.drawable.npcc9);
		ActorTextures[ENEMY_TYPE.NPC10] = BitmapFactory.decodeResource(getResources(), R.drawable.npcc10);
		ActorTextures[ENEMY_TYPE.NPC11] = BitmapFactory.decodeResource(getResources(), R.drawable.npcc11);
		ActorTextures[ENEMY_TYPE.NPC12] = BitmapFactory.decodeResource(getResources(), R.drawable.npcc12);
		ActorTextures[ENEMY_TYPE.NPC13] = BitmapFactory.decodeResource(getResources(), R.drawable.npcc13);
		ActorTextures[ENEMY_TYPE.NPC14] = BitmapFactory.decodeResource(getResources(), R.drawable.npcc14);		
		ActorTextures[ENEMY_TYPE.NPC15] = BitmapFactory.decodeResource(getResources(), R.drawable.npcc15);
		ActorTextures[ENEMY_TYPE.NPC16] = BitmapFactory.decodeResource(getResources(), R.drawable.npcc16);
		ActorTextures[ENEMY_TYPE.NPC17] = BitmapFactory.decodeResource(getResources(), R.drawable.npcc17);
		ActorTextures[ENEMY_TYPE.NPC18] = BitmapFactory.decodeResource(getResources(), R.drawable.npcc18);
		ActorTextures[ENEMY_TYPE.NPC19] = BitmapFactory.decodeResource(getResources(), R.drawable.npcc19);

    		
    }
    
    
    /**
     * With skipSave false this is a real respawn: full health, no poison and an empty inventory. A
     * saved spawn point is used instead of sx, sy and sz whenever one exists. Otherwise the player
     * is moved to that map and dropped on a random free tile.
     */
    public void RespawnPlayer(int sx, int sy, int sz, boolean skipSave) {    	
    	if (!skipSave) {
	    	Player.Health = 100;
	    	Player.PoisonCounter = 0;
	    	Player.HeldItems.clear();
    	}
    	Player.SelectedItem = null;
    	Helpers.UpdatePlayerImage();
    	
		if (SpawnPointExists(this)) {
			UseSpawnPoint(this, skipSave);
		} else {
    		// Randomize player position (respawn)
    		MoveToMap(sx, sy, sz, skipSave);
    		int px, py;
    		do {
    			// Picks a random block 2..47 on each axis, repeating until it is neither solid nor
    			// water, and places the player at its centre.
    			px = rand.nextInt(46) + 2;
	    		// nextInt(46) + 2 gives tile indices 2 to 47 on each axis, and the loop draws
	    		// again until the tile is neither solid nor water. Tile 10 with BLOCK_SIZE 40
	    		// places the player at 10*40 + 20 = 420.
	    		py = rand.nextInt(46) + 2;
    		} while (loadedMap.CheckSolid(px, py, true) || loadedMap.Block[px][py] == BLOCK_TYPE.WATER || loadedMap.Block[px][py] == BLOCK_TYPE.WATER2);
    		Player.X = FBMap.BLOCK_SIZE * px + (FBMap.BLOCK_SIZE/2);
    		Player.Y = FBMap.BLOCK_SIZE * py + (FBMap.BLOCK_SIZE/2);
    		Player.XTarget = Player.X;
    		Player.YTarget = Player.Y;
		}
    }
    
    
    public void StartGame() {
    	// loadedMap, Booms, AllActors, and Player are all loaded in code below (so it's safe to clear them now)
    	loadedMap = null;
    	// Clearing the lists and nulling the map lets LoadPlayer's first MoveToMap create a fresh
    	// map, because it tests loadedMap for null.
    	AllActors.clear();  
    	ActorsToRemove.clear();
    	Booms.clear();   	  	
    	
    	isNight = false;
    	itemTimer = 0;
		// A fresh player is added as the first actor, so SaveEnemies and the random spawn limit
		// both count it.
		Player = new FBActor(ENEMY_TYPE.PLAYER_NORMAL);
		PlayerImageIndex = ENEMY_TYPE.PLAYER_NORMAL;
		AllActors.add(Player); 
		
		// Day/night	 
		dayTimer = DAY_TIME;
		
		try {
			// An IOException here comes only from verifyStorage. Without storage the activity
			// finishes and no loop is started.
			LoadPlayer(this); // load last saved player and map (or respawn if DNE)
		} catch (IOException e) {
			handleNoStorage();
			return;
		}	
				
		// Called from onCreate and, after a world reset, from the old RunThread. In that case the
		// new loop starts and the old thread then returns.
		runningThread = new RunThread();    	    	
    }
    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {   	
    	// The menu is rebuilt from current state every time it opens. Titles are matched by their
    	// text in onOptionsItemSelected, so each title here must be the same string used there.
    	menu.clear();
    	
    	FBItem selItm;    	    	    	
    	menu.add("Help").setIcon(R.drawable.mi_help);
    	    	
    	// A dead player only gets Help, Respawn and Reset World.
    	if (Player.Health <= 0) { 
    		menu.add("Respawn").setIcon(R.drawable.mi_respawn);
        	menu.add("Reset World").setIcon(R.drawable.mi_reset);    		
    		return super.onPrepareOptionsMenu(menu);
    	}
    	    	
    	if (drawingInventory == null) {
        	menu.add("Manage Inventory").setIcon(R.drawable.mi_inventory);    	            	            	            	            	            	            	    		
    		
    		// Are we looking at a point in the map?
    		if (BlockSel) {    		
        		// Entries tied to the selected tile. Only holes, storage bins and the radio tower
        		// add anything.
        		switch (loadedMap.Block[BlockXSel][BlockYSel]) {
        		case BLOCK_TYPE.HOLE_DOWN:
        			menu.add("Enter Hole").setIcon(R.drawable.mi_enterholedown);
        			break;
        			
        		case BLOCK_TYPE.HOLE_UP:
        			menu.add("Enter Hole").setIcon(R.drawable.mi_enterholeup);
        			break;
        			
        		case BLOCK_TYPE.STORAGE:
        			menu.add("View Storage").setIcon(R.drawable.mi_storage);    			    			
        			break;
        		
        		case BLOCK_TYPE.RADIOTOWER:
        			menu.add("Get Rescued!").setIcon(R.drawable.mi_rescued);
        			break;
        		}
        	}
        	
        	if (Player.SelectedItem != null) {
            	// Allow player to dig down (if a proper shovel is held and proper map depth)
            	if (Player.SelectedItem.itemType == BLOCK_TYPE.STONE_SHOVEL || Player.SelectedItem.itemType == BLOCK_TYPE.IRON_SHOVEL || Player.SelectedItem.itemType == BLOCK_TYPE.POWER_SHOVEL) {
            		if (loadedMap.MyZ < 3) 
            			menu.add("Dig Down").setIcon(R.drawable.mi_digdown);
            		if (loadedMap.MyZ > 0)            					
            			menu.add("Dig Up").setIcon(R.drawable.mi_digup);            				            		      
            	}                    		
            	menu.add("Stop Item Use").setIcon(R.drawable.mi_stopitem); 
        	} 
        	menu.add("Respawn").setIcon(R.drawable.mi_respawn);
        	menu.add("Reset World").setIcon(R.drawable.mi_reset);
    	} else {
    		// Own inventory versus a storage bin is decided by reference. Storage views only offer
    		// "Pick up".
    		if (drawingInventory == Player.HeldItems) {
    			menu.add("Recipe Book").setIcon(R.drawable.mi_recipebook);
    			
    			if (combineList == null) {
                	menu.add("Select Recipe").setIcon(R.drawable.mi_selectrecipe);                   		
                	
                	// Item has actions based on selected item
    				if (Player.SelectedItem != null) {
    					selItm = Player.SelectedItem;
                		// Storing needs a storage tile as the current selection, so BlockXSel and
                		// BlockYSel name the bin.
                		if (BlockSel && loadedMap.Block[BlockXSel][BlockYSel] == BLOCK_TYPE.STORAGE) menu.add("Store Selected").setIcon(R.drawable.mi_store);                	    				
                		if (selItm.itemType == BLOCK_TYPE.HEALTH_HERB || selItm.itemType == BLOCK_TYPE.POISON_HERB)
                    		menu.add("Use Herb").setIcon(R.drawable.mi_herb);
                		else
                		if (selItm.itemType == BLOCK_TYPE.COOKEDMEAT) {
                    		menu.add("Eat").setIcon(R.drawable.mi_eat); 
                			
                		} else
                		if (selItm.itemType == BLOCK_TYPE.PILL) {
                			menu.add("Swallow").setIcon(R.drawable.mi_eat);                		
                		}                	    					            		
                		menu.add("Destroy Selected").setIcon(R.drawable.mi_destroy);
    				}    				
    			} else {
    				menu.add("Combine!").setIcon(R.drawable.mi_combine);  
    				menu.add("Cancel").setIcon(R.drawable.mi_stopitem);
    			}
    		} else {
    			// Storage bin view?
    			if (Player.SelectedItem != null) menu.add("Pick up").setIcon(R.drawable.mi_pickup);    				    			
    		}
    	}
    	
    	if (menu.size() == 0) MessageBox("No actions available");
    	
        return super.onPrepareOptionsMenu(menu); 
    }
    
    
    
    /**
     * Dispatches on the chosen title string and always reports the item as handled. An IOException
     * from any storage call ends the game through handleNoStorage.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {    	
    	    	
    	String optionName = item.getTitle().toString();
    	
    	try {
	    	if (optionName == "Manage Inventory") {	    		
	    		// Shows the player's own list directly, so selections and edits made there act on
	    		// HeldItems itself.
	    		drawingInventory = Player.HeldItems;
	    		combineList = null;
	    		drawingInvName = "Your Inventory";
	    		MakeGlobalMessage("Tap to select, menu for more");
			} else
			if (optionName == "Recipe Book") {
		    	String msg = "Recipe Book:";
		    	for (int i = 0; i < SavedRecipes.size(); i++) {
		    		msg += "\n\n" + GetRecipeString(SavedRecipes.get(i));	    			
		    	}
		    	// Ends with the count found out of all recipes, for example "Recipes found: 3/12".
		    	msg += "\n\nRecipes found: "+Integer.toString(SavedRecipes.size())+"/"+Integer.toString(FBItem.recipes.size());
		    	ShowGlobalHelp(msg);
			} else
			if (optionName == "Help") {
				if (drawingInventory == null)
					ShowGlobalHelp("Your ultimate goal is to build, survive and get rescued!\n\nQuick taps will select terrain and move. Swiping your finger side-to-side will dig selected terrain and put it in your inventory (if space is available). Some terrain will require 'picks' to dig properly.\n\nSome placed items (like doors and TNT) can be activated by quickly tapping them.\n\nEach time you want to take a swing at an enemy, you need to tap the enemy. If you get hit, you may have to back off for a second to regain your composure. You will automatically use the strongest armor you have in your inventory.\n\nIf you have a selected item, you will place it at the selected terrain location. If it cannot be placed, you will fight or dig with the selected item.\n\nTo stop using or placing an item, select 'Stop Item Use' from the menu.");
				else
					ShowGlobalHelp("Here you can select items to use or craft recipes.\n\nTo select an item, just quickly tap it. Return to the game by pressing 'Back' and your selected item will be in use (if you are not viewing storage). Some selected items will provide new options in-game and in this inventory screen.\n\nTo craft recipies, select 'Select Recipe' from the menu. Let's say you want to make a workbench: Tap 1 Stick, 1 Stone and 1 Wood. Then, select 'Combine!' from the menu. You can keep selecting 'Combine!' as long as you have the parts to make another workbench.\n\nTo use a workbench, you must first select a nearby one in-game, then go to 'Manage Inventory'. You will need a workbench to make things with more than 3 parts.\n\nIf you select too many parts, a long tap will remove a part from your working recipe.\n\nTo stop making recipes, select 'Cancel' from the menu. You will return to item selection mode.\n\nRecipes can be discovered by reading 'Recipe Hints' scattered about the world. You may view discovered recipes by selecting 'Recipe Book' in the menu.\n\nTo put things in storage, first select the storage in-game and then select 'Manage Inventory'. Then you can select and store via the menu. To pick up things from storage, select the storage in-game and then select 'View Storage'. You will be able to 'Pick Up' things from this inventory display.\n\nDigging up a storage bin will destroy all of its contents.");
			} else
			if (optionName == "Reset World" || optionName == "Get Rescued!") {
		    	// On "Yes", every file in the storage directory is deleted. The app-private spawn
		    	// point is not in that directory and stays. Setting wantsReset and stopThreads
		    	// ends the loop, and RunThread then calls StartGame to build a fresh world. "Get
		    	// Rescued!" uses the same path.
		    	DialogInterface.OnClickListener retListener = new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
		    				// Brutally delete all files off the SD card related to this game
		    				// Stop the game from running further
		    				File[] files = storageDir.listFiles();
		    				for (int i = 0; i < files.length; i++) {
		    					files[i].delete();
		    				}  
		    				ResetRecipes();
		    				wantsReset = true;
		    				stopThreads = true;			    					    				
		    			}
		    		};
		    	dialog.setMessage("Are you sure? This will reset your player and world.").setNegativeButton("No", null).setPositiveButton("Yes", retListener).show();
			} else
			if (optionName == "Select Recipe") {
	    		// An empty list switches inventory taps into recipe building.
	    		combineList = new ArrayList<FBItem>();
	    		MakeGlobalMessage("Tap to add, long tap to remove");
			} else
			if (optionName == "Cancel") {
				combineList = null;
			} else
			if (optionName == "Pick up") {
    			// Allow player to pick up up to 1/2 the stored items
    			int tryingToPickUp = (int)Math.ceil(Player.SelectedItem.itemCount / 2.0f);
    			int left = Helpers.AddItem(Player.HeldItems, Player.SelectedItem.itemType, tryingToPickUp);
    			SoundManager.playSound(SoundManager.SOUNDS.ACTION, 1, 1, 0);
    			Helpers.RemoveItem(drawingInventory, Player.SelectedItem.itemType, tryingToPickUp - left);
    			SaveItems(this, drawingInventory, loadedMap.getStorageFN(BlockXSel, BlockYSel));
			} else    	    				
			if (optionName == "Store Selected") {    				    				
				// Save to storage (from non-storage selected item)
				if (Helpers.Distance((float)(BlockXSel+0.5), (float)(BlockYSel+0.5), Player.X / FBMap.BLOCK_SIZE, Player.Y / FBMap.BLOCK_SIZE) > FBMap.INTERACT_DIST)
	    			MessageBox("Too far away!");
				else {
	    			// Loads the bin's file, adds the whole selected stack, takes out of the
	    			// inventory whatever was added (the count minus the leftover), and saves the
	    			// bin again.
	    			SoundManager.playSound(SoundManager.SOUNDS.ACTION, 1, 1, 0);
					ArrayList<FBItem> itmList = new ArrayList<FBItem>();
					LoadItems(this, itmList, loadedMap.getStorageFN(BlockXSel, BlockYSel));
					int left = Helpers.AddItem(itmList, Player.SelectedItem.itemType, Player.SelectedItem.itemCount);
					Helpers.RemoveItem(Player.HeldItems, Player.SelectedItem.itemType, Player.SelectedItem.itemCount - left);
					SaveItems(this, itmList, loadedMap.getStorageFN(BlockXSel, BlockYSel));								
				}
		    	
			} else
			if (optionName == "View Storage") {					    	
				// Where you can pick up things from storage
				if (Helpers.Distance((float)(BlockXSel+0.5), (float)(BlockYSel+0.5), Player.X / FBMap.BLOCK_SIZE, Player.Y / FBMap.BLOCK_SIZE) > FBMap.INTERACT_DIST)
	    			MessageBox("Too far away!");
				else {
					// The selection is cleared so that in the storage view it refers only to
					// stored items. Closing the view clears it again.
					Player.SelectedItem = null;
		    		drawingInventory = new ArrayList<FBItem>();
		    		combineList = null;
		    		drawingInvName = "Storage";
		    		LoadItems(this, drawingInventory, loadedMap.getStorageFN(BlockXSel, BlockYSel));				
				}
			} else
			if (optionName == "Eat") {
    			SoundManager.playSound(SoundManager.SOUNDS.ACTION, 1, 1, 0);
				// Adds 40 up to a cap of 100, and never lowers health above 100: 50 becomes 90, 70
				// becomes 100, and 120 stays 120.
				if (Player.Health <= 100) 
					if ((Player.Health += 40) > 100) Player.Health = 100;
				Helpers.RemoveItem(Player.HeldItems, Player.SelectedItem.itemType, 1);
			} else
			if (optionName == "Swallow") {
    			SoundManager.playSound(SoundManager.SOUNDS.ACTION, 1, 1, 0);
				
				// Readjust health, poison, and move player (happy surprises or bad)
				int randomact = rand.nextInt(4);
				switch (randomact) {
				case 0: // Regen and cure
					// Sets health to 200, over the limits that food and herbs use.
					Player.Health = 200;
					Player.PoisonCounter = 0;
					MakeGlobalMessage("I feel good!");
					break;
					
				case 1: // Move player to random position
					// Moves to a random map within one step in X and Y, which may be the same map,
					// then tries random tile corners at 1 to 46 blocks until one is free of
					// collision.
					MoveToMap(loadedMap.MyX + rand.nextInt(3)-1, loadedMap.MyY + rand.nextInt(3)-1, loadedMap.MyZ, false);									
					do {
						Player.X = (rand.nextInt(46)+1) * FBMap.BLOCK_SIZE;
						Player.Y = (rand.nextInt(46)+1) * FBMap.BLOCK_SIZE;
			    	} while (Player.checkCollision(Player.X, Player.Y));
					Player.XTarget = Player.X;
					Player.YTarget = Player.Y;				    						    				
					MakeGlobalMessage("Where am I?");	    				
					break;		    					
					
				case 2: // Actors become weak and stand still
					for (int i = 0; i < AllActors.size(); i++) {
						FBActor a = AllActors.get(i);
						if (a != Player) {								    							
							a.Health = 1;
							a.MaxSpeed = 0; // stand still
							// Integer.MAX_VALUE for attackRate is the "never attack" setting,
							// alongside a zero MaxSpeed that keeps the actor still.
							a.attackRate = Integer.MAX_VALUE;
						}
					}	    					
					MakeGlobalMessage("Nothing happened to you...");		
					break;
					
				case 3: // Poisoned
					Player.PoisonCounter = FBActor.POISON_TIME;
					MakeGlobalMessage("I feel sick!");
					break;
				}
				
				Helpers.RemoveItem(Player.HeldItems, Player.SelectedItem.itemType, 1);
			} else   				
			if (optionName == "Use Herb") {
    			SoundManager.playSound(SoundManager.SOUNDS.ACTION, 1, 1, 0);
				// The healthy herb adds 65. The antidote adds 45 and cures poison. Both cap at 125 and never
				// lower health that is already above it.
				if (Player.SelectedItem.itemType == BLOCK_TYPE.HEALTH_HERB) { // save life
					// With a cap of 125, a health herb takes 100 to 125 and 50 to 115; 130 stays
					// 130.
					if (Player.Health <= 125) 
						if ((Player.Health += 65) > 125) Player.Health = 125;
				} else
				if (Player.SelectedItem.itemType == BLOCK_TYPE.POISON_HERB) { // regenerate and cure
					Player.PoisonCounter = 0; // cure
					if (Player.Health <= 125) 
						if ((Player.Health += 45) > 125) Player.Health = 125;
				}         
				
				// You have to try the herb for it to do anything
				Helpers.RemoveItem(Player.HeldItems, Player.SelectedItem.itemType, 1);
			} else
			if (optionName == "Destroy Selected") {
		    	// On "Yes", the whole selected stack is removed from the list on screen, which may
		    	// be the player's items or a storage view.
		    	DialogInterface.OnClickListener retListener = new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
		    				Helpers.RemoveItem(drawingInventory, Player.SelectedItem.itemType, Player.SelectedItem.itemCount);		
		    			}
		    		};
		    	dialog.setMessage("Destroy selected item?").setNegativeButton("No", null).setPositiveButton("Yes", retListener).show();    			
			} else 
			if (optionName == "Dig Down" || optionName == "Dig Up") {
				// Acts on the block the player stands in, not the selected block. Digging down
				// from depth 0, 1 or 2 needs any shovel, iron or power, or power only. Digging up
				// from depth 1, 2 or 3 follows the same tiers. The shovel is used up.
				int bx = (int)(Player.X / FBMap.BLOCK_SIZE);
				int by = (int)(Player.Y / FBMap.BLOCK_SIZE);  				
    			if (loadedMap.Block[bx][by] != BLOCK_TYPE.HOLE_DOWN && loadedMap.Block[bx][by] != BLOCK_TYPE.HOLE_UP) {
					if (optionName == "Dig Down") {
						if (loadedMap.MyZ == 0 && (Player.SelectedItem.itemType == BLOCK_TYPE.STONE_SHOVEL || Player.SelectedItem.itemType == BLOCK_TYPE.IRON_SHOVEL || Player.SelectedItem.itemType == BLOCK_TYPE.POWER_SHOVEL)) {
							loadedMap.Block[bx][by] = BLOCK_TYPE.HOLE_DOWN;
							Helpers.RemoveItem(Player.HeldItems, Player.SelectedItem.itemType, 1);
			    			SoundManager.playSound(SoundManager.SOUNDS.SHOVEL, 1, 1, 0);
							return true;
						} else if (loadedMap.MyZ == 1 && (Player.SelectedItem.itemType == BLOCK_TYPE.IRON_SHOVEL || Player.SelectedItem.itemType == BLOCK_TYPE.POWER_SHOVEL)) {
							loadedMap.Block[bx][by] = BLOCK_TYPE.HOLE_DOWN;
							Helpers.RemoveItem(Player.HeldItems, Player.SelectedItem.itemType, 1);
			    			SoundManager.playSound(SoundManager.SOUNDS.SHOVEL, 1, 1, 0);
							return true;
						} else if (loadedMap.MyZ == 2 && (Player.SelectedItem.itemType == BLOCK_TYPE.POWER_SHOVEL)) {
							loadedMap.Block[bx][by] = BLOCK_TYPE.HOLE_DOWN;
							Helpers.RemoveItem(Player.HeldItems, Player.SelectedItem.itemType, 1);
			    			SoundManager.playSound(SoundManager.SOUNDS.SHOVEL, 1, 1, 0);
							return true;
						}
					} else {   						
						if (loadedMap.MyZ == 1 && (Player.SelectedItem.itemType == BLOCK_TYPE.STONE_SHOVEL || Player.SelectedItem.itemType == BLOCK_TYPE.IRON_SHOVEL || Player.SelectedItem.itemType == BLOCK_TYPE.POWER_SHOVEL)) {
							loadedMap.Block[bx][by] = BLOCK_TYPE.HOLE_UP;
							// A new opening upward lets light in, so that tile's surroundings are
							// relit at once.
							loadedMap.ProcessLight(bx, by); // fast update to map lighting
							Helpers.RemoveItem(Player.HeldItems, Player.SelectedItem.itemType, 1);
			    			SoundManager.playSound(SoundManager.SOUNDS.SHOVEL, 1, 1, 0);
							return true;
						} else if (loadedMap.MyZ == 2 && (Player.SelectedItem.itemType == BLOCK_TYPE.IRON_SHOVEL || Player.SelectedItem.itemType == BLOCK_TYPE.POWER_SHOVEL)) {
							loadedMap.Block[bx][by] = BLOCK_TYPE.HOLE_UP;
							loadedMap.ProcessLight(bx, by); // fast update to map lighting
							Helpers.RemoveItem(Player.HeldItems, Player.SelectedItem.itemType, 1);
			    			SoundManager.playSound(SoundManager.SOUNDS.SHOVEL, 1, 1, 0);
							return true;
						} else if (loadedMap.MyZ == 3 && (Player.SelectedItem.itemType == BLOCK_TYPE.POWER_SHOVEL)) {
							loadedMap.Block[bx][by] = BLOCK_TYPE.HOLE_UP;
							loadedMap.ProcessLight(bx, by); // fast update to map lighting
							Helpers.RemoveItem(Player.HeldItems, Player.SelectedItem.itemType, 1);
			    			SoundManager.playSound(SoundManager.SOUNDS.SHOVEL, 1, 1, 0);
							return true;
    						}
					}	
					
					// Reached only when no depth and shovel pair matched, since every success
					// returns early.
					MessageBox("Shovel inadequate...");
    			} else MessageBox("Hole already here!");
			} else
	    	if (optionName == "Enter Hole") {
	    		// Needs a selected hole within reach. The player arrives at the centre of the same
	    		// tile one level up or down, where MoveToMap has put the matching hole.
	    		if (BlockSel) {	    			
	    			if (Helpers.Distance((float)(BlockXSel+0.5), (float)(BlockYSel+0.5), Player.X/FBMap.BLOCK_SIZE, Player.Y/FBMap.BLOCK_SIZE) < FBMap.INTERACT_DIST) {
			    		if (loadedMap.Block[BlockXSel][BlockYSel] == BLOCK_TYPE.HOLE_UP) {
			    			MoveToMap(loadedMap.MyX, loadedMap.MyY, loadedMap.MyZ-1, false);
			    			Player.X = (float)(BlockXSel+0.5) * FBMap.BLOCK_SIZE;
			    			Player.Y = (float)(BlockYSel+0.5) * FBMap.BLOCK_SIZE;
			    			Player.XTarget = Player.X;
			    			Player.YTarget = Player.Y;
			    		} else if (loadedMap.Block[BlockXSel][BlockYSel] == BLOCK_TYPE.HOLE_DOWN) {
			    			MoveToMap(loadedMap.MyX, loadedMap.MyY, loadedMap.MyZ+1, false);
			    			Player.X = (float)(BlockXSel+0.5) * FBMap.BLOCK_SIZE;
			    			Player.Y = (float)(BlockYSel+0.5) * FBMap.BLOCK_SIZE;					    			
			    			Player.XTarget = Player.X;
			    			Player.YTarget = Player.Y;
			    		}	    				
	    			}
	    		}	    		
	    	} else
	    	if (optionName == "Stop Item Use") {
	    		Player.SelectedItem = null;
	    	} else
	    	if (optionName == "Combine!") {
				// The selected block counts as the crafting station only when within reach;
				// otherwise NULL is passed.
				byte usingBlock = BLOCK_TYPE.NULL;
	    		// Anything out of reach, or no selection at all, counts as crafting without a
	    		// station.
	    		if (BlockSel) {
	    			if (Helpers.Distance(Player.X / FBMap.BLOCK_SIZE, Player.Y / FBMap.BLOCK_SIZE,BlockXSel+0.5f,BlockYSel+0.5f) < FBMap.INTERACT_DIST)
	    				usingBlock = loadedMap.Block[BlockXSel][BlockYSel];
	    		}
	    		// When ProcessRecipe accepts the combination, the ingredients are taken from the
	    		// inventory; otherwise the combine list is emptied.
	    		if (FBItem.ProcessRecipe(combineList, Player.HeldItems, usingBlock)) {
					// Remove items from inventory and combination list
					for (int i = combineList.size() - 1; i >= 0; i--) {
						FBItem ir = combineList.get(i);
						Helpers.RemoveItem(Player.HeldItems, ir.itemType, ir.itemCount);
						int itmLeft = Helpers.GetItem(Player.HeldItems, ir.itemType).itemCount;
						FBItem itmInRecipe = Helpers.GetItem(combineList, ir.itemType);
						if (itmInRecipe.itemCount > itmLeft) {
							itmInRecipe.itemCount = itmLeft;
							if (itmLeft <= 0)
								combineList.remove(itmInRecipe);
						}
					}
	    		} else
	    			combineList.clear(); // you didn't have enough items, try again!	    				
	    	} else
	    	if (optionName == "Respawn") {
	        	// A living player must confirm losing everything. A dead one respawns right away.
	        	if (Player.Health > 0) {
			    	DialogInterface.OnClickListener retListener = new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
    					RespawnPlayer(0, 0, 0, false);
			    			}
			    		};
			    	dialog.setMessage("Are you sure? You will lose all your items!").setNegativeButton("No", null).setPositiveButton("Yes", retListener).show();
	        	} else {
					RespawnPlayer(0, 0, 0, false);
	        	}	    		
	    	}		      	
    	} catch (IOException e) {
    		handleNoStorage();
    	}	                	
    	
        return true;
    }
    
    
    /**
     * Only handleNoStorage's message contains "mounted", so storage errors get the long Toast and
     * everything else the short one.
     */
    public void MessageBox(String message) {
    	
    	// Storage errors stay on screen longer
    	if (message.contains("mounted"))
    		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    	else
    		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean src = true;

        // Back closes an open inventory or storage view instead of leaving the activity. A
        // selection from a storage view is dropped because that item is not in HeldItems.
        if (keyCode == KeyEvent.KEYCODE_BACK && drawingInventory != null) {
            if (drawingInventory != Player.HeldItems) Player.SelectedItem = null;
            drawingInventory = null; // close whatever we were looking at
            BlockSel = false;
        } else {
        	src = super.onKeyDown(keyCode, event);
        }
    	
        return src;        
    }        
    
    
    /**
     * Stops the loop, waits for it to end, and saves. runningThread is cleared so onResume starts
     * a new one.
     */
    @Override
    public void onPause() {
    	try {
    		wakeLock.release();
    	} catch (Exception e) {
    	}
    	stopThreads = true;
    	try {
    		// Waits for the loop thread to finish its current frame and exit, so the save below
    		// does not run while a frame changes the same state. An interrupt skips the wait.
    		if (runningThread != null) runningThread.runningThread.join();
    	} catch (InterruptedException e) {
    	}
    	runningThread = null;
    	// Saves the map, the player and the enemies of the current map.
    	FullGameSave();
        super.onPause();
    }
    
    
    @Override
    public void onResume() {
        super.onResume();       
        try {
        	wakeLock.acquire();
        } catch (Exception e) {
        }
        // onCreate's StartGame already sets runningThread, so the first resume after launch does
        // not start a second loop.
        if (runningThread == null)
        	runningThread = new RunThread();        	
    }
    
    /**
     * The constructor clears stopThreads and starts the thread at once, so creating a RunThread is
     * what starts the loop.
     */
    class RunThread implements Runnable {
    	Thread runningThread;
    	public RunThread() {
    		stopThreads = false;
    		runningThread = new Thread(this);
            runningThread.start();
    	}
    			
    	public void run() {
			if (loadedMap != null)
				PlayProperAmbient();
			
    	    while (!stopThreads) {
    	    	// Each cycle is one frame plus a 40 ms pause, so the game runs at no more than 25
    	    	// frames a second.
    	    	updateGame();
    			
    	    	// Time delay between cycles
        		try {
    				Thread.sleep(40);
    			} catch (InterruptedException e) {
    			}
    	    }
    	    
    	    // Make sure sound stops
    	    SoundManager.stopSound(Sound_Enemy);
    	    // Marks that no enemy sound is playing once the loop has stopped it.
    	    Sound_Enemy = -1;
    	    
    	    // Stopped? Let's see what happened
    	    if (wantsReset) {
    	    	// A reset rebuilds the game on this same thread. The new RunThread replaces this
    	    	// one, which then returns.
    	    	wantsReset = false;
    	    	StartGame();
    	    } else
    	    if (ambientPlayer != null) {
    	    	// Game is over, stop sound
    	    	ambientPlayer.stop();
    	    	ambientPlayer.release();
    	    }
    	}
    }
    
    
    /**
     * Each part is saved only if it exists. SavePlayer and SaveEnemies also return early when no
     * map is loaded, and any storage error ends the game.
     */
    public void FullGameSave() {
    	try {
	    	if (loadedMap != null) 
	    		loadedMap.Save(this);
	    	if (Player != null)
	    		SavePlayer(this);
	    	if (AllActors != null)
	    		SaveEnemies(this);
    	} catch (IOException e) {
    		handleNoStorage();
    	}
    }
    
    /**
     * Set by StartGame and onResume, and cleared by onPause and handleNoStorage so the next resume
     * starts a fresh loop.
     */
    RunThread runningThread;
    @Override
    public void onCreate(Bundle icicle) {
		// Order matters below. gameView exists before the storage check because handleNoStorage's
		// message uses its Handler. BLOCK_SIZE, the textures, the lists and the static
		// back-references are all set before StartGame runs the first frame.
		super.onCreate(icicle);    
		
        requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove screen title
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN); // Remove notification bar
                              
        rand = new Random(); // random number                               

    	// Define main blank view and add custom SurfaceView
        setContentView(R.layout.main);
        // The custom SurfaceView is added to the main layout's LinearLayout.
        gameView = new DrawView(this); 
        LinearLayout mainView = (LinearLayout) findViewById(R.id.mainlayout);
        mainView.addView(gameView);
        
        // Game storage directory
        storageDir = new File(Environment.getExternalStorageDirectory(), "droidcraft/");
        try {
			verifyStorage();
		} catch (IOException e) {
			handleNoStorage();
			return;
		}

        // Move internal files over to the SD card. The spawn point stays, as it lives in
        // app-private storage.
        String[] files = fileList();
        // Each app-private file is copied into the storage directory and then deleted. A failed
        // copy leaves the file where it was, to be tried again on the next launch.
        for (int l = 0; l < files.length; l++) {
        	if (files[l].equals("PlayerSpawn.dat")) continue;
        	try {
        		Helpers.copy(new File(getFilesDir(), files[l]), new File(storageDir, files[l]));
        		deleteFile(files[l]);
			} catch (IOException e) {
			}        	
        }
                
    	// Keep the screen bright
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// A screen-bright lock. Because it is not reference counted, the acquire in each onResume
		// and the release in onPause do not pile up.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "BrightScreen");
		wakeLock.setReferenceCounted(false); // onResume acquires it again, and onPause releases it once
		wakeLock.acquire();
		
    	setVolumeControlStream(AudioManager.STREAM_MUSIC); 
        
    	// Load the game sounds
    	SoundManager.getInstance();
    	SoundManager.initSounds(getBaseContext());
    	SoundManager.loadSounds();    	

    	// Enable ambient sound
    	ambientPlayer = new MediaPlayer();
    	
    	// Find screen size 
    	DisplayMetrics metrics = new DisplayMetrics();
    	// The dimensions are ordered so that ScreenWidth is always the smaller one, whatever the
    	// orientation at launch.
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	ScreenWidth = metrics.widthPixels;
    	ScreenHeight = metrics.heightPixels;
    	ScreenScale = metrics.density;
    	    	
    	if (ScreenWidth > ScreenHeight) {
    		int bigVal = ScreenWidth;
    		ScreenWidth = ScreenHeight;
    		ScreenHeight = bigVal;
    	}
    	
    	// Calculate best block size based on screen size
    	float sizeAdj = (1.0f + (ScreenHeight / 800f))/2.0f;
    	// BLOCK_SIZE = round(40 * (1 + ScreenHeight/800) / 2): 800 px gives 40, 480 px gives 32
    	// and 1280 px gives 52.
    	FBMap.BLOCK_SIZE = Math.round(40.0f * sizeAdj);
    	
    	// Outer stroke paint    	    	
    	strokePaint = new Paint();
    	// Black 2 px outline paint that WriteText draws under each fill.
    	strokePaint.setARGB(255, 0, 0, 0);
    	strokePaint.setTypeface(Typeface.DEFAULT_BOLD);
    	strokePaint.setStyle(Paint.Style.STROKE);
    	strokePaint.setStrokeWidth(2);
    	
    	// Setup backgrounds
    	_itemsbox = new Paint();
    	_itemsbox.setStyle(Paint.Style.STROKE);
    	_itemsbox.setStrokeWidth(2.5f);
    	_greybg = new Paint();
    	_greybg.setColor(Color.DKGRAY);
    	_selbg = new Paint();
    	_selbg.setColor(Color.argb(255, 24, 46, 64));
    	_blackboxes = new Paint();
    	_blackboxes.setColor(Color.BLACK);
    	_itemsbox = new Paint();
    	_itemsbox.setStyle(Paint.Style.STROKE);
    	_itemsbox.setStrokeWidth(2.5f); 
    	
    	// Setup text drawing
    	textPaint = new Paint();
    	textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    	
    	// Precompute lighting filters
    	LightingFilters = new ArrayList<LightingColorFilter>();   		
    	// Entry i scales each channel by i*4/255 with nothing added, from black at 0 to 252/255
    	// brightness at 63.
    	for (int i = 0; i <= 63; i++)
    		LightingFilters.add(new LightingColorFilter(Color.argb(255,i*4,i*4,i*4), Color.BLACK));
    	LoadTextures(); 
    	    	    	
    	// Get main game moving
    	AllActors = new ArrayList<FBActor>();
    	// The lists are created before StartGame, which clears and fills them.
    	ActorsToRemove = new ArrayList<FBActor>();
    	Booms = new ArrayList<FBBoom>();    
    	SavedRecipes = new ArrayList<Integer>();
    	
    	// Set game references
    	FBMap.mainGame = this;
    	// The static back-references let map, actor, item and helper code reach this activity's
    	// state, and they must be set before recipes are prepared and the game starts.
    	FBActor.mainGame = this;
    	FBItem.mainGame = this;    	
    	// Helpers gets the same reference, since RespawnPlayer and the other game paths call into
    	// it.
    	Helpers.mainGame = this;
    	
    	// Prepare the real recipes
    	FBItem.PrepareRecipes();
    	
    	// Prepare help dialog
        dialog = new AlertDialog.Builder(this);         
        
    	// Start game proper    	    	
    	StartGame();
    }
    
}

/*
 * Holds one 48-by-48 tile layer of the game world, addressed by MyX, MyY and MyZ, as a byte grid
 * of block types beside a grid of light values. A new map gets its base terrain from ClearAll, and
 * Generate then paints liquid and floor paths, cliffs, trees, ore veins, herbs, an optional
 * dungeon and recipe hints over it. During play, CheckSolid and GetLOS answer collision and sight
 * queries, ProcessAllLights rebuilds BlockLight from light-emitting blocks, DigOut and Explode
 * change tiles and hand items to the player, and DrawMap followed by DrawTopLayer paints the
 * visible window. Save and Load move the block grid to and from a gzip file named by the map's
 * coordinates. Drawing, digging, spawning and saving all go through the shared static mainGame, so
 * it must be assigned before they run.
 */
package org.me.droidcraft;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.me.droidcraft.MainActivity.ENEMY_TYPE;

public class FBMap {

    /**
     * One run of a block type found on a map border by GetEdges: X and Y are the start point
     * handed to MakeRiver, Width its starting brush radius and Angle its heading in degrees.
     */
    public class FBEdgeInfo {
        public int X;
        public int Y;
        public int Width;
        public float Angle;
    }

    /**
     * Tiles per side; every grid, scan bound and the save buffer are sized from it, so a saved map
     * holds 48 * 48 = 2304 bytes.
     */
    public static final int MAP_SIZE = 48;
    /**
     * Pixel size of one tile. It is neither final nor initialised here, so it stays 0 until
     * assigned, and every pixel-to-tile conversion below divides by it.
     */
    public static int BLOCK_SIZE;
    
    public static final float INTERACT_DIST = 1.33f;
    
    /**
     * Light level (96) above which spawnEnemy rejects a random spot outside NPC mode, and at or
     * above which a lava tile stops emitting in ProcessLight.
     */
    public static final int ENEMY_LIGHT = 128-32;
    
    /**
     * Light lost per whole tile of distance; ProcessLight also divides an emitter's strength by it
     * to get its reach, e.g. a fireplace's 180 / 24 = 7 tiles.
     */
    public static final int LIGHT_DROPOFF = 24;
    
    /**
     * Floor for every BlockLight value: ClearAll, ClearLight and ProcessAllLights reset cells to
     * it, and ProcessLight clamps results up to it.
     */
    public static final int MIN_LIGHT = 32;
    
    /**
     * One Rect reused for every tile and leaf sprite drawn; its edges are overwritten before each
     * draw call.
     */
    public Rect _drawrect;
        
    /**
     * Shared game object read by most methods here for the player, actors, screen offsets,
     * lighting filters, textures, messages and storage.
     */
    public static MainActivity mainGame; 
    
    /**
     * Block type of each tile, indexed [x][y], holding BLOCK_TYPE codes.
     */
    public byte[][] Block = new byte[MAP_SIZE][MAP_SIZE];
    /**
     * Light from nearby emitters per tile, kept within MIN_LIGHT..255 by ProcessLight; sunlight is
     * not stored here but added on the surface when tinting and when spawnEnemy tests brightness.
     */
    public short[][] BlockLight = new short[MAP_SIZE][MAP_SIZE];
    
    /**
     * Extra light added to every surface (MyZ 0) tile when drawing and when spawnEnemy checks
     * brightness; below ground it is ignored.
     */
    public short SunLight;
    
    /**
     * World coordinates of this map; they name its save file and its storage files, and MyZ picks
     * terrain, liquid, ores, herbs and enemy types (0 is the surface, 3 uses lava).
     */
    public int MyX;
    public int MyY;
    public int MyZ;
    
    /**
     * One flag per border line, read by PaintBlocks: index 0 guards row y = MAP_SIZE-1, 1 guards y
     * = 0, 2 guards x = MAP_SIZE-1 and 3 guards x = 0; a value of 1 stops painting on that line.
     */
    public byte[] edgesLoaded = new byte[4];
    
    /**
     * Number of filled entries in the TreeTop arrays; DrawMap resets and refills it each call and
     * DrawTopLayer reads it, so DrawTopLayer has to run after DrawMap in a frame.
     */
    public int  TreeTops;
    /**
     * Screen top and left of each leaf sprite (TreeTopX, TreeTopY) and the tile it belongs to
     * (TreeTopBX, TreeTopBY), whose light tints it; the constructor gives each array 64 entries.
     */
    public int[]  TreeTopX;
    public int[]  TreeTopY;
    public int[]  TreeTopBX;
    public int[]  TreeTopBY;
    
    /**
     * Paint reused by DrawMap for every tile; its color filter and alpha are reset before each
     * tile is drawn.
     */
    private Paint _gotPaint = new Paint();
    /**
     * Paint returned by getLight; each call overwrites its filter and alpha, so the result has to
     * be used before the next call.
     */
    private Paint _lightpaint;
    
    /**
     * Semi-transparent white 2.5-pixel outline drawn around the selected tile.
     */
    public Paint selBlockPaint;
    /**
     * Orange fill for the flash circle drawn by Explode.
     */
    private Paint boompaint;
    
    /**
     * Scratch list holding one storage block's loot in MakeDungeon; it is cleared before each
     * storage is filled.
     */
    private ArrayList<FBItem> _lootgoodies;    
        
    // Spawn random/nearby enemy 
    public FBActor spawnEnemy(float useX, float useY, int useType) {
        // Daytime on the surface switches to NPC mode: bright spots are allowed and a random type
        // is drawn from 10..28 instead of by depth.
        boolean generateNPC = false;
        if(mainGame.isNight == false && this.MyZ == 0) {
            generateNPC = true;
        }
        boolean usingSpawner = false;
        int attempts = 0;        
        // On the surface sunlight counts toward the brightness test; underground only BlockLight
        // does.
        int lightOffset = SunLight;
        if(MyZ != 0) {
            lightOffset = 0;
        }
        
        // Spawn enemy at spawner?
        if(useX >= 0 && useX < MAP_SIZE && useY >= 0 && useY<MAP_SIZE && Block[(int)useX][(int)useY] == BLOCK_TYPE.ENEMYSPAWNER) {
            // Set only when the position is inside the grid and on a spawner block, so here useX
            // and useY are read as tile indices; a position at or beyond MAP_SIZE, such as a pixel
            // coordinate, fails the range test and is used as given.
            usingSpawner = true;
        } 
        // Find position for enemy, unless we've passed one in
        if(useX < 0 || usingSpawner) {  
            // A negative useX asks for a random spot anywhere on the map; a spawner asks for a
            // spot in the 5x5 square around it. Twenty candidates are tried, and the 21st attempt
            // gives up and returns null without creating an actor.
            int bx,by;
            do {                
                if(!usingSpawner) {
                    bx = MainActivity.rand.nextInt(MAP_SIZE);
                    by = MainActivity.rand.nextInt(MAP_SIZE);
                } else {
                    // nextInt(5) - 2 gives an offset of -2..2, so around a spawner at (10,10)
                    // candidates fall on 8..12 on each axis.
                    bx = (int)useX + MainActivity.rand.nextInt(5) - 2;
                    by = (int)useY + MainActivity.rand.nextInt(5) - 2;
                }
                attempts++;
                if(attempts > 20) {
                    return null;
                }  
                
                // Reject solid, water and lava blocks; without a spawner also bright spots and spots near the player
                if(CheckSolid(bx, by, true) == true || 
                        Block[bx][by] == BLOCK_TYPE.LAVA || 
                        Block[bx][by] == BLOCK_TYPE.WATER || 
                        Block[bx][by] == BLOCK_TYPE.LAVA2 || 
                        Block[bx][by] == BLOCK_TYPE.WATER2 || 
                        (!usingSpawner && (((BlockLight[bx][by] + lightOffset) > ENEMY_LIGHT && !usingSpawner && !generateNPC) ||
                        Helpers.Distance(bx, by, mainGame.Player.X / BLOCK_SIZE, mainGame.Player.Y / BLOCK_SIZE) < mainGame.ScreenHeight / (BLOCK_SIZE*2)))
                        ) {
                    // -1 marks the candidate as rejected and repeats the loop. CheckSolid is
                    // tested first and returns true outside the grid, so the Block lookups after
                    // it only see in-range tiles. Without a spawner a tile is also rejected when
                    // closer to the player than half the screen height in tiles, or, outside NPC
                    // mode, when brighter than ENEMY_LIGHT: BlockLight 40 plus SunLight 64 = 104 >
                    // 96 is refused.
                    bx = -1;
                }
                
            } while(bx < 0);
            // Tile centre in pixels: tile 3 with BLOCK_SIZE 32 gives 3.5 * 32 = 112.
            useX = (float)(bx + .5) * BLOCK_SIZE;
            useY = (float)(by + .5) * BLOCK_SIZE;
        }
        // -1 asks for a random type: outside NPC mode nextInt(MyZ + 2) gives 0..MyZ+1, so deeper
        // maps reach more types; NPC mode gives 10..28.
        if(useType == -1) {
            if(!generateNPC) {
                useType = MainActivity.rand.nextInt(MyZ + 2);
            } else {
                useType = MainActivity.rand.nextInt(19)+10;
            }
        }
        FBActor newEnemy = new FBActor(useType);
        // The listed zombie types set their own health and speed multiplier; any other type gets
        // 10 health and keeps the speed the constructor gave it.
        switch(useType) {            
            case ENEMY_TYPE.ZOMBIE:
                newEnemy.Health = 20;
                break;
            case ENEMY_TYPE.FAST_ZOMBIE:
                newEnemy.Health = 10;   
                newEnemy.MaxSpeed *= 1.5;    
                break;                            
            case ENEMY_TYPE.POISON_ZOMBIE:
                newEnemy.Health = 20;
                break;
            case ENEMY_TYPE.DETONATE_ZOMBIE:
                newEnemy.Health = 15;
                newEnemy.MaxSpeed *= 1.25;   
                break;                            
            case ENEMY_TYPE.INVIS_ZOMBIE:
                newEnemy.Health = 35;
                newEnemy.MaxSpeed *= .75;
                break;
            default:
                newEnemy.Health = 10;
                break;
                
        }       
        // Every type's speed is then divided by 2.5, so a fast zombie ends at 1.5 / 2.5 = 0.6 of
        // its constructed MaxSpeed.
        newEnemy.MaxSpeed /= 2.5;
        newEnemy.VisAlphaOffset = -255;
        newEnemy.Type = useType;
        newEnemy.X = useX;
        newEnemy.Y = useY;
        newEnemy.XTarget = newEnemy.X;
        newEnemy.YTarget = newEnemy.Y;
        // The actor is already added to mainGame.AllActors here, so the return value is only a
        // handle for the caller.
        mainGame.AllActors.add(newEnemy);
        return newEnemy;
    }
    
    /**
     * Display name for an item or block type; DOORCLOSED and DOOROPEN share "Door", and a type
     * without a case, such as TREE, WATER, GRASS2 or any cliff piece, yields "Default".
     */
    public static String getBlockName(byte blocktype) {
        switch(blocktype) {    
            case BLOCK_TYPE.ENEMYSPAWNER:
                return "Enemy Spawner";
            case BLOCK_TYPE.SPAWNPOOL:
                return "Spawning Pool";
            case BLOCK_TYPE.RAWMEAT:
                return "Flesh Chunk";
            case BLOCK_TYPE.COOKEDMEAT:
                return "Cooked Meat";
            case BLOCK_TYPE.COMPASS:
                return "Compass";
            case BLOCK_TYPE.RAFT:
                return "Raft";                
            case BLOCK_TYPE.TRAP:
                return "Spike Trap";      
            case BLOCK_TYPE.BUCKET:
                return "Empty Bucket";      
            case BLOCK_TYPE.BUCKETWATER:
                return "Water Bucket";      
            case BLOCK_TYPE.BUCKETLAVA:
                return "Lava Bucket";                   
            case BLOCK_TYPE.POWERARMOR:
                return "Power Armor";                   
            case BLOCK_TYPE.IRONARMOR:
                return "Iron Armor";                   
            case BLOCK_TYPE.STONEARMOR:
                return "Stone Armor";                   
            case BLOCK_TYPE.RECIPEHINT:
                return "Recipe Hint";
            case BLOCK_TYPE.DOORCLOSED:
                return "Door";
            case BLOCK_TYPE.DOOROPEN:
                return "Door";                
            case BLOCK_TYPE.TNT:
                return "TNT";  
            case BLOCK_TYPE.BLACKPOWDER:
                return "Black Powder";  
            case BLOCK_TYPE.HEALTH_HERB:
                return "Healthy Herb";  
            case BLOCK_TYPE.POISON_HERB:
                return "Antidote Herb";  
            case BLOCK_TYPE.GREEN_HERB:
                return "Green Herb";  
            case BLOCK_TYPE.YELLOW_HERB:
                return "Yellow Herb"; 
            case BLOCK_TYPE.RED_HERB:
                return "Red Herb"; 
            case BLOCK_TYPE.POWER_LIGHT:
                return "Power Light";            
            case BLOCK_TYPE.POWER_PICK:
                return "Power Pick";           
            case BLOCK_TYPE.STONE_PICK:
                return "Stone Pick";                
            case BLOCK_TYPE.POWER_SWORD:
                return "Power Sword";        
            case BLOCK_TYPE.IRON_SWORD:
                return "Iron Sword";                
            case BLOCK_TYPE.STONE_SWORD:
                return "Stone Sword";                
            case BLOCK_TYPE.WOOD_SWORD:
                return "Wood Sword";                
            case BLOCK_TYPE.POWER_SHOVEL:
                return "Power Shovel";                
            case BLOCK_TYPE.HOLE_DOWN:
                return "Hole down";
            case BLOCK_TYPE.HOLE_UP:
                return "Hole up";
            case BLOCK_TYPE.STONE_SHOVEL:
                return "Stone Shovel";
            case BLOCK_TYPE.GLASS:
                return "Glass";
            case BLOCK_TYPE.STICK:
                return "Stick";
            case BLOCK_TYPE.WOOD:
                return "Wood";
            case BLOCK_TYPE.PILL:
                return "Unknown Pill";
            case BLOCK_TYPE.IRON_PICK:
                return "Iron Pick";
            case BLOCK_TYPE.RADIOTOWER:
                return "Radio Transceiver";
            case BLOCK_TYPE.RADIOPART:
                return "Radio Part";
            case BLOCK_TYPE.POWERSTONE:
                return "Powerstone";
            case BLOCK_TYPE.IRON:
                return "Iron";
            case BLOCK_TYPE.COAL:
                return "Coal";
            case BLOCK_TYPE.HARD_ROCK:
                return "Hard Rock";
            case BLOCK_TYPE.STONE:
                return "Stone";
            case BLOCK_TYPE.IRON_SHOVEL:
                return "Iron Shovel";
            case BLOCK_TYPE.PROCESSOR:
                return "Processor";
            case BLOCK_TYPE.WORKBENCH:
                return "Workbench";
            case BLOCK_TYPE.GRASS:
                return "Grass";                
            case BLOCK_TYPE.DIRT:
                return "Dirt Wall";
            case BLOCK_TYPE.SAND:
                return "Sand";
            case BLOCK_TYPE.STORAGE:
                return "Storage";
            case BLOCK_TYPE.STONE_FLOOR:
                return "Stone Floor";
            case BLOCK_TYPE.FIREPLACE:
                return "Fireplace";
            default:
                return "Default";
        }
    }

    /**
     * False for the listed carried items (armour, tools, weapons, food, herbs, sticks, TREE and
     * the rest); every other code, listed or not, counts as placeable.
     */
    public static boolean Placeable(byte blocktype) {
        switch(blocktype) {            
            case BLOCK_TYPE.POWERARMOR:
            case BLOCK_TYPE.IRONARMOR:
            case BLOCK_TYPE.STONEARMOR:
            case BLOCK_TYPE.BUCKET:
            case BLOCK_TYPE.BLACKPOWDER:
            case BLOCK_TYPE.RAWMEAT:
            case BLOCK_TYPE.COOKEDMEAT:
            case BLOCK_TYPE.COMPASS:
            case BLOCK_TYPE.RADIOPART:
            case BLOCK_TYPE.POWER_SWORD:            
            case BLOCK_TYPE.IRON_SWORD:
            case BLOCK_TYPE.STONE_SWORD:
            case BLOCK_TYPE.WOOD_SWORD:
            case BLOCK_TYPE.IRON_SHOVEL:
            case BLOCK_TYPE.POWER_SHOVEL:
            case BLOCK_TYPE.STONE_SHOVEL:
            case BLOCK_TYPE.POISON_HERB:
            case BLOCK_TYPE.HEALTH_HERB:
            case BLOCK_TYPE.TREE:
            case BLOCK_TYPE.STICK:
            case BLOCK_TYPE.STONE_PICK:
            case BLOCK_TYPE.POWER_PICK:
            case BLOCK_TYPE.IRON_PICK:
            case BLOCK_TYPE.PILL:
            case BLOCK_TYPE.RAFT:
                return false;
            default:
                return true;
        }
    }    
    
    /**
     * False for floors, both liquid frames, holes, leaves, cliff pieces and NULL; DigOut returns
     * early for these. Since DigOut turns every tile it digs into DIRT_FLOOR, a tile dug once
     * cannot be dug again.
     */
    public static boolean Diggable(byte blocktype) {
        switch(blocktype) {
            case BLOCK_TYPE.DIRT_FLOOR:
            case BLOCK_TYPE.DIRT_FLOOR2:
            case BLOCK_TYPE.LAVA2:
            case BLOCK_TYPE.WATER:
            case BLOCK_TYPE.LAVA:
            case BLOCK_TYPE.WATER2:                
            case BLOCK_TYPE.HOLE_DOWN:
            case BLOCK_TYPE.HOLE_UP:
            case BLOCK_TYPE.TREELEAVES:
            case BLOCK_TYPE.CLIFF_BACK:
            case BLOCK_TYPE.CLIFF_FRONT:
            case BLOCK_TYPE.CLIFF_FRONTLEFT:
            case BLOCK_TYPE.CLIFF_FRONTRIGHT:
            case BLOCK_TYPE.CLIFF_BACKLEFT:
            case BLOCK_TYPE.CLIFF_BACKRIGHT:
            case BLOCK_TYPE.CLIFF_LEFT:
            case BLOCK_TYPE.CLIFF_RIGHT:
            case BLOCK_TYPE.NULL:
                return false;
            default:
                return true;
        }
    }
    
    /**
     * Pixel overload: each axis is floored to a tile index, so -1 px maps to tile -1 (outside,
     * solid) rather than 0, and 65 px with BLOCK_SIZE 32 maps to tile 2.
     */
    public boolean CheckSolid(float x, float y, boolean allowGlass) {
        int bx = (int)Math.floor(x / BLOCK_SIZE);
        int by = (int)Math.floor(y / BLOCK_SIZE);
        return CheckSolid(bx, by, allowGlass);
    }
    /**
     * Tiles outside the grid count as solid, which keeps movement and sight inside the map and
     * lets callers pass unchecked indices.
     */
    public boolean CheckSolid(int bx, int by, boolean allowGlass) {        
        if (bx < 0 || by < 0 || bx >= MAP_SIZE || by >= MAP_SIZE) {
            return true;
        }
        // With allowGlass, glass and furniture-like blocks also count as solid
        if (allowGlass && (Block[bx][by] == BLOCK_TYPE.GLASS || Block[bx][by] == BLOCK_TYPE.STORAGE || Block[bx][by] == BLOCK_TYPE.PROCESSOR || Block[bx][by] == BLOCK_TYPE.WORKBENCH || Block[bx][by] == BLOCK_TYPE.RADIOTOWER || 
                Block[bx][by] == BLOCK_TYPE.ENEMYSPAWNER || Block[bx][by]==BLOCK_TYPE.CLIFF_BACK || Block[bx][by]==BLOCK_TYPE.CLIFF_FRONT || Block[bx][by]==BLOCK_TYPE.CLIFF_BACKLEFT || Block[bx][by]==BLOCK_TYPE.CLIFF_FRONTLEFT || Block[bx][by]==BLOCK_TYPE.CLIFF_LEFT ||
                Block[bx][by]==BLOCK_TYPE.CLIFF_BACKRIGHT || Block[bx][by]==BLOCK_TYPE.CLIFF_FRONTRIGHT || Block[bx][by]==BLOCK_TYPE.CLIFF_RIGHT || Block[bx][by]==BLOCK_TYPE.TNT))
        {
            // With allowGlass false these glass, furniture, cliff and TNT blocks fall through to
            // the base test and count as open; ProcessLight asks GetLOS in that mode, so light
            // passes through them.
            return true;            
        }
        // Base solid set, applied in both modes: dirt walls, stone, hard rock, trees, coal, iron,
        // powerstone, wood and closed doors. Anything not listed here or above, such as water,
        // lava, floors or an open door, is not solid.
        if ((Block[bx][by] != BLOCK_TYPE.HARD_ROCK) && (Block[bx][by] != BLOCK_TYPE.HARDROCK2) && (Block[bx][by] != BLOCK_TYPE.TREE) &&  (Block[bx][by] != BLOCK_TYPE.STONE) && 
                (Block[bx][by] != BLOCK_TYPE.STONE2) && (Block[bx][by] != BLOCK_TYPE.DIRT) && (Block[bx][by]!= BLOCK_TYPE.COAL) && (Block[bx][by]!= BLOCK_TYPE.POWERSTONE) &&
                (Block[bx][by]!= BLOCK_TYPE.IRON) && (Block[bx][by]!= BLOCK_TYPE.DOORCLOSED) && (Block[bx][by]!= BLOCK_TYPE.WOOD)) {
            return false;
        } else {
            return true;
        }        
    }

    /**
     * Tint for sprites drawn over tile (x,y), which must be an in-range index. Surface tiles add
     * SunLight and clamp to 255, underground lava takes the brightest filter 63, and other
     * underground tiles use BlockLight alone. The 0..255 level is divided by 4 to pick a filter
     * index 0..63, e.g. 200 picks filter 50.
     */
    public Paint getLight(int x, int y) {
        // Get Light        
        if (MyZ == 0) {
            int actualLight = (BlockLight[x][y] + SunLight);
            if (actualLight > 255) {
                actualLight = 255;
            }
            _lightpaint.setColorFilter(mainGame.LightingFilters.get(actualLight / 4));
        } else {
            if (Block[x][y] == BLOCK_TYPE.LAVA || Block[x][y] == BLOCK_TYPE.LAVA2) {
                _lightpaint.setColorFilter(mainGame.LightingFilters.get(63));
            } else {
                _lightpaint.setColorFilter(mainGame.LightingFilters.get(BlockLight[x][y] / 4));
            }
        }
        // Apply poison alpha? 
        if (mainGame.Player.PoisonCounter > 0) {
            _lightpaint.setAlpha(128);
        } else {
            _lightpaint.setAlpha(255);
        } 
        return _lightpaint;
    }
    
    /**
     * Adds one emitter's light onto BlockLight around (bx,by); tiles that emit nothing return at
     * once. Values accumulate onto what is there, so running it twice for one tile doubles its
     * effect, which is why ProcessAllLights resets the grid before calling it over every tile.
     */
    public void ProcessLight(int bx, int by) {
        short lightToEmit = 0;
        switch (Block[bx][by]) {
            case BLOCK_TYPE.FIREPLACE:
                lightToEmit = 180;
                break;
            case BLOCK_TYPE.LAVA:
            case BLOCK_TYPE.LAVA2:
                // Lava emits only while its own tile is still darker than ENEMY_LIGHT, so lava
                // already lit to 96 or more by earlier emitters adds nothing.
                if (BlockLight[bx][by] < ENEMY_LIGHT) {
                    lightToEmit = 255;
                }
                break;
            case BLOCK_TYPE.POWER_LIGHT:
                lightToEmit = 255;
                break;
            case BLOCK_TYPE.HOLE_UP:
                lightToEmit = 96;
                break;
        }
        if (lightToEmit == 0) {
            return;
        }
        // Reach in tiles is emission / LIGHT_DROPOFF: 255 reaches 10, 180 reaches 7 and 96 reaches
        // 4. The scanned square runs from bx - lightDist up to bx + lightDist - 1 on each axis.
        int lightDist = lightToEmit / LIGHT_DROPOFF;
        if (lightDist > 0) {
            for (int x = bx - lightDist; x < bx + lightDist; x++) {
                for (int y = by - lightDist; y < by + lightDist; y++) {
                    if (x >= 0 && y >= 0 && x < MAP_SIZE && y < MAP_SIZE) {
                        // A tile with blocked sight to the emitter gets no direct light. GetLOS
                        // tests its start tile first, so a solid tile here is always skipped; the
                        // neighbour steps below are what light walls that border a lit tile.
                        if (GetLOS(x * BLOCK_SIZE, y * BLOCK_SIZE, bx * BLOCK_SIZE, by * BLOCK_SIZE, false) == 1) {
                            continue;
                        }
                        // Distance is truncated to whole tiles before scaling: a tile 3.6 tiles
                        // from a fireplace gets 180 - 3 * 24 = 108 added to its current light, and
                        // the sum is then clamped to MIN_LIGHT..255.
                        int lightResult = lightToEmit - ((int) Helpers.Distance(x, y, bx, by) * LIGHT_DROPOFF);
                        lightResult += BlockLight[x][y];
                        if (lightResult < MIN_LIGHT) {
                            lightResult = MIN_LIGHT;
                        }
                        if (lightResult > 255) {
                            lightResult = 255;
                        }
                        BlockLight[x][y] = (short) lightResult;
                        // Solid neighbours darker than this tile are raised to the same value, so
                        // walls facing a lit floor show the light; open neighbours are left to the
                        // loop.
                        if (x - 1 >= 0 && BlockLight[x - 1][y] < lightResult && CheckSolid(x - 1, y, false)) {
                            BlockLight[x - 1][y] = (short) lightResult;
                        }
                        if (x + 1 < MAP_SIZE && BlockLight[x + 1][y] < lightResult && CheckSolid(x + 1, y, false)) {
                            BlockLight[x + 1][y] = (short) lightResult;
                        }
                        if (y - 1 >= 0 && BlockLight[x][y - 1] < lightResult && CheckSolid(x, y - 1, false)) {
                            BlockLight[x][y - 1] = (short) lightResult;
                        }
                        if (y + 1 < MAP_SIZE && BlockLight[x][y + 1] < lightResult && CheckSolid(x, y + 1, false)) {
                            BlockLight[x][y + 1] = (short) lightResult;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Full relight: every tile is reset to MIN_LIGHT, then each tile adds its emission in scan
     * order. Order only matters for lava, whose emission depends on light already present.
     */
    public void ProcessAllLights() {
        for (int x = 0; x < MAP_SIZE; x++) {
            for (int y = 0; y < MAP_SIZE; y++) {
                BlockLight[x][y] = MIN_LIGHT;
            }
        }
        for (int x = 0; x < MAP_SIZE; x++) {
            for (int y = 0; y < MAP_SIZE; y++) {
                ProcessLight(x,y);
            }
        }
    }
    
    /**
     * Returns 1 when sight between two pixel points is blocked and 0 when clear. The points are
     * converted to tile units, then the path is walked one tile at a time along the longer axis
     * with a Bresenham error term, testing each tile with CheckSolid in the chosen mode.
     */
    public int GetLOS(float X1, float Y1, float X2, float Y2, boolean allowGlass) {
        X1 = X1 / BLOCK_SIZE;
        Y1 = Y1 / BLOCK_SIZE;
        X2 = X2 / BLOCK_SIZE;
        Y2 = Y2 / BLOCK_SIZE;

        float MaxDistance = 13f;
        float framelen = Helpers.Distance(X1, Y1, X2, Y2);
        // Targets more than 13 tiles away are reported blocked without walking the line.
        if (framelen > MaxDistance) {
            return 1;
        }
        float myPointX = X1;
        float myPointY = Y1;
        int delta_x = (int) (X2 - X1);        
        int delta_y = (int) (Y2 - Y1);        
        int dirx = delta_x < 0 ? -1 : 1;
        int diry = delta_y < 0 ? -1 : 1;
        delta_x = Math.abs(delta_x);
        delta_y = Math.abs(delta_y);
        // The start tile is tested before any step, so a viewer inside a solid tile sees nothing.
        if (CheckSolid(myPointX * BLOCK_SIZE, myPointY * BLOCK_SIZE, allowGlass)) {
            return 1;
        }

        // Trace from tile (0,0) to (4,2): delta_x 4, delta_y 2, diff starts at 0, and the walk
        // tests (1,1), (2,1), (3,2) and (4,2) before myPointX equals X2 and the loop ends clear.
        if (delta_x > delta_y) {
            int diff = (2 * delta_y) - delta_x;
            while (myPointX != X2) {
                if (diff >= 0) {
                    myPointY += diry;
                    diff -= delta_x;
                }
                myPointX += dirx;
                diff += delta_y;
                // Ends the walk as clear once the point is farther from the start than the target
                // is; this stops the loop when myPointX never lands exactly on a fractional X2,
                // and when both deltas truncate to 0, since the first step then overshoots.
                if (Helpers.Distance(X1, Y1, myPointX, myPointY) > Helpers.Distance(X1, Y1, X2, Y2)) {
                    return 0;
                }
                if (CheckSolid(myPointX * BLOCK_SIZE, myPointY * BLOCK_SIZE, allowGlass)) {
                    return 1;
                }
            }
        } else {
            // Same walk with the axes swapped, used when Y is the longer axis or the two are
            // equal.
            int diff = (2 * delta_x) - delta_y;
            while (myPointY != Y2) {
                if (diff >= 0) {
                    myPointX += dirx;
                    diff -= delta_y;
                }
                myPointY += diry;
                diff += delta_x;
                if (Helpers.Distance(X1, Y1, myPointX, myPointY) > Helpers.Distance(X1, Y1, X2, Y2)) {
                    return 0;
                }
                if (CheckSolid(myPointX * BLOCK_SIZE, myPointY * BLOCK_SIZE, allowGlass)) {
                    return 1;
                }
            }
        }
        return 0;
    }
    
    /**
     * Stores the coordinates, builds the paints and 64-entry tree-top buffers, and with clearmap
     * true lays base terrain through ClearAll; MyZ is assigned first because ClearAll picks
     * terrain by depth.
     */
    public FBMap(int x, int y, int z, boolean clearmap) {
        _drawrect = new Rect();
        MyX = x;
        MyY = y;
        MyZ = z;
        _lightpaint = new Paint();
        
        selBlockPaint = new Paint();
        selBlockPaint.setARGB(192,255,255,255);        
        selBlockPaint.setStyle(Paint.Style.STROKE);
        selBlockPaint.setStrokeWidth(2.5f);

        boompaint = new Paint();
        boompaint.setStyle(Paint.Style.FILL);
        boompaint.setARGB(192,255,192,0);
        
        _lootgoodies = new ArrayList<FBItem>();
        
        TreeTopX = new int[64];
        TreeTopY = new int[64];
        TreeTopBX = new int[64];
        TreeTopBY = new int[64];
        if (clearmap) {
            ClearAll();
        }
    }

    /**
     * Draws a flash, plays a sound, digs every tile within size tiles of (x,y) and damages every
     * actor within size * BLOCK_SIZE pixels of the tile centre. The circle takes y for its
     * horizontal and x for its vertical position, matching DrawMap where a tile's first index sets
     * the rectangle's top, and its radius is half the actor damage radius.
     */
    public void Explode(int x, int y, int size, int damage, Canvas canvas, boolean givePlayer) {
        canvas.drawCircle(((float) (y + 0.5) * BLOCK_SIZE) - mainGame.ScreenOffsetY, ((float) (x + 0.5) * BLOCK_SIZE) - mainGame.ScreenOffsetX, (BLOCK_SIZE * size)/2, boompaint);        
        SoundManager.playSound(SoundManager.SOUNDS.BOOM, 1.1f, 1.0f, 0);
        // The scanned square runs x - size .. x + size - 1 on each axis, and the distance test
        // below trims it to a disc.
        for (int xx = x - size; xx < x + size; xx++) {
            for (int yy = y - size; yy < y + size; yy++) {
                if (xx < 0 || xx >= MAP_SIZE || yy < 0 || yy >= MAP_SIZE) {
                    continue;
                }
                float sizeToUse = size;
                // Hard rock and powerstone only break within half the radius: with size 4, a hard
                // rock tile 3 tiles away stays while stone at the same distance is dug.
                if(Block[xx][yy]==BLOCK_TYPE.HARD_ROCK || Block[xx][yy]==BLOCK_TYPE.POWERSTONE) {
                    sizeToUse /= 2;
                }                
                if (Helpers.Distance(xx, yy, x, y) <= sizeToUse) {
                    // TNT caught in the blast queues its own size-4 blast in mainGame.Booms and is
                    // dug without giving it to the player. DigOut still applies its own rules, so
                    // floors and liquids stay, and an enemy spawner only breaks when the player is
                    // holding an iron or power pick.
                    if(Block[xx][yy]==BLOCK_TYPE.TNT) {
                        mainGame.Booms.add(new FBBoom(xx,yy,4,MainActivity.BOOM_DAMAGE,true));
                        DigOut(xx,yy,false,false);
                    } else {
                        DigOut(xx,yy,givePlayer,false);
                    }
                }
            }
        }        
        // Actor hits use pixel distance from the blast centre; item drops for actors killed here
        // are processed only when givePlayer is set, and never for the player.
        for (int i = 0; i < mainGame.AllActors.size(); i++) {
            FBActor actor = mainGame.AllActors.get(i);
            if (Helpers.Distance((float)(x+0.5) * BLOCK_SIZE, (float)(y+0.5) * BLOCK_SIZE, actor.X, actor.Y) <= (BLOCK_SIZE * size)) {
                actor.ArmorDamage(damage, true);
                if (actor.Health <= 0 && actor != mainGame.Player) {
                    if(givePlayer == true) {
                        Helpers.ProcessItemDrop(actor.Type);
                    }
                }                    
                // Every actor in range, the player included and whether or not it died, gets a
                // knock angle pointing away from the blast centre and an attackRate of 1.5 times
                // ATTACK_RATE.
                actor.knockAngle = Helpers.GetAngle((float)(x+.5) * BLOCK_SIZE, (float)(y+.5) * BLOCK_SIZE, actor.X, actor.Y); 
                actor.attackRate = (int) (FBActor.ATTACK_RATE*1.5);
            }            
        }
    }

    /**
     * Draws a meandering stroke: each of length steps paints a disc of radius startSize at the
     * current point, then moves against the Helpers offsets for angle. On the surface each disc is
     * first ringed with sand two tiles wider. WATER is passed as the ignore type, so existing
     * water tiles are not repainted by either disc.
     */
    private void MakeRiver(byte blocktype, float startX, float startY, int startSize, float angle, int length, int maxSize) {
        
        for (int i = 0; i < length; i++) {
            // Sand
            if (MyZ == 0) {                
                PaintBlocks(BLOCK_TYPE.SAND, (int) startX, (int) startY, startSize + 2, false, BLOCK_TYPE.WATER);                
                PaintBlocks(blocktype, (int) startX, (int) startY, startSize, false, BLOCK_TYPE.WATER);                
            } else {
                PaintBlocks(blocktype, (int) startX, (int) startY, startSize, false, BLOCK_TYPE.WATER);                
            }

            startX -= Helpers.moveToValueX(angle);
            startY -= Helpers.moveToValueY(angle);
            // On one step in four the heading turns by -15..15 degrees and the radius changes by
            // -2..2, clamped to 2..maxSize; a stroke started at radius 0 or 1 keeps it until such
            // a step.
            if (MainActivity.rand.nextInt(4) == 0) {
                angle += MainActivity.rand.nextInt(31) - 15;
                startSize += MainActivity.rand.nextInt(5) - 2;
                if (startSize < 2) {
                    startSize = 2;
                }
                if (startSize > maxSize) {
                    startSize = maxSize;
                }
            }
        }
    }

    /**
     * Walks from (startX,startY) by (moveX,moveY), which must be 0 or 1 because only the upper
     * bounds are tested, and records each contiguous run of forBlock. Width is half the run length
     * by integer division, and the start point sits Width tiles back from the first tile after the
     * run: a run at y = 10..15 ends at 16, giving Width 3 and point 13. Angle gets -9..10 degrees
     * of jitter.
     */
    private void GetEdges(ArrayList<FBEdgeInfo> list, int startX, int startY, int moveX, int moveY, byte forBlock, float useAngle) {
        int width = 0;
        while (startX < MAP_SIZE && startY < MAP_SIZE) {
            if (Block[startX][startY] == forBlock) {
                width++;
            }
            startX += moveX;
            startY += moveY;
            // A run closes when the next step leaves the grid or lands on another block; the grid
            // tests come first so Block is not read past the edge. A one-tile run gets Width 0.
            if (width > 0 && (startX >= MAP_SIZE || startY >= MAP_SIZE || Block[startX][startY] != forBlock)) {
                FBEdgeInfo edge = new FBEdgeInfo();                
                edge.Width = (int)Math.ceil(width/2);
                edge.X = startX - (int) Math.ceil(edge.Width * moveX);
                edge.Y = startY - (int) Math.ceil(edge.Width * moveY);                
                edge.Angle = useAngle + MainActivity.rand.nextInt(20) - 9;
                list.add(edge);
                width = 0;
            }
        }
    }

    /**
     * Turns every run of blocktype found on the four border lines into a MakeRiver stroke heading
     * inward and returns the number of runs; Generate subtracts that count from the extra strokes
     * it makes.
     */
    public int ContinuePaths(byte blocktype, int length, int maxSize) {
        ArrayList<FBEdgeInfo> edges = new ArrayList<FBEdgeInfo>();
        // Line x = 0 heads at 180°, line y = 0 at 270°, line x = MAP_SIZE-1 at 0°, and line y =
        // MAP_SIZE-1 at 90°.
        GetEdges(edges, 0, 0, 0, 1, blocktype, 180f);
        GetEdges(edges, 0, 0, 1, 0, blocktype, 270f);
        GetEdges(edges, MAP_SIZE - 1, 0, 0, 1, blocktype, 0f);
        GetEdges(edges, 0, MAP_SIZE - 1, 1, 0, blocktype, 90f);
        
        for (int i = 0; i < edges.size(); i++) {
            FBEdgeInfo edge = edges.get(i);
            MakeRiver(blocktype, edge.X, edge.Y, edge.Width, edge.Angle, length, maxSize);
        }
        return edges.size();
    }

    /**
     * Random walk that lays one vein: it starts at 5..42 on each axis, steps one tile in a random
     * direction each turn, and each step onto a tile not already goodieblock converts it and
     * lowers amount. Steps that would reach the outer ring are undone, so veins stay within
     * 1..MAP_SIZE-2.
     */
    public void PlaceGoodies(byte goodieblock, int amount) {
        int startX = MainActivity.rand.nextInt(MAP_SIZE-10) + 5;
        int startY = MainActivity.rand.nextInt(MAP_SIZE-10) + 5;       
        while (amount > 0) {
            int oldX = startX;
            int oldY = startY;
            switch (MainActivity.rand.nextInt(4)) {
                case 0:
                    startX++;
                    break;
                case 1:
                    startX--;
                    break;
                case 2:
                    startY++;
                    break;
                case 3:
                    startY--;
                    break;
            }
            if (startX < 1 || startY < 1 || startX >= MAP_SIZE-1 || startY >= MAP_SIZE-1) {
                startX = oldX;
                startY = oldY;
            }
            // Walking over a tile that already holds goodieblock costs nothing, so the loop runs
            // until amount tiles have been changed; stone is laid as STONE or STONE2 at random.
            if (Block[startX][startY] != goodieblock) {
                switch(goodieblock) {
                    case BLOCK_TYPE.STONE:
                        Block[startX][startY] = (MainActivity.rand.nextBoolean()) ? BLOCK_TYPE.STONE : BLOCK_TYPE.STONE2;                            
                        break;
                    default: 
                        Block[startX][startY] = goodieblock;                            
                        break;
                }                
                amount--;
            }
        } 
    }
    
    /**
     * Builds a square room of radius 3 or 4 around (x,y): a HARD_ROCK ring, STONE_FLOOR inside, an
     * enemy spawner at the centre and one or two storage blocks with saved loot. No bounds checks
     * are made, so (x,y) must be at least 4 tiles from every edge; Generate picks 10..37, keeping
     * the room within 6..41.
     */
    public void MakeDungeon(int x, int y) {
        int size = MainActivity.rand.nextInt(2) + 3;
        int storages = MainActivity.rand.nextInt(2) + 1;
        for (int xx = x - size; xx <= x + size; xx++) {
            for (int yy = y - size; yy <= y + size; yy++) {
                if (xx == x - size || xx == x+size || yy == y-size || yy == y + size) {
                    Block[xx][yy] = BLOCK_TYPE.HARD_ROCK;
                } else {
                    Block[xx][yy] = BLOCK_TYPE.STONE_FLOOR;
                }
            }
        }
        Block[x][y] = BLOCK_TYPE.ENEMYSPAWNER;
        for (int i = 0; i < storages; i++) {
            int sx, sy;
            // Storage spots come from the 5x5 square around the centre and are accepted only on
            // its outer ring (offset of 2 on some axis) and on plain STONE_FLOOR, so a second
            // storage cannot land on the first.
            do {
                sx = x + (MainActivity.rand.nextInt(5) - 2);
                sy = y + (MainActivity.rand.nextInt(5) - 2);
            } while ((sx != x - 2 && sx != x + 2 && sy != y - 2 && sy != y + 2) || Block[sx][sy] != BLOCK_TYPE.STONE_FLOOR);
            Block[sx][sy] = BLOCK_TYPE.STORAGE;
            _lootgoodies.clear();
            // Each storage draws 3..6 random item codes below Count, redrawing until FBItem.IsLoot
            // accepts one for this depth, and adds 1..3 of each; the list is saved under the name
            // getStorageFN builds for that tile.
            int goodiesToGet = MainActivity.rand.nextInt(4) + 3;
            for (int j = 0; j < goodiesToGet; j++) {
                byte itemType;
                do {
                    itemType = (byte) MainActivity.rand.nextInt(BLOCK_TYPE.Count);                    
                } while (!FBItem.IsLoot(itemType, MyZ));
                Helpers.AddItem(_lootgoodies, itemType, MainActivity.rand.nextInt(3) + 1);
            }
            try {
                mainGame.SaveItems(mainGame, _lootgoodies, getStorageFN(sx, sy));
            } catch (IOException e) {
                mainGame.handleNoStorage();
                return;
            }
        }
    }
    
    /**
     * True when both rows y1 and y1+h are grass of any kind for x1..x1+w-1, and both columns x1
     * and x1+w are grass for y1..y1+h-1. Indices are not range-checked; Generate keeps x1+w and
     * y1+h at most MAP_SIZE-3.
     */
    public boolean CliffCheck(int x1, int y1, int w, int h) {
        for(int x = x1;x<x1+w;x++) {
            if((Block[x][y1] == BLOCK_TYPE.GRASS || Block[x][y1]==BLOCK_TYPE.GRASS2 || Block[x][y1]==BLOCK_TYPE.GRASS3) &&
                    (Block[x][y1+h] == BLOCK_TYPE.GRASS || Block[x][y1+h]==BLOCK_TYPE.GRASS2 || Block[x][y1+h]==BLOCK_TYPE.GRASS3)) {
                // All good.
            } else {
                return false;
            }
        }
        for(int y = y1;y<y1+h;y++) {
            if((Block[x1][y] == BLOCK_TYPE.GRASS || Block[x1][y]==BLOCK_TYPE.GRASS2 || Block[x1][y]==BLOCK_TYPE.GRASS3) &&
                    (Block[x1+w][y] == BLOCK_TYPE.GRASS || Block[x1+w][y]==BLOCK_TYPE.GRASS2 || Block[x1+w][y]==BLOCK_TYPE.GRASS3)) {
                // All good.
            } else {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Outlines the rectangle with cliff pieces: corners first, then CLIFF_LEFT along y1 and
     * CLIFF_RIGHT along y1+h, then CLIFF_BACK along x1 and CLIFF_FRONT along x1+w. On each pair
     * one random position 1..w-2 (or 1..h-2) in from the corner is filled on only one side,
     * leaving one tile of grass on the other. nextInt needs w and h of at least 3.
     */
    public void PlaceCliffs(int x1, int y1, int w, int h) {
        Block[x1][y1] = BLOCK_TYPE.CLIFF_BACKLEFT;
        Block[x1][y1+h] = BLOCK_TYPE.CLIFF_BACKRIGHT;
        Block[x1+w][y1] = BLOCK_TYPE.CLIFF_FRONTLEFT;
        Block[x1+w][y1+h] = BLOCK_TYPE.CLIFF_FRONTRIGHT;
        int step = MainActivity.rand.nextInt(w-2) + x1 + 1;
        for(int x = x1 + 1;x < x1+w;x++) {
            if(x != step) {
                Block[x][y1] = BLOCK_TYPE.CLIFF_LEFT;
                Block[x][y1+h] = BLOCK_TYPE.CLIFF_RIGHT;
            } else {
                if(MainActivity.rand.nextBoolean() == true) {
                    Block[x][y1] = BLOCK_TYPE.CLIFF_LEFT;
                } else {
                    Block[x][y1+h] = BLOCK_TYPE.CLIFF_RIGHT;
                }
            }
        }
        step = MainActivity.rand.nextInt(h-2) + y1 + 1;
        for(int y = y1 + 1;y < y1+h;y++) {
            if(y != step) {
                Block[x1][y] = BLOCK_TYPE.CLIFF_BACK;
                Block[x1+w][y] = BLOCK_TYPE.CLIFF_FRONT;
            } else {
                if(MainActivity.rand.nextBoolean() == true) {
                    Block[x1][y] = BLOCK_TYPE.CLIFF_BACK;
                } else {
                    Block[x1+w][y] = BLOCK_TYPE.CLIFF_FRONT;
                }
            }
        }

        
    }
    
    public void Generate() {
        // Check for water pathways first before placing others
        byte liquidToUse = BLOCK_TYPE.WATER;
        // Depth 3 uses lava in place of water for both the border continuations and the extra
        // liquid strokes.
        if(MyZ == 3) {
            liquidToUse = BLOCK_TYPE.LAVA;
        }
        // Border liquid runs become strokes of length 4..51 and radius up to 16; their count is
        // later subtracted from the extra liquid strokes, and a zero or negative result makes that
        // loop run no times.
        int edgeRivers = ContinuePaths(liquidToUse, MainActivity.rand.nextInt(MAP_SIZE) + 4, 16);
        byte herb = BLOCK_TYPE.NULL;
        
        // MAIN ISLAND
        if (MyZ == 0) {    
            // Zero to two sand patches, drawn as short sand strokes with start points 12..35 on
            // each axis.
            int caverns_to_make = MainActivity.rand.nextInt(3);
            for (int c = 0; c < caverns_to_make; c++) {
                MakeRiver(BLOCK_TYPE.SAND, 12 + MainActivity.rand.nextInt(24), 12 + MainActivity.rand.nextInt(24), MainActivity.rand.nextInt(5) + 3, MainActivity.rand.nextInt(360), MainActivity.rand.nextInt(12) + 3, 12);
            }
            // Up to two extra water strokes, minus the border strokes already drawn; rand 2 with
            // one border stroke makes one more.
            caverns_to_make = MainActivity.rand.nextInt(3) - edgeRivers;
            for (int c = 0; c < caverns_to_make; c++) {
                MakeRiver(BLOCK_TYPE.WATER, MainActivity.rand.nextInt(MAP_SIZE), MainActivity.rand.nextInt(MAP_SIZE), MainActivity.rand.nextInt(5) + 3, MainActivity.rand.nextInt(360), MainActivity.rand.nextInt(MAP_SIZE) + 4, 16);
            }
            // Eight cliff attempts with sides of 5..16; a rectangle is placed only when CliffCheck
            // finds grass along its outline.
            for(int rc = 0; rc < 8; rc++) {
                int w = MainActivity.rand.nextInt(12)+5;
                int h = MainActivity.rand.nextInt(12)+5;
                // x runs 2..MAP_SIZE-w-3, so x + w is at most MAP_SIZE-3 and both CliffCheck and
                // PlaceCliffs stay inside the grid.
                int x = MainActivity.rand.nextInt(MAP_SIZE-w-4)+2;            
                int y = MainActivity.rand.nextInt(MAP_SIZE-h-4)+2;
                if(CliffCheck(x,y,w,h) == true) {
                    PlaceCliffs(x,y,w,h);
                }
            }
            // 60..169 random interior tiles are tried for trees; only plain GRASS becomes TREE, so
            // sand, water, cliffs and the GRASS2 and GRASS3 variants are skipped.
            caverns_to_make = MainActivity.rand.nextInt(110) + 60;
            for (int c = 0; c < caverns_to_make; c++) {
                int xx = MainActivity.rand.nextInt(MAP_SIZE-2)+1;
                int yy = MainActivity.rand.nextInt(MAP_SIZE-2)+1;
                if(Block[xx][yy] == BLOCK_TYPE.GRASS) {
                    Block[xx][yy] = BLOCK_TYPE.TREE;
                }
            }
            herb = BLOCK_TYPE.RED_HERB;
            // Surface ore: 2..8 stone veins of 3..8 tiles, then 1..3 coal veins of 1..2 tiles.
            caverns_to_make = MainActivity.rand.nextInt(7)+2;
            for (int c = 0; c < caverns_to_make; c++) {                
                PlaceGoodies(BLOCK_TYPE.STONE, MainActivity.rand.nextInt(6) + 3);
            }                
            caverns_to_make = MainActivity.rand.nextInt(3)+1;
            for (int c = 0; c < caverns_to_make; c++) {                
                PlaceGoodies(BLOCK_TYPE.COAL, MainActivity.rand.nextInt(2) + 1);
            }                
        } else {
            // OTHER MAPS
            byte floorToUse;            
            byte goodies;
            byte lightgoods;
            // Depth picks the main vein ore, the second ore, the tunnel floor and the herb: depth
            // 2 is iron with powerstone on stone floor, depth 3 powerstone with iron on stone
            // floor and no herb, and any other depth coal with iron on dirt floor.
            switch(MyZ) {
                case 2:
                    goodies = BLOCK_TYPE.IRON;
                    lightgoods = BLOCK_TYPE.POWERSTONE;
                    floorToUse = BLOCK_TYPE.STONE_FLOOR;
                    herb = BLOCK_TYPE.GREEN_HERB;
                    break;
                case 3:
                    goodies = BLOCK_TYPE.POWERSTONE;
                    lightgoods = BLOCK_TYPE.IRON;
                    floorToUse = BLOCK_TYPE.STONE_FLOOR;
                    herb = BLOCK_TYPE.NULL;
                    break;
                default:
                    goodies = BLOCK_TYPE.COAL;
                    lightgoods = BLOCK_TYPE.IRON;
                    floorToUse = BLOCK_TYPE.DIRT_FLOOR;
                    herb = BLOCK_TYPE.YELLOW_HERB;
                    break;
            }
            
            // Three to five tunnels of radius up to 4 and length 6..53, minus the floor runs
            // already continued from the borders.
            int caverns_to_make = MainActivity.rand.nextInt(3) + 3;
            caverns_to_make -= ContinuePaths(floorToUse, MainActivity.rand.nextInt(MAP_SIZE) + 6, 4);
            for (int c = 0; c < caverns_to_make; c++) {
                MakeRiver(floorToUse, MainActivity.rand.nextInt(MAP_SIZE), MainActivity.rand.nextInt(MAP_SIZE), MainActivity.rand.nextInt(5) + 3, MainActivity.rand.nextInt(360), MainActivity.rand.nextInt(MAP_SIZE) + 6, 4);
            } 
            // At most one extra liquid stroke, and none when any border liquid run was found.
            caverns_to_make = MainActivity.rand.nextInt(2) - edgeRivers;
            for (int c = 0; c < caverns_to_make; c++) {
                MakeRiver(liquidToUse, MainActivity.rand.nextInt(MAP_SIZE), MainActivity.rand.nextInt(MAP_SIZE), MainActivity.rand.nextInt(5) + 3, MainActivity.rand.nextInt(360), MainActivity.rand.nextInt(MAP_SIZE) + 4, 12);
            }                      
            // Zero to four veins of the second ore with 1..3 tiles each, then 2..7 veins of the
            // main ore with 2..5 tiles each.
            caverns_to_make = MainActivity.rand.nextInt(5);
            for (int c = 0; c < caverns_to_make; c++) {
                PlaceGoodies(lightgoods, MainActivity.rand.nextInt(3) + 1);
            }
            caverns_to_make = MainActivity.rand.nextInt(6) + 2;
            for (int c = 0; c < caverns_to_make; c++) {
                PlaceGoodies(goodies, MainActivity.rand.nextInt(4) + 2);
            }
            
        }
        // Medicinal herbs
        if(herb != BLOCK_TYPE.NULL) {
            // 12..16 random interior tiles are tried; each one that is grass, dirt floor or stone
            // floor becomes the herb, so fewer herbs may appear.
            int caverns_to_make = MainActivity.rand.nextInt(5) + 12;
            for (int c = 0; c < caverns_to_make; c++) {
                int xx = MainActivity.rand.nextInt(MAP_SIZE - 2) + 1;
                int yy = MainActivity.rand.nextInt(MAP_SIZE - 2) + 1;
                if (Block[xx][yy] == BLOCK_TYPE.GRASS || Block[xx][yy] == BLOCK_TYPE.DIRT_FLOOR || Block[xx][yy] == BLOCK_TYPE.STONE_FLOOR) {
                    Block[xx][yy] = herb;
                }
            }            
        }
        // Put in dungeons
        if(MyZ > 0 && MainActivity.rand.nextBoolean() == true) {
            // Half of the underground maps get a dungeon centred at 10..37 on each axis,
            // overwriting whatever was generated there.
            MakeDungeon(MainActivity.rand.nextInt(28) + 10, MainActivity.rand.nextInt(28) + 10);
        }
        // Put in recipe hint boxes
        int hints_to_make = MainActivity.rand.nextInt(2)+1;
        // One or two recipe hints, each trying up to 20 random interior tiles and taking the first
        // grass, dirt floor or stone floor one; a hint that finds none is skipped.
        for (int c = 0; c < hints_to_make; c++) {
            for(int attempts = 0; attempts < 20; attempts++) {
                int xx = MainActivity.rand.nextInt(MAP_SIZE - 2) + 1;
                int yy = MainActivity.rand.nextInt(MAP_SIZE - 2) + 1;
                if (Block[xx][yy] == BLOCK_TYPE.GRASS || Block[xx][yy] == BLOCK_TYPE.DIRT_FLOOR || Block[xx][yy] == BLOCK_TYPE.STONE_FLOOR) {
                    Block[xx][yy] = BLOCK_TYPE.RECIPEHINT;
                    break;
                }
            }
        }
    }

    /**
     * Fills a disc of radius size around (x,y), or the whole square when rectangle is true,
     * scanning x - size .. x + size - 1 on each axis. Tiles outside the grid, tiles already of
     * ignoretype, and tiles on a border line whose edgesLoaded flag is 1 are left alone.
     */
    private void PaintBlocks(byte blocktype, int x, int y, int size, boolean rectangle, byte ignoretype) {
        for (int xx = x - size; xx < x + size; xx++) {
            for (int yy = y - size; yy < y + size; yy++) {
                if (xx < 0 || yy < 0 || xx >= MAP_SIZE || yy >= MAP_SIZE) {
                    continue;
                }
                // Passing NULL as ignoretype turns this skip off.
                if (Block[xx][yy] == ignoretype && ignoretype != BLOCK_TYPE.NULL) {
                    continue;
                }
                // Border protection is per line: with edgesLoaded[1] set, row y = 0 keeps its
                // blocks even when the disc covers it.
                if ((yy == (MAP_SIZE-1) && edgesLoaded[0] == 1) || (yy == 0 && edgesLoaded[1] == 1) || (xx == (MAP_SIZE-1) && edgesLoaded[2] == 1) || (xx == 0 && edgesLoaded[3] == 1)) {
                    continue;
                }                

                if (rectangle || Helpers.Distance(x, y, xx, yy) <= size) {
                    switch(blocktype) {
                        case BLOCK_TYPE.DIRT_FLOOR:
                            // About one in 14 dirt or stone floor tiles off the border lines gets
                            // the second floor variant.
                            if (MainActivity.rand.nextInt(14) == 0 && xx != 0 && yy != 0 && xx != (MAP_SIZE-1) && yy != (MAP_SIZE-1)) {
                                Block[xx][yy] = BLOCK_TYPE.DIRT_FLOOR2;
                            } else {
                                Block[xx][yy] = BLOCK_TYPE.DIRT_FLOOR;
                            }
                            break;                     
                        case BLOCK_TYPE.STONE_FLOOR:
                            if (MainActivity.rand.nextInt(14) == 0 && xx != 0 && yy != 0 && xx != (MAP_SIZE-1) && yy != (MAP_SIZE-1)) {
                                Block[xx][yy] = BLOCK_TYPE.STONE_FLOOR2;
                            } else {
                                Block[xx][yy] = BLOCK_TYPE.STONE_FLOOR;
                            }
                            break;
                        default:
                            Block[xx][yy] = blocktype;
                    }
                }
            }
        }
    }
    
    /**
     * Storage file name keyed by tile and map coordinates: tile (5,7) on map (1,2,0) gives
     * "5_7_1_2_0.storage". MakeDungeon writes under it and DigOut deletes by it, so both rely on
     * the same tile and map coordinates.
     */
    public String getStorageFN(int x, int y) {
        return Integer.toString(x) + "_" + Integer.toString(y)+"_"+Integer.toString(MyX)+"_"+Integer.toString(MyY)+"_"+Integer.toString(MyZ)+".storage";
    }

    /**
     * Turns tile (x,y) into DIRT_FLOOR, first giving the player what it yields when givePlayer is
     * set. x = -1 means no tile and returns at once; y is not checked, so other values must be in
     * range. Non-diggable tiles are left as they are.
     */
    public void DigOut(int x, int y, boolean givePlayer, boolean playSound) {  
        if (x == -1 || Diggable(Block[x][y]) == false) {
            return;
        }
        // Enemy spawners need an iron or power pick
        if(Block[x][y] == BLOCK_TYPE.ENEMYSPAWNER && (mainGame.Player.SelectedItem == null || (mainGame.Player.SelectedItem.itemType != BLOCK_TYPE.IRON_PICK && mainGame.Player.SelectedItem.itemType != BLOCK_TYPE.POWER_PICK))) {
            // This check runs even when givePlayer is false, so an explosion also leaves a spawner
            // standing unless the player holds one of those picks.
            mainGame.MakeGlobalMessage("Iron/power pick required!");
            return;
        }
        // GIVE PLAYER BLOCK!
        if (givePlayer) {
            // The dug block maps to the item handed over: variants fold into their base type,
            // trees give 2 wood, and NULL means nothing is given. A case can set NULL and still
            // let the tile be dug, so powerstone or iron dug without a good enough pick is gone.
            byte blockToGive = Block[x][y];
            boolean breakItemCheck = false;
            int count = 1;
            switch (blockToGive) {
                case BLOCK_TYPE.HARDROCK2:
                    blockToGive = BLOCK_TYPE.HARD_ROCK;
                    break;
                case BLOCK_TYPE.POWERSTONE:                    
                    // Powerstone needs an iron or power pick and iron at least a stone pick;
                    // digging with one marks the pick for the break roll below.
                    if(mainGame.Player.SelectedItem == null || (mainGame.Player.SelectedItem.itemType != BLOCK_TYPE.POWER_PICK && mainGame.Player.SelectedItem.itemType != BLOCK_TYPE.IRON_PICK)) {                                               
                        blockToGive = BLOCK_TYPE.NULL;
                        mainGame.MakeGlobalMessage("Need better digging tool!");
                    } else {
                        breakItemCheck = true;
                    }
                    break;
                case BLOCK_TYPE.IRON:                    
                    if(mainGame.Player.SelectedItem == null || (mainGame.Player.SelectedItem.itemType != BLOCK_TYPE.POWER_PICK && mainGame.Player.SelectedItem.itemType != BLOCK_TYPE.IRON_PICK && mainGame.Player.SelectedItem.itemType != BLOCK_TYPE.STONE_PICK)) {                                               
                        blockToGive = BLOCK_TYPE.NULL;
                        mainGame.MakeGlobalMessage("Need better digging tool!");
                    } else {
                        breakItemCheck = true;
                    }
                    break;
                case BLOCK_TYPE.STONE2:
                    blockToGive = BLOCK_TYPE.STONE;
                    break;
                case BLOCK_TYPE.STONE_FLOOR2:
                    blockToGive = BLOCK_TYPE.STONE_FLOOR;
                    break;
                // Digging a spawning pool also deletes the saved spawn point if one exists, and
                // the pool itself is still given to the player.
                case BLOCK_TYPE.SPAWNPOOL:
                    if(mainGame.SpawnPointExists(mainGame)) {
                        mainGame.DeleteSpawnPoint(mainGame);
                        mainGame.MakeGlobalMessage("Spawn point deleted");
                    }   
                    break;
                case BLOCK_TYPE.GRASS2:
                case BLOCK_TYPE.GRASS3:
                    blockToGive = BLOCK_TYPE.GRASS;
                    break;                
                // An open door is given back as a closed door item.
                case BLOCK_TYPE.DOOROPEN:
                    blockToGive = BLOCK_TYPE.DOORCLOSED;
                    break;
                case BLOCK_TYPE.RECIPEHINT:              
                    {
                        // A hint gives no item: it picks a random recipe, trying up to 20 times
                        // for one not yet in SavedRecipes, then shows and records it; after 20
                        // misses the last pick is shown even if already known.
                        blockToGive = BLOCK_TYPE.NULL;
                        Integer recipe = 0;
                        for (Integer attempts = 0; attempts < 20; attempts++) {
                            recipe = MainActivity.rand.nextInt(FBItem.recipes.size());
                            if (!mainGame.SavedRecipes.contains(recipe)) {
                                break;
                            }
                        }
                        String hint = "Recipe hint!\n\n" + mainGame.GetRecipeString(recipe);
                        mainGame.ShowGlobalHelp(hint);
                        mainGame.AddRecipe(recipe);
                    }
                    break;                  
                case BLOCK_TYPE.ENEMYSPAWNER:
                    blockToGive = BLOCK_TYPE.NULL;
                    // The pick check above already passed, so an iron or power pick is held. A
                    // power pick only risks the break roll, while an iron pick is always removed.
                    if(mainGame.Player.SelectedItem.itemType == BLOCK_TYPE.POWER_PICK) {
                        breakItemCheck = true;
                    } else {
                        SoundManager.playSound(SoundManager.SOUNDS.BREAKMETAL, 1.0f, 1.0f, 0);
                        mainGame.MakeGlobalMessage(FBMap.getBlockName(mainGame.Player.SelectedItem.itemType)+" broke!");
                        Helpers.RemoveItem(mainGame.Player.HeldItems, mainGame.Player.SelectedItem.itemType, 1);     
                    }
                    break;
                case BLOCK_TYPE.TREE:
                    blockToGive = BLOCK_TYPE.WOOD;
                    count = 2;
                    break;
            }
            if (blockToGive != BLOCK_TYPE.NULL) {
                Helpers.AddItem(mainGame.Player.HeldItems, blockToGive, count);
                if(playSound) {
                    SoundManager.playSound(SoundManager.SOUNDS.SHOVEL, 0.8f, 1.0f, 0);
                }
            }
            // The break roll is one in breakChance: 1 in 40 for a power pick, 1 in 25 for iron and
            // 1 in 10 for stone; on a hit one of the selected item is removed from HeldItems.
            if(breakItemCheck) {
                int breakChance = 1;
                switch(mainGame.Player.SelectedItem.itemType) {
                    case BLOCK_TYPE.POWER_PICK:
                        breakChance = 40;
                        break;
                    case BLOCK_TYPE.IRON_PICK:
                        breakChance = 25;
                        break;
                    case BLOCK_TYPE.STONE_PICK:
                        breakChance = 10;
                        break;
                }
                if(MainActivity.rand.nextInt(breakChance)==0) {
                    SoundManager.playSound(SoundManager.SOUNDS.BREAKMETAL, 1.0f, 1.0f, 0);
                    mainGame.MakeGlobalMessage(FBMap.getBlockName(mainGame.Player.SelectedItem.itemType)+" broke!");
                    Helpers.RemoveItem(mainGame.Player.HeldItems, mainGame.Player.SelectedItem.itemType, 1);        
                }
            }
        }
        // Removing a fireplace or power light changes the lighting, so a relight is requested
        // through needsLightsUpdate.
        if (Block[x][y] == BLOCK_TYPE.FIREPLACE || Block[x][y] == BLOCK_TYPE.POWER_LIGHT) {
            mainGame.needsLightsUpdate = true;
        }
        // A dug storage block also deletes its contents file, named by getStorageFN for this tile.
        if(Block[x][y] == BLOCK_TYPE.STORAGE) {
            new File(mainGame.storageDir, getStorageFN(x,y)).delete();
        }
        // Both branches leave DIRT_FLOOR; only a tile in the base solid set also requests a
        // relight, since light can now pass where it was blocked.
        if (CheckSolid(x, y, false)) {
            Block[x][y] = BLOCK_TYPE.DIRT_FLOOR;
            mainGame.needsLightsUpdate = true;
        } else {
            Block[x][y] = BLOCK_TYPE.DIRT_FLOOR;            
        }
    }

    /**
     * Lays base terrain for the depth over the whole grid and resets light. The surface is GRASS
     * with about one non-border tile in 18 swapped for GRASS2 or GRASS3, depth 1 is all DIRT,
     * depth 2 STONE with one in three STONE2, and depth 3 HARD_ROCK with one in three HARDROCK2.
     * Any other depth keeps its blocks, though its light is still reset.
     */
    public void ClearAll() {        
        for (int xx = 0; xx < MAP_SIZE; xx++) {
            for (int yy = 0; yy < MAP_SIZE; yy++) {
                switch (MyZ) {
                    case 0:
                        if (MainActivity.rand.nextInt(18) == 0 && xx != 0 && yy != 0 && xx != (MAP_SIZE-1) && yy != (MAP_SIZE-1)) {
                            switch(MainActivity.rand.nextInt(2)) {
                                case 0:
                                    Block[xx][yy] = BLOCK_TYPE.GRASS2;
                                    break;
                                case 1:
                                    Block[xx][yy] = BLOCK_TYPE.GRASS3;
                                    break;                                
                            }
                        } else {
                            Block[xx][yy] = BLOCK_TYPE.GRASS;
                        }
                        break;
                    case 1:
                        Block[xx][yy] = BLOCK_TYPE.DIRT;        
                        break;
                    case 2:
                        if(MainActivity.rand.nextInt(3) != 0) {
                            Block[xx][yy] = BLOCK_TYPE.STONE;
                        } else {
                            Block[xx][yy] = BLOCK_TYPE.STONE2;
                        }
                        break;
                    case 3:
                        if(MainActivity.rand.nextInt(3) != 0) {
                            Block[xx][yy] = BLOCK_TYPE.HARD_ROCK;
                        } else {
                            Block[xx][yy] = BLOCK_TYPE.HARDROCK2;
                        }
                        break;
                }
                BlockLight[xx][yy] = MIN_LIGHT;
            }
        }
    }
    /**
     * Resets light only; ProcessAllLights does the same reset itself before re-adding emitters.
     */
    public void ClearLight() {
        for (int xx = 0; xx < MAP_SIZE; xx++) {
            for (int yy = 0; yy < MAP_SIZE; yy++) {
                BlockLight[xx][yy] = MIN_LIGHT;
            }
        }        
    }

    /**
     * Writes the block grid in [x]-outer, [y]-inner order as 2304 bytes, gzip-compressed, to
     * MyX_MyY_MyZ.dat in mainGame.storageDir, replacing any earlier file: map (1,2,0) goes to
     * 1_2_0.dat. Light is not saved; ProcessAllLights rebuilds it from blocks. A file that cannot
     * be opened returns quietly, and an IOException inside the try is printed rather than passed
     * on.
     */
    public void Save(Context context) throws IOException {
        mainGame.verifyStorage();
        try {
            int pos = 0;
            FileOutputStream out;
            try {
                out = new FileOutputStream(mainGame.storageDir.getAbsolutePath() + "/"+Integer.toString(MyX) + "_" + Integer.toString(MyY) + "_" + Integer.toString(MyZ) + ".dat", false);
            } catch (FileNotFoundException e) {
                return;
            }
            byte[] outBuf = new byte[MAP_SIZE * MAP_SIZE];
            for (int x = 0; x < MAP_SIZE; x++) {
                for (int y = 0; y < MAP_SIZE; y++) {
                    outBuf[pos++] = Block[x][y];
                }
            }
            // Resources close in reverse order, gzip stream first and file stream second; closing
            // the gzip stream writes its trailer, so the file is complete only once this block
            // exits.
            try (out; GZIPOutputStream gzipout = new GZIPOutputStream(out, outBuf.length)) {
                gzipout.write(outBuf, 0, outBuf.length);
                gzipout.flush();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the file Save wrote back into Block in the same [x][y] order and returns true; returns
     * false when the file is absent or reading throws. Block is filled only after reading ends, so
     * a failed read leaves it unchanged.
     */
    public boolean Load(Context context) throws IOException {
        mainGame.verifyStorage();
        boolean loaded = false;
        try {
            byte[] inBuf = new byte[MAP_SIZE * MAP_SIZE];
            FileInputStream in;
            int pos = 0;
            try {
                in = new FileInputStream(mainGame.storageDir.getAbsolutePath() + "/"+Integer.toString(MyX) + "_" + Integer.toString(MyY) + "_" + Integer.toString(MyZ) + ".dat");
            } catch (FileNotFoundException e) {
                return loaded;
            }
            try (in; GZIPInputStream gzipin = new GZIPInputStream(in, inBuf.length)) {
                // One read may inflate only part of the map, so reading goes on until it is full.
                int got = 0, n;
                while (got < inBuf.length && (n = gzipin.read(inBuf, got, inBuf.length - got)) > 0)
                    got += n;
            }
            // DrawMap flips liquids between their two frames inside Block, so a saved grid can
            // hold WATER2 or LAVA2; both are folded back to the base frame here.
            for (int xx = 0; xx < MAP_SIZE; xx++) {
                for (int yy = 0; yy < MAP_SIZE; yy++) {                    
                    Block[xx][yy] = inBuf[pos++];
                    
                    switch(Block[xx][yy]) {
                        case BLOCK_TYPE.WATER2:
                            Block[xx][yy] = BLOCK_TYPE.WATER;
                            break;
                        case BLOCK_TYPE.LAVA2:
                            Block[xx][yy] = BLOCK_TYPE.LAVA;
                            break;                            
                    }          
                }
            }
            loaded = true;
        } catch (IOException e) {
            loaded = false;
            return false;
        }
        return loaded;
    }

    /**
     * Draws leaf sprites at the positions DrawMap recorded, so it runs after DrawMap in the same
     * frame and anything drawn between the two ends up beneath the leaves. Each sprite is one tile
     * tall and two wide, and is tinted by its trunk tile's light through getLight.
     */
    public void DrawTopLayer(Canvas canvas) {
        for (int i = 0; i < TreeTops; i++) {
            _drawrect.top = TreeTopX[i];
            _drawrect.left = TreeTopY[i];
            _drawrect.bottom = _drawrect.top + BLOCK_SIZE;
            _drawrect.right = _drawrect.left + (BLOCK_SIZE*2);
            canvas.drawBitmap(mainGame.TileTextures[BLOCK_TYPE.TREELEAVES], null, _drawrect, getLight(TreeTopBX[i],TreeTopBY[i]));
        }
    }

    /**
     * Draws the visible tiles with their light tint and records tree positions for DrawTopLayer.
     * The first tile is the screen offset divided by BLOCK_SIZE and the last adds the screen size
     * in tiles, rounded up and clamped to MAP_SIZE-1: offset 100, BLOCK_SIZE 32 and width 320 draw
     * tiles 3..13. The first index x comes from ScreenOffsetX and ScreenWidth but sets the
     * rectangle's top, and y sets its left.
     */
    public void DrawMap(Canvas canvas) {
        int BlockX = mainGame.ScreenOffsetX / BLOCK_SIZE;
        int BlockY = mainGame.ScreenOffsetY / BLOCK_SIZE;
        int EndBlockX = BlockX + (int) Math.ceil((float) mainGame.ScreenWidth / (float)BLOCK_SIZE);
        int EndBlockY = BlockY + (int) Math.ceil((float) mainGame.ScreenHeight / (float)BLOCK_SIZE);

        if (EndBlockX >= MAP_SIZE) {
            EndBlockX = MAP_SIZE-1;
        }
        if (EndBlockY >= MAP_SIZE) {
            EndBlockY = MAP_SIZE-1;
        }
        // The tree-top count restarts each frame, so the buffers only ever describe the latest
        // DrawMap.
        TreeTops = 0;
        for (int x = BlockX; x <= EndBlockX; x++) {
            for (int y = BlockY; y <= EndBlockY; y++) {
                _drawrect.top = x * BLOCK_SIZE - mainGame.ScreenOffsetX;
                _drawrect.left = y * BLOCK_SIZE - mainGame.ScreenOffsetY;
                _drawrect.bottom = _drawrect.top + BLOCK_SIZE;
                _drawrect.right = _drawrect.left + BLOCK_SIZE;                
                
                // Same tint rule as getLight, applied inline to _gotPaint.
                if (MyZ == 0) {
                    int actualLight = (BlockLight[x][y] + SunLight);
                    if (actualLight > 255) {
                        actualLight = 255;
                    }
                    _gotPaint.setColorFilter(mainGame.LightingFilters.get(actualLight / 4));
                } else {
                    if (Block[x][y] == BLOCK_TYPE.LAVA || Block[x][y] == BLOCK_TYPE.LAVA2) {
                        _gotPaint.setColorFilter(mainGame.LightingFilters.get(63));
                    } else {
                        _gotPaint.setColorFilter(mainGame.LightingFilters.get(BlockLight[x][y] / 4));
                    }
                }
                // Apply poison alpha? 
                if(mainGame.Player.PoisonCounter>0) {
                    _gotPaint.setAlpha(128);                
                } else {
                    _gotPaint.setAlpha(255);                    
                }
                
                switch (Block[x][y]) {                
                    // Each visible tree records its leaf position, half a tile up and left of the
                    // trunk, and its tile for lighting in DrawTopLayer.
                    case BLOCK_TYPE.TREE:                
                        canvas.drawBitmap(mainGame.TileTextures[BLOCK_TYPE.TREE], null, _drawrect, _gotPaint);                             
                        TreeTopX[TreeTops] = _drawrect.top - BLOCK_SIZE/2;
                        TreeTopY[TreeTops] = _drawrect.left - BLOCK_SIZE/2;
                        TreeTopBX[TreeTops] = x;
                        TreeTopBY[TreeTops] = y;
                        TreeTops++;
                        break;
                    // Liquids animate by swapping frames in Block itself with a one-in-four chance
                    // per drawn frame, and only while on screen, so Block can hold WATER2 or LAVA2
                    // at any time and liquid tests check both codes.
                    case BLOCK_TYPE.WATER:              
                        canvas.drawBitmap(mainGame.TileTextures[BLOCK_TYPE.WATER], null, _drawrect, _gotPaint);                             
                        if(MainActivity.rand.nextInt(4) == 0) {
                            Block[x][y] = BLOCK_TYPE.WATER2;
                        }
                        break;
                    case BLOCK_TYPE.LAVA:              
                        canvas.drawBitmap(mainGame.TileTextures[BLOCK_TYPE.LAVA], null, _drawrect, _gotPaint);                             
                        if(MainActivity.rand.nextInt(4) == 0) {
                            Block[x][y] = BLOCK_TYPE.LAVA2;
                        }
                        break;
                    case BLOCK_TYPE.LAVA2:              
                        canvas.drawBitmap(mainGame.TileTextures[BLOCK_TYPE.LAVA2], null, _drawrect, _gotPaint);                             
                        if(MainActivity.rand.nextInt(4) == 0) {
                            Block[x][y] = BLOCK_TYPE.LAVA;
                        }
                        break;
                    case BLOCK_TYPE.WATER2:              
                        canvas.drawBitmap(mainGame.TileTextures[BLOCK_TYPE.WATER2], null, _drawrect, _gotPaint);                             
                        if(MainActivity.rand.nextInt(4) == 0) {
                            Block[x][y] = BLOCK_TYPE.WATER;
                        }
                        break;
                    case BLOCK_TYPE.ENEMYSPAWNER:
                        // Occasionally spawn an enemy while there are few actors
                        if(MainActivity.rand.nextInt(30) == 0 && mainGame.AllActors.size() < 8) {
                            // spawnEnemy gets tile indices, which its spawner test accepts, so the
                            // enemy appears within 2 tiles of this block; a one-in-30 roll per
                            // frame and an actor count below 8 limit spawning.
                            spawnEnemy(x, y, -1);
                        }
                        canvas.drawBitmap(mainGame.TileTextures[BLOCK_TYPE.ENEMYSPAWNER], null, _drawrect, _gotPaint);                             
                        break;
                    case BLOCK_TYPE.FIREPLACE:                    
                        // The fireplace texture alternates at random between its own index 23 and
                        // the next, FIREPLACE2 (24), each frame.
                        canvas.drawBitmap(mainGame.TileTextures[Block[x][y] + MainActivity.rand.nextInt(2)], null, _drawrect, _gotPaint);
                        break;
                    default:
                        // All other blocks use the texture at their own code, so TileTextures
                        // needs an entry for every code that can appear in Block.
                        canvas.drawBitmap(mainGame.TileTextures[Block[x][y]], null, _drawrect, _gotPaint);                             
                        break;
                }
                                
                // The selected tile gets an outline drawn over its texture.
                if (x == mainGame.BlockXSel && y == mainGame.BlockYSel && mainGame.BlockSel) {
                    canvas.drawRect(_drawrect, selBlockPaint);
                }
                
            }
        }
    }
    
/**
 * Byte codes stored in Block, save files and item lists; they double as indices into
 * mainGame.TileTextures. Values are declared out of order but cover 0..77 with none unused, and
 * Count (78) is one past the highest, bounding MakeDungeon's random item draw.
 */
public static final class BLOCK_TYPE{
    public static final byte Count = 78;    
    public static final byte GRASS = 0;
    public static final byte DIRT = 1;
    public static final byte TREE = 2;
    public static final byte WATER = 3;
    public static final byte LAVA = 4;
    public static final byte STONE = 5;
    public static final byte HARD_ROCK = 6;
    public static final byte HOLE_UP = 7;
    public static final byte SAND = 8;
    public static final byte STORAGE = 9;
    public static final byte WORKBENCH = 10;
    public static final byte PROCESSOR = 11;
    public static final byte IRON_SHOVEL = 12;
    public static final byte DIRT_FLOOR = 13;
    public static final byte STONE_FLOOR = 14;
    public static final byte COAL = 15;
    public static final byte IRON = 16;
    public static final byte POWERSTONE = 17;
    public static final byte IRON_PICK = 18;
    public static final byte PILL = 19;
    /**
     * NULL (20) stands for no block: Generate uses it for no herb, DigOut for give nothing, and
     * PaintBlocks for skip nothing.
     */
    public static final byte NULL = 20;
    public static final byte WOOD = 21;
    public static final byte STICK = 22;
    public static final byte FIREPLACE = 23;
    public static final byte GLASS = 25;
    public static final byte STONE_SHOVEL = 26;
    public static final byte HOLE_DOWN = 27;
    public static final byte POWER_SHOVEL = 28;
    public static final byte WOOD_SWORD = 29;
    public static final byte STONE_SWORD = 30;
    public static final byte IRON_SWORD = 31;
    public static final byte POWER_SWORD = 32;
    public static final byte STONE_PICK = 33;
    public static final byte POWER_PICK = 34;
    public static final byte POWER_LIGHT = 35;
    public static final byte RED_HERB = 36;
    public static final byte YELLOW_HERB = 37;
    public static final byte GREEN_HERB = 38;
    public static final byte POISON_HERB = 39;
    public static final byte HEALTH_HERB = 40;
    public static final byte BLACKPOWDER = 41;
    public static final byte TNT = 42;
    public static final byte DOORCLOSED = 45;
    public static final byte DOOROPEN = 46;
    /**
     * Visual variants of stone, hard rock and the floors; CheckSolid and Diggable treat each like
     * its base type, and DigOut gives the base type for the stone, hard rock and stone floor
     * variants.
     */
    public static final byte STONE2 = 75;    
    public static final byte HARDROCK2=76;
    public static final byte DIRT_FLOOR2=73;
    public static final byte STONE_FLOOR2=74;
    /**
     * Second fireplace frame; DrawMap reaches it as FIREPLACE + 1, so the two codes must stay
     * adjacent.
     */
    public static final byte FIREPLACE2=24;

    public static final byte RADIOPART = 48;
    public static final byte RADIOTOWER = 49;
    public static final byte RAWMEAT = 50;
    public static final byte COOKEDMEAT = 51;
    public static final byte COMPASS = 52;
    public static final byte RAFT = 53;
    public static final byte TRAP=54;
    public static final byte BUCKET= 55;
    public static final byte BUCKETWATER=56;
    public static final byte BUCKETLAVA=57;
    public static final byte STONEARMOR=58;
    public static final byte IRONARMOR=59;
    public static final byte POWERARMOR=60;

    public static final byte GRASS2=71;    
    public static final byte GRASS3=72;    
    /**
     * Second animation frames of water and lava; DrawMap flips tiles to and from them and Load
     * folds them back to the base frame.
     */
    public static final byte WATER2=43;    
    public static final byte LAVA2=44;    

    /**
     * Cliff pieces laid by PlaceCliffs; CheckSolid counts them solid only when asked with
     * allowGlass true, and Diggable refuses them.
     */
    public static final byte CLIFF_LEFT=64;    
    public static final byte CLIFF_RIGHT=65;    
    public static final byte CLIFF_FRONTRIGHT=66;    
    public static final byte CLIFF_FRONTLEFT=67;    
    public static final byte CLIFF_BACKRIGHT=68;    
    public static final byte CLIFF_BACKLEFT=69;    
    public static final byte CLIFF_FRONT=62;    
    public static final byte CLIFF_BACK=63;    
    /**
     * Texture index for the leaf sprites drawn by DrawTopLayer; Generate never places it in Block.
     */
    public static final byte TREELEAVES=70;

    public static final byte RECIPEHINT=47;
        
    /**
     * Block that DrawMap uses to spawn enemies nearby; it is solid only with allowGlass, and
     * digging it needs an iron or power pick.
     */
    public static final byte ENEMYSPAWNER=61;
    public static final byte SPAWNPOOL=77;
}
    
}

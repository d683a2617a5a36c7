package org.me.droidcraft;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.me.droidcraft.FBMap.BLOCK_TYPE;
import org.me.droidcraft.MainActivity.ENEMY_TYPE;

//misc functions
public class Helpers {
	public static MainActivity mainGame;
	public static void copy(File src, File dst) throws IOException {
	    try (InputStream in = new FileInputStream(src);
	         OutputStream out = new FileOutputStream(dst)) {
		    // Transfer bytes from in to out
		    byte[] buf = new byte[1024];
		    int len;
		    while ((len = in.read(buf)) > 0) {
		        out.write(buf, 0, len);
		    }
	    }
	}
	
	/**
	 * The angle is in degrees, and the factor is close to pi/180. sin(90-ang) equals cos(ang), so
	 * 0 gives about 1 and 90 gives about 0.
	 */
	public static float moveToValueX(float ang){
		return (float) Math.sin((90-ang) * 0.0174520069808);
	}
	/**
	 * Equals sin(ang): 90 gives about 1, and 0 gives about 0.
	 */
	public static float moveToValueY(float ang){
		return (float) Math.cos((90-ang) * 0.0174520069808);
	}
		
	/**
	 * Direction from point 1 to point 2 in degrees, from 0 to 360. For example, (0,0) to (1,0)
	 * gives atan2(0,-1) = 180, plus 180 = 360.
	 */
	public static float GetAngle(float X1, float Y1, float X2, float Y2){
		return 180+(float) (Math.atan2((Y1-Y2),(X1-X2))*180/Math.PI);
	}
		
	/**
	 * For inputs in 0..360, the result wraps into -180..180. For example, 350 - 10 = 340 becomes
	 * -20.
	 */
	public static float AngleDiff(float ang1, float ang2){
	    //determine difference between two angles
		float ang = ang1 - ang2;
		if(ang > 180) ang = -(360-ang);
		if(ang < -180) ang = 360 + ang;
		return ang;
	}	
		
	public static float Distance(float X1, float Y1, float X2, float Y2){
		double x=Math.pow(X1-X2,2);
		double y=Math.pow(Y1-Y2,2);
		return (float) Math.sqrt(x+y);
	}
	
	/**
	 * Returns the units that could not be stored, or 0 otherwise. Count goes onto the first stack
	 * of the same type. With a cap of C, adding 5 to a stack of C-2 leaves C and returns 3.
	 */
	public static int AddItem(ArrayList<FBItem> items, byte itemType, int count){
		if(count<=0) return 0;
	    if(itemType==BLOCK_TYPE.NULL) return 0; //the NULL type is never added
	    //see if item exists, if so, increase count
		for(int i=0; i<items.size(); i++){
			FBItem itm = items.get(i);
			if(itm.itemType == itemType){
				itm.itemCount += count; 
				if(itm.itemCount > FBActor.MAX_ITEM_COUNT){
					int rval = itm.itemCount - FBActor.MAX_ITEM_COUNT;
					itm.itemCount = FBActor.MAX_ITEM_COUNT;
					mainGame.MakeGlobalMessage("Max item count reached!");
					return rval;
				}else return 0;
			}
		}
		
		// A new stack needs a free slot, and when there is none the whole count is returned.
		if(items.size() == FBActor.MAX_ITEM_SLOTS) {
			mainGame.MakeGlobalMessage("No inventory room!");
			return count;
		}
		FBItem newItem = new FBItem();
		newItem.itemType = itemType; newItem.itemCount = count;
		items.add(newItem);
		// Armor can only change the image when a new stack appears, so merges skip this.
		if(items == mainGame.Player.HeldItems) UpdatePlayerImage(); //the player is getting a new item
		return 0;
	}
	
	/**
	 * Only the first stack of that type is reduced. Removing more than is held just drops the
	 * stack.
	 */
	public static void RemoveItem(ArrayList<FBItem> items, byte itemType, int count){
		if(count <= 0) return;
		for(int i=0; i<items.size(); i++){
			FBItem itm = items.get(i);
			if(itm.itemType == itemType){
				itm.itemCount -= count; 
				if(itm.itemCount <= 0){
					items.remove(itm);
					
					if(items == mainGame.Player.HeldItems) UpdatePlayerImage(); //the player lost an item
					
					// Clears the selection so it never points at a stack that has been removed.
					if(mainGame.Player.SelectedItem == itm) mainGame.Player.SelectedItem = null;
				}
				break;
			}
		}
	}
	
	/**
	 * Priority is power over iron over stone armor, whatever order they are held in. NULL marks
	 * that no armor was found.
	 */
	public static void UpdatePlayerImage(){
		//they have changed their image based on equipment
		byte currentArmor = BLOCK_TYPE.NULL;
        for(int i=0; i<mainGame.Player.HeldItems.size(); i++){
        	switch(mainGame.Player.HeldItems.get(i).itemType){
        		case BLOCK_TYPE.STONEARMOR:
	        	  if(currentArmor == BLOCK_TYPE.NULL) currentArmor = BLOCK_TYPE.STONEARMOR;
	        	  break;
	          	case BLOCK_TYPE.IRONARMOR:
	          	  currentArmor = BLOCK_TYPE.IRONARMOR;
	        	  break;
	        	case BLOCK_TYPE.POWERARMOR:
	        	  //strongest armor, exit loop
	        	  mainGame.PlayerImageIndex = ENEMY_TYPE.PLAYER_POWER;
	        	  return;
        	}
        }
		
		//set proper index based on armor
		switch(currentArmor){
			case BLOCK_TYPE.NULL:
				mainGame.PlayerImageIndex = ENEMY_TYPE.PLAYER_NORMAL; //normal image
		        break;
		    case BLOCK_TYPE.STONEARMOR:
		    	mainGame.PlayerImageIndex = ENEMY_TYPE.PLAYER_STONE; //stone armor
		    	break;
		    case BLOCK_TYPE.IRONARMOR:
		    	mainGame.PlayerImageIndex = ENEMY_TYPE.PLAYER_IRON; //iron armor
		    	break;
		}
	}
	
	/**
	 * Enemy types other than 0, 3 and 4 drop nothing.
	 */
	public static void ProcessItemDrop(int EnemyType){
		//give the player the item dropped by the killed enemy type
		switch(EnemyType){
			case ENEMY_TYPE.ZOMBIE:
				AddItem(mainGame.Player.HeldItems, BLOCK_TYPE.RAWMEAT, 1);
				break;
			case ENEMY_TYPE.DETONATE_ZOMBIE:
				AddItem(mainGame.Player.HeldItems, BLOCK_TYPE.BLACKPOWDER, 1);
				break;
			case ENEMY_TYPE.INVIS_ZOMBIE:
				AddItem(mainGame.Player.HeldItems, BLOCK_TYPE.RADIOPART, 1);
				break;
		}
	}
	
	public static FBItem _blankitem;
	/**
	 * Returns the stack itself, so callers can change its count. When nothing matches, it returns
	 * one shared blank item, so changes to that item show up in every later miss.
	 */
	public static FBItem GetItem(ArrayList<FBItem> items, byte itemType){
		if(_blankitem == null){ _blankitem = new FBItem(); }
		if(items == null || items.size()==0) return _blankitem;
		for(int i=0; i<items.size(); i++){
			FBItem itm = items.get(i);
			if(itm.itemType == itemType) return itm;
		}
		return _blankitem;
	}
}

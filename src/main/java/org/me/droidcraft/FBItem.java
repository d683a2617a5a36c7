package org.me.droidcraft;

import java.util.ArrayList;

import org.me.droidcraft.FBMap.BLOCK_TYPE;

/**
 * One stack: an item type and how many of it. The static members hold the recipe table that
 * ProcessRecipe checks.
 */
public class FBItem {
  public byte itemType;
  public int itemCount;
  
  public static int RECIPE_COUNT=12;
  public static MainActivity mainGame;
  //recipe ingredients and the item each recipe produces, matched by index
  public static ArrayList<FBItem> recipe_output;
  public static ArrayList<ArrayList<FBItem>> recipes;
  
  /**
   * The first list gives false for every Z. The second and third lists add more false types only
   * for Z 0 or 1, and for Z 2. Any other Z checks only the first list, and every type not listed
   * gives true.
   */
  public static boolean IsLoot(byte checkType, int Z){
	  //determine if the block is loot (rather than a block)
	  
	  if(checkType==BLOCK_TYPE.TREE || checkType==BLOCK_TYPE.LAVA || checkType==BLOCK_TYPE.LAVA2 ||
		 checkType==BLOCK_TYPE.GRASS2 || checkType==BLOCK_TYPE.GRASS3 || checkType==BLOCK_TYPE.STONE2 ||
		 checkType==BLOCK_TYPE.STONE_FLOOR2 || checkType==BLOCK_TYPE.HARDROCK2 ||
		 checkType==BLOCK_TYPE.DIRT_FLOOR || checkType==BLOCK_TYPE.DIRT_FLOOR2 ||
		 checkType==BLOCK_TYPE.SPAWNPOOL || checkType==BLOCK_TYPE.WATER ||
		 checkType==BLOCK_TYPE.HOLE_DOWN || checkType==BLOCK_TYPE.HOLE_UP || checkType==BLOCK_TYPE.NULL ||
		 checkType==BLOCK_TYPE.RADIOTOWER || checkType==BLOCK_TYPE.FIREPLACE2 ||
		 checkType==BLOCK_TYPE.RECIPEHINT || checkType==BLOCK_TYPE.ENEMYSPAWNER ||
		 checkType==BLOCK_TYPE.DOOROPEN || checkType==BLOCK_TYPE.TREELEAVES ||
		 checkType==BLOCK_TYPE.CLIFF_BACK || checkType==BLOCK_TYPE.CLIFF_BACKLEFT ||
		 checkType==BLOCK_TYPE.CLIFF_BACKRIGHT || checkType==BLOCK_TYPE.CLIFF_FRONT ||
		 checkType==BLOCK_TYPE.CLIFF_FRONTLEFT || checkType==BLOCK_TYPE.CLIFF_FRONTRIGHT ||
		 checkType==BLOCK_TYPE.CLIFF_LEFT || checkType==BLOCK_TYPE.CLIFF_RIGHT ||
		 checkType==BLOCK_TYPE.WATER2) return false; 
	  
	  switch(Z){
		  case 0: case 1:
			  if(checkType==BLOCK_TYPE.POWERSTONE || checkType==BLOCK_TYPE.POWERARMOR ||
				 checkType==BLOCK_TYPE.PROCESSOR || checkType==BLOCK_TYPE.POWER_LIGHT ||
				 checkType==BLOCK_TYPE.POWER_PICK || checkType==BLOCK_TYPE.POWER_SWORD ||
				 checkType==BLOCK_TYPE.POWER_SHOVEL || checkType==BLOCK_TYPE.BLACKPOWDER ||
				 checkType==BLOCK_TYPE.TNT || checkType==BLOCK_TYPE.TRAP || checkType==BLOCK_TYPE.BUCKETLAVA ||
				 checkType==BLOCK_TYPE.HARD_ROCK || checkType==BLOCK_TYPE.POISON_HERB ||
				 checkType==BLOCK_TYPE.HEALTH_HERB || checkType==BLOCK_TYPE.GREEN_HERB ||
				 checkType==BLOCK_TYPE.RADIOPART || checkType==BLOCK_TYPE.IRONARMOR ||
				 checkType==BLOCK_TYPE.IRON_PICK || checkType==BLOCK_TYPE.IRON_SHOVEL ||
				 checkType==BLOCK_TYPE.IRON_SWORD) return false;
		  	break;
		  case 2:
			  if(checkType==BLOCK_TYPE.POWERARMOR || checkType==BLOCK_TYPE.POWER_LIGHT ||
				 checkType==BLOCK_TYPE.PROCESSOR || checkType==BLOCK_TYPE.POWER_PICK ||
				 checkType==BLOCK_TYPE.POWER_SWORD || checkType==BLOCK_TYPE.POWER_SHOVEL ||
				 checkType==BLOCK_TYPE.POISON_HERB || checkType==BLOCK_TYPE.TNT ||
				 checkType==BLOCK_TYPE.BUCKETLAVA || checkType==BLOCK_TYPE.RADIOPART) return false;
		  	break;
	  }
	  
	  return true;
  }	
  
  /**
   * Each recipe adds its ingredient list and its output in the same step. ProcessRecipe reads the
   * output at the matching list's index, so one add without the other would shift every later
   * recipe onto the wrong output. A call replaces both lists with new ones.
   */
  public static void PrepareRecipes(){
	  recipe_output = new ArrayList<FBItem>();
	  recipes = new ArrayList<ArrayList<FBItem>>();
	  
	  //recipe 0: planks
	  ArrayList<FBItem> T = new ArrayList<FBItem>();
	  // One wood yields three sticks.
	  T.add(new FBItem(BLOCK_TYPE.WOOD, 1));  
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.STICK, 3));
	  
	  //recipe 1: furnace
      T = new ArrayList<FBItem>();
	  T.add(new FBItem(BLOCK_TYPE.STICK, 2)); T.add(new FBItem(BLOCK_TYPE.COAL, 1));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.FIREPLACE, 3));
	  
	  //recipe 2: workbench
      T = new ArrayList<FBItem>(); 
	  T.add(new FBItem(BLOCK_TYPE.WOOD, 1)); T.add(new FBItem(BLOCK_TYPE.STONE, 1)); T.add(new FBItem(BLOCK_TYPE.STICK, 1));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.WORKBENCH, 1));
	  
	  //recipe 3: glass
      T = new ArrayList<FBItem>(); 
	  T.add(new FBItem(BLOCK_TYPE.FIREPLACE, 1)); T.add(new FBItem(BLOCK_TYPE.SAND, 4));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.GLASS, 4));
	  
	  //recipe: tnt
      T = new ArrayList<FBItem>(); 
	  T.add(new FBItem(BLOCK_TYPE.BLACKPOWDER, 2)); T.add(new FBItem(BLOCK_TYPE.SAND, 2));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.TNT, 1));
	  
	  //recipes: power tower
      T = new ArrayList<FBItem>(); 
	  T.add(new FBItem(BLOCK_TYPE.RADIOPART, 10)); T.add(new FBItem(BLOCK_TYPE.POWERSTONE, 10)); T.add(new FBItem(BLOCK_TYPE.IRON, 10));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.RADIOTOWER, 1));
	  
	  //recipe: processor
      T = new ArrayList<FBItem>(); 
	  T.add(new FBItem(BLOCK_TYPE.IRON, 2)); T.add(new FBItem(BLOCK_TYPE.STONE, 3));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.PROCESSOR, 1));
	  
	  //recipe: powerlight
      T = new ArrayList<FBItem>();  
	  T.add(new FBItem(BLOCK_TYPE.POWERSTONE, 1)); T.add(new FBItem(BLOCK_TYPE.IRON, 2));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.POWER_LIGHT, 2));
	  
	  //recipe: healing herb
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem(BLOCK_TYPE.RED_HERB, 2)); T.add(new FBItem(BLOCK_TYPE.YELLOW_HERB, 2));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.HEALTH_HERB, 1));
	  
	  //recipe: antidote
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem(BLOCK_TYPE.YELLOW_HERB, 2)); T.add(new FBItem(BLOCK_TYPE.GREEN_HERB, 2));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.POISON_HERB, 1));
	  
	  //recipe: door
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem(BLOCK_TYPE.WOOD, 4));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.DOORCLOSED, 1));
	  
	  //recipe: woodchest
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem(BLOCK_TYPE.WOOD, 5));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.STORAGE, 1));
	  
	  //recipe: stone pick
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem(BLOCK_TYPE.STONE, 3));   T.add(new FBItem(BLOCK_TYPE.STICK, 2));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.STONE_PICK, 1));
	  
	  //recipe: iron pick
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem(BLOCK_TYPE.IRON, 3));   T.add(new FBItem(BLOCK_TYPE.STICK, 2));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.IRON_PICK, 1));
	  
	  //recipe: power pick
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem(BLOCK_TYPE.POWERSTONE, 3));   T.add(new FBItem(BLOCK_TYPE.STICK, 2));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.POWER_PICK, 1));

	  //recipe: stone shovel
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem(BLOCK_TYPE.STONE, 2));   T.add(new FBItem(BLOCK_TYPE.STICK, 3));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.STONE_SHOVEL, 1));
	  
	  //recipe: iron shovel
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem(BLOCK_TYPE.IRON, 2));   T.add(new FBItem(BLOCK_TYPE.STICK, 3));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.IRON_SHOVEL, 1));

	  //recipe: power shovel
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem(BLOCK_TYPE.POWERSTONE, 2));   T.add(new FBItem(BLOCK_TYPE.STICK, 3));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.POWER_SHOVEL, 1));
	  
	  //recipe: wood sword
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem(BLOCK_TYPE.STICK, 2));   T.add(new FBItem(BLOCK_TYPE.WOOD, 2));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.WOOD_SWORD, 1));
	  	  
	  //recipe: stone sword
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem(BLOCK_TYPE.STICK, 2));   T.add(new FBItem(BLOCK_TYPE.STONE, 2));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.STONE_SWORD, 1));
	  	  
	  //recipe: iron sword
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem(BLOCK_TYPE.STICK, 2));   T.add(new FBItem(BLOCK_TYPE.IRON, 2));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.IRON_SWORD, 1));
	  
	  //recipe: power sword
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem(BLOCK_TYPE.STICK, 2));   T.add(new FBItem(BLOCK_TYPE.POWERSTONE, 2));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.POWER_SWORD, 1));	  
	  
	  //recipe: cooked meat
      T = new ArrayList<FBItem>();
	  T.add(new FBItem(BLOCK_TYPE.RAWMEAT, 1));   T.add(new FBItem(BLOCK_TYPE.FIREPLACE, 1));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.COOKEDMEAT, 1));
	  
	  //recipe: compass
      T = new ArrayList<FBItem>();
	  T.add(new FBItem(BLOCK_TYPE.STONE, 2));   T.add(new FBItem(BLOCK_TYPE.IRON, 2));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.COMPASS, 1));
	  
	  //recipe: raft
      T = new ArrayList<FBItem>();
	  T.add(new FBItem(BLOCK_TYPE.STONE, 1));   T.add(new FBItem(BLOCK_TYPE.IRON, 1));   T.add(new FBItem(BLOCK_TYPE.WOOD, 2));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.RAFT, 1));
	  
	  //recipe: trap
      T = new ArrayList<FBItem>();
	  T.add(new FBItem(BLOCK_TYPE.IRON, 1));   T.add(new FBItem(BLOCK_TYPE.POWERSTONE, 1));   T.add(new FBItem(BLOCK_TYPE.STONE_FLOOR, 1));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.TRAP, 1));
	  
	  //recipe: bucket	
	  T = new ArrayList<FBItem>();
	  T.add(new FBItem(BLOCK_TYPE.IRON, 3));   T.add(new FBItem(BLOCK_TYPE.STONE, 1));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.BUCKET, 1));	  
	  
	  //recipe: stone armor
	  T = new ArrayList<FBItem>();
	  T.add(new FBItem(BLOCK_TYPE.STONE, 5));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.STONEARMOR, 1));
	  
	  //recipe: iron armor
	  T = new ArrayList<FBItem>();
	  T.add(new FBItem(BLOCK_TYPE.IRON, 5));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.IRONARMOR, 1));
	  
	  //recipe: power armor
	  T = new ArrayList<FBItem>();
	  T.add(new FBItem(BLOCK_TYPE.POWERSTONE, 5));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.POWERARMOR, 1));
	  
	  //recipe: spawnpool
	  T = new ArrayList<FBItem>();
	  T.add(new FBItem(BLOCK_TYPE.BUCKETWATER, 1)); T.add(new FBItem(BLOCK_TYPE.STONE, 1));
	  T.add(new FBItem(BLOCK_TYPE.STICK, 2));
	  recipes.add(T); recipe_output.add(new FBItem(BLOCK_TYPE.SPAWNPOOL, 1));
  }
  
  /**
   * Total units across all ingredients. For example, the glass recipe (1 fireplace plus 4 sand) gives
   * 5.
   */
  public static int RecipeCount(ArrayList<FBItem> recipe){
	  int retval=0;
	  for(int i=0; i<recipe.size(); i++) retval += recipe.get(i).itemCount;
	  return retval;
  }
  
  /**
   * Type and count must both match exactly. Five sand does not satisfy an ingredient of four
   * sand.
   */
  public static boolean HasSameItemCount(FBItem i, ArrayList<FBItem> recipe){
	  for(int n=0; n<recipe.size(); n++){
		  FBItem o = recipe.get(n);
		  if(i.itemType == o.itemType && i.itemCount == o.itemCount) return true;
	  }
	  return false;
  }

  /**
   * Returns true only when an output was added to out. This method never takes the ingredients out
   * of any list.
   */
  public static boolean ProcessRecipe(ArrayList<FBItem> recipe, ArrayList<FBItem> out, byte usingBlock){
	          //reject an empty recipe
	          if(recipe == null || recipe.size()==0 || RecipeCount(recipe)==0) {
	        	  mainGame.MessageBox("Empty recipe!");
	              return false;
	          }        	
	          
			  //if recipe contains more than 3 items	
			  //they need a workbench, so
			  //tell them to select a placed workbench
	    	
	          boolean hasProcessor=false;
	          for(int i=0; i<recipe.size(); i++)
	          	if(recipe.get(i).itemType==BLOCK_TYPE.POWERSTONE) {
	          		hasProcessor=true;
	          		break;
	          	}
             
	          // More than 3 units in total needs a placed workbench. For example, 2 sticks plus 2
	          // iron is 4, so it needs one. Any powerstone ingredient skips this
	          // rule and is handled by the next check instead.
	          if(RecipeCount(recipe)>3 && usingBlock != BLOCK_TYPE.WORKBENCH && !hasProcessor) {
	        	  mainGame.MessageBox("Select a placed workbench first");
	        	  return false;
	          }
	        
	          // A powerstone ingredient needs a processor no matter how few units the recipe has.
	          if(hasProcessor && usingBlock != BLOCK_TYPE.PROCESSOR) {
	        	  mainGame.MessageBox("Select a placed processor first");
	        	  return false;
	          }
	          		          
	          //check if player's recipe is known, display message if not
	          ArrayList<FBItem> r;
	          int makeItemIndex = -1;
	          // The loop never breaks, so if more than one recipe matches, the last one wins.
	          for(int i=0; i<recipes.size(); i++){
	        	  r = recipes.get(i);
	        	  boolean isSame = true;
	        	  
	        	  // Equal totals stop extra items from passing: an added ingredient would raise
	        	  // the player's total. The order of the player's ingredients does not matter.
	        	  if(RecipeCount(r)==RecipeCount(recipe)){
		        	  for(int n=0; n<r.size(); n++){
		        		  FBItem oi = r.get(n);
		        		  if(!HasSameItemCount(oi, recipe)){
		        			  isSame = false;
		        			  break;
		        		  }
		        	  }
		        	  
		        	  if(isSame) makeItemIndex = i;
	        	  }
	          }
	          
	          //if recipe is known, add item to output
	          if(makeItemIndex > -1){
	        	  FBItem outitem = recipe_output.get(makeItemIndex);
	        	  // The output goes into out. If the stack is full, AddItem reports that and
	        	  // returns the units that did not fit; then the part that fitted is taken back
	        	  // and nothing is constructed.
	        	  int left = Helpers.AddItem(out, outitem.itemType, outitem.itemCount);
	        	  if (left > 0) {
	        		  Helpers.RemoveItem(out, outitem.itemType, outitem.itemCount - left);
	        		  return false;
	        	  }
	        	  mainGame.MessageBox(FBMap.getBlockName(outitem.itemType) + " Constructed");
	              SoundManager.playSound(SoundManager.SOUNDS.ACTION,1.0f,1.0f,0);
	              return true;
	          }else{
	        	  mainGame.MessageBox("Unknown recipe...");
	        	  return false;
	          }	          
  }
  
  public FBItem(){}
  public FBItem(byte type, int count){
    itemType=type;
    itemCount=count;
  }
}

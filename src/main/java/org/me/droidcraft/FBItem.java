package org.me.droidcraft;

import java.util.ArrayList;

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
	  
	  if(checkType==2 || checkType==4 || checkType==44 || checkType==71 || checkType==72 || checkType==75 ||
		 checkType==74 || checkType==76 || checkType==13 || checkType==73 || checkType==77 ||
		 checkType==3 || checkType==27 || checkType==7 || checkType==20 || checkType==49 ||
		 checkType==24 || checkType==47 || checkType==61 || checkType==46 || checkType==70 ||
		 checkType==63 || checkType==69 || checkType==68 || checkType==62 || checkType==67 ||
		 checkType==66 || checkType==64 || checkType==65 || checkType==43) return false; 
	  
	  switch(Z){
		  case 0: case 1:
			  if(checkType==17 || checkType==60 || checkType==11 || checkType==35 || checkType==34 ||
				 checkType==32 || checkType==28 || checkType==41 || checkType==42 ||
				 checkType==54 || checkType==57 || checkType==6 || checkType==39 ||
				 checkType==40 || checkType==38 || checkType==48 || checkType==59 ||
				 checkType==18 || checkType==12 || checkType==31) return false;
		  	break;
		  case 2:
			  if(checkType==60 || checkType==35 || checkType==11 || checkType==34 || checkType==32 ||
				 checkType==28 || checkType==39 || checkType==42 || checkType==57 ||
				 checkType==48) return false;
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
	  // One of type 21 yields three of type 22.
	  T.add(new FBItem((byte) 21, 1));  
	  recipes.add(T); recipe_output.add(new FBItem((byte) 22, 3));
	  
	  //recipe 1: furnace
      T = new ArrayList<FBItem>();
	  T.add(new FBItem((byte) 22, 2)); T.add(new FBItem((byte) 15, 1));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 23, 3));
	  
	  //recipe 2: workbench
      T = new ArrayList<FBItem>(); 
	  T.add(new FBItem((byte) 21, 1)); T.add(new FBItem((byte) 5, 1)); T.add(new FBItem((byte) 22, 1));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 10, 1));
	  
	  //recipe 3: glass
      T = new ArrayList<FBItem>(); 
	  T.add(new FBItem((byte) 23, 1)); T.add(new FBItem((byte) 8, 4));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 25, 4));
	  
	  //recipe: tnt
      T = new ArrayList<FBItem>(); 
	  T.add(new FBItem((byte) 41, 2)); T.add(new FBItem((byte) 8, 2));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 42, 1));
	  
	  //recipes: power tower
      T = new ArrayList<FBItem>(); 
	  T.add(new FBItem((byte) 48, 10)); T.add(new FBItem((byte) 17, 10)); T.add(new FBItem((byte) 16, 10));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 49, 1));
	  
	  //recipe: processor
      T = new ArrayList<FBItem>(); 
	  T.add(new FBItem((byte) 16, 2)); T.add(new FBItem((byte) 5, 3));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 11, 1));
	  
	  //recipe: powerlight
      T = new ArrayList<FBItem>();  
	  T.add(new FBItem((byte) 17, 1)); T.add(new FBItem((byte) 16, 2));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 35, 2));
	  
	  //recipe: healing herb
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem((byte) 36, 2)); T.add(new FBItem((byte) 37, 2));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 40, 1));
	  
	  //recipe: antidote
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem((byte) 37, 2)); T.add(new FBItem((byte) 38, 2));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 39, 1));
	  
	  //recipe: door
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem((byte) 21, 4));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 45, 1));
	  
	  //recipe: woodchest
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem((byte) 21, 5));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 9, 1));
	  
	  //recipe: stone pick
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem((byte) 5, 3));   T.add(new FBItem((byte) 22, 2));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 33, 1));
	  
	  //recipe: iron pick
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem((byte) 16, 3));   T.add(new FBItem((byte) 22, 2));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 18, 1));
	  
	  //recipe: power pick
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem((byte) 17, 3));   T.add(new FBItem((byte) 22, 2));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 34, 1));

	  //recipe: stone shovel
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem((byte) 5, 2));   T.add(new FBItem((byte) 22, 3));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 26, 1));
	  
	  //recipe: iron shovel
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem((byte) 16, 2));   T.add(new FBItem((byte) 22, 3));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 12, 1));

	  //recipe: power shovel
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem((byte) 17, 2));   T.add(new FBItem((byte) 22, 3));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 28, 1));
	  
	  //recipe: wood sword
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem((byte) 22, 2));   T.add(new FBItem((byte) 21, 2));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 29, 1));
	  	  
	  //recipe: stone sword
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem((byte) 22, 2));   T.add(new FBItem((byte) 5, 2));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 30, 1));
	  	  
	  //recipe: iron sword
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem((byte) 22, 2));   T.add(new FBItem((byte) 16, 2));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 31, 1));
	  
	  //recipe: power sword
      T = new ArrayList<FBItem>();   
	  T.add(new FBItem((byte) 22, 2));   T.add(new FBItem((byte) 17, 2));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 32, 1));	  
	  
	  //recipe: cooked meat
      T = new ArrayList<FBItem>();
	  T.add(new FBItem((byte) 50, 1));   T.add(new FBItem((byte) 23, 1));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 51, 1));
	  
	  //recipe: compass
      T = new ArrayList<FBItem>();
	  T.add(new FBItem((byte) 5, 2));   T.add(new FBItem((byte) 16, 2));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 52, 1));
	  
	  //recipe: raft
      T = new ArrayList<FBItem>();
	  T.add(new FBItem((byte) 5, 1));   T.add(new FBItem((byte) 16, 1));   T.add(new FBItem((byte) 21, 2));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 53, 1));
	  
	  //recipe: trap
      T = new ArrayList<FBItem>();
	  T.add(new FBItem((byte) 16, 1));   T.add(new FBItem((byte) 17, 1));   T.add(new FBItem((byte) 14, 1));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 54, 1));
	  
	  //recipe: bucket	
	  T = new ArrayList<FBItem>();
	  T.add(new FBItem((byte) 16, 3));   T.add(new FBItem((byte) 5, 1));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 55, 1));	  
	  
	  //recipe: stone armor
	  T = new ArrayList<FBItem>();
	  T.add(new FBItem((byte) 5, 5));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 58, 1));
	  
	  //recipe: iron armor
	  T = new ArrayList<FBItem>();
	  T.add(new FBItem((byte) 16, 5));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 59, 1));
	  
	  //recipe: power armor
	  T = new ArrayList<FBItem>();
	  T.add(new FBItem((byte) 17, 5));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 60, 1));
	  
	  //recipe: spawnpool
	  T = new ArrayList<FBItem>();
	  T.add(new FBItem((byte) 56, 1)); T.add(new FBItem((byte) 5, 1));
	  T.add(new FBItem((byte) 22, 2));
	  recipes.add(T); recipe_output.add(new FBItem((byte) 77, 1));
  }
  
  /**
   * Total units across all ingredients. For example, the glass recipe (1 of type 23 plus 4 of type
   * 8) gives 5.
   */
  public static int RecipeCount(ArrayList<FBItem> recipe){
	  int retval=0;
	  for(int i=0; i<recipe.size(); i++) retval += recipe.get(i).itemCount;
	  return retval;
  }
  
  /**
   * Type and count must both match exactly. Five of type 8 does not satisfy an ingredient of four
   * of type 8.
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
	          	if(recipe.get(i).itemType==17) {
	          		hasProcessor=true;
	          		break;
	          	}
             
	          // More than 3 units in total needs a placed block of type 10. For example, 2 of type
	          // 22 plus 2 of type 16 is 4, so it needs one. Any ingredient of type 17 skips this
	          // rule and is handled by the next check instead.
	          if(RecipeCount(recipe)>3 && usingBlock != 10 && !hasProcessor) {
	        	  mainGame.MessageBox("Select a placed workbench first");
	        	  return false;
	          }
	        
	          // A type 17 ingredient needs block type 11 no matter how few units the recipe has.
	          if(hasProcessor && usingBlock != 11) {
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

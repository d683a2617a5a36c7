/*
 * Models one game actor (the player, a monster or an NPC) with its position, velocity, health,
 * held items and sprite state, all tied to one shared static game object. Update is the per-frame
 * step: non-player actors run ProcessAI, then traps, lava, cooldowns, MoveToTarget, friction,
 * speed clamping, collision, the death fade and poison are applied in that order. Attack checks
 * cooldown, reach and line of sight, then either shows NPC dialogue or applies damage through
 * ArmorDamage. Draw renders the sprite with the map's light paint. World X maps to the screen's
 * vertical axis and world Y to the horizontal one.
 */
package org.me.droidcraft;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

import org.me.droidcraft.FBMap.BLOCK_TYPE;
import org.me.droidcraft.MainActivity.ENEMY_TYPE;

public class FBActor {

	/**
	 * World position in pixels; Draw puts X on the screen's vertical axis and Y on the horizontal
	 * one.
	 */
	public float X;
	public float Y;
	
	/**
	 * Movement goal in world pixels; an XTarget of -1 means there is no goal, and MoveToTarget
	 * does nothing in that case.
	 */
	public float XTarget;
	public float YTarget;
	
	/**
	 * Per-frame velocity; Update damps it by GROUND_FRICTION and clamps it to plus or minus
	 * MaxSpeed before moving.
	 */
	public float XSpeed;
	public float YSpeed;
	
	
	/**
	 * WalkDir picks the sprite-sheet row (32*ScreenScale tall) and CurrentFrame picks the column
	 * (24*ScreenScale wide), cycling 0 to 2.
	 */
	public int WalkDir;
	public int CurrentFrame;
	
	/**
	 * Compared against ENEMY_TYPE constants; any value at or above NPC1 is treated as a talking
	 * NPC rather than a monster.
	 */
	public int Type;
	public float SizeX;
	public float SizeY;
	public int Health;
	/**
	 * Recomputed on every Draw from the block under the actor; VisAlphaOffset is a separate,
	 * non-positive fade that is added on top of it.
	 */
	public int Alpha;
	/**
	 * Cooldown in frames; Update lowers it by one each frame, and Attack refuses to act while it
	 * is above zero.
	 */
	public int attackRate;
	/**
	 * Remaining poisoned frames, set to POISON_TIME by a poison zombie's hit.
	 */
	public int PoisonCounter;
	/**
	 * -361 is a sentinel for "no knockback pending"; MoveToTarget only applies knockback when the
	 * value is above -360.
	 */
	public float knockAngle = -361;
	
	public int VisAlphaOffset;
	
	public float MaxSpeed;

	/**
	 * Index into ActorTextures for non-player actors; the player is drawn with
	 * mainGame.PlayerImageIndex instead.
	 */
	public int ImageType;
	public FBItem SelectedItem;
	public FBActor Target;
	/**
	 * Reused on every Draw to avoid allocating objects each frame.
	 */
	private Matrix _m = new Matrix();
	/**
	 * Starts at 0 and drops by 10 per frame after death, down to -255. It fades the corpse (alpha
	 * 255 plus this value) and triggers removal.
	 */
	private int _deathcounter = 0;
	private Rect _drawrect = new Rect();
	private Rect _srcrect = new Rect();
	private Paint _p;
	private Paint attackLine;
	
	public ArrayList<FBItem> HeldItems;
	
	// balance values
	public static float GROUND_FRICTION = 0.7f;
	/**
	 * Attacker cooldown in frames; the victim instead gets (int)(15*1.333) = 19 frames.
	 */
	public static int ATTACK_RATE = 15;
	public static int BASE_DAMAGE = 2;
	public static int POISON_TIME = 180;
	public static int MAX_ITEM_SLOTS = 28;
	public static int MAX_ITEM_COUNT = 99;
	
	/**
	 * Shared game state read by almost every method here, so it must be assigned before any actor
	 * is updated or drawn.
	 */
	public static MainActivity mainGame;
	
	public FBActor(int img_type)
	{
		Health = 100;
		ImageType = img_type;
		CurrentFrame = 0;
		MaxSpeed = FBMap.BLOCK_SIZE / 5;
		
		// Keeps the collision box slightly narrower than one block.
		SizeX = FBMap.BLOCK_SIZE - 3;
		SizeY = FBMap.BLOCK_SIZE - 3;
		
		HeldItems = new ArrayList<FBItem>();
		// No movement goal until the AI or the game sets one.
		XTarget = -1;
		
		Alpha = 255;
		attackLine = new Paint();
		attackLine.setStrokeWidth(4);
		attackLine.setARGB(164, 255, 92, 32);
	}
	
	
	/**
	 * Consumes one unit of the selected item. Returns false if the actor is dead or nothing is
	 * selected. When the count reaches zero, the item is removed and the selection cleared, so
	 * further calls also return false.
	 */
	public boolean UseSelectedItem()
	{
		if(this.Health <= 0) 
			return false;
		
		// otherwise, check if have an item to use
		if(SelectedItem==null)
			return false;
		
		
		SelectedItem.itemCount--;
		
		if(SelectedItem.itemCount<=0)
		{
			// remove if this action consumed the item
			HeldItems.remove(SelectedItem);
			SelectedItem = null;
		}
		
		return true;
	}
	
	/**
	 * Non-player actors lose the full hp. For the player, the worn armour is picked from
	 * PlayerImageIndex and scales the loss: with iron armour, 14 hp gives round(8.4) = 8. It then
	 * has a 1-in-maxBreak chance of breaking one armour item.
	 */
	public void ArmorDamage(int hp,boolean friendlyFire)
	{
		if(this!=mainGame.Player)
		{
			this.Health-=hp;
		}
		else
		{
			float armormodifier = 1.0f;
			// NULL means no armour is worn; it is also what the break check tests for.
			byte armorUsing = BLOCK_TYPE.NULL;
			int maxBreak = 0;
			switch(mainGame.PlayerImageIndex)
			{
				case(ENEMY_TYPE.PLAYER_STONE):
					armormodifier=0.7f;
					armorUsing=BLOCK_TYPE.STONEARMOR;
					maxBreak=12;
					break;
				case(ENEMY_TYPE.PLAYER_IRON):
					armormodifier=0.6f;
					armorUsing=BLOCK_TYPE.IRONARMOR;
					maxBreak=24;
					break;
				case(ENEMY_TYPE.PLAYER_POWER):
					armormodifier=0.5f;
					armorUsing=BLOCK_TYPE.POWERARMOR;
					maxBreak=36;
					break;
			}
			
			int loss=Math.round(hp * armormodifier);
			this.Health-=loss;
			
			// Friendly fire halves maxBreak, which doubles the break chance; stone armour goes
			// from 1 in 12 to 1 in 6.
			if(friendlyFire) maxBreak/=2;
			
			// The maxBreak>0 test also keeps nextInt from being called with zero, which throws
			// IllegalArgumentException.
			if(armorUsing!=BLOCK_TYPE.NULL && maxBreak>0 && mainGame.rand.nextInt(maxBreak)==0)
			{
				SoundManager.playSound(SoundManager.SOUNDS.BREAKMETAL, 1.0f, 1.0f, 0);
				
				Helpers.RemoveItem(HeldItems, armorUsing, 1);
				mainGame.MakeGlobalMessage( FBMap.getBlockName(armorUsing) + " broke!");
			}
			
		}
	}
	
	/**
	 * Chooses a help line by the Type of this actor's Target field. Inside Attack, the parameter
	 * named Target hides that field, so it is the field that is read here.
	 */
	private void HandleNPCTalk()
	{
		switch(Target.Type)
		{
		
			case(11):
				mainGame.ShowGlobalHelp("Who are you? I haven't seen you here before.");
				break;
			case(12):
				mainGame.ShowGlobalHelp("Beware of the night monsters...");
				break;
			case(13):
				mainGame.ShowGlobalHelp("Light will keep monsters from spawning... I think...");
				break;
			case(14):
				
				mainGame.ShowGlobalHelp("Careful when picking up a storage chest; things tend to fall out and become lost.");
				break;
			case(15):
				mainGame.ShowGlobalHelp("You'll be needing a sword to defend yourself. Take a couple sticks, some good metal or something else hard and you'll be ready for anything.");
				break;
			case(16):
				mainGame.ShowGlobalHelp("I'm the weatherman. Today's forecast: monster-killing sunshine!");
				break;
			case(17):
				mainGame.ShowGlobalHelp("Don't eat raw meat! Cook it with a fireplace to restore your strength.");
				break;
			case(18):
				mainGame.ShowGlobalHelp("You'll need a workbench to craft with more than three objects. Why? Because you do!");
				break;
			case(19):
				mainGame.ShowGlobalHelp("To craft something from your inventory, press 'Menu', then 'Select Recipe'. Select the items to combine, press 'Menu' and finally 'Combine!'. At least that's what they tell me...");
				break;
			case(20):
				mainGame.ShowGlobalHelp("To really make something good, open your inventory after selecting your workbench.");
				break;
			case(21):
				mainGame.ShowGlobalHelp("Those crocbeasts are scary. I got bit by one and couldn't see straight for days!");
				break;
			case(22):
				mainGame.ShowGlobalHelp("Beware the beautiful blue goddess. Her power is too much for any mortal to bear.");
				break;
			case(23):
				mainGame.ShowGlobalHelp("I stayed out one night to see the beautiful goddesses of the earth. Boy, was that a mistake.");
				break;
			case(24):
				mainGame.ShowGlobalHelp("Some say at night, the dead come back to haunt the living. Not that anyone has stayed up that late to find out...");
				break;
			case(25):
				mainGame.ShowGlobalHelp("Beware when digging underground. Some say that's where the night monsters dwell.");
				break;
			case(26):
				mainGame.ShowGlobalHelp("To fight well, you must be patient and methodical; don't swing wildly. If you get hit, fall back and cool off.");
				break;
			case(27):
				mainGame.ShowGlobalHelp("Wanna dig a hole? It's easy. Just grab your shovel and select 'Dig Down' from the menu. You can even dig up too! Who knew?");
				break;
			case(28):
					
					// Gives a gift only while the game's itemTimer is zero, then restarts that
					// timer at ITEM_TIMER, so repeated talks get the other reply until it runs
					// down.
					if(mainGame.itemTimer==0)
					{
						
						byte itemType = 0;
						// Draws random block types until one counts as loot for the current map
						// depth MyZ; this loops for as long as no such type turns up.
						while(true)
						{
							itemType = (byte)mainGame.rand.nextInt(BLOCK_TYPE.Count);
							if(FBItem.IsLoot(itemType,mainGame.loadedMap.MyZ))
								break;
						}
						// Adds between 1 and 3 of the chosen item.
						Helpers.AddItem(mainGame.Player.HeldItems, 
								itemType, 
								mainGame.rand.nextInt(3)+1);
						
						mainGame.itemTimer = MainActivity.ITEM_TIMER;
						
						mainGame.ShowGlobalHelp("Hey, look what I found! Take it, it's yours.");
						
					}
					else
					{
						mainGame.ShowGlobalHelp("I just like finding stuff, I don't actually keep it.");
					}
					
				
				break;
			default:
				mainGame.ShowGlobalHelp("I am glitch.");
				break;
				
		}
		
		// Clears the selection once the message is shown.
		this.Target = null;
	}
	
	/**
	 * Checks run in order: own cooldown, either side already dead, reach, then line of sight.
	 * Returns true when the actor hit, talked to an NPC or self-destructed, and false otherwise.
	 * Cooldowns are set only on a real hit.
	 */
	public boolean Attack(FBActor Target,Canvas c)
	{
		// first, check if attack is prevented by the attack timer or by death
		if(this.attackRate > 0) return false;
		if(Target.Health<=0) return false;
		if(this.Health<=0) return false;
		
		// next check if close enough to hit target
		float dist = FBMap.INTERACT_DIST * FBMap.BLOCK_SIZE;
		// The player gets 20% more reach than monsters.
		if(this == mainGame.Player) dist*=1.2;
		if(Helpers.Distance(X, Y, Target.X, Target.Y)>dist)
			return false;
		
		// next check if there is line of sight
		if(mainGame.loadedMap.GetLOS(X, Y, Target.X, Target.Y,true) != 0)
			return false;
		
		if(Target.Type >= ENEMY_TYPE.NPC1)
		{
			// if target is an NPC, show a message
			HandleNPCTalk();
			
			return true;
		}
		
		// finally, if have gotten this far, can hit target
		int damage = FBActor.BASE_DAMAGE;
		if(this==mainGame.Player)
		{
			if(mainGame.Player.SelectedItem!=null)
			{
				int maxbreak = 0;
				switch(SelectedItem.itemType)
				{
					case(BLOCK_TYPE.WOOD_SWORD):
						damage+=3;
						maxbreak = 10;
						break;
					case(BLOCK_TYPE.STONE_SWORD):
						damage+=7;
						maxbreak = 20;
						break;
					case(BLOCK_TYPE.IRON_SWORD):
						damage+=12;
						maxbreak = 30;
						break;
					case(BLOCK_TYPE.POWER_SWORD):
						damage+=18;
						maxbreak = 40;
						break;
				}
				
				
				// Non-sword items leave maxbreak at 0 and count as a punch. A sword has a
				// 1-in-maxbreak chance to break, but its bonus damage still applies on the hit
				// that breaks it.
				if(maxbreak>0)
				{
					if(mainGame.rand.nextInt(maxbreak)==0)
					{
						if(SelectedItem.itemType==BLOCK_TYPE.WOOD_SWORD)
							SoundManager.playSound(SoundManager.SOUNDS.BREAKWOOD,1.0f,1.0f,0);
						else
							SoundManager.playSound(SoundManager.SOUNDS.BREAKMETAL,1.0f,1.0f,0);
						
						mainGame.MakeGlobalMessage(FBMap.getBlockName(SelectedItem.itemType)+" broke!");
						Helpers.RemoveItem(HeldItems, SelectedItem.itemType, 1);
					}
					else
						SoundManager.playSound(SoundManager.SOUNDS.SWORD,0.9f,1.0f,0);
				}
				else
					SoundManager.playSound(SoundManager.SOUNDS.PUNCH,1.0f,0.9f,0);
					
			}
			else
				SoundManager.playSound(SoundManager.SOUNDS.PUNCH,1.0f,0.9f,0);
		}
		else
		{
			// otherwise, handle special cases if the attacker is a monster
			if(this.Type == ENEMY_TYPE.DETONATE_ZOMBIE)
			{
				// This branch returns before any damage, knockback or cooldown is applied; the
				// FBBoom is placed at the zombie's block cell.
				Health = 1;
				// since this monster will self destruct, return true here
				mainGame.Booms.add(
						new FBBoom(
								(int)(X / FBMap.BLOCK_SIZE),
								(int)(Y / FBMap.BLOCK_SIZE),
								4,MainActivity.BOOM_DAMAGE,
								false
						));
				
				return true;
			}
			SoundManager.playSound(SoundManager.SOUNDS.DROIDHURT,0.9f,0.9f,0);
			damage += 4+mainGame.rand.nextInt(8);
		}
		
		// Queues knockback away from the attacker, which the target's next MoveToTarget consumes.
		Target.knockAngle = Helpers.GetAngle(X, Y, Target.X, Target.Y);
		Target.ArmorDamage(damage,false);
		if(Target == mainGame.Player) 
		{
			// make sure that if player dies, current target is cleared
			Target.Target = null;
		}
		else
		{
			// process item drops
			if(Target.Health <= 0)
			{
				Helpers.ProcessItemDrop(Target.Type);
			}
		}
		// Makes the victim wait 19 frames before it can strike.
		Target.attackRate = (int)(ATTACK_RATE*1.333);
		
		// poisonous monsters poison the target
		if(this.Type == ENEMY_TYPE.POISON_ZOMBIE)
		{
			Target.PoisonCounter = POISON_TIME;
		}
		
		// reset attack rate for this also
		attackRate = ATTACK_RATE;
		
		// Canvas takes screen x first, so Y-based values are passed before X-based ones, matching
		// the axis swap used in Draw.
		c.drawLine(
					Y - mainGame.ScreenOffsetY,
					X - mainGame.ScreenOffsetX,
 					Target.Y-mainGame.ScreenOffsetY,
					Target.X-mainGame.ScreenOffsetX,
					attackLine
				);
		c.drawCircle(
				Target.Y-mainGame.ScreenOffsetY,
				Target.X-mainGame.ScreenOffsetX,Target.SizeX/2,attackLine
				);
		
		return true;
	}
	
	/**
	 * Skips fully faded and off-screen actors. It recomputes Alpha from the block underfoot, then
	 * draws a corpse, the player with raft and held item, or another actor with a target ring.
	 */
	public void Draw(Canvas c)
	{
		
		if(Alpha+VisAlphaOffset<=0) return;
		
		float DrawX = X - mainGame.ScreenOffsetX;
		float DrawY = Y - mainGame.ScreenOffsetY;
		
		if(DrawX + SizeX < 0 || DrawX - SizeX > mainGame.ScreenWidth 
				|| DrawY + SizeY < 0 || DrawY - SizeY > mainGame.ScreenHeight)
		{
			// if outside viewing boundaries, don't draw
			return;
		}
		
		// The sprite spans from SizeX above the position to SizeX/2 below it on the vertical axis,
		// and SizeY/1.75 to each side.
		_drawrect.top = (int)(DrawX - SizeX);
		_drawrect.bottom = (int)(SizeX/2 + DrawX);
		_drawrect.left = (int)(DrawY - SizeY/1.75);
		_drawrect.right = (int)(DrawY + SizeY/1.75);
		
		
		int mybx = (int)(X / FBMap.BLOCK_SIZE);
		int myby = (int)(Y / FBMap.BLOCK_SIZE);
		
		_srcrect.left = (int)(24 * mainGame.ScreenScale * CurrentFrame);
		_srcrect.right = _srcrect.left + (int)(24*mainGame.ScreenScale);
		_srcrect.top = (int)(32 * mainGame.ScreenScale * this.WalkDir);
		_srcrect.bottom = _srcrect.top + (int)(32*mainGame.ScreenScale);
		
		// Lighting comes from the map's paint for this block, and the alpha below is applied to
		// that paint.
		_p = mainGame.loadedMap.getLight(mybx, myby);
		
		boolean usingRaft = false;
		
		// Alpha is recomputed on every draw from the block under the actor. Water blocks cap it at
		// 128 unless a raft is held.
		if(mainGame.loadedMap.Block[mybx][myby] == BLOCK_TYPE.WATER
			|| mainGame.loadedMap.Block[mybx][myby] == BLOCK_TYPE.LAVA
			|| mainGame.loadedMap.Block[mybx][myby] == BLOCK_TYPE.WATER2
			|| mainGame.loadedMap.Block[mybx][myby] == BLOCK_TYPE.LAVA2) 
		{
			
			// clamp alpha to 128 when in water
			
			if(SelectedItem!=null && SelectedItem.itemType == BLOCK_TYPE.RAFT)
				usingRaft = true;
			else
				usingRaft = false;
			
			if(!usingRaft)
			{
				if(Alpha > 128)
					Alpha = 128;
			}
			else
				Alpha = 255;
		}
		else
			Alpha = 255;
		
		// Checked again because Alpha was just lowered to 128 for actors in liquid.
		if(Alpha+VisAlphaOffset<0) return;
		
		_p.setAlpha(Alpha+VisAlphaOffset);
		
		// A corpse cycles the first row of the DEATH sheet and fades with _deathcounter; at -100
		// it is drawn with alpha 155.
		if(Health <= 0)
		{
			
 			//draw a dead body
			CurrentFrame += 1;
			if(CurrentFrame > 2) CurrentFrame = 0;
			
			_srcrect.left = (int)(24*mainGame.ScreenScale * CurrentFrame);
			_srcrect.right = _srcrect.left + (int)(24*mainGame.ScreenScale);
			_srcrect.top = 0;
			_srcrect.bottom = (int)(32 *mainGame.ScreenScale);
			
			_p.setAlpha(255 + _deathcounter);
			c.drawBitmap(mainGame.ActorTextures[ENEMY_TYPE.DEATH],_srcrect,_drawrect,_p);
			
		}
		else
		{
		
			if(this==mainGame.Player)
			{
				
				// The raft is drawn 3 pixels larger on every side, then the rect is restored so
				// the player sprite keeps its normal size.
				if(usingRaft)
				{
					// draw the raft behind the player
					_drawrect.top-=3;
					_drawrect.bottom+=3;
					_drawrect.left-=3;
					_drawrect.right+=3;
					
					c.drawBitmap(mainGame.TileTextures[BLOCK_TYPE.RAFT],null,_drawrect,_p);
					
					_drawrect.top+=3;
					_drawrect.bottom-=3;
					_drawrect.left+=3;
					_drawrect.right-=3;
					
				}
				
				c.drawBitmap(mainGame.ActorTextures[mainGame.PlayerImageIndex],_srcrect,_drawrect,_p);
				
				// The held item is drawn unless it is the raft already shown underneath.
				if(SelectedItem != null && !(SelectedItem.itemType == BLOCK_TYPE.RAFT && usingRaft))
				{
					
					byte it = SelectedItem.itemType;
					_m.reset();
					
					// Placeable blocks are drawn at half scale and other items at 0.65.
					if(FBMap.Placeable(it))
						_m.postScale(0.5f,0.5f);
					else
						_m.postScale(0.65f,0.65f);
					
					// draw the currently equipped item
					switch(WalkDir)
					{
						// Facing direction 1 mirrors the item horizontally and moves it to the
						// other side of the sprite.
						case(1):
							_m.postScale(-1,1);
							_m.postTranslate(_drawrect.left + (float)(SizeX * 1.4), _drawrect.top + SizeY/2);
							
							break;
						default:
							_m.postTranslate(_drawrect.left - SizeX/3, _drawrect.top + SizeY/2);
							break;
							
					}
					
					c.drawBitmap( mainGame.TileTextures[it], _m, _p );
				}
			}
			else
			{
				c.drawBitmap(mainGame.ActorTextures[this.ImageType],_srcrect,_drawrect,_p);
				// Rings the player's current target, orange for monsters and green for NPCs. The
				// colour and FILL style are restored afterwards because Attack draws with the same
				// paint.
				if(this == mainGame.Player.Target)
				{
					if(this.Type < ENEMY_TYPE.NPC1)
					{
						attackLine.setStyle(Paint.Style.STROKE);
						c.drawCircle(DrawY,DrawX,this.SizeX/2+3,attackLine);
						attackLine.setStyle(Paint.Style.FILL);
					}
					else
					{
						attackLine.setStyle(Paint.Style.STROKE);
						attackLine.setARGB(255,32,255,32);
						c.drawCircle(DrawY,DrawX,this.SizeX/2+3,attackLine);
						attackLine.setARGB(164, 255, 92, 32);
						attackLine.setStyle(Paint.Style.FILL);
					}
				}
			}

		
		}
		
		
	}
	
	
	/**
	 * A pending knockback replaces the velocity for one frame: MaxSpeed along knockAngle.
	 * Otherwise a living actor accelerates toward its goal and stops once within 4 pixels.
	 */
	public void MoveToTarget(int myblockx, int myblocky)
	{
		if(XTarget!=-1)
		{

			if(knockAngle>-360)
			{
				XSpeed = Helpers.moveToValueX(knockAngle) * MaxSpeed;
				YSpeed = Helpers.moveToValueY(knockAngle) * MaxSpeed;
				knockAngle = -361;
			}
			else if(Health > 0)
			{
			 
				if(Helpers.Distance(X,Y	,XTarget,YTarget) > 4)
				{
					
					float Rotation = Helpers.GetAngle(X,Y,XTarget,YTarget);
					
					// set walk images based on movement direction
					
					switch((int)((45 + Rotation )/90))
					{
						case(0):
							WalkDir = 2;
							break;
						case(1):
							WalkDir = 1;
							break;
						case(2):
							WalkDir = 0;
							break;
						case(3):
							WalkDir = 3;
							break;
						default:
							WalkDir = 2;
							break;
					}
					
					// The walk animation advances only while the actor is actually moving faster
					// than 0.1.
					if(Math.abs(XSpeed)>0.1 || Math.abs(YSpeed)>0.1)
					{
						CurrentFrame += 1;
						if(CurrentFrame > 2) CurrentFrame = 0;
					}
					
					// Adds 4 per frame along the heading; Update then applies friction and the
					// MaxSpeed clamp, so from rest this becomes 2.8.
					XSpeed += Helpers.moveToValueX(Rotation) * 4;
					YSpeed += Helpers.moveToValueY(Rotation) * 4;
					
					// make slower in water (if not using raft)
					if(mainGame.loadedMap.Block[myblockx][myblocky] == BLOCK_TYPE.WATER
						|| mainGame.loadedMap.Block[myblockx][myblocky] == BLOCK_TYPE.LAVA
						|| mainGame.loadedMap.Block[myblockx][myblocky] == BLOCK_TYPE.WATER2
						|| mainGame.loadedMap.Block[myblockx][myblocky] == BLOCK_TYPE.LAVA2)
					{
						// Liquid without a held raft divides the speed by 1.75, so 4 drops to
						// about 2.29.
						if(SelectedItem==null || SelectedItem.itemType != BLOCK_TYPE.RAFT)
						{
							// Applied after this frame's acceleration of 4, so swimming without
							// a raft is slower.
							XSpeed/=1.75;
							YSpeed/=1.75;
						}
					}
				}
				else
				{
					// Snapping the goal to the current position keeps the actor at rest until a
					// new goal is set.
					XSpeed = 0;
					YSpeed = 0;
					XTarget = X;
					YTarget = Y;
				}
			}
		
		}
	}
	
	
	/**
	 * Tests every block cell covered by the actor's box at the candidate position (the parameters
	 * hide the fields). Returns true if any of those cells is solid.
	 */
	public boolean checkCollision(float X, float Y)
	{
		int sx = (int)((X - SizeX/2) / FBMap.BLOCK_SIZE);
		int sy = (int)((Y - SizeY/2) / FBMap.BLOCK_SIZE);
		int ex = (int)((X + SizeX/2) / FBMap.BLOCK_SIZE);
		int ey = (int)((Y + SizeY/2) / FBMap.BLOCK_SIZE);
		
		for(int xx = sx; xx <= ex; xx++)
			for(int yy = sy; yy <= ey; yy++)
				if(mainGame.loadedMap.CheckSolid(xx, yy,true))
					return true;
		return false;
	}
	
	/**
	 * Runs only for living non-player actors. Without a target, the actor wanders: a 1-in-40
	 * chance of a new random goal, and a 1-in-20 chance to lock onto the player if visible. With a
	 * target, it picks a new goal near the target 1 time in 55, and has a 1-in-30 chance to drop
	 * it when line of sight is lost.
	 */
	private void ProcessAI()
	{
		if(Health > 0)
		{
			if(Target==null)
			{
				if(mainGame.rand.nextInt(40)==0)
				{
					// set random target
					
					XTarget = mainGame.rand.nextInt(FBMap.MAP_SIZE) * FBMap.BLOCK_SIZE;
					YTarget = mainGame.rand.nextInt(FBMap.MAP_SIZE) * FBMap.BLOCK_SIZE;
				}
				
				if(mainGame.rand.nextInt(20)==0)
				{	
					// check for line of sight against player to set target
					if(mainGame.loadedMap.GetLOS(X, Y, mainGame.Player.X, mainGame.Player.Y,true) == 0)
					{
						Target = mainGame.Player;
					}
				}
			
			}
			else
			{
				
				if(mainGame.rand.nextInt(55)==0)
				{
					// set target to somewhere near the player
					
					XTarget = Target.X + mainGame.rand.nextInt(FBMap.BLOCK_SIZE*6) - FBMap.BLOCK_SIZE*3;
					YTarget = Target.Y + mainGame.rand.nextInt(FBMap.BLOCK_SIZE*6) - FBMap.BLOCK_SIZE*3;
					
					if(mainGame.Sound_Enemy_Timer==0)
					{
							// check player distance to enemy when setting new target
							float vol = 1 - Helpers.Distance(
									mainGame.Player.X,
									mainGame.Player.Y, 
									X, 
									Y) / (FBMap.BLOCK_SIZE*15);
							
							
							if(vol>0)
							{
								// only do a sound effect if within a certain distance
								mainGame.Sound_Enemy_Timer = MainActivity.ENEMY_SOUND_DELAY;
								
								switch(Type)
								{
									case(ENEMY_TYPE.DETONATE_ZOMBIE):
										mainGame.Sound_Enemy = SoundManager.playSound(SoundManager.SOUNDS.GODDESSPOWER, vol, 1.0f, 0);
										break;
									case(ENEMY_TYPE.INVIS_ZOMBIE):	
										mainGame.Sound_Enemy = SoundManager.playSound(SoundManager.SOUNDS.GHOST, vol, 1.0f, 0);
										break;
									case(ENEMY_TYPE.FAST_ZOMBIE):
										mainGame.Sound_Enemy = SoundManager.playSound(SoundManager.SOUNDS.GROANER, vol, 1.0f, 0);
										break;
									case(ENEMY_TYPE.POISON_ZOMBIE):
										mainGame.Sound_Enemy = SoundManager.playSound(SoundManager.SOUNDS.CROCBEAST, vol, 1.0f, 0);
										break;
									case(ENEMY_TYPE.ZOMBIE):
										mainGame.Sound_Enemy = SoundManager.playSound(SoundManager.SOUNDS.GODDESSEVIL, vol, 1.0f, 0);
										break;
								}
							
							}
								
					}
					
				}
				
				// drop the target when line of sight is lost
				if(mainGame.rand.nextInt(30)==0
						&& mainGame.loadedMap.GetLOS(X, Y, Target.X, Target.Y,true) == 1)
				{
					Target = null;
				}
			}
			
			// Goals are clamped to the map's pixel bounds.
			if(XTarget<0) XTarget = 0;
			if(YTarget<0) YTarget = 0;
			if(XTarget>FBMap.BLOCK_SIZE*FBMap.MAP_SIZE) XTarget = FBMap.BLOCK_SIZE*FBMap.MAP_SIZE;
			if(YTarget>FBMap.BLOCK_SIZE*FBMap.MAP_SIZE) YTarget = FBMap.BLOCK_SIZE*FBMap.MAP_SIZE;
			
			if(this.Type >= ENEMY_TYPE.NPC1)
			{
				// do not allow NPCs to target any objects, only to move around slowly
				this.Target = null;
			
				// fade out NPCs at night
				if(mainGame.isNight)
				{
					// At night, NPCs fade by 10 per frame and are queued for removal once the fade
					// reaches -255.
					VisAlphaOffset-=10;
					if(VisAlphaOffset<=-255)
					{
						// if completely faded, they are wisked away to elsewhere
						mainGame.ActorsToRemove.add(this);
					}
				}
			}
			else
			{
				// monsters are hurt while out in direct sunlight
				if(mainGame.loadedMap.MyZ==0 && mainGame.loadedMap.SunLight > 96)
				{
					if(mainGame.rand.nextInt(8)==0)
						Health--;
				}
			}
		}
		
	}
	/**
	 * Block coordinates are taken before moving, so the trap, lava and liquid checks use the cell
	 * the actor started the frame in.
	 */
	public void Update()
	{
		int myblockx = (int)(X / FBMap.BLOCK_SIZE);
		int myblocky = (int)(Y / FBMap.BLOCK_SIZE);
		
		if(this != mainGame.Player)
		{
			ProcessAI();

			// Hidden actors fade by 25 per frame, down to about -255.
			if(mainGame.loadedMap.GetLOS(X, Y,mainGame.Player.X, mainGame.Player.Y, false) == 1)
			{
				// fade out while not in view of the player
				if(VisAlphaOffset > -255)
				{
					VisAlphaOffset-=25;
				}
			}
			else if(Type < ENEMY_TYPE.NPC1 || !mainGame.isNight) 
			{
				// if this is not an NPC or it is daytime, make sure monster alpha is normal
				VisAlphaOffset = 0;
			}
			// A spike trap holds the actor in place and costs 3 health per frame. A kill there
			// turns the block into stone floor one time in three.
			if(mainGame.loadedMap.Block[myblockx][myblocky] == BLOCK_TYPE.TRAP && Health > 0)
			{
				// A spike trap holds the actor in place and costs 3 health per frame; a kill there
				// turns the block into stone floor one time in three.
				XSpeed = 0;
				YSpeed = 0;
				Health-=3;
				if(Health <= 0)
				{
					Helpers.ProcessItemDrop(Type);
					if(mainGame.rand.nextInt(3)==0)
						mainGame.loadedMap.Block[myblockx][myblocky] = BLOCK_TYPE.STONE_FLOOR;
				}
			}

		}
		
		if(attackRate>0) attackRate--;
		
		// take damage while standing on these blocks
		if(mainGame.loadedMap.Block[myblockx][myblocky] == BLOCK_TYPE.LAVA
			|| mainGame.loadedMap.Block[myblockx][myblocky] == BLOCK_TYPE.LAVA2)
		{
			Health-=1;
		}
		
		MoveToTarget(myblockx, myblocky);
		
		// Friction is applied after MoveToTarget's acceleration, and the clamp after friction.
		XSpeed*=FBActor.GROUND_FRICTION;
		YSpeed*=FBActor.GROUND_FRICTION;
		if(XSpeed > MaxSpeed) XSpeed = MaxSpeed;
		if(XSpeed < -MaxSpeed) XSpeed = -MaxSpeed;
		if(YSpeed > MaxSpeed) YSpeed = MaxSpeed;
		if(YSpeed < -MaxSpeed) YSpeed = -MaxSpeed;
		
		if(mainGame.loadedMap != null)
		{
			// Each axis is tested separately, so the actor can slide along a wall. The combined
			// test then stops diagonal moves into corners.
			if(checkCollision(X + XSpeed, Y))
				XSpeed = 0;
			if(checkCollision(X, Y + YSpeed))
				YSpeed = 0;
			if(checkCollision(X + XSpeed, Y + YSpeed))
			{
				XSpeed = 0;
				YSpeed = 0;
			}
			
		}
		
		X+=XSpeed;
		
		Y+=YSpeed;
		
		if(Health <= 0)
		{
			// The death sound plays only on the first dead frame, while the counter is still 0.
			// After 26 frames the counter reaches -260, is clamped to -255, and the actor is
			// queued for removal.
			if(_deathcounter==0) SoundManager.playSound(SoundManager.SOUNDS.DEATH,0.8f,1.0f,0);
			_deathcounter-=10;
			if(_deathcounter < -255)
			{
				_deathcounter = -255;
				mainGame.ActorsToRemove.add(this);
			}
		}
		
		// Poison costs one health point with a 1-in-6 chance each frame; over 180 frames that is
		// about 30 health.
		if(PoisonCounter>0)
		{
			// randomly remove health and reduce poison counter
			if(mainGame.rand.nextInt(6)==0)
				Health--;
			PoisonCounter--;
		}
			
	}
}

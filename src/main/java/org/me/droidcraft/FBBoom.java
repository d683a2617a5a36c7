/*
 * Plain data holder for one explosion: its position, radius, damage and a player-placed flag.
 */
package org.me.droidcraft;

public class FBBoom {
	int x;
	int y;
	int size; //boom radius
	int damage;
	
	boolean playerplaced;
	
	public FBBoom(int xx, int yy, int sze, int dam, boolean playerp){
		x=xx;
		y=yy;
		size=sze;
		damage=dam;
		playerplaced=playerp;
	}
}

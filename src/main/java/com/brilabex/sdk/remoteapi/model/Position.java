/*
 * Holds an integer x/y pair and flattens it for Bundle transport; toIntArray puts x first, so (5,
 * 7) becomes {5, 7}.
 */
package com.brilabex.sdk.remoteapi.model;

public class Position {

    private int x;
    private int y;

	public Position() {
		x = 0;
		y = 0;
	}
    
    public Position(int x, int y) {
        this.x = x;
        this.y = y;
    }
    
    public int[] toIntArray() {
    	   return new int[] {x,y};
    }

	@Override
	public String toString() {
		return "Position [X=" + x + ", Y=" + y + "]";
	}
      
}

/*
 * Axis-aligned rectangle kept as four public float edges that callers may read and write directly,
 * with height() positive only when top lies above bottom. The methods shift, recenter, scale and
 * query these edges in place, and moveToByCenter() builds on the center getters and move().
 */
package com.eltera.ice.playback360.process;

public class GRect {


    public float left;
    public float right;
    public float bottom;
    public float top;



    public GRect() {

    }

    public GRect(float left, float right, float bottom, float top) {
        set(left, right, bottom, top);
    }


    public void set(float left, float right, float bottom, float top) {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
        this.top = top;
    }



    /**
     * Adds the same offset to both edges of each axis, so width and height stay unchanged.
     */
    public void move(float x, float y) {
            this.left += x;
            this.right += x;
            this.bottom += y;
            this.top += y;
    }


    /**
     * Moves by the gap between the target and the current center, e.g. (0,4,0,2) has center (2,1),
     * and moveToByCenter(10,10) moves by (8,9) to give (8,12,9,11).
     */
    public void moveToByCenter(float x, float y) {
        float centerX = getCenterX();
        float centerY = getCenterY();

        float dx = x - centerX;
        float dy = y - centerY;

        move(dx, dy);
    }

    /**
     * Scales about the origin, not about the center, e.g. left 2 and right 4 scaled by 2 become 4
     * and 8, so the center moves from 3 to 6.
     */
    public void scale(float s) {
        this.left *= s;
        this.right *= s;
        this.bottom *= s;
        this.top *= s;
    }


    /**
     * Reads x from p[0] and y from p[1], so p needs at least two entries; points on an edge count
     * as inside.
     */
    public boolean containsPoint(float[] p){
        return (
                p[0] >= this.left
                        && p[0] <= this.right
                        && p[1] >= this.bottom
                        && p[1] <= this.top
        );
    }


    public float width() {
        return this.right  - this.left;
    }

    public float height() {
        return this.top - this.bottom;
    }


    public float getCenterX(){
        return (left + right)/2;
    }
    public float getCenterY(){
        return (bottom + top)/2;
    }



    @Override
    public String toString() {
        return "lrbt("+ left + ", "+right+", "+bottom+", "+top+")" + " w:"+ width() + ", h:" +height();
    }
}

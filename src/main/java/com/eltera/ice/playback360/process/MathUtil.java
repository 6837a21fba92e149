/*
 * Static float helpers for the length and unit direction of 3D vectors, and for clamping a value
 * between two bounds given in either order.
 */
package com.eltera.ice.playback360.process;

public class MathUtil {

    public static float[] normalizeVector(float[] vec) {

        return normalizeVector(vec[0], vec[1], vec[2]);
    }


    /**
     * Divides each component by the length, so a zero vector gives 0/0, which is NaN in every
     * component.
     */
    public static float[] normalizeVector(float vecX, float vecY, float vecZ) {
        float mod = moduleVector(vecX, vecY, vecZ);
        vecX = vecX / mod;
        vecY = vecY / mod;
        vecZ = vecZ / mod;
        return new float[]{vecX, vecY, vecZ};
    }

    public static float moduleVector(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }



    /**
     * Clamps whichever bound is lower, e.g. (15, 0, 10) gives max(0, min(15, 10)) = 10 and (5, 10,
     * 0) gives max(0, min(5, 10)) = 5; when a equals b, neither branch runs and that bound is
     * returned.
     */
    public static float keepNumberInside(float input, float a, float b) {
        if( a < b){
            a = Math.max(a, Math.min(input, b));
        }
        else if( a > b){
            a = Math.max(b, Math.min(input, a));
        }

        return a;
    }


    /**
     * Same clamping as the float version, for ints.
     */
    public static int keepNumberInside(int input, int a, int b) {
        if( a < b){
            a = Math.max(a, Math.min(input, b));
        }
        else if( a > b){
            a = Math.max(b, Math.min(input, a));
        }

        return a;
    }

}

package unnamed;

/**
 * A point in 16.16 fixed point. GameScreen.computePositions reads vx as the distance down the
 * lane and vy as the place across it.
 */
public final class Vec3 {
    public int vx;
    public int vy;
    public int vz;
}

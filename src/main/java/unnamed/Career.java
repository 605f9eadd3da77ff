package unnamed;

import java.util.Random;

/**
 * The throw simulation. prepare rolls the ball down the lane in 20 ms steps and records, for each
 * step, the 16.16 positions of the ball (set 0) and the ten pins (sets 1..10) into track, the
 * trajectory that GameScreen plays back. Distances are metres: x runs from the foul line (0) down
 * the lane (negative), y across it from 0 to 1.054 with a gutter of 0.226 on either side.
 */
public final class Career {
    public static final double LANE = 1.054;
    public static final double GUTTER = 0.226;
    public static final double HEAD_PIN = -18.29;
    public static final double PIT = -19.6;
    public static final double BALL_RADIUS = 0.109;
    public static final double PIN_RADIUS = 0.065;
    public static final double STEP = 0.02;
    /**
     * Pin spots: metres behind the head pin and across from the lane's centre.
     */
    public static final double[] PIN_X = {0, 0.264, 0.264, 0.528, 0.528, 0.528, 0.792, 0.792, 0.792, 0.792};
    public static final double[] PIN_Y = {0, -0.1524, 0.1524, -0.3048, 0, 0.3048, -0.4572, -0.1524, 0.1524, 0.4572};

    public boolean running;
    public Unit track;
    /**
     * Bit i is set while pin i + 1 is down: before the ball the pins configure was given, after it
     * those and every pin the ball or another pin moved.
     */
    public int completed;

    public Career() {
        track = new Unit(11);
    }

    /**
     * The pins set in down are already down: they stay off the deck during the next throw.
     */
    public final void configure(int aim, int down) {
        completed = down & 1023;
    }

    /**
     * aim 0..255 is the starting point across the lane, spin -128..127 the hook, speed 0..255
     * the ball speed and skill 0..3 narrows the random error of a release.
     */
    public final void prepare(int aim, int spin, int speed, byte skill) {
        double[] px = new double[10];
        double[] py = new double[10];
        double[] vx = new double[10];
        double[] vy = new double[10];
        for (int i = 0; i < 10; i++) {
            px[i] = HEAD_PIN - PIN_X[i];
            py[i] = LANE / 2 + PIN_Y[i];
        }
        // The same inputs always give the same throw: the release error is drawn from them.
        Random random = new Random(aim * 65599L + spin * 257L + speed * 31L + skill);
        double error = (random.nextDouble() - 0.5) * 0.04 * (4 - skill);
        double bx = 0;
        double by = LANE * aim / 255 + error;
        double bvx = -(5 + 4.0 * speed / 255);
        double bvy = 0;
        double hook = spin / 127.0 * 0.35;
        boolean gutter = false;
        int steps = 0;
        int[] path = new int[11 * 2 * 400];
        while (steps < 400) {
            record(path, steps, bx, by, px, py);
            steps++;
            if (bx <= PIT && speedOf(vx, vy) < 0.05) {
                break;
            }
            if (bx > PIT) {
                // past two thirds of the lane the dry boards let the ball hook
                if (!gutter && bx < -12) {
                    bvy += hook * STEP;
                }
                bx += bvx * STEP;
                by += bvy * STEP;
                if (!gutter && (by < 0 || by > LANE)) {
                    // the ball drops into the gutter and runs past the pins
                    gutter = true;
                    by = by < 0 ? -GUTTER / 2 : LANE + GUTTER / 2;
                    bvy = 0;
                }
                if (bx < PIT) {
                    bx = PIT;
                }
            }
            for (int i = 0; i < 10; i++) {
                if (Unit.isBitSet((short) completed, i) && vx[i] == 0 && vy[i] == 0) {
                    continue;
                }
                if (!gutter && bx > PIT && hit(bx - px[i], by - py[i], BALL_RADIUS + PIN_RADIUS)) {
                    // the pin flies off along the line of centres; the ball loses a little speed
                    push(i, px, py, vx, vy, bx, by, -bvx * 1.2, bvy);
                    bvx *= 0.93;
                    bvy += (by - py[i]) * 0.6;
                }
                if (vx[i] != 0 || vy[i] != 0) {
                    for (int j = 0; j < 10; j++) {
                        if (j != i && !Unit.isBitSet((short) completed, j) && hit(px[i] - px[j], py[i] - py[j], 2 * PIN_RADIUS)) {
                            push(j, px, py, vx, vy, px[i], py[i], Math.sqrt(vx[i] * vx[i] + vy[i] * vy[i]) * 0.9, 0);
                        }
                    }
                    px[i] += vx[i] * STEP;
                    py[i] += vy[i] * STEP;
                    // pins slide to a stop, and never leave the pit or the lane's sides
                    vx[i] *= 0.97;
                    vy[i] *= 0.97;
                    if (Math.abs(vx[i]) + Math.abs(vy[i]) < 0.05 || px[i] < PIT) {
                        vx[i] = 0;
                        vy[i] = 0;
                    }
                    px[i] = Math.max(px[i], PIT);
                    py[i] = Math.min(Math.max(py[i], -GUTTER), LANE + GUTTER);
                }
            }
        }
        track.tables = path;
        track.limit = steps - 1;
        track.current = 0;
        running = true;
    }

    private static boolean hit(double dx, double dy, double reach) {
        return dx * dx + dy * dy < reach * reach;
    }

    private static double speedOf(double[] vx, double[] vy) {
        double sum = 0;
        for (int i = 0; i < 10; i++) {
            sum += Math.abs(vx[i]) + Math.abs(vy[i]);
        }
        return sum;
    }

    /**
     * Knocks pin i down: it moves away from (fromX, fromY) with the given forward speed, plus
     * the sideways speed given.
     */
    private void push(int i, double[] px, double[] py, double[] vx, double[] vy, double fromX, double fromY,
            double speed, double side) {
        double dx = px[i] - fromX;
        double dy = py[i] - fromY;
        double length = Math.sqrt(dx * dx + dy * dy);
        if (length == 0) {
            length = 1;
            dx = -1;
        }
        vx[i] = dx / length * speed;
        vy[i] = dy / length * speed + side * 0.3;
        completed |= 1 << i;
    }

    private static void record(int[] path, int step, double bx, double by, double[] px, double[] py) {
        int at = step * 22;
        path[at] = (int) (bx * 65536);
        path[at + 1] = (int) (by * 65536);
        for (int i = 0; i < 10; i++) {
            path[at + 2 + 2 * i] = (int) (px[i] * 65536);
            path[at + 3 + 2 * i] = (int) (py[i] * 65536);
        }
    }

    public final short getCompletedMask() {
        return (short) completed;
    }
}

/*
 * Tests the throw simulation (Career) and the scorecard (RaceStats) by calling them directly, with
 * no running game. roll configures and then prepares a Career, and pins counts the pins its
 * completed mask shows down. card feeds a list of ball counts into a fresh RaceStats, picking the
 * placing call from the frame and the ball within it. The remaining tests check split detection,
 * the running-total limit and how a TransformNode blends between keyframes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules a ball rests on: the throw simulation and the scorecard.
 */
public class RulesTest {
    /**
     * Counts the set bits among the low ten of the completed mask, one per pin down, so a mask of
     * 1023 gives 10.
     */
    static int pins(Career career) {
        int down = 0;
        for (int i = 0; i < 10; i++) {
            if (Unit.isBitSet(career.getCompletedMask(), i)) {
                down++;
            }
        }
        return down;
    }

    /**
     * configure comes first, with down as the mask of pins already down (1023 is all ten), and
     * then prepare runs the throw.
     */
    static Career roll(int aim, int spin, int speed, int down) {
        Career career = new Career();
        career.configure(aim, down);
        career.prepare(aim, spin, speed, (byte) 3);
        return career;
    }

    @Test
    public void aCentredThrowBeatsAGutterBallAndRepeatsItself() {
        Career centred = roll(150, -40, 220, 0);
        Career gutter = roll(0, 0, 200, 0);
        assertEquals(0, pins(gutter));
        assertTrue(pins(centred) >= 5);
        // The same inputs give the same mask, so the simulation is repeatable.
        assertEquals(centred.getCompletedMask(), roll(150, -40, 220, 0).getCompletedMask());
        // pins already down stay down and are not knocked again
        assertEquals(1023, roll(150, -40, 220, 1023).getCompletedMask());
    }

    @Test
    public void theRecordedPathStartsAtTheFoulLineAndEndsWithThePinsWhereTheyLie() {
        Career career = roll(150, -40, 220, 0);
        Unit track = career.track;
        Vec3 start = new Vec3();
        Vec3 end = new Vec3();
        track.getWaypoints((byte) 0, 0, start, end);
        assertEquals(0, end.vx);
        // a standing pin is on its spot at the end; the ball is past the pins
        for (int i = 0; i < 10; i++) {
            track.current = 0;
            track.getWaypoints((byte) (i + 1), track.limit, start, end);
            if (!Unit.isBitSet(career.getCompletedMask(), i)) {
                assertEquals(start.vx, end.vx);
                assertEquals(start.vy, end.vy);
            }
        }
        track.current = 0;
        track.getWaypoints((byte) 0, track.limit, start, end);
        // The head pin's position is multiplied by 65536 so it is on the same scale as vx.
        assertTrue(end.vx < (int) (Career.HEAD_PIN * 65536));
        assertEquals(track.limit, track.levelAt(Integer.MAX_VALUE));
        // the playback panel (GameScreen mode 0) moves the view from 1000 to 1938 ms: it reaches the end
        assertEquals(track.limit, track.levelAt(1938 - 1000 - 40));
    }

    /**
     * cursorY is the frame and cursorIndex is the ball within it. A first ball goes through
     * placeValue, the tenth frame's third ball (frame 9, index 2) through placeSimple, and every
     * other ball through placeWithCarry with a standing mask of 0.
     */
    static RaceStats card(int[] balls) {
        RaceStats card = new RaceStats(0);
        for (int i = 0; i < balls.length; i++) {
            int frame = card.cursorY;
            if (card.cursorIndex == 0) {
                card.placeValue(balls[i], false, false);
            } else if (frame == 9 && card.cursorIndex == 2) {
                card.placeSimple((short) 0, balls[i], false);
            } else {
                card.placeWithCarry((short) 0, balls[i], false, false);
            }
        }
        return card;
    }

    @Test
    public void strikesAndSparesCarryTheirBonusesToTheTenthFrame() {
        // Twelve strikes give the perfect 300 in the running total, cursorX.
        assertEquals(300, card(new int[] {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10}).cursorX);
        // Ten frames of 9 and 1, each followed by a bonus ball of 9, score 19 each, for 190 in
        // all.
        RaceStats spares = card(new int[] {9, 1, 9, 1, 9, 1, 9, 1, 9, 1, 9, 1, 9, 1, 9, 1, 9, 1, 9, 1, 9});
        assertEquals(190, spares.cursorX);
        assertTrue(spares.pending);
        // an open tenth frame ends after two balls
        RaceStats open = card(new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 4});
        // Eighteen gutter balls, then 3 and 4 in the tenth frame, total 7.
        assertEquals(7, open.cursorX);
        assertTrue(open.pending);
    }

    @Test
    public void announcementsFollowTheBall() {
        RaceStats card = new RaceStats(0);
        card.placeValue(10, false, false);
        assertEquals(3, card.activeSprite);
        card.placeValue(10, false, false);
        card.placeValue(10, false, false);
        assertEquals(4, card.activeSprite);
        card.placeValue(8, false, true);
        assertEquals(11, card.activeSprite);
        assertTrue(card.isFlagged(3, 0));
        // converting the 7-10 split left by 447
        card.placeWithCarry((short) 447, 2, false, false);
        assertEquals(9, card.activeSprite);
        card.placeValue(0, false, false);
        assertEquals(10, card.activeSprite);
        card.placeWithCarry((short) 0, 0, true, false);
        assertEquals(1, card.activeSprite);
        assertEquals(12, card.getCell(4, 1));
    }

    @Test
    public void splitsAreTwoStandingGroupsWithTheHeadPinDown() {
        // 447 leaves bits 6 and 9 clear (pins 7 and 10 standing), and 703 leaves bits 6 and 8
        // clear. In 1022 only bit 0, the head pin, is clear, and 1 has only the head pin down.
        assertTrue(Unit.isSplit((short) 447));
        assertTrue(Unit.isSplit((short) 703));
        assertFalse(Unit.isSplit((short) 1022));
        assertFalse(Unit.isSplit((short) 1));
    }

    @Test
    public void theRunningTotalStopsAt99999() {
        RaceStats card = new RaceStats(0);
        // A frame of 9 and 0 added to 99990 lands exactly on 99999.
        card.cursorX = 99990;
        card.placeValue(9, false, false);
        card.placeWithCarry((short) 0, 0, false, false);
        assertEquals(99999, card.cursorX);
    }

    @Test
    public void aTrackBlendsBetweenItsKeysHoldsTheLastAndLoops() {
        short[] keys = Unit.newShortArray((short) 2, (byte) 2, (byte) 0, (byte) 0);
        keys[4] = 1;
        // Key 0 is at time 0 with point (0,0), and key 1 is at time 100 with point (10,20).
        Unit.applyOffsets(0, (short) 0, new int[] {0, 0}, keys);
        Unit.applyOffsets(1, (short) 100, new int[] {10, 20}, keys);
        TransformNode track = new TransformNode(0);
        track.keyframes = keys;
        track.attachTo(new Slot(3), 1);
        // the point is read in whole pixels (getCurrentPoint)
        track.update(50, 0);
        assertEquals(5, track.getCurrentPoint()[0]);
        assertEquals(10, track.getCurrentPoint()[1]);
        track.update(150, 0);
        assertEquals(10, track.getCurrentPoint()[0]);
        // Once keys[5] is 200, time 250 reads as 50 did, halfway again, giving 5.
        keys[5] = 200;
        track.update(250, 0);
        assertEquals(5, track.getCurrentPoint()[0]);
    }
}

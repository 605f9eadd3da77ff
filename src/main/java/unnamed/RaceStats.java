/*
 * A RaceStats is either a match or one player's scorecard. As a match it holds the players, the
 * player count in cursorX, the games in cursorY and the active player's index in activeSprite. As
 * a card it holds 13 frames of 3 cells, the running total in cursorX, the current frame in
 * cursorY, the ball within it in cursorIndex, the next frame to score in cellIndex, and the code
 * of the event to announce in activeSprite. placeValue takes a frame's first ball, placeWithCarry
 * its second and placeSimple the tenth frame's third. Each writes a cell code (10 strike, 11
 * spare, 12 foul, -1 no ball yet), moves the cursor and calls settleTail. settleTail adds every
 * frame whose bonus balls are known.
 */
package unnamed;

public final class RaceStats
{
    public byte mode;
    public boolean lastPlayerFlag;
    public boolean pending;
    /**
     * Frame i's balls sit at i*3 and i*3+1, and its running total at indexOf(i); cells 30 to 38
     * hold the tenth frame's extra balls and, on a mode 0 card, the split mask in cells[31].
     */
    public int[] cells;
    public int activeSprite;
    /**
     * Strikes in a row; any other first or tenth-frame ball except a foul on a non-strike resets
     * it to 0.
     */
    public int strikes;
    public int cursorX;
    public int cursorY;
    public int prevCursorY;
    public int cursorIndex;
    public int prevCursorX;
    public int cellIndex;
    public short align;
    public Unit[] players;
    // match: games finished so far (the game flow counts them); its cursorY is the games of the match
    public int raceCount;
    // round: stars earned, the targetFor(9, s) its running score has reached (0..3); 0 on a match
    public int stage;
    // round: which of the two spare texts a duel shows (0 or 1); each spare flips it
    public int variant;

    // a match's mode is 3 + profile.lastLevel in a quick game (3 practice, 4 tournament, 5 duel),
    // anything else for the career; a round's mode is 0..2
    public final boolean isPractice() { return mode == 3; }
    public final boolean isTournament() { return mode == 4; }
    public final boolean isDuel() { return mode == 5; }
    /**
     * On a match: true once raceCount finished games reach the cursorY games played.
     */
    public final boolean isDone() { return raceCount >= cursorY; }
    public final boolean isMuted() { return Unit.root.game.profile.soundOn == 0; }
    // the next career level opens once the player has earned a star
    public final boolean isUnlocked() { return players[0].raceStats.stage > 0; }

    // the score a round needs by the end of frame level (0..9) for star stage: 50, 100, 150 in ten frames
    public final int targetFor(int level, int stage) {
        return (level + 1) * stage * 5;
    }

    /**
     * On a match: the player with the highest running total; on a tie the earlier player stays the
     * leader.
     */
    public final Unit getLeader() {
        Unit leader = players[0];
        for (int i = 1; i < cursorX; i++) {
            if (players[i].raceStats.cursorX > leader.raceStats.cursorX)
                leader = players[i];
        }
        return leader;
    }


    /**
     * Both slots are always built, even for one player, since readSnapshot, writeSnapshot and
     * releasePlayers walk two; cursorX says how many play.
     */
    private void initEntries(int games, int players, int[] rows, int[] cols, int[] bytes) {
        this.players = new Unit[2];
        this.pending = true;
        cursorY = games;
        this.cursorX = players;
        releasePlayers();
        int offset = Unit.root.game.profile.titleList;
        int flag = 0;
        if (offset == 0)
            flag = 2;
        if (rows != null) {
            offset = rows[0];
            flag = rows[1];
        }
        int cflag = 0;
        if (!Unit.root.game.profile.zoom) {
            cflag = 1;
        }
        if (bytes != null) {
            cflag = bytes[0];
        }
        this.players[0] = new Unit(0, 0, offset, cflag, cursorY, 16);
        // 18 is the player type RaceScene.nextBall throws for at once, without input.
        this.players[1] = new Unit(1, flag, 0, cursorY, 18);
    }

    /**
     * Closes the frame and tries to score it at once; settleTail leaves it unscored if it still
     * waits for bonus balls.
     */
    private void advanceCursor() {
        prevCursorY = cursorY;
        cursorY++;
        prevCursorX = cursorIndex;
        cursorIndex = 0;
        settleTail();
    }

    public RaceStats(int games, int players, int[] rows, int[] cols, int[] arr, int mode) {
        this.mode = (byte) mode;
        initEntries(games, players, rows, cols, arr);
    }

    /**
     * -1 marks a ball not yet thrown: cellValue passes it through and settleTail waits on it.
     */
    private void resetCells() {
        cells = new int[39];
        activeSprite = 0;
        for (int index = 0; index < 39; index++) {
            cells[index] = -1;
        }
    }

    public RaceStats(int mode) {
        this.mode = (byte) mode;
        switch (mode) {
        default:
            initEntries(1, 1, null, null, null);
            this.align = 0;
            break;
        case 0:
            resetCells();
            // The split mask must start at 0: -1 would set every bit, and isFlagged would report a
            // split on every ball.
            cells[31] = 0;
            break;
        case 1:
        case 2:
            resetCells();
            break;
        }
    }
    
	public final void readBoard(Unit img) {
		for (int i = 0; i < 13; i++) {
			// Frame 10's first cell is an int because on a mode 0 card it holds the tenth frame's
			// total (indexOf(9) is 30), which can exceed a byte.
			cells[i * 3 + 0] = 10 == i ? img.readInt() : img.readByte();
			cells[i * 3 + 1] = img.readInt(); // an int: cells[31] is the split mask of all balls
			cells[i * 3 + 2] = img.readInt();
		}
		// The total is an int because it runs to 99999; writeBoard must keep this same order and
		// width.
		cursorX = img.readInt();
		cursorY = img.readShort();
		prevCursorY = img.readShort();
		cursorIndex = img.readByte();
		prevCursorX = img.readByte();
		cellIndex = img.readShort();
		pending = img.readByte() != 0;
		strikes = img.readByte();
		stage = img.readByte();
	}

	public final void writeBoard(Unit img) {
		for (int i = 0; i < 13; i++) {
			if (10 == i)
				img.writeInt(cells[(i * 3 + 0)]);
			else
				img.writeByte((byte) cells[(i * 3 + 0)]);
			img.writeInt(cells[(i * 3 + 1)]);
			img.writeInt(cells[(i * 3 + 2)]);
		}
		img.writeInt(cursorX);
		img.writeShort((short) cursorY);
		img.writeShort((short) prevCursorY);
		img.writeByte((byte) cursorIndex);
		img.writeByte((byte) prevCursorX);
		img.writeShort((short) cellIndex);
		img.writeByte((byte) (pending ? 1 : 0));
		img.writeByte((byte) strikes);
		img.writeByte((byte) stage);
	}

        /**
         * Reads what writeSnapshot writes after its two leading bytes; the cursorY already set is
         * handed to each player's readFrom.
         */
        public final void readSnapshot(Unit r) {
            this.releasePlayers();
            for (int i = 0; i < 2; i++) {
                Unit[] arr = this.players;
                int rowIndex = this.cursorY;
                byte tag = r.readByte();
                Unit obj;
                // Tag 1 builds a type 18 player, which also gets refreshTimer after reading.
                if (1 == tag) {
                    obj = new Unit(18);
                } else {
                    obj = new Unit(tag, 16);
                }
                if (obj.type != 18) {
                    obj.readFrom(r, rowIndex);
                } else {
                    obj.readFrom(r, rowIndex);
                    obj.refreshTimer();
                }
                arr[i] = obj;
            }
            this.activeSprite = (int) r.readByte();
            this.lastPlayerFlag = r.readByte() != 0;
            this.pending = r.readByte() != 0;
            this.raceCount = r.readByte();
        }

    public final void writeSnapshot(Unit rb) {
        rb.writeByte((byte) this.cursorY);
        rb.writeByte((byte) this.cursorX);

        for (int i = 0; i < 2; i++) {
            this.players[i].writeTo(rb);
        }

        rb.writeByte((byte) this.activeSprite);

        rb.writeByte((byte) (this.lastPlayerFlag ? 1 : 0));
        rb.writeByte((byte) (this.pending ? 1 : 0));
        rb.writeByte((byte) this.raceCount);
    }

    public final int getCell(int i, int j) {
        return cells[i * 3 + j];
    }

    /**
     * On a mode 0 card the tenth total moves one cell on, to 30, since 29 holds the tenth frame's
     * third ball.
     */
    public final int indexOf(int i) {
        if (mode != 0) {
            return i * 3 + 2;
        }
        return i == 9 ? i * 3 + 2 + 1 : i * 3 + 2;
    }

    private void setCell(int i) {
        cells[cursorY * 3 + cursorIndex] = i;
    }

    /**
     * Pins a ball counts: a foul 0, a strike 10, a spare whatever the ball before left. For
     * example cells 7 and 11 make the second ball worth 3.
     */
    private int cellValue(int index, int dir) {
        int cell = getCell(index, dir);
        if (cell == 12) return 0;
        if (cell == 10) return 10;
        if (cell == 11) return 10 - cellValue(index, dir - 1);
        return cell;
    }

    public final void placeValue(int pins, boolean foul, boolean split)
    {
        int value = pins;
        if (!foul) {
            if (pins == 10) {
				countStrike();
                value = 10;
            } else if (!split) {
				if (pins == 0)
					activeSprite = 10;
				strikes = 0;
			} else {
                activeSprite = 11;
                // Bit frame*2+ball; on a first ball in frame 4, bit 8, value 256.
                int mask = 1 << (cursorY * 2 + cursorIndex);
                cells[31] |= mask;
                strikes = 0;
            }
            
        } else {
            activeSprite = 1;
            strikes = 0;
            value = 12;
        }
        setCell(value);
        // A strike ends frames 1 to 9 at once; in the tenth the frame goes on to its second ball.
        if (pins == 10 && cursorY != 9) {
            advanceCursor();
            return;
        }
        prevCursorX = cursorIndex;
        cursorIndex++;
        // This ball completes a bonus: the previous frame's spare, or two strikes in a row that
        // needed a second ball after them.
        if (cursorY > 0 && getCell(cursorY - 1, 1) == 11 || cursorY > 1 && getCell(cursorY - 1, 0) == 10 && getCell(cursorY - 2, 0) == 10) {
            settleTail();
        }
    }

    /**
     * The tenth frame's third ball.
     */
    public final void placeSimple(short pinsBefore, int pins, boolean foul)
    {
        int cell = getCell(cursorY, 1);
        int value = pins;
        if (!foul) {
			// After a strike or spare on ball two the rack is fresh, so ten pins is a strike, and
			// no spare can be made.
			if ((cell == 10 || cell == 11) && pins == 10) {
				countStrike();
				value = 10;
				
			} else if (cell == 11 || cell == 10 || pins + cellValue(cursorY, 1) != 10) {
				if (pins == 0)
					activeSprite = 10;
			} else {
				chooseSlot(pinsBefore);
				value = 11;
			}
		} else {
			activeSprite = 1;
			strikes = 0;
			value = 12;
		}
        setCell(value);
        // A third ball always ends the game for this card.
        pending = true;
        settleTail();
    }

    // adds the scores of finished frames to the running total
    private void settleTail() {
		int first = getCell(cellIndex, 0);
		int second = getCell(cellIndex, 1);
		int firstValue = cellValue(cellIndex, 0);
		int secondValue = cellValue(cellIndex, 1);
		int score = -1;
		boolean carry = false;
		boolean bonus = first == 10 || second == 11;
		// The tenth frame has no later frames: it is scored once two balls are in, or three after
		// a strike or spare.
		if (cellIndex == 9 && (!bonus && second != -1 || bonus && cellValue(cellIndex, 2) != -1)) {
			score = firstValue + secondValue;
			if (bonus) {
				score += cellValue(cellIndex, 2);
			}
		} else if (bonus) {
			int extra;
			if (first == 10) {
				int index = cellIndex;
				int next = cellValue(index + 1, 0);
				int afterNext;
				// After two strikes the second bonus ball is the first ball two frames on. From
				// frame 9 (index 8) it is the tenth's second ball, since the tenth keeps all its
				// balls in one frame.
				if (next == 10 && index < 8) {
					afterNext = cellValue(index + 2, 0);
				} else {
					afterNext = cellValue(index + 1, 1);
				}
				// A bonus ball still at -1 leaves the frame unscored until a later ball calls back
				// here.
				if (next != -1 && afterNext != -1) {
					extra = next + afterNext;
				} else {
					extra = -1;
				}
			} else {
				extra = cellValue(cellIndex + 1, 0);
			}
			if (extra >= 0) {
				score = 10 + extra;
				carry = true;
			}
		} else if (second != -1) {
			score = firstValue + secondValue;
		}
		if (score >= 0) {
			int index = cellIndex;
			cursorX += score;
			if (cursorX > 99999) {
				cursorX = 99999;
			}
			cells[indexOf(index)] = cursorX;
			// Stars rise at 50, 100 and 150, and may rise more than one at a time.
			while (stage < 3 && cursorX >= targetFor(9, stage + 1))
				stage++;
			cellIndex++;
			// One settled bonus frame can free the next. With strikes in frames 1 and 2 and a 7 in
			// frame 3, frame 1 scores 10+10+7=27. Frame 2 then needs frame 3's second ball, still
			// -1, and stops.
			if (carry) {
				settleTail();
			}
		}
	}

    private void countStrike() {
		strikes++;
		activeSprite = 3;
		// Every third strike in a row (3, 6, ...) gets the bigger announcement, 4.
		if (strikes % 3 == 0)
			activeSprite = 4;
	}

	public final short getLastPins() {
		return players[activeSprite].lastPins;
	}

	/**
	 * A spare is announced as 5, and a duel alternates its two spare texts. A spare made from a
	 * split gets 6, and three particular split masks each have their own code.
	 */
	public final void chooseSlot(short pinsBefore) {
		activeSprite = 5;
		variant ^= 1;
		if (Unit.isSplit(pinsBefore)) {
			if (pinsBefore == 447) {
				activeSprite = 9;
				return;
			}
			if (pinsBefore == 443 || pinsBefore == 445) {
				activeSprite = 7;
				return;
			}
			if (pinsBefore == 383 || pinsBefore == 703) {
				activeSprite = 8;
				return;
			}
			activeSprite = 6;
		}
	}

    /**
     * On a match: flips one pin bit in the active player's pin mask.
     */
    public final void toggleFlag(int pin)
    {
        Unit s = players[activeSprite];
        short flags = s.pinMask;
        if (Unit.isBitSet(flags, pin)) {
            flags &= ~(1 << pin);
        } else {
            flags |= (1 << pin);
        }
        s.pinMask = flags;
    }

        /**
         * On a match, after a ball. The turn passes only outside practice, with more than one
         * player, while someone still plays. The active card must also be finished, or just past a
         * frame (a later frame with ball 0).
         */
        public final void selectNextPlayer()
        {
            boolean shouldSelect = false;
            if (!isPractice() && cursorX > 1) {
                shouldSelect = !allPlayersDone();
            }
            if (shouldSelect) {
                RaceStats g = this.players[this.activeSprite].raceStats;
                if (g.pending) {
                    shouldSelect = true;
                } else {
                    if (g.cursorY <= 0 || g.cursorIndex != 0) {
                        shouldSelect = false;
                    } else {
                        shouldSelect = true;
                    }
                }
            }
            if (shouldSelect) {
                int count = this.cursorX;
                // Ends because allPlayersDone was false, so some card is not yet finished.
                do {
                    this.activeSprite = (short) ((this.activeSprite + 1) % count);
                } while (this.players[this.activeSprite].raceStats.pending);
            }
            Unit sp = this.players[this.activeSprite];
            // The incoming player's rack starts as the pins they left.
            sp.lastPins = sp.pinMask;
        }

	public final boolean allPlayersDone() {
		for (int i = 0; i < cursorX; i++) {
			if (!players[i].raceStats.pending)
				return false;
		}
		return true;
	}

	public final void releasePlayers() {
		for (int i = 0; i < 2; i++) {
			if (players[i] != null) {
				players[i].releaseResources();
				players[i] = null;
			}
		}
	}

	/**
	 * Split marks are kept on mode 0 cards only; other modes report none.
	 */
	public final boolean isFlagged(int i, int i2) {
		return mode == 0 && (1 << i * 2 + i2 & cells[31]) != 0;
	}

    /**
     * A frame's second ball, or the tenth frame's second.
     */
    public final void placeWithCarry(short pinsBefore, int pins, boolean foul, boolean split)
    {
        int cell = getCell(cursorY, 0);
        int cellVal = cellValue(cursorY, 0);
        // The first ball's value plus this one making ten is a spare.
        boolean shouldCarry = (cellVal + pins) == 10;
        int val = pins;
        if (cursorY == 9) {
            if (foul) {
                strikes = 0;
                activeSprite = 1;
                val = 12;
                setCell(val);
                if (getCell(cursorY, 0) != 10) {
                    pending = true;
                    settleTail();
                    return;
                }
                prevCursorX = cursorIndex;
                cursorIndex++;
                if (getCell(cursorY - 1, 0) == 10) {
                    settleTail();
                    return;
                }
                return;
            }
            // This check must come before the spare one: after a strike, cellVal is 10, so a 0
            // would read as a spare.
            if (cell == 10) {
                if (pins == 10) {
                    countStrike();
                    val = 10;
                } else {
                    strikes = 0;
                }
                setCell(val);
                prevCursorX = cursorIndex;
                cursorIndex++;
                if (getCell(cursorY - 1, 0) == 10) {
                    settleTail();
                    return;
                }
                return;
            }
            if (shouldCarry) {
                chooseSlot(pinsBefore);
                val = 11;
                setCell(val);
                prevCursorX = cursorIndex;
                cursorIndex++;
                if (getCell(cursorY - 1, 0) == 10) {
                    settleTail();
                    return;
                }
                return;
            }
            if (split && getCell(cursorY, 0) == 10) {
                activeSprite = 11;
            } else if (pins == 0) {
                activeSprite = 10;
            }
            strikes = 0;
            setCell(pins);
            // An open tenth frame ends the game.
            pending = true;
            settleTail();
            return;
        }
        if (foul) {
            activeSprite = 1;
            val = 12;
        } else if (shouldCarry) {
            chooseSlot(pinsBefore);
            val = 11;
        } else if (pins == 0) {
            activeSprite = 10;
        }
        // Frames 1 to 9 always close after their second ball.
        setCell(val);
        advanceCursor();
    }
}

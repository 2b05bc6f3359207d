/**
 * Runs a ski-jumping contest among playerCount slots, mixing computer jumpers with slots for
 * entered names. The constructor fills the first generatedCount slots with default computer
 * jumpers and the last inputCount slots with the entered names. advanceScores simulates the
 * computer jumps, while recordResult credits entered jumpers one at a time in names order. After
 * the last name it steps phase 1 to 2 to 3 and back to 1, and returns a negative code each time.
 * sortPlayers moves jumper contents between slots, but qualified stays with its slot, so
 * awardTopPoints and deactivateLast act on whatever order the last sort left.
 */
public class League {

    /**
     * The default name list has 30 entries, so generatedCount derived from this must stay within
     * 0..30.
     */
    public static int playerCount = 30;

    public int inputCount = 1;
    public int generatedCount = 10;
    public int roundLength = 1;

    public Jumper[] players = null;
    public String[] names = null;
    /**
     * Index into names of the next entered jumper to credit; it returns to 0 once all inputCount
     * names are done.
     */
    public int nameIndex = 0;
    /**
     * phaseFirst is static and set when the class loads, so each new League starts with phase 1.
     */
    public int phase = phaseFirst;
    public static int phaseFirst = 1;
    public static int phaseSecond = 2;
    public static int phaseThird = 3;
    /**
     * All codes are negative, so they cannot be mistaken for the 1 that recordResult returns while
     * names remain.
     */
    public static final int codeChampionshipEnd = -5;
    public static final int codeEliminationsEnd = -3;
    public static final int codeFirstSeriesEnd = -2;
    public static final int codeHillEnd = -1;
    /**
     * Counts completed third phases and is compared with roundLength.
     */
    public int roundCounter = 0;

    private String[] defaultNames = null;

    public League(int inputCount, int roundLength, String[] names, SkokiDeLux game) {
        this.inputCount = inputCount;
        this.roundLength = roundLength;

        // Kept because recordResult and isCurrentActive find entered jumpers by name, not by slot.
        this.names = names;
        // remaining slots are filled with default jumpers
        this.generatedCount = playerCount - this.inputCount;
        // Must follow the generatedCount assignment, which sets how many computer slots come
        // before the entered ones.
        this.initPlayers(names);
    }

    public League() {
    }

    public void activateAll() {
        for (int i = 0; i < playerCount; i++) {
            this.players[i].qualified = true;
        }
    }

    /**
     * Walks back from the end: count 3 clears slots 29, 28 and 27, the bottom of the current
     * sorted order.
     */
    public void deactivateLast(int count) {
        for (int i = 1; i <= count; i++) {
            this.players[playerCount - i].qualified = false;
        }
    }

    /**
     * Simulates one jump for every computer slot. Slots built from input names are not computer
     * slots and get their scores through recordResult instead.
     */
    public void advanceScores(short par) {
        for (int i = 0; i < playerCount; i++) {
            if (this.players[i].computer) {
                int fall = 0;
                // A fall happens when the remainder is 0, 1 or 2, which is 3 chances in 20.
                if (SkokiDeLux.nextPositiveInt() % 20 < 3) {
                    fall = 1;
                }
                // Distance falls in par-30 .. par+9; with par 100 and a random remainder of 5,
                // distance is 75.
                int distance = par - 30 + (SkokiDeLux.nextPositiveInt() % 40);
                // Each metre from par is worth 2: with distance 105, par 100 and remainder 10,
                // points are 60+10+40+10 = 120, or 99 after a fall.
                int points = 60 + ((distance - par) * 2) + 40 + SkokiDeLux.nextPositiveInt() % 20;
                if (fall != 0) {
                    points -= 21;
                }
                if (points < 0) {
                    points = 0;
                }
                // Compound assignment narrows back to short, so large running totals wrap around
                // instead of failing.
                this.players[i].points += points * 10;
                // Distance is credited twice over, so a 105 jump adds 210.
                this.players[i].distance += distance + distance;

            }
        }
    }

    /**
     * cupPoints are not cleared, so cup totals carry across hills while points and distance
     * restart.
     */
    public void resetScores() {
        for (int i = 0; i < playerCount; i++) {
            this.players[i].distance = 0;
            this.players[i].points = 0;
        }
    }

    /**
     * Assumes the slots were just sorted by points; it gives 100 down to 26 to slots 0..9 and
     * needs at least 10 slots.
     */
    public void awardTopPoints() {
        this.players[0].cupPoints += 100;
        this.players[1].cupPoints += 80;
        this.players[2].cupPoints += 60;
        this.players[3].cupPoints += 50;
        this.players[4].cupPoints += 45;
        this.players[5].cupPoints += 40;
        this.players[6].cupPoints += 36;
        this.players[7].cupPoints += 32;
        this.players[8].cupPoints += 29;
        this.players[9].cupPoints += 26;

    }

    /**
     * Bubble sort over the first count slots, swapping field values rather than array slots, so
     * each Jumper object stays at its index while its contents move. With byCupPoints false the
     * order is points descending, and distance descending breaks ties.
     */
    public void sortPlayers(int count, boolean byCupPoints) {
        // Runs count passes of count-1 comparisons, so 30 slots take 870 comparisons whether or
        // not the slots are already sorted.
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < count - 1; j++) {
                // Only strict comparisons set swap, so equal entries keep their relative order.
                boolean swap = false;
                if (!byCupPoints) {
                    if (this.players[j].points < this.players[j + 1].points) {
                        swap = true;
                    } else if (this.players[j].points == this.players[j + 1].points && this.players[j].distance < this.players[j + 1].distance) {
                        swap = true;
                    }
                } else if (this.players[j].cupPoints < this.players[j + 1].cupPoints) {
                    swap = true;
                }
                if (swap) {
                    // qualified is not among the swapped fields, so a qualification flag set by
                    // slot stays with that slot.
                    boolean tmpComputer = this.players[j].computer;
                    String tmpName = new String(this.players[j].name);
                    short tmpDistance = this.players[j].distance;
                    short tmpPoints = this.players[j].points;
                    short tmpCupPoints = this.players[j].cupPoints;
                    this.players[j].computer = this.players[j + 1].computer;
                    this.players[j].name = new String(this.players[1 + j].name);
                    this.players[j].distance = this.players[j + 1].distance;
                    this.players[j].points = this.players[j + 1].points;
                    this.players[j].cupPoints = this.players[j + 1].cupPoints;
                    this.players[j + 1].computer = tmpComputer;
                    this.players[j + 1].name = tmpName;
                    this.players[j + 1].distance = tmpDistance;
                    this.players[j + 1].points = tmpPoints;
                    this.players[j + 1].cupPoints = tmpCupPoints;
                }
            }
        }
    }

    private void initPlayers(String[] inputNames) {
        this.players = null;
        this.players = new Jumper[playerCount];

        this.defaultNames = null;
        this.defaultNames = new String[]{"Adam M.", "Sven H.", "Andreas W.", "Janne A.",
                    "Florian L.", "Martin H.", "Primoz P.", "Matti H.", "Roar L.",
                    "Sigurd P.", "Hideharu M.", "Andreas G.", "Noriaki K.", "Bjoern R.",
                    "Michael U.", "Andreas K.", "Robert K.", "Christian N.", "Peter Z.",
                    "Thomas M.", "Tami K.", "Veli-Matti L.", "Martin S.", "Arttu L.",
                    "Jakub J.", "Lars B.", "Reinhard S.", "Simon A.",
                    "Henning S.", "Kazuyoshi F."};
        // Computer slots take the default names in list order from slot 0.
        for (int i = 0; i < this.generatedCount; i++) {
            this.players[i] = new Jumper(defaultNames[i],true);
        }
        // Entered names follow the computer slots; inputNames needs at least inputCount entries.
        for (int i = 0; i < this.inputCount; i++) {
            this.players[this.generatedCount + i] = new Jumper(inputNames[i],false);
        }
        // The name list is dropped once copied into jumpers.
        this.defaultNames = null;
        System.gc();
    }

    /**
     * Credits the award to the entered jumper named names[nameIndex], then moves on. It returns 1
     * while entered names remain. When the last one is done, nameIndex goes back to 0 and the
     * phase code is returned.
     */
    public int recordResult(Bonus award) {
        for (int i = 0; i < League.playerCount; i++) {
            // Only non-computer slots are matched, and the first slot with an equal name gets the
            // award; if none matches, nothing is credited.
            if (!this.players[i].computer && this.names[this.nameIndex].compareTo(this.players[i].name) == 0) {
                this.players[i].points += award.points;
                this.players[i].distance += award.bonus;
                break;
            }
        }
        // Moves on even when no slot matched, so each call uses up one name.
        this.nameIndex++;
        if (this.nameIndex < this.inputCount) {
            // still have remaining jumpers
            return 1;
        }
        this.nameIndex = 0;
        return nextPhase();
    }

    private int nextPhase() {
        // Trace: phase 1 becomes 2 and returns codeEliminationsEnd, phase 2 becomes 3 and returns
        // codeFirstSeriesEnd, and phase 3 becomes 1 and defers to nextRound.
        if (this.phase == phaseFirst) {
            this.phase = phaseSecond;
            return codeEliminationsEnd;
        }
        if (this.phase == phaseSecond) {
            this.phase = phaseThird;
            return codeFirstSeriesEnd;
        } else if (this.phase == phaseThird) {
            this.phase = phaseFirst;
            return nextRound();
        }
        // A phase outside 1..3 is left unchanged and reports codeFirstSeriesEnd.
        return codeFirstSeriesEnd;
    }

    /**
     * Returns codeHillEnd until roundLength passes have completed, then resets and signals
     * codeChampionshipEnd.
     */
    private int nextRound() {
        // With roundLength 3, successive calls return codeHillEnd, codeHillEnd, then
        // codeChampionshipEnd and reset to 0.
        this.roundCounter++;
        if (this.roundCounter < this.roundLength) {
            return codeHillEnd;
        }
        this.roundCounter = 0;
        return codeChampionshipEnd;
    }

    /**
     * Every jumper is active in the first phase; later phases look up the current name's qualified
     * flag, and an unmatched name counts as inactive.
     */
    public boolean isCurrentActive() {
        if (this.phase == phaseFirst) {
            return true;
        }
        for (int i = 0; i < playerCount; i++) {
            if (this.players[i].computer == true) {
                continue;
            }
            if (this.names[nameIndex].compareTo(this.players[i].name) == 0) {
                return this.players[i].qualified;
            }
        }
        return false;
    }
}

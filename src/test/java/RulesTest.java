/*
 * Checks rules that the jobs in JobsTest depend on, without pressing keys: how League runs phases
 * and hills, ranks players and awards cup points, how the canvas parses a server reply, and each
 * hill's geometry. The league tests build League objects of their own, while the reply and hill
 * tests use the shared game from Phone.game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on: the league, the server's reply, the hills. */
public class RulesTest {

    @Test
    public void leagueRunsThreePhasesPerHillForEightHills() {
        // Two names make the last two of the 30 players human, with the rest computer players.
        League league = new League(2, 8, new String[] {"Ala", "Ola"}, null);
        assertEquals(30, league.players.length);
        assertFalse(league.players[28].computer || league.players[29].computer);
        league.resetScores();
        // advanceScores scores only the computer players, with distances from 110 to 188 and
        // points from 190 to 1370, and leaves player 29 on 0.
        league.advanceScores((short) 85);
        for (int i = 0; i < 28; i++) {
            assertTrue(league.players[i].distance >= 2 * 55 && league.players[i].distance <= 2 * 94);
            assertTrue(league.players[i].points >= 190 && league.players[i].points <= 1370);
        }
        assertEquals(0, league.players[29].points);

        // recordResult returns 1 while humans are still to jump in the phase, and the phase's end
        // code after the last one; player 28 keeps the bonus's 5000 points.
        assertEquals(1, league.recordResult(new Bonus(190, 5000)));
        assertEquals(League.codeEliminationsEnd, league.recordResult(new Bonus(20, 0)));
        assertEquals(5000, league.players[28].points);
        // after Eliminacje the last five are out (JumpCanvas, codeEliminationsEnd)
        league.activateAll();
        league.sortPlayers(League.playerCount, false);
        league.deactivateLast(5);
        assertEquals("Ala", league.players[0].name);
        assertEquals("Ola", league.players[29].name);
        assertTrue(league.isCurrentActive());
        league.nameIndex = 1;
        assertFalse(league.isCurrentActive());
        league.nameIndex = 0;

        // With two humans, each phase takes two calls. The first series ends the phase, the second
        // ends the hill, and that moves roundCounter to 1 and phase back to phaseFirst.
        assertEquals(1, league.recordResult(new Bonus()));
        assertEquals(League.codeFirstSeriesEnd, league.recordResult(new Bonus()));
        assertEquals(1, league.recordResult(new Bonus()));
        assertEquals(League.codeHillEnd, league.recordResult(new Bonus()));
        assertEquals(1, league.roundCounter);
        assertEquals(League.phaseFirst, league.phase);
        // Twenty more phases complete hills two to seven and two phases of hill eight. The next
        // phase's second call ends the championship, which is 24 phases in all, and roundCounter
        // resets to 0.
        for (int hill = 1; hill < 7 * 3; hill++) {
            league.recordResult(new Bonus());
            league.recordResult(new Bonus());
        }
        assertEquals(7, league.roundCounter);
        league.recordResult(new Bonus());
        assertEquals(League.codeChampionshipEnd, league.recordResult(new Bonus()));
        assertEquals(0, league.roundCounter);
    }

    @Test
    public void rankingIsByPointsThenDistanceAndTheTopTenScore() {
        League league = new League(1, 8, new String[] {"Ala"}, null);
        for (int i = 0; i < League.playerCount; i++) {
            // Points are i / 2, so players tie in pairs and distance decides: the human, with
            // distance 29, ties 28 on 14 points and wins.
            league.players[i].points = (short) (i / 2);
            league.players[i].distance = (short) i;
        }
        league.sortPlayers(League.playerCount, false);
        assertEquals("Ala", league.players[0].name);
        assertEquals(29, league.players[0].distance);
        assertEquals(28, league.players[1].distance);
        // Two awards double the table: 200 for first, 52 (2 * 26) for tenth and 0 from eleventh
        // on.
        league.awardTopPoints();
        league.awardTopPoints();
        assertEquals(200, league.players[0].cupPoints);
        assertEquals(52, league.players[9].cupPoints);
        assertEquals(0, league.players[10].cupPoints);
        league.players[12].cupPoints = 500;
        league.sortPlayers(League.playerCount, true);
        assertEquals(500, league.players[0].cupPoints);
        assertEquals(200, league.players[1].cupPoints);
    }

    @Test
    public void serverReplyGivesTheFirstNameAndScore() throws Exception {
        SkiJumpCanvas canvas = Phone.game().gameCanvas;
        // Only the first entry is shown with its name and score; rows after it hold numbered
        // placeholders, and row 7 is Powrót.
        canvas.parseServerReply("GMRR-OK=2=Ala=170=Ola=150=");
        assertTrue(canvas.recordsParsed);
        assertEquals("1. Ala", canvas.serverResults[0]);
        assertEquals("170", canvas.serverResults[1]);
        assertEquals("2. pusty1", canvas.serverResults[2]);
        assertEquals("Powrót", canvas.serverResults[7]);
        canvas.parseServerReply("GMRR-OK=0=");
        assertTrue(canvas.recordsParsed);
        assertEquals("1. pusty0", canvas.serverResults[0]);
        // A reply that is not GMRR-OK, or has a count that is not a number, leaves recordsParsed
        // false.
        canvas.parseServerReply("ERR: bad request");
        assertFalse(canvas.recordsParsed);
        canvas.parseServerReply("GMRR-OK=x=");
        assertFalse(canvas.recordsParsed);
    }

    @Test
    public void everyHillHasATakeoffAndItsKLineInsideTheMap() throws Exception {
        SkokiDeLux game = Phone.game();
        SkiJumpCanvas2 hill = game.hillCanvas;
        String[] names = game.gameCanvas.hillNames;
        for (int level = 0; level < 9; level++) {
            hill.setLevel(level);
            // Each hill's kPoint must equal the number after "_K" in its name.
            assertEquals(names[level], Integer.parseInt(names[level].substring(names[level].indexOf("_K") + 2)), hill.kPoint);
            int steep = 0;
            for (int i = 0; i < hill.slopes.length; i++) {
                assertTrue(hill.slopes[i] >= 0 && hill.slopes[i] <= 90);
                // Exactly one segment may be 85 degrees or steeper, and the track point after it
                // is the takeoff edge, jumpStart.
                if (hill.slopes[i] >= 85) {
                    steep++;
                    assertEquals(hill.jumpStart, hill.trackX[i + 1]);
                }
            }
            assertEquals(1, steep);
            assertTrue(hill.jumpStart > 15 && hill.hillEnd > hill.jumpStart);
            // Past the takeoff there must be room for 2 * 2 * kPoint plus half a screen width
            // before the height map ends.
            assertTrue(hill.jumpStart + 2 * 2 * hill.kPoint < hill.heightMap.length - SkiJumpCanvas2.screenWidth / 2);
        }
    }
}

/**
 * Carries points and a bonus that League.recordResult adds to an entered jumper.
 */
public class Bonus {

    int bonus = 0;
    int points = 0;

    public Bonus() {
        this.bonus = 0;
        this.points = 0;
    }

    public Bonus(int bonus, int points) {
        this.bonus = bonus;
        this.points = points;
    }
}

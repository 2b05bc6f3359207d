/**
 * Holds one competitor's name, computer flag and qualification flag, plus shorts shown and saved
 * by JumpCanvas: distance in half metres, points in tenths and World Cup points.
 */
public class Jumper
{
    public short distance = 0;
    public short points = 0;
    public short cupPoints = 0;
    boolean computer = true;
    public String name = null;
    public boolean qualified = true;
    
    public Jumper(String name, boolean computer)
    {
        this.name = new String(name);
        this.computer = computer;
    }
    
    public Jumper(String name, boolean computer, short distance, short points)
    {
        this.name = new String(name);
        this.computer = computer;
        this.distance = distance;
        this.points = points;
    }    
}

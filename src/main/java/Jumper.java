/**
 * One entry in the league table; distance is in half metres and points in tenths, matching how
 * JumpCanvas displays them.
 */
public class Jumper
{
    public short distance = 0;
    public short points = 0;
    public short position = 0;
    boolean active = true;
    public String name = null;
    public boolean qualified = true;
    
    public Jumper(String name, boolean active)
    {
        // The name is copied, so a null name throws here.
        this.name = new String(name);
        this.active = active;
    }
    
    public Jumper(String name, boolean active, short distance, short points)
    {
        this.name = new String(name);
        this.active = active;
        this.distance = distance;
        this.points = points;
    }    
}

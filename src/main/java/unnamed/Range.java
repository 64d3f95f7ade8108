/*
 * A plain public holder for a kind byte, a start and a height.
 */
package unnamed;

public final class Range
{

    public byte kind;
    public int start;
    public int height;
}

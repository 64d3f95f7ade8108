package unnamed;

public final class IntStack
{
    int[] elements;
    int initialCapacity;
    int increment;
    int maxCapacity;
}

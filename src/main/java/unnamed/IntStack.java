/*
 * Package-visible holder for an int array and three int counters; no methods.
 */
package unnamed;

public final class IntStack
{
    int[] values;
    int size;
    int head;
    int tail;
}

/*
 * Package-visible holder for three int values; it has no methods.
 */
package unnamed;

public final class IntTriple
{

	int first;
	int second;
	int third;
}

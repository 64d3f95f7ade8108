/*
 * Builds a binary trie of bit codes and walks it one bit at a time, most significant bit first,
 * over the bytes held in an IntStack. insert puts each value as a leaf at the leftmost free spot
 * at the given depth, so codes of equal or rising length fill the trie from the left. decode
 * starts reading at stack.values[stack.size], at bit offset stack.head, and skips the stuffed byte
 * after 0xFF. It then writes the new position back into the stack and leaves the value of the leaf
 * it found in lastValue.
 */
package unnamed;

/*
* Binary trie of variable-length bit codes, decoded from an IntStack
*/
public final class BitTrie {
	private TrieNode root = new TrieNode();
	public static int lastValue = 0;

	BitTrie() {
	}// constructor

	public final boolean insert(int bitLength, int decode) {
		return insertAt(root, bitLength, decode);
	}// insert

	/**
	 * Descends left first; when a left subtree has no free spot, the call returns false and the
	 * walk moves to the right side. Example on an empty trie: inserting lengths 1, 2, 2 gives the
	 * codes 0, 10 and 11.
	 */
	private boolean insertAt(TrieNode at, int bitLength, int decode) {
		while (true) {
			if (bitLength == 1) {
				if (at.left == null) { at.left = new TrieNode(decode); return true; }
				if (at.right == null) { at.right = new TrieNode(decode); return true; }
				return false;
			}// if
			else {
				if (at.left == null) { at.left = new TrieNode(); at = at.left; bitLength--; continue; }
				else
					if (!at.left.isLeaf) {
						if (insertAt(at.left, bitLength-1, decode)) return true;
					}// if
				if (at.right == null) { at.right = new TrieNode(); at = at.right; bitLength--; }
				else {
					if (at.right.isLeaf) return false;
					else { at = at.right; bitLength--; }
				}// else
			}// else
		}// while
	}// insertAt

	public final boolean decode(IntStack stack) {
		int tmp = 0;
		TrieNode current = root;
		int location = stack.size;
		int normalizedStackSize = stack.size;
		int valuePosition = stack.head;

		//Most significant bits first
		int i = stack.values[location++];
		if (i == 255) {
			while (stack.values[location] == 255) location++;
			if(stack.values[location] == 0) location++;
			else return false;
		}// 0xFF must be followed by 0x00
		// The shift lines up the bit at offset valuePosition with mask 0x80.
		tmp = (i << valuePosition);

		while (true) {//decode one code
			int removeLastLoop = 0;
			if ((tmp & 0x80) != 0) current = current.right;
			else current = current.left;
			valuePosition++;

			if (current == null) {
				current = root;
				// A path that runs off the trie drops the rest of this byte and restarts at the
				// root with the next byte.
				valuePosition = 8;
				removeLastLoop = 1;
			}//if

			if (removeLastLoop == 0 && current.isLeaf) {
				stack.head = valuePosition;
				if (valuePosition == 8) {//whole byte consumed
					stack.size = location;
					stack.head = 0;
				}
				// tail shrinks by the number of whole bytes the read index has moved past.
				stack.tail -= (stack.size-normalizedStackSize);
				lastValue = current.value;
				return true;
			} else {
				if (valuePosition == 8) {
					valuePosition = 0;
					stack.size = location;
					tmp = stack.values[location++];
					if (tmp == 255) {
						while (stack.values[location] == 255) location++;
						if(stack.values[location] == 0) location++;
						else { stack.tail -= (stack.size-normalizedStackSize); return false; }
					}// 0xFF must be followed by 0x00
				} else {
					tmp <<= 1;
				}
			}
		}//while
	}// decode
}

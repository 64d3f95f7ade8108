/*
 * Binary trie node; the value constructor makes a leaf, the other an inner node.
 */
package unnamed;

public final class TrieNode {
	TrieNode left=null;
	TrieNode right=null;
	boolean isLeaf;
	int value;

	public TrieNode() {
		isLeaf = false;
	}// public constructor

	public TrieNode(int value) {
		isLeaf = true;
		this.value = value;
	}
}

package cn.net.zalsaza.blockcache;

/**
 * One word read by WordTokenizer: its normalized chars, their count and the word's start and end
 * offsets in the input.
 */
public class CharToken {
	public char[] chars;
	public int length;
	public int start;
	public int end;

	/**
	 * Keeps the array itself, not a copy, so later changes to it show here.
	 */
	public CharToken(char[] chars, int length, int start, int end) {
		this.chars = chars;
		this.length = length;
		this.start = start;
		this.end = end;
	}
}

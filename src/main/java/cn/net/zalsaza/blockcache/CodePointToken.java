package cn.net.zalsaza.blockcache;

/**
 * One code point read by NgramTokenizer: the code point, its length in chars and its start and
 * end offsets in the input.
 */
public class CodePointToken {
	public int codePoint;
	/**
	 * 1 for a code point in the Basic Multilingual Plane, 2 for one stored as a surrogate pair.
	 */
	public int length;
	public int start;
	public int end;

	public CodePointToken(int codePoint, int length, int start, int end) {
		this.codePoint = codePoint;
		this.length = length;
		this.start = start;
		this.end = end;
	}
}

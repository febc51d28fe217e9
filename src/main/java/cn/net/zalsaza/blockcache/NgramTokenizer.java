/*
 * A Lucene tokenizer that reads the whole input into a list of lowercased code points and then
 * emits runs of consecutive code points as terms. On the first incrementToken, fillTokens calls
 * readCodePoint until the input ends. Each later call asks emitToken for the run at gramPos of
 * length gramSize, stepping right and then on to the next length, up to maxGram. Unless
 * markInputEnded was called, offsets of each length are shifted by offsetScale. reset must run
 * between inputs so that the token list and buffer state start empty.
 */
package cn.net.zalsaza.blockcache;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.CharTermAttributeImpl;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.util.CharacterUtils;
import org.apache.lucene.util.AttributeFactory;

public class NgramTokenizer extends Tokenizer  {
	boolean prefixed=false;
	/**
	 * When set, emitToken reports unshifted offsets.
	 */
	boolean inputEnded=false;
	public NgramTokenizer(boolean prefixed,int max,int min,boolean unigram) {
		super();
		this.prefixed=prefixed;
		maxGram=max;
		minGram=min;
		outputUnigrams=unigram;
		clearState();
	
	}
	public void markInputEnded(){
		inputEnded=true;
	}
	public boolean getOutputUnigrams() {
	    return this.outputUnigrams;
	  }
	public NgramTokenizer(boolean prefixed,AttributeFactory factory,int max,int min,boolean unigram) {
		super(factory);
		this.prefixed=prefixed;
		maxGram=max;
		minGram=min;
		outputUnigrams=unigram;
		clearState();
	}
	public int getMaxGram()
	{
		return maxGram;
	}
	public int getMinGram() {
	    return minGram;
	  }
	/**
	 * gramSize and gramPos form the cursor that incrementToken advances; both are reassigned once
	 * the input has been read.
	 */
	int gramSize=0;
	int gramPos=0;
	private void clearState() {
		inputConsumed=false;
		tokens.clear();
		
	}
	/**
	 * Holds every code point of the current input with its offsets. The list is filled completely
	 * before any term is emitted, so memory grows with input length.
	 */
	public ArrayList<CodePointToken> tokens=new ArrayList<CodePointToken>();
	private int maxGram=4;
	private int minGram=2;
	boolean outputUnigrams=false;
	// Offset into the current input stream
	  private int offsetBase = 0;
	  // Current read index in the buffer
	  private int bufIndex = 0;
	  // Number of characters in the buffer
	  private int bufLength = 0;
	  // End offset reported by end()
	  private int lastEnd = 0;

	  private static final int BUFFER_SIZE = 4096;

	  private final CharTermAttributeImpl termBuffer = new CharTermAttributeImpl();

	private final CharTermAttribute termAtt= addAttribute(CharTermAttribute.class);
	private final OffsetAttribute offsetAtt= addAttribute(OffsetAttribute.class);
	
	  private final CharacterUtils charUtils = CharacterUtils.getInstance();
	  private final CharacterUtils.CharacterBuffer charBuffer =  CharacterUtils.newCharacterBuffer(BUFFER_SIZE);

	/**
	   * Called on each token character to normalize it before it is added to the
	   * token.  The default implementation lowercases it.
	   */
	  protected int normalizeChar(int chr) {
	    return Character.toLowerCase(chr);
	  }
	  /**
	   * Set to the last code point's end plus one, which is wide enough that shifted ranges of
	   * different gram sizes never overlap.
	   */
	  int offsetScale=0;
	// Builds the term from charSize code points starting at codePointTokenStart,
	// optionally prefixed with "<size>@".
	public boolean  emitToken(int codePointTokenStart,int charSize) {
		
		char[] ngrams=termAtt.buffer();
		int curBufIndex=0;
		int endIndex=0;
		int farestStart=Integer.MAX_VALUE;
		int lastEnd=Integer.MIN_VALUE;
		if(prefixed)
		{
			// The prefix takes the first two chars, so code points are written from index 2 on.
			curBufIndex=2;
			endIndex=0+2;
			if(endIndex>=ngrams.length)
			{
				ngrams=termAtt.resizeBuffer(curBufIndex+(2*endIndex));
			}
			// Writes the size as a single char; with size 3 the term starts "3@".
			ngrams[0]=(char)('0'+charSize);
			ngrams[1]='@';
		}
		for(int pos=codePointTokenStart;pos<codePointTokenStart+charSize;++pos)
		{
			
			CodePointToken token=tokens.get(pos);
			farestStart=Math.min(token.start, farestStart);
			lastEnd=Math.max(token.end, lastEnd);
			endIndex+=token.length;
			// endIndex already counts this code point's chars, so growing on it keeps the write at
			// curBufIndex in bounds.
			if(endIndex>=ngrams.length)
			{
				ngrams=termAtt.resizeBuffer(2+(2*endIndex));
			}
			// Tokens store raw code points, so each one is normalized again here; token.length was
			// taken from the normalized form, which keeps curBufIndex in step.
			Character.toChars(this.normalizeChar(token.codePoint), ngrams, curBufIndex);
			curBufIndex+=token.length;
			
		}
		
		if(inputEnded)
		{
			int offsetDelta=0;
		
			this.termAtt.setLength(endIndex);
			this.offsetAtt.setOffset(correctOffset(farestStart+offsetDelta), this.lastEnd=correctOffset(lastEnd+offsetDelta));
			return true;
		}
		else
		{
			// each gram size is shifted into its own offset range
			int offsetDelta=this.offsetScale*((charSize-minGram));
		
			this.termAtt.setLength(endIndex);
			// Example: if the last code point ends at 9, offsetScale is 10. With minGram 2, a
			// trigram spanning 0..3 is then reported as 10..13, while bigrams keep their real
			// offsets.
			this.offsetAtt.setOffset(correctOffset(farestStart+offsetDelta), this.lastEnd=correctOffset(lastEnd+offsetDelta));
			return true;
		}
	}
	/**
	 * Returns the largest gram size that can be emitted for the current input.
	 */
	public int countTokens() {
		return Math.min(this.maxGram,tokens.size());
		
	}
	  @Override
	  public final boolean incrementToken() throws IOException {
		  clearAttributes();
		  if(inputConsumed==false)
		  {
			  fillTokens();
			  // Inputs with fewer than minGram code points yield no terms.
			  if(tokens.size()<minGram)
			  {
				  return false;
			  }
			   gramSize=minGram;
				gramPos=0;
				if(outputUnigrams)
				{
					
					// With outputUnigrams set, emission starts at the largest size, so only grams
					// of that size are produced.
					gramSize=Math.min(this.maxGram,tokens.size());
				}
				offsetScale=tokens.get(tokens.size()-1).end+1;
			  
			 
		  }
		  // When the window would run past the end, emission moves to the next size at position 0,
		  // and stops once the size exceeds min(maxGram, count). Example: 4 code points with
		  // minGram 2 and maxGram 3 give bigrams at 0, 1 and 2, then trigrams at 0 and 1, which is
		  // 5 terms.
		  if(gramPos+gramSize>tokens.size())
		  {
			  gramSize=gramSize+1;
			  gramPos=0;
			 if(gramSize>Math.min(this.maxGram,tokens.size()))
				{
				 return false;
				}
			  
		  }
		emitToken(gramPos,gramSize);
		gramPos++;
		return true;
	  }
	boolean inputConsumed=false;
	public void fillTokens() throws IOException {
		
		while(this.readCodePoint());
		inputConsumed=true;
	}
	/**
	* Reads the next code point from the input and adds it to the tokens.
	* Returns false at the end of the input.
	*/
	public boolean  readCodePoint() throws IOException {
		
		// On refill, offsetBase grows by the previous buffer's length, so that charBegin and
		// charEnd stay absolute within the input.
		if (bufIndex >= bufLength) {
			offsetBase += bufLength;
			charUtils.fill(charBuffer, input); // read supplementary char aware with CharacterUtils
			if (charBuffer.getLength() == 0) {
				bufLength = 0;
				// At end of input, the corrected total length is recorded for end().
				this.lastEnd=correctOffset(offsetBase);
				return false;
			} else {
				bufLength = charBuffer.getLength();
				bufIndex = 0;
			}
	    }
	    // A surrogate pair is read as one code point, and charCount advances bufIndex past both of
	    // its chars.
	    final int c = charUtils.codePointAt(charBuffer.getBuffer(), bufIndex, charBuffer.getLength());
	    final int charCount = Character.charCount(c);
	    bufIndex += charCount;
	    int charBegin=offsetBase + bufIndex-charCount;
	    int charEnd=offsetBase + bufIndex;
	    char[] ngram=termBuffer.buffer();
	    // termBuffer is only scratch space here; just the normalized char count is kept.
	    int gramLength=Character.toChars(normalizeChar(c), ngram, 0);
	   
	      
	    tokens.add(new CodePointToken(c,gramLength,charBegin,charEnd));
	   
		return true;
	}
	 @Override
	  public final void end() throws IOException {
		
	    // Because fillTokens runs before any term is emitted, lastEnd here is the end of the last
	    // emitted term, which may be shifted, not the input length set at end of input.
	    super.end();
	    // set final offset
	    this.offsetAtt.setOffset(this.lastEnd,this.lastEnd);
	  
	  }

	@Override
	  public void reset() throws IOException {
	    super.reset();
		// Clearing inputConsumed makes the next incrementToken read the new input from scratch.
		clearState();
	    bufIndex = 0;
	    offsetBase = 0;
	    bufLength = 0;
	    lastEnd=0;
	    charBuffer.reset();
	  }
	
	
}

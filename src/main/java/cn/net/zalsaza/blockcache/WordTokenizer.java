package cn.net.zalsaza.blockcache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.CharTermAttributeImpl;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttributeImpl;
import org.apache.lucene.analysis.util.CharacterUtils;
import org.apache.lucene.util.AttributeFactory;

/**
 * Same n-gram scheme as NgramTokenizer, but each unit is a word of letters or digits, and each
 * code point above 255 is a unit on its own.
 */
public class WordTokenizer extends Tokenizer  {

	/**
	 * Words longer than this are cut and the rest starts a new word.
	 */
	private int maxTokenLength=255;
	boolean prefixed=false;
	boolean inputEnded=false;
	public WordTokenizer(boolean prefixed,int maxTokenLength, int max,int min,boolean unigram) {
		super();
		this.prefixed=prefixed;
		maxGram=max;
		minGram=min;
		outputUnigrams=unigram;
		this.maxTokenLength=maxTokenLength;
		clearState();
	
	}
	public void markInputEnded(){
		inputEnded=true;
	}
	public boolean getOutputUnigrams() {
	    return this.outputUnigrams;
	  }
	public WordTokenizer(boolean prefixed,AttributeFactory factory, int maxTokenLength,int max,int min,boolean unigram) {
		super(factory);
		this.prefixed=prefixed;
		maxGram=max;
		minGram=min;
		outputUnigrams=unigram;
		this.maxTokenLength=maxTokenLength;
		clearState();
	}
	public int getMaxGram()
	{
		return maxGram;
	}
	public int getMinGram() {
	    return minGram;
	  }
	int gramSize=0;
	int gramPos=0;
	private void clearState() {
		inputConsumed=false;
		tokens.clear();
		
	}
	public ArrayList<CharToken> tokens=new ArrayList<CharToken>();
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
	  private final OffsetAttributeImpl offsetBuffer = new OffsetAttributeImpl();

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
	public int countTokens() {
		return Math.min(this.maxGram,tokens.size());
		
	}
	  int offsetScale=0;
	// Builds the term from charSize words starting at codePointTokenStart,
	// optionally prefixed with "<size>@".
	public boolean  emitToken(int codePointTokenStart,int charSize) {
		
		char[] ngrams=termAtt.buffer();
		int curBufIndex=0;
		int endIndex=0;
		int farestStart=Integer.MAX_VALUE;
		int lastEnd=Integer.MIN_VALUE;
		if(prefixed)
		{
			curBufIndex=2;
			endIndex=0+2;
			if(endIndex>=ngrams.length)
			{
				ngrams=termAtt.resizeBuffer(curBufIndex+(2*endIndex));
			}
			ngrams[0]=(char)('0'+charSize);
			ngrams[1]='@';
		}
		for(int pos=codePointTokenStart;pos<codePointTokenStart+charSize;++pos)
		{
			
			CharToken token=tokens.get(pos);
			farestStart=Math.min(token.start, farestStart);
			lastEnd=Math.max(token.end, lastEnd);
			endIndex+=token.length;
			// The buffer grows to at least twice the needed length plus 2, so the word copy below
			// stays in bounds.
			if(endIndex>=ngrams.length)
			{
				ngrams=termAtt.resizeBuffer(2+(2*endIndex));
			}
			for(int k=0;k<token.length;++k)
				ngrams[curBufIndex+k]=token.chars[k];
			curBufIndex+=token.length;
			
		}
		
		// After markInputEnded, offsets are the real text offsets for every gram size.
		if(inputEnded)
		{
			int offsetDelta=0;
		
			this.termAtt.setLength(endIndex);
			this.offsetAtt.setOffset(farestStart+offsetDelta, this.lastEnd=lastEnd+offsetDelta);
			return true;
		}
		else
		{
			// each gram size is shifted into its own offset range
			int offsetDelta=this.offsetScale*((charSize-minGram));
		
			this.termAtt.setLength(endIndex);
			this.offsetAtt.setOffset(farestStart+offsetDelta, this.lastEnd=lastEnd+offsetDelta);
			return true;
		}
	}
	  @Override
	  public final boolean incrementToken() throws IOException {
		  clearAttributes();
		  // The whole input is read as words on the first call. Fewer than minGram words give an
		  // empty stream.
		  if(inputConsumed==false)
		  {
			  fillTokens();
			  if(tokens.size()<minGram)
			  {
				  return false;
			  }
			   gramSize=minGram;
				gramPos=0;
				if(outputUnigrams)
				{
					
					gramSize=Math.min(this.maxGram,tokens.size());
				}
				offsetScale=tokens.get(tokens.size()-1).end+1;
			  
			 
		  }
		  // Windows slide over all positions of one size, then the size grows. The stream stops
		  // past min(maxGram, word count).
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
		
		while(this.readWord());
		inputConsumed=true;
	}
	/** Reads the next word of characters which satisfy
	* {@link #isTokenChar(int)} and adds it to the tokens; a wide character
	* forms a token by itself. Returns false at the end of the input.
	*/
	public boolean  readWord() throws IOException {
		int length=0;
		
		char[] ngram=termBuffer.buffer();
		
		int start=-1;
		int end=-1;
		do{
			// Refill of the read buffer. offsetBase keeps offsets absolute across several
			// 4096-char fills.
			if (bufIndex >= bufLength) {
				offsetBase += bufLength;
				charUtils.fill(charBuffer, input); // read supplementary char aware with CharacterUtils
				if (charBuffer.getLength() == 0) {
					bufLength = 0;
					
					if(length>0)
					{
						break;
					}
					else
					{
						this.lastEnd=correctOffset(offsetBase);
						return false;
					}
				} else {
					bufLength = charBuffer.getLength();
					bufIndex = 0;
				}
		    }
		    final int c = charUtils.codePointAt(charBuffer.getBuffer(), bufIndex, charBuffer.getLength());
		    final boolean isWide=this.isWideChar(c);
		    // A wide char met while a word is in progress is not consumed. It ends the word and
		    // starts the next one.
		    if(isWide&&length>0)
		    	break;
			final int charCount = Character.charCount(c);
			bufIndex += charCount;

			if (isTokenChar(c)) {               // if it's a token char
		       if (length == 0) {                // start of token
		    	   assert start == -1;
		    	   start = offsetBase + bufIndex - charCount;
		    	   end = start;
		       } else if (length >= ngram.length - 1) { // check if a supplementary could run out of bounds
		    	   ngram=termBuffer.resizeBuffer(2+length); // make sure a supplementary fits in the buffer
		       }
		       end += charCount;
		       length += Character.toChars(normalizeChar(c), ngram, length); // buffer it, normalized
		       // A wide char always closes its own one-char word.
		       if (length >= maxTokenLength || isWide) { // max token length reached, or a wide char ends the token
		         break;
		       }
		     } else if (length > 0) {             // at non-token char w/ chars
		       break;                           // return 'em
		     }
		}while(true);

		    termBuffer.setLength(length);
		    // Reached only with at least one token char buffered, so start has been set.
		    assert start != -1;
		    int startPos=correctOffset(start);
		 
		    int endPos=correctOffset(end);
		    // The end offset of the latest word becomes the end() offset.
		    this.lastEnd=endPos;
		    offsetBuffer.setOffset(startPos,endPos);
		    tokens.add(new CharToken(copyTermChars(termBuffer,length),length,startPos,endPos));
		    return true;
	}
	  public char[] copyTermChars(CharTermAttributeImpl termBuffer2,int length) {
		 // The token gets its own copy, because termBuffer is reused for the next word.
		 return Arrays.copyOf(termBuffer2.buffer(), length);
	}
	/**
	   * Returns true iff a character should be included in a token.  This tokenizer
	   * generates as tokens adjacent sequences of characters which satisfy this
	   * predicate.  Characters for which this is false are used to define token
	   * boundaries and are not included in tokens.
	   */
	  protected boolean isTokenChar(int chr) {
	    // Letters, digits and every code point above 255 count as token chars. Punctuation and
	    // space split words.
	    return this.isWideChar(chr)||Character.isAlphabetic(chr)||Character.isDigit(chr);
	  }
	/** Determines if a char is a wide character, i.e. a code point above 255.
	 *  @param chr codepoint to test
	 *  @return true if the character is a wide char, otherwise false.
	 */
	protected boolean isWideChar(int chr)
	{
		return chr>255;
	}
	 @Override
	  public final void end() throws IOException {
		
	    super.end();
	    // set final offset
	    this.offsetAtt.setOffset(this.lastEnd,this.lastEnd);
	  
	  }

	@Override
	  public void reset() throws IOException {
	    super.reset();
		clearState();
	    bufIndex = 0;
	    offsetBase = 0;
	    bufLength = 0;
	    lastEnd=0;
	    charBuffer.reset();
	  }
	
	
}

/*
 * Marks, in a document, the stretches whose tokens also occur among the tokens of a keyword. The
 * document is tokenized in index mode and the keyword in search mode, with the same lengths.
 * highlighte clears all state, collects terms and offsets for both sides, and merges the offsets
 * of each matching document term into sorted, non-overlapping spans. addTag then wraps each span
 * in span tags. Because the state lives in fields, one instance can be reused only one call at a
 * time.
 */
package cn.net.zalsaza.ydb.tokenizer;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

public class Highlighter {
	
	
	String 		content;
	String 		keyword;
	String 		highlighter;
	
	List<String> 	cont_terms = new ArrayList<String>();
	List<Integer> 	cont_starts = new ArrayList<Integer>();
	List<Integer> 	cont_ends = new ArrayList<Integer>();
	/**
	 * A flat sorted list of start/end pairs: even indexes hold starts and odd indexes hold ends of
	 * merged highlight spans.
	 */
	List<Integer> 	cont_spans = new ArrayList<Integer>();

	List<String> 	key_terms = new ArrayList<String>();
	List<Integer> 	key_starts = new ArrayList<Integer>();
	List<Integer> 	key_ends = new ArrayList<Integer>();
	
	String 		tag_begin = "<span>";
	String 		tag_end = "</span>";
	
	public void reset(){
		content = "";
		keyword = "";
		highlighter = "";
		cont_terms.clear();
		cont_starts.clear();
		cont_ends.clear();
		cont_spans.clear();

		key_terms.clear();
		key_starts.clear();
		key_ends.clear();
	}
	
	void getTermOffset(SimpleTextAnalyzer analyzer,String item,List<String> terms,List<Integer> starts,List<Integer> ends) throws IOException{
		
		TokenStream tokenStream = analyzer.tokenStream("content", new StringReader(item));
		tokenStream.addAttribute(CharTermAttribute.class);
		tokenStream.addAttribute(OffsetAttribute.class);
		tokenStream.reset();
		
		while (tokenStream.incrementToken()) {
			CharTermAttribute charTermAttribute = tokenStream.getAttribute(CharTermAttribute.class);
			OffsetAttribute offsetAttribute = tokenStream.getAttribute(OffsetAttribute.class);
			terms.add(new String(charTermAttribute.buffer(), 0,charTermAttribute.length()));
			starts.add(offsetAttribute.startOffset());
			ends.add(offsetAttribute.endOffset());
		}
		
		tokenStream.close();
	}
	
	void addTerm(int start,int end){
		
		int s ,e;
		
		// Taking the offset modulo length+1 keeps the value between 0 and content.length(), so it
		// can always be used as an insert position in addTag.
		s = start % ( content.length() + 1 );
		e = end % ( content.length() + 1 );

		//开始查找
		int i=0;
		// Finds the first boundary at or after s. An even index means s falls outside every span,
		// and an odd index means s falls inside the span that ends there.
		for(i=0;i<cont_spans.size();i++){
			//小于偏移量则认为在第一个区间之前，被淘汰
			if(s<=cont_spans.get(i))
				break;
		}
		// Outside case: a zero-width pair [s,s] is inserted at i, and the removal and append below
		// widen it to e.
		if(i%2==0){
			//非覆盖区间
			cont_spans.add(i,s);
			cont_spans.add(i,s);
		}
		else
		{
			
			// Inside case: step back to that span's start so the removal below extends the
			// existing span.
			i--;
		}
		//delete around spans
		for(int j=cont_spans.size()-1;j>i;j--)
		{
			// Drops every later boundary that e reaches. Example: spans [0,3], new term 3..5 gives
			// i=1, then i=0; index 1 (value 3) is removed, leaving [0], and 5 is appended, giving
			// [0,5].
			if( e>= cont_spans.get(j) )
			{
				cont_spans.remove(j);
			}
		}
		// An odd size means an end was removed, so e becomes the new end. When e falls before an
		// existing end, nothing is removed and that end stays.
		if(cont_spans.size()%2!=0){
			cont_spans.add(i+1, e);
		}
	}
	
	void addTag(){
		int count = cont_spans.size()/2;
		StringBuilder buffer = new StringBuilder(content);
		// Inserting from the last pair backwards, and the end tag before the begin tag, keeps
		// every offset that has not yet been used valid.
		for(int i=count-1;i>=0;i--)
		{
			buffer.insert(cont_spans.get(i*2+1), tag_end);
			buffer.insert(cont_spans.get(i*2), tag_begin);
		}
		highlighter = buffer.toString();
	}
	
	public String highlighte(String doc,String key) throws IOException{
		
		reset();
		
		content = doc;
		keyword = key;
		highlighter = doc;
		
		// Document terms come from index mode and keyword terms from search mode, so a document
		// term is highlighted only if that exact string appears among the keyword's search-mode
		// terms.
		getTermOffset(new SimpleTextAnalyzer(false,255,3,1,false),doc,cont_terms,cont_starts,cont_ends);
		getTermOffset(new SimpleTextAnalyzer(false,255,3,1,true),key,key_terms,key_starts,key_ends);
		
		for(int i=0;i<cont_terms.size();i++)
		{
			if(key_terms.indexOf(cont_terms.get(i))!=-1)
			{
				//start to highlight it
				addTerm(cont_starts.get(i),cont_ends.get(i));
			}
		}
		
		addTag();
		
		return highlighter;
	}
	
	void printTermOffset(List<String> terms,List<Integer> starts,List<Integer> ends){
		for(int i=0;i<terms.size();i++)
		{
			System.out.println(terms.get(i)+":"+starts.get(i)+"->"+ends.get(i));
		}
	}
	
	@Override
	public String toString(){
		return "["+content+":"+keyword+"]"+highlighter;
	}
	
	public static void main(String args[]) throws IOException{
		String input =  "中华人民共和国";
		Highlighter hl = new Highlighter();
		hl.highlighte(input,"中华人");
		System.out.println(hl.toString());

		hl.highlighte(input,"中华人民");
		System.out.println(hl.toString());
		
		hl.highlighte(input,"华人民共");
		System.out.println(hl.toString());
		
		hl.highlighte(input,"民共和国");
		System.out.println(hl.toString());
		
		hl.highlighte(input,"共和国");
		System.out.println(hl.toString());
		
		hl.highlighte(input,"中华人民共和国");
		System.out.println(hl.toString());
		
		hl.highlighte("中华中华中华人民人民共和国","中华中华中华");
		System.out.println(hl.toString());
	}
}

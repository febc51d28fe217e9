/*
 * Prints comma-separated lines of random typed test data, one line per row, to standard output.
 * The row count comes from args[0], or is 100 when no argument is given. Each line has 48 fields.
 * The first 24 are always filled: integers of several ranges, two-decimal numbers and
 * "c_"-prefixed strings. The last 24 repeat those kinds, but each field is independently replaced
 * by \N about 11% of the time. Other helpers turn weighted lists into arrays for random picks.
 */
package cn.net.zalsaza.ydb.server.reader.kafka.importexample;

import java.util.ArrayList;

public class MrMakeTypeData {

	//1 随机获取一张银行卡 
	public static int randomCard(){
		// Math.random()*9999 truncates to 0..9998, and values below 1000 are lifted by 1000, so
		// the result is 1000..9998.
		int v = (int)(Math.random()*9999); 
		if(v<1000)
			v +=1000;
		return v;
	}
	//2随机取一个数组中的数据
	public static String randomGet(String[] str){
		// The index stays within 0..length-1. An empty array throws
		// ArrayIndexOutOfBoundsException.
		return str[(int)(Math.random()*str.length)];
	}
	//3 复制一定比例的数据，
	public static String[]  makeRage(String[] strarr){
		ArrayList<String> str = new ArrayList<String>();
		for(String s:strarr){
			String[] sr = s.split(",");
			int rate = 1;
			if(sr.length > 1){
				rate = Integer.parseInt(sr[1]);
			}
			for(int i =0;i<rate;i++){
				str.add(sr[0]);
			}
		}
		return str.toArray(new String[str.size()]);
	}
	/**
	 * Only the text before the first comma is kept. It is repeated a random 0..totalrate-1 times,
	 * so an entry can be left out and the result can be empty.
	 */
	public static String[]  makeRage(int totalrate,String[] strarr){
		ArrayList<String> str = new ArrayList<String>();
		for(String s:strarr){
			String[] sr = s.split(",");

			int rate = (int)(Math.random() * totalrate);

			for(int i =0;i<rate;i++){
				str.add(sr[0].replace(',', ' '));
			}
		}
		return str.toArray(new String[str.size()]);
	}
	
	
	
	
	// 产生012 0-rate的整数
	public static long random(int rate){		
		// Math.random() is below 1, so truncation yields 0..rate-1. random(8) returns 0..7.
		return  (long) (rate  * Math.random());
	}
	// 产生0-rate之间保留两位小数的浮点数
	public static double randomDouble(int rate){		
		// Scales by 100, truncates, then divides back, which keeps two decimals. With rate 8 and a
		// draw of 0.4567, 365.36 becomes 365 and then 3.65. The top value is rate-0.01.
		return  ((long)(rate * 100.0 * Math.random()))/100.0 ;
	}
	
	public static void main(String[] args) {

		int datasize = 100;
		if(args.length>0){
			datasize = Integer.parseInt(args[0]);
		}
		for(int i=0;i<datasize;i++){

			StringBuffer sb = new StringBuffer();
			// The first 24 fields, in groups of four: integers below 8/120/120/10000, two groups
			// below 8/64/32768/1e9, two groups of decimals and one of strings.
			sb.append(random(8));
			sb.append(",").append(random(120));
			sb.append(",").append(random(120));
			sb.append(",").append(random(10000));
			
			sb.append(",").append(random(8));
			sb.append(",").append(random(64));
			sb.append(",").append(random(32768));
			sb.append(",").append(random(1000000000));
			
			sb.append(",").append(random(8));
			sb.append(",").append(random(64));
			sb.append(",").append(random(32768));
			sb.append(",").append(random(1000000000));
			
			sb.append(",").append(randomDouble(8));
			sb.append(",").append(randomDouble(64));
			sb.append(",").append(randomDouble(32768));
			sb.append(",").append(randomDouble(1000000000));
			
			sb.append(",").append(randomDouble(8));
			sb.append(",").append(randomDouble(64));
			sb.append(",").append(randomDouble(32768));
			sb.append(",").append(randomDouble(1000000000));
			
			sb.append(",").append("c_"+random(8));
			sb.append(",").append("c_"+random(64));
			sb.append(",").append("c_"+random(32768));
			sb.append(",").append("c_"+random(1000000000));

			
			
			// random(100) returns 0..99, so <=10 matches 11 of 100 values. "\\N" writes a
			// backslash and N.
			sb.append(",").append((random(100)<=10)?"\\N":random(8));
			sb.append(",").append((random(100)<=10)?"\\N":random(120));
			sb.append(",").append((random(100)<=10)?"\\N":random(120));
			sb.append(",").append((random(100)<=10)?"\\N":random(10000));
			
			sb.append(",").append((random(100)<=10)?"\\N":random(8));
			sb.append(",").append((random(100)<=10)?"\\N":random(64));
			sb.append(",").append((random(100)<=10)?"\\N":random(32768));
			sb.append(",").append((random(100)<=10)?"\\N":random(1000000000));
			
			sb.append(",").append((random(100)<=10)?"\\N":random(8));
			sb.append(",").append((random(100)<=10)?"\\N":random(64));
			sb.append(",").append((random(100)<=10)?"\\N":random(32768));
			sb.append(",").append((random(100)<=10)?"\\N":random(1000000000));
			
			sb.append(",").append((random(100)<=10)?"\\N":randomDouble(8));
			sb.append(",").append((random(100)<=10)?"\\N":randomDouble(64));
			sb.append(",").append((random(100)<=10)?"\\N":randomDouble(32768));
			sb.append(",").append((random(100)<=10)?"\\N":randomDouble(1000000000));
			
			sb.append(",").append((random(100)<=10)?"\\N":randomDouble(8));
			sb.append(",").append((random(100)<=10)?"\\N":randomDouble(64));
			sb.append(",").append((random(100)<=10)?"\\N":randomDouble(32768));
			sb.append(",").append((random(100)<=10)?"\\N":randomDouble(1000000000));
			
			sb.append(",").append((random(100)<=10)?"\\N":"c_"+random(8));
			sb.append(",").append((random(100)<=10)?"\\N":"c_"+random(64));
			sb.append(",").append((random(100)<=10)?"\\N":"c_"+random(32768));
			sb.append(",").append((random(100)<=10)?"\\N":"c_"+random(1000000000));
			
			
			System.out.println(sb.toString());
		}

	}
}

/*
 * Pulls successive substrings out of a text. GetNext returns what lies between the markers fr and
 * rr from position cur on and moves cur past rr, or returns notFoundStr when a marker is missing.
 */
package com.ralleZa.TaipeiBusLibrary;

public class mizstr {
	public String str;
	public String fr;
	public String rr;
	public Integer cur=0;
	public String notFoundStr="mizN/A";
	public mizstr(String text){
		str=text;
 	}
	public Boolean GoBeginPoint(String beginpoint){
		Boolean result;
		int head;
		head=str.indexOf(beginpoint);
		if(head<0){
			result=false;
		}
		else{
			cur=head+1;
			result=true;
		}
		return result;
	}
	/**
	 * For example, with str a[x]b[y], fr [ and rr ], the first call gives x and sets cur to 4, and
	 * the next call gives y.
	 */
	public String GetNext(){
		String gstr=notFoundStr;
		int head;
		head=str.indexOf(fr,cur);
		if(head<0 && fr.length()>0){
			gstr=notFoundStr;
		}
		else{
			if(fr.length()==0)
				head=cur;
			int tail=str.indexOf(rr,head+fr.length());
			if(tail<0)
				gstr=notFoundStr;
			else{
				gstr=str.substring(head+fr.length(),tail);
				cur=tail+rr.length();
			}
		}
		return gstr;
	}
}

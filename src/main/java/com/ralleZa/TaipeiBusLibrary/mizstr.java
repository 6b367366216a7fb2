package com.ralleZa.TaipeiBusLibrary;

public class mizstr {
	public String str;
	public String fr;
	public String rr;
	public Integer cur=0;
	public String notFoundStr="mizN/A";
	public mizstr(String tempstr){
		str=tempstr;
 	}
	public Boolean GoBeginPoint(String beginpoint){
		Boolean result;
		int foot;
		foot=str.indexOf(beginpoint);
		if(foot<0){
			result=false;
		}
		else{
			cur=foot+1;
			result=true;
		}
		return result;
	}
	public String GetNext(){
		String gstr=notFoundStr;
		int foot;
		foot=str.indexOf(fr,cur);
		if(foot<0 && fr.length()>0){
			gstr=notFoundStr;
		}
		else{
			if(fr.length()==0)
				foot=cur;
			int tail=str.indexOf(rr,foot+fr.length());
			if(tail<0)
				gstr=notFoundStr;
			else{
				gstr=str.substring(foot+fr.length(),tail);
				cur=tail+rr.length();
			}
		}
		return gstr;
	}
}

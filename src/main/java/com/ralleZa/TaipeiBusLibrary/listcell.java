/*
 * A LinearLayout row that polls a bus-arrival source for one stop and direction, described by the
 * nd Bundle, and turns each reply into a per-stop table plus a status for that stop. The
 * constructor schedules a mytt task on a java.util.Timer. Its run method picks a source from nd's
 * city key, the useapi preference and keys in app.mdkey, downloads the reply on the timer thread
 * and hands the text to a parser. Each parser fills arrtable, and most of them, unless isaddline
 * is set, find the row whose st matches nd's st and derive status, status2, carloc, orderby and
 * selectedpos from it. The parsers queue the next scan through reschedule and message the owning
 * tablevc or templatevc through notifyPVC, while uiHandler shows or hides the progress bar from
 * run's messages.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class listcell extends LinearLayout{
	/**
	 * Rows for the chosen direction, one Bundle per stop with st and time strings and, when a bus
	 * is known there, carno and carinout. taipei, taipei5284, tc2 and ks3 replace the list on each
	 * scan; newtaipei2017 instead fills and updates the same list across scans.
	 */
	public ArrayList<Bundle> arrtable;
	/**
	 * Index in arrtable of the row matching nd's st; it is set only when a match is found, so
	 * otherwise it keeps the previous scan's value.
	 */
	public Integer selectedpos;
	/**
	 * Minutes until the next bus at the selected stop. It is reset to 999 before each search and
	 * stays 999 when the stop is missing or its time is not a number, such as the not-yet-departed
	 * text.
	 */
	public Integer orderby;
	/**
	 * When true, reschedule does nothing, which ends the polling chain once any task already
	 * queued has run.
	 */
	public Boolean iscancel;
	/**
	 * Display text for the selected stop's time; it starts as the loading text 載入中, and a bare
	 * number gets 分 (minutes) appended.
	 */
	public String status;
	/**
	 * Minutes text computed from an earlier stop by the parsers' backward walk; empty when that
	 * walk finds no stop with more minutes.
	 */
	public String status2;
	/**
	 * Stop name set during the backward walk for each earlier stop whose minutes do not exceed the
	 * running value; it is never cleared, so a scan that sets nothing keeps the old name.
	 */
	public String carloc;
	public Integer groupid;
	private ApplicationBanner app;
	/**
	 * The pending mytt task. A TimerTask cannot be scheduled twice, so reschedule creates a new
	 * one every time.
	 */
	TimerTask scanTask;
	/**
	 * Describes what to poll: run and the parsers read its city, linename, lineid, dirid and st
	 * strings. It must be assigned before the first scan fires one second after construction;
	 * while it is null, run throws into its catch and retries every two seconds.
	 */
	public Bundle nd;
	public String linename;

	public Integer index;

	/**
	 * The private preferences file named mdkey; run reads the API choice from it under
	 * ApplicationBanner.useapikey and treats a missing entry as 1.
	 */
	private SharedPreferences settings;
	/**
	 * Posts a what 0 message to each owner that is set: the tablevc handler gets this cell as obj,
	 * the templatevc handler gets no obj. It is called from the timer thread, so the Handlers
	 * carry the update over to their own threads.
	 */
	private void notifyPVC() {
		if (this.ptablevc != null) {
            Message message = new Message();
            message.what = 0;
            message.obj = this;
            this.ptablevc.handler.sendMessage(message);
        }
    	if (this.pvc != null) {
            Message message = new Message();
            message.what = 0;
            this.pvc.handler.sendMessage(message);
        }
	}
	/**
	 * Replaced rather than reused by reschedule, because a cancelled java.util.Timer accepts no
	 * new tasks.
	 */
	public Timer timer = new Timer();
	
	/**
	 * Parses the plain-text reply of the useapi 0 source. Field 0 is the stop name, field 1 the
	 * minutes (-1 and 0 map to the not-departed and arriving texts) and field 2 a direction
	 * number. Unlike the other parsers called from run, it does not check isaddline.
	 */
	private void taipei(String c) {
        ArrayList<Bundle> arr = new ArrayList<Bundle>();
        // The regex \_\| matches the literal pair _|, and fields are split on _, so for example
        // StopA_,5_,1_|StopB_,0_,1 gives two records with three fields each.
        String[] records = c.split("\\_\\|");
        for(int i=0; i<records.length; i++) {
        	String[] fields = records[i].split("_,");
        	// This breaks rather than continues, so one record with fewer than three fields drops
        	// every record after it.
        	if(fields.length<3) break;
        	Bundle d = new Bundle();
        	d.putString("st", fields[0].toString());
        	if(fields[1].equals("-1")) {
            	d.putString("time", "尚未發車");
        	}
        	else if(fields[1].equals("0")) {
            	d.putString("time", "進站中");
        	}
        	else {
            	// Any other value is shown as minutes, e.g. 7 becomes 7分.
            	d.putString("time", String.format("%s分", fields[1].toString()));
        	}
        	// A record is kept when field 2 minus one equals dirid: with dirid 0, field 2 of 1 is
        	// kept and 2 is skipped. A non-numeric field here throws past this method into run's
        	// catch, which retries in two seconds.
        	if((Integer.parseInt(fields[2].toString())-1)==Integer.parseInt(nd.getString("dirid"))) arr.add(d);
        }
        arrtable = arr;

    	Boolean bfound = false;
        orderby = 999;
        // Only the first row whose st equals nd's st is examined, because the body ends with
        // break.
        for(Integer i=0; i<arr.size(); i++) {
        	Bundle d = arr.get(i);
        	if(!d.getString("st").contentEquals(nd.getString("st"))) continue;
    		selectedpos = i;
        	bfound = true;
            String status2 = "";
        	String ret = d.getString("time");
    		String minstr = ret;
            // The arriving and about-to-arrive texts count as 0 minutes so they can be compared
            // with numeric rows.
            minstr = minstr.replace("分","");
            minstr = minstr.replace("進站中","0");
            minstr = minstr.replace("將到站","0");
            try {
				// A non-numeric time such as the not-departed text throws here, which leaves
				// orderby at 999 and status2 empty.
				Integer nextmin = Integer.parseInt(minstr);
				this.orderby = nextmin;
				// Walks back toward the route start while the minutes do not grow, setting carloc
				// at each such stop. The first earlier stop with more minutes sets status2 to its
				// minutes plus the selected stop's minutes plus one. Example: times 8, 3, 5 at
				// indexes 0 to 2 with the stop at 2: j=1 gives 3<=5, so carloc is stop 1 and
				// nextmin becomes 3; j=0 gives 8>3, so status2 is 8+5+1 = 14分.
				for (int j = i-1; j>=0; j--) {
		        	Bundle d2 = arr.get(j);
		            String prevminstr = d2.getString("time");
		            prevminstr = prevminstr.replace("分","");
		            prevminstr = prevminstr.replace("進站中","0");
		            // A non-numeric earlier time throws and ends the walk; orderby and any carloc
		            // set so far are kept.
		            Integer prevmin = Integer.parseInt(prevminstr.replace("將到站","0"));
		            if (prevmin <= nextmin) {
		            	this.carloc = d2.getString("st");
		            }
		            if (prevmin > nextmin) {
		            	status2 = Integer.toString(prevmin+Integer.parseInt(minstr)+1)+"分";
		                break;
		        	}
		            nextmin = prevmin;
		        }
			} catch (NumberFormatException e) {
			}
            // Only a bare number gets 分 appended; times that already end in 分, and other texts,
            // throw and are kept as they are.
            try {
				Integer.parseInt(ret);
            	ret+="分";
			} catch (NumberFormatException e) {
			}
    		this.status = ret;
    		this.status2 = status2;
    		// After a match the next scan comes in ten seconds, and it is queued before the owners
    		// are told.
    		reschedule(10000);
    		notifyPVC();
    		break;
        }
    	// With no match, a tablevc owner is still notified on the ten-second cycle; without one,
    	// the cell retries after three seconds and sends nothing.
    	if (!bfound && this.ptablevc!=null) {
    		reschedule(10000);
    		notifyPVC();
    	} else if (!bfound) {
    		reschedule(3000);
    	}
	}
	
	/**
	 * Extracts one direction's rows from the HTML page: key selects the row class, and each row
	 * yields a stop name, a time and, when a bus marker is present, a car number. Markers are read
	 * from the 5284arr2 dictionary of app.mdkey through getndstr, each call also passing a literal
	 * marker.
	 */
	private ArrayList<Bundle> taipei5284arr2(String c, String key) {
        ArrayList<Bundle> arr = new ArrayList<Bundle>();
        mizstr om = new mizstr(c);
        NSDictionary d5284arr2 = (NSDictionary) app.mdkey.get("5284arr2");
        String k1 = app.getndstr(d5284arr2, "1", "<tr class=\"%@\">");
        String k2 = app.getndstr(d5284arr2, "2", "</tr>");
        // The row marker's %@ placeholder is turned into %s so String.format can insert key, e.g.
        // the ttego class.
        om.fr = String.format(k1.replace("%@", "%s"), key);
        om.rr = k2;
        while(true) {
            String st=""; String time = "";
            boolean bfound;
            String carno = "", carinout = "0";
            // Rows are read until GetNext returns notFoundStr.
            String tr = om.GetNext(); if (tr==om.notFoundStr) break;
            
            String k3 = app.getndstr(d5284arr2, "3", "<br><img");
            String k4 = app.getndstr(d5284arr2, "4", ">");
            // The bus lookups run on a separate scanner over the row text, so they do not move the
            // row scanner om.
            mizstr o = new mizstr(tr);

            o.fr = k3;
            o.rr = k4;
            // A match for markers 3 and 4 sets carinout to 1; otherwise markers 5 and 6 are tried,
            // and a match there leaves carinout at 0.
            c = o.GetNext(); if (c==o.notFoundStr) {
            	bfound = false;
            } else {
            	carinout = "1";
            	bfound = true;
            }
            
            if (!bfound) {
                 String k5 = app.getndstr(d5284arr2, "5", "<img");
                 String k6 = app.getndstr(d5284arr2, "6", ">");
                 o.fr = k5;
                 o.rr = k6;
                 c = o.GetNext(); if (c==o.notFoundStr) {
                	 bfound = false;
                 } else {
                	 bfound = true;
                 }
            }
            if (bfound) {
                String k7 = app.getndstr(d5284arr2, "7", "<font style=");
                String k8 = app.getndstr(d5284arr2, "8", "<");
                o.fr = k7;
                o.rr = k8;
                // The car number is the text after the first > in the matched span; with no > it
                // stays empty and no car is recorded.
                c = o.GetNext(); if (c!=o.notFoundStr) {
                    int pos = c.indexOf(">");
                    if (pos != -1) {
                        carno = c.substring(pos+1);
                    }
                }
            }
            
            
            // Stop name and time are read with a fresh scanner over the row: markers 9 and 10
            // first, then 11 and 12 for the name, then 13 and 14 for the time. Any miss ends
            // parsing altogether and returns the rows gathered so far.
            mizstr o1 = new mizstr(tr);

            String k9 = app.getndstr(d5284arr2, "9", "<a href");
            String k10 = app.getndstr(d5284arr2, "10", ">");
            o1.fr = k9;
            o1.rr = k10;
            c = o1.GetNext(); if (c==o1.notFoundStr) break;

            String k11 = app.getndstr(d5284arr2, "11", "");
            String k12 = app.getndstr(d5284arr2, "12", "</a>");
            o1.fr = k11;
            o1.rr = k12;
            c = o1.GetNext(); if (c==o1.notFoundStr) break;
            st = c;

            String k13 = app.getndstr(d5284arr2, "13", "<td align=center nowrap>");
            String k14 = app.getndstr(d5284arr2, "14", "<");
            o1.fr = k13;
            o1.rr = k14;
            c = o1.GetNext(); if (c==o1.notFoundStr) break;
            time = c;

            Bundle tmpd = new Bundle();
            tmpd.putString("st", st);
            tmpd.putString("time",  time);
            
            // carno and carinout are stored only when a number was found, so a row with a bus
            // marker but no number looks the same as a row without a bus.
            if (carno.length()>0) {
            	tmpd.putString("carno", carno);
            	tmpd.putString("carinout", carinout);
            }
            arr.add(tmpd);
        }
        return arr;
	}
	
	
	private ArrayList<Bundle> taipei5284arr(String c, String key) {
        ArrayList<Bundle> arr = new ArrayList<Bundle>();
        mizstr o = new mizstr(c);
        
        while(true) {
            String st=""; String time = "";
            Bundle tmpd = new Bundle();
            o.fr = "<tr class=\""+key+"\"><td>";
            o.rr = "\">";
            c = o.GetNext(); if (c==o.notFoundStr) break;

            o.fr = "";
            o.rr = "</a></td>";
            c = o.GetNext(); if (c==o.notFoundStr) break;
            st = c;


            
            o.fr = "<td align=center nowrap>";
            o.rr = "<";
            c = o.GetNext(); if (c==o.notFoundStr) break;
            time = c;

            while(true) {
                int pos = time.indexOf("<br>ASDDSA");
                if (pos<0) break;
                time = time.substring(pos+4);
            }

            tmpd.putString("st", st);
            tmpd.putString("time",  time);
            arr.add(tmpd);
        }
        return arr;
	}
	
	/**
	 * Normalises the HTML reply, parses both directions and keeps the one for nd's dirid: 0
	 * selects the ttego rows and any other value the tteback rows. Replacements come from the
	 * replace array of the 5284 dictionary as k/v pairs applied in order. With no array, a
	 * built-in set folds the numbered row classes into ttego and tteback and rewrites some cell
	 * tags.
	 */
	private void taipei5284(String c) {
		NSDictionary d5284 = (NSDictionary) app.mdkey.get("5284");
        NSArray arrreplace = (NSArray) d5284.get("replace");
        if(arrreplace == null) {
        	c = c.replace("ttego1", "ttego"); 
        	c = c.replace("ttego2", "ttego"); 
        	c = c.replace("tteback1", "tteback"); 
        	c = c.replace("tteback2", "tteback"); 
            c = c.replace("<td align=center nowrap><img ", "<dd align=center nowrap><img"); 
            c = c.replace("</font><br>", "<td align=center nowrap>"); 
            c = c.replace("<td align=center nowrap><img", "<dd align=center nowrap><img");
        } else {
        	for(int i=0; i< arrreplace.count(); i++) {
        		NSDictionary d = (NSDictionary) arrreplace.objectAtIndex(i);
        		String k = d.get("k").toString();
        		String v = d.get("v").toString();
            	c = c.replace(k, v); 
        	}
        }
        ArrayList<Bundle> arr0 = taipei5284arr2(c, "ttego");
        ArrayList<Bundle> arr1 = taipei5284arr2(c, "tteback");
        

        ArrayList<Bundle> arr = nd.getString("dirid").contentEquals("0")?arr0:arr1;
        arrtable = arr;
        
        // When isaddline is true, the selected-stop search and its status fields are skipped; the
        // code after this block only reschedules in ten seconds and notifies.
        if (!isaddline) {
	        Boolean bfound = false;
	        orderby = 999;
	        // This is the same search and backward walk as in taipei, with the same example
	        // numbers, applied to the kept direction.
	        for(Integer i=0; i<arr.size(); i++) {
	        	Bundle d = arr.get(i);
	        	if(!d.getString("st").contentEquals(nd.getString("st"))) continue;
	    		this.selectedpos = i;
	        	bfound = true;
	            String status2 = "";
	        	String ret = d.getString("time");
	    		String minstr = ret;
	            minstr = minstr.replace("分","");
	            minstr = minstr.replace("進站中","0");
	            minstr = minstr.replace("將到站","0");
	            try {
					Integer nextmin = Integer.parseInt(minstr);
					this.orderby = nextmin;
					for (int j = i-1; j>=0; j--) {
			        	Bundle d2 = arr.get(j);
			            String prevminstr = d2.getString("time");
			            prevminstr = prevminstr.replace("分","");
			            prevminstr = prevminstr.replace("進站中","0");
			            Integer prevmin = Integer.parseInt(prevminstr.replace("將到站","0"));
			            if (prevmin <= nextmin) {
			            	this.carloc = d2.getString("st");
			            }
			            if (prevmin > nextmin) {
			            	status2 = Integer.toString(prevmin+Integer.parseInt(minstr)+1)+"分";
			                break;
			        	}
			            nextmin = prevmin;
			        }
				} catch (NumberFormatException e) {
				}
	            try {
					Integer.parseInt(ret);
	            	ret+="分";
				} catch (NumberFormatException e) {
				}
        		this.status = ret;
        		this.status2 = status2;
	    		reschedule(10000);
        		notifyPVC();
        		break;
	        }
	    	// When the stop is missing, the timing is the same as in taipei: ten seconds with a
	    	// tablevc owner, otherwise a silent three-second retry.
	    	if (!bfound && this.ptablevc!=null) {
	    		reschedule(10000);
	        	notifyPVC();
	    	} else if (!bfound) {
	    		reschedule(3000);
	    	}
	    	return;
        }
        reschedule(10000);
    	notifyPVC();
	}
	/**
	 * Handles the two-step source that run uses when ntpUse5284api is not 1. While arrtable is
	 * empty the reply is an HTML page and only stop names are collected. Once arrtable has rows,
	 * the reply is JSON: its Etas array is matched to rows by position and its Buses array places
	 * car numbers by index. Replacements come from the replace array of ntpstr; keys and markers
	 * come from the ntp2017 dictionary, which may be absent.
	 */
	private void newtaipei2017(String c) {
		NSDictionary ntp2017 = (NSDictionary) app.mdkey.get("ntp2017");
		if (ntp2017 == null)
			ntp2017 = new NSDictionary();
		NSDictionary dntp = (NSDictionary) app.mdkey.get("ntpstr");
		NSArray arrreplace = (NSArray) dntp.get("replace");
        if(arrreplace != null) {
        	for(int i=0; i< arrreplace.count(); i++) {
        		NSDictionary d = (NSDictionary) arrreplace.objectAtIndex(i);
        		String k = d.get("k").toString();
        		String v = d.get("v").toString();
            	c = c.replace(k, v); 
        	}
        }
		// timemap maps status codes found in an eta to display text, and a built-in map is used
		// when it is absent. Every key is applied with String.replace, so a code is replaced
		// wherever it appears inside the eta.
		NSDictionary dtimemap = (NSDictionary) ntp2017.get("timemap");
		if (dtimemap == null) {
			dtimemap = new NSDictionary();
			dtimemap.put("255", "未發車");
			dtimemap.put("254", "末班已過");
			dtimemap.put("253", "交管不停");
			dtimemap.put("252", "本日停駛");
		}
		
		// first pass: collect the stop names only, then fetch the estimates
		if (arrtable.size()==0) {
			String fr = app.getndstr(ntp2017, "0", "<div class=\"stopName\"><span class=\"center\">");
			String rr = app.getndstr(ntp2017, "1", "<");
			mizstr o = new mizstr(c);
			o.fr = fr;
			o.rr = rr;
			while(true) {
				String st = o.GetNext(); if(st==o.notFoundStr) break;
				Bundle tmpd = new Bundle();
	        	tmpd.putString("st", st);
	        	arrtable.add(tmpd);
			}
			// reschedule(0) fetches the estimates at once, because run switches to the JSON URL as
			// soon as arrtable is non-empty; a page with no stop names is retried after two
			// seconds.
			if(arrtable.size()>0) {
				reschedule(0);
				return;
			}
			reschedule(2000);
			return;
		}
		
		try {
			// Any JSON error, missing key or bad value lands in the catch below, which retries in
			// two seconds without notifying the owners.
			JSONObject djson = new JSONObject(c);
			String key = app.getndstr(ntp2017, "2", "Etas");
			JSONArray a = djson.getJSONArray(key);
			// Etas entries are paired with rows by position. Entries beyond arrtable's size are
			// ignored, and rows beyond the array's length keep their earlier time or get the
			// default below.
			for (int i=0; i<a.length() && i<= arrtable.size()-1; i++) {
				Bundle d = arrtable.get(i);
				JSONObject etad = (JSONObject)a.get(i);
				key = app.getndstr(ntp2017, "3", "eta");
				String eta = etad.get(key).toString();
				for (String k : dtimemap.allKeys()) {
					eta = eta.replace(k, dtimemap.get(k).toString());
				}
				// A numeric eta under 3 becomes the about-to-arrive text from key 4, e.g. 2
				// becomes that text and 7 becomes 7分.
				if (app.isnumeric(eta)) {
					if (Integer.parseInt(eta) < 3) {
						eta = app.getndstr(ntp2017, "4", "將到站");
					} else {
						eta = String.format("%s分", eta);
					}
				} 
				d.putString("time", eta);
			}
			// Rows that never received a time get the text mapped from key 255, so the search
			// below can read a time from each row.
			for (Bundle tmpd: arrtable) {
				if (!tmpd.containsKey("time")) {
					tmpd.putString("time", dtimemap.get("255").toString());
				}
			}
			// Car numbers are cleared before the Buses array is applied, so a bus that has moved
			// on does not stay on its old stop.
			for (Bundle tmpd: arrtable) {
				if (tmpd.containsKey("carno")) tmpd.remove("carno");
			}
			
			key = app.getndstr(ntp2017, "5", "Buses");
			a = djson.getJSONArray(key);
			String idx = app.getndstr(ntp2017, "6", "idx");
			String bn = app.getndstr(ntp2017, "7", "bn");
			for (int i=0; i<a.length(); i++) {
				JSONObject dbus = a.getJSONObject(i);
				// idx is used as a zero-based row index, and indexes at or past arrtable's size
				// are skipped.
				int index = dbus.getInt(idx);
				if (index < arrtable.size()) {
					Bundle tmpd = arrtable.get(index);
					tmpd.putString("carno", dbus.getString(bn));
					String io = app.getndstr(ntp2017, "io", "io");
					// An io value of o sets carinout to 1; any other value sets carinout to 0 and
					// forces the row's time to the arriving text, overriding its eta.
					if(dbus.getString(io).equals("o")) {
						tmpd.putString("carinout", "1");
					} else {
						tmpd.putString("carinout","0");
						tmpd.putString("time", "進站中");
					}
				}
			}
			
		} catch (Exception e) {
			reschedule(2000);
			return;
		}
        // This is the same selected-stop search as in taipei, but it retries after two seconds
        // when there is no owner table, and here the owners are notified before the next scan is
        // queued.
        if (!isaddline) {
	    	Boolean bfound = false;
	        orderby = 999;
	        for(Integer i=0; i<arrtable.size(); i++) {
	        	Bundle d = arrtable.get(i);
	        	if(!d.getString("st").contentEquals(nd.getString("st"))) continue;
	    		this.selectedpos = i;
	        	bfound = true;
	        	String status2 = "";
	        	String ret = d.getString("time");
	    		String minstr = ret;
	            minstr = minstr.replace("分","");
	            minstr = minstr.replace("進站中","0");
	            minstr = minstr.replace("將到站","0");
	            try {
					Integer nextmin = Integer.parseInt(minstr);
					this.orderby = nextmin;
					for (int j = i-1; j>=0; j--) {
			        	Bundle d2 = arrtable.get(j);
			            String prevminstr = d2.getString("time");
			            prevminstr = prevminstr.replace("分","");
			            prevminstr = prevminstr.replace("進站中","0");
			            Integer prevmin = Integer.parseInt(prevminstr.replace("將到站","0"));
			            if (prevmin <= nextmin) {
			            	this.carloc = d2.getString("st");
			            }
			            if (prevmin > nextmin) {
			            	status2 = Integer.toString(prevmin+Integer.parseInt(minstr)+1)+"分";
			                break;
			        	}
			            nextmin = prevmin;
			        }
				} catch (NumberFormatException e) {
				}
	            try {
					Integer.parseInt(ret);
	            	ret+="分";
				} catch (NumberFormatException e) {
				}
        		this.status = ret;
        		this.status2 = status2;
        		notifyPVC();
	    		reschedule(10000);
	    		break;
	        }
	    	if (!bfound && this.ptablevc!=null) {
	    		reschedule(10000);
	        	notifyPVC();
	    	} else if (!bfound) {
	    		reschedule(2000);
	    	}
	    	return;
        }
    	reschedule(10000);
		notifyPVC();
	}
	private void newtaipei2(String c) {
		NSDictionary ntp2 = (NSDictionary) app.mdkey.get("ntp2");
		NSDictionary dntp = (NSDictionary) app.mdkey.get("ntpstr");
		NSDictionary dtimemap = (NSDictionary) ntp2.get("timemap");
		if (dtimemap == null) {
			dtimemap = new NSDictionary();
			dtimemap.put("255", "未發車");
			dtimemap.put("254", "末班已過");
			dtimemap.put("253", "交管不停");
			dtimemap.put("252", "本日停駛");
		}
		for (String k : dntp.allKeys()) {
			c = c.replace(k, dntp.get(k).toString());
		}
		
		
		if (arrtable.size()==0) {
			String fr = app.getndstr(ntp2, "0", "<div class=\"stopName\"><span class=\"center\">");
			String rr = app.getndstr(ntp2, "1", "<");
			mizstr o = new mizstr(c);
			o.fr = fr;
			o.rr = rr;
			while(true) {
				String st = o.GetNext(); if(st==o.notFoundStr) break;
				Bundle tmpd = new Bundle();
	        	tmpd.putString("st", st);
	        	arrtable.add(tmpd);
			}
			if(arrtable.size()>0) {
				reschedule(0);
				return;
			}
			reschedule(2000);
			return;
		}
		
		try {
			JSONObject djson = new JSONObject(c);
			String key = app.getndstr(ntp2, "2", "Etas");
			JSONArray a = djson.getJSONArray(key);
			for (int i=0; i<a.length() && i<= arrtable.size()-1; i++) {
				Bundle d = arrtable.get(i);
				JSONObject etad = (JSONObject)a.get(i);
				key = app.getndstr(ntp2, "3", "eta");
				String eta = etad.get(key).toString();
				for (String k : dtimemap.allKeys()) {
					eta = eta.replace(k, dtimemap.get(k).toString());
				}
				if (app.isnumeric(eta)) {
					if (Integer.parseInt(eta) < 3) {
						eta = app.getndstr(ntp2, "4", "將到站");
					} else {
						eta = String.format("%s分", eta);
					}
				}
				d.putString("time", eta);
			}
			for (Bundle tmpd: arrtable) {
				if (!tmpd.containsKey("time")) {
					tmpd.putString("time", dtimemap.get("255").toString());
				}
			}
			for (Bundle tmpd: arrtable) {
				if (tmpd.containsKey("carno")) tmpd.remove("carno");
			}
			
			key = app.getndstr(ntp2, "5", "Buses");
			a = djson.getJSONArray(key);
			String idx = app.getndstr(ntp2, "6", "idx");
			String bn = app.getndstr(ntp2, "7", "bn");
			for (int i=0; i<a.length(); i++) {
				JSONObject dbus = a.getJSONObject(i);
				int index = dbus.getInt(idx);
				if (index < arrtable.size()) {
					Bundle tmpd = arrtable.get(index);
					tmpd.putString("carno", dbus.getString(bn));
					String io = app.getndstr(ntp2, "io", "io");
					if(dbus.getString(io).equals("o")) {
						tmpd.putString("carinout", "1");
					} else {
						tmpd.putString("carinout","0");
						tmpd.putString("time", "進站中");
					}
				}
			}
			
		} catch (Exception e) {
			reschedule(2000);
			return;
		}
        if (!isaddline) {
	    	Boolean bfound = false;
	        orderby = 999;
	        for(Integer i=0; i<arrtable.size(); i++) {
	        	Bundle d = arrtable.get(i);
	        	if(!d.getString("st").contentEquals(nd.getString("st"))) continue;
	    		this.selectedpos = i;
	        	bfound = true;
	        	String status2 = "";
	        	String ret = d.getString("time");
	    		String minstr = ret;
	            minstr = minstr.replace("分","");
	            minstr = minstr.replace("將到站","0");
	            try {
					Integer nextmin = Integer.parseInt(minstr);
					this.orderby = nextmin;
					for (int j = i-1; j>=0; j--) {
			        	Bundle d2 = arrtable.get(j);
			            String prevminstr = d2.getString("time");
			            prevminstr = prevminstr.replace("分","");
			            Integer prevmin = Integer.parseInt(prevminstr.replace("將到站","0"));
			            if (prevmin <= nextmin) {
			            	this.carloc = d2.getString("st");
			            }
			            if (prevmin > nextmin) {
			            	status2 = Integer.toString(prevmin+Integer.parseInt(minstr)+1)+"分";
			                break;
			        	}
			            nextmin = prevmin;
			        }
				} catch (NumberFormatException e) {
				}
	            try {
					Integer.parseInt(ret);
	            	ret+="分";
				} catch (NumberFormatException e) {
				}
        		this.status = ret;
        		this.status2 = status2;
        		notifyPVC();
	    		reschedule(10000);
	    		break;
	        }
	    	if (!bfound && this.ptablevc!=null) {
	    		reschedule(10000);
	        	notifyPVC();
	    	} else if (!bfound) {
	    		reschedule(2000);
	    	}
	    	return;
        }
    	reschedule(10000);
		notifyPVC();
	}
	private void newtaipei(String c) {
        c = c.replace("分鐘", "分");
        c = c.replace("<td>約", "<td>");
        mizstr o = new mizstr(c);
        if (!o.GoBeginPoint("table border")) {
        	reschedule(2000);
    		return;
        }
        c = c.substring(o.cur);
        o = new mizstr(c);
        o.fr = "<td>";
        o.rr = "</td>";
        Integer cellno = 0;
        ArrayList<Bundle> arr0 = new ArrayList<Bundle>();
        ArrayList<Bundle> arr1 = new ArrayList<Bundle>();
        Bundle tmpd = null;
        // cells come in groups of four: stop/time for each of the two directions
        while(true) {
        	c = o.GetNext(); if(c==o.notFoundStr) break;
        	if (cellno % 4 ==0 || cellno % 4 ==2) {
        		tmpd = new Bundle();
        		tmpd.putString("st", c);
        	}
        	else {
        		tmpd.putString("time", c);
        	}
        	if (cellno % 4 ==1) arr0.add(tmpd);
        	else if (cellno % 4 ==3) arr1.add(tmpd);
        	cellno++;
        }
        
        ArrayList<Bundle> arr = nd.getString("dirid").contentEquals("0")?arr0:arr1;
        arrtable = arr;
        
    	Boolean bfound = false;
        orderby = 999;
        for(Integer i=0; i<arr.size(); i++) {
        	Bundle d = arr.get(i);
        	if(!d.getString("st").contentEquals(nd.getString("st"))) continue;
    		this.selectedpos = i;
        	bfound = true;
            String status2 = "";
        	String ret = d.getString("time");
    		String minstr = ret;
            minstr = minstr.replace("分","");
            minstr = minstr.replace("進站中","0");
            try {
				Integer nextmin = Integer.parseInt(minstr);
				this.orderby = nextmin;
				for (int j = i-1; j>=0; j--) {
		        	Bundle d2 = arr.get(j);
		            String prevminstr = d2.getString("time");
		            prevminstr = prevminstr.replace("分","");
		            Integer prevmin = Integer.parseInt(prevminstr.replace("進站中","0"));
		            if (prevmin <= nextmin) {
		            	this.carloc = d2.getString("st");
		            }
		            if (prevmin > nextmin) {
		            	status2 = Integer.toString(prevmin+Integer.parseInt(minstr)+1)+"分";
		                break;
		        	}
		            nextmin = prevmin;
		        }
			} catch (NumberFormatException e) {
			}
            ret = ret.replace("目前未發車", "尚未發車");
            try {
				Integer.parseInt(ret);
            	ret+="分";
			} catch (NumberFormatException e) {
			}
    		this.status = ret;
    		this.status2 = status2;
    		notifyPVC();
    		reschedule(10000);
    		break;
        }
    	if (!bfound && this.ptablevc!=null) {
    		reschedule(10000);
    		notifyPVC();
    	} else if (!bfound) {
    		reschedule(2000);
    	}
	}
    private void ks2(JSONArray jar) {
    	String lastcar = "";
        ArrayList<Bundle> arr = new ArrayList<Bundle>();
        try {
        	NSDictionary dxmlkey = (NSDictionary) app.mdkey.get("xmlkey");
            String xmlgoback = app.getndstr(dxmlkey, "4", "GoBack");
            String xmlcarid = app.getndstr(app.mdkey, "202", "carId");
            String xmlnull = app.getndstr(app.mdkey, "203", "null");
            String xmlvalue = app.getndstr(app.mdkey, "204", "Value");
            String xmlcometime = app.getndstr(app.mdkey, "205", "comeTime");
            String xmlnocar = app.getndstr(app.mdkey, "206", "--");

            for(int i=0; i<jar.length(); i++) {
        		JSONObject jo = jar.getJSONObject(i);
    			if(Integer.parseInt(jo.getString(xmlgoback))-1 != Integer.parseInt(nd.getString("dirid"))) 
    				continue;
            	Bundle tmpd = new Bundle();
            	if(jo.getString(xmlcarid).length() >0 && !jo.getString(xmlcarid).equals(lastcar)) {
            		tmpd.putString("carno", jo.getString(xmlcarid));
            		lastcar = jo.getString(xmlcarid);
            	}
	            String time = jo.getString(xmlvalue);
				try {
					int myNum = Integer.parseInt(time);
					if (myNum<0) time = xmlnull;
				} catch (NumberFormatException e) {}
	            
	            if(time.equals(xmlnull)) {
	            	time = jo.getString(xmlcometime);
	            	if (time.length()==0) time = xmlnocar;
	            }
	            else if(time.equals("0")) time = "進站中";
	            else if(time.equals("1")) time = "將到站";
	            else time = String.format("%s分", time);
	            // a clock time (HH:mm) is turned into minutes from now when under an hour
            	if (time.indexOf(":")!=-1) {
            		Date dt = new Date();
            		SimpleDateFormat dfymd = new SimpleDateFormat("yyyy/MM/dd");
            		SimpleDateFormat dfymdhm = new SimpleDateFormat("yyyy/MM/dd HH:mm");
					try {
						Date lstime = dfymdhm.parse(dfymd.format(dt)+" "+time);
						int num = (int) (lstime.getTime()-dt.getTime())/60000;
						num+=1;
						if (num<60) time = String.format("%d分", num);
					} catch (ParseException e) {
						e.printStackTrace();
					}
            	}
	            tmpd.putString("time", time);
	            tmpd.putString("st", jo.getString("StopName"));
	            arr.add(tmpd);
        	}
        } catch ( Exception e) {
        	e.printStackTrace();
		}
        arrtable = arr;
        
        
        if (!isaddline) {
	        Boolean bfound = false;
	        orderby = 999;
	        for(Integer i=0; i<arr.size(); i++) {
	        	Bundle d = arr.get(i);
	        	if(!d.getString("st").contentEquals(nd.getString("st"))) continue;
	    		this.selectedpos = i;
	        	bfound = true;
	            String status2 = "";
	        	String ret = d.getString("time");
	    		String minstr = ret;
	            minstr = minstr.replace("分","");
	            minstr = minstr.replace("進站中","0");
	            minstr = minstr.replace("將到站","0");
	            try {
					Integer nextmin = Integer.parseInt(minstr);
					this.orderby = nextmin;
					for (int j = i-1; j>=0; j--) {
			        	Bundle d2 = arr.get(j);
			            String prevminstr = d2.getString("time");
			            prevminstr = prevminstr.replace("分","");
			            prevminstr = prevminstr.replace("進站中","0");
			            Integer prevmin = Integer.parseInt(prevminstr.replace("將到站","0"));
			            if (prevmin <= nextmin) {
			            	this.carloc = d2.getString("st");
			            }
			            if (prevmin > nextmin) {
			            	status2 = Integer.toString(prevmin+Integer.parseInt(minstr)+1)+"分";
			                break;
			        	}
			            nextmin = prevmin;
			        }
				} catch (NumberFormatException e) {
				}
	            try {
					Integer.parseInt(ret);
	            	ret+="分";
				} catch (NumberFormatException e) {
				}
        		this.status = ret;
        		this.status2 = status2;
        		reschedule(10000);
	    		notifyPVC();
	    		break;
	        }
	    	if (!bfound && this.ptablevc!=null) {
	    		reschedule(10000);
	    		notifyPVC();
	    	} else if (!bfound) {
	    		reschedule(3000);
	    	}
	    	return;
        }
        reschedule(10000);
		notifyPVC();
    }
    /**
     * Parses the ks JSON array into rows for nd's direction, with field names taken from the
     * api3key dictionary. The time comes from Value: anything containing null switches to
     * ComeTime, or to the no-car text when that is empty. 0 uses the incoming text from app.mdkey,
     * 1 the about-to-arrive text and -3 the lastcarleft text; any other value, other negatives
     * included, gets 分 appended.
     */
    private void ks3(JSONArray jar) {
    	String lastcar = "";
        ArrayList<Bundle> arr = new ArrayList<Bundle>();
        try {
        	NSDictionary dxmlkey = (NSDictionary) app.mdkey.get("api3key");
            String xmlgoback = app.getndstr(dxmlkey, "goback", "GoBack");
            String xmlcarid = app.getndstr(dxmlkey, "carid", "CarId");
            String xmlvalue = app.getndstr(dxmlkey, "Value", "Value");
            String xmlcometime = app.getndstr(dxmlkey, "ComeTime", "ComeTime");
            String xmlnocar = app.getndstr(dxmlkey, "nocar", "--");
            String lastcarleft = app.getndstr(dxmlkey, "lastcarleft", "末班駛離");
            
            // Any exception is printed and ends the loop; arrtable still receives the rows parsed
            // before it.
            for(int i=0; i<jar.length(); i++) {
        		JSONObject jo = jar.getJSONObject(i);
    			// Rows are kept only when GoBack minus one equals dirid, e.g. GoBack 2 with dirid
    			// 1.
    			if(Integer.parseInt(jo.getString(xmlgoback))-1 != Integer.parseInt(nd.getString("dirid"))) 
        				continue;
            	Bundle tmpd = new Bundle();
	            // A car number is stored only when it differs from the last one stored, so a bus
	            // reported on several consecutive rows appears once, on the first of them.
	            if(jo.getString(xmlcarid).length() >0 && !jo.getString(xmlcarid).equals(lastcar)) {
	            	tmpd.putString("carno", jo.getString(xmlcarid));
	            	lastcar = jo.getString(xmlcarid);
	            }
	            String time = jo.getString(xmlvalue);
	            if(time.contains("null")) {
	            	time = jo.getString(xmlcometime);
	            	if (time.length()==0) time = xmlnocar;
	            }
	            else if(time.equals("0")) time = app.getndstr(app.mdkey, "incoming", "進站中");
	            else if(time.equals("1")) time = "將到站";
	            else if(time.equals("-3")) time = lastcarleft;
	            else time = String.format("%s分", time);
	            tmpd.putString("time", time);
	            // The StopName key is fixed here, unlike the other field names.
	            tmpd.putString("st", jo.getString("StopName"));
	            arr.add(tmpd);
        	}
        } catch ( Exception e) {
        	e.printStackTrace();
		}
        arrtable = arr;
        
        // This is the same search and timing as in taipei5284, skipped in add-line mode.
        if (!isaddline) {
	        Boolean bfound = false;
	        orderby = 999;
	        for(Integer i=0; i<arr.size(); i++) {
	        	Bundle d = arr.get(i);
	        	if(!d.getString("st").contentEquals(nd.getString("st"))) continue;
	    		this.selectedpos = i;
	        	bfound = true;
	            String status2 = "";
	        	String ret = d.getString("time");
	    		String minstr = ret;
	            minstr = minstr.replace("分","");
	            minstr = minstr.replace("進站中","0");
	            minstr = minstr.replace("將到站","0");
	            try {
					Integer nextmin = Integer.parseInt(minstr);
					this.orderby = nextmin;
					for (int j = i-1; j>=0; j--) {
			        	Bundle d2 = arr.get(j);
			            String prevminstr = d2.getString("time");
			            prevminstr = prevminstr.replace("分","");
			            prevminstr = prevminstr.replace("進站中","0");
			            Integer prevmin = Integer.parseInt(prevminstr.replace("將到站","0"));
			            if (prevmin <= nextmin) {
			            	this.carloc = d2.getString("st");
			            }
			            if (prevmin > nextmin) {
			            	status2 = Integer.toString(prevmin+Integer.parseInt(minstr)+1)+"分";
			                break;
			        	}
			            nextmin = prevmin;
			        }
				} catch (NumberFormatException e) {
				}
	            try {
					Integer.parseInt(ret);
	            	ret+="分";
				} catch (NumberFormatException e) {
				}
        		this.status = ret;
        		this.status2 = status2;
        		reschedule(10000);
	    		notifyPVC();
	    		break;
	        }
	    	if (!bfound && this.ptablevc!=null) {
	    		reschedule(10000);
	    		notifyPVC();
	    	} else if (!bfound) {
	    		reschedule(3000);
	    	}
	    	return;
        }
        reschedule(10000);
		notifyPVC();
    }
    /**
     * Parses the tc JSON array into rows for nd's direction. Field names come from the api3key
     * dictionary, and an empty one is used when the dictionary is absent. Any exception is printed
     * and keeps the rows parsed so far.
     */
    private void tc2(JSONArray jar) {
    	String lastcar = "";
        ArrayList<Bundle> arr = new ArrayList<Bundle>();
        try {
    		NSDictionary dxmlkey = (NSDictionary) app.mdkey.get("api3key");
    		if (dxmlkey==null) dxmlkey = new NSDictionary();
        	String xmlgoback = app.getndstr(dxmlkey, "goback", "GoBack"); 
        	String xmlcarid = app.getndstr(dxmlkey, "carid", "CarID");
        	String xmlnull = app.getndstr(dxmlkey, "null", "null");
        	String xmlcometime2 = app.getndstr(dxmlkey, "cometime2", "ComeTime2");
        	String xmlcometime = app.getndstr(dxmlkey, "cometime", "ComeTime");
        	String xmlnocar = app.getndstr(dxmlkey, "206", "--");
        	String xmlstopname = app.getndstr(dxmlkey, "stopname", "StopName");
            
            
            for(int i=0; i<jar.length(); i++) {
        		JSONObject jo = jar.getJSONObject(i);
        		if (Integer.parseInt(jo.getString(xmlgoback))-1 != Integer.parseInt(nd.getString("dirid"))) 
        			continue;
            	Bundle tmpd = new Bundle();
            	if(jo.getString(xmlcarid).length() >0 && !jo.getString(xmlcarid).equals(lastcar)) {
            		tmpd.putString("carno", jo.getString(xmlcarid));
            		lastcar = jo.getString(xmlcarid);
            	}
	            // The time starts from ComeTime rather than Value as in ks3.
	            String time = jo.getString(xmlcometime);
				try {
					int myNum = Integer.parseInt(time);
					// Negative numbers other than -3 become the null text and fall back to
					// ComeTime2, e.g. -1; -3 is kept so it can map to the last-bus-left text 末班駛離.
					if (myNum!=-3 && myNum<0) time = xmlnull;
				} catch (NumberFormatException e) {}
	            if (time.equals(xmlnull)) {
	            	time = jo.getString(xmlcometime2);
		            if(time.length() == 0) time = xmlnocar;
	            }
	            else if (time.equals("0")) time = "進站中";
	            else if (time.equals("-3")) time = "末班駛離";
	            else if (time.equals("1")) time = "將到站";
	            else time = String.format("%s分", time);
	            tmpd.putString("time", time);
	            tmpd.putString("st", jo.getString(xmlstopname));
	            arr.add(tmpd);
        	}
        } catch ( Exception e) {
        	e.printStackTrace();
		}
        arrtable = arr;
        
        // This is the same search as in taipei: a ten-second cycle, with a silent three-second
        // retry when there is no owner table.
        if (!isaddline) {
	    	Boolean bfound = false;
	        orderby = 999;
	        
	        for(Integer i=0; i<arr.size(); i++) {
	        	Bundle d = arr.get(i);
	        	if(!d.getString("st").contentEquals(nd.getString("st"))) continue;
	    		this.selectedpos = i;
	        	bfound = true;
	            String status2 = "";
	        	String ret = d.getString("time");
	    		String minstr = ret;
	            minstr = minstr.replace("分","");
	            minstr = minstr.replace("進站中","0");
	            minstr = minstr.replace("將到站","0");
	            try {
					Integer nextmin = Integer.parseInt(minstr);
					this.orderby = nextmin;
					for (int j = i-1; j>=0; j--) {
			        	Bundle d2 = arr.get(j);
			            String prevminstr = d2.getString("time");
			            prevminstr = prevminstr.replace("分","");
			            prevminstr = prevminstr.replace("進站中","0");
			            Integer prevmin = Integer.parseInt(prevminstr.replace("將到站","0"));
			            if (prevmin <= nextmin) {
			            	this.carloc = d2.getString("st");
			            }
			            if (prevmin > nextmin) {
			            	status2 = Integer.toString(prevmin+Integer.parseInt(minstr)+1)+"分";
			                break;
			        	}
			            nextmin = prevmin;
			        }
				} catch (NumberFormatException e) {
				}
	            try {
					Integer.parseInt(ret);
	            	ret+="分";
				} catch (NumberFormatException e) {
				}
	    		this.status = ret;
	    		this.status2 = status2;
	    		reschedule(10000);
	    		notifyPVC();
	    		break;
	        }
	    	if (!bfound && this.ptablevc!=null) {
	    		reschedule(10000);
	    		notifyPVC();
	    	} else if (!bfound) {
	    		reschedule(3000);
	    	}
	    	return;
        }
        reschedule(10000);
		notifyPVC();
	}
    private void tc2old(String c) {
        ArrayList<Bundle> arr = new ArrayList<Bundle>();
        
        mizstr o = new mizstr(c);
        String lastcar = "";
        while(true) {
            Bundle tmpd = new Bundle();
        	o.fr = "StopName=\""; o.rr = "\""; 
            c = o.GetNext(); if(c==o.notFoundStr) break;
            String st = c;
        	o.fr = "GoBack=\""; o.rr = "\""; 
            c = o.GetNext();
            String goback = c;
        	o.fr = "Value=\""; o.rr = "\""; 
            c = o.GetNext();
            String value = c;
        	o.fr = "comeTime=\""; o.rr = "\""; 
            c = o.GetNext();
            String cometime = c;
            o.fr = "carId=\""; o.rr = "\""; 
            c = o.GetNext();
            String carid = c;
            if(Integer.parseInt(goback)-1 != Integer.parseInt(this.nd.getString("dirid"))) continue;
            if(carid.length() >0 && !carid.equals(lastcar)) {
            	tmpd.putString("carno", carid);
            	lastcar = carid;
            }
            String time = value;
            if(time.equals("null")) {
            	time = cometime;
            	if (time.length()==0) time = "--";
            }
            else if(time.equals("0")) time = "進站中";
            else if(time.equals("1")) time = "將到站";
            else time = String.format("%s分", time);
            if (time.indexOf(":")!=-1) {
        		Date dt = new Date();
        		SimpleDateFormat dfymd = new SimpleDateFormat("yyyy/MM/dd");
        		SimpleDateFormat dfymdhm = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				try {
					Date lstime = dfymdhm.parse(dfymd.format(dt)+" "+time);
					int num = (int) (lstime.getTime()-dt.getTime())/60000;
					num+=1;
					if (num<60) time = String.format("%d分", num);
				} catch (ParseException e) {
					e.printStackTrace();
				}
        	}
	            tmpd.putString("time", time);
	            tmpd.putString("st", st);
	            arr.add(tmpd);
        }
        arrtable = arr;
        
    	Boolean bfound = false;
        orderby = 999;

        for(Integer i=0; i<arr.size(); i++) {
        	Bundle d = arr.get(i);
        	if(!d.getString("st").contentEquals(nd.getString("st"))) continue;
    		this.selectedpos = i;
        	bfound = true;
            String status2 = "";
        	String ret = d.getString("time");
    		String minstr = ret;
            minstr = minstr.replace("分","");
            minstr = minstr.replace("進站中","0");
            minstr = minstr.replace("將到站","0");
            try {
				Integer nextmin = Integer.parseInt(minstr);
				this.orderby = nextmin;
				for (int j = i-1; j>=0; j--) {
		        	Bundle d2 = arr.get(j);
		            String prevminstr = d2.getString("time");
		            prevminstr = prevminstr.replace("分","");
		            prevminstr = prevminstr.replace("進站中","0");
		            Integer prevmin = Integer.parseInt(prevminstr.replace("將到站","0"));
		            if (prevmin <= nextmin) {
		            	this.carloc = d2.getString("st");
		            }
		            if (prevmin > nextmin) {
		            	status2 = Integer.toString(prevmin+Integer.parseInt(minstr)+1)+"分";
		                break;
		        	}
		            nextmin = prevmin;
		        }
			} catch (NumberFormatException e) {
			}
            try {
				Integer.parseInt(ret);
            	ret+="分";
			} catch (NumberFormatException e) {
			}
    		this.status = ret;
    		this.status2 = status2;
    		reschedule(10000);
    		notifyPVC();
    		break;
        }
    	if (!bfound && this.ptablevc!=null) {
    		reschedule(10000);
    		notifyPVC();
    	} else if (!bfound) {
    		reschedule(3000);
    	}
	}
	
	/**
	 * Queues the next scan after ms milliseconds and replaces any pending one: cancelling the old
	 * Timer discards its queued task, and a new Timer and mytt are made because neither can be
	 * reused. It is usually called from inside mytt.run on the old timer's thread, where cancel
	 * lets the running task finish.
	 */
	public void reschedule(int ms) {
		try {
	        if (!this.iscancel) {
	        	timer.cancel();
				scanTask = new mytt();
				timer = new Timer();
				timer.schedule(scanTask, ms);
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * When true, most parsers store arrtable without selecting a stop or computing status, and
     * they notify on a ten-second cycle.
     */
    public Boolean isaddline = false;
    public Boolean ischecked = false;
	/**
	 * One scan. It signals the start, fetches from the source chosen below on the timer thread,
	 * hands the text to a parser and signals the end. The tablevc handler gets what 1 before and
	 * what 2 after; the what 2 is sent from finally, so it also arrives when the fetch fails.
	 * uiHandler gets 1 to show the progress bar and 0 to hide it.
	 */
	private class mytt extends TimerTask {
		@Override
		public void run() {
			Log.i("Begin Scan", "Begin Scan");
	        if (ptablevc != null) {
				Message message = new Message();
				message.what = 1;
				ptablevc.handler.sendMessage(message);
	        }
	        uiHandler.sendEmptyMessage(1);
	    	
			try {
				// Branch order matters: taipei with useapi 0 uses the plain-text API, and taipei
				// with useapi 1 uses the HTML page. tc needs app.mdkey's useapi to be 2, and ks
				// has no extra condition. Every other case, including tc with another useapi
				// value, falls to the last branch.
				String useapi = settings.getString(ApplicationBanner.useapikey, "1");
		    	if (nd.getString("city").equals("taipei") 
		    			&& useapi.equals("0")
		    			) {
		            String linename="";
		            // the line name is sent as its bytes, unsigned and comma-separated
		            for (int i=0; i<nd.getString("linename").getBytes().length; i++) {
		                int x = nd.getString("linename").getBytes()[i];
		                // Bytes come from getBytes with the platform charset and are made
		                // unsigned, e.g. -27 becomes 229; AB gives 65,66, with a trailing comma.
		                x = x<0? x+256: x;
		                linename += Integer.toString(x)+",";
		            }
		        	// Key 40 of app.mdkey overrides the URL template, and its %@ placeholder
		        	// becomes %s for String.format.
		        	String strurl = app.mdkey.containsKey("40")? app.mdkey.get("40").toString(): null;
		        	if (strurl==null) strurl = "http://itsapi.taipei.gov.tw/TPBusAPI/AddServerForStop2.aspx?Route=%@&ShowS=1&phone=iphone";
		        	strurl = strurl.replace("%@","%s");
		        	// The comma list is URL-encoded, so its commas are sent escaped.
		        	strurl = String.format(strurl, URLEncoder.encode(linename, "UTF-8"));
		            
		            URL url = new URL(strurl);
		            URLConnection conn = url.openConnection();
		            conn.setConnectTimeout(3000);
		            conn.setRequestProperty("User-Agent",
		                    URLEncoder.encode("臺北好行 6.1 (iPhone; iPhone OS 5.0.1; zh_TW)", "UTF-8"));

		            BufferedReader rd = new BufferedReader(
		                    new InputStreamReader(conn.getInputStream()));
		            StringBuilder sb = new StringBuilder();
		            String line2;
		            while ((line2 = rd.readLine()) != null) {
		                sb.append(line2);
		            }
		            rd.close();
		            // Parsing, and the rescheduling it triggers, run on this timer thread.
		            taipei(sb.toString());
		    	} else if (nd.getString("city").equals("taipei") 
		    			&& useapi.equals("1") 
		    			&& Build.VERSION.SDK_INT>=21
		    			) {
		    		StringBuilder sb = new StringBuilder();
		    		String strurl = app.mdkey.containsKey("55")? app.mdkey.get("55").toString(): null;
		    		if(strurl==null) strurl = "http://pda.5284.com.tw/MQS/businfo2.jsp?routename=%@";
		    		strurl = strurl.replace("%@","%s");
		    		strurl = String.format(strurl, URLEncoder.encode(nd.getString("linename"), "UTF-8"));
		    		URL url = new URL(strurl);
		    		URLConnection conn = url.openConnection();
		    		conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.124 Safari/537.36");
		    		conn.setRequestProperty("Referer", "http://pda.5284.com.tw/MQS/businfo1.jsp");
		    		BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		    		String line2;
		    		while ((line2 = rd.readLine()) != null) {
		    		    sb.append(line2);
		    		}
		    		rd.close();
		    		taipei5284(sb.toString());
		    	} else if (nd.getString("city").equals("taipei") && useapi.equals("1")) {
		        	String strurl = app.mdkey.containsKey("55")? app.mdkey.get("55").toString(): null;
		        	if (strurl==null) strurl = "http://pda.5284.com.tw/MQS/businfo2.jsp?routename=%@";
		        	strurl = strurl.replace("%@","%s");
		        	strurl = String.format(strurl, URLEncoder.encode(nd.getString("linename"), "UTF-8"));
		            
		            URL url = new URL(strurl);
		            URLConnection conn = url.openConnection();
		            conn.setConnectTimeout(3000);
		            conn.setRequestProperty("User-Agent",
		            		"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.124 Safari/537.36");
		    		conn.setRequestProperty("Referer", "http://pda.5284.com.tw/MQS/businfo1.jsp");
		    		

		    		BufferedReader rd = new BufferedReader(
		                    new InputStreamReader(conn.getInputStream()));
		            StringBuilder sb = new StringBuilder();
		            String line2;
		            while ((line2 = rd.readLine()) != null) {
		                sb.append(line2);
		            }
		            rd.close();
		            taipei5284(sb.toString());
		    	} else if (nd.getString("city").equals("tc") 
		    			&& app.mdkey.get("useapi").toString().equals("2")
		    			) {
		    		String s301 = app.getndstr(app.mdkey, "301", "http://117.56.10.196/itravel/ItravelAPI/ExpoAPI/EstimateTime.aspx?RouteID=%@&Type=0");
		    		// Line ids of five or more characters switch the Type parameter in the
		    		// template from 0 to 1.
		    		if(nd.getString("lineid").length()>=5) s301 = s301.replace("Type=0", "Type=1");
		    		s301 = s301.replace("%@","%s");
		    		String strurl = String.format(s301, URLEncoder.encode(nd.getString("lineid"), "UTF-8"));
		    		HttpURLConnection conn = (HttpURLConnection)new URL(strurl).openConnection();
		    		conn.setReadTimeout(10000);
		    		conn.setConnectTimeout(5000);
		    		conn.setRequestMethod("GET");
		    		conn.setRequestProperty("User-Agent", "台中公車 2.91 rv:160524 (iPhone; iPhone OS 10.1; zh_TW)");
		    		// The Host header is fixed to the address literal, whatever template key 301
		    		// supplies.
		    		conn.setRequestProperty("Host", "117.56.10.196");
		    		conn.setDoInput(true);
		    		conn.connect();
	    		
		    		BufferedReader rd = new BufferedReader(
		                    new InputStreamReader(conn.getInputStream()));
		            StringBuilder sb = new StringBuilder();
		            String line2;
		            while ((line2 = rd.readLine()) != null) {
		                sb.append(line2);
		            }
		            rd.close();
		            JSONArray jsa = new JSONArray(sb.toString());
		    		if (jsa==null) jsa = new JSONArray();
		    		tc2(jsa);
		    	} else if (nd.getString("city").equals("ks")) {
		    		// The ks template comes from the url key of api3key and already uses %s, so no
		    		// %@ conversion is done.
		    		String link = app.getndstr((NSDictionary) app.mdkey.get("api3key"), "url", "http://ibus.tbkc.gov.tw/cms/api/route/%s/estimate");
		    		String strurl = String.format(link, 
		    				URLEncoder.encode(nd.getString("lineid"), "UTF-8"));
		    		HttpURLConnection conn = (HttpURLConnection)new URL(strurl).openConnection();
		    		conn.setReadTimeout(10000);
		    		conn.setConnectTimeout(5000);
		    		conn.setRequestMethod("GET");
		    		conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.0.1; en-us; sdk Build/ICS_MR0) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
		    		conn.setDoInput(true);
		    		conn.connect();
		    		
		    		BufferedReader rd = new BufferedReader(
		                    new InputStreamReader(conn.getInputStream()));
		            StringBuilder sb = new StringBuilder();
		            String line2;
		            while ((line2 = rd.readLine()) != null) {
		                sb.append(line2);
		            }
		            rd.close();
		            JSONArray jsa = new JSONArray(sb.toString());
		            ks3(jsa);
		    	} else {
		    		String android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		    		String finalandroidid = "0000000000000000";
		    		android_id.equals(finalandroidid);
	    			URLConnection conn;
					String strurl;
			    	// With ntpUse5284api set to 1, the HTML source and parser of taipei5284 are
			    	// reused after the line name is rewritten with each key and value of
			    	// transtotpapi.
			    	if (app.mdkey.get("ntpUse5284api").toString().equals("1")) {
		    			String linename = nd.getString("linename");
		    			NSDictionary dtrans = (NSDictionary) app.mdkey.get("transtotpapi");
		    			for (String k: dtrans.allKeys()) {
		    				linename = linename.replace(k, dtrans.get(k).toString());
		    			}
			        	strurl = app.mdkey.containsKey("55")? app.mdkey.get("55").toString(): null;
			        	if (strurl==null) strurl = "http://pda.5284.com.tw/MQS/businfo2.jsp?routename=%@";
			        	strurl = strurl.replace("%@","%s");
			        	strurl = String.format(strurl, URLEncoder.encode(linename, "UTF-8"));
			        	conn = (new URL(strurl)).openConnection();		
	    				conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
	            		
			    	} else {
			    		// arrtable is created here when missing because newtaipei2017 adds to it
			    		// instead of replacing it.
			    		if (arrtable == null) {
				    		arrtable = new ArrayList<Bundle>();
				    	}
			    		NSDictionary ntp2017 = (NSDictionary) app.mdkey.get("ntp2017");
		    			strurl = app.getndstr(ntp2017,"url1","http://routes.ntpc.com.tw/ntpcebus/Tw/Map?rid=%@&sec=%@");
		    			strurl = strurl.replace("%@","%s");
		    			strurl = String.format(strurl, 
		    					URLEncoder.encode(nd.getString("lineid"), "UTF-8"),
		    					URLEncoder.encode(nd.getString("dirid"), "UTF-8"));
			    		
			    		// once the stop names are known, only the estimates are fetched
			    		if (arrtable.size()>0) {
			    			// url2 returns the JSON whose Etas and Buses arrays newtaipei2017
			    			// reads; both templates take lineid first, then dirid.
			    			strurl = app.getndstr(ntp2017,"url2", "http://routes.ntpc.com.tw/ntpcebus/Js/RouteInfo?rid=%@&sec=%@");
			    			strurl = strurl.replace("%@","%s");
			    			strurl = String.format(strurl, 
			    					URLEncoder.encode(nd.getString("lineid"), "UTF-8"),
			    					URLEncoder.encode(nd.getString("dirid"), "UTF-8"));
			    		}
			        	conn = (new URL(strurl)).openConnection();		
	    				conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
	    				// The Host and Referer headers come from the host and ref keys of ntp2017.
	    				String host = app.getndstr(ntp2017, "host", "routes.ntpc.com.tw");
	    				conn.setRequestProperty("Host", host);
	    				String ref = app.getndstr(ntp2017, "ref", "http://routes.ntpc.com.tw/");
	    				conn.setRequestProperty("Referer", ref);
			    	}

			    	BufferedReader rd = new BufferedReader(
		                    new InputStreamReader(conn.getInputStream()));
		            StringBuilder sb = new StringBuilder();
		            String line2;
		            while ((line2 = rd.readLine()) != null) {
		                sb.append(line2);
		            }
		            rd.close();
			    	// The same ntpUse5284api test picks the parser, so it has to agree with the
			    	// URL chosen above.
			    	if (app.mdkey.get("ntpUse5284api").toString().equals("1")) {
		                taipei5284(sb.toString());
			    	} else {
			    		newtaipei2017(sb.toString());
			    	}
		    	}
			} catch (Exception e) {
				// Network, parse and lookup failures end here: the progress bar is hidden and the
				// scan is retried after two seconds.
				uiHandler.sendEmptyMessage(0);
				reschedule(2000);
			} finally {
		        if (ptablevc != null) {
	    			Message message = new Message();
	    			message.what = 2;
	    			ptablevc.handler.sendMessage(message);
		        }
			}
			// Hides the progress bar after a scan that did not throw, even when the parser has
			// already queued the next one.
			uiHandler.sendEmptyMessage(0);
		}
	}
    /**
     * Owner table. When set, it receives what 0 (with this cell), 1 and 2 messages, and the
     * parsers notify it even when the selected stop is missing.
     */
    public tablevc ptablevc;
    /**
     * Second owner; it only receives what 0 from notifyPVC, with no obj.
     */
    public templatevc pvc;
    /**
     * Created on the thread that constructs the cell, using that thread's Looper, so messages sent
     * from the timer thread are handled there and can touch the ProgressBar. While isediting is
     * true the bar stays hidden; otherwise what 1 shows it and any other value hides it. Returning
     * false lets the Handler's own handleMessage run as well.
     */
    final Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
        	ProgressBar pb = (ProgressBar) findViewById(R.id.lblactivity);
        	if (isediting) { if (pb!=null) pb.setVisibility(View.GONE); }
        	else if (pb!=null) {
        		if (msg.what==1) pb.setVisibility(View.VISIBLE);
        		else pb.setVisibility(View.GONE);
        	}
        	return false;
        }
    });
    public Boolean isediting = false;

    /**
     * Inflates layoutID into this row and schedules the first scan one second later. The context's
     * application object must be an ApplicationBanner, and nd must be set before that second
     * passes.
     */
    public listcell(Context context, final AttributeSet attrs,
            final int layoutID) {
        super(context, attrs);
        this.settings = context.getSharedPreferences("mdkey", Context.MODE_PRIVATE);
		app = (ApplicationBanner) context.getApplicationContext();
        // Initial state before any scan: orderby 999, the loading text, and empty status2 and
        // carloc.
        orderby = 999;
        this.iscancel = false;
        status = "載入中";
    	this.status2 = "";
    	this.carloc = "";
    	groupid = 0;
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutID, this);
        scanTask = new mytt();
       	// This schedules on the field-initialised timer directly rather than through reschedule,
       	// so the first scan runs even if iscancel is set before it fires.
       	timer.schedule(scanTask, 1000);
    }

}

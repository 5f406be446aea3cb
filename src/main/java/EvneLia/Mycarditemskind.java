/*
 * Holds a name, a picture URL and a bitmap, plus a done flag that starts false.
 */
package EvneLia;

import android.graphics.Bitmap;

public class Mycarditemskind {
	private String _Name = null;
	private String _PicUrl = null;
	private Bitmap _img = null;
	private boolean _done = false;
	/**
	 * The flag can only be raised; no method clears it, so once set it stays true for the object's
	 * lifetime.
	 */
	public void setDone(){
		_done = true;
	}
	public boolean getDone(){
		return _done;
	}
	public void setImg(Bitmap val){
		_img = val;
	}
	public Bitmap getImg(){
		return _img;
	}
	public void setName(String val){
		_Name = val;
	}
	public String getName(){
		return _Name;
	}
	public void setPicUrl(String val){
		_PicUrl = val;
	}
	public String getPicUrl(){
		return _PicUrl;
	}
}

/*
 * Pairs a URL string with a bitmap; the fields are public, so the accessors are optional.
 */
package EvneLia;

import android.graphics.Bitmap;

public class ReturnObj {
	public String _url;
	public Bitmap _img;
	public void setUrl(String val){
		_url = val;
	}
	public String getUrl(){
		return _url;
	}
	public void setImg(Bitmap val){
		_img = val;
	}
	public Bitmap getImg(){
		return _img;
	}
}

/*
 * Plain holder pairing a string tag with an untyped data payload; both start null.
 */
package EvneLia;

public class DataMessage {
	private String _Tag;
	private Object _data;
	public void setTag(String val){
		_Tag = val;
	}
	public String getTag(){
		return _Tag;
	}
	public void setData(Object val){
		_data = val;
	}
	public Object getData(){
		return _data;
	}
}

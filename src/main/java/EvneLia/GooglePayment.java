/*
 * Mutable bean of six string fields, each with a setter that stores the value as given and a
 * getter that returns it; nothing is validated, and every field stays null until its setter runs.
 */
package EvneLia;

public class GooglePayment {
	private String _gameid;
	private String _serverid;
	private String _facextra;
	private String _orderid;
	private String _data;
	private String _signature;
	public void setGameId(String val ){
		_gameid = val;
	}
	public void setServerid(String val){
		_serverid = val;
	}
	public void setFacextra(String val){
		_facextra = val;
	}
	public void setOrderid(String val) {
		_orderid = val;
	}
	public String getOrderid(){
		return _orderid;
	}
	public void setData(String val){
		_data = val;
	}
	public String getData(){
		return _data;
	}
	public void setSignature(String val){
		_signature = val;
	}
	public String getSignature(){
		return _signature;
	}
	public String getServerid(){
		return _serverid;
	}
	public String getGameId(){
		return _gameid;
	}
	public String getFacextra(){
		return _facextra;
	}
}

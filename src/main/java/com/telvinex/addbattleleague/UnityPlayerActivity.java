/*
 * Hosts the Unity player full screen and ties its lifecycle to the XigncodeClient singleton.
 * onCreate initializes the client, then builds the player and makes it the content view; pause,
 * resume and destroy are forwarded to both, Unity first. Input, focus, memory and configuration
 * events go to the player, and most callbacks also send a trace string to a Unity object through
 * UnitLog. Static methods let Unity call in: they rely on _instance, which exists only after
 * onCreate has run, and on the shared _isUseXignCode flag.
 */
package com.telvinex.addbattleleague;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.unity3d.player.UnityPlayer;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;

public class UnityPlayerActivity extends Activity implements XigncodeClientSystem.Callback
{

  // unity log
  String _unitObj = "(SingletonMono) XignCodeManager";
  String _unitFunc = "UnityLog";

  protected UnityPlayer mUnityPlayer;
  /**
   * Set in onCreate; the static methods read it, so they should not run before an activity has
   * been created.
   */
  static UnityPlayerActivity _instance;
  /**
   * Defaults to true; only SetXignCodeFlag changes it, and GetCookie reads it.
   */
  static Boolean _isUseXignCode = true;

  // unity log
  void UnitLog(String iData) 
  {
		UnityPlayer.UnitySendMessage(_unitObj, _unitFunc, iData);
  }
  
  // Setup activity layout
  @Override protected void onCreate (Bundle savedInstanceState)
  {
	  Log.d("____ALOG___", "onCreateBegin");
	  _instance = this;
	  // Must run before any content is set, which Android enforces by throwing.
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
	  super.onCreate(savedInstanceState);

	  getWindow().setFormat(PixelFormat.RGBX_8888);

	  // The return code is only logged, so a failed initialize does not stop the player from
	  // starting.
	  int ret = XigncodeClient.getInstance().initialize(this, "GwFcjcdbtNjL", "", this);
	  Log.d("____ALOG___", "XignInit : " + String.valueOf(ret) );
		
	  mUnityPlayer = new UnityPlayer(this);
	  setContentView(mUnityPlayer);
	  mUnityPlayer.requestFocus();
	  
	  // Sent last, once the UnityPlayer exists.
	  UnitLog("ATOU_onCreate_End");
	  Log.d("____ALOG___", "onCreateEnd");

  }
  
  static public void InitXignCode()
  {
	  Log.d("____ALOG___", "InitXignCode Begin");
	  
	  // Repeats the onCreate initialize with the stored activity as both context and callback, so
	  // it depends on onCreate having set _instance.
	  int ret = XigncodeClient.getInstance().initialize(_instance, "GwFcjcdbtNjL", "", _instance);
	  Log.d("____ALOG___", "XignInit : " + String.valueOf(ret) );
	  
	  Log.d("____ALOG___", "InitXignCode End");
  }
  
  static public String GetCookie(String iCookieKey)
  {
	  // When the flag is false, returns an empty string without touching the client.
	  if(_isUseXignCode == false)
	  {
		  return "";
	  }
	  
      String ret = XigncodeClient.getInstance().getCookie2(iCookieKey);
      return ret;
  }
  
  static public String GetAndroidString()
  {
      // Returns a fixed string regardless of state.
      return "Succed";
  }
  
  static public void CallUnityLog()
  {
	  String tdata = "_____CallUnityLog!";
      // Static, so it cannot reach the instance fields and repeats their values as literals.
      UnityPlayer.UnitySendMessage("(SingletonMono) XignCodeManager", "UnityLog", tdata);
      Log.d("____ALOG___", "_____CallUnityLog!");
  }

  // Notify Unity of the focus change.
  @Override public void onWindowFocusChanged(boolean hasFocus)
  {
	UnitLog("onWindowFocusChanged");
    super.onWindowFocusChanged(hasFocus);
    mUnityPlayer.windowFocusChanged(hasFocus);
  }

  // Force event injection of multiple key events by overriding dispatchKeyEvent().
  @Override public boolean dispatchKeyEvent(KeyEvent event) 
  {
	UnitLog("dispatchKeyEvent");
    // Only ACTION_MULTIPLE events are injected straight into Unity; every other key event takes
    // the normal dispatch path, which reaches onKeyDown and onKeyUp below.
    if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
      return mUnityPlayer.injectEvent(event);
    return super.dispatchKeyEvent(event);
  }
  
  /**
   * The flag must not be null, because GetCookie unboxes it when comparing.
   */
  static public void SetXignCodeFlag(Boolean iFlag)
  {
	  _isUseXignCode = iFlag;
  }
  
  // Pass any events not handled by (unfocused) views straight to UnityPlayer
  @Override public boolean onKeyUp(int keyCode, KeyEvent event)     { return mUnityPlayer.injectEvent(event); }
  @Override public boolean onKeyDown(int keyCode, KeyEvent event)   { return mUnityPlayer.injectEvent(event); }
  @Override public boolean onTouchEvent(MotionEvent event)          { return mUnityPlayer.injectEvent(event); }
  @Override public boolean onGenericMotionEvent(MotionEvent event)  { return mUnityPlayer.injectEvent(event); }
  
  // quit Unity
  @Override protected void onDestroy ()
  {
    UnitLog("onDestroy");
    // Unity quits before the activity's own teardown, and the client is cleaned up last.
    mUnityPlayer.quit();
    super.onDestroy();
    XigncodeClient.getInstance().cleanup();
  }
  
  //-------------------------------------------------------------------------
  // new Intent를 수신했을 경우, 이를 통해 App이 다시 호출될 수 있기 때문에 기존의 Intent에 이를 재설정한다. 
  //-------------------------------------------------------------------------
  @Override
  protected void onNewIntent(Intent intent)
  {
	setIntent(intent);
  }

  // Pause Unity
  @Override protected void onPause()
  {
    UnitLog("onPause");
    super.onPause();
    mUnityPlayer.pause();
	// Unity pauses before the client; onResume keeps the same order.
	XigncodeClient.getInstance().onPause();
  }
  
  // Resume Unity
  @Override protected void onResume()
  {
    UnitLog("onResume");
    super.onResume();
    mUnityPlayer.resume();
	XigncodeClient.getInstance().onResume();

  }

  @Override
  public void onLowMemory()
  {
    UnitLog("onLowMemory");
    super.onLowMemory();
    mUnityPlayer.lowMemory();
  }

  @Override
  public void onTrimMemory(int level)
  {
    UnitLog("onTrimMemory");
    super.onTrimMemory(level);
    // Only the running-critical level reaches Unity; other levels go to the superclass alone.
    if (level == TRIM_MEMORY_RUNNING_CRITICAL)
    {
      mUnityPlayer.lowMemory();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    UnitLog("onConfigurationChanged");
    super.onConfigurationChanged(newConfig);
    mUnityPlayer.configurationChanged(newConfig);
  }

	@Override
	public void OnHackDetected(int detect_type, String log) 
	{
		// Forwards the detection log to Unity through UnitLog on the calling thread.
		UnitLog("OnHackDetected : " + log);
		
		Thread thread = new Thread() 
	    {
	        public void run() 
	        {
	            try
	            {
	            	UnityPlayerActivity.this.runOnUiThread(new Runnable() 
	                {
	                    public void run() 
	                    {
	                    	
	                    }
	                });
	            }
	            catch (Exception e) {};
	        }
	    };
		thread.start();
	}

	@Override
	public int SendPacket(byte[] packet) 
	{
		return 0;
	}

	@Override
	public void OnLog(String log) 
	{
	
	}

}

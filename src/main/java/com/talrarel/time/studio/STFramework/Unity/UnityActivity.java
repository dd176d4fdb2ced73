/*
 * Hosts a Unity player inside an Android NativeActivity, handing it the window, lifecycle calls
 * and input events, and gives subclasses static helpers to send messages to Unity objects.
 * mUnityPlayer stays null until SetUpActivity runs, either from onCreate when mIsSetupOnCreate is
 * true or from a subclass later. The lifecycle and input overrides all dereference mUnityPlayer,
 * so setup must happen before they run. sGson exists only between onCreate and onDestroy, and the
 * map overload of UnitySendMessage depends on it.
 */
package com.talrarel.time.studio.STFramework.Unity;

import android.app.NativeActivity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talrarel.time.studio.STFramework.Debug;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class UnityActivity extends NativeActivity
{

    // 這個欄位用來儲存 Application 是否要在 Activity.OnCreate() 時呼叫 SetUpActivity。
    private boolean mIsSetupOnCreate;
    // 這個欄位用來儲存 Application 是否要在 Activity 存活時保持螢幕亮度。
    private boolean mIsKeepScreen;
    /**
     * Static and shared by every instance; each onCreate replaces it and each onDestroy sets it
     * back to null.
     */
    private static Gson sGson = null;

    // 播放 Unity 模型所使用的物件。
    protected UnityPlayer mUnityPlayer;

    /**
     * 設定 Activity。
     *
     * @param iIsSetupOnCreate 這個參數如果是 true，表示 Application 會在 Activity.OnCreate() 時自動呼叫 SetUpActivity。
     * @param iIsKeepScreen    這個參數如果是 true，表示 Application 會在 Activity 存活時保持螢幕亮度。
     */
    public UnityActivity(boolean iIsSetupOnCreate, boolean iIsKeepScreen)
    {
        mIsSetupOnCreate = iIsSetupOnCreate;
        mIsKeepScreen = iIsKeepScreen;
        // Created later in SetUpActivity.
        mUnityPlayer = null;
    }

    /**
     * 設定 Activity 的版面並建立 mUnityPlayer。
     */
    public void SetUpActivity()
    {
        // Setup activity layout
        getWindow().takeSurface(null);
        // Releases the surface that NativeActivity takes in its own onCreate, so the UnityPlayer
        // view added below can draw into the window.
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        getWindow().setFormat(PixelFormat.RGBX_8888);

        mUnityPlayer = new UnityPlayer(this);
        // A missing hide_status_bar setting counts as true, so the window goes fullscreen unless
        // Unity's settings say otherwise.
        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(mUnityPlayer);
        // Focus lets key events reach the player view.
        mUnityPlayer.requestFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Must come before super.onCreate, because window features can only be requested before
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        sGson = new GsonBuilder().create();


        // When false, setup is left to the caller, and it must run before onPause, onResume and
        // the input handlers, which all use mUnityPlayer.
        if (mIsSetupOnCreate)
        {
            SetUpActivity();
        }
    }

    @Override
    protected void onDestroy()
    {
        SetKeepScreenFlag(false);
        // Stopping the player here assumes SetUpActivity has already created it.
        mUnityPlayer.quit();
        sGson = null;
        super.onDestroy();
    }

    // Pause Unity
    @Override
    protected void onPause()
    {
        super.onPause();
        // Keep-screen is cleared before pausing and set after resuming, so the screen is only held
        // on while the activity is in the foreground.
        SetKeepScreenFlag(false);
        mUnityPlayer.pause();
    }

    // Resume Unity
    @Override
    protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
        SetKeepScreenFlag(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    //===============================
    // 輸入事件。
    //===============================

    // ACTION_MULTIPLE 的按鍵事件直接交給 Unity，其餘交給預設處理。
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Other key actions go through normal dispatch, which reaches onKeyDown and onKeyUp below,
        // and those also inject the event into Unity.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    //===============================
    // 動態改變功能的函式。
    //===============================

    private void SetKeepScreenFlag(boolean iOnOff)
    {
        // Has no effect when the activity was built with iIsKeepScreen false.
        if (mIsKeepScreen)
        {
            if (iOnOff)
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    //===============================
    // 與 Unity 互動的函式。
    //===============================

    /**
     * 此函式用來呼叫 Unity。
     *
     * @param iObject    物件名字。
     * @param iFunction  物件函式。
     * @param iParameter 要傳進去的參數。
     */
    protected static void UnitySendMessage(String iObject, String iFunction, String iParameter)
    {
        // The log entry is tagged with UnityPurchaseActivity.class, not with this class.
        Debug.LogDebug(UnityPurchaseActivity.class, "UnitySendMessage(" + iObject + ", " + iFunction + ", " + iParameter + ")");
        UnityPlayer.UnitySendMessage(iObject, iFunction, iParameter);
    }

    /**
     * 此函式用來呼叫 Unity。
     *
     * @param iObject     物件名字。
     * @param iFunction   物件函式。
     * @param iParameters 要傳進去的參數。
     */
    protected static void UnitySendMessage(String iObject, String iFunction, HashMap<String, Object> iParameters)
    {
        // Serializes the map to JSON, so a map holding score=10 arrives in Unity as {"score":10}.
        // The call fails if sGson is null, as it is before onCreate or after onDestroy.
        UnitySendMessage(iObject, iFunction, sGson.toJson(iParameters));
    }
}

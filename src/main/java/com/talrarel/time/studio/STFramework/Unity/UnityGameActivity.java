package com.talrarel.time.studio.STFramework.Unity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;
import com.talrarel.time.studio.STFramework.Debug;

import java.util.HashMap;

/**
 * 這個類別是一個抽象類別，用來被 Unity Activity 繼承，讓 Activity 能夠使用遊戲相關功能（帳號與成就等）。
 * <p/>
 * 在使用這個類別時，記得要在 AndroidManifest 裡的 application 標籤裡新增以下兩行：
 * <pre>{@code <meta-data android:name="com.google.android.gms.version" android:value="@integer/google_play_services_version" />
 * <meta-data android:name="com.google.android.gms.games.APP_ID" android:value="@string/app_id" />
 * }</pre>
 * 然後新增一個 app_id 字串資源，裡面放上這個遊戲在 Google Play Console 上註冊的 Game Service ID。
 * </p>
 * <p/>
 * Android Debug 訊息開關請參考 STFramework.Debug
 *
 * @see UnityActivity
 * @see GameHelper.GameHelperListener
 * @see Debug
 */
public abstract class UnityGameActivity extends UnityPurchaseActivity implements GameHelper.GameHelperListener
{
    /**
     * These are bit flags that can be ORed together. CLIENT_ALL is 15, one bit wider than 1|2|4.
     */
    public final static int CLIENT_GAMES = 1;
    public final static int CLIENT_PLUS = 2;
    public final static int CLIENT_APPSTATE = 4;
    public final static int CLIENT_ALL = 15;

    public static UnityGameActivity sInstance = null;

    private static final int REQUEST_ACHIEVEMENT = 10001;
    // 要傳往 Unity 的物件名稱。
    private static final String SEND_MESSAGE_OBJECT_NAME = "ST_GameCenter";

    // 這個欄位指向主要執行緒的 Handler，登入與登出時用來在主要執行緒中執行。
    private Handler mMainThreadHandler;

    // 這個物件儲存 GameHelper 的參考，讓所有 UnityGameActivity 都能使用。
    private GameHelper mHelper;
    // 這個儲存欄位指示需要使用什麼 Client（預設只提供 Games API）。
    private int mRequestedClients;
    // 這個欄位用來儲存 Application 是否要在 Activity.OnCreate() 時呼叫 SetUpActivity。
    private boolean mIsSetupOnCreate;

    /**
     * 設定遊戲相關的環境。
     * <p/>
     * 注意：在使用此類別時務必記得在 AndroidManifest.xml 裡加上以下兩行：</br>
     * <pre>
     * {@code <meta-data
     * android:name="com.google.android.gms.version"
     * android:value="@integer/google_play_services_version"/>
     * <meta-data
     * android:name="com.google.android.gms.games.APP_ID"
     * android:value="@string/app_id"/>}
     * </pre>
     * 然後自己加入一個 app_id 的字串資源，並在裡頭填入在 Google Play Console 裡註冊的 Game Service ID。
     * </p>
     *
     * @param iIsSetupOnCreate 這個參數如果是 true，表示 Application 會在 Activity.OnCreate() 時自動呼叫 SetUpActivity。
     * @param iIsKeepScreen    這個參數如果是 true，表示 Application 會在 Activity 存活時保持螢幕亮度。
     * @param iPublicKey       填入自己註冊的 Public Key。
     */
    protected UnityGameActivity(boolean iIsSetupOnCreate, boolean iIsKeepScreen, String iPublicKey)
    {
        // This always passes false, so the base classes never set up during their onCreate. Setup
        // happens once, from this class's onCreate, after sInstance is assigned.
        super(false, iIsKeepScreen, iPublicKey);
        mIsSetupOnCreate = iIsSetupOnCreate;
        mMainThreadHandler = null;
        mHelper = null;
        mRequestedClients = CLIENT_GAMES;
    }

    /**
     * 設定遊戲相關的環境。
     * <p/>
     * 注意：在使用此類別時務必記得在 AndroidManifest.xml 裡加上以下兩行：</br>
     * <pre>
     * {@code <meta-data
     * android:name="com.google.android.gms.version"
     * android:value="@integer/google_play_services_version"/>
     * <meta-data
     * android:name="com.google.android.gms.games.APP_ID"
     * android:value="@string/app_id"/>}
     * </pre>
     * 然後自己加入一個 app_id 的字串資源，並在裡頭填入在 Google Play Console 裡註冊的 Game Service ID。
     * </p>
     *
     * @param iIsSetupOnCreate  這個參數如果是 true，表示 Application 會在 Activity.OnCreate() 時自動呼叫 SetUpActivity。
     * @param iIsKeepScreen     這個參數如果是 true，表示 Application 會在 Activity 存活時保持螢幕亮度。
     * @param iPublicKey        填入自己註冊的 Public Key。
     * @param iRequestedClients 這個參數指示需要創造的 Client。
     */
    protected UnityGameActivity(boolean iIsSetupOnCreate, boolean iIsKeepScreen, String iPublicKey, int iRequestedClients)
    {
        this(iIsSetupOnCreate, iIsKeepScreen, iPublicKey);
        // This runs before GetGameHelper first builds mHelper. A later change has no effect on an
        // existing helper.
        SetRequestedClients(iRequestedClients);
    }

    //===============================
    // Overridden
    //===============================

    /**
     * 取得 GameHelper 物件，讓遊戲能夠執行遊戲服務功能（帳號與成就等）。第一次呼叫時會建立此物件。
     *
     * @return 這個唯一的 GameHelper 物件。
     */
    public GameHelper GetGameHelper()
    {
        if (mHelper == null)
        {
            mHelper = new GameHelper(this, mRequestedClients);
            mHelper.enableDebugLog(Debug.IsDebug());
        }
        return mHelper;
    }

    @Override
    public void SetUpActivity()
    {
        //============================
        // 記住主要執行緒。
        //============================

        mMainThreadHandler = new Handler();

        //============================
        // 將與遊戲有關的設定完成。
        //============================

        super.SetUpActivity();
        // Builds the helper if it does not exist yet and registers this activity as its listener.
        GetGameHelper().setup(this);

        //============================
        // 通知 Unity 設定完成。
        //============================

        // 呼叫 OnSetupActivity。
        UnitySendMessage("OnSetupActivity", "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sInstance = this;

        // When this is false, mHelper stays null until SetUpActivity or GetGameHelper is called.
        // onStart, onStop and onActivityResult then throw.
        if (mIsSetupOnCreate)
        {
            SetUpActivity();
        }
    }

    @Override
    protected void onDestroy()
    {
        // 對 Unity 觸發 OnDestroyActivity 的事件。
        UnitySendMessage("OnDestroyActivity", "");
        // The Unity message goes out before super.onDestroy quits the player and clears sGson.
        super.onDestroy();

        sInstance = null;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // 啟動後呼叫 mHelper 的 onStart() 函式。
        mHelper.onStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // 停止後呼叫 mHelper 的 onStop() 函式。
        mHelper.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        mHelper.onActivityResult(requestCode, resultCode, data);
    }

    //===============================
    // GameServices
    //===============================

    /**
     * 查詢是否已經登入 Google。
     *
     * @return 如果已經登入 Google 則回傳 true。
     */
    public boolean IsSignedIn()
    {
        return mHelper != null && mHelper.isSignedIn();
    }

    /**
     * 登入 Google。
     */
    public void BeginUserInitiatedSignIn()
    {
        // 執行緒。
        final Runnable aRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // These checks are repeated on the main thread because state can change between
                // posting and running.
                if (mHelper != null && !mHelper.isSignedIn())
                {
                    mHelper.beginUserInitiatedSignIn();
                }
            }
        };

        // 強迫在主執行緒中執行。
        mMainThreadHandler.post(aRunnable);
    }

    /**
     * 登出 Google。
     */
    public void SignOut()
    {
        // 執行緒。
        final Runnable aRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (mHelper != null && mHelper.isSignedIn())
                {
                    mHelper.signOut();
                    // 執行登出事件。
                    UnitySendMessage("OnSignOut", "");
                }
            }
        };

        // 強迫在主執行緒中執行。
        mMainThreadHandler.post(aRunnable);
    }

    /**
     * 對 Google 伺服器回報成就完成度。完成度達到 100 時才會解鎖成就。
     *
     * @param iID       成就 ID。
     * @param iProgress 成就完成百分比。
     */
    public void ReportAchievement(String iID, double iProgress)
    {
        //============================
        // 檢查。
        //============================

        if (mHelper == null || !mHelper.isSignedIn() || iProgress < 100.0)
            return;

        //============================
        // 送出，如果有登入。
        //============================

        Games.Achievements.unlock(GetAPIClient(), iID);
    }

    /**
     * 列出所有成就。
     */
    public void ShowAchievements()
    {
        // Only checks that the helper exists, not that the user is signed in.
        if (mHelper != null)
            startActivityForResult(Games.Achievements.getAchievementsIntent(GetAPIClient()), REQUEST_ACHIEVEMENT);
    }

    //=================================================
    // 繼承自 GameHelper.Listener
    //=================================================

    @Override
    public void onSignInSucceeded()
    {
        UnitySendMessage("OnSignInSucceeded", "");
    }

    @Override
    public void onSignInFailed()
    {
        UnitySendMessage("OnSignInFailed", "");
    }

    //===============================
    // 子類別需要使用的函式。
    //===============================

    /**
     * 設定需要使用的 Client。
     *
     * @param iRequestedClients 這個參數指示需要創造的 Client。
     */
    protected void SetRequestedClients(int iRequestedClients)
    {
        mRequestedClients = iRequestedClients;
    }

    /**
     * 取得唯一的 Google 遊戲服務連結。此方法必須在 GetGameHelper() 執行過後使用。
     *
     * @return 遊戲服務的連結物件。
     */
    protected GoogleApiClient GetAPIClient()
    {
        // Throws if mHelper has not been created yet by GetGameHelper or SetUpActivity.
        return mHelper.getApiClient();
    }

    /**
     * 顯示訊息。
     */
    protected void ShowAlert(String iMessage)
    {
        mHelper.makeSimpleDialog(iMessage).show();
    }

    /**
     * 顯示訊息。
     */
    protected void ShowAlert(String iTitle, String iMessage)
    {
        mHelper.makeSimpleDialog(iTitle, iMessage).show();
    }

    /**
     * 取出請求訊息。
     */
    protected String GetInvitationID()
    {
        return mHelper.getInvitationId();
    }

    /**
     * 重新連接遊戲服務。
     */
    protected void ReconnectClient()
    {
        mHelper.reconnectClient();
    }

    //用於查詢登入時是否發生錯誤。
    protected boolean HasSignInError()
    {
        return mHelper.hasSignInError();
    }

    // 取得登入時發生的錯誤。
    protected GameHelper.SignInFailureReason GetSignInError()
    {
        return mHelper.getSignInError();
    }

    //==========================================
    // 與 Unity 互動的函式。
    //==========================================

    protected static void UnitySendMessage(String iFunction, String iParameter)
    {
        // Every message from this class is addressed to the ST_GameCenter object on the Unity
        // side.
        UnitySendMessage(SEND_MESSAGE_OBJECT_NAME, iFunction, iParameter);
    }

    protected static void UnitySendMessage(String iFunction, HashMap<String, Object> iParameters)
    {
        UnitySendMessage(SEND_MESSAGE_OBJECT_NAME, iFunction, iParameters);
    }
}

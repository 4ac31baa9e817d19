/*
 * Hosts the Unity game: it registers the UC SDK event receiver, passes the launch intent's data
 * string to the SDK, checks the network and listens for package installs. Start_Load_App posts
 * message 3 from a thread, and the handler then shows the progress dialog and calls downFile. The
 * download thread saves the file under external storage and posts message 1 to install it. A later
 * package-added broadcast posts message 2, and openApk launches the package read from the same
 * path, so URL_STRING must still hold that URL. Start_ServiceAM schedules the alarm that keeps the
 * push services running.
 */
package com.melveren.gj.uc;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import cn.uc.gamesdk.UCGameSdk;
import cn.uc.gamesdk.unity3d.SdkEventReceiverImpl;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MainActivity extends UnityPlayerActivity {

    private SdkEventReceiverImpl mSdkEventReceiver;
    /**
     * Download URL set by Start_Load_App and read again by the handler both for downloading and
     * for opening, so both steps use the last URL passed in.
     */
    private String URL_STRING = "";

    /**
     * Set on the download thread and read by installApk when message 1 arrives.
     */
    private File        file;             // 下载下来的文件
    private HttpURLConnection connection;

    private ProgressDialog dialog;

	/**
	 * Set when the activity is launched with FLAG_ACTIVITY_BROUGHT_TO_FRONT, marking this instance
	 * as a duplicate root that finishes right away.
	 */
	public boolean mRepeatCreate = false;

	/**
	 * Created without a looper argument on the thread that builds the activity, so messages posted
	 * from worker threads are handled on that thread, where dialogs and activities can be started.
	 * Codes: 1 installs, 2 opens, 3 starts the download.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					// 安装应用
					installApk();
					break;
				case 2:
					// 打开应用
					openApk(MainActivity.this, URL_STRING);
					break;
				case 3:
					showWaitDialog();
					downFile(URL_STRING);
					break;
			}
		}
	};

	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super .onCreate(savedInstanceState); 
		mSdkEventReceiver = new SdkEventReceiverImpl();  
		UCGameSdk.defaultSdk().registerSDKEventReceiver( mSdkEventReceiver ); 
		/**
		 * 获取intent中的信息
		 */
		Intent intent = getIntent();
		cn.uc.gamesdk.unity3d.UCGameSdk.pullupInfo = intent.getDataString();

		checkNetwork();

		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		// Registered before the duplicate check below, so even a finished duplicate has registered
		// it and the unregister in onDestroy always has a match.
		registerReceiver(broadcastReceiver, filter);

		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			// 防止由于应用程序图标启动此Activity需要跳过此Activity以避免具有重复的根活动。
			mRepeatCreate = true;
			finish();
		}
	} 

	public void Start_ServiceAM(String Tstr) {
		// Writes four past times with every slot switched off; the clear below then removes all
		// keys, which leaves PushService reading its defaults, the same values.
		Set_notifSetting("2000-01-01 12:01:00,2000-01-01 12:01:00,2000-01-01 12:01:00,2000-01-01 12:01:00,0|0|0|0");

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Starting from the current elapsed time makes the first alarm fire at once; it then
		// repeats every 10,000 ms, waking the device, and each firing reaches AlarmBrocast.
		long firstime = SystemClock.elapsedRealtime();
		// 10s的间隔
		Intent i = new Intent(this, AlarmBrocast.class);
		// Request code 0 and flags 0 give an equal PendingIntent on each call, so calling this
		// again replaces the existing alarm rather than adding a second one.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, 10 * 1000, pi);

		cancelNotification(0);

		SharedPreferences sharedPre = getSharedPreferences("userGJuc",
				MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = sharedPre.edit();
		try {
			editor.clear();
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void AnQun_Init() {

	}

	public void Set_notifSetting(String Tstr) {
		// Expects at least five comma-separated fields: four times in yyyy-MM-dd HH:mm:ss form and
		// an on/off string such as 0|0|0|0. Fewer fields throw ArrayIndexOutOfBoundsException.
		String[] T = Tstr.split(",");

		SharedPreferences sharedPre = getSharedPreferences("userGJuc",
				MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putString("Dnotif1", T[0]);
		editor.putString("Dnotif2", T[1]);
		editor.putString("Dnotif3", T[2]);
		editor.putString("Dnotif4", T[3]);
		editor.putString("DnotifSetting", T[4]);

		// Resetting each sent flag to 0 lets PushService fire every enabled slot again once its
		// new time is reached.
		editor.putString("Time0", "0");
		editor.putString("Time1", "0");
		editor.putString("Time2", "0");
		editor.putString("Time3", "0");
		editor.commit();
	}

	public void cancelNotification(int ID) {
		NotificationManager notificationManager = (NotificationManager) getApplicationContext()
				.getSystemService(NOTIFICATION_SERVICE);
		try {
			notificationManager.cancelAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void checkNetwork() {
		// With no network, both dialog buttons end the process; the settings button first opens
		// the system settings screen.
		if (!APNUtil.isNetworkAvailable(this)) {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setMessage("网络未连接,请设置网络");
			ab.setPositiveButton("设置", new DialogInterface.OnClickListener() {
				// 设置
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
					startActivityForResult(intent, 0);
					System.exit(0);
				}
			});

			ab.setNegativeButton("退出", new DialogInterface.OnClickListener() {
				// 退出
				@Override
				public void onClick(DialogInterface dialog, int which) {
					System.exit(0);
				}
			});
			ab.show();
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (mRepeatCreate) {
			return;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (mRepeatCreate) {
			return;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (mRepeatCreate) {
			return;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (mRepeatCreate) {
			return;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mRepeatCreate) {
			return;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onResume()
	 */
	protected void onResume() {
		super.onResume();
		if (mRepeatCreate) {
			return;
		}
	};

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onPause()
	 */
	protected void onPause() {
		super.onPause();
		if (mRepeatCreate) {
			return;
		}
	};

	/*
	 * (non-Javadoc)
	 *
	 * @see com.unity3d.player.UnityPlayerActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registrations in onCreate; these calls also run for a duplicate instance,
		// because onCreate registers before finishing it.
		UCGameSdk.defaultSdk().unregisterSDKEventReceiver(mSdkEventReceiver);

		unregisterReceiver(broadcastReceiver);

		if (mRepeatCreate) {
			return;
		}
	};

    //下载新包并安装
    public void Start_Load_App(String urlstr){
        URL_STRING = urlstr;


        // The thread only posts message 3, so showing the dialog and calling downFile happen on
        // the handler's thread.
        Runnable downloadRunnable = new Runnable() {
            public void run() {

                Message msg = new Message();
                msg.what = 3;
                msg.obj = URL_STRING;
                handler.sendMessage(msg);
            }
        };
        Thread downloadThread = new Thread(downloadRunnable);
        downloadThread.start();
    }
        // 下载等待对话框
        private void showWaitDialog(){
            // The horizontal style shows bytes received against a maximum. The dialog cannot be
            // cancelled, so it stays until the download thread dismisses it.
            dialog = new ProgressDialog(this);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setCancelable(false);
            dialog.setMessage("正在下载《挂机英雄》更新包...");
            dialog.show();
        }

    /*
     * 开启线程来下载文件
     */
    private File downFile(final String httpUrl){
        new Thread(new Runnable() {
            public void run() {
                FileOutputStream fileOutputStream=null;
                try {
                    URL url = new URL(httpUrl);
                    // Kept in the field so the finally block can disconnect it; the connect
                    // timeout is 5 seconds and no read timeout is set.
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(5*1000);
                    // Any status other than 200 skips both the write and the install message, and
                    // only the finally block runs.
                    if(connection.getResponseCode()==HttpURLConnection.HTTP_OK){
                        InputStream inputStream=connection.getInputStream();
                        if(inputStream!=null){
                            // 安装文件
                            file=getFile(httpUrl);
                            // An existing file at the same path is deleted first, so the download
                            // starts from an empty file.
                            delFile(file.getAbsolutePath());
                            fileOutputStream=new FileOutputStream(file);
                            byte[] buffer=new byte[1024];
                            int len=0;
                            int total = 0;
                            // The maximum comes from the Content-Length header, which is -1 when
                            // the server sends none; progress counts the bytes written so far.
                            dialog.setMax(connection.getContentLength());
                            while ((len=inputStream.read(buffer))!=-1){
                                fileOutputStream.write(buffer, 0, len);
                                total+=len;
                                dialog.setProgress(total);
                            }
                            fileOutputStream.close();
                            fileOutputStream.flush();
                            dialog.cancel();
                            dialog.dismiss();
                        }
                        inputStream.close();
                        Message message = handler.obtainMessage();
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                }catch (MalformedURLException e){
                    e.printStackTrace();
                }catch (IOException e){
                    e.printStackTrace();
                }finally {
                    dialog.dismiss();
                    if(fileOutputStream!=null){
                        try{ fileOutputStream.close(); }catch (IOException e){ e.printStackTrace(); }
                    }
                    if(connection!=null) connection.disconnect();
                }
            }
        }).start();
        return file;
    }

    private void delFile(String url){
        File myFile = new File(url);
        if(myFile.exists()){
            myFile.delete();
        }
    }

    /*
     * 安装文件
     */
    private void installApk(){
        Intent intent=new Intent(Intent.ACTION_VIEW);
        // Opens the saved file as an APK, so the system package installer asks the user to install
        // it.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
    }


    /*
     * 打开文件广播通知
     */
    BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message message = handler.obtainMessage();
            message.what = 2;
            handler.sendMessage(message);
        }
    };

    /*
     * 打开文件
     */
    private void openApk(Context context,String url){
        PackageManager pm = context.getPackageManager();
        // Builds the same path as getFile, external storage plus the URL's last segment, and reads
        // that archive's package name; pi is null when the file is not a readable APK.
        PackageInfo pi = pm.getPackageArchiveInfo(Environment.getExternalStorageDirectory().getAbsolutePath()+getFilePath(url), PackageManager.GET_ACTIVITIES);
        // 这里的packagename需要获得应用的信息，可通过如下方法获得
        if(pi != null){
            Intent intent = pm.getLaunchIntentForPackage(pi.applicationInfo.packageName);
            startActivity(intent);
        }
    }

    private File getFile(String url){
        // The leading slash from getFilePath is taken as a child name, so the file lands directly
        // in the external storage directory.
        return new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), getFilePath(url));
    }

    private String getFilePath(String url){
        // Keeps the last slash: a/b/game.apk gives /game.apk. For a URL without a slash,
        // lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException.
        return url.substring(url.lastIndexOf("/"), url.length());
    }
}

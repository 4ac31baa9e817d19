/*
 * Checks four scheduled reminder slots every five seconds, reading the userGJuc preferences
 * written by MainActivity.Set_notifSetting. A poll thread posts to mHandler on the main thread,
 * which reads each slot's time, on/off flag and sent flag, then calls BiJiaoTime for slots that
 * are on and not yet sent. BiJiaoTime marks a due slot as sent before showing its notification, so
 * each slot fires once until Set_notifSetting resets it. Creation, memory trimming and destruction
 * each start PushService2 if it is not running.
 */
package com.melveren.gj.uc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PushService extends Service {

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // MODE_MULTI_PROCESS makes getSharedPreferences reload the file when it changed on
            // disk, so values committed by the activity are seen on later polls.
            SharedPreferences sharedPre = getSharedPreferences("userGJuc", MODE_MULTI_PROCESS);//读取数据
            String notif1 = sharedPre.getString("Dnotif1", "2000-01-01 12:01:00");
            String notif2 = sharedPre.getString("Dnotif2", "2000-01-01 12:01:00");
            String notif3 = sharedPre.getString("Dnotif3", "2000-01-01 12:01:00");
            String notif4 = sharedPre.getString("Dnotif4", "2000-01-01 12:01:00");
            String notifSetting = sharedPre.getString("DnotifSetting", "0|0|0|0");

            String Time0 = sharedPre.getString("Time0", "0");
            String Time1 = sharedPre.getString("Time1", "0");
            String Time2 = sharedPre.getString("Time2", "0");
            String Time3 = sharedPre.getString("Time3", "0");

            // The pipe is escaped because split takes a regex. Fewer than four fields would make
            // the indexing below throw; the default 0|0|0|0 yields four.
            String OpenStr[] = notifSetting.split("\\|");

            // A slot is checked only when its on/off field is 1 and its sent flag is 0. All four
            // slots use this rule, each with its own keys.
            if(OpenStr[0].equals("1") && Time0.equals("0")){
                BiJiaoTime(notif1,1,sharedPre);
            }
            if(OpenStr[1].equals("1") && Time1.equals("0")){
                BiJiaoTime(notif2,2,sharedPre);
            }
            if(OpenStr[2].equals("1") && Time2.equals("0")){
                BiJiaoTime(notif3,3,sharedPre);
            }
            if(OpenStr[3].equals("1") && Time3.equals("0")){
                BiJiaoTime(notif4,4,sharedPre);
            }

        }
    };

    private Thread pollThread;

    @Override
    public void onCreate() {
        keepService2();

        Runnable pollRunnable = new Runnable() {
            public void run() {
                // Loops until interrupted: onDestroy interrupts the thread, and the pending or
                // next sleep throws, which ends run.
                while(true) {
                    Message msg = new Message();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                        try{
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                        return;
                        }
                }
            }
        };
        pollThread = new Thread(pollRunnable);
        pollThread.start();


        super.onCreate();
    }

    private void BiJiaoTime(String Tstr,int notifFlag,SharedPreferences sharedPre){
        Date dates = null;
        Date datesys = null;

        try {
            dates = sdf.parse(Tstr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            // Formatting the current time and parsing it back drops the milliseconds, so both
            // times compare at one-second resolution.
            datesys = sdf.parse(sdf.format(new Date().getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // If either parse failed, the slot stays unsent and is tried again on the next poll.
        if(dates != null && datesys != null){
            // Fires once the current time reaches the stored time; the default 2000-01-01 12:01:00
            // has already passed, so an enabled slot holding it fires on the first poll.
            if(datesys.getTime() >= dates.getTime()){
                SharedPreferences.Editor editor = sharedPre.edit();

                // Slots 1 to 4 map to sent flags Time0 to Time3. Committing before notifying stops
                // the next poll from showing the same slot again.
                switch(notifFlag){
                    case 1:editor.putString("Time0", "1");break;
                    case 2:editor.putString("Time1", "1");break;
                    case 3:editor.putString("Time2", "1");break;
                    case 4:editor.putString("Time3", "1");break;
                }
                editor.commit();

                shownotification(notifFlag);
            }
        }

    }

    private void keepService2()
    {
        boolean isRun = myReceiver.isServiceRunning(this,"com.melveren.gj.uc.PushService2");
        if(!isRun)
        {
            Intent service = new Intent();
            service.setClass(getApplicationContext(), PushService2.class);
            getApplicationContext().startService(service);
        }
    }

    PendingIntent mPendingIntent = null;

    @Override
    public void onTrimMemory(int level)
    {
        keepService2();


        super.onTrimMemory(level);
    }


    // 每次启动时触发
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service after its process is killed, which
        // runs onCreate and restarts polling.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Interrupting ends the poll thread's loop; PushService2 is then started again if it is
        // not running.
        pollThread.interrupt();

        keepService2();

        super.onDestroy();

    }


    //通知显示
    public void shownotification(int notifFlag)
    {
        NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        Notification notify1 = new Notification();
        notify1.icon = R.drawable.app_icon;
        notify1.when = System.currentTimeMillis();
        notify1.tickerText = "挂机英雄通知提醒!";


        //通知栏上的布局
        RemoteViews contentView = new RemoteViews(getApplicationContext().getPackageName(),R.layout.custom_notifica);

        CharSequence notifcontentText = "";
        // Slots 1 to 4 pick the message text; any other value leaves it empty.
        switch(notifFlag){
            case 1:{notifcontentText = "您的英雄已经完成了派遣事件！";break;}
            case 2:{notifcontentText = "有新的悬赏事件已经出现！";break;}
            case 3:{notifcontentText = "您的挂机时间已满,无法再继续获得奖励！";break;}
            case 4:{notifcontentText = "您的大乱斗入场次数已满！";break;}
        }

        contentView.setTextViewText(R.id.textNo2, notifcontentText);

        notify1.flags |= Notification.FLAG_AUTO_CANCEL;
        notify1.flags |= Notification.FLAG_SHOW_LIGHTS;

        notify1.defaults = Notification.DEFAULT_LIGHTS;
        notify1.defaults |= Notification.DEFAULT_SOUND;

        notify1.ledOnMS = 5000;

        //点击时通知出发的view
        CharSequence contentTitle = "挂机英雄 ";
        CharSequence contentText = "                                                     ";


        Intent notificationIntent = new Intent(getApplicationContext(),MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping opens MainActivity as a launcher would, and FLAG_UPDATE_CURRENT reuses one
        // PendingIntent for all slots.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        //setLatesEventInfo方法的使用
        notify1.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, contentIntent);
        // Set after setLatestEventInfo, so the custom layout with the slot text replaces the
        // standard view that call builds. The notification is posted under id 100 plus the slot
        // (103 for slot 3), so each slot replaces only its own.
        notify1.contentView = contentView;
        // 把状态条信息放入notification中
        notificationManager.notify(100+notifFlag, notify1);


    }

}

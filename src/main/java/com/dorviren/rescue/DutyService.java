/*
 * Keeps a long-lived HTTPS server-sent-event connection to the server and turns its events into
 * Android notifications. onCreate registers a low-importance status channel and a high-importance
 * alert channel, which must exist before anything is posted. listen loops while running is set: it
 * sends the session cookie, parses event and data lines, and reconnects with growing delays when
 * the stream fails. onDestroy clears running, disconnects the active connection and interrupts the
 * worker so a blocked read or sleep ends.
 */
package com.dorviren.rescue;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class DutyService extends Service {
    /**
     * Fixed notification ids: status posts replace one another, while alerts share ALERT and are
     * told apart by a tag.
     */
    private static final int STATUS = 50;
    private static final int ALERT = 51;
    /**
     * Volatile because onDestroy writes it on the main thread while the listen loop and the notify
     * helpers read it.
     */
    private volatile boolean running = false;
    private NotificationManager manager;
    /**
     * Published so another thread can disconnect it and unblock a pending read.
     */
    private volatile HttpsURLConnection active;
    private Thread worker;
    @Override public void onCreate() { super.onCreate(); manager = getSystemService(NotificationManager.class);
        NotificationChannel status = new NotificationChannel("duty", "တာဝန်ကျ ချိတ်ဆက်မှု", NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(status);
        NotificationChannel alert = new NotificationChannel("live_sos", "အရေးပေါ် SOS အသိပေးချက်", NotificationManager.IMPORTANCE_HIGH);
        alert.enableVibration(true); alert.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        alert.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); manager.createNotificationChannel(alert);
    }
    /**
     * The stop action stops the service; any other request, when not running, goes foreground and
     * listens with the WebView's session cookie. The system is asked not to restart the service.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id){ if("STOP".equals(intent.getAction())){stopSelf(); return START_NOT_STICKY;}
        if(!running){running=true; startForeground(STATUS,status("ချိတ်ဆက်နေပါသည်…")); String cookie=android.webkit.CookieManager.getInstance().getCookie(BuildConfig.SERVER_ORIGIN); worker=new Thread(()->listen(cookie)); worker.start();} return START_NOT_STICKY;}
    /**
     * running is cleared first so that the exception caused by the disconnect ends the loop
     * instead of starting a reconnect; active is copied to a local because the loop can null it
     * concurrently.
     */
    @Override public void onDestroy(){running=false; HttpsURLConnection conn=active; if(conn!=null)conn.disconnect(); if(worker!=null)worker.interrupt(); stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy();}
    @Override public IBinder onBind(Intent i){return null;}
    // Follows the server-sent event stream and reconnects with exponential backoff.
    private void listen(String cookie){long back=2000; boolean readyShown=false;
        while(running){HttpsURLConnection conn=null; try{conn=(HttpsURLConnection)new URL(BuildConfig.SERVER_ORIGIN+"/api/events").openConnection(); active=conn; conn.setInstanceFollowRedirects(false); conn.setConnectTimeout(12000); conn.setReadTimeout(40000); conn.setRequestProperty("Cookie",cookie); conn.setRequestProperty("Accept","text/event-stream");
            // An auth rejection ends the service, since retrying with the same cookie cannot
            // succeed; any other non-200 status is thrown into the reconnect path.
            int code=conn.getResponseCode(); if(code==401||code==403){alert("အကောင့်သက်တမ်းကုန်နိုင်ပါသည်။ ပြန်ဝင်ပါ။"); stopSelf(); return;} if(code!=200) throw new IOException("Status "+code);
            // Fields are collected until a blank line dispatches them, and a later data line
            // overwrites an earlier one. A ready event picks its alert text by whether one was
            // shown before and resets the backoff.
            try(BufferedReader reader=new BufferedReader(new InputStreamReader(conn.getInputStream(),StandardCharsets.UTF_8))){String event="", data=""; String line; while(running&&(line=reader.readLine())!=null){if(line.startsWith("event:")){event=line.substring(6).trim();}else if(line.startsWith("data:")){data=line.substring(5).trim();}else if(line.isEmpty()){if("ready".equals(event)){update("Live ချိတ်ဆက်ထားပါသည်"); alert(readyShown?"ပြန်ချိတ်ဆက်ပြီးပါပြီ။ လက်ရှိစာရင်း စစ်ပါ။":"တာဝန်ကျ အသိပေးမှု စတင်ပါပြီ။ လက်ရှိစာရင်း စစ်ပါ။"); readyShown=true; back=2000;}
                else if("incident".equals(event)){String kind=new JSONObject(data).optString("kind"); if("new".equals(kind)||"resync".equals(kind)) alert("အကူအညီတောင်းခံမှု စာရင်း စစ်ပါ။", new JSONObject(data).optString("id",""));}
            // Both fields are cleared after each dispatch so that a later event cannot reuse a
            // stale name or payload.
            event=""; data="";}}}}catch(Exception e){}finally{if(conn!=null)conn.disconnect(); active=null;}
            // Example delays: 2s, 4s, 8s, 16s, 32s, then the 60s cap, because 64000 is clamped.
            if(!running)return; update("ချိတ်ဆက်မှု ပြတ်နေပါသည်။ အရန်ဆက်သွယ်ရေး သုံးပါ။"); try{Thread.sleep(back);}catch(InterruptedException e){} back=Math.min(60000,back*2);}}
    /**
     * setOnlyAlertOnce stops repeated status updates from sounding again.
     */
    private Notification status(String text){Intent i=new Intent(this,DutyService.class).setAction("STOP");return new Notification.Builder(this,"duty").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("KS RESCUE Admin").setContentText(text).setContentIntent(open()).setOngoing(true).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PRIVATE).addAction(new Notification.Action.Builder(null,"ပိတ်ရန်",PendingIntent.getService(this,2,i,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE)).build()).build();}
    private void update(String text){if(running) manager.notify(STATUS,status(text));}
    private void alert(String text){alert(text,"");}
    /**
     * The incident id is the tag, so an alert for the same id replaces the earlier one and
     * different ids stack.
     */
    private void alert(String text, String incidentId){if(!running) return; manager.notify(incidentId,ALERT,new Notification.Builder(this,"live_sos").setSmallIcon(android.R.drawable.ic_dialog_alert).setContentTitle("အရေးပေါ် SOS · KS RESCUE").setContentText(text).setAutoCancel(true).setContentIntent(open(incidentId)).setVisibility(Notification.VISIBILITY_PRIVATE).build());}
    /**
     * Request code 1 with FLAG_UPDATE_CURRENT keeps one PendingIntent per URI, so per incident.
     */
    private PendingIntent open(){return open("");} private PendingIntent open(String id){return PendingIntent.getActivity(this,1,new Intent(this,MainActivity.class).setData(Uri.parse("ksrescue://incident/"+id)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);} }

/*
 * Floats a touchable head over other apps through WindowManager, with the head's position held in
 * params. onTouch moves the window with the finger and decides on release between a drag, a long
 * press and a tap. The view is added in onCreate and removed in onDestroy, so stopSelf after a
 * long press also takes the head off screen.
 */
package com.gardatix.chocolate.nm.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.gardatix.chocolate.nm.nologic.AppUtils;
import com.gardatix.chocolate.nm.nologic.Prefs;
import com.gardatix.chocolate.nm.premium.R;

/**
 * A small head over other apps at the stored HEAD_POS_XM / HEAD_POS_YM. A tap plays or pauses the
 * music, a drag moves it and stores where it was dropped, and a long press closes it.
 */
public class MusicHeadService extends Service implements View.OnTouchListener {

    private WindowManager windowManager;
    View musicHead;
    WindowManager.LayoutParams params;
    /**
     * Finger position and window position captured at ACTION_DOWN; each move is measured from
     * these.
     */
    private int touchDownX, touchDownY, windowStartX, windowStartY;
    private long touchDownTime;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        musicHead = LayoutInflater.from(this).inflate(R.layout.music_head, null);
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = Prefs.getInstance(this).getInt("HEAD_POS_XM");
        params.y = Prefs.getInstance(this).getInt("HEAD_POS_YM");
        musicHead.setOnTouchListener(this);
        windowManager.addView(musicHead, params);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw screen coordinates are used because the view moves with its window, so view-local
        // coordinates would shift under the finger.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = x;
                touchDownY = y;
                windowStartX = params.x;
                windowStartY = params.y;
                touchDownTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves by the finger's offset since touch down. A window at (50, 80) touched at
                // (100, 200) and dragged to (130, 260) ends at (80, 140).
                params.x = windowStartX + x - touchDownX;
                params.y = windowStartY + y - touchDownY;
                windowManager.updateViewLayout(musicHead, params);
                break;
            case MotionEvent.ACTION_UP:
                int slop = AppUtils.dpToPx(this, 10);
                // A movement of 10 dp or more on either axis counts as a drag, and only then is
                // the new position stored.
                if (Math.abs(x - touchDownX) >= slop || Math.abs(y - touchDownY) >= slop) {
                    Prefs.getInstance(this).putInt("HEAD_POS_XM", params.x);
                    Prefs.getInstance(this).putInt("HEAD_POS_YM", params.y);
                } else if (event.getEventTime() - touchDownTime >= ViewConfiguration.getLongPressTimeout()) {
                    stopSelf();
                } else {
                    AppUtils.playPauseMusic(this);
                }
                break;
            default:
                break;
        }
        // Consuming ACTION_DOWN makes the system send the later move and up events here.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        windowManager.removeView(musicHead);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

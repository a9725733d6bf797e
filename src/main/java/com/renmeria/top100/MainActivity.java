/*
 * Builds the app's screen: the inflated main layout and a MenuView are wrapped in a gesture
 * overlay. A ViewStack of content views has a MainView at the bottom. Back presses and left or
 * right swipes are routed through that stack and the menu. The constructor stores the activity in
 * a static field, so History, LastPlayed and JSONGetter can reach a Context through getInstance.
 * onCreate connects the audio player, loads fonts, and loads saved favourites and history before
 * the featured view starts its request, then handles the launch intent. onDestroy disconnects the
 * audio player.
 */
package com.renmeria.top100;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;

import com.renmeria.top100.views.FeaturedView;
import com.renmeria.top100.views.MainView;
import com.flurry.android.FlurryAgent;

public class MainActivity extends Activity implements GestureOverlayView.OnGesturePerformedListener {
	
    private GestureOverlayView gestureOverlayView;
    private GestureLibrary gestureLibrary;
    private Typeface heliosCond;
    private Typeface heliosCondBold;
    private ViewStack content;
    /**
     * Set in the constructor, before onCreate runs. The most recently constructed activity
     * replaces any earlier one.
     */
    private static MainActivity instance;
    private AudioPlayerConnection audioPlayerConnection;

    public MainActivity() {
        instance = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Connects through the application context. onDestroy undoes both this connection and the
        // service Connect call below.
        audioPlayerConnection = AudioPlayerConnection.getInstance(getApplicationContext(),
                new ComponentName(getApplicationContext(), AudioPlayerService2.class));
        AudioPlayerService2.Connect();
        
        heliosCond = Typeface.createFromAsset(getAssets(), "HeliosCond.ttf");
        heliosCondBold = Typeface.createFromAsset(getAssets(), "HeliosCond-Bold.ttf");
        
        LayoutInflater inflater = LayoutInflater.from(this);
        FrameLayout frameLayout = (FrameLayout) inflater.inflate(R.layout.activity_main, null);
        MenuView menuView = new MenuView(this);
        frameLayout.addView(menuView);
        
        gestureOverlayView = new GestureOverlayView(this);
        gestureOverlayView.setGestureVisible(false);
        gestureOverlayView.setFadeEnabled(false);
        gestureOverlayView.setFadeOffset(0);
        gestureOverlayView.addView(frameLayout);
        gestureOverlayView.addOnGesturePerformedListener(this);
        gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
        if (!gestureLibrary.load()) {
            // finish does not return from onCreate, so setup still runs to the end even when the
            // gesture library fails to load.
            finish();
        }
        setContentView(gestureOverlayView);

        // Looked up only after setContentView, because the stack lives in the layout that was just
        // placed inside the overlay.
        content = findViewById(R.id.activity_main_content);
        MainView mainView = new MainView(this);
        // MainView is pushed first and stays at the bottom. Elsewhere, getSize() == 1 means only
        // it is showing.
        content.pushView(mainView);
        // Loaded before the featured request, which sends the favourite and history ids.
        Favorite.getInstance().load();
        History.getInstance().load();
        FeaturedView featuredView = new FeaturedView(this);
        featuredView.suggestNext(20);
        // Pushed on top, so the app opens on the featured view with MainView beneath it.
        content.pushView(featuredView);
        MenuView.getInstance().setContentContainer(content);

        Server.getInstance().refresh();
        Intent intent = getIntent();
        if (intent != null) {
            // The launch intent goes through the same handler as later intents, so the "logo"
            // action also works on a cold start.
            onNewIntent(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("TOP100", "activity onDestroy");
        AudioPlayerService2.Disconnect();
        audioPlayerConnection.disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session opens here and closes in onStop, so each session covers one
        // visible period.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The framework's handling runs first, then the same arguments go to PermissionManager.
        PermissionManager.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (action == null)
            return;
        if (action.equals("logo")) {
            // The stack is cleared without animation, the menu is hidden, and the audio service is
            // asked to restore its view.
            content.popAllNotAnimated();
            MenuView.getInstance().hide();
            AudioPlayerService2.getInstance().restoreView();
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through three cases in order: pop a pushed view; with only the bottom view
        // left, close the visible menu; only then use the default behaviour, which leaves the
        // activity.
        if(content.getSize() != 1) {
            content.popView();
        } else if(MenuView.getInstance().isVisible()) {
            MenuView.getInstance().hide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
    
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
    	try {
            ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
            for (Prediction prediction : predictions) {
                // Every prediction scoring above 1.0 is acted on, not only the best one.
                if (prediction.score > 1.0) {
                    // On the bottom view a right swipe opens the menu. On a deeper view it acts
                    // like back and pops one view.
                    if (prediction.name.equals("right")) {
                        if(content.getSize() == 1) {
                            MenuView.getInstance().show();
                        } else {
                            content.popView();
                        }
                    }
                    // A left swipe only closes the menu, and only while the bottom view is
                    // showing.
                    if (prediction.name.equals("left")) {
                        if(content.getSize() == 1) {
                            MenuView.getInstance().hide();
                        }
                    }
                    
                }
            }
		} catch (Exception e) {
			Log.d("TOP100", e.toString());
		}
    }
    
    
    // Hide the soft keyboard when touching outside the focused text field
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = this.getCurrentFocus();
        // Checks only ACTION_UP or ACTION_MOVE touches while an EditText has focus, and skips
        // classes under android.webkit.
        if (v != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE)
                && v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Raw minus the view's screen position gives view-local coordinates, and adding
            // getLeft/getTop moves them into the parent's coordinates. Example: left 10, screen x
            // 110, raw x 105 gives 105 + 10 - 110 = 5, which is below 10, so the touch is outside
            // and the keyboard hides.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                hideKeyboard(this);
            }
        }
        // Always passes the event on, so hiding the keyboard never consumes the touch.
        return super.dispatchTouchEvent(ev);
    }


    public static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the decor view's window token, so it works whichever view holds focus.
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }
    
    public void setGesturesEnabled(boolean enabled) {
        gestureOverlayView.setEnabled(enabled);
    }
    
    public ViewStack getContent() {
        return content;
    }
    
    public Typeface getHeliosCond() {
        return heliosCond;
    }
    
    public Typeface getHeliosCondBold() {
        return heliosCondBold;
    }
    
    public static MainActivity getInstance() {
        // Returns null until an activity has been constructed.
        return instance;
    }
}

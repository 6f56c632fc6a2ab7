/*
 * Start screen that shows either a WebView page from the assets with a JavaScript bridge or a
 * native list of sora numbers that opens PanelActivity, chosen by the "GUI" preference. Both modes
 * share one preferences file, in which each sora's checkbox state is a boolean keyed by the sora
 * number. switchMe flips the preference and restarts this activity. In web mode the page drives
 * audio through the bridge, which plays asset files on this activity's MediaPlayer; leaving the
 * screen pauses it, and returning restarts it when playingSound is set.
 */
package osa.ora.quran;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public class QuranActivity extends AppCompatActivity {

    /**
     * Storage path handed to the WebView for its databases.
     */
    public static final String DATA_PATH = "/data/data/osa.ora.quran/databases2/";
    public static final String PREFS_NAME = "QuranProgressStatus";
    static ListView list;
    static View toastView;
    static View loadingToastView;
    /**
     * Static, so the list adapter and the bridge read the same preferences once onCreate has set
     * them.
     */
    static SharedPreferences settings;
    /**
     * Static, so the toast views are inflated once per process, or again after switchMe returns to
     * the list.
     */
    static boolean firstRun = true;
    /**
     * Sora numbers in list order; each one also names its index image and its preference key.
     */
    static String values[] = new String[]{"1", "112", "113", "114",
            "109", "110", "111",
            "106", "107", "108",
            "103", "104", "105",
            "101", "102", "100", "99", "97", "98", "95", "96", "93", "94", "91", "92", "90", "89", "88",
            "86", "87", "85", "84", "82", "83", "81", "80", "79", "78", "77", "76", "75", "74", "73", "72", "71"};
    /**
     * Read from the preferences in onCreate and written back by switchMe.
     */
    public static int GUI = 1; //0 for older, 1 for newer
    MediaPlayer mainPlayer;
    /**
     * Set by the bridge's play and resume calls and cleared by stop and pause; onResume restarts
     * the player only when it is set.
     */
    boolean playingSound = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Defaults to the list when no choice has been saved.
        GUI = settings.getInt("GUI", 1);
        if (GUI == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_quran);

            final WebView webView = findViewById(R.id.webView);
            webView.setWebChromeClient(new WebChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setDatabasePath(DATA_PATH);
            webView.getSettings().setDomStorageEnabled(true);
            // Page scripts reach MyJavascriptInterface as the Android object.
            webView.addJavascriptInterface(new MyJavascriptInterface(this), "Android");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            webView.loadUrl("file:///android_asset/www/index.html");
        } else {
            setContentView(R.layout.activity_test);
            if (firstRun) {
                LayoutInflater inflater = getLayoutInflater();
                // Both views are reused by every checkbox toast shown from the list.
                toastView = inflater.inflate(R.layout.cust_toast_layout, findViewById(R.id.relativeLayout1));
                loadingToastView = inflater.inflate(R.layout.loading_toast_layout, findViewById(R.id.relativeLayout1));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                firstRun = false;
            }
            // The list is looked up and built on each create, since a recreated screen has a new
            // list view.
            list = findViewById(R.id.listview);
            createMenu();

        }
    }

    private void createMenu() {
        MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(this, values);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                Intent myIntent = new Intent(getApplicationContext(), PanelActivity.class);
                // The item is the sora number string, which PanelActivity hands to Panel as the
                // index of its record table.
                myIntent.putExtra("sora", parent.getAdapter().getItem(position).toString());
                startActivity(myIntent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Exits the process instead of only finishing, so static state such as firstRun and GUI is
        // loaded afresh on the next launch.
        onDestroy();
        System.exit(0);
    }

    public void switchMe(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm");
        if (GUI == 1) {
            builder.setMessage("Switch to the old interface?");
        } else {
            builder.setMessage("Switch to the new interface?");
        }
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Returning to the list sets firstRun so that its toast views are inflated again.
                if (GUI == 0) {
                    GUI = 1;
                    firstRun = true;
                } else {
                    GUI = 0;
                }
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("GUI", GUI);
                // commit writes synchronously, so the restarted activity reads the new value.
                editor.commit();
                // With CLEAR_TOP and no single-top flag, the running instance is finished and a
                // new one is created, whose onCreate sets up the chosen mode.
                startActivity(new Intent(getApplicationContext(), QuranActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }

        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts audio that was paused in onPause or onStop, but only when the bridge last asked
        // for it to play.
        if (mainPlayer != null && playingSound) {
            mainPlayer.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paused, not stopped, so that onResume can start it again where it was.
        if (mainPlayer != null && mainPlayer.isPlaying()) {
            mainPlayer.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mainPlayer != null && mainPlayer.isPlaying()) {
            mainPlayer.pause();
        }
    }

    /*
     * Sound start here
     */

    public boolean playSoundFile(Context mContext, String fileName, int seekValue) {
        // Reports false when the file is missing or fails to play; any old player is released
        // before the new one is made.
        boolean media = false;
        try {
            AssetFileDescriptor afd = mContext.getAssets().openFd("sound/" + fileName);
            if (mainPlayer != null) {
                mainPlayer.release();
            }
            mainPlayer = new MediaPlayer();
            mainPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mainPlayer.prepare();
            mainPlayer.seekTo(seekValue);
            mainPlayer.start();
            media = true;
        } catch (Exception e) {
            // do nothing
        }
        return media;
    }

    /**
     * Tells whether sound/<fileName> can be opened, without playing it.
     */
    public boolean checkSoundFile(Context mContext, String fileName) {
        boolean media = false;
        try {
            AssetFileDescriptor afd = mContext.getAssets().openFd("sound/" + fileName);
            afd.close();
            media = true;
        } catch (Exception e) {
            // do nothing
        }
        return media;
    }


    class MySimpleArrayAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final String[] values;

        public MySimpleArrayAdapter(Context context, String[] values) {
            super(context, R.layout.menu_layout, values);
            this.context = context;
            this.values = values;
        }

        /**
         * Builds a new row on each call with the sora's index image and its saved checkbox state.
         * If the image fails to open, the checkbox is neither loaded nor wired, since that setup
         * sits in the same try.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.menu_layout, parent, false);
            ImageView imageView = rowView.findViewById(R.id.menuItem);
            final CheckBox checkBoxView = rowView.findViewById(R.id.checkBox1);
            try {
                InputStream is = getContext().getAssets().open("www/images/index/" + values[position] + ".png");
                imageView.setImageBitmap(BitmapFactory.decodeStream(is));
                is.close();
                boolean value = settings.getBoolean(values[position], false);
                final String key = values[position];
                checkBoxView.setChecked(value);
                checkBoxView.setContentDescription(values[position]);
                checkBoxView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        // The toast shows only on checking, but both checking and unchecking are
                        // saved under the sora number.
                        if (cb.isChecked()) {
                            Toast toast = new Toast(QuranActivity.this);
                            toast.setView(toastView);
                            toast.setDuration(Toast.LENGTH_LONG);
                            toast.show();
                        }
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean(key, cb.isChecked());
                        editor.commit();
                    }
                });
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return rowView;
        }
    }

    /**
     * Class used as interface between the WebView and the Java code.
     */
    public class MyJavascriptInterface {

        Context mContext;
        /**
         * Held only in memory, so it returns to 114 whenever a new interface object is made.
         */
        String currentSora = "114";//holds the current Sora
        String downloadSora = "";
        boolean mediaFound = false;

        MyJavascriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public boolean playSound(String index, String seekValue) {
            // seekValue must be an integer string in milliseconds; anything else throws
            // NumberFormatException.
            mediaFound = playSoundFile(mContext, index + ".mp3", Integer.parseInt(seekValue));
            playingSound = true;
            System.err.println("start called");
            return mediaFound;
        }

        @JavascriptInterface
        public boolean checkSound(String index) {
            return checkSoundFile(mContext, index + ".mp3");
        }

        @JavascriptInterface
        public void stopSound() {
            // The bridge changes the same player and playingSound field as the activity's
            // lifecycle methods.
            if (mainPlayer != null) {
                mainPlayer.stop();
            }
            playingSound = false;
            System.err.println("Stop called");
        }

        @JavascriptInterface
        public void pauseSound() {
            if (mainPlayer != null) {
                mainPlayer.pause();
            }
            playingSound = false;
            System.err.println("pause called");
        }

        @JavascriptInterface
        public void resumeSound() {
            if (mainPlayer != null) {
                mainPlayer.start();
            }
            playingSound = true;
            System.err.println("resume called");
        }

        @JavascriptInterface
        public String getCurrentSora() {
            return currentSora;
        }

        @JavascriptInterface
        public void setCurrentSora(String current) {
            currentSora = current;
        }

        @JavascriptInterface
        public void switchGUI() {
            // The bridge runs on a thread of its own; the dialog needs the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    switchMe(null);
                }
            });
        }

        @JavascriptInterface
        public void saveSora(String key, String value) {
			/*
			 * Save key/value pair to SharedPreferences
			 */
            SharedPreferences.Editor editor = settings.edit();
            // Any value other than "true", ignoring case, stores false.
            editor.putBoolean(key, value.equalsIgnoreCase("true"));
            editor.commit();
        }

        @JavascriptInterface
        public String getSora(String key) {
			/*
			 * Get value of key from SharedPreferences
			 */
            return "" + settings.getBoolean("" + (Integer.parseInt(key)), false);
        }

    }
}

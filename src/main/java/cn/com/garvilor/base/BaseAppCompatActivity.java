package cn.com.garvilor.base;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: mContext is the activity itself, set in onCreate.
 */
public class BaseAppCompatActivity extends AppCompatActivity {

    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null until onCreate, so subclasses must call super.onCreate first.
        mContext = this;
    }

    /** True while the activity is neither finishing nor destroyed. */
    public boolean isActive() {
        // Listeners use this to ignore results that arrive after the screen closed.
        return !isFinishing() && !isDestroyed();
    }
}

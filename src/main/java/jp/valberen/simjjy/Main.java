/*
 * Activity that removes the title bar and fills its window with a JjyView, which runs the display
 * and audio.
 */
package jp.valberen.simjjy;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class Main extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(new JjyView(this));
    }
}

package br.com.branenix.carnavalrio2018;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part and no more. Robolectric creates AnalyticsApplication from the
 * manifest and starts the launcher TelaInicialActivity as Android would, with the server stand-in
 * running; it prints the entries of the screen it shows and, where Robolectric has native graphics,
 * saves a picture of it as target/home.png. Run it with mvn test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppTestSupport.server();
        // A device has an id; the app sends its push token with it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");
        TelaInicialActivity home = Robolectric.buildActivity(TelaInicialActivity.class).setup().get();
        AppTestSupport.await(() -> !home.mDialog.isShowing());
        View screen = home.getWindow().getDecorView();
        LinearLayout menu = (LinearLayout) home.findViewById(R.id.txtProgramacao).getParent();
        for (int i = 0; i < menu.getChildCount(); i++) {
            System.out.println("home: " + ((TextView) menu.getChildAt(i)).getText());
        }
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            System.out.println("No native graphics here, so no picture of the screen.");
            return;
        }
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The home screen is in target/home.png");
    }
}

package tw.com.drasalix.v2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rewardsite.RewardSiteServer;

/**
 * The README's start: the reward site stand-in on its sample data, then the launcher under
 * Robolectric, printing the texts of its first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        RewardSiteServer server = new RewardSiteServer(0, "stubs/rewardsite-members.json");
        // Set before setup() runs the activity's creation, so any read of the property during
        // startup already sees the chosen port.
        System.setProperty("rewardsite.url", "http://localhost:" + server.port() + "/");
        print(Robolectric.buildActivity(LoginActivity.class).setup().get().getWindow().getDecorView());
        server.stop();
    }

    /**
     * Depth-first walk that prints each TextView, including subclasses such as EditText and
     * Button, and recurses through groups; other views print nothing.
     */
    static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field falls back to its hint, so a blank EditText with hint "Password"
            // prints "EditText: Password".
            System.out.println(view.getClass().getSimpleName() + ": " + (text.length() > 0 ? text.getText() : text.getHint()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

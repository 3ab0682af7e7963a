package tw.com.drasalix.v2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Hosts the messages and profile pages, switched by two tab buttons. The adapters and the
 * profile's basic info live here, so a page shown again keeps its data without fetching.
 */
public class MainActivity extends AppCompatActivity implements MessageFragment.Callback, ProfileFragment.Callback, View.OnClickListener {

    private MessageAdapter messageAdapter;
    private ProfileAdapter profileAdapter;
    /**
     * Empty until the profile's first reply, so a profile page shown again before it keeps a
     * blank header.
     */
    private String[] basicInfo = {"", "", ""};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        String loginCode = getSharedPreferences("PrefECLogin", MODE_PRIVATE).getString("LoginCode", "");
        messageAdapter = new MessageAdapter(this, null, loginCode);
        profileAdapter = new ProfileAdapter(this, null);
        findViewById(R.id.btnMessage).setOnClickListener(this);
        findViewById(R.id.btnProfile).setOnClickListener(this);
        if (savedInstanceState == null) {
            show("message");
        }
    }

    @Override
    public void onClick(View v) {
        show(v.getId() == R.id.btnProfile ? "profile" : "message");
    }

    /**
     * Detaches the other page and attaches this one, so a page shown again is the same fragment
     * with a new view, and replies that come while it is away still reach an attached fragment.
     */
    private void show(String tag) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment != null && !fragment.isDetached()) {
            return;
        }
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment other = manager.findFragmentByTag(tag.equals("message") ? "profile" : "message");
        if (other != null) {
            transaction.detach(other);
        }
        if (fragment == null) {
            transaction.add(R.id.container, tag.equals("message") ? new MessageFragment() : new ProfileFragment(), tag);
        } else {
            transaction.attach(fragment);
        }
        transaction.commit();
    }

    @Override
    public MessageAdapter getMessageAdapter() {
        return messageAdapter;
    }

    @Override
    public ProfileAdapter getProfileAdapter() {
        return profileAdapter;
    }

    @Override
    public String[] getBasicInfo() {
        return basicInfo;
    }

    @Override
    public void saveBasicInfo(String[] data) {
        basicInfo = data;
    }
}

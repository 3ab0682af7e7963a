package tw.com.drasalix.v2;

import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.json.JSONObject;

import tw.com.drasalix.v2.network.WebService;

/**
 * Sends the new push token to the server when a login exists, and always stores it so it can be
 * sent after a later login.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService implements Response.Listener<JSONObject>, Response.ErrorListener {

    public static final String TAG = MyFirebaseInstanceIDService.class.getName();

    /**
     * Called if InstanceID token is updated. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token");
        SharedPreferences settings = getSharedPreferences("PrefECLogin", MODE_PRIVATE);
        if(settings.contains("LoginCode")) {
            String loginCode = settings.getString("LoginCode", "");
            WebService.getInstance(this).callSavePushCodeWS(loginCode, token, this, this);
        }
        // The token is saved even without a login; the server calls' results are ignored.
        settings.edit().putString("PushToken", token).commit();
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onResponse(JSONObject response) {

    }
}

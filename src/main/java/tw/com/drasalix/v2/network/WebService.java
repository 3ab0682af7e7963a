/*
 * Wraps one Volley RequestQueue, created on the first getInstance, and turns each call into a GET
 * to WebService/<action> with query parameters. Replies go to the caller's listeners; every call
 * except callMessageWS expects a JSON object, and callMessageWS expects an array. The base address
 * is read again on each request, so changing rewardsite.url redirects later calls.
 */
package tw.com.drasalix.v2.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's one request queue and the reward site's web service calls, all GET requests with
 * their values URL-encoded in the query string. The system property rewardsite.url names another
 * address for the service.
 */
public class WebService {

    /**
     * Created lazily and then shared by every caller.
     */
    private static WebService instance;

    private final RequestQueue requestQueue;

    private WebService(Context context) {
        // Uses the application context, so the queue outlives any activity that asked for it.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * synchronized so two threads calling first cannot create two queues.
     */
    public static synchronized WebService getInstance(Context context) {
        if (instance == null) {
            instance = new WebService(context);
        }
        return instance;
    }

    /**
     * Builds the address of an action from names and values given in turn.
     */
    private static String url(String action, Object... params) {
        // The base must end with a slash, as the default does, because the action is appended
        // directly.
        Uri.Builder builder = Uri.parse(System.getProperty("rewardsite.url", "https://www.rewardsite.example/") + "WebService/" + action).buildUpon();
        // params alternate name and value; an odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            // String.valueOf writes an int ID as decimal text, and appendQueryParameter encodes
            // it. For example, url("ReadMessage", "LoginCode", "LC-7F3A21", "ID", 3) ends in
            // WebService/ReadMessage?LoginCode=LC-7F3A21&ID=3.
            builder.appendQueryParameter((String) params[i], String.valueOf(params[i + 1]));
        }
        return builder.build().toString();
    }

    public void callLoginWS(String account, String password, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Account and password go in the query string of a GET, like every other value.
        requestQueue.add(new JsonObjectRequest(url("Login", "Account", account, "Password", password), listener, errorListener));
    }

    public void callMessageWS(String loginCode, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        requestQueue.add(new JsonArrayRequest(url("Message", "LoginCode", loginCode), listener, errorListener));
    }

    public void callReadMessageWS(String loginCode, int id, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        requestQueue.add(new JsonObjectRequest(url("ReadMessage", "LoginCode", loginCode, "ID", id), listener, errorListener));
    }

    public void callProfileWS(String loginCode, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        requestQueue.add(new JsonObjectRequest(url("Profile", "LoginCode", loginCode), listener, errorListener));
    }

    public void callSavePushCodeWS(String loginCode, String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        requestQueue.add(new JsonObjectRequest(url("SavePushCode", "LoginCode", loginCode, "PushCode", token), listener, errorListener));
    }
}

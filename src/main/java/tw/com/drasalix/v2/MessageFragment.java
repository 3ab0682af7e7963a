/*
 * Shows the user's messages in a list, loads them from the web service and marks them read when
 * they are opened. The adapter comes from the host activity through Callback, so the loaded list
 * outlives this fragment. The adapter's initLoad flag limits the automatic fetch to the first
 * binding, and the refresh menu item fetches again. onResponse parses the JSON array with Gson and
 * swaps it into the adapter, while onErrorResponse shows a failure text. Tapping a row toggles its
 * expanded state, flips an unread message to read and rebinds that row.
 */
package tw.com.drasalix.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.drasalix.v2.network.WebService;

public class MessageFragment extends Fragment implements Response.Listener<JSONArray>, Response.ErrorListener, AdapterView.OnItemClickListener {

    /**
     * Gson fills the annotated fields from the matching JSON keys. mExpanded has no key and only
     * tracks whether the row is shown open.
     */
    class Message {
        @SerializedName("ID")
        public int mId;
        @SerializedName("Title")
        public String mTitle;
        @SerializedName("Notes")
        public String mNote;
        @SerializedName("PushType")
        public int mPushType;
        @SerializedName("Status")
        public int mStatus;

        public boolean mExpanded = false;
    }

    Callback callback;

    private ListView lvMessage;
    private View llLoading;
    private TextView tvNoMessage;

    private MessageAdapter messageAdapter;
    private String loginCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        SharedPreferences settings = getActivity().getSharedPreferences("PrefECLogin", Context.MODE_PRIVATE);
        // If no login code was saved, the empty default is passed to the web service as it is.
        loginCode = settings.getString("LoginCode", "");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_action, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            WebService.getInstance(getActivity()).callMessageWS(loginCode, this, this);
            // onResponse or onErrorResponse hides the loading view again.
            llLoading.setVisibility(View.VISIBLE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        llLoading = view.findViewById(R.id.llLoading);
        lvMessage = (ListView) view.findViewById(R.id.lvMessage);
        tvNoMessage = (TextView) view.findViewById(R.id.tvNoMessage);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement Callback, or this cast throws ClassCastException.
        callback = (Callback)getActivity();
        messageAdapter = callback.getMessageAdapter();
        lvMessage.setAdapter(messageAdapter);
        lvMessage.setOnItemClickListener(this);
        // The flag is set as soon as the first fetch is sent, so a recreated fragment reuses the
        // loaded list instead of requesting it again.
        if (!messageAdapter.isInitLoad()) {
            WebService.getInstance(getActivity()).callMessageWS(loginCode, this, this);
            llLoading.setVisibility(View.VISIBLE);
            messageAdapter.setInitLoad();
        } else {
            llLoading.setVisibility(View.GONE);
        }

        // This reflects the list as it is right now. If the activity's adapter starts empty, the
        // no-message text shows until onResponse fills the list.
        if(messageAdapter.getCount() == 0) {
            tvNoMessage.setVisibility(View.VISIBLE);
            lvMessage.setVisibility(View.GONE);
            tvNoMessage.setText(getString(R.string.no_message));
        }
        else {
            tvNoMessage.setVisibility(View.GONE);
            lvMessage.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A reply that comes after the activity is gone is dropped.
        if (!isAdded()) {
            return;
        }
        llLoading.setVisibility(View.GONE);
        tvNoMessage.setText(getString(R.string.error_load_failed));
        tvNoMessage.setVisibility(View.VISIBLE);
        lvMessage.setVisibility(View.GONE);

    }

    @Override
    public void onResponse(JSONArray response) {
        if (!isAdded()) {
            return;
        }
        Gson gson = new Gson();
        // A TypeToken carries the list's element type, which is erased at runtime. An empty JSON
        // array gives an empty list.
        ArrayList<Message> messageArray = gson.fromJson(response.toString(), new TypeToken<List<Message>>(){}.getType());
        llLoading.setVisibility(View.GONE);
        // An empty reply hides the list but leaves the adapter's previous messages in it, since
        // setMessages is not called.
        if (messageArray.size() > 0) {
            messageAdapter.setMessages(messageArray);

            tvNoMessage.setVisibility(View.GONE);
            lvMessage.setVisibility(View.VISIBLE);
        }
        else {
            tvNoMessage.setVisibility(View.VISIBLE);
            lvMessage.setVisibility(View.GONE);
            tvNoMessage.setText(getString(R.string.no_message));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Message message = messageAdapter.getItem(position);

        // The Message object is shared with the adapter, so these changes show when the row is
        // rebound below.
        message.mExpanded = !message.mExpanded;
        Log.d("MessageFragment", "message status: " + message.mStatus);
        // Status 0 is unread. It becomes 1 locally at once, whatever the server replies; a failure
        // is only logged.
        if (message.mStatus == 0) {
            message.mStatus = 1;
            WebService.getInstance(getActivity()).callReadMessageWS(loginCode, message.mId, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("MessageFragment", "message marked as read: " + response.optInt("Feedback", 0));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("MessageFragment", "message not marked as read: " + error);
                }
            });
        }
        // Only the tapped row is rebound, in place, by passing its own view back as the convert
        // view instead of notifying the whole list.
        messageAdapter.getView(position, view, parent);
        // Moves the list's selection to the tapped row, scrolling it into view.
        parent.setSelection(position);
    }

    /**
     * Implemented by the host activity, which keeps the adapter between fragment instances.
     */
    public interface Callback {
        MessageAdapter getMessageAdapter();
    }
}

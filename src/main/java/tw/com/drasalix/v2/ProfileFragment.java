/*
 * Shows the signed-in user's profile: a header with name, level and level icon, a list of point
 * totals, and a footer of buttons. The host activity keeps the adapter and the header values
 * through Callback. The first binding shows a placeholder list and fetches the profile, while
 * later instances restore the header from the saved basic info. onResponse turns a successful
 * reply into header values and list rows and hands the header back through saveBasicInfo. Footer
 * buttons open pages, log out, or start the QR scanner, whose result onActivityResult checks by
 * host before opening it.
 */
package tw.com.drasalix.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONObject;

import tw.com.drasalix.v2.network.WebService;

public class ProfileFragment extends Fragment implements View.OnClickListener, Response.Listener<JSONObject>, Response.ErrorListener {

    /**
     * Row labels in display order. onResponse fills values by these indexes, so the two orders
     * must match.
     */
    static final String[] PROFILE_ITEMS = { "可用e元",
            "定存e元",
            "金幣",
            "個資完成度",
            "經驗值"
    };


    private Callback callback;

    private ListView lvProfile;
    private TextView tvLevel;
    private TextView tvName;
    private ImageView ivProfile;

    private ProfileAdapter profileAdapter;
    private String loginCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        SharedPreferences settings = getActivity().getSharedPreferences("PrefECLogin", Context.MODE_APPEND);
        loginCode = settings.getString("LoginCode", "");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_action, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            // This screen has no loading view; the list keeps its current values until the reply
            // arrives.
            WebService.getInstance(getActivity()).callProfileWS(loginCode, this, this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lvProfile = (ListView)view.findViewById(R.id.lvProfile);
        // The header and footer are rows of the list itself, so list positions are one ahead of
        // adapter positions.
        View profileHeader = getActivity().getLayoutInflater().inflate(R.layout.profile_list_header, null);
        View profileFooter = getActivity().getLayoutInflater().inflate(R.layout.profile_list_footer, null);
        lvProfile.addHeaderView(profileHeader);
        lvProfile.addFooterView(profileFooter);
        tvLevel = (TextView)profileHeader.findViewById(R.id.tvLevel);
        tvName = (TextView)profileHeader.findViewById(R.id.tvName);
        ivProfile = (ImageView)profileHeader.findViewById(R.id.ivProfile);
        profileFooter.findViewById(R.id.btnAdvertise).setOnClickListener(this);
        profileFooter.findViewById(R.id.btnQuestion).setOnClickListener(this);
        profileFooter.findViewById(R.id.btnGame).setOnClickListener(this);
        profileFooter.findViewById(R.id.btnLogout).setOnClickListener(this);
        profileFooter.findViewById(R.id.btnScanCode).setOnClickListener(this);
        profileFooter.findViewById(R.id.btnDailyLuck).setOnClickListener(this);

        TextView tvAppVer = (TextView)profileFooter.findViewById(R.id.tvAppVer);
        tvAppVer.setText(String.format("應用程式版本： %s", "1.0.4"));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        callback = (Callback)getActivity();
        profileAdapter = callback.getProfileAdapter();
        lvProfile.setAdapter(profileAdapter);
        // On the first binding each label gets a "?" placeholder before the profile request is
        // sent. The flag is set right away so later instances do not fetch again.
        if (!profileAdapter.isInitLoad()) {
            ArrayList<Pair<String, String>> profileList = new ArrayList<>();
            for(String item:PROFILE_ITEMS) {
                profileList.add(new Pair<>(item, "?"));
            }
            profileAdapter.setItems(profileList);
            WebService.getInstance(getActivity()).callProfileWS(loginCode, this, this);
            profileAdapter.setInitLoad();
        } else {
            // basicInfo holds the name, level text and drawable name at indexes 0, 1 and 2, in the
            // order onResponse writes them.
            String[] basicInfo = callback.getBasicInfo();
            tvName.setText(basicInfo[0]);
            tvLevel.setText(basicInfo[1]);
            // The icon is found by name at runtime; getIdentifier returns 0 when no drawable has
            // that name.
            int imgRes = getResources().getIdentifier(basicInfo[2], "drawable", getActivity().getPackageName());
            ivProfile.setImageResource(imgRes);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnAdvertise:
            case R.id.btnGame:
            case R.id.btnDailyLuck:
            case R.id.btnQuestion: {
                // Push type by button: btnQuestion 50, btnAdvertise 51, btnGame 52, and
                // btnDailyLuck falls through to 53.
                Uri urlURI = Uri.parse("https://www.rewardsite.example/Page/ECMessage.aspx?LoginCode="+ loginCode +"&PushType=" + (id==R.id.btnQuestion?50:id==R.id.btnAdvertise?51:id==R.id.btnGame?52:53));
                Intent webIntent = new Intent(android.content.Intent.ACTION_VIEW, urlURI);
                startActivity(webIntent);
                break;
            }
            case R.id.btnLogout:
                SharedPreferences settings = getActivity().getSharedPreferences("PrefECLogin", Context.MODE_PRIVATE);
                // MyFirebaseInstanceIDService sends a new push token only while LoginCode exists,
                // so removing the key also stops those uploads. commit writes the change before
                // the login screen starts.
                settings.edit().remove("LoginCode").commit();
                getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                // Finishing the host activity takes it off the back stack, so Back from the login
                // screen does not return here.
                getActivity().finish();
                break;
            case R.id.btnScanCode: {
                // onActivityResult matches this request code, 1003.
                startActivityForResult(new Intent(getActivity(), QRCodeScannerActivity.class), 1003);
                break;
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {
            // QRCodeScannerActivity returns the decoded text under SCAN_RESULT.
            String scanResult = data.getStringExtra("SCAN_RESULT");
            Uri uri = Uri.parse(scanResult);
            String host = null;
            try {
                // Text with no scheme or authority gives a null host, which leads to the error
                // dialog.
                host = uri.getHost();
            }catch (Exception e) {
                // nothing
            }

            // Only these two exact host names are opened; a subdomain or any other host gets the
            // dialog instead.
            if (host!=null && (host.equals("www.rewardsite.example") || host.equals("rewardsite.example"))) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
            else {
                new AlertDialog.Builder(getActivity())
                        .setTitle("錯誤的QR Code")
                        .setMessage("並非由RewardHub會員獎勵網所提供的QR Code。")
                        .setPositiveButton("關閉", null)
                        .show();

            }

        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onResponse(JSONObject response) {
        // Any Feedback other than 1 leaves the current values on screen; a reply that comes after
        // the activity is gone is dropped.
        if (isAdded() && response.optInt("Feedback")==1) {
            ArrayList<Pair<String, String>> profileList = new ArrayList<>();

            String[] basicInfo = new String[3];

            // optString gives an empty string for a missing key. In that case the name already on
            // screen is kept and saved.
            String name = response.optString("Name");
            if(!name.isEmpty()) {
                tvName.setText(name);
                basicInfo[0] = name;
            } else {
                basicInfo[0] = tvName.getText().toString();
            }

            int levelValue = response.optInt("Level");
            // The level is the raw value divided by 100 and capped at 20. For example, 1250 gives
            // LV 12, 2500 gives 25 capped to LV 20, and a missing value gives LV 0.
            int levelRes = levelValue / 100;
            if(levelRes>20)
                levelRes = 20;
            String levelStr = "LV "+levelRes;
            tvLevel.setText(levelStr);
            basicInfo[1] = levelStr;

            // %03d pads to three digits, so level 12 becomes ic_profile_012 and level 5 becomes
            // ic_profile_005.
            String iconName = String.format("ic_profile_%03d", levelRes);
            basicInfo[2] = iconName;
            int imgRes = getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName());
            ivProfile.setImageResource(imgRes);

            // The header is handed to the activity so a recreated fragment can restore it without
            // a new request.
            callback.saveBasicInfo(basicInfo);

            profileList.add(new Pair<>(PROFILE_ITEMS[0], "" + response.optInt("Epoint")));
            profileList.add(new Pair<>(PROFILE_ITEMS[1], "" + response.optInt("Bankpoint")));
            profileList.add(new Pair<>(PROFILE_ITEMS[2], "" + response.optInt("Token")));
            // Only the percentage gets a suffix; optInt gives 0 for any missing key.
            profileList.add(new Pair<>(PROFILE_ITEMS[3], response.optInt("Percentage") + "%"));
            // The last row shows the raw Level value, not the divided number used in the header.
            profileList.add(new Pair<>(PROFILE_ITEMS[4], "" + levelValue));

            profileAdapter.setItems(profileList);
        }
    }

    /**
     * Implemented by the host activity, which keeps the adapter and header values between fragment
     * instances.
     */
    public interface Callback {
        ProfileAdapter getProfileAdapter();
        String[] getBasicInfo();
        void saveBasicInfo(String[] data);
    }
}

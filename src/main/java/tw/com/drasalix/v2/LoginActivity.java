/*
 * Chooses at launch between the main screen and a login form: the presence of LoginCode in
 * PrefECLogin skips the form. A click checks that both fields are filled and sends a login request
 * through WebService. A reply with Feedback 1 stores the code, sends any PushToken stored earlier,
 * and replaces this activity with MainActivity. Other replies and network errors show a toast and
 * keep the form.
 */
package tw.com.drasalix.v2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import tw.com.drasalix.v2.network.WebService;

/**
 * The launcher: opens the main screen at once when a login code is stored, otherwise asks for
 * account and password.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, Response.Listener<JSONObject>, Response.ErrorListener {

    private EditText etAccount;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the key's presence is checked, not its value.
        if (getSharedPreferences("PrefECLogin", MODE_PRIVATE).contains("LoginCode")) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_login);
        etAccount = (EditText) findViewById(R.id.etAccount);
        etPassword = (EditText) findViewById(R.id.etPassword);
        findViewById(R.id.btnLogin).setOnClickListener(this);
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the login screen, so Back from the main screen does not return to it.
        finish();
    }

    @Override
    public void onClick(View v) {
        String account = etAccount.getText().toString();
        String password = etPassword.getText().toString();
        // No request is sent unless both fields have text.
        if (account.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "請輸入帳號及密碼", Toast.LENGTH_SHORT).show();
            return;
        }
        WebService.getInstance(this).callLoginWS(account, password, this, this);
    }

    @Override
    public void onResponse(JSONObject response) {
        // optInt gives 0 for a missing or non-numeric Feedback, which counts as a refusal.
        if (response.optInt("Feedback") == 1) {
            String loginCode = response.optString("LoginCode");
            SharedPreferences settings = getSharedPreferences("PrefECLogin", MODE_PRIVATE);
            // commit writes synchronously, so MainActivity's onCreate already reads the new code.
            settings.edit().putString("LoginCode", loginCode).commit();
            // A token refreshed before this login was only stored; it goes to the server now.
            String token = settings.getString("PushToken", null);
            if (token != null) {
                // The reply is ignored and no error listener is given, so a failed send does not
                // stop the login.
                WebService.getInstance(this).callSavePushCodeWS(loginCode, token, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, null);
            }
            openMain();
        } else {
            Toast.makeText(this, "帳號或密碼錯誤", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Toast.makeText(this, "無法連線，請稍後再試", Toast.LENGTH_SHORT).show();
    }
}

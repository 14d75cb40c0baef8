/*
 * Signs a user in. The form checks that username and password are filled, and Login posts them to
 * the login endpoint through HttpPostRequest with a progress dialog. The reply is parsed as a JSON
 * array whose first object is either an error, marked by a status key, or the user record. On
 * success the user is saved in the local database, and the validity flag and credentials are saved
 * in default shared preferences. The activity then finishes with RESULT_OK and a logged_in extra
 * for the caller.
 */
package com.lorlatia.yathegame;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorlatia.methods.HttpPostRequest;
import com.lorlatia.yathegame.Database.DataBaseHelper;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    EditText usernameInput, passwordInput;
    Button loginBtn;
    private Classes classes = new Classes();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameInput = (EditText) findViewById(R.id.loginUsername);
        passwordInput = (EditText) findViewById(R.id.loginPassword);
        loginBtn = (Button) findViewById(R.id.loginBtn);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameInput.getText().toString().trim();
                // Only the username is trimmed. The password is sent exactly as typed, including
                // any leading or trailing spaces.
                String password = passwordInput.getText().toString();
                if (username.equals("") || password.equals("")) {
                    Toast.makeText(LoginActivity.this, R.string.fill_fields, Toast.LENGTH_LONG).show();
                } else {
                    Login(username, password);
                }
            }
        });
    }

    // Log in and keep the user
    public void Login(final String username, final String password) {
        ProgressDialog loader = new ProgressDialog(this);
        loader.setMessage(getString(R.string.login));
        HttpPostRequest postRequest = new HttpPostRequest(loader, new HttpPostRequest.TaskListener() {
            @Override
            public void onFinished(String result) {
                try {
                    // Only the first element of the array is read. A reply that is not a JSON
                    // array, or an empty array, throws JSONException and is handled by the catch
                    // below.
                    JSONObject usr = new JSONArray(result).getJSONObject(0);
                    // A status key marks an error reply. Its message is shown, or the generic
                    // error text when the reply has no message.
                    if (usr.has("status")) {
                        Toast.makeText(LoginActivity.this, usr.optString("message", getString(R.string.error)), Toast.LENGTH_LONG).show();
                    } else {
                        // insertUser replaces any stored user, so a new login overwrites the
                        // previous account. The getString calls run before the insert and throw
                        // JSONException when a field is missing, so an incomplete record stores
                        // nothing.
                        DataBaseHelper DBHelper = new DataBaseHelper(LoginActivity.this);
                        DBHelper.insertUser(classes.new User(usr.getString("userfullname"), usr.getString("usermail"),
                                usr.getString("usertoken"), usr.getString("useravatar")));
                        DBHelper.closeDatabase();

                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("EMAIL_VALID", usr.getString("uvalid"));
                        editor.putString("USERNAME", username);
                        editor.putString("PASSWORD", password);
                        // apply writes in the background; nothing later in this method reads these
                        // keys back.
                        editor.apply();

                        // The caller receives RESULT_OK with logged_in set to true only on this
                        // path.
                        Intent intent = new Intent();
                        intent.putExtra("logged_in", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Both fields are encoded with Uri.encode, so characters such as & or = in a password do
        // not break the form body. The lang=fa query parameter is fixed.
        postRequest.execute(getString(R.string.domain) + "app_upload/applications/users/api/json/login.aspx?lang=fa",
                "username=" + Uri.encode(username) + "&password=" + Uri.encode(password));
    }
}

/*
 * Entry screen for members who are not logged on, with a register button and a login button. Each
 * button checks connectivity when it is tapped. Online, it opens RegisterActivity or
 * LoginActivity; offline, it shows a long, centered no-network toast and stays on this screen.
 */
package nl.selsato.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import nl.selsato.app.util.Utility;

public class StartActivity extends AppCompatActivity {
    private final String LOG_TAG = StartActivity.class.getSimpleName();

    private Context mContext;

    //Textview
    private TextView mAppTitle;

    //buttons
    private Button mBtnRegister, mBtnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        mContext = getApplicationContext();
        if(!mContext.getResources().getBoolean(R.bool.isTablet)) {
            //no tablet
            //setting default screen to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mAppTitle = (TextView) findViewById(R.id.start_app_title);

        mBtnRegister = (Button) findViewById(R.id.btn_register);
        mBtnLogin = (Button) findViewById(R.id.btn_login);

        mAppTitle.setText(mContext.getString(R.string.app_name));

        // The listeners do not call finish, so this screen remains under the register or login
        // screen, and returning from there lands back here.
        mBtnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Utility.isOnline(mContext)) {
                    Intent registerIntent = new Intent(mContext, RegisterActivity.class);
                    startActivity(registerIntent);
                } else {
                    Utility.showToastTextCentered(mContext, mContext.getResources().getString(R.string.txt_no_network), Toast.LENGTH_LONG);
                }
            }
        });

        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Utility.isOnline(mContext)) {
                    Intent loginIntent = new Intent(mContext, LoginActivity.class);
                    startActivity(loginIntent);
                } else {
                    Utility.showToastTextCentered(mContext, mContext.getResources().getString(R.string.txt_no_network), Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Because super is not called, the default behaviour of finishing the activity never runs, and
     * the back key does nothing here.
     */
    @Override
    public void onBackPressed() {
        //back navigation is disabled on the start screen
    }
}

/*
 * Screen with one auth button whose tap calls onLoginPhone, just as init does once when the screen
 * is created. When an activity result arrives with request code APP_REQUEST_CODE and RESULT_OK,
 * the returned Intent is logged, FindPWActivity is opened and this screen finishes. Any other code
 * or result is ignored.
 */
package com.fenmero.user;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fenmero.BaseCompatActivity;
import com.fenmero.R;

public class SMSTestActivity extends BaseCompatActivity implements View.OnClickListener {
    /**
     * Public, static and not final, so onActivityResult compares against whatever value it holds
     * at that moment; it starts at 99.
     */
    public static int APP_REQUEST_CODE = 99;

    TextView auth;
    //==================================================================================================================
    // Base Override -->
    //==================================================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smstest);
        activity = this;
        ctx = this;

        init();
    }
    //==================================================================================================================
    // Base Override <--
    //==================================================================================================================

    public void init(){
        auth = (TextView) findViewById(R.id.auth);
        auth.setOnClickListener(this);
        // onLoginPhone runs once as soon as the view is set up, without waiting for a tap.
        onLoginPhone();
    }


    //==================================================================================================================
    // Event -->
    //==================================================================================================================

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.auth:{
                onLoginPhone();

                break;
            }
        }
   }
    //==================================================================================================================
    // Event <--
    //==================================================================================================================


    //==================================================================================================================
    // Custom Function-->
    //==================================================================================================================
    public void onLoginPhone() {
    }
    //==================================================================================================================
    // Custom Function<--
    //==================================================================================================================
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Passes straight through to the framework, so results still arrive in onActivityResult
        // below.
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    
        if (requestCode == APP_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The empty-string concatenation prints null when the result carries no Intent,
                // instead of throwing.
                Log.d("Data", "" + data);
                startActivity(new Intent(ctx, FindPWActivity.class));
                // Finishing after the start removes this screen, so going back from FindPWActivity
                // does not land here.
                finish();
            }
        }
    }

}

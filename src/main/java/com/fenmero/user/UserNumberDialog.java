/*
 * Modal dialog that asks for the user's contact number. It dims the screen, shows a toast that no
 * number exists and prefills the number it was given. On update it checks the input before passing
 * it to the static MainActivity.updateUserNumber.
 */
package com.fenmero.user;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmero.BaseDialog;
import com.fenmero.R;
import com.fenmero.main.MainActivity;

public class UserNumberDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Each dialog keeps the context it was made with.
     */
    Context context;

    Activity activity;

    EditText et_contact_number;
    TextView update;

    String number;

    /**
     * The Activity and Context go to BaseDialog and into this dialog's own fields. str_number
     * becomes the input's initial text.
     */
    public UserNumberDialog(Activity a, Context c, String str_number) {
        super(a, c);
        activity = a;
        context = c;
        number = str_number;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    public void init(){
        // A fresh LayoutParams replaces the window attributes before the layout is set.
        // FLAG_DIM_BEHIND turns dimming on, and 0.9 darkens what lies behind almost to black.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.9f;
        getWindow().setAttributes(lp);

        setContentView(R.layout.dialog_user_number);
        Toast.makeText(context, "User contact number doesn't exist.", Toast.LENGTH_SHORT).show();

        et_contact_number = (EditText) findViewById(R.id.et_contact_number);
        update = (TextView) findViewById(R.id.update);
        update.setOnClickListener(this);

        et_contact_number.setText("" + number);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.update:{
                // This local number hides the field of the same name, so the checks use the edited
                // text, not the number passed in.
                String number = et_contact_number.getText().toString();

                if (number.equals("")){
                    Toast.makeText(context, "Please enter contact number.", Toast.LENGTH_SHORT).show();
                }                
                else if (number.length() < 9 ){
                    Toast.makeText(context, "Invalid Contact number.\nPlease try again.", Toast.LENGTH_SHORT).show();
                }
                else {
                    MainActivity.updateUserNumber(number);
                }

                break;
            }
        }
    }

    // Swallows every key, so the dialog cannot be dismissed with back
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }
}

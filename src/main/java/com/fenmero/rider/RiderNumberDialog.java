/*
 * Dialog that shows the rider's current contact number in an editable field. Update sends any
 * non-empty value to RiderInfoActivity.updateRiderNumber, and Close dismisses it. The dialog does
 * not close itself after an update request; the activity does that when the server reports
 * success.
 */
package com.fenmero.rider;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmero.BaseDialog;
import com.fenmero.R;

public class RiderNumberDialog extends BaseDialog implements View.OnClickListener{

    TextView update, close;
    EditText et_contact_number;

    Activity a;
    /**
     * Static, so it holds the context of the most recently constructed dialog; used for toasts.
     */
    static Context ctx;

    String number;

    public RiderNumberDialog(Activity a, Context ctx, String number) {
        super(a,ctx);
        this.a = a;
        RiderNumberDialog.ctx = ctx;
        this.number = number;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }
    public void init(){
        // Fresh layout params dim the screen behind the dialog to 0.9.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.9f;
        getWindow().setAttributes(lp);

        setContentView(R.layout.dialog_rider_number);

        et_contact_number = (EditText) findViewById(R.id.et_contact_number);
        update = (TextView) findViewById(R.id.update);
        close = (TextView) findViewById(R.id.close);

        update.setOnClickListener(this);
        close.setOnClickListener(this);

        et_contact_number.setText(""+number);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.update:
                String contact_number = et_contact_number.getText().toString();
                // Only exactly empty text is rejected, so a value of spaces is still sent.
                if(contact_number.equals("")){
                    Toast.makeText(ctx,"Enter your contact number please.", Toast.LENGTH_SHORT).show();
                }else{
                    RiderInfoActivity.updateRiderNumber(""+contact_number);
                }
                break;
            case R.id.close:
                dismiss();
                break;
            default:
                break;
        }
    }
}

/*
 * Shows a ride-service confirmation screen: it fills its text views from the "service data" intent
 * extra and runs a minutes:seconds countdown. The countdown starts from MainActivity.confirm_min
 * and confirm_sec, or from the "min" and "sec" extras when they are present. The static tv4, tv5
 * and me fields let the static time_update refresh the display from MainActivity's counters, so
 * onCreate must run first. Every exit path puts a "reply" and a "time" extra in a result Intent,
 * sets RESULT_OK and finishes.
 */
package rta.taxis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class Confirm extends Activity {

	/**
	 * Static so time_update can reach the current instance's views; they point at whichever
	 * Confirm ran onCreate last.
	 */
	static TextView tv5, tv4;
	Integer timer = 720;
	/**
	 * Cancelled on every path that closes the screen and again in onDestroy.
	 */
	Timer timer1;
    String code;
    static Activity me;

	
	public Confirm()
	{
		super();
		timer1 = new Timer();
		code="";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.activity_confirm);
        
        

        tv4 = (TextView)findViewById(R.id.textView4);
        tv5 = (TextView)findViewById(R.id.textView5);
        
        tv4.setText(MainActivity.confirm_min.toString());
        // Pads single-digit seconds, so 7 shows as "07".
        if(MainActivity.confirm_sec < 10)
		{
        	tv5.setText("0" + MainActivity.confirm_sec.toString());
		}
		else
		{
        	tv5.setText(MainActivity.confirm_sec.toString());
		}
        
        
        me = this;
        
        // Saved text and countdown overwrite the MainActivity values just shown.
        if (savedInstanceState != null) {
            EditText et1 = (EditText)findViewById(R.id.editText1);
            TextView tv4 = (TextView)findViewById(R.id.textView4);
            TextView tv5 = (TextView)findViewById(R.id.textView5);
            et1.setText(savedInstanceState.getString("txt"));
            tv4.setText(savedInstanceState.getString("min"));
            tv5.setText(savedInstanceState.getString("sec"));
        }
        // Expects at least three lines; lines[2] is the code the user must type, and a shorter
        // string throws here.
        String s = getIntent().getExtras().get("service data").toString();

        String[] lines = s.split("\\r?\\n");
        code = lines[2];


		// Drops the first five characters of the first line, so that line needs at least five
		// characters.
		String disp = lines[0].substring(5);
		TextView tv1 = (TextView)findViewById(R.id.textView1);
		tv1.setText(disp);
        TextView tv2 = (TextView)findViewById(R.id.textView2);
        tv2.setText(lines[1]);


        try {
            // Bundle.getInt falls back to MainActivity's counters when the extra is missing; these
            // values replace both the earlier and the restored display.
            Integer min= getIntent().getExtras().getInt("min", MainActivity.confirm_min);
            Integer sec= getIntent().getExtras().getInt("sec", MainActivity.confirm_sec);

            tv4.setText(min.toString());
            if(sec<10)
            {
                tv5.setText("0"+sec.toString());
            }
            else
            {
                tv5.setText(sec.toString());
            }

        } catch (Exception e)
        {
            e.printStackTrace();

        }

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_confirm, menu);
		return true;
	}

    /**
     * Closes at 0:01 instead of 0:00, replying "Servicio no confirmado." with an empty time.
     */
    public static void time_update()
    {
        // Closes at 0:01 rather than 0:00, telling the caller that the service was not confirmed.
        if(MainActivity.confirm_min == 0 && MainActivity.confirm_sec == 1)
        {
            Intent data = new Intent();
            data.putExtra("reply", "Servicio no confirmado.");
            data.putExtra("time", "");
            me.setResult(RESULT_OK, data);
            me.finish();
        }
        else {
        tv4.setText(MainActivity.confirm_min.toString());
        if(MainActivity.confirm_sec < 10)
        {
            tv5.setText("0" + MainActivity.confirm_sec.toString());
        }
        else
        {
            tv5.setText(MainActivity.confirm_sec.toString());


        }
         }
    }
	
	/**
	 * Trace: "3","00" becomes "2","59"; "3","10" becomes "3","09"; "3","25" becomes "3","24". Both
	 * views must hold text that parses as an integer.
	 */
	public void TimerMethod()
	{
		// Counts the displayed minutes and seconds down by one second
    	TextView t4 = (TextView)findViewById(R.id.textView4);
    	TextView t5 = (TextView)findViewById(R.id.textView5);
    	
    	int x = Integer.parseInt((String) t4.getText());
    	int y = Integer.parseInt((String) t5.getText());
    	if(y==0)
    	{
    		t4.setText(String.valueOf(x-1));
    		t5.setText("59");
    	}
    	else if(y<=10)
    	{
    		t5.setText("0" + String.valueOf(y-1));
    	}
    	else if(x==0&&y==1)
    	{
            Intent data = new Intent();
            data.putExtra("reply", "Servicio no confirmado.");
            data.putExtra("time", "");
            setResult(RESULT_OK, data);
    		
    		timer1.cancel();
    		t4.setText("12");
    		t5.setText("00");
    		finish();
    	}
    	else
    	{
    		t5.setText(String.valueOf(y-1));
    	}

	}
	
	/**
	 * Replies "Servicio abortado.", stops the timer and resets the display to 12:00 before
	 * closing.
	 */
	public void Abort(View v)
	{
                TextView t4 = (TextView)findViewById(R.id.textView4);
                TextView t5 = (TextView)findViewById(R.id.textView5);
                Intent data = new Intent();
                data.putExtra("reply", "Servicio abortado.");
                data.putExtra("time", "");
                setResult(RESULT_OK, data);

                timer1.cancel();
                t4.setText("12");
                t5.setText("00");
                finish();
	}
	
	/**
	 * The typed text must equal the code exactly, case included; a mismatch only shows a dialog
	 * and keeps the screen open.
	 */
	public void Confirm(View v)
	{
    	TextView t4 = (TextView)findViewById(R.id.textView4);
    	TextView t5 = (TextView)findViewById(R.id.textView5);
		EditText et1 = (EditText)findViewById(R.id.editText1);

		if(et1.getText().toString().equals(code))
		{

        Intent data = new Intent();
        data.putExtra("reply", "Servicio confirmado.");
        data.putExtra("time", "");
        setResult(RESULT_OK, data);
    		
    		timer1.cancel();
    		t4.setText("12");
    		t5.setText("00");
			finish();
		}
		else
		{
            AlertDialog.Builder dg = new AlertDialog.Builder(this);
            dg.setTitle("Atención");
            dg.setMessage("Clave Incorrecta. Intente de nuevo.");
            dg.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dg.show();
		}
		
	}
	
	/**
	 * Leaves without a verdict and returns the remaining time as "minutes:seconds", for example
	 * "4:07", with an empty reply.
	 */
	public void send(View v)
	{
    	TextView t4 = (TextView)findViewById(R.id.textView4);
    	TextView t5 = (TextView)findViewById(R.id.textView5);

            Intent data = new Intent();
            data.putExtra("reply", "");
            data.putExtra("time", t4.getText() + ":" + t5.getText());
            setResult(RESULT_OK, data);
		
		finish();
	}
	
	public void delete(View v)
	{
		 EditText et1 = (EditText)findViewById(R.id.editText1);
		 et1.setText("");
	}
	
	/**
	 * Request code 2; whatever Messaging returns is handled in onActivityResult.
	 */
	public void msging(View v)
	{
		Intent in = new Intent(this, Messaging.class);
	    startActivityForResult(in, 2);
	}
	
	/**
	 * Ignores requestCode and resultCode and passes Messaging's "reply" straight up as this
	 * screen's result; data must not be null.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent result = new Intent();
        result.putExtra("reply", data.getExtras().getString("reply"));
        result.putExtra("time", "");
        setResult(RESULT_OK, result);
        finish();
        }
	
    /**
     * Keeps the typed code and the countdown text across recreation; onCreate reads them back.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        EditText et1 = (EditText)findViewById(R.id.editText1);
        TextView tv4 = (TextView)findViewById(R.id.textView4);
        TextView tv5 = (TextView)findViewById(R.id.textView5);
        savedInstanceState.putString("txt", et1.getText().toString());
        savedInstanceState.putString("min", tv4.getText().toString());
        savedInstanceState.putString("sec", tv5.getText().toString());
      }

    /**
     * The empty body skips the default view-state restore, so only the values read in onCreate
     * come back.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState){}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer1.cancel();
    }


    /**
     * TimerTask runs on a background thread, so it hops to the UI thread before TimerMethod
     * touches the views.
     */
    private class TT extends TimerTask
	{
	    public void run()
	    {
	        Confirm.this.runOnUiThread(new Runnable()
	        {

	            public void run()
	            {
	            	TimerMethod();
	            }
	        });
	    }
	}

}

/*
 * Lets the driver type a reply and returns it to the calling activity as the "reply" extra,
 * prefixed with "msg ", so "hola" comes back as "msg hola"; delete just clears the field.
 */
package rta.taxis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

public class Messaging extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messaging);
    	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_messaging, menu);
		return true;
	}
	/**
	 * Takes a View so it can serve as a click handler; it returns RESULT_OK and closes the screen.
	 */
	public void send(View v){
		EditText et1=(EditText) findViewById(R.id.editText1);
		Intent data = new Intent();
        data.putExtra("reply", "msg "+et1.getText().toString());
        setResult(RESULT_OK, data);
        finish();
	}
	
	public void delete(View v){
		EditText et1=(EditText) findViewById(R.id.editText1);
		et1.setText("");
	}

}

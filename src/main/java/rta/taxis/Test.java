/*
 * Shows the text of the launching intent's "msg data" extra in textView1; when the extras or that
 * key are absent, the exception is printed and the view is set to an empty string.
 */
package rta.taxis;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class Test extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		String data="";
		try{data= getIntent().getExtras().get("msg data").toString();}catch(Exception e){e.printStackTrace();}
		TextView tv1 = (TextView) findViewById(R.id.textView1);
		tv1.setText(data);
	}

}

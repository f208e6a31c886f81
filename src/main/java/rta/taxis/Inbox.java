/*
 * Shows one list passed in the intent extras, taking "msg data" over "serv_data" and putting a
 * matching heading on top. The list is semicolon-separated with its first element skipped, so
 * "x;a;b" displays "a\n\nb\n\n"; with neither extra it shows "<vacío>".
 */
package rta.taxis;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.widget.TextView;

public class Inbox extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inbox);
		String data="";
		// If the extra is missing, the exception is caught and data stays empty.
		try{data= getIntent().getExtras().get("msg data").toString();}catch(Exception e){e.printStackTrace();}

		String data2="";
		try{data2= getIntent().getExtras().get("serv_data").toString();}catch(Exception e){e.printStackTrace();}
		TextView tv1 = (TextView) findViewById(R.id.textView1);
		TextView tv2 = (TextView) findViewById(R.id.textView2);
		if(!data.equals("")){
			tv2.setText("Mensajes Entrantes:");
			String[]data_split=data.split("\\;");
			String text="";
			for(int i=1;i<data_split.length;i++){
			text=text+data_split[i]+"\n"+"\n";
			}
			tv1.setMovementMethod(new ScrollingMovementMethod());
			tv1.setText(text);
		}else if(!data2.equals("")){
			tv2.setText("Servicios Recibidos:");
			String[]data_split=data2.split("\\;");
			String text="";
			for(int i=1;i<data_split.length;i++){
			text=text+data_split[i]+"\n"+"\n";
			}
			tv1.setMovementMethod(new ScrollingMovementMethod());
			tv1.setText(text);
		}else{tv1.setText("<vacío>");}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_inbox, menu);
		return true;
	}
	


}

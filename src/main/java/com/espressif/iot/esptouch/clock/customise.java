/*
 * Lets the user edit sixteen labels, arranged as eight r and l pairs, plus the account name and
 * password, each kept in SharedPreferences. onCreate binds the text fields and read_names fills
 * them from storage. Leaving through the bottom navigation bar calls get_names, which copies the
 * fields into the static names array and has save_names write them. The saved account name and
 * password are what Myservice.read_names reads to build its MQTT topics, so changes reach the
 * service on its next connect.
 */
package com.espressif.iot.esptouch.clock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.ronex.Smart_Clock.R;

public class customise extends AppCompatActivity  {

   /**
    * Slots 1 to 16 hold the labels: the odd slot is the r field and the even slot the l field of
    * pairs one to eight. Slot 17 holds the account name and 18 the password; slot 0 is never
    * written. The array is static, so the last saved values outlive this activity instance.
    */
   private static String[] names = new String[19];

    private EditText username,password;

    private EditText onerr,tworr,threerr,fourrr,fiverr,sixrr,sevenrr,eightrr;
    private EditText onell,twoll,threell,fourll,fivell,sixll,sevenll,eightll;

  /**
   * Set to 10 when leaving through the navigation bar and back to 0 in onResume.
   */
  private static  int pause_indicator;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customise);

        // Ids do not all follow the field names: threerr is bound to editText10, fourrr to threer
        // and fiverr to fourr. The field, not the id, decides the key a value is saved under, so
        // changing these bindings moves values between keys.
        onell = findViewById(R.id.onel);
        onerr = findViewById(R.id.oner);
        twoll = findViewById(R.id.twol);
        tworr = findViewById(R.id.twor);
        threell = findViewById(R.id.threel);
        threerr = findViewById(R.id.editText10);
        fourll = findViewById(R.id.fourl);
        fourrr = findViewById(R.id.threer);
        fivell = findViewById(R.id.fivel);
        fiverr = findViewById(R.id.fourr);
        sixll = findViewById(R.id.sixl);
        sixrr = findViewById(R.id.sixr);
        sevenll = findViewById(R.id.sevenl);
        sevenrr = findViewById(R.id.sevenr);
        eightll = findViewById(R.id.eightl);
        eightrr = findViewById(R.id.eightr);


        username = findViewById(R.id.txtusername);
        password = findViewById(R.id.password);


        // Must follow the findViewById calls above, since it writes into those fields.
        read_names();//get values for names saved in shared perferences.


        //bottom navigation

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottomNavigationView);

        Menu menu = bottomNavigationView.getMenu();
        // Item 1 is checked to mark this screen as the current one in the bar.
        MenuItem menuItem = menu.getItem(1);
        menuItem.setChecked(true);
        bottomNavigationView.setOnNavigationItemSelectedListener(

                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        Intent intent;
                        switch (item.getItemId()) {


                            // Both destinations save the edits before starting the next activity.
                            // The back button and onPause do not save, so this bar is the only
                            // path that persists changes.
                            case R.id.navigation_settings:
                                get_names();
                                pause_indicator = 10;
                                intent  =new Intent(customise.this,EsptouchDemoActivity.class);
                              startActivity(intent);
                                break;
                            case R.id.navigation_home:
                                get_names();
                                pause_indicator = 10;
                                intent  =new Intent(customise.this,MainActivity.class);
                               startActivity(intent);
                                break;
                       }


                        // Returning false leaves the bar's selection where it was.
                        return false;
                    }
                });



    }



/**
 * Opens EsptouchDemoActivity without calling get_names, so edits made on this screen are not
 * stored on this path.
 */
public void test(View view){

    Intent intent  =new Intent(customise.this,EsptouchDemoActivity.class);
    startActivity(intent);
}



    /**
     * Forwards context-menu selections to onOptionsItemSelected and reports every item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        onOptionsItemSelected(item);
        return true;
    }

    /**
     * Writes each slot of names to its own preferences file, whose name equals its key; for
     * example, names[1] goes to file and key namesr1. commit writes synchronously, so all eighteen
     * values are stored when this returns. Expects get_names to have filled the array first, which
     * is its only caller here.
     */
    public void save_names (){



        SharedPreferences nmp =getSharedPreferences("namesr1", Context.MODE_PRIVATE);
        SharedPreferences.Editor nesp = nmp.edit();
        nesp.putString("namesr1",names[1]);//r1
        nesp.commit();


        SharedPreferences nmpl1 =getSharedPreferences("namesl1", Context.MODE_PRIVATE);
        SharedPreferences.Editor nespl1 = nmpl1.edit();
        nespl1.putString("namesl1",names[2]);//l1
        nespl1.commit();


        SharedPreferences nmp1 =getSharedPreferences("namesr2", Context.MODE_PRIVATE);
        SharedPreferences.Editor nesp1 = nmp1.edit();
        nesp1.putString("namesr2",names[3]);//r2
        nesp1.commit();

        SharedPreferences nmp3 =getSharedPreferences("namesl2", Context.MODE_PRIVATE);
        SharedPreferences.Editor nesp3 = nmp3.edit();
        nesp3.putString("namesl2",names[4]);//l2
        nesp3.commit();

        SharedPreferences nmp4 =getSharedPreferences("namesr3", Context.MODE_PRIVATE);
        SharedPreferences.Editor nesp4 = nmp4.edit();
        nesp4.putString("namesr3",names[5]);//r3
        nesp4.commit();

        SharedPreferences nmp5 =getSharedPreferences("namesl3", Context.MODE_PRIVATE);
        SharedPreferences.Editor nesp5 = nmp5.edit();
        nesp5.putString("namesl3",names[6]);//l3
        nesp5.commit();

        SharedPreferences nmp6 =getSharedPreferences("namesr4", Context.MODE_PRIVATE);
        SharedPreferences.Editor nesp6 = nmp6.edit();
        nesp6.putString("namesr4",names[7]);//r4
        nesp6.commit();

        SharedPreferences nmp7 =getSharedPreferences("namesl4", Context.MODE_PRIVATE);
        SharedPreferences.Editor nesp7 = nmp7.edit();
        nesp7.putString("namesl4",names[8]);//l4
        nesp7.commit();


        SharedPreferences nmp8 =getSharedPreferences("namesr5", Context.MODE_PRIVATE);
        SharedPreferences.Editor nesp8 = nmp8.edit();
        nesp8.putString("namesr5",names[9]);//r5
        nesp8.commit();

        SharedPreferences nmp9 =getSharedPreferences("namesl5", Context.MODE_PRIVATE);
        SharedPreferences.Editor nesp9 = nmp9.edit();
        nesp9.putString("namesl5",names[10]);//l5
        nesp9.commit();

        SharedPreferences nmp10 =getSharedPreferences("namesr6", Context.MODE_PRIVATE);
        SharedPreferences.Editor nesp10 = nmp10.edit();
        nesp10.putString("namesr6",names[11]);//r6
        nesp10.commit();

        SharedPreferences nmp11 =getSharedPreferences("namesl6", Context.MODE_PRIVATE);
        SharedPreferences.Editor nesp11 = nmp11.edit();
        nesp11.putString("namesl6",names[12]);//l6
        nesp11.commit();


        SharedPreferences nmp12 =getSharedPreferences("namesr7", Context.MODE_PRIVATE);
        SharedPreferences.Editor nesp12 = nmp12.edit();
        nesp12.putString("namesr7",names[13]);//r7
        nesp12.commit();

        SharedPreferences nmp13 =getSharedPreferences("namesl7", Context.MODE_PRIVATE);
        SharedPreferences.Editor nesp13 = nmp13.edit();
        nesp13.putString("namesl7",names[14]);//l7
        nesp13.commit();

        SharedPreferences nmp14 =getSharedPreferences("namesr8", Context.MODE_PRIVATE);
        SharedPreferences.Editor nesp14 = nmp14.edit();
        nesp14.putString("namesr8",names[15]);//r8
        nesp14.commit();

        SharedPreferences nmp15 =getSharedPreferences("namesl8", Context.MODE_PRIVATE);
        SharedPreferences.Editor nesp15 = nmp15.edit();
        nesp15.putString("namesl8",names[16]);//l8
        nesp15.commit();


        // account_name and account_password are also read by Myservice.read_names to build its
        // topics.
        SharedPreferences nmp16 =getSharedPreferences("account_name", Context.MODE_PRIVATE);
        SharedPreferences.Editor nesp16 = nmp16.edit();
        nesp16.putString("account_name",names[17]);
        nesp16.commit();

        SharedPreferences nmp17 =getSharedPreferences("account_password", Context.MODE_PRIVATE);
        SharedPreferences.Editor nesp17 = nmp17.edit();
        nesp17.putString("account_password",names[18]);
        nesp17.commit();




    }
/**
 * Copies every field into the slot that save_names and read_names pair with the same key, then
 * saves. The three methods must agree on this mapping, or labels land under the wrong keys.
 */
public void get_names(){

    names[1]=onerr.getText().toString();
    names[2]=onell.getText().toString();
    names[3]=tworr.getText().toString();
    names[4]=twoll.getText().toString();
    names[5]=threerr.getText().toString();
    names[6]=threell.getText().toString();
    names[7]=fourrr.getText().toString();
    names[8]=fourll.getText().toString();
    names[9]=fiverr.getText().toString();
    names[10]=fivell.getText().toString();
    names[11]=sixrr.getText().toString();
    names[12]=sixll.getText().toString();
    names[13]=sevenrr.getText().toString();
    names[14]=sevenll.getText().toString();
    names[15]=eightrr.getText().toString();
    names[16]=eightll.getText().toString();




    names[17] = username.getText().toString();
    names[18] = password.getText().toString();

    save_names();
}

    /**
     * Fills each field from its preferences file, using SWITCH for labels when nothing was saved.
     * Each getString is wrapped separately, so a non-string value under one key leaves that field
     * at its layout text without stopping the rest.
     */
    public void read_names() {
        SharedPreferences nmp =getSharedPreferences("namesr1", Context.MODE_PRIVATE);
        try {
            onerr.setText(nmp.getString("namesr1","SWITCH"));  //r1
        } catch(Exception e) {
        }

        SharedPreferences nmpl1 =getSharedPreferences("namesl1", Context.MODE_PRIVATE);
        try {
            onell.setText(nmpl1.getString("namesl1","SWITCH")); //l1
        } catch(Exception e) {
        }

        SharedPreferences nmp1 =getSharedPreferences("namesr2", Context.MODE_PRIVATE);
        try {
            tworr.setText(nmp1.getString("namesr2","SWITCH")) ; ///r2
        } catch(Exception e) {
        }

        SharedPreferences nmp3 =getSharedPreferences("namesl2", Context.MODE_PRIVATE);
        try {
            twoll.setText(nmp3.getString("namesl2","SWITCH"));  //l2
        } catch(Exception e) {
        }

        SharedPreferences nmp4 =getSharedPreferences("namesr3", Context.MODE_PRIVATE);
        try {
            threerr.setText(nmp4.getString("namesr3","SWITCH"));  //r3
        } catch(Exception e) {
        }

        SharedPreferences nmp5 =getSharedPreferences("namesl3", Context.MODE_PRIVATE);
        try {
            threell.setText(nmp5.getString("namesl3","SWITCH")); //l3
        } catch(Exception e) {
        }

        SharedPreferences nmp6 =getSharedPreferences("namesr4", Context.MODE_PRIVATE);
        try {
            fourrr.setText(nmp6.getString("namesr4","SWITCH"));  //r4
        } catch(Exception e) {
        }

        SharedPreferences nmp7 =getSharedPreferences("namesl4", Context.MODE_PRIVATE);
        try {
            fourll.setText(nmp7.getString("namesl4","SWITCH"));  //l4
        } catch(Exception e) {
        }


        SharedPreferences nmp8 =getSharedPreferences("namesr5", Context.MODE_PRIVATE);
        try {
            fiverr.setText(nmp8.getString("namesr5","SWITCH"));  //r5
        } catch(Exception e) {
        }


        SharedPreferences nmp9 =getSharedPreferences("namesl5", Context.MODE_PRIVATE);
        try {
            fivell.setText(nmp9.getString("namesl5","SWITCH"));  //l5
        } catch(Exception e) {
        }

        SharedPreferences nmp10 =getSharedPreferences("namesr6", Context.MODE_PRIVATE);
        try {
            sixrr.setText(nmp10.getString("namesr6","SWITCH"));  //r6
        } catch(Exception e) {
        }

        SharedPreferences nmp11 =getSharedPreferences("namesl6", Context.MODE_PRIVATE);
        try {
            sixll.setText(nmp11.getString("namesl6","SWITCH"));  //l6
        } catch(Exception e) {
        }
        SharedPreferences nmp12 =getSharedPreferences("namesr7", Context.MODE_PRIVATE);
        try {
            sevenrr.setText(nmp12.getString("namesr7","SWITCH"));  //r7
        } catch(Exception e) {
        }

        SharedPreferences nmp13 =getSharedPreferences("namesl7", Context.MODE_PRIVATE);
        try {
            sevenll.setText(nmp13.getString("namesl7","SWITCH"));  //l7
        } catch(Exception e) {
        }

        SharedPreferences nmp14 =getSharedPreferences("namesr8", Context.MODE_PRIVATE);
        try {
            eightrr.setText(nmp14.getString("namesr8","SWITCH"));  //r8
        } catch(Exception e) {
        }

        SharedPreferences nmp15 =getSharedPreferences("namesl8", Context.MODE_PRIVATE);
        try {
            eightll.setText(nmp15.getString("namesl8","SWITCH"));  //l8
        } catch(Exception e) {
        }

        // The defaults differ from Myservice.read_names, which falls back to no_username and
        // no_password. Until the account is saved, this screen shows username while the service
        // uses no_username.
        SharedPreferences nmp2 =getSharedPreferences("account_name", Context.MODE_PRIVATE);
        try {
            username.setText(nmp2.getString("account_name","username"));
        } catch(Exception e) {
        }

        SharedPreferences nmp16 =getSharedPreferences("account_password", Context.MODE_PRIVATE);
        try {
            password.setText(nmp16.getString("account_password","password"));
        } catch(Exception e) {
        }

    }

    /**
     * Only defers to the superclass; edits are not saved when the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }



    /**
     * Runs each time the screen returns to the foreground, clearing the value set on navigation.
     */
    @Override
    protected void onResume() {
        super.onResume();

        pause_indicator = 0;
    }
}

/*
 * Shows one verse in several Bible translations, one row per translation, each with its own share
 * button, plus a menu action that shares all enabled translations at once. onCreate reads three
 * intent extras, loads the verse through sql.getVerseVersions, fills the seven TextViews and
 * builds combinedText from the versions the user keeps enabled. prefVersionsOnly hides the rows of
 * excluded versions, using prefSelVer to turn a version key into a row id. Share taps go through
 * onClick or onOptionsItemSelected into cls.sharer with a new ShareDialog each time, so cls must
 * already be set by onCreate.
 */
package apps.syst.com.devbib;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import apps.syst.com.devbib.Models.VersesModel;

import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdView;

import java.util.Objects;

import static apps.syst.com.devbib.ClassUtils.appvArrList;
import static apps.syst.com.devbib.ClassUtils.showLogger;
import static apps.syst.com.devbib.ClassUtils.verArrList;
import static io.github.inflationx.viewpump.ViewPumpContextWrapper.wrap;

//Verse Result View

public class SecActivity extends AppCompatActivity implements View.OnClickListener  {
    public TextView ampText;
    public TextView esvText;
    public TextView kjvText;
    public TextView msbText;
    public TextView nivText;
    public TextView nltText;
    public TextView nkjvText;
    /**
     * Stays empty when the verse lookup returns null, so the menu share then passes an empty
     * string to the sharer.
     */
    public String shareText = "";
    /**
     * Built only when a verse was found; it starts with the reference on its own line, and each
     * included version adds its text with a tag and a blank line.
     */
    public StringBuilder combinedText;
    public VersesModel verse;
    public TextView ampShareButton;
    public TextView esvShareButton;
    public TextView kjvShareButton;
    public TextView msbShareButton;
    public TextView nivShareButton;
    public TextView nltShareButton;
    public TextView nkjvShareButton;

    private AdView mAdView;
    private SwSqliteDb sql;
    private ClassUtils cls;
    /**
     * Unknown keys hit the default branch and return before findViewById, so the placeholder id 0
     * is never looked up.
     */
    private void prefSelVer(String verFg){
        @IdRes int lID=0;
        switch (verFg){
            case "amp":
                lID=R.id.lamp ;
                break;
            case "esv":
                lID=R.id.lesv;
                break;
            case "msb":
                lID=R.id.lmsb ;
                break;
            case "kjv":
                lID=R.id.lkjv;
                break;
            case "niv":
                lID=R.id.lniv;
                break;
            case "nlt":
                lID=R.id.lnlt;
                break;
            case "nkjv":
                lID=R.id.lnkjv ;
                break;
            default:
                return;

        }
        // Hides the whole row, not only its text, so the share button goes with it.
        findViewById(lID).setVisibility(View.GONE);
    }
    private void  prefVersionsOnly(){

            String[] versions = {
                    "amp", "esv", "msb", "kjv", "niv", "nlt", "nkjv"
            };

            for (String version : versions) {
                // Each version has its own try, so a failure for one key is logged and the loop
                // still checks the remaining keys.
                try {
                    // A version is hidden when it is missing from verArrList or listed in
                    // appvArrList; for example, with verArrList [kjv, niv] and appvArrList [niv],
                    // only the kjv row stays visible. onCreate uses the same test when appending
                    // to combinedText, so the shared text matches the visible rows.
                    boolean hidden = (!verArrList.contains(version)) || (appvArrList.contains(version));
                    if (hidden) {
                        prefSelVer(version);
                    }
                } catch (Exception ex) {showLogger(ex);}
            }

    }

    @Override
    public void attachBaseContext(Context newBase) {
        try{
            // The base context is wrapped before the superclass sees it, so the ViewPump wrapper
            // applies to every view inflated by this activity.
            super.attachBaseContext(wrap(newBase));
        }catch (Exception ignored){}

    }
    @Override
    public void onClick(View v) {
        // Each share button id selects its matching TextView and shares exactly what is shown,
        // which is either the "reference - text [TAG]" line or the unavailable message. Note shrnk
        // pairs with NKJV and shrnl with NLT, matching the listeners set in onCreate.
        int id=v.getId();
        switch(id){
            case R.id.shra:
                showLogger("AMP:  "+ampText.getText().toString());
                cls.sharer(SecActivity.this, new ShareDialog(this), getString(R.string.shrv),ampText.getText().toString() );
                break;
            case R.id.shre:
                showLogger("ESV  "+esvText.getText().toString());
                cls.sharer(SecActivity.this, new ShareDialog(this), getString(R.string.shrv),esvText.getText().toString() );
                break;
            case R.id.shrk:
                showLogger("KJV:  "+kjvText.getText().toString());
                cls.sharer(SecActivity.this, new ShareDialog(this), getString(R.string.shrv),kjvText.getText().toString() );
                break;
            case R.id.shrm:
                showLogger("MSB:  "+msbText.getText().toString());
                cls.sharer(SecActivity.this, new ShareDialog(this), getString(R.string.shrv),msbText.getText().toString() );
                break;
            case R.id.shrn:
                showLogger("NIV:  "+nivText.getText().toString());
                cls.sharer(SecActivity.this, new ShareDialog(this), getString(R.string.shrv),nivText.getText().toString() );
                break;
            case R.id.shrnk:
                showLogger("NKJV:  "+nkjvText.getText().toString());
                cls.sharer(SecActivity.this, new ShareDialog(this), getString(R.string.shrv),nkjvText.getText().toString() );
                break;
            case R.id.shrnl:
                showLogger("NLT:  "+nltText.getText().toString());
                cls.sharer(SecActivity.this, new ShareDialog(this), getString(R.string.shrv),nltText.getText().toString() );
                break;
            default:break;
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // The theme has to be applied before super.onCreate and setContentView, otherwise the
            // inflated layout would use the manifest theme.
            setTheme(MainApplication.getInstance().getAppTheme(false));
        }catch(Exception e){showLogger(e);}
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sec);
        ActionBar actionBar=getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Both helpers are obtained here, and the click and menu handlers depend on cls being
        // non-null.
        cls = ClassUtils.getInstance(this);
       sql = SwSqliteDb.getInstance(this);
        //Add Banner Ad to the view
        mAdView = findViewById(R.id.adView);
        // The banner is shown only when requestBanAds reports success; the null checks cover a
        // layout without an adView.
        boolean banAdRes=cls.requestBanAds(mAdView);
        if(!banAdRes){
            if (mAdView != null) {
                mAdView.setVisibility(View.GONE);
            }
        }else{

            if (mAdView != null) {
                mAdView.setVisibility(View.VISIBLE);
            }
        }

        ampText = findViewById(R.id.amp);
        ampShareButton=findViewById(R.id.shra);
        ampShareButton.setOnClickListener(this);
        esvText = findViewById(R.id.esv);
        esvShareButton=findViewById(R.id.shre);
        esvShareButton.setOnClickListener(this);
        kjvText= findViewById(R.id.kjv);
        kjvShareButton=findViewById(R.id.shrk);
        kjvShareButton.setOnClickListener(this);
        msbText= findViewById(R.id.msb);
        msbShareButton=findViewById(R.id.shrm);
        msbShareButton.setOnClickListener(this);
        nivText= findViewById(R.id.niv);
        nivShareButton=findViewById(R.id.shrn);
        nivShareButton.setOnClickListener(this);
        nltText = findViewById(R.id.nlt);
        nltShareButton=findViewById(R.id.shrnl);
        nltShareButton.setOnClickListener(this);
        nkjvText = findViewById(R.id.nkjv);
        nkjvShareButton=findViewById(R.id.shrnk);
        nkjvShareButton.setOnClickListener(this);
        // Runs after the views are bound; hidden rows still receive text below, they just stay
        // GONE.
        prefVersionsOnly();


        String bid,cid,vnum;
        // A missing extra comes back as null and is passed on to getVerseVersions unchanged.
        bid=this.getIntent().getStringExtra("bid");
       cid=this.getIntent().getStringExtra("cid");
        vnum=this.getIntent().getStringExtra("vnum");


        // When no verse is found, the rows keep their layout text, the title is not changed and
        // shareText stays empty.
        verse=sql.getVerseVersions(bid, cid, vnum);
        if(verse!=null){
            combinedText=new StringBuilder(verse.getOsisRef()+"\n");
            Objects.requireNonNull(getSupportActionBar()).setTitle(verse.getOsisRef());
            // If a getter or setText throws, only this row falls back to the unavailable message
            // and its share button is disabled; the other versions are still filled. The row shows
            // the tag in square brackets, while combinedText uses parentheses.
            try{
                ampText.setText(verse.getOsisRef()+" - "+verse.getAmpVerseTxt()+" [AMP]");
                // Only versions that pass the same enabled check as prefVersionsOnly are added to
                // the combined share text.
                if(verArrList.contains("amp") && !(appvArrList.contains("amp") ) ){
                    combinedText.append(verse.getAmpVerseTxt()+" (AMP)\n\n");
                }

            }catch(Exception ex){
                ampShareButton.setEnabled(false);
                ampText.setText(getString(R.string.vna)); }
            try{
                esvText.setText(verse.getOsisRef()+" - "+verse.getEsvVerseTxt()+" [ESV]");
                if(verArrList.contains("esv") && !(appvArrList.contains("esv") ) ){
                    combinedText.append(verse.getEsvVerseTxt()+" (ESV)\n\n");
                }
            }catch(Exception ex){
                esvShareButton.setEnabled(false);
                esvText.setText(getString(R.string.vna));
            }

            try{
                kjvText.setText(verse.getOsisRef()+" - "+verse.getKjvVerseTxt()+" [KJV]");
                if(verArrList.contains("kjv") && !(appvArrList.contains("kjv") ) ){
                    combinedText.append(verse.getKjvVerseTxt()+" (KJV)\n\n");
                }
            }catch(Exception ex){
                kjvShareButton.setEnabled(false);
                kjvText.setText(getString(R.string.vna));
            }
            try{
                msbText.setText(verse.getOsisRef()+" - "+verse.getMsbVerseTxt()+" [MSB]");
                if(verArrList.contains("msb") && !(appvArrList.contains("msb") ) ){
                    combinedText.append(verse.getMsbVerseTxt()+" (MSB)\n\n");
                }
            }catch(Exception ex){
                msbShareButton.setEnabled(false);
                msbText.setText(getString(R.string.vna));
            }
            try{
                nivText.setText(verse.getOsisRef()+" - "+verse.getNivVerseTxt()+" [NIV]");
                if(verArrList.contains("niv") && !(appvArrList.contains("niv") ) ){
                    combinedText.append(verse.getNivVerseTxt()+" (NIV)\n\n");
                }
            }catch(Exception ex){
                nivShareButton.setEnabled(false);
                nivText.setText(getString(R.string.vna));
            }
            try{
                nltText.setText(verse.getOsisRef()+" - "+verse.getNltVerseTxt()+" [NLT]");
                if(verArrList.contains("nlt") && !(appvArrList.contains("nlt") ) ){
                    combinedText.append(verse.getNltVerseTxt()+" (NLT)\n\n");
                }
            }catch(Exception ex){
                nltShareButton.setEnabled(false);
                nltText.setText(getString(R.string.vna));
            }
            try{
                nkjvText.setText(verse.getOsisRef()+" - "+verse.getNkjvVerseTxt()+" [NKJV]");
                if(verArrList.contains("nkjv") && !(appvArrList.contains("nkjv") ) ){
                    combinedText.append(verse.getNkjvVerseTxt()+" (NKJV)\n\n");
                }
            }catch(Exception ex){
                nkjvShareButton.setEnabled(false);
                nkjvText.setText(getString(R.string.vna));
            }

            // The combined text is fixed at this point; later changes to the rows do not affect
            // what the menu share sends.
            shareText=combinedText.toString();
            showLogger("SecActivity \t"+shareText);
         }


        // Replaces the default open animation with a cross-fade.
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu_sec; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sec, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // The up arrow simply finishes this activity instead of rebuilding a parent task.
            case android.R.id.home:
               finish();
                break;
            case R.id.shr:
                // Shares the combined text of all enabled versions rather than a single row.
                cls.sharer(SecActivity.this, new ShareDialog(this), getString(R.string.shrv),shareText );
                break;

        }
        // Handled items still fall through to the superclass, which returns its own result.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
    }
}

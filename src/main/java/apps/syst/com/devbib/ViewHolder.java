/*
 * Binds one verse row of a RecyclerView: it shows a VersesModel's text in one chosen Bible version
 * or in all kept versions, and turns taps on the row, the version labels and the option icons into
 * actions. The constructor looks up the views, applies the text size and showVers preferences and
 * hides the version labels that prefVersionsOnly filters out. setData must then be called with a
 * verse before clicks are handled, since most handlers read verse. Every text change goes through
 * setBibleTxt, which records defVer, applies the highlight colour and writes the styled text 200
 * ms later. Favourite and highlight taps update the bobsVerses row matching the verse's oref, then
 * refresh this row and set a change flag in shared preferences.
 */
package apps.syst.com.devbib;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import apps.syst.com.devbib.Models.VersesModel;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Locale;

import petrov.kristiyan.colorpicker.ColorPicker;

public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Writable database fetched from swSqliteDb on each favourite or highlight tap, then reused by
     * the update that follows.
     */
    public SQLiteDatabase db;
    public TextView verseTextView;
    public TextView ampView;
    /**
     * The activity passed to the constructor; it is used for intents, animations, font assets and
     * shared preferences.
     */
    public Context context;
    public CardView cardView;
    public LinearLayout verseLayout;
    public View optionsLayout;
    public TextView bibleTextView;
    public TextView esvView;
    public TextView kjvView;
    /**
     * Container of the version labels; its visibility is kept in step with isVersionShown.
     */
    public View verseScrollView;
    public TextView nkjvView;
    public TextView msbView;
    public TextView nivView;
    public TextView nltView;
    /**
     * Action icons; setData makes this holder the click listener of all but optionsIcon, which the
     * constructor wires once.
     */
    public ImageView favIcon, commentIcon, sectionIcon, shareIcon, diaryIcon, optionsIcon;
    /**
     * This row's version label, set by each setBibleTxt call. When the reference is collapsed, it
     * shows the label this row set last.
     */
    private String defVer;
    /** The text colours of the layout, which night mode's highlight replaces while it lasts. */
    private final ColorStateList plainTextColors;
    /**
     * Model of the bound verse, replaced by setData; setBibleTxt also writes the shown text back
     * into it with setVerseText, and the copy action reads that text.
     */
    public VersesModel verse;
    public ClassUtils classUtils;
    public SearchActivity searchActivity;
    public ReadBibActivity readBibActivity;
    public SwSqliteDb swSqliteDb;
    /**
     * Share dialog handed in by setData and passed on to classUtils.sharer when the share icon is
     * tapped.
     */
    public ShareDialog shareDialog;
    public TextView allVersionsView;
    public DbrActivity dbrActivity;
    /**
     * The context cast to AppCompatActivity; the click handlers test its concrete type to reach
     * the right adapter or the action-mode state.
     */
    public AppCompatActivity appCompatActivity;
    /**
     * Upper-cased version names kept by prefVersionsOnly, in the label order ampView, esvView,
     * msbView, kjvView, nivView, nltView, nkjvView; the all-versions view joins their texts in
     * this order.
     */
    public ArrayList<String> versionList;
    /**
     * Whether the version labels are visible; it starts from the showVers preference and flips on
     * each tap of the verse text or card that toggles them.
     */
    private boolean isVersionShown;

    /**
     * Looks up the child views and applies settings but binds no verse, so setData must run before
     * any click reaches onClick.
     */
    public ViewHolder(@NonNull View itemView, Context activity) {
        super(itemView);
        this.context = activity;
        cardView = itemView.findViewById(R.id.cardView);
        verseLayout = itemView.findViewById(R.id.vLinlyout);
        verseScrollView = itemView.findViewById(R.id.verScrollVw);
        verseTextView = itemView.findViewById(R.id.bverse);
        bibleTextView = itemView.findViewById(R.id.btext);
        // The colours must be read here, before setBibleTxt ever calls setTextColor, or a
        // highlight colour would be kept as the plain one.
        plainTextColors = bibleTextView.getTextColors();
        ampView = itemView.findViewById(R.id.amp);
        esvView = itemView.findViewById(R.id.esv);
        kjvView = itemView.findViewById(R.id.kjv);
        nkjvView = itemView.findViewById(R.id.nkjv);
        msbView = itemView.findViewById(R.id.msb);
        nivView = itemView.findViewById(R.id.niv);
        nltView = itemView.findViewById(R.id.nlt);
        favIcon = itemView.findViewById(R.id.fav);
        commentIcon = itemView.findViewById(R.id.cmm);
        sectionIcon = itemView.findViewById(R.id.sec);
        shareIcon = itemView.findViewById(R.id.shr);
        diaryIcon = itemView.findViewById(R.id.dia);
        optionsIcon = itemView.findViewById(R.id.inf);
        // Only these listeners are set once here; the verse text, card, favourite and other icons
        // are wired on each bind in setData.
        optionsIcon.setOnClickListener(this);
        itemView.findViewById(R.id.hgl).setOnClickListener(this);
        itemView.findViewById(R.id.copy).setOnClickListener(this);
        allVersionsView = itemView.findViewById(R.id.nall);
        allVersionsView.setOnClickListener(this);
        optionsLayout = itemView.findViewById(R.id.optnsLyOut);
        classUtils = ClassUtils.getInstance(activity);
        versionList = new ArrayList<String>();
        // A context that is not an AppCompatActivity throws ClassCastException, which is caught,
        // and the DbrActivity cast is tried instead.
        try {
            appCompatActivity = (AppCompatActivity) activity;
        } catch (Exception e) {
            try {
                dbrActivity = (DbrActivity) activity;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        try {
            // The size is stored as a string; a non-numeric value throws NumberFormatException,
            // which skips both the size and the swSqliteDb lookup below it.
            String textSize = ClassUtils.getSharedPref(activity).getString("bfsize", "20");
            int bfsize = Integer.parseInt(textSize);
            // The int is taken in scaled pixels, so the default "20" gives 20sp.
            bibleTextView.setTextSize(bfsize);
            swSqliteDb = SwSqliteDb.getInstance(context);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        try {
            versionList.clear();
            // Must run after the version views are found, because it reads their text and hides
            // the ones it does not keep.
            prefVersionsOnly();
        } catch (Exception ignored) {
        }
        // The initial label visibility comes from the showVers preference, default false, and
        // isVersionShown mirrors it.
        if (ClassUtils.getSharedPref(activity).getBoolean("showVers", false)) {
            verseScrollView.setVisibility(View.VISIBLE);
            isVersionShown = true;
        } else {
            verseScrollView.setVisibility(View.GONE);
            isVersionShown = false;
        }
    }

    /**
     * Clears the selected state of all seven version labels and the all-versions view, so the
     * caller can then mark a single one.
     */
    private void deSelector() {
        TextView[] tvs = new TextView[]{ampView, esvView, msbView, kjvView, nivView, nltView, nkjvView, allVersionsView};
        for (TextView tv : tvs) {
            tv.setSelected(false);
        }
    }

    /**
     * Selects the label matching the global ClassUtils._DEF_BIB_SET_ key and shows that version's
     * text; an unknown key leaves nothing selected and the text unchanged.
     */
    private void enSelector() {
        deSelector();
        switch (ClassUtils._DEF_BIB_SET_) {
            case "amp_vtxt":
                ampView.setSelected(true);
                setBibleTxt(verse.getAmpVerseTxt(), "AMP");
                break;
            case "esv_vtxt":
                esvView.setSelected(true);
                setBibleTxt(verse.getEsvVerseTxt(), "ESV");
                break;
            case "kjv_vtxt":
                kjvView.setSelected(true);
                setBibleTxt(verse.getKjvVerseTxt(), "KJV");
                break;
            case "msb_vtxt":
                msbView.setSelected(true);
                setBibleTxt(verse.getMsbVerseTxt(), "MSB");
                break;
            case "nkjv_vtxt":
                nkjvView.setSelected(true);
                setBibleTxt(verse.getNkjvVerseTxt(), "NKJV");
                break;
            case "nlt_vtxt":
                nltView.setSelected(true);
                setBibleTxt(verse.getNltVerseTxt(), "NLT");
                break;
            case "niv_vtxt":
                nivView.setSelected(true);
                setBibleTxt(verse.getNivVerseTxt(), "NIV");
                break;
            default:
                break;
        }
    }

    /**
     * Returns the upper-cased text of the first selected label, checked from ampView to nkjvView,
     * or "ALL" when none is selected; allVersionsView is not in this array, so selecting it also
     * yields "ALL".
     */
    private String getSelectedVersion() {
        String verText = "ALL";
        TextView[] tvs = new TextView[]{ampView, esvView, msbView, kjvView, nivView, nltView, nkjvView};
        for (TextView tv : tvs) {
            try {
                if (tv.isSelected()) {
                    verText = tv.getText().toString().toUpperCase(Locale.getDefault());
                    break;
                }
            } catch (Exception e) {
                ClassUtils.showLogger(e);
            }
        }
        return verText;
    }

    /**
     * Maps a version name to that version's text from verse, adding a bracketed tag when isTag is
     * true; for example ("NIV", true) gives the NIV text plus " [NIV]". Any unmatched name,
     * including "ALL", falls back to the KJV text.
     */
    private String getSelectedVersionText(@NonNull String vers, boolean isTag) {
        String verText;
        switch (vers) {
            case "ESV":
                if (isTag) {
                    verText = verse.getEsvVerseTxt() + " [ESV]";
                } else {
                    verText = verse.getEsvVerseTxt();
                }
                break;
            case "KJV":
                if (isTag) {
                    verText = verse.getKjvVerseTxt() + " [KJV]";
                } else {
                    verText = verse.getKjvVerseTxt();
                }
                break;
            case "MSB":
                if (isTag) {
                    verText = verse.getMsbVerseTxt() + " [MSB]";
                } else {
                    verText = verse.getMsbVerseTxt();
                }
                break;
            case "NKJV":
                if (isTag) {
                    verText = verse.getNkjvVerseTxt() + " [NKJV]";
                } else {
                    verText = verse.getNkjvVerseTxt();
                }
                break;
            case "NLT":
                if (isTag) {
                    verText = verse.getNltVerseTxt() + " [NLT]";
                } else {
                    verText = verse.getNltVerseTxt();
                }
                break;
            case "NIV":
                if (isTag) {
                    verText = verse.getNivVerseTxt() + " [NIV]";
                } else {
                    verText = verse.getNivVerseTxt();
                }
                break;
            case "AMP":
                if (isTag) {
                    verText = verse.getAmpVerseTxt() + " [AMP]";
                } else {
                    verText = verse.getAmpVerseTxt();
                }
                break;
            default:
                if (isTag) {
                    verText = verse.getKjvVerseTxt() + " [KJV]";
                } else {
                    verText = verse.getKjvVerseTxt();
                }
                break;
        }
        return verText;
    }

    /**
     * Marks the first label whose text equals vers exactly; the comparison is case-sensitive, so
     * vers must match the label text as displayed, and an empty vers marks nothing.
     */
    private String setSelectedVersion(@NonNull String vers) {
        String verText = "ALL";
        TextView[] tvs = new TextView[]{ampView, esvView, msbView, kjvView, nivView, nltView, nkjvView};
        for (TextView tv : tvs) {
            try {
                if (tv.getText().toString().equals(vers)) {
                    tv.setSelected(true);
                    break;

                }
            } catch (Exception e) {
                ClassUtils.showLogger(e);
            }

        }
        return verText;
    }

    /**
     * Dispatches every click by view id; verse must already be set by setData.
     */
    @Override
    public void onClick(View v) {
        // The options, comment, favourite, share, section, diary and highlight icons play no click
        // sound; every other view does, including the version labels and the copy button.
        if (v.getId() != R.id.inf && v.getId() != R.id.cmm && v.getId() != R.id.fav && v.getId() != R.id.shr && v.getId() != R.id.sec && v.getId() != R.id.dia && v.getId() != R.id.hgl) {
            classUtils.clickSound();
        }
        int verId;
        int chId;
        int bkId;
        Intent ntIntent;
        switch (v.getId()) {
            // Tapping the verse text opens the verse in ReadBibActivity for search or diary rows,
            // and otherwise shows or hides the version labels.
            case R.id.btext:
                if (verse.isSearch() || verse.isVerseDiary()) {
                    try {
                        ntIntent = new Intent(context, ReadBibActivity.class);
                        ntIntent.putExtra("searchbible", true);
                        // The ids are stored as strings; a non-numeric one throws
                        // NumberFormatException, so the activity is not started and only a log
                        // line is written.
                        bkId = Integer.parseInt(verse.getBookID());
                        chId = Integer.parseInt(verse.getChapterID());
                        verId = Integer.parseInt(verse.getVerseNum());

                        ntIntent.putExtra(ReadBibActivity.BKID, bkId);
                        ntIntent.putExtra(ReadBibActivity.CHID, chId);
                        ntIntent.putExtra(ReadBibActivity.VRID, verId);
                        context.startActivity(ntIntent);
                    } catch (NumberFormatException e) {
                        ClassUtils.showLogger("isVerShown: " + isVersionShown);
                    }
                } else {
                    ClassUtils.showLogger("isVerShown: " + isVersionShown);
                    // Collapsing shows the reference followed by defVer, the version last set
                    // through setBibleTxt; expanding shows only the reference and marks that
                    // version's label again. For example, after the NIV label was tapped, a
                    // collapse shows the osisRef plus " NIV".
                    if (isVersionShown) {
                        verseScrollView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
                        verseScrollView.setVisibility(View.GONE);
                        verseTextView.setText(verse.getOsisRef() + " " + defVer);
                        isVersionShown = false;
                    } else {
                        verseScrollView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
                        verseScrollView.setVisibility(View.VISIBLE);
                        verseTextView.setText(verse.getOsisRef());
                        isVersionShown = true;
                        setSelectedVersion(defVer);
                    }
                }
                break;
            case R.id.amp:
                deSelector();
                v.setSelected(true);
                setBibleTxt(verse.getAmpVerseTxt(), "AMP");
                break;
            case R.id.esv:
                deSelector();
                v.setSelected(true);
                setBibleTxt(verse.getEsvVerseTxt(), "ESV");
                break;
            case R.id.kjv:
                deSelector();
                v.setSelected(true);
                setBibleTxt(verse.getKjvVerseTxt(), "KJV");
                break;
            case R.id.nkjv:
                deSelector();
                v.setSelected(true);
                setBibleTxt(verse.getNkjvVerseTxt(), "NKJV");
                break;
            case R.id.msb:
                deSelector();
                v.setSelected(true);
                setBibleTxt(verse.getMsbVerseTxt(), "MSB");
                break;
            case R.id.niv:
                deSelector();
                v.setSelected(true);
                setBibleTxt(verse.getNivVerseTxt(), "NIV");
                break;
            case R.id.nlt:
                deSelector();
                v.setSelected(true);
                setBibleTxt(verse.getNltVerseTxt(), "NLT");
                break;
            case R.id.nall:
                // Show the verse in every available version, one after another
                deSelector();
                v.setSelected(true);
                StringBuilder sbr = new StringBuilder("");
                // Each kept version is added with its tag and a blank line, such as the AMP text,
                // " [AMP]" and two newlines; an empty versionList gives an empty text.
                for (String vers : versionList){
                    sbr.append(getSelectedVersionText(vers, true));
                    sbr.append("\n\n");
                }
                // The empty version name makes defVer empty, so a later collapse shows the
                // reference with a trailing space and an expand marks no label.
                setBibleTxt(sbr.toString(),"");
                break;
            case R.id.copy:
                // verse.getVerseText holds the text last passed to setBibleTxt, so with all
                // versions shown the copy holds every tagged version and ends with "(ALL)".
                String copied = verse.getOsisRef() + " " + verse.getVerseText() + " (" + getSelectedVersion() + ")";
                classUtils.copyToClipBoard(copied);
                break;
            // The card only gets this listener in setData for search rows; which branch runs
            // depends on the host activity's type.
            case R.id.cardView:

                if (appCompatActivity instanceof SearchActivity) {
                    try {
                        searchActivity = (SearchActivity) appCompatActivity;
                        // While the search screen is in action mode, the card tap is left to it
                        // and nothing else happens.
                        if (searchActivity.isActionModeActive()) {
                            break;
                        }
                        // The non-short-circuit | evaluates both flags; the result is the same as
                        // with ||.
                        if (verse.isSearch() | verse.isVerseDiary()) {
                            try {
                                ntIntent = new Intent(context, ReadBibActivity.class);
                                ntIntent.putExtra("searchbible", true);
                                bkId = Integer.parseInt(verse.getBookID());
                                chId = Integer.parseInt(verse.getChapterID());
                                verId = Integer.parseInt(verse.getVerseNum());

                                ntIntent.putExtra(ReadBibActivity.BKID, bkId);
                                ntIntent.putExtra(ReadBibActivity.CHID, chId);
                                ntIntent.putExtra(ReadBibActivity.VRID, verId);
                                context.startActivity(ntIntent);
                                // This break leaves the switch once the activity is started; a bad
                                // number skips it and falls through to the label toggle below.
                                break;
                            } catch (NumberFormatException e) {
                                ClassUtils.showLogger("isVerShown: " + isVersionShown);
                            }
                        }
                        ClassUtils.showLogger("isVerShown: " + isVersionShown);
                        if (isVersionShown) {
                            verseScrollView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
                            verseScrollView.setVisibility(View.GONE);
                            verseTextView.setText(verse.getOsisRef() + " " + defVer);
                            isVersionShown = false;
                        } else {
                            verseScrollView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
                            verseScrollView.setVisibility(View.VISIBLE);
                            verseTextView.setText(verse.getOsisRef());
                            isVersionShown = true;
                            setSelectedVersion(defVer);
                        }
                    } catch (Exception ignored) {
                        break;
                    }
                } else if (appCompatActivity instanceof VerseDiaryActivity) {
                    try {
                        VerseDiaryActivity verseDiary = (VerseDiaryActivity) appCompatActivity;
                        if (verseDiary.isActionModeActive()) {
                            break;
                        }
                    } catch (Exception ignored) {
                        break;
                    }
                } else if (verse.isSearch() | verse.isVerseDiary()) {
                    try {
                        ntIntent = new Intent(context, ReadBibActivity.class);
                        ntIntent.putExtra("searchbible", true);
                        bkId = Integer.parseInt(verse.getBookID());
                        chId = Integer.parseInt(verse.getChapterID());
                        verId = Integer.parseInt(verse.getVerseNum());

                        ntIntent.putExtra(ReadBibActivity.BKID, bkId);
                        ntIntent.putExtra(ReadBibActivity.CHID, chId);
                        ntIntent.putExtra(ReadBibActivity.VRID, verId);
                        context.startActivity(ntIntent);
                        break;
                    } catch (NumberFormatException e) {
                        ClassUtils.showLogger("isVerShown: " + isVersionShown);
                    }
                } else {
                    ClassUtils.showLogger("isVerShown: " + isVersionShown);
                    if (isVersionShown) {
                        verseScrollView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
                        verseScrollView.setVisibility(View.GONE);
                        verseTextView.setText(verse.getOsisRef() + " " + defVer);
                        isVersionShown = false;
                    } else {
                        verseScrollView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
                        verseScrollView.setVisibility(View.VISIBLE);
                        verseTextView.setText(verse.getOsisRef());
                        isVersionShown = true;
                        setSelectedVersion(defVer);
                    }
                }

                break;
            case R.id.inf:
                // isShown is false when the row or any ancestor is hidden, and then this shows it;
                // while open, the icon becomes a visibility-off image matching night mode.
                if (optionsLayout.isShown()) {
                    // INVISIBLE keeps the row's space, whereas the comment, diary and section
                    // actions hide it with GONE.
                    optionsLayout.setVisibility(View.INVISIBLE);
                    optionsIcon.setImageResource(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
                } else {
                    optionsLayout.setVisibility(View.VISIBLE);
                    if (MainApplication.getInstance().isNightModeEnabled()) {
                        optionsIcon.setImageResource(R.drawable.ic_visibility_off_white_18dp);
                    } else {
                        optionsIcon.setImageResource(R.drawable.ic_visibility_off_black_18dp);
                    }
                }
                break;
            case R.id.cmm:
                try {
                    optionsLayout.setVisibility(View.GONE);
                    optionsIcon.setImageResource(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
                    // Stores the row's adapter position under _com_clicked_int_ before starting
                    // CmmFaceBookActivity for result with request code 101; the ids are passed as
                    // their raw strings.
                    classUtils.saveIntSharedPref("_com_clicked_int_", getAdapterPosition());
                    ntIntent = new Intent(context, CmmFaceBookActivity.class);
                    ntIntent.putExtra("bid", verse.getBookID());
                    ntIntent.putExtra("cid", verse.getChapterID());
                    ntIntent.putExtra("vnum", verse.getVerseNum());
                    ntIntent.putExtra("oref", verse.getOsisRef());
                    appCompatActivity.startActivityForResult(ntIntent, 101);
                } catch (NumberFormatException ignored) {
                }
                break;
            case R.id.dia:
                try {
                    optionsLayout.setVisibility(View.GONE);
                    optionsIcon.setImageResource(R.drawable.ic_menu_moreoverflow_normal_holo_dark);

                    // Same steps as the comment action but starting CmmActivity; both use request
                    // code 101 and the same preference key.
                    classUtils.saveIntSharedPref("_com_clicked_int_", getAdapterPosition());

                    ntIntent = new Intent(context, CmmActivity.class);
                    ntIntent.putExtra("bid", verse.getBookID());
                    ntIntent.putExtra("cid", verse.getChapterID());
                    ntIntent.putExtra("vnum", verse.getVerseNum());
                    ntIntent.putExtra("oref", verse.getOsisRef());
                    appCompatActivity.startActivityForResult(ntIntent, 101);
                } catch (NumberFormatException ignored) {
                }
                break;
            case R.id.fav:
                // Flips isfav in the bobsVerses row whose oref matches; an update count of 0
                // leaves the model, icon and lists unchanged.
                db = swSqliteDb.getWritableDatabase();
                ContentValues cv = new ContentValues();
                // A getFav of 1 writes 0, and any other value writes 1.
                cv.put("isfav", (verse.getFav() == 1) ? 0 : 1);
                // For rows flagged isFav the host is cast to FavActivity and the row is removed
                // from its adapter at this position rather than redrawn.
                if (verse.isFav()) {
                    if (db.update("bobsVerses", cv, "oref=?", new String[]{verse.getOsisRef()}) > 0) {
                        FavActivity favA = (FavActivity) appCompatActivity;
                        favA.adapter.delete(getAdapterPosition(), verse);
                        classUtils.saveBoolSharedPref("is_fav_changed", true);
                    }
                } else if (verse.isVerseDiary()) {
                    if (db.update("bobsVerses", cv, "oref=?", new String[]{verse.getOsisRef()}) > 0) {
                        // The icon and the model follow the value just written, then the diary or
                        // highlighted-verses list's adapter gets the updated verse.
                        if (cv.getAsInteger("isfav") == 1) {
                            favIcon.setImageResource(R.drawable.ic_favorite_red700_24dp);
                        } else {
                            favIcon.setImageResource(R.drawable.ic_favorite_border_grey_600_24dp);
                        }
                        verse.setFav(cv.getAsInteger("isfav"));
                        if (appCompatActivity instanceof VerseDiaryActivity) {
                            ((VerseDiaryActivity) appCompatActivity).adapter.update(getAdapterPosition(), verse);
                        } else if (appCompatActivity instanceof HglVersesActivity) {
                            ((HglVersesActivity) appCompatActivity).adapter.update(getAdapterPosition(), verse);
                        }

                        classUtils.saveBoolSharedPref("is_fav_changed", true);
                        // Redraws the text in the selected version so the red favourite colouring
                        // is added or removed.
                        setBibleTxt(getSelectedVersionText(getSelectedVersion(), false), getSelectedVersion());

                    }
                } else {
                    if (db.update("bobsVerses", cv, "oref=?", new String[]{verse.getOsisRef()}) > 0) {
                        if (cv.getAsInteger("isfav") == 1) {
                            favIcon.setImageResource(R.drawable.ic_favorite_red700_24dp);
                        } else {
                            favIcon.setImageResource(R.drawable.ic_favorite_border_grey_600_24dp);
                        }
                        verse.setFav(cv.getAsInteger("isfav"));
                        classUtils.saveBoolSharedPref("is_fav_changed", true);
                        setBibleTxt(getSelectedVersionText(getSelectedVersion(), false), getSelectedVersion());
                        // The host type picks which adapter gets the updated verse at this
                        // position; any other host gets a toast, and exceptions here are dropped
                        // after the database row has already changed.
                        try {
                            if (appCompatActivity instanceof ReadBibActivity) {
                                readBibActivity = (ReadBibActivity) appCompatActivity;
                                readBibActivity.recycleAdapter.update(getAdapterPosition(), verse);
                            } else if (appCompatActivity instanceof DbrActivity) {
                                dbrActivity = (DbrActivity) appCompatActivity;
                                dbrActivity.adapter.update(getAdapterPosition(), verse);
                            } else if (appCompatActivity instanceof SearchActivity) {
                                searchActivity = (SearchActivity) appCompatActivity;
                                searchActivity.adapter.update(getAdapterPosition(), verse);
                            } else {
                                classUtils.showToast("Operation not successful");
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                break;
            case R.id.hgl:
                // Opens a colour picker over the host activity; choosing a swatch or cancelling
                // ends with optionsIcon.performClick, which toggles the options row.
                ColorPicker colorPicker = new ColorPicker(appCompatActivity);
                colorPicker.setOnChooseColorListener(new ColorPicker.OnChooseColorListener() {
                    @Override
                    public void onChooseColor(int position, int color) {
                        // Only a position of 0 or more writes the colour; otherwise nothing
                        // happens, not even the options toggle.
                        if (position >= 0) {
                            db = swSqliteDb.getWritableDatabase();
                            ContentValues cv = new ContentValues();
                            // White clears the highlight by storing isBg "0" and colour 0; any
                            // other colour is stored with isBg "1". A bgcolor of 0 gives a
                            // transparent background in day mode.
                            if (color != Color.WHITE) {
                                cv.put("isBg", "1");
                                cv.put("bgcolor", color);
                            } else {
                                cv.put("isBg", "0");
                                cv.put("bgcolor", 0);
                            }
                            // The model is updated only after the row update succeeds, so a failed
                            // write leaves the shown colours as they were.
                            if (db.update("bobsVerses", cv, "oref=?", new String[]{verse.getOsisRef()}) > 0) {
                                verse.setIsBg(cv.getAsString("isBg"));
                                verse.setBgColor(cv.getAsInteger("bgcolor"));
                                ClassUtils.showLogger("isBg:\t" + verse.getIsBg() + "  bgColor: " + color);
                                // Redraws through the static helpers in the selected version so
                                // setBibleTxt applies the new colour at once.
                                ViewHolder.setBibleTextOf(ViewHolder.this, ViewHolder.getSelectedVersionTextOf(ViewHolder.this, ViewHolder.getSelectedVersionOf(ViewHolder.this), false), ViewHolder.getSelectedVersionOf(ViewHolder.this));
                                classUtils.saveBoolSharedPref("_hgl_changed_", true);
                            } else {
                                classUtils.showToast("Text Highlight not successful");
                            }
                            optionsIcon.performClick();
                        }
                    }

                    @Override
                    public void onCancel() {
                        optionsIcon.performClick();
                    }
                });
                // The swatches come from ClassUtils.customColorList.
                colorPicker.setColors(ClassUtils.customColorList);
                colorPicker.setRoundColorButton(true);
                colorPicker.setTitle("Highlight Text Color");
                colorPicker.show();
                break;
            case R.id.shr:
                // Shares the reference and the displayed text with a bracketed version tag, as
                // osisRef + " - " + text + "[NIV]"; the text is read from the view, so it includes
                // any appended comment.
                classUtils.sharer(context, shareDialog, verse.getOsisRef(),
                        verse.getOsisRef() + " - " + bibleTextView.getText().toString() + "[" + getSelectedVersion() + "]"
                );
                break;
            case R.id.sec:
                try {
                    // Closes the options row and opens SecActivity with the verse ids as strings,
                    // without asking for a result.
                    optionsLayout.setVisibility(View.GONE);
                    optionsIcon.setImageResource(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
                    ntIntent = new Intent(context, SecActivity.class);
                    ntIntent.putExtra("bid", verse.getBookID());
                    ntIntent.putExtra("cid", verse.getChapterID());
                    ntIntent.putExtra("vnum", verse.getVerseNum());
                    context.startActivity(ntIntent);
                    break;
                } catch (NumberFormatException ignored) {
                }


        }

    }

    // Dialog callback that shares the verse as a Facebook link post
    private static void shareLink(@NonNull String ext, @NonNull String xref, @NonNull String bver, ShareDialog shareDialog, DialogInterface dialog, int which) {
        // Builds link content only when the share dialog reports it can show it, and otherwise
        // does nothing; the quote carries ext, the hashtag is fixed, and the link carries xref and
        // bver as query values.
        if (ShareDialog.canShow(ShareLinkContent.class)) {

            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setQuote(ext)
                    .setShareHashtag(new ShareHashtag.Builder()
                            .setHashtag("#DevotionalBible App")
                            .build())
                    .setContentUrl(Uri.parse("https://verses.example/verse.php??osisRef=" + xref + "&vers=" + bver))
                    .build();
            shareDialog.show(content);
        }
    }


    /**
     * Keeps a version when its lower-cased label text is in ClassUtils.verArrList and not in
     * ClassUtils.appvArrList, adding it upper-cased to versionList; every other label is hidden
     * with GONE.
     */
    private void prefVersionsOnly() {
        // The list is rebuilt from empty on each call, so repeated calls never add duplicates.
        versionList.clear();
        TextView[] tvArray = new TextView[]{ampView, esvView, msbView, kjvView, nivView, nltView, nkjvView};
        for (TextView tv : tvArray) {
            try {
                String ver = tv.getText().toString().toLowerCase();
                if (ClassUtils.verArrList.contains(ver) && !ClassUtils.appvArrList.contains(ver)) {
                    versionList.add(ver.toUpperCase());
                }else {
                    tv.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                ClassUtils.showLogger(e);
            }
        }
    }

    /**
     * Sets the version label, applies the highlight colours at once and stores the text in verse,
     * then after 200 ms sets the styled text and fades it in. verseText is captured when the
     * Runnable is posted, while verse is read again when it runs.
     */
    private void setBibleTxt(@NonNull final String verseText, String defaultversion) {

        defVer = defaultversion;
        // In day mode the highlight colours the card and layout background, and a bgcolor of 0
        // gives a transparent background. In night mode the highlight colours the text, and only
        // when isBg is "1"; otherwise the text has the layout's colours.
        if (!MainApplication.getInstance().isNightModeEnabled()) {
            cardView.setCardBackgroundColor(verse.getBgColor());
            verseLayout.setBackgroundColor(verse.getBgColor());
        } else {
            // isBg must be non-null here, since equals is called on it.
            if (verse.getIsBg().equals("1")) {
                bibleTextView.setTextColor(verse.getBgColor());
            } else {
                bibleTextView.setTextColor(plainTextColors);
            }
        }
        verse.setVerseText(verseText);
        // Favourites are shown in red, comments appended in magenta
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SpannableStringBuilder spannableStringBuilder;
                // Four cases by favourite flag and comment: favourite with comment gives the red
                // verse then the magenta comment, favourite alone is all red, comment alone adds
                // only the magenta comment, and the rest is plain.
                if (verse.getFav() == 1 && verse.getComment() != null) {

                    // A trailing space separates the verse from the appended comment; for verse
                    // "Jesus wept." and comment "c" the text is "Jesus wept. --  c", red over
                    // characters 0 to 12 and magenta over 12 to 17.
                    spannableStringBuilder = new SpannableStringBuilder(verseText + " ");
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.RED), 0, spannableStringBuilder.length(), 0);
                    String cmmText = "--  " + verse.getComment();
                    spannableStringBuilder.append(cmmText);

                    // The magenta span starts at the length the text had before the comment was
                    // appended.
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.MAGENTA), spannableStringBuilder.length() - cmmText.length(), spannableStringBuilder.length(), 0);
                    bibleTextView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);

                } else if (verse.getFav() == 1 && verse.getComment() == null) {
                    spannableStringBuilder = new SpannableStringBuilder(verseText + " ");
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.RED), 0, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    bibleTextView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);

                } else if (verse.getFav() == 0 && verse.getComment() != null) {
                    spannableStringBuilder = new SpannableStringBuilder(verseText + " ");
                    String cmmText = "--  " + verse.getComment();
                    spannableStringBuilder.append(cmmText);

                    spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.MAGENTA), spannableStringBuilder.length() - cmmText.length(), spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    bibleTextView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
                } else {
                    // A non-favourite without comment whose isBg is not "0" is set as a spannable
                    // with a trailing space; the others get the plain text.
                    if (verse.getFav() == 0 && !verse.getIsBg().equals("0")) {
                        spannableStringBuilder = new SpannableStringBuilder(verseText + " ");
                        bibleTextView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
                    } else {
                        bibleTextView.setText(verseText);
                    }
                }
                // The fade-in runs after the new text is set, so the change is visible even when
                // the text is the same.
                bibleTextView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
            }
        }, 200);
    }

    /**
     * Loads fonts/<choice>.ttf from the assets for the six listed names and applies it to both the
     * reference and the verse text; any other name sets a null typeface, which gives the default
     * one.
     */
    private void setCustomChoice(@NonNull String choice) {
        Typeface typeface = null;
        switch (choice) {
            case "fontawesome":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + choice + ".ttf");
                break;
            case "comingsoon":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + choice + ".ttf");
                break;
            case "cutivemono":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + choice + ".ttf");
                break;
            case "droidsans":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + choice + ".ttf");
                break;
            case "roboto-thin":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + choice + ".ttf");
                break;
            case "dancingscript-regular":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + choice + ".ttf");
        }
        verseTextView.setTypeface(typeface);
        bibleTextView.setTypeface(typeface);
    }

    /**
     * Binds a verse: stores it and the share dialog, clears the label selection, wires listeners
     * and icons, and for non-search rows selects and shows the default version.
     */
    public void setData(VersesModel data, ShareDialog shareDialog) {
        this.shareDialog = shareDialog;
        this.verse = data;
        deSelector();
        bibleTextView.setOnClickListener(this);
        favIcon.setOnClickListener(this);
        // Only search rows make the whole card clickable.
        if (verse.isSearch()) {
            cardView.setOnClickListener(this);
        }
        // The favourite icon is red for a getFav of 1 and a grey outline otherwise.
        if (data.getFav() == 1) {
            favIcon.setImageResource(R.drawable.ic_favorite_red700_24dp);
        } else {
            favIcon.setImageResource(R.drawable.ic_favorite_border_grey_600_24dp);
        }

        commentIcon.setOnClickListener(this);
        sectionIcon.setOnClickListener(this);
        shareIcon.setOnClickListener(this);
        diaryIcon.setOnClickListener(this);
        // Comment rows hide all five action icons.
        if (verse.isComment()) {
            commentIcon.setVisibility(View.GONE);
            favIcon.setVisibility(View.GONE);
            shareIcon.setVisibility(View.GONE);
            sectionIcon.setVisibility(View.GONE);
            diaryIcon.setVisibility(View.GONE);
        }
        try {
            // A version label is made clickable only when that version's text is non-empty; a null
            // text throws, is ignored, and the label gets no listener here.
            if (!data.getAmpVerseTxt().isEmpty()) {
                ampView.setOnClickListener(this);
            }
        } catch (Exception ignored) {
        }
        try {
            if (!data.getEsvVerseTxt().isEmpty()) {
                esvView.setOnClickListener(this);
            }
        } catch (Exception ignored) {
        }
        try {
            if (!data.getKjvVerseTxt().isEmpty()) {
                kjvView.setOnClickListener(this);
            }
        } catch (Exception ignored) {
        }
        try {
            if (!data.getMsbVerseTxt().isEmpty()) {
                msbView.setOnClickListener(this);
            }
        } catch (Exception ignored) {
        }
        try {
            if (!data.getNkjvVerseTxt().isEmpty()) {
                nkjvView.setOnClickListener(this);
            }
        } catch (Exception ignored) {
        }
        try {
            if (!data.getNivVerseTxt().isEmpty()) {
                nivView.setOnClickListener(this);
            }
        } catch (Exception ignored) {
        }
        try {
            if (!data.getNltVerseTxt().isEmpty()) {
                nltView.setOnClickListener(this);
            }
        } catch (Exception ignored) {
        }
        // Search rows skip enSelector, so their text is not set by this call.
        if (!data.isSearch()) {
            enSelector();
        }

    }


    // Accessors used from the highlight color listener
    public static String getSelectedVersionOf(final ViewHolder viewHolder) {
        // Delegates to the private getSelectedVersion of the given holder, so the colour picker
        // callback can reach it.
        return viewHolder.getSelectedVersion();
    }

    public static String getSelectedVersionTextOf(final ViewHolder viewHolder, String version, boolean isTag) {
        // Delegates to the private getSelectedVersionText of the given holder with the same
        // version and tag flag.
        return viewHolder.getSelectedVersionText(version, isTag);
    }

    public static void setBibleTextOf(final ViewHolder viewHolder, String bibleText, String selectedVers) {
        // Delegates to the private setBibleTxt of the given holder, so the redraw follows the same
        // colour and delay rules.
        viewHolder.setBibleTxt(bibleText, selectedVers);
    }
}

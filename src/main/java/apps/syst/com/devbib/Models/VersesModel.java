/*
 * Verse record mapped from the Firebase Realtime Database. It holds the verse text in several
 * translations plus per-verse display state: comment, favourite, search match, diary, and
 * background colour and flag. The ESV, NIV and NLT getters swap a "See Footnote" value for a fixed
 * notice. The boolean setComment and setFav overloads and their getters carry @Exclude, so the
 * mapper binds comment as a String and fav as an int.
 */
package apps.syst.com.devbib.Models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

@IgnoreExtraProperties

public class VersesModel implements Serializable {

    private String VerseID;
    private String BookID;
    private String ChapterID;
    private String VerseNum;
    private String OsisRef;
    private String VerseText;
    private String kjvVerseTxt;
    private String msbVerseTxt;
    private String nkjvVerseTxt;
    private String esvVerseTxt;
    private String nivVerseTxt;
    private String ampVerseTxt;
    private String nltVerseTxt;
    /**
     * Numeric type code, 0 by default.
     */
    private int vrType;
    private String comment;
    /**
     * Separate from isFav; the int version is what the mapper reads and writes.
     */
    private int fav;
    private boolean isSearch;
    private boolean isComment;
    private boolean isFav;
    private boolean isVerseDiary;
    private int bgColor;
    private String isBg;
    private String searchItem;

    public String getAmpVerseTxt() {
        return ampVerseTxt;
    }

    public int getBgColor() {
        return bgColor;
    }

    public String getBookID() {
        return BookID;
    }

    public String getChapterID() {
        return ChapterID;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Matches case-insensitively, so "see footnote" also becomes the notice. When esvVerseTxt is
     * null, equalsIgnoreCase throws NullPointerException, and the catch returns null.
     */
    public String getEsvVerseTxt() {
        try {
            return esvVerseTxt.equalsIgnoreCase("See Footnote") ? "*** Omiited from the main text ***" : esvVerseTxt;
        } catch (Exception ex) {
            return esvVerseTxt;
        }
    }

    public int getFav() {
        return fav;
    }

    public String getIsBg() {
        return isBg;
    }

    public String getKjvVerseTxt() {
        return kjvVerseTxt;
    }

    public String getMsbVerseTxt() {
        return msbVerseTxt;
    }

    /**
     * Same substitution and null handling as getEsvVerseTxt.
     */
    public String getNivVerseTxt() {
        try {
            return nivVerseTxt.equalsIgnoreCase("See Footnote") ? "*** Omiited from the main text ***" : nivVerseTxt;
        } catch (Exception ex) {
            return nivVerseTxt;
        }
    }

    public String getNkjvVerseTxt() {
        return nkjvVerseTxt;
    }

    /**
     * Same substitution as the ESV getter. The constructor does not initialise nltVerseTxt, so
     * until it is set, this call takes the catch path and returns null.
     */
    public String getNltVerseTxt() {
        try {
            return nltVerseTxt.equalsIgnoreCase("See Footnote") ? "*** Omiited from the main text ***" : nltVerseTxt;
        } catch (Exception ex) {
            return nltVerseTxt;
        }
    }

    public String getOsisRef() {
        return OsisRef;
    }

    public String getSearchItem() {
        return searchItem;
    }

    public String getVerseID() {
        return VerseID;
    }

    public String getVerseNum() {
        return VerseNum;
    }

    public String getVerseText() {
        return VerseText;
    }

    public int getVrType() {
        return vrType;
    }

    // The boolean forms of comment and fav are left to the mapper's String and int forms.
    @Exclude
    public boolean isComment() {
        return isComment;
    }

    @Exclude
    public boolean isFav() {
        return isFav;
    }

    public boolean isSearch() {
        return isSearch;
    }

    public boolean isVerseDiary() {
        return isVerseDiary;
    }

    public void setAmpVerseTxt(String ampVerseTxt) {
        this.ampVerseTxt = ampVerseTxt;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setBookID(String bookID) {
        BookID = bookID;
    }

    public void setChapterID(String chapterID) {
        ChapterID = chapterID;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Exclude
    public void setComment(boolean comment) {
        isComment = comment;
    }

    public void setEsvVerseTxt(String esvVerseTxt) {
        this.esvVerseTxt = esvVerseTxt;
    }

    public void setFav(int fav) {
        this.fav = fav;
    }

    @Exclude
    public void setFav(boolean fav) {
        isFav = fav;
    }

    public void setIsBg(String isBg) {
        this.isBg = isBg;
    }

    public void setKjvVerseTxt(String kjvVerseTxt) {
        this.kjvVerseTxt = kjvVerseTxt;
    }

    public void setMsbVerseTxt(String msbVerseTxt) {
        this.msbVerseTxt = msbVerseTxt;
    }

    public void setNivVerseTxt(String nivVerseTxt) {
        this.nivVerseTxt = nivVerseTxt;
    }

    public void setNkjvVerseTxt(String nkjvVerseTxt) {
        this.nkjvVerseTxt = nkjvVerseTxt;
    }

    public void setNltVerseTxt(String nltVerseTxt) {
        this.nltVerseTxt = nltVerseTxt;
    }

    public void setOsisRef(String osisRef) {
        OsisRef = osisRef;
    }

    public void setSearch(boolean search) {
        isSearch = search;
    }

    public void setSearchItem(String searchItem) {
        this.searchItem = searchItem;
    }

    public void setVerseDiary(boolean verseDiary) {
        isVerseDiary = verseDiary;
    }

    public void setVerseID(String verseID) {
        VerseID = verseID;
    }


    // Default constructor required for calls to DataSnapshot.getValue(VersesModel.class)
    public VersesModel() {
        this.VerseID = "";
        this.BookID = "";
        this.ChapterID = "";
        this.VerseNum = "";
        this.OsisRef = "";
        this.VerseText = "";
        this.kjvVerseTxt = "";
        this.msbVerseTxt = "";
        this.nkjvVerseTxt = "";
        this.esvVerseTxt = "";
        this.nivVerseTxt = "";
        this.ampVerseTxt = "";
        this.vrType = 0;
        this.comment = "";
        this.isSearch = false;
        this.isComment = false;
        this.isFav = false;
        this.isVerseDiary = false;
        this.isBg = "0";

    }

    public void setVerseNum(String verseNum) {
        VerseNum = verseNum;
    }

    public void setVerseText(String verseText) {
        VerseText = verseText;
    }

    public void setVrType(int vrType) {
        this.vrType = vrType;
    }

    /**
     * Includes references and state flags but no verse text.
     */
    @Override
    public String  toString() {
        return "VersesModel{" +
                "BookID='" + BookID + '\'' +
                ", ChapterID='" + ChapterID + '\'' +
                ", VerseNum='" + VerseNum + '\'' +
                ", OsisRef='" + OsisRef + '\'' +
                ", comment='" + comment + '\'' +
                ", fav=" + fav +
                ", isSearch=" + isSearch +
                ", isComment=" + isComment +
                ", isFav=" + isFav +
                ", isVerseDiary=" + isVerseDiary +
                '}';
    }
}

/*
 * Holds one chapter's book id, chapter id and verse count as strings, with plain getters, setters
 * and a toString.
 */
package apps.syst.com.devbib.Models;

public class ChaptersModel {
    /**
     * Both ids default to "1", so an instance built without setters reports chapter 1 of book 1
     * and never returns null for either id.
     */
    private String BookID ="1";
    private String ChapterID ="1";
    private String NumOfVerses;

    public String getBookID() {
        return BookID;
    }

    public String getChapterID() {
        return ChapterID;
    }

    public String getNumOfVerses() {
        return NumOfVerses;
    }

    public void setBookID(String bookID) {
        BookID = bookID;
    }

    public void setChapterID(String chapterID) {
        ChapterID = chapterID;
    }

    public void setNumOfVerses(String numOfVerses) {
        NumOfVerses = numOfVerses;
    }

    @Override
    public String toString() {
        return "ChaptersModel{" +
                "BookID='" + BookID + '\'' +
                ", ChapterID='" + ChapterID + '\'' +
                ", NumOfVerses='" + NumOfVerses + '\'' +
                '}';
    }
}

/*
 * Holds one chapter's book id, chapter id and verse count, all as plain strings, with getters,
 * setters and a toString for logging.
 */
package apps.syst.com.devbib;

public class ChaptersModel {
    private String BookID;
    private String ChapterID;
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

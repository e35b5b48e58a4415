/*
 * Plain holder for a scripture reference with book id and name, chapter and verse numbers. Three
 * flags mark which level a value stands for. Nothing stops more than one flag being true or all
 * three being false.
 */
package apps.syst.com.devbib.Models;

import androidx.annotation.NonNull;

public class VcModel {
    private String verseNum;
    private String chapterNum;
    private String bookId;
    private String bookName;
    private boolean isVerse;
    private boolean isChapter;
    private boolean isBook;

    /**
     * All flags start false, and every string stays null until its setter is called.
     */
    public VcModel() {
        this.isVerse = false;
        this.isChapter = false;
        this.isBook = false;
    }

    public String getBookId() {
        return bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public String getChapterNum() {
        return chapterNum;
    }

    public String getVerseNum() {
        return verseNum;
    }

    public boolean isBook() {
        return isBook;
    }

    public boolean isChapter() {
        return isChapter;
    }

    public boolean isVerse() {
        return isVerse;
    }

    public void setBook(boolean book) {
        isBook = book;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setChapter(boolean chapter) {
        isChapter = chapter;
    }

    public void setChapterNum(String chapterNum) {
        this.chapterNum = chapterNum;
    }

    public void setVerse(boolean verse) {
        isVerse = verse;
    }

    public void setVerseNum(String verseNum) {
        this.verseNum = verseNum;
    }

    /**
     * Prints only the verse and chapter numbers and their two flags; book fields and isBook are
     * left out.
     */
    @NonNull
    @Override
    public String toString() {
        return "VcModel{" +
                "verseNum='" + verseNum + '\'' +
                ", chapterNum='" + chapterNum + '\'' +
                ", isVerse=" + isVerse +
                ", isChapter=" + isChapter +
                '}';
    }
}

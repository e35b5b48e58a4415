/*
 * Holds one navigation entry as text, either a chapter number or a verse number, with two flags
 * that say which of the two it stands for. Both flags start false, and the setters do not keep
 * them exclusive, so callers set the one that applies.
 */
package apps.syst.com.devbib;

public class VcModel {
    private String verseNum;
    private String chapterNum;
    private boolean isVerse = false;
    private boolean isChapter = false;

    public String getChapterNum() {
        return chapterNum;
    }

    public String getVerseNum() {

        return verseNum;
    }

    public boolean isChapter() {
        return isChapter;
    }

    public boolean isVerse() {
        return isVerse;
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
     * Lists all four fields, for logging.
     */
    @Override
    public String toString()
    {
        return "VcModel{" +
                "verseNum='" + verseNum + '\'' +
                ", chapterNum='" + chapterNum + '\'' +
                ", isVerse=" + isVerse +
                ", isChapter=" + isChapter +
                '}';
    }
}

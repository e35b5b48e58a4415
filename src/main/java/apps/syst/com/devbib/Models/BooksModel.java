/*
 * Holds one book's catalog entry as six strings, with getters, setters and a toString that prints
 * every field. Numeric values such as the chapter count and the id are kept as text, so callers
 * parse them if they need numbers.
 */
package apps.syst.com.devbib.Models;

public class BooksModel {
    /**
     * Field names start with capitals, but the getters and setters use the usual camel form, so a
     * mapper working from accessors sees bookName, numOfChapters and so on.
     */
    private String BookName;
    private String NumOfChapters;
    private String ShortName;
    private String OsisName;
    private String Testament;
    /**
     * Defaults to "1", so an entry whose id is never set still has a non-null id in getBookID and
     * toString.
     */
    private String BookID ="1";

    public String getBookID() {
        return BookID;
    }

    public String getBookName() {
        return BookName;
    }

    public String getNumOfChapters() {
        return NumOfChapters;
    }

    public String getOsisName() {
        return OsisName;
    }

    public String getShortName() {
        return ShortName;
    }

    public String getTestament() {
        return Testament;
    }

    public void setBookID(String bookID) {
        BookID = bookID;
    }

    public void setBookName(String bookName) {
        BookName = bookName;
    }

    public void setNumOfChapters(String numOfChapters) {
        NumOfChapters = numOfChapters;
    }

    public void setOsisName(String osisName) {
        OsisName = osisName;
    }

    public void setShortName(String shortName) {
        ShortName = shortName;
    }

    public void setTestament(String testament) {
        Testament = testament;
    }
    @Override
    public String toString() {
        return "BooksModel{" +
                "BookID='" + BookID + '\'' +
                ", BookName='" + BookName + '\'' +
                ", NumOfChapters='" + NumOfChapters + '\'' +
                ", ShortName='" + ShortName + '\'' +
                ", OsisName='" + OsisName + '\'' +
                ", Testament='" + Testament + '\'' +
                '}';
    }
}

/*
 * Holds one book's details as six strings (name, chapter count, short name, OsisName, testament
 * and id), filled in through setters after the empty constructor. Nothing is checked or converted,
 * so the chapter count stays text and callers must parse it.
 */
package apps.syst.com.devbib;

public class BooksModel {

    private String BookName;
    private String NumOfChapters;
    private String ShortName;
    private String OsisName;
    private String Testament;
    private String BookID;

    /**
     * Every field starts null until its setter runs.
     */
    public BooksModel() {
    }

    /**
     * @return id
     */
    public String getBookID() {
        return BookID;
    }

    public void setBookID(String BookID) {
        this.BookID = BookID;
    }

    /**
     * @return bookname
     */
    public String getBookName() {
        return BookName;
    }

    /**
     * set bookname
     */
    public void setBookName(String BookName) {
        this.BookName = BookName;
    }

    /**
     * @return the numofchapters
     */
    public String getNumOfChapters() {
        // Returned as text, for example "50"; it is not checked to be a number.
        return NumOfChapters;
    }

    public void setNumOfChapters(String aNumOfChapters) {
        this.NumOfChapters = aNumOfChapters;
    }

    /**
     * @return the shortname
     */
    public String getShortName(){
        return ShortName;

    }

    public void setShortName(String aShortName) {
        this.ShortName = aShortName;
    }
    /**
     * @return osisName
     */
    public String getOsisName() {
        return OsisName;
    }

    public void setOsisName(String aosisName) {
        this.OsisName = aosisName;
    }

    /**
     * @return testament
     */
    public String getTestament() {
        return Testament;
    }

    public void setTestament(String aTestament) {
        this.Testament = aTestament;
    }

    @Override
    public String toString() {
        // Unset fields print as null, for example BookID='null'.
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

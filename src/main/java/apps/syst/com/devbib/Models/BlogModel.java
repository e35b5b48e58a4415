/*
 * Carries one blog post's text fields, banner image path, post time and numeric id, and builds
 * full banner and page addresses from a fixed site base. As a Parcelable it is written into a
 * Parcel by writeToParcel and rebuilt by CREATOR through the private Parcel constructor. Those two
 * must keep the same field order.
 */
package apps.syst.com.devbib.Models;

import android.os.Parcel;
import android.os.Parcelable;

public class BlogModel implements Parcelable {
    public String title;
    public String goal;
    public String tags;
    public String bio;
    public String body;
    public String author;
    public String bannerImgUrl;
    public String postedAt;
    public long id;

    /**
     * Reads title, tags, goal, body, author, bio, banner path, post time and then id, the exact
     * order writeToParcel writes them. Reading out of order would put one field's text into
     * another, and the long read must stay last.
     */
    private BlogModel(Parcel parcel) {
        this.title = parcel.readString();
        this.tags = parcel.readString();
        this.goal = parcel.readString();
        this.body = parcel.readString();
        this.author = parcel.readString();
        this.bio = parcel.readString();
        this.bannerImgUrl = parcel.readString();
        this.postedAt = parcel.readString();
        this.id = parcel.readLong();
    }

    /**
     * Parameter order differs from the parcel order: goal comes before tags here, and id sits
     * between bannerImgUrl and postedAt.
     */
    public BlogModel(String title, String goal, String tags, String body, String author, String bannerImgUrl, long id, String postedAt, String bio) {
        this.title = title;
        this.goal = goal;
        this.tags = tags;
        this.body = body;
        this.author = author;
        this.bannerImgUrl = bannerImgUrl;
        this.id = id;
        this.postedAt = postedAt;
        this.bio = bio;
    }

    /**
     * The Parcel machinery uses this to rebuild posts and to allocate arrays of them.
     */
    public static final Creator<BlogModel> CREATOR = new Creator<BlogModel>() {
        @Override
        public BlogModel createFromParcel(Parcel in) {
            return new BlogModel(in);
        }

        @Override
        public BlogModel[] newArray(int size) {
            return new BlogModel[size];
        }
    };

    public String getAuthor() {
        return this.author;
    }

    /**
     * Appends the stored path straight to the site base with no separator added, so any separating
     * slash has to come from the stored value.
     */
    public String getBannerImgUrl() {
        return "https://app-site.example" + this.bannerImgUrl;
    }

    public  String getBio() {
        return this.bio;
    }

    /**
     * The page address comes from id alone; for id 42 it ends in /blogs/42.
     */
    public String getBlogUrl() {
        return "https://app-site.example/blogs/" + this.id;
    }

    public String getBody() {
        return body;
    }

    public String getGoal() {
        return goal;
    }

    public long getId() {
        return id;
    }

    public String getPostedAt() {
        return postedAt;
    }

    public String getTags() {
        return tags;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "BlogModel{" +
                "title='" + title + '\'' +
                ", goal='" + goal + '\'' +
                ", tags='" + tags + '\'' +
                ", bio='" + bio + '\'' +
                ", author='" + author + '\'' +
                ", bannerImgUrl='" + bannerImgUrl + '\'' +
                ", id=" + id +
                ", postedAt='" + postedAt + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the eight strings and then the id. Any change to this order needs the same change in
     * the private Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.title);
        parcel.writeString(this.tags);
        parcel.writeString(this.goal);
        parcel.writeString(this.body);
        parcel.writeString(this.author);
        parcel.writeString(this.bio);
        parcel.writeString(this.bannerImgUrl);
        parcel.writeString(this.postedAt);
        parcel.writeLong(this.id);
    }
}

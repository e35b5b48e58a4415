/*
 * Holds one birthday record as eleven strings, each reachable through a public field or through a
 * getter and setter pair. None of the methods does more than a plain assignment or return, and
 * Serializable lets a whole record go through Java serialization.
 */
package apps.syst.com.devbib.Models;

import java.io.Serializable;

public class BdayModel implements Serializable {
    /**
     * The fields are camelCase, but most accessors use snake_case names such as getUser_bday, so a
     * bean-style mapper that reads accessors sees user_bday rather than userBday. Because the
     * fields are public, callers can also set them directly without the setters.
     */
    public String bdres,bid,msg,userBday,userDispName,userFbid,userLoc,userPhoUrl,userSendFbid,userWish,wishId;



    public String getBdres() {
        return bdres;
    }

    public String getBid() {
        return bid;
    }

    public String getMsg() {
        return msg;
    }

    public String getUser_bday() {
        return userBday;
    }

    public String getUser_disp_name() {
        return userDispName;
    }

    public String getUser_fbid() {
        return userFbid;
    }

    public String getUser_loc() {
        return userLoc;
    }

    public String getUser_pho_url() {
        return userPhoUrl;
    }

    public String getUser_send_fbid() {
        return userSendFbid;
    }

    public String getUser_wish() {
        return userWish;
    }

    public String getWish_id() {
        return wishId;
    }

    public void setBdres(String bdres) {
        this.bdres = bdres;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setUser_bday(String user_bday) {
        this.userBday = user_bday;
    }

    public void setUser_disp_name(String user_disp_name) {
        this.userDispName = user_disp_name;
    }

    public void setUser_fbid(String user_fbid) {
        this.userFbid = user_fbid;
    }

    public void setUser_loc(String user_loc) {
        this.userLoc = user_loc;
    }

    public void setUser_pho_url(String user_pho_url) {
        this.userPhoUrl = user_pho_url;
    }

    public void setUser_send_fbid(String user_send_fbid) {
        this.userSendFbid = user_send_fbid;
    }

    public void setUser_wish(String user_wish) {
        this.userWish = user_wish;
    }

    public void setWish_id(String wish_id) {
        this.wishId = wish_id;
    }

}

/*
 * Groups the plain data holders used by the adapters, dialogs, login screen and database helper.
 * Every holder is a non-static inner class, so creating one needs an enclosing Classes instance.
 * That is why callers keep a Classes field and write classes.new User(...). Apart from Question's
 * like value, no holder can be changed after construction.
 */
package com.lorlatia.yathegame;

public class Classes {

    /**
     * One panel entry. PanelAdapter passes icon to TextView.setText as an int, so it is read as a
     * string resource ID, and it reports id when the row is tapped.
     */
    public class PanelItem {
        private String title;
        private int icon, id;

        public PanelItem(String title, int icon, int id) {
            this.title = title;
            this.icon = icon;
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public int getIcon() {
            return icon;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * An options-menu entry; OptionsMenuAdapter returns its id as the row ID.
     */
    public class OptionItem {
        private String title;
        private int id;

        public OptionItem(String title, int id) {
            this.title = title;
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public int getID() {
            return id;
        }
    }

    /**
     * Has no accessors, so its token and name can only be read by code inside Classes.
     */
    public class GameUser {
        private String token, name;

        public GameUser(String token, String name) {
            this.token = token;
            this.name = name;
        }
    }

    public class Question {
        /**
         * like is the only field that can change, through setLike; likes has no getter.
         */
        private int id, like, likes;
        private String choice1, choice2;
        private GameUser user;

        public Question(int id, String choice1, String choice2, int like, int likes, GameUser user) {
            this.id = id;
            this.choice1 = choice1;
            this.choice2 = choice2;
            this.like = like;
            this.likes = likes;
            this.user = user;
        }

        public int getId() {
            return id;
        }

        public String getChoice1() {
            return choice1;
        }

        public String getChoice2() {
            return choice2;
        }

        public int getLike() {
            return like;
        }

        public void setLike(int like) {
            this.like = like;
        }
    }

    /**
     * A report reason. ReportDialog uses id as the RadioButton view ID and treats any id of 0 or
     * less as no choice, so a reason must have a positive id to be sendable.
     */
    public class ReportReason {
        private int id;
        private String text;

        public ReportReason(int id, String text) {
            this.id = id;
            this.text = text;
        }

        public int getId() {
            return id;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * The fields are in the same order as the user table's columns, and DataBaseHelper.getUser
     * reads those columns by index in this order.
     */
    public class User {
        private String userfullname, usermail, usertoken, useravatar;

        public User(String userfullname, String usermail, String usertoken, String useravatar) {
            this.userfullname = userfullname;
            this.usermail = usermail;
            this.usertoken = usertoken;
            this.useravatar = useravatar;
        }

        public String getUserfullname() {
            return userfullname;
        }

        public String getUsermail() {
            return usermail;
        }

        public String getUsertoken() {
            return usertoken;
        }

        public String getUseravatar() {
            return useravatar;
        }
    }
}

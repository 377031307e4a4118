/*
 * Holds a pair of strings, a main and a secondary text, which LoginAdapter joins and styles into
 * one row.
 */
package com.midevia.magicBox.loginitem;

public class oneitem {
    private  String main_content; // 主要登录账号内容
    private String second_content ;

    public oneitem(String mainstring,String secondstring) {
        this.main_content = mainstring;
        this.second_content = secondstring;
    }

    public String Getmaincontent(){return  main_content;}

    public String Getsecondcontent(){return second_content;}

}

/*
 * Pairs received text with the sender's MAC and a sequence id from a static counter, the first
 * being 0; setData replaces both values but keeps the id.
 */
package com.eldefen.control.data;

public class DataReceive {

    private String data;
    private String mac;
    private int id;
    private static int counter = 0;

    public DataReceive(String data, String mac){
        this.data = data;
        this.mac = mac;
        this.id = counter++;
    }

    public int getId(){
        return id;
    }
    public String getData(){
        return data;
    }
    public String getMac(){
        return mac;
    }
    public void setData(String data, String mac){
        this.data = data;
        this.mac = mac;
    }
}
